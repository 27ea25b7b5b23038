package com.hp.ov.portal.core;

import com.hp.ov.portal.util.Logging;
import com.hp.ov.portal.util.OVURLDecoder;
import com.hp.ov.portal.util.Pair;
import com.hp.ov.portal.util.PatternMatcher;
import com.hp.ov.portal.util.PortalIDs;
import com.hp.ov.portal.util.SIPPath;
import com.hp.ov.portal.util.UrlConnector;
import com.hp.ov.portal.util.XMLHelper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * PortalView provides encapsulation of the key elements of the PortalView
 * xml file.
 */

public class PortalView {
    private static final String ROOT_NODE = "PortalView";

    // XML attribute names
    private static final String USER_NAME = "userName";
    private static final String REFRESH_RATE = "refreshRate";
    private static final String DEF_SHEET_ID = "defaultSheetID";
    private static final String COLOR_SCHEME = "colorScheme";
    private static final String SHOW_USERNAME = "showUserName";
    private static final String SHOW_DATETIME = "showDateTime";
    
    // XML String for roll up/down
    private static final String ROLLUP_TXT = "Roll up";
    private static final String ROLLDOWN_TXT = "Roll down";
    
    
    private static final String PORTAL_HEADER_ID = "portalHeader";
    private static final String PORTAL_FOOTER_ID = "portalFooter";

    private static final String PORTALVIEW = "PortalView";
    private static final String SHEET = "Sheet";
    private static final String MODULE_INSTANCE = "ModuleInstance";
    private static final String ID = "id";

    private Document doc;
    private String xmlFile; //portal view xml file name
    private String copyXmlFile; // copy on write xml file name
    private boolean dirty = false;	// true if records have been changed
    private Sheet[] sheets;

    // map of Views parsed so far, indexed by the name of the file.
    private static HashMap map = null;

    /**
     * Get a portal view object.
     * 
     * @param xmlView
     *            The name of the XML file containing the view data.
     */
    public static PortalView init(String xmlView) throws IOException {
	return init(xmlView, null);
    }
    
    /**
     * Get a portal view object.
     * 
     * @param baseXmlView
     *            The name of the XML file to read the view data from, if no
     *            modifications have been made to this view by the user.
     * @param copyXmlView
     *            The name of the XML file to read the view data from, if
     *            modifications have been made by the user will be saved to this
     *            file. Optional.
     */
    public static synchronized PortalView init(String baseXmlView, String copyXmlView) throws IOException {
	if (map == null) {
	    map = new HashMap(16);
	}
	PortalViewFileInfo fi = null;
	
	// if the xml file name contains "..", ignore any name passed in for the
	// copy on write file
	if ((copyXmlView != null) && (copyXmlView.indexOf("..") != -1)) {
	    Logging.println(1, "PortalView", "copy on write XML file name \"" + copyXmlView + "\" is not allowed");
	    copyXmlView = null;	    
	}
	
	// use the copy on write version if specified... this ensures that we
	// won't ever
	// see a version of a baseline xml file if the admin has edited the file
	boolean hasCopy = (copyXmlView != null);
	String xmlFile = (hasCopy) ? (copyXmlView) : (baseXmlView);

	fi = (PortalViewFileInfo) map.get(xmlFile);
	URL fullXmlFileURL = SIPPath.getURL("SIP_SHARE_CONF_DIR",  "views/" + xmlFile);

	boolean usingCache = false;
	if (fi != null) {
	    try {
		UrlConnector urlConnector = new UrlConnector(fullXmlFileURL);
		String formattedDate = DateFormat.getDateTimeInstance().format(new Date(fi.timestamp));
		long lastModified = urlConnector.getLastModified();
		Logging.println(5, "PortalView", "Checking cache: " + xmlFile + ": " + formattedDate);
		urlConnector.close();

		if ((lastModified == 0) || (lastModified > fi.timestamp)) {
		    if ((lastModified == 0) && (hasCopy)) {
		    	map.remove(xmlFile); // prevent caching problem when someone deletes a 'copy on write' views file
		    }
		}
		else {
		    usingCache = true;
		}
	    }
	    catch (FileNotFoundException e) {
		map.remove(xmlFile);
	    }
	}
	
	PortalView pv = null;
	if (!usingCache) {
	    pv = new PortalView(baseXmlView, copyXmlView);
	    UrlConnector urlConnector = new UrlConnector(fullXmlFileURL);
	    long lastModified = urlConnector.getLastModified(); 
	    String formattedDate = DateFormat.getDateTimeInstance().format(new Date(lastModified));
	    fi = new PortalViewFileInfo(pv, lastModified);
	    map.put(xmlFile, fi);
	    Logging.println(5, "PortalView", "Adding cache: " + xmlFile + ": " + formattedDate);
	    urlConnector.close();
	}
	else {
	    Logging.println(5, "PortalView", "Using cached");
	    pv = fi.view;
	}
	return pv;
    }

    /**
     * Construct view object (only called from init())
     * 
     * @param baseXmlView
     *            The name of the XML file containing the view data.
     * @param copyXmlView
     *            The name of the copy on write XML file, or null.
     */
    private PortalView(String baseXmlView, String copyXmlView) throws IOException {
	this.xmlFile = baseXmlView;
	this.copyXmlFile = copyXmlView;	    
	reparse();

    }

    /**
     * Parse the XML file
     */
    private void reparse() throws IOException {
    	// if a copy on write file exists, use it's contents
    	// if the copy on write file does not exist, use the view's contents
    	URL fullXmlFileURL = null;
    	if (copyXmlFile != null) {
    		fullXmlFileURL  = SIPPath.getURL("SIP_SHARE_CONF_DIR",  "views/" + copyXmlFile);
    		if (!UrlConnector.exists(fullXmlFileURL)) {
    	    		Logging.println(3, "PortalView", "The copy on write file ("+fullXmlFileURL.toExternalForm()+") does not exist, so the view will be read from the base view file");
    			fullXmlFileURL = SIPPath.getURL("SIP_SHARE_CONF_DIR",  "views/" + xmlFile);
    		}
    	} else {
    		fullXmlFileURL  = SIPPath.getURL("SIP_SHARE_CONF_DIR",  "views/" + xmlFile);
    	}
    		
    		
    	Logging.println(3, "PortalView", "Parsing: " + fullXmlFileURL);    	
    	

	try {
	    doc = XMLHelper.parse(fullXmlFileURL, true);
	    generateSheets();
	}
	catch (SAXException e) {
	    throw new IOException(e.toString());
	}
	if (!doc.getDoctype().getName().equals(ROOT_NODE)) {
	    throw new IOException("The document specified is not of the correct type");
	}

	// Create the Array of Sheet objects
	generateSheets();
    }

    private void generateSheets() {
	NodeList nl = doc.getElementsByTagName(SHEET);
	int l = nl.getLength();
	sheets = new Sheet[l];
	for (int i = 0; i < l; i++) {
	    sheets[i] = new Sheet((Element) nl.item(i));
	}
    }

    /** Returns true if the DTD was modified to point to a new path
     */
    private boolean updateDTDPath(String xmlFilePath) {
    	if (xmlFilePath.charAt(0)=='/') xmlFilePath=xmlFilePath.substring(1); 
    	int pathCount=0;
    	int ix=0;
    	while ((ix=xmlFilePath.indexOf('/', ix+1)) != -1) {
    		pathCount++;
    	}
    	
    	boolean needUpdate=false;
    	DocumentType dt = doc.getDoctype();
    	String systemId = dt.getSystemId();
    	String oldSystemId=systemId;
	    String publicId=dt.getPublicId();
	    String name=dt.getName();
    	
    	if (systemId != null) {
    		int index = systemId.lastIndexOf('/');
    		if (index != -1) {
    			systemId = systemId.substring(index+1);
    		}
    		
    		for (int i = 0; i < pathCount; i++) {
    			systemId = "../" + systemId;
    		}

    	}
    	
    	needUpdate = (! systemId.equals(oldSystemId));
    	
    	if (needUpdate) {
    	    DOMImplementation domImpl = doc.getImplementation();
    	    DocumentType newDoctype = domImpl.createDocumentType(name,publicId,systemId);
    	    Document newDoc = domImpl.createDocument(null, name, newDoctype);

    	    Element e = doc.getDocumentElement();
    	    NodeList nl = e.getChildNodes();
            NamedNodeMap attributes = e.getAttributes();
    	    Element newRoot = newDoc.getDocumentElement();
    	    
    	    for (int i = 0; i < nl.getLength(); i++) {
    	    	Node imported = newDoc.importNode(nl.item(i), true);
    	    	newRoot.appendChild(imported);
    	    }
    	    
            for (int i = 0; i < attributes.getLength(); i++) {
                Attr a = (Attr)attributes.item(i);
                newRoot.setAttribute(a.getName(),a.getValue());            	            	
            }

    	    doc=newDoc;
    	}
        
	    generateSheets();
    	return (needUpdate);
    }
    
    /**
     * Mark that this PortalView has modifications
     */
    protected void setDirty() {
	dirty = true;
    }

    /**
     * Save the data to the file.
     */
    protected void save() throws IOException {
    	// if there's a 'copy on write' version, we use that instead of the original
		URL fullXmlFileURL  = SIPPath.getURL("SIP_SHARE_CONF_DIR",  "views/" + xmlFile);
		boolean needReparse = false;

		// Only save file if content has changed
		if (dirty) {
			// use copy on write file if one is specified
			String xmlFileNameKey = copyXmlFile;
			if (copyXmlFile == null) {
				// no copy on write view exist yet, so we only use the original view file
				xmlFileNameKey = xmlFile;
			} else {
				fullXmlFileURL  = SIPPath.getURL("SIP_SHARE_CONF_DIR",  "views/" + copyXmlFile);
				needReparse=updateDTDPath(copyXmlFile);
			}
				
			Logging.println(3, "PortalView", "Saving: " + fullXmlFileURL);
	    
			XMLHelper.write(doc, fullXmlFileURL, false);
			dirty = false;
	    
			// ensure that we have the most recent copy of the view in memory for other servlets
			UrlConnector urlConnector = new UrlConnector(fullXmlFileURL);
			PortalViewFileInfo fi = (PortalViewFileInfo) map.get(xmlFileNameKey);
			long lastModified = urlConnector.getLastModified();
			String formattedDate = DateFormat.getDateTimeInstance().format(new Date(lastModified));
			fi.timestamp = lastModified;
			Logging.println(5, "PortalView", "Updating cache: " + xmlFileNameKey + ": " + formattedDate);
			urlConnector.close();
		} else {	
		    Logging.println(5, "PortalView", "View File is not dirty, not saving: " + fullXmlFileURL);
		}
		
	    try {
	    	if (needReparse) {
	    		doc = XMLHelper.parse(fullXmlFileURL, true);
	    		generateSheets();
	    	}
		}
		catch (SAXException e) {
		    throw new IOException(e.getMessage());
		}
    }

    /**
         * Return the Portal Header (typically used just for the background HTML)
         * 
         * @return Portal Header
         */
    protected String getPortalHeader() {
		Node n = doc.getElementsByTagName(PORTALVIEW).item(0);
		NamedNodeMap node_map = n.getAttributes();
		n = node_map.getNamedItem(PORTAL_HEADER_ID);
		return (n == null) ? (null) : (n.getNodeValue());
    }

    /**
         * Return the Portal Footer (typically used just for the background HTML)
         * 
         * @return Portal Footer
         */
    protected String getPortalFooter() {
		Node n = doc.getElementsByTagName(PORTALVIEW).item(0);
		NamedNodeMap node_map = n.getAttributes();
		n = node_map.getNamedItem(PORTAL_FOOTER_ID);
		return (n == null) ? (null) : (n.getNodeValue());
    }

    /**
     * Returns User's Name (non-Display Name) Need to look into whether or not
     * to display.
     * 
     * @return User name.
     */

    public String getUserName() {
	Node n = doc.getDocumentElement();
	NamedNodeMap node_map = n.getAttributes();
	n = node_map.getNamedItem(USER_NAME);
	return n.getNodeValue();
    }

    /**
         * Returns the state of the show User Display Name Flag.
         * 
         * @return state of show UserNameflag.
         */

    protected boolean getShowUserDisplayName() {
	Node n = doc.getDocumentElement();
	NamedNodeMap node_map = n.getAttributes();
	n = node_map.getNamedItem(SHOW_USERNAME);
	return XMLHelper.getBooleanValue(n.getNodeValue());
    }

    protected void setShowUserDisplayName(String value) {
	doc.getDocumentElement().setAttribute(SHOW_USERNAME, value);
	setDirty();
    }

    /**
         * Returns the state of the Date/Time flag.
         * 
         * @return state of Date/Time Flag.
         */

    protected boolean getShowDateTime() {
	Node n = doc.getDocumentElement();
	NamedNodeMap node_map = n.getAttributes();
	n = node_map.getNamedItem(SHOW_DATETIME);
	return XMLHelper.getBooleanValue(n.getNodeValue());
    }

    protected void setShowDateTime(String value) {
    	doc.getDocumentElement().setAttribute(SHOW_DATETIME, value);
	setDirty();
    }

    /**
         * Returns the list of Sheet IDs and Tab Titles
         * 
         * @return List containing Pairs of (ID, Title)
         */
    protected List getSheetIDTitle() {
	List nl = new ArrayList(sheets.length);

	for (int i = 0; i < sheets.length; i++) {
	    nl.add(new Pair(sheets[i].getID(), sheets[i].getTitle()));
	}
	return nl;
    }

    /**
         * Returns the Sheet with the given ID
         * 
         * @return the matching Sheet, or null if there is none
         */
    protected Sheet getSheetByID(String id) {
	for (int i = 0; i < sheets.length; i++) {
	    if (sheets[i].getID().equals(id)) {
		return sheets[i];
	    }
	}
	return null;
    }

    private int getNumColumns(String sheetId) {
	Sheet s = getSheetByID(sheetId);
	if (s == null)
	    return 0;
	return s.getNumColumns();
    }

    protected ModuleInstance[] getModules(String sheetId, String columnId) {
	Sheet s = getSheetByID(sheetId);
	if (s == null)
	    return null;
	return s.getColumn(Integer.parseInt(columnId)).getModuleInstances();
    }

    /**
         * Returns the ID of the default sheet
         * 
         * @return Default Sheet ID.
         */
    protected String getDefaultSheet() {
	return doc.getElementsByTagName(PORTALVIEW).item(0).getAttributes().getNamedItem(DEF_SHEET_ID).getNodeValue();
    }

    /**
         * set ID of the default sheet
         * 
         * @param newDefault
         *            id of sheet to be default
         */
    protected void setDefaultSheet(String newDefault) {
	doc.getElementsByTagName(PORTALVIEW).item(0).getAttributes().getNamedItem(DEF_SHEET_ID).setNodeValue(newDefault);
	setDirty();
    }

    /**
     * Create a new Sheet (tab) with the given title and column shape, returning
     * the sheetID
     */
    protected String addSheet(String title, String[] cols) {
	Logging.println(3, "PortalView", "Adding tabname: " + title);
	Logging.println(3, "PortalView", "Number cols: " + cols.length);
	for (int i = 0; i < cols.length; i++) {
	    Logging.println(3, "PortalView", i + ": " + cols[i]);
	}
	// Create the DOM elements for adding to the view
	try {
	    // First, the new Sheet element
	    Element e = doc.createElement("Sheet");
	    Attr att = doc.createAttribute("title");
	    att.setValue(title);
	    e.setAttributeNode(att);
	    boolean unique = false;
	    int x = 0;
	    String id = "";
	    while (unique == false) {
		x++;
		id = "sheet" + new Integer(x).toString();
		unique = isIDUnique(SHEET, id);
	    }
	    att = doc.createAttribute("id");
	    att.setValue("sheet" + x);
	    e.setAttributeNode(att);
	    // Then, for the number of columns, create Cloumns with correct
	    // widths
	    for (int i = 0; i < cols.length; i++) {
		// add a column with the requested width
		Element colElem = doc.createElement("Column");
		Attr widthAtt = doc.createAttribute("width");
		if (cols[i].equalsIgnoreCase("wide")) {
		    widthAtt.setValue("wide");
		}
		else {
		    widthAtt.setValue("narrow");
		}
		colElem.setAttributeNode(widthAtt);
		e.appendChild(colElem);
	    }
	    // append the new sheet to the root node
	    Element rootNode = (Element) doc.getElementsByTagName("PortalView").item(0);
	    rootNode.appendChild(e);
	    setDirty();
	    generateSheets();
	    return ("sheet" + x);
	}
	catch (DOMException ex) {
	    Logging.println(1, "PortalView", "Could not addSheet: " + title + " reason: " + ex);
	    return null;
	}
    }

    /**
     * Remove the sheet indicated.
     */
    protected void removeSheet(String tabID) {
	NodeList nl = doc.getElementsByTagName(SHEET);
	// can't remove the only sheet.
	if (nl.getLength() == 1) {
	    Logging.println(2, "PortalView", "Cannot remove last tab: " + tabID);
	    return;
	}
	// find node with desired ID;
	Node n = null;
	for (int i = 0; i < nl.getLength(); i++) {
	    if (tabID.equals(nl.item(i).getAttributes().getNamedItem(ID).getNodeValue())) {
		n = nl.item(i);
		break;
	    }
	}
	if (n == null) {
	    Logging.println(2, "PortalView", "Requested removal of non-existent sheet : " + tabID);
	    return;
	}
	// remove node from parent
	n.getParentNode().removeChild(n);
	setDirty();
	// Is it the current default? If so, select a default
	String def = getDefaultSheet();
	if (def.equals(tabID)) {
	    setDefaultSheet(doc.getElementsByTagName(SHEET).item(0).getAttributes().getNamedItem(ID).getNodeValue());
	}
	generateSheets();
    }

    protected List getColumns(String sheetId) {
	int num = getNumColumns(sheetId);
	List nl = new ArrayList(num);
	Sheet s = getSheetByID(sheetId);

	if (s == null) {
	    return new ArrayList();
	}
	for (int i = 1; i <= num; i++) {
	    Column c = s.getColumn(i);
	    nl.add(new Pair(Integer.toString(i), c.getWidth()));
	}

	return nl;
    }

    /**
     * Remove the module instance indicated from the view.
     */
    protected boolean removeModuleInstance(String miID) {
	NodeList nl = doc.getElementsByTagName(MODULE_INSTANCE);
	// find node with desired ID;
	Node n = null;
	for (int i = 0; i < nl.getLength(); i++) {
	    n = nl.item(i);
	    if (miID.equals(n.getAttributes().getNamedItem(ID).getNodeValue())) {
		// remove node from parent
		n.getParentNode().removeChild(n);
		setDirty();
		return true;
	    }
	}
	return false;
    }

    /**
     * Retrieve a new instance of a ModuleInstance in order to renter to client.
     */
    protected ModuleInstance getModuleInstance(String miID) {
	NodeList nl = doc.getElementsByTagName(MODULE_INSTANCE);
	for (int i = 0; i < nl.getLength(); i++) {
	    if (miID.equals(nl.item(i).getAttributes().getNamedItem(ID).getNodeValue())) {
		return new ModuleInstance(nl.item(i));
	    }
	}
	return null;
    }

    protected void readdModule(Element e, Column c) {
	Element colE = c.getColumnElement();
	if (!isIDUnique(MODULE_INSTANCE, (e.getAttribute(ID)))) {
	    int start = c.getModuleInstances().length;
	    String id = "";
	    boolean unique = false;
	    int x = start;
	    while (unique == false) {
		x++;
		id = "module" + new Integer(x).toString();
		unique = isIDUnique(MODULE_INSTANCE, id);
	    }
	    e.setAttribute(ID, "module" + x);
	}
	colE.appendChild(e);
    }

    /**
     * Add a module instance to the Sheet indicated
     * 
     * @param String
     *            classID of module class to instantiate
     * @param String
     *            colID of column to place module into
     * @param String
     *            sheetID of sheet for
     * @return boolean Whether the moduleInstance was successfully added.
     */
    protected boolean addModule(String classID, String colID, String sheetID) {
	// Define local variables
	Sheet s = getSheetByID(sheetID);
	if (s == null) {
	    Logging.println(1, "PortalView", "addModuleToSheet - could not find sheetID: " + sheetID);
	    return (false);
	}

	// Determine the baseId for the new ModuleInstance.
	NodeList nl = doc.getElementsByTagName(MODULE_INSTANCE);
	int start = nl.getLength();
	Logging.println(3, "PortalView", "moduleCount = " + start);

	Column col;
	Element colE;
	try {
	    col = s.getColumn(Integer.parseInt(colID));
	    if (col == null) {
		Logging.println(1, "PortalView", "unable to add to invalid column: " + colID);
		return (false);
	    }
	    colE = col.getColumnElement();
	}
	catch (NumberFormatException e) {
	    Logging.println(1, "PortalView", "addModuleToSheet - invalid column: " + e);
	    return (false);
	}
	String id = null;
	boolean unique = false;
	int x = start;
	while (unique == false) {
	    x++;
	    id = "module" + new Integer(x).toString();
	    unique = isIDUnique(MODULE_INSTANCE, id);
	}
	Logging.println(3, "PortalView", "using ID = module" + x);
	ModuleRegistration mr = ModuleManager.getModuleManager().getModuleRegistration(classID);
	// Continue only if valid classid passed in
	if (mr == null) {
	    Logging.println(1, "PortalView", "addModuleToSheet - invalid module Class ID: " + classID);
	    return (false);
	}
	try {
	    // The XMLFragment File has the XML markup needed to overwrite the
        // XML
        // File template for the new module.
	    URL url = SIPPath.getURL("SIP_MODULE_REGISTRATION_DIR",  mr.getDefaultConfigXML());
	    Logging.println(3, "PortalView", "About to parse: " + url);
	    
	    // Create Model Instance and add new attributes to the ModuleInstance
	    Element e = doc.createElement(MODULE_INSTANCE);

	    Attr att = doc.createAttribute("title");
	    att.setValue(mr.getTitle());
	    e.setAttributeNode(att);

	    att = doc.createAttribute("id");
	    att.setValue("module" + Integer.toString(x));
	    e.setAttributeNode(att);

	    att = doc.createAttribute("classid");
	    att.setValue(mr.getName());
	    e.setAttributeNode(att);

	    att = doc.createAttribute("help");
	    att.setValue(mr.getHelpUrl());
	    e.setAttributeNode(att);

	    att = doc.createAttribute("rollupState");
	    att.setValue("down");
	    e.setAttributeNode(att);

	    SAXParserFactory spf = SAXParserFactory.newInstance();
	    spf.setValidating(false);
	    SAXParser sp = spf.newSAXParser();
	    XMLReader xr = sp.getXMLReader();
	    xr.setFeature("http://xml.org/sax/features/namespaces", true);
	    xr.setFeature("http://xml.org/sax/features/namespace-prefixes", false);
	    ModuleInstanceFactory miFactory = new ModuleInstanceFactory(doc, e);
	    xr.setContentHandler(miFactory);
	    xr.parse(url.toExternalForm());

	    colE.appendChild(miFactory.getModuleInstance());
	    setDirty();
	    return (true);
	}
	catch (NullPointerException e) {
	    Logging.println(1, "PortalView", "DTD and XML fragment must be specified." + e);
	    return (false);
	}
	catch (Exception e) {
	    Logging.println(1, "PortalView", "Could not parse XML fragment file " + e);
	    return (false);
	}
    }

    /**
     * Ensure that ID is unique
     * 
     * @param tagName
     *            name of Node type
     * @param id
     *            ID to check for uniqueness
     * @return boolean true if unique
     */
    private boolean isIDUnique(String tagName, String id) {
	NodeList nl = doc.getElementsByTagName(tagName);
	for (int i = 0; i < nl.getLength(); i++) {
	    if (id.equals(nl.item(i).getAttributes().getNamedItem(ID).getNodeValue())) {
		return false;
	    }
	}
	return true;
    }

    /**
     * Get View's refresh rate.
     * 
     * @return String refresh rate.
     */
    protected String getRefreshRate() {
	return doc.getDocumentElement().getAttribute(REFRESH_RATE);
    }

    /**
     * Set View's refresh rate.
     */
    protected void setRefreshRate(String rate) {
	doc.getDocumentElement().setAttribute(REFRESH_RATE, rate);
	setDirty();
    }

    /**
     * Get View's Color Scheme. This is really just the applied style sheet.
     * 
     * @return String color scheme.
     */
    protected String getStyleSheet() {
	return doc.getDocumentElement().getAttribute(COLOR_SCHEME);
    }

    /**
     * Set View's Color Scheme. This is really just the applied style sheet.
     */
    protected void setStyleSheet(String scheme) {
	doc.getDocumentElement().setAttribute(COLOR_SCHEME, scheme);
	setDirty();
    }

    /**
     * Change the order of the sheets (tabs)
     * 
     * @param newTabOrder
     *            String of sheet (tabs) IDs, comma separated
     */
    protected synchronized void reorderSheets(String newTabOrder) {
	if (newTabOrder == null || newTabOrder.length() == 0)
	    return;
	Logging.println(5, "PortalView", "Reorder tabs parameter: " + newTabOrder);

	List l = PatternMatcher.split("/[,]/", newTabOrder);
	Node panel = doc.getElementsByTagName(PORTALVIEW).item(0);
	List holdingContainer = new ArrayList();
	for (int j = 0; j < sheets.length; j++) {
	    holdingContainer.add(panel.removeChild(sheets[j].getElement()));
	}
	int numSheet = l.size();
	for (int j = 0; j < numSheet; j++) {
	    String id = l.get(j).toString();
	    Sheet s = getSheetByID(id);
	    if (s == null) {
		Logging.println(1, "PortalView", "Invalid sheet found when reordering: \"" + id + "\"");
	    }
	    else {
		Element e = s.getElement();
		panel.appendChild(e);
	    }
	}
	setDirty();
	// Clear the holding container
	holdingContainer.clear();
	generateSheets();
    }

    /**
     * Change the order of the modules in a given column
     * 
     * @param sheetID
     *            Sheet (tab) ID
     * @param columnID
     *            Column ID within Sheet
     * @param newModuleOrder
     *            String of module IDs, comma separated
     */
    private synchronized void reorganizeModules(String sheetID, String columnID, String newModuleOrder) {
	Sheet s = getSheetByID(sheetID);
	if (s == null) {
	    Logging.println(2, "PortalView", "Can't reorder Modules on invalid sheet: \"" + sheetID + "\"");
	    return;
	}
	Column col = null;
	try {
	    col = s.getColumn(Integer.parseInt(columnID));
	}
	catch (NumberFormatException ex) {
	    Logging.println(1, "PortalView", "Can not reorder modules in invalid column: \"" + columnID + "\"");
	    return;
	}
	catch (ArrayIndexOutOfBoundsException ex1) {
	    Logging.println(1, "PortalView", "Can not reorder modules in invalid column: \"" + columnID + "\"");
	    return;
	}
	ModuleInstance[] mi = col.getModuleInstances();

	List l = PatternMatcher.split("/[,]/", newModuleOrder);

	List holdingContainer = new ArrayList();
	for (int j = 0; j < mi.length; j++) {
	    Element e = (Element) mi[j].getModuleElement();
	    holdingContainer.add(col.getColumnElement().removeChild(e.getParentNode()));
	}
	int numModules = l.size();
	for (int j = 0; j < numModules; j++) {
	    List parts = PatternMatcher.split("/[:]/", l.get(j).toString());
	    int moduleIndex;
	    String modIndex = (String) parts.get(0);
	    try {
		moduleIndex = Integer.parseInt(modIndex);
	    }
	    catch (NumberFormatException ex) {
		Logging.println(1, "PortalView", "Got a bad module index while reordering column");
		continue;
	    }
	    if (moduleIndex == -1) {
		// this is for a new module
		String id = (String) parts.get(1);
		addModule(id, columnID, sheetID);
	    }
	    else {
		readdModule((Element) holdingContainer.get(moduleIndex - 1), col);
	    }
	}
	// Clear the holding container
	holdingContainer.clear();
	setDirty();
    }

    /**
     * Change the order of the Columns in a given sheet
     * 
     * @param sheetID
     *            Sheet (tab) ID
     * @param newColumnOrder
     *            String of column IDs, comma separated
     */
    private synchronized void reorganizeColumns(String sheetID, String newColumnOrder) {
	Sheet s = getSheetByID(sheetID);
	if (s == null) {
	    Logging.println(2, "PortalView", "Can't reorder columns on invalid sheet: \"" + sheetID + "\"");
	    return;
	}
	Column[] col = s.getColumns();
	List l = PatternMatcher.split("/[,]/", newColumnOrder);
	// Remove all children Column elements from the DOM document and stash
	// them in the holding list
	List holdingContainer = new ArrayList();
	for (int j = 0; j < col.length; j++) {
	    Element e = col[j].getColumnElement();
	    holdingContainer.add(s.getElement().removeChild(e));
	}
	int numColumns = l.size();
	setDirty();
	for (int j = 0; j < numColumns; j++) {
	    List parts = PatternMatcher.split("/[:]/", l.get(j).toString());
	    int columnIndex;
	    String colIndex = (String) parts.get(0);
	    try {
		columnIndex = Integer.parseInt(colIndex);
	    }
	    catch (NumberFormatException ex) {
		Logging.println(1, "PortalView", "Got a bad column index while reordering");
		continue;
	    }
	    if (columnIndex == -1) {
		// this is a new column; create it
		Element colElem = doc.createElement("Column");
		Attr att = doc.createAttribute("width");
		if (((String) parts.get(1)).equalsIgnoreCase("wide")) {
		    att.setValue("wide");
		}
		else {
		    att.setValue("narrow");
		}
		colElem.setAttributeNode(att);
		s.getElement().appendChild(colElem);
	    }
	    else {
		// this is a column we found removed earlier; readd it
		s.getElement().appendChild((Node) holdingContainer.get(columnIndex - 1));
	    }
	}
	// Clear the holding container
	holdingContainer.clear();
    }

    protected String handleColumnEdit(HttpServletRequest req, HttpServletResponse res) throws IOException {
	String newColumnOrder = req.getParameter("columnList");
	if (newColumnOrder == null) {
	    return req.getContextPath();
	}
	String nextPage = req.getParameter("returnURL");
	if (nextPage == null || !isLocalURL(nextPage, req)) {
	    nextPage = req.getContextPath();
	}
	String columnID = req.getParameter("colID");
	String sheetID = req.getParameter("tabID");
	if (sheetID == null || columnID == null) {
	    return req.getContextPath();
	}
	// The reorganizeModules reorders the existing modules and inserts new
	// ones.
	reorganizeModules(sheetID, columnID, newColumnOrder);
	save();
	return nextPage;
    }

    protected String handleSheetEdit(HttpServletRequest req, HttpServletResponse res) throws IOException {
	// next page to return to
	String nextPage = req.getParameter("nextPage");
	String gotoPersonalize = PortalIDs.makePortalActionURL("Personalize", res);
	if (nextPage != null && nextPage.length() > 0 && !isLocalURL(nextPage, req)) {
	    nextPage = null;
	}

	String userSelectedTabName = OVURLDecoder.getUTF8Parameter(req, "tabName");
	if (userSelectedTabName == null) {
	    return gotoPersonalize;
	}
	String newColumnOrder = req.getParameter("columnList");
	if (newColumnOrder == null) {
	    return gotoPersonalize;
	}
	String returnURL = req.getParameter("returnURL");
	if (returnURL == null) {
	    return gotoPersonalize;
	}
	String sheetID = req.getParameter("tabID");
	if (sheetID != null) {
	    reorganizeColumns(sheetID, newColumnOrder);
	    Sheet s = getSheetByID(sheetID);
	    if (s != null) {
		s.setTitle(userSelectedTabName);
	    }
	    save();
	    if (nextPage != null && nextPage.length() > 0) {
	    	return nextPage;
	    } else if (returnURL.equals("gotoPersonalize")) {
	    		return gotoPersonalize;
	    } else {
	    		return PortalIDs.makeTabActionURL("SelectTab", sheetID, res);
	    }
	} else {
	    // No sheet ID given, so create a new sheet with the requested
	    // column widths
	    StringTokenizer columnParts = null;
	    String columnSpec = null;
	    StringTokenizer st = new StringTokenizer(newColumnOrder, ",");
	    int numTokens = st.countTokens();
	    String[] widths = new String[numTokens];
	    for (int i = 0; i < numTokens; i++) {
		columnSpec = st.nextToken();
		columnParts = new StringTokenizer(columnSpec, ":");
		// ignore the column number sent
		columnParts.nextToken();
		widths[i] = columnParts.nextToken();
	    }
	    String sheetid = addSheet(userSelectedTabName, widths);
	    save();
	    if (nextPage != null && nextPage.length() > 0) {
		return nextPage;
	    }
	    else if (returnURL.equals("gotoPersonalize")) {
		return gotoPersonalize;
	    }
	    else {
		return PortalIDs.makeTabActionURL("SelectTab", sheetid, res);
	    }
	}
    }

    /**
     * Returns true if the URL is relative, or is an http(s) URL on the host
     * that received the request.
     */
    private static boolean isLocalURL(String url, HttpServletRequest req) {
	try {
	    URI uri = new URI(url);
	    String scheme = uri.getScheme();
	    if (scheme == null && uri.getRawAuthority() == null && !url.startsWith("//")) {
		return true;
	    }
	    if (scheme != null && !scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https")) {
		return false;
	    }
	    String host = uri.getHost();
	    return host != null && host.equalsIgnoreCase(req.getServerName());
	}
	catch (URISyntaxException e) {
	    return false;
	}
    }

    protected void handleContentSelections(HttpServletRequest req) {
	String sheetID = req.getParameter("tabID");
	Sheet s = getSheetByID(sheetID);
	// something is seriously wrong here
	if (s == null) {
	    // nothing to do
	    Logging.println(1, "PortalView", "Recieved Sheet Edits for an unknown sheet");
	    return;
	}
	Enumeration enum0 = req.getParameterNames();
	TreeSet ts = new TreeSet();
	while (enum0.hasMoreElements()) {
	    String param = (String) (enum0.nextElement());
	    // skip all the irelavent pieces of the parameters to avoid confusion
	    if (param.equals("HandleTabEdit") || param.equals("tabID") || param.equals("portalAction")) {
		continue;
	    }
	    ts.add(param);
	}
	// The parameter names are the classids of the moduleinstances to
	// display
	// delete all moduleInstances not included in this set.
	Column columns[] = s.getColumns();
	for (int i = 0; i < columns.length; i++) {
	    ModuleInstance modules[] = columns[i].getModuleInstances();
	    for (int j = 0; j < modules.length; j++) {
		String moduleInstanceClassId = modules[j].getModuleRegistration().getName();
		if (!ts.contains(moduleInstanceClassId)) {
		    Logging.println(3, "PortalView", "Removing moduleInstance \"" + modules[j].getName()
			    + "\" because it is not one of the types the user desires on this sheet");
		    removeModuleInstance(modules[j].getName());
		    setDirty();
		}
		else {
		    ts.remove(moduleInstanceClassId);
		}
	    }
	}
	// OK, so now all we have left in the TreeSet are the desired
	// ModuleInstance class_ids that are missing from the current sheet. So
	// we want to add a
	// new ModuleInstance of this type to columns of valid size.
	ModuleRegistration mr;
	Iterator i = ts.iterator();
	while (i.hasNext()) {
	    String moduleClassId = (String) i.next();
	    mr = ModuleManager.getModuleManager().getModuleRegistration(moduleClassId);
	    if (mr == null) {
		continue; // not a module class id
	    }
	    String whichCol = null;
	    if (mr.isAnyWidth()) {
		whichCol = "1";
	    }
	    else if (mr.isNarrowWidth()) {
		for (int j = 0; j < columns.length; j++) {
		    if (columns[j].isNarrowWidth()) {
			whichCol = Integer.toString(j + 1);
			break;
		    }
		}
		if (whichCol == null) {
		    Logging.println(1, "PortalView", "Could not add an instance of module class: \"" + moduleClassId
			    + "\" because no column with a narrow width exists on the sheet \"" + s.getTitle() + "\"");
		}
	    }
	    else if (mr.isWideWidth()) {
		for (int j = 0; j < columns.length; j++) {
		    if (columns[j].isWideWidth()) {
			whichCol = Integer.toString(j + 1);
			break;
		    }
		}
		if (whichCol == null) {
		    Logging.println(1, "PortalView", "Could not add an instance of module class: \"" + moduleClassId
			    + "\" because no column with a wide width exists on the sheet \"" + s.getTitle() + "\"");
		}
	    }
	    if (whichCol != null) {
		addModule(moduleClassId, whichCol, sheetID);
		setDirty();
	    }
	}
    }
}
