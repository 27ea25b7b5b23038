/*
 * Serializes a DOM node and everything below it to a writer by recursive descent. write dispatches
 * on the node type, and writeChildren visits child lists in document order. Every attribute value
 * and text goes through normalizeAttr. The canonical flag, fixed at construction, decides the
 * empty-element form, how CDATA and entity references come out and whether line ends are escaped.
 * print is the entry point and flushes once at the end.
 */
package com.hp.ov.portal.util;

import java.io.PrintWriter;
import java.io.Writer;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Writes a DOM tree as XML text. A document gets its XML declaration and, when it has one,
 * its DOCTYPE, so that a saved file can be read back with validation. Canonical output leaves
 * both out and writes line ends as character references.
 */
public class OVDOMWriter {
	private PrintWriter out;
	private String encoding;
	private boolean canonical;

	public OVDOMWriter(Writer writer, String encoding, boolean canonical) {
		// A writer that is already a PrintWriter is used as is, so output shares its buffering.
		// PrintWriter reports write errors through checkError rather than exceptions.
		this.out = (writer instanceof PrintWriter) ? (PrintWriter)writer : new PrintWriter(writer);
		this.encoding = encoding;
		this.canonical = canonical;
	}

	public void print(Node node) {
		write(node);
		out.flush();
	}

	private void write(Node node) {
		if (node == null)
			return;
		switch (node.getNodeType()) {
		case Node.DOCUMENT_NODE:
			if (!canonical) {
				// The declared encoding is only text; it has to match how the caller's writer
				// encodes characters.
				out.print("<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>\n");
				DocumentType dt = ((Document)node).getDoctype();
				// Only a system identifier is written; a public identifier or internal subset of
				// the DOCTYPE is not.
				if (dt != null && dt.getSystemId() != null)
					out.print("<!DOCTYPE " + dt.getName() + " SYSTEM \"" + dt.getSystemId() + "\">\n");
			}
			writeChildren(node);
			if (!canonical)
				out.print('\n');
			break;
		case Node.ELEMENT_NODE:
			out.print('<');
			out.print(node.getNodeName());
			NamedNodeMap attrs = node.getAttributes();
			for (int i = 0; i < attrs.getLength(); i++) {
				out.print(' ');
				out.print(attrs.item(i).getNodeName());
				out.print("=\"");
				out.print(normalizeAttr(attrs.item(i).getNodeValue(), canonical));
				out.print('"');
			}
			// In canonical mode an empty element always gets a start and end tag pair, e.g.
			// <a></a> instead of <a/>.
			if (!node.hasChildNodes() && !canonical) {
				out.print("/>");
				break;
			}
			out.print('>');
			writeChildren(node);
			out.print("</" + node.getNodeName() + ">");
			break;
		case Node.TEXT_NODE:
			out.print(normalizeText(node.getNodeValue(), canonical));
			break;
		case Node.CDATA_SECTION_NODE:
			if (canonical)
				out.print(normalizeText(node.getNodeValue(), true));
			else
				out.print("<![CDATA[" + node.getNodeValue() + "]]>");
			break;
		case Node.ENTITY_REFERENCE_NODE:
			if (canonical)
				writeChildren(node);
			else
				out.print("&" + node.getNodeName() + ";");
			break;
		case Node.PROCESSING_INSTRUCTION_NODE:
			out.print("<?" + node.getNodeName());
			if (node.getNodeValue() != null && node.getNodeValue().length() > 0)
				out.print(" " + node.getNodeValue());
			out.print("?>");
			break;
		case Node.COMMENT_NODE:
			out.print("<!--" + node.getNodeValue() + "-->");
			break;
		// Other node types, such as a DocumentType child, write nothing; the DOCTYPE comes from
		// the document branch above.
		default:
			break;
		}
	}

	private void writeChildren(Node node) {
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++)
			write(children.item(i));
	}

	/** Escapes character data. */
	public static String normalizeText(String s, boolean canonical) {
		// Text uses the same escaping as attributes, so quotes in text also become &quot; and
		// &#39;.
		return normalizeAttr(s, canonical);
	}

	/** Escapes an attribute value: the markup characters, and line ends when canonical. */
	public static String normalizeAttr(String s, boolean canonical) {
		if (s == null)
			return "";
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			case '\r':
			case '\n':
				// A line end becomes a character reference: '\n' gives "&#10;" and '\r' gives
				// "&#13;".
				if (canonical)
					sb.append("&#" + (int)c + ";");
				else
					sb.append(c);
				break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
