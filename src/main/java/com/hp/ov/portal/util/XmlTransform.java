package com.hp.ov.portal.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.xpath.objects.XString;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Wraps one JAXP Transformer for one stylesheet. An instance is not meant to be shared between
 * threads, because its Transformer must not be used by two threads at once.
 */
public class XmlTransform {
	/***********************************************************************\
	 *
	 *      PRIVATE CONSTANTS
	 *
	\***********************************************************************/
	private static final String XMLTRANSFORM = "XmlTransform";

	/************************************************************************\
	 *
	 *   PRIVATE DATA
	 *
	\************************************************************************/
	// Cache of the templates for stylesheets. This allows for pre compilation
	// of the XSL files.
	private static Map templateCache = new Hashtable();

	// Used to store transformer information.
	private Transformer tformer = null;

	/*
	 *  Constructor that initializes the XML transformer by grabbing a
	 *  javax.xml.transform.Transformer from the JAXP TransformerFactory.
	 *
	 */
	public XmlTransform(URL url) throws SAXException, FileNotFoundException,
		TransformerConfigurationException {
		Logging.println(3, XMLTRANSFORM, "Entering XmlTransform");

		// Check to see if the passed URL exists, if not throw an exception
		if (!UrlConnector.exists(url)) {
			Logging.println(3, XMLTRANSFORM, "Throwing exception");
			throw new FileNotFoundException("Cannot locate XSL file: " +
				url.toExternalForm());
		}

		// Outside the running portal (the command line) there is no config, and no cache.
		if (PortalConfig.getPortalConfig() != null && PortalConfig.getPortalConfig().getCacheXSL()) {
			Logging.println(5, XMLTRANSFORM, "Using XSL cache (XSL cache is enabled)");
			// The compiled Templates are shared across threads, but each instance still gets its
			// own Transformer.
			Templates templates = (Templates) templateCache.get(url);
			// Two threads that miss at the same time may both compile the stylesheet; the later
			// put replaces the earlier entry.
			if (templates == null) {
				// Use JAXP TransformerFactory to create templates and a Transformer
				TransformerFactory factory = TransformerFactory.newInstance();
				Logging.println(3, XMLTRANSFORM, "Creating templates for " + url);
				templates = factory.newTemplates(new
					StreamSource(url.toExternalForm()));
				// add it to the cache
				templateCache.put(url, templates);
			}
			Logging.println(3, XMLTRANSFORM, "Creating transformer for " + url);
			tformer = templates.newTransformer();
		} else {
			Logging.println(5, XMLTRANSFORM, "XSL cache is disabled");

			// Use JAXP TransformerFactory to create a Transformer
			TransformerFactory factory = TransformerFactory.newInstance();
			Logging.println(3, XMLTRANSFORM, "Creating transformer for " + url);
			tformer =
				factory.newTransformer(new StreamSource(url.toExternalForm()));
		}
		Logging.println(3, XMLTRANSFORM, "Leaving XmlTransform");
	}

	/*
	 *  Allows for an arbitrary parameter to be passed into the style
	 *  sheet. Can be called multiple times to inject multiple parameter
	 *  name/value pairs.
	 *
	 */
	public void setParameter(String name, String value) throws SAXException {
		Logging.println(5, XMLTRANSFORM, "Setting param "
			+ name + "=\"" + value + "\"");

		// Failures are only logged at level 5 and never rethrown, so a caller gets no sign that a
		// parameter was rejected.
		try {
			// Parameters stay on this Transformer for every later transform call until they are
			// overwritten.
			tformer.setParameter(name, new XString(value));
		} catch (Exception e) {
			Logging.println(5, XMLTRANSFORM,
				"Unable to set name/value: " + e.getMessage());
		}
	}

	/*
	 *  Allows for multiple parameters to be passed into the stylesheet.
	 *  The map's keys are the parameter names and its values the
	 *  parameter values, both Strings.
	 *
	 */
	public void setParameters(Map map) throws SAXException {
		// Check for a null map or map with nothing in it
		if ((map == null) || map.isEmpty())
			return;

		// Get the set of keys in the map
		Iterator keys = map.keySet().iterator();

		// Iterate through each key obtained in the while loop
		Object key = null;

		// Loop through each key in the map
		Logging.println(5, XMLTRANSFORM,
			"Setting param from map");
		// Keys and values are cast to String, so a map holding other types fails with
		// ClassCastException here.
		while (keys.hasNext()) {
			// Get the next key in the set
			key = keys.next();

			this.setParameter((String) key, (String) map.get(key));
		}
	}

	/*
	 *  Allows for multiple parameters to be passed into the style sheet.
	 *  Same function as the above method, except that a ResourceBundle
	 *  is used as the bundle of parameter values.
	 *
	 */
	public void setParameters(ResourceBundle params) throws SAXException {
		// A null bundle is ignored, so no parameters are set.
		if (params != null) {
			// Enumerate over the parameters
			Enumeration keys = params.getKeys();
			String key;

			// Loop through each key in the ResourceBundle and set the parameters
			// in the style sheet
			Logging.println(5, XMLTRANSFORM,
				"Setting param from ResourceBundle " + params.toString());
			while (keys.hasMoreElements()) {
				key = (String) keys.nextElement();

				// The getKeys enumeration also includes keys from parent bundles, so those are set
				// as well.
				setParameter(key, params.getString(key));
			}
		}
	}

	/*
	 *  Allows the passed in node to be transformed into an output that
	 *  is placed into the passed in Writer. Any parameters that were set
	 *  will be applied to the stylesheet before the node is transformed.
	 *
	 */
	public void transform(Node node, Writer out) throws SAXException,
		TransformerException {
		Logging.println(5, XMLTRANSFORM, "Pre node transform");
		// Uses whatever parameters were set before this call.
		tformer.transform(new DOMSource(node), new StreamResult(out));
		Logging.println(5, XMLTRANSFORM, "Post node transform");
	}

	/*
	 *  Allows the passed in reader to be transformed into an output that
	 *  is placed into the passed in Writer.
	 *
	 */
	public void transform(Reader in, Writer out) throws SAXException,
		TransformerException {
		Logging.println(5, XMLTRANSFORM, "Pre reader transform");
		tformer.transform(new StreamSource(in), new StreamResult(out));
		Logging.println(5, XMLTRANSFORM, "Post reader transform");
	}
	

	/*
	 *  Transforms an XML file with an XSL file and writes the result to
	 *  standard output.
	 *
	 */
	public static void main(String args[]) {
		// Needs at least the XML file and the stylesheet, and exits with status 1 otherwise.
		if (args.length < 2) {
			System.err.println("Usage: xmlFile xslFile [name=value] ...");
			System.exit(1);
		}

		File xmlFile = new File(args[0]);
		File xslFile = new File(args[1]);

		XmlTransform xform;
		try {
			xform = new XmlTransform(xslFile.toURL());
			StringTokenizer st;
			for (int i = 2; i < args.length; i++) {
				// Only arguments that split into exactly two tokens are used. "title=Map" sets
				// title; "title=" and "a=b=c" are skipped.
				st = new StringTokenizer(args[i], "=");
				if (st.countTokens() == 2) {
					xform.setParameter(st.nextToken(), st.nextToken());
				}
			}
			FileReader in = new FileReader(xmlFile);
			java.io.Writer out = new OutputStreamWriter(System.out);
			xform.transform(in, out);
			// Closing flushes the buffered writer and also closes System.out.
			out.close();
		} catch (Exception e) {
			// Errors are printed and main then returns normally.
			System.err.println("XSL Exception occurred: " + e + e.getMessage());
		}
	}
}
