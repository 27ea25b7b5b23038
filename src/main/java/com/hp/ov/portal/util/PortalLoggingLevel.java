/*
 * Reports a level as enabled when the session trace level from Logging is at least that level.
 */
package com.hp.ov.portal.util;

import com.hp.ov.ui.util.ILoggingLevel;

public class PortalLoggingLevel implements ILoggingLevel
{
    public boolean atLevel(int level) {
        return (Logging.getSessionTraceLevel() >= level);
    }
}
