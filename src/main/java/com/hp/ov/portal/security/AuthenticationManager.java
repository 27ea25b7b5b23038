/*
 * Finds or establishes the logged-in user of an HTTP session through one authentication provider,
 * which the constructor creates from a class name. getAuthenticatedUser first drops a session that
 * SessionManager reports as no longer valid. It then returns the user already stored in the
 * session, or else asks the provider: an external provider names the user, while a form provider
 * checks the posted J_USERNAME and J_PASSWORD and otherwise forwards to the login page. On a new
 * login it stores the user, sets the session timeouts and redirects to the URL saved before the
 * login page was shown. logoutUser lets the provider clean up, invalidates the session and
 * forwards to the logout page.
 */
package com.hp.ov.portal.security;

import com.hp.ov.portal.core.StyleManager;
import com.hp.ov.portal.util.Logging;
import com.hp.ov.portal.util.PortalConfig;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Logs users in and out through the authentication provider named in OVPortalConfig.xml: a
 * PortalAuthenticationProvider checks the J_USERNAME and J_PASSWORD of the login form, an
 * ExternalAuthenticationProvider knows the user from elsewhere. Drives the SessionManager.
 */
public class AuthenticationManager
{
    private static final String MOD = "Authentication";

    private static final String CLASS = "AuthenticationManager";

    /**
     * Static, so it is shared by all instances: each constructor call overwrites it, and the value
     * from the last constructed manager wins.
     */
    private static boolean showLogoutButton = true;

    /**
     * A page name that styleMgr.getFilename turns into the file to forward to.
     */
    private String loginPage;

    private String logoutPage;

    /** in seconds; 0 is the servlet engine's default, -1 never */
    private long sessionTimeout;

    private StyleManager styleMgr;

    /**
     * Exactly one of the two provider fields is non-null after the constructor returns, which
     * logoutUser relies on when it picks one without checking for null.
     */
    private PortalAuthenticationProvider portalProvider = null;

    private ExternalAuthenticationProvider externalProvider = null;

    public AuthenticationManager(String loginPage, String providerClassName, boolean showLogoutButton,
            String logoutPage, long sessionTimeout, StyleManager styleMgr) throws AuthenticationProviderException
    {
        this.loginPage = loginPage;
        this.logoutPage = logoutPage;
        this.sessionTimeout = sessionTimeout;
        this.styleMgr = styleMgr;
        AuthenticationManager.showLogoutButton = showLogoutButton;

        Object provider;
        try
        {
            // newInstance needs an accessible no-argument constructor; any failure, whether a
            // missing class, no access or a throwing constructor, is logged and rethrown with the
            // cause in the message text.
            provider = Class.forName(providerClassName).newInstance();
        }
        catch (Exception e)
        {
            String errMsg = CLASS + ": cannot create authentication provider " + providerClassName + ": " + e;
            Logging.println(1, MOD, errMsg);
            throw new AuthenticationProviderException(errMsg);
        }
        // The portal type is tested first, so a class implementing both interfaces is used as a
        // form-login provider.
        if (provider instanceof PortalAuthenticationProvider)
        {
            portalProvider = (PortalAuthenticationProvider) provider;
        }
        else if (provider instanceof ExternalAuthenticationProvider)
        {
            externalProvider = (ExternalAuthenticationProvider) provider;
        }
        else
        {
            String errMsg = CLASS + ": " + providerClassName + " is not an authentication provider";
            Logging.println(1, MOD, errMsg);
            throw new AuthenticationProviderException(errMsg);
        }
        Logging.println(3, MOD, CLASS + ": using " + providerClassName);
    }

    public static boolean getShowLogoutButton()
    {
        return showLogoutButton;
    }

    /**
     * @return the user of this session; null, with the login page sent, while nobody is logged in
     */
    public AuthenticatedUser getAuthenticatedUser(HttpServletRequest request, HttpServletResponse response)
            throws AuthenticationProviderException, IOException, ServletException
    {
        // getSession() creates a session when the request has none, so the session is never null
        // here.
        HttpSession session = request.getSession();
        SessionInfo si = SessionManager.getSessionInfo(session.getId());
        // A null SessionInfo means SessionManager does not track this session, and it is treated
        // as valid.
        if (si != null && !si.isValid())
        {
            // timed out: the session is dropped, and a new one asks for a login
            Logging.println(3, MOD, CLASS + ": session " + session.getId() + " has timed out");
            SessionManager.invalidateSession(session.getId(), true);
            // After invalidation, getSession() returns a new, empty session, so the code below
            // finds no user and asks for a login.
            session = request.getSession();
        }
        SessionManager.updateSession(request, response);

        Object user = SessionManager.getUserAttribute(session);
        if (user instanceof AuthenticatedUser)
        {
            // a page's own reload is no page view: the idle time goes on
            if (!"yes".equals(request.getParameter(SessionManager.ATTR_AUTO_REFRESH)))
            {
                SessionManager.setLastAccessAttribute(session, System.currentTimeMillis());
            }
            return (AuthenticatedUser) user;
        }

        String userName = null;
        if (externalProvider != null)
        {
            userName = externalProvider.getAuthenticatedUserName(request, response);
            // With an external provider, no user means an HTTP 401 error rather than the login
            // page.
            if (userName == null)
            {
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "No authenticated user.");
                return null;
            }
        }
        else
        {
            String name = request.getParameter("J_USERNAME");
            // authenticate is only called when a user name was posted; the password may still be
            // null.
            if (name != null && portalProvider.authenticate(request, name, request.getParameter("J_PASSWORD")))
            {
                userName = name;
            }
            else
            {
                // Only a request without J_USERNAME saves its URL; a failed login post keeps the
                // URL saved by the earlier request, so a later successful login still returns
                // there.
                if (name == null)
                {
                    SessionManager.setContextUrlAttribute(session, getRequestedURL(request));
                }
                String page = styleMgr.getFilename(loginPage);
                Logging.println(3, MOD, CLASS + ": forwarding to login page " + page);
                request.getRequestDispatcher(page).forward(request, response);
                return null;
            }
        }

        Logging.println(3, MOD, CLASS + ": user " + userName + " logged in, session " + session.getId());
        AuthenticatedUser authenticatedUser = new AuthenticatedUser(userName);
        SessionManager.setUserAttribute(session, authenticatedUser);
        // For example, a sessionTimeout of 1800 seconds gives 1,800,000 ms; a value of 0 takes the
        // engine's inactive interval instead.
        long timeoutMS = sessionTimeout * 1000;
        if (sessionTimeout == 0)
        {
            // The 1000L literal makes the multiplication long.
            timeoutMS = SessionManager.getSessionInactiveTimeout(session) * 1000L;
        }
        else
        {
            // the portal's own timeout governs, not the engine's
            SessionManager.disableSessionInactiveTimeout(session);
        }
        SessionManager.setTimeoutsMS(session, timeoutMS, PortalConfig.getPortalConfig().getInvalidSessionTimeout() * 1000);
        // Starts the idle clock at the moment of login.
        SessionManager.setLastAccessAttribute(session, System.currentTimeMillis());

        Object contextUrl = SessionManager.getContextUrlAttribute(session);
        if (contextUrl != null)
        {
            // The saved URL is removed before the redirect, so it is used only once. The user is
            // still returned, although sendRedirect has committed the response.
            SessionManager.removeContextUrlAttribute(session);
            response.sendRedirect(response.encodeRedirectURL(contextUrl.toString()));
        }
        return authenticatedUser;
    }

    public void logoutUser(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException
    {
        // Logs out without a message.
        logoutUser(request, response, null);
    }

    /**
     * Ends the session and shows the logout page, with the message when one is given.
     */
    public void logoutUser(HttpServletRequest request, HttpServletResponse response, String message)
            throws IOException, ServletException
    {
        if (portalProvider != null)
        {
            portalProvider.logout(request, response);
        }
        else
        {
            externalProvider.logout(request, response);
        }
        // false avoids creating a session only to destroy it.
        HttpSession session = request.getSession(false);
        if (session != null)
        {
            Logging.println(3, MOD, CLASS + ": logging out session " + session.getId());
            SessionManager.invalidateSession(session.getId(), true);
        }
        if (message != null)
        {
            // The message rides on the request, so the logout page forwarded to next can show it.
            LoginErrorMsg.setErrorMsg(request, message);
        }
        request.getRequestDispatcher(styleMgr.getFilename(logoutPage)).forward(request, response);
    }

    private static String getRequestedURL(HttpServletRequest request)
    {
        String query = request.getQueryString();
        // Path and query only, without scheme or host; for example, a request to
        // /ovportal/index.jsp?tabID=sheet2 yields exactly that string.
        return request.getRequestURI() + (query == null ? "" : "?" + query);
    }
}
// com.hp.ov.portal.security.AuthenticationManager
