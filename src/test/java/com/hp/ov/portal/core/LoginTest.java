/*
 * Checks the portal's life cycle and login flow over HTTP: stopping and restarting the shared
 * server, logging in with good and bad credentials, and logging out. The restart test replaces the
 * shared portal field with a newly started server, so the tests that run after it use that
 * instance.
 */
package com.hp.ov.portal.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hp.ov.portal.PortalServer;
import com.hp.ov.portal.PortalTest;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

/** Start, login, the portal page and logout (jobs 1, 2, 3 and 8). */
public class LoginTest extends PortalTest {

    /**
     * Finds live threads by the "Timer-" prefix that java.util.Timer gives to timers created
     * without a name; any such timer in the JVM is counted, not just the portal's.
     */
    static List<Thread> timerThreads() {
        return Thread.getAllStackTraces().keySet().stream()
            .filter(t -> t.getName().startsWith("Timer-")).collect(Collectors.toList());
    }

    @Test
    public void stoppingThePortalEndsItsModuleCleanupTimer() throws Exception {
        List<Thread> timers = timerThreads();
        // The running portal must already own such a thread, otherwise the loop below would have
        // nothing to check.
        assertFalse(timers.isEmpty());
        portal.stop();
        for (Thread timer : timers) {
            // Waits at most five seconds for each thread; a thread still alive after that fails
            // the test with its name.
            timer.join(5000);
            assertFalse(timer.getName(), timer.isAlive());
        }
        // started again, the portal runs its cleanup again
        portal = PortalServer.start();
        assertFalse(timerThreads().isEmpty());
        assertTrue(portal.client().get("/").contains("name=\"J_USERNAME\""));
    }

    @Test
    public void aliceLogsInAndSeesHerTabWithUserInfo() throws Exception {
        PortalServer.Client alice = portal.client();
        assertTrue(alice.get("/").contains("name=\"J_USERNAME\""));
        // Form fields are given as name, value pairs.
        String page = alice.post("/", "J_USERNAME", "alice", "J_PASSWORD", "alice123");
        assertTrue(page, page.contains("portalAction=SelectTab&tabID=sheet1\">Home</a>"));
        assertTrue(page, page.contains("<td>User Name</td><td>alice</td>"));
        assertTrue(page, page.contains("<span class=\"displayname\">Alice</span>"));
    }

    @Test
    public void aWrongPasswordIsRefused() throws Exception {
        PortalServer.Client client = portal.client();
        String page = client.login("alice", "wrong");
        assertTrue(page, page.contains("Login incorrect"));
        assertTrue(page, page.contains("name=\"J_USERNAME\""));
        // An unknown user gets the same message as a wrong password.
        page = client.login("nobody", "alice123");
        assertTrue(page, page.contains("Login incorrect"));
    }

    @Test
    public void afterLogoutThePortalAsksForALoginAgain() throws Exception {
        PortalServer.Client alice = login("alice", "alice123");
        String page = alice.get("/?portalAction=Logout");
        assertTrue(page, page.contains("You are logged out."));
        page = alice.get("/");
        assertTrue(page, page.contains("name=\"J_USERNAME\""));
        // The login form alone is not enough; the user info from the earlier session must be gone
        // too.
        assertFalse(page, page.contains("User Name"));
    }
}
