package com.hp.ov.portal.security;

/**
 * An exception thrown when referencing a User that does not exist.
 *
 */
public class UserNotFoundException extends RuntimeException
{
	/**
     * Constructor.
     */
	public UserNotFoundException()
	{
		// This is unchecked, so callers need not declare or catch it.
		super();
		return;
	}

	/**
     * Constructor taking explanation for why User was not found.
     */
	public UserNotFoundException(String message)
	{
		super(message);
		return;
	}
}
