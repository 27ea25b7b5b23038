package com.hp.ov.portal.security;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class implements the {@link ExternalAuthenticationProvider} interface.
 * 
 * @see ExternalAuthenticationProvider
 */
public class NullAuthenticationProvider implements ExternalAuthenticationProvider
{

    public NullAuthenticationProvider()
    {

    }

    /**
     * Always returns "anyuser".
     */
    public String getAuthenticatedUserName(HttpServletRequest request, HttpServletResponse response) throws AuthenticationProviderException
    {
        return "anyuser";
    }

    public void logout(HttpServletRequest request, HttpServletResponse response)
    {
        // Do nothing: there is no state to clear
    }
}
// com.hp.ov.portal.security.NullAuthenticationProvider
