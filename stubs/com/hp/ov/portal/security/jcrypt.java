/*
 * Stand-in for the crypt(3) helper the portal was shipped with: hands on to commons-codec's
 * UnixCrypt (traditional DES crypt), whose arguments come in the other order.
 */
package com.hp.ov.portal.security;

import org.apache.commons.codec.digest.UnixCrypt;

public class jcrypt {
	public static String crypt(String salt, String password) {
		return UnixCrypt.crypt(password, salt);
	}
}
