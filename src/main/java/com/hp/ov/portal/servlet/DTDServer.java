package com.hp.ov.portal.servlet;

import com.hp.ov.portal.util.Logging;
import com.hp.ov.portal.util.SIPPath;
import com.hp.ov.portal.util.UrlConnector;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DTDServer extends HttpServlet
{

    static final String MODULE_NAME = "DTD Server";

    private static final String SIPPATH_FILE = "/SIPPath.properties";

    public DTDServer()
    {
    }

    public void init() throws ServletException
    {
    }

    public String getServletInfo()
    {
        return MODULE_NAME;
    }

    public void doGet(HttpServletRequest httpservletrequest, HttpServletResponse httpservletresponse) throws ServletException, IOException
    {
        httpservletresponse.setContentType("text/plain");
        initSIPPath ();

        String s = httpservletrequest.getPathInfo();
        PrintWriter outStream = httpservletresponse.getWriter();

        if (s == null || s.length () < 5)
        {
            outStream.println("ERROR: No DTD file specified.");
            outStream.flush();
            return;
        }

        String fileExtension = s.substring(s.length () - 4, s.length ());
        if (! fileExtension.equals (".dtd"))
        {
            outStream.println("ERROR: File specified is not a DTD file: " + s);
            Logging.println(3, MODULE_NAME, "Invalid DTD file requested: " + s);
            outStream.flush();
            return;
        }

        if (s.startsWith("/conf/share") || s.startsWith("/conf/framework") || s.startsWith("/registration"))
        {
            String webType = "";

            // map the path prefix to its SIPPath directory key and strip it
            if (s.startsWith("/conf/share"))
            {
                webType = "SIP_SHARE_CONF_DIR";
                s = s.substring(11);
            }
            else if (s.startsWith("/conf/framework"))
            {
                webType = "SIP_FRAMEWORK_CONF_DIR";
                s = s.substring(15);
        }
        else if (s.startsWith("/registration"))
        {
                webType = "SIP_MODULE_REGISTRATION_DIR";
                s = s.substring(13);
            }

            if (hasParentSegment(s))
            {
                outStream.println("ERROR: Invalid DTD path: " + s);
                Logging.println(3, MODULE_NAME, "Invalid DTD path: " + s);
                outStream.flush();
                return;
            }

            URL fileURL = SIPPath.getURL(webType, s);

        try
            {
                UrlConnector urlinstream = new UrlConnector(fileURL);
                java.io.BufferedReader urlreader = 
                    new java.io.BufferedReader(urlinstream.getReader());
                String nextLine;
                while ((nextLine = urlreader.readLine()) != null)
                {
                    outStream.println(nextLine);
                }
                urlinstream.close();
            Logging.println(3, MODULE_NAME, "DTD file returned: "+fileURL.toExternalForm());
            }
            catch (IOException ioe)
            {
                outStream.println("ERROR: Cannot find DTD file: " + fileURL.toExternalForm());

            Logging.println(2, MODULE_NAME, "Cannot find DTD file \"" + 
                fileURL.toExternalForm() + "\": " + ioe);
            }
        }
        else
        {
            outStream.println("ERROR: Invalid DTD path: " + s);

            Logging.println(3, MODULE_NAME, "Invalid DTD path: " + s);
        }

        outStream.flush();
    }

    /**
     * Handle HTTP POST events.
     */
    public void doPost(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse)
        throws ServletException, IOException
    {
        doGet(httpServletRequest, httpServletResponse);
    }

    /**
     * Handle HTTP PUT events.
     */
    public void doPut(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse)
        throws ServletException, IOException
    {
        doGet(httpServletRequest, httpServletResponse);
    }

    private static boolean hasParentSegment(String path)
    {
        String[] parts = path.replace('\\', '/').split("/");
        for (int i = 0; i < parts.length; i++)
        {
            if (parts[i].equals(".."))
                return true;
        }
        return false;
    }

    private void initSIPPath () throws IOException
    {
        if (SIPPath.isInitialized ())
            return;

        ServletConfig servletConfig = getServletConfig ();

        InputStream sippathStream = servletConfig.getServletContext().getResourceAsStream(SIPPATH_FILE);
        if (sippathStream == null)
        {
            URL sippathURL = servletConfig.getServletContext().getResource(SIPPATH_FILE);

            throw (new IOException ("Missing configuration file: "
                + (sippathURL != null ? sippathURL.toString() : SIPPATH_FILE)));
        }

        SIPPath.init (sippathStream);
    }
}
