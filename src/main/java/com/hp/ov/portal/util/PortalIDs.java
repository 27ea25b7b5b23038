/*
 * Holds the request parameter names, action values and separators that the portal's pages and
 * handlers share, plus static helpers that assemble query URLs from them. Except for a help path
 * left as given, each URL built here starts from PORTAL_URL, which keeps its default until
 * setPortalContext copies the web application's context path from a request. After that prefix
 * comes '/?' and name=value pairs. The result goes through response.encodeURL so the servlet
 * container can add a session ID. Parameter names and values are inserted verbatim, without
 * percent-encoding.
 */
package com.hp.ov.portal.util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

/**
 * All members are static; the only shared mutable state is PORTAL_URL and its initialization flag,
 * and every request reads them.
 */
public class PortalIDs {
  // portalAction Strings
  public static final String PORTAL_ACTION = "portalAction";

  // Actions on the entire portal. (like Logout, Portal page is
  // displayed by default.)
  public static final String NONE = "None";
  public static final String LOGOUT = "Logout";
  public static final String EDIT = "Edit";
  public static final String DRILLDOWN = "DrillDown";
  public static final String REPORT = "Report";
  public static final String REPORT_TITLE = "reportTitle";
  public static final String DISPLAY_ADMIN_PAGE = "DisplayAdminPage";
  public static final String DISPLAY_ADMIN_SUBPAGE = "DisplayAdminSubpage";
  public static final String RESTART_SERVLET_ENGINE = "RestartServletEngine";
  public static final String SELECT_TAB = "SelectTab";
  public static final String SELECT_ADMIN_TAB = "SelectAdminTab";
  public static final String PERSONALIZE = "Personalize";
  public static final String XHELP = "Help";
  
  // Actions on a specific tab
  public static final String MODULE_ROLLUP = "ModuleRollUp";
  public static final String MODULE_ROLLDOWN = "ModuleRollDown";
  public static final String MODULE_CONFIRM_REMOVE = "ConfirmRemoveModule";
  public static final String SHOW_WINDOW = "ShowWindow";
  public static final String MODULE_REMOVE = "RemoveModule";
  public static final String TAB_EDIT = "EditTab";
  public static final String HANDLE_TAB_EDIT = "HandleTabEdit";
  public static final String COLUMN_EDIT = "EditColumn";
  public static final String HANDLE_COLUMN_EDIT = "HandleColumnEdit";
  public static final String TAB_ADD = "AddTab";
  public static final String TAB_REMOVE = "RemoveTab";
  public static final String MODIFY_OPTIONS = "ModifyOptions";
  public static final String ADD_MODULE = "AddModule";
  
  // Actions on the user
  public static final String CHANGE_USER = "su";
  public static final String USER = "user";

  // ActionHandler portalAction
  public static final String ACTION = "action";

  // Edit actions
  public static final String DISPLAY_EDIT_PAGE = "DisplayEditPage";
  /**
   * Named once here so makeEditHandlerURL and makeEditHandlerFormFields put the same action value
   * in links and in forms.
   */
  public static final String HANDLE_EDIT = "HandleEdit";

  public static final String INLINE_EDIT = "InlineEdit";
  /**
   * makeAdminActionURL sends this as the action parameter alongside portalAction=DisplayAdminPage.
   */
  public static final String DISPLAY_MODULE_ADMIN_PAGE = "DisplayModuleAdminPage";
  public static final String HANDLE_ADMIN_EDIT = "HandleAdminEdit";
  /**
   * Sent as the action value by makeModuleSpecificURL.
   */
  public static final String MODULE_SPECIFIC = "ModuleSpecific";
  public static final String MODULE_CONTROL = "ModuleControl";
  public static final String CLOSE_WINDOW = "CloseWindow";
  public static final String PROCESS_AND_REDIRECT_TO_PORTAL = "ProcessAndRedirectToPortal";

  // ViewLogTrace parameters
  public static final String MOD_ACTION = "modAction";
  public static final String VIEW_LOG_TRACE = "viewLogTrace";
  public static final String FILENAME = "file";
  public static final String LOGFILE = "log";
  public static final String TRACEFILE = "trace";

  // MODULE parameter
  public static final String MODULE = "module";

  // TAB and COLUMN parameters
  public static final String ROLEID = "roleID";
  public static final String COLID = "colID";
  /**
   * makeTabActionURL always writes this parameter, so its tabID argument is always present in the
   * URL; a null tabID appends the text null.
   */
  public static final String TABID = "tabID";
  public static final String TABNAME = "tabName";
  public static final String COLUMNLIST = "columnList";
  public static final String TABLIST = "tabList";
  public static final String RETURNURL = "returnURL";

  // Edit button name, color and refresh combos
  public static final String NAME_EDIT = "NameEdit";
  public static final String COLOR_COMBO = "ColorCombo";
  public static final String REFRESH_COMBO = "RefreshCombo";
  public static final String SHOW_DISPLAY_NAME = "showDisplayName";
  public static final String SHOW_DATE_TIME = "showDateTime";

  /**
   * QueryTicket.check uses this both as the request parameter holding the ticket and as the
   * request attribute that caches the verdict for later checks of the same request.
   */
  public static final String QUERY_TICKET = "queryTicket";
  // Ability to release a set of module per role
  public static final String ADD_MODULE_ID = "AddModuleClassID";

  // To allow no name in column while adding module
  public static final String NO_NAME = "noName";

  public static final String ADD_COLUMN = "AddColumn";
  public static final String ADD_SHEET = "AddSheet";
  public static final String ROLE_COMBO = "Role";

  public static final String GOTO_TAB = "gotoTab";
  public static final String GOTO_PERSONALIZE = "gotoPersonalize";

  /**
   * Not final: it stays /ovportal until setPortalContext replaces it, and it then prefixes the
   * URLs generated below.
   */
  public static String PORTAL_URL = "/ovportal";
  /**
   * Becomes true only once a non-empty context path has been captured; until then every
   * setPortalContext call reads the request again.
   */
  private static boolean contextInitialized = false;

  // Help directories and related information
  private static final String helpDirUrl = "/OvSipDocs/C/help/";
  /**
   * Replaces the help directory prefix in makeHelpURL, so help pages are addressed under the
   * portal's own context path.
   */
  public static final String helpPathInfo = "/Help/";

  // Configuration attribute keys.
  public static final String PORTAL_VERBOSITY = "portalVerbosity";

  /**
   * Until this runs, the builders use the default /ovportal; the first request with a non-empty
   * context path fixes PORTAL_URL for all later calls, e.g. a request under /ovportal2 sets it to
   * /ovportal2 and later requests cannot change it.
   */
  public static void setPortalContext(HttpServletRequest request) {
    if (contextInitialized) return;

    PORTAL_URL = request.getContextPath();
    // A root-context deployment yields an empty path: PORTAL_URL becomes empty, so URLs start with
    // '/?', and the flag stays false, so the next request checks again.
    contextInitialized = ((PORTAL_URL != null) && (PORTAL_URL.length() > 0));
  }

  // Tracing set by user
  public static final String SESSION_TRACE_LEVEL = "Tracing";
  public static final String NOT_SET = "off";

  // Enables help on portal page load
  public static final String ON_LOAD = "onLoad";

  // Common separators for forming actions.
  public static final char EQUALS = '=';
  public static final char SLASH = '/';
  public static final char QUESTION = '?';
  public static final char AMPERSAND = '&';
  /**
   * Used by makeEscapedActionURL in place of AMPERSAND when the URL is written into markup.
   */
  public static final String ESCAPED_AMPERSAND = "&amp;";

  // Utility for generating common action URLs.  These are usually
  // destined for HREFs.
  public static String makePortalActionURL(String portalAction,
                                    HttpServletResponse response) {
    // Delegates with no module and no extra pairs, e.g. LOGOUT gives
    // /ovportal/?portalAction=Logout before session encoding.
    return makePortalActionURL(portalAction, null, null, response);
  }

  /**
   * Adds the module parameter but no extra pairs.
   */
  public static String makePortalActionURL(String portalAction,
                                           String moduleName,
                                           HttpServletResponse response) {
    return makePortalActionURL(portalAction, moduleName, null, response);
  }

  /**
   * Builds PORTAL_URL/?portalAction=action, then &module=name if given, then one &key=value per
   * Pair, using getName() as the key and getTitle() as the value; e.g. action Edit, module m1 and
   * one Pair (tabID, 3) yield /ovportal/?portalAction=Edit&module=m1&tabID=3.
   */
  public static String makePortalActionURL(String portalAction,
                                           String moduleName,
                                           Pair[] parameters,
                                           HttpServletResponse response) {
    // Initial capacity only; the buffer grows for longer URLs.
    StringBuffer url = new StringBuffer(64);
    url.append(PORTAL_URL);
    url.append( SLASH );
    url.append( QUESTION );
    url.append( PORTAL_ACTION );
    url.append( EQUALS );
    url.append( portalAction );
    // A null module leaves out the parameter entirely, unlike makeActionURL which always writes
    // it.
    if (moduleName != null) {
      url.append( AMPERSAND );
      url.append( MODULE );
      url.append( EQUALS );
      url.append( moduleName );
    }
    // Pairs are appended in array order with no check for repeated names, so a name given twice
    // appears twice in the query.
    if (parameters != null) {
      for (int i = 0; i < parameters.length; i++) {
        url.append( AMPERSAND );
        url.append( parameters[i].getName() );
        url.append( EQUALS );
        url.append( parameters[i].getTitle() );
      }
    }
    // encodeURL lets the container add the session ID when it tracks sessions by URL rewriting;
    // otherwise the string may come back unchanged.
    return response.encodeURL(url.toString());
  }

  /**
   * Fixes both portalAction=DisplayAdminPage and action=DisplayModuleAdminPage, then adds the
   * caller's pairs, e.g. one Pair (module, m1) gives
   * /ovportal/?portalAction=DisplayAdminPage&action=DisplayModuleAdminPage&module=m1.
   */
  public static String makeAdminActionURL(Pair[] parameters,
                                          HttpServletResponse response) {
    StringBuffer url = new StringBuffer(64);
    url.append(PORTAL_URL);
    url.append( SLASH );
    url.append( QUESTION );
    url.append( PORTAL_ACTION );
    url.append( EQUALS );
    url.append( DISPLAY_ADMIN_PAGE );
    url.append( AMPERSAND );
    url.append( ACTION );
    url.append( EQUALS );
    url.append( DISPLAY_MODULE_ADMIN_PAGE );
    if (parameters != null) {
      for (int i = 0; i < parameters.length; i++) {
        url.append( AMPERSAND );
        url.append( parameters[i].getName() );
        url.append( EQUALS );
        url.append( parameters[i].getTitle() );
      }
    }
    return response.encodeURL(url.toString());
  }

  /**
   * Admin URL carrying only the two fixed parameters.
   */
  public static String makeAdminActionURL(HttpServletResponse response) {
    return makeAdminActionURL( null, response );
  }

  /**
   * Same layout as makePortalActionURL but with tabID in place of module, e.g. RemoveTab and tab 2
   * give /ovportal/?portalAction=RemoveTab&tabID=2.
   */
  public static String makeTabActionURL(String portalAction,
                                        String tabID,
                                        Pair[] parameters,
                                        HttpServletResponse response) {
    StringBuffer url = new StringBuffer(64);
    url.append(PORTAL_URL);
    url.append( SLASH );
    url.append( QUESTION );
    url.append( PORTAL_ACTION );
    url.append( EQUALS );
    url.append( portalAction );
    url.append( AMPERSAND );
    url.append( TABID );
    url.append( EQUALS );
    url.append( tabID );
    if (parameters != null) {
      for (int i = 0; i < parameters.length; i++) {
        url.append( AMPERSAND );
        url.append( parameters[i].getName() );
        url.append( EQUALS );
        url.append( parameters[i].getTitle() );
      }
    }
    return response.encodeURL(url.toString());
  }

  /**
   * Tab URL with no extra pairs.
   */
  public static String makeTabActionURL(String portalAction,
                                        String tabID,
                                        HttpServletResponse response) {
    return makeTabActionURL( portalAction, tabID, null, response );
  }

  /**
   * Maps paths under the help directory onto the portal's help path and passes any other path
   * through unchanged, e.g. /OvSipDocs/C/help/a.html becomes /ovportal/Help/a.html while
   * /docs/b.html stays as is; a null or empty docPath returns null.
   */
  public static String makeHelpURL(String docPath,
                                   HttpServletResponse response) {
    StringBuffer url = new StringBuffer(64);
    String suffix;

    if (docPath == null) return null;

    if (docPath.startsWith(helpDirUrl)) {
      // Keeps everything after the help directory prefix, so nested folders survive:
      // /OvSipDocs/C/help/x/y.html gives x/y.html.
      suffix = docPath.substring(helpDirUrl.length());
      url.append(PORTAL_URL);
      url.append(helpPathInfo);
      url.append(suffix);
    }
    else {
      url.append(docPath);
    }
    // Only an empty docPath reaches this with nothing appended, since the rewriting branch always
    // writes at least /Help/.
    if (url.length() == 0) {
      return null;
    }
    return response.encodeURL(url.toString());
  }

  /**
   * Unlike the portalAction builders, this addresses a module handler through action= and module=,
   * and appends otherParams as a ready-made query fragment, e.g. (ModuleSpecific, m1, a=1&b=2)
   * gives /ovportal/?action=ModuleSpecific&module=m1&a=1&b=2; a null module is appended as the
   * text null.
   */
  public static String makeActionURL(String action,
                                     String module,
                                     String otherParams,
                                     HttpServletResponse response) {
    StringBuffer url = new StringBuffer(128);
    url.append(PORTAL_URL);
    url.append( SLASH );
    url.append( QUESTION );
    url.append( ACTION );
    url.append( EQUALS );
    url.append( action );
    url.append( AMPERSAND );
    url.append( MODULE );
    url.append( EQUALS );
    url.append( module );
    // otherParams goes in as is, so it has to hold name=value pairs already joined by &.
    if (otherParams != null) {
      url.append( AMPERSAND );
      url.append( otherParams );
    }
    return response.encodeURL(url.toString());
  }

  // Like makeActionURL, but separates the parameters with '&amp;'.
  public static String makeEscapedActionURL(String action,
                                            String module,
                                            String otherParams,
                                            HttpServletResponse response) {
    // otherParams is inserted as is, so any '&' inside it must already be written as "&amp;" by
    // the caller.
    StringBuffer url = new StringBuffer(128);
    url.append(PORTAL_URL);
    url.append( SLASH );
    url.append( QUESTION );
    url.append( ACTION );
    url.append( EQUALS );
    url.append( action );
    // Writing the separator as an entity lets the URL sit inside HTML or XML markup; the browser
    // decodes it back to & before sending the request.
    url.append( ESCAPED_AMPERSAND );
    url.append( MODULE );
    url.append( EQUALS );
    url.append( module );
    if (otherParams != null) {
      url.append( ESCAPED_AMPERSAND );
      url.append( otherParams );
    }
    return response.encodeURL(url.toString());
  }

  // Utilities for implementing commonly used action handling components.
  // These provide a centralized way to identify values used, so that
  // HandleEdit is only specified in one place.
  public static String makeEditHandlerURL(String otherParams,
                                          HttpServletResponse response) {
    return makeActionURL( HANDLE_EDIT, response.toString(),
                          otherParams, response );
  }

  /**
   * Writes hidden inputs named action and module so that a submitted form carries the same two
   * parameters that makeEditHandlerURL puts in its query string.
   */
  public static String makeEditHandlerFormFields(HttpServletResponse response) {
    StringBuffer result = new StringBuffer(128);
    result.append("<input type='hidden' name='");
    result.append(ACTION);
    result.append("' value='");
    result.append(HANDLE_EDIT);
    result.append("'>");
    result.append("<input type='hidden' name='");
    result.append(MODULE);
    result.append("' value='");
    result.append(response.toString());
    result.append("'>");
    return result.toString();
  }

  public static String makeModuleSpecificURL(String otherParams,
                                             HttpServletResponse response) {
    return makeActionURL( MODULE_SPECIFIC, response.toString(),
                          otherParams, response );
  }

  // Utility for retrieving the current module's configuration.
  public static Element getConfiguration(HttpServletRequest request,
                                         HttpServletResponse response) {
    // Returns null when no attribute is stored under that key; a stored value that is not an
    // Element fails with ClassCastException.
    return (Element) request.getAttribute(response.toString());
  }

}
