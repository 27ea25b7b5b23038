package com.hp.ov.portal.util.exception;

import java.io.IOException;

/**
 * Exception used in situations where class data is accessed before its cache has
 * completed initialization.
 */
public class InitializationException extends IOException {
	/**
	 * Extends IOException, so callers that handle IOException also catch it.
	 */
	public InitializationException() {
		super();
	}

	public InitializationException(String s) {
		super(s);
	}
}
