package com.hp.ov.portal.security;

import com.hp.ov.portal.util.NameAndTitle;
import com.hp.ov.portal.util.XMLHelper;

/**
 * This class implements the interface for a role reference.
 * 
 * @see Role
 */
public class RoleRef implements NameAndTitle
{
    private static final int BUF_SIZE = 256;

    private LoadedUserRoleModel model;

    private /* @NotNull@ @ImmutableString@ */String name;

    private String title;

    private int editLevel;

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
     * Constructs a role reference.
     * 
     * @param model
     *            the model this role reference belongs to
     * @param name
     *            the role's name
     * @param title
     *            the role's title
     */
    public RoleRef(LoadedUserRoleModel model, String name, String title)
    {

        this.model = model;
        this.name = name;
        this.title = title;
        this.editLevel = -1;
    }

    // </init>

    /**
     * @return the role name in the model
     */
    public String getName()
    {
        return name;
    }


    /**
     * @return the role title in the model
     */
    public String getTitle()
    {
        return title;
    }

    /**
     * @return XML for this role reference.
     */
    public String getXML()
    {
        String newTitle = title;
        StringBuffer b = new StringBuffer(BUF_SIZE);

        if (model != null)
        {
            Role role = model.lookupRole(name);
            if (role == null)
            {
                return null;
            }
            if (newTitle == null)
            {
                newTitle = role.getTitle();
            }
        }
        b.append("\t<RoleRef href=\"");
        b.append(XMLHelper.encodeAttribute(name));
        b.append("\"");
        b.append(" title=\"");
        b.append(XMLHelper.encodeAttribute(newTitle));
        b.append("\"");

        if (editLevel == -1)
        {
            b.append("/>\n");
        }
        else
        {
            b.append(">\n");
            b.append("\t");
            b.append(getEditPermission().getXML());
            b.append("\t</RoleRef>\n");
        }

        return b.toString();
    }

    /**
     * @return the edit permission for this role reference.
     */
    EditPermission getEditPermission()
    {
        if (editLevel == -1)
        {
            return null;
        }
        else
        {
            return editPerms[editLevel];
        }
    }


    /**
     * @param editLevel
     *            the edit level (0 to 3), or -1 for none
     */
    void setEditLevel(int editLevel)
    {
        this.editLevel = editLevel;
    }
}
// com.hp.ov.portal.security.RoleRef
