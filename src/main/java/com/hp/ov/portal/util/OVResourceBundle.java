package com.hp.ov.portal.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * OVResourceBundle wraps a ResourceBundle loaded from the "ResourceBundles"
 * package.  Session based bundles are cached in the session.  When usage
 * tracking is on, it records which keys were looked up and which default
 * messages had no entry in the bundle.
 *
 */
public class OVResourceBundle {

	/**
	 * Every lookup failure in this class is logged and swallowed, so a missing bundle or key shows
	 * up only as a null or default value.
	 */
	private final static String OVRESOURCEBUNDLE	= "OVResourceBundle";
	private final static String USAGE_SUFFIX		= "USAGE";
	private final static String NEWPROPS_SUFFIX		= "NEW";
	private final static String dirname 			= "ResourceBundles";
	/**
	 * Maps a locale string to the set of bundle names already reported missing for it, so each
	 * locale/name pair is logged once per JVM. It is shared by all threads and only touched while
	 * holding its own lock.
	 */
	private static final Map complaintLocales		= new HashMap();

	private static boolean debug = false;
	private static boolean usage = false;
	private ResourceBundle properties = null;
	private Properties usageMap;
	private Properties newProps;
	
	private String name;
	private Locale locale;
	private boolean conditional;

	/**
	 * This constructor is package private; use one of the getBundle methods.
	 *
	 * @param name		The name of the bundle inside the "ResourceBundles" package.
	 * @param locale	Sets the appropriate locale for this bundle.
	 * @param conditional		The conditional flag reported by isConditional().
	 */
	OVResourceBundle(String name, Locale locale, boolean conditional) {
		this.name = name;
		this.newProps = null;
		this.usageMap = null;
		this.locale = locale;
		this.conditional = conditional;

		try {
			Logging.println(5, name, "searching for locale bundle: " + name + "," + locale);
			// getBundle falls back to a parent or default locale when no exact match exists, so
			// the loaded locale can differ from the one asked for. If nothing loads at all,
			// properties stays null and getString returns only defaults.
			properties = ResourceBundle.getBundle("ResourceBundles." + name, locale);

			if (!properties.getLocale().equals(locale)) {
				Logging.println(3, OVRESOURCEBUNDLE, "Could not find resource bundle matching requested locale " + locale.toString() + " using bundle for locale " + properties.getLocale().toString());
			}

			// Whether usage is on is checked only here, at construction. Changing it later does
			// not add or drop a usage map on bundles that already exist.
			if (usage) {
				if (usageMap == null) {
					usageMap = createUsageMap(properties, name, locale);
				}
			}

		} catch (MissingResourceException mre) {
			// do not complain for en_blah
			if (!locale.getLanguage().equals("en")) {

				// synchronized because multiple threads could be adding items to the
				// complaintLocales map, so we'll lock to avoid contention.
				// We're synchronizing on the Map.
				synchronized (complaintLocales) {
	
					// Repeated misses are silent. For example, a second missing "Common" for fr_FR
					// is not logged, but "Common" for de_DE still is. English locales are never
					// logged.
					String localeString = locale.toString();
		
					// If we haven't seen this locale yet...
					if (!complaintLocales.containsKey(localeString)) {// create a list of known "requested but missing" "name" (not lang_country)
						complaintLocales.put(localeString, new HashSet());
					}

					HashSet complaintNames = (HashSet) complaintLocales.get(localeString);

					if (!complaintNames.contains(name)) {
						complaintNames.add(name);
						Logging.println(2, OVRESOURCEBUNDLE, mre.toString());
					}
				}

			}
		}
	}

	public static OVResourceBundle getBundle(HttpSession session, Locale locale, String bName, boolean conditional) {
		// The per-session cache is keyed by bundle name only. The conditional flag of the first
		// call for a name sticks; later calls get the cached instance whatever flag they pass.
		HashMap bundles = (HashMap) session.getAttribute("ResourceBundles");
		Locale bundlesLoc = (Locale) session.getAttribute("ResourceBundlesLocale");
		OVResourceBundle bundle = null;

		// A locale change empties the whole cache, so every bundle is rebuilt for the new locale.
		if (bundlesLoc != null && !locale.equals(bundlesLoc)) {

			// the hash map must be cleared when the locale changes.
			if (bundles != null) {
				bundles.clear();
			}
			bundles = null;

		}

		if (bundles == null) {
			bundles = new HashMap();
			session.setAttribute("ResourceBundles", bundles);
			// The locale is recorded only when a new map is created. A map dropped by setUsage is
			// therefore rebuilt under the locale of the next request.
			session.setAttribute("ResourceBundlesLocale", locale);
		}

		bundle = (OVResourceBundle) bundles.get(bName);

		if (bundle == null) {
			bundle = new OVResourceBundle(bName, locale, conditional);
			bundles.put(bName, bundle);
		}

		return bundle;
	}

	public static OVResourceBundle getBundle(HttpServletRequest request, String bName, boolean conditional) {
		HttpSession session = request.getSession();

		return OVResourceBundle.getBundle(session, request.getLocale(), bName, conditional);
	}

	public static OVResourceBundle getBundle(String bName) {
		// This path is never cached and always uses the JVM default locale. When a session is
		// bound to the current thread it throws, but only after the bundle has already been
		// constructed.
		Locale curLocale = Locale.getDefault();

		OVResourceBundle bundle = new OVResourceBundle(bName, curLocale, false);

		if (ThreadToSessionMap.getSession() != null) {
			throw new Error("You must use the HttpServletRequest() based method");
		}

		return bundle;
	}

	public boolean isConditional() {
		return conditional;
	}

	public String getString(String key) {
		// The text serves as both key and default. For example, "Save file" looks up key
		// "Save+file" and falls back to "Save file". The one-argument encode uses the platform
		// default charset.
		return getString(URLEncoder.encode(key), key);
	}

	/**
	 * Looks up a localized string.  Lookup failures are logged and swallowed.
	 *
	 * @param	key				The property located in the properties file, or an ad hoc "key" which should be its own
	 *								(probably encoded) default value.
	 * @param	defaultValue	If the key is not found and this value is not null, this value
	 *								is returned; otherwise null is returned.
	 *
	 * @return	value			The value for this key, or perhaps the defaultValue, or perhaps null.
	 */
	public String getString(String key, String defaultValue) {

		String value = null;

		if (properties != null) {

			Logging.println(5, OVRESOURCEBUNDLE, "searching for localized string: '" + key + "'");

			try {
				String v = properties.getString(key);

				// With debug on, non-empty values are tagged with the bundle name and locale, for
				// example "Save [Common/English]".
				if (debug && v.length() > 0) {

					value = v + " [" + name + "/" + (properties.getLocale().getDisplayName()) + "]";

				} else {
					value = v;
				}

				// value is assigned before this line. When usage is off, usageMap is null and the
				// NullPointerException below keeps the value that was found.
				usageMap.put(key, new Boolean(true));
			} catch (MissingResourceException mre) {
				Logging.println(3, OVRESOURCEBUNDLE, mre.toString());
			} catch (NullPointerException npe) {

				// usageMap is null while usage tracking is off.
				Logging.println(3, OVRESOURCEBUNDLE, npe.toString());
			}
		}

		// A null default gives a null result on a miss. Only non-null defaults are recorded as new
		// messages.
		if ((value == null) && (defaultValue != null)) {
			addMessageToPropertiesFile(defaultValue);

			// if we have a value and are in debug mode then
			// add an indication that we are using the default value
			if (debug && defaultValue.length() > 0) {
				value = defaultValue + " [" + name + "/" + NEWPROPS_SUFFIX + "]";
			} else {
				value = defaultValue;
			}
		}

		return value;
	}

    /**
     * Return the enumeration of keys for this resource bundle.
     *
     * @return an enumeration of keys of this resource bundle.
     */

    public Enumeration getKeys() 
    {
        // Returns null when no bundle loaded, or after refresh has run with usage on.
        if (properties != null) 
	{
	    return properties.getKeys();
        }
	else
	{
	    return null;
	}
    }

	/**
	 * Walks the whole subtree depth-first and replaces the nodeName attribute on every element
	 * with its localized text. Absent or empty attributes are left alone.
	 */
	public void substituteAttributes(Node parent, String nodeName) {
		if (parent.hasAttributes() && (parent instanceof Element)) {
			Element node = (Element) parent;
			String value = node.getAttribute(nodeName);

			if (value != null && value.length() > 0) {
				node.setAttribute(nodeName, getString(value));
			}
		}

		if(parent.hasChildNodes()) {
			NodeList children = parent.getChildNodes();
			int childCount = children.getLength();
			Node child = null;

			for(int i = 0;i < childCount;i++) {
				child = children.item(i);
				substituteAttributes(child, nodeName);
			}
		}
	}

	/**
	 * Static: applies to every bundle in the JVM at its next lookup.
	 */
	public static void setDebug(boolean debug) {
		OVResourceBundle.debug = debug;
	}

	/**
	 * Only the cache of the session bound to the current thread is dropped, so its bundles are
	 * rebuilt with or without usage maps. Other sessions keep their cached bundles.
	 */
	public static void setUsage(boolean usage) {
		if ((OVResourceBundle.usage != usage) && (ThreadToSessionMap.getSession() != null)) {
			ThreadToSessionMap.getSession().setAttribute("ResourceBundles", null);
		}

		OVResourceBundle.usage = usage;
	}

	private static File buildResourceBundlePath(String name, Locale locale, String suffix) {
		File rc = null;

		if (SIPPath.isInitialized()) {
			File dir = SIPPath.getFile("SIP_LOG_DIR", "../webapps/ovportal/WEB-INF/classes/" + dirname);
			// Only the language is used. For example, "Common", fr_CA and USAGE give
			// "Common_fr.USAGE", so fr_FR and fr_CA share one file. Returns null while SIPPath is
			// not initialized.
			String fname = name + "_" + locale.getLanguage() + "." + suffix;

			rc = new File(dir.getAbsolutePath() + "/" + fname);
		}

		return rc;

	} // END buildResourceBundlePath

	/**
	 * Entries that the bundle now defines are dropped from the loaded file. A missing file or a
	 * load error yields an empty or partly loaded set.
	 */
	private static Properties createNewProps(ResourceBundle bundle, String name, Locale locale) {
		File file = buildResourceBundlePath(name, locale, NEWPROPS_SUFFIX);
		Properties propsToReturn = null;

		if ((file != null) && file.exists()) {
			try {

				//
				// load the existing new-messages file and remove any entry that exists in the resource bundle
				propsToReturn = new Properties();
				// dumpMap writes "key:value" lines. Properties.load accepts ':' as a separator, so
				// files written there read back here.
				propsToReturn.load(new FileInputStream(file));

				Enumeration e = bundle.getKeys();

				while (e.hasMoreElements()) {
					Object key = e.nextElement();

					if (propsToReturn.containsKey(key)) {
						propsToReturn.remove(key);
					}

				}
			} catch (Exception ex) {/* swallow */
			}
		}

		if (propsToReturn == null) {
			propsToReturn = new Properties();
		}

		return propsToReturn;

	} // END createNewProps

	/**
	 * Values loaded from the file are the strings "true" and "false", while keys added below are
	 * Booleans. Both print the same through toString when dumped.
	 */
	private static Properties createUsageMap(ResourceBundle bundle, String name, Locale locale) {
		File file = buildResourceBundlePath(name, locale, USAGE_SUFFIX);
		Properties propsToReturn = null;

		if ((file != null) && (file.exists())) {
			try {

				//
				// load the existing usage file and remove any entry that no longer exists in the resource bundle
				propsToReturn = new Properties();
				propsToReturn.load(new FileInputStream(file));

				Enumeration e = propsToReturn.keys();

				while (e.hasMoreElements()) {
					String key = (String) e.nextElement();

					try {
						bundle.getObject(key);
					} catch (MissingResourceException mre) {
						propsToReturn.remove(key);
					}
				}
			} catch (Exception ex) {/* swallow */
			}
		}

		if (propsToReturn == null) {
			propsToReturn = new Properties();
		}

		//
		// add any entry that was not in the usage file
		Enumeration e = bundle.getKeys();

		while (e.hasMoreElements()) {
			Object key = e.nextElement();

			if (!propsToReturn.containsKey(key)) {
				// A key seen for the first time starts as unused.
				propsToReturn.put(key, new Boolean(false));
			}
		}

		return propsToReturn;

	} // END createUsageMap

	/**
	 * Only collects messages in memory; refresh writes them out. The key is the URL-encoded
	 * message and the first message stored under a key wins.
	 */
	private void addMessageToPropertiesFile(String defaultMsg) {
		if (usage) {
			String key = URLEncoder.encode(defaultMsg);

			if (newProps == null) {
				newProps = createNewProps(properties, name, locale);
			}

			// Ok, so let's add the defaultMsg to the properties object created on behalf
			// of the ResourceBundle's NEW file...
			if (!newProps.containsKey(key)) {
				newProps.put(key, defaultMsg);
			}
		}
	}

	private void dumpMap(Map m, String nameExt) {
		// An empty map writes nothing, so an existing file on disk is left as it was.
		if (!m.isEmpty()) {
			try {
				Iterator i = m.keySet().iterator();
				File file = buildResourceBundlePath(name, locale, nameExt);
				FileWriter fout = new FileWriter(file);

				while (i.hasNext()) {
					String key = (String) i.next();
					String value = m.get(key).toString();

					fout.write(key + ":" + value + "\n");
				}

				fout.flush();
				fout.close();
			} catch (IOException e) {/* swallow */
			}
		}
	}

	/**
	 * Does nothing unless usage is on. After it runs, properties is null: getString returns only
	 * defaults and getKeys returns null.
	 */
	public void refresh() {

		// dump out the collected usage data and drop the local values
		Logging.println(3, OVRESOURCEBUNDLE, "Cleaning up");

		if (usage) {
			if (newProps != null) {
				dumpMap(newProps, NEWPROPS_SUFFIX);
			}

			if (usageMap != null) {
				dumpMap(usageMap, USAGE_SUFFIX);
			}

			newProps = null;
			usageMap = null;
			properties = null;
		}

	} // END refresh

	/**
	 * Flushes the collected usage data when the bundle is garbage-collected.
	 */
	public final void finalize() {
		refresh();
	}

}
