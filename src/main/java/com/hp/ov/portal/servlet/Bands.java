package com.hp.ov.portal.servlet;

import java.awt.Color;
import java.util.Vector;

/**
 * The <code>Bands</code> class represents a collection of colored
 * bands which can be displayed on the gauge.  Each band range consists
 * of a starting value, an ending value, and a color.
 * @see #add
 */
class Bands extends Vector
{   
    /**
     * The <code>add</code> method constructs a band object and adds it to
     * the existing collection.
     *
     * @param color String indicating the color of the band.
     * @param start String indicating the beginning interval of the band.
     * @param stop String indicating the final value of the band.
     */
    void add(String color, String start, String stop) 
    {
        super.add(new Band(color, start, stop));
    }

    /**
     * The <code>getBand</code> method fetches the indicated band.
     *
     * @param which Integer indicating which band to fetch.
     */
    Band getBand(int which) 
    {
        return (Band)super.get(which);
    }

    /**
     * The <code>findColor</code> method returns the color of the specific 
     * band which the given health value falls within.  The implication here is
     * that this particular section of the gauge needs to change to the indicated
     * color.
     *
     * @param health Double specifiying an arbitrary health value
     * @return Color The Java color object of the appropriate band, or null
     * if none is found.
     */
    Color findColor(double health) 
    {
        for (int i = 0; i < super.size(); i++) 
        {
            Band b = getBand(i);
            if (b.start <= health && health <= b.stop) 
            {
                return b.color;
            }
        }
        return null;
    }
}
