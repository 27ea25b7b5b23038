package com.hp.ov.portal.security;

import com.hp.ov.portal.util.Logging;
import com.hp.ov.portal.util.XMLHelper;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * This class implements the interface for a role.
 * 
 * @see RoleRef
 */
public class Role
{

    /** File containing the view as declared and viewed in the XML Role element. */
    public static final int VIEW_FILE_ORIGINAL = 0;

    /** File containing a copy of the view made in a 'session.*' directory. */
    public static final int VIEW_FILE_COPY = 1;

    private static final int BUF_SIZE = 4096;

    private LoadedUserRoleModel model;

    private /* @NotNull@ @ImmutableString@ */String name;

    private String title;

    private /* @ImmutableString@ */String viewFileName;

    private /* @ImmutableString@ */String copyViewFileName;

    private int editLevel = -1;

    private /* @ImmutableString@ */String mgmtDataName;

    private /* @NotNull@ */Properties props;

    private boolean isDefault;

    private boolean isAdminRole;

    private static /* @NotNull@ @ImmutableField@ */EditPermission[] editPerms = new EditPermission[4];
    static
    {
        // Construct all possible edit permissions.
        for (int i = 0; i <= 3; i++)
        {
            editPerms[i] = new EditPermission(i);
        }
    }

    // <init>
    /**
     * Constructor.
     * 
     * @param model
     *            The model this role belongs to
     * @param name
     *            the role's name
     * @param title
     *            the role's title
     * @param defaultRole
     *            <code>true</code> if this is the default role
     */
    Role(LoadedUserRoleModel model, String name, String title, boolean defaultRole)
    {

        this.model = model;
        this.name = name;
        this.title = title;
        this.isDefault = defaultRole;
        this.isAdminRole = false;

        props = new Properties();
    }

    // </init>

    /**
     * @return this role's name.
     */
    public /* @Tainted@ */String getName()
    {
        return name;
    }

    /**
     * @return this role's title.
     */
    public /* @Tainted@ */String getTitle()
    {
        return title;
    }

    /**
     * @param version
     *            file version (VIEW_FILE_ORIGINAL or VIEW_FILE_COPY)
     * @return the view file name, or null if it is not yet set.
     */
    public /* @ImmutableString@ */String getViewFileName(int version)
    {
        switch (version)
        {
            case VIEW_FILE_ORIGINAL:
                return viewFileName;
            case VIEW_FILE_COPY:
                return copyViewFileName;
        }
        Logging.println(1, "Authorization", "Invalid view file version: " + version);
        return null;
    }


    /**
     * @return the edit permission for this role, or null if it says nothing.
     */
    public /* @Nullable@ @ImmutableReturn@ */EditPermission getEditPermission()
    {
        if (editLevel < 0 || editLevel > 3)
        {
            return null;
        }
        else
        {
            return editPerms[editLevel];
        }
    }

    /**
     * @return the name of this role's management data, or null if it is not in the database.
     */
    public /* @ImmutableReturn@ @Nullable@ */String getMgmtDataName()
    {
        return mgmtDataName;
    }


    /**
     * @param key
     *            the key to find a property for
     * @return the value for the property with this key, or null
     */
    public /* @ImmutableReturn@ @Nullable@ */String getProperty(/* @NotNull@ */String key)
    {
        return props.getProperty(key);
    }


    /**
     * @return an enumeration over the set of property names
     */
    public /* @NotNull@ @ImmutableReturn@ */Enumeration getPropertyNames()
    {
        return props.propertyNames();
    }


    /**
     * @return <code>true</code> if the role is the default role
     */
    public boolean isDefaultRole()
    {
        return isDefault;
    }

    /**
     * @return <code>true</code> if the role has administrator authorization
     */
    public boolean isAdminRole()
    {
        return isAdminRole;
    }

    /**
     * Provides a string representation of the role (just the name).
     * 
     * @return the role name
     */
    public /* @Tainted@ ImmutableReturn@ */String toString()
    {
        return getName();
    }


    /**
     * Prints the name and value of each property.
     * 
     * @param toConsole
     *            true for printing to console or false for sending to the logger
     */
    public void printProperties(boolean toConsole)
    {
        String oString;
        String msgStr;

        if (!props.isEmpty())
        {
            Enumeration propNames = getPropertyNames();
            for (; propNames.hasMoreElements();)
            {
                String theProp = (String) propNames.nextElement();

                msgStr = UserRoleResources.gets("\t\tProperty {0} = {1}");
                Object[] msgArgs =
                {
                        theProp, getProperty(theProp)
                };
                MessageFormat oMsg = new MessageFormat(msgStr);
                oString = oMsg.format(msgArgs);
                if (toConsole == true)
                {
                    System.out.println(oString);
                }
                else
                {
                    Logging.println(3, "Authorization", oString);
                }
            } // end for()
        }
    }

    /**
     * Returns XML corresponding to this role.
     * 
     * @return XML for this role
     */
    public /* @Tainted@ ImmutableReturn@ */String getXML()
    {
        return getXML(null);
    }

    protected /* @Tainted@ ImmutableReturn@ */String getXML(
            /* @ImmutableParam@ @Nullable@ */MgmtData override)
    {
        StringBuffer b = new StringBuffer(BUF_SIZE);

        b.append("<Role name=\"");
        b.append(XMLHelper.encodeAttribute(name));
        b.append("\"");
        b.append(" title=\"");
        b.append(XMLHelper.encodeAttribute(title));
        b.append("\"");
        if (isDefault)
        {
            b.append(" defaultRole=\"yes\"");
        }
        b.append(">\n");
        if (isAdminRole())
        {
            b.append("\t<AdminRole/>\n");
        }
        else
        {
            b.append("\t<PortalViewRef href=\"");
            b.append(XMLHelper.encodeAttribute(viewFileName));
            b.append("\"");
            if (copyViewFileName != null)
            {
                b.append(" copy=\"");
                b.append(XMLHelper.encodeAttribute(copyViewFileName));
                b.append("\"");
            }
            b.append("/>\n");

            EditPermission editPerm = getEditPermission();
            if (editPerm != null)
            {
                b.append(editPerm.getXML());
            }

            if (override != null)
            {
                b.append(override.getXML());
            }
            else if (model == null)
            {
                b.append("\t<MgmtDataRef href=\"");
                b.append(XMLHelper.encodeAttribute(mgmtDataName));
                b.append("\"");
                b.append("/>\n");
            }
            else
            {
                MgmtData data = model.getMgmtData(mgmtDataName);

                if (data == null)
                {
                    if (mgmtDataName != null)
                    {
                        String msgStr = UserRoleResources.gets("Found unknown management data \"{0}\" for role \"{1}\".");
                        Object[] msgArgs =
                        {
                                mgmtDataName, name
                        };
                        MessageFormat oMsg = new MessageFormat(msgStr);
                        UserRoleModel.log(1, oMsg.format(msgArgs));
                        UserRoleModel.log(3, "If database creation is forced, will change Mangement Data not to allow any data for role"
                                + " \"" + name + "\".");
                    }
                    // Do not allow the role to access any data
                    b.append("\t<MgmtData name=\"NoData\">\n");
                    b.append("\t\t<OrganizationFilter/>\n");
                    b.append("\t</MgmtData>\n");
                }
                else
                {
                    b.append(data.getXML());
                }
            }
        }

        if (!props.isEmpty())
        {
            b.append("\t<Properties>\n");
            for (Iterator iter = props.entrySet().iterator(); iter.hasNext();)
            {
                Map.Entry theProp = (Map.Entry) iter.next();

                b.append("\t\t<Property name=\"");
                b.append(XMLHelper.encodeAttribute((/* @Tainted@ */String) theProp.getKey()));
                b.append("\"");
                b.append(" value=\"");
                b.append(XMLHelper.encodeAttribute((/* @Tainted@ */String) theProp.getValue()));
                b.append("\"");
                b.append("/>\n");
            }
            b.append("\t</Properties>\n");
        }

        b.append("</Role>\n");

        return b.toString();
    }

    // Construct the role, used by RoleHandler
    /**
     * @param viewFileName
     * @param copyViewFileName
     *            view file names when loaded from the database
     */
    void setViewFileName(
            String viewFileName,
            String copyViewFileName)
    {
        this.viewFileName = viewFileName;
        this.copyViewFileName = copyViewFileName;
    }

    /**
     * @param editLevel
     */
    void setEditLevel(int editLevel)
    {
        this.editLevel = editLevel;
    }


    /**
     * @param isAdminRole
     */
    void setAdminRole(boolean isAdminRole)
    {
        this.isAdminRole = isAdminRole;
    }

    /**
     * @param mgmtDataName
     */
    void setMgmtDataName(String mgmtDataName)
    {
        this.mgmtDataName = mgmtDataName;
    }


    /**
     * Sets the value of a property.
     */
    void setProperty(/* @Tainted@ ImmutableParam@ */String key, /* @Tainted@ ImmutableParam@ */String value)
    {
        props.setProperty(key, value);
    }


    /**
     * @param title
     */
    protected void setTitle(String title)
    {
        this.title = title;
    }


    boolean become(Role other)
    {
        boolean changed = false;

        name = other.getName();
        this.title = other.getTitle();
        if (other.isAdminRole())
        {
            if (!isAdminRole)
            {
                changed = true;
            }
            setAdminRole(true);
            viewFileName = null;
            copyViewFileName = null;
            editLevel = 3;
            mgmtDataName = "AllData";
        }
        else
        {
            if (isAdminRole)
            {
                changed = true;
            }
            setAdminRole(false);
            String newViewFileName = other.getViewFileName(VIEW_FILE_ORIGINAL);
            if (viewFileName != null)
            {
                if (newViewFileName != null)
                {
                    if (!viewFileName.equals(newViewFileName))
                    {
                        changed = true;
                    }
                }
                else
                {
                    changed = true;
                }
            }
            else
            {
                if (newViewFileName != null)
                {
                    changed = true;
                }
            }
            viewFileName = newViewFileName;

            newViewFileName = other.getViewFileName(VIEW_FILE_COPY);
            if (copyViewFileName != null)
            {
                if (newViewFileName != null)
                {
                    if (!copyViewFileName.equals(newViewFileName))
                    {
                        changed = true;
                    }
                }
                else
                {
                    changed = true;
                }
            }
            else
            {
                if (newViewFileName != null)
                {
                    changed = true;
                }
            }
            copyViewFileName = newViewFileName;

            if (editLevel != other.editLevel)
            {
                changed = true;
            }
            editLevel = other.editLevel;
            if (mgmtDataName == null ? other.getMgmtDataName() != null : !mgmtDataName.equals(other.getMgmtDataName()))
            {
                changed = true;
            }
            mgmtDataName = other.getMgmtDataName();
        }
    
        if (!props.entrySet().equals(other.props.entrySet()))
        {
            changed = true;
        }
        props = other.props;
        isDefault = other.isDefaultRole();

        return changed;
    }
}
// com.hp.ov.portal.security.Role
