/*
 * Holds the portal's settings as one shared instance, filled from OVPortalConfig.xml in the
 * framework configuration directory and written back to that same file. reinit parses the file and
 * hands the root element to the process methods, which pass each attribute through a setter;
 * getXML rebuilds the same element structure and save writes it out. The static dirty flag and
 * lastRead time link the two directions: public setters raise dirty when a value changes, reinit
 * declines to reload while dirty is set or while the file is no newer than lastRead, and save
 * clears dirty and moves lastRead forward. getPortalConfig returns null until a reinit has parsed
 * the file once.
 */
package com.hp.ov.portal.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class PortalConfig {
	/**
	 * Source tag passed to every Logging.println call in this class.
	 */
	private final static String PORTAL_CONFIG = "PortalConfig";
	
	/**
	 * Created on the first parse and reused on later reloads, so a reference obtained earlier sees
	 * the reloaded values.
	 */
	private static PortalConfig pc= null;
	/**
	 * Private so that instances come only from reinit.
	 */
	private PortalConfig() {}

	/**
	 * Set once a parse has completed.
	 */
	private static boolean _initialized = false;
    	private final static String PORTAL_CONFIG_FILE = "OVPortalConfig.xml";
	/**
	 * True when in-memory values differ from what was last read or saved. Public setters and the
	 * href list setters raise it; reinit and save clear it. The private setters used only while
	 * parsing leave it untouched.
	 */
	private static boolean dirty = false;
	/**
	 * Wall-clock milliseconds of the last read or save, compared against File.lastModified to
	 * decide whether the file is newer.
	 */
	private static long lastRead = 0;  // 0 = never
	
	/**
	 * Returns null if no reload has parsed the file yet.
	 */
	public static synchronized PortalConfig getPortalConfig() {
		return pc;
	}

	/**
	 * Same as a non-forced reinit, so it does nothing when the file is not newer than the last
	 * read.
	 */
	public static void init() throws SAXException, IOException {
		reinit(false);
	}
		
	/**
	 * The path is the configuration directory text joined directly to the file name. force only
	 * bypasses the timestamp check, not the unsaved-changes check.
	 */
	public static synchronized void reinit(boolean force) throws SAXException, IOException {	
		Document doc = null;
		File f = new File(SIPPath.getPath("SIP_FRAMEWORK_CONF_DIR")+PORTAL_CONFIG_FILE);
		// File.lastModified returns 0 for a missing file, so with lastRead still 0 a non-forced
		// call stops at the check below (0 >= 0) and pc stays null.
		long lastModified = f.lastModified();

		// Unsaved edits take priority over the file even when force is true, so a reload cannot
		// discard them.
		if (dirty) {
			Logging.println(2, PORTAL_CONFIG,
					"Not reinitializing, because there are unsaved configuration changes.");
			return;
		}
		
		if (lastRead >= lastModified  &&  !force) {
			Logging.println(3, PORTAL_CONFIG,
					"Not reinitializing, because " + f.getPath()
						+ " has not changed since it was last read or saved.");
			return;
		}
		
		// A parse failure throws here, before pc is touched, so the previously loaded values stay
		// in place.
		doc = XMLHelper.parse(f, true);
		if(pc==null) pc = new PortalConfig();
		// Root attributes come first, then the child sections, then the customer model lists,
		// which search the whole tree themselves.
		pc.processConfigAttributes(doc.getDocumentElement());
		pc.processOVPortalConfig(doc.getDocumentElement().getChildNodes());
		pc.processCustomerModelSources(doc.getDocumentElement());
		pc.processCustomerModelExport(doc.getDocumentElement());
		_initialized = true;
		// The setters called during parsing raise dirty whenever a value differs from the old one;
		// clearing it here marks the loaded values as matching the file.
		dirty = false;
		// The current time is stored rather than lastModified, so a later external edit counts as
		// newer only if its timestamp passes this moment.
		lastRead = System.currentTimeMillis();
		Logging.println(3, PORTAL_CONFIG,
				"Reinitialized from " + f.getPath());
	}
	
	/**
	 * Dispatches on element name. Text and comment nodes and unknown element names are skipped. A
	 * section that appears twice is processed twice, and the later one wins.
	 */
	private synchronized void processOVPortalConfig(NodeList nl) {
		if(nl==null)
			return;
		
		for(int i=0; i<nl.getLength(); i++) {
			Node n = nl.item(i);
			if(n.getNodeType()==Node.ELEMENT_NODE) {
				if(n.getNodeName().equals("Authentication"))
					processAuthentication(n);
				else if(n.getNodeName().equals("Authorization"))
					processAuthorization(n);
				else if(n.getNodeName().equals("ResultsProcessing"))
					processResultsProcessing(n);
				else if(n.getNodeName().equals("ColorSchemes"))
					processColorSchemes(n.getChildNodes());
                                else if(n.getNodeName().equals("RefreshRates"))
                                        processRefreshRates(n.getChildNodes());
			}
		}
	}
	
	/**
	 * DOM getAttribute returns an empty string for an absent attribute, so the setters receive ""
	 * rather than null. setTraceLevel turns that into null, and setMaxLogSize falls back to its
	 * default.
	 */
	private synchronized void processConfigAttributes(Element e) {
		setTraceLevel(e.getAttribute("tracingLevel"));
		setMaxLogSize(e.getAttribute("maxLogSize"));
		setPortalHeader(e.getAttribute("portalHeader"));
		setPortalFooter(e.getAttribute("portalFooter"));
		setShowHeader(XMLHelper.getBooleanValue(e.getAttribute("showHeader")));
		setShowFooter(XMLHelper.getBooleanValue(e.getAttribute("showFooter")));
		setShowTabs(XMLHelper.getBooleanValue(e.getAttribute("showTabs")));
		setCacheXSL(XMLHelper.getBooleanValue(e.getAttribute("cacheXSL")));
	}

	/**
	 * The cast holds because the dispatcher passes only element nodes. The session values are
	 * parsed by the String setters, which supply their own defaults.
	 */
	private synchronized void processAuthentication(Node n) {
		if(n==null)
			return;
		Element a = (Element)n;
		setLoginPage(a.getAttribute("LoginPage"));
		setAuthenticationProviderClass(a.getAttribute("AuthenticationProviderClass"));
		setLogoutPage(a.getAttribute("LogoutPage"));
		setShowLogoutButton(XMLHelper.getBooleanValue(a.getAttribute("ShowLogoutButton")));
		setSessionTimeout(a.getAttribute("SessionTimeout"));
		setInvalidSessionTimeout(a.getAttribute("InvalidSessionTimeout"));
		setSessionCleanupInterval(a.getAttribute("SessionCleanupInterval"));
	}
		
	private synchronized void processAuthorization(Node n) {
		if(n==null)
			return;
		Element a = (Element)n;
		setAlwaysAllowDefaultRole(XMLHelper.getBooleanValue(a.getAttribute("AlwaysAllowDefaultRole")));
	}
	
	private synchronized void processResultsProcessing(Node n) {
		if(n==null)
			return;
		Element r = (Element)n;
		// A RowsPerResultsPage of "25" gives 25, and a missing or non-numeric value gives -1.
		int i = -1;
		setEnableXslTransformBuffer(XMLHelper.getBooleanValue(r.getAttribute("EnableXslTransformBuffer")));
		setEnableXslTransformLogging(XMLHelper.getBooleanValue(r.getAttribute("EnableXslTransformLogging")));
		setEnableResultsPaging(XMLHelper.getBooleanValue(r.getAttribute("EnableResultsPaging")));

		String attr = r.getAttribute("RowsPerResultsPage");
		try {
			i = Integer.parseInt(attr);
		} catch (NumberFormatException e) {
                        i = -1;
                }

		setRowsPerResultsPage(i);
		setInitialEntityToDisplay(r.getAttribute("InitialEntityToDisplay"));

		// DefaultSizeOfChart falls back to 900 when it is missing or not a number. For example,
		// "600" gives 600 and "big" gives 900.
		attr = r.getAttribute("DefaultSizeOfChart");
		i = 900;
		try {
			i = Integer.parseInt(attr);
		} catch (NumberFormatException e) {
                        i = 900;
                }
		setDefaultSizeOfChart(i);
		setUnicodeTTFFontForChart(r.getAttribute("UnicodeTTFFontForChart"));
	}
	
	/**
	 * The list is rebuilt on each reload without marking dirty. Every element child becomes a Pair
	 * with styleSheet first and title second, whatever its tag; getXML reads them back in that
	 * order.
	 */
	private synchronized void processColorSchemes(NodeList nl) {
		if(nl==null)
			return;
		colorSchemes = new ArrayList();
		for(int i=0; i<nl.getLength(); i++) {
			Node n = nl.item(i);
			if(n.getNodeType()!=Node.ELEMENT_NODE) continue;
			Element e = (Element)n;
			colorSchemes.add(new Pair(e.getAttribute("styleSheet"),
					e.getAttribute("title")));
		}
	}

	/**
	 * Same scheme as the colour schemes: numSeconds is kept as the raw attribute string in the
	 * first slot and title in the second.
	 */
	private synchronized void processRefreshRates(NodeList nl) {
                if(nl==null)
                        return;
                refreshRates = new ArrayList();
                for(int i=0; i<nl.getLength(); i++) {
                        Node n = nl.item(i);
                        if(n.getNodeType()!=Node.ELEMENT_NODE) continue;
                        Element e = (Element)n;
                        refreshRates.add(new Pair(e.getAttribute("numSeconds"),
					e.getAttribute("title")));
                }
        }

	// Gets the URL of a CustomerModel source or export file from its href.
	public static URL makeCustomerModelURL(String href) {
		URL result = null;
		if(href==null) return result;
		try {
			// An href is resolved against the organizations directory URL: "model.xml" becomes
			// that URL plus "model.xml", while an href with its own protocol replaces the base. If
			// the resolution throws MalformedURLException, the href is retried as a local file
			// path, and null comes back only if both attempts fail.
			result = new URL(SIPPath.getURL("SIP_SHARE_CONF_DIR", "/organizations/"), href);
		}
		catch(MalformedURLException e) {
			try {
				result = new File(href).toURL();
			} catch (MalformedURLException e2) {
				result = null;
			}
		}
		return result;
	}
	
	/**
	 * Expects a CustomerModelSources element under the root; only the first one found supplies the
	 * timeouts. The timeouts are assigned directly, not through the public setters, so dirty is
	 * not raised here.
	 */
	private synchronized void processCustomerModelSources(Element e) {
		Element cmse =
			(Element)e.getElementsByTagName("CustomerModelSources").item(0);

		// Get CustomerModelSources timeout attribute.
		String customerModelSourceTimeoutAttr = cmse.getAttribute("timeout");
		// A non-numeric or negative value falls back to the default. For example, "-3" gives 0 for
		// timeout and 5 for ovwdbTimeout, with an error logged.
		try {
			customerModelSourceTimeout = Integer.parseInt(customerModelSourceTimeoutAttr);
		} catch (NumberFormatException ex) {
			Logging.println(1, PORTAL_CONFIG,
					"Invalid customerModelSourceTimeout value: " + customerModelSourceTimeoutAttr +
					"\nDefaulting to " + DEFAULT_CUSTOMER_MODEL_SOURCE_TIMEOUT);
			customerModelSourceTimeout = DEFAULT_CUSTOMER_MODEL_SOURCE_TIMEOUT;
		}
		if (customerModelSourceTimeout < 0) {
			Logging.println(1, PORTAL_CONFIG,
					"Invalid customerModelSourceTimeout value: " + customerModelSourceTimeoutAttr +
					"\nDefaulting to " + DEFAULT_CUSTOMER_MODEL_SOURCE_TIMEOUT);
			customerModelSourceTimeout = DEFAULT_CUSTOMER_MODEL_SOURCE_TIMEOUT;
		}

		// Get CustomerModelSources ovwdbTimeout attribute.
		String customerModelOvwdbTimeoutAttr = cmse.getAttribute("ovwdbTimeout");
		try {
			customerModelOvwdbTimeout = Integer.parseInt(customerModelOvwdbTimeoutAttr);
		} catch (NumberFormatException ex) {
			Logging.println(1, PORTAL_CONFIG,
					"Invalid customerModelOvwdbTimeout value: " + customerModelOvwdbTimeoutAttr +
					"\nDefaulting to " + DEFAULT_CUSTOMER_MODEL_OVWDB_TIMEOUT);
			customerModelOvwdbTimeout = DEFAULT_CUSTOMER_MODEL_OVWDB_TIMEOUT;
		}
		if (customerModelOvwdbTimeout < 0) {
			Logging.println(1, PORTAL_CONFIG,
					"Invalid customerModelOvwdbTimeout value: " + customerModelOvwdbTimeoutAttr +
					"\nDefaulting to " + DEFAULT_CUSTOMER_MODEL_OVWDB_TIMEOUT);
			customerModelOvwdbTimeout = DEFAULT_CUSTOMER_MODEL_OVWDB_TIMEOUT;
		}

		// Get CustomerModel sources.
		NodeList nl = e.getElementsByTagName("CustomerModel");
		int i;
		int len = nl.getLength();

		// Four parallel lists: index i in each describes the same source. An entry whose URL
		// cannot be built is skipped in all four, which keeps the indexes aligned for getXML and
		// the getters.
		customerModelSource = new ArrayList<URL>(len);
		customerModelSourceHasParameters = new ArrayList<Boolean>(len);
		customerModelSourceHref = new ArrayList<String>(len);
		customerModelSourceType = new ArrayList<String>(len);

		for(i=0; i<len; i++) {
			e = (Element)nl.item(i);
			String href = e.getAttribute("href");
			if (href == null) continue;

			URL url = makeCustomerModelURL(href);
			if (url == null) {
				Logging.println(1, PORTAL_CONFIG,
						"Invalid SimpleCustomerModel source href: " + href);
			} else {
				customerModelSource.add(url);
				customerModelSourceHref.add(new String(href));

				String type = e.getAttribute("type");
				// The type falls back to SimpleCustomerModel; getXML writes it back explicitly.
				if (type == null) type = "SimpleCustomerModel";
				customerModelSourceType.add(new String(type));
				
				String hasParameters = e.getAttribute("parameters");
				customerModelSourceHasParameters.add(new Boolean(XMLHelper.getBooleanValue(hasParameters)));
			}
		}
	}
	
	/**
	 * Without a CustomerModelExport element, both export lists are emptied, so getXML then omits
	 * the section. The simplifyNodeNames map is keyed by URL external form, so two destinations
	 * that resolve to the same URL share one entry.
	 */
	private synchronized void processCustomerModelExport(Element e) {
		Element cme =
			(Element)e.getElementsByTagName("CustomerModelExport").item(0);

		// If CustomerModelExport is not present, do not export SimpleCustomerModels.
		if (cme == null) {
			customerModelExport = new ArrayList<URL>();
			customerModelExportHref = new ArrayList<String>();
			return;
		}

		Element destElem;
		// Destination elements are looked up from the root element passed in, in document order.
		NodeList nl = e.getElementsByTagName("Destination");
		int i;
		int len = nl.getLength();
		customerModelExport = new ArrayList<URL>(len);
		customerModelExportHref = new ArrayList<String>(len);
		for(i=0; i<len; i++) {
			destElem = (Element)nl.item(i);

			URL url;
			String href = destElem.getAttribute("href");
			if (href == null) continue;

			url = makeCustomerModelURL(href);
			if (url == null) {
				Logging.println(1, PORTAL_CONFIG,
					"Invalid SimpleCustomerModel export href: " + href);
			} else {
				customerModelExport.add(url);
				customerModelExportHref.add(new String(href));

		Boolean simplifyNodeNames = new Boolean(XMLHelper.getBooleanValue(destElem.getAttribute("simplifyNodeNames")));
				customerModelExportSimplifyNodeNames.put(url.toExternalForm(),
						simplifyNodeNames);
			}
		}
	}

	/**
	 * Builds the XML that reinit parses. Booleans are written as "yes"/"no" so
	 * XMLHelper.getBooleanValue reads them back; texts are escaped, and an unset one is empty.
	 */
	private String getXML() {
		// Shared loop index for the customer model sections below.
		int i;
		StringBuffer xml = new StringBuffer();
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		xml.append("<!DOCTYPE OVPortalConfig SYSTEM \"OVPortalConfig.dtd\">\n\n");
		xml.append("<OVPortalConfig\n");
		xml.append("    tracingLevel=\"");
		xml.append(XMLHelper.encodeAttribute(traceLevel));
		xml.append("\"\n");
		xml.append("    maxLogSize=\"");
		// Numeric values go through Long.toString or Integer.toString and need no escaping.
		xml.append(Long.toString(maxLogSize));
		xml.append("\"\n");
		xml.append("    portalHeader=\"");
		xml.append(XMLHelper.encodeAttribute(header));
		xml.append("\"\n");
		xml.append("    portalFooter=\"");
		xml.append(XMLHelper.encodeAttribute(footer));
		xml.append("\"\n");
		xml.append("    showHeader=\"");
		xml.append(showHeader ? "yes" : "no");
		xml.append("\"\n");
		xml.append("    showFooter=\"");
		xml.append(showFooter ? "yes" : "no");
		xml.append("\"\n");
		xml.append("    showTabs=\"");
		xml.append(showTabs ? "yes" : "no");
		xml.append("\"\n");
		xml.append("    cacheXSL=\"");
		xml.append(cacheXSL ? "yes" : "no");
		xml.append("\">\n");
	
		xml.append(" <Authentication\n");
		xml.append("     LoginPage=\"");
		xml.append(XMLHelper.encodeAttribute(LoginPage));
		xml.append("\"\n");
		xml.append("     AuthenticationProviderClass=\"");
		xml.append(XMLHelper.encodeAttribute(AuthenticationProviderClass));
		xml.append("\"\n");
		xml.append("     ShowLogoutButton=\"");
		xml.append(ShowLogoutButton ? "yes" : "no");
		xml.append("\"\n");
		xml.append("     LogoutPage=\"");
        	xml.append(XMLHelper.encodeAttribute(LogoutPage));
        	xml.append("\"\n");
		xml.append("     SessionTimeout=\"");
		xml.append(Long.toString(SessionTimeout));
        	xml.append("\"");
        	xml.append("     InvalidSessionTimeout=\"");
        	xml.append(Long.toString(InvalidSessionTimeout));
        	xml.append("\"");
        	xml.append("     SessionCleanupInterval=\"");
        	xml.append(Long.toString(SessionCleanupInterval));
        	xml.append("\"/>\n");
	
		xml.append(" <Authorization\n");
		xml.append("     AlwaysAllowDefaultRole = \"");
		xml.append(AlwaysAllowDefaultRole ? "yes" : "no");
		xml.append("\"/>\n");
		
		xml.append(" <ResultsProcessing\n");
		xml.append("     EnableXslTransformBuffer = \"");
		xml.append(EnableXslTransformBuffer ? "yes" : "no");
		xml.append("\"\n");
		xml.append("     EnableXslTransformLogging = \"");
        	xml.append(EnableXslTransformLogging ? "yes" : "no");
        	xml.append("\"\n");		
		xml.append("     EnableResultsPaging = \"");
		xml.append(EnableResultsPaging ? "yes" : "no");
		xml.append("\"\n");
		xml.append("     RowsPerResultsPage = \"");
		xml.append(Integer.toString(RowsPerResultsPage));
		xml.append("\"\n");
		xml.append("     InitialEntityToDisplay = \"");
		xml.append(XMLHelper.encodeAttribute(InitialEntityToDisplay));
		xml.append("\"\n");
		xml.append("     DefaultSizeOfChart = \"");
		xml.append(Integer.toString(DefaultSizeOfChart));
		xml.append("\"\n");
		xml.append("     UnicodeTTFFontForChart = \"");
		xml.append(XMLHelper.encodeAttribute(UnicodeTTFFontForChart));
		xml.append("\"/>\n");

		// Sections are written only when their list has entries, so an empty ColorSchemes or
		// RefreshRates section is dropped on save.
		if(colorSchemes!=null && !colorSchemes.isEmpty()) {
			xml.append(" <ColorSchemes>\n");
			// The first slot of each Pair is the styleSheet and the second is the title, as stored
			// by processColorSchemes.
			for(Pair p: (ArrayList<Pair>)colorSchemes) {
				xml.append("  <ColorScheme\n");
				xml.append("      title=\"");
				xml.append(XMLHelper.encodeAttribute((String)p.getSecond()));
				xml.append("\"\n");
				xml.append("      styleSheet=\"");
				xml.append(XMLHelper.encodeAttribute((String)p.getFirst()));
				xml.append("\"/>\n");
			}
			xml.append(" </ColorSchemes>\n");
                }

		if(refreshRates!=null && !refreshRates.isEmpty()) {
                        xml.append(" <RefreshRates>\n");
                        for(Pair p: (ArrayList<Pair>)refreshRates) {
                                xml.append("  <RefreshRate\n");
                                xml.append("      title=\"");
                                xml.append(XMLHelper.encodeAttribute((String)p.getSecond()));
                                xml.append("\"\n");
                                xml.append("      numSeconds=\"");
                                xml.append(XMLHelper.encodeAttribute((String)p.getFirst()));
                                xml.append("\"/>\n");
                        }
                        xml.append(" </RefreshRates>\n");
                }

		// These XML comments restate the resolution rule applied by makeCustomerModelURL.
		xml.append(" <!-- Non-Absolute CustomerModel hrefs are evaluated -->\n");
		xml.append(" <!-- relative to the conf/share/organizations directory. -->\n");
		xml.append(" <CustomerModelSources\n");

		xml.append("     timeout=\"");
		xml.append(Integer.toString(customerModelSourceTimeout));
		xml.append("\"\n");

		xml.append("     ovwdbTimeout=\"");
		xml.append(Integer.toString(customerModelOvwdbTimeout));
		xml.append("\">\n");

		// href, type and parameters are read at the same index from the parallel source lists.
		if(customerModelSourceHref!=null && customerModelSourceHref.size()!=0) {
			for(i=0; i<customerModelSourceHref.size(); i++) {
				xml.append("  <CustomerModel\n");
				xml.append("      href=\"");
				xml.append(XMLHelper.encodeAttribute((String) customerModelSourceHref.get(i)));
				xml.append("\"\n");

				xml.append("      type=\"");
				xml.append(XMLHelper.encodeAttribute((String) customerModelSourceType.get(i)));
				xml.append("\"\n");

				xml.append("      parameters=\"");
				xml.append(((Boolean)customerModelSourceHasParameters.get(i)).booleanValue() ? "yes" : 
"no");
				xml.append("\"/>\n");
			}
		}
		xml.append(" </CustomerModelSources>\n");

		if(customerModelExportHref!=null && customerModelExportHref.size()!=0) {
			xml.append(" <CustomerModelExport>\n");
			for(i=0; i<customerModelExportHref.size(); i++) {
				xml.append("  <Destination\n");
				xml.append("      simplifyNodeNames=\"");

				// The flag is looked up by the export URL's external form; a destination with no
				// map entry, such as one added through setCustomerModelExportHref, is written as
				// "no".
				Boolean simplifyNodeNames =
					(Boolean)customerModelExportSimplifyNodeNames.get(((URL)customerModelExport.get(i)).toExternalForm());
				xml.append((simplifyNodeNames != null && simplifyNodeNames.booleanValue()) ? "yes" : "no");
				xml.append("\"\n");
				xml.append("      href=\"");
				xml.append(XMLHelper.encodeAttribute((String) customerModelExportHref.get(i)));
				xml.append("\"/>\n");
			}
			xml.append(" </CustomerModelExport>\n");
		}
		xml.append("</OVPortalConfig>\n");

		return xml.toString();
	}
	
	/**
	 * Writes only when dirty is set; otherwise it just logs. createNewFile creates an empty file
	 * if none exists and returns true, which marks the write as replacing nothing.
	 */
	public void save() throws IOException {
		File f = new File(SIPPath.getPath("SIP_FRAMEWORK_CONF_DIR")+PORTAL_CONFIG_FILE);
		if (dirty) {
			boolean didNotExist	= f.createNewFile();
			long lastModified	= f.lastModified();
			if (didNotExist  ||  lastModified <= lastRead) {
				// Safe:
				// * File did not exist prior to save, so it was not overwritten without
				//	 our knowing it.
				// * File has not changed since last read.  No changes have been made, so
				//	 saving should not lose critical information, just historical
				//	 information about exactly what has changed.
			}
			else {
				// The file changed on disk after it was last read or saved; it is still
				// overwritten, and only a warning is logged.
				Logging.println(2, PORTAL_CONFIG,
						"Overwriting changes to file " + f.getPath());
			}

			FileWriter fos = new FileWriter(f);
			fos.write(getXML());
			fos.close();
			// Updated after the write, so a following non-forced reinit sees the file as already
			// read and keeps the in-memory values.
			lastRead = System.currentTimeMillis();
			dirty = false;
			
			Logging.println(3, PORTAL_CONFIG,
									"Saved "+f.getPath());
		}
		else {
			Logging.println(3, PORTAL_CONFIG,
									"Did not save "+f.getPath()+": No configuration changes.");
		}
		return;
	}

	private String traceLevel;
	
	public synchronized String getTraceLevel() {
		return traceLevel;
	}
	
	public synchronized void setTraceLevel(String s) {
		// A change is detected with equals; when the old value is null, any non-null argument
		// counts as a change. Null or empty text is stored as null, so getXML then encodes an
		// unset level.
		dirty = (traceLevel == null) ? (dirty || (s != null)) : (dirty || (!traceLevel.equals(s)));
		traceLevel = s != null  &&  s.length() > 0 ? s : null;
	}
	
	private long maxLogSize;
	/**
	 * Used when maxLogSize is missing, negative or not a number.
	 */
	private final static long DEFAULT_MAX_LOG_SIZE = 10240000;
	
	public synchronized long getMaxLogSize() {
		return maxLogSize;
	}
	
	/**
	 * "2048" gives 2048; "", "-5" and "abc" all give the default, each with its own log message.
	 */
	public synchronized void setMaxLogSize(String s) {
		long max = DEFAULT_MAX_LOG_SIZE;
		try {
			if (s != null  &&  s.length() > 0) {
				max = Long.parseLong(s);
			} else {
				max = DEFAULT_MAX_LOG_SIZE;
				Logging.println(3, PORTAL_CONFIG,
					"No maxLogSize specified. Defaulting to " + max);
			}
			if (max < 0) {
				max = DEFAULT_MAX_LOG_SIZE;
				Logging.println(3, PORTAL_CONFIG,
					"Invalid maxLogSize \"" + s + "\". Defaulting to " + DEFAULT_MAX_LOG_SIZE);
			}
		} catch (NumberFormatException e) {
			max = DEFAULT_MAX_LOG_SIZE;
			Logging.println(1, PORTAL_CONFIG,
				"Invalid maxLogSize \"" + s + "\".  Defaulting to " + DEFAULT_MAX_LOG_SIZE);
		} finally {
			// The finally block runs on every path, so the chosen value is always stored and
			// compared with the previous one.
			dirty = dirty || (max != maxLogSize);
			maxLogSize = max;
		}
	}
	
	// Begin Portal Display / Style settings ------------------
	
	private String header;
	private String footer;
	private String LoginPage;
	private String AuthenticationProviderClass;
 	private String LogoutPage;
	private boolean ShowLogoutButton;

	private boolean showHeader;
	private boolean showFooter;
	private boolean showTabs;
	private boolean cacheXSL;
	
	public synchronized String getPortalHeader() {
		return header;
	}
	
	public synchronized void setPortalHeader(String s) {
		// Unlike setTraceLevel, the value is stored as given, so an empty string stays empty.
		dirty = (header == null) ? (dirty || (s != null)) : (dirty || (!header.equals(s)));
		header = s;
	}
	
	public synchronized String getPortalFooter() {
		return footer;
	}
	
	public synchronized void setPortalFooter(String s) {
		dirty = (footer == null) ? (dirty || (s != null)) : (dirty || (!footer.equals(s)));
		footer = s;
	}
	
	public synchronized boolean getShowHeader() {
		return showHeader;
	}
	
	/**
	 * Each boolean setter raises dirty only when the value actually changes.
	 */
	public synchronized void setShowHeader(boolean b) {
		dirty = dirty || (showHeader != b);
		showHeader = b;
	}
	
	public synchronized boolean getShowFooter() {
		return showFooter;
	}
	
	public synchronized void setShowFooter(boolean b) {
		dirty = dirty || (showFooter != b);
		showFooter = b;
	}
	
	public synchronized boolean getShowTabs() {
		return showTabs;
	}
	
	public synchronized void setShowTabs(boolean b) {
		dirty = dirty || (showTabs != b);
		showTabs = b;
	}
	
	public synchronized boolean getCacheXSL() {
		return cacheXSL;
	}
	
	public synchronized void setCacheXSL(boolean b) {
		dirty = dirty || (cacheXSL != b);
		cacheXSL = b;
	}
	
	public synchronized String getLoginPage() {
		return LoginPage;
	}
	
	/**
	 * Used only while parsing: empty text is stored as null, and dirty is not touched.
	 */
	private synchronized void setLoginPage(String s) {
		LoginPage = s != null  &&  s.length() > 0? s : null;
	}
	
	public synchronized String getAuthenticationProviderClass() { 
		return AuthenticationProviderClass;
	}

	private synchronized void setAuthenticationProviderClass(String s) {
		AuthenticationProviderClass = s != null  &&  s.length() > 0 ? s : null;
	}

	public synchronized String getLogoutPage() {
		return LogoutPage;
	}

	private synchronized void setLogoutPage(String s) {
		LogoutPage = s != null  &&  s.length() > 0 ? s : null;
	}

	public synchronized boolean getShowLogoutButton() {
		return ShowLogoutButton;
	}

	private synchronized void setShowLogoutButton(boolean b) {
		ShowLogoutButton = b;
	}

	private long SessionTimeout;	
    	private long InvalidSessionTimeout;
    	private long SessionCleanupInterval;

	public synchronized long getSessionTimeout() {
		return SessionTimeout;
	}
	
	public synchronized long getInvalidSessionTimeout() {
		return InvalidSessionTimeout;
	}
	
	public synchronized long getSessionCleanupInterval() {
		return SessionCleanupInterval;
	}
	
	/**
	 * "1800" gives 1800; any negative number gives -1; a missing or non-numeric value gives 0 with
	 * an error logged. Long.parseLong throws NumberFormatException for null as well as for bad
	 * text.
	 */
	private synchronized void setSessionTimeout(String s) {
		long timeout = 0;
		try {
			timeout = Long.parseLong(s);
		} catch (NumberFormatException e) {
			timeout = 0;
			Logging.println(1, PORTAL_CONFIG,
				"Authentication.SessionTimeout: invalid number '" + s + "': defaulting to 0 (use servlet engine default).");
		}
		if(timeout < 0)
			timeout = -1;
		setSessionTimeout(timeout);
	}
		
	private synchronized void setInvalidSessionTimeout(String s) {
		// 6*60*15 is 5400. A zero or negative number also falls back to 5400, but only a
		// non-numeric value is logged.
		long timeout = 6*60*15;
		try {
			timeout = Long.parseLong(s);
			if (timeout <= 0) timeout = 6*60*15;
		} catch (NumberFormatException e) {
			timeout = 6*60*15;
			Logging.println(1, PORTAL_CONFIG,
				"Authentication.InvalidSessionTimeout: invalid number '" + s + "': defaulting to " + timeout);
		}
		setInvalidSessionTimeout(timeout);
	}
	
	private synchronized void setSessionCleanupInterval(String s) {
		// 60*5 is 300, used for zero, negative or non-numeric input; only the non-numeric case is
		// logged.
		long timeout = 60*5;
		try {
			timeout = Long.parseLong(s);
			if (timeout <= 0) timeout = 60*5;
		} catch (NumberFormatException e) {
			timeout = 60*5;
			Logging.println(1, PORTAL_CONFIG,
					"Authentication.SessionCleanupInterval: invalid number '" + s + "': defaulting to " + timeout);
		}
		setSessionCleanupInterval(timeout);
	}
		
	/**
	 * The long overloads store the value with no range check; the String overloads above apply the
	 * defaults first.
	 */
	private synchronized void setSessionTimeout(long l) {
		SessionTimeout = l;
	}
	
	private synchronized void setInvalidSessionTimeout(long l) {
		InvalidSessionTimeout = l;
	}

	private synchronized void setSessionCleanupInterval(long l) {
		SessionCleanupInterval = l;
	}

	/**
	 * Defaults applied by processCustomerModelSources when an attribute is missing, non-numeric or
	 * negative.
	 */
	private static final int DEFAULT_CUSTOMER_MODEL_SOURCE_TIMEOUT = 0;
	private static final int DEFAULT_CUSTOMER_MODEL_OVWDB_TIMEOUT = 5;

	/**
	 * Lists are replaced as a whole on reload or by the href setters, never edited in place, so
	 * the copies handed out by the getters stay valid.
	 */
	private ArrayList customerModelSource            = new ArrayList();      // URLs
	private ArrayList customerModelExport            = new ArrayList();      // URLs
	private ArrayList customerModelSourceHref        = new ArrayList();      // Strings
	private ArrayList customerModelExportHref        = new ArrayList();      // Strings
	private HashMap   customerModelExportSimplifyNodeNames = new HashMap();  // keys = Strings (export URLs as external forms), values = Booleans
	private int       customerModelSourceTimeout;
	private int       customerModelOvwdbTimeout;

	// Lists corresponding to customerModelSource
	private ArrayList customerModelSourceType          = new ArrayList();  // Strings
	private ArrayList customerModelSourceHasParameters = new ArrayList();  // Booleans
	
	// Should always allow the default role
	private boolean AlwaysAllowDefaultRole;
	
	// returns always allows default role
	public synchronized boolean getAlwaysAllowDefaultRole() {
		return AlwaysAllowDefaultRole;
	}
	
	// sets always allow default role
	private synchronized void setAlwaysAllowDefaultRole(boolean b) {
		AlwaysAllowDefaultRole = b;
	}
	
	private boolean EnableXslTransformBuffer;
	
	public synchronized boolean getEnableXslTransformBuffer() {
		return EnableXslTransformBuffer;
	}

	private boolean EnableXslTransformLogging;
	public synchronized boolean getEnableXslTransformLogging() {
		return EnableXslTransformLogging;
	} 

	private boolean EnableResultsPaging;
	
	public synchronized boolean getEnableResultsPaging() {
		return EnableResultsPaging;
	} 
		
	/**
	 * Holds -1 when the configured value could not be parsed.
	 */
	private int RowsPerResultsPage;	
	
	public synchronized int getRowsPerResultsPage() {
		return RowsPerResultsPage;
	}
	
	private String InitialEntityToDisplay;
	
	public synchronized String getInitialEntityToDisplay() {
		return InitialEntityToDisplay;
	}

	private int DefaultSizeOfChart;
	
	public synchronized int getDefaultSizeOfChart() {
		return DefaultSizeOfChart;
	}
	
	private String UnicodeTTFFontForChart;
	
	public synchronized String getUnicodeTTFFontForChart() {
		return UnicodeTTFFontForChart;
	}
	
	
	public synchronized int getCustomerModelSourceTimeout() {
		return customerModelSourceTimeout;
	}

	/**
	 * Public setter: raises dirty on change but, unlike parsing, does not reject negative values.
	 */
	public synchronized void setCustomerModelSourceTimeout(int timeout) {
		dirty = dirty || (customerModelSourceTimeout != timeout);
		customerModelSourceTimeout = timeout;
	}

	public synchronized int getCustomerModelOvwdbTimeout() {
		return customerModelOvwdbTimeout;
	}

	/**
	 * Same behaviour as setCustomerModelSourceTimeout, with no range check.
	 */
	public synchronized void setCustomerModelOvwdbTimeout(int timeout) {
		dirty = dirty || (customerModelOvwdbTimeout != timeout);
		customerModelOvwdbTimeout = timeout;
	}
	
	private synchronized void setEnableXslTransformBuffer(boolean b) {
		EnableXslTransformBuffer = b;
	}

	private synchronized void setEnableXslTransformLogging(boolean b) {
		EnableXslTransformLogging = b;
	}

	private synchronized void setEnableResultsPaging(boolean b) {
		EnableResultsPaging = b;
	}
	
	private synchronized void setRowsPerResultsPage(int i) {
		RowsPerResultsPage = i;
	}

	private synchronized void setInitialEntityToDisplay(String s) {
		InitialEntityToDisplay = s;
	}

	private synchronized void setDefaultSizeOfChart(int i) {
		DefaultSizeOfChart = i;
	}

	private synchronized void setUnicodeTTFFontForChart(String s) {
		UnicodeTTFFontForChart = s;
	}


	/**
	 * ArrayList.clone is shallow, so callers may reorder or edit the returned list without
	 * affecting the configuration; the elements themselves are shared.
	 */
	public synchronized ArrayList getCustomerModelSourceURL() {
		return (ArrayList) customerModelSource.clone();
	}

	public synchronized ArrayList getCustomerModelSourceHref() {
		return (ArrayList) customerModelSourceHref.clone();
	}

	/**
	 * Replaces all four parallel source lists. Every accepted href gets type SimpleCustomerModel
	 * and parameters false, even if it was loaded earlier with other values. Invalid hrefs are
	 * logged, skipped and gathered into one IOException, thrown after the valid ones are stored
	 * and dirty is set. For example, two hrefs with one bad one keep a single entry and then
	 * throw.
	 */
	public synchronized void setCustomerModelSourceHref(ArrayList sources)
			throws IOException {
		int i, len;
		StringBuffer message = new StringBuffer();
	
		// ArrayList.equals compares element by element in order, so passing the current hrefs back
		// leaves dirty unchanged.
		if (customerModelSourceHref.equals(sources)) {
			// No change => no problem
			return;
		}
		
		dirty = true;
		
		// Source files have changed.  Read the new ones.

		len = sources.size();
		customerModelSource = new ArrayList(len);
		customerModelSourceHref = new ArrayList(len);
		customerModelSourceType = new ArrayList(len);
		customerModelSourceHasParameters = new ArrayList(len);
		for (i = 0;  i < len;  i++) {
			String href = (String) sources.get(i);
			if (href == null) continue;

			URL url = makeCustomerModelURL(href);
			if (url == null) {
				String msg =
					"Invalid SimpleCustomerModel source href: " + href;
				Logging.println(1, PORTAL_CONFIG, msg);
				if (message.length() != 0) message.append("\n");
				message.append(msg);
			} else {
				customerModelSourceHref.add(new String(href));
				customerModelSource.add(url);
				customerModelSourceType.add(new String("SimpleCustomerModel"));
				customerModelSourceHasParameters.add(new Boolean(false));
			}
		}

		if (message.length() > 0) {
			throw new IOException(message.toString());
		}
	}

	public synchronized ArrayList getCustomerModelSourceType() {
		return (ArrayList) customerModelSourceType.clone();
	}

	public synchronized ArrayList getCustomerModelSourceHasParameters() {
		return (ArrayList) customerModelSourceHasParameters.clone();
	}

	public synchronized ArrayList getCustomerModelExportURL() {
		return (ArrayList) customerModelExport.clone();
	}

	public synchronized ArrayList getCustomerModelExportHref() {
		return (ArrayList) customerModelExportHref.clone();
	}

	/**
	 * Shallow copy of the map: keys are export URL external forms and values are Booleans.
	 */
	public synchronized HashMap getCustomerModelExportSimplifyNodeNames() {
		return (HashMap) customerModelExportSimplifyNodeNames.clone();
	}

	/**
	 * Same flow as setCustomerModelSourceHref for the two export lists. The simplifyNodeNames map
	 * is not changed, so hrefs that resolve to an existing key keep their flag.
	 */
	public synchronized void setCustomerModelExportHref(ArrayList sources)
			throws IOException {
		int i, len;
		StringBuffer message = new StringBuffer();
	
		if (customerModelExportHref.equals(sources)) {
			// No change => no problem
			return;
		}
		
		dirty = true;
		
		// Destination attributes have changed.  Read the new ones.

		len = sources.size();
		customerModelExport = new ArrayList(len);
		customerModelExportHref = new ArrayList(len);
		for (i = 0;  i < len;  i++) {
			String href = (String) sources.get(i);
			if (href == null) continue;

			URL url = makeCustomerModelURL(href);
			if (url == null) {
				String msg =
					"Invalid SimpleCustomerModel export href: " + href;
				Logging.println(1, PORTAL_CONFIG, msg);
				if (message.length() != 0) message.append("\n");
				message.append(msg);
			} else {
				customerModelExportHref.add(new String(href));
				customerModelExport.add(url);
			}
		}

		if (message.length() > 0) {
			throw new IOException(message.toString());
		}
	}
	
	private ArrayList colorSchemes;
	
	/**
	 * Returns the live list rather than a copy; a caller's changes alter the configuration
	 * directly without raising dirty.
	 */
	public synchronized List getColorSchemes() {
		return colorSchemes;
	}
	
	/**
	 * Raises dirty when the new list is not equal to the current one.
	 */
	private synchronized void setColorSchemes(ArrayList a) {
		dirty = dirty || (!colorSchemes.equals(a));
		colorSchemes = a;
	}

        private ArrayList refreshRates;

        /**
         * Live list, as with getColorSchemes; the first slot of each Pair is the numSeconds
         * string.
         */
        public synchronized List getRefreshRates() {
                return refreshRates;
        }

        /**
         * Raises dirty when the new list is not equal to the current one.
         */
        private synchronized void setRefreshRates(ArrayList a) {
                dirty = dirty || (!refreshRates.equals(a));
                refreshRates = a;
        }

	
}
