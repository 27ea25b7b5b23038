package com.hp.ov.portal.security;

import com.hp.ov.portal.util.Logging;
import com.hp.ov.portal.util.MemoryUsage;

/**
 * This thread periodically takes stock of a portal's sessions. Basically it removes an timed out sessions from
 * {@link SessionManager#sessions}. It is run by the {@link SessionManager}.
 *
 */
public final class SessionReaper extends Thread
{
	/**
	 * Class name.
	 */
	private static final String REAPER = "SessionReaper";

	/**
	 * The pause between session reaping sessions, 10 minutes is the default.
	 */
	private long snooze = 600000;

	/**
	 * Constructor arg is the length of interval between reaping sessions, in seconds
	 */
	public SessionReaper(long snoozeSeconds)
	{
		// The argument is in seconds; for example, 300 becomes 300000 ms. Zero or negative keeps
		// 600000.
		if(snoozeSeconds > 0)
		{
			// use the config value
			snooze = snoozeSeconds*1000;
		}
	}

	/**
	 * For each cycle, loop through sessions and attempt to mark them for deletion when 
	 * they have been idle long enough.
	 */
	public void run()
	{
		Logging.println(3, REAPER, " run() called");

		// The loop never exits. An interrupt only cuts the current sleep short, and then a cleanup
		// cycle runs.
		while(true)
		{
			// sleep for the snooze interval
			try
			{
				Logging.println(3, REAPER, "napping for " + snooze/1000 + " seconds");
				sleep(snooze);
			}
			catch (InterruptedException e)
			{
				Logging.println(3, REAPER, "SNOOZE interrupted");
			}

			// write memory usage BEFORE we do cleanup
			MemoryUsage mem = new MemoryUsage(REAPER, "before cleanup");
			mem.logUsage(3);
			mem = null;

			//  here we are invalidating timed out sessions
			boolean didRemove = false;
			Logging.println(3, REAPER, "invalidating timed out sessions");
			// Invalidation runs before removal, so a session past both thresholds is invalidated
			// and removed in the same cycle.
			didRemove = SessionManager.invalidateTimedOutSessions();
			// if we removed any sessions
			// then we should call GC here
			if(didRemove)
			{
				// request *immediate* GC!
				Logging.println(3, REAPER, "invoking System.gc()");
				// GC is requested only after invalidations, not after removals.
				System.gc();
			}

			// remove all inactive sessions
			Logging.println(3, REAPER, "removing inactive sessions");
			// The result is not used, and no GC follows removal.
			didRemove = SessionManager.removeInactiveSessions();
			// we can't really do anything here because
			// the sessions after this method returns
			// are still available for reference, so
			// calling gc() here may not remove the ones
			// that were removed and sometimes calling
			// it may have a negative effect on the
			// reported size of the remaining sessions

			// write memory usage AFTER we do cleanup
			mem = new MemoryUsage(REAPER, "after cleanup");
			mem.logUsage(3);
			mem = null;
		}
	}
}
