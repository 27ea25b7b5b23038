/*
 * Describes one portal module and manages the lifetime of the servlet that implements it. The
 * constructor sets identity and help fields, and makeReal later replaces the vendor, category,
 * display and configuration defaults. getServlet creates the servlet on first use, reusing it on
 * later calls and stamping the access time on each one. needsDestroy compares that time with the
 * module timeout, and destroyServlet discards the instance so the next getServlet builds a fresh
 * one. The two configuration accessors throw when makeReal has not supplied their values.
 */
package com.hp.ov.portal.core;

import com.hp.ov.portal.util.Logging;
import com.hp.ov.portal.util.exception.CurrentlyNotConfiguredException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

public class PortalModuleRegistration extends ModuleRegistration
{
    /**
     * Thrown by getConfigDTD and getDefaultConfigXML when the matching field is null, as it is
     * until makeReal passes a non-null value.
     */
    private static final String UNSUPPORTED_MESSAGE = "This module is an administrative module and cannot be associated with a view";
    private static final String SUBSYSTEM = "portal";

    private String name;
    private String title;
    private String vendor = "Example Vendor";
    private String url = "http://vendor.example";
    private String version;
    private String description;
    private String category = "SIP Internal";
    private String iconUrl = "/OvSipDocs/C/images/defaultIcon.gif";
    private String outputType = "none";
    /**
     * displayable, add and edit stay false until makeReal sets them; admin is set only by the
     * constructor.
     */
    private boolean displayable = false, add = false, edit = false, admin;

    private String helpUrl;
    private String adminHelpUrl;
    private String implementation;

    /**
     * Both stay null unless makeReal supplies them, and null makes their accessors throw instead
     * of returning.
     */
    private String m_configDTD = null;
    private String m_defaultConfigXML = null;

    /**
     * In minutes: needsDestroy multiplies it by 60 * 1000, so 60 gives 3,600,000 ms, one hour of
     * idle time.
     */
    private long moduleTimeout = 60;

    /**
     * Null means not yet created, failed to initialize, or destroyed; the next getServlet retries
     * creation.
     */
    private HttpServlet servlet = null;

    /**
     * Milliseconds since the epoch of the last getServlet call, recorded even when creation fails.
     */
    private long lastAccess;

    public PortalModuleRegistration(String name, String title, String version,
                                    String description, boolean admin, 
                                    String helpUrl, String adminHelpUrl,
                                    String implementation)
    {
	super(null);
        this.name                = name;
        this.title               = title;
        this.version             = version;
        this.description         = description;
        this.admin               = admin;
        this.helpUrl             = helpUrl;
        this.adminHelpUrl        = adminHelpUrl;
        this.implementation      = implementation;
    }

    /**
     * Overwrites every field it takes, including with null; a null DTD or default XML keeps the
     * matching accessor throwing.
     */
    public void makeReal(String vendor, String url, String category,
                         boolean displayable, String outputType,
                         boolean add, boolean edit, String DTD, String defaultConfigXML)
    {                
        this.vendor          = vendor;
        this.url             = url;
        this.category        = category;
        this.displayable     = displayable;
        this.outputType      = outputType;
        this.add             = add;
        this.edit            = edit;
        this.m_configDTD     = DTD;
        this.m_defaultConfigXML = defaultConfigXML;
    }

    /****************************************************************
     *
     * Access Methods
     *
     ****************************************************************/

    public String getVendorName()
    {
        return vendor;
    }

    public String getVendorURL()
    {
        return url;
    }

    public String getDescription()
    {
        return description;
    }

    public String getVersion()
    {
        return version;
    }

    public String getCategory()
    {
        return category;
    }

    public String getTitle()
    {
        return title;
    }

    public String getIconUrl()
    {
        return iconUrl;
    }

    public String getName()
    {
        return name;
    }

    public String getImplementation()
    {
        return implementation;
    }

    /**
     * Synchronized so concurrent first calls build only one instance and destroyServlet cannot
     * clear it mid-creation.
     */
    public synchronized HttpServlet getServlet(ServletConfig config)
        throws CurrentlyNotConfiguredException
    {
        lastAccess = System.currentTimeMillis();

        if (servlet == null)
        {
            String className = null;

            try
            {
                // Drops the first nine characters; the rest must name a class with a public
                // no-argument constructor. A shorter or null implementation throws here and ends
                // up as the generic failure below.
                className = getImplementation().substring(9);

                Logging.println(3, SUBSYSTEM,
                                "Creating module instance: " + className);
                
                // The instance is assigned before init, so a failing init would leave a half-built
                // servlet cached without the reset in the catch.
                servlet = (HttpServlet) Class.forName(className).newInstance();

                servlet.init(config);
            }
            catch (Exception error)
            {
                // Clearing the field makes the next call retry creation instead of returning an
                // uninitialized servlet.
                servlet = null;

                Logging.printStack(1, SUBSYSTEM,
                                   "Could not instantiate " + className,
                                   error);

                // Any failure other than a ServletException is reported as a generic
                // initialization failure.

                if (! (error instanceof ServletException))
                {
                    throw new CurrentlyNotConfiguredException(SUBSYSTEM, "This module failed to initialize");
                }
                else
                {
                    ServletException servletExc = (ServletException)error;
                    // Only a CurrentlyNotConfiguredException wrapped as the root cause keeps its
                    // own reason; other ServletExceptions get the generic message.
                    if (servletExc.getRootCause() instanceof CurrentlyNotConfiguredException)
                    {
                        CurrentlyNotConfiguredException cnse =
                            (CurrentlyNotConfiguredException) servletExc.getRootCause();
                            
                        // If module initialization throws an exception, throw an exception with the same reason.
                        throw new CurrentlyNotConfiguredException(SUBSYSTEM, cnse.getReason());
                    }
                    throw new CurrentlyNotConfiguredException(SUBSYSTEM, "This module failed to initialize");
                }
            }
        }

        return servlet;
    }

    public boolean isDisplayable()
    {
        return displayable;
    }

    /**
     * "any" counts as both wide and narrow; the default "none" matches neither width. Matching
     * ignores case.
     */
    public boolean isWideWidth ()
    {
        return  ( outputType.equalsIgnoreCase ("wide")
                    || outputType.equalsIgnoreCase ("any"));
    }

    public boolean isNarrowWidth ()
    {
        return  ( outputType.equalsIgnoreCase ("narrow")
                    || outputType.equalsIgnoreCase ("any"));
    }

    public boolean isAnyWidth ()
    {
        return ( outputType.equalsIgnoreCase ("any"));
    }

    public String getOutputType ()
    {
        return outputType;
    }

    public boolean allowAdd()
    {
        return add;
    }

    public boolean allowEdit()
    {
        return edit;
    }

    public boolean allowAdmin()
    {
        return admin;
    }

    public String getHelpUrl()
    {
        return helpUrl;
    }

    public String getAdminHelpUrl()
    {
        return adminHelpUrl;
    }

    public String getConfigDTD ()
    {
        if (m_configDTD == null)
            throw new UnsupportedOperationException (UNSUPPORTED_MESSAGE);

        return m_configDTD;
    }

    public String getDefaultConfigXML ()
    {
        if (m_defaultConfigXML == null)
            throw new UnsupportedOperationException (UNSUPPORTED_MESSAGE);

        return m_defaultConfigXML;
    }
    
    public long getModuleTimeout()
    {
        return moduleTimeout;
    }

    protected long lastAccessed()
    {
        return lastAccess;
    }

    // True once the servlet has been idle for longer than the module timeout (in minutes)
    protected boolean needsDestroy()
    {
        // Example: last access at 1,000 ms with the 60-minute timeout reports true only once the
        // current time exceeds 3,601,000 ms.
        if (servlet == null)
            return false;
        else if (lastAccessed() + (getModuleTimeout() * 60 * 1000) <
                 System.currentTimeMillis())
            return true;
        else
            return false;
    }

    /**
     * Calling destroy before clearing the field lets the servlet release resources; getServlet
     * then recreates it on demand.
     */
    protected synchronized void destroyServlet()
    {
        if (servlet != null)
        {
            servlet.destroy();
            servlet = null;
        }
    }
}
