package com.hp.ov.portal.servlet;

import com.hp.ov.portal.util.OVGifEncoder;

import java.awt.Color;
import java.io.IOException;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *
 * The GaugeServlet provides a means for supplying numerical data
 * in a pictorial form to an HTML Web Page via the use of a gauge.
 * The numeric data given in the parameters to the servlet builds a
 * picture of a gauge with user-selected colored bands, with the
 * needle placed according to the current, maximum, and minimum levels of data.
 */
public class GaugeServlet extends HttpServlet
{
    // keys for accepted attributes
    private static final String HEALTH_SCORE = "score";

    // gauge attributes
    private static final int    GAUGE_SIZE    = 100;
    private static final Color  BGCOLOR       = Color.white;
    private static final Color  FGCOLOR       = Color.green;
    private static final int    NEEDLE_RANGE  = 300;
    private static final Color  NEEDLE_COLOR  = Color.white;
    private static final int    NEEDLE_WIDTH  = 3;
    private static final String HEALTH_MINIMUM = "min";
    private static final String HEALTH_MAXIMUM = "max";
    private static final String HEALTH_BANDS   = "band";

    private static final int    SHORT_TICK_WIDTH  = 1;
    private static final int    SHORT_TICK_LENGTH = 2;
    private static final int    SHORT_TICK_COUNT  = 2;
    private static final int    LONG_TICK_WIDTH   = 2;
    private static final int    LONG_TICK_LENGTH  = 5;
    private static final int    LONG_TICK_COUNT   = 10;
    
    /**
     * The <code>init</code> method doesn't currently do anything.
     */
    public void init() 
    {
    }


    /**
     * The GaugeServlet supports HTTP method GET.
     * This is the primary method called by an HTML page to display
     * the current information.  It uses an OVGifEncoder object to
     * directly write the graphic image to the output stream.
     *
     * @param req This request parameter contains relevant information about the 
     *  request based on the instantiation of this gauge on an HTML Web page.
     * @param res The output is sent to this parameter.
     * @exception ServletException When the servlet cannot perform the request.
     * @exception IOException When the servlet cannot perform I/O.
     */
    public void doGet(HttpServletRequest req, HttpServletResponse res) 
        throws  ServletException, IOException 
    {
        ServletOutputStream w_out = res.getOutputStream();

        // parse input parameters
        String minimum = req.getParameter(HEALTH_MINIMUM);
        String score   = req.getParameter(HEALTH_SCORE);
        String maximum = req.getParameter(HEALTH_MAXIMUM);
        String[] bandParms = req.getParameterValues(HEALTH_BANDS);

        Bands bands = new Bands();
        double d_score = 0;
        double d_minimum = 0;
        double d_maximum = 100;

        // needle length in pixels
        int needle_range = 42;

        // define properties
        int size = GAUGE_SIZE;
        Color background_color = new Color(0,0,0,0);
        Color foreground_color = FGCOLOR;
        double angle_range = NEEDLE_RANGE;
        Color needle_color = NEEDLE_COLOR;
        int needle_width = NEEDLE_WIDTH;
        int needle_position;

        // update needle position
        if (score != null) {
            d_score = Double.parseDouble(score);
        }
        if (minimum != null) 
        {
            d_minimum = Double.parseDouble(minimum);
        }

        if (maximum != null) 
        {
            d_maximum = Double.parseDouble(maximum);
        }

        // cast percentage to int
        double percentage = (d_score - d_minimum) / (d_maximum - d_minimum) * 100;
        needle_position = (int) percentage;

        // create new gauge
        Gauge gauge = new Gauge(
            size, angle_range,
            background_color, foreground_color,
            needle_color, needle_width, needle_range,
            needle_position);

        // process bands
        if (bandParms != null) 
        {
            for (int i = 0; i < bandParms.length; i++) 
            {
                //Get Bands as a comma seperated String "Color,start,end"
                StringTokenizer t = new StringTokenizer(bandParms[i], ",");
                bands.add(t.nextToken(), t.nextToken(), t.nextToken());
            }
        }

        // draw bands: colored short and long ticks drawn
        // independently across each band's range
        if (bands.size() > 0) 
        {
            for (int i = 0; i < bands.size(); i++) 
            {
                Color c       = (((Band)bands.elementAt(i)).color);
                int start     = (int) ((((Band)bands.elementAt(i)).start - d_minimum) / (d_maximum - d_minimum) * 100);
                int stop      = (int) ((((Band)bands.elementAt(i)).stop - d_minimum) / (d_maximum - d_minimum) * 100);
                gauge.drawTicks(c,  SHORT_TICK_LENGTH,  SHORT_TICK_WIDTH, start, stop, SHORT_TICK_COUNT);
                gauge.drawTicks(c,  LONG_TICK_LENGTH,   LONG_TICK_WIDTH,  start, stop, LONG_TICK_COUNT);
            }
        }
        else // no bands
        { 
            gauge.drawTicks(NEEDLE_COLOR,  SHORT_TICK_LENGTH,  SHORT_TICK_WIDTH, 0, 100, SHORT_TICK_COUNT);
            gauge.drawTicks(NEEDLE_COLOR,  LONG_TICK_LENGTH,   LONG_TICK_WIDTH,  0, 100, LONG_TICK_COUNT);
        }
        
        // draw score
        if (score != null) 
        {
            // add the updated needle; it takes the color of the current value range
            gauge.drawNeedle(bands.findColor(d_score), NEEDLE_WIDTH);
        }

        // generate GIF file
        res.addDateHeader( "Expires", 0 );    
        res.setHeader( "Pragma", "no-cache" );
        res.setHeader( "Information", "Copyright 2001 Sample Vendor All rights reserved." );
        res.setContentType("image/gif");
        OVGifEncoder enc = new OVGifEncoder(gauge.getImage(), w_out,true,background_color.getRGB());
        enc.encode();
        gauge.dispose();
    }
}
