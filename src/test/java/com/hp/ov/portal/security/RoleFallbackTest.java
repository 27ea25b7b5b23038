/*
 * Sets up one portal for the class in which carol and dave can log in through the passwd file but
 * have no user file. The tests check which view, role and default-user flag each of them gets.
 * carol also gets a view file named for her, copied from guest.xml with Welcome changed, so her
 * page can be told apart. The portal and its home are shared by every test, so tests that edit the
 * config or move the default files restore them in finally.
 */
package com.hp.ov.portal.security;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hp.ov.portal.PortalServer;
import com.hp.ov.portal.PortalTest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.apache.commons.codec.digest.UnixCrypt;
import org.junit.BeforeClass;
import org.junit.Test;

/** The fallbacks of AuthenticatedUser for users without a user file or a role (job 7). */
public class RoleFallbackTest extends PortalTest {
    /**
     * Kept so the AlwaysAllowDefaultRole test can switch the setting and switch it back.
     */
    static Path config;

    @BeforeClass // in place of PortalTest.start: a portal with other settings
    public static void start() throws Exception {
        Path home = PortalServer.copyHome();
        // carol and dave may log in, but have no user file in roles/.db
        Files.write(home.resolve("conf/share/passwd"), ("carol:" + UnixCrypt.crypt("carol123", "ca") + "\n"
            + "dave:" + UnixCrypt.crypt("dave123", "da") + "\n").getBytes(), StandardOpenOption.APPEND);
        // carol has a portal view named for her
        String view = new String(Files.readAllBytes(home.resolve("conf/share/views/guest.xml")));
        // Replacing Welcome with "Carols page" gives a title that only this view shows, so the
        // test can tell it was chosen by her name.
        Files.write(home.resolve("conf/share/views/carol.xml"), view.replace("Welcome", "Carols page").getBytes());
        config = home.resolve("conf/framework/OVPortalConfig.xml");
        // Stored in the portal field inherited from PortalTest, which the tests call client() on.
        portal = PortalServer.start(home, null);
    }

    @Test
    public void aViewNamedForTheUserComesWithTheDefaultRole() throws Exception {
        String page = portal.client().login("carol", "carol123");
        assertTrue(page, page.contains(">Carols page<"));
        assertTrue(page, page.contains("<td>User Name</td><td>carol</td>") && page.contains("<td>Role Name</td><td>Guest</td>"));
    }

    @Test
    public void otherwiseTheDefaultUserOrWithAlwaysAllowDefaultRoleTheDefaultRole() throws Exception {
        String page = portal.client().login("dave", "dave123");
        assertTrue(page, page.contains(">Welcome<") && page.contains("<td>User Name</td><td>dave</td>"));
        // Under the default setting, AlwaysAllowDefaultRole="no", dave falls back to the whole
        // default user, and the page shows Default User? yes.
        assertTrue(page, page.contains("<td>Default User?</td><td>yes</td>"));

        // With yes, dave stays himself and only borrows the default role Guest, so Default User?
        // reads no. The finally restores no for the tests that follow.
        PortalServer.edit(config, "AlwaysAllowDefaultRole = \"no\"", "AlwaysAllowDefaultRole = \"yes\"");
        try {
            page = portal.client().login("dave", "dave123");
            assertTrue(page, page.contains(">Welcome<") && page.contains("<td>Role Name</td><td>Guest</td>"));
            assertTrue(page, page.contains("<td>Default User?</td><td>no</td>"));
        } finally {
            PortalServer.edit(config, "AlwaysAllowDefaultRole = \"yes\"", "AlwaysAllowDefaultRole = \"no\"");
        }
    }

    @Test
    public void withoutAnyRoleTheUserHasNoAuthorization() throws Exception {
        // Moving user.xml and role.xml out of the default entry leaves dave with neither a user
        // nor a role to fall back to. They are moved back in finally.
        Path defaults = portal.home.resolve("conf/share/roles/.db/default");
        Path saved = Files.createTempDirectory("default");
        Files.move(defaults.resolve("user.xml"), saved.resolve("user.xml"));
        Files.move(defaults.resolve("role.xml"), saved.resolve("role.xml"));
        try {
            PortalServer.Client dave = portal.client();
            String page = dave.login("dave", "dave123");
            assertTrue(page, page.contains("You have no authorization."));
            assertFalse(page, page.contains("User Name"));
            // After the refusal the session is not logged in, so the next request shows the login
            // form again.
            assertTrue(dave.get("/").contains("name=\"J_USERNAME\""));
        } finally {
            Files.move(saved.resolve("user.xml"), defaults.resolve("user.xml"));
            Files.move(saved.resolve("role.xml"), defaults.resolve("role.xml"));
        }
    }
}
