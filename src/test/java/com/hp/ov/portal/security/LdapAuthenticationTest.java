package com.hp.ov.portal.security;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hp.ov.portal.PortalServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;
import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Login through LDAPAuthenticationProvider against a directory server on loopback (job 4). */
public class LdapAuthenticationTest {
    static InMemoryDirectoryServer directory;
    static Path home;

    @BeforeClass
    public static void startDirectory() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        directory = new InMemoryDirectoryServer(config);
        directory.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        directory.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
        directory.add("dn: uid=alice,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: alice",
            "cn: Alice", "sn: Liddell", "userPassword: wonderland");
        directory.startListening();

        home = PortalServer.copyHome();
        PortalServer.edit(home.resolve("conf/framework/OVPortalConfig.xml"),
            "security.FileAuthenticationProvider", "security.LDAPAuthenticationProvider");
        PortalServer.edit(home.resolve("conf/share/authentication/LDAP/LDAP.xml"),
            "LDAPPort=\"389\"", "LDAPPort=\"" + directory.getListenPort() + "\"");
    }

    @AfterClass
    public static void stopDirectory() {
        directory.shutDown(true);
    }

    static void logsInAndRefuses() throws Exception {
        PortalServer portal = PortalServer.start(home, null);
        try {
            String page = portal.client().login("alice", "wonderland");
            assertTrue(page, page.contains("<td>User Name</td><td>alice</td>"));
            page = portal.client().login("alice", "alice123");
            assertTrue(page, page.contains("Login incorrect"));
            page = portal.client().login("nobody", "wonderland");
            assertTrue(page, page.contains("Login incorrect"));
            assertFalse(page, page.contains("User Name"));
        } finally {
            portal.stop();
        }
    }

    @Test
    public void searchFirstThenBind() throws Exception {
        logsInAndRefuses();
    }

    @Test
    public void directBind() throws Exception {
        Path ldapXml = home.resolve("conf/share/authentication/LDAP/LDAP.xml");
        PortalServer.edit(ldapXml, "searchFirst=\"yes\"", "searchFirst=\"no\"");
        try {
            logsInAndRefuses();
        } finally {
            PortalServer.edit(ldapXml, "searchFirst=\"no\"", "searchFirst=\"yes\"");
        }
    }
}
