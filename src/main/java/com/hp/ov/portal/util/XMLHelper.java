/*
 * Parses XML into a DOM Document from files, URLs, strings, readers or streams, and writes DOM
 * nodes back out as text. All parse overloads meet in one private method that builds a fresh
 * DocumentBuilderFactory on each call, with optional validation, external entities and XInclude
 * switched off, and a new ParserErrorHandler. The write overloads narrow a URL, File or
 * OutputStream step by step down to a Writer handed to OVDOMWriter, using UrlConnector for
 * non-file URLs. The static encoding field is shared by every write path. The class also offers
 * escaping helpers, a check of whether a string names a reachable URL or a readable local file or
 * directory, and a command-line validator in main.
 */
package com.hp.ov.portal.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * The main entry point of xmlvalidate is the parse() method, which will create
 * and return an XML DOM Document (w3c.org), optionally validated.
 */
public class XMLHelper {
	
	/**
	 * Source names passed to Logging.
	 */
	private static final String PARSER = "XMLHelper.parse";
	private static final String WRITER = "XMLHelper.write";
	private static final String VALIDATE = "XMLHelper.validate";
	private static final String VALIDATE_FILE = "XMLHelper.validateFile";
	
	/**
	 * Mutable and static, so a change affects every later write in the process, including on other
	 * threads.
	 */
	protected static String encoding = "UTF-8";
	
	/**
	 * Parses the first argument with validation and writes the result to outfile.xml in the
	 * working directory; encoding is changed before writing so that OVDOMWriter gets the same
	 * charset name as the OutputStreamWriter, and it stays changed afterwards.
	 */
	public static void xmain( String[] args )
	throws IOException, SAXException {
		String srcFile = args[0];
		String dstFile = "outfile.xml";
		
		File src = new File(srcFile);
		File dst = new File(dstFile);
		
		System.out.println("Reading: " + srcFile);
		Document doc = parse(src, true);
		
		System.out.println("Writing: " + dstFile);
		encoding = "ISO-8859-1";
		FileOutputStream fos = new FileOutputStream(dst);
		OutputStreamWriter writer = new OutputStreamWriter(fos, encoding);
		write(doc, new PrintWriter(writer), false);
		writer.close();
	}
	
	public static Document parse(File file, boolean validate)
	throws SAXException, IOException {
		return parseUrlOrInputSource(file.toURL(), validate);
	}
	
	/**
	 * Unlike the other overloads, this one always validates.
	 */
	public static Document parse(URL url)
	throws SAXException, IOException {
		return parseUrlOrInputSource(url, true);
	}
	
	public static Document parse(URL url, boolean validate)
	throws SAXException, IOException {
		return parseUrlOrInputSource(url, validate);
	}
	
	/**
	 * data is the XML text itself, not a file name.
	 */
	public static Document parse(String data, boolean validate)
	throws SAXException, IOException {
		return parse(new StringReader(data), validate);
	}
	
	public static Document parse(Reader reader, boolean validate)
	throws SAXException, IOException {
		InputSource is = new InputSource(reader);
		return parseUrlOrInputSource(is, validate);
	}
	
	public static Document parse(InputStream inputStream, boolean validate)
	throws SAXException, IOException {
		InputSource is = new InputSource(inputStream);
		return parseUrlOrInputSource(is, validate);
	}
	
	
	/**
	 * urlOrIs must be a URL or an InputSource, and anything else fails the cast. A URL is passed
	 * as its string form, so the parser opens it itself and knows the document's location.
	 */
	private static Document parseUrlOrInputSource(Object urlOrIs, boolean validate)
	throws SAXException, IOException {
		Document r = null;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		
		factory.setValidating(validate);
		try {
			// An unsupported feature throws ParserConfigurationException, which is logged and
			// wrapped in a SAXException; SAX and I/O exceptions pass through unchanged.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setXIncludeAware(false);
			DocumentBuilder parser = factory.newDocumentBuilder();
			parser.setErrorHandler(new ParserErrorHandler());
			if (urlOrIs instanceof URL) {
				r = parser.parse(((URL)urlOrIs).toExternalForm());
			}
			else {
				r = parser.parse((InputSource)urlOrIs);
			}
			
		} catch (SAXException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (ParserConfigurationException e) {
			Logging.println(1, PARSER, e.toString());
			throw new SAXException(e);
		}
		
		return r;
	}
	
	public static void write(Node node, URL url)
	throws IOException {
		XMLHelper.write(node, url, false);
	}
	
	/**
	 * For a file URL the first five characters ("file:") are dropped, so "file:/tmp/out.xml"
	 * becomes "/tmp/out.xml"; any other URL is written through UrlConnector as text/xml with
	 * UTF-8, and close() then sends the body.
	 */
	public static void write(Node node, URL url, boolean canonical)
	throws IOException {
		if (url.getProtocol().equals("file")) {
			File file = new File(url.toString().substring(5));
			XMLHelper.write(node, file, canonical);
		}
		else {
			UrlConnector conn = new UrlConnector(url);
			XMLHelper.write(node, conn.getWriter("text/xml"), canonical);
			conn.close();
		}
	}
	
	public static void write(Node node, File file, boolean canonical)
	throws IOException {
		OutputStream os = new FileOutputStream(file);
		XMLHelper.write(node, os, canonical);
		os.close();
	}
	
	/**
	 * The stream is not closed here; the caller owns it.
	 */
	public static void write(Node node, OutputStream os, boolean canonical)
	throws IOException {
		OutputStreamWriter writer = new OutputStreamWriter(os, encoding);
		XMLHelper.write(node, new PrintWriter(writer), canonical);
	}
	
	public static void write(Node node, Writer writer, boolean canonical)
	throws IOException {
		new OVDOMWriter(writer, encoding, canonical).print(node);
	}
	
	/**
	 * A single OVDOMWriter prints every item, so the nodes are concatenated in list order.
	 */
	static void write(NodeList list, Writer writer, boolean canonical)
	throws IOException {
		OVDOMWriter wtr = new OVDOMWriter(writer, encoding, canonical);
		for (int i = 0; i < list.getLength(); i++) {
			wtr.print(list.item(i));
		}
	}
	
	/**
	 * No bytes are produced, but the static encoding name is still passed to OVDOMWriter.
	 */
	public static String toString(Node node, boolean canonical)
	throws IOException
	{
		StringWriter writer = new StringWriter();
		XMLHelper.write(node, writer, canonical);
		return writer.toString();
	}
	
	/**
	 * Only the exact strings "yes", "YES", "1", "true" and "TRUE" are true, so "Yes" or "True"
	 * gives false.
	 */
	public static boolean getBooleanValue(String s)
	{
		if (s == null || s.length() == 0)
			return false;
		
		return s.equals("yes") || s.equals("YES") || s.equals("1") || s.equals("true") || s.equals("TRUE");
	}
	
	/**
	 * These four wrappers expose OVDOMWriter's escaping for attribute values and text; the boolean
	 * chooses the canonical form.
	 */
	public static String encodeAttribute(String s)
	{
		return OVDOMWriter.normalizeAttr(s, false);
	}
	
	public static String encodeCanonicalAttribute(String s)
	{
		return OVDOMWriter.normalizeAttr(s, true);
	}
	
	public static String encodeText(String s)
	{
		return OVDOMWriter.normalizeText(s, false);
	}
	
	public static String encodeCanonicalText(String s)
	{
		return OVDOMWriter.normalizeText(s, true);
	}
	
	
	
	/**
	 * Verify a URL is valid, and can be opened (if testOpen == true).
	 */
	public static Object validate(String urlStr, boolean testOpen, boolean isDirectory)
	throws MalformedURLException, FileNotFoundException, IOException{
		try{
			URL url = new URL(urlStr);
			
			if ( testOpen ) url.getContent();
			return url;
		}catch(MalformedURLException e){
			//The failure might be caused by a local file path.
			//Try to validate it as one. If it passes, it is a valid path
			//and a File object is returned.
			if ( urlStr.indexOf("://") < 0 ){
				StringBuffer r = new StringBuffer();
				if(validateFile(urlStr,isDirectory, r)){
					return new File(urlStr);
				}else{
					//Found error, throw a FileNotFoundException
					throw new FileNotFoundException
					(urlStr + ": "+r.toString());
				}
			}else{
				//Not URL, not local file, re-throw the MalformedURL exception
				throw e;
			}
		}catch(IOException e){
			throw e;
		}
	}
	
	
	
	
	
	/**
	 * Verify local filesystem path is valid, and readable.
	 */
	public static boolean validateFile(String urlStr, boolean isDirectory, StringBuffer r){
		//Is valid URL?
		boolean urlStrIsValid = true;
		
		// A string that parses as a URL is rejected, so "file:/tmp/a" fails with the "is a URL"
		// message instead of being looked up.
		try{
			new URL(urlStr);
		}catch(MalformedURLException e){
			urlStrIsValid = false;
		}
		//Prose report of error
		if(urlStrIsValid){
			String errStr;
			if(isDirectory){
				errStr = "is a URL, must be a local directory.";
			}else{
				errStr = "is a URL, must be a local file.";
			}
			if(r != null){
				// The reason replaces r's whole content rather than being appended, and r may be
				// null.
				r.replace(0, r.length(), errStr);
			}
			return false;
		}
		
		//Try LocalPath
		File file = new File(urlStr);
		// Checks run in order: existence, readability, then kind. A directory request accepts only
		// directories, and a file request rejects both directories and entries for which isFile()
		// is false.
		if(file.exists()){
			if(!file.canRead()){
				String errStr = "not readable.";
				if(r != null){
					r.replace(0, r.length(), errStr);
				}
				return false;
			}
		}else{
			String errStr;
			if(isDirectory){
				errStr = "directory not found, or malformed URL.";
			}else{
				errStr = "file not found, or malformed URL.";
			}
			if(r != null){
				r.replace(0, r.length(), errStr);
			}
			return false;
		}
		
		if(isDirectory){
			if(!file.isDirectory()){
				String errStr = "not a directory.";
				if(r != null){
					r.replace(0, r.length(), errStr);
				}
				return false;
			}
		}else{
			if(file.isDirectory()){
				String errStr = "is a directory, not a file.";
				if(r != null){
					r.replace(0, r.length(), errStr);
				}
				return false;
			}else{
				if( ! file.isFile() ) {
					String errStr = "not a normal file.";
					if(r != null){
						r.replace(0, r.length(), errStr);
					}
					return false;
				}
			}
		}
		
		return true;
	}
	
	
	private static String[] usage = {
        "Usage: xmlvalidate [options] file|uri ...",
        "",
        "Options:",
        "  -v | -V  Turn on/off validation [default=on]",
        "  -h       This help screen."
    };
	
	
	/**
	 * With no arguments, usage is printed and the program exits with status 1. Options are read
	 * until getArguments returns -1.
	 */
	public static void main( String[] args ) {
		boolean validate = true;
		Arguments argp = new Arguments();
		argp.setUsage( usage );
		
		if ( args.length == 0 ) { 
			argp.printUsage();
			System.exit( 1 );
		}
		argp.parseArgumentTokens( args, new char[0] );
		
		int c;
		while ( (c=argp.getArguments()) != -1 ) {
			switch ( c ) {
			case 'v':
				validate = true;
				break;
			case 'V': 
				validate = false;
				break;
			case 'h':
			// 'h', '-', '?' and any unknown option all print usage and exit with status 1.
			case '-':
			case '?':
				argp.printUsage(); 
				System.exit( 1 );
				break;
			default:
				argp.printUsage();
				System.exit( 1 );
			}
		}
		
		String arg = null;
		// Each remaining argument is tried as a URL and then as a file path; one that fails both
		// is reported and skipped, so the rest are still parsed.
		while ( (arg = argp.getlistFiles()) != null ) {
			URL url;
			try {
				url = new java.net.URL(arg);
			}
			catch (MalformedURLException e) {
				try {
					url = new File( arg ).toURL();
				}
				catch (MalformedURLException ex) {
					System.out.println( "ERROR: " + ex.getMessage() );
					continue;
				}
			}
			
			System.out.println( "Parsing: " + arg );
			try {
				parse( url, validate );
				if ( validate )
					System.out.println( "The XML file \"" + arg + "\" is well-formed and valid.\n" );
				else
					System.out.println( "The XML file \"" + arg + "\" is well-formed.\n" );
			}
			catch ( SAXException e ) {
				if ( e instanceof SAXParseException ) {
					SAXParseException pe = (SAXParseException)e;
					if (pe.getLineNumber() == 0 && pe.getColumnNumber() == 0 && pe.getMessage().indexOf("/views/") != -1) {
						Logging.println(1, "XMLParser", "[Fatal Error] " + pe);
					}
				}
				System.out.println();
			}
			catch ( IOException e ) {
				System.out.println( "ERROR: " + e.getMessage() );
				System.out.println();
			}
		}
	}
	
	
	
}
