/*
 * Wraps one URL so that callers can read it, write it and query its last-modified time and length
 * in the same way whether it is a local file or a network resource. The inner FileOrUrl holds the
 * real state: file streams for file URLs, or one URLConnection for every other protocol. Whichever
 * stream is requested first fixes how that connection is set up, so getWriter must set the MIME
 * type and charset before the output stream is opened, and getReader takes its charset from what
 * getInputStream recorded. Failures come back as the nested Error type, which carries a numeric
 * code, and close() leaves the object unusable.
 */
package com.hp.ov.portal.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

public class UrlConnector {
	/**
	 * resource does all the I/O; reader and writer are kept only so close() can close them, and
	 * each getReader or getWriter call replaces the one stored before.
	 */
	private FileOrUrl resource;
	private Reader reader;
	private Writer writer;
	
	private static final String DEFAULT_CODESET = "UTF-8";
	
	
	/**
	 * For a non-file URL, FileOrUrl creates the connection object here without contacting the
	 * server; an IOException is wrapped in an Error with code 666.
	 */
	public UrlConnector(URL url) throws Error {
		try {
			resource = new FileOrUrl(url);
			writer = null;
			reader = null;
		} catch (IOException e) {
			throw new Error(this, e);
		}
	}
	
	
	/**
	 * A FileNotFoundException on an HTTP connection is reported with code HTTP_BAD_METHOD (405);
	 * all other I/O failures get the generic code 666 from the wrapping Error constructor.
	 */
	public InputStream getInputStream() throws Error {
		try {
			return resource.getInputStream();
		} catch (FileNotFoundException e) {
			if (resource.isHttp()) {
				throw new Error(this, HttpURLConnection.HTTP_BAD_METHOD, e.toString());
			} else {
				throw new Error(this, e);
			}
		} catch (IOException e) {
			throw new Error(this, e);
		}
	}
	
	
	public Reader getReader() throws Error, UnsupportedEncodingException {
		InputStream is;
		String codeset;
	
		is = getInputStream();
		
		// The codeset is only known after getInputStream has read the response Content-Type, so
		// this order matters: "text/plain" gives null and falls back to UTF-8, while "text/plain;
		// charset=ISO-8859-1" gives ISO-8859-1; for file URLs the field keeps whatever getWriter
		// last set.
		codeset = resource.codeset == null ? DEFAULT_CODESET : resource.codeset;
		this.reader = new InputStreamReader(is, codeset);
		
		return this.reader;
	}
	
	
	public OutputStream getOutputStream() throws Error {
		try {
			return resource.getOutputStream();
		} catch (FileNotFoundException e) {
			if (resource.isHttp()) {
				throw new Error(this, HttpURLConnection.HTTP_BAD_METHOD, e.toString());
			} else {
				throw new Error(this, e);
			}
		} catch (IOException e) {
			throw new Error(this, e);
		}
	}
	
	
	public Writer getWriter(String mimeType) throws Error, UnsupportedEncodingException {
		return this.getWriter(mimeType, DEFAULT_CODESET);
	}
	
	
	/**
	 * mime and codeset must be stored before getOutputStream, because FileOrUrl builds the
	 * Content-Type header only on its first setup; the writer then encodes with the same codeset
	 * the header names.
	 */
	public Writer getWriter(String mimeType, String codeset) throws Error, UnsupportedEncodingException {
		OutputStream os;
		
		resource.mime = mimeType;
		resource.codeset = codeset;
		os = this.getOutputStream();
		this.writer = new OutputStreamWriter(os, codeset);
		
		return this.writer;
	}
	
	
	/**
	 * Opens a fresh connection, separate from any instance, and treats any IOException, including
	 * a missing file or an HTTP error, as false; the stream is closed on success.
	 */
	public static boolean exists(URL url) {
		InputStream is;
		try {
			is = url.openConnection().getInputStream();
			is.close();
			return true;
		} catch (FileNotFoundException e) {
			return false;
		} catch (IOException e) {
			return false;
		}
	}
	
	
	public long getLastModified() throws IOException {
		return this.resource.getLastModified();
	}
	
	
	public long getLength() throws IOException {
		return this.resource.getLength();
	}
	
	
	/**
	 * Reader and writer are closed before the resource so that buffered writer text reaches the
	 * stream first; afterwards resource is null and every other method fails.
	 */
	public void close() throws IOException {
		if (reader != null) reader.close();
		if (writer != null) writer.close();
		resource.close();
		resource = null;
		reader = null;
		writer = null;
	}
	
	
	public void finalize() throws IOException {
		resource.close();
	}
	
	
	/**
	 * File URLs use FileInputStream or FileOutputStream on url.getFile(), each opened lazily once
	 * and then reused; other protocols share the single connection, and init records that it has
	 * been configured.
	 */
	class FileOrUrl {
		private URL url;
		private FileOutputStream fout;
		private FileInputStream fin;
		private URLConnection connect;
		private boolean init;
		private String mime;
		private String codeset;
	
		/**
		 * Create a file or HTTP URL object.
		 */
		public FileOrUrl(URL url) throws IOException {
			this.url = url;
			fout = null;
			fin = null;
			connect = null;
			init = false;
		
			// The protocol check ignores case, so "FILE:" is treated as a local file too.
			if ( ! url.getProtocol().equalsIgnoreCase("file") ) {
				connect = url.openConnection();
			}
		}
	
		/**
		 * Get output stream to file or URL.
		 */
		public OutputStream getOutputStream() throws IOException {
			if (connect != null) {
				// A URLConnection can be configured only before it connects, so setup happens
				// once; after a read-first setup, doOutput stays false.
				if (!init) {
					String t = null;
					if ( mime != null ) {
						t = mime;
						// With mime "text/xml" and codeset "UTF-8" the header becomes "text/xml;
						// charset=UTF-8"; a null codeset sends just "text/xml", and a null mime
						// sends no header.
						if ( codeset != null )
							t += "; charset=" + codeset;
						connect.setRequestProperty("Content-Type", t);
					}
					connect.setDoInput( true );
					connect.setDoOutput( true );
					connect.setUseCaches( false );
					if ( isHttp() )
						((HttpURLConnection)connect).setRequestMethod( "PUT" );
					init = true;
				}
				return connect.getOutputStream();
		
			} else {	
				if (fout == null)
					fout = new FileOutputStream( url.getFile() );
				return fout;
			}
		}
	
		/**
		 * Get input stream from file or URL.
		 */
		public InputStream getInputStream() throws IOException {
			// getContentType makes the connection send its request, and every call overwrites mime
			// and codeset with the response's values.
			if (connect != null) {
				if (!init) {
					connect.setDoInput( true );
					connect.setDoOutput( false );
					connect.setUseCaches( false );
					init = true;
				}
				String s = connect.getContentType();
				mime = getMimeType(s);
				codeset = getCodeSet(s);
		
				return connect.getInputStream();
		       	
			} else{	
				if (fin == null)
					fin = new FileInputStream( url.getFile() );
				return fin;
			}
		}
	
		public boolean isHttp() {
			return (connect != null) && (connect instanceof HttpURLConnection);
		}
	
		/**
		 * If no stream has configured the connection yet, HEAD is used so that only headers are
		 * fetched; getContent forces the request. For files, File.lastModified returns 0 when the
		 * file is missing.
		 */
		public long getLastModified() throws IOException {
			long t=0L;
			if( connect != null ) {
				HttpURLConnection http = (HttpURLConnection)connect;
				if (!init) {
					connect.setDoInput(true);
					connect.setDoOutput(false);
					http.setRequestMethod("HEAD");
				}
				connect.getContent();	    
				t = connect.getLastModified();
			}else{ //in case of file protocol
				t = (new File(url.getFile())).lastModified();
			}
			return t;
		}
		/**
		 * Unlike getLastModified, this sets HEAD whether or not the connection was set up;
		 * getContentLength returns -1 when the server gives no length.
		 */
		public long getLength() throws IOException {
			long l = 0;
			if (connect != null) {
				HttpURLConnection http = (HttpURLConnection) connect;
				connect.setDoInput(true);
				connect.setDoOutput(false);
				http.setRequestMethod("HEAD");
				connect.getContent();	    
				l = connect.getContentLength();
			}else{ //in case of file protocol
				l = (new File(url.getFile())).length();
			}
			return l;
		}
	
		/**
		 * Fetching the input stream makes the connection send its request and read the response
		 * before it is closed; the nulled fields make a second close do nothing.
		 */
		public void close() throws IOException {
			// Http close the input if operated...
			if( connect != null ) connect.getInputStream().close();
			if( fin != null) fin.close();
			if( fout != null ) fout.close();
			connect = null;
			fin = null;
			fout = null;
		}
		
		public void finalize() throws IOException {
			this.close();
		}
		
		/**
		 * "text/xml; charset=UTF-8" gives "text/xml"; a value without ';' is returned unchanged
		 * and null stays null.
		 */
		public String getMimeType(String s) {
			int i = (s == null) ? -1 : s.indexOf( ";" );
			if ( i != -1 )
				s = s.substring( 0, i ).trim();
			return s;
		}
		
		/**
		 * Returns null when there is no charset parameter. "text/html; charset=ISO-8859-1" gives
		 * "ISO-8859-1".
		 */
		public String getCodeSet(String s) {
			if ( s == null || s.indexOf( "charset=" ) == -1 ) {
				return null;
			} else {
				s = s.substring( s.indexOf( "charset=" ) + 8 );
				return s.trim();
			}   
		}
	}




	/**
	 * Extends IOException so methods declared to throw IOException can raise it; getMessage and
	 * toString use the stored fields, so toString gives for example "405: " followed by the
	 * message.
	 */
	static class Error extends IOException {
		
		private final UrlConnector owner;
		
		private int code;
		private String message;
		
		
		Error(UrlConnector owner, Exception e) {
			this.owner = owner;
			this.code = 666;
			this.message = e.toString();
		}
		
		Error(UrlConnector owner, int code, String message) {
			this.owner = owner;
			this.code = code;
			this.message = message;
		}
		
		
		public int getCode() {
			return this.code;
		}
		
		
		public String getMessage() {
			return this.message;
		}
		
		
		public String toString() {
			return String.valueOf(this.code) + ": " + this.message;
		}
	}
	
	
	/**
	 * One argument reads the resource, prints it and then its last-modified date; "-d" prints only
	 * the date; "-c <content>" or "-" (stdin) writes first and then reads back through the same
	 * connector.
	 */
	public static void main( String[] args )
	throws MalformedURLException, IOException {
		UrlConnector uc;
		BufferedReader in;
		OutputStreamWriter out;
		URL url;
		String urlStr;
		String content = null;
		Date date = null;
		int c;
		byte[] buf = null;
		boolean read = true;
		boolean write = false;
		boolean modified = false;
		
		if ( args.length < 1 || args.length > 3 ) {
			System.out.println( "Usage: <filename> [ -d | -c <content> | - ]" );
			System.exit( 0 );
		}
		urlStr = args[0];
		if ( args.length >= 2 ) {
			if ( args[1].equals( "-d" ) ) {
				modified = true;
				read = false;
			}
			else if ( args[1].equals( "-c" ) || args[1].equals( "-" ) ) {
				write = true;
				read = false;
				if ( args[1].equals( "-c" ) )
					content = args[2];
			}
		}
		
		try {
			url = new java.net.URL(urlStr);
		}
		catch (MalformedURLException e) {
			// A string that is not a valid URL is taken as a local path and turned into a file
			// URL.
			url = new File( urlStr ).toURL();
		}
		
		try {
			System.out.println( "Opening: " + url );
			uc = new UrlConnector( url );
			
			if ( modified ) {
				long t = uc.getLastModified();
				date = new Date( t );
				System.out.println( date );
			}
			else if ( read || write ) {
				if ( write ) {
					// The writer is flushed but not closed before getReader, so the HTTP request,
					// which is sent when the input side is first used, carries the written body.
					out = new OutputStreamWriter( uc.getOutputStream(), DEFAULT_CODESET );
					if ( content != null )
						out.write( content );
					else {
						// Standard input is copied in chunks of up to 1204 bytes.
						buf = new byte[1204];
						while ( (c=System.in.read(buf)) > 0 ) {
							out.write( (new String(buf)).substring(0,c-1) );
						}
					}
					out.flush();
				}
				
				in = new BufferedReader(uc.getReader());
				String line;
				while ( (line = in.readLine()) != null )
					System.out.println( line );
				
				if ( read && (date == null) ) {
					long t = uc.getLastModified();
					date = new Date( t );
					System.out.println( date );
				}
				
			} else
				System.err.println( "Error" );
		} catch( UrlConnector.Error e ) {
			System.err.println( "Error: " + e.getMessage() );
			e.printStackTrace( System.err );
			System.exit( 1 );
		}
	}
	
	
}
