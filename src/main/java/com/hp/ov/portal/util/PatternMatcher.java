/*
 * Tests strings against Perl5 regular expressions with Apache ORO, caching each compiled pattern
 * by its expression text in a static table shared by match and contains. Both of those are
 * synchronized on the class, because they share one compiler, one matcher and the cache. A
 * malformed expression is logged and treated as no match. It is not cached, so it is recompiled
 * and logged again on every call. split and hasPattern use no shared state.
 */
package com.hp.ov.portal.util;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.apache.oro.text.perl.Perl5Util;
import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;

public class PatternMatcher {

    private static Hashtable patterns = new Hashtable();
    private static Perl5Compiler compiler = new Perl5Compiler();
    private static Perl5Matcher matcher = new Perl5Matcher();

    public static final String LOG_NAME = "Pattern Matcher";

    public synchronized static boolean match(String exp,
                                             String str) {
        Pattern pattern = (Pattern)patterns.get(exp);
        if (pattern == null) {
            try {
                pattern = compiler.compile(exp);
                patterns.put(exp, pattern);
            } catch(MalformedPatternException e) {
                Logging.printStack(2, LOG_NAME, 
                                   "Regular Expression failed to compile " +
                                   "expression=\"" + exp + "\"", e);
                return false;
            }
        }
        // Succeeds only if the pattern covers the whole string, so a.c matches abc but not xabc.
        return matcher.matches(str, pattern);
    }

    public synchronized static boolean contains(String exp,
                                                String str) {
          Pattern pattern = (Pattern)patterns.get(exp);
          if (pattern == null) {
              try {
                  pattern = compiler.compile(exp);
                  patterns.put(exp, pattern);
              } catch(MalformedPatternException e) {
                  Logging.printStack(2, LOG_NAME, 
                                     "Regular Expression failed to compile " +
                                     "expression=\"" + exp + "\"", e);
                  return false;
              }
          }
          // Succeeds if the pattern matches anywhere in the string, so a.c is found in xabcx.
          return matcher.contains(str, pattern);
    }

    /**
     * Perl5Util takes the delimiter in Perl slash form; for example, split("/,/", "a,b") gives the
     * list a, b. A fresh Perl5Util on each call keeps this method free of shared state.
     */
    public static List split(String delimPattern, String str) {
        Perl5Util splitter = new Perl5Util();
        List splits = new ArrayList();
        splitter.split(splits, delimPattern, str);
        return splits;
    }

    /**
     * True if str holds any of the checked regex metacharacters, so abc gives false and a.c gives
     * true. A null str throws NullPointerException.
     */
    public static boolean hasPattern(String str) {
        if ((str.indexOf('\\') == -1) &&
            (str.indexOf('(') == -1) &&
            (str.indexOf(')') == -1) &&
            (str.indexOf('.') == -1) &&
            (str.indexOf('*') == -1) &&
            (str.indexOf('+') == -1) &&
            (str.indexOf('?') == -1) &&
            (str.indexOf('$') == -1) &&
            (str.indexOf('[') == -1) &&
            (str.indexOf(']') == -1) &&
            (str.indexOf('{') == -1) &&
            (str.indexOf('}') == -1) &&
            (str.indexOf('}') == -1) &&
            (str.indexOf('|') == -1) &&
            (str.indexOf('^') == -1)) {

            return false;
        }
            
        return true;
    }

    public static void main(String[] args) {
        if (args.length != 2) {
            System.out.println("Usage: java com.hp.ov.portal.util.PatternMatcher \"expression\" \"string\"");
            return;
        }
        try {
            System.out.println("Comparing \"" + args[0] + "\" \"" + args[1] + "\"");
            System.out.println("Contains Pattern: " + hasPattern(args[0]));
            System.out.println("Matches: " + match(args[0], args[1]));
            System.out.println("Contains: " + contains(args[0], args[1]));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
