/*
 * Drives a running portal over HTTP to check its help pages and the request switches that change
 * tracing, resource output and error detail. Each test gets a client from the PortalTest base,
 * sends requests with a switch in the query and checks the returned HTML, or reads the server's
 * trace file under the portal's home folder. A Tracing level set by one request still applies to
 * later requests of the same session until it is turned off. genResources output appears only once
 * the session's bundles are collected after logout.
 */
package com.hp.ov.portal.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hp.ov.portal.PortalServer;
import com.hp.ov.portal.PortalTest;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

/** /Help/ and the request switches Tracing, genResources, dbgResources, portalVerbosity (jobs 15, 16). */
public class HelpAndSwitchesTest extends PortalTest {

    /**
     * Reads the whole trace file again on every call, so each assertion sees everything written up
     * to that moment; the bytes are decoded with the platform default charset.
     */
    static String trace() throws Exception {
        return new String(Files.readAllBytes(portal.home.resolve("logs/sip.trace")));
    }

    @Test
    public void aModulesHelpLinkShowsItsHelpFile() throws Exception {
        PortalServer.Client alice = alice();
        // The link carries the /ovportal context path, while the client's own requests are written
        // relative to it.
        assertTrue(alice.get("/").contains("<a href=\"/ovportal/Help/userinfo.html\">Help</a>"));
        String page = alice.get("/Help/userinfo.html");
        assertTrue(page, page.contains("<h2>User Information</h2>"));
        assertTrue(alice.get("/Help/SIP/su.html").contains("<h2>Switch User</h2>"));
        // An unknown help file must yield no heading at all, which is how a missing page is told
        // apart from a real one.
        assertFalse(alice.get("/Help/nosuch.html").contains("<h2>"));
        // the page keeps its line ends
        assertTrue(page, page.contains("user name, display name and\ninitial role"));
    }

    @Test
    public void thePortalsAndTheAdministratorsHelpLinksShowTheirPages() throws Exception {
        PortalServer.Client alice = alice();
        assertTrue(alice.get("/").contains("<a href=\"/ovportal/helpservlet\">Help</a>"));
        String page = alice.get("/helpservlet");
        assertTrue(page, page.contains("<h2>The Portal</h2>"));
        PortalServer.Client admin = login("admin", "admin123");
        // Only the administrator's page links to a topic-specific page of the same help servlet.
        assertTrue(admin.get("/").contains("href=\"/ovportal/helpservlet?topic=uiCAlogTrace\""));
        page = admin.get("/helpservlet?topic=uiCAlogTrace");
        assertTrue(page, page.contains("<h2>Logging and Tracing</h2>"));
    }

    @Test
    public void tracingSetsTheSessionsOwnLevel() throws Exception {
        PortalServer.Client alice = alice();
        // Level 5 is accepted and, being above the server's level, makes this session's requests
        // write DETAIL entries.
        alice.get("/?Tracing=5");
        String trace = trace();
        assertTrue(trace, trace.contains("Set Session trace level to \"5\""));
        // the session now traces at level 5, above the server's level 3
        assertTrue(trace, trace.contains("DETAIL Portal.service"));
        // Level 9 is refused with a message; which level stays in force afterwards is not
        // asserted.
        alice.get("/?Tracing=9");
        trace = trace();
        assertTrue(trace, trace.contains("Invalid Session trace level \"9\"."));
        alice.get("/?Tracing=off");
        assertTrue(trace().contains("Unset Session trace level for session"));
        // The number of pieces split returns rises by one with each new DETAIL entry, so an equal
        // count after one more plain request shows that no DETAIL entry was written once the
        // session level was removed.
        int before = trace().split("DETAIL Portal.service").length;
        alice.get("/");
        assertTrue(trace().split("DETAIL Portal.service").length == before);
    }

    @Test
    public void dbgResourcesTagsTheLocalizedStrings() throws Exception {
        PortalServer.Client alice = alice();
        String page = alice.get("/?dbgResources=true");
        // With the switch on, each localized string is followed by its bundle and key in brackets;
        // turning it off restores the plain text.
        assertTrue(page, page.contains("<td>User Name [userInfo/NEW]</td>"));
        page = alice.get("/?dbgResources=false");
        assertTrue(page, page.contains("<td>User Name</td>"));
    }

    @Test
    public void genResourcesWritesTheUsageFiles() throws Exception {
        PortalServer.Client alice = alice();
        alice.get("/?genResources=true");
        // the session's bundles write their files when they are collected after the logout
        alice.get("/?portalAction=Logout");
        Path file = portal.home.resolve("webapps/ovportal/WEB-INF/classes/ResourceBundles/TabNames_en.NEW");
        // Polls at most 50 times with a 100 ms sleep, about five seconds in all, forcing
        // collection and finalization each time; if the file never appears, readAllBytes below
        // throws and the test fails.
        for (int i = 0; i < 50 && !Files.exists(file); i++) {
            System.gc();
            System.runFinalization();
            Thread.sleep(100);
        }
        String text = new String(Files.readAllBytes(file));
        assertTrue(text, text.contains("Home:Home"));
    }

    @Test
    public void portalVerbosityShowsTheReasonOfAModuleError() throws Exception {
        PortalServer.Client alice = alice();
        // Without portalVerbosity the page names only the error class; with it, the cause is shown
        // as well.
        String page = alice.get("/?portalAction=DrillDown&module=nosuch");
        assertTrue(page, page.contains("Error: DataUnavailableError"));
        assertFalse(page, page.contains("Cannot find registration for module nosuch"));
        page = alice.get("/?portalAction=DrillDown&module=nosuch&portalVerbosity=true");
        assertTrue(page, page.contains("Cannot find registration for module nosuch"));
    }
}
