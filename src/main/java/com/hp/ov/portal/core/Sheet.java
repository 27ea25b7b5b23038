/*
 * Wraps a DOM node for a sheet, reading its id and title attributes and exposing its Column
 * descendants as Column objects. Nothing is cached: each call queries the node again, so DOM
 * changes show up immediately.
 */
package com.hp.ov.portal.core;

import com.hp.ov.portal.util.Logging;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Sheet 
{
    public static final String ID          = "id";
    public static final String TITLE       = "title";
    public static final String COLUMN      = "Column";

    private Node node;

    public Sheet(Node node)
    {
        this.node = node;
    }

    public String getID()
    {
        // getNamedItem returns null for a missing attribute, so a sheet without an id throws
        // NullPointerException here; getTitle behaves the same.
        return node.getAttributes().getNamedItem(ID).getNodeValue();
    }

    public String getTitle()
    {
        return node.getAttributes().getNamedItem(TITLE).getNodeValue();
    }
    
    protected void setTitle (String title)
    {
        ((Element) node).setAttribute (TITLE, title);
    }

    public Column[] getColumns()
    {
        // getElementsByTagName matches all descendants in document order, not only direct
        // children.
        NodeList nodes = ((Element) node).getElementsByTagName(COLUMN);
        Column[] columns = new Column[nodes.getLength()];

        for (int i = 0; i < nodes.getLength(); i++)
        {
            Element element = (Element) nodes.item(i);
            columns[i] = new Column(element);
        }

        return columns;
    }

    // index is 1-based
    public Column getColumn(int index)
    {
        NodeList nodes = ((Element) node).getElementsByTagName(COLUMN);
        // Converts the 1-based index; with 3 columns, 1 to 3 are valid, while 0 or 4 logs and
        // returns null.
        if ((index-1) < 0 || (index-1) >= nodes.getLength())
        {
            Logging.println(1, "Sheet", "getColumn index out of bounds: "+index);
            return null;
        }
        else
        {
            return new Column((Element) nodes.item(index-1));
        }
    }

    public int getNumColumns()
    {
        return ((Element) node).getElementsByTagName(COLUMN).getLength();
    }

    protected Element getElement()
    {
        return (Element) node;
    }
}
