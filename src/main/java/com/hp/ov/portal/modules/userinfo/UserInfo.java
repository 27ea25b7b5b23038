package com.hp.ov.portal.modules.userinfo;

import com.hp.ov.portal.security.ActiveRole;
import com.hp.ov.portal.security.AuthenticatedUser;
import com.hp.ov.portal.security.EditPermission;
import com.hp.ov.portal.security.Role;
import com.hp.ov.portal.security.RoleRef;
import com.hp.ov.portal.security.UserPreferences;
import com.hp.ov.portal.util.Logging;
import com.hp.ov.portal.util.OVResourceBundle;
import com.hp.ov.portal.util.PortalIDs;
import com.hp.ov.portal.util.XMLHelper;
import com.hp.ov.portal.util.exception.NoAuthenticatedUserException;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
*** Servlet module that renders information about the user currently logged in:
*** user information with the available roles, the current role and the user preferences.
*** Detailed information is added when requested by the module element.
**/
public class UserInfo extends HttpServlet {
	// Constants
	private static final String MODULE_NAME = "UserInfo";
	/**
	 * This is the base name of the bundle used by gets() for labels and messages.
	 */
	private static final String RESOURCE_BUNDLE = "userInfo";
	/**
	 * This bundle translates role titles.
	 */
	private static final String ROLE_BUNDLE = "RoleNames";
	
	// Portal action constants:
	//	"PortalIDs.DISPLAY_EDIT_PAGE"
	//	"PortalIDs.HANDLE_EDIT"
	
	private static final String CONTENT_TYPE = "text/xml; doctype=table; resource=userInfo";
	/**
	 * This is the attribute on the module element read by display().
	 */
	private static final String DETAILS_ATTR = "details";

	// Resource bundles, shared by all instances
	private static OVResourceBundle bundle = null;
	private static OVResourceBundle roleBundle = null;

	/**
	***	Initialize the servlet.
	***
	***	@param	config	The servlet configuration.
	***
	***	@throws	ServletException	if any fatal error occurs.
	**/
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
	}


	/**
	***	Retrieves a string that describes this servlet.
	***	
	*** @return		A description of this servlet.
	**/
	public String getServletInfo() {
		return ("User Info Module");
	}


	/**
	*** Handle the POST method by calling doGet().
	**/
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}

	
	/**
	*** Handle the PUT method by calling doGet().
	**/
	public void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}


	/**
	*** Process the HTTP Get method.
	*** Method calls depend on the portal action.
	*** The portal action may be set to PortalIDs.DISPLAY_EDIT_PAGE, PortalIDs.HANDLE_EDIT
	*** or unspecified.
	*** If the action is unspecified, this method displays information for the user that is
	*** currently logged in.
	*** 
	*** @param	request		The user's HTTP servlet request.
	*** @param	response	The user's HTTP servlet response.
	***
	*** @throws	ServletException	if unrecoverable errors occur when servicing the get request.
	*** @throws	IOException			if unrecoverable errors occur when servicing the get request.
	**/
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// The bundles are loaded before anything else. They are static and fetched only while
		// null, so the locale of the first request that loads them is kept for all later requests
		// and all instances.
		initResourceBundle(request);

		String action = request.getParameter("action");
		// The module-specific element is found among the request attributes, keyed by the
		// response's toString(); without it no output is written and the request fails.
		Element root = (Element)request.getAttribute(response.toString());
		if (root == null) {
			throw new ServletException("No module-specific DOM tree");
		}
		// Only a request with no action produces output. The two portal actions and any unknown
		// action are only logged, leaving the response body empty and the content type unset.
		if (action == null) {		// display module
			response.setContentType(CONTENT_TYPE);
			display(request, response, root);
		} else if (action.equals(PortalIDs.DISPLAY_EDIT_PAGE)) {
			Logging.println(1, MODULE_NAME, "Action not supported: " + action);
		} else if (action.equals(PortalIDs.HANDLE_EDIT)) {
			Logging.println(1, MODULE_NAME, "Action not supported: " + action);
		} else {
			Logging.println(1, MODULE_NAME, "Unrecognized action: " + action);
		}
	}

	
	/**
	*** Display information about the user.
	*** If the "details" attribute of the module element is set to "true," include additional
	*** detailed information.
	*** 
	*** @param	request		The user's HTTP servlet request.
	*** @param	response	The user's HTTP servlet response.
	*** @param	root		The module-specific element.
	***
	*** @throws NoAuthenticatedUserException	if there is no authenticated user.
	*** @throws	IOException	if an I/O error occurs when obtaining the print writer.
	**/
	private void display(HttpServletRequest request, HttpServletResponse response, Element root)
		throws IOException, NoAuthenticatedUserException {
		AuthenticatedUser authenticatedUser = AuthenticatedUser.getAuthenticatedUser(request);
		PrintWriter out = response.getWriter();
		// The "details" attribute of the module element turns on the extra rows and the role
		// properties.
		boolean details = XMLHelper.getBooleanValue(getAttributeValue(root, DETAILS_ATTR));
		
		out.println("<Module>");

		// The submodules are written in a fixed order. With no user, only the user section
		// appears, holding a "No user" message, and the other two write nothing.
		displayUserInfo(out, authenticatedUser, details);
		displayRoleInfo(out, authenticatedUser, details);
		displayUserPreferences(out, authenticatedUser);
		
		out.println("</Module>");
	}
	

	/**
	*** Display information about the user: user name, display name, whether default user,
	*** initial role and the available roles.
	*** 
	*** @param	out					The servlet output stream.
	*** @param	authenticatedUser	The AuthenticatedUser object; may be null.
	*** @param	details				true will give you more details.
	**/
	private void displayUserInfo(PrintWriter out, AuthenticatedUser authenticatedUser, boolean details) {
		out.println("\t<Submodule title=\"" + "User Information" + "\">");
		// Even with no user the Submodule is opened and then closed at the end of the method.
		if (authenticatedUser == null) {
			displayMessage(out, gets("No user"));
		} else {
			out.println("\t\t<Table>");
			out.println("\t\t\t<Row>");
			displayData(out, gets("User Name"));
			displayData(out, authenticatedUser.getUserName());
			out.println("\t\t\t</Row>");

			out.println("\t\t\t<Row>");
			displayData(out, gets("Display Name"));
			displayData(out, authenticatedUser.getDisplayName());
			out.println("\t\t\t</Row>");

			if (details) {
				out.println("\t\t\t<Row>");
				displayData(out, gets("Default User?"));
				displayData(out, authenticatedUser.isDefaultUser() ? gets("yes") : gets("no"));
				out.println("\t\t\t</Row>");
			}

			out.println("\t\t\t<Row>");
			displayData(out, gets("Initial Role"));
			displayData(out, authenticatedUser.getInitialRoleName());
			out.println("\t\t\t</Row>");
			
			out.println("\t\t</Table>");

			displayCaption(out, gets("Available Roles"));
			List roles = authenticatedUser.getRoles();
			// A null role list gives a message. An empty list still gives the heading, with no
			// rows.
			if (roles == null) {
				displayMessage(out, gets("No Roles"));
			} else {
				out.println("\t\t<Table>");
				out.println("\t\t\t<Heading>");
				displayColumn(out, gets("Role Name"), "50%");
				displayColumn(out, gets("Title"), "50%");
				out.println("\t\t\t</Heading>");
				Iterator iterator = roles.iterator();

				while (iterator.hasNext()) {
					out.println("\t\t\t<Row>");

					RoleRef roleRef = (RoleRef)iterator.next();
					displayData(out, roleRef.getName());
					// Role titles are translated through the role-name bundle, not the userInfo
					// bundle; without it the title is shown as it is.
					displayData(out, roleBundle != null ? roleBundle.getString(roleRef.getTitle()) : roleRef.getTitle());

					out.println("\t\t\t</Row>");
				}
				out.println("\t\t</Table>");
			}
		}
		out.println("</Submodule>");
	}


	/**
	*** Display information about the current role of the user.
	*** The list of available roles is displayed by displayUserInfo.
	*** Use the details parameter to request that more detailed information be displayed for the role. 
	***
	*** @param	out					The servlet output stream.
	*** @param	authenticatedUser	The AuthenticatedUser object corresponding to the logged-in user.
	*** @param	details				true will give you more details.
	**/
	private void displayRoleInfo(PrintWriter out, AuthenticatedUser authenticatedUser, boolean details) {
		if (authenticatedUser == null) {
			return;
		}
		
		// Present the current role and requested details about that role:
		out.println("\t<Submodule title=\"" + "Role Information" + "\">");
		ActiveRole currentRole = authenticatedUser.getCurrentRole();

		if (currentRole == null) {
			displayMessage(out, gets("No current role"));
		} else {
			out.println("\t\t<Table>");

			out.println("\t\t\t<Row>");
			displayData(out, gets("Role Name"));
			displayData(out, currentRole.getName());
			out.println("\t\t\t</Row>");

			out.println("\t\t\t<Row>");
			displayData(out, gets("Display Title"));
			displayData(out, roleBundle != null ? roleBundle.getString(currentRole.getTitle()) : currentRole.getTitle());
			out.println("\t\t\t</Row>");

			if (details) {
				out.println("\t\t\t<Row>");
				displayData(out, gets("Default Role?"));
				displayData(out, currentRole.isDefaultRole() ? gets("yes") : gets("no"));
				out.println("\t\t\t</Row>");
			}
			
			out.println("\t\t\t<Row>");
			displayData(out, gets("Edit Permission"));
			EditPermission editPermission = currentRole.getEditPermission();
			if (editPermission == null) {
				// Concatenating a null writes the text "null" into the Data element.
				displayData(out, null);
			} else {
				displayData(out, gets(editPermission.getLevelName()));
			}
			out.println("\t\t\t</Row>");

			out.println("\t\t\t<Row>");
			displayData(out, gets("Portal View"));
			// The first view file is always shown; the copy appears only when it is non-null.
			displayData(out, currentRole.getViewFileName(Role.VIEW_FILE_ORIGINAL));
			out.println("\t\t\t</Row>");

			if (currentRole.getViewFileName(Role.VIEW_FILE_COPY) != null) {
				out.println("\t\t\t<Row>");
				displayData(out, gets("Portal View (Copy)"));
				displayData(out, currentRole.getViewFileName(Role.VIEW_FILE_COPY));
				out.println("\t\t\t</Row>");
			}

			if (details) {
				out.println("\t\t\t<Row>");
				displayData(out, gets("Filtering?"));
				displayData(out, currentRole.isFilteringOn() ? gets("yes") : gets("no"));
				out.println("\t\t\t</Row>");
			}
			
			out.println("\t\t</Table>");

			displayCaption(out, "Allowed Organizations");
				
			Set allowedOrgNames = currentRole.getAllowedOrgNames();
			// A null set means the role is unrestricted, while an empty set means no data is
			// allowed. The two cases must stay distinct.
			if (allowedOrgNames == null) {
				displayMessage(out, gets("All Data Allowed"));
			} else if (allowedOrgNames.isEmpty()) {
				displayMessage(out, gets("No Data Allowed"));
			} else {
				out.println("\t\t<Table>");

				Iterator iterator = allowedOrgNames.iterator();
				while (iterator.hasNext()) {
					out.println("\t\t\t<Row>");
					displayData(out, (String)iterator.next());
					out.println("\t\t\t</Row>");
				}
				out.println("\t\t</Table>");
			}

			if (details) {
				// Only proceed if detailed information has been requested.

				displayCaption(out, gets("Role Properties"));
				
				currentRole.printProperties(false);
				Enumeration propertyNames = currentRole.getPropertyNames();
				// hasMoreElements does not consume an element, so the same enumeration can be
				// tested here and then walked in the loop. An enumeration cannot be restarted, so
				// it must not be iterated before this point.
				if (propertyNames.hasMoreElements() == false) {
					displayMessage(out, gets("No Role Properties"));
				} else {
					out.println("\t\t<Table>");
		
					out.println("\t\t\t<Heading>");
					displayColumn(out, gets("Property"), "50%");
					displayColumn(out, gets("Value"), "50%");
					out.println("\t\t\t</Heading>");

					while (propertyNames.hasMoreElements()) {
						out.println("\t\t\t<Row>");

						String property = (String)propertyNames.nextElement();
						displayData(out, property);
						displayData(out, currentRole.getProperty(property));

						out.println("\t\t\t</Row>");
					}
					out.println("\t\t</Table>");
				}
			}
		}
		out.println("</Submodule>");
	}
	

	/**
	***	<p>Display user preferences (display name and color scheme)</p>
	***	
	*** @param	out					The servlet output stream.
	***	@param	authenticatedUser	The AuthenticatedUser object corresponding to the logged-in user.
	**/
	private void displayUserPreferences(PrintWriter out, AuthenticatedUser authenticatedUser) {
		if (authenticatedUser == null) {
			return;
		}
		out.println("\t<Submodule title=\"" + "User Preferences" + "\">");
		UserPreferences userPreferences = authenticatedUser.getUserPreferences();
		if (userPreferences == null) {
			displayMessage(out, "No user preferences");
		} else {
			out.println("\t\t<Table>");

			out.println("\t\t\t<Heading>");
			displayColumn(out, gets("Attribute"), "50%");
			displayColumn(out, gets("Value"), "50%");
			out.println("\t\t\t</Heading>");

			out.println("\t\t\t<Row>");
			displayData(out, gets("Display Name"));
			displayData(out, userPreferences.getDisplayName());
			out.println("\t\t\t</Row>");

			out.println("\t\t\t<Row>");
			displayData(out, gets("Color Scheme"));
			// A failure to read the color scheme becomes a "null" cell instead of aborting the
			// page.
			try {
				displayData(out, userPreferences.getColorScheme());
			} catch (IOException ex) {
				displayData(out, gets("null"));
			}
			out.println("\t\t\t</Row>");

			out.println("\t\t</Table>");
		}
		out.println("</Submodule>");
	}
	

	/**
	*** Get the value of the specified attribute from the specified XML element.
	*** 
	*** @param	element			The element from which to obtain the attribute value.
	*** @param	attributeName	The name of the attribute for which to get the value.
	***
	*** @return		The value of the specified attribute or null if that value could not be found.
	**/
	private String getAttributeValue(Element element, String attributeName) {
		// A null element and a missing attribute both give null, which the caller passes on as an
		// absent setting.
		if (element == null) {
			return null;
		}
		Node attribute = element.getAttributes().getNamedItem(attributeName);
		if (attribute == null) {
			return null;
		}
		return attribute.getNodeValue();
	}
	

	/**
	*** Display a message.
	*** 
	*** @param	out		The servlet output stream.
	*** @param	text	The text of the Message node.
	**/
	private void displayMessage(PrintWriter out, String text) {
		out.println("\t\t<Message>" + text + "</Message>");
	}
	

	/**
	*** Display a caption.
	*** 
	*** @param	out		The servlet output stream.
	*** @param	text	The text to display; may be null.
	**/
	private void displayCaption(PrintWriter out, String text) {

		out.println("\t\t<Caption title='" + text + "'/>");
	}
	

	/**
	*** Display a column.
	*** 
	*** @param	out		The servlet output stream.
	*** @param	title	The column heading.
	*** @param	width	The column width, in terms of percentage (e.g., "50%").
	**/
	private void displayColumn(PrintWriter out, String title, String width) {
		out.println("\t\t\t\t<Column width=\"" + width + "\">" + title + "</Column>");
	}
	

	/**
	*** Display a data item.
	*** 
	*** @param	out		The servlet output stream.
	*** @param	text	The text of the Data node.
	**/
	private void displayData(PrintWriter out, String text) {
		out.println("\t\t\t\t<Data>" + text + "</Data>");
	}


	/**
	*** Initialize the two resource bundles: for general messages and for role names.
	*** 
	*** @param	request		The user's HTTP servlet request.
	**/
	private void initResourceBundle(HttpServletRequest request) {
		if (bundle == null) {
			bundle = OVResourceBundle.getBundle(request, RESOURCE_BUNDLE, true);
			// A failed load leaves the field null, so the next request tries again; until then
			// gets() returns the keys as they are.
			if (bundle == null) {
				Logging.println(1, MODULE_NAME, "Failed to get resource bundle: " + RESOURCE_BUNDLE);
			}
		}
		if (roleBundle == null) {
			roleBundle = OVResourceBundle.getBundle(request, ROLE_BUNDLE, true);
			// Like the general bundle, this is retried on every request while it stays null; until
			// then role titles are shown as they are.
			if (roleBundle == null) {
				Logging.println(1, MODULE_NAME, "Failed to get resource bundle: " + ROLE_BUNDLE);
			}
		}
	}


	/**
	*** Get the specified message from the userInfo resource bundle.
	*** If the bundle does not yet exist, this method returns the specified message.
	***
	*** @param	message		The message to retrieve from the userInfo resource bundle.
	***
	*** @return		The specified message from the resource bundle or the message itself
	***				if the bundle does not yet exist.
	**/
	private String gets(String message) {
		// With no bundle, the key itself is returned, so every key is also readable English text.
		if (bundle != null) {
			return bundle.getString(message);
		} else {
			return message;
		}
	}
}
