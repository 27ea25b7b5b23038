package com.hp.ov.portal.security;

import com.hp.ov.portal.util.Logging;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class implements the NoPasswordAuthenticationProvider. It does not perform any password checking when authenticating
 * the user (hence, its name!).
 * 
 * @see PortalAuthenticationProvider
 */
public class NoPasswordAuthenticationProvider implements PortalAuthenticationProvider
{

    // For logging//
    public static final String MOD = "Authentication";

    public static final String CLASS = "NoPasswordAuthenticationProvider";

    // <init> //
    /**
     * Construct the provider
     */
    public NoPasswordAuthenticationProvider()
    {

    }

    // </init> //

    /**
     * This method always returns <code>true</code>. It never throws a AuthenticationProviderException.
     */
    public boolean authenticate(HttpServletRequest request, String userName, String userPassword) throws AuthenticationProviderException
    {
        String methodName = "authenticate";

        Logging.println(3, MOD, CLASS + "." + methodName + "(\"" + userName + "\")");

        Logging.println(3, MOD, "User " + userName + " authenticated.");

        return true;
    }

    /**
     * This method does nothing. This implementation stores no authentication information!
     */
    public void logout(HttpServletRequest request, HttpServletResponse response)
    {
        // There is no stored authentication information!
    }
}
// com.hp.ov.portal.security.NoPasswordAuthenticationProvider
