/*
 * Stand-in for the maker's logging library, which no package registry serves:
 * written for this project from its callers (util/PortalLoggingLevel).
 */
package com.hp.ov.ui.util;

/**
 * Decides whether a message of the given level is traced.
 */
public interface ILoggingLevel {
	boolean atLevel(int level);
}
