/*
 * Turns SAX start-element events for a user role database entry into an ActiveRole held as handler
 * state. A Role element creates a fresh role, and later elements fill in its view files, edit
 * level, admin flag, management data and properties. OrganizationRef and OrganizationFilter
 * elements extend whichever management data was opened last. Elements seen before any Role are
 * dropped by the null checks, and since no end-element handling exists, getRole returns the role
 * from the last Role element parsed.
 */
package com.hp.ov.portal.security;

import com.hp.ov.portal.util.XMLHelper;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class handles SAX events and converts them into role elements. It is used when parsing XML for elements defining roles in a user role
 * database.
 * 
 * @see Role
 * @see ActiveRole
 */
public class RoleHandler extends DefaultHandler
{

    /**
     * Replaced by each Role element, so a document with several roles leaves only the last one
     * here.
     */
    private ActiveRole currentRole;

    /**
     * Set by AdminRole or MgmtData and not cleared when a new Role starts, so organization
     * elements attach to whatever it holds.
     */
    private MgmtData currentMgmtData;

    /**
     * Constructs a role handler for the SAX parser.
     */
    public RoleHandler()
    {

        super();

    }


    ActiveRole getRole()
    {
        return currentRole;
    }


    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
    {
        UserRoleModel.log(5, "Processing XML element " + localName);
        String roleName, roleTitle;
        String viewName, viewCopyName;

        // Matching uses localName, which SAX reports as empty unless the parser is
        // namespace-aware; then no branch here matches.
        if (localName.equals("Role"))
        {
            roleName = attributes.getValue("name");
            roleTitle = attributes.getValue("title");
            boolean defaultRole = XMLHelper.getBooleanValue(attributes.getValue("defaultRole"));
            currentRole = new ActiveRole(null, roleName, roleTitle, defaultRole);
        }
        else if (localName.equals("AdminRole"))
        {
            if (currentRole != null)
            {
                // Same values Role.become gives an admin role: edit level 3 and the AllData
                // management data.
                currentRole.setAdminRole(true);
                currentRole.setEditLevel(3);
                currentRole.setMgmtDataName("AllData");
                currentMgmtData = new MgmtData("AllData", null);
                currentRole.setMgmtData(currentMgmtData);
            }
        }
        else if (localName.equals("PortalViewRef"))
        {
            if (currentRole != null)
            {
                viewName = attributes.getValue("href");
                viewCopyName = attributes.getValue("copy");
                currentRole.setViewFileName(viewName, viewCopyName);
            }
        }
        else if (localName.equals("EditPermission"))
        {
            if (currentRole != null)
            {
                // Role.getEditPermission treats any level outside 0 to 3 as no permission.
                int level = EditPermission.getLevel(attributes.getValue("level"));
                currentRole.setEditLevel(level);
            }
        }
        else if (localName.equals("MgmtData"))
        {
            if (currentRole != null)
            {
                String dataName = attributes.getValue("name");
                currentMgmtData = new MgmtData(dataName, null);
                // Storing the object, not just the name, lets the role see organizations that
                // later OrganizationRef elements add.
                currentRole.setMgmtDataName(dataName);
                currentRole.setMgmtData(currentMgmtData);
            }
        }
        else if (localName.equals("OrganizationRef"))
        {
            if (currentMgmtData != null)
            {
                String orgName = attributes.getValue("href");
                currentMgmtData.addOrgName(orgName);
            }
        }
        else if (localName.equals("OrganizationFilter"))
        {
            if (currentMgmtData != null)
            {
                currentMgmtData.startOrganizationFilter();
            }
        }
        else if (localName.equals("Property"))
        {
            if (currentRole != null)
            {
                String propName = attributes.getValue("name");
                String propValue = attributes.getValue("value");
                currentRole.setProperty(propName, propValue);
            }
        }
		else if (localName.equals("Properties"))
		{
		}
    }
}
// com.hp.ov.portal.security.RoleHandler
