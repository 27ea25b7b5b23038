package com.hp.ov.portal.util;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URL;

import javax.xml.transform.TransformerException;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/*
 * A helper class to assist in manipulating a DOM tree via XPath.
 */

public class OVXPath {
    // Log tag.
    private final static String OVXPATH = "OVXPath";
    /**
     * All XPath expressions are evaluated with the document node as context.
     */
    private Document doc;

    public OVXPath(Document d) {
    	doc = d;
    }

    /**
     * Runs the xpath and returns the nodes matching it.
     *
     * @param xpath A valid xpath expression.
     * @return A node list of the result nodes of this XPath expression.
     */
    public NodeList getNodeList(String xpath) throws SAXException, TransformerException {
        return XPathAPI.selectNodeList(doc, xpath);
    }

    /**
     * For each pair of nodes selected by xpath1 and xpath2, move the siblings
     * from the xpath1 node through the xpath2 node into a clone of elem, which
     * takes their place in the tree.
     *
     * @param xpath1 The nodes that will become the children of this new element of this type; assumes in doc order...
     * @param xpath2 The nodes that will mark the end of each of this element's new children; assumes in doc order...
     * @param elem The element to create as a new parent.
     * @return <code>true</code> if items were changed, <code>false</code> otherwise
     */
    public boolean addParent(String xpath1, String xpath2, Element elem) throws SAXException, TransformerException {
        // Pairs are matched by index. For example, if xpath1 selects two h2 and xpath2 selects two
        // p, each h2-to-p run of siblings is wrapped in its own clone of elem.
        NodeList nl1 = getNodeList(xpath1);
        NodeList nl2 = getNodeList(xpath2);

        Logging.println(
            5,
            OVXPATH,
            new StringBuffer()
                .append("Try to add element: ")
                .append(elem)
                .append(" from: \"")
                .append(xpath1)
                .append("\",\"")
                .append(xpath2)
                .append("\"")
                .toString());

        // An empty list or a length mismatch returns false before anything is changed.
        if (
            (nl1 == null) || (nl1.getLength() == 0) || (nl2 == null) || (nl2.getLength() == 0) || (nl1.getLength() != nl2.getLength())) {
            if ((nl1 == null) || (nl1.getLength() == 0)) {
                Logging.println(5, OVXPATH, "FAILURE: Expression #1 returned nothing");
            } else if ((nl2 == null) || (nl2.getLength() == 0)) {
                Logging.println(5, OVXPATH, "FAILURE: Expression #2 returned nothing");
            } else if (nl1.getLength() != nl2.getLength()) {
                Logging.println(
                    5,
                    OVXPATH,
                    new StringBuffer()
                        .append("FAILURE: Expressions returned unpaired lists (")
                        .append(nl1.getLength())
                        .append(",")
                        .append(nl2.getLength())
                        .append(")")
                        .toString());

                // print each of these....

                printMatches(xpath1, nl1, xpath2, nl2);
            }

            return false;
        } else {
            printMatches(xpath1, nl1, xpath2, nl2);

            int nodeCount = nl1.getLength();

            for (int i = 0; i < nodeCount; i++) {
                Node curChildNode = nl1.item(i);
                Node endChild = nl2.item(i);

                Node curParent = curChildNode.getParentNode();
                Node otherParent = endChild.getParentNode();

                // this should be true in all cases, but if it's not, we'll have to rethink this algorithm
                if (curParent.equals(otherParent)) {
                    Node nextNode = null;
                    // A deep clone is made per pair and elem itself is never inserted. elem must
                    // belong to doc, or inserting the clone fails with WRONG_DOCUMENT_ERR.
                    Node newParentClone = elem.cloneNode(true);
                    // Saved before the run is moved, because moving changes endChild's sibling
                    // links. The clone goes where the node after endChild was, or at the end when
                    // endChild was the last child.
                    Node saveNextSib = endChild.getNextSibling();

                    // endChild must follow the start node among the same siblings. Otherwise the
                    // walk moves every sibling through the last one.
                    while (curChildNode != null) {
                        if (curChildNode.equals(endChild)) {
                            nextNode = null;
                        } else {
                            // Read before removeChild, which clears the node's sibling links.
                            nextNode = curChildNode.getNextSibling();
                        }

                        curParent.removeChild(curChildNode);
                        newParentClone.appendChild(curChildNode);
                        curChildNode = nextNode;
                    }

                    // now insert it into the tree
                    if (saveNextSib != null) {
                        curParent.insertBefore(newParentClone, saveNextSib);
                    } else {
                        curParent.appendChild(newParentClone);
                    }
                } else {
                    Logging.println(
                        5,
                        OVXPATH,
                        new StringBuffer()
                            .append("FAILURE: Pair #")
                            .append(i)
                            .append(" do not have common parent")
                            .toString());
                }
            }

            Logging.println(
                5,
                OVXPATH,
                new StringBuffer()
                    .append("SUCCESS: Added ")
                    .append(nodeCount)
                    .append(" elements: ")
                    .append(elem.getNodeName())
                    .toString());

            return true;
        }
    } // END addParent

    private static void printMatches(String xpath1, NodeList nl1, String xpath2, NodeList nl2) {
        // Builds the dumps only at log level 5. A write failure is logged at level 1 and stops the
        // remaining dump.
        if (Logging.atLevel(5)) {
            try {
                int xpath1Len = nl1.getLength();

                Logging.println(
                    5,
                    OVXPATH,
                    new StringBuffer().append(xpath1).append(" len: ").append(nl1.getLength()).toString());

                for (int i = 0; i < xpath1Len; i++) {
                    StringWriter sw = new StringWriter();

					XMLHelper.write(nl1.item(i), sw, false);
                    Logging.println(5, OVXPATH, sw.toString());
                    sw.close();
                }

                int xpath2Len = nl2.getLength();

                Logging.println(
                    5,
                    OVXPATH,
                    new StringBuffer().append(xpath2).append(" len: ").append(nl2.getLength()).toString());

                for (int i = 0; i < xpath2Len; i++) {
                    StringWriter sw = new StringWriter();

                    XMLHelper.write(nl2.item(i), sw, false);
                    Logging.println(5, OVXPATH, sw.toString());
                    sw.close();
                }
            } catch (IOException ex) {
                Logging.println(1, OVXPATH, ex.getMessage());
            }
        }
    } // END printMatches

    public static void main(String[] args) throws IOException, SAXException {
        // Args are xpath1, xpath2, element name and document URL. The element is created from the
        // parsed doc so it can be inserted there. The result is written to stdout.
        String xpath1 = args[0];
        String xpath2 = args[1];
        String elemName = args[2];
        Document doc;

        doc = XMLHelper.parse(new URL(args[3]), false);

        OVXPath xpath = new OVXPath(doc);

        try {
            xpath.addParent(xpath1, xpath2, doc.createElement(elemName));
        } catch (TransformerException te) {
            System.out.println("Exception transforming expression: " + te);
            System.exit(1);
        }

        XMLHelper.write(doc, System.out, false);
    }

}
