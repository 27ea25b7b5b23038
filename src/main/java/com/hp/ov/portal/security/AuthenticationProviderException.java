package com.hp.ov.portal.security;

/**
 * Thrown when an authentication provider cannot be created or cannot decide.
 */
public class AuthenticationProviderException extends Exception
{
    public AuthenticationProviderException(String message)
    {
        super(message);
    }
}
// com.hp.ov.portal.security.AuthenticationProviderException
