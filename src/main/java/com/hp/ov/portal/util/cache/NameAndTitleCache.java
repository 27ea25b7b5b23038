package com.hp.ov.portal.util.cache;

import com.hp.ov.portal.util.Logging;
import com.hp.ov.portal.util.NameAndTitle;
import com.hp.ov.portal.util.exception.InitializationException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds NameAndTitle entries indexed both by name and by title. Each key maps to a list, because
 * several entries may share a name or a title.
 */
public abstract class NameAndTitleCache extends TimerTask {
	public HashMap nameKeyed = new HashMap(); // Name keyed hashmap
	public HashMap titleKeyed = new HashMap(); // Title keyed hashmap
	private Timer timer = null;
	String cacheName;

	public static final String LOG_NAME = "NameAndTitleCache:";

	long refreshRate;

	/**
	 * Lookups throw InitializationException until a subclass calls initializationComplete().
	 */
	boolean initialized = false;

	/**
	 * Constructor.
	 * 
	 * @param refreshRate
	 *            The rate, in milliseconds, at which the cache should be
	 *            refreshed.
	 * @param cacheName
	 *            The system name of this cache, used in logging.
	 */
	public NameAndTitleCache(long refreshRate, String cacheName) {
		this.cacheName = cacheName;
		this.refreshRate = refreshRate;
	}

	/**
	 * Start this cache, creating the timer if needed and scheduling the
	 * periodic refresh.
	 */
	public synchronized void go() {
		if (timer == null)
			timer = new Timer();
		// First refresh runs at once, then with a fixed delay of refreshRate milliseconds between
		// runs.
		timer.schedule(this, 0, refreshRate);
	}

	/**
	 * Mark this cache to indicate that initialization is completed fully.
	 */
	public synchronized void initializationComplete() {
		initialized = true;
	}

	/**
	 * Report whether this cache has completed its initial refresh
	 * 
	 * @return Whether the initial refresh as been completed.
	 */
	public boolean isInitialized() {
		return initialized;
	}

	/**
	 * This method should be overridden by inheriting classes to fill up the
	 * cache. It will be called periodically by the timer started in go().
	 */
	public abstract void run();

	public void log(int level, String message) {
		Logging.println(level, LOG_NAME + cacheName, message);
	}

	/**
	 * Add a value to this cache
	 */
	public synchronized void addValue(NameAndTitle nameAndTitle) {
		// Every entry goes into both maps, so the two indexes always hold the same entries.
		ArrayList arrayList;
		String name = nameAndTitle.getName();
		String title = nameAndTitle.getTitle();

		// Add to map based upon name as key
		if (nameKeyed.containsKey(name)) {
			arrayList = (ArrayList) nameKeyed.get(name);
			arrayList.add(nameAndTitle);
		} else {
			arrayList = new ArrayList();
			arrayList.add(nameAndTitle);
			nameKeyed.put(name, arrayList);
		}

		// Add to map based upon title as key
		if (titleKeyed.containsKey(title)) {
			arrayList = (ArrayList) titleKeyed.get(title);
			arrayList.add(nameAndTitle);
		} else {
			arrayList = new ArrayList();
			arrayList.add(nameAndTitle);
			titleKeyed.put(title, arrayList);
		}

		log(5, "Added tuple (" + name + "," + title + ")");
	}

	/**
	 * Retrieve the title associated with an element's name
	 * 
	 * @return The title of the first element with the given name, null if there
	 *         is no such element.
	 */
	public synchronized String getFirstTitleByName(String name)
		throws InitializationException {
		checkInitialized();
		String title = null;

		ArrayList arrayList = (ArrayList) nameKeyed.get(name);
		if (arrayList != null) {
			// Lists are created with one element and never shrink here, so the catch only guards
			// against an empty list.
			try {
				NameAndTitle nameAndTitle = (NameAndTitle) arrayList.get(0);
				if (nameAndTitle != null)
					title = nameAndTitle.getTitle();
			} catch (IndexOutOfBoundsException ignored) {
			}
		}

		return title;
	}

	/**
	 * Retrieve the titles associated with a name.
	 * 
	 * @return The list of name/title entries corresponding to the given
	 *         element name, null if there are none.
	 */
	public synchronized List getTitlesByName(String name)
		throws InitializationException {
		checkInitialized();
		// Returns the cache's own list, not a copy, so later additions show up in it.
		return (List) nameKeyed.get(name);
	}

	/**
	 * Retrieve the name associated with an element's title
	 * 
	 * @return The name of the first element with the given title, null if there
	 *         is no such element.
	 */
	public synchronized String getFirstNameByTitle(String title)
		throws InitializationException {
		checkInitialized();
		String name = null;

		ArrayList arrayList = (ArrayList) titleKeyed.get(title);
		if (arrayList != null) {
			try {
				NameAndTitle nameAndTitle = (NameAndTitle) arrayList.get(0);
				if (nameAndTitle != null)
					name = nameAndTitle.getName();
			} catch (IndexOutOfBoundsException ignored) {
			}
		}

		return name;
	}

	/**
	 * Get the list of title/name combinations corresponding to a given title.
	 * 
	 * @param title
	 *            The title for which we are trying to retrieve all known names.
	 * 
	 * @return The list of name/title entries corresponding to the given title,
	 *         null if no names correspond to the title.
	 */
	public synchronized List getNamesByTitle(String title)
		throws InitializationException {
		checkInitialized();
		return (List) titleKeyed.get(title);
	}

	/**
	 * Retrieves the name keys classified in this cache
	 * 
	 * @return The set of name keys
	 */
	public synchronized Set getNames() throws InitializationException {
		checkInitialized();
		// A live view of the map's keys, so it changes when the cache is refreshed or cleared.
		return nameKeyed.keySet();
	}

	/**
	 * Retrieves the title keys classified in this cache
	 * 
	 * @return The set of title keys
	 */
	public synchronized Set getTitles() throws InitializationException {
		checkInitialized();
		return titleKeyed.keySet();
	}

	/**
	 * Cancel the timer.
	 */
	public void stop() {
		timer.cancel();
		timer = null;
	}

	/**
	 * Reload, restarting the timer.
	 */
	public synchronized void reload() {
		timer.cancel();
		timer = new Timer();
		// Unlike go(), this uses fixed-rate scheduling, so late runs are caught up rather than
		// delayed. A TimerTask is scheduled only once, so a new task runs this cache's refresh.
		timer.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				NameAndTitleCache.this.run();
			}
		}, 0, refreshRate);
	}

	/**
	 * Clear the internal hashmaps.
	 */
	public synchronized void clear() {
		nameKeyed.clear();
		titleKeyed.clear();
	}

	/**
	 * Clean up by stopping the timer and clearing the hashmaps.
	 */
	public void finalize() {
		if (timer != null)
			stop();
		nameKeyed.clear();
		titleKeyed.clear();
	}

	private void checkInitialized() throws InitializationException {
		if (!initialized)
			throw new InitializationException("Data not yet fully loaded");
	}
}
