/*
 * Error that its base class renders as a NoAuthenticatedUserError element, with the tag kept in
 * one constant that both constructors share.
 */
package com.hp.ov.portal.util.exception;

public class NoAuthenticatedUserException extends OVXmlTransformableException {
	private static final String TAG = "NoAuthenticatedUserError";

	public NoAuthenticatedUserException(String source, String detail) {
        super(TAG, source, detail);
	}
	
	public NoAuthenticatedUserException(String source, Exception e) {
        super(TAG, source, e);
	}

}
