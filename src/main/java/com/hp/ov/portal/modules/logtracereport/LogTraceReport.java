/*
 * Renders the tail of the portal's log or trace file as an HTML table, with one row per log entry.
 * doGet, which POST and PUT also reach, loads the localized bundle into the shared bundle field
 * and dispatches on modAction. handleViewLog then checks the caller's edit permission, picks the
 * file from the file parameter, and writes a header table followed by the entry rows. A line
 * starts a new entry when it begins with the string Logging.traceLevelToString gives for level 0,
 * 1, 2, 3 or 5; the lines after it, up to the next such line, are folded into its message cell.
 * Text taken from the request or from the file passes through normalizeForHTML before it is
 * written.
 */
package com.hp.ov.portal.modules.logtracereport;

import com.hp.ov.portal.security.ActiveRole;
import com.hp.ov.portal.security.AuthenticatedUser;
import com.hp.ov.portal.security.EditPermission;
import com.hp.ov.portal.util.Logging;
import com.hp.ov.portal.util.OVResourceBundle;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet for Viewing Log Trace Report.
 */

public class LogTraceReport extends HttpServlet {
  /**
   * Reference to the OVResourceBundle.
   */
  OVResourceBundle bundle = null;

  private static final String MODULE = "LogTraceReport";

  // display up to 500K of the log file. anything larger and the log file
  // will be truncated starting from beginning of line;
  private static final long SHOW_SIZE = 500*1024;

  public void init(ServletConfig config) throws ServletException {
    super.init(config);
  }

  /**
   * Returns information about this module.
   *
   * @return  A string with information about this module.
   */
  public String getServletInfo() {
    return "Logging and Tracing Report Module";
  }

  /**
   * POST and PUT are handled exactly like GET.
   */
  public void doPost(HttpServletRequest request, HttpServletResponse response) 
    throws ServletException, IOException {
    doGet(request, response);
  }

  public void doPut(HttpServletRequest request, HttpServletResponse response) 
    throws ServletException, IOException {
    doGet(request, response);
  }

  public void doGet(HttpServletRequest request, HttpServletResponse response) 
      throws IOException {
    PrintWriter out = response.getWriter();

    // Only "viewLogTrace" (or no action at all) is recognized.
    String modAction = request.getParameter("modAction");

    // get localized text according to current locale
    bundle = OVResourceBundle.getBundle(request, "LogTraceReport", true);

    // The bundle is stored in the instance field before dispatch because handleViewLog reads it
    // from there and does not take it as a parameter.
    if (modAction == null || modAction.equals("viewLogTrace")) {
      handleViewLog(request, response);
    } 
    else {
      // The unknown value is echoed back only after its angle brackets are escaped.
      out.write("Error: Unknown modAction " + normalizeForHTML(modAction));
    }
  }

  private void handleViewLog(HttpServletRequest request, HttpServletResponse response) 
      throws IOException {
    response.setContentType("text/html");
    PrintWriter out = response.getWriter();
    File file = null;
      
    // Authorization
    ActiveRole activeRole = 
      AuthenticatedUser.getAuthenticatedUser(request).getCurrentRole();
    EditPermission edperm = activeRole.getEditPermission();
    // The report is shown only when the role has an edit permission and hasPermission(3) returns
    // true; otherwise a message is written and the method returns before reading anything.
    if (edperm != null && edperm.hasPermission(3)) {
        // Permitted. Continue.
    }
    else {
      // Not Permitted.
      out.write("You do not have authorization to perform that action.");
      return;
    }

    String fileParam = request.getParameter("file");

    // Only "log" and "trace" are accepted. A missing parameter reaches the else branch, and
    // normalizeForHTML turns the null into an empty string in the message.
    if ("log".equals(fileParam)) {
      file = new File(Logging.getLogFilePath());
    }
    else if ("trace".equals(fileParam)) {
      file = new File(Logging.getTraceFilePath());
    }
    else {
      out.write("Error: Unknown log/trace file " + normalizeForHTML(fileParam));
      return;
    }

    try {
      
      // prefixes that start a new log entry
      String sLevel0 = Logging.traceLevelToString(0);
      // The five prefixes are worked out once per request and are used both by the tail scan and
      // by the entry-boundary check inside the row loop.
      String sLevel1 = Logging.traceLevelToString(1);
      String sLevel2 = Logging.traceLevelToString(2);
      String sLevel3 = Logging.traceLevelToString(3);
      String sLevel5 = Logging.traceLevelToString(5);
      
      FileInputStream fis = new FileInputStream(file);
      long len = file.length();
      // The bytes are decoded as UTF-8 whatever the platform's default charset is.
      InputStreamReader ir = new InputStreamReader(fis, "UTF-8");
      BufferedReader br = new BufferedReader(ir);
      int x = 0;
      String s = null;

      // A failed host lookup throws UnknownHostException, which is an IOException, so it is
      // handled by the catch at the end of this method.
      String hostname = InetAddress.getLocalHost().getHostName();

      out.write("<table class='title' border='0' cellpadding='1' cellspacing='0' width='100%'>\n");
      
      if(hostname!=null) {
        out.write(" <tr class='title' bgcolor='darkblue'>\n");
        out.write("  <td align='right' nobr='nobr' class='title' bgcolor='darkblue'>\n");
        out.write("   <font color='white'><b>"); out.write(bundle.getString("host:")); out.write("</b></font>\n");
        out.write("  </td>\n");
        out.write("  <td class='title' bgcolor='darkblue'>\n");
        out.write("   &nbsp;\n");
        out.write("  </td>\n");
        out.write("  <td align='left' nobr='nobr' class='title' bgcolor='darkblue' colspan='5'>\n");
        out.write("   <font color='white'><b>");        
        out.write("    ");
        out.write(hostname);
        out.write("   </b></font>\n");
        out.write("  </td>\n");
        out.write(" </tr>\n");
      }

      out.write(" <tr class='title' bgcolor='darkblue'>\n");
      out.write("  <td align='right' nobr='nobr' class='title' bgcolor='darkblue'>\n");
      out.write("   <font color='white'><b>");
      out.write("    ");
      out.write( bundle.getString("file:") );
      out.write("   </b></font>\n");
      out.write("  </td>\n");
      out.write("  <td class='title' bgcolor='darkblue'>\n");
      out.write("   &nbsp;\n");
      out.write("  </td>\n");
      out.write("  <td align='left' nobr='nobr' class='title' bgcolor='darkblue' colspan='5'>\n");
      out.write("   <font color='white'><b>");
      out.write("    ");
      out.write(file.toString());
      out.write("   </b></font>\n");
      out.write("  </td>\n");
      out.write(" </tr>\n");
      out.write("</table>\n");
 
      String COLSTART = "<td align='left'><b>";
      String COLEND = "</b></td>\n";
      // Table column headings
      out.write("<table class='editarea' border='0' cellpadding='5' cellspacing='0' width='100%'>\n");
      // Five heading cells; each entry row below writes its cells in the same order: severity,
      // source, thread, date, message.
      out.write(" <tr class='heading' bgcolor='silver'>\n");
      out.write(COLSTART); out.write(bundle.getString("Severity")); out.write(COLEND);
      out.write(COLSTART); out.write(bundle.getString("Source")); out.write(COLEND);
      out.write(COLSTART); out.write(bundle.getString("Thread")); out.write(COLEND);
      out.write(COLSTART); out.write(bundle.getString("Date")); out.write(COLEND); 
      out.write(COLSTART); out.write(bundle.getString("Message")); out.write(COLEND);  
      out.write(" </tr>\n");

      // handle data from the tail of the file.
      if (len > SHOW_SIZE) {
        // The skip is done on the raw stream before the buffered reader has read anything, so
        // reading starts at the skipped offset. For example, a 614400-byte file gives 614400 -
        // 512000 = 102400 bytes skipped.
        fis.skip(len - SHOW_SIZE);
        // The skip can land in the middle of a line or of a multi-byte character, so lines are
        // discarded until one starts with a level prefix. If none is found, s ends as null and
        // only the headings are written.
        while ((s = br.readLine()) != null) {
          s = s.trim();
          if (s.length() > 0 && (    
              s.startsWith(sLevel0) 
              ||
              s.startsWith(sLevel1) 
              ||
              s.startsWith(sLevel2) 
              ||
              s.startsWith(sLevel5) 
              ||
              s.startsWith(sLevel3)
             )) {
            break; 
          } 
        }
      }
      // now s could be null if we scanned to the end of the file.
      // else we can start processing from s.
      String COLSTART_MSG = "  <td valign='top'><font size='-1'>\n";
      String COLEND_MSG = "</font></td>\n";
      SimpleDateFormat entryDateFormat = new SimpleDateFormat( "yyyy.MM.dd.HH:mm:ss:SSS" );
      // s may already hold the first line of an entry, left there by the tail scan or by the inner
      // loop's break. In that case it is used directly; otherwise the next line is read.
      while ((s != null) || (s = br.readLine()) != null) {    
        // Setting s to null makes the loop condition read a fresh line instead of seeing this
        // blank one again.
        if(s.length() < 1) {
          s = null;
          continue;
        }
        StringTokenizer st = new StringTokenizer(s, " \t\n\r\f");
        // x counts rows from 1, so the first row gets the oddrow style and the second gets the
        // evenrow colour.
        x++;
        String typeStr;
        String srcStr;
        String thrdStr;
        String dteStr;
        String msgStr;

        if (x % 2 == 0) {
          out.write(" <tr class='evenrow' bgcolor='#e1ebff'>\n");
        }
        else {
          out.write(" <tr class='oddrow'>\n");
        }
        // A missing token becomes "&nbsp;". normalizeForHTML leaves '&' alone, so the entity
        // survives as a blank cell.
        typeStr = (!st.hasMoreTokens() ? "&nbsp;" : st.nextToken());
        out.write(COLSTART_MSG); out.write(normalizeForHTML(typeStr)); out.write(COLEND_MSG);
        
        srcStr = (!st.hasMoreTokens() ? "&nbsp;" : st.nextToken());
        out.write(COLSTART_MSG); out.write(normalizeForHTML(srcStr)); out.write(COLEND_MSG);

        thrdStr = (!st.hasMoreTokens() ? "&nbsp;" : st.nextToken());
        out.write(COLSTART_MSG); out.write(normalizeForHTML(thrdStr)); out.write(COLEND_MSG);

        dteStr = (!st.hasMoreTokens() ? "&nbsp;" : st.nextToken());
        try {
          // The token must match the yyyy.MM.dd.HH:mm:ss:SSS pattern. If parsing fails, the raw
          // token, or "&nbsp;", is shown unchanged.
          Date d = entryDateFormat.parse(dteStr);
          // A parsed date is reformatted in MEDIUM date and time style for the request's locale.
          dteStr = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, 
                        request.getLocale() ).format( d );
        } catch(ParseException pe) {
        }
        out.write(COLSTART_MSG); out.write(normalizeForHTML(dteStr)); out.write(COLEND_MSG);

        // Changing the delimiters to only line breaks returns the rest of the line, blanks
        // included, as one message token.
        msgStr = (!st.hasMoreTokens() ? "&nbsp;" : st.nextToken("\n\r\f"));
        // spin through the rest of this entry until we hit the next 'real' entry.
        // don't show interior blanks or white spaces;
        out.write(COLSTART_MSG); out.write(normalizeForHTML(msgStr));
        // Reads continuation lines until the next entry line or the end of the file. On break, s
        // keeps that entry line for the outer loop; at the end of the file, s is null and both
        // loops stop.
        while ((s = br.readLine()) != null) {
          s = s.trim();
          if (s.length() > 0) {
            if (s.startsWith(sLevel0) 
                || 
                s.startsWith(sLevel1) 
                ||
                s.startsWith(sLevel2) 
                ||
                s.startsWith(sLevel5) 
                ||
                s.startsWith(sLevel3) 
                ) {
              break;
            }
            // Each non-blank continuation line is trimmed and added on its own line in the message
            // cell; blank lines are dropped.
            out.write("<br>\n     ");
            out.write(normalizeForHTML(s));
          }
        }
        out.write(COLEND_MSG);
        out.write(" </tr>\n");
      }
      // The 'end' anchor marks the bottom of the report so a link can jump to the newest entries.
      out.write("</table>\n<a name='end'>");
      out.write("&nbsp;");
      out.write("</a>\n");
      br.close();
    }
		catch (IOException e) {
			// The exception text is written after whatever part of the report was already sent,
			// and the method ends there.
			out.write(e.toString());
			return;
		}
  }

  /**
   * Normalize for HTML string. Convert <, > to &lt;, &gt;
   *
   * @param in the text to convert.
   * @return String that only contains characters suitable for HTML.
   */
  private String normalizeForHTML(String in) {
    StringBuffer out = new StringBuffer();
    // A null input counts as length 0, so the method returns an empty string.
    int len = (in != null) ? in.length() : 0;

    for(int i=0; i < len; i++) {
      char c = in.charAt(i);
      switch(c) {
          case '<':
              out.append("&lt;");
              break;

          case '>':
              out.append("&gt;");
              break;
          // All other characters are copied as they are; for example, "a<b>&c" becomes
          // "a&lt;b&gt;&c".
          default:
              out.append(c);
      }
    }
    return out.toString();
  }
}
