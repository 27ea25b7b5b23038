/*
 * Covers how a user shapes the portal: choosing a tab, adding, renaming, reordering and removing
 * tabs, and saving personal options such as display name, style sheet, refresh time and tab order.
 * Changes are made through a client and then checked both in the returned page and in a page
 * fetched by a new client, so saving is tested separately from the in-session state. Bob is used
 * as a user whose level allows only some options, and his requests are expected to be refused or
 * to show fewer fields.
 */
package com.hp.ov.portal.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hp.ov.portal.PortalServer;
import com.hp.ov.portal.PortalTest;

import java.nio.file.Files;

import org.junit.Test;

/** SelectTab, Personalize / ModifyOptions, AddTab, EditTab / HandleTabEdit, RemoveTab (jobs 9-11). */
public class PersonalizeTest extends PortalTest {

    @Test
    public void addTabShowsTheNewTab() throws Exception {
        PortalServer.Client alice = alice();
        String form = alice.get("/?portalAction=AddTab");
        // A new tab's form proposes two columns, a wide first one and a narrow second one.
        assertTrue(form, form.contains("name=\"columnList\" value=\"1:wide,2:narrow\""));
        String id = addTab(alice, "Added");
        // A separate client also lists the new tab, so it was saved and not only held in the
        // session.
        assertTrue(alice().get("/").contains("tabID=" + id + "\">Added<"));
    }

    @Test
    public void selectTabShowsThatTab() throws Exception {
        PortalServer.Client alice = alice();
        String id = addTab(alice, "Second");
        String page = alice.get("/?portalAction=SelectTab&tabID=sheet1");
        // The selected tab's link carries class "current", and only the Home tab shows the
        // UserInfo output.
        assertTrue(page, page.contains("class=\"current\" href=\"/ovportal/?portalAction=SelectTab&tabID=sheet1\">Home<"));
        assertTrue(page, page.contains("<td>User Name</td><td>alice</td>"));
        page = alice.get("/?portalAction=SelectTab&tabID=" + id);
        assertTrue(page, page.contains("tabID=" + id + "\">Second<") && page.contains("class=\"current\" href=\"/ovportal/?portalAction=SelectTab&tabID=" + id));
        assertFalse(page, page.contains("<td>User Name</td>"));
    }

    @Test
    public void modifyOptionsSavesThePreferencesAndTheView() throws Exception {
        PortalServer.Client alice = alice();
        String form = alice.get("/?portalAction=Personalize");
        assertTrue(form, form.contains("name=\"NameEdit\" value=\"Alice\""));
        String id = addTab(alice, "Reports");
        // tabList gives the new tab order and SelectTab the default tab; nextPage is where the
        // portal goes after saving.
        String page = alice.post("/", "portalAction", "ModifyOptions", "NameEdit", "Alice Smith",
            "ColorCombo", "/ovportal/css/contrast.css", "RefreshCombo", "300", "SelectTab", id,
            "showDisplayName", "yes", "showDateTime", "no", "tabList", id + ",sheet1",
            "nextPage", "/ovportal/");
        assertTrue(page, page.contains("<span class=\"displayname\">Alice Smith</span>"));
        assertTrue(page, page.contains("href=\"/ovportal/css/contrast.css\""));
        // The refresh time becomes a meta refresh of 300 seconds.
        assertTrue(page, page.contains("content=\"300;URL="));
        // showDateTime "no" drops the date element from the header.
        assertFalse(page, page.contains("class=\"date\""));

        // a fresh login shows what was saved: the new default tab comes first
        page = alice().get("/");
        assertTrue(page, page.contains("Alice Smith") && page.contains("contrast.css"));
        // The saved tabList puts the new tab before Home, and it is also the default tab after
        // login.
        assertTrue(page, page.indexOf(">Reports<") < page.indexOf(">Home<"));
        assertTrue(page, page.contains("class=\"current\" href=\"/ovportal/?portalAction=SelectTab&tabID=" + id));
        // a preferences file written by hand, with an entity in a text
        Files.write(portal.home.resolve("conf/share/users/bob.xml"),
            "<UserPreferences><DisplayName>Bob &amp; Co</DisplayName></UserPreferences>".getBytes());
        assertTrue(login("bob", "bob123").get("/").contains("<span class=\"displayname\">Bob &amp; Co</span>"));
    }

    @Test
    public void roleSwitchShowsTheOtherRolesView() throws Exception {
        PortalServer.Client alice = alice();
        // Choosing another role in the options switches to that role's view, whose tabs replace
        // alice's own.
        String page = alice.post("/", "portalAction", "ModifyOptions", "Role", "Viewer");
        assertTrue(page, page.contains(">Overview<") && page.contains("<td>Role Name</td><td>Viewer</td>"));
        assertFalse(page, page.contains(">Home<"));
    }

    @Test
    public void editTabRenamesItAndAddsAColumn() throws Exception {
        PortalServer.Client alice = alice();
        String id = addTab(alice, "Draft");
        String form = alice.get("/?portalAction=EditTab&tabID=" + id);
        // The new tab has columns 1 and 2, from the 1:wide,2:narrow default.
        assertTrue(form, form.contains("name=\"columnList\" value=\"1,2\""));
        // "2,1,-1:narrow" swaps the two columns and appends a new narrow one, so the page reads
        // narrow, wide, narrow.
        String page = alice.post("/", "portalAction", "HandleTabEdit", "tabID", id, "tabName", "Final",
            "columnList", "2,1,-1:narrow", "returnURL", "selectTab");
        assertTrue(page, page.contains("tabID=" + id + "\">Final<"));
        assertTrue(page, page.matches("(?s).*<td class=\"narrow\">.*<td class=\"wide\">.*<td class=\"narrow\">.*"));
    }

    @Test
    public void removeTabTakesItOutOfTheView() throws Exception {
        PortalServer.Client alice = alice();
        String id = addTab(alice, "Scratch");
        String page = alice.get("/?portalAction=RemoveTab&tabID=" + id);
        // After removing a tab the portal returns to the options page.
        assertTrue(page, page.contains("<h2>Options</h2>"));
        assertFalse(page, page.contains("Scratch"));
        assertFalse(alice().get("/").contains("Scratch"));
    }

    @Test
    public void theOptionsPageOffersWhatTheUsersLevelAllows() throws Exception {
        String bobs = login("bob", "bob123").get("/?portalAction=Personalize");
        String alices = alice().get("/?portalAction=Personalize");
        // Bob's options page offers only the name, the style sheet and the role.
        for (String field : new String[] {"NameEdit", "ColorCombo", "Role"}) {
            assertTrue(bobs, bobs.contains("name=\"" + field + "\""));
        }
        // Each of these fields and tab actions must be missing for bob and present for alice.
        for (String field : new String[] {"name=\"RefreshCombo\"", "name=\"SelectTab\"", "name=\"showDisplayName\"",
                "name=\"showDateTime\"", "name=\"tabList\"", "portalAction=EditTab", "portalAction=RemoveTab",
                "portalAction=AddTab"}) {
            assertFalse(bobs, bobs.contains(field));
            assertTrue(alices, alices.contains(field));
        }
    }

    @Test
    public void aUserBelowLevelTwoMayNotEditTabs() throws Exception {
        PortalServer.Client bob = login("bob", "bob123");
        String page = bob.get("/?portalAction=AddTab");
        assertTrue(page, page.contains("You do not have authorization to perform that action."));
        // A HandleTabEdit post without a tabID is refused for bob, and no tab named Mine appears
        // afterwards.
        page = bob.post("/", "portalAction", "HandleTabEdit", "tabName", "Mine", "columnList", "1:wide",
            "returnURL", "selectTab");
        assertTrue(page, page.contains("You do not have authorization"));
        assertFalse(bob.get("/").contains("Mine"));
    }
}
