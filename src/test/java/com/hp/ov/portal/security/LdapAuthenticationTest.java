/*
 * Runs the portal against an in-memory LDAP directory, after switching the authentication provider
 * in OVPortalConfig.xml from the file provider to the LDAP provider. Both tests share one copied
 * home and one directory for the whole class. Each test starts and stops its own portal.
 * directBind sets searchFirst to no in LDAP.xml for its own run and restores it in finally, so the
 * other test still sees the search-first setting.
 */
package com.hp.ov.portal.security;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hp.ov.portal.PortalServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Login through LDAPAuthenticationProvider against a directory server on loopback (job 4). */
public class LdapAuthenticationTest {
    /**
     * Started once before all tests and shut down after all of them, so both tests log in against
     * the same entries.
     */
    static InMemoryDirectoryServer directory;
    static Path home;

    @BeforeClass
    public static void startDirectory() throws Exception {
        home = PortalServer.copyHome();
        directory = PortalServer.directory(home);
        // Done before any portal starts, so the portal of every test logs in through the LDAP
        // provider.
        PortalServer.edit(home.resolve("conf/framework/OVPortalConfig.xml"),
            "security.FileAuthenticationProvider", "security.LDAPAuthenticationProvider");
    }

    @AfterClass
    public static void stopDirectory() {
        directory.shutDown(true);
    }

    @Test
    public void searchFirstThenBind() throws Exception {
        PortalServer portal = PortalServer.start(home, null);
        try {
            String page = portal.client().login("alice", "wonderland");
            assertTrue(page, page.contains("<td>User Name</td><td>alice</td>"));
            // alice123 is the password that logs alice in under the file provider in the session
            // tests. Refusing it shows that the check goes to the directory, where her password is
            // wonderland.
            page = portal.client().login("alice", "alice123");
            assertTrue(page, page.contains("Login incorrect"));
            page = portal.client().login("nobody", "wonderland");
            assertTrue(page, page.contains("Login incorrect"));
            // An unknown name gets the same failure text as a wrong password, and no user details.
            assertFalse(page, page.contains("User Name"));
        } finally {
            portal.stop();
        }
    }

    @Test
    public void directBind() throws Exception {
        Path ldapXml = home.resolve("conf/share/authentication/LDAP/LDAP.xml");
        // Undone in finally, because searchFirstThenBind expects searchFirst="yes" whatever order
        // the tests run in.
        PortalServer.edit(ldapXml, "searchFirst=\"yes\"", "searchFirst=\"no\"");
        PortalServer portal = PortalServer.start(home, null);
        try {
            String page = portal.client().login("alice", "wonderland");
            assertTrue(page, page.contains("<td>User Name</td><td>alice</td>"));
        } finally {
            portal.stop();
            PortalServer.edit(ldapXml, "searchFirst=\"no\"", "searchFirst=\"yes\"");
        }
    }
}
