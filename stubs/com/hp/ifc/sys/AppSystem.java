/*
 * Stand-in for the maker's platform library, which no package registry serves.
 * The portal tells it, before each request, that it runs as the web console; there is no
 * platform here to tell, so the call does nothing.
 */
package com.hp.ifc.sys;

public class AppSystem {
	public static void runAsWebconsole() {
	}
}
