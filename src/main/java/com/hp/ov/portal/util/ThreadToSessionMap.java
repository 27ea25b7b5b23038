/*
 * Lets code without the request look up the HttpSession of the current thread: addThread binds it,
 * getSession returns it or null, and removeThread drops the entry.
 */
package com.hp.ov.portal.util;

import java.util.Hashtable;

import javax.servlet.http.HttpSession;

public class ThreadToSessionMap {
    private static Hashtable _sessions = new Hashtable();

    // Private to prevent instantiation.
    private ThreadToSessionMap() {}

    public static void addThread (HttpSession session) {
	_sessions.put (Thread.currentThread(), session);
    }

    public static void removeThread () {
	_sessions.remove (Thread.currentThread());
    }

    public static HttpSession getSession () {
	return (HttpSession) _sessions.get( Thread.currentThread() );
    }
}
