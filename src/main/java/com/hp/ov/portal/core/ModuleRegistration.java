package com.hp.ov.portal.core;

import com.hp.ov.portal.util.Logging;
import com.hp.ov.portal.util.NameAndTitle;
import com.hp.ov.portal.util.XMLHelper;
import com.hp.ov.portal.util.exception.CurrentlyNotConfiguredException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class contains all the metadata for a module servlet.
 *
 * @see com.hp.ov.portal.core.ModuleManager
 * 
 */
public class ModuleRegistration implements NameAndTitle {

  private static final String SUBSYSTEM = "portal";
  
  private static final String VENDOR_NAME   = "vendorName";
  private static final String VENDOR_URL    = "vendorURL";
  private static final String DESCRIPTION   = "description";
  private static final String VERSION       = "version";
  private static final String CATEGORY      = "category";
  private static final String TITLE         = "title";
  private static final String CLASSID       = "classid";
  private static final String IMPLEMENTATION= "implementation";
  private static final String DISPLAYABLE   = "displayable";
  private static final String OUTPUT_TYPE   = "outputType";
  private static final String ADD           = "add";
  private static final String EDIT          = "edit";
  private static final String ADMIN         = "admin";
  private static final String ADMIN_HELP_URL= "adminHelp";
  private static final String HELP_URL      = "help";

  /**
   * These are the same width literals Column uses, also compared ignoring case.
   */
  static final String NARROW_WIDTH  = "narrow";
  static final String WIDE_WIDTH    = "wide";
  static final String ANY_WIDTH     = "any";

  private static final String CONFIG_DTD    = "configDTD";
  private static final String CONFIG_XML    = "defaultConfigXML";
  private static final String MODULE_TIMEOUT = "moduleTimeout";
  private static final String ICON = "icon";

  /**
   * All metadata is read from the DOM element on each call; nothing is cached. Only title, help
   * and adminHelp may be absent. Any other missing attribute throws NullPointerException.
   */
  private Element dom;
  private HttpServlet servlet;
  private long lastAccess;
 
  /**
   * Constructor taking the module tag as a DOM node.
   * The node should include the attributes for the
   * module for registration.
   */
  public ModuleRegistration(Element entry) {
    dom = entry;
    // The idle clock starts at construction and is refreshed by each getServlet call.
    lastAccess = System.currentTimeMillis();
  }

  public String getVendorName() {
    return dom.getAttributes().getNamedItem(VENDOR_NAME).getNodeValue();
  }

  public String getVendorURL() {
    return dom.getAttributes().getNamedItem(VENDOR_URL).getNodeValue();
  }
  
  public String getDescription() {
    return dom.getAttributes().getNamedItem(DESCRIPTION).getNodeValue();
  }
  
  public String getVersion() {
    return dom.getAttributes().getNamedItem(VERSION).getNodeValue();
  }
  
  public String getCategory() {
    return dom.getAttributes().getNamedItem(CATEGORY).getNodeValue();
  }
  
  public String getTitle() {
    Node n = dom.getAttributes().getNamedItem(TITLE);
    return n == null ? null : n.getNodeValue();
  }
  
  public String getIconUrl() {
    return dom.getAttributes().getNamedItem(ICON).getNodeValue();
  }
  
  public String getName() {    
    return dom.getAttributes().getNamedItem(CLASSID).getNodeValue();
  }
  
  public String getImplementation() {
    return dom.getAttributes().getNamedItem(IMPLEMENTATION).getNodeValue();
  }
  
  /**
   * Returns the HttpServlet corresponding to this module.  If this module
   * has been instantiated already, it will return the already created
   * servlet.  Currently the timeouts are not checked at this time.
   * 
   * @return the HttpServlet corresponding to this module
   * @throws CurrentlyNotConfiguredException if the module failed to initialize or its
   *         initialization was rooted in a CurrentlyNotConfiguredException
   */
  public synchronized HttpServlet getServlet(ServletConfig config) throws CurrentlyNotConfiguredException {
    // Access time is refreshed on every call, even one that fails, which pushes back the idle
    // timeout.
    lastAccess = System.currentTimeMillis();
    if (servlet == null) {
      String classname = null;
      try {
        // strip the leading "/servlet/" from the implementation
        classname = getImplementation().substring(9);
        Logging.println(3,SUBSYSTEM, "Creating module instance: " + classname);
        // Requires a public no-argument constructor. The field is assigned before init, under this
        // registration's lock; if init throws, the catch resets it to null, so the next call tries
        // to create the servlet again.
        servlet = (HttpServlet) Class.forName(classname).newInstance();
        servlet.init(config);
      }
      catch (Exception e) {
        //this doesn't mean that the modulemanager should quit, just that
        //this particular servlet experienced weirdness
        servlet = null;  
        Logging.printStack(1, SUBSYSTEM, 
          "Could not instantiate " + classname, e);
        
        // Any failure becomes CurrentlyNotConfiguredException, with the reason of a
        // CurrentlyNotConfiguredException that is the root cause of a ServletException.
        if(!(e instanceof ServletException)) {
          //throw an Exception to let the caller know that the servlet is not available
          throw new CurrentlyNotConfiguredException(SUBSYSTEM, "This module failed to initialize");
        }
        ServletException ex = (ServletException)e;
        Throwable rootCause = ex.getRootCause();
        if (rootCause instanceof CurrentlyNotConfiguredException) {
          CurrentlyNotConfiguredException ex2 = (CurrentlyNotConfiguredException) rootCause;
          // The reason is passed on, but it is re-raised under this class's subsystem.
          throw new CurrentlyNotConfiguredException(SUBSYSTEM, ex2.getReason());
        }
        throw new CurrentlyNotConfiguredException(SUBSYSTEM, "This module failed to initialize");
      }
    }
    return servlet;
  }
  
  public boolean isDisplayable() {
    return XMLHelper.getBooleanValue(dom.getAttributes().getNamedItem(DISPLAYABLE).getNodeValue());
  }  
  
  public boolean isWideWidth() {
    return dom.getAttributes().getNamedItem(OUTPUT_TYPE).getNodeValue().equalsIgnoreCase(WIDE_WIDTH);
  }
  
  public boolean isNarrowWidth() {
    return dom.getAttributes().getNamedItem(OUTPUT_TYPE).getNodeValue().equalsIgnoreCase(NARROW_WIDTH);
  }
  
  public boolean isAnyWidth() {
    return dom.getAttributes().getNamedItem(OUTPUT_TYPE).getNodeValue().equalsIgnoreCase(ANY_WIDTH);
  }
  
  public String getOutputType() {
    return dom.getAttributes().getNamedItem(OUTPUT_TYPE).getNodeValue();
  }

  public boolean allowAdd() {
    // True only when both add and displayable are true. The non-short-circuit & reads both
    // attributes, so both must exist.
    boolean add = XMLHelper.getBooleanValue(dom.getAttributes().getNamedItem(ADD).getNodeValue());
    boolean display = XMLHelper.getBooleanValue(dom.getAttributes().getNamedItem(DISPLAYABLE).getNodeValue());
    return add & display;
  }
  
  /**
   * Reads the edit attribute of this module.
   * 
   * @return true if the module can be edited
   */  
  public boolean allowEdit() {
    return XMLHelper.getBooleanValue(dom.getAttributes().getNamedItem(EDIT).getNodeValue());
  }
  
  public boolean allowAdmin() {
    return XMLHelper.getBooleanValue(dom.getAttributes().getNamedItem(ADMIN).getNodeValue());    
  }
  
  public String getHelpUrl() {
    Node n = dom.getAttributes().getNamedItem(HELP_URL);
    return n == null ? null : n.getNodeValue();
  }

  public String getAdminHelpUrl() {
    Node n = dom.getAttributes().getNamedItem(ADMIN_HELP_URL);
    return n == null ? null : n.getNodeValue();
  }
  
  public String getConfigDTD() {
    return dom.getAttributes().getNamedItem(CONFIG_DTD).getNodeValue();
  }
  
  public String getDefaultConfigXML() {
    return dom.getAttributes().getNamedItem(CONFIG_XML).getNodeValue();
  }

  /**
   * Timeout is in minutes. A non-numeric value falls back to 60 and is logged on every call; a
   * missing attribute throws NullPointerException before the try.
   */
  public long getModuleTimeout() {
    String value = dom.getAttributes().getNamedItem(MODULE_TIMEOUT).getNodeValue();
    long lValue = 60;
    try {
      lValue = Long.parseLong(value);
    }
    catch (Exception e) {
      Logging.println(1, SUBSYSTEM, 
        "Could not parse the moduleTimeout using " + 
          lValue + " minute timeout.");
    }
    return lValue;
  }
  
  /**
   * 
   * @return the time that the modules servlet was last accessed
   */
  protected long lastAccessed() {
    return lastAccess;
  }
  
  /**
   * Idle once lastAccess plus timeout times 60,000 ms is earlier than now. For example, a timeout
   * of 30 makes the servlet eligible 1,800,000 ms after last access. Because cleanup runs each
   * minute, the actual destroy may come up to about a minute later. No servlet means nothing to
   * destroy.
   */
  protected boolean needsDestroy() {
    if (servlet != null && 
          (lastAccessed() + getModuleTimeout() * 60 * 1000) < System.currentTimeMillis()) {
      return true;
    }
    return false;
  }
  
  /**
   * Destroys the servlet if one has been defined.
   * This method, in most cases, should be done when
   * the context is being destroyed.
   */
  protected synchronized void destroyServlet() {
    // Clearing the reference means the next getServlet creates a new instance and calls init
    // again.
    if (servlet != null) {
      servlet.destroy();
      servlet = null;
    }
  }
}
