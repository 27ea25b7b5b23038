package com.hp.ov.portal;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/** A test class of its own portal, started on a copy of the installation folder. */
public abstract class PortalTest {
    protected static PortalServer portal;

    @BeforeClass
    public static void start() throws Exception {
        portal = PortalServer.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        portal.stop();
    }

    /** A browser in which the user has logged in. */
    protected static PortalServer.Client login(String user, String password) throws Exception {
        PortalServer.Client client = portal.client();
        client.login(user, password);
        return client;
    }
}
