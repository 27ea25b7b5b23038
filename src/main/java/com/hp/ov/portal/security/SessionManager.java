package com.hp.ov.portal.security;

import com.hp.ov.portal.util.Logging;
import com.hp.ov.portal.util.PortalConfig;
import com.hp.ov.portal.util.SIPPath;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * This class manages sessions. The API methods are:
 * <BR>
 * <PRE>
 * removeUserAttribute static void            
 * setUserAttribute    static void            
 * getUserAttribute    static Object          
 * enableDefaultSessionInactiveTimeout       static void            
 * getSessionInactiveTimeout                 static int             
 * getContextUrlAttribute                    static Object          
 * getSession                                static HttpSession     
 * removeContextUrlAttribute                 static void            
 * setContextUrlAttribute                    static void            
 * getStartTime                              static long            
 * getSessionCount                           static long            
 * getSessions                               static SessionInfo[]    
 * invalidateTimedOutSessions                static boolean         
 * removeInactiveSessions                    static boolean         
 * updateSession                             static void            
 * getSessionInfo                            static SessionInfo     
 * invalidateSession                         static boolean         
 * removeAttributes                          static void            
 * killSessions                              static void            
 * </PRE>
 */
public final class SessionManager
{
	/**
	 * Module name.
	 */
	private static final String MOD = "Session";

	/**
     * Class name.
     */
	private static final String CLASS = "SessionManager";

	/**
	 * Session attribute that references the portal user.
	 * @see Authenticator
	 * @see #setUserAttribute(HttpSession, Object)
	 * @see #getUserAttribute(HttpSession)
	 */
	private static final String ATTR_USER_SESSION = "user";


	/**
	 * The key of a session attribute used to store the URL of the page
	 * that is to be shown after login.
	 * @see Authenticator
	 * @see #setContextUrlAttribute
	 * @see #getContextUrlAttribute
	 * @see #removeContextUrlAttribute
	 */
	private static final String ATTR_CONTEXT_URL = "context_url";


	/**
	 * The key of a session attribute used to store the user name, in case
	 * the user has been set, but that user does not have a role. The user
	 * must be logged out.
	 * @see Authenticator
	 */
	private static final String ATTR_USERNAME = "J_USERNAME";

	/**
	 * The key of a session attribute used to store a temporary password,
	 * in case the user has been set, but that user does not have a role.
	 * The user must be logged out.
	 * @see Authenticator
	 */
	private static final String ATTR_PASSWORD = "J_PASSWORD";


	/**
	 * A cap for the inactive session timeout.
	 */
	final private static long MAX_SESSION_TIMEOUT =
		315360000000L;  // 10 years in milliseconds

	/**
	 * The session's last access time is stored as an attribute in the implicit HttpSession.
	 * This enables us to:
	 * <PRE>
	 *    - compare last access times on succesive requests, if necessary
	 *    - compute SessionInfo.lastAccessTime (i.e. the time of the second-to-last request on this session)
	 *      and hence the accurate session timeout, as well. This is done on validation of the session.
	 * </PRE>
	 * @see #setLastAccessAttribute
	 * @see #getLastAccessAttribute
	 * @see #removeLastAccessAttribute
	 */
	private static final String ATTR_LAST_ACCESS = "lastAccess";

	/**
	 * The request parameter of an automatic page refresh (Profile.getRefreshUrl).
	 */
	static final String ATTR_AUTO_REFRESH = "autoRefresh";


	/**
	 * Here we build a Hashtable representing the attribute names that must not be removed when
	 * we destroy a session.
	 * @see #removeAttributes(HttpSession)
	 */
	private static Hashtable requiredAttributes = new Hashtable();
	/**
	 * Each required attribute maps to itself, so a lookup returns non-null exactly when the name
	 * is listed. removeAttributes keeps every listed name.
	 */
	static
	{
		// attributes name/value pairs for required attributes are listed here
		requiredAttributes.put(ATTR_USER_SESSION, ATTR_USER_SESSION);
		// lastAccess has to survive removeAttributes. Without it, invalidateTimedOutSessions and
		// removeInactiveSession would fall back to the SessionInfo time or see null.
		requiredAttributes.put(ATTR_LAST_ACCESS, ATTR_LAST_ACCESS);
	}

	/**
	 * Map of all sessions. Keeping this as an internal hashtable enables us to keep track of sessions independently
	 * from the session lifecycle, i.e. assignment of new session to user, then re-assignment of another user ID 
	 * to same session.
	 * Do not alter this hashtable without also protecting the critical section with a lock!
	 * @see #getSessions
	 * @see #setTimeoutsMS
	 */
	private static Hashtable sessions = new Hashtable();

	/**
	 * The number of sessions created to date.
	 */
	private static long sessionCount = 0;

	/**
	 * The time this class was initialized. This is needed for performance monitoring.
	 */
	private static long startTime = System.currentTimeMillis();

	/**
	 * The reaper thread removes old sessions from {@link #sessions}. 
	 */
	private static SessionReaper reaper;

	/**
	 * Initialization block to create the session reaper thread.
	 */
	static
	{
		/*
		 * Start the SessionReaper thread. It wakes up periodically and
		 * removes all session objects that have been invalidated by the
		 * JVM, but which were not explicitly removed through our
		 * invalidateSession().
		 */
		long sessionCleanupInterval = PortalConfig.getPortalConfig().
			getSessionCleanupInterval();
		// The interval is read from config in seconds. SessionReaper turns it into milliseconds
		// and keeps its 10-minute default when the value is zero or negative.
		reaper = new SessionReaper(sessionCleanupInterval);
		// The reaper starts during class initialization, so the first reference to SessionManager
		// starts it. Its loop never ends.
		reaper.start();
	}


	/**
	 * Invalidates all sessions that have timed out
	 * and not already been invalidated.
	 * If a reaper thread destroys an already-timed-out
	 * session, then this can cause sessions to be
	 * "stuck" in our session table, thus resulting in 
	 * memory leaks.
	 * @return true if any sessions were invalidated, false otherwise
	 */
	public static synchronized boolean invalidateTimedOutSessions()
	{
		// This is synchronized on the class, the same lock as getSessions, removeInactiveSessions
		// and invalidateSession, so the table cannot change under this pass.
		boolean didRemove = false;

		// get all sessions
		SessionInfo sessions[] = getSessions(true);
		// getSessions returns null, not an empty array, when the table is empty.
		if(sessions == null)
		{
			return false;
		}

		// current system time
		long now = System.currentTimeMillis();

		// check each session to see if it is valid
		for(int i = 0; i < sessions.length; i++)
		{
			// get this session
			SessionInfo si = sessions[i];

			// if the session is not valid or does not
			// have an underlying HttpSession ref,
			// skip to the next one
			if( ((!si.isValid()) || (!si.hasSessionReference())) )
			{
				// Sessions that are already invalid, or have no HttpSession, are left for
				// removeInactiveSessions to drop from the table.
				continue;
			}

			// if the session timeout is 
			// immortality(negative one millisecond)
			// then skip this session
			long timeout = si.getTimeoutMS();
			// Only a negative timeout means "never expire". A zero timeout is not skipped; it
			// times the session out as soon as the clock passes its last access.
			if(timeout < 0)
			{
				continue;
			}

			// get the underlying HttpSession
			HttpSession session = si.getSession();

			// attempt to get the last access time
			long lastAccessTime = 0;
			long invalidTimeout = 0;
			boolean isTimedOut = false;
			boolean isTimedOutMax = false;

			// attribute may be null...test for this!
			Long lastAccessObj = getLastAccessAttribute(session);
			// getLastAccessAttribute already falls back to the SessionInfo time. Null here means
			// neither source had a time, so the session is treated as past both thresholds and is
			// invalidated with true.
			if(lastAccessObj == null)
			{
				// if we couldn't get the last access time
				// attribute from the session, it is timed out
				isTimedOut = true;
				isTimedOutMax = true;  // timed out for either value!
			}
			else
			{
				// since we have a last access time we know if a session had 
				// timed out or not
				lastAccessTime = lastAccessObj.longValue();

				// custom value for invalidate timeout
				invalidTimeout = si.getInvalidTimeoutMS();

				// if the current time is greater than
				// the last access time plus the timeout
				// then the session is timed out and
				// needs to be invalidated
				if(now > (lastAccessTime + timeout))
				{
					// For example, lastAccess 1,000,000 with timeout 1,800,000 times out once now
					// exceeds 2,800,000.
					isTimedOut = true;
				}

				// if the current time is greater than
				// the last access time plus the timeout
				// plus the invalidate timeout
				// then the session is timed out and
				// needs to be removed
				if(now > (lastAccessTime + timeout + invalidTimeout))
				{
					// Continuing the example, with invalidTimeout 600,000 the removal threshold is
					// 3,400,000. Between the two thresholds the session is invalidated with false.
					isTimedOutMax = true;
				}
			}

			// if the session is not timed out
			// then we ignore it
			if(!isTimedOut)
			{
				continue;
			}

			// invalidate only, do not remove, we can 
			// wait until later to remove!
			si.invalidate(isTimedOutMax);
			 
			// we invalidated a session, so update the flag
			didRemove = true;
		}
		
		// The result is true if at least one session was invalidated in this pass. The reaper uses
		// it to decide whether to request GC.
		return didRemove;
	}

	/**
	 * Removes old invalid sessions from the session hashtable.
	 * When a session is invalidated normally, we remove it.
	 * However, if HP OpenView Service Activator is invalidating the session through the container (because the session timed out)
	 * and then the HttpSession is being re-assigned to another user, we need to remove the old, invalid session from
	 * the session table. We can do this here.
	 * @return true if any sessions were removed, false otherwise
	 */
	public static synchronized boolean removeInactiveSessions()
	{
		// flag to record whether we did remove a session or not
		boolean didRemove = false;

		// current time
		long now = System.currentTimeMillis();

		// get all sessions
		SessionInfo sessions[] = getSessions(true);
		// Null means the table is empty, so nothing can be removed.
		if(sessions == null)
		{
			return didRemove;
		}

		// loop through sessions and examine
		for(int i = 0; i < sessions.length; i++)
		{
			// get this session
			SessionInfo si = sessions[i];

			// determine whether to remove it
			boolean wasRemoved = removeInactiveSession(si, now);

			// if this session was removed
			// then we set the flag
			if(wasRemoved)
			{
				// The loop does not stop at the first removal. Every invalid session is checked in
				// the same pass.
				didRemove = true;
			}
		}

		return didRemove;
	}

	/**
	 * A utility method to remove invalid sessions individually,
	 * once their timeout plus invalidation timeout has elapsed.
	 * @param s the SessionInfo object to conditionally remove
	 * @param now the current system time
	 * @return true if the session was removed
	 */
	private static boolean removeInactiveSession(SessionInfo s, long now)
	{
		// boolean flag to record whether
		// we removed this session or not
		boolean isRemoved = false;

		// if this object is valid
		// then we short-circuit and exit!
		if( (s == null) || (s.isValid()) )
		{
			// Only sessions already marked invalid are candidates. Valid ones must first go
			// through invalidateTimedOutSessions.
			return false;
		}

		// get the underlying session so
		// we can obtain attribute values
		HttpSession session = s.getSession();

		// a session already destroyed by SessionInfo.invalidate(true) has no
		// attributes left to wait for: only its table entry remains
		if(session == null)
		{
			return removeSession(s);
		}

		// obtain the last access time object,
		// need to test for possible null values!
		Long lastAccessTimeObj = getLastAccessAttribute(session);
		// Null happens only when the session has no attribute and its ID has no SessionInfo. Such
		// an entry is kept, because no deadline can be computed.
		if(lastAccessTimeObj == null)
		{
			// the only way we can obtain the last
			// access time is that if this value
			// was set, so we never set it, we can't
			// remove the session
			return false;
		}

		// get the timeout user interval
		long timeout = s.getTimeoutMS();

		// get the invalidate user interval
		long invalidTimeout = s.getInvalidTimeoutMS();

		// remove an old session
		if(now > (lastAccessTimeObj + timeout + invalidTimeout))
		{
			// remove session from table
			isRemoved = removeSession(s);
		}

		// The result is true if removeSession removed the table entry or invalidated the
		// HttpSession.
		return isRemoved;
	}

	/**
	 * Gets the total number of portal sessions created to date.
	 * @return the number of portal sessions created
	 * @see #getSessions
	 * @see #getStartTime
	 * @see #getSessionInfo
	 */
	public static long getSessionCount()
	{
		// This counts entries ever added by updateSession. Removing sessions never decreases it.
		return sessionCount;
	}

	/**
	 * Returns the time at which session management was started.
	 * @return the start time in milliseconds
	 * @see #getSessionCount
	 * @see #getSessions
	 * @see #getSessionInfo
	 */
	public static long getStartTime()
	{
		// This is set once, when the class is initialized.
		return startTime;
	}

	/**
	 * Returns info for an array of session objects. The arg,
	 * <PRE>
	 * includeInvalid 
	 * </PRE>
	 * indicates whether invalidated session objects should be included or
	 * filtered out of the response. 
	 * Exposing the info as SessionInfo objects keeps developers from modifying run-time behavior by
	 * changing timeout values or the like.
	 * @param includeInvalid a flag that indicates whether or not the 
	 * caller requires invalidated sessions to be included in the result.
	 * @see #getSessionCount
	 * @see #getStartTime
	 * @see #getSessionInfo
	 * @return array of SessionInfo objects, one for each session
	 */
	public static synchronized SessionInfo[] getSessions(boolean includeInvalid)
	{
		// Hashtable.values().toArray() copies the current entries. Later table changes do not
		// affect this array.
		Object[] sis = sessions.values().toArray();
		// When the result would have no elements, the method returns null rather than an empty
		// array, and callers check for that.
		int size = (sis == null) ? 0 : sis.length;

		// if we are filtering out
		// invalidated sessions
		if(!includeInvalid)
		{
			// we need to recount, otherwise
			// our array will be "too big"
			size = 0;

			// loop through all of the
			// sessions currently in the table
			for(int i = 0; i < sis.length; i++)
			{
				// get the session
				SessionInfo si = (SessionInfo)sis[i];

				// if this session is valid
				// we will increment the count
				if(si.isValid())
				{
					// The valid entries are counted first so the result array has exactly that
					// length and no trailing nulls.
					size++;
				}
			}
		}

		// array to hold the results
		SessionInfo[] result = null;

		// if we have at least one object
		// to put into the array...
		if(size > 0)
		{
			// create the array
			result = new SessionInfo[size];

			// keep an internal "counter" variable
			int pos = 0;

			// loop over all of the available sessions
			for(int i = 0; i < sis.length; i++)
			{
				// get the session
				SessionInfo si = (SessionInfo)sis[i];

				// if we are either including invalid objects
				// or adding only valid objects...
				if((includeInvalid) || (si.isValid()))
				{
					// we add the session
					result[pos++] = si;
				}
			}
		}

		// return the array (possibly null)
		return result;
	}

	/**
	 * Destroys one or more sessions, provided the IDs are valid.
	 * No effect if IDs are invalid.
	 * @param sessionIDs The session IDs in array of length zero
     * or greater.
	 * @see #invalidateSession
	 */
	public static void killSessions(String[] sessionIDs)
	{
		// A null array does nothing. Unknown IDs are skipped by invalidateSession without error.
		for( int i = 0; (sessionIDs != null) && (i < sessionIDs.length); i++ )
		{
			// Passing true removes each entry and invalidates its HttpSession, instead of only
			// marking it invalid.
			invalidateSession(sessionIDs[i], true);
		}
	}

	/**
	 * get session id in non-exception way
	 * @param session the HttpSession pointing to the actual session object
	 * @return the String id of this session
	 */
	private static String getId(HttpSession session)
	{
		// the string to use as an identifier
		String id = "";

		// part of the API, if this method is called
		// already after the session has been invalidated
		// an IllegalStateException must be thrown!
		try
		{
			// If the container has already invalidated the session, the empty default is returned
			// instead of the exception.
			id = session.getId();
		}
		catch(IllegalStateException e)
		{
			// id stays empty, meaning that
			// no id is available for this session
		}

		return id;
	}

	/**
	 * Sets the inactivity timeout period and the invalidation removal timeout period in milliseconds.
	 * @param session the session object to set the timeouts on
	 * @param timeoutMS 
	 * @param invalidTimeoutMS 
	 * @see #getLastAccessAttribute
	 * @see #setLastAccessAttribute
	 * @see #removeLastAccessAttribute
	 */
	static void setTimeoutsMS(HttpSession session, long timeoutMS, long invalidTimeoutMS)
	{
		// A null session is logged at level 3 and ignored.
		final String M = "setTimeoutsMS";

		if (session == null)
		{
			Logging.println(3, MOD, M + " called with no session!");
			return;
		}

		// current
		SessionInfo si = getSessionInfo(getId(session));
		if(si != null)
		{
			// A session with no SessionInfo yet, that is one updateSession has not tracked,
			// silently keeps no timeouts.
			si.setTimeoutsMS(timeoutMS, invalidTimeoutMS);
		}
	}

	/**
	 * Remove the portal user attribute for the specific session.
	 * @param session the session object to set the user on
	 * @see #setUserAttribute(HttpSession, Object)
	 * @see #getUserAttribute(HttpSession)
	 */
	static void removeUserAttribute(HttpSession session)
	{
		removeAttribute(session, ATTR_USER_SESSION);
	}

	/**
	 * Sets the portal user. Added primarily for debugging purposes.
	 * @param session the session object to set the user on
	 * @param o the user object for this session
	 * @see #getUserAttribute(HttpSession)
	 * @see #removeUserAttribute(HttpSession)
	 */
	static void setUserAttribute(HttpSession session, Object o)
	{
		// The "user" key is one of the required attributes, so removeAttributes leaves it in
		// place.
		setAttribute(session, ATTR_USER_SESSION, o);
	}

	/**
	 * Returns the portal user associated with this session.
	 * @param session the session object to get the user for
	 * @return the user for the portal
	 * @see #setUserAttribute(HttpSession, Object)
	 * @see #removeUserAttribute(HttpSession)
	 */
	static Object getUserAttribute(HttpSession session)
	{
		return getAttribute(session, ATTR_USER_SESSION);
	}

	/**
	 * Returns the last access time based on a custom attribute we've added to
	 * the session when it was created or updated.
	 * Tomcat updates the HttpSession last access time on *every* request, so we
	 * save the old value here so we can accurately know how long something's been idle.
	 * @param session the session object to get the last access time for
	 * @see #setLastAccessAttribute
	 * @see #removeLastAccessAttribute
	 * @return the last access time of this session
	 */
	static Long getLastAccessAttribute(HttpSession session)
	{
		// attempt to retrieve from session
		Long lastAccessTime = (Long)getAttribute(session, ATTR_LAST_ACCESS);

		// if it wasn't available (first call) or
		// wasn't fetchable, then update
		if(lastAccessTime == null)
		{
			// the underlying session info object
			SessionInfo si = getSessionInfo(session.getId());
			// The fallback value is returned but not written into the session. Null is returned
			// when the session ID has no SessionInfo.
			if(si != null)
			{
				// the last access time is pulled
				// from the SessionInfo object
				// because the underlying HttpSession
				// is brand new right now & will give 
				// us the same time as the last access
				// time
				lastAccessTime = new Long(si.getLastAccessTimeMS());
			}
		}

		// Callers must handle null. invalidateTimedOutSessions treats it as expired, while
		// removeInactiveSession keeps the entry.
		return lastAccessTime;
	}

	/**
	 * Stores the last access time attribute in the session object.
	 * @param session the session object to set the last access time for
	 * @param lastAccessTimeMS the last access time in MS for this session
	 * @see #getLastAccessAttribute
	 * @see #removeLastAccessAttribute
	 */
	static void setLastAccessAttribute(HttpSession session, long lastAccessTimeMS)
	{
		// set the attribute on the session
		setAttribute(session, ATTR_LAST_ACCESS, new Long(lastAccessTimeMS));

		// also set the last access time on the SessionInfo
		SessionInfo si = getSessionInfo(session.getId());
		// The attribute is written first, then the SessionInfo, so both hold the same time. An
		// untracked session gets only the attribute.
		if(si != null)
		{
			si.setLastAccessTimeMS(lastAccessTimeMS);
		}
	}

	/**
	 * Removes the last access time attribute from the session.
	 * @param session the session object to remove the last access time for
	 * @see #getLastAccessAttribute
	 * @see #setLastAccessAttribute
	 */
	static void removeLastAccessAttribute(HttpSession session)
	{
		// After this removal, getLastAccessAttribute falls back to the SessionInfo time.
		removeAttribute(session, ATTR_LAST_ACCESS);
	}

	/**
	 * Remove the context URL attribute for the specific session.
	 * @param session the session object to remove the context URL for
	 * @see #getContextUrlAttribute
	 * @see #setContextUrlAttribute
	 */
	static void removeContextUrlAttribute(HttpSession session)
	{
		removeAttribute(session, ATTR_CONTEXT_URL);
	}

	/**
	 * Sets the context URL attribute in the session object.
	 * @param session the session object to set the context URL for
	 * @param o The value of the attribute.
	 * @see #getContextUrlAttribute
	 * @see #removeContextUrlAttribute
	 */
	static void setContextUrlAttribute(HttpSession session, Object o)
	{
		setAttribute(session, ATTR_CONTEXT_URL, o);
	}

	/**
	 * Returns the context URL for this session.
	 * @param session the session object to the context URL for
	 * @return the context URL for this session
	 * @see #setContextUrlAttribute
	 * @see #removeContextUrlAttribute
	 */
	static Object getContextUrlAttribute(HttpSession session)
	{
		return getAttribute(session, ATTR_CONTEXT_URL);
	}

	/**
	 * Obtains session info for a single session.
	 * @see #updateSession
	 * @see #invalidateSession
	 */
	static SessionInfo getSessionInfo(String sessionID)
	{
		// A null ID is answered with null here, because Hashtable.get throws on a null key.
		SessionInfo si = null;
		if(sessionID != null)
		{
			si = (SessionInfo)sessions.get(sessionID);
		}

		return si;
	}

	/**
	 * Invalidates a session object for the provided session ID.
	 * NB: this method removes a session ID from the table, if
	 * it exists. If it doesn't exist or if it is not really a
	 * valid session ID, then a record cannot be removed and
	 * the negative result is returned to the caller. 
	 * @param sessionID The session id.
	 * @param doDestroy Can optionally destroy the session immediately.
	 * @return true if the session invalidation was successful
	 * @see #getSessions
	 * @see #updateSession
	 * @see #killSessions
	 */
	static synchronized boolean invalidateSession(String sessionID, boolean doDestroy)
	{
		// The result is true whenever the ID is in the table, even if removeSession reports
		// nothing done.
		boolean isOK = false;

		// if we have actually received a request
		// to invalidate a session
		if(sessionID != null)
		{
			// get session info for this session
			SessionInfo si = getSessionInfo(sessionID);

			// if we found a session object
			// corresponding to the session ID
			if(si != null)
			{
				// either remove the session entirely
				// or only invalidate it
				if(doDestroy)
				{
					// remove session
					removeSession(si);
				}
				else
				{
					// invalidate
					si.invalidate(false);
				}

				// we had success!
				isOK = true;

				// This logs only when the ID was found. Unknown IDs leave no log line.
				Logging.println(3, MOD, "session " +  sessionID + " invalidated as requested (destroy=" + doDestroy + ")");
			}
		}

		return isOK;
	}

	/**
	 * Returns current session.
	 * @param request Request object
	 * @param doCreate If true, create a new session if none exists.
	 * @return The HttpSession object
	 */
	static HttpSession getSession(HttpServletRequest request, boolean doCreate)
	{
		// With doCreate false and no existing session, this returns null.
		return request.getSession(doCreate);
	}

	/**
	 * Disables the session inactivity timeout on this instance.
	 * Invoke enableDefaultSessionInactiveTimeout to compliment this method.
	 * @param session The session on which behavior will be pinned.
	 * @see #enableDefaultSessionInactiveTimeout
	 * @see #getSessionInactiveTimeout
	 * @see #setSessionInactiveTimeout
	 */
	static void disableSessionInactiveTimeout(HttpSession session)
	{
		// The servlet API takes seconds. A negative interval means the container never times the
		// session out.
		setSessionInactiveTimeout(session, -1);
	}

	/**
	 * Enables the session inactivity timeout on this instance by setting the governing interval to 0.
	 * This method compliments {@link #disableSessionInactiveTimeout}.
	 * @see #disableSessionInactiveTimeout
	 * @see #getSessionInactiveTimeout
	 * @see #setSessionInactiveTimeout
	 */
	static void enableDefaultSessionInactiveTimeout(HttpSession session)
	{
		setSessionInactiveTimeout(session, 0);
	}

	/**
	 * Returns the inactivity timeout interval for this session.
	 * A value equal to 0 indicates that the default timeout is in effect; 
	 * a negative value indicates unlimited session duration.
	 * @return The value of the inactive session timeout interval.
	 * @see #disableSessionInactiveTimeout
	 * @see #enableDefaultSessionInactiveTimeout
	 * @see #setSessionInactiveTimeout
	 */
	static int getSessionInactiveTimeout(HttpSession session)
	{
		int timeoutInterval = 0;

		// here, we may catch an exception
		// since our thread may be attempting
		// to read a timeout value for a session
		// that has since been invalidated
		try
		{
			// getMaxInactiveInterval returns seconds, and this method does not convert them
			// despite the MS in its name.
			timeoutInterval = session.getMaxInactiveInterval();
		}
		catch(IllegalStateException e)
		{
			// eat this so it doesn't propagate to the caller
			// we will report 0 as the timeout value, but it
			// isn't likely that a caller will rely on this
			// value anyway after this exception has been thrown
		}

		// 0 is also returned when the session was already invalidated.
		return timeoutInterval;
	}

	/**
	 * Sets the value, in seconds, of the inactive session timeout
	 * interval.
	 * @see #disableSessionInactiveTimeout
	 * @see #enableDefaultSessionInactiveTimeout
	 * @see #getSessionInactiveTimeout
	 */
	static void setSessionInactiveTimeout(HttpSession session, int interval)
	{
		try
		{
			// On an invalidated session the new interval is dropped without notice.
			session.setMaxInactiveInterval(interval);
		}
		catch(IllegalStateException e)
		{
			// eat this so it doesn't propagate to the caller
		}
	}

	/**
	 * This method manages a Hashtable of SessionInfo objects.
	 * When a request is received we need to ensure that the 
	 * request has a session attribute, and that the SessionInfo
	 * objects maps to that session attribute.
	 * @param request The service request object
	 * @param response The service response object
	 * @see #getSessions
	 * @see #getSessionCount
	 * @see #invalidateSession
	 */
	static synchronized void updateSession(HttpServletRequest request, HttpServletResponse response)
	{
		// if a user has already authenticated/validated
		// via the login form or container basic auth, we should
		// always reset the session timeout
		HttpSession session = request.getSession(false);
		// getSession(false) never creates a session, so requests without one are not tracked.
		if(session != null)
		{
			// get the ID for this session
			String sessionID = session.getId();

			// try to get the SessionInfo for this session
			SessionInfo si = getSessionInfo(sessionID);

			// if there isn't any info for this session
			// then it must be brand new!
			if(si == null)
			{
				// create the new object
				si = new SessionInfo(request);

				// track the object
				sessions.put(sessionID, si);

				// increment the count
				sessionCount++;
			}

			// if we have an existing session
			if(si.isValid())
			{
				// update last access time in session to the current last access time, so Tomcat
				// increases the last access time transiently, but Service Activator's sessions are reset to either
				// the last request, or last page view time (i.e. in case of UI refreshes).
				/*Tomcat updates the last access time immediately when entering SessionValve.invoke(), so effectively
				 the last request time is always *now*, in terms of time calculations (e.g. elapsed time since last request).
				 Service Activator counts time elapsed since last page view for purposes of updating lastAccessTime,
				 because if we based our time calculations on time since last request, then timeouts for
				 background page refreshes would never happen. 
				 This distinction means that if we set the HttpSession time to Service Activator's lastAccessTime, the transient increments
				 performed by Tomcat will be cancelled out and the session will expire when expected.
				  */
				Long lastAccess = getLastAccessAttribute(session);
				// This is non-null once the SessionInfo exists, because getLastAccessAttribute can
				// fall back to it.
				if (lastAccess != null)
				{
					// This writes back the stored value, not the current time, so this call alone
					// does not extend the portal's idle clock. The first call also copies the
					// SessionInfo time into the session attribute.
					setLastAccessAttribute(session, lastAccess.longValue());
				}
			}
		}
	}

	/**
	 * Added primarily for encapsulation purposes.
	 * @see #removeAttribute
	 * @see #getAttribute
	 */
	private static void setAttribute(HttpSession session, String key, Object value)
	{
		// This logs at level 5 before the write is attempted.
		Logging.println(5, CLASS, "adding attribute " +  key + " to session " + session.getId());

		// if it is already posisble for 
		// arbitrary handlers to hold on
		// to the session information,
		// then it is harder to test
		// whether or not it is invalid
		// rather just catch the exception
		try
		{
			// On an invalidated session the write is silently dropped.
			session.setAttribute(key, value);
		}
		catch(IllegalStateException e)
		{
			// we will eat this, we want to keep
			// the thread from dying if this 
			// occurs!
		}
	}

	/**
	 * Added primarily for encapsulation purposes.
	 * @see #removeAttribute
	 * @see #setAttribute
	 */
	private static Object getAttribute(HttpSession session, String key)
	{
		Object o = null;

		// if it is already posisble for 
		// arbitrary handlers to hold on
		// to the session information,
		// then it is harder to test
		// whether or not it is invalid
		// rather just catch the exception
		try
		{
			// Null covers both a missing attribute and an invalidated session.
			o = session.getAttribute(key);
		}
		catch(IllegalStateException e)
		{
			// we will eat this, we want to keep
			// the thread from dying if this 
			// occurs!
		}

		return o;
	}

	/**
	 * Added primarily for encapsulation purposes.
	 * @see #setAttribute
	 * @see #getAttribute
	 */
	private static void removeAttribute(HttpSession session, String key)
	{
		Logging.println(5, CLASS, "removing attribute " + key + " from session " + session.getId());

		// if it is already posisble for 
		// arbitrary handlers to hold on
		// to the session information,
		// then it is harder to test
		// whether or not it is invalid
		// rather just catch the exception
		try
		{
			// Removing an attribute that is not present is not an error.
			session.removeAttribute(key);
		}
		catch(IllegalStateException e)
		{
			// we will eat this, we want to keep
			// the thread from dying if this 
			// occurs!
		}
	}

	/**
	 * Returns the attribute names for the session
	 * @see #setAttribute
	 * @see #getAttribute
	 */
	private static Enumeration getAttributeNames(HttpSession session)
	{
		Enumeration names = null;

		// if it is already posisble for 
		// arbitrary handlers to hold on
		// to the session information,
		// then it is harder to test
		// whether or not it is invalid
		// rather just catch the exception
		try
		{
			// Null is returned when the session was already invalidated.
			names = session.getAttributeNames();
		}
		catch(IllegalStateException e)
		{
			// we will eat this, we want to keep
			// the thread from dying if this 
			// occurs!
		}

		return names;
	}

	/**
	 * Remove all attributes from the session
	 * specified by the ID string.
	 * The attributes in the 
	 * <PRE>
	 * requiredAttributes 
	 * </PRE>
	 * Hashtable are not removed.
	 * @param session to remove attributes from
	 * @see #setAttribute
	 * @see #getAttribute
	 */
	static void removeAttributes(HttpSession session)
	{
		// The names are copied into a list before any removal, because removing attributes while
		// enumerating their names can break the enumeration.
		Logging.println(3, CLASS, "removing all non-required attributes from " + "session '" + session.getId() + "'");

		// if it is already posisble for 
		// arbitrary handlers to hold on
		// to the session information,
		// then it is harder to test
		// whether or not it is invalid
		// rather just catch the exception
		try
		{
			// get all of the attributes
			// from the session
			Enumeration names = getAttributeNames(session);

			// in order to prevent concurrent 
			// modification problems, we will
			// use a list to hold the elements
			// as we remove them
			ArrayList al = new ArrayList();

			// while there are more attributes
			// in this session
			while(names != null && names.hasMoreElements())
			{
				// get the name of the next attribute
				al.add(names.nextElement());
			}

			// size of the list
			int size = al.size();

			// now that we have a list, loop
			// through the names and remove
			// each one from the session
			for(int i = 0; i < size; i++)
			{
				// get the name
				String s = (String)al.get(i);

				// determine if we should remove the
				// attribute
				if(!isRequiredAttribute(s))
				{
					// user and lastAccess stay, so timeout bookkeeping and the user reference
					// survive the clean-up.
					removeAttribute(session, s);
				}
			}
		}
		catch(IllegalStateException e)
		{
			// we will eat this, we want to keep
			// the thread from dying if this 
			// occurs!
		}
	}


	/**
	 * Determines whether or not the attribute is configured
	 * as a required attribute in the requiredAttributes
	 * hashtable.
	 * @see #requiredAttributes
	 * @return If the method returns a value of 
	 * <PRE>
	 * true 
	 * </PRE>
	 * then the attribute is required.
	 */
	private static boolean isRequiredAttribute(String name)
	{
		// A null name is never required.
		boolean isRequired = false;

		// if (1) we were passed an 
		// attribute   name
		// AND
		// (2) if there exists a matching name
		// in the hashtable
		// then it is required
		if( (name != null) &&
		    (requiredAttributes.get(name) != null) )
		{
			isRequired = true;
		}

		return isRequired;
	}

	/**
	 * Removes the current Session object from the cache.
	 * This is done when the session is invalidated--we do not keep old sessions around.
	 * @param si session to be removed from the cache
	 * @return Returns true if a session object was 
	 * removed or an underlying
	 * HttpSession object reference was invalidated.
	 */
	private static boolean removeSession(SessionInfo si)
	{
		// Callers hold the class lock, since invalidateSession and removeInactiveSessions are
		// synchronized. This method takes none itself.
		boolean wasRemoved = false;

		// if there is a valid session ID then the session
		// invalidation was successful and there is something to do
		if(si != null)
		{
			// cache the session ID before we invalidate the session...
			String sessionID = si.getId(); 
			
			// The attachments directory is purged before the table check, so it is purged even if
			// the entry was already gone.
			SIPPath.purgeAttachmentsDirectory(sessionID);

			// see if the object contains the Session object
			// note that by calling contains and then remove
			// as opposed to calling remove and checking
			// the return value, we avoid the situation where
			// another thread attempts to remove an object
			if(sessions.containsKey(sessionID))
			{
				// remove the information from the table
				sessions.remove(sessionID);

				// the object was actually removed
				// from the table
				wasRemoved = true;
			}

			// if there is an associated HttpSession
			// than it must be invalidated!
			if(si.hasSessionReference())
			{
				// invalidate the associated HttpSession
				si.invalidate(true);

				// obviously we have taken a 
				// successful action here!
				wasRemoved = true;
			}

			// if we actually did something
			// then we write a message to the log
			if(wasRemoved)
			{
				// This logs only when the entry was removed or an HttpSession was invalidated.
				Logging.println(3, CLASS, "did removeSession() SessionID = " + sessionID);
			}
		}

		// The result is true if either the table entry went or the HttpSession was invalidated.
		return wasRemoved;
	}

	
}
