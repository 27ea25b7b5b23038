/*
 * Wraps an XmlTransform built from an XSL stylesheet URL and runs XML given as a string, a reader
 * or a DOM node through it. The stylesheet is named either by an explicit URL or by a style and
 * name resolved under the SIP_XSL_DIR path. Every transform variant ends in transform(Reader,
 * Writer). DOM input is first serialized to text, and the Node-returning variant parses the
 * transformed text back into a DOM. Parameters are passed to the same XmlTransform instance that
 * the transforms use.
 */
package com.hp.ov.portal.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.Map;
import java.util.ResourceBundle;

import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class OVXmlTransform {
    private XmlTransform trans;
    /**
     * Kept so that setParameters(OVResourceBundle) can parse the stylesheet itself and read its
     * top-level xsl:param declarations.
     */
    private URL          xslUrl;

    private static final String LOGGING_NAME = "Portal.xslt";

    /**
     * Builds the name as SIP_XSL_DIR + xslName + "_" + style + ".xsl". For example, xslName
     * "events" and style "html" give "<dir>events_html.xsl". The directory value is joined as is, so
     * it must end with a separator.
     */
    protected URL buildXslURL(String style,
                              String xslName) throws MalformedURLException {
        String path = SIPPath.getPath("SIP_XSL_DIR");
        String fullXslName = path + xslName + "_" + style + ".xsl";
        URL url = null;
        try {
            url = new URL(fullXslName);
        } catch (MalformedURLException e) {
            // When the joined path is not a valid URL, such as a plain filesystem path with no
            // protocol, it is treated as a file and turned into a file URL.
            File xslFile = new File(fullXslName);
            url = xslFile.toURL();
        }
        Logging.println(3, LOGGING_NAME, "Using transform: " +
                                         fullXslName);
        return url;
    }

    public OVXmlTransform(String style,
                          String xslName) throws MalformedURLException,
                                          FileNotFoundException, SAXException,
                                          TransformerConfigurationException {
        xslUrl = buildXslURL(style, xslName);
        Logging.println(3, LOGGING_NAME, "Pre transformation");
        trans = new XmlTransform(xslUrl);
        Logging.println(3, LOGGING_NAME, "Post transformation");
    }

    public OVXmlTransform(URL url) throws FileNotFoundException, SAXException,
                                  TransformerConfigurationException {
        xslUrl = url;
        trans = new XmlTransform(url);
    }

    public void transform(String xmlStr,
                          Writer writer) throws SAXException,
                                        FileNotFoundException,
                                        TransformerException {
       transform(new StringReader(xmlStr), writer);
    }         

    public void transform(Node node,
                          Writer writer) throws SAXException,
                                        FileNotFoundException,
                                        TransformerException {
        Logging.println(3, LOGGING_NAME,
                        "Transforming XML document");
        try {
            StringWriter sw =  new StringWriter();
            XMLHelper.write(node, sw, true);
            transform(sw.toString(), writer);
        } catch(IOException e) {}
    }

    public Node transform(Node node) throws SAXException,
                                            FileNotFoundException,
                                            TransformerException {
        // The output is collected in a string and then parsed into a new DOM. An IOException while
        // parsing is rethrown wrapped in a SAXException.
        StringWriter sw =  new StringWriter();
        transform(node, sw);
        try {
            return XMLHelper.parse(new StringReader(sw.toString()), false);
        } catch(IOException e) {
            throw new SAXException(e);
        }
    }         

    public void transform(Reader reader,
                          Writer writer) throws SAXException,
                                        FileNotFoundException,
                                        TransformerException {
        Logging.println(3, LOGGING_NAME,
                        "Transforming XML document");
        trans.transform(reader, writer);
    }

    public void setParameters(Map map) throws SAXException {
        trans.setParameters(map);
    }

    public void setParameters(ResourceBundle paramBundle) throws SAXException {
        trans.setParameters(paramBundle);
    }

    /**
     * A conditional bundle sets only the xsl:param elements that are direct children of the
     * stylesheet root. Each is set to paramBundle.getString(name, text), where text is the param's
     * own text body; for example, <xsl:param name="title">Events</xsl:param> passes "Events" as
     * the second argument. Any other non-null bundle has every key set, and a null bundle sets
     * nothing.
     */
    public void setParameters(OVResourceBundle paramBundle) throws SAXException {
        if (paramBundle != null && paramBundle.isConditional()) {
            try {
                Document xslDoc = XMLHelper.parse(xslUrl, false);
                Element docElement = xslDoc.getDocumentElement();
                // The literal qualified name is matched, so only params written with the xsl
                // prefix are found. Params nested below the root are dropped by the parent check.
                NodeList nodes = xslDoc.getElementsByTagName("xsl:param");
                for(int i = 0; i < nodes.getLength(); ++i) {
                    Node node = nodes.item(i);
                    if (node.getParentNode().equals(docElement)) {
                        Node firstChild = node.getFirstChild();
                        // A param with no children, or whose first child is not text, is skipped.
                        if (firstChild != null &&
                            firstChild.getNodeType() == Node.TEXT_NODE) {
                            String paramName =
                                (node.getAttributes().getNamedItem("name")).
                                getNodeValue();
                            String ifExists = firstChild.getNodeValue();
                            trans.setParameter(paramName,
                                               paramBundle.
                                               getString(paramName, ifExists));
                        }
                    }
                }
                // Returning here skips the key-by-key loop. If parsing the stylesheet throws
                // IOException, control falls through and every bundle key is set instead.
                return;
            } catch (IOException e) {}
        }
        if (paramBundle != null) {
            Enumeration keys = paramBundle.getKeys();
            Logging.println(5, LOGGING_NAME,
                            "Setting param from OVResourceBundle " +
                            paramBundle.toString());
            if (keys != null) {
                while (keys.hasMoreElements()) {
                    // Each key is URL-decoded and then attribute-encoded to form the parameter
                    // name, while the value is looked up with the decoded key.
                    String key = URLDecoder.decode((String)keys.nextElement());
                    String xslKey = XMLHelper.encodeAttribute(key);
                    String val = paramBundle.getString(key);
                    trans.setParameter(xslKey, val);
                }
            }
        }
    }
}
