/*
 * IOException subtype that holds an XML element name and an attribute-encoded reason, and renders
 * itself as markup text or as a child of a DOM node. Subclasses supply the element name. The
 * reason comes from detail text or from a stack trace, and it is logged at level 1 when a source
 * is given.
 */
package com.hp.ov.portal.util.exception;

import com.hp.ov.portal.util.Logging;
import com.hp.ov.portal.util.ThreadToSessionMap;
import com.hp.ov.portal.util.XMLHelper;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpSession;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class OVXmlTransformableException extends IOException {
	String tag;
	String reason;

	OVXmlTransformableException(String tagIn, String source, String detail) {
		this.tag = tagIn;
		if (detail != null) {
			this.reason = XMLHelper.encodeAttribute(detail);
			if (source != null)
				Logging.println(1, source, detail);
		}
	}

	/**
	 * The detail constructor keeps the reason even when source is null. This one sets the reason
	 * only when source is non-null, so with a null source toXML writes a bare element.
	 */
	OVXmlTransformableException(String tagIn, String source, Exception e) {
		this.tag = tagIn;
		this.reason = null;
		if (e != null) {
			CharArrayWriter caw = new CharArrayWriter();
			e.printStackTrace(new PrintWriter(caw));
			if (source != null) {
				this.reason = XMLHelper.encodeAttribute(caw.toString());
				Logging.println(1, source, reason);
			}
		}
	}

	public String getReason() {
		return this.reason;
	}

	public String toXML() {
		String verbosity = null;
		HttpSession session = ThreadToSessionMap.getSession();
		if (session != null)
			verbosity = (String) session.getAttribute(
				"portalVerbosity");
		
		// The title attribute appears only when the session's portalVerbosity value reads as true
		// and a reason exists. Without a session, the bare element is returned.
		if (XMLHelper.getBooleanValue(verbosity) && reason != null) {
			return "<" + tag + " title='" + this.reason + "' />";
		}
		return "<" + tag + "/>";
	}

	public void addToNode(Node node) {
		Document doc = node.getOwnerDocument();
		Node errorNode = doc.createElement(this.tag);
		CDATASection reasonNode = doc.createCDATASection(this.reason);
		node.appendChild(errorNode);
		errorNode.appendChild(reasonNode);
	}

}
