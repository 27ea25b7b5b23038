/*
 * Error that its base class renders as a ManagedObjsNotFoundError element, built from detail text
 * or from a caught exception's stack trace.
 */
package com.hp.ov.portal.util.exception;

public class ManagedObjsNotFoundException extends OVXmlTransformableException {
	
	public ManagedObjsNotFoundException (String source, String detail) {
		super("ManagedObjsNotFoundError",source,detail);
	}
	
	public ManagedObjsNotFoundException (String source, Exception e) {
		super("ManagedObjsNotFoundError",source,e);
	}
	
}
