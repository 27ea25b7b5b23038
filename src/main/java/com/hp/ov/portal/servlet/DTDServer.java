/*
 * Serves DTD files as plain text. The request's extra path must end in ".dtd" and start with one
 * of three prefixes, each mapped to a SIPPath directory key. The file at the resulting URL is then
 * copied line by line into the response. initSIPPath runs at the start of every GET, and POST and
 * PUT take the same route. A rejected or unreadable request gets an "ERROR:" line in the body and
 * a log entry.
 */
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

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        response.setContentType("text/plain");
        // Runs before any path check, so even a rejected request needs SIPPath set up. If the
        // properties resource is missing, the IOException leaves doGet.
        initSIPPath ();

        String path = request.getPathInfo();
        PrintWriter outStream = response.getWriter();

        // Keeps room for ".dtd" plus one character, so the substring below never gets a negative
        // start index.
        if (path == null || path.length () < 5)
        {
            outStream.println("ERROR: No DTD file specified.");
            outStream.flush();
            return;
        }

        // The comparison is case-sensitive, so a path like "/x.DTD" is refused.
        String fileExtension = path.substring(path.length () - 4, path.length ());
        if (! fileExtension.equals (".dtd"))
        {
            outStream.println("ERROR: File specified is not a DTD file: " + path);
            Logging.println(3, MODULE_NAME, "Invalid DTD file requested: " + path);
            outStream.flush();
            return;
        }

        if (path.startsWith("/conf/share") || path.startsWith("/conf/framework") || path.startsWith("/registration"))
        {
            String webType = "";

            // map the path prefix to its SIPPath directory key and strip it
            if (path.startsWith("/conf/share"))
            {
                webType = "SIP_SHARE_CONF_DIR";
                // Cuts off exactly the matched prefix: 11, 15 and 13 are the lengths of the three
                // prefixes. For example, "/conf/share/a/b.dtd" becomes "/a/b.dtd".
                path = path.substring(11);
            }
            else if (path.startsWith("/conf/framework"))
            {
                webType = "SIP_FRAMEWORK_CONF_DIR";
                path = path.substring(15);
        }
        else if (path.startsWith("/registration"))
        {
                webType = "SIP_MODULE_REGISTRATION_DIR";
                path = path.substring(13);
            }

            // Checked on the path after its prefix is removed, which is the part handed to
            // SIPPath.
            if (hasParentSegment(path))
            {
                outStream.println("ERROR: Invalid DTD path: " + path);
                Logging.println(3, MODULE_NAME, "Invalid DTD path: " + path);
                outStream.flush();
                return;
            }

            URL fileURL = SIPPath.getURL(webType, path);

        try
            {
                UrlConnector urlinstream = new UrlConnector(fileURL);
                java.io.BufferedReader urlreader = 
                    new java.io.BufferedReader(urlinstream.getReader());
                String nextLine;
                // Lines are rewritten with println, so line endings in the response come from the
                // writer, not from the file.
                while ((nextLine = urlreader.readLine()) != null)
                {
                    outStream.println(nextLine);
                }
                urlinstream.close();
            Logging.println(3, MODULE_NAME, "DTD file returned: "+fileURL.toExternalForm());
            }
            catch (IOException ioe)
            {
                // Any IOException while opening or reading gives this message, not only a missing
                // file. Lines already copied stay in the body.
                outStream.println("ERROR: Cannot find DTD file: " + fileURL.toExternalForm());

            Logging.println(2, MODULE_NAME, "Cannot find DTD file \"" + 
                fileURL.toExternalForm() + "\": " + ioe);
            }
        }
        else
        {
            // Reached when the path ends in ".dtd" but starts with none of the three prefixes.
            outStream.println("ERROR: Invalid DTD path: " + path);

            Logging.println(3, MODULE_NAME, "Invalid DTD path: " + path);
        }

        outStream.flush();
    }

    /**
     * Handle HTTP POST events.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        doGet(request, response);
    }

    /**
     * Handle HTTP PUT events.
     */
    public void doPut(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        doGet(request, response);
    }

    /**
     * Treats backslashes as slashes, splits on "/" and looks for a segment that is exactly "..".
     * For example, "/a/../b.dtd" gives true, while "/a..b.dtd" gives false.
     */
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
        // The properties are loaded only while SIPPath reports itself uninitialized.
        if (SIPPath.isInitialized ())
            return;

        ServletConfig servletConfig = getServletConfig ();

        InputStream sippathStream = servletConfig.getServletContext().getResourceAsStream(SIPPATH_FILE);
        if (sippathStream == null)
        {
            // Used only to name the location in the exception message; when it is null, the bare
            // resource name is used instead.
            URL sippathURL = servletConfig.getServletContext().getResource(SIPPATH_FILE);

            throw (new IOException ("Missing configuration file: "
                + (sippathURL != null ? sippathURL.toString() : SIPPATH_FILE)));
        }

        SIPPath.init (sippathStream);
    }
}
