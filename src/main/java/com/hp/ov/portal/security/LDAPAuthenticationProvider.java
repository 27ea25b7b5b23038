package com.hp.ov.portal.security;

import com.hp.ov.portal.util.Logging;
import com.hp.ov.portal.util.SIPPath;
import com.hp.ov.portal.util.XMLHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.LimitExceededException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.ServiceUnavailableException;
import javax.naming.SizeLimitExceededException;
import javax.naming.TimeLimitExceededException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.InvalidSearchFilterException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * User authentication against an LDAP store.
 *
 * <br><br>
 * A configuration file must exist at
 * $SIP_SHARE_CONF_DIR/authentication/LDAP/LDAP.xml
 * (where $SIP_SHARE_CONF_DIR is in regular file path format, while
 * $SIP_SHARE_CONF_DIR/authentication/LDAP/LDAP.xml is in URL format)
 * in the following format:
 *
 * <br><br>
 * &lt;?xml version="1.0" encoding="UTF-8"?&gt;<br>
 * &lt;LDAPConfig&gt;<br>
 *  &lt;LDAPServerConfig<br>
 *    baseDN="_base_DN_"<br>
 *    uidAttr="_user_ID_attribute_"<br>
 *    LDAPServer="_LDAP_server_"<br>
 *    [ useSSL="_SSL_flag_" ]<br>
 *    LDAPPort="_LDAP_port_"<br>
 *    [ authType="_authentication_type_" ]<br>
 *    [ searchFirst="_search_user_ID_before_binding_flag_" ]<br>
 *  /&gt;<br>
 * &lt;/LDAPConfig&gt;<br>
 *
 * <br><br>
 * <ul>
 * <li>
 * _base_DN_ will be something like "ou=Users,o=mycompany.com".  <i>Required</i>.
 * </li>
 * <li>
 * _user_ID_attribute_ will be something like "uid" or "cn".  <i>Required</i>.
 * </li>
 * <li>
 * _LDAP_server_ is the host name of the directory server.  <i>Required</i>.
 * </li>
 * <li>
 * _SSL_flag_: 'no' (any case) or '0' disables SSL; any other value enables it.
 * If omitted, SSL will be used.
 * </li>
 * <li>
 * _LDAP_port_ is the integer number of your directory server's port. The
 * standard LDAP server port is 389, and the standard LDAP over SSL
 * (LDAPS) server port is 636. <i>Required</i>.
 * </li>
 * <li>
 * _authentication_type_ defaults to "simple", which uses a user principal and
 * unencrypted password to authenticate to the directory. Other possible values
 * are "none", "DIGEST-MD5", "GSSAPI", "EXTERNAL", and "CRAM-MD5".
 * </li>
 * <li>
 * _search_user_ID_before_binding_flag_: 'no' (any case) or '0' disables the search;
 * any other value enables it.
 * If omitted, the user ID will be searched for in the directory before binding.
 * This may be necessary because some LDAP directories use different
 * user principal formats than
 * "uid=<i>userid</i>,ou=Users,o=mycompany.com".
 * </li>
 * </ul>
 *
 *
 * <br><br>
 * Notes:
 *
 * As with the file authenticator, the authentication provider sets up the
 * LoginErrorMsg object when authentication fails.
 */
public class LDAPAuthenticationProvider implements PortalAuthenticationProvider {

    // module name for logging
    private static final String MOD = "Authentication";

    // class name for logging
    private static final String CLASS = "LDAPAuthenticationProvider";

    // set by main() to log to the console and skip the session error message
    private boolean fromMain = false;

    private static String shortMessage(NamingException nx) {
        Throwable e = nx.getRootCause();
        if (e == null) {
            return nx.toString();
        }
        return e.toString();
    }

    // escapes characters that have a special meaning in an LDAP search filter
    private static String escapeFilterValue(String value) {
        if (value == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
            case '\\':
                sb.append("\\5c");
                break;
            case '*':
                sb.append("\\2a");
                break;
            case '(':
                sb.append("\\28");
                break;
            case ')':
                sb.append("\\29");
                break;
            case '\0':
                sb.append("\\00");
                break;
            default:
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private void log(int level, String mod, String msg) {
        if (fromMain) {
            System.out.println(Logging.traceLevelToString(level) + ": " + msg);
        } else {
            Logging.println(level, mod, msg);
        }
    }

    public LDAPAuthenticationProvider() {
    }

    private boolean _initialized = false;

    private final String CONF_FILE = "authentication/LDAP/LDAP.xml";

    private final String DOC_ELEM_NAME = "LDAPConfig";

    private final String SERVER_CONF_ELEM_NAME = "LDAPServerConfig";

    private final String BASE_DN_ATTR = "baseDN";

    private String baseDN = null;

    private final String UID_ATTR_ATTR = "uidAttr";

    private String uidAttr = null;

    private final String LDAP_SERVER_ATTR = "LDAPServer";

    private String LDAPServer = null;

    private final String USE_SSL_ATTR = "useSSL";

    private boolean useSSL = true; // by default, use SSL

    private final String SEARCH_FIRST_ATTR = "searchFirst";

    private boolean searchFirst = true; // by default, search is done before binding

    private final String LDAP_PORT_ATTR = "LDAPPort";

    private String LDAPPort = null;

    private final String AUTH_TYPE_ATTR = "authType";

    private String authType = null;

    private void initialize() throws AuthenticationProviderException {
        if (_initialized) {
            return;
        }

        log(3, MOD, "LDAPAuthenticationProvider.initialize()");

        String sipPath = null;
        URL url;
        Document doc = null;

        try {
            sipPath = SIPPath.getPath("SIP_SHARE_CONF_DIR");
            if (sipPath == null) {
                UserRoleModel.initSIPPath();
                sipPath = SIPPath.getPath("SIP_SHARE_CONF_DIR");
                if (sipPath == null) {
                    throw new FileNotFoundException();
                }
            }
        } catch (FileNotFoundException e) {
            String errMsg = "SIPPath.getPath(\"SIP_SHARE_CONF_DIR\") not defined: " + e.toString();
            log(1, MOD, errMsg);
            throw new AuthenticationProviderException(errMsg);
        }

        String confFile = sipPath + CONF_FILE;
        boolean error = false;
        Element ldapServerConfig = null;

        // convert confFile to URL.
        url = null;
        try {
            url = new URL(confFile);
        } catch (MalformedURLException e) {
            try {
                url = new File(confFile).toURL();
            } catch (MalformedURLException e2) {
                String errMsg = "cannot make URL from \"" + confFile + "\": " + e2.toString();
                log(1, MOD, errMsg);
                throw new AuthenticationProviderException(errMsg);
            }
        }

        // parse confFile
        try {
            doc = XMLHelper.parse(url, true);
        } catch (Exception e) {
            String errMsg = "error parsing " + confFile + ": " + e.toString();
            log(1, MOD, errMsg);
            throw new AuthenticationProviderException(errMsg);
        }

        Element docElement = doc.getDocumentElement();
        if (docElement == null) {
            String errMsg = confFile + ": no " + DOC_ELEM_NAME + " element.";
            log(1, MOD, errMsg);
            throw new AuthenticationProviderException(errMsg);
        }

        NodeList nl = docElement.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node node = nl.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                if (node.getNodeName().equals(SERVER_CONF_ELEM_NAME)) {
                    ldapServerConfig = (Element) node;
                    break;
                }
            }
        }

        if (ldapServerConfig == null) {
            String errMsg = confFile + ": no " + SERVER_CONF_ELEM_NAME + " element.";
            log(1, MOD, errMsg);
            throw new AuthenticationProviderException(errMsg);
        }

        baseDN = ldapServerConfig.getAttribute(BASE_DN_ATTR);
        if (baseDN == null || baseDN.length() == 0) {
            error = true;
            log(1, MOD, confFile + ": no " + BASE_DN_ATTR + " attribute (required).");
        }

        uidAttr = ldapServerConfig.getAttribute(UID_ATTR_ATTR);
        if (uidAttr == null || uidAttr.length() == 0) {
            error = true;
            log(1, MOD, confFile + ": no " + UID_ATTR_ATTR + " attribute (required).");
        }

        LDAPServer = ldapServerConfig.getAttribute(LDAP_SERVER_ATTR);
        if (LDAPServer == null || LDAPServer.length() == 0) {
            error = true;
            log(1, MOD, confFile + ": no " + LDAP_SERVER_ATTR + " attribute (required).");
        }

        LDAPPort = ldapServerConfig.getAttribute(LDAP_PORT_ATTR);
        // as a sanity check, verify it is an int
        try {
            Integer.parseInt(LDAPPort);
        } catch (NumberFormatException nfe) {
            error = true;
            log(1, MOD, confFile + ": " + LDAP_PORT_ATTR + ": invalid port number \"" + LDAPPort + "\"");
        }

        String useSSLstr = ldapServerConfig.getAttribute(USE_SSL_ATTR);
        if (useSSLstr == null || useSSLstr.length() == 0) {
            useSSL = true; // default to true
        } else {
            if (useSSLstr.equalsIgnoreCase("no") || useSSLstr.equals("0")) {
                useSSL = false;
            } else {
                useSSL = true;
            }
        }

        String searchFirststr = ldapServerConfig.getAttribute(SEARCH_FIRST_ATTR);
        if (searchFirststr == null || searchFirststr.length() == 0) {
            searchFirst = true; // default to true
        } else {
            if (searchFirststr.equalsIgnoreCase("no") || searchFirststr.equals("0")) {
                searchFirst = false;
            } else {
                searchFirst = true;
            }
        }

        authType = ldapServerConfig.getAttribute(AUTH_TYPE_ATTR);
        // default to "simple"
        if (authType == null || authType.length() == 0) {
            authType = "simple";
        }

        log(3, MOD, BASE_DN_ATTR + " = \"" + baseDN + "\", " + UID_ATTR_ATTR + " = \"" + uidAttr + "\", "
                + LDAP_SERVER_ATTR + " = \"" + LDAPServer + "\", " + USE_SSL_ATTR + " = " + useSSL + ", " + LDAP_PORT_ATTR + " = \""
                + LDAPPort + "\", " + AUTH_TYPE_ATTR + " = \"" + authType + "\", " + SEARCH_FIRST_ATTR + " = " + searchFirst);

        if (error) {
            throw new AuthenticationProviderException("invalid configuration.");
        }

        _initialized = true;
    }

    /**
     * Authenticates the user against the LDAP store.
     *
     * Reads the LDAP server config info from an XML file located at
     * $SIP_SHARE_CONF_DIR/authentication/LDAP/LDAP.xml
     *
     * @return <i>true</i> if authenticated, <i>false</i> otherwise
     * @param request the servlet request -- used to set a message if login fails
     * @param userID the user ID
     * @param userPassword the user ID's password
     * @exception AuthenticationProviderException thrown if there are
     * communication problems with a back-end LDAP store
     */
    public boolean authenticate(HttpServletRequest request, String userID, String userPassword) throws AuthenticationProviderException {

        log(3, MOD, "LDAPAuthenticationProvider.authenticate(" + userID + ", *********)");

        initialize();

        // an empty password would turn the bind into an anonymous bind, which succeeds
        if (userPassword == null || userPassword.length() == 0) {
            log(3, MOD, "no password submitted");
            if (!fromMain) {
                LoginErrorMsg.setErrorMsg(request, "<br><i>Login incorrect.</i><br>");
            }
            return false;
        }

        String ldapProviderURL;

        // Identify service provider to use
        Hashtable env = new Hashtable(5, 0.75F);
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");

        // Specify host and port to use for monitor directory
        ldapProviderURL = "ldap://" + LDAPServer + ":" + LDAPPort;
        env.put(Context.PROVIDER_URL, ldapProviderURL);

        if (useSSL) {
            env.put(Context.SECURITY_PROTOCOL, "ssl");
        }

        String whereAt = null;
        DirContext dctx = null;
        String userDN = null;

        try {

            if (searchFirst) {
                whereAt = "anonymous bind to " + ldapProviderURL;
                log(3, MOD, whereAt);
                dctx = new InitialDirContext(env); // anonymous bind

                whereAt = "search ...";

                SearchControls ctrl = new SearchControls();
                ctrl.setSearchScope(SearchControls.SUBTREE_SCOPE);
                NamingEnumeration results = null;

                String searchFilter = "(" + uidAttr + "=" + escapeFilterValue(userID) + ")";
                whereAt = "search for \"" + searchFilter + "\"";
                log(3, MOD, whereAt);

                results = dctx.search(baseDN, searchFilter, ctrl);

                if (fromMain) {
                    whereAt = "read supportedSASLMechanisms from root DSE";
                    log(5, MOD, dctx.getAttributes(ldapProviderURL, new String[] { "supportedSASLMechanisms" })
                            .toString());
                }

                whereAt = "close anonymous connection";
                dctx.close();

                SearchResult searchResult;

                if (results == null || results.hasMore() == false) {
                    log(3, MOD, "uid not found");
                    if (!fromMain) {
                        LoginErrorMsg.setErrorMsg(request, "<br><i>Login incorrect.</i><br>");
                    }
                    return false;
                } else {
                    searchResult = (SearchResult) results.next();
                    if (searchResult == null) {
                        log(3, MOD, "uid not found");
                        if (!fromMain) {
                            LoginErrorMsg.setErrorMsg(request, "<br><i>Login incorrect.</i><br>");
                        }
                        return false;
                    } else {
                        if (results.hasMore()) {
                            log(3, MOD, "multiple search results for uid");
                            if (!fromMain) {
                                LoginErrorMsg.setErrorMsg(request, "<br><i>Login incorrect.</i><br>");
                            }
                            return false;
                        } else {
                            userDN = searchResult.getName() + ", " + baseDN;
                        }

                    }
                }
            } else {
                // in this case, we assume the uid attribute is the RDN - this will NOT always work.
                userDN = uidAttr + "=" + userID + ", " + baseDN;
            }

            whereAt = "bind as principal \"" + userDN + "\"";
            log(3, MOD, whereAt);

            env.put(Context.SECURITY_AUTHENTICATION, authType);
            env.put(Context.SECURITY_PRINCIPAL, userDN);
            env.put(Context.SECURITY_CREDENTIALS, userPassword);

            dctx = new InitialDirContext(env);

            whereAt = "close authenticated connection";
            dctx.close();
            return true;
        } catch (CommunicationException e) {
            log(3, MOD, whereAt + " failed: " + e.toString());
            if (!fromMain) {
                LoginErrorMsg.setErrorMsg(request, "<br><i>Login failed, please try again later: " + shortMessage(e) + "</i><br>");
            }
            return false;
        } catch (ServiceUnavailableException e) {
            log(3, MOD, whereAt + " failed: " + e.toString());
            if (!fromMain) {
                LoginErrorMsg.setErrorMsg(request, "<br><i>Login failed, please try again later: " + shortMessage(e) + "</i><br>");
            }
            return false;
        } catch (SizeLimitExceededException e) {
            log(3, MOD, whereAt + " failed: " + e.toString());
            if (!fromMain) {
                LoginErrorMsg.setErrorMsg(request, "<br><i>Login failed: " + shortMessage(e) + "</i><br>");
            }
            return false;
        } catch (TimeLimitExceededException e) {
            log(3, MOD, whereAt + " failed: " + e.toString());
            if (!fromMain) {
                LoginErrorMsg.setErrorMsg(request, "<br><i>Login failed: " + shortMessage(e) + "</i><br>");
            }
            return false;
        } catch (LimitExceededException e) {
            log(3, MOD, whereAt + " failed: " + e.toString());
            if (!fromMain) {
                LoginErrorMsg.setErrorMsg(request, "<br><i>Login failed: " + shortMessage(e) + "</i><br>");
            }
            return false;
        } catch (NameNotFoundException e) {
            log(3, MOD, whereAt + " failed: " + e.toString());
            if (!fromMain) {
                LoginErrorMsg.setErrorMsg(request, "<br><i>Login incorrect.</i><br>");
            }
            return false;
        } catch (AuthenticationException e) {
            log(3, MOD, whereAt + " failed: " + e.toString());
            if (!fromMain) {
                LoginErrorMsg.setErrorMsg(request, "<br><i>Login incorrect.</i><br>");
            }
            return false;
        } catch (InvalidSearchFilterException e) {
            log(3, MOD, whereAt + " failed: " + e.toString());
            if (!fromMain) {
                LoginErrorMsg.setErrorMsg(request, "<br><i>Login incorrect.</i><br>");
            }
            return false;
        } catch (NamingException nx) {
            String errMsg = whereAt + " failed: " + nx.toString();
            log(1, MOD, errMsg);
            throw new AuthenticationProviderException(errMsg);
        }
    }

    /**
     * Logout processing.
     * In this case there is no processing needed.
     */
    public void logout(HttpServletRequest request, HttpServletResponse response) {
        // no processing needed.
    }

    /**
     * For testing only.
     */
    public static void main(String[] argv) {
        if (argv.length < 2) {
            System.out.println("syntax: LDAPAuthenticationProvider userName password");
            return;
        }

        String userName = argv[0];
        String userPassword = argv[1];

        LDAPAuthenticationProvider lap = new LDAPAuthenticationProvider();
        lap.fromMain = true;

        try {
            boolean result = lap.authenticate(null, userName, userPassword);
            System.out.println("returns: " + result);
        } catch (AuthenticationProviderException e) {
            System.out.println("caught exception: " + e.toString());
        }
    }
}
