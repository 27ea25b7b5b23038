package com.hp.ov.portal.security;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * An authentication provider that learns the user from outside the portal (the web server, or
 * nobody at all) instead of a login form.
 * 
 * @see WebServerAuthenticationProvider
 * @see NullAuthenticationProvider
 */
public interface ExternalAuthenticationProvider
{

    /**
     * @return the name of the authenticated user, or null if there is none.
     */
    public String getAuthenticatedUserName(HttpServletRequest request, HttpServletResponse response) throws AuthenticationProviderException;

    /**
     * This method performs any necessary provider-specific logout and clears any state from this provider.
     */
    public void logout(HttpServletRequest request, HttpServletResponse response);
}
// com.hp.ov.portal.security.ExternalAuthenticationProvider
