package com.hp.ov.portal.security;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hp.ov.portal.PortalServer;
import com.hp.ov.portal.PortalTest;

import java.nio.file.Path;

import org.junit.BeforeClass;
import org.junit.Test;

/** SessionTimeout, InvalidSessionTimeout and the SessionReaper (job 6), with timeouts of seconds. */
public class SessionTimeoutTest extends PortalTest {

    @BeforeClass // in place of PortalTest.start: a portal with other settings
    public static void start() throws Exception {
        Path home = PortalServer.copyHome();
        PortalServer.edit(home.resolve("conf/framework/OVPortalConfig.xml"),
            "SessionTimeout=\"1800\"     InvalidSessionTimeout=\"900\"     SessionCleanupInterval=\"300\"",
            "SessionTimeout=\"1\"     InvalidSessionTimeout=\"1\"     SessionCleanupInterval=\"1\"");
        portal = PortalServer.start(home, null);
    }

    static boolean reaperRuns() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof SessionReaper && t.isAlive()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void anIdleSessionAsksForALoginAgain() throws Exception {
        PortalServer.Client alice = portal.client();
        assertTrue(alice.login("alice", "alice123").contains("<td>User Name</td><td>alice</td>"));
        Thread.sleep(3500);
        assertTrue(alice.get("/").contains("name=\"J_USERNAME\""));
    }

    @Test
    public void anActiveSessionStays() throws Exception {
        PortalServer.Client alice = login("alice", "alice123");
        for (int i = 0; i < 6; i++) {
            Thread.sleep(600);
            assertTrue(alice.get("/").contains("<td>User Name</td><td>alice</td>"));
        }
    }

    @Test
    public void automaticRefreshesAreNoPageViews() throws Exception {
        PortalServer.Client alice = login("alice", "alice123");
        for (int i = 0; i < 6; i++) {
            Thread.sleep(600);
            alice.get("/?autoRefresh=yes");
        }
        assertTrue(alice.body.contains("name=\"J_USERNAME\""));
    }

    @Test
    public void theReaperGoesOnAfterASessionTheEngineExpired() throws Exception {
        PortalServer.Client visitor = portal.client();
        visitor.get("/"); // a login page left open
        // the timeouts of a login under SessionTimeout="0" with an engine timeout of 1 s
        SessionManager.setTimeoutsMS(visitor.session(), 1000, 1000);
        visitor.session().invalidate();
        Thread.sleep(2500);
        assertTrue(reaperRuns());
    }

    @Test
    public void theReaperRemovesADestroyedSessionAndGoesOn() throws Exception {
        PortalServer.Client alice = login("alice", "alice123");
        String id = alice.session().getId();
        // hold the reaper back until the session is past both timeouts, so that it destroys the
        // session and removes it in one cycle
        synchronized (SessionManager.class) {
            Thread.sleep(3000);
        }
        Thread.sleep(1500);
        assertTrue(reaperRuns());
        assertNull(SessionManager.getSessionInfo(id));
        assertTrue(alice.get("/").contains("name=\"J_USERNAME\""));
        // the next idle session is removed too
        PortalServer.Client bob = login("bob", "bob123");
        id = bob.session().getId();
        Thread.sleep(3500);
        assertNull(SessionManager.getSessionInfo(id));
        assertTrue(reaperRuns());
    }
}
