package com.hp.ov.portal.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.util.Enumeration;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;

/**
 * A Reader for parsing HTML and turning it into valid XHTML.
 *
 *
 */
public class OVXHtmlReader extends Reader {
    // The BufferedReader being converted from HTML to XHTML
    private BufferedReader input;
    // The BufferedReader for the XHTML 
    private BufferedReader output;
    // Whether the XHTML is being used by a browser
    private boolean forBrowser = false;
	
    /**
     * Builds the XHTML Reader around the passed Reader, where that Reader points to HTML.
     *
     * @param reader    The Reader the pointed to HTML.
     */
    public OVXHtmlReader(Reader reader) throws IOException {
	// An existing BufferedReader is reused rather than wrapped twice.
	if (reader instanceof BufferedReader) {
	    input = (BufferedReader)reader;
	} else {
	    input = new BufferedReader(reader);
	}
    }

    /**
     * Close the stream.
     *
     * @exception IOException If an I/O error occurs.
     */ 
    public void close() throws IOException {
	// Only the converted output is closed. The input Reader stays open and belongs to the caller.
	if (output != null) {
	    output.close();
	    output = null;
	}
    } 

    /**
     * Unused.
     */
    public void flush() {
    }

    /**
     * Read characters from this reader.  In reality, this pulls in the entire 
     * XHTML and converts it, then spits out chunks of the XHTML as configured.
     *
     * @param cbuf     The buffer to store the read characters into.
     * @param off      The offset to starting storing in cbuf.
     * @param len      The most characters to read in.
     * @return         The actual number of characters read in or -1.
     */
    public int read(char[] cbuf, int off, int len) throws IOException {
	// The first read converts all remaining input at once and holds the whole XHTML in memory. The
	// result is taken from tempWriter right after the parser is constructed. forBrowser is
	// captured at this point, so it must be set before the first read.
	if (output == null) {
	    StringWriter tempWriter = new StringWriter();
	    OVXHtmlParserCallback xhtmlCallback = 
		new OVXHtmlParserCallback(tempWriter, forBrowser);

	    new OVHtmlParser(input, xhtmlCallback);	    

	    String xhtml = tempWriter.toString();
	    StringReader in = new StringReader(xhtml);
	    output = new BufferedReader(in);
	} 

	// Returns -1 once the converted text is used up.
	return output.read(cbuf, off, len);
    }
	
    /**
     * Test harness method.
     */
    public static void main(String[] args) throws IOException {
	if (args.length == 0) {
	    System.err.println("usage: OVXHtmlReader <filename>");
	    System.exit(1);	    
	} 

	String arg = args[0];
	URL file = new URL(arg);
	UrlConnector connector = new UrlConnector(file);

	
	OVXHtmlReader reader = new OVXHtmlReader(connector.getReader());
	int charsIn;
	char[] buffer = new char[1024];

	// Must come before the first read, which fixes the output mode.
	reader.forBrowser = true;
	while ((charsIn = reader.read(buffer)) > 0) {
	    // A short read copies only the chars filled, so stale buffer contents are not printed.
	    if (charsIn == buffer.length) {
		System.out.print(buffer);
	    } else {
		char[] tempBuff = new char[charsIn];
		System.arraycopy(buffer, 0, tempBuff, 0, charsIn);
		System.out.print(tempBuff);
	    }
	}
	
	reader.close();
	connector.close();
    }

    /**
     * The OVHtmlParser callback that does the actual parsing and writing of XHTML.
     */
    class OVXHtmlParserCallback implements OVHtmlParserCallbackInterface {
	/**
	 * Start tags are written open; the matching close comes from handleEndTag. Newlines after end
	 * tags and comments are added only for browser output.
	 */
	private PrintWriter writer;
        private boolean forBrowser;

	public OVXHtmlParserCallback(Writer output, boolean browser) {
	    if (output instanceof PrintWriter) {
		writer = (PrintWriter)output;
	    } else {
		writer = new PrintWriter(output);
	    }
            forBrowser = browser;
	}

	public void handleText(String text, MutableAttributeSet attrSet, int pos) {
	    writer.print(OVDOMWriter.normalizeText(text, !forBrowser));
	}

	public void handleStartTag(HTML.Tag tag, MutableAttributeSet attrSet, int pos) {
	    writer.print("<" + tag.toString() + buildAttrStrings(attrSet) + ">");
	}

	public void handleSimpleTag(HTML.Tag tag, MutableAttributeSet attrSet, int pos) {
	    writer.print("<" + tag.toString() + buildAttrStrings(attrSet) + " />");
	}

	public void handleEndTag(HTML.Tag tag, MutableAttributeSet attrSet, int pos) {
	    writer.print("</" + tag.toString() + ">");
	    if (forBrowser) {
		writer.print("\n");
	    }
	}

	public void handleComment(String comment, MutableAttributeSet attrSet, int pos) {
	    writer.print("<!-- " + comment + " -->");
	    if (forBrowser) {
		writer.print("\n");
	    }
	}

	/**
	 * Parser errors are ignored and conversion continues.
	 */
	public void handleError(String errMsg, int pos) {
	}

	public void handleEndOfLineString(String EOLString) {
	    writer.print(EOLString);
	}

        /**
         * Returns "" when there are no attributes; otherwise each attribute is written as '
         * name="value"' with a leading space.
         */
        private String buildAttrStrings(MutableAttributeSet attrSet) {
            String attrStrings = "";

            Enumeration definedAttrsEnum = attrSet.getAttributeNames();
            boolean implied = (attrSet.getAttribute(HTMLEditorKit.ParserCallback.IMPLIED) != null);

            while (definedAttrsEnum.hasMoreElements()) {
                Object key = definedAttrsEnum.nextElement();

                // IMPLIED marks a tag the parser inferred. It is not a real attribute and is
                // compared by identity as a single constant.
                if ((key != HTMLEditorKit.ParserCallback.IMPLIED)) {
                    String attrName = key.toString();
                    String attrValue = XMLHelper.encodeAttribute(attrSet.getAttribute(key).toString());

                    attrStrings = attrStrings + " " + attrName + "=\"" + attrValue + "\"";
                }
            }

            return attrStrings;
        }
    }
}
