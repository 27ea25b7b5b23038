/*
 * Serves an XML admin form for the portal's logging and tracing levels, a garbage-collection
 * button and a servlet-engine restart button, and applies the changes the form submits. doGet is
 * synchronized; it copies the request parameters into instance fields and dispatches on action and
 * modAction to handleApply or handleGarbageCollect, then to display, which reads those same fields
 * to decide which items appear selected. display issues a query ticket into a hidden field, and
 * the next request's ticket check decides whether apply and garbage collection may run. The two
 * static status strings are set by the handlers, shown once by display and then cleared.
 */
package com.hp.ov.portal.modules.sipadmin;

import com.hp.ov.portal.security.AuthenticatedUser;
import com.hp.ov.portal.util.Logging;
import com.hp.ov.portal.util.PortalConfig;
import com.hp.ov.portal.util.PortalIDs;
import com.hp.ov.portal.util.QueryTicket;
import com.hp.ov.portal.util.exception.NoAuthenticatedUserException;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Provides a servlet that can be used to administer the SIP, such as logging,
 * tracing, and restarting the servlet engine.
 */

public class SipAdmin extends HttpServlet
{
  //------------------------------------------------------------------------
  // Constants
  //------------------------------------------------------------------------
  private static final String     CLASSID                    =
    "com.hp.ov.portal.modules.sipadmin.SipAdmin";

  /**
   * Tag passed to Logging.println for every message this servlet logs.
   */
  private static final String     MODULE_NAME                = "SIPAdmin";

  // action constants
  //------------------------------
  private static final String     APPLY                      = "apply";
  /**
   * Must match the modAction value sent by the Garbage Collect button in display, or doGet will
   * not route that button to handleGarbageCollect.
   */
  private static final String     GARBAGE_COLLECT            = "garbageCollect";

  /**
   * Sent as the module URL parameter of both View buttons.
   */
  private static final String     LOG_TRACE_REPORT_MODULE    =
    "com.hp.ov.portal.modules.logtracereport.LogTraceReport";
  /**
   * URL-encoded into the reportTitle parameter of the log View button.
   */
  private static final String     LOG_TITLE                  = 
    "SIP Log File";
  /**
   * URL-encoded into the reportTitle parameter of the trace View button.
   */
  private static final String     TRACE_TITLE                = 
    "SIP Trace File";
  /**
   * Script passed URL-encoded as the onLoad parameter of both View buttons; it moves the opened
   * page to the anchor named end.
   */
  private static final String     ON_LOAD                    = 
    "location.hash='end'";
  /**
   * Used both as the name of the server-level pulldown in display and as the parameter doGet
   * reads, so the two always agree.
   */
  private static final String     SERVER_LEVEL               = "serverLevel";

  // make the server level default for all future sessions
  private static final String     MAKE_DEFAULT               = "makeDefault";

  // servlet state variables
  //-------------------------------
  String                          action                     = null;
  /**
   * These per-request values live in instance fields shared by every request to this servlet
   * instance; they stay consistent only because doGet is synchronized and calls handleApply and
   * display from inside that lock.
   */
  String                          modAction                  = null;

  /**
   * Raw pulldown values as submitted; null means the parameter was absent, and display then
   * selects from the live levels instead.
   */
  String                          newServerLevelString       = null;
  String                          newSessionLevelString      = null;

  /**
   * Non-null when the Default checkbox was submitted; handleApply treats it as set only if it
   * equals MAKE_DEFAULT.
   */
  String                          makeDefaultString          = null;

  /**
   * Result of the last save of the default level, set by handleApply; display shows it once and
   * resets it to null. Being static, it is shown to whichever request displays next.
   */
  private static String TracingWriteStatus                   = null;

  /**
   * Set by handleGarbageCollect and shown once by display in the same way as TracingWriteStatus.
   */
  private static String GarbageCollectStatus                 = null;

  /**
   * Created once in init; display issues a value into the queryTicket hidden field and doGet
   * checks it on the next request to set authenticatedOK.
   */
  private QueryTicket            ticket                     = null;

  /**
   * Initialize the servlet.
   *
   * @param config servlet configuration (from web.xml)
   *
   * @exception ServletException thrown if servlet cannot be initialized
   */
  public void init ( ServletConfig config ) throws ServletException
  {
    // Runs first so the servlet config is stored before any request is served.
    super.init( config );

    // One QueryTicket serves all requests; it is read only inside the synchronized doGet.
    ticket = new QueryTicket();
  }

  /**
   * Get information about this servlet.
   *
   * @return servlet information string
   */
  public String getServletInfo()
  {
    // Fixed text returned for every call.
    return "SIP Admin Module";
  }

  /**
   * Handle a POST request.
   *
   * @param request servlet request
   * @param response servlet response
   *
   * @exception ServletException thrown on error
   * @exception IOException thrown on error
   */
  public void doPost ( HttpServletRequest request, HttpServletResponse response )
    throws ServletException, IOException
  {
    // POST requests take exactly the same path as GET, including the synchronization.
    doGet( request, response );
  }

  /**
   * Handle a PUT request.
   *
   * @param request servlet request
   * @param response servlet response
   *
   * @exception ServletException thrown on error
   * @exception IOException thrown on error
   */
  public void doPut ( HttpServletRequest request, HttpServletResponse response )
    throws ServletException, IOException
  {
    // PUT requests are also routed through doGet.
    doGet( request, response );
  }

  /**
   * Handle a GET request.
   *
   * @param request servlet request
   * @param response servlet response
   *
   * @exception ServletException thrown on error
   * @exception IOException thrown on error
   */
  public synchronized void doGet ( HttpServletRequest request, HttpServletResponse response )
    throws ServletException, IOException, NoAuthenticatedUserException
  {
    // Only the ticket check can clear this; an unauthenticated request is still answered and the
    // page is still displayed.
    boolean authenticatedOK = true;

    try {
    // A NumberFormatException from the check is logged and treated as a failed check rather than
    // an error response.
    authenticatedOK = ticket.check( request );
    }
    catch (NumberFormatException ex) { 
      Logging.println (1, MODULE_NAME, ex.toString());
      authenticatedOK = false;
    }

    // read the arguments
    //---------------------------------------------------------------
    action                = request.getParameter ( "action" );
    // These names match the hidden fields and button parameters written by display.
    modAction             = request.getParameter ( "modAction" );
    newServerLevelString  = request.getParameter ( SERVER_LEVEL );
    newSessionLevelString = request.getParameter ( "Tracing" );
    makeDefaultString     = request.getParameter ( MAKE_DEFAULT );

    AuthenticatedUser.getAuthenticatedUser ( request );

    // The display path: a null, empty or DisplayModuleAdminPage action. The page is written only
    // when modAction is also null or empty; for example action=DisplayModuleAdminPage with
    // modAction=apply returns with no response body.
    if ( (action == null) || (action.equals("")) ||
         (action.equals("DisplayModuleAdminPage")) ) {
      if ( (modAction == null) || (modAction.equals("")) )
      {
      // just display the normal editing screen if modAction param is
      // null or empty
        display ( request, response );
      }
      // Returning here keeps the display path from reaching the action dispatch below.
      return;
    }

    // Both the Apply button and the Garbage Collect button send this action; modAction tells them
    // apart.
    if ( action.equals ( "HandleAdminEdit" ) )
    {
      if ( modAction.equals ( APPLY ) )
      {
        // Without a valid ticket the settings are left alone, but the page below is still
        // redisplayed.
        if ( authenticatedOK )
          handleApply ( request, response );
        // at this point, we've either applied the new settings to the server, or
        // the user isn't authenticated. In either case we put the defaults that
        // would have been in use into the fields.
        newServerLevelString = null;
        // With both fields null, display selects the item matching Logging.getTraceLevel() and
        // leaves the Default checkbox unchecked, so the page shows the level actually in use. The
        // session-level string is not cleared.
        makeDefaultString    = null;
      }
      else {
        // handle GARBAGE_COLLECT
        if ( modAction.equals ( GARBAGE_COLLECT ) ) {
          // Garbage collection also needs a valid ticket; when it fails, the page is redisplayed
          // with no status.
          if (authenticatedOK)
            handleGarbageCollect( request, response);
        }
      }
      // Runs after apply, after garbage collection and for any other modAction under
      // HandleAdminEdit.
      display ( request, response );
    }
    else if ( action.equals ( "DisplayEditPage" ) )
    {
      // This action is only logged at level 1; no page is written.
      Logging.println(1, MODULE_NAME,
        "Action not supported: " + action);
    }
    else if ( action.equals ( "HandleEdit" ) )
    {
      // Logged like DisplayEditPage, with no page written.
      Logging.println(1, MODULE_NAME,
        "Action not supported: " + action);
    }
    else // unknown action
    {
      // Any other action is logged and gets an empty response.
      Logging.println(1, MODULE_NAME,
        "Unrecognized action: " + action);
    }
  }

  /**
   * Apply the new settings.
   *
   * Given the strings retrieved from the XML page, sets the server tracing
   * level. If the make default checkbox is checked, then it also makes the
   * level the default and saves it to the portal config.
   *
   * @param request servlet request
   * @param response servlet response
   *
   * @exception IOException thrown on error
   */
  private void handleApply ( HttpServletRequest request,
                             HttpServletResponse response ) throws IOException
  {
    // Set only after the level string parsed, so it is never read unassigned.
    boolean makeDefault;
    // Stays -1 when no serverLevel parameter was sent.
    int     newServerLevel = -1; // invalid value

    // Logged at level 3 with the raw submitted strings, before any validation.
    Logging.println ( 3, MODULE_NAME,
                      "handleApply():\n" +
                      "serverLevel = \"" + newServerLevelString + "\"\n" +
                      "  makeDefault = \"" + makeDefaultString + "\"" );

    // The loop body runs exactly once; the early exits below use return rather than break.
    do
    {
      // create numeric trace level
      //--------------------------------------
      if ( newServerLevelString != null )
      {
        try
        {
          // The submitted value is a level name written by display; it is converted back to its
          // number and accepted only in 0 to 5. A value outside that range logs and returns with
          // no change and no status message; 4 passes this check, though display offers no item
          // for it.
          newServerLevel = Logging.stringToTraceLevel(newServerLevelString);
          if ( newServerLevel < 0 || newServerLevel > 5 )
          {
            Logging.println( 1, MODULE_NAME,
                             "Invalid Server tracing level \"" +
                             newServerLevelString + "\"." );
            return;
          }
        }
        catch ( NumberFormatException e )
        {
          // An unparseable level has the same outcome as an out-of-range one: a level 1 log, no
          // change and no status.
          Logging.println( 1, MODULE_NAME,
                           "Invalid Server tracing level \"" +
                           newServerLevelString + "\"." );
          return;
        }
      }

      // create makeDefault flag
      //-------------------------------------
      makeDefault = (makeDefaultString != null &&
                     makeDefaultString.equals( MAKE_DEFAULT ) );

      // With makeDefault set, the level is applied live and saved to the config; otherwise only
      // the live level changes, and only if it differs.
      PortalConfig portalConfig = PortalConfig.getPortalConfig();

      // Perform the actions
      //----------------------------------------------------------------------

      if ( makeDefault
           && (newServerLevelString != portalConfig.getTraceLevel()) )
      {
        // if Apply & makeDefault, synchronize on the shared portal config
        // while saving the new default.
        synchronized ( portalConfig )
        {
          // Holding the portalConfig lock keeps the set and the save together against other code
          // that locks the same object.
          try
          {
            // The live level is changed before the save, so it stays changed even if save throws.
            Logging.setTraceLevel( newServerLevel );
            portalConfig.setTraceLevel( newServerLevelString );
            portalConfig.save();

            // Shown as the Status of the Default control the next time display runs, which is
            // later in this same request.
            TracingWriteStatus = "Default tracing level successfully" +
                                 " saved.";
            Logging.println( 0, MODULE_NAME,
                             "Set Default tracing level to \"" +
                             newServerLevelString + "\"." );
          }
          catch ( IOException e )
          {
            // The exception text becomes the status; toP escapes any double quotes in it before it
            // is written.
            TracingWriteStatus = e.toString();

            Logging.println( 1, MODULE_NAME,
                             "Cannot save default tracing level: " +
                             e.toString() );
          }
        }
      }
      else
      {
        // if record level was changed...
        if (newServerLevel != Logging.getTraceLevel())
        {
          // Only a real change is applied and logged; for example with the live level at 2 and a
          // submitted level of 2, nothing happens.
          Logging.setTraceLevel(newServerLevel);
          Logging.println( 0, MODULE_NAME,
                           "Set Server tracing level to \"" +
                           newServerLevelString + "\"." );
        }
      }
    }
    while ( false );
  }

  /**
   * Runs the garbage collector.
   *
   * @param request servlet request
   * @param response servlet response
   *
   * @exception IOException thrown on error
   */
  private void handleGarbageCollect ( HttpServletRequest request,
                                      HttpServletResponse response ) throws IOException
  {
    // Logged at level 3 before the call, since System.gc only requests a collection.
    Logging.println ( 3, MODULE_NAME,
                      "Running the garbage collector..." );

    // Call the Java Garbage Collector (gc)
    System.gc();

    // doGet calls display right after this method, so the message appears in the same response and
    // is then cleared.
    GarbageCollectStatus =
      "The Java Virtual Machine has made a best effort to reclaim memory from " +
      "all unused objects.";
  }

  //======================================================================
  // Call this method to convert a string blob into a set of paragraphs,
  // suitable for including in an XML control or status string. The method
  // looks for newlines, which it uses to signal paragraph breaks, and
  // quotes, which it escapes as &quot;.
  //======================================================================
  public static String toP(String str)
  {
    // str must not be null. Only newlines and double quotes are treated specially; every other
    // character is copied as is. For example, a"b, newline, c becomes <P title="a&quot;b"/>, a
    // newline, <P title="c"/>. An empty string gives an empty result.
    StringBuffer sb = new StringBuffer(2*str.length());
    // True whenever the next token must open a new P element.
    boolean newLine = true;
    // The delimiters are returned as tokens, so each newline and each double quote arrives as its
    // own one-character token.
    StringTokenizer tok = new StringTokenizer(str, "\n\"", true);
    while (tok.hasMoreTokens())
    {
      if (newLine)
      {
        sb.append("<P title=\"");
        newLine = false;
      }
      // Consecutive newlines yield an empty paragraph: "a\n\nb" gives <P title="a"/>, <P
      // title=""/>, <P title="b"/> on separate lines.
      String t = tok.nextToken();
      if (t.equals("\n"))
      {
        // The line break is written only if more text follows, so "a\n" gives just <P title="a"/>
        // with no trailing newline.
        if (tok.hasMoreTokens())
          sb.append("\"/>\n");
        else
          sb.append("\"/>");
        newLine = true;
      }
      else if (t.equals("\""))
      {
        // Escaped so a quote in the text cannot end the title attribute early.
        sb.append("&quot;");
      }
      else
        sb.append(t);
    }
    // Closes the last element when the text does not end in a newline.
    if (!newLine)
      sb.append("\"/>");
    return sb.toString();
  }


  /**
   * Display the administration page.
   *
   * @param request servlet request
   * @param response servlet response
   *
   * @exception IOException thrown on error
   */
  private void display ( HttpServletRequest request,
                         HttpServletResponse response ) throws IOException
  {
    // The names of levels 0, 1, 2, 3 and 5 serve as both title and value of each item, so the form
    // submits a name, which handleApply turns back into a number.
    String  offLevel     = Logging.traceLevelToString( 0 );
    String  terseLevel   = Logging.traceLevelToString( 1 );
    String  verboseLevel = Logging.traceLevelToString( 2 );
    String  debugLevel   = Logging.traceLevelToString( 3 );
    String  debugAllLevel= Logging.traceLevelToString( 5 );

    // -1 stands for no per-session level stored in the session.
    int sessionLevel        = -1;
    Logging.getSessionTraceLevel();
    boolean sessionLevelSet = false;

    // false stops this call from creating a session; session is null when none exists.
    HttpSession session = request.getSession( false );

    PrintWriter out = response.getWriter();

    // The content type carries the doctype and resource that identify this form.
    response.setContentType ( "text/xml; doctype=AdminForm; resource=sipAdmin" );
    //-------------------------------------------------------------------------
    // Print the AdminForm:
    //-------------------------------------------------------------------------
    out.println(" <AdminForm>");

    // Apply submits action=HandleAdminEdit and modAction=apply, the pair doGet routes to
    // handleApply.
    out.println("   <ApplyResetToolbar> ");
    out.println("     <ApplyButton title='Apply'> ");
    out.println("       <Parameter name='action' value='HandleAdminEdit'/> ");
    out.println("       <Parameter name='modAction' value='apply'/> ");
    out.println("     </ApplyButton> ");
    out.println("     <ResetButton title='Reset'/> ");
    out.println("   </ApplyResetToolbar> ");

    // Currently have to include these hidden elements in module admin pages to communicate
    // with the Portal framework
    out.println("   <Hidden name=\"portalAction\" value=\"SelectAdminTab\"/>");
    // The tab ID is the class name, so it stays in step with CLASSID.
    out.println("   <Hidden name=\"tabID\" value=\"" + CLASSID + "\"/>");
    // Hidden action and modAction default to the display path when the form is sent without a
    // button's own parameters.
    out.println("   <Hidden name=\"action\" value=\"DisplayModuleAdminPage\"/>");
    out.println("   <Hidden name=\"modAction\"/>");
    out.println("   <Hidden name=\"reportTitle\"/>");
    // A new value is issued on every display; the next submission must carry it to pass the check
    // in doGet.
    out.println("   <Hidden name=\"queryTicket\" value=\"" + ticket.issue() + "\"/>");

    out.println("   <Segment title='Logging and Tracing'> ");
    out.println("     <HelpButton title='Help' ");
    // makeHelpURL receives the response as well as the help path.
    out.println("     href='" +
                 PortalIDs.makeHelpURL( "/ovportal/helpservlet?topic=uiCAlogTrace",
                                      response ) + "'/> ");
    out.println("     <SubSegment title='View Log and Trace Files'> ");
    out.println("       <Control title='View log file:'> ");
    out.println("         <NewWindowButton title='View' ");
    // Both View buttons open a new window at the context path with portalAction=Report; only the
    // file parameter and the title differ.
    out.println("         href='" + request.getContextPath() + "'>");
    out.println("           <URLParameter name='portalAction' value='Report'/> ");
    out.println("           <URLParameter name='modAction' value='viewLogTrace'/> ");
    out.println("           <URLParameter name='file' value='log'/> ");
    out.println("           <URLParameter name='reportTitle' value='" +
                  URLEncoder.encode( LOG_TITLE ) + "'/> ");
    out.println("           <URLParameter name='onLoad' value='" +
                  URLEncoder.encode( ON_LOAD ) + "'/> ");
    out.println("           <URLParameter name='module' value='" +
                LOG_TRACE_REPORT_MODULE + "'/> ");
    out.println("           <OpenTarget target='LogFile'/> ");
    out.println("         </NewWindowButton>");
    out.println("       </Control> ");
    out.println("       <Control title='View trace file:'> ");
    out.println("         <NewWindowButton title='View' ");
    out.println("         href='" + request.getContextPath() + "'>");
    out.println("           <URLParameter name='portalAction' value='Report'/> ");
    out.println("           <URLParameter name='modAction' value='viewLogTrace'/> ");
    out.println("           <URLParameter name='file' value='trace'/> ");
    out.println("           <URLParameter name='reportTitle' value='" +
                   URLEncoder.encode( TRACE_TITLE ) + "'/> ");
    out.println("           <URLParameter name='onLoad' value='" +
                  URLEncoder.encode( ON_LOAD ) + "'/> ");
    out.println("           <URLParameter name='module' value='" +
                LOG_TRACE_REPORT_MODULE + "'/> ");
    out.println("           <OpenTarget target='TraceFile'/> ");
    out.println("         </NewWindowButton> ");
    out.println("       </Control> ");
    out.println("     </SubSegment> ");
    out.println("     <SubSegment title='Server Tracing Level'> ");
    out.println("       <Control title='Tracing level for all sessions:'>");
    out.println("         <Pulldown name='" + SERVER_LEVEL + "'> ");
    out.println("           <List> ");
    out.println("             <Item title='" + offLevel + 
                              "' value='" + offLevel + "'> ");
    // Each item is selected by one rule: with no submitted value, the item whose number equals
    // Logging.getTraceLevel(); otherwise the item whose name equals the submitted string. After an
    // apply, 256 cleared the string, so a live level of 3 selects the debugLevel item.
    if ( newServerLevelString == null )
    {
      if ( Logging.getTraceLevel() == 0 )
      {
        out.println("               <Selected/> ");
      }
    }
    else
    {
      if ( newServerLevelString.equals( offLevel ) )
      {
        out.println("               <Selected/> ");
      }
    }
    out.println("             </Item> ");
    out.println("             <Item title='" + terseLevel +
                            "'   value='" + terseLevel + "'> ");
    if ( newServerLevelString == null )
    {
      if ( Logging.getTraceLevel() == 1 )
      {
        out.println("               <Selected/> ");
      }
    }
    else
    {
      if ( newServerLevelString.equals( terseLevel) )
      {
        out.println("               <Selected/> ");
      }
    }
    out.println("             </Item> ");
    out.println("             <Item title='" + verboseLevel + 
                              "' value='" + verboseLevel + "'> ");
    if ( newServerLevelString == null )
    {
      if ( Logging.getTraceLevel() == 2 )
      {
        out.println("               <Selected/> ");
      }
    }
    else
    {
      if ( newServerLevelString.equals( verboseLevel ) )
      {
        out.println("               <Selected/> ");
      }
    }
    out.println("             </Item> ");
    out.println("             <Item title='" + debugLevel +
                            "' value='" + debugLevel + "'> ");
    if ( newServerLevelString == null )
    {
      if ( Logging.getTraceLevel() == 3 )
      {
        out.println("               <Selected/> ");
      }
    }
    else
    {
      if ( newServerLevelString.equals( debugLevel ) )
      {
        out.println("               <Selected/> ");
      }
    }
    out.println("             </Item> ");
    out.println("             <Item title='" + debugAllLevel + 
                              "' value='" + debugAllLevel + "'> ");
    if ( newServerLevelString == null )
    {
      // Same rule as the items above, for level 5.
      if ( Logging.getTraceLevel() == 5 )
      {
        out.println("             <Selected/> ");
      }
    }
    else
    {
      if ( newServerLevelString.equals( debugAllLevel ) )
      {
        out.println("               <Selected/> ");
      }
    }

    out.println("             </Item> ");
    out.println("           </List> ");
    out.println("         </Pulldown> ");
    out.println("       </Control> ");
    out.println("       <Control title='Default:'> ");
    out.println("         <Checkbox name=\"" + MAKE_DEFAULT + "\" value=\"" +
                              MAKE_DEFAULT + "\"> ");
    out.println("           <Instructions title='Make this the default tracing level.'/> ");

    // Checked only when the parameter was submitted; after an apply it was cleared, so the box
    // comes back unchecked.
    if ( makeDefaultString != null )
    {
      out.println("           <Selected/> ");
    }
    out.println("         </Checkbox> ");

    // The status appears once and is then cleared; since it is static, it is shown to whichever
    // request displays next.
    if ( TracingWriteStatus != null )
    {
      out.println("         <Status> ");
      out.println("           " + toP(TracingWriteStatus));
      out.println("         </Status> ");

      TracingWriteStatus = null;
    }

    out.println("       </Control> ");

    // The default shown is whatever the config holds now, including a value just saved by
    // handleApply.
    PortalConfig portalConfig = PortalConfig.getPortalConfig();

    out.println("       <ExplanatoryText> ");
    // Writes the config's trace level string into the title.
    out.println("         <P title='Default tracing level is: " +
                              portalConfig.getTraceLevel() + "'/> ");
    out.println("       </ExplanatoryText> ");
    out.println("     </SubSegment> ");
    out.println("     <SubSegment title='Tracing Level For This Session'> ");
    out.println("       <Control title='Tracing level for this session only:'> ");
    out.println("         <Pulldown name='Tracing'> ");
    out.println("           <List> ");
    // "not set" submits the value 'off', which differs from the offLevel item below.
    out.println("           <Item title='not set' value='off'> ");

    // The per-session level is read from the session attribute perSessionTraceLevel and must be an
    // Integer.
    try
    {
      Object sessionLevelObj =
        ( session == null ) ? null : session.getAttribute( "perSessionTraceLevel" );
      Integer sessionLevelInt = null;

      if ( sessionLevelObj != null )
      {
        sessionLevelInt = (Integer)sessionLevelObj;
        sessionLevel = sessionLevelInt.intValue();
      }
    }
    catch ( ClassCastException e )
    {
      // An attribute of any other type is removed from the session and the level treated as unset.
      session.removeAttribute( "perSessionTraceLevel" );
      sessionLevel = -1;
    }

    // Any value other than -1 counts as a level set for this session.
    if ( sessionLevel != -1 )
    {
      sessionLevelSet = true;
    }

    // "not set" is selected when nothing was submitted and no session level is stored, or when
    // 'off' was submitted.
    if ( newSessionLevelString == null )
    {
      if ( sessionLevelSet == false )
      {
        out.println("               <Selected/> ");
      }
    }
    else
    {
      if ( newSessionLevelString.equals( "off" ) )
      {
      out.println("               <Selected/> ");
      }
    }
    out.println("             </Item> ");

    out.println("             <Item title='" + offLevel + 
                              "' value='" + offLevel + "'> ");
    // With no submitted value, an item is selected only when a session level is stored and
    // Logging.getSessionTraceLevel() equals the item's number; that Logging value is compared, not
    // sessionLevel.
    if ( newSessionLevelString == null )
    {
      if ( sessionLevelSet && Logging.getSessionTraceLevel() == 0 )
      {
        out.println("               <Selected/> ");
      }
    }
    else
    {
      if ( newSessionLevelString.equals( offLevel ) )
      {
        out.println("               <Selected/> ");
      }
    }
    out.println("             </Item> ");
    out.println("             <Item title='" + terseLevel + 
                              "' value='" + terseLevel +  "'> ");
    if ( newSessionLevelString == null )
    {
      if ( sessionLevelSet && Logging.getSessionTraceLevel() == 1 )
      {
        out.println("               <Selected/> ");
      }
    }
    else
    {
      if ( newSessionLevelString.equals( terseLevel ) )
      {
        out.println("               <Selected/> ");
      }
    }
    out.println("             </Item> ");
    out.println("             <Item title='" + verboseLevel + 
                              "' value='" + verboseLevel + "'> ");
    if ( newSessionLevelString == null )
    {
      if ( sessionLevelSet && Logging.getSessionTraceLevel() == 2 )
      {
        out.println("               <Selected/> ");
      }
    }
    else
    {
      if ( newSessionLevelString.equals( verboseLevel ) )
      {
        out.println("               <Selected/> ");
      }
    }
    out.println("             </Item> ");
    out.println("             <Item title='" + debugLevel + 
                             "' value='" + debugLevel + "'> ");
    if ( newSessionLevelString == null )
    {
      if ( sessionLevelSet && Logging.getSessionTraceLevel() == 3 )
      {
        out.println("               <Selected/> ");
      }
    }
    else
    {
      if ( newSessionLevelString.equals( debugLevel ) )
      {
        out.println("               <Selected/> ");
      }
    }
    out.println("             </Item> ");
    out.println("             <Item title='" + debugAllLevel + 
                              "' value='" + debugAllLevel + "'> ");
    if ( newSessionLevelString == null )
    {
      // Same rule as the items above, for level 5.
      if ( sessionLevelSet && (Logging.getSessionTraceLevel() == 5) )
      {
        out.println("               <Selected/> ");
      }
    }
    else
    {
      if ( newSessionLevelString.equals( debugAllLevel ) )
      {
        out.println("               <Selected/> ");
      }
    }
    out.println("             </Item> ");
    out.println("           </List> ");
    out.println("         </Pulldown> ");
    out.println("       </Control> ");
    // Shown only when no session level is stored; the text names the level returned by
    // Logging.getSessionTraceLevel().
    if ( sessionLevelSet == false )
    {
      out.println("       <ExplanatoryText> ");
      out.println("       <P title='Tracing is not set for this session." +
                                  " This session traces at the server" +
                                  " tracing level: " + Logging.traceLevelToString(
                                  Logging.getSessionTraceLevel()) + "'/> ");
      out.println("       </ExplanatoryText> ");
    }

    out.println("     </SubSegment> ");
    out.println("   </Segment> ");
    out.println("   <Segment title='Servlet Engine Control'> ");
    out.println("     <HelpButton title='Help' ");
    out.println("       href='" +
                   PortalIDs.makeHelpURL( "/ovportal/helpservlet?topic=uiCAservletEngine",
                                        response ) + "'/> ");
    out.println("     <SubSegment title='Restart Servlet Engine'> ");
    out.println("       <Control title='Restart servlet engine:'> ");
    // This button sends only portalAction=RestartServletEngine and sets neither action nor
    // modAction.
    out.println("         <UIUpdateButton title='Restart'> ");
    out.println("           <Parameter name='portalAction' " +
                                   "value='RestartServletEngine'/> ");
    out.println("         </UIUpdateButton> ");
    out.println("       </Control> ");
    out.println("       <ExplanatoryText> ");
    out.println("         <P title='Warning: This will stop and restart the" +
                                  " servlet engine. You and all other users" +
                                  " will be logged out.'/>");
    out.println("       </ExplanatoryText> ");
    out.println("     </SubSegment> ");
    out.println("     <SubSegment title='Run Java Garbage Collector'> ");
    out.println("       <Control title='Reclaim memory by running the Java Virtual Machine garbage collector:'> ");
    // Sends modAction=garbageCollect with action=HandleAdminEdit, which doGet routes to
    // handleGarbageCollect.
    out.println("         <UIUpdateButton title='Garbage Collect'> ");
    out.println("           <Parameter name='modAction' value='garbageCollect'/> ");
    out.println("           <Parameter name='action' value='HandleAdminEdit'/> ");
    out.println("         </UIUpdateButton> ");

    // Shown once and cleared, as with TracingWriteStatus.
    if ( GarbageCollectStatus != null )
    {
      out.println("         <Status> ");
      out.println("           " + toP(GarbageCollectStatus));
      out.println("         </Status> ");

      GarbageCollectStatus = null;
    }

    out.println("       </Control> ");
    out.println("     </SubSegment> ");
    out.println("   </Segment> ");
    // Closes the root element opened at the start of the form.
    out.println(" </AdminForm> ");
  }

}
