/*
 * Holds one MgmtData entry: its name plus an optional sorted set of organization names, which it
 * can write back as XML or print and log. A null set means the entry has no organization filter
 * and prints as all organizations. An empty set, created by startOrganizationFilter, means a
 * filter naming no organizations. addOrgName creates the set on the first non-null name, so a
 * constructor call with a null orgName leaves the entry unfiltered.
 */
package com.hp.ov.portal.security;

import com.hp.ov.portal.util.Logging;
import com.hp.ov.portal.util.XMLHelper;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

/**
 * Parsed MgmtData info from role.xml.
 * <br><br>
 * Note that for an organization, the "name" attribute
 * value is the organization name,
 * but the contents include the element
 * &lt;OrganizationRef href="organizationName"/&gt;,
 * for example:
 *
 * <br><br>
<pre>
	&lt;MgmtData name="Airline 1"&gt;
          &lt;OrganizationRef href="Airline 1"/&gt;
	&lt;/MgmtData&gt;
</pre>
 */
public class MgmtData {

    /**
     * Starting capacity for the XML buffer; StringBuffer grows past it when needed.
     */
    static private final int BUF_SIZE = 1024;

    private String name;

    /**
     * A TreeSet when present, so names come out in natural String order and duplicates collapse
     * into one.
     */
    private Set orgNames;

    public MgmtData(String name, String orgName) {
        this.name = name;
        addOrgName(orgName);
    }

    public String getName() {
        return name;
    }

    /**
     * Returns a copy, so callers cannot change the internal set; null is passed through to keep
     * "no filter" distinct from an empty filter.
     */
    public Set getOrgNames() {
        if (orgNames == null) {
            return null;
        } else {
            return new TreeSet(orgNames);
        }
    }

    public String getXML() {
        StringBuffer sb = new StringBuffer(BUF_SIZE);
        sb.append("\t<MgmtData name=\"");
        sb.append(XMLHelper.encodeAttribute(name));
        sb.append("\"");
        sb.append(">\n");
        // A null set writes no OrganizationFilter element, while an empty set writes an empty one.
        if (orgNames != null) {
            sb.append("\t\t<OrganizationFilter>\n");
            Iterator i = orgNames.iterator();
            while (i.hasNext()) {
                sb.append("\t\t\t<OrganizationRef href=\"");
                sb.append(XMLHelper.encodeAttribute((String) i.next()));
                sb.append("\"");
                sb.append("/>\n");
            }
            sb.append("\t\t</OrganizationFilter>\n");
        }
        sb.append("\t</MgmtData>\n");
        return sb.toString();
    }

    /**
     * With show true the text goes to standard output, with the fixed markers looked up through
     * UserRoleResources; otherwise the fixed markers are logged as written at level 5.
     */
    public void printOrgNames(boolean show) {
        if (orgNames == null) {
            if (show) {
                System.out.println(UserRoleResources.gets("\t\t<All Organizations>"));
            } else {
                Logging.println(5, "Authorization", "\t\t<All Organizations>");
            }
        } else {
            if (orgNames.isEmpty()) {
                if (show) {
                    System.out.println(UserRoleResources.gets("\t\t<No Organizations>"));
                } else {
                    Logging.println(5, "Authorization", "\t\t<No Organizations>");
                }
            } else {
                Iterator i = orgNames.iterator();
                while (i.hasNext()) {
                    String s = UserRoleResources.gets("\t\tOrganization: {0}");
                    Object[] args = new Object[] { i.next() };
                    String message = new MessageFormat(s).format(args);
                    if (show) {
                        System.out.println(message);
                    } else {
                        Logging.println(5, "Authorization", message);
                    }
                }
            }
        }
    }

    /**
     * Null names are ignored and do not create the set, so they never turn an unfiltered entry
     * into a filtered one.
     */
    void addOrgName(String name) {
        if (name != null) {
            if (orgNames == null) {
                orgNames = new TreeSet();
            }
            orgNames.add(name);
        }
    }

    /**
     * Creates the set even if no OrganizationRef follows, which turns an unfiltered entry into one
     * that names no organizations.
     */
    void startOrganizationFilter() {
        if (orgNames == null) {
            orgNames = new TreeSet();
        }
    }

}
