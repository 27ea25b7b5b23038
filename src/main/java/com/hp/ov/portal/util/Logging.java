package com.hp.ov.portal.util;

import java.util.Date;

import javax.servlet.ServletConfig;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Portal aware logging. 
 */
public class Logging extends com.hp.ov.ui.util.Logging {	
	// parameters
	private static final String TRACE_FILENAME_PARAM = "TRACE_FILENAME";
	private static final String TRACING_LEVEL_PARAM = "TRACE_LEVEL";
	private static final String TRACE_ECHO_PARAM = "TRACE_ECHO";

	// attributes
	public static final String SESSION_TRACE_LEVEL = "perSessionTraceLevel";
	
	private static final String TRACE_FILENAME = "sip.trace";
	private static final String LOG_FILENAME = "sip.log";

	// Allow per session trace levels if inside webapp scope.
	public static int getSessionTraceLevel()
	{
		// Falls back to the global trace level when no session is bound to this thread, the
		// session holds no per-session level, or the session was already invalidated.
		HttpSession session = ThreadToSessionMap.getSession();
		if (session == null)
				return getTraceLevel();
				
		Integer in = null;
		try {
			in = (Integer) session.getAttribute(SESSION_TRACE_LEVEL);
		} catch (IllegalStateException e) {	// session already invalidated
		}
		
		if (in == null)
			return getTraceLevel();
		
		return in.intValue()	;		
	}
	
    public static boolean isSessionScope() 
	{
		if (ThreadToSessionMap.getSession() != null)
			return true;
		return false;
	}
	
	public static synchronized void init(PortalConfig config, ServletConfig servletConfig) {
		// Only the first call configures logging; later calls return at once.
		if (isInitialized()) return;

		// Set up logging
		// What is our trace level?
		String traceLevel = config.getTraceLevel();
		// A bad config value jumps to the catch before the init parameter is read, so the override
		// is ignored too and tracing falls to level 0.
		try {
			setTraceLevel(stringToTraceLevel(traceLevel));
			println(3, "Logging", "Initialized trace level to: " + traceLevel) ;
			
			// Can override trace level with an init parameter...
		    String newTracingLevel = servletConfig.getInitParameter(TRACING_LEVEL_PARAM);
			// The init parameter is applied after the config value, so it wins when both are
			// valid.
			if (newTracingLevel != null && !newTracingLevel.equals("")) {
				println(3, "Logging", "using init-param to override trace level: " + newTracingLevel);
				setTraceLevel(stringToTraceLevel(newTracingLevel));
			}
		} catch (NumberFormatException e) {
			setTraceLevel(0);
				
			println(1, "Logging", "Invalid trace level \"" + traceLevel + "\"\n"
				+ "Defaulting to trace level " + "none");
		}
		
		setMaxFileSize(config.getMaxLogSize());
		
		// Determine what our log filename should be
		String myLogFile = SIPPath.makeFilePath("SIP_LOG_DIR", LOG_FILENAME);
		println(3, "Logging", "Using logFile: " + myLogFile);
		
		// Can override trace file name with an init parameter...
		String myTraceFile = servletConfig.getInitParameter(TRACE_FILENAME_PARAM);
		// An empty init parameter counts as unset.
		if (myTraceFile == null || myTraceFile.equals("")) {
			myTraceFile = SIPPath.makeFilePath("SIP_LOG_DIR", TRACE_FILENAME);
		}
		println(3, "Logging", "Using traceFile: " + myTraceFile);
		
	    String traceEcho = servletConfig.getInitParameter(TRACE_ECHO_PARAM);
	    PortalLoggingLevel pll = new PortalLoggingLevel();
		// Any non-empty TRACE_ECHO value turns echoing on, including "false".
		if (traceEcho != null && !traceEcho.equals("")) {
			println(1, "Logging", "** echoing tracing to STDOUT");
			init(getTraceLevel(), myLogFile, myTraceFile, true, pll);
		} else
			init(getTraceLevel(), myLogFile, myTraceFile, false, pll);

		println(1, "Logging", "Logging started at: " + (new Date()) + "\n");
	}
	

	/**
	 * This is a subset of what init does, called when a portal configuration
	 * change indicates that something we care about may have changed.
	 */
   
	public static synchronized void reinit(PortalConfig config) {
		// Set up logging
		// What is our trace level?
		String traceLevel = config.getTraceLevel();
		// The level is reset only when the configured text differs from the stored string.
		if (!getTraceLevelString().equals(traceLevel)) {
			try {
				setTraceLevel(stringToTraceLevel(traceLevel));
				// The string is stored only after the level was accepted, so on a bad value both
				// keep their old settings.
				setTraceLevelString(new String(traceLevel));
			} catch (NumberFormatException e) {
				println(1, "Logging", "Invalid trace level \"" + traceLevel +
					"\" from PortalConfig.\n"
					+ "Keeping existing trace level "+ getTraceLevelString());
			}
		}
			
		// Has the log file size changed?
		long configMaxLogSize = config.getMaxLogSize();
		long maxLogSize = getMaxFileSize();
		if (maxLogSize != configMaxLogSize)
			setMaxFileSize(configMaxLogSize);
	}
	
	/**
	 * Log all cookies in a request.
	 */

    public static final synchronized void logCookies(int priority, String dbgSource,
        HttpServletRequest request) {
        Cookie cookies[];

        cookies = request.getCookies();

        // A null and an empty cookie array both log a single "no cookies." line.
        if (cookies == null || cookies.length < 1)
            println(priority, dbgSource, "no cookies.");
        else {
            for (int i = 0; i < cookies.length; i++) {
                println(priority, dbgSource, "cookie " + i + ":  " +
                    "name = \"" + cookies[i].getName() + "\"  value = \"" +
                    cookies[i].getValue() + "\"  " +
                    "comment = \"" + cookies[i].getComment() + "\"  domain = \"" +
                    cookies[i].getDomain() + "\"  " +
                    "path = \"" + cookies[i].getPath() + "\"  maxAge = \"" +
                    cookies[i].getMaxAge() + "\"");
            }
        }
    }
}
