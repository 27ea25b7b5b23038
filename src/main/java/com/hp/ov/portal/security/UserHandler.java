package com.hp.ov.portal.security;

import com.hp.ov.portal.util.XMLHelper;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Handler which chugs through SAX user XML, and creates User objects.
 */
public class UserHandler extends DefaultHandler
{
	/**
	 * One handler holds one User. A later User element replaces the earlier one, so getUser
	 * returns the last one parsed.
	 */
	private User currentUser = null;
	private RoleRef currentRoleRef = null;

	/**
	 * Returns the newly-created user.
	 * Will be null if called before user XML has been chugged.
	 */
	User getUser()
	{
		return currentUser;
	}

	// process the opening element of this handler
	// for User, RoleRef and EditPermission
	public void startElement(String uri,
		String localName,
		String qName,
		Attributes attrs) throws SAXException
	{
		UserRoleModel.log(5, "Processing XML element " + localName);
		// Matching is on localName, which SAX fills only when the parser is namespace-aware.
		if (localName.equals("RoleRef"))
		{
			// A RoleRef before any User element is ignored.
			if (currentUser != null)
			{
				String href = attrs.getValue("href");
				String title = attrs.getValue("title");

				// The href is passed as the role name, with a null model.
				currentRoleRef = new RoleRef(null, href, title);
				currentUser.addRole(currentRoleRef);
			}
			return;
		}

		if (localName.equals("User"))
		{
			String id = attrs.getValue("name");
			String displayName = attrs.getValue("displayName");
			String role = attrs.getValue("initialRole");
			boolean isDefault = XMLHelper.getBooleanValue(attrs.getValue("defaultUser"));

			currentUser = new User(null, id, displayName, role, isDefault);
			return;
		}

		if (localName.equals("EditPermission"))
		{
			if (currentRoleRef != null)
			{
				String level = attrs.getValue("level");
				// EditPermission outside a RoleRef is ignored.
				currentRoleRef.setEditLevel(EditPermission.getLevel(level));
			}
			return;
		}
	}

	// this method is used to process the ending element
	// of the handler; the end of a RoleRef element
	// clears the current role reference
	public void endElement(String namespaceURI,
		String localName,
		String qName) throws SAXException
	{
		if (localName.equals("RoleRef"))
		{
			// Clearing this keeps a later EditPermission from applying to a closed RoleRef.
			currentRoleRef = null;
			return;
		}
	}
}
