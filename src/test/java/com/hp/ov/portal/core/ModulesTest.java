/*
 * Exercises the portal's modules through a logged-in client: the output of UserInfo and
 * OVTransform, adding and removing a module on a tab, reordering a column, rolling a module up and
 * down, editing its configuration, and the actions that show a module alone or pass a request on
 * to it. Most tests create their own tab first and parse the generated module ID out of the
 * returned HTML, then use that ID in later requests. Persistence is checked by logging in again
 * and fetching the same tab from a fresh session. One test reads the session's user object
 * directly to see what the portal stored.
 */
package com.hp.ov.portal.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hp.ov.portal.PortalServer;
import com.hp.ov.portal.PortalTest;
import com.hp.ov.portal.security.AuthenticatedUser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** Modules on a tab, module edit and the module views; UserInfo and OVTransform (jobs 12-14, 17, 18). */
public class ModulesTest extends PortalTest {
    /**
     * Full class names serve as module class IDs in AddModule requests and column lists.
     */
    static final String USER_INFO = "com.hp.ov.portal.modules.userinfo.UserInfo";
    static final String TRANSFORM = "com.hp.ov.portal.modules.OVTransform.OVTransform";

    /**
     * Quoting makes the part match literally, and the -1 limit keeps trailing empty pieces, so
     * pieces minus one is the number of occurrences: "a,b," split on "," gives "a", "b", "" and a
     * count of 2.
     */
    static int count(String text, String part) {
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void userInfoAndOVTransformShowTheirOutput() throws Exception {
        String page = login("alice", "alice123").get("/");
        assertTrue(page, page.contains("<td>User Name</td><td>alice</td>"));
        // Alice's UserInfo omits the details row, while the OVTransform module shows the sample
        // services.
        assertFalse(page, page.contains("Default User?"));
        assertTrue(page, page.contains("<td>Backup</td><td>down</td>"));
        // the Viewer's UserInfo has details="yes"
        page = login("bob", "bob123").get("/");
        assertTrue(page, page.contains("<td>Default User?</td><td>no</td>"));
    }

    @Test
    public void addModuleAndRemoveIt() throws Exception {
        PortalServer.Client alice = login("alice", "alice123");
        String tab = addTab(alice, "Modules");
        String edit = alice.get("/?portalAction=Edit");
        assertTrue(edit, edit.contains("<option value=\"" + TRANSFORM + "\">XML Transform</option>"));
        // Adds an OVTransform module to column 1 of the new tab; the Web row comes from the sample
        // data it reads by default.
        String page = alice.post("/", "portalAction", "AddModule", "AddModuleClassID", TRANSFORM,
            "AddColumn", "1", "AddSheet", tab);
        assertTrue(page, page.contains("<td>Web</td><td>up</td>"));
        // The new module's generated ID is read from its remove link, since the test cannot know
        // it in advance.
        Matcher m = Pattern.compile("portalAction=ConfirmRemoveModule&module=(module\\d+)").matcher(page);
        assertTrue(m.find());
        String module = m.group(1);

        // Removal takes two steps: the confirm page names the module and links to the real
        // RemoveModule action.
        String confirm = alice.get("/?portalAction=ConfirmRemoveModule&module=" + module);
        assertTrue(confirm, confirm.contains("Remove the module \"XML Transform\""));
        assertTrue(confirm, confirm.contains("portalAction=RemoveModule&module=" + module));
        page = alice.get("/?portalAction=RemoveModule&module=" + module);
        assertFalse(page, page.contains("<td>Web</td>"));
        // A fresh login shows the tab still exists but without the module, so the removal was
        // saved.
        page = login("alice", "alice123").get("/?portalAction=SelectTab&tabID=" + tab);
        assertTrue(page, page.contains(">Modules<"));
        assertFalse(page, page.contains("<td>Web</td>"));
    }

    @Test
    public void handleColumnEditReordersAndAddsModules() throws Exception {
        PortalServer.Client alice = login("alice", "alice123");
        String tab = addTab(alice, "Column");
        alice.post("/", "portalAction", "AddModule", "AddModuleClassID", TRANSFORM, "AddColumn", "1", "AddSheet", tab);
        String form = alice.get("/?portalAction=EditColumn&tabID=" + tab + "&colID=1");
        assertTrue(form, form.contains("name=\"columnList\" value=\"1\""));
        String page = alice.post("/", "portalAction", "HandleColumnEdit", "tabID", tab, "colID", "1",
            "returnURL", "/ovportal/", "columnList", "-1:" + USER_INFO + ",1");
        page = alice.get("/?portalAction=SelectTab&tabID=" + tab);
        // The (?s) flag lets . cross line breaks, because matches must cover the whole page.
        assertTrue(page, page.matches("(?s).*<td>User Name</td>.*<td>Web</td>.*"));
        // saved: a fresh login shows the same order
        page = login("alice", "alice123").get("/?portalAction=SelectTab&tabID=" + tab);
        assertTrue(page, page.matches("(?s).*<td>User Name</td>.*<td>Web</td>.*"));
    }

    @Test
    public void rollUpHidesTheOutputAndRollDownShowsIt() throws Exception {
        PortalServer.Client alice = login("alice", "alice123");
        String page = alice.get("/?portalAction=ModuleRollUp&module=module2");
        assertFalse(page, page.contains("<td>Mail</td>"));
        assertTrue(page, page.contains("portalAction=ModuleRollDown&module=module2\">Roll down"));
        // A separate login also sees the module rolled up, so the state was saved, not only held
        // in the session.
        assertFalse(login("alice", "alice123").get("/").contains("<td>Mail</td>"));
        page = alice.get("/?portalAction=ModuleRollDown&module=module2");
        assertTrue(page, page.contains("<td>Mail</td>"));
    }

    @Test
    public void moduleEditChangesTheConfigAndSavesTheView() throws Exception {
        // The apostrophe in the file name checks that the edit form escapes the stored value as
        // &#39;.
        Path file = portal.home.resolve("tmp/alice's notes.xml");
        Files.write(file, "<Module><Submodule title=\"Notes\"><Message>edited file</Message></Submodule></Module>".getBytes());
        PortalServer.Client alice = login("alice", "alice123");
        String tab = addTab(alice, "Edited");
        String page = alice.post("/", "portalAction", "AddModule", "AddModuleClassID", TRANSFORM,
            "AddColumn", "1", "AddSheet", tab);
        Matcher m = Pattern.compile("action=DisplayEditPage&module=(module\\d+)").matcher(page);
        assertTrue(page, m.find());
        String module = m.group(1);
        String form = alice.get("/?action=DisplayEditPage&module=" + module);
        // A new OVTransform module defaults to the sample services.xml under the portal home.
        assertTrue(form, form.contains("name='FILENAME' size='30' value='" + portal.home.resolve("conf/share/samples/services.xml") + "'"));
        assertTrue(form, form.contains("action='/ovportal/?action=HandleEdit&module=" + module + "'"));
        // Posting to the form's own action URL replaces the file and transform, so the Mail row
        // from the sample disappears.
        page = alice.post("/?action=HandleEdit&module=" + module, "FILENAME", file.toString(), "TRANSFORM", "table");
        assertTrue(page, page.contains("<i>edited file</i>"));
        assertFalse(page, page.contains("<td>Mail</td>"));
        assertTrue(login("alice", "alice123").get("/?portalAction=SelectTab&tabID=" + tab).contains("<i>edited file</i>"));
        form = alice.get("/?action=DisplayEditPage&module=" + module);
        assertTrue(form, form.contains("value='" + portal.home.resolve("tmp/alice&#39;s notes.xml") + "'/>"));
        // a file outside the installation folder is not shown
        Path outside = Files.createTempFile("notes", ".xml");
        Files.write(outside, "<Module><Submodule title=\"Notes\"><Message>outside file</Message></Submodule></Module>".getBytes());
        page = alice.post("/?action=HandleEdit&module=" + module, "FILENAME", outside.toString(), "TRANSFORM", "table");
        assertFalse(page, page.contains("outside file"));
        assertTrue(page, page.contains("FileNotFoundException"));
        // The saved view file must keep its DOCTYPE line.
        String view = new String(Files.readAllBytes(portal.home.resolve("conf/share/views/operator.xml")));
        assertTrue(view, view.contains("<!DOCTYPE PortalView SYSTEM \"PortalView.dtd\">"));
        // below level 2 the edit is refused
        PortalServer.Client bob = login("bob", "bob123");
        // Bob may not open the edit page at all.
        assertTrue(bob.get("/?action=DisplayEditPage&module=module1").contains("You do not have authorization"));
    }

    @Test
    public void drillDownShowWindowAndCloseWindowShowTheModule() throws Exception {
        PortalServer.Client alice = login("alice", "alice123");
        String page = alice.get("/?portalAction=DrillDown&module=module1");
        assertTrue(page, page.contains("<h2>Module: User Information</h2>") && page.contains("<td>User Name</td><td>alice</td>"));
        // ShowWindow also carries the role the request came from.
        page = alice.get("/?portalAction=ShowWindow&module=module2&originalRole=Operator");
        assertTrue(page, page.contains("<h2>Window: Services</h2>") && page.contains("<td>Mail</td>"));
        // CloseWindow answers with a script that closes the browser window, not with module
        // output.
        page = alice.get("/?action=CloseWindow&module=module1");
        assertTrue(page, page.contains("window.close()"));
    }

    @Test
    public void processAndRedirectInlineEditModuleSpecificAndModuleControl() throws Exception {
        PortalServer.Client alice = login("alice", "alice123");
        String page = alice.get("/?action=ProcessAndRedirectToPortal&module=module1");
        assertTrue(page, page.contains("<td>User Name</td><td>alice</td>"));

        page = alice.get("/?action=InlineEdit&modAction=entityChanged&module=module1");
        assertTrue(page, page.contains("<td>User Name</td><td>alice</td>"));
        // Reads the server-side session in process to check that InlineEdit stored the full
        // request URL, with both query parameters, on the current role.
        AuthenticatedUser user = (AuthenticatedUser) alice.session().getAttribute("user");
        String requested = (String) user.getCurrentRole().getAttribute("requestedURL");
        assertTrue(requested, requested.contains("/ovportal/?") && requested.contains("modAction=entityChanged")
            && requested.contains("action=InlineEdit"));

        page = alice.get("/?action=ModuleSpecific&module=module2");
        assertTrue(page, page.contains("<h2>Module: Services</h2>"));
        // neither module of the tree answers ModuleControl, so the portal reports it
        page = alice.get("/?action=ModuleControl&module=module1");
        assertTrue(page, page.contains("An Error with the ModuleControl action occurred."));
        // The error is reported inside a normal page, so the HTTP status stays 200.
        assertEquals(200, alice.status);
    }
}
