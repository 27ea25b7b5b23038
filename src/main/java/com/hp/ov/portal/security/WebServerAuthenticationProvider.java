package com.hp.ov.portal.security;

import com.hp.ov.portal.util.Logging;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Provides authentication support for Web server authentication.  If a valid
 * user is already authenticated to the Web server, this provider retrieves the
 * authenticated user from the HTTP request.
 * 
 * Note that the provider does not do any authentication, and logout does nothing.
 */
public class WebServerAuthenticationProvider implements ExternalAuthenticationProvider
{
   private static final String MOD = "Authentication";
   private static final String CLASS = "WebServerAuthenticationProvider";

   /**
    * Gets the user ID after the user has been authenticated by the web server.
    * The user ID is retrieved from the HTTP request.
    *
    * @param request the client request
    * @param response the response to the client
    * @return the authenticated user's name, or null if there is none
    *
    * @throws AuthenticationProviderException -- if there was a problem retrieving
    *                      the authenticated user.
    */
   public String getAuthenticatedUserName(HttpServletRequest request, HttpServletResponse response) 
         throws AuthenticationProviderException
   {
      Logging.println(3, MOD, "WebServerAuthenticationProvider.getAuthenticatedUserName");
      String userID = null;
      // The servlet container sets this after its own authentication. It is null for
      // unauthenticated requests, and the name is returned unchanged.
      userID = request.getRemoteUser();

      // Null means there is no authenticated user. The caller receives null, not an exception.
      if (userID == null)
      {
         Logging.println(3, MOD, "no authenticated user");
      }
      else
      {
         // getAuthType may return null, which is then logged as "null".
         Logging.println(3, MOD, "user " + userID + " authenticated using AuthType " + request.getAuthType());
      }

      return userID;
   }

   /**
    * Does nothing.
    *
    * @param request an HttpServletRequest object that contains the request the client has made of the servlet
    * @param response an HttpServletResponse object that contains the response the servlet sends to the client
    */
   public void logout(HttpServletRequest request, HttpServletResponse response)
   {
   }
}
