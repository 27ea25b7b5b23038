package com.hp.ov.portal.security;

import com.hp.ov.portal.util.Logging;
import com.hp.ov.portal.util.OVURLDecoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * This class contains the HTTP session's information.
 */
public class SessionInfo
{
    private static final String INFO = "SessionInfo";

    private static final int MSPERSEC = 1000;

    private static final int DEFAULT_TIMEOUT = 1800; // in seconds!

    private String id;

    private HttpSession session;

    private String user;

    private String remoteUser;

    private String remoteHost;

    private String remoteAddress;

    private long timeoutMS; // in ms!

    private long invalidTimeoutMS; // in ms!

    private long lastAccessedTime; // in ms!

    private long creationTime; // in ms!

    private boolean invalidated = false;

    // <init>
    public SessionInfo(HttpServletRequest request) throws IllegalStateException
    {
        user = OVURLDecoder.getUTF8Parameter(request, "J_USERNAME");
        remoteUser = request.getRemoteUser();
        remoteHost = request.getRemoteHost();
        remoteAddress = request.getRemoteAddr();
        timeoutMS = DEFAULT_TIMEOUT;
        invalidTimeoutMS = DEFAULT_TIMEOUT * MSPERSEC;

        session = request.getSession(false);

        creationTime = System.currentTimeMillis();
        lastAccessedTime = creationTime; // Updated in the session object below.

        if (session != null)
        {
            try
            {
                id = session.getId();
                creationTime = session.getCreationTime();
                lastAccessedTime = session.getLastAccessedTime();
                timeoutMS = session.getMaxInactiveInterval();
            }
            catch (IllegalStateException exception)
            {
            }
        }

        if (timeoutMS > 0)
        {
            timeoutMS *= MSPERSEC;
        }
    }

    // </init>

    /**
     * @return the ID of this session
     */
    public String getId()
    {
        return id;
    }

    /**
     * @return the HttpSession object associated with this session
     */
    public HttpSession getSession()
    {
        return session;
    }

    /**
     * @return the time this session was created, as a string (in MS since 1/1/70)
     * 
     * @see #getCreationTimeMS
     */
    public String getCreationTime()
    {
        return "" + creationTime;
    }

    /**
     * @return the time this session was created (in MS since 1/1/70)
     * 
     * @see #getCreationTime
     */
    public long getCreationTimeMS()
    {
        return creationTime;
    }

    /**
     * @return the time this session was last accessed, as a string (in MS since 1/1/70)
     * 
     * @see #getLastAccessTimeMS
     */
    public String getLastAccessTime()
    {
        return "" + getLastAccessTimeMS();
    }

    /**
     * @return the time this session was last accessed (in MS since 1/1/70)
     * 
     * @see #getLastAccessTime
     */
    public long getLastAccessTimeMS()
    {
        return lastAccessedTime;
    }

    /**
     * Sets the time this session was last accessed.
     * 
     * @param lastAccessedTimeMS
     *            last accessed time in MS.
     * @return the original last accessed time.
     */
    public long setLastAccessTimeMS(long lastAccessedTimeMS)
    {
        long olastAccessedTime = lastAccessedTime;
        if (!invalidated)
        {
            lastAccessedTime = lastAccessedTimeMS;
        }

        return olastAccessedTime;
    }


    /**
     * @return the user name
     */
    public String getUser()
    {
        return user;
    }

    /**
     * @return the user as returned by the remote system
     * 
     * @see HttpServletRequest#getRemoteUser()
     */
    public String getRemoteUser()
    {
        return remoteUser;
    }

    /**
     * @return the remote host name
     * 
     * @see HttpServletRequest#getRemoteHost()
     */
    public String getRemoteHost()
    {
        return remoteHost;
    }

    /**
     * @return the remote address
     * 
     * @see HttpServletRequest#getRemoteAddr()
     */
    public String getRemoteAddress()
    {
        return remoteAddress;
    }

    /**
     * Updates the cached values for the various timeout-related attributes.
     * 
     * @param sessionTimeoutMS
     *            see {@link #getTimeoutMS}
     * @param invalidateTimeoutMS
     *            see {@link #getInvalidTimeoutMS}
     */
    public void setTimeoutsMS(long sessionTimeoutMS, long invalidateTimeoutMS)
    {
        timeoutMS = sessionTimeoutMS;
        invalidTimeoutMS = invalidateTimeoutMS;
    }

    /**
     * @return the time out value (in ms)
     * 
     * @see #invalidate
     */
    public long getTimeoutMS()
    {
        return timeoutMS;
    }

    /**
     * @return the invalidation timeout (in ms)
     * 
     * @see #invalidate
     */
    public long getInvalidTimeoutMS()
    {
        return invalidTimeoutMS;
    }

    /**
     * Invalidates this session.
     * 
     * @param invalidateSession
     *            <code>true</code> to also invalidate the HttpSession object, <code>false</code> to only remove its attributes
     * @see SessionManager#removeAttributes
     */
    public void invalidate(boolean invalidateSession) throws IllegalStateException
    {
        if (session != null)
        {
            SessionManager.removeAttributes(session);

            if (invalidateSession)
            {
                try
                {
                    Logging.println(3, INFO, "session.invalidate(" + id + ")");
                    session.invalidate();
                }
                catch (IllegalStateException ise)
                {
                    Logging.println(3, INFO, "session.invalidate(" + id + ") FAILED");
                    Logging.println(3, INFO, ise.toString());
                }

                session = null;
            }
        }

        invalidated = true;
    }

    /**
     * @return <code>false</code> if the session has been invalidated
     */
    public boolean isValid()
    {
        return !invalidated;
    }

    /**
     * @return <code>true</code> if we have a live session reference
     */
    public boolean hasSessionReference()
    {
        return session != null;
    }
}
// com.hp.ov.portal.security.SessionInfo
