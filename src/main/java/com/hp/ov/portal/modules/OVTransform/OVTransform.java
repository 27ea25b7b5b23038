/*
 * Streams a file named in this module's configuration back to the client as XML, and offers a form
 * for changing which file is shown and which transform label is sent with it. Every HTTP method
 * goes through handleRequest, which dispatches on the action parameter. No action streams the
 * file; DisplayEditPage writes an HTML form prefilled from the configuration; HandleEdit stores
 * the submitted values as attributes of that same configuration element. Those two attributes are
 * the only state the edit path and the display path share, so a value saved by HandleEdit is what
 * displayModule reads on the next request.
 */
package com.hp.ov.portal.modules.OVTransform;

import com.hp.ov.portal.security.ActiveRole;
import com.hp.ov.portal.security.AuthenticatedUser;
import com.hp.ov.portal.util.Logging;
import com.hp.ov.portal.util.PortalIDs;
import com.hp.ov.portal.util.SIPPath;
import com.hp.ov.portal.util.XMLHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

/**
 * The OVTransform test module displays a configured file as XML, tagging the
 * content type with the configured transform.
 */
public class OVTransform extends HttpServlet {
    
    public static final String MOD_NAME = "OVTransform";
    public static final String LOGGING_ID = "OVTransform";
    /**
     * Attribute names on the module's configuration element; HandleEdit writes them, and
     * displayModule and displayEdit read them back.
     */
    public static final String FNAME = "filename";
    public static final String XFORM = "transform";

    public String getServletInfo() {
        return LOGGING_ID;
    }
    
    /** Initializes the servlet. */
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
    }
    
    /** 
     * Destroys the servlet.
     */
    public void destroy() {
    }
    
    /**
     * GET, POST, PUT and DELETE all share one handler, so only the action parameter decides the
     * behaviour, never the HTTP method.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) 
        throws ServletException, IOException {
        handleRequest(request, response);
    }
    
    public void doPost(HttpServletRequest request, HttpServletResponse response) 
        throws ServletException, IOException {
        handleRequest(request, response);
    }

    public void doPut(HttpServletRequest request, HttpServletResponse response) 
        throws ServletException, IOException {
        handleRequest(request, response);
    }

    public void doDelete(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        handleRequest(request, response);
    }

  /**
   * Request handler.
   */
  public void handleRequest(
    HttpServletRequest  request, 
    HttpServletResponse response) throws ServletException, IOException {
    String modAction = request.getParameter("action");
    // The current role is resolved on every request, before the action is examined, and is handed
    // on to the two display methods.
    ActiveRole activeRole = AuthenticatedUser.getAuthenticatedUser(request).getCurrentRole();

    // Action values are compared case-sensitively, so "displayeditpage" falls through to the
    // unrecognized branch below.
    if (modAction == null) {                     
      displayModule(request, response, activeRole);
    }
    else if (modAction.equals("DisplayEditPage")) {
      displayEdit(request, response, activeRole);
    }
    else if (modAction.equals("HandleEdit")) {
      // handle the submit from the secondary/edit page.
      String newfile = request.getParameter("FILENAME");
      String transform = request.getParameter("TRANSFORM");
      // get the configuration and apply the values;
      Element config = PortalIDs.getConfiguration(request, response);
      Logging.println(1, MOD_NAME, 
        "applyEdit newfile: " + newfile + " transform: " + transform);
      // The submitted values are stored without any checks; the path check happens only later, in
      // displayModule, when the file is read.
      config.setAttribute(FNAME, newfile);
      config.setAttribute(XFORM, transform);
    }
    else {
      // Unknown actions are only logged at level 1, and nothing is written to the response here.
      Logging.println(1, MOD_NAME, "Unrecognized action: " + modAction);
    }
  } // handleRequest
  
  /** Writes the configured file, which must lie in the installation folder, as XML. */
  private void displayModule(HttpServletRequest request, HttpServletResponse response,
                             ActiveRole activeRole) 
                               throws IOException {
    // load the file named in the configuration;
    Element config = PortalIDs.getConfiguration(request, response);
    String filename = config.getAttribute(FNAME);
    String transform = config.getAttribute(XFORM);
    // The configured path must pass SIPPath.isWithin against the HOME_DIR folder. If it fails, a
    // FileNotFoundException naming the file is thrown before any content type or body is written.
    if (!SIPPath.isWithin(new File(SIPPath.getPath(SIPPath.HOME_DIR)), new File(filename))) {
      throw new FileNotFoundException(filename);
    }
    // The transform travels as a doctype parameter of the content type. For example, a transform
    // value of "abc" gives "text/xml; doctype=abc".
    response.setContentType("text/xml; doctype=" + transform);
    PrintWriter out = response.getWriter();
    BufferedReader reader = new BufferedReader(new FileReader(filename));
    String line = null;
    // Copies the file one line at a time. println writes the writer's own line separator, so the
    // original line endings are not kept byte for byte.
    while ((line = reader.readLine()) != null) {
      out.println(line);
    }
    reader.close();
  }
  
  /** Generates the primary edit page. */
  private void displayEdit(HttpServletRequest request, HttpServletResponse response,
                           ActiveRole activeRole) 
                               throws IOException {
    PrintWriter out = response.getWriter();
    response.setContentType("text/html;");
    out.println("<BODY>");
    
    String action = PortalIDs.makeEditHandlerURL(null, response);
    out.println("      <form name='nform' action='" + action + "' method='post'>");
    out.println("<table border='0' cellspacing='0' width='100%'>");
    out.println("  <tr>");
    out.println("    <td>");
    out.println("       Enter the new filename:");
    out.println("    </td>");
    out.println("    <td>");
    // set value for the new field from the stored values.
    Element config = PortalIDs.getConfiguration(request, response);
    String curValue = config.getAttribute(FNAME);
    // The stored value is passed through XMLHelper.encodeAttribute before it goes inside the
    // single-quoted value attribute. The field names FILENAME and TRANSFORM match the parameters
    // the HandleEdit branch reads.
    out.println("      <input type='text' name='FILENAME' size='30' value='" + XMLHelper.encodeAttribute(curValue) + "'/>");
    out.println("    </td>");
    out.println("  </tr>");
    out.println("  <tr>");
    out.println("  <tr>");
    out.println("    <td>");
    out.println("       Enter the transform to use:");
    out.println("    </td>");
    out.println("    <td>");
    // Reuses curValue for the transform field, which is filled the same way as the filename field.
    curValue = config.getAttribute(XFORM);
    out.println("      <input type='text' name='TRANSFORM' size='30' value='" + XMLHelper.encodeAttribute(curValue) + "'/>");
    out.println("    </td>");
    out.println("  </tr>");
    out.println("  <tr>");
    out.println("    <td colspan='2'>");
    out.println("       <input type='submit' value='Ok'/>");
    out.println("    </td>");
    out.println("  </tr>");
    out.println("</table>");
    out.println("      </form>");
    out.println("</BODY>"); 
  }
}
