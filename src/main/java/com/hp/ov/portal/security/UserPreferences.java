package com.hp.ov.portal.security;

import com.hp.ov.portal.util.Logging;
import com.hp.ov.portal.util.OVURLEncoder;
import com.hp.ov.portal.util.SAXParserFactoryPool;
import com.hp.ov.portal.util.SIPPath;
import com.hp.ov.portal.util.UrlConnector;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.utils.XMLChar;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * A store for preference values.  Users may choose a color scheme, and
 * so forth.
 *
 * These values are stored in the user's preferences file.  The file is
 * re-written on save when any change has been made.
 */
public class
UserPreferences {

    String      userName;

    // These are stored as HashMap {elementPath}{PCDATA contents}
    // for example, we want to store the following data
    // <UserPreferences>
    //     <ColorScheme>schemeValue</ColorScheme>
    // </UserPreferences>
    // and we would end up with a HashMap containing a key of "root/UserPreferences/ColorScheme", and a value of "schemeValue".
    HashMap     prefs;
    /**
     * This is true when the map has changes not yet written. save() writes only when it is set.
     */
    boolean     dirty;

    static final String  COLOR_SCHEME = "ColorScheme";
    static final String  DISPLAY_NAME = "DisplayName";

    static final String  LOG_NAME = "UserPreferences";



    public
    UserPreferences(String userId)
        throws  IOException
    {
        userName    = userId;
        dirty = false;
        refresh();
    }



    public void
    refresh()
        throws  IOException
    {
        // This replaces the map and drops unsaved changes, but does not reset the dirty flag.
        prefs = useHandlerToExtractAttributes(userName, new SAXToHashMap());
    }



    public String
    getColorScheme()
        throws  IOException
    {
        String  val = null;
        if ( prefs != null ) {
            val = (String)prefs.get("root/UserPreferences/" + COLOR_SCHEME);
        }

        return  val;
    }



    public void
    setColorScheme(String val)
    {
        if ( val == null ) {
            prefs.remove("root/UserPreferences/" + COLOR_SCHEME);
        } else {
            prefs.put("root/UserPreferences/" + COLOR_SCHEME, val);
        }
        dirty = true;
    }



    public String
    getDisplayName()
    {
        String  val = null;
        if ( prefs != null )
            val = (String)prefs.get("root/UserPreferences/" + DISPLAY_NAME);
        return  val;
    }



    public void
    setDisplayName(String val)
    {
        if ( val == null ) {
            prefs.remove("root/UserPreferences/" + DISPLAY_NAME);
        } else {
            prefs.put("root/UserPreferences/" + DISPLAY_NAME, val);
        }
        dirty = true;
    }


    /**
    *    Get any user preference setting.
    */
    public String
    getPreference(String pref)
        throws  IOException
    {
        return  getPreferenceForUser(pref, userName);
    }



    /**
    *    Set any user preference setting.
    */
    public void
    setPreference(String pref, String val)
        throws  IOException
    {
        // This writes the file directly and keeps this object's map in step, so a later save() of
        // a dirty instance keeps the preference.
        setPreferenceForUser(pref, val, userName);
        if ( val == null ) {
            prefs.remove("root/UserPreferences/" + pref);
        } else {
            prefs.put("root/UserPreferences/" + pref, val);
        }
    }



    public void
    save()
        throws  IOException
    {
        if ( dirty ) {
            // The flag is cleared only after writing, so if the write throws, the changes stay
            // marked for another save.
            URL         prefFile = getUserPreferencesFile(userName);
            UrlConnector uc = new UrlConnector(prefFile);
            PrintWriter pw = new PrintWriter(uc.getWriter("text/xml"));
            writeUserPreferences(prefs, pw);
            // Close the writer before the connector so buffered text reaches the file.
            pw.close();
            uc.close();
            dirty = false;
        }
    }



    /**
    *    Get any user preference setting for a named user.
    *    Be aware, that using UserPreferences object for every call is probably
    * more efficient than using these static methods, as these static methods
    * will parse the file every time, whereas the object does it just once.
    */
    static public String
    getPreferenceForUser(String pref, String user)
        throws  IOException
    {
        HashMap prefs = useHandlerToExtractAttributes(user, 
                                                      new SAXToHashMap());
        if ( prefs == null ) return null;
        return  (String)prefs.get("root/UserPreferences/" + pref);
    }



    /**
    *    Set any user preference setting for a named user.
    *    Be aware, that using UserPreferences object for every call is probably
    * more efficient than using these static methods, as these static methods
    * will parse, re-write the whole file every time, 
    */
    static public void
    setPreferenceForUser(String pref, String val, String user)
        throws  IOException
    {
        HashMap prefs = useHandlerToExtractAttributes(user, 
                                                      new SAXToHashMap());
        // An absent or unreadable file starts an empty map, so this call creates the file.
        if ( prefs == null )
            prefs = new HashMap();
        // A null val removes the preference.
        if ( val == null ) {
            prefs.remove("root/UserPreferences/" + pref);
        } else {
            prefs.put("root/UserPreferences/" + pref, val);
        }
        URL         prefFile = getUserPreferencesFile(user);
        UrlConnector uc = new UrlConnector(prefFile);
        PrintWriter pw = new PrintWriter(uc.getWriter("text/xml"));
        writeUserPreferences(prefs, pw);
        pw.close();
        uc.close();
    }


    // -----------------------------------------------------------------------
    // Stuff that supports the dirty work.
    // -----------------------------------------------------------------------

    static HashMap
    useHandlerToExtractAttributes(String    userName, 
                                  SAXToHashMap   handler)
        throws  IOException
    {
        URL         prefFile = getUserPreferencesFile(userName);
        XMLReader   parser = null;
        try {
            parser = SAXParserFactoryPool.getSAXParser(handler, handler, false);
        } catch (SAXException se) {
            Logging.println(2, LOG_NAME,
                            "Could not create an XML Reader to read the User Preferences");
            throw new IOException(se.toString());
        } catch (ParserConfigurationException pce) {
            Logging.println(2, LOG_NAME,
                            "Could not create an XML Reader to read the User Preferences");
            throw new IOException(pce.toString());
        }

        try {
            parser.parse(prefFile.toExternalForm());
        } catch (SAXException se) {
            Logging.println(3, LOG_NAME,
                            "Exception while parsing User preferences ("
                            + prefFile.toExternalForm() + ")");
        } catch (FileNotFoundException fne) {
            Logging.println(3, LOG_NAME,
                            "Could not find a User preferences file ("
                            + prefFile.toExternalForm() + ")");
        } catch (MalformedURLException mue) {
            Logging.println(2, LOG_NAME,
                            "Exception while parsing User preferences ("
                            + prefFile.toExternalForm() + ")");
        } catch (IOException ioe) {
            Logging.println(2, LOG_NAME,
                            "Exception while parsing User preferences ("
                            + prefFile.toExternalForm() + ")");
            throw ioe;
        }

        return  handler.getMap();
    }



    static URL
    getUserPreferencesFile(String           user)
        throws  MalformedURLException
    {
        // Each user has one file, users/<encoded id>.xml, under the shared configuration
        // directory.
        return  SIPPath.getURL("SIP_SHARE_CONF_DIR", "users/" + OVURLEncoder.encodeID(user) + ".xml");
    }



    static void
    writeUserPreferences(HashMap        prefs, PrintWriter pw)
    {
        pw.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        pw.println();
        pw.println("<UserPreferences>");

        // HashMap order is unspecified, so element order in the file can change between saves.
        for ( Iterator iter = prefs.keySet().iterator(); iter.hasNext(); ) {

            String              keyFull = (String)iter.next();
            // Keys containing '.' are dropped from the file entirely. Keys lacking the prefix
            // below are dropped without a log.
            if ( keyFull.indexOf('.') != -1 ) {
                Logging.println(1, LOG_NAME,
                                "attributes not implemented in User Preferences! Attribute ignored ("
                                + keyFull + ")");
                continue;
            }
            if ( keyFull.startsWith("root/UserPreferences/") ) {
                // A name that is no XML element name, such as a nested "Colors/Main", is logged
                // and left out, so the file stays readable.
                if ( !XMLChar.isValidName(keyFull.substring(21)) ) {
                    Logging.println(1, LOG_NAME,
                                    "nesting preferences not implemented! ("
                                    + keyFull + ")");
                    continue;
                }
                // "root/UserPreferences/" is 21 characters, so this keeps only the element name:
                // "root/UserPreferences/ColorScheme" gives "ColorScheme".
                String  keyTail = keyFull.substring(21);
                // A "]]>" inside the value would end the CDATA section early; split it across sections
                String  value = String.valueOf(prefs.get(keyFull)).replace("]]>", "]]]]><![CDATA[>");
                // The value sits in CDATA so it needs no entity escaping. The element name is
                // written as-is.
                pw.println("\t<" + keyTail + "><![CDATA["
                           + value + "]]></"
                           + keyTail + ">");
            }
        }

        pw.println("</UserPreferences>");
    }
}
