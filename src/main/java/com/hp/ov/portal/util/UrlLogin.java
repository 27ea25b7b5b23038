package com.hp.ov.portal.util;

import com.hp.ov.portal.util.exception.CurrentlyNotConfiguredException;
import com.hp.ov.portal.util.exception.DataUnavailableException;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.http.HttpSession;

/**
 * Manages a "production URL login" between a client and a production server.
 * In this class "a production URL" refers to a data provider or a publishing
 * target.  The URL must return authentication cookies in response to a POST
 * of the login string to the login URL.
 *
 * To manage the log in at the session level, calling class must call
 * UrlLogin.getUrlLogin().
 *
 * Other classes access the login data via the UrlLogin reference using
 * getAuthCookieStr()
 */
public class UrlLogin {
	
	
	private static final String LOG_NAME = "UrlLogin";
	
	private String loginUrl;
	private String loginString;
	private String logoutUrl;
	private Cookies authCookies;
	
	/**
	 * Instances are created only through getUrlLogin, which stores them in the session.
	 */
	private UrlLogin(String loginUrl, String loginString, String logoutUrl) {
		super();
		
		this.loginUrl = loginUrl;
		this.loginString = loginString;
		this.logoutUrl = logoutUrl;
		
		this.authCookies = null;
	}
	
	/**
	 * Logs out the current authCookies.  No logout string is sent.
	 */
	public void logout() {
		// With no logout URL, no request is sent. The cookies are still cleared below, even when
		// the logout request fails.
		if ( (logoutUrl != null) && (logoutUrl.length() > 0) ) {
			try {
				Logging.println( 5, LOG_NAME, "Logging out with " + this.logoutUrl );
				URL url = new URL( this.logoutUrl );
				HttpURLConnection logoutConn = (HttpURLConnection)url.openConnection();
				
				if (authCookies != null) {
					logoutConn.setRequestProperty( "Cookie", authCookies.getCookieStr() );
				}
				
				// The stored cookies go with the logout request so the server can end that
				// specific session.
				logoutConn.connect();
				
				Logging.println( 5, LOG_NAME, "Logout response Code: " + logoutConn.getResponseCode() );
				Logging.println( 5, LOG_NAME, "Logout response Message: " + logoutConn.getResponseMessage() );
			} catch (MalformedURLException ex) {
				Logging.println( 3, LOG_NAME, "logoutUrl attribute is a malformed URL: " + this.logoutUrl );
			} catch (IOException ex) {
				Logging.println( 3, LOG_NAME, "Log out failed with " + this.logoutUrl + ": " + ex.getMessage() );
			}
		} else {
			Logging.println( 5, LOG_NAME, "Not logging out: No logout URL specified." );
		}
		
		// Clearing the cookies makes the next getAuthCookies or getAuthCookieStr call log in
		// again.
		this.authCookies = null;
	}
	
	/**
	 * Login to this loginUrl.
	 */
	public void login() throws CurrentlyNotConfiguredException, DataUnavailableException {
		this.authCookies = UrlLogin.login( loginUrl, loginString );
	}
	
	/**
	 * Login to the URL with the login string.
	 */
	private static Cookies login(String loginUrl, String loginString)
	throws CurrentlyNotConfiguredException, DataUnavailableException {
		Cookies cookies = null;
		
		try {
			Logging.println( 3, LOG_NAME, "Logging in at " + loginUrl );
			URL url = new URL( loginUrl );
			
			//  Open an initial connection to this URL.  This will be used to establish
			//  any session that must exist before we attempt to log on.
			HttpURLConnection loginConn = (HttpURLConnection)url.openConnection();
			loginConn.connect();
			// The response code is read only to complete the first exchange. Its value is ignored.
			loginConn.getResponseCode();
			
			//  Open a second connection for this URL.  This is the one we actually
			//  want to log in on.
			loginConn = (HttpURLConnection)url.openConnection();
			loginConn.setRequestMethod( "POST" );
			loginConn.setDoOutput( true );
			// The login string is written exactly as given, using the platform default charset, so
			// the caller must supply an already-encoded form body.
			PrintWriter out = new PrintWriter( loginConn.getOutputStream() );
			out.print( loginString );
			out.close();
			
			//  Get the status code and message of the response.
			Logging.println( 3, LOG_NAME, "Login response Code: " + loginConn.getResponseCode() );
			Logging.println( 3, LOG_NAME, "Login response Message: " + loginConn.getResponseMessage() );
			
			//  Get the auth cookies from the response.
			cookies = new Cookies( loginConn );
		} catch (MalformedURLException ex) {
			// A bad URL is treated as a configuration problem. Other I/O failures are logged in
			// full but rethrown with a generic hint.
			throw new CurrentlyNotConfiguredException( LOG_NAME, "loginUrl attribute is a malformed URL: " + loginUrl );
		} catch (IOException ex) {
			String msg = "Log in failed to " + loginUrl + ".  Error: " + ex.toString();
			Logging.println( 1, LOG_NAME, msg );
			throw new DataUnavailableException( LOG_NAME, "Log in failed to " + loginUrl + ".  Check configured authentication string ('auth' attribute) and verify the server is up." );
		}
		
		return cookies;
	}
	
	/**
	 * Returns an object that represents a Login object.  A Login object
	 * represents a user session with a web service that requires a login and
	 * authentication.  Subsequent calls in the same session for the same
	 * login URL return the stored object.
	 */
	public static UrlLogin getUrlLogin(String loginUrl, String loginString, String logoutUrl, HttpSession session)
	throws CurrentlyNotConfiguredException, DataUnavailableException {
		UrlLogin rval = null;
		
		//  Try to get the login stored at a session level.
		String attributeName = makeLoginAttributeName( loginUrl );
		// The key depends only on the login URL, so later calls with a different login string or
		// logout URL get the first stored object.
		rval = (UrlLogin)session.getAttribute( attributeName);
		
		if (rval == null) {
			//  It's not found, so construct it.
			rval = new UrlLogin( loginUrl, loginString, logoutUrl );
			// If the login throws, nothing is stored in the session, so the next call tries again.
			rval.authCookies = UrlLogin.login( loginUrl, loginString );
			session.setAttribute( attributeName, rval );
		}
		
		return rval;
	}
	
	/**
	 * Returns the authCookies for this UrlLogin.
	 * If they haven't already been obtained, log in to get them.
	 */
	public Cookies getAuthCookies()
	throws CurrentlyNotConfiguredException, DataUnavailableException {
		if ( this.authCookies == null )
			this.authCookies = UrlLogin.login( this.loginUrl, this.loginString );
		return this.authCookies;
	}
	
	/**
	 * Returns the authCookies for this login as a string.
	 * If they haven't already been obtained, log in to get them.
	 */
	public String getAuthCookieStr()
	throws CurrentlyNotConfiguredException, DataUnavailableException {
		if ( this.authCookies == null )
			this.authCookies = UrlLogin.login( this.loginUrl, this.loginString );
		return (this.authCookies == null ? null : this.authCookies.getCookieStr());
	}
	
	/**
	 * Set the UrlLogin's authCookies.
	 */
	public void setAuthCookies(Cookies authCookies) {
		this.authCookies = authCookies;
	}
	
	/**
	 * Constructs the name of the login based on the login URL of the server.
	 */
	private static String makeLoginAttributeName(String loginUrl) {
		return "UrlLogin:" + loginUrl;
	}
	
	
}
