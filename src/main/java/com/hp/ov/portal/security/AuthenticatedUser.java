package com.hp.ov.portal.security;

import com.hp.ov.portal.core.PortalView;
import com.hp.ov.portal.util.Logging;
import com.hp.ov.portal.util.OVURLEncoder;
import com.hp.ov.portal.util.PortalConfig;
import com.hp.ov.portal.util.exception.NoAuthenticatedUserException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Encapsulation of the security state of the user.
 *
 */

public class AuthenticatedUser {
	
	/**
	 * Used as the logging category for all messages from this class.
	 */
	private static final String MODULE = "AuthenticatedUser";
	
	
	/**
	 * Attempts to get the <code>AuthenticatedUser</code> instance stored
	 * in the session.
	 *
	 * @param oHttpSession  gets the user object associated with this session.
	 * @return the current authenticated user for the given session.
	 * @throws NoAuthenticatedUserException if there is no authenticated user
	 * associated with this session.
	 */
	public static AuthenticatedUser getAuthenticatedUser( HttpSession oHttpSession) throws NoAuthenticatedUserException {
		
		if (oHttpSession != null) {
			//gets the user object.
			Object oAttributeValue = oHttpSession.getAttribute("user");
			
			// The session dump runs only at trace level 5 exactly. It calls toString on every
			// session attribute.
			if (Logging.getTraceLevel() == 5) {
				traceSession(MODULE, oHttpSession);
			}
			
			//make sure the user attributes is an AuthenticatedUser object
			if (oAttributeValue != null && oAttributeValue instanceof AuthenticatedUser) {
				return (AuthenticatedUser) oAttributeValue;
				}
			throw new NoAuthenticatedUserException ("getAuthenticatedUser",
			"No authenticated user associated with session " +	oHttpSession.getId());
		}
			throw new NoAuthenticatedUserException ("getAuthenticatedUser", "No session.");
	}

	// Logs all session attributes at trace level 5
	private static void traceSession(String module, HttpSession oHttpSession) {
		StringBuffer text = new StringBuffer("Session ");
		text.append( oHttpSession.getId() );
		text.append( " attributes:" );
		Enumeration myEnum = oHttpSession.getAttributeNames();
		while( myEnum.hasMoreElements() ) {
			String key = (String)(myEnum.nextElement());
			Object value = oHttpSession.getAttribute(key);
			if (value == null) {
				text.append( "\n  " + key + " = null" );
			}
			else {
				text.append( "\n  " + key + " = (" +
						value.getClass().getName() +
						") " + value.toString());
			}
		}
		Logging.println(5, module, text.toString());
	}


	/**
	 * Attempts to get the <code>AuthenticatedUser</code> instance stored
	 * in the session of the HttpServletRequest.
	 *
	 * @param oRequest  gets the user object associated with this request's session.
	 * @return the current authenticated user for the given session.
	 * @throws NoAuthenticatedUserException if there is no authenticated user associated
	 * with this request's session.
	 */

	public static AuthenticatedUser getAuthenticatedUser(HttpServletRequest oRequest)	throws NoAuthenticatedUserException {

		if (oRequest != null) {
			// getSession() creates a session when none exists. A request without one therefore
			// yields the "no authenticated user" exception rather than "No session.".
			return AuthenticatedUser.getAuthenticatedUser(oRequest.getSession());
		}
		throw new NoAuthenticatedUserException ("getAuthenticatedUser", "No request.");
	}

	private String userName;

	private User userData;
	private ActiveRole currentRole;
	private UserPreferences preferences;
	private boolean personalPortalView = false;

	/**
	 *	Constructor for an authenticated user.
	 *	@param name the user name.
	 */

	public AuthenticatedUser(String name) {
		userName= name;
		try {
			// Errors are swallowed, so the new object may have no current role, in which case
			// getCurrentRole throws. If refresh fails before its last step, preferences is also
			// null.
			refresh();
		} catch (NoActiveRoleException ex) {
			// Hopefully this will be handled in calling methods later
		} catch (IOException ex) {
			// Hopefully this will be handled in calling methods later
		}
	}

	/**
	 *	Gets the user name
	 *	@return the user name.
	 */

	public String getUserName() {   
		return(userName);
	}
  
	/**
	 *	Gets the user name as a String.
	 *	@return the user name.
	 */
	public String toString() {
		return getUserName();
	}

	/**
	 *  Gets the display name from the user preferences, the user data or the portal view.
	 *
	 * @return The display name, or the user name, if no display name is found.
	 */

  public String getDisplayName() {
    // The display name comes from the first non-empty source in this order: preferences, user
    // data, the current role's portal view, and finally the user name. An empty string counts as
    // missing.
    String displayName = null;
    if (preferences != null)
      displayName = preferences.getDisplayName();
    if (displayName == null || displayName.length() == 0) {
      if (userData != null)
        displayName = userData.getDisplayName();
      if (displayName == null || displayName.length() == 0) {
        // Now try it from the portal view
        try {
          // The first getPortalView call loads and caches the view, so the second call returns the
          // same object.
          if(getCurrentRole().getPortalView() != null)
            displayName = getCurrentRole().getPortalView().getUserName();
        } catch (IOException ex) {
          Logging.println(1, "UserPreferences", "Could not get the user name from the portal view");
        } catch (NoActiveRoleException ex2) {
          // This will be handled elsewhere
        }
        if (displayName == null || displayName.length() == 0)  // If it's still not found
          displayName = getUserName();
      }
    }
    return displayName;
  }

  /**
   *  Returns the AuthenticatedUser's user preferences.
   */

	public UserPreferences getUserPreferences() {   
  		return preferences;
	}


	/**
	 *	Gets the user's current role.
	 *	@return the user's current role.
	 *	@exception NoActiveRoleException if the user has no current role.
	 */

	public ActiveRole getCurrentRole() throws NoActiveRoleException {   
	   	if (currentRole== null) {
			throw new NoActiveRoleException("No current role for user \""+getUserName()+"\"");
		}

		return(currentRole);
	}


	/**
	 *	Sets the user's current role, refreshing the user data.
	 *	@param name the new role.
	 *	@exception NoActiveRoleException if no role found for the user.
	 *	@exception IOException if the portal view file for the role could not be loaded.
	 */

	public  void setCurrentRole(String name) throws NoActiveRoleException, IOException {   
		// A role change reruns the whole refresh of user, role and preferences.
		refresh(name);
	}


	/**
	 *	Gets the user's configured initial role.
	 *	@return the name of the user's configured initial role,
	 *		or <code>null</code> if none configured.
	 */

	public  String getInitialRoleName() {
		if (userData != null) {
			return userData.getInitialRole();
		} else {
			return null;
		}
	}


	/**
	 *	Whether this is a default user.
	 */

	public boolean isDefaultUser() {
		if (userData != null) {
			return userData.isDefaultUser();
		} else {
			return false;
		}
  }


	/**
	 *	Gets list of roleRef objects, one per role authorized to this user.
	 *	@return list of roleRef objects, one per role authorized to this user.
	 */

	public List getRoles() {
		if (userData != null) {
			return userData.getRoles();
		} else {
			// null, not an empty list, when no user data is loaded.
			return null;
		}
	}


	/**
	 *	Refreshes the user data from the user database.
	 *	@exception NoActiveRoleException if no role found for the user.
	 *	@exception IOException if the portal view file for the role could not be loaded.
	 */

	public void refresh() throws NoActiveRoleException, IOException {
		refresh(null);
	}


	/**
	 *	Refreshes the user data from the user database.
	 *	@param roleName the name of the role to refresh/change this user to.
	 *		Pass <code>null</code> to refresh the same roleName.
	 *	@exception NoActiveRoleException if no role found for the user.
	 *	@exception IOException if the portal view file for the role could not be loaded.
	 */

	private void refresh(String roleName) throws NoActiveRoleException, IOException {
		try {
			// The order matters. refreshRole asserts userData and reads personalPortalView and
			// currentRole, which refreshUser may set. If either earlier step throws, preferences
			// are not refreshed.
			refreshUser();
			refreshRole(roleName);
			refreshUserPreferences();
		} catch (UserNotFoundException ex) {
			throw new NoActiveRoleException("No user information for user \""+getUserName()+"\": "+ex);
		} catch (RoleNotFoundException ex) {
			throw new NoActiveRoleException("No role found for user \""+getUserName()+"\": "+ex);
		}
	}


	private void refreshUser() throws UserNotFoundException {
		UserRoleModel urm = UserRoleModel.getInstance();
		// The flag is reset on every refresh, so a user who now has stored data leaves
		// personal-view mode.
		personalPortalView = false;
		try {
			// The first call loads the User and later calls refresh that same object.
			if (userData == null) {
				userData = urm.getUser(getUserName());
				Logging.println(5, MODULE, "Loaded data for user \""+getUserName()+"\"");
			} else {
				userData.refresh();
				Logging.println(5, MODULE, "Refreshed data for user \""+getUserName()+"\"");
			}
		} catch(UserNotFoundException ex) {

			//	Before getting the default user, try if we can get the default role, and in that case,
			//	look for a portal view file named for the current user
			Logging.println(3, MODULE,
						"Could not get user data for user \""+getUserName()+"\"");
			// Fallback chain: default role plus a view file named after the user, else the default
			// role alone if the config allows it, else the default user.
			userData = null;

			try {
				//	Carry the previous role's attributes and id over to the default role
				ActiveRole oPreviousRole = currentRole;
				// The attributes and id of the replaced role are copied onto the default role
				// object, so they survive the switch.
				currentRole = urm.getDefaultRole();				
				if (oPreviousRole != null ) {
					Enumeration oAttributeNames = oPreviousRole.getAttributeNames();
					while( oAttributeNames.hasMoreElements() ) {
						String sAttributeName = oAttributeNames.nextElement().toString();
						currentRole.setAttribute( sAttributeName,  
								oPreviousRole.getAttribute( sAttributeName ) );
					}
					currentRole.setId(oPreviousRole.getId());
					oPreviousRole = null;
				}
				Logging.println(5, MODULE,
						"Found default role \""+currentRole.getName()+"\"");
				String sViewFileName = OVURLEncoder.encode(getUserName(), "UTF-8");
        		sViewFileName = sViewFileName + ".xml";
				// An IOException here, or from encoding, means there is no personal view file and
				// sends control to the ex2 branch.
				PortalView oPortalView = PortalView.init(sViewFileName);
				Logging.println(5, MODULE,
						"Found portal view file named for user \"" + getUserName() + "\"" );
				
				//	Create a new user definition filling user descrption and role
				userData = new User(null, getUserName(), null, currentRole.getName(), false ); 
				RoleRef oRoleRef = new RoleRef( null, currentRole.getName(), currentRole.getTitle() );
				userData.addRole( oRoleRef );
				currentRole.setPortalView(sViewFileName, oPortalView);  
				// With this flag set, refreshRole returns at once and keeps this role and view.
				personalPortalView = true;
				return;
				
			} catch(RoleNotFoundException ex1) {
				// There's no default role either
				Logging.println(5, MODULE, "Default role not found");
				userData = null;
				currentRole = null;
			} catch(IOException ex2) {
				Logging.println(3, MODULE, "No portal view file named for user \""+getUserName()+ "\"" );
				// currentRole is non-null here because only steps after getDefaultRole throw
				// IOException.
				if  (PortalConfig.getPortalConfig().getAlwaysAllowDefaultRole() ){
					Logging.println(5, MODULE, "\"Always allows default role\" flag is set" );
					//	Create a new user definition filling user descrption and role
					userData = new User(null, getUserName(), null, currentRole.getName(), false ); 
					RoleRef oRoleRef = new RoleRef( null, currentRole.getName(), currentRole.getTitle() );
					userData.addRole( oRoleRef );
				   return;
				}
			}
			
			try {
				userData = urm.getDefaultUser();
			} catch (UserNotFoundException ex1) {
				Logging.println(3, MODULE,
					"No default user configured. " + ex1);
				// The original exception's detail is only logged, not carried into the new
				// exception.
				throw new UserNotFoundException ( "No default user configured.");
			}
		}
	}


	/**
	 *	Loads or refreshes the user's current role.
	 *
	 *	@param roleName the name of the role to refresh/change this user to.
	 *		Pass <code>null</code> to refresh the same roleName.
	 *	@exception RoleNotFoundException if neither the role nor a default role is found.
	 *	@exception IOException if the portal view file for the role could not be loaded.
	 */

	private void refreshRole(String roleName) throws RoleNotFoundException, IOException {
		RoleRef currentRoleRef = null;
		UserRoleModel urm = UserRoleModel.getInstance();
		
		// This relies on refreshUser having set userData or thrown.
		Logging.assertCondition(userData != null);

		//	personal User Profile has a user name and no secondary role.
		//	So there is nothing to be loaded or refreshed.
		if (personalPortalView) {
			return;
		}

		// Check if CurrentRole is obsolete if current role doesn't correspond to specified, start over
		if (roleName != null && currentRole != null && !roleName.equals(currentRole.getName())) {
			currentRole = null;
		}

		// Check if CurrentRole is still defined for user
		if (currentRole != null) {
			currentRoleRef = userData.getRoleRef(currentRole.getName());
			if (currentRoleRef == null) {
				currentRole = null;
			}
		}

		// Check if specified roleName can be set for userdata
		if (roleName != null) {
			// An unauthorized requested role is dropped silently. Since the current role was
			// already cleared, the user falls back to the initial role.
			currentRoleRef = userData.getRoleRef(roleName);
			if (currentRoleRef == null) {
				roleName = null;
			}
		}

		try {
			if (currentRole == null) {
				// Try to get role
				if (roleName == null) {
					roleName = userData.getInitialRole();
					currentRoleRef = userData.getRoleRef(roleName);
					if (currentRoleRef == null) {
						// An unauthorized initial role is only logged. It is still loaded, but
						// without user overrides.
						Logging.println(2, MODULE,
							"User \"" + userData.getUserName() + 
							"\" is not authorized for initial role \"" + roleName + "\"");
					}			
				}
				currentRole = urm.getRole(roleName);
				
				// Apply any permitted user overrides onto newly acquired role
				if (currentRoleRef != null) {
					currentRole.applyUserOverrides(currentRoleRef);
				}
				Logging.println(5, MODULE, "Loaded role \""+currentRole.getName()+"\" for user \""+getUserName()+"\"");
			} else {
				// currentRoleRef is non-null here, because a role without a reference was cleared
				// above.
				currentRole.refresh(currentRoleRef);
				Logging.println(5, MODULE, "Refreshed role \""+currentRole.getName()+"\" for user \""+getUserName()+"\"");
			}
		} catch (RoleNotFoundException ex) {
			Logging.println(3, MODULE, "Could not get a role for user \""+getUserName()+"\"");
			currentRole = null;
			try {
				// The default role fallback gets no user overrides, and no view is loaded here.
				currentRole = urm.getDefaultRole();
			} catch (RoleNotFoundException ex1) {
				Logging.println(3, MODULE,
					"No default role configured. " + ex1);
				throw new RoleNotFoundException ( "No default role configured");
			}
		} catch (FileNotFoundException fnfe) {
			// portal view is not set for the role
			throw fnfe;
		}
	}
	
	private void refreshUserPreferences() {
    // Preference failures are only logged. preferences stays null if the first load fails.
    try {
      if (preferences == null) {
        preferences = new UserPreferences(getUserName());
      } else {
        preferences.refresh();
      } 
    } catch (IOException ex) {
		Logging.println(3, MODULE,
		"Failed to get user preferences for \""+getUserName()+"\":"+ex);
	}
	}
}
