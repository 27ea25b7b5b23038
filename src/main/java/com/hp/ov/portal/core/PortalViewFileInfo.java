/*
 * Pairs a PortalView with a long timestamp in one package-private, mutable holder.
 */
package com.hp.ov.portal.core;

class PortalViewFileInfo
{
    long timestamp;

    PortalView view;

    PortalViewFileInfo(PortalView view, long timestamp)
    {
        this.view = view;
        this.timestamp = timestamp;
    }
};
