package com.hp.ov.portal.core;

import com.hp.ov.portal.util.Logging;
import com.hp.ov.portal.util.OVResourceBundle;
import com.hp.ov.portal.util.OVXmlTransform;
import com.hp.ov.portal.util.XMLHelper;
import com.hp.ov.portal.util.exception.CurrentlyNotConfiguredException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.w3c.dom.Document;

/** 
 * provides HpOvServlet implementation of the HttpServletResponse interface. 
 */
public class PortalResponse implements HttpServletResponse 
{
    /**
     * Used here as the logging subsystem and as the exception source name.
     */
    private static final String PORTAL_RESPONSE = "Portal.xslt";

    
    /** <code>MIME</code> type for HTML. */
    private static final String HTML              = "html";    
    /** <code>MIME</code> type for XML. */
    private static final String XML               = "xml";    

    /** <code>MIME</code> type for HTML. */
    private static final String TEXT_HTML         = "text/html";
    /** <code>MIME</code> type for XML. */
    private static final String TEXT_XML          = "text/xml";

    private static final String USER_AGENT        = "user-agent";

    // This is used to indicate to HttpServletUtils that the content is
    // an error message in text/xml
    private static final String ERROR_MSG         = "text/xml;errmsg";

    private static final String DOCTYPE_ATTR        = "doctype";
    private static final String RESOURCE_ATTR       = "resource";
    private static final String CHARSET_ATTR        = "charset";


    private static final String NO_MODULE_OUTPUT  = "<ErrorMsg>No information available</ErrorMsg>";

    /** the actual Writer used by the module to generate its output */
    protected Writer writer = null;
    protected String contentType = null;
    protected String docType = null;
    protected String bundleName = null;
    protected String charset = null;
    protected Map params = null;
    protected Vector bundles = null;

    // the printWriter that the module should not write to directly, unless in the
    // course of calling one of the action methods of an action parameter
    protected Writer realWriter;
    // the servlet context for the servlet through which to access
    // application methods
    protected ServletContext application;
    // the session of this servlet (creating one if necessary)
    protected HttpSession session;
    // the request for this servlet
    protected HttpServletRequest request;
    protected HttpServletResponse response;
    // The module id of the module this response belongs to
    protected String moduleId;
    
    /**
     * True passes calls straight to the real response. False routes output through writers and
     * silently drops header, status and redirect calls.
     */
    protected boolean useOutputStream = false;
    
    /**
     * Enlarges the initial buffer, turns off autoflush and allows the transform result to be
     * buffered in processXSLT.
     */
    protected boolean enableXslTransformBuffer = false;
    // Enable logging of performance values related to the XslTransformBuffer
    protected boolean enableXslTransformLogging = false;

    protected String initialEntityToDisplay = null;

    /** 
      * constructs a PrintWriter based response wrapper for the specified modules request
      *
      * @param realWriter the actual writer to write module output to
      * @param application the servlet context
      * @param req the request made by this user for the content of this module
      * @param res the original response associated with the request.
      * @param modId the id of the module
     */
    public PortalResponse(Writer realWriter,
                          ServletContext application,
                          HttpServletRequest req,
                          HttpServletResponse res,
                          String modId)
    {
        this.application = application;
        this.request = req;
        this.realWriter = realWriter;
        this.response = res;
        this.moduleId = modId;
        // getSession() creates a session if none exists. req must not be null.
        this.session  = req.getSession();
    }
    
    
    /**
     * Same as the other constructor, but also chooses output stream mode.
     */
    public PortalResponse (Writer realWriter,
                            ServletContext application,
                            HttpServletRequest req,
                            HttpServletResponse res,
                            String modId,
                            boolean moduleExpectsOutputStream)
    {
        this.application = application;
        this.request = req;
        this.realWriter = realWriter;
        this.response = res;
        this.moduleId = modId;
        this.session  = req.getSession();
        this.useOutputStream = moduleExpectsOutputStream;
    }

    /** 
      * returns the content type of this PortalResponse and its associated module 
      */
    String getContentType()
    {
        return contentType;
    }

    /******************************************************
     *
     * Representation Methods
     *
     ******************************************************/

    /** 
      * returns the id name of the module this PortalResponse belongs to 
      */
    public String toString()
    {
        return moduleId;
    }

    /******************************************************
     *
     * HttpServletResponse Methods
     *
     ******************************************************/


    public void resetBuffer() throws IllegalStateException
    {
    }

        
    public void addCookie( Cookie cookie )
    {
        response.addCookie(cookie);
    }

    public boolean containsHeader( String header )
    {
        return response.containsHeader(header);
    }

    public String encodeURL( String url )
    {
        return response.encodeURL(url);
    }

    public String encodeRedirectURL( String url )
    {
        return response.encodeRedirectURL(url);
    }

    // No longer in the spec; use encodeURL instead
    public String encodeUrl( String url )
    {
        return response.encodeURL(url);
    }
    
    // No longer in the spec; use encodeRedirectURL instead
    public String encodeRedirectUrl( String url )
    {
        return response.encodeRedirectURL(url);
    }

    /** 
     * sends an XML formatted error to the response writer 
     */
    public void sendError( int statusCode, String message )
        throws IOException
    {
	// reset drops the module's output and type so the setContentType below takes effect. ERROR_MSG
	// then parses to contentType "text/xml" with docType "errmsg", by the old style rule.
	reset();

        if (message != null && message.length() > 0)
        {
            getWriter().println("<Error>" + message + "</Error>");
        }
        else
        {
            getWriter().println("<Error>" + statusCode + "</Error>");
        }

        setContentType(ERROR_MSG);
    }

    public void sendError( int statusCode )
        throws IOException
    {
        sendError(statusCode, null);
    }

    public void sendRedirect( String location ) throws IOException
    {
        // Only output stream modules may redirect. In writer mode this is a no-op.
        if (useOutputStream)
            response.sendRedirect(location);
    }

    public void setDateHeader( String name, long date )
    {
        if (useOutputStream)
            response.setDateHeader(name, date);
    }        

    public void addDateHeader( String name, long date )
    {
        if (useOutputStream)
            response.addDateHeader(name, date);
    }

    public void setHeader( String name, String value )
    {
        if (useOutputStream)
            response.setHeader(name, value);
    }

    public void addHeader( String name, String value )
    {
        if (useOutputStream)
            response.addHeader(name, value);
    }

    public void setIntHeader( String name, int value )
    {
        if (useOutputStream)
            response.setIntHeader(name, value);
    }

    public void addIntHeader( String name, int value )
    {
        if (useOutputStream)
            response.addIntHeader(name, value);
    }

    public void setStatus( int status )
    {
        if (useOutputStream)
            response.setStatus(status);
    }
    
    public void setStatus( int status, String message )
    {
        if (useOutputStream)
            response.setStatus(status, message);    
    }

    /** 
      * returns the character encoding of this PortalResponse
      *
      * @return the character encoding of this PortalResponse
      */
    public String getCharacterEncoding()
    {
        return response.getCharacterEncoding();
    }


    public ServletOutputStream getOutputStream() throws IOException
    {
        // Writer mode modules must use getWriter; asking for the stream throws.
        if (useOutputStream)
            return response.getOutputStream();
        else 
            throw new IOException("OutputStream unavailable, use getWriter() instead");
    }

    /** 
      * returns the PrintWriter of this PortalResponse. This PrintWriter 
      * should be used by the PortalResponse's module to generate its output. The content 
      * type of the module's output and an optional document type for use with the XSLT 
      * processor should be set before calling this method by calling the setContentType
      * method. The PrintWriter returned is a StringWriter if XML+XSLT output is specified
      * etc.
      *
      * @return the PrintWriter of this PortalResponse
      */
    public PrintWriter getWriter() throws IOException
    {        
        // The destination is chosen once, on the first call. A later setContentType does not
        // change it.
        if (writer == null)
        {
            if (contentType == null)
            {
                // These are initial capacities in chars; the StringWriter grows past them.
                int bufferSize  = 8 * 1024;   // 8 Kb
                if (this.enableXslTransformBuffer)
                    bufferSize  = 1024 * 1024;  // 1 Mb
                writer = new StringWriter(bufferSize);
            }
            else if ((contentType.equals(TEXT_XML)) && (docType != null))
            {
                // XML with a doctype is buffered so processXSLT can transform it.
                writer = new StringWriter(1024);
            }
            else 
            {
                // Any other type goes straight to the real writer, unbuffered and never
                // transformed.
                writer = realWriter;
            }
        }
        
        // Each call wraps the same writer in a new PrintWriter. Autoflush is off only when the
        // transform buffer is enabled.
        boolean autoFlush = true;
        if (this.enableXslTransformBuffer)
            autoFlush = false;
        return new PrintWriter(writer, autoFlush);
    }



    public void setContentLength( int length )
    {
        if (useOutputStream)
            response.setContentLength(length);
    }
    
    
    public void setContentType( String type )
    {
        if (useOutputStream)
        {
            // In stream mode the type goes through unparsed, and no doctype is recorded.
            response.setContentType(type);
            return;
        }
        
        // Only the first call with a non-empty type counts. reset() clears contentType to allow
        // another.
        if ((contentType != null) || (type == null) || (type.length() == 0))
        {
            return;
        }

        int index = type.indexOf(";");
        
        // A type with no ";" is ignored entirely. contentType stays null, so output is buffered
        // and later copied untransformed.
        if (index == -1)
        {
            return;
        }
            
        // E.g. "text/xml; doctype=Foo; resource=Bar" gives contentType "text/xml" and leaves
        // "doctype=Foo; resource=Bar" to parse.
        contentType = type.substring(0, index).trim();

        type = type.substring(index + 1).trim();
        
        // Lookups are plain substring searches. A value runs from just after "name=" to the next
        // ";" or the end. In the example above, docType becomes "Foo" and bundleName "Bar".
        if ((index = type.indexOf(DOCTYPE_ATTR)) != -1)
        {
            int endIndex = type.indexOf(";", index);
            if (endIndex == -1)
                endIndex = type.length();
            docType = type.substring(index + DOCTYPE_ATTR.length() + 1,
                                     endIndex);
        }

        if ((index = type.indexOf(RESOURCE_ATTR)) != -1)
        {
            int endIndex = type.indexOf(";", index);
            if (endIndex == -1)
                endIndex = type.length();
            bundleName = type.substring(index + 
                                        RESOURCE_ATTR.length() + 1,
                                        endIndex);
        }
        
        if ((index = type.indexOf(CHARSET_ATTR)) != -1)
        {
            int endIndex = type.indexOf(";", index);
            if (endIndex == -1)
                endIndex = type.length();
            charset = type.substring(index + 
                                     CHARSET_ATTR.length() + 1,
                                     endIndex);
        }
        
        //
        // Old style with no name indicates doctype
        //
        if (docType == null && bundleName == null && charset == null)
        {
            // E.g. "text/xml;MyDoc" sets docType to "MyDoc".
            docType = type; 
        }

        // An empty value such as "doctype=" counts as unset.
        if (docType != null && docType.length() == 0)
            docType = null;

        if (bundleName != null && bundleName.length() == 0)
            bundleName = null;

        if (charset != null && charset.length() == 0)
            charset = null;
    }

    
    public void setBufferSize( int size )
    {
        if (useOutputStream)
            response.setBufferSize(size);
    }

    public int getBufferSize()
    {
        if (useOutputStream)
            return response.getBufferSize();
        else
            return 0;
    }

    public void flushBuffer() throws IOException
    {
        if (useOutputStream)
            response.flushBuffer();
    }

    public boolean isCommitted()
    {
        return response.isCommitted();
    }

    public void reset()
    {
        // In stream mode the module owns the real response. Otherwise only this module's output
        // is dropped: its type, doctype, bundle, charset and buffered writer.
        contentType = null;
        if (useOutputStream)
            response.reset();
        else
        {
            docType = bundleName = charset = null;
            writer = null;
        }
    }

    public void setLocale( Locale locale )
    {
        if (useOutputStream)
            response.setLocale(locale);
    }

    public Locale getLocale()
    {
        return response.getLocale();
    }

    //
    // Set of Parameters for XSLT Processor
    //
    public Map getParameters()
    {
        return params;
    }

    public void setParameters(Map params)
    {
        this.params = params;
    }

    public void setSingleParameter(String name, Object value)
    {
        // setParameters(Map) must be called first, since params starts as null.
        params.put(name, value);
    }

    public void setParameters(String baseName)
    {
        if (bundles == null)
            bundles = new Vector();
        
        // Bundles pile up in call order and are applied after params in processXSLT.
        bundles.add(OVResourceBundle.getBundle(request, baseName, false));
    }

    String filterControlCharsFromXml(String xml)
    {
        // 
        // Replaces non-printing control characters (other than tab, LF and CR)
        // with '?' before the module output gets transformed.
        //

        String filtered = xml;
        char unWantedChar = '?';
        char aChar;
        int totalCount = 0;
        
        int len = xml.length();
        for (int i=0; i<len; i++)
        {
            aChar = xml.charAt(i);
            if (aChar < 0x20 &&     
                aChar != 0x9 && 
                aChar != 0xA && 
                aChar != 0xD )
            {
                // Non printing control characters.  
                totalCount++;
            }
        } 

        // The copy pass runs only when something was found. Otherwise the input string itself is
        // returned.
        if (totalCount!=0)
        {
            
            StringBuffer sb = new StringBuffer(len);

            for (int i=0; i<len; i++)
            {
                aChar = xml.charAt(i);
                if (aChar < 0x20 &&     
                       aChar != 0x9 && 
                       aChar != 0xA && 
                       aChar != 0xD )
                {
                    sb.append(unWantedChar);
                }
                else
                    sb.append(aChar);
            } 

            filtered = sb.toString();
            

            Logging.println(5, PORTAL_RESPONSE, 
                            "Processing XML filtered out " + totalCount + " non-printing control characters.");
        }
        
        return filtered;
    }

    /**
     * Only buffered output is handled. A module that wrote straight to realWriter needs nothing
     * more here.
     */
    void processXSLT() throws CurrentlyNotConfiguredException, ModuleOutputException
    {
        boolean doStringBufferOutput = writer instanceof StringWriter;
        boolean xslProcessingOn      = docType != null;

        if (moduleId.indexOf("Hades") != -1)
        {
            // Writes the background applet in place of the module output
            try
            {
                realWriter.write("<applet codebase='/OvSipDocs/Skins/Default/backgrounds' code='fire' width='539' height='374'><param name='image' value='/OvSipDocs/Skins/Default/backgrounds/bg.jpg'/><param name='href' value='/OvSipDocs/Skins/Default/backgrounds/bg.jpg'/></applet>");
                return;
            }
            catch (IOException e)
            {
                // fall through to the normal output handling
            }
             
        }

        //
        // If output stream is a StringWriter then a transform can be performed
        //
        if (doStringBufferOutput  && xslProcessingOn)
        {
            try
            {
                // For measuring performance...
                long tTransStart = System.currentTimeMillis();
                long tTransEnd = 0l;
                long tWriteStart = 0l;
                long tWriteEnd = 0l;

                // A StyleManager must already be stored in the session. This overload never
                // creates one.
                String style                =  StyleManager.getStyleManager(session).getStyle();
                String moduleXml = writer.toString();
                String newXml = filterControlCharsFromXml(moduleXml);

                Logging.println(3, PORTAL_RESPONSE, "Producing module output");
                Logging.println(3, PORTAL_RESPONSE,  "Processing XML: " + newXml);

                OVXmlTransform transform = new OVXmlTransform(style, docType);
                // The document's title attributes are replaced from the bundle, and the document
                // is reserialised before the transform.
                if (this.bundleName != null)
                {
                    Document document = XMLHelper.parse(newXml, false);
                    StringWriter titleWriter = new StringWriter();

                    request.getLocale();
                    OVResourceBundle bundle = OVResourceBundle.getBundle(request, this.bundleName, true);
                    transform.setParameters(bundle);
                    bundle.substituteAttributes(document, "title");
                    XMLHelper.write(document, titleWriter, true);

                    newXml = titleWriter.toString();
                }

                // Parameters are set in this order: the resource bundle, then params, then the
                // accumulated bundles.
                if (params != null)
                    transform.setParameters(params);

                if (bundles != null)
                {
                    for (int i=0; i<bundles.size(); i++)
                        transform.setParameters((OVResourceBundle) bundles.get(i));
                }
                
                // 
                // Only buffer the transform output when the buffer is enabled
                // and at least 2 MB of memory is free.
                //
                boolean doStringBufferTransform = false;
                // E.g. 5 MB free gives a ratio of 2 and enables buffering. 1.5 MB free gives 0,
                // and the output goes straight to realWriter.
                long freeMem = Runtime.getRuntime().freeMemory();
                int minRequiredFreeMem = 2*1024*1024;  //  2MegaBytes
                int pseudoFreeMemRatio = (int)(freeMem/minRequiredFreeMem);
                if (pseudoFreeMemRatio >= 1 && this.enableXslTransformBuffer)
                    doStringBufferTransform = true;


                StringWriter sw = null;

                // If Transfer is directly to the I/O outputstream...
                if (!doStringBufferTransform)
                {
                    transform.transform(newXml, realWriter);
                }
                // If Transfer is stringBuffered first prior to outputting to I/O vi writer
                else
                {
                    // The initial capacity is 2,097,152 chars.
                    sw = new StringWriter(minRequiredFreeMem);

                    transform.transform(newXml, sw);

                    // If performanceLogging... find the current SYSTEM utilization values
                    if (this.enableXslTransformLogging)
                    {
                        tTransEnd = System.currentTimeMillis();
    
                        // Display the performance details...
                        int swBufLength = sw.getBuffer().length();
    
                        String logMsg = "processXSLT()   transform: " + 
                                        (tTransEnd - tTransStart) + " ms" +
                                        ",  doStringBufferOutput: " + doStringBufferTransform +
                                        ",  outputBufferLength: " + (swBufLength / 1024) + " Kb";
                        
                        Logging.println(3, PORTAL_RESPONSE, logMsg);
                    }

                    
                    //
                    // Write the actual data onto the true destination 
                    //
                    // If performanceLogging... find the current SYSTEM utilization values
                    if (this.enableXslTransformLogging)
                    {
                        tWriteStart = System.currentTimeMillis();
                    }

                    realWriter.write(sw.toString());


                    // If performanceLogging... find the current SYSTEM utilization values
                    if (this.enableXslTransformLogging)
                    {
                        tWriteEnd = System.currentTimeMillis();
    
                        // Display the performance details...
                        int swBufLength = 0;
                        if (sw != null)
                            swBufLength = sw.getBuffer().length();
    
                        String logMsg = "                write:     " + 
                                        (tWriteEnd - tWriteStart) + " ms" +
                                        ",  swBufLength: " + swBufLength +
                                        "\n";
                        Logging.println(3, PORTAL_RESPONSE, logMsg);
                    }
                }

            }
            catch (FileNotFoundException fe)
            {
                // A missing file is reported as not configured. Any other failure becomes a
                // ModuleOutputException carrying only e.toString().
                throw new CurrentlyNotConfiguredException(PORTAL_RESPONSE, fe.getMessage());
            }
            catch (Exception e)
            {
                throw new ModuleOutputException(e.toString());
            }
        }
        
        //
        // If output was a StringWriter and no XSLT processing is needed
        //
        else if (doStringBufferOutput)
        {
            try
            {
                // Buffered output without a doctype is copied verbatim.
                realWriter.write(writer.toString());
            }
            catch (IOException e)
            {
                throw new ModuleOutputException(e.toString());
            }
        }

    }


    public boolean doEnableXslTransformBuffer()
    {
        return enableXslTransformBuffer;
    }

    public void setEnableXslTransformBuffer(boolean enable)
    {
        enableXslTransformBuffer = enable;
    }


    public boolean doEnableXslTransformLogging()
    {
        return enableXslTransformLogging;
    }

    public void setEnableXslTransformLogging(boolean enable)
    {
        enableXslTransformLogging = enable;
    }



    public String getInitialEntityToDisplay()
    {
        return initialEntityToDisplay;
    }

    public void setInitialEntityToDisplay(String id)
    {
        initialEntityToDisplay = id;
    }
}
