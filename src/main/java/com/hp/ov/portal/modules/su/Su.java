/*
 * Renders an XML admin form that lets an administrator switch to another configured user.
 * Non-admin roles get a plain-text refusal. A session that already holds an "suInfo" attribute
 * gets a message form telling the user to log out first. Otherwise the users index file is parsed
 * and every user except the logged-in one is listed, with a "Become User" button that submits
 * portalAction "su". POST and PUT are answered the same way as GET.
 */
package com.hp.ov.portal.modules.su;

import com.hp.ov.portal.modules.sipadmin.SipAdmin;
import com.hp.ov.portal.security.AuthenticatedUser;
import com.hp.ov.portal.util.Logging;
import com.hp.ov.portal.util.SIPPath;
import com.hp.ov.portal.util.XMLHelper;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
*** Switch to user servlet
**/

public class Su extends HttpServlet
{
	public static final String LOG_NAME = "su";

	/**
	***	<p>Initialize the servlet.</p>
	***
	***	@param	config	The servlet configuration.
	***
	***	@throws	ServletException	if (some) fatal error occurs.
	**/

	public void init(ServletConfig config)
		throws ServletException
	{
		super.init(config);
		Logging.println(3, LOG_NAME, "Initializing the servlet");
	}

	public void doGet( HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException
	{

		AuthenticatedUser authenticatedUser = AuthenticatedUser.getAuthenticatedUser(request);
		// The refusal is written before any content type is set, so the reply is plain text rather
		// than an AdminForm.
		if (authenticatedUser.getCurrentRole().isAdminRole() == false) {
			response.getWriter().println("You do not have authorization to perform that action.");
			return;
		}

		request.getParameter("action");
		PrintWriter out = response.getWriter();
		response.setContentType("text/xml; doctype=AdminForm; resource=switchUser");

		// This branch omits the hidden portalAction field and the user list, so the form offers no
		// way to switch.
		if ( request.getSession().getAttribute("suInfo") != null ) {
			out.println("<AdminForm title=\"HP OpenView Service Information Portal Admin\">");

			out.println("<Segment title=\"Switch To Another User\">");

			out.println("<HelpButton title=\"Help\" ");
			out.println("   href=\""+request.getContextPath()+"/Help/SIP/su.html\"/>");
			
			out.println("<SubSegment><ExplanatoryText>");
			out.println(SipAdmin.toP("You must logout of this user before you can change to another user" ));
			out.println("</ExplanatoryText></SubSegment></Segment></AdminForm>");
			
			return;
		}


		out.println("<AdminForm title=\"HP OpenView Service Information Portal Admin\">");
		out.println("<Hidden name=\"portalAction\" value=\"su\"/>");
		out.println("<Segment title=\"Switch To Another User\">");

		out.println("<HelpButton title=\"Help\" ");
		out.println("   href=\""+request.getContextPath()+"/Help/SIP/su.html\"/>");
		
		out.println("<SubSegment><ExplanatoryText>");
		String helpStr = "To switch to a different configured user, click on the user name in the list box and select the Become User button.  After switching to another user, selecting the Logout button will switch back to the original user.";
		out.println(SipAdmin.toP(helpStr));
		out.println("</ExplanatoryText>");

		// The users index is read from the roles database under the SIP_SHARE_CONF_DIR
		// configuration directory.
		URL indexURL = SIPPath.getURL("SIP_SHARE_CONF_DIR", "/roles/.db/users/index.xml");
		try {
			String loginUserName = authenticatedUser.getUserName(); 
			Element index = XMLHelper.parse(indexURL, false).getDocumentElement();
			NodeList users = index.getElementsByTagName("User");
			int numUsers = users.getLength();
			out.print("<Control title=\"Configured Users:\">");
			// The visible list height is one row per user up to 20 users and 10 rows beyond that:
			// 8 users give size 8, while 25 give size 10. The count still includes the logged-in
			// user, who is skipped below.
			int listSize = (numUsers > 20)? 10 : numUsers;
			out.println("<ToList selectedName=\"user\" size=\""+listSize+"\"><List>");
			for (int i = 0; i < numUsers; i++) {
				Element user = (Element) users.item(i);
				String userName = user.getAttribute("name");
				// The logged-in user is not offered as a target
				if (userName == null || loginUserName.equals(userName)) {
					continue;
				}
				// The name and the combined label are attribute-encoded. A user with title
				// "Operator" and name "op1" gets the label "Operator (op1)".
				out.println("<Item value=\"" + XMLHelper.encodeAttribute(userName) + "\""
					+ " title=\"" + XMLHelper.encodeAttribute(user.getAttribute("title") + " ("+userName+")") + "\"/>");
			}
			out.println("</List></ToList></Control>");
			out.println("<Control><UIUpdateButton title=\"Become User\">");
			out.println("<Parameter name=\"portalAction\" value=\"su\"/>");
			out.println("</UIUpdateButton></Control>");
		} catch (SAXException ex) {
			// A SAXException can only come from the parse, before any Control element is written,
			// so the closing tags below still balance. An IOException from the parse propagates to
			// the caller instead.
			Logging.println(1, LOG_NAME, ex.toString());
		}


		out.println("</SubSegment></Segment></AdminForm>");
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// POST is handled the same way as GET.
		doGet(request, response);
	}

	public void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// PUT is handled the same way as GET.
		doGet(request, response);
	}

	/**
	***	<p>This method details the current servlet</p>
	**/

	public String getServletInfo()
	{
		// The servlet reports its log name as its description.
		return (LOG_NAME);
	}

}
