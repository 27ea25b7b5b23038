package com.hp.ov.portal.security;

import com.hp.ov.portal.util.Arguments;
import com.hp.ov.portal.util.Logging;
import com.hp.ov.portal.util.OVURLEncoder;
import com.hp.ov.portal.util.SAXParserFactoryPool;
import com.hp.ov.portal.util.SIPPath;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Provides an interface to the user and role repository. This repository is a
 * directory containing XML files. Each file contains either a user or a role.
 * The files are named and organized so that they can be easily accessed by name.
 * The repository contains sub-directories with the user and role files, and a
 * directory with the default user and default role.
 */
public class UserRoleModel {
    public static final String MODULE       = "Authorization";
    static final String    USER_ROLE_MODEL      = "UserRoleModel";
    static final String    USER_ROLE_PACKAGE    = "UserRolePackage";
    static final String    USER_ROLE_PACKAGE_REF = "UserRolePackageRef";
    static final String    USER                 = "User";
    static final String    ROLE                 = "Role";
    static final String    ADMIN_ROLE           = "AdminRole";
    static final String    ROLE_REF             = "RoleRef";
    static final String    PORTAL_VIEW_REF      = "PortalViewRef";
    static final String    EDIT_PERMISSION      = "EditPermission";
    static final String    MGMT_DATA            = "MgmtData";
    static final String    MGMT_DATA_REF        = "MgmtDataRef";
    static final String    USE_DEFAULT_MGMT_DATA = "DefaultMgmtData";
    static final String    ORGANIZATION_FILTER  = "OrganizationFilter";
    static final String    ORGANIZATION_REF     = "OrganizationRef";
    static final String    PROPERTIES           = "Properties";
    static final String    PROPERTY             = "Property";
    static final String    HREF                 = "href";
    static final String    TITLE                = "title";
    static final String    DEFAULT_MGMT_DATA    = "defaultMgmtData";
    static final String    NAME                 = "name";
    static final String    DISPLAY_NAME         = "displayName";
    static final String    INITIAL_ROLE         = "initialRole";
    static final String    DEFAULT_USER         = "defaultUser";
    static final String    DEFAULT_ROLE         = "defaultRole";
    static final String    COPY                 = "copy";
    static final String    LEVEL                = "level";
    static final String    ORG_NAME             = "orgName";
    static final String    VALUE                = "value";
    /**
     * The role database path is built by plain concatenation: roleDirectory + ".db" + "/users/" or
     * "/roles/" + encoded name + ".xml". For example, "<conf>/roles/" and user "x" give
     * "<conf>/roles/.db/users/x.xml". roleDirectory must therefore end with a separator.
     */
    protected static final String TOP_ROLES_DIR= "roles/";
    protected static final String DB_DIR       = ".db";
    protected static final String USERS_DIR    = "/users";
    protected static final String ROLES_DIR    = "/roles";
    protected static final String DEFAULT_DIR  = "/default";
    protected static final String DEFAULT_USER_FILE = "/user.xml";
    protected static final String DEFAULT_ROLE_FILE = "/role.xml";
    protected static final String LOG_FILE     = "roles.log";
    protected static final String TRACE_FILE   = "roles.trace";
    // SIP_HOME directory path
    private static final String SIP_HOME          = "SIP_HOME";
    private static final String DEFAULT_SIP_HOME  = "/opt/OV/SIP";
    private static final String SIPPATH_DIR       = "/webapps/ovportal";
    private static final String SIPPATH_FILE      = "/SIPPath.properties";
    private static final String CURRENT_DIR_PROP  = "user.dir";
    // top directory containing various SIP resource directories
    protected static String SIPHomeDirectory = null;
    // Directory where the role DB resides
    protected static String roleDirectory = null;
    /**
     * This is passed to every parser taken from the pool. main turns it off, and -v turns it on.
     */
    protected static boolean validation = false;
    // command line input/output
    protected static boolean   console = false;
    /**
     * This defaults to true for use inside the server. main sets it to false and only -l turns it
     * back on.
     */
    protected static boolean   logging = true;
    /**
     * This counts only level 1 and 2 messages, and only while console is true.
     */
    protected static int       problemsDetected = 0;
    /**
     * The check-and-set in getInstance is not synchronized. Callers that can reach the first call
     * concurrently must order it themselves.
     */
    private static UserRoleModel  userRoleModelInstance = null;
    private static ErrorHandler errorHandler = new SAXErrorHandler(false);

    private static String usage[] = {
            "Usage: test_role_db [options]",
            "",
            "Options:",
            "  -d dir   Specify the roles directory.",
            "  -u user  Specify the user to print.",
            "  -r role  Specify the role to print.",
            "  -v | -V  Turn on/off validation [default=off].",
            "  -t       Time the command.",
            "  -l       Turn on logging and tracing.",
            "  -h       Display this help screen."
    };

    /**
     * Gets a UserRoleModel instance, like a singleton design pattern.
     * The constructor is protected, so subclasses may still create
     * further instances; this method limits normal use to a single instance.
     *
     * @return an instance of UserRoleModel
     */
    public static UserRoleModel getInstance() {
        // The constructor reads SIPPath, so SIPPath must be initialized before the first call.
        if (userRoleModelInstance == null) {
            userRoleModelInstance = new UserRoleModel();
        }
        return userRoleModelInstance;
    }

    /**
     * Creates a UserRoleModel object. Used internally by singleton
     * pattern above.
     */
    protected UserRoleModel() {
        // This has no effect if roleDirectory is already set, so a directory given with -d is
        // kept.
        setRoleDirectory();
        log(5, "Roles directory: "+ roleDirectory);
    }

    /**
     * Gets the string value for the key from the resource bundle.
     *
     * @param key the key to the string
     * @return the string value specified by the key
     */
    public static String gets(String key) {
        return UserRoleResources.gets(key);
    }

    /**
     * Gets the user object from the specified user name.
     *
     * @param userName the name of the user to retrieve from the model
     * @return a User object representing the user
     */
    public User getUser(String userName)
        throws UserNotFoundException {
        // Null and empty names are rejected before a path is built, so "/users/.xml" is never
        // looked up.
        if ((userName == null) || userName.equals("")) {
            throw new UserNotFoundException();
        }
        // The name is encoded with encodeID before it becomes part of the file name. The ".db"
        // prefix is added in loadUser.
        String userFile = USERS_DIR +'/'+ OVURLEncoder.encodeID(userName) +".xml";

        return loadUser(userFile);
    }

    /**
     * Gets the default user object.
     *
     * @return a User object representing the default user
     */
    protected User getDefaultUser()
        throws UserNotFoundException {
        return loadUser(DEFAULT_DIR + DEFAULT_USER_FILE);
    }

    /**
     * Gets the role object from the specified role name.
     *
     * @param roleName the name of the role to retrieve from the model
     * @return an ActiveRole object the role
     */
    public ActiveRole getRole(String roleName)
        throws RoleNotFoundException {
        if ((roleName == null) || roleName.equals("")) {
            throw new RoleNotFoundException();
        }
        String roleFile = ROLES_DIR +'/'+ OVURLEncoder.encodeID(roleName) +".xml";

        return loadRole(roleFile);
    }

    /**
     * Gets the default role object.
     *
     * @return an ActiveRole object the default role
     */
    protected ActiveRole getDefaultRole()
        throws RoleNotFoundException {
        return loadRole(DEFAULT_DIR + DEFAULT_ROLE_FILE);
    }

    /**
     * Load a user from the specified relative path within the roleDirectory. It is expected that the
     * role directory has already been set (by the setRoleDirectory method).
     *
     * @param userFile the file to load the user from.
     */
    private User loadUser(String userFile)
        throws UserNotFoundException {
        // The parser goes back to the pool in the finally block on every path. If getSAXParser
        // threw, null is passed back.
        UserHandler handler = null;
        XMLReader reader = null;

        try {
            handler = new UserHandler();
            reader = SAXParserFactoryPool.getSAXParser(handler, errorHandler, validation);
            parseFile(reader, DB_DIR + userFile);
        } catch (IOException ex) {
            // A missing user file is reported as an error (and counted) only on the console.
            // Otherwise it is logged at level 3.
            int level = 3;
            if (console) {
                level = 1;
            }
            Object[] args = { roleDirectory + DB_DIR + userFile, ex };
            log(level, (new MessageFormat(gets("User file not found: \"{0}\": {1}"))).format(args));
            throw new UserNotFoundException(userFile);
        } catch (SAXException ex) {
            log(1, "" + ex);
            throw new UserNotFoundException(userFile);
        } catch (ParserConfigurationException ex) {
            log(1, "Parser configuration exception: " + ex);
        } finally {
            SAXParserFactoryPool.putSAXParser(reader);
        }

        // If the handler produced no user, this also becomes UserNotFoundException. Callers see
        // one exception type whether the file is missing, unparsable or has no user.
        User user = handler.getUser();
        if (user == null) {
            throw new UserNotFoundException(userFile);
        }
        return user;
    }

    /**
     * Load a role from the specified relative path within the roleDirectory. It is expected that the
     * role directory has already been set (by the setRoleDirectory method).
     *
     * @param roleFile the file to load the role from.
     */
    private ActiveRole loadRole(String roleFile)
        throws RoleNotFoundException {
        RoleHandler handler = null;
        XMLReader reader = null;

        try {
            handler = new RoleHandler();
            reader = SAXParserFactoryPool.getSAXParser(handler, errorHandler, validation);
            parseFile(reader, DB_DIR + roleFile);
        } catch (IOException ex) {
            // Unlike a missing user file, a missing role file is always logged at level 1.
            Object[] args = { roleDirectory + DB_DIR + roleFile, ex };
            log(1, (new MessageFormat(gets("Role file not found: \"{0}\": {1}"))).format(args));
            throw new RoleNotFoundException(roleFile);
        } catch (SAXException ex) {
            log(1, "" + ex);
            throw new RoleNotFoundException(roleFile);
        } catch (ParserConfigurationException ex) {
            log(1, "Parser Configuration exception: " + ex);
        } finally {
            SAXParserFactoryPool.putSAXParser(reader);
        }
        // If the handler produced no role, this becomes RoleNotFoundException, the same as a
        // missing or unparsable file.
        ActiveRole role = handler.getRole();
        if (role == null) {
            throw new RoleNotFoundException(roleFile);
        }
        return role;
    }

    /**
     * Prints the specified user information.
     *
     * @param heading the heading to print before the user info
     * @param user the User to print
     */
    public static void printUser(String heading, User user) {
        if (user != null) {
            String xml = user.getXML();
            System.out.println(heading);
            System.out.println();
            System.out.println(xml);
        }
    }

    /**
     * Prints the specified role information.
     *
     * @param heading the heading to print before the role info
     * @param role the ActiveRole to print
     */
    public static void printRole(String heading, ActiveRole role) {
        if (role != null) {
            String xml = role.getXML();
            System.out.println(heading);
            System.out.println();
            System.out.println(xml);
            // Print the allowed organization names as well.
            role.printAllowedOrgNames (true);
        }
    }

    /**
     * Prints out the default user and role.
     */
    private void printDefaults()
        throws UserNotFoundException,
               RoleNotFoundException {
        // The two defaults are looked up independently, so a missing default user still lets the
        // default role print. Both not-found exceptions are caught here.
        try {
            User defaultUser = getDefaultUser();
            Object[] args1 = { defaultUser.getUserName() };
            printUser((new MessageFormat(gets("Default user \"{0}\": "))).format(args1), defaultUser);
        } catch (UserNotFoundException ex) {
            System.out.println();
            System.out.println(gets("No default user."));
            System.out.println();
        }

        try {
            ActiveRole defaultRole = getDefaultRole();
            Object[] args1 = { defaultRole.getName() };
            printRole((new MessageFormat(gets("Default role \"{0}\": "))).format(args1), defaultRole);
        } catch (RoleNotFoundException ex) {
            System.out.println();
            System.out.println(gets("No default role."));
            System.out.println();
        }
    }

    /**
     * Prints out the information for specified user.
     *
     * @param userName the name of the user to print
     */
    private void printUser(String userName)
        throws UserNotFoundException {
        // A missing user is reported on stdout rather than propagated. main's catch only sees
        // other exceptions.
        try {
            User user = getUser(userName);
            Object[] args1 = { userName };
            printUser((new MessageFormat(gets("Found user \"{0}\": "))).format(args1), user);
        } catch (UserNotFoundException ex) {
            Object[] args1 = { userName };
            String s = (new MessageFormat(gets("User \"{0}\" not found"))).format(args1);
            System.out.println();
            System.out.println(s);
            System.out.println();
        }
    }

    /**
     * Prints out the information for specified role.
     *
     * @param roleName the name of the role to print
     */
    private void printRole(String roleName)
        throws RoleNotFoundException {
        // A missing role is reported on stdout rather than propagated.
        try {
            ActiveRole role = getRole(roleName);
            Object[] args1 = { roleName };
            printRole((new MessageFormat(gets("Found role \"{0}\": "))).format(args1), role);
        } catch (RoleNotFoundException ex) {
            Object[] args1 = { roleName };
            String s = (new MessageFormat(gets("Role \"{0}\" not found"))).format(args1);
            System.out.println();
            System.out.println(s);
            System.out.println();
        }
    }

    /**
     * Parses the specified XML file.
     *
     * @param reader the XML reader used to parse the file
     * @param file  the file to parse
     */
    protected static void parseFile(XMLReader reader, String file) throws IOException, SAXException {
        URL url;
        // A full URL such as "file:/data/roles/.db/roles/r.xml" is used as is. A plain path makes
        // new URL fail and is converted through File instead.
        String absolutePath = roleDirectory + file;
        try {
            url = new URL(absolutePath);
        } catch (MalformedURLException ex) {
            url = (new File(absolutePath)).toURL();
        }
        log(3, "Parsing: "+ url);

        if (console) {
            Object[] args = { file };
            String s = (new MessageFormat(gets("Parsing: {0}"))).format(args);
            System.out.println(s);
        }

        // The parse uses the URL string as the system ID, so relative references inside the XML
        // resolve against the file's own location.
        reader.parse(url.toExternalForm());
        log(3, "Done parsing: "+ url);
    }

    /**
     * Outputs messages for debugging purposes.
     */
    static void log(int level, String message) {
        // Every level goes to Logging when logging is on. On the console, only levels 1 and 2 are
        // printed and counted.
        if (logging) {
            Logging.println(level, MODULE, message);
        }
        if (console) {
            switch (level) {
                case 1: {
                    problemsDetected++;
                    System.out.println("ERROR: "+ message);
                    break;
                }
                case 2: {
                    problemsDetected++;
                    System.out.println("WARNING: "+ message);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Prints out the time it takes to perform the specified command.
     */
    public static void printTime(String command, long time) {
        // Make sure the time is shown in seconds and milliseconds
        long seconds = time / 1000;
        // For example, 61234 ms prints "61 s 234 ms". Below 1000 ms only the "ms" part is printed,
        // e.g. "850 ms".
        long millisec = time % 1000;
        System.out.print(command);

        if (seconds != 0) {
            Object[] args = { new Long(seconds) };
            String s = (new MessageFormat(gets("{0} s "))).format(args);
            System.out.print(s);
        }
        Object[] args = { new Long(millisec) };
        String s = (new MessageFormat(gets("{0} ms"))).format(args);
        System.out.println(s);
    }

    /**
     * Parses the SIPPath.properties file in the SIP_HOME directory and
     * initializes SIPPath from it.
     */
    protected static void initSIPPath()
        throws FileNotFoundException {
        // This is a Java system property, not an environment variable. It falls back to
        // DEFAULT_SIP_HOME.
        SIPHomeDirectory = System.getProperty(SIP_HOME);
        if (SIPHomeDirectory == null) {
            // SIP_HOME is not defined. Use the default value for SIP_HOME.
            SIPHomeDirectory = DEFAULT_SIP_HOME;
        }
        if (SIPHomeDirectory != null) {
            String currentDirectory = SIPHomeDirectory + SIPPATH_DIR;
            File sipPathPropFile = new File(currentDirectory, SIPPATH_FILE);
            String path = null;
            try {
                // The canonical path is taken first so that the error message can show it. If
                // getCanonicalPath itself throws, the message shows null.
                path = sipPathPropFile.getCanonicalPath();
                SIPPath.init (new FileInputStream (sipPathPropFile));
            }
            catch (IOException ex) {
                Object[] args = { SIPHomeDirectory };
                String s = (new MessageFormat(gets("SIP_HOME = {0}"))).format(args);
                System.out.println(s);

                Object[] args1 = { path };
                String s1 = (new MessageFormat(gets("ERROR: Missing configuration file: {0}"))).format(args1);
                System.out.println(s1);

                throw new FileNotFoundException();
            }

            // setRoleDirectory derives roleDirectory from this property, so its absence is fatal
            // here.
            if (SIPPath.getPath("SIP_SHARE_CONF_DIR") == null) {
                Object[] args = { path };
                String s = (new MessageFormat(gets("ERROR: SIP_SHARE_CONF_DIR is not set in {0}"))).format(args);
                System.out.println(s);
                throw new FileNotFoundException();
            }
            return;
        }
        throw new FileNotFoundException();
    }

    /**
     * Sets the role directory from the SIP configuration directory, if not set yet.
     */
    protected static void setRoleDirectory() {
        // This is set only once. A value from -d, or one rewritten by checkRoleDirectory, is kept.
        if (roleDirectory == null) {
            //path for role files will come from SIPPath.properties
            if (SIPPath.getPath("SIP_SHARE_CONF_DIR") == null) { //make sure prop is set, else log message
                log(1, gets("SIP_SHARE_CONF_DIR is not set in SIPPath.properties"));
            }
            // The property value must end with a separator because "roles/" is appended directly.
            // For example, "<conf>/" gives "<conf>/roles/".
            roleDirectory = SIPPath.getPath("SIP_SHARE_CONF_DIR") + TOP_ROLES_DIR;
        }
    }

    /**
     * Checks the role directory and determine whether it can be accessed.
     */
    protected static void checkRoleDirectory(boolean pathIsLocal)
        throws FileNotFoundException {
        // This may rewrite roleDirectory from a file: URL into a plain path. When pathIsLocal is
        // true, a non-file URL is accepted without checking. When it is false, a non-file URL is
        // rejected.
        URL url = null;
        String absolutePath = null;
        File roleDir = null;
        boolean isDirectory = false;
       try {
            // Strip the file: prefix if present.
            url = new URL(roleDirectory);
            String protocol = url.getProtocol();
            if (!protocol.equals("file")) {
                if (pathIsLocal) {
                    if (console) {
                        Object[] args = { roleDirectory };
                        String s = (new MessageFormat(gets("Roles directory = {0}"))).format(args);
                        System.out.println(s);
                    }
                    return;
                }
                Object[] args = { roleDirectory };
                log(1, (new MessageFormat(gets("Roles directory must be local: {0}"))).format(args));
                log(2, gets("Use the -d option to specify a local roles directory."));
                throw new FileNotFoundException();
            }

            // This drops the five characters of "file:". For example, "file:/data/roles/" becomes
            // "/data/roles/".
            roleDirectory = roleDirectory.substring(5);

            // Remove the leading '/' if roleDirectory starts like /C:\...
            if (roleDirectory.indexOf (':') != -1) {
                roleDirectory = roleDirectory.substring(1);
            }
            log (5, "Updated role directory: " + roleDirectory);

            roleDir = new File(roleDirectory);
            absolutePath = roleDir.getCanonicalPath();
            isDirectory = roleDir.isDirectory();
        } catch (MalformedURLException ex) {
            // URL is malformed since it did not begin with file:, http:, or
            // https: (so use the case with https: as an indicator that the
            //  client side JSSE security libraries may be missing).
            // Assume that it is a regular file or directory pathname, and try
            // again.
            int pos = roleDirectory.indexOf(':');
            // A colon at index 1 is a drive letter ("C:\roles\") and is allowed. A colon anywhere
            // else is taken as an unknown URL scheme. A path with no colon falls through to the
            // plain-path check.
            if ((pos != -1) && (pos != 1)) {
                Object[] args = { roleDirectory, ex };
                log(1, (new MessageFormat(gets("Invalid roles directory: {0}: {1}"))).format(args));
                if (roleDirectory.startsWith("https://")) {
                    log(1, gets("JavaTM Secure Socket Extension (JSSE) library required for https."));
                }
                throw new FileNotFoundException();
            }

            File roleDir2 = new File(roleDirectory);
            try {
                absolutePath = roleDir2.getCanonicalPath();
            } catch (IOException ex1) {
                Object[] args = { ex1 };
                log(1, (new MessageFormat(gets("Exception: {0}"))).format(args));
                throw new FileNotFoundException();
            }
            isDirectory = roleDir2.isDirectory();
        } catch (FileNotFoundException ex) {
            throw ex;
        } catch (IOException ex) {
            Object[] args = { ex };
            log(1, (new MessageFormat(gets("Exception: {0}"))).format(args));
            throw new FileNotFoundException();
        }

        // This is false both when the path does not exist and when it is not a directory.
        if (!isDirectory) {
            Object[] args = { absolutePath };
            String s = (new MessageFormat(gets("Roles directory not found: {0}"))).format(args);
            log(1, s);
            throw new FileNotFoundException();
        }
        if (console) {
            Object[] args = { absolutePath };
            String s = (new MessageFormat(gets("Roles directory = {0}"))).format(args);
            System.out.println(s);
        }
    }

    /**
     * Gets the canonical path string for the File object.
     * @param file a file path in the form of a File object
     * @return a canonical pathname string represented by an absolute path name
     */
    protected static String getCanonicalPath(File file) {

        String name = null;
        // Null in gives null out. If canonicalization fails, toString is used so messages still
        // show a path.
        if (file == null) {
            return name;
        }

        try {
            name = file.getCanonicalPath();
        } catch (IOException ex) {
            name = file.toString();
        }
        return name;
    }

    /**
     * Opens the log file and trace file.
     */
    protected static void initLogging()
        throws FileNotFoundException {
        String fullLogPath = null;
        String fullTracePath = null;
        File logDirFile = null;
       
        // If Logging is already initialized elsewhere, it is reused and logging is forced on.
        // Files are opened here only when logging was requested and Logging is not yet up.
        if (Logging.isInitialized()) {
            logging = true;
        } else if (logging) {
            String logDir = SIPPath.getPath("SIP_LOG_DIR");
            // SIP_LOG_DIR must end with a separator because the file names are appended directly.
            fullLogPath = logDir + LOG_FILE;
            fullTracePath = logDir + TRACE_FILE;
            logDirFile = new File(logDir);
            Logging.init (5, fullLogPath, fullTracePath, false);

            File traceFile = new File(fullTracePath);
            // The trace file's existence is used as proof that the log directory was writable.
            if (!Logging.isInitialized() || !traceFile.exists()) {
                logging = false;
                System.out.println(gets("ERROR: Could not create logging and tracing files."));
                Object[] args = { getCanonicalPath(logDirFile) };
                String s = (new MessageFormat(gets("Check directory write permissions for \"{0}\"."))).format(args);
                System.out.println(s);
                throw new FileNotFoundException();
            } else {
                System.out.println(gets("Verbose logging and tracing are on."));
                Object[] args = { LOG_FILE, TRACE_FILE, getCanonicalPath(logDirFile)};
                String s = (new MessageFormat(gets("See \"{0}\" and \"{1}\" in \"{2}\"."))).format(args);
                System.out.println(s);
            }
        }

        // This is a trial write. Any failure becomes FileNotFoundException, so main stops before
        // doing lookups.
        try {
            log(3, "SIP_HOME = "+ SIPHomeDirectory );
        } catch (Exception ex) {
            System.out.println(gets("ERROR: Could not write to the logging and tracing files."));
            throw new FileNotFoundException();
        }
    }

    /**
     * Used for testing.
     */
    public static void main(String args[]) {
        long startTime = 0;
        long stopTime;
        String uName = null;
        String rName = null;
        boolean doTime = false;

        // Command-line defaults are: console output on, logging off unless -l is given, and
        // validation off.
        console = true;
        logging = false;
        validation = false;

        Arguments argument = new Arguments();
        argument.setUsage(usage);

        try {
            // These are the options that take a parameter.
            argument.parseArgumentTokens(args, new char[] { 'd', 'r', 'u' });
        } catch (Exception ex) {
            argument.printUsage();
            return;
        }

        try {
            // This must run before getInstance, whose constructor reads SIP_SHARE_CONF_DIR from
            // SIPPath.
            initSIPPath();
            UserRoleResources.init();
        } catch (FileNotFoundException e) {
            // The SIPPath.properties file is either missing or invalid.
            return;
        }

        int ch;
        while ((ch = argument.getArguments()) != -1) {
            switch (ch) {
                case -1: {
                    break;
                }
                case 'd': {
                    // A '/' is appended because parseFile concatenates ".db/..." directly. For
                    // example, "-d /tmp/roles" becomes "/tmp/roles/".
                    roleDirectory = argument.getStringParameter() +'/';
                    break;
                }
                case 'u': {
                    uName = argument.getStringParameter();
                    break;
                }
                case 'r': {
                    rName = argument.getStringParameter();
                    break;
                }
                case 'v': {
                    validation = true;
                    break;
                }
                case 'V': {
                    validation = false;
                    break;
                }
                case 't': {
                    doTime = true;
                    break;
                }
                case 'l': {
                    logging = true;
                    break;
                }
                // The -x and -y options are accepted but not listed in the usage text.
                case 'x': { //internationalization
                    UserRoleResources.setUsage( true );
                    break;
                }
                case 'y': { //internationalization
                    UserRoleResources.setDebug( true );
                    break;
                }
                default: {
                    argument.printUsage();
                    return;
                }
            }
        }

        // Any argument that is not an option is rejected with the usage text.
        String filenameList = argument.getlistFiles();
        if (filenameList != null) {
            argument.printUsage();
            return;
        }

        // Start the timer
        if (doTime) {
            // The timer covers logging setup, the directory checks and the lookups, but not
            // argument parsing.
            startTime = System.currentTimeMillis();
        }
        try {
            // Logging is opened first so that directory errors reach the log. setRoleDirectory
            // keeps a -d value, and checkRoleDirectory may then rewrite it.
            initLogging();
            setRoleDirectory();
            checkRoleDirectory(true);
        } catch (FileNotFoundException ex) {
            return;
        }

        UserRoleModel userRoleModel = getInstance();
        // With neither -u nor -r, the defaults are printed. With both, the user is printed and
        // then the role.
        if ((uName == null) && (rName == null)) {
            System.out.println();
            System.out.print(gets("No user or role specified. "));
            System.out.println(gets("Printing out the default user and role."));
            System.out.println();
            try {
                userRoleModel.printDefaults();
            } catch (Exception ex) {
                Object[] argument1 = { ex };
                log(1, (new MessageFormat(gets("Exception occurred: {0}"))).format(argument1));
            }
        }

        if (uName != null) {
            try {
                userRoleModel.printUser(uName);
            } catch (Exception ex) {
                Object[] argument1 = { ex };
                log(1, (new MessageFormat(gets("Exception occurred: {0}"))).format(argument1));
            }
        }

        if (rName != null) {
            try {
                userRoleModel.printRole(rName);
            } catch (Exception ex) {
                Object[] argument1 = { ex };
                log(1, (new MessageFormat(gets("Exception occurred: {0}"))).format(argument1));
            }
        }

        UserRoleResources.cleanup();

        // Display the time it took to complete the operation
        if (doTime) {
            stopTime = System.currentTimeMillis();
            printTime(gets("Total time: "), (stopTime - startTime));
        }
    }
}
