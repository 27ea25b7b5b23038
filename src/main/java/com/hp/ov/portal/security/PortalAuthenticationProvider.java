package com.hp.ov.portal.security;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This interface defines the methods that must be supported by an authentication provider.
 * 
 * @see NoPasswordAuthenticationProvider
 */
public interface PortalAuthenticationProvider
{

    /**
     * Authenticates the user with the given name and password.
     */
    public boolean authenticate(HttpServletRequest httpServletRequest, String userName, String userPassword) throws AuthenticationProviderException;

    /**
     * This method performs any necessary provider-specific logout and clears any state from this provider.
     */
    public void logout(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse);
}
// com.hp.ov.portal.security.PortalAuthenticationProvider
