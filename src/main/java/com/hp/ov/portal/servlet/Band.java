package com.hp.ov.portal.servlet;

import java.awt.Color;

/**
 * The <code>Band</code> class represents one of an arbitrary number of colored
 * bands ranges which can be displayed on the gauge.  Each band range consists
 * of a starting value, an ending value, and a color.
 */
class Band
{   
    /**
     * The color attribute indicates the color of the associated band.
     */
    Color color;

    /**
     * The start attribute represents the starting value for the associated
     * band.
     * @see #stop
     */  
    int start;

    /**
     * The stop attribute represents the ending value for the associated
     * band.
     * @see #start
     */  
    int stop;
    
    /**
     * The <code>Band</code> constructor construct a Band given a color value and 
     * a start and stop value.
     *
     * @param color Value indicating the color of the band.
     * @param start Value indicating the beginning interval of the band.
     * @param stop Value indicating the final value of the band.
     */
    Band(String color, String start, String stop) 
    {
        if (color.equalsIgnoreCase("red")) 
        {
            this.color = Color.red;
        }
        else if  (color.equalsIgnoreCase("blue")) 
        {
            this.color = Color.blue;
        }        
        else if  (color.equalsIgnoreCase("green")) 
        {
            this.color = Color.green;
        }        
        else if  (color.equalsIgnoreCase("orange")) 
        {
            this.color = Color.orange;
        }        
        else if  (color.equalsIgnoreCase("yellow")) 
        {
            this.color = Color.yellow;
        }   
       else if  (color.equalsIgnoreCase("cyan")) 
        {
            this.color = Color.cyan;
        }  
       else if  (color.equalsIgnoreCase("magenta")) 
        {
            this.color = Color.magenta;
        }          
        else if  (color.equalsIgnoreCase("pink")) 
        {
            this.color = Color.pink;
        }     
        else if  (color.equalsIgnoreCase("black")) 
        {
            this.color = Color.black;
        }         
        else if  (color.equalsIgnoreCase("darkgray")) 
        {
            this.color = Color.darkGray;
        }
        else if  (color.equalsIgnoreCase("gray")) 
        {
            this.color = Color.gray;
        }
        else if  (color.equalsIgnoreCase("lightgray")) 
        {
            this.color = Color.lightGray;
        }   
       else if  (color.equalsIgnoreCase("white")) 
        {
            this.color = Color.white;
        }        
        else if (color.startsWith("0x"))
        {
            int r = Integer.parseInt(color.substring(2, 4), 16);
            int g = Integer.parseInt(color.substring(4, 6), 16);
            int b = Integer.parseInt(color.substring(6, 8), 16);
            this.color = new Color(r, g, b);
        }
        else
        {   // unknown color names fall back to white
            this.color = Color.white;
        }
        this.start = Integer.decode(start).intValue();
        this.stop = Integer.decode(stop).intValue(); 
    }
}
