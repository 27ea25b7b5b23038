/*
 * Plain checked exception with an optional message, with no XML error element.
 */
package com.hp.ov.portal.util.exception;

public class MgmtStationNotDefinedException extends Exception {
	public MgmtStationNotDefinedException() {
		super();
	}

	public MgmtStationNotDefinedException(String s) {
		super(s);
	}
}
