package com.hp.ov.portal.security;

/**
 * A package of users and roles, listed by a UserRolePackageRef of the roles index.
 */
public class UserRolePackage
{
    private String fileName;

    private String title;

    private String defaultMgmtData;

    /**
     * @param fileName the href of the package file
     */
    public UserRolePackage(String fileName)
    {
        this.fileName = fileName;
    }

    public String getFileName()
    {
        return fileName;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getDefaultMgmtData()
    {
        return defaultMgmtData;
    }

    public void setDefaultMgmtData(String defaultMgmtData)
    {
        this.defaultMgmtData = defaultMgmtData;
    }
}
// com.hp.ov.portal.security.UserRolePackage
