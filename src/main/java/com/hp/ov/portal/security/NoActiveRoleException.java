package com.hp.ov.portal.security;

/**
 * Used to indicate that a user has no active role.
 */

public class NoActiveRoleException extends RuntimeException {

    // constructors

    public NoActiveRoleException() {
    }

    public NoActiveRoleException(String msg) {
        super(msg);
    }
}
