package com.hp.ov.portal.util;

import java.util.LinkedList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Pool of reusable SAX parsers (XMLReader objects). Readers which are
 * obtained from this pool may be returned and reused in subsequent calls.
 */
public class SAXParserFactoryPool
{
    private static final String MODULE = "SAXParserFactory";

    // The one instance of SAXParserFactory that performs creation of the SAX
    // parsers
    private static SAXParserFactory factoryInstance = SAXParserFactory.newInstance();

    // The storage for SAX parsers that have been previously assigned but can be reused
    private static LinkedList parserPool = new LinkedList();

    /**
     * Get a SAX parser for parsing XML documents
     */
    public static XMLReader getSAXParser(ContentHandler handler,
                                         ErrorHandler errorHandler,
                                         boolean validate)
                throws SAXException,
                       ParserConfigurationException {
        XMLReader reader = null;
        synchronized (parserPool) {
            if ( ! parserPool.isEmpty() ) {
                // Readers are reused oldest-first. The pool has no size limit and keeps every
                // reader that is put back.
                reader = (XMLReader) parserPool.removeFirst();
            }
        }
        if ( reader == null ) {
            SAXParser parser;
            parser = factoryInstance.newSAXParser();
            reader = parser.getXMLReader();
        }
        // Features and handlers are set on every hand-out, because a pooled reader still carries
        // the settings of its previous user.
        reader.setFeature("http://xml.org/sax/features/validation", validate);
        reader.setFeature("http://xml.org/sax/features/namespaces", true);
        reader.setFeature("http://xml.org/sax/features/namespace-prefixes", false);
        // Do not resolve external entities
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        reader.setContentHandler(handler);
        reader.setErrorHandler(errorHandler);
        return reader;
    }

    /**
     * Return a previously-obtained SAX parser to the pool, making it available for reuse by
     * another parsing operation.
     */
    public static void putSAXParser(XMLReader reader) {
        // The pool does not check for duplicates. A reader returned twice can be handed to two
        // callers, so return each reader once and stop using it afterwards.
        synchronized (parserPool) {
            parserPool.addLast(reader);
        }
    }
}
