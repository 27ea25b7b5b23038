/*
 * Starts the portal under one authentication provider per test by rewriting
 * AuthenticationProviderClass in a single copy of OVPortalConfig.xml that the whole class shares.
 * The field provider records which class name the file holds now, because each edit searches for
 * that name. start moves the file to the wanted provider, and the @After stop moves it back to
 * FileAuthenticationProvider, so every test begins from the same file. A test may pass a
 * customizer that sets up the web container, as the BASIC-authentication test does.
 */
package com.hp.ov.portal.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hp.ov.portal.PortalServer;

import java.nio.file.Path;
import java.util.Base64;
import java.util.function.Consumer;

import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** WebServerAuthenticationProvider and NullAuthenticationProvider (job 5), NoPasswordAuthenticationProvider (job 2). */
public class ProvidersTest {
    static Path home;

    @BeforeClass
    public static void copy() throws Exception {
        home = PortalServer.copyHome();
    }

    PortalServer portal;
    /**
     * Must match the name now in the file, since provider() builds the text to search for from it.
     * JUnit makes a new instance for each test, so the field starts again at the file provider.
     */
    String provider = "FileAuthenticationProvider";

    static void provider(String from, String to) throws Exception {
        PortalServer.edit(home.resolve("conf/framework/OVPortalConfig.xml"),
            "AuthenticationProviderClass=\"com.hp.ov.portal.security." + from, "AuthenticationProviderClass=\"com.hp.ov.portal.security." + to);
    }

    /** Starts the portal with this provider in OVPortalConfig.xml; stop() puts the file provider back. */
    void start(String provider, Consumer<WebAppContext> customizer) throws Exception {
        // The file is edited first, and the field is changed only afterwards. The edit needs the
        // old name, and if start throws, stop can still reset the file from whatever name the
        // field then holds.
        provider(this.provider, provider);
        this.provider = provider;
        portal = PortalServer.start(home, customizer);
    }

    @After
    public void stop() throws Exception {
        // portal stays null if start failed before the server came up. The config is reset in
        // either case.
        if (portal != null) {
            portal.stop();
        }
        provider(provider, "FileAuthenticationProvider");
    }

    @Test
    public void theWebServerAuthenticatesTheUser() throws Exception {
        // the container's part: BASIC authentication as "mvn -Pbasic-auth jetty:run" sets it up
        start("WebServerAuthenticationProvider", context -> {
            context.setOverrideDescriptor(home.resolve("webapps/ovportal/WEB-INF/basic-auth.xml").toString());
            context.getSecurityHandler().setLoginService(
                new HashLoginService("portal", home.resolve("conf/framework/realm.properties").toString()));
        });
        PortalServer.Client nobody = portal.client();
        String page = nobody.get("/");
        // Without credentials the container answers 401 itself, and no portal page with user
        // details is shown.
        assertEquals(401, nobody.status);
        assertFalse(page, page.contains("User Name"));

        PortalServer.Client bob = portal.client();
        // BASIC credentials are the base64 of name:password, here bob:bob123. They are checked by
        // the HashLoginService set above against realm.properties.
        bob.authorization = "Basic " + Base64.getEncoder().encodeToString("bob:bob123".getBytes());
        page = bob.get("/");
        assertTrue(page, page.contains("<td>User Name</td><td>bob</td>"));
        // J_USERNAME is the field of the portal's own login form. It must not appear, because the
        // container has already authenticated bob.
        assertFalse(page, page.contains("J_USERNAME"));
    }

    @Test
    public void withTheNullProviderEveryoneIsAnyuser() throws Exception {
        start("NullAuthenticationProvider", null);
        String page = portal.client().get("/");
        // anyuser has no user file: the default user "guest" and its role Guest stand in
        assertTrue(page, page.contains("<td>User Name</td><td>anyuser</td>"));
        assertTrue(page, page.contains("<td>Role Name</td><td>Guest</td>"));
        assertTrue(page, page.contains(">Welcome<"));
    }

    @Test
    public void withoutPasswordsAnyKnownNameLogsIn() throws Exception {
        start("NoPasswordAuthenticationProvider", null);
        String page = portal.client().login("bob", "anything");
        assertTrue(page, page.contains("<td>User Name</td><td>bob</td>") && page.contains(">Overview<"));
    }

    @Test
    public void withoutAProviderThePortalSaysSo() throws Exception {
        // A provider class name that does not exist leaves the portal with no authentication, and
        // the page must say so.
        start("NoSuchProvider", null);
        String page = portal.client().get("/");
        assertTrue(page, page.contains("No authentication is available."));
    }
}
