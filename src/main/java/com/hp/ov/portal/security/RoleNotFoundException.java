package com.hp.ov.portal.security;

/**
 * Thrown when a role cannot be found.
 */
public class RoleNotFoundException extends RuntimeException
{

    // <init>
    /**
     * Default Constructor
     */
    public RoleNotFoundException()
    {

    }

    public RoleNotFoundException(String msg)
    {
        super(msg);
    }
    // </init>

}
// com.hp.ov.portal.security.RoleNotFoundException
