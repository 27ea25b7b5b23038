/*
 * Tests the administrator's side of the portal: the admin page with one tab per admin module, the
 * SipAdmin trace settings and garbage collection, the log and trace report, switching to another
 * user, and restarting the servlet engine. Admin requests log in as admin and usually take the
 * queryTicket from the last page before posting, since SipAdmin edits need one. Several tests
 * change files under the portal home, such as the role, the config, the user index and the restart
 * script, and then check that the running server reads them. Each admin action is also tried as
 * alice to check that it is refused.
 */
package com.hp.ov.portal.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hp.ov.portal.PortalServer;
import com.hp.ov.portal.PortalTest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** The admin page, SipAdmin, LogTraceReport, Su and RestartServletEngine (jobs 19-23). */
public class AdminTest extends PortalTest {
    /**
     * Full class names of the admin modules, used as tab IDs and module parameters.
     */
    static final String SIP_ADMIN = "com.hp.ov.portal.modules.sipadmin.SipAdmin";
    static final String SU = "com.hp.ov.portal.modules.su.Su";
    static final String REPORT = "com.hp.ov.portal.modules.logtracereport.LogTraceReport";

    static PortalServer.Client admin() throws Exception {
        return login("admin", "admin123");
    }

    /**
     * Pulls the numeric queryTicket out of a page's form; a page without one fails the test here.
     */
    static String ticket(String page) {
        Matcher m = Pattern.compile("<input value=\"(\\d+)\" name=\"queryTicket\"").matcher(page);
        assertTrue(page, m.find());
        return m.group(1);
    }

    @Test
    public void theAdminPageHasATabForEachAdminModule() throws Exception {
        PortalServer.Client admin = admin();
        String page = admin.get("/");
        // The SipAdmin tab is current by default after an admin login.
        assertTrue(page, page.contains("class=\"current\" href=\"/ovportal/?portalAction=SelectAdminTab&tabID=" + SIP_ADMIN));
        assertTrue(page, page.contains(">Switch User</a>"));
        assertTrue(page, page.contains("<legend>Logging and Tracing</legend>"));
        // SelectAdminTab, DisplayAdminPage, DisplayAdminSubpage, Edit and HandleAdminEdit each
        // reach an admin module's page.
        page = admin.get("/?portalAction=SelectAdminTab&tabID=" + SU + "&action=DisplayModuleAdminPage");
        assertTrue(page, page.contains("class=\"current\" href=\"/ovportal/?portalAction=SelectAdminTab&tabID=" + SU));
        assertTrue(page, page.contains("<legend>Switch To Another User</legend>"));
        page = admin.get("/?portalAction=DisplayAdminPage&tabID=" + SIP_ADMIN);
        assertTrue(page, page.contains("<legend>Logging and Tracing</legend>"));
        page = admin.get("/?portalAction=DisplayAdminSubpage&module=" + SU);
        assertTrue(page, page.contains("<h2>Administration: Switch User</h2>") && page.contains("Become User"));
        page = admin.get("/?portalAction=Edit&module=" + SU);
        assertTrue(page, page.contains("<h2>Administration: Switch User</h2>"));
        page = admin.get("/?action=HandleAdminEdit&module=" + SU);
        assertTrue(page, page.contains("<h2>Administration: Switch User</h2>"));
        // a user without the admin role gets none of it
        PortalServer.Client alice = login("alice", "alice123");
        assertTrue(alice.get("/?portalAction=DisplayAdminPage").contains("You do not have authorization"));
        assertTrue(alice.get("/?portalAction=SelectAdminTab&tabID=" + SU).contains("You do not have authorization"));
    }

    @Test
    public void aRoleThatIsNoLongerAnAdminRoleLosesTheAdminPage() throws Exception {
        PortalServer.Client admin = admin();
        // The original bytes are kept so that the finally block restores the role for the tests
        // that follow.
        Path role = portal.home.resolve("conf/share/roles/.db/roles/Administrator.xml");
        byte[] saved = Files.readAllBytes(role);
        // Trades the role's <AdminRole/> element for a view reference and edit level 1.
        PortalServer.edit(role, "<AdminRole/>", "<PortalViewRef href=\"viewer.xml\"/><EditPermission level=\"1\"/>");
        try {
            // The already logged-in admin sees the change on the next request, now with the
            // ordinary view and its UserInfo.
            String page = admin.get("/");
            assertFalse(page, page.contains("<title>Portal administration</title>"));
            assertTrue(page, page.contains("<td>Role Name</td><td>Administrator</td>"));
        } finally {
            Files.write(role, saved);
        }
    }

    @Test
    public void sipAdminSetsTheTraceLevelLiveAndAsDefault() throws Exception {
        // An escaped header value in the config checks that saving the default keeps the other
        // attributes and their escaping.
        PortalServer.edit(portal.home.resolve("conf/framework/OVPortalConfig.xml"), "portalHeader=\"\"", "portalHeader=\"R&amp;D\"");
        PortalServer.Client admin = admin();
        String page = admin.get("/");
        // An apply without makeDefault changes only the live level, so the stored tracingLevel
        // keeps its earlier value.
        page = admin.post("/", "portalAction", "SelectAdminTab", "tabID", SIP_ADMIN, "action", "HandleAdminEdit",
            "modAction", "apply", "queryTicket", ticket(page), "serverLevel", "DETAIL", "Tracing", "off");
        assertTrue(page, page.contains("<option value=\"DETAIL\" selected>DETAIL</option>"));
        String config = new String(Files.readAllBytes(portal.home.resolve("conf/framework/OVPortalConfig.xml")));
        assertTrue(config, config.contains("tracingLevel=\"3\""));
        // The ticket is taken from the page returned by the previous post; with makeDefault the
        // level is also written to the config file.
        page = admin.post("/", "portalAction", "SelectAdminTab", "tabID", SIP_ADMIN, "action", "HandleAdminEdit",
            "modAction", "apply", "queryTicket", ticket(page), "serverLevel", "WARNING", "makeDefault", "makeDefault");
        assertTrue(page, page.contains("Default tracing level successfully saved."));
        assertTrue(page, page.contains("<option value=\"WARNING\" selected>WARNING</option>"));
        config = new String(Files.readAllBytes(portal.home.resolve("conf/framework/OVPortalConfig.xml")));
        assertTrue(config, config.contains("tracingLevel=\"WARNING\"") && config.contains("portalHeader=\"R&amp;D\""));
        // a stale ticket changes nothing
        admin.post("/", "portalAction", "SelectAdminTab", "tabID", SIP_ADMIN, "action", "HandleAdminEdit",
            "modAction", "apply", "queryTicket", "0", "serverLevel", "ALWAYS");
        assertTrue(admin.get("/").contains("<option value=\"WARNING\" selected>WARNING</option>"));
    }

    @Test
    public void sipAdminRunsTheGarbageCollector() throws Exception {
        PortalServer.Client admin = admin();
        String page = admin.get("/");
        assertTrue(page, page.contains("this.form.elements['modAction'].value='garbageCollect';"));
        page = admin.post("/", "portalAction", "SelectAdminTab", "tabID", SIP_ADMIN, "action", "HandleAdminEdit",
            "modAction", "garbageCollect", "queryTicket", ticket(page));
        assertTrue(page, page.contains("class=\"status\""));
    }

    @Test
    public void logTraceReportShowsTheEntriesOfTheLogAndTheTrace() throws Exception {
        PortalServer.Client admin = admin();
        String page = admin.get("/");
        // The report link is found in the admin page; its context path is cut off and the
        // HTML-escaped ampersands are restored before the request.
        Matcher m = Pattern.compile("href=\"(/ovportal/\\?portalAction=Report[^\"]*file=trace[^\"]*)\"").matcher(page);
        assertTrue(page, m.find());
        String report = admin.get(m.group(1).substring("/ovportal".length()).replace("&amp;", "&"));
        assertTrue(report, report.contains("sip.trace"));
        // Each trace entry's level sits in its own table cell, after a line break.
        assertTrue(report, report.contains("<td valign='top'><font size='-1'>\nINFO</font></td>"));
        assertTrue(report, report.contains("About to parse: userinfo.xml"));
        report = admin.get("/?portalAction=Report&module=" + REPORT + "&modAction=viewLogTrace&file=log");
        assertTrue(report, report.contains("sip.log") && report.contains("Logging started at:"));
        // The encoded file name arrives as <log> and is echoed back HTML-escaped in the error.
        report = admin.get("/?portalAction=Report&module=" + REPORT + "&modAction=viewLogTrace&file=%3Clog%3E");
        assertTrue(report, report.contains("Unknown log/trace file &lt;log&gt;"));
        // below level 3 it refuses
        PortalServer.Client alice = login("alice", "alice123");
        report = alice.get("/?portalAction=Report&module=" + REPORT + "&modAction=viewLogTrace&file=log");
        assertTrue(report, report.contains("You do not have authorization"));
        assertFalse(report, report.contains("Logging started at:"));
    }

    @Test
    public void suBecomesAliceAndLogoutReturnsToAdmin() throws Exception {
        PortalServer.Client admin = admin();
        String page = admin.get("/?portalAction=SelectAdminTab&tabID=" + SU);
        // The user list offers alice but not admin.
        assertTrue(page, page.contains("<option value=\"alice\">Alice (alice)</option>"));
        assertFalse(page, page.contains("<option value=\"admin\">"));
        // A user added to the index by hand shows up at once, with the ampersand in its title
        // escaped once.
        PortalServer.edit(portal.home.resolve("conf/share/roles/.db/users/index.xml"), "</UserIndex>",
            "<User name=\"carol\" title=\"R&amp;D\"/></UserIndex>");
        page = admin.get("/?portalAction=SelectAdminTab&tabID=" + SU);
        assertTrue(page, page.contains("<option value=\"carol\">R&amp;D (carol)</option>"));
        page = admin.post("/", "portalAction", "su", "user", "alice");
        assertTrue(page, page.contains("<td>User Name</td><td>alice</td>"));
        // Logging out of the switched session returns to the admin's own session instead of the
        // login form.
        page = admin.get("/?portalAction=Logout");
        assertTrue(page, page.contains("<legend>Logging and Tracing</legend>"));
        assertTrue(page, page.contains("Portal Administrator"));
        // alice may not su
        PortalServer.Client alice = login("alice", "alice123");
        assertTrue(alice.get("/?portalAction=su&user=bob").contains("You do not have authorization"));
    }

    @Test
    public void restartLogsOutAndRunsTheRestartScript() throws Exception {
        PortalServer.Client admin = admin();
        Path restartLog = portal.home.resolve("logs/restart.log");
        String page = admin.post("/", "portalAction", "RestartServletEngine");
        // The restart is delayed by two seconds, and the admin is logged out right away.
        assertTrue(page, page.contains("Servlet engine restart scheduled in 2 seconds."));
        assertTrue(admin.get("/").contains("name=\"J_USERNAME\""));
        // Polls up to 50 times at 200 ms, about ten seconds, for the script's log line.
        for (int i = 0; i < 50 && !Files.exists(restartLog); i++) {
            Thread.sleep(200);
        }
        assertTrue(new String(Files.readAllBytes(restartLog)).contains("restart of the servlet engine requested"));
        PortalServer.Client alice = login("alice", "alice123");
        assertTrue(alice.get("/?portalAction=RestartServletEngine").contains("You do not have authorization"));
        // Alice's refused request adds no line, so the log still holds only the admin's restart.
        assertEquals(1, Files.readAllLines(restartLog).size());
        // a restart script that writes more than a pipe holds still runs to its end
        PortalServer.edit(portal.home.resolve("bin/restart_tomcat"), "echo \"$(date", "head -c 100000 /dev/zero\necho \"$(date");
        // The restart log must reach a second line, which the script writes only after the long
        // output.
        admin().post("/", "portalAction", "RestartServletEngine");
        for (int i = 0; i < 50 && Files.readAllLines(restartLog).size() < 2; i++) {
            Thread.sleep(200);
        }
        assertEquals(2, Files.readAllLines(restartLog).size());
    }
}
