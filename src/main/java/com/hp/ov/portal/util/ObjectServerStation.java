/*
 * Describes a management station that also hosts an object server, adding that server's port to
 * the MgmtStation data. The constructor takes an existing MgmtStation and reads the first
 * ObjectServerStation element beneath the station's element. It fails with
 * MgmtStationNotDefinedException when that element is absent or its port does not parse. The
 * static getObjectServerStation loads mgmtStations.xml through loadMgmtStations and readXMLFile
 * and returns the first ManagementStation entry that yields a valid ObjectServerStation, or null.
 * Errors on that static path are logged, not thrown.
 */
package com.hp.ov.portal.util;

import com.hp.ov.portal.util.exception.MgmtStationNotDefinedException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ObjectServerStation extends MgmtStation {

    private  static String  MGMT_STATION           = "ManagementStation";

    public final static String  OBSSTATION_ELEMENT = "ObjectServerStation";
    public final static String  INVALID_ATTRIBUTE  = "Invalid Attribute";
    public final static String  OBSSTATION_NOT_LOCATED  = "ObjectServerStation not located";


    public final static String  OBSPORT_ATTRIBUTE = "port";

    private static final String MGMT_STATION_CONFIG = "MgmtStationConfig";

    private int obsPort = 30999;

    public ObjectServerStation(MgmtStation ms) 
        throws MgmtStationNotDefinedException {
        super(ms);
        // getElementsByTagName searches all descendants, so a nested ObjectServerStation counts;
        // only the first one found is used.
        NodeList nodes = myElement.getElementsByTagName(OBSSTATION_ELEMENT);
        if (nodes.getLength() == 0) {
            throw new MgmtStationNotDefinedException(OBSSTATION_NOT_LOCATED);
        }

        Node node  = nodes.item(0);
        if (( node instanceof Element)) {
            Element el = (Element)node;
            try {
                // A missing or non-numeric port attribute ends in MgmtStationNotDefinedException,
                // so a constructed instance always holds a parsed port.
                obsPort = Integer.parseInt(el.getAttribute(OBSPORT_ATTRIBUTE));
            }
            catch (NullPointerException npe) {
                Logging.println(1, "OBSStation", 
                                "Could not parse port attribute for ObjectServerStation");
                throw new MgmtStationNotDefinedException(INVALID_ATTRIBUTE + 
                                                         " : " + 
                                                         OBSPORT_ATTRIBUTE);
            }
            catch (NumberFormatException nfe) {
                Logging.println(1, OBSSTATION_ELEMENT, 
                                "Could not parse port attribute for ObjectServerStation");
                throw new MgmtStationNotDefinedException(INVALID_ATTRIBUTE + 
                                                         " : " + 
                                                         OBSPORT_ATTRIBUTE);
            }
        }
        else {
            throw new MgmtStationNotDefinedException(OBSSTATION_NOT_LOCATED);
        }  
    }
            
    public int getPort() { return obsPort; }


    /**
     * Equal only if ms is also an ObjectServerStation, the inherited MgmtStation comparison
     * passes, and the ports match. A plain MgmtStation with the same station data is never equal.
     */
    public boolean isEqual(MgmtStation ms) {
        if (ms == null) {
            return false;
        }
        if (!(ms instanceof ObjectServerStation)) {
            return false;
        }
        if (!(super.isEqual(ms))) {
            return false;
        }
        ObjectServerStation station = (ObjectServerStation)ms;
        if (obsPort != station.getPort()) {
            return false;
        }
        return true;
    }

    public static ObjectServerStation getObjectServerStation() {
        Document doc = loadMgmtStations();
        if ( doc == null ) {
            return null;
        }
        NodeList nodeList = doc.getElementsByTagName(MGMT_STATION);
        int numNodes = nodeList.getLength();
        Node node;
        Element ms_el;
        for (int i=0; i<numNodes; i++) {
            node = nodeList.item(i);
            if (!(node instanceof Element)) {
                continue;
            }
            ms_el = (Element)node;
            // An entry is tried only if it contains an ObjectServerStation element. If
            // construction from it throws, the loop moves on, so a later valid entry can still be
            // returned.
            if (( (ms_el.getElementsByTagName(OBSSTATION_ELEMENT) ) .getLength()) > 0) {
                MgmtStation ms = new MgmtStation(ms_el);
                try {
                    return new ObjectServerStation(ms);
                }
                catch (MgmtStationNotDefinedException mge) { }      // keep trying
            }
        }
        Logging.println(2, MGMT_STATION_CONFIG, "Could not find an ObjectServerStation entry in mgmtStations.xml");
        return null;
    }

    private static Document loadMgmtStations() {
        URL mgmtUrl = null;
        try {
            // The URL comes from SIPPath using SIP_SHARE_CONF_DIR and the
            // stations/mgmtStations.xml suffix. A file that does not exist is logged and yields
            // null before any parse is attempted.
            mgmtUrl = SIPPath.getURL("SIP_SHARE_CONF_DIR", "/stations/mgmtStations.xml");
            if (!UrlConnector.exists(mgmtUrl)) {
                Logging.println(2, MGMT_STATION_CONFIG, "File " + 
                                mgmtUrl.getPath() + " not found");
                return null;
            }
            return readXMLFile(mgmtUrl);
        } catch (MalformedURLException e1) {
            Logging.println(2, MGMT_STATION_CONFIG, 
                            "Could not read mgmtStations.xml config file : " +
                            e1.getMessage());
            return null;
        } catch (IOException e2) {
            Logging.println(2, MGMT_STATION_CONFIG, 
                            "Could not read mgmtStations.xml config file : " +
                            e2.getMessage());
            return null;
        }

    }

    private static Document readXMLFile(URL fileUrl) throws IOException {
        try {
            // MalformedURLException and SAXException are logged at level 1 and give null. Any
            // other IOException reaches loadMgmtStations, which logs it at level 2 and also
            // returns null.
            return XMLHelper.parse(fileUrl, true);
        } catch (MalformedURLException e) {
            Logging.println(1, MGMT_STATION_CONFIG,
                            "MalformedURLException " + e.getMessage());
            Logging.println(1, MGMT_STATION_CONFIG, 
                            "MalformedURLException - could not parse mgmtStations.xml");
            // Fatal parsing error.
            return null;
        } catch ( SAXException e) {
            Logging.println(1, MGMT_STATION_CONFIG, 
                            "SAXException " + e.getMessage());
            Logging.println(1, MGMT_STATION_CONFIG, 
                            "SAXException - could not parse mgmtStations.xml");
            // Fatal parsing error.
            return null;
        }
    }


}
