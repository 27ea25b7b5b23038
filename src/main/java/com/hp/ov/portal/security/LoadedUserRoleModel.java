package com.hp.ov.portal.security;

import com.hp.ov.portal.util.Arguments;
import com.hp.ov.portal.util.Logging;
import com.hp.ov.portal.util.OVURLEncoder;
import com.hp.ov.portal.util.PatternMatcher;
import com.hp.ov.portal.util.SAXParserFactoryPool;
import com.hp.ov.portal.util.XMLHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * This class loads a UserRoleModel from a set of XML files that reside in the
 * Security Integration Pack's <B>roles</B> directory, and generates the set of
 * XML files that compose the <B>db</B> directory and thus are used during
 * user authentication.
 * <P>
 * This class is used by the command-line utility <B>create_role_db</B>.
 * 
 */
public class LoadedUserRoleModel extends UserRoleModel implements ContentHandler {

    /**
     * Usage for create_role_db command.
     */
    private static String usage[] = {
    "Usage: create_role_db [options]",
    "",
    "Options:", "  -d dir   Specify the roles directory.", "  -p       Preview without updating the user role database.",
    "  -c       Create the user role database even if problems exist.", "  -t       Time the command.",
    "  -l       Turn on logging and tracing.", "  -b       Print a brief listing of users and roles.",
    "  -f       Print a full listing of users and roles.", "  -h       Display this help screen."};

    /**
     * The ErrorHandler to be used when parsing XML files.
     */
    private static ErrorHandler errorHandler;

    /**
     * Directory in which to create view files associated with roles.
     */
    private static String viewDirectory = null;

    /**
     * Used when renaming the role database directories
     */
    private static final String NEW_DB_DIR = ".db.new";
    private static final String OLD_DB_DIR = ".db.old";

    /**
     * Used when printing a complete listing of users and roles.
     */
    protected static final int LISTING_NONE = 0;
    protected static final int LISTING_BRIEF = 1;
    protected static final int LISTING_FULL = 2;

    /**
     * Number of times to retry when trying to move a database directory.
     */
    protected static final int MOVE_DIR_RETRY = 25;

    /**
     * Number of milliseconds to sleep before retrying a move to a database
     * directory.
     */
    protected static final int SLEEP_INTERVAL_MILLIS = 200;

    /**
     * List of UserRolePackages to be processed.
     */
    private List packages;

    /**
     * Hash table of Users and the roles they play.
     */
    private Map users;

    /**
     * Hash table of Roles.
     */
    private Map roles;

    /**
     * Hash table of MgmtData elements.
     */
    private Map mgmtDataTable;

    /**
     * The UserRolePackage currently being processed.
     */
    private UserRolePackage currentPackage;

    /**
     * The User currently being processed.
     */
    private User currentUser;

    /**
     * The Role currently being processed.
     */
    private Role currentRole;

    /**
     * The MgmtData element currently being processed.
     */
    private MgmtData currentMgmtData;

    /**
     * The RoleRef currently being processed.
     */
    private RoleRef currentRoleRef;

    /**
     * Set when an AdminRole element has been found.
     */
    boolean adminRoleFound = false;

    /**
     * The "default user" User; will be the first User with the "defaultUser"
     * attribute found.
     */
    private User defaultUser;

    /**
     * The "default role" Role; will be the first Role with the "defaultRole"
     * attribute found.
     */
    private Role defaultRole;

    /**
     * Indicates whether we successfully created the user role database; false if
     * we were only previewing the database generation.
     */
    private boolean databaseCreated;

    /**
     * The number of users found.
     */
    private int numUsers = 0;

    /**
     * The number of roles found
     */
    private int numRoles = 0;

    /**
     * Requires that work be initiated with a call to buildDB().
     */
    private LoadedUserRoleModel() {
	// All tables start empty; buildDB fills them through load().
	packages = new ArrayList();
	users = new HashMap();
	roles = new HashMap();
	mgmtDataTable = new HashMap();
	databaseCreated = false;
    }

    /**
     * Builds the user role database (.db directory) for a Security Integration
     * Pack. Depending on the input parameters, this method will either: <BR>
     * 1) Parse the user role XML files in the roles directory, then validate the
     * user roles. <BR>
     * 2) Parse the user role XML files , then validate the user roles, then
     * generate the user role database in the .db directory. <BR>
     * <P>
     * 
     * @param preview
     *            true if we should only parse and validate the user role model.
     * @param forceCreate
     *            true if we should create the user role database even if problems
     *            exist. If "preview" is true, this parameter is meaningless.
     * @param timed
     *            true if we should time the operation.
     * @param listing
     *            the kind of listing to produce. Use symbolic constants
     *            LISTING_NONE, LISTING_BRIEF, and LISTING_FULL.
     * @exception IOException
     *                if we cannot read the user role XML files.
     * @exception FileNotFoundException
     *                if we cannot read the user role XML files.
     * @exception SAXException
     *                if we cannot parse the user role XML files.
     */
    private void buildDB(boolean preview, boolean forceCreate, boolean timed, int listing)
	throws IOException, FileNotFoundException, SAXException {
	// start is reset before each timed phase, so each printed time covers only that phase.
	long start = 0, stop;
	String msg;

	// ========================================================================
	// Parse the XML files
	// ========================================================================

	if (timed) {
	    start = System.currentTimeMillis();
	}

	if (console) {
	    System.out.println(gets("Parsing the user role XML files."));
	}

	load();

	if (timed) {
	    stop = System.currentTimeMillis();
	    printTime(gets("Load time: "), stop - start);
	}

	// ========================================================================
	// Validate the user role model and (optionally) create the user role
	// database
	// ========================================================================

	if (timed) {
	    start = System.currentTimeMillis();
	}

	if (console) {
	    if (preview) {
		System.out.println(gets("Validating the user role model."));
	    } else {
		System.out.println(gets("Validating the user role model and creating the database."));
	    }
	}

	validatePackages();
	// Wildcards are resolved only after every package has loaded, so a pattern can match roles
	// defined in any package.
	applyRoleFilters();

	// A missing AdminRole is only a warning: it adds to the problem count, and building continues.
	if (!adminRoleFound) {
	    log(2, gets("No special AdminRole role defined.\n"
			    + "    This role is required for access to the SIP administration pages.\n"
			    + "    See the SIP Integration and Deployment Guide for more information."));
	}

	// We do a preview or a forced creation

	if (preview || forceCreate) {
	    createDB(preview, timed);
	}

	// We're about to begin an unforced creation, so try a preview first

	else {
	    createDB(true, timed);
	    // The preview pass runs first and writes nothing; the real write happens only if
	    // problemsDetected is still zero after it, so any problem counted by this point, including
	    // during loading and validation, blocks the update unless -c was given.
	    if (this.problemsDetected == 0) {
		createDB(false, timed);
	    }
	}

	// Create any view directories
	if (databaseCreated) {
	    // View directories are created only after a real, successful database swap, never in
	    // preview.
	    createViewDirectories();
	}

	if (timed) {
	    stop = System.currentTimeMillis();

	    if (preview) {
		msg = gets("Validation time: ");
	    } else {
		msg = gets("Database creation time: ");
	    }

	    printTime(msg, stop - start);
	}

	// Print a complete listing of the users and roles

	if (listing != LISTING_NONE) {
	    // With a brief listing only names are printed; a full listing adds roles, properties and
	    // MgmtData.
	    boolean full = (listing == LISTING_FULL);

	    printUsers(full);
	    printRoles(full);

	    if (listing == LISTING_FULL) {
		printMgmtData(full);
	    }
	}

	printResults(preview);
    }

    /**
     * Load (parse) the user role XML files. Each time that we encounter a
     * UserRolePackageRef tag in the index file or one of its children, place the
     * referenced packages on the packages list.
     * 
     * @exception IOException
     *                if we cannot read the user role XML files.
     * @exception SAXException
     *                if we cannot parse the user role XML files.
     */
    private void load()
	throws IOException, SAXException {
	String fileName;

	try {

	// One reader, with this object as its content handler, is reused for index.xml and every
	// package file. All the parsed state therefore builds up in this instance.
	XMLReader reader = SAXParserFactoryPool.getSAXParser(this, errorHandler, validation);
	    
	    // Parse the index file to initialize the packages list
	    parseFile(reader, "index.xml");

	    // Use the packages list to continue parsing XML files; a package may add more packages to
	    // the list, which are parsed in turn.
	    for (int i = 0; i < packages.size(); i++) {
		// currentPackage must be set before parseFile, because startElement reads it to report the
		// package name and to store package attributes.
		currentPackage = (UserRolePackage) packages.get(i);
		fileName = currentPackage.getFileName();
		parseFile(reader, fileName);
	    }
	} catch (IOException e) {
	    log(1, gets("Unable to load the user role model."));
	    throw (e);
	} catch (SAXException e) {
	    log(1, gets("Unable to load the user role model."));
	    throw (e);
	} catch (ParserConfigurationException e) {
	    log(1, "Parser configuration exception: " + e);
	    throw new SAXException(e);
	}
    }

    /**
     * Checks the configuration of the user role packages.
     */
    private void validatePackages() {
	String fileName, mgmtDataName;
	String msg, args[];

	for (Iterator iterator = packages.iterator(); iterator.hasNext();) {
	    currentPackage = (UserRolePackage) iterator.next();
	    fileName = currentPackage.getFileName();

	    mgmtDataName = currentPackage.getDefaultMgmtData();

	    // Make sure the default mgmtData exists
	    if (mgmtDataName != null && getMgmtData(mgmtDataName) == null) {
		msg = gets("Found unknown default management data \"{0}\" for package \"{1}\"");
		args = new String[] { mgmtDataName, fileName };
		log(1, new MessageFormat(msg).format(args));
	    }
	}

	log(5, "Done validating packages");
    }

    /**
     * Apply the wildcard role filters that the user has specified. For example,
     * suppose we have a user with roles Role1, Role2, Role3 and the user has
     * specified the wildcard role filter "Role[2-3]". It will match to Role2 and
     * Role3, which replace the wildcard RoleRef.
     */
    private void applyRoleFilters() {
	List newRoleList;
	Role oldRole;
	RoleRef newRole;
	User user;
	boolean found;
	List roleList;
	RoleRef ref;

	for (Iterator userIterator = users.values().iterator(); userIterator.hasNext();) {
	    user = (User) userIterator.next();
	    roleList = user.getRoles();
	    newRoleList = null;

	    for (Iterator roleIterator = roleList.iterator(); roleIterator.hasNext();) {
		ref = (RoleRef) roleIterator.next();
		found = false;

		// If we encounter a named role that has wildcards in it,
		// we must see if it matches a role
		if (PatternMatcher.hasPattern(ref.getName())) {

		    log(5, "Trying to match: " + ref.getName());

		    // Role names are sorted first, so the matched RoleRefs are appended in name order and
		    // the result does not depend on HashMap ordering.
		    for (Iterator iterator = new TreeSet(roles.keySet()).iterator(); iterator.hasNext();) {
			oldRole = (Role) roles.get(iterator.next());

			if (PatternMatcher.match(ref.getName(), oldRole.getName())) {
			    found = true;

			    if (newRoleList == null) {
				newRoleList = new ArrayList();
			    }

			    // If both RoleRefs have titles, we combine
			    // the titles; otherwise we use only the title that
			    // exists
			    String title = ref.getTitle();
			    // Example: a wildcard RoleRef titled "Ops" that matches a role titled "Admin"
			    // gives the title "Ops Admin"; a wildcard RoleRef with no title takes the role's
			    // title alone.
			    if (title == null) {
				title = oldRole.getTitle();
			    } else if (oldRole.getTitle() != null) {
				title = title + " " + oldRole.getTitle();
			    }

			    newRole = new RoleRef(this, oldRole.getName(), title);

			    // If there is an EditPermission defined for the
			    // wildcard RoleRef, use its edit permission for
			    // this newly matched RoleRef

			    EditPermission editPerm = ref.getEditPermission();
			    if (editPerm != null) {
				newRole.setEditLevel(editPerm.getLevel());
			    }

			    newRoleList.add(newRole);
			}
		    }
		}

		// If there was a match, remove the RoleRef
		if (found) {

		    // A wildcard RoleRef is removed only when it matched at least one role; a pattern that
		    // matches nothing stays in the user's list unchanged. Removal goes through the
		    // iterator so the list can shrink while it is being walked.
		    roleIterator.remove();
		    found = false;
		}
	    }

	    // If we found new roles for the user, they were placed in a new list;
	    // we add them after we are finished iterating
	    if (newRoleList != null) {

		// Matched RoleRefs are added only after the walk over roleList is finished, because adding
		// to that list during the walk would break its iterator.
		for (Iterator iterator = newRoleList.iterator(); iterator.hasNext();) {
		    ref = (RoleRef) iterator.next();
		    user.addRole(ref);
		}

		newRoleList = null;
	    }
	}

	log(5, "Done applying role filters");
    }

    /**
     * Creates the user role database (<B>.db</B> directory). The subdirectories
     * and XML files that constitute the database are generated from the
     * information that has been loaded from the user role XML files.
     * <P>
     * Writes the database to the <B>.db.new</B> directory, assuming sufficient
     * write permissions. Then it moves any existing database directory to the
     * <B>.db.old</B> directory. Finally, it renames the <B>.db.new</B>
     * directory to <B>.db</B> and deletes the <B>.db.old</B> directory.
     * <P>
     * Overwrites any existing <B>.db</B> directory and any <B>.db</B>
     * subdirectories.
     * 
     * @param preview
     *            true if this is a preview to be done without actually modifying
     *            the user role database. If true, we do validation.
     * @param timed
     *            true if we should time the method steps.
     * @throws IOException
     *                if we cannot write to a database XML file.
     * @throws FileNotFoundException
     *                if we cannot write to a database XML file.
     */
    private void createDB(boolean preview, boolean timed)
	throws IOException, FileNotFoundException {
	// Directory containing the new database
	File newDbDir = null;
	// Directory containing the old database
	File oldDbDir;
	// Directory containing the current database
	File currentDbDir;

	// Create the database in the .db.new directory; delete this directory
	// if it already exists
	if (!preview) {
	    newDbDir = new File(roleDirectory, NEW_DB_DIR);

	    // deleteFiles fails silently, so whether .db.new is really gone is tested with exists() on
	    // the next line.
	    deleteFiles(newDbDir);
	    if (newDbDir.exists()) {

		throw new IOException("Could not delete the directory \""
			+ getCanonicalPath(newDbDir) + "\"");
	    }

	    // mkdirs() failure is detected through exists(), and is reported as a missing write
	    // permission on the roles directory.
	    newDbDir.mkdirs();
	    if (!newDbDir.exists()) {
		File roleDir;
		String msg, args[];

		roleDir = new File(roleDirectory);
		msg = gets("Write permission for the roles directory required: {0}");
		args = new String[] { getCanonicalPath(roleDir) };

		log(2, new MessageFormat(msg).format(args));

		throw new IOException("Could not create the directory \""
			+ getCanonicalPath(newDbDir) + "\"");
	    }
	}

	// Generate the database XML files
	createUserFiles(preview, timed);
	createRoleFiles(preview, timed);
	createDefaultFiles(preview, timed);

	// Replace the current db directory with the new directory
	if (!preview) {
	    oldDbDir = new File(roleDirectory, OLD_DB_DIR);
	    currentDbDir = new File(roleDirectory, ".db");

	    deleteFiles(oldDbDir);
	    if (oldDbDir.exists()) {

		throw new IOException("Could not delete the directory \""
			+ getCanonicalPath(oldDbDir) + "\"");
	    }

	    // Moves the live .db aside to .db.old. If there is no .db yet, as on the first run,
	    // moveDirectory returns quietly and nothing is moved.
	    moveDirectory(currentDbDir, oldDbDir);

	    // If the new database cannot be moved into place, try to restore
	    // the old one
	    try {
		// If the new database cannot take the .db name, the old one is moved back. The original
		// IOException is rethrown even when the restore succeeds, and a failed restore is only
		// logged.
		moveDirectory(newDbDir, currentDbDir);
	    } catch (IOException e1) {
		try {
		    moveDirectory(oldDbDir, currentDbDir);
		} catch (IOException e2) {
		    String msg;
		    Object args[];

		    msg = gets("Cannot restore database: {0}");
		    args = new Object[] { e2 };
		    log(1, new MessageFormat(msg).format(args));
		}

		throw (e1);
	    }

	    // These checks run after the swap. If one subdirectory is missing, the old database is
	    // still in .db.old, its path is logged, and the exception leaves it undeleted.
	    checkDbDirectory("/default", oldDbDir);
	    checkDbDirectory("/users", oldDbDir);
	    checkDbDirectory("/roles", oldDbDir);

	    // Finally, delete the old database directory
	    long start = 0, stop;
	    if (timed) {
		start = System.currentTimeMillis();
	    }

	    // The old database is deleted only after the new .db has been moved into place and all
	    // three subdirectories were found.
	    deleteFiles(oldDbDir);

	    if (timed) {
		stop = System.currentTimeMillis();
		printTime(gets("Old database deletion time: "), stop - start);
	    }

	    // Set only on this full success path. buildDB creates view directories and printResults
	    // reports an update only when this is true.
	    this.databaseCreated = true;
	}
    }

    /**
     * Checks to see that a specific directory has been placed in the <B>.db</B>
     * directory. If not, it throws an exception.
     * 
     * @param subDir
     *            the name of the subdirectory to be to be found in the <B>.db</B>
     *            directory; must be preceded by a forward slash (/) character.
     * @param oldDbDir
     *            the File object associated with the old database directory
     * @throws IOException
     *                if the directory does not exist.
     */
    private void checkDbDirectory(String subDir, File oldDbDir)
	throws IOException {
	File checkDir;
	String checkFileName, msg, args[];

	checkFileName = ".db" + subDir;
	checkDir = new File(roleDirectory, checkFileName);
	if (!checkDir.exists()) {

	    msg = gets("Database directory saved as \"{0}\"");
	    args = new String[] { getCanonicalPath(oldDbDir) };
	    log(2, new MessageFormat(msg).format(args));

	    throw new IOException("Could not find the directory \""
		+ getCanonicalPath(checkDir) + "\"");
	}
    }

    /**
     * Creates the default files for the user role database (<B>.db</B>
     * directory). If no default user or default role has been defined, the
     * database's <B>default</B> subdirectory will not contain the
     * corresponding user.xml or role.xml file.
     * 
     * @param preview
     *            true if this is a preview to be done without actually modifying
     *            the user role database.
     * @param timed
     *            true if we should time the method steps.
     * @throws IOException
     *                if we cannot write to a database XML file.
     * @throws FileNotFoundException
     *                if we cannot write to a database XML file.
     */
    private void createDefaultFiles(boolean preview, boolean timed)
	throws FileNotFoundException, IOException {
	File dbDir = null;

	if (!preview) {
	    dbDir = new File(roleDirectory, NEW_DB_DIR + "/default");
	    dbDir.mkdirs();
	    if (!dbDir.exists()) {

		throw new IOException("Could not create the directory \""
			+ getCanonicalPath(dbDir) + "\"");
	    }
	}

	// If there is a default User, write a default db file
	if (defaultUser != null) {
	    String xml;

	    // getXML runs in preview too; only the file write depends on preview.
	    xml = defaultUser.getXML();

	    if (!preview) {
		// The leading slash in the child name still places the file inside dbDir, because File
		// joins the child to the parent.
		writeXMLFile(new File(dbDir, "/user.xml"), xml, timed);
	    }
	}

	// If there is a default Role, write a default db file
	if (defaultRole != null) {
	    String xml;

	    xml = defaultRole.getXML();

	    if (!preview) {
		writeXMLFile(new File(dbDir, "/role.xml"), xml, timed);
	    }
	}
    }

    /**
     * Creates the User's files for the user role database (<B>.db</B>
     * directory). Each user's name is URL-encoded via <B>OVURLEncoder</B>
     * before the user's XML file is created.
     * 
     * @param preview
     *            true if this is a preview to be done without actually modifying
     *            the user role database.
     * @param timed
     *            true if we should time the method steps.
     * @throws IOException
     *                if we cannot write to a database XML file.
     * @throws FileNotFoundException
     *                if we cannot write to a database XML file.
     */
    private void createUserFiles(boolean preview, boolean timed)
	throws FileNotFoundException, IOException {
	File dbDir = null, file;
	FileOutputStream fos = null;
	OutputStreamWriter osw = null;
	PrintWriter pw = null;

	File indexFile;
	String xml, idString, fileName;
	String msg;
	Object args[];
	User user;
	Map.Entry entry;

	// If we are not previewing the database creation, create the users
	// subdirectory -- unless it already exists
	if (!preview) {
	    dbDir = new File(roleDirectory, NEW_DB_DIR + "/users");
	    dbDir.mkdirs();
	    if (!dbDir.exists()) {

		throw new IOException("Could not create the directory \""
			+ getCanonicalPath(dbDir) + "\"");
	    }

	    // Open the index.xml file for writing; store the User names and
	    // display names in this file; the Portal uses this file to display
	    // a listing of users
	    indexFile = new File(dbDir, "index.xml");
	    fos = new FileOutputStream(indexFile);
	    osw = new OutputStreamWriter(fos, "UTF-8");
	    pw = new PrintWriter(osw);
	    pw.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
	    pw.println("<!-- This file is used for determining the set of available users -->");
	    pw.println("<UserIndex>");
	}

	// Write a file in the .db/users subdirectory for each user

	this.numUsers = 0;
	for (Iterator iterator = users.entrySet().iterator(); iterator.hasNext();) {
	    this.numUsers++;
	    entry = (Map.Entry) iterator.next();

	    user = (User) entry.getValue();
	    // These calls also run in preview, so the preview pass goes through the same per-user
	    // steps as the real write.
	    user.validateInitialRole();
	    xml = user.getXML();
	    // An encoded ID that is null or empty gets no file and no index entry in a real write.
	    // numUsers has already been incremented by then, so the reported total includes such
	    // users.
	    idString = OVURLEncoder.encodeID(user.getUserName());

	    if (!preview) {

		if (idString == null || idString.equals("")) {
		    continue;
		}

		// Write the user's file, overwriting any existing db file with
		// the same name

		fileName = idString + ".xml";
		file = new File(dbDir, fileName);

		writeXMLFile(file, xml, timed);

		// Name and display name are attribute-encoded, so quotes or markup in them cannot break
		// index.xml.
		pw.println("  <User name=\"" + XMLHelper.encodeAttribute(user.getUserName()) + "\"" + " title=\""
			+ XMLHelper.encodeAttribute(user.getDisplayName()) + "\"" + "/>");

		// Progress is printed every 100 users, at 100, 200 and so on, and only on the console.
		if (this.numUsers % 100 == 0 && console) {
		    msg = gets("{0} users created.");
		    args = new Object[] { new Integer(numUsers) };
		    System.out.println(new MessageFormat(msg).format(args));
		}

	    }
	}

	// Close the index.xml file

	if (!preview) {
	    pw.println("</UserIndex>");

	    pw.flush();
	    osw.flush();
	    fos.flush();
	    // Closing the PrintWriter also closes the OutputStreamWriter and FileOutputStream beneath
	    // it.
	    pw.close();
	}
    }

    /**
     * Creates the Role files for the user role database (<B>.db</B>
     * directory). Each Role's name is URL-encoded via <B>OVURLEncoder</B>
     * before the Role's XML file is created.
     * 
     * @param preview
     *            true if this is a preview to be done without actually modifying
     *            the user role database.
     * @param timed
     *            true if we should time the method steps.
     * @throws IOException
     *                if we cannot write to a database XML file.
     * @throws FileNotFoundException
     *                if we cannot write to a database XML file.
     */
    private void createRoleFiles(boolean preview, boolean timed)
	throws FileNotFoundException, IOException {
	File dbDir = null, file;

	String xml, idString, fileName;
	String msg;
	Object args[];
	Role role;
	Map.Entry entry;

	// If we are not previewing the database creation, create the roles
	// subdirectory -- unless it already exists
	if (!preview) {
	    dbDir = new File(roleDirectory, NEW_DB_DIR + "/roles");
	    dbDir.mkdirs();
	    if (!dbDir.exists()) {

		throw new IOException("Could not create the directory \""
			+ getCanonicalPath(dbDir) + "\"");
	    }
	}

	// Write a file in the .db/roles subdirectory for each role

	this.numRoles = 0;
	for (Iterator iterator = roles.entrySet().iterator(); iterator.hasNext();) {
	    this.numRoles++;
	    entry = (Map.Entry) iterator.next();

	    role = (Role) entry.getValue();
	    xml = role.getXML();
	    idString = OVURLEncoder.encodeID(role.getName());

	    if (!preview) {

		// A role whose encoded name is null or empty gets no file in a real write, but it is still
		// counted in numRoles.
		if (idString == null || idString.equals("")) {
		    continue;
		}

		// Write the role's file, overwriting any existing db file with
		// the same name

		fileName = idString + ".xml";
		file = new File(dbDir, fileName);

		writeXMLFile(file, xml, timed);

		// Progress is printed every 100 roles, on the console only.
		if (this.numRoles % 100 == 0 && console) {
		    msg = gets("{0} roles created.");
		    args = new Object[] { new Integer(numRoles) };
		    System.out.println(new MessageFormat(msg).format(args));
		}
	    }
	}
    }

    /**
     * Prints the user set to standard output, or to the log if not running
     * from the console.
     * 
     * For each user that exists, the method prints: <BR>
     * 1) The user name <BR>
     * 2) If <I>printRoles</I> is true, the roles assigned to that user.
     * <P>
     * 
     * @param printRoles
     *            true if we should include a list of roles assigned to each user;
     *            otherwise we give only the user name.
     */
    public void printUsers(boolean printRoles) {
	String user, msg;
	User u;
	Object args[];

	msg = gets("All Users:");
	if (console) {
	    System.out.println(msg);
	} else {
	    log(5, msg);
	}

	// If there were no users, say so; otherwise print the names of the
	// users
	if (users.isEmpty()) {
	    msg = gets("\tNo users found.");

	    if (console) {
		System.out.println(msg);
	    } else {
		log(5, msg);
	    }
	} else {

	    // Keys are copied into a TreeSet so the listing is sorted by name.
	    for (Iterator iterator = new TreeSet(users.keySet()).iterator(); iterator.hasNext();) {
		user = (String) iterator.next();

		msg = gets("\tUser: {0}");
		args = new Object[] { user };
		msg = new MessageFormat(msg).format(args);

		if (console) {
		    System.out.println(msg);
		} else {
		    log(5, msg);
		}

		// Print the roles assigned to this user
		if (printRoles) {
		    u = (User) users.get(user);
		    if (u != null) {
			u.printRoles(console);
		    }
		}
	    }
	}
    }

    /**
     * Prints the role set to standard output, or to the log if not running
     * from the console.
     * 
     * For each role that exists, the method prints: <BR>
     * 1) The role name <BR>
     * 2) If <I>printProperties</I> is true, the properties associated with that
     * role.
     * <P>
     * 
     * @param printProperties
     *            true if we should include a list of properties associated with
     *            each role; otherwise we give only the role name.
     */
    public void printRoles(boolean printProperties) {
	String role, msg;
	Role rle;
	Object args[];

	msg = gets("All Roles:");
	if (console) {
	    System.out.println(msg);
	} else {
	    log(5, msg);
	}

	// If there were no roles, say so; otherwise print the names of the
	// roles
	if (roles.isEmpty()) {
	    msg = gets("\tNo roles found.");

	    if (console) {
		System.out.println(msg);
	    } else {
		log(5, msg);
	    }
	} else {

	    for (Iterator iterator = new TreeSet(roles.keySet()).iterator(); iterator.hasNext();) {
		role = (String) iterator.next();

		msg = gets("\tRole: {0}");
		args = new Object[] { role };
		msg = new MessageFormat(msg).format(args);

		if (console) {
		    System.out.println(msg);
		} else {
		    log(5, msg);
		}

		// Print the properties defined for this role
		if (printProperties) {
		    rle = (Role) roles.get(role);
		    if (rle != null) {
			rle.printProperties(console);
		    }
		}
	    }
	}
    }

    /**
     * Prints the MgmtData set to standard output, or to the log if not running
     * from the console.
     * 
     * For each MgmtData element, the method prints: <BR>
     * 1) The MgmtData element's name <BR>
     * 2) If <I>printOrgNames</I> is true, the Organization names associated with
     * that MgmtData.
     * <P>
     * 
     * @param printOrgNames
     *            true if we should include a list of Organization names
     *            associated with each MgmtData element; otherwise we give only
     *            the MgmtData's name.
     */
    public void printMgmtData(boolean printOrgNames) {
	String mgmtDataName;
	String msg;
	MgmtData mgmtData;
	Object args[];

	msg = gets("All MgmtData Elements:");
	if (console) {
	    System.out.println(msg);
	} else {
	    log(5, msg);
	}

	// If there is no MgmtData, say so; otherwise print the names of the
	// MgmtData elements
	if (this.mgmtDataTable.isEmpty()) {
	    msg = gets("\tNo MgmtData elements found.");

	    if (console) {
		System.out.println(msg);
	    } else {
		log(5, msg);
	    }
	} else {

	    for (Iterator iterator = new TreeSet(this.mgmtDataTable.keySet()).iterator(); iterator.hasNext();) {
		mgmtDataName = (String) iterator.next();

		msg = gets("\tMgmtData: {0}");
		args = new Object[] { mgmtDataName };
		msg = new MessageFormat(msg).format(args);

		if (console) {
		    System.out.println(msg);
		} else {
		    log(5, msg);
		}

		// Print the Organization names defined for this MgmtData
		if (printOrgNames) {
		    mgmtData = (MgmtData) this.mgmtDataTable.get(mgmtDataName);
		    if (mgmtData != null) {
			mgmtData.printOrgNames(console);
		    }
		}
	    }
	}
    }

    /**
     * Returns the "default Role". The "default Role" is the first Role defined
     * with the "defaultRole" attribute set to true.
     * 
     * @return the default role.
     */
    Role lookupDefaultRole() {
	return defaultRole;
    }

    /**
     * Returns the Role associated with a specific Role name.
     * 
     * @param roleName
     *            the Role name.
     * @return the Role associated with the Role name, or <B>null</B> if no Role
     *         with that name exists.
     */
    Role lookupRole(String roleName) {
	return (Role) roles.get(roleName);
    }

    /**
     * Returns the MgmtData element associated with a specific MgmtData name.
     * 
     * @param mgmtDataName
     *            the MgmtData name.
     * @return the MgmtData element associated with the MgmtData name, or
     *         <B>null</B> if no MgmtData element with that name exists.
     */
    MgmtData getMgmtData(String mgmtDataName) {
	return (MgmtData) mgmtDataTable.get(mgmtDataName);
    }

    // ==========================================================================
    // The following methods implement the ContentHandler interface. The
    // ContentHandler interface is the way that the XML parser communicates
    // to us as it parses the user role XML documents.
    // ==========================================================================

    /**
     * Receive notification of the beginning of an element. When this
     * implementation is called, it takes the following actions, on a
     * tag-by-tag basis:
     * 
     * <UL>
     * <LI>When it encounters a UserRolePackageRef tag, it places a new
     * UserRolePackage onto the packages list; these packages are parsed after
     * the index file.</LI>
     * <LI>When it encounters a UserRolePackage tag, it saves the package's
     * title and default management data.</LI>
     * <LI>When it encounters a User tag, it adds a User object to a hash map
     * keyed by the User's name. The User object is saved in
     * <B>currentUser</B> so that RoleRef objects can be later added to it.</LI>
     * <LI>If it encounters a RoleRef tag, which has attributes of "href" and
     * "title", it adds this role to the role list of the User associated with
     * <B>currentUser</B>.</LI>
     * <LI>If it encounters a Role tag, which has attributes "name", "title", and
     * "defaultRole", it adds a Role object to an internal hash map. Each Role is
     * keyed by the Role name. If the "defaultRole" attribute is true, we save the
     * role in the <B>defaultRole</B> field.</LI>
     * <LI>If it encounters a MgmtData tag, it adds a new MgmtData object to a
     * hash map keyed by the name of the management data.</LI>
     * </UL>
     * 
     * @param namespace
     *            the namespace URI or the empty string if none is available.
     * @param localName
     *            the name of the element without prefix.
     * @param qualifiedName
     *            the qualified name of the element.
     * @param attributes
     *            the attributes attached to the element, if any.
     * @exception SAXException
     *                if processing of an XML element causes a fatal error.
     */
    public void startElement(String namespace, String localName, String qualifiedName, Attributes attributes)
	throws SAXException {
	String fileName, userName, title, roleName, mgmtDataName, orgName, msg, args[], propName, propValue;
	boolean defaultRoleFlag;
	File dir;

	log(5, "Processing XML element " + localName);

	// Dispatch is on localName, so the reader must supply local names. Under SAX, localName can be
	// empty when namespace processing is off.
	if (localName.equals("RoleRef")) {

	    // A RoleRef outside a User, or inside a duplicate User, is ignored.
	    if (currentUser != null) {

		roleName = attributes.getValue("href");
		title = attributes.getValue("title");

		currentRoleRef = new RoleRef(this, roleName, title);

		currentUser.addRole(currentRoleRef);
	    }
	}

	// Handle the User element, which occurs once for each user

	else if (localName.equals("User")) {

	    // Add the user to the user table and set the default user
	    userName = attributes.getValue("name");

	    title = attributes.getValue("displayName");
	    String initialRoleName = attributes.getValue("initialRole");
	    String defaultAttrib = attributes.getValue("defaultUser");

	    // Duplicate user
	    if (users.containsKey(userName)) {

		msg = gets("Found duplicate user \"{0}\" in package \"{1}\"");
		args = new String[] { userName, currentPackage.getFileName() };
		log(1, new MessageFormat(msg).format(args));

		// On a duplicate, the first User is kept. Clearing currentUser makes RoleRefs inside the
		// duplicate fall through the null check in the RoleRef branch, so they are dropped.
		currentUser = null;
	    }

	    // Unique user
	    else {

		// The defaultUser attribute is parsed into defaultRoleFlag. That flag marks this User as
		// the default user.
		defaultRoleFlag = XMLHelper.getBooleanValue(defaultAttrib);

		currentUser = new User(this, userName, title, initialRoleName, defaultRoleFlag);

		users.put(userName, currentUser);

		// If this is the default user, save a reference to it.
		// The default user file is written when the database is
		// created.

		if (defaultRoleFlag) {
		    // The first default user in parse order wins: index.xml first, then the packages in
		    // the order they were referenced. Later flags are only warned about.
		    if (defaultUser == null) {
			defaultUser = currentUser;
			log(3, "Default user: " + userName);
		    } else {
			msg = gets("Ignoring default user flag for user \"{0}\" in package \"{1}\"");
			args = new String[] { userName, currentPackage.getFileName() };
			log(2, new MessageFormat(msg).format(args));
		    }
		}
	    }
	}

	// Handle the Role element

	else if (localName.equals("Role")) {

	    // Add this role to the map of Roles, duplicates not allowed

	    // Get name and title from attributes
	    roleName = attributes.getValue("name");
	    title = attributes.getValue("title");

	    defaultRoleFlag = XMLHelper.getBooleanValue(attributes.getValue("defaultRole"));

	    // Duplicate role
	    if (roles.containsKey(roleName)) {

		msg = gets("Found duplicate role \"{0}\" in package \"{1}\"");
		args = new String[] { roleName, currentPackage.getFileName() };
		log(1, new MessageFormat(msg).format(args));

		currentRole = null;
	    }

	    // Unique role
	    else {

		currentRole = new Role(this, roleName, title, defaultRoleFlag);
		roles.put(roleName, currentRole);

		// If this is the default role, save a reference to it
		if (defaultRoleFlag) {

		    // The first default role in parse order wins, and later ones are only warned about, in
		    // the same way as for default users.
		    if (defaultRole == null) {
			defaultRole = currentRole;
			log(3, "Default role: " + roleName);
		    } else {
			msg = gets("Ignoring default role flag for role \"{0}\" in package \"{1}\"");
			args = new String[] { roleName, currentPackage.getFileName() };
			log(2, new MessageFormat(msg).format(args));
		    }
		}
	    }
	}

	// Handle the AdminRole element

	else if (localName.equals("AdminRole")) {

	    if (currentRole != null) {

		// Mark the Role as the Administrator role; it implicitly
		// has full edit permission and is assigned the AllData
		// management data
		currentRole.setAdminRole(true);

		// View files don't apply
		if ((currentRole.getViewFileName(Role.VIEW_FILE_ORIGINAL) != null)
			|| (currentRole.getViewFileName(Role.VIEW_FILE_COPY) != null)) {

		    log(3, "Ignoring Portal view file(s) defined for Admin role \""
			    + currentRole.getName() + "\"");

		    currentRole.setViewFileName(null, null);
		}

		// Edit permission
		EditPermission editPerm = currentRole.getEditPermission();
		// Only an existing EditPermission below level 3 is reported. The level is forced to 3 in
		// either case.
		if (editPerm != null && !editPerm.hasPermission(3)) {

		    log(3, "Ignoring Edit Permission defined for Admin role \"" + currentRole.getName()
			    + "\"");
		}
		currentRole.setEditLevel(3);

		// Management data
		String mgmtDataRef = currentRole.getMgmtDataName();
		if (mgmtDataRef != null) {
		    log(3, "Ignoring management data defined for Admin role \"" + currentRole.getName() + "\"");
		}
		// AdminRole overrides whatever the enclosing Role set before it: view files are cleared,
		// the edit level is forced to 3, and management data becomes "AllData". Elements that come
		// after it inside the Role are filtered by the isAdminRole() checks below.
		currentRole.setMgmtDataName("AllData");

		adminRoleFound = true;
	    }
	}

	// Handle the PortalViewRef element, which occurs within each Role
	// element when the role has a view map associated with it

	else if (localName.equals("PortalViewRef")) {

	    if (currentRole != null) {

		// Administrator role
		if (currentRole.isAdminRole()) {

		    log(3, "Ignoring Portal view file defined for Admin role \"" + currentRole.getName()
			    + "\"");
		}

		// Non-Administrator role
		else {

		    fileName = attributes.getValue("href");
		    String copyFileName = attributes.getValue("copy");
		    currentRole.setViewFileName(fileName, copyFileName);

		    // viewDirectory must be set before parsing begins; main calls setViewDirectory before
		    // buildDB.
		    if (!new File(viewDirectory, fileName).exists()) {
			dir = new File(viewDirectory);
			msg = gets("Portal view file \"{0}\" for role \"{1}\" not found in the directory \"{2}\"");
			args = new String[] { fileName, currentRole.getName(), getCanonicalPath(dir) };
			log(1, new MessageFormat(msg).format(args));
		    }
		}
	    }
	}

	// Handle the EditPermission element, which occurs when the user has
	// specified that the Role has edit permission

	else if (localName.equals("EditPermission")) {

	    int level = EditPermission.getLevel(attributes.getValue("level"));

	    // If the EditPermission is for the current Role...
	    if (currentRole != null) {

		// Administrator role
		if (currentRole.isAdminRole() && level != 3) {

		    log(3, "Ignoring EditPermission defined for Admin role \"" + currentRole.getName()
			    + "\"");
		}

		// Other role
		else {

		    currentRole.setEditLevel(level);
		}
	    }

	    // If the EditPermission is for the current RoleRef...
	    else if (currentRoleRef != null) {

		roleName = currentRoleRef.getName();
		// The referenced Role may not have been defined yet
		Role roleRefRole = (Role) roles.get(roleName);

		// Administrator role
		if (roleRefRole != null && roleRefRole.isAdminRole() && level != 3) {

		    log(3, "Ignoring EditPermission defined for Admin RoleRef \"" + roleName + "\"");
		}

		// Other role
		else {

		    currentRoleRef.setEditLevel(level);
		}
	    }
	}

	// Handle the MgmtData element, which occurs once for each management
	// data type

	else if (localName.equals("MgmtData")) {

	    mgmtDataName = attributes.getValue("name");
	    orgName = attributes.getValue("orgName");

	    // Handle the case of a MgmtData tag that is not of the named
	    // type
	    if (mgmtDataName == null) {

		// Unnamed MgmtData is not allowed outside the scope of a Role
		if (currentRole == null) {

		    msg = gets("Ignoring unnamed management data element in package \"{0}\"");
		    args = new String[] { currentPackage.getFileName() };
		    log(2, new MessageFormat(msg).format(args));

		    return;
		}

		// Administrator role cannot override AllData
		if (currentRole.isAdminRole()) {

		    log(3, "Ignoring management data defined for Admin role \"" + currentRole.getName()
			    + "\"");

		    return;
		}

		// An unnamed MgmtData inside a Role is keyed by the role name plus "$$". For role "Ops"
		// the key is "Ops$$", so a second unnamed MgmtData in the same role counts as a duplicate.
		mgmtDataName = currentRole.getName() + "$$";
	    }

	    // On a duplicate, the first definition is kept. currentMgmtData is not set, so
	    // OrganizationRef and OrganizationFilter elements inside the duplicate are ignored, and
	    // the Role is not pointed at it.
	    if (mgmtDataTable.containsKey(mgmtDataName)) {

		msg = gets("Found duplicate management data \"{0}\" in package \"{1}\"");
		args = new String[] { mgmtDataName, currentPackage.getFileName() };
		log(1, new MessageFormat(msg).format(args));
	    } else {

		currentMgmtData = new MgmtData(mgmtDataName, orgName);
		mgmtDataTable.put(mgmtDataName, currentMgmtData);

		// Associate the new MgmtData with the current Role

		if (currentRole != null) {
		    currentRole.setMgmtDataName(mgmtDataName);
		}
	    }
	}

	// Handle the MgmtDataRef element

	else if (localName.equals("MgmtDataRef")) {

	    // Ignored if there is no current Role to associate it with
	    if (currentRole != null) {

		mgmtDataName = attributes.getValue("href");

		if (currentRole.isAdminRole() && !mgmtDataName.equals("AllData")) {

		    log(3, "Ignoring MgmtDataRef defined for Admin role \"" + currentRole.getName() + "\"");

		} else {

		    currentRole.setMgmtDataName(mgmtDataName);
		}
	    }
	}

	// Handle the DefaultMgmtData element

	else if (localName.equals("DefaultMgmtData")) {

	    // Ignored if there is no current Role to associate it with
	    if (currentRole != null) {

		if (currentRole.isAdminRole()) {

		    log(3, "Ignoring default management data defined for Admin role \""
			    + currentRole.getName() + "\"");

		} else {

		    // Uses the package default that was in effect when this element was parsed, so the
		    // UserRolePackage element's defaultMgmtData must already have been seen. A null
		    // default is still assigned, and is then reported.
		    mgmtDataName = currentPackage.getDefaultMgmtData();
		    currentRole.setMgmtDataName(mgmtDataName);
		    if (mgmtDataName == null) {

			msg = gets("Default management data for role \"{0}\" must be specified by package \"{1}\"");
			args = new String[] { currentRole.getName(), currentPackage.getFileName() };
			log(1, new MessageFormat(msg).format(args));
		    }
		}
	    }
	}

	// Handle the OrganizationRef element.

	else if (localName.equals("OrganizationRef")) {

	    // Ignored if there is no current MgmtData to associate it with
	    if (currentMgmtData != null) {

		orgName = attributes.getValue("href");
		currentMgmtData.addOrgName(orgName);
	    }
	}

	// Handle the OrganizationFilter element

	else if (localName.equals("OrganizationFilter")) {

	    // Ignored if there is no current MgmtData to associate it with
	    if (currentMgmtData != null) {
		currentMgmtData.startOrganizationFilter();
	    }
	}

	// Handle the Property element

	else if (localName.equals("Property")) {

	    // Ignored if there is no current Role to associate it with
	    if (currentRole != null) {

		propName = attributes.getValue("name");
		propValue = attributes.getValue("value");

		currentRole.setProperty(propName, propValue);
	    }
	}

	// Handle the Properties element

	else if (localName.equals("Properties")) {
	    // Nothing to do for this tag
	}

	// Handle the UserRolePackage tag. The package was listed as a
	// UserRolePackageRef element in the index file; save its title and
	// default management data.

	else if (localName.equals("UserRolePackage")) {
	    String defaultMgmtData;

	    // currentPackage is set by load() before each package file is parsed. It is null while
	    // index.xml is parsed, so a UserRolePackage element there fails this assertion.
	    Logging.assertCondition(currentPackage != null);

	    title = attributes.getValue("title");
	    defaultMgmtData = attributes.getValue("defaultMgmtData");

	    currentPackage.setTitle(title);
	    currentPackage.setDefaultMgmtData(defaultMgmtData);
	}

	// Handle the UserRolePackageRef element. We create a UserRolePackage
	// and add it to a list of packages, in the order of appearance. It is
	// possible that one User Role Package will rely on elements defined
	// in another User Role Package, so we preserve the order

	else if (localName.equals("UserRolePackageRef")) {

	    fileName = attributes.getValue("href");
	    UserRolePackage pkg = new UserRolePackage(fileName);

	    // Packages are kept in order of appearance, because load() parses them in list order and a
	    // later package may rely on elements from an earlier one.
	    packages.add(pkg);
	}

	// Ignore the UserRoleModel tag

	else if (localName.equals("UserRoleModel")) {
	}

	// Otherwise log an error, but don't throw an exception

	else {
	    msg = gets("Unknown user role XML element: {0}");
	    args = new String[] { localName };
	    log(1, new MessageFormat(msg).format(args));
	}
    }

    /**
     * Receive notification of the end of an element. When this implementation
     * is called, it discards state that it no longer needs. At the moment, this
     * includes nulling <B>currentRoleRef</B>, <B>currentUser</B>,
     * <B>currentRole</B>, <B>currentMgmtData</B>, and <B>currentPackage</B>.
     * 
     * @param namespace
     *            the namespace URI or the empty string if none is available.
     * @param localName
     *            the name of the element without prefix.
     * @param qualifiedName
     *            the qualified name of the element.
     * @exception SAXException
     *                if processing of an XML element causes a fatal error.
     */
    public void endElement(String namespace, String localName, String qualifiedName)
	throws SAXException {

	if (localName.equals("RoleRef")) {
	    // Clearing the current object at its end tag keeps child elements that appear outside it
	    // from attaching to the previous one.
	    currentRoleRef = null;
	} else if (localName.equals("User")) {
	    currentUser = null;
	} else if (localName.equals("Role")) {
	    currentRole = null;
	} else if (localName.equals("MgmtData")) {
	    currentMgmtData = null;
	} else if (localName.equals("UserRolePackage")) {
	    // endElement clears currentPackage at the end of a UserRolePackage element. load() sets it
	    // again before parsing the next file.
	    currentPackage = null;
	}
    }

    // ==========================================================================
    // The following methods satisfy the contract of the ContentHandler
    // interface, but they do nothing. The user role XML model does not
    // use any of these XML facilities.
    // ==========================================================================

    /**
     * Receive notification of the beginning of an XML document. This
     * implementation does no special processing.
     * 
     * @exception SAXException
     *                if processing of an XML document causes a fatal error.
     */
    public void startDocument()
	throws SAXException {
	// Nothing to do
    }

    /**
     * Receive notification of the end of an XML document. This implementation
     * does no special processing.
     * 
     * @exception SAXException
     *                if processing of an XML document causes a fatal error.
     */
    public void endDocument()
	throws SAXException {
	// Nothing to do
    }

    /**
     * Receive notification of the beginning of the scope of a prefix-namespace
     * mapping.
     * 
     * @param prefix
     *            the namespace prefix being declared.
     * @param namespaceURI
     *            the namespace URI the prefix is mapped to.
     * @exception SAXException
     *                if processing of an XML element causes a fatal error.
     */
    public void startPrefixMapping(String prefix, String namespaceURI)
	throws SAXException {
	// Nothing to do
    }

    /**
     * Receive notification of the end of the scope of a prefix-namespace mapping.
     * 
     * @param prefix
     *            the namespace prefix being declared.
     * @exception SAXException
     *                if processing of an XML element causes a fatal error.
     */
    public void endPrefixMapping(String prefix)
	throws SAXException {
	// Nothing to do
    }

    /**
     * Receive notification of character data inside an element.
     * 
     * @param c
     *            the characters from the XML document.
     * @param start
     *            the starting position in the array.
     * @param len
     *            the number of characters to use from the array.
     * @exception SAXException
     *                if processing of an XML element causes a fatal error.
     */
    public void characters(char[] c, int start, int len)
	throws SAXException {
	// Nothing to do
    }

    /**
     * Receive notification of ignorable whitespace in element content.
     * 
     * @param c
     *            the characters, which will always be whitespace, from the XML
     *            document.
     * @param start
     *            the starting position in the array.
     * @param len
     *            the number of characters to use from the array.
     * @exception SAXException
     *                if processing of an XML element causes a fatal error.
     */
    public void ignorableWhitespace(char[] c, int start, int len)
	throws SAXException {
	// Nothing to do
    }

    /**
     * Receive notification of a processing instruction.
     * 
     * @param target
     *            the target of the processing instruction.
     * @param data
     *            the data, including parameters if any, of the processing
     *            instruction.
     * @exception SAXException
     *                if processing of an XML element causes a fatal error.
     */
    public void processingInstruction(String target, String data)
	throws SAXException {
	// Nothing to do
    }

    /**
     * Receive notification of a skipped entity.
     * 
     * @param name
     *            the name of the skipped entity.
     * @exception SAXException
     *                if processing of an XML element causes a fatal error.
     */
    public void skippedEntity(String name)
	throws SAXException {
	// Nothing to do
    }

    /**
     * Receive the document locator; it is not used.
     * 
     * @param locator
     *            an instance of the Locator interface that the document parser
     *            uses to inform us about document events.
     */
    public void setDocumentLocator(Locator locator) {
	// Nothing to do
    }

    /**
     * Create a data file for the user role database (<B>.db</B> directory).
     * 
     * <P>
     * In addition to the text of the XML file, a comment is added at the start of
     * the XML file indicating the file has been machine-generated.
     * 
     * @param file
     *            the File object of the XML file to create.
     * @param xml
     *            the XML to be written to the file.
     * @param timed
     *            true if we should time the operation.
     * @throws FileNotFoundException
     *                if we cannot write to a database XML file.
     */
    private static void writeXMLFile(File file, String xml, boolean timed)
	throws FileNotFoundException {
	FileOutputStream fos;
	OutputStreamWriter osw;
	BufferedWriter bw;
	PrintWriter pw;
	long start = 0, stop;
	String msg;
	Object args[];

	// Write timings are taken and logged only at trace level 5.
	if (timed && Logging.getTraceLevel() == 5) {
	    start = System.currentTimeMillis();
	}

	try {
	    fos = new FileOutputStream(file);
	} catch (FileNotFoundException e) {
	    msg = gets("Could not write file: {0}");
	    args = new Object[] { e };
	    log(1, new MessageFormat(msg).format(args));
	    log(2, gets("Check directory write permissions."));

	    // The failure is logged with a hint about permissions, then rethrown so that createDB
	    // aborts.
	    throw e;
	}

	try {
	    osw = new OutputStreamWriter(fos, "UTF-8");
	    bw = new BufferedWriter(osw);
	    pw = new PrintWriter(bw);
	    pw.println("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
	    pw.println("");
	    // Every database file starts with a machine-generated warning header ahead of the model's
	    // XML.
	    pw.println("<!-- DO NOT MODIFY THIS FILE -->");
	    pw.println("<!-- It is machine-generated and will be overwritten by create_role_db -->");
	    pw.println("");
	    pw.println(xml);

	    pw.flush();
	    pw.close();

	    // Print a message if the trace level is set to debug
	    if (Logging.getTraceLevel() == 5) {
		if (timed) {
		    stop = System.currentTimeMillis();
		    log(5, "File written in " + (stop - start) + " ms: "
			    + getCanonicalPath(file));
		} else {
		    log(5, "File written: " + getCanonicalPath(file));
		}
	    }
	} catch (UnsupportedEncodingException e) {
	    log(1, gets("UTF-8 is not a supported encoding"));
	}
    }

    /**
     * Prints the results of the user role parsing and database creation.
     * 
     * @param preview
     *            true if no user role database was created.
     */
    private void printResults(boolean preview) {
	String msg;
	Object args[];

	// Print the number of warnings and errors
	if (problemsDetected == 0) {
	    msg = gets("No problems detected.");
	    System.out.println(msg);
	} else if (problemsDetected == 1) {
	    msg = gets("One problem (warning or error) detected.");
	    System.out.println(msg);
	} else {
	    msg = gets("{0} problems (warnings or errors) detected.");
	    args = new Object[] { new Integer(problemsDetected) };
	    System.out.println(new MessageFormat(msg).format(args));
	}

	// Print a message on if we actually created the database
	if (this.databaseCreated) {
	    msg = gets("Updated the user role database.");
	    System.out.println(msg);
	    msg = gets("{0} users created.");
	    args = new Object[] { new Integer(this.numUsers) };
	    System.out.println(new MessageFormat(msg).format(args));
	    msg = gets("{0} roles created.");
	    args = new Object[] { new Integer(this.numRoles) };
	    System.out.println(new MessageFormat(msg).format(args));
	} else {
	    msg = gets("Did not update the user role database.");
	    System.out.println(msg);
	    // The advice to correct problems is printed only when a real update was attempted and did
	    // not happen.
	    if (!preview) {
		msg = gets("Correct the reported problems and try again.");
		System.out.println(msg);
	    }
	}
    }

    /**
     * Recursively delete the files and subdirectories of the specified directory.
     * 
     * @param dir
     *            the directory to delete.
     */
    private static void deleteFiles(File dir) {
	String files[];
	File file;
	int i;

	if (dir == null || !dir.exists()) {
	    return;
	}

	// Delete the contents of a file or the subdirectories and their
	// contents of a directory
	if (dir.isFile()) {
	    // Delete failures are ignored here. Callers test exists() afterwards to find out whether
	    // the delete worked.
	    dir.delete();
	} else if (dir.isDirectory()) {
	    files = dir.list();

	    // The directory listing may not be available
	    if (files == null) {
		// If the listing is unavailable, the directory is left in place, and the caller's exists()
		// check then reports it.
		return;
	    }

	    for (i = 0; i < files.length; i++) {
		file = new File(dir.getPath(), files[i]);
		deleteFiles(file);
	    }

	    // The directory itself can be deleted only after its contents are gone, so this comes
	    // after the recursive calls.
	    dir.delete();
	}
    }

    /**
     * Creates any directories necessary to hold view files for any roles that
     * have view files defined for them.
     */
    private void createViewDirectories() {
	Role role;
	String fileName;

	for (Iterator iterator = this.roles.values().iterator(); iterator.hasNext();) {
	    role = (Role) iterator.next();
	    fileName = role.getViewFileName(Role.VIEW_FILE_COPY);

	    if (fileName != null) {
		makeViewDirs(fileName);
	    }
	}

	log(5, "Done creating view directories");
    }

    /**
     * If the specified view file needs to be placed in a subdirectory under
     * viewDir, see if the subdirectory exists -- and create it if not.
     * 
     * @param fileName
     *            the name of the view file.
     */
    private static void makeViewDirs(String fileName) {
	File dir;
	int index;
	String dirName, msg1, msg2;
	Object args[];

	if (fileName == null) {
	    return;
	}

	// Find the last directory separator character
	index = fileName.lastIndexOf('/');
	if (index == -1) {
	    index = fileName.lastIndexOf('\\');
	}

	// If there is no directory separator character, there is no
	// subdirectory
	if (index == -1) {
	    return;
	}

	// Extract the directory name up to that separator
	dirName = fileName.substring(0, index);

	// If the directory name is empty, there is no subdirectory
	if (dirName != null && !dirName.equals("")) {

	    // Create the subdirectory and any missing parent directories
	    dir = new File(viewDirectory, dirName);
	    if (!dir.exists()) {
		// The result of mkdirs() is judged by exists(). A directory that is created is reported as
		// a note with an action to take, not as an error.
		dir.mkdirs();

		// The creation of the view directories is an informational
		// condition, so we treat it specially.

		if (dir.exists()) {
		    msg1 = gets("NOTE: Created the directory \"{0}\" for the view file \"{1}\"");
		    msg1 = new MessageFormat(msg1).format(new Object[] { getCanonicalPath(dir), fileName });
		    msg2 = gets("ACTION: Make sure the directory \"{0}\" is writable by the Web server.");
		    msg2 = new MessageFormat(msg2).format(new Object[] { getCanonicalPath(dir) });

		    if (console) {
			System.out.println(msg1);
			System.out.println(msg2);
		    }

		    log(3, msg1);
		    log(3, msg2);
		} else {
		    msg1 = gets("Could not create the directory \"{0}\" for the view file \"{1}\"");
		    args = new Object[] { getCanonicalPath(dir), fileName };

		    log(1, new MessageFormat(msg1).format(args));
		}
	    }
	}
    }

    /**
     * Sets the <I>viewDirectory</I> field, which identifies the directory in
     * which role-specific view files must reside. <I>viewDirectory</I> is the
     * <B>views</B> directory next to the roles directory.
     */
    protected static void setViewDirectory() {

	// Only the first call takes effect; after that the value is kept.
	if (viewDirectory == null) {
	    log(3, "Role directory is " + roleDirectory);
	    // roleDirectory must end with a separator for this to work. For example, "roles/" gives
	    // "roles/../views/". The -d option appends "/" for this reason.
	    viewDirectory = roleDirectory + "../views/";
	    log(3, "View directory is " + viewDirectory);
	}
    }

    /**
     * Moves a directory by renaming it. This method will repeatedly try to move
     * a directory. Depending on the type of Operating System under which this
     * code is running, a directory may not be moved successfully. For example,
     * a database directory cannot be moved if a process is using one or more of
     * the files in it.
     * <P>
     * When we move a directory, this method repeatedly tries to move directory A
     * to director B. After each failure, it logs a message and sleeps for a
     * specified interval. A maximum number of retries is performed; if all fail,
     * an IOException is thrown.
     * 
     * @param source
     *            a File object representing the directory that will be renamed.
     * @param target
     *            a File object representing the directory to which
     *            <I>source</I> will be moved.
     * @throws IOException
     *                if all retries to move source to target fail.
     */
    private void moveDirectory(File source, File target)
	throws IOException {
	boolean result = false;
	String msg;
	Object args[];

	// If the source directory doesn't exist, there is nothing to do
	if (!source.exists()) {
	    // A missing source is not an error. This covers both a first run with no .db and a restore
	    // when nothing was saved to .db.old.
	    return;
	}

	// ========================================================================
	// Repeat the move
	// ========================================================================

	for (int i = 0; !result && i < MOVE_DIR_RETRY; i++) {

	    // Log any exception thrown by the rename
	    try {
		// Each attempt counts as a success only if renameTo returns true, source is gone and target
		// exists. An exception from renameTo is logged, and the loop retries.
		result = source.renameTo(target);
	    } catch (Exception e) {
		msg = gets("Cannot rename directory: {0}");
		args = new Object[] { e };
		log(1, new MessageFormat(msg).format(args));
	    }

	    // Determine if source has successfully been moved to target
	    if (result && !source.exists() && target.exists()) {
		log(5, "Moved database directory \"" + getCanonicalPath(source)
			+ "\" to \"" + getCanonicalPath(target) + "\"");
		return;
	    } else {
		log(3, "Cannot move database directory \"" + getCanonicalPath(source)
			+ "\" to \"" + getCanonicalPath(target) + "\"");
	    }

	    // Sleep before trying again
	    try {
		// The sleep also follows the last failed attempt. At 25 tries of 200 ms each, a failing
		// move takes about 5 seconds before it throws.
		Thread.sleep(SLEEP_INTERVAL_MILLIS);
	    } catch (InterruptedException e) {
		// An interrupt is logged and the retries continue.
		log(2, "" + e);
	    }
	}

	// ========================================================================
	// The move failed
	// ========================================================================

	msg = gets("Make sure that no process is using the directory \"{0}\"");
	args = new Object[] { getCanonicalPath(source) };
	log(2, new MessageFormat(msg).format(args));

	// If all attempts fail, throw an IOException
	msg = gets("Cannot move database directory \"{0}\" to \"{1}\"");
	args = new Object[] { getCanonicalPath(source), getCanonicalPath(target) };
	msg = new MessageFormat(msg).format(args);
	throw new IOException(msg);
    }

    /**
     * The main application, which constructs the LoadedUserRoleModel object and
     * uses the LoadedUserRoleModel object to generate the user roles database
     * directory files.
     * 
     * @param args
     *            the command line arguments.
     */
    public static void main(String[] args) {
	long start = 0, stop;
	int listing = LISTING_NONE;
	boolean forceCreate = false, preview = false, timed = false;
	boolean throwErrors = true;
	LoadedUserRoleModel roleDB;
	String msg;
	int opt;
	Object formatArgs[];

	// Initialize the static fields
	UserRoleModel.console = true;
	UserRoleModel.logging = false;
	UserRoleModel.validation = true;
	UserRoleModel.problemsDetected = 0;

	Arguments arguments = new Arguments();
	arguments.setUsage(LoadedUserRoleModel.usage);
	try {
	    // 'd' is the only option that takes a parameter.
	    arguments.parseArgumentTokens(args, new char[] { 'd' });
	} catch (Exception e) {
	    arguments.printUsage();
	    return;
	}

	// This call causes the SIP Integration Pack installation path to be
	// determined. If it doesn't exist, we can't find the roles directory.

	try {
	    initSIPPath();
	    UserRoleResources.init();
	} catch (FileNotFoundException e) {
	    return;
	}

	while ((opt = arguments.getArguments()) != -1) {
	    switch (opt) {
	    case -1:
		break;

	    case 'V':
		validation = false;
		break;

	    case 'b':
		listing = LISTING_BRIEF;
		break;

	    case 'c':
		forceCreate = true;
		break;

	    case 'd':
		// The trailing "/" lets setViewDirectory and the File calls build paths by plain
		// concatenation.
		roleDirectory = arguments.getStringParameter() + "/";
		break;

	    case 'f':
		listing = LISTING_FULL;
		break;

	    case 'l':
		logging = true;
		break;

	    case 'p':
		preview = true;
		break;

	    case 't':
		timed = true;
		break;

	    case 'v':
		validation = true;
		break;

	    case 'x':
		UserRoleResources.setUsage(true);
		break;

	    case 'y':
		UserRoleResources.setDebug(true);
		break;

	    case 'z':
		throwErrors = false;
		break;

	    default:
		arguments.printUsage();
		return;
	    }
	}

	// Any leftover non-option argument is rejected with the usage text.
	if (arguments.getlistFiles() != null) {
	    arguments.printUsage();
	    return;
	}

	// ========================================================================
	// Validate the roles directory and load the user role XML files
	// ========================================================================

	if (timed) {
	    start = System.currentTimeMillis();
	}

	// The handler must exist before buildDB, because load() passes it to the SAX parser.
	LoadedUserRoleModel.errorHandler = new SAXErrorHandler(throwErrors);

	try {
	    initLogging();
	    setRoleDirectory();
	    checkRoleDirectory(false);
	    // Must follow setRoleDirectory, because the view directory is derived from roleDirectory.
	    setViewDirectory();
	} catch (FileNotFoundException e) {
	    return;
	}

	roleDB = new LoadedUserRoleModel();

	try {
	    roleDB.buildDB(preview, forceCreate, timed, listing);
	} catch (Exception e) {

	    msg = gets("Exception occurred: {0}");
	    formatArgs = new Object[] { e };
	    log(1, new MessageFormat(msg).format(formatArgs));

	    // In preview nothing was going to be written, so the "not updated" line is printed only
	    // for a real run.
	    if (!preview) {
		System.out.println(gets("Did not update the user role database."));
	    }

	    return;
	}

	// Clean up resources
	UserRoleResources.cleanup();

	if (timed) {
	    stop = System.currentTimeMillis();
	    printTime(gets("Total time: "), stop - start);
	}
    }
}
