/*
 * Error for unavailable data, which its base class renders as a DataUnavailableError element,
 * built from detail text or a caught exception.
 */
package com.hp.ov.portal.util.exception;

public class DataUnavailableException extends OVXmlTransformableException {
	
	public DataUnavailableException (String source, String detail) {
		super("DataUnavailableError",source,detail);
	}
	
	public DataUnavailableException (String source, Exception e) {
		super("DataUnavailableError",source,e);
	}
	
}
