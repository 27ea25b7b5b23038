/*
 * Error for something not yet configured, which its base class renders as a
 * CurrentlyNotConfiguredError element, built from detail text or a caught exception.
 */
package com.hp.ov.portal.util.exception;

public class CurrentlyNotConfiguredException extends
	OVXmlTransformableException {
	
	public CurrentlyNotConfiguredException (String source, String detail) {
		super("CurrentlyNotConfiguredError",source,detail);
	}
	
	public CurrentlyNotConfiguredException (String source, Exception e) {
		super("CurrentlyNotConfiguredError",source,e);
	}
	
}
