/*
 * Access-denial error that its base class renders as an AccessDeniedError element, built from a
 * reason text or a caught exception.
 */
package com.hp.ov.portal.util.exception;

public class AccessDeniedException extends OVXmlTransformableException {
	
	public AccessDeniedException (String target, String reason) {
		super("AccessDeniedError",target,reason);
	}
	
	public AccessDeniedException (String target, Exception e) {
		super("AccessDeniedError",target,e);
	}
	
}
