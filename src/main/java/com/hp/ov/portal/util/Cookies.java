package com.hp.ov.portal.util;

import java.net.HttpURLConnection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class Cookies {
	private static final String LOG_NAME = "Cookies";
	
	private String cookieStr = null;
	private Set cookieSet = null;
	
	public Cookies(HttpURLConnection httpConn) {
		// Header index 0 is the status line, whose key is null, so the loop starts at 1 and stops
		// at the first null key.
		cookieSet = new HashSet();
		
		// Loop through the all the fields sent back by the server
		for (int i=1; (httpConn.getHeaderFieldKey(i))!=null; i++) {
			
			Logging.println(5, LOG_NAME, "HeaderFieldKey: " + httpConn.getHeaderFieldKey(i));
			
			// Look for Set-Cookie and Set-Cookie2 headers
			if ((httpConn.getHeaderFieldKey(i).equalsIgnoreCase("Set-Cookie")) || (httpConn.getHeaderFieldKey(i).equalsIgnoreCase("Set-Cookie2"))) {
				String cookie = httpConn.getHeaderField(i);
				Logging.println(5, LOG_NAME, "Processing cookie: " + cookie);
				// Only the name=value pair before the first semicolon is kept; attributes such as
				// path or expiry are dropped.
				int semicolon = cookie.indexOf(";");
				if (semicolon != -1)
					cookie = cookie.substring(0, semicolon);
				// The set drops exact duplicates, but two values for the same name are both kept,
				// in no fixed order.
				cookieSet.add(cookie);
			}
		}
		
		if (!cookieSet.isEmpty()) {
			StringBuffer b = new StringBuffer();
			for (Iterator iterator = cookieSet.iterator(); iterator.hasNext();) {
				if (b.length() != 0)
					b.append("; ");
				b.append(iterator.next());
			}
			// The joined string always ends with a semicolon, e.g. "a=1; b=2;".
			b.append(";");
			cookieStr = b.toString();
		}
	}
	
	/**
	 * Null when the response set no cookies.
	 */
	public String getCookieStr() {
		return cookieStr;
	}
	
	/**
	 * Search the collected cookies for the specified cookie name.
	 * @param name cookie name to search for 
	 * @return the cookie as "name=value" or null if not found.
	 */
	public String getCookieStr(String name) {
		String found = null;
		if (!cookieSet.isEmpty()) {
			for (Iterator iterator = cookieSet.iterator(); iterator.hasNext();) {
				String cookie = (String)iterator.next();
				// Matching on the name plus "=" keeps name "id" from matching "idx=5".
				if (cookie.startsWith(name + "=")) {
					found = cookie;
					break;
				}
			}
		}
		
		return found;
	}
}
