package com.hp.ov.portal.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class OVURLEncoder {

    private static final String UTF8 = "UTF-8";

    //
    // URL encodes with the given encoding, UTF-8 if none is given
	public static String encode(String encodedString, String toEncoding) throws UnsupportedEncodingException
    {

        // A null or empty encoding falls back to UTF-8. Spaces come out as '+'.
        if ((toEncoding == null) || (toEncoding.length() == 0)) {
            toEncoding = UTF8;
        }

        return URLEncoder.encode(encodedString, toEncoding);

    } // END encode

	/**
	 * Encode the string for use as ID, convert '%' to '-'
	 */
    public static String encodeID(String encodedString) {

		// For example, "a b/c" encodes to "a+b%2Fc" and becomes "a+b-2Fc". '+' is kept, and "/"
		// and "-2F" give the same ID.
		String result = null;

        try {
            result = encode(encodedString,UTF8);
			result = result.replace('%','-');
        } catch (UnsupportedEncodingException uee) {
            //swallow
        }

        // Null only if UTF-8 is unsupported.
        return result;

    } // END encodeID

	public static String encode_UTF8 (String str) {
		String result = null;
		try {
            result = encode(str,UTF8);
		}
        catch (UnsupportedEncodingException uee) {
            //swallow
		}
		return result;
	}

} // END OVURLEncoder
