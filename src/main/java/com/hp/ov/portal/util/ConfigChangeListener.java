package com.hp.ov.portal.util;

import java.util.ArrayList;

/**
 * Classes should implement this interface in order to listen for changes to the SIP portal configuration.
 * The configChange() method is called with 3 ArrayLists specifying the components that have been added, removed, or modified.
 */
public interface ConfigChangeListener {
	/**
	 * The lists are raw ArrayLists, so implementations must cast each element themselves.
	 */
	public abstract void configChange(ArrayList added, ArrayList removed, ArrayList modified);
}
