package com.hp.ov.portal.security;

import com.hp.ov.portal.util.Logging;
import com.hp.ov.portal.util.XMLHelper;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Information for a single user.
 *
 */
public class User
{
	/**
     * Buffer size used during execution of {@link #getXML}.
     */
	private static final int BUF_SIZE = 1024;

	/**
     * Reference to the lazy-loaded UserRole model.
     */
	private LoadedUserRoleModel model = null;

	/**
     * The user's name.
     */
	private String userName;

	/**
     * This user's display name.
     */
	private String displayName;  // may be null

	/**
     * Name of this user's initial role.
     */
	private String initialRole;

	/**
     * List of RoleRef objects.
     */
	private List roles;

	/**
     * Flags whether this User is to be used when anonymous users log in.
     */
	private boolean isDefault;

	/**
	 * Constructor.
	 */
	public User(LoadedUserRoleModel model, String userName, String displayName, String initialRole, boolean isDefault)
	{
		this.model = model;
		this.userName = userName;
		this.displayName = displayName;
		this.initialRole = initialRole;
		this.isDefault = isDefault;

		// The list starts empty. addRole fills it while the XML is parsed.
		roles = new ArrayList();
	}

	/**
	 * Returns the name of this User.
	 */
	public String getUserName()
	{
		return userName;
	}

	/**
	 * Returns the display name for this User.
	 * May be null if no display name was specified in XML.
	 * @see #getUserName
	 */
	public String getDisplayName()
	{
		return displayName;
	}

	/**
	 * Returns this user's initial role.
	 * May be the empty string if no initial role is specified.
	 */
	public String getInitialRole()
	{
		return initialRole;
	}

	/**
	 * Returns List of RoleRef objects for this User.
	 * List may be empty.
	 * List is live, not a copy. Be careful with it!
	 */
	public List getRoles()
	{
		// Changes made by callers go straight into this User's roles.
		return roles;
	}

	/**
	 * Returns RoleRef for the named Role, or null if this User does not have that role.
	 * Role names that are null never match any role reference and cause null to be returned.
	 * @see #getRoles
	 */
	public RoleRef getRoleRef(String roleName)
	{
		if (roleName == null)
		{
			return null;
		}

		for (Iterator iter = roles.iterator(); iter.hasNext();)
		{
			RoleRef ref = (RoleRef)iter.next();
			// The comparison is called on roleName, so RoleRefs with a null name never match.
			if (roleName.equals(ref.getName()))
			{
				return ref;
			}
		}
		return null;
	}

	/**
	 * Returns true if this user should be used as a template for anonymous user sessions.
	 */
	public boolean isDefaultUser()
	{
		return isDefault;
	}

	/**
	 * Returns the name of this User.
	 * @see #getUserName
	 */
	public String toString()
	{
		return getUserName();
	}

	/**
	 * Returns this User's XML, including its role references.
	 * Unknown role references are logged and left out.
	 */
	public String getXML()
	{
		StringBuffer buffer = new StringBuffer(BUF_SIZE);

		buffer.append("<User name=\"");
		buffer.append(XMLHelper.encodeAttribute(userName));
		buffer.append("\"");

		if (displayName != null)
		{
			buffer.append(" displayName=\"");
			buffer.append(XMLHelper.encodeAttribute(displayName));
			buffer.append("\"");
		}

		buffer.append(" initialRole=\"");
		buffer.append(XMLHelper.encodeAttribute(initialRole));
		buffer.append("\"");

		if (isDefault)
		{
			buffer.append(" defaultUser=\"yes\"");
		}

		buffer.append(">\n");

		for (Iterator iter = roles.iterator(); iter.hasNext();)
		{
			RoleRef ref = (RoleRef)iter.next();
			String rRefXML = ref.getXML();
			// A null from getXML marks an unknown role. It is logged at level 1 and left out, and
			// the remaining roles are still written.
			if (rRefXML == null)
			{
				String fmt = UserRoleResources.gets("Found unknown role \"{0}\" for user \"{1}\".");
				Object[] fmtArgs = {ref.getName(), userName};
				String msg = new MessageFormat(fmt).format(fmtArgs);
				UserRoleModel.log(1, msg);
				continue;
			}

			buffer.append(rRefXML);
		}

		buffer.append("</User>\n");
		return buffer.toString();
	}

	/**
	 * Dumps the roles to stdout or into the debug log.
	 */
	public void printRoles(boolean toStdout)
	{
		if (!roles.isEmpty())
		{
			for (Iterator iter = roles.iterator(); iter.hasNext();)
			{
				RoleRef usrRef = (RoleRef)iter.next();
				String fmt = UserRoleResources.gets("\t\tRole: {0}");
				String roleName = usrRef.getName();
				Object[] fmtArgs = {roleName};
				String msg = new MessageFormat(fmt).format(fmtArgs);
				if (toStdout)
				{
					System.out.println(msg);
				}
				else
				{
					Logging.println(5, "Authorization", msg);
				}
			}
		}
	}

	/**
	 * Adds a reference to a Role for this User.
	 * @param ref the role to be added as a reference
	 * @see #getRoleRef
	 */
	void addRole(RoleRef ref)
	{
		// Duplicates are not checked. The same role can be added twice.
		roles.add(ref);
		return;
	}

	/**
	 * User refresh code.
	 * Essentially, a second instance is created from the (possibly) newer XML, and the state of this instance
	 * becomes that of the second one.
	 * So object identity is preserved, only state is refreshed.
	 * @throws UserNotFoundException if this User has vanished (been removed)
	 * @see #become
	 */
	// access control is purposely NOT public here!
	void refresh() throws UserNotFoundException
	{
		// When the model returns null, this instance keeps all its current values.
		User other = UserRoleModel.getInstance().getUser(this.getUserName());
		if (other != null)
		{
			become(other);
		}
		else
		{
			UserRoleModel.log(2, "Couldn't refresh User \"" + this.getUserName() + "\".  Keeping current values.");
		}
	}

	/**
	 * Updates fields of this User with fields from other User.
	 */
	private void become(User other)
	{
		model = other.model;
		userName = other.userName;
		displayName = other.displayName;
		initialRole = other.initialRole;
		isDefault = other.isDefault;
		// The roles list is shared with other, not copied, so later changes to either list show in
		// both.
		roles = other.roles;
	}

	/**
	 * Checks that user's initial role is a known role.
	 * If it is, adds a RoleRef for it when missing.
	 * If not, logs an error and picks another known role, the default role, or none.
	 */
	void validateInitialRole()
	{
		// Users built by UserHandler have a null model, so for them this returns without checking.
		if (model == null)
		{
			//It is not sensible to continue from here if the Model has not yet been set.
			return;
		}

		if (model.lookupRole(initialRole) == null)
		{
			String fmt = UserRoleResources.gets("User \"{0}\" has an unknown initial role: \"{1}\"");
			String msg = new MessageFormat(fmt).format(new Object[] {userName, initialRole});
			UserRoleModel.log(1, msg);

			String newRole = null;
			// This User has been found to have an initial role which is an unknown role.
			// See if there are any roles specified which are known.
			// Use the first such if found.
			for (Iterator it = roles.iterator(); it.hasNext();)
			{
				RoleRef r = (RoleRef)it.next();
				String rName = r.getName();
				// Null names and the unknown initial role itself are skipped.
				if ((rName == null) || rName.equals(initialRole))
				{
					continue;
				}

				Role known = model.lookupRole(rName);
				if (known != null)
				{
					newRole = rName;
					break;
				}
			}

			if (newRole != null)
			{
				// The first known role in list order becomes the initial role.
				initialRole = newRole;
				UserRoleModel.log(3, 
						"If database creation is forced, will change initial role for user \"" +
						userName + "\" to \"" +
						initialRole + "\"");
			}
			else if (model.lookupDefaultRole() != null)
			{
				// There aren't any known roles.  See if there is a default role.
				// Use the default role if found.
				initialRole = model.lookupDefaultRole().getName();
				UserRoleModel.log(3, 
						"If database creation is forced, will change initial role for user " +
						"\"" + userName + "\" to default role " +
						"\"" + initialRole + "\"");
			}
			else
			{
				// There aren't any known roles, and there isn't any default role.
				// Just make the initial role the empty string.
				initialRole = "";
				// This is the last fallback: with no known RoleRef and no default role, the
				// initial role becomes the empty string.
				UserRoleModel.log(3, 
						"If database creation is forced, will change user \"" + userName +
						"\" to have no initial role");
			}
		}
		else
		{
			// A known initial role is always present among the RoleRefs after this call.
			addInitialRole();
		}
	}

	/**
	 * Adds a RoleRef for the initial role.
	 * Assumes that the initail role is known, i.e. that it can be found in the model.
	 * If the role is already present in the list of roles for this User, does nothing.
	 */
	private void addInitialRole()
	{
		boolean found = false;
		for (Iterator i = roles.iterator(); i.hasNext();)
		{
			RoleRef r = (RoleRef)i.next();
			String name = r.getName();
			if (name != null && name.equals(initialRole))
			{
				found = true;
				break;
			}
		}
		if (!found)
		{
			// The new RoleRef uses this User's model and has a null title.
			roles.add(new RoleRef(model, initialRole, null));
		}
	}
}
