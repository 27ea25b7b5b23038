package com.hp.ov.portal;

import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

    protected static PortalServer.Client alice() throws Exception {
        return login("alice", "alice123");
    }

    /** Adds a tab with a wide and a narrow column; returns its id. */
    protected static String addTab(PortalServer.Client client, String name) throws Exception {
        String page = client.post("/", "portalAction", "HandleTabEdit", "tabName", name,
            "columnList", "1:wide,2:narrow", "returnURL", "selectTab");
        Matcher m = Pattern.compile("class=\"current\" href=\"[^\"]*tabID=(sheet\\d+)\">" + name + "<").matcher(page);
        assertTrue(page, m.find());
        assertTrue(page, page.contains("<td class=\"wide\">") && page.contains("<td class=\"narrow\">"));
        return m.group(1);
    }
}
