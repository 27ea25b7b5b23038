package com.hp.ov.portal.util;

import com.hp.ov.portal.util.exception.InitializationException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.Properties;

/**
 * Class to handle IPPortal property retrieval
 */
public class SIPPath {
  /** Sip Share Conf Dir property */
  public static final String SHARE_CONF_DIR = "SIP_SHARE_CONF_DIR";

  /** Framework Conf Dir property */
  public static final String FRAMEWORK_CONF_DIR = "SIP_FRAMEWORK_CONF_DIR";

  /** Module registration dir property */
  public static final String MODULE_REGISTRATION_DIR =
                                            "SIP_MODULE_REGISTRATION_DIR";

  /** Log dir property */
  public static final String LOG_DIR = "SIP_LOG_DIR";

  /** Tmp dir property */
  public static final String TMP_DIR = "SIP_TMP_DIR";

  /** Password file property */
  public static final String PASSWD_FILE = "SIP_PASSWD_FILE";

  /** XSL directory property */
  public static final String XSL_DIR = "SIP_XSL_DIR";

  /** Home directory property */
  public static final String HOME_DIR = "SIP_HOME_DIR";

  /** Attachments Directory */
  public static final String ATTACHMENTS_DIR_NAME = "Attachments";

  /** Property holder */
  private static Properties props = new Properties();

  /** Initialized Flag */
  private static boolean initialized = false;

  /**
   * Each group is checked by a different XMLHelper call in init.
   */
  private static final String[] URLs_or_Dirs = {SHARE_CONF_DIR};
  private static final String[] URLs_or_Files = {PASSWD_FILE};
  private static final String[] Dirs_Only = {FRAMEWORK_CONF_DIR,
					     MODULE_REGISTRATION_DIR,
					     LOG_DIR, TMP_DIR, XSL_DIR, HOME_DIR};


  /**
   * Is the class initialized?
   */
  public static synchronized boolean isInitialized() {
    return initialized;
  }

  /**
   * Initialize the static properties contained in SIPPath.properties.
   *
   * @param configInputStream an InputStream to read the properties file
   *          from.
   */
  public static synchronized void init(InputStream configInputStream)
		throws java.io.IOException, InitializationException {

    // A failed init leaves initialized false. A retry loads into the same Properties, so keys from
    // earlier loads persist unless the new stream overrides them.
    if (initialized) return;

    props.load(configInputStream);

    // All problems are collected first, so the single exception lists every missing or invalid
    // property rather than only the first one.
    StringBuffer logList = new StringBuffer();

    StringBuffer reason = new StringBuffer();
    for (int i = 0; i < URLs_or_Dirs.length; i++) {
      String prop = props.getProperty(URLs_or_Dirs[i]);
      if (prop == null) {
	prop = URLs_or_Dirs[i] +
		": not defined in SIPPath.properties";
        Logging.println (1,"SIPPath.init", prop);
        logList.append("    " + prop + "\n");
      } else {
	try {
	  XMLHelper.validate(prop, false, true);
	} catch (Exception e) {
	  prop =  URLs_or_Dirs[i] + " = " + prop + ": " + e;
          Logging.println (1,"SIPPath.init", prop);
          logList.append("    " + prop + "\n");
	}
      }
    }

    for (int i = 0; i < URLs_or_Files.length; i++) {
      String prop = props.getProperty(URLs_or_Files[i]);
      if (prop == null) {
	prop = URLs_or_Files[i] + ": not defined in SIPPath.properties";
        Logging.println (1,"SIPPath.init", prop);
        logList.append("    " + prop + "\n");
      } else {
	try {
	  XMLHelper.validate(prop, false, false);
	} catch (Exception e) {
	  prop = URLs_or_Files[i] + " = " + prop + ": " + e;
          Logging.println (1,"SIPPath.init", prop);
          logList.append("    " + prop + "\n");
	}
      }
    }

    for (int i = 0; i < Dirs_Only.length; i++) {
      String prop = props.getProperty(Dirs_Only[i]);
      if (prop == null) {
	prop = Dirs_Only[i] + ": not defined in SIPPath.properties";
        Logging.println (1,"SIPPath.init", prop);
        logList.append("    " + prop + "\n");
      } else if (!XMLHelper.validateFile (prop, true, reason)) {
        prop = Dirs_Only[i] + " = " + prop + ": " + reason;
        Logging.println (1,"SIPPath.init", prop);
        logList.append("    " + prop + "\n");
      }
    }

    // The attachments purge and the initialized flag are reached only when no problem was found.
    if (logList.length() > 0) {
      throw new InitializationException("SIPPath.properties: \n" + logList);
    }

    // Purge the attachments directory
    purgeAttachmentsDirectory();

    // Set initialized flag
    initialized = true;
  }

  /**
   * Get a property as a String.
   *
   * @param path the property name to return.
   */
  public static String getPath(String path) {
    // Returns null for an undefined name, and for every name before init has loaded the file.
    return props.getProperty(path);
  }

  /**
   * Make a full absolute file name.
   *
   * @param basePath the property name to use for the basePath
   *     (prefix) of the returned String.
   * @param extension the string to concatenate with the
   *     basePath to form the absolute file name.
   */
  public static String makeFilePath(String basePath, String extension) {
    // An undefined basePath makes the StringBuffer constructor throw NullPointerException. No
    // separator is inserted, so it must end the property value or start extension. Example:
    // "/var/tmp/" + "x" gives "/var/tmp/x".
    StringBuffer sb = new StringBuffer(props.getProperty(basePath));
    sb.append(extension);
    return sb.toString();
  }

  /**
   * Make a full path to the attachments dir
   *
   * @param subDir name of subdir for module
   * @param attachmentFileName name of attachment file
   * @return absolute path of the attachment file
   */
  public static String makeAttachmentFilePath(String subDir,
					      String attachmentFileName) {

    // "Attachments" is appended directly, so TMP_DIR is expected to end with a separator. Example:
    // "/var/tmp/" gives "/var/tmp/Attachments/mod/file".
    String attRoot = getPath(TMP_DIR) + ATTACHMENTS_DIR_NAME + '/';
    String moduleDir = attRoot + subDir + '/';
    // Compares canonical paths, so a subDir or file name that resolves outside its parent, such as
    // "../x", throws before any directory is created.
    if (!isWithin(new File(attRoot), new File(moduleDir)) ||
        !isWithin(new File(moduleDir),
                  new File(moduleDir + attachmentFileName))) {
      throw new IllegalArgumentException("Invalid attachment path: "
                                         + subDir + '/' + attachmentFileName);
    }

    StringBuffer sb = new StringBuffer(getPath(TMP_DIR));
    sb.append(ATTACHMENTS_DIR_NAME);
    sb.append('/');
    // Create the directories of the file path

    try {
      // mkdir creates one level only. Attachments must be made before the module directory, and
      // TMP_DIR itself must already exist.
      File file = new File(sb.toString());
      if(!file.exists()) {
	  file.mkdir();
      }
    } catch(RuntimeException e) {

	e.printStackTrace();
	throw e;
    }

    sb.append(subDir);
    sb.append('/');

    try {
      File file = new File(sb.toString());
      if(!file.exists()) {
	  file.mkdir();
      }
    } catch(RuntimeException e) {

	e.printStackTrace();
	throw e;
    }

    // Add file name
    sb.append(attachmentFileName);

    return sb.toString();
  }

  /**
   * Purge the Attachments directory
   *
   * @return Success or not
   */
   public static boolean purgeAttachmentsDirectory() {
     String tmpDir = getPath(TMP_DIR);
     String attDir = tmpDir + ATTACHMENTS_DIR_NAME;
     attDir += '/';
     try {
 	// deleteDir returns false when the directory does not exist, as on a first start. init ignores
 	// this result.
 	return deleteDir(new File(attDir));
     } catch(RuntimeException e) {
         e.printStackTrace();
         throw e;
     }
  }

  /**
   * Purge the attachments directory for this module
   *
   * @param subDir name of the module
   * @return success
   */
  public static boolean purgeAttachmentsDirectory(String subDir) {

    String tmpDir = getPath(TMP_DIR);
    String attDir = tmpDir + ATTACHMENTS_DIR_NAME;
    attDir += '/';
    String attRoot = attDir;
    attDir += subDir;
    attDir += '/';


    // Returns false without deleting when subDir resolves outside the attachments root. An empty
    // subDir resolves to the root itself, which isWithin accepts, so the whole Attachments
    // directory is deleted.
    if (!isWithin(new File(attRoot), new File(attDir))) {
      return false;
    }

    try {
 	return deleteDir(new File(attDir));
    } catch(RuntimeException e) {
        e.printStackTrace();
        throw e;
    }
  }

  /**
   * Check whether a file lies within (or is) a base directory.
   */
  public static boolean isWithin(File base, File target) {
    try {
      // Canonical paths resolve ".." and symbolic links.
      String basePath = base.getCanonicalPath();
      String targetPath = target.getCanonicalPath();
      // The trailing separator keeps "/a/bc" from counting as inside "/a/b". An IOException is
      // treated as outside.
      return targetPath.equals(basePath) ||
             targetPath.startsWith(basePath.endsWith(File.separator)
                                   ? basePath : basePath + File.separator);
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * Delete a directory recursively
   *
   * @param dir dir to delete
   * @return True if success
   */
  public static boolean deleteDir(File dir) {

    // Contents are deleted depth-first. The first failure stops the walk and leaves the remaining
    // entries in place.
    if (dir.isDirectory()) {
      String[] children = dir.list();

      for (int i = 0; i < children.length; i++) {
	 boolean success = deleteDir(new File(dir, children[i]));
        if (!success) {
           return false;
        }
      }
    }
    return dir.delete();

  }

  /**
   * Make a full absolute file.
   *
   * @param basePath the property name to use for the basePath
   *    (prefix) of the returned String.
   * @param extension the string to concatenate with the
   *    basePath to form the absolute file.
   * @exception NullPointerException is thrown if the named
   *    property isn't defined.
   */
  public static File getFile(String basePath, String extension)
		throws NullPointerException {
    StringBuffer sb = new StringBuffer(props.getProperty(basePath));
    sb.append(extension);
    return new File(sb.toString());
  }

  /**
   * Make a full absolute URL.
   *
   * @param basePath the property name to use for the basePath
   *    (prefix) of the returned String.
   * @param extension the string to concatenate with the basePath
   *    to form the absolute file URL.
   */
  public static URL getURL(String basePath, String extension)
		throws MalformedURLException {
    StringBuffer sb = new StringBuffer(props.getProperty(basePath));
    sb.append(extension);

    URL url = null;

    try {
      url = new URL(sb.toString());
    }
    catch(MalformedURLException mue) {
      // This may be a path without a protocol (e.g.,
      // /opt/home/htdocs/en_US/somePath), which is rejected as a URL
      // but is a valid file path; build the URL from a File instead.
      File file = new File(sb.toString());

      url = file.toURL();
    }
    return url;
  }

  /**
   * Make a full absolute help file name.
   *
   * @param helpName the help module name
   *    (prefix) of the returned String.
   * @param locale the locale used to find the help file.
   */
  public static File getHelpFile(String helpName, Locale locale) {
    // Lookup order under HOME_DIR: language_country, then language, then C. Example for en_US:
    // "/htdocs/en_US/help/x", then "/htdocs/en/help/x", then "/htdocs/C/help/x". Returns null if
    // none exists.
    File result = null;
    StringBuffer help =
      new StringBuffer("/htdocs/");
    help.append(locale.getLanguage());
    help.append("_");
    help.append(locale.getCountry());
    help.append("/help/");
    help.append(helpName);
    
    result = getFile(HOME_DIR, help.toString());
    if (result.exists()) {
      return result;
    }
    //if we cannot find the country specific file then look for the name without country
    help = new StringBuffer("/htdocs/");
    help.append(locale.getLanguage());
    help.append("/help/");
    help.append(helpName);
    result = getFile(HOME_DIR, help.toString());
    if (result.exists()) {
      return result;
    }
    //Otherwise use the default one under /htdocs/C/help/
    help = new StringBuffer("/htdocs/C/help/");
    help.append(helpName);
    result = getFile(HOME_DIR, help.toString());
    if (result.exists()) {
      return result;
    } else {
      return null;
    }
  }
}
