package com.hp.ov.portal.security;

import com.hp.ov.portal.util.Logging;

import java.io.IOException;
import java.util.HashMap;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that collects element text and attribute values into a map keyed by element path.
 */
public class SAXToHashMap extends DefaultHandler
{
    String data;

    HashMap map;

    Stack context;

    public SAXToHashMap()
    {
        data = null;
        map = new HashMap();
        context = new Stack();
        context.push("root");
    }

    /**
     * @param namespaceURI
     *            the namespace corresponding to this element
     * @param localName
     *            the local name of the current tag
     * @param rawName
     *            the raw tag
     * @param attributes
     *            the attributes of this <b>localName </b>
     */
    public void startElement(String namespaceURI, String localName, String rawName, Attributes attributes) throws SAXException
    {
        data = "";
        String key;

        for (int i = 0, len = attributes.getLength(); i < len; i++)
        {
            String attrName = attributes.getLocalName(i);
            String attrValue = attributes.getValue(i);
            key = new StringBuffer().append(context.peek()).append("/").append(localName).append(".").append(attrName).toString();
            map.put(key, attrValue);
        }
        context.push(new StringBuffer().append(context.peek()).append("/").append(localName).toString());
    }

    public void endElement(String namespaceURI, String localName, String qName) throws SAXException
    {
        if (data != null)
        {
            map.put(context.peek(), data);
        }
        data = null;
        context.pop();
    }

    public void characters(char[] ch, int start, int length) throws SAXException
    {
        // The parser may deliver one text in several pieces, e.g. around an entity reference.
        data = (data == null) ? new String(ch, start, length) : data + new String(ch, start, length);
    }

    /**
     * @return the hashmap
     */
    public HashMap getMap()
    {
        return map;
    }

    /**
     * Prints this error to the log stream, throws the exception too.
     * 
     * @param exception
     *            the parsing exception
     */
    public void warning(SAXParseException exception) throws SAXException
    {
        Logging.println(3, "UserPreferences", "[XML Parsing Warning] " + getLocationString(exception) + ": " + exception.getMessage());
        throw exception;
    }

    /**
     * Prints this error to the log stream, throws the exception too.
     * 
     * @param exception
     *            the parsing exception
     * 
     * @exception SAXException
     *                this method rethrows the given exception.
     */
    public void error(SAXParseException exception) throws SAXException
    {
        // Error.
        Logging.println(3, "UserPreferences", "[XML Parsing Error] " + getLocationString(exception) + ": " + exception.getMessage());

        throw exception;
    }

    /**
     * Prints this fatal error to the log stream and throws the exception as a SAXException.
     * 
     * @param exception
     *            parsing exception
     * 
     * @exception SAXException
     *                this method rethrows the given exception.
     */
    public void fatalError(SAXParseException exception) throws SAXException
    {

        Exception orig = exception.getException();

        if (orig != null && (orig instanceof IOException))
        {
            // I/O problems are not logged here
        }
        else
        {
            if (exception.getLineNumber() == 0 && exception.getColumnNumber() == 0)
            {
                // Log when document is EMPTY
                Logging.println(3, "UserPreferences", exception.getMessage());
            }
            else
            {
                // Fatal error
                Logging.println(1, "UserPreferences", "[XML Parsing Fatal Error] " + getLocationString(exception) + ": "
                        + exception.getMessage());
            }
        }

        throw exception;
    }

    /**
     * Returns a string of the location.
     * 
     * @param exception
     *            parsing exception
     */
    private String getLocationString(SAXParseException exception)
    {

        StringBuffer b = new StringBuffer();
        String systemId = exception.getSystemId();
        if (systemId != null)
        {
            int index = systemId.lastIndexOf('/');
            if (index != -1)
            {
                systemId = systemId.substring(index + 1);
            }
            b.append(systemId);
            b.append(": ");
        }
        b.append("line ");
        b.append(exception.getLineNumber());
        return b.toString();
    }

}
