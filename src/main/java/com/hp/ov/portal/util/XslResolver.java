/*
 * Maps a browser user-agent string to a display type read from displaytypes.xml, under the
 * webapps/ovportal folder of the SIP_HOME_DIR directory. The constructor parses the file once and
 * keeps the document, and getDocType scans it on every call. If parsing or reading fails, doc
 * stays null and every lookup returns null.
 */
package com.hp.ov.portal.util;

import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XslResolver {
	
    private static final String DISPLAY_FILE = "displaytypes.xml";
    private static final String CLASS_ID = "XslResolver";
	Document doc = null;
	
	public XslResolver (){
		try{
            doc = XMLHelper.parse(SIPPath.getFile("SIP_HOME_DIR", "/webapps/ovportal/" + DISPLAY_FILE), false);
		} catch(SAXException se){
			Logging.println(5, CLASS_ID, "Could not parse: "
							+ DISPLAY_FILE); 
			doc = null;
		} catch(IOException ioe){
			Logging.println(5, CLASS_ID, "Could not read: "
							+ DISPLAY_FILE); 
			doc = null;
		}
	}
	
	public String getDocType (String userAgent){
		
		if (doc == null){
			Logging.println(5, CLASS_ID, "Unable to process document: " + DISPLAY_FILE); 		
			return null;
		}
		
		Logging.println(5, CLASS_ID, "user-agent: " + userAgent); 		

		NodeList docChildren = doc.getDocumentElement().getChildNodes();

		if (docChildren == null){
			Logging.println(5, CLASS_ID, "Root element Browser contains no child elements."); 		
			return null;
		}
		

		Element browser;
		Node child;

		for ( int i = 0; i < docChildren.getLength(); i++ ) {
			child = docChildren.item(i);
			if ( (child.getNodeType() == Node.ELEMENT_NODE ) &&
				 ( child.getNodeName().equals("browser") ) ) {
				browser = (Element) child;
				// The match is exact and case-sensitive, and a null userAgent never matches. A
				// browser element that matches but has no display-type attribute yields an empty
				// string rather than null.
				if (browser.getAttribute("user-agent").equals(userAgent)){
					return browser.getAttribute("display-type");
				}
			}
		}
		return null;
	}
}
