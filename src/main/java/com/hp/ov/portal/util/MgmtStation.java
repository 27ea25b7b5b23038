/*
 * Wraps a DOM element that describes a management station and the child elements named after its
 * management applications. Building from an element reads hostname, id and title from the
 * element's attributes and starts an empty map for values set by callers. The app lookups search
 * the element's children or descendants by tag name and read their attributes. The copy
 * constructor shares both the element and that map with the original, so values set through either
 * copy show in both.
 */
package com.hp.ov.portal.util;

import com.hp.ov.portal.util.exception.MgmtStationNotDefinedException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class wraps an Element describing a management station.
 */
public class MgmtStation
{
    public static final String HOSTNAME_ATTRIBUTE = "hostname";
    public static final String ID_ATTRIBUTE = "id";
    public static final String TITLE_ATTRIBUTE = "title";

    protected Element myElement = null;
    private String hostname = null;
    private String id = null;
    protected String title = null;
    protected Map attributes = null;

    /**
     * Leaves the element and the attribute map null, so element lookups and attribute calls need a
     * station built from an element or copied from one.
     */
    public MgmtStation(String newId, String newTitle, String newHostname)
    {
        id = newId;
        title = newTitle;
        hostname = newHostname;
    }

    /*
     * Copy constructor; the attributes map is shared with the original.
     */
    public MgmtStation (MgmtStation ms) throws MgmtStationNotDefinedException
    {
        if (ms == null) {
            throw(new MgmtStationNotDefinedException("MgmtStation parameter specified was null"));
        }
        myElement = ms.getElement();
        hostname = ms.getHostname();
        id = ms.getId();
        title = ms.getTitle();
        attributes = ms.getAttributes();
    }

    public MgmtStation(Element element)
    {
        myElement = element;
        // Under the DOM rules, an attribute missing from the element reads as an empty string, not
        // null.
        hostname = myElement.getAttribute(HOSTNAME_ATTRIBUTE);
        id = myElement.getAttribute(ID_ATTRIBUTE);
        title = myElement.getAttribute(TITLE_ATTRIBUTE);
        attributes = new HashMap();
    }

    /*
     * Package access to the attributes map.
     */
    Map getAttributes()
    {
        return(attributes);
    }

    Element getElement()
    {
        return(myElement);
    }

    public String getHostname()
    {
        return(hostname);
    }

    public String getId()
    {
        return(id);
    }

    public String getTitle()
    {
        return(title);
    }

    public String getPropertyValue(String propertyName, String attribute)
    {
        // Searches all descendants in document order and uses only the first match, so a deeper
        // element with the same tag can be picked.
        NodeList list = myElement.getElementsByTagName(propertyName);

        if (list.getLength() == 0)
        {
            return(null);
        }

        Node node = list.item(0);

        if (!(node instanceof Element))
        {
            return(null);
        }

        return(((Element)node).getAttribute(attribute));
    }

    public Set getMgmtAppNames()
    {
        Set mgmtAppNames = new HashSet();
        NodeList list = myElement.getChildNodes();
        int elemCount = list.getLength();

        for (int i = 0; i < elemCount; i++)
        {
            Node node = list.item(i);

            // Only element children count, so text and comment nodes between them are skipped.
            if (!(node instanceof Element))
            {
                continue;
            }

            // The set drops repeated tag names, so children <a/><a/><b/> give the two names a and
            // b.
            mgmtAppNames.add(node.getNodeName());
        }

        return(mgmtAppNames);
    }
    
    public Map getPropertiesForAppName(String appName)
    {
    	Map properties = new HashMap();
    	
        NodeList list = myElement.getElementsByTagName(appName);

        if (list.getLength() == 0)
        {
            // Returns null when no element has the tag, but an empty map when the first match has
            // no attributes.
            return(null);
        }

        Node node = list.item(0);

        if (!(node instanceof Element))
        {
            return(null);
        }
        
        NamedNodeMap attributes = ((Element)node).getAttributes();
        int elemCount = attributes.getLength();

        for (int i = 0; i < elemCount; i++)
        {
            Node attr = attributes.item(i);
            properties.put(attr.getNodeName(), attr.getNodeValue());
        }

        return(properties);
    }

    public void setAttribute(Object name, Object value)
    {
        attributes.put(name, value);
    }

    public Object getAttribute(Object name)
    {
        return(attributes.get(name));
    }

    public boolean isEqual(MgmtStation ms)
    {
        // Element and attribute map are not compared, so stations that differ only there are
        // equal.
        if (hostname.equalsIgnoreCase(ms.getHostname()) &&
            id.equalsIgnoreCase(ms.getId()) &&
            title.equalsIgnoreCase(ms.getTitle())
           )
        {
            return(true);
        }

        return(false);
    }
}
