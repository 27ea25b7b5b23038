package com.hp.ov.portal.util;

import java.io.UnsupportedEncodingException;

import javax.servlet.ServletRequest;

/**
 * Undoes form and escape() encoding on a single string.
 */
public class OVURLDecoder
 {

  /**
   * Decode a String which has been encoded by a form or by the
   * javascript escape function.
   *<p>
   * The formatting which caused a string to be encoded needs to be undone.
   *<ul>
   *<li>plus (+)characters were applied for spaces,</li>
   *<li>percent (%) characters were used to encode special characters.</li>
   *</ul>
   *@param source	Raw String before decoding has been applied.
   *@param encoding	Encoding used to turn the decoded characters back into bytes.
   *@return Fully decoded String.
   *@exception	IllegalArgumentException	If a '%' character is not followed
   *						by a valid 2-digit hex number.
   */
   public static String decode ( String source, String encoding )
    {
    // Each "%XX" becomes the one char with that code (0–255), and '+' becomes a space. For
    // example, "a+b%2Cc" gives "a b,c".
    StringBuffer sb = new StringBuffer();

    for (int i=0; i<source.length(); i++)
    {
      char c = source.charAt(i);
      switch (c) {
        case '+':
          sb.append(' ');
          break;
        case '%':
          try {
            // A '%' in the last two positions, like one before no hex number, throws
            // IllegalArgumentException. The added 2 plus the loop step skip both hex digits.
            sb.append((char) Integer.parseInt(source.substring(i+1,i+3), 16));
            i += 2;
            }
	  catch (NumberFormatException | IndexOutOfBoundsException e)
	    {
	    throw new IllegalArgumentException();
	    }
          break;
        default:
          sb.append(c);
          break;
        }
      }

      // Each char in the range 0–255 stands for one byte. For example, "%C3%A9" gives U+00C3
      // U+00A9. With encoding ISO-8859-1 these become bytes C3 A9, which read back as "é" only
      // when the platform default is UTF-8. An unknown encoding leaves the text unrecoded.
      String result = sb.toString();
      // some manual coercion required to handle multi-byte characters;
      // otherwise, accented characters arrive as non-printable unicode.
      try
       {
       // turn the decoded characters into bytes of the given encoding
       byte [] bytes = result.getBytes( encoding );
       // and read them back with the platform default encoding
       result = new String( bytes );
       }
      catch ( java.io.UnsupportedEncodingException uee )
       {
       // swallow
       }
      return result;
    } // END decode()

    //
    // Reads the string's bytes in fromEncoding back as characters in toEncoding
    public static String unencodeAndReencode( String unencodedString,
                                                String fromEncoding,
                                                String toEncoding )
                                        throws java.io.UnsupportedEncodingException
    {
      // For example, "Ã©" read from ISO-8859-1 into UTF-8 gives "é".
      byte[] unencodedBytes = unencodedString.getBytes( fromEncoding );
      return new String( unencodedBytes, toEncoding );
    } // END unencodeAndReencode

    public static String getUTF8Parameter( ServletRequest request,
                                                String parameterString )
    {
      // Returns null when the parameter is absent. "8859_1" is the Java alias for ISO-8859-1.
      String rc = request.getParameter( parameterString );
      if ( rc != null )
       {
       try
        {
        unencodeAndReencode( rc, "8859_1", "UTF-8" );
        }
       catch ( UnsupportedEncodingException uee )
        {
        Logging.println( 1, "OVURLDecoder", "Bad encoding encountered" );
        }
       }
      return rc;
    } // END getUTF8Parameter

} // class OVURLDecoder
