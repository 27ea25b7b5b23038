package com.hp.ov.portal.servlet;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.Line2D;

/**
 * The <code>Gauge</code> class is the main gauge class.  It uses the
 * drawing methods to generate the required images to produce
 * the final 2-dimensional display of a gauge image on the screen.
 * Construction of a <code>Gauge</code> object automatically sets up the
 * appropriate gauge attributes, including the background color, needle
 * color, needle length, size of gauge and needle position, among
 * other things.
 * @see GaugeServlet
 */
public class Gauge extends Frame
{
    private static final int MARGIN = 3; 

    protected Image image;
    protected Graphics graphics;
    protected Color needleClr;
    protected int radius;
    protected double angleRange;
    protected int needleWid;
    protected int needleLen;
    protected double needlePos;
    protected int size;

   /** 
    * The <code>Gauge</code> constructor initializes the gauge to appear
    * with the indicated background color and a centered indicator needle
    * (often represents a percentage) inside of the gauge. The size and
    * proportion of the needle and its position within the gauge can
    * be specified.
    *
    * @param size The diameter of the gauge in pixels.
    * @param angleRange The value of the range over which the gauge will display
    * from the center of the vertical axis to the right to the center of
    * the vertical axis on the left.
    * @param backgroundColor Color to use as the RGB background value for the gauge.
    * @param foregroundColor Color to use as the RGB foreground value for the gauge.
    * @param needleColor The RGB color of the needle to point towards the
    * gauge percentage.
    * @param needleWidth The width of the needle.
    * @param needleLength The length of the needle.
    * @param needlePosition The needle position as a percentage, clamped to 0..100.
    *
    */
    public Gauge(int size, double angleRange, Color backgroundColor, Color foregroundColor,
        Color needleColor, 
        int needleWidth, int needleLength, double needlePosition) 
    {
        // foreground color not used in this widget
        needleClr = needleColor;
        needleWid = needleWidth;
        needleLen = needleLength;
        needlePos = needlePosition;
        this.angleRange = angleRange;

        this.radius = size / 2 - MARGIN;
        this.size = size;

        // a decorated frame takes no translucent background
        setUndecorated(true);
        addNotify();
        setBackground(backgroundColor);
        setSize(size, size);

        // graphics page
        image = createImage(size,size);
        graphics = image.getGraphics();
        
        // paint background
        graphics.setColor(getBackground());
        graphics.fillRect(0, 0, size, size);

        if (needlePos < 0) 
        {
            needlePos = 0;
        }
        else if (needlePos > 100) 
        {
            needlePos = 100;
        }
    }

   /** 
    * The <code>drawTicks</code> method draws 'hash marks' (aka ticks) at specific
    * points around the gauge based upon the range of the gauge starting 
    * at the center of the vertical axis, rotating to the right, and stopping at
    * the center of the vertical axis of the far left side of the gauge.
    *
    * @param color The color to use to draw the tick marks.
    * @param tickLength The length of the tick marks in integer pixels. 
    * @param tickWidth Gives the width of the tick marks in integer pixels.
    * @param startValue Double indicating the value at which to start drawing tick marks.
    * @param stopValue Double indicating the value at which to stop drawing tick marks.
    * @param tickRange Double indicating the distance between tick marks
    * around the gauge.
    *
    */
    public void drawTicks(Color color, int tickLength, int tickWidth, 
        double startValue, double stopValue, double tickRange) 
    {

        int c = size / 2;

        // calculate initial angle and angle delta
        double angle = (50 - startValue) / 100 * angleRange + 90;
        double stopAngle = (50 - stopValue) / 100 * angleRange + 90;
        double angleDelta = tickRange / 100 * angleRange;

        // draw ticks
        while (angle >= stopAngle) 
        {
            // determine position
            double c2 = Math.cos(Math.toRadians(angle));
            double s2 = Math.sin(Math.toRadians(angle));

            // draw tick
            drawLine(
                new Double(radius * c2).intValue() + c, 
                new Double(radius * s2).intValue() + c, 
                new Double((radius - tickLength) * c2).intValue() + c, 
                new Double((radius - tickLength) * s2).intValue() + c, 
                color, tickWidth);

            // next position
            angle -= angleDelta;
        }

    }

   /** 
    * The <code>drawNeedle</code> method draws a simple needle in the center
    * of the gauge.  This method is used when no specific needle drawing characteristics
    * are provided.
    */
    public void drawNeedle()
    {
        drawNeedle(null, needleWid);
    }

   /** 
    * The <code>drawNeedle</code> method draws a needle of the specified characteristics 
    * in the center of the gauge. 
    * @param color The color to use to draw the needle.
    * @param width The width to use to draw the needle.
    */
    public void drawNeedle(Color color, int width)
    {
        int c = size / 2;

        // determine angle
        double angle = (50 - needlePos) / 100 * angleRange + 90;
        double ca = Math.cos(Math.toRadians(angle));
        double sa = Math.sin(Math.toRadians(angle));

        // draw needle
        int x0 = c;
        int y0 = c;
        int x1 = new Double(needleLen * ca).intValue() + c;
        int y1 = new Double(needleLen * sa).intValue() + c;

        if (color == null) color = needleClr;
        if (width == 0) width = needleWid;
        drawLine(x0, y0, x1, y1, color, width);
        drawArc(x0, y0, color, width * 2 + 1, width * 2, 0, 360, true);
    }

   /** 
    * The <code>getImage</code> method returns the pointer to the current gauge object/image.
    */
    protected Image getImage()
    {
        return image;
    }

   /** 
    * The drawLine method draws a finished line on the gauge using U.S. coordinate
    * conventions, origin at the bottom left.
    * @param x0 The x-axis origin (coordinate) in pixels.
    * @param y0 The y-axis origin (coordinate) in pixels.
    * @param x1 The x-axis ending (coordinate) in pixels.
    * @param y1 The y-axis ending (coordinate) in pixels.
    * @param color The color to use to draw the line.
    * @param width The line width to use to draw the line.
    *
    */
    protected void drawLine(int x0, int y0, int x1, int y1, Color color, int width)
    {
        // draw line
        Graphics2D g2d = (Graphics2D)graphics;
        Line2D.Double line = new Line2D.Double(x0, size - y0, x1, size - y1);
        BasicStroke stroke = new BasicStroke(width);
        g2d.setColor(color);
        g2d.setStroke(stroke);
        g2d.draw(line);
    }

   /** 
    * The drawArc method draws a finished arc on the gauge using U.S. coordinate
    * conventions, origin at the bottom left.
    *
    * @param c0 The x-axis origin of the arc in integer pixels.
    * @param c1 The y-axis origin of the arc in integer pixels.
    * @param color The color to use to draw the arc.
    * @param width The width in integer pixels to use when drawing the arc.
    * @param height The height in integer pixels to use when drawing the arc.
    * @param angle The angle value the arc should use in its rotation.
    * @param degrees The degress value to use when rendering the arc.
    * @param isFilled A boolean value indicating if the generated arc should
    * be filled in or not.
    */
    protected void drawArc(int c0, int c1, Color color, int width, int height,
        int angle, int degrees, boolean isFilled)
    {
        int x = c0;
        int y = size - c1;
        int x0 = x - width / 2;
        int y0 = y - height / 2;

        // draw arc
        graphics.setColor(color);
        if (isFilled) 
        {
            graphics.fillArc(x0, y0, width, height, angle, degrees - angle);
        }
        else 
        {
            graphics.drawArc(x0, y0, width, height, angle, degrees - angle);
        }
    }
}
