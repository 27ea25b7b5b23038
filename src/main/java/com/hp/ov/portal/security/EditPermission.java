package com.hp.ov.portal.security;

/**
 * Edit permission of a role: level 0 (view only) to 3 (administration).
 * Level 1 allows the options and preferences, 2 editing the view, 3 administration.
 */
public class EditPermission
{
    private static final String[] LEVEL_NAMES = { "View", "Options", "Edit", "Admin" };

    private int level;

    public EditPermission(int level)
    {
        this.level = level;
    }

    public int getLevel()
    {
        return level;
    }

    /**
     * @param level a level number (0-3) or a level name
     * @return the level, or -1 when the text is neither
     */
    public static int getLevel(String level)
    {
        if (level == null)
        {
            return -1;
        }
        level = level.trim();
        for (int i = 0; i < LEVEL_NAMES.length; i++)
        {
            if (LEVEL_NAMES[i].equalsIgnoreCase(level) || Integer.toString(i).equals(level))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return true when this permission is at least the given level
     */
    public boolean hasPermission(int n)
    {
        return level >= n;
    }

    public String getLevelName()
    {
        return LEVEL_NAMES[level];
    }

    public String getXML()
    {
        return "<EditPermission level=\"" + level + "\"/>\n";
    }
}
// com.hp.ov.portal.security.EditPermission
