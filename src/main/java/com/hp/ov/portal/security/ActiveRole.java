package com.hp.ov.portal.security;

import com.hp.ov.portal.core.PortalView;
import com.hp.ov.portal.util.Logging;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

/**
 *   An "active" role, one with view and management data.
 *
 */

public class ActiveRole extends Role{

	private Hashtable attrs;
	private MgmtData  mgmtData;
	private PortalView portalView = null;
	/**
	 * Every instance draws its id from this one generator, which is seeded with the current time
	 * in milliseconds.
	 */
	private static final Random randGen = new Random(new Date().getTime());
	private int id;

	ActiveRole(LoadedUserRoleModel oLoadedUserRoleModel, String name, String title, boolean adminRole) {

		super(oLoadedUserRoleModel, name,title, adminRole);
		attrs = new Hashtable();
		// The id is a random int and may be negative or zero. AuthenticatedUser copies it onto a
		// default role that replaces this one, so the id can outlive the object.
		setId(randGen.nextInt());
	}

	
	/**
	 * Returns the id  assigned for this ActiveRole
	 * @return The id assigned to the role
	 */
	
	public  int getId() {
		return id;
	}
	
	/**
	 * Sets the specified id to this role
	 * @param id The id to be set to this role
	 */
	void setId(int id) {
		this.id = id;
	}

	/**
	 *  Gets the portal view using this role.
	 *	@return the portal view.
	 *	@exception IOException if the portal view could not be loaded.
	 */

	public  com.hp.ov.portal.core.PortalView getPortalView() throws IOException {
		// Admin roles never load a view, so this returns null for them. Other roles load the view
		// on first use and then reuse the cached one.
		if (portalView==null && !isAdminRole()) {
			try {
				refreshPortalView();
			} catch (IOException ex) {
				// Handle it later
				portalView = null;
				// portalView is left null, so the next call tries the load again.
				throw ex;
			}
		}
		return portalView;
	}


	/**
	 *	@return the names of all organizations allowed by this role, or an
	 *		empty set if no management data is associated with this role.
	 */

	public Set getAllowedOrgNames() {
    	// A new empty set is returned on each call. With management data, the result is its org
    	// set, which may be null (see isFilteringOn).
    	if (mgmtData==null) {
			return new TreeSet();
		} else {
			return mgmtData.getOrgNames();
		}
	}


	/**
	 *  Whether filtering (and managed object views) is on for this role.
	 *	@return <code>true</code> if filtering is on, <code>false</code> otherwise.
	 */

	public boolean isFilteringOn() {
		// No management data counts as filtering on. Filtering is off only when management data
		// exists and its org set is null.
		if (mgmtData==null) {
			return true;
		} else {
			return (mgmtData.getOrgNames()!=null);
		}
	}

	public String getXML() {

		return getXML(mgmtData);
	}

	public void printAllowedOrgNames(boolean debugToConsole) {
		String msg = UserRoleResources.gets("Allowed organizations for role \"{0}\":");
		Object[] args = { getName() };
		// MessageFormat puts the role name into {0}, so a translated pattern must keep that
		// placeholder. Single quotes in it are treated as MessageFormat quoting.
		msg = new MessageFormat(msg).format(args);

		if (debugToConsole) {
			System.out.println(msg);
		}
		else {
			Logging.println(3, "Authorization", msg);
		}

		if (mgmtData == null) {
			if (debugToConsole) {
				System.out.println(UserRoleResources.gets("\t\t<No Organizations>"));
			}
			else {
				Logging.println(5, "Authorization", "\t\t<No Organizations>");
			}
		}
		else {
			mgmtData.printOrgNames(debugToConsole);
		}
		if (debugToConsole) {
			System.out.println();
		}
	}

	/**
	 *	Gets the value of the specified attribute defined in the XML file.
	 *	@param key the key of the attribute to get the value from.
	 *	@return the value of the specified key or <code>null</code> if the key
	 *		does not exist in the role object.
	 */

	public Object getAttribute(String key) {   
		// attrs is a Hashtable, so a null key throws NullPointerException here and in setAttribute
		// and removeAttribute. A null value also throws in setAttribute.
		return attrs.get(key);
	}


	/**
	 *	Gets enumeration of the keys in the role object.
	 *	@return an enumeration of the keys in the role object.
	*/

	public Enumeration getAttributeNames() {
		return attrs.keys();
	}


	/**
	 *	Sets the value of the specified attribute defined in the XML file.
	 *	@param key the key of the attribute to set the value to.
	 *	@param value the value of the specified key in the role object.
	 */

	public void setAttribute(String key, Object value) {   
		attrs.put(key, value);
	}

	/**
	 *	Remove the value of the specified attribute defined in the XML file
	 *	@param key the key of the attribute to remove
	 */

	public void removeAttribute(String key) {
		attrs.remove(key);
	}
  
	public void printAttributes(boolean debugToConsole) {
		String msg = new StringBuffer("Attributes for role \"").append(getName()).append("\"").toString();

		if (debugToConsole) {
			System.out.println(msg);
		}
		else {
			Logging.println(3, "Authorization", msg);
		}

		Enumeration attributes = getAttributeNames();
		while (attributes.hasMoreElements()) {
			// The cast holds because setAttribute only accepts String keys.
			String attributeName  = (String)attributes.nextElement();

			if (debugToConsole) {
			  System.out.println(new StringBuffer("\tAttribute: ").append(attributeName).toString());
			}
			else {
			  Logging.println(3, "Authorization",
            		  new StringBuffer("Attribute: ").append(attributeName).toString());
			}
		}
	}


	/**
	 *	Refreshes the role attributes and view.
	 *	@param userRole role reference configuration with user overrides.
	 *  @exception RoleNotFoundException if the role is not found.
	 *	@exception IOException if the portal view could not be loaded.
	 */

	void refresh(RoleRef userRole) throws RoleNotFoundException, IOException {

		// A fresh copy of the role is fetched by name and the user overrides are applied to that
		// copy. Its state is then taken over by this object, which keeps this object's identity
		// and id.
		ActiveRole refreshedRole = UserRoleModel.getInstance().getRole(this.getName());

		if (refreshedRole != null) {
			// Role must have been found, now apply any user overrides
			refreshedRole.applyUserOverrides(userRole);

			if (super.become(refreshedRole)) {
				// The attributes are replaced only when become reports success. Otherwise the
				// current attributes stay.
				attrs   = refreshedRole.attrs;
			}

			mgmtData = refreshedRole.mgmtData;
			if (!isAdminRole()){
				// The view is reloaded after the new management data is in place. An IOException
				// propagates and leaves portalView null.
				refreshPortalView();
			}
		} else {
			// A role that is no longer found is logged, not thrown, and every field keeps its
			// previous value.
			UserRoleModel.log(2, "Couldn't refresh role \"" + this.getName()
                + "\".  Keeping current values.");
		}
	}


	/**
	 *	Associates a management data configurator with this role.
	 *	@param data the management data configurator.
	 */

	void setMgmtData(MgmtData data) {   
		mgmtData = data;
		}


	/**
	 *	Associates a portal view to this role.
	 */

	void setPortalView(String fileName, PortalView view) {
		// Once a view is set here, getPortalView returns it without loading, as long as it stays
		// non-null.
		portalView = view;
		setViewFileName(fileName,null);
	}


	/**
	 * A null reference applies nothing. Only a non-null title or edit permission replaces the
	 * role's own value.
	 */
	void applyUserOverrides(RoleRef roleref) {
		if (roleref != null) {
			String userDefinedTitle = roleref.getTitle();

			if (userDefinedTitle != null) {
				setTitle(userDefinedTitle);
			}
			EditPermission userDefinedEditPermission = roleref.getEditPermission();

			if (userDefinedEditPermission != null) {
				setEditLevel(userDefinedEditPermission.getLevel());
			}
	  }
	}


	private void refreshPortalView() throws IOException {
		String viewFileName = getViewFileName(VIEW_FILE_ORIGINAL);
		String copyViewFileName = getViewFileName(VIEW_FILE_COPY);

		try {
			// Both view file names go to PortalView.init. The error message below names only the
			// first.
			portalView = PortalView.init(viewFileName, copyViewFileName );
		} catch(IOException ex) {
			portalView = null;
			Logging.println(1, "Authorization",
				"Could not load portal view file \""+viewFileName+"\" "+
				"for role \""+getName()+"\" because of exception: "+ex);
			throw ex;
		}
  	}
}
