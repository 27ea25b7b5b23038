package com.hp.ov.portal.core;

import com.hp.ifc.sys.AppSystem;
import com.hp.ov.portal.modules.sipadmin.Restart;
import com.hp.ov.portal.security.ActiveRole;
import com.hp.ov.portal.security.AuthenticatedUser;
import com.hp.ov.portal.security.AuthenticationManager;
import com.hp.ov.portal.security.AuthenticationProviderException;
import com.hp.ov.portal.security.EditPermission;
import com.hp.ov.portal.security.NoActiveRoleException;
import com.hp.ov.portal.security.Role;
import com.hp.ov.portal.util.Logging;
import com.hp.ov.portal.util.NameAndTitle;
import com.hp.ov.portal.util.OVResourceBundle;
import com.hp.ov.portal.util.OVURLDecoder;
import com.hp.ov.portal.util.OVURLEncoder;
import com.hp.ov.portal.util.Pair;
import com.hp.ov.portal.util.PortalConfig;
import com.hp.ov.portal.util.PortalIDs;
import com.hp.ov.portal.util.SIPPath;
import com.hp.ov.portal.util.ThreadToSessionMap;
import com.hp.ov.portal.util.XMLHelper;
import com.hp.ov.portal.util.exception.InitializationException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Stack;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class Portal extends HttpServlet {

	private static final String PORTAL = "Portal";
	private static final String PORTAL_SERVICE = "Portal.service";

	private static final String SIPPATH_FILE = "/SIPPath.properties";

	/***************************** HTML pages *****************************/

	// basic JSPs that make up the portal
	private static final String PORTAL_ADMIN_JSP 				= "/jsp/core/admin.jsp";
	private static final String PORTAL_TOPLEVEL_JSP 			= "/jsp/core/portalpage.jsp";
	private static final String EDIT_JSP						= "/jsp/core/Edit.jsp"; 
	private static final String DISPLAY_EDIT_PAGE_JSP 			= "/jsp/core/edit.jsp";
	private static final String ADMIN_EDIT_JSP 					= "/jsp/core/adminedit.jsp";
	private static final String DISPLAY_ADMIN_PAGE_JSP 			= "/jsp/core/admin.jsp";
	private static final String DISPLAY_ADMIN_SUBPAGE_JSP 		= "/jsp/core/adminsubpage.jsp";
	private static final String REPORT_JSP						= "/jsp/core/report.jsp";
	private static final String DRILLDOWN_JSP					= "/jsp/core/drilldown.jsp";
	private static final String MODULE_SPECIFIC_JSP 			= "/jsp/core/drilldown.jsp";

	private static final String PORTAL_REFRESH_JSP 				= "/jsp/core/refresh.jsp";
	private static final String PORTAL_HELP_JSP					= "/jsp/core/portalhelp.jsp";
	private static final String PORTAL_PERSONALIZE_JSP 			= "/jsp/core/personalize.jsp";
	private static final String PORTAL_TAB_EDIT_JSP 			= "/jsp/core/addnewtab.jsp";
	private static final String PORTAL_COLUMN_EDIT_JSP 			= "/jsp/core/editcolumn.jsp";
	private static final String MODULE_CONFIRM_REMOVE_JSP   	= "/jsp/core/confirmremove.jsp";

	// JSPs used for window.open
	private static final String SHOW_WINDOW_JSP 				= "/jsp/core/showwindow.jsp";
	private static final String CLOSE_WINDOW_JSP 				= "/jsp/core/closewindow.jsp";

	private static final boolean timebombEnabled 				= false;
	// license expiry date; no expiry check when null
	static GregorianCalendar expires = null;

	/************************* ATTRIBUTE KEYS ****************************/
	public static final String AUTHENTICATION_MGR_CONTEXT_ATTR = "authenticationMgr";
	public static final String NO_AUTH_MESSAGE = "You do not have authorization to perform that action.";
	public static final String PROFILE_ATTR = "portalProfile";
	public static final String ADMIN_BEAN_ATTR = "adminBean";
	
	/** Session attribute holding the previous user's name and role while su is active */
	public static final String SU_INFO = "suInfo";

	/** Query parameter carrying the help path */
	public static final String PATH_ATTR = "path"; // Used by Help

	/***************************************************************/
	private PortalConfig portalConfig = null;
	private AuthenticationManager authMgr = null;

	/** Delay in seconds before the servlet engine is restarted */
	public static final int RESTART_DELAY = 2;

	/**
    ** Initialize this servlet.
    ** Sets up all required data structures, specific to the Portal
    ** and for the Portal.
    **
    ** @param  config ServletConfig object associated with this servlet.
    ** @return None.
    ** @throws ServletException Given if we can not initialize the
    **         servlet.
    */
	public void init(ServletConfig config) throws ServletException {
        super.init(config);
		
        try {
			// Quick check to make sure current runtime will support new File().toURL() method
			try {
				File forSupportTest = new File("foo");
				forSupportTest.toURL();
			}catch (NoSuchMethodError nsme){
				throw new Exception("You are using an unsupported version of Java. "
					  +"Make sure that your JAVA_HOME environment variable is set and "
					  +"refers to a 1.4 version of the JVM.");
			}
			catch (MalformedURLException mue){
				// eat this
			}

			// Initialize path info
			InputStream sp = config.getServletContext().getResourceAsStream(SIPPATH_FILE);
        	
            if (sp == null) {
                URL firstFoundURL = config.getServletContext().getResource(SIPPATH_FILE);
                throw new IOException("missing configuration file: "+((firstFoundURL==null)?SIPPATH_FILE:firstFoundURL.toString()));
            }
			Logging.setTraceLevel(5);
            SIPPath.init(sp);

			PortalConfig.init();
			portalConfig = PortalConfig.getPortalConfig();
			Logging.init(portalConfig, config);

			String propname = "file.encoding";
			Logging.println(3, PORTAL_SERVICE, propname+" = "+System.getProperty(propname));
			// force UTF8 as the default encoding
			System.setProperty(propname, "UTF8");			
			Logging.println(3, PORTAL_SERVICE, propname+" = "+System.getProperty(propname));

			ModuleManager.getModuleManager();

			if (Logging.atLevel(5)) {
				Enumeration keys = config.getInitParameterNames();
				String str = "Servlet Init Parameters:";
				while(keys.hasMoreElements()){
					String key = (String) keys.nextElement();
					str += "\n"+key +"="+ config.getInitParameter(key);
				}
				Logging.println(5, PORTAL_SERVICE, str);
			}
        } catch (InitializationException e) {
			String msg = "Portal failed to initialize properly: "+e;
            throw new ServletException(msg);
		} catch (Exception e) {
			String msg = "Portal failed to initialize properly: "+e;
			Logging.printStack(1, PORTAL_SERVICE, msg, e);
			throw new ServletException(msg);
		}
	}
	/**
	** Initializes a new AuthenticationManager if it doesn't yet exist.
	** If it already exists in the ServletContext it will use that one.
	**
	** @param styleMgr the StyleManager to use when instantiating a new AuthenticationManager
	*/
	private AuthenticationManager getAuthenticationManager(StyleManager styleMgr)
		throws AuthenticationProviderException
	{
		if (authMgr != null)
			return authMgr;

		ServletContext context = getServletContext();
		Object attr = context.getAttribute(AUTHENTICATION_MGR_CONTEXT_ATTR);

		if (attr instanceof AuthenticationManager) {
			authMgr = (AuthenticationManager)attr;
			Logging.println(3, PORTAL, "Portal.getAuthenticationManager: Authentication Manager has already been instantiated.");
		} else {
			if (attr != null) {
				Logging.println(3, PORTAL, "Portal.getAuthenticationManager: \"" + AUTHENTICATION_MGR_CONTEXT_ATTR + "\" context attribute is a "  +
								attr.getClass().getName() + ", not an AuthenticationManager.");
				context.removeAttribute(AUTHENTICATION_MGR_CONTEXT_ATTR);
			}

			String loginPage = portalConfig.getLoginPage();
			String providerClassName = portalConfig.getAuthenticationProviderClass();
			boolean showLogoutButton = portalConfig.getShowLogoutButton();
			String logoutPage = portalConfig.getLogoutPage();
			long sessionTimeout = portalConfig.getSessionTimeout();

			authMgr = new AuthenticationManager(loginPage, providerClassName, showLogoutButton, logoutPage, sessionTimeout, styleMgr);
			context.setAttribute(AUTHENTICATION_MGR_CONTEXT_ATTR, authMgr);
		}

		return authMgr;
	}

	/**
	** Get servlet information.
	**
	** @param  None.
	** @return String containing the product name and version
	**         of the servlet.
	** @throws None.
	**
	*/
	public String getServletInfo() {
		return(getProductInfo(true));
    }

	protected String getProductInfo(boolean showType) {
		String onlyshowType = "";
		if (showType)
			onlyshowType = "(SIP)";
		return("HP OpenView Service Information Portal "+
               onlyshowType+ " 3.2");
	}

	/** Stops the module cleanup timer and destroys the module servlets. */
	public void destroy() {
		ModuleManager.destroyModuleManager();
		super.destroy();
	}

	/**
	** Do the GET operation requested.
	** Given the request object from the front-end.
	**
	** @param  req HTTP request object from the front-end.
	** @param  res HTTP response object from the front-end.
	** @return None.
	** @throws None.
	*/
	public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		try {
            handleRequest(req, res);
        } catch (Exception e) {
				handlePortalException(res, e);
		}
	}

	/**
	** Do the POST operation requested.
	** Given the request object from the front-end.
	**
	** @param  req HTTP request object from the front-end.
	** @param  res HTTP response object from the front-end.
	** @return None.
	** @throws None.
	*/
	public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		try {
            handleRequest(req, res);
        } catch (Exception e) {
				handlePortalException(res, e);
		}
	}
	/**
	** Do the PUT operation requested.
	** Given the request object from the front-end.
	**
	** @param  req HTTP request object from the front-end.
	** @param  res HTTP response object from the front-end.
	** @return None.
	** @throws None.
	*/
	public void doPut(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		try {
            handleRequest(req, res);
        } catch (Exception e) {
				handlePortalException(res, e);
		}
	}
	/**
	** Do the DELETE operation requested.
	** Given the request object from the front-end.
	**
	** @param  req HTTP request object from the front-end.
	** @param  res HTTP response object from the front-end.
	** @return None.
	** @throws None.
	*/
	public void doDelete(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		try {
            handleRequest(req, res);
        } catch (Exception e) {
				handlePortalException(res, e);
		}
	}

	/**
	** dumpRequestParameters dump parameters to the log file.
	**
	** @param level     Trace level to use
	** @param moduleId  Module id for log statements
	** @param req       request to dump parameters from
	** @return None.
	** @throws None.
	*/
	public static void dumpRequestParameters(int level, String moduleId, HttpServletRequest req) {
		if (Logging.atLevel(level)) {
			String buf = new String("Request query parameters:");
			// dump all the post query parameters
			Enumeration enumr = req.getParameterNames();
			while(enumr.hasMoreElements()) {
				String key = (String)enumr.nextElement();
				// mask password values
				if (key.startsWith("J_PASSWORD"))
						buf += "\n    "+key+" = "+"******";
				else
						buf += "\n    "+key+" = "+req.getParameter(key);
			}
			Logging.println(level, moduleId, buf);
		}
	}
	public static void dumpRequestParametersToConsole(String moduleId, HttpServletRequest req) {
		String buf = "";
		String cookieStr = "";
		Cookie[] cookies = req.getCookies();
		if (cookies != null && cookies.length > 0) {
				for (int i = 0; i < cookies.length; i++) {
						Cookie cookie = cookies[i];
						String nm = cookie.getName();
						String val = cookie.getValue();
						cookie.getPath();
						if (i > 0)
								cookieStr += ",    ";
						cookieStr += "Cookie["+i+"] "+nm+"="+val;
				}
		}
		// dump all the post query parameters
		Enumeration enumr = req.getParameterNames();
		while(enumr.hasMoreElements()) {
			String key = (String)enumr.nextElement();
			// mask password values
			if (key.startsWith("J_PASSWORD"))
					buf += "\n    "+key+" = "+"******";
			else
					buf += "\n    "+key+" = "+req.getParameter(key);
		}
		if (buf.length() == 0)
			buf = "\n    no-parameters...";
		System.out.println("Module: "+moduleId+"   "+cookieStr+buf);
	}


	/**
	** reassembleRequestParameters rebuilds the request URL with its
	** query parameters, leaving out the user name and password.
	** A J_RESULTS_PAGE parameter is stored on the role instead.
	**
	** The URL is only reassembled for an "InlineEdit" action together
	** with a "modAction" of "entityChanged" or "entityTypeChanged".
    **
    ** @param  req  HTTP request object from the front-end.
	** @param  role ActiveRole (user's current role)
	** @param  qryParamsString  receives the reassembled URL
	** @return true if the URL was reassembled
	*/
	public static boolean reassembleRequestParameters(HttpServletRequest req, ActiveRole role,
		StringBuffer qryParamsString)
	{
		// set the query params to this
		StringBuffer getReq = req.getRequestURL();
		StringBuffer params = new StringBuffer();
		String requestURL = getReq.toString();
		if (requestURL.charAt(requestURL.length()-1) != '/')
				params.append('/'); // inconsistent servlet engines

		// an action of "InlineEdit" combined with one of the two "modAction" values is special
		boolean inlineEditAction = false;
		boolean entityChangedAction = false;
		boolean entityTypeChangedAction = false;

		int countSavedParams = 0;

		Enumeration enumr = req.getParameterNames();
		while(enumr.hasMoreElements()) {
			String key = (String)enumr.nextElement();
			String val = req.getParameter(key);
			if (key.equalsIgnoreCase("action") && val.equalsIgnoreCase("InlineEdit")) {
				inlineEditAction = true;
			}
			if (key.equalsIgnoreCase("modAction") && val.equalsIgnoreCase("entityChanged")) {
				entityChangedAction = true;
			}
			if (key.equalsIgnoreCase("modAction") && val.equalsIgnoreCase("entityTypeChanged")) {
				entityTypeChangedAction = true;
			}
			// don't duplicate user-name or password
			if (key.equalsIgnoreCase("J_USERNAME") ||
				key.startsWith("J_PASSWORD"))
				continue;
			if (key.equalsIgnoreCase("J_RESULTS_PAGE")) {
				role.setAttribute("J_RESULTS_PAGE", val);
			} else {
				if (countSavedParams == 0) {
						params.append("?");
				}
				else
						params.append("&");
				params.append(key);
				params.append("=");
				params.append(val);
				countSavedParams++;
			}
		}

		boolean found = false;
		if (inlineEditAction && (entityChangedAction || entityTypeChangedAction)) {
			found = true;
			if (countSavedParams == 0)
				return false;
			getReq.append(params.toString());
			qryParamsString.append(getReq);
		}
		return found;
	}
	private static void printRootCause(int verbosity, String modId, Throwable t) {
		Logging.println(verbosity, PORTAL_SERVICE, "Root cause: "+t.toString());
		StackTraceElement[] elems = t.getStackTrace();
		if (elems != null && elems.length > 0) {
			StringBuffer stk = new StringBuffer();
			for (int i = 0; i < elems.length; i++)
					stk.append(elems[i].toString()+"\n");
			Logging.println(verbosity, modId, stk.toString());
		}
	}
	/**
	** Handles GET and POST requests.
	**
	** @param  req HTTP request object from the front-end.
	** @param  res HTTP response object from the front-end.
	** @return None.
	** @throws None.
	*/
	private void handleRequest(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {

		// set the request encoding before any parameter is read
		try {
			String encoding = System.getProperty("file.encoding");
			if (encoding == null) {
				encoding = "UTF8";
			}
			req.setCharacterEncoding(encoding);
		} catch (java.io.UnsupportedEncodingException e) {
			System.out.println("Unsupported encoding: " + e);
		}

		/*** if expires is exceeded, just keep reminding of exception ***/ 
		if ((expires != null) && (new GregorianCalendar().after(expires))) {
			String msg = "Your license has expired. "+
				"Please contact an HP representative about purchasing "+getProductInfo(false);
			Logging.println(1, PORTAL_SERVICE, msg);
			PrintWriter out = res.getWriter();
			out.println("Your license has expired.");
			return;
		}

		// Set the portal context.
		PortalIDs.setPortalContext(req);
		AuthenticationManager authManager = null;
		HttpSession session = null;

		// pick up configuration changes before handling the request
		try {
			PortalConfig.reinit(false);
			Logging.reinit(PortalConfig.getPortalConfig());
		} catch (Exception e) {
			Logging.println(1, PORTAL_SERVICE, "Cannot reinitialize PortalConfig: "+e);
			PrintWriter out = res.getWriter();
			out.println("Configuration error.\nPlease contact your portal administrator.");
			return;
		}
		
		session = req.getSession();

		ServletContext context = getServletContext();
		Profile profile = null;
		AdminBean adminBean = null;

		// Determine style and initialize the profile.
		StyleManager styleMgr = StyleManager.getStyleManager(session, req);

		// Authenticate user
		AuthenticatedUser user = null;
		try {
			authManager = getAuthenticationManager(styleMgr);
			AppSystem.runAsWebconsole();
			user = authManager.getAuthenticatedUser(req, res);
			if (user == null || res.isCommitted())
				return;
		} catch (AuthenticationProviderException e) {
			// Without an authentication provider the regular login page is
			// unknown, so redirect to a page that doesn't rely on it.
			String validErrorMsg = styleMgr.getFilename(PortalIDs.PORTAL_URL + "/jsp/security/noAuthAvail.jsp");
			try {
				Logging.println(3, PORTAL_SERVICE, "HTTP redirect to " + validErrorMsg);
				res.sendRedirect(res.encodeRedirectURL(validErrorMsg));
			} catch (Exception exc) {
				Logging.println(1, PORTAL, "HTTP redirect to " + validErrorMsg + ": " + exc);
				if (authManager != null)
					authManager.logoutUser(req, res);
			}
			return;
		}

		try {
			ThreadToSessionMap.addThread(session); // links thread to current session
			
			// Check for tracing override (convenience for support only)
			// The format of the parameter is "Tracing". It takes standard tracing levels (0-5)
			// The value "off" resets the parameter "Session Trace Level".
			// In case an invalid value is used for the parameter, an error message is logged.
			String trace = req.getParameter("Tracing");
			if (trace != null) {
				int newLevel = -1;
				int oldLevel = -1;
				try {
					Integer oldLevelObj = (Integer)session.getAttribute("perSessionTraceLevel");
					if (oldLevelObj != null)
					    oldLevel = oldLevelObj.intValue();
				} catch (ClassCastException e) {
					// If can't cast ok just ignore the "Integer" value
					session.removeAttribute("perSessionTraceLevel");
				}

				if (trace.equals("off") && (oldLevel != -1)) {
					session.removeAttribute("perSessionTraceLevel");
					Logging.println(0, PORTAL, "Unset Session trace level for session " + session.getId());
				} else {
                    try{
                        newLevel = Logging.stringToTraceLevel(trace);
                    }catch (NumberFormatException nfe){
				        Logging.println(1, PORTAL, "Invalid Session trace level \"" + trace + "\".");
                        newLevel = -1;
                    }
					if (newLevel < 0 || newLevel > 5) {
						Logging.println(1, PORTAL, "Invalid Session trace level \"" + trace + "\".");
						newLevel = -1;
					}
					if (newLevel != -1 && newLevel != oldLevel) {
						session.setAttribute("perSessionTraceLevel", new Integer(newLevel));
						Logging.println(0, PORTAL, "Set Session trace level to \"" + trace +
										"\" for session " + session.getId());
					}
				}
			}
	
			// Check for resouce file override
			// The format of the parameters are:
			//   genResources = true|false
			//   dbgResources = true|false
			String genResources = req.getParameter("genResources");
			String dbgResources = req.getParameter("dbgResources");

			if (genResources != null)
				OVResourceBundle.setUsage(XMLHelper.getBooleanValue(genResources));
			if (dbgResources != null)
				OVResourceBundle.setDebug(XMLHelper.getBooleanValue(dbgResources));

			profile = (Profile)req.getAttribute(PROFILE_ATTR);
			if (profile == null) {
				try {
					user.refresh();
					profile = new Profile(getServletConfig(), context, req, res);
					req.setAttribute(PROFILE_ATTR, profile);
				} catch (NoActiveRoleException nare) {
					Logging.println(1, PORTAL, nare.toString());
					authManager.logoutUser(req, res, "You have no authorization.");
					session = null;
					return;
				} catch (IOException e) {
					Logging.println(1, PORTAL, e.toString());
					authManager.logoutUser(req, res, "A configuration error occurred. Please notify the portal Administrator.");
					session = null;
					return;
				}
			}

			ActiveRole aRole = user.getCurrentRole();

			if (aRole != null) {
				// paging settings from the portal config
				boolean enableResultsPaging = portalConfig.getEnableResultsPaging();
				int rowsPerResultsPage = portalConfig.getRowsPerResultsPage();

				StringBuffer qryParams = new StringBuffer();
				boolean found = reassembleRequestParameters(req, aRole, qryParams);
				//  actually take the action of
				//  reassembling the query or post parameters
				//  because the conditions were met...
				if (found) {
					String requestedURL = qryParams.toString();
					if (requestedURL != null) {
						aRole.setAttribute("requestedURL", requestedURL);
						aRole.setAttribute("enableResultsPaging",
											new Boolean(enableResultsPaging));
						aRole.setAttribute("rowsPerResultsPage",
											new Integer(rowsPerResultsPage));
					}
				}
			}

			// create admin bean for admin role users
			if (user.getCurrentRole().isAdminRole()) {
				adminBean = (AdminBean)session.getAttribute(ADMIN_BEAN_ATTR);
				if (adminBean == null) {
					adminBean = new AdminBean();
					session.setAttribute(ADMIN_BEAN_ATTR, adminBean);
				}
			}

			// set the portal verbosity attribute
			String verbosity = req.getParameter("portalVerbosity");
			if (verbosity != null)
				session.setAttribute("portalVerbosity", verbosity);

			// dump all the post query parameters IF
			// the current trace level allows this...
			dumpRequestParameters(3, PORTAL, req);

			String portalAction = req.getParameter("portalAction");
			String action = req.getParameter("action");
			String moduleId = req.getParameter("module");

			String pathInfo = req.getPathInfo();
			String reqMethod = req.getMethod();

			// derive the path info from the request URI when it is missing
			if (pathInfo == null) {
				String ctxPath = req.getContextPath();
				String requestPath = req.getRequestURI();
				if (requestPath.startsWith(ctxPath))
						pathInfo = requestPath.substring(ctxPath.length());
			}

			if (pathInfo != null && pathInfo.startsWith("/Help/")) {
				req.setAttribute(PATH_ATTR, pathInfo);
				String url = styleMgr.getFilename(PORTAL_HELP_JSP) + "?"
								+ PATH_ATTR + "=" + pathInfo;
				Logging.println(5, PORTAL_SERVICE, "Requesting help path '" + url + "'");
				RequestDispatcher dispatcher = context.getRequestDispatcher(url);
				dumpRequestParameters(5, PORTAL_SERVICE, req);
				dispatcher.forward(req, res);
				return;
			}

			EditPermission editPermission = user.getCurrentRole().getEditPermission();

			if (portalAction == null || portalAction.equals("") || portalAction.equals("None")) {
				if (action == null || action.equals("")) {
					// Do nothing
				} else {
					if (action.equals("DisplayEditPage")) {
						if (editPermission == null || !editPermission.hasPermission(2)) {
							handlePortalError(res, NO_AUTH_MESSAGE);
							return;
						}
						context.getRequestDispatcher(styleMgr.getFilename(DISPLAY_EDIT_PAGE_JSP)).forward(req, res);
					} else if (action.equals("CloseWindow")) {
						// If a module creates a window, then returns a
						// response that is not committed, this action will
						// cause a client-side JavaScript command to close the
						// window.
						StringWriter out = new StringWriter();
						profile.getModuleOutput(new PrintWriter(out), moduleId);
						if (out.toString().length() > 0) {
							// we got output
							profile.setModuleOutputCache(moduleId, out.toString());
							context.getRequestDispatcher(styleMgr.getFilename(DRILLDOWN_JSP)).forward(req, res);
							Logging.println(5, PORTAL_SERVICE, "CLOSE_WINDOW forwarded output to MODULE_SPECIFIC_JSP");
							return;
						}
						Logging.println(3, PORTAL_SERVICE, "Closing window");
						context.getRequestDispatcher(styleMgr.getFilename(CLOSE_WINDOW_JSP)).forward(req, res);
						return;
					} else if (action.equals("ProcessAndRedirectToPortal")) {
						StringWriter out = new StringWriter();
						profile.getModuleOutput(new PrintWriter(out), moduleId);
						if (out.toString().length() > 0) {
							// we got output, so create
							// a drill down page on-the-fly
							profile.setModuleOutputCache(moduleId, out.toString());
							context.getRequestDispatcher(styleMgr.getFilename(DRILLDOWN_JSP)).forward(req, res);
							Logging.println(5, PORTAL_SERVICE, "PROCESS_AND_REDIRECT_TO_PORTAL"+
							" forwarded output to MODULE_SPECIFIC_JSP");
							return;
						}
						// no output, so just redirect to the portal
						Logging.println(3, PORTAL_SERVICE, "PROCESS_AND_REDIRECT_TO_PORTAL Redirecting to "+req.getContextPath());
						res.sendRedirect(res.encodeRedirectURL(req.getContextPath()));
						return;
					} else if (action.equals("InlineEdit")){
							StringWriter out = new StringWriter();
							profile.getModuleOutput(new PrintWriter(out), moduleId);
							// redirect to the top level "simple" portal page
							Logging.println(3, PORTAL_SERVICE, "Redirecting to "+req.getContextPath());
							res.sendRedirect(res.encodeRedirectURL(req.getContextPath()));
							return;
					} else if (action.equals("HandleEdit") &&
							!user.getCurrentRole().isAdminRole())
					{
						if (editPermission == null || !editPermission.hasPermission(2)) {
							handlePortalError(res, NO_AUTH_MESSAGE);
							return;
						}
						StringWriter out = new StringWriter();

						profile.getModuleOutput(new PrintWriter(out), moduleId);
						profile.setViewDirty();
						profile.save();
						if (out.toString().length() > 0 ) {
							// we got output, so show it on the edit page
							profile.setModuleOutputCache(moduleId, out.toString());
							context.getRequestDispatcher(styleMgr.getFilename(DISPLAY_EDIT_PAGE_JSP)).forward(req, res);
							Logging.println(5, PORTAL_SERVICE, "Response from HandleEdit is commited");
						} else {
							if (reqMethod.equalsIgnoreCase("get")) {
								String redirectURL = profile.getRedirectURL();
								Logging.println(3, PORTAL_SERVICE, "Redirecting to "+redirectURL);
								res.sendRedirect(res.encodeRedirectURL(redirectURL));
								return;
							}
						}
					} else if (action.equals("HandleAdminEdit") && user.getCurrentRole().isAdminRole()) {
						if (editPermission == null || !editPermission.hasPermission(3)) {
							handlePortalError(res, NO_AUTH_MESSAGE);
							return;
						}
						ModuleRegistration registration = ModuleManager.getModuleManager().getModuleRegistration(moduleId);
						StringWriter out = new StringWriter();

						profile.getModuleOutput(new PrintWriter(out),
											null,	// parmeters
											null,	// modProperties
											registration);	// forces module output
						String s = out.toString();

						// we have output, so dump it on a page
						if (s.length() > 0) {
							profile.setModuleOutputCache(moduleId, s);
							context.getRequestDispatcher(styleMgr.getFilename(DISPLAY_ADMIN_SUBPAGE_JSP)).forward(req, res);
							Logging.println(5, PORTAL_SERVICE, "Response from HandleAdminEdit is commited");
						} else {
							String adminAction = PortalIDs.makeAdminActionURL(res);
							Logging.println(3, PORTAL_SERVICE, "Redirecting to "+adminAction);
							res.sendRedirect(res.encodeRedirectURL(adminAction));
							return;
						}
					} else if (action.equals("ModuleSpecific")) {

							// module returned content with null response
							context.getRequestDispatcher(styleMgr.getFilename(MODULE_SPECIFIC_JSP)).forward(req, res);

					} else if (action.equals("ModuleControl")) {
						ModuleInstance moduleInstance = user.getCurrentRole().getPortalView().getModuleInstance(moduleId);
						ModuleRegistration registration = ModuleManager.getModuleManager().getModuleRegistration((moduleInstance.getClassName()));
						HttpServlet moduleServlet = registration.getServlet(getServletConfig());

						// place the module instance into the request for later use
						req.setAttribute(moduleId, moduleInstance.getModuleElement());

						// create a PortalResponse and call into the module.
						// a PortalResponse collects output to be delivered
						// to the browser or to another JSP.
						// based on parameters set by moduleServlet, need to
						// get appropriate setting from PortalConfig...
						PortalResponse portalResponse = new PortalResponse(null, context, req, res, moduleId, true);
						portalResponse.setEnableXslTransformBuffer(portalConfig.getEnableXslTransformBuffer());
						portalResponse.setEnableXslTransformLogging(portalConfig.getEnableXslTransformLogging());
						portalResponse.setInitialEntityToDisplay(portalConfig.getInitialEntityToDisplay());

						moduleServlet.service(req, portalResponse);

						if (res.isCommitted()) {	// user caused a part of the page to change
								return;
						} else {					// modules servlet decided it didn't want to do anything
								String error = "An Error with the ModuleControl action occurred.  Please contact your portal administrator.";
								handlePortalError(res, error);
						}
					} else {
						// unknown action: log it

						Logging.println(1, PORTAL_SERVICE, "Unknown action :"+action);
					}
				}
			} else {
				if (portalAction.equals("Logout")) {
					NameAndTitle suInfo =
							(NameAndTitle)session.getAttribute(SU_INFO);
					if (suInfo != null) {
						// We are "su"ing someone else, and a "Logout"
						// portalAction sends us back to ourselves.
						Logging.println(3, PORTAL_SERVICE, "Logging out " +
								user.getUserName() +
								" from su, returning to previous user: " +
								suInfo.getName());
						su(suInfo.getName(), suInfo.getTitle(), req, res);
						return;
					}
					authManager.logoutUser(req, res);
					session = null;	// must reset after logoutUser
					return;
				} else if (portalAction.equals("Edit")) {
					context.getRequestDispatcher(getJsp(styleMgr, user.getCurrentRole(),
						portalAction, res)).forward(req, res);
					return;
				} else if (portalAction.equals("Report")) {
					context.getRequestDispatcher(getJsp(styleMgr, user.getCurrentRole(),
						portalAction, res)).forward(req, res);
					return;
				} else if (portalAction.equals("DrillDown")) {
					context.getRequestDispatcher(getJsp(styleMgr, user.getCurrentRole(),
						portalAction, res)).forward(req, res);
					return;
				} else if (portalAction.equals("su")) {
					if (editPermission == null || !editPermission.hasPermission(3)) {
						handlePortalError(res, "You do not have authorization to perform that action.");
						return;
					}
					String suName = OVURLDecoder.getUTF8Parameter(req, "user");
					if (suName != null && suName.length() > 0) {
						su(suName, null, req, res);
						return;
					}
				} else if (portalAction.equals("DisplayAdminPage")) {
					if (editPermission == null || !editPermission.hasPermission(3)) {
						handlePortalError(res, "You do not have authorization to perform that action.");
						return;
					}
					context.getRequestDispatcher(styleMgr.getFilename(DISPLAY_ADMIN_PAGE_JSP)).forward(req, res);
				} else if (portalAction.equals("DisplayAdminSubpage")) {
						if (editPermission == null || !editPermission.hasPermission(3)) {
								handlePortalError(res, "You do not have authorization to perform that action.");
								return;
						}
						context.getRequestDispatcher(styleMgr.getFilename(DISPLAY_ADMIN_SUBPAGE_JSP)).forward(req, res);
				} else if (portalAction.equals("SelectTab")) {
					String tabID = req.getParameter("tabID");
					Logging.println(3, PORTAL_SERVICE, "Setting tab to " + tabID);
					if (user.getCurrentRole().isAdminRole()) {
						adminBean.setCurrentTab(tabID);
					} else {
						profile.setCurrentTab(tabID);
						profile.save();
					}
				} else if (portalAction.equals("Personalize")) {
					context.getRequestDispatcher(styleMgr.getFilename(PORTAL_PERSONALIZE_JSP)).forward(req, res);
				} else if (portalAction.equals("SelectAdminTab")) {
					if (editPermission == null || !editPermission.hasPermission(3)) {
						handlePortalError(res, "You do not have authorization to perform that action.");
						return;
					}
					String tabID = req.getParameter("tabID");
					Logging.println(3, PORTAL_SERVICE, "Setting tab to " + tabID);
					context.getRequestDispatcher(styleMgr.getFilename(DISPLAY_ADMIN_PAGE_JSP)).forward(req, res);
				} else if (portalAction.equals("ModuleRollUp")) {
					if (user.getCurrentRole().isAdminRole()) {
						Logging.println(2, PORTAL_SERVICE, "portalAction AddModulenot supported for Admin Role.");
					} else {
						profile.setModuleRolledUp(moduleId);
						profile.save();
					}
				} else if (portalAction.equals("ModuleRollDown")) {
					if (user.getCurrentRole().isAdminRole()) {
						Logging.println(2, PORTAL_SERVICE, "portalAction AddModulenot supported for Admin Role.");
					} else {
						profile.setModuleRolledDown(moduleId);
						profile.save();
					}
				} else if (portalAction.equals("ConfirmRemoveModule")) {
					if (editPermission == null || !editPermission.hasPermission(2)) {
						handlePortalError(res, NO_AUTH_MESSAGE);
						return;
					}
					context.getRequestDispatcher(styleMgr.getFilename(MODULE_CONFIRM_REMOVE_JSP)).forward(req, res);
				} else if (portalAction.equals("ShowWindow")){
					context.getRequestDispatcher(styleMgr.getFilename(SHOW_WINDOW_JSP)).forward(req, res);
				} else if (portalAction.equals("RemoveModule")) {
						if (editPermission == null || !editPermission.hasPermission(2)) {
								handlePortalError(res, NO_AUTH_MESSAGE);
								return;
						}
						if (user.getCurrentRole().isAdminRole()) {
							Logging.println(2, PORTAL_SERVICE, "portalAction AddModulenot supported for Admin Role.");
						} else {
							profile.removeModuleInstance(moduleId);

							profile.save();
						}
				} else if (portalAction.equals("AddModule")) {
						if (editPermission == null || !editPermission.hasPermission(2)) {
								handlePortalError(res, NO_AUTH_MESSAGE);
								return;
						}
						if (user.getCurrentRole().isAdminRole()) {
							Logging.println(2, PORTAL_SERVICE, "portalAction AddModulenot supported for Admin Role.");
						} else {
							String columnID = req.getParameter("AddColumn");
							String classID = req.getParameter("AddModuleClassID");
							String sheetID = req.getParameter("AddSheet");
							profile.addModuleInstance(classID, columnID, sheetID);
							profile.save();
						}
				} else if (portalAction.equals("EditTab")) {
						if (editPermission == null || !editPermission.hasPermission(2)) {
								handlePortalError(res, NO_AUTH_MESSAGE);
								return;
						}
						if (user.getCurrentRole().isAdminRole()) {
							Logging.println(2, PORTAL_SERVICE, "portalAction AddModulenot supported for Admin Role.");
						} else {
							context.getRequestDispatcher(styleMgr.getFilename(PORTAL_TAB_EDIT_JSP)).forward(req, res);
						}
				} else if (portalAction.equals("HandleTabEdit")) {
						if (editPermission == null || !editPermission.hasPermission(2)) {
								handlePortalError(res, NO_AUTH_MESSAGE);
								return;
						}
						if (user.getCurrentRole().isAdminRole()) {
							Logging.println(2, PORTAL_SERVICE, "portalAction AddModulenot supported for Admin Role.");
						} else {
							String returnURL = profile.handleTabEdit();
							res.sendRedirect(returnURL);
							return;
						}
				} else if (portalAction.equals("AddTab")) {
						if (editPermission == null || !editPermission.hasPermission(2)) {
								handlePortalError(res, NO_AUTH_MESSAGE);
								return;
						}
						if (user.getCurrentRole().isAdminRole()) {
							Logging.println(2, PORTAL_SERVICE, "portalAction AddModulenot supported for Admin Role.");
						} else {
							context.getRequestDispatcher(styleMgr.getFilename(PORTAL_TAB_EDIT_JSP)).forward(req, res);
						}
				} else if (portalAction.equals("RemoveTab")) {
						if (editPermission == null || !editPermission.hasPermission(2)) {
								handlePortalError(res, NO_AUTH_MESSAGE);
								return;
						}
						if (user.getCurrentRole().isAdminRole()) {
							Logging.println(2, PORTAL_SERVICE, "portalAction AddModulenot supported for Admin Role.");
						} else {
							String tabID = req.getParameter("tabID");
							profile.removeTab(tabID);
							profile.save();
							context.getRequestDispatcher(styleMgr.getFilename(PORTAL_PERSONALIZE_JSP)).forward(req, res);
						}
				} else if (portalAction.equals("EditColumn")) {
					if (editPermission == null || !editPermission.hasPermission(2)) {
							handlePortalError(res, NO_AUTH_MESSAGE);
							return;
					}
					if (user.getCurrentRole().isAdminRole()) {
						Logging.println(2, PORTAL_SERVICE, "portalAction AddModulenot supported for Admin Role.");
					} else {
						context.getRequestDispatcher(styleMgr.getFilename(PORTAL_COLUMN_EDIT_JSP)).forward(req, res);
					}
				} else if (portalAction.equals("HandleColumnEdit")) {
					if (editPermission == null || !editPermission.hasPermission(2)) {
							handlePortalError(res, NO_AUTH_MESSAGE);
							return;
					}
					if (user.getCurrentRole().isAdminRole()) {
						Logging.println(2, PORTAL_SERVICE, "portalAction AddModulenot supported for Admin Role.");
					} else {
						String returnURL = profile.handleColumnEdit();
						res.sendRedirect(returnURL);
						return;
					}
				} else if (portalAction.equals("RestartServletEngine")) {
					if (editPermission == null || !editPermission.hasPermission(3)) {
						handlePortalError(res, NO_AUTH_MESSAGE);
						return;
					}
					String scriptFile = null;
					String os = System.getProperty("os.name");
					if (os.toLowerCase().indexOf("win") > -1) {
						scriptFile = SIPPath.makeFilePath("SIP_HOME_DIR", "bin" + File.separator + "restart_tomcat.bat");
					} else {
						scriptFile = SIPPath.makeFilePath("SIP_HOME_DIR", "bin" + File.separator + "restart_tomcat");
					}
					String args[] = {scriptFile};
					Restart restart = new Restart(args, RESTART_DELAY);
					new Thread(restart).start();
					String errmsg = "Servlet engine restart scheduled in " + RESTART_DELAY + " seconds.";
					Logging.println(3, PORTAL_SERVICE, errmsg);
					authManager.logoutUser(req, res, errmsg);
					session = null;
					return;
				} else if (portalAction.equals("ModifyOptions")) {
						String url = req.getParameter("nextPage");
						String roleName = OVURLDecoder.getUTF8Parameter(req, "Role");
						if (roleName != null) {
								String oldRoleName = profile.getCurrentUserRole();
								try{
									profile.setCurrentUserRole(roleName);
								}catch(Exception e){
									Logging.println(1, PORTAL_SERVICE,
										"User \""+user.getUserName() + "\" could not change roles to role: \""
										+ roleName + "\" due to the following Exception: " + e);
									try{
										Logging.println(3, PORTAL_SERVICE,
											"Trying to revert user to role: \""+oldRoleName+"\"");
										profile.setCurrentUserRole(oldRoleName);
									}catch(Exception f){
										Logging.println(1, PORTAL_SERVICE,
											"The user: \""+user.getUserName() + "\" could not revert to role: \""
											+ oldRoleName + "\" and was logged out due to the following Exception: " + f);
										authManager.logoutUser(req, res, "You have no authorization.");
										session = null;
										return;
									}
									handlePortalError(res, "The portal was unable to change to role \""+roleName+"\" due to a "
									+ "configuration error. Please contact your portal administrator.");
									return;
								}
						}
						if (editPermission != null && editPermission.hasPermission(1)) {
							String userDisplayName = OVURLDecoder.getUTF8Parameter(req, "NameEdit");
							if (userDisplayName != null)
									profile.setUserDisplayName(userDisplayName);
							String colorScheme = req.getParameter("ColorCombo");
							if (colorScheme != null)
									profile.setColorScheme(colorScheme);
							if (!user.getCurrentRole().isAdminRole() && editPermission != null && editPermission.hasPermission(2)) {
									String rate = req.getParameter("RefreshCombo");
									if (rate != null)
											profile.setRefreshRate(rate);
									String tab = OVURLDecoder.getUTF8Parameter(req, "SelectTab");
									if (tab != null)
											profile.setDefaultTab(tab);
									String showDispName = req.getParameter("showDisplayName");
									if (showDispName != null)
											profile.setShowUserDisplayName(showDispName);
									String showDateTime = req.getParameter("showDateTime");
									if (showDateTime != null)
											profile.setShowDateTime(showDateTime);
									String tabList = req.getParameter("tabList");
									if(tabList != null)
											profile.reorderTabs(tabList);
							}
							profile.save();
							if (url != null && url.length() > 0) {
									String location = resolveLocalRedirect(req, url);
									if (location != null) {
											res.sendRedirect(res.encodeRedirectURL(location));
											return;
									}
									Logging.println(1, PORTAL_SERVICE, "Ignoring nextPage outside of the portal host: " + url);
							}
						}
				} else {
						Logging.println(1, PORTAL_SERVICE, "Unknown portal action: " + portalAction);
				}
			}

			// If no contents created yet, display the page...
			if (!res.isCommitted()) {
					Logging.println(5, PORTAL_SERVICE, "Displaying top-level page");
					if (reqMethod.equalsIgnoreCase("get")) {
						String jspFile = null;
						Stack stk = (Stack)session.getAttribute("URLStack");
						if (stk != null && !stk.empty()) {
								jspFile = (String)stk.pop();
						} else {
								jspFile = getJsp(styleMgr, user.getCurrentRole(), portalAction, res);
						}
						Logging.println(5, PORTAL_SERVICE, "Forwarding to "+ jspFile);
						RequestDispatcher rd = context.getRequestDispatcher(jspFile);
						try {
								rd.forward(req, res);
								Logging.println(3, PORTAL_SERVICE,
										"Forwarded request to "+jspFile);
						} catch (ServletException e) { // parent of JspException
							Logging.println(3, PORTAL_SERVICE,
											"Encountered Servlet exception "+
											"while forwarding GET request '"+
											action+"' to "+jspFile);
							Logging.println(3, PORTAL_SERVICE,
											e.toString());
							if (e.getRootCause() != null)
									printRootCause(3, PORTAL_SERVICE, e.getRootCause());

							if (Logging.atLevel(5))
								 throw e; // I assume tomcat will print stack
							else
								 throw e;

						} catch (IOException ioe) {
									Logging.println(3, PORTAL_SERVICE,
											"Encountered IO exception "+
											"while forwarding GET request '"+
											action+"' to "+jspFile);
									Logging.println(3, PORTAL_SERVICE,
											ioe.toString());
									if (Logging.atLevel(5))
										 throw ioe; // I assume tomcat will print stack
									else
										 throw ioe;
						} catch (Exception ex) {
								Logging.println(3, PORTAL_SERVICE,
											"Encountered generic exception "+
											"while forwarding GET request '"+
											action+"' to "+jspFile);
								Logging.println(3, PORTAL_SERVICE,
									ex.toString());
						}
					} else {
							context.getRequestDispatcher(
								styleMgr.getFilename(PORTAL_REFRESH_JSP)
								).forward(req, res);
					}
				}
			} finally {
				ThreadToSessionMap.removeThread();
			}
		}

	private static String resolveLocalRedirect(HttpServletRequest req, String url) {
		try {
			URL base = new URL(req.getRequestURL().toString());
			URL target = new URL(base, url);
			String protocol = target.getProtocol();
			if (("http".equalsIgnoreCase(protocol) || "https".equalsIgnoreCase(protocol))
					&& base.getHost().equalsIgnoreCase(target.getHost())) {
				return target.toString();
			}
		} catch (MalformedURLException e) {
			Logging.println(1, PORTAL_SERVICE, "Invalid nextPage \"" + url + "\": " + e);
		}
		return null;
	}

	private void su(String newUser, String previousRole, HttpServletRequest req, HttpServletResponse res)
		throws IOException, ServletException
	{
		AuthenticatedUser oldUser =
			AuthenticatedUser.getAuthenticatedUser(req);
		AuthenticatedUser newAUser = new AuthenticatedUser(newUser);
		HttpSession session = req.getSession();

		// collect attribute names for the session
		Enumeration e = session.getAttributeNames();
		ArrayList attrList = new ArrayList();
		while (e.hasMoreElements())
			attrList.add(e.nextElement());

		// remove session attributes from collector
		for (int i = 0, s = attrList.size(); i < s; i++)
			session.removeAttribute((String)attrList.get(i));

		// preserve previous user info to return after
		// subsequent impersonation logouts
		if (previousRole != null) {
			session.removeAttribute(SU_INFO);
			newAUser.setCurrentRole(previousRole);
		} else {
			session.setAttribute(SU_INFO,
						new Pair(oldUser.getUserName(),
						oldUser.getCurrentRole().getName()));
		}
		// set the new user
		session.setAttribute("user", newAUser);

		getServletContext().getRequestDispatcher(StyleManager.getStyleManager(session, req).getFilename(PORTAL_REFRESH_JSP)).forward(req, res);
	}

	private String getJsp(StyleManager styleMgr, Role role, String portalAction, HttpServletResponse res) throws IOException {
		String jspFile = null;
		if (portalAction == null || portalAction.equals("") || portalAction.equals("None")) {
			if (role.isAdminRole())
				jspFile = PORTAL_ADMIN_JSP;
			else
				jspFile = PORTAL_TOPLEVEL_JSP;
		} else if (portalAction.equals("Edit")) {
			if (role.isAdminRole())
				jspFile = ADMIN_EDIT_JSP;
			else
				jspFile = EDIT_JSP;
		} else if (portalAction.equals("DrillDown")) {
				jspFile = DRILLDOWN_JSP;
		} else if (portalAction.equals("Report")) {
				jspFile = REPORT_JSP;
		} else if (role.isAdminRole())
				jspFile = PORTAL_ADMIN_JSP;
		else
				jspFile = PORTAL_TOPLEVEL_JSP;

		if (jspFile != null) {
			return styleMgr.getFilename(jspFile);
		} else {
			handlePortalError(res, "JSP not found for role \"" + role.getName() + "\" and portalAction \"" + portalAction);
			return null;
		}
	}

	public void handlePortalException(HttpServletResponse res, Exception e) throws IOException {
			Logging.printStack(1, PORTAL_SERVICE, e.toString(), e);
			handlePortalError(res, "An unexpected Exception occurred, please contact your portal administrator: " + e);
	}

	public void handlePortalError(HttpServletResponse res, String msg) throws IOException {

		// make sure message is encoded in correct charset
		// and encode as URL string that can be decoded with
		// latest javascript methods if need be...
		String encoding = null;
		try {
				encoding = System.getProperty("file.encoding");
				if (encoding == null)
					encoding = "UTF8";
				msg = OVURLEncoder.encode(msg, encoding);
		}catch (UnsupportedEncodingException e){
				Logging.println(1, PORTAL_SERVICE, e.toString());
		}

		res.sendRedirect(res.encodeRedirectURL(PortalIDs.PORTAL_URL + "?errorMessage=" + msg));
	}

}
