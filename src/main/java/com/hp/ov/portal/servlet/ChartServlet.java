package com.hp.ov.portal.servlet;

import com.hp.ov.portal.util.Logging;
import com.klg.jclass.chart.JCChart;
import com.klg.jclass.util.swing.encode.JCEncodeComponent;

import java.awt.HeadlessException;
import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.swing.JFrame;

/**
 *
 * The ChartServlet retrieves an existing chart object placed in an 
 * HttpSession instance (via attribute name "JCChart") and then encodes
 * it into a JPEG image for transport.
 * @see GaugeServlet
 */
public class ChartServlet extends HttpServlet
{
    private static final String CONTENT_TYPE = "image/jpeg";
    private static final String MY_NAME = "ChartServlet";
    private static final String CHART_ATTR_NAME = "JCChart";

    /**
     * The <code>init</code> method logs its entry and initializes the servlet.
     */
    public void init(ServletConfig config) throws ServletException 
    {
        Logging.println(5, MY_NAME, "Entering init()");
        super.init(config);
    }


    /**
     * The ChartServlet supports HTTP method GET.
     * This is the primary method called by an HTML page to display
     * the current information.  It uses JCEncodeComponent to
     * directly write the chart image to the output stream.
     *
     * @param req This request parameter contains relevant information about the 
     *  request based on the instantiation of this chart on an HTML Web page.
     * @param res The output is sent to this parameter.
     * @exception ServletException When the servlet cannot perform the request.
     * @exception IOException When the servlet cannot perform I/O.
     */
    public void doGet(HttpServletRequest req, HttpServletResponse res) 
        throws  ServletException, IOException 
    {
        Logging.println(5, MY_NAME, "Entering doGet()");
        HttpSession session = req.getSession(false);
        Logging.assertCondition(session != null);
        res.addDateHeader( "Expires", 0 );
        res.setHeader( "Pragma", "no-cache" );
        res.setHeader( "Content-Type","text/html; charset=UTF-8" );
        res.setHeader( "Information","Copyright 2005 Sample Vendor All rights reserved.");
        res.setContentType(CONTENT_TYPE);    
        ServletOutputStream outStream = res.getOutputStream();
        
        JCChart chart = (JCChart)session.getAttribute(CHART_ATTR_NAME);
        if (chart == null)
        {
            Logging.println(1, MY_NAME, 
                "\""+CHART_ATTR_NAME+"\" attribute was not set on the HTTP session");
            return;
        }
        JFrame frame = null;
        try
        {
            frame = new JFrame();
        }
        catch (HeadlessException he)
        {
            Logging.println(1, MY_NAME, 
                "Error - HeadlessException doing new JFrame(): "+he);
            he.printStackTrace();
            return;
        }
        frame.getContentPane().add(chart);
        frame.setSize(500,500);
        frame.pack();
        try
        {
            JCEncodeComponent.encode(JCEncodeComponent.JPEG, chart, outStream );
            session.removeAttribute(CHART_ATTR_NAME);
        }
        catch (Exception ee)
        {
            Logging.println(1, MY_NAME, 
                "Error when encoding "+CHART_ATTR_NAME+" to JPEG: "+ee);
            ee.printStackTrace();
        }
        finally
        {
            frame.dispose();
        }
        
        Logging.println(5, MY_NAME, "Leaving doGet()");
    }

    /**
     * The ChartServlet supports the HTTP method POST.
     * @param req This request parameter contains relevant information about the 
     *  request based on the instantiation of this chart on an HTML Web page.
     * @param res The output is sent to this parameter.
     * @exception ServletException When the servlet cannot perform the request.
     * @exception IOException When the servlet cannot perform I/O.
     */
    public void doPost(HttpServletRequest req, HttpServletResponse res) 
        throws  ServletException, IOException 
    {
        doGet(req, res);
    }


    /**
     * The destroy method here currently does nothing.
     */
    public void destroy() 
    {
    } 
}
