package com.hp.ov.portal.core;

import com.hp.ov.portal.util.Logging;
import com.hp.ov.portal.util.SIPPath;
import com.hp.ov.portal.util.XMLHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Singleton that loads the module registrations and periodically destroys
 * the module servlets that have not been used within their timeout.
 */
public class ModuleManager {
  /**
   * Singleton. It loads the registrations once, then runs the idle-servlet cleanup every minute.
   */
  private static final String SUBSYSTEM = "portal.ModuleManager";
  private static final String MODULE = "ModuleRegistration";
  
  private HashMap modules;
  private static Timer timer;
  private static ModuleManager mgr = null;
  
  /**
   * Constructor not called directly, only through getModuleManager
   * 
   *
   * @exception IOException
   *
   */
  private ModuleManager() throws IOException {
    // The file path is formed by string concatenation with the file name, so this directory value
    // must end with a separator.
    String dir = SIPPath.getPath("SIP_MODULE_REGISTRATION_DIR");
    String filename = null;
    Document doc;
    Element regElement;
    NodeList nl;
    String[] files;

    modules = new HashMap();
    //the logging and tracing report is an internal servlet without a registration file
    try {
      // The built-in report is registered before any files are read. A registration file using the
      // same classid is therefore ignored as a duplicate.
      PortalModuleRegistration internalMod = new PortalModuleRegistration(
        "com.hp.ov.portal.modules.logtracereport.LogTraceReport",
        "Logging and Tracing Report",
        "none",
        "Logging and Tracing Report Module",
        false,
        "helpUrl",
        "adminhelpUrl",
        "/servlet/com.hp.ov.portal.modules.logtracereport.LogTraceReport");
      modules.put(internalMod.getName(), internalMod);
    }
    catch (Exception e) {
      Logging.printStack(1, SUBSYSTEM, 
        "The portal could not initialize correctly due to this exception", 
        e);
    }
    
    File d = new File(dir);  
    // File.list returns null if the directory is missing or is not a directory. That case is
    // logged, and construction continues with only the built-in module.
    files = d.list();
    if (files == null || files.length == 0) {
      Logging.println(1, SUBSYSTEM,
        "Could not find any module registration files in " + dir);
    }
    
    ModuleRegistration mod = null;
    
    for (int i = 0; files != null && i < files.length; i++) {
      // The extension check is case-sensitive; only names ending in lowercase ".xml" are parsed.
      if (!files[i].endsWith(".xml")) continue;
      try {
        Logging.println(3, SUBSYSTEM, "About to parse: " + files[i]);  
        filename = SIPPath.getPath("SIP_MODULE_REGISTRATION_DIR") + files[i];
        doc = XMLHelper.parse(new File(filename), true);

        nl = doc.getElementsByTagName(MODULE);
        for (int m = 0; m < nl.getLength(); m++) {
          regElement = (Element)nl.item(m);
          // Separate try blocks for each registration and each file: one broken entry or file does
          // not stop the rest from loading.
          try {
            mod = new ModuleRegistration(regElement);            
            // The first registration with a given classid wins. File.list returns names in no
            // guaranteed order, so which duplicate wins across files is not fixed.
            if (modules.containsKey(mod.getName())) {
              Logging.println(1, SUBSYSTEM, 
                "A module with classid \"" + mod.getName() + "\" already exists.  Ignoring duplicate entry.");            
            } else {
              modules.put(mod.getName(), mod);
            }
          } catch (Exception e) {
            //a broken module registration does not stop the others from loading
            Logging.println(1,SUBSYSTEM, 
              "Could not load module " + e);
          }
        } // end of module loop (m)
      } catch (Exception e) {
        Logging.printStack(1, SUBSYSTEM, 
          "Could not parse file " + files[i]  + e, e);
      } // end of file itr (i)
    } // end of file loop

    TimerTask cleanup = new TimerTask() {
      public void run() {
        Logging.println(5, SUBSYSTEM,"Running Module Registration cleanup");
        cleanupRegistrations();
      }
    };
    // The first cleanup runs after 60,000 ms (one minute), then every minute after that. new
    // Timer() creates a non-daemon thread, which stays alive until cancel is called.
    long wakeup = 60 * 1000;
    timer = new Timer();
    timer.schedule(cleanup, wakeup, wakeup);
    Logging.println(3,SUBSYSTEM, "ModuleManager inited");
  }
  
  
  /**
   * 
   * @return the singleton for this JVM
   */
  static synchronized ModuleManager getModuleManager() {
    // Created lazily under the class lock. If the constructor throws IOException, mgr stays null,
    // null is returned, and the next call tries again.
    if (mgr == null) {
      try {
        mgr = new ModuleManager();
      }
      catch (IOException io) {
        Logging.println(1, SUBSYSTEM, 
          "Could not initialize ModuleManager " + io.toString());
      }
    }
    return mgr;
  }
  

  /**
   * Cancels the cleanup timer and destroys the module servlets when the portal is destroyed. The
   * next getModuleManager loads the registrations and starts the timer again.
   */
  static synchronized void destroyModuleManager() {
    if (mgr != null) {
      mgr.finalize();
      mgr = null;
    }
  }


  /**
   * This method returns the module registration for the given
   * className.  If there is no such module it will return null.
   * 
   * @param className The className for which you want the ModuleRegistration
   * 
   * @return the ModuleRegistration instance associated with the given class.
   */
  public ModuleRegistration getModuleRegistration(String className) {
    return (ModuleRegistration) modules.get(className);
  }
  

  /**
   * Returns a collection containing all the registered modules.
   * 
   * @return  A collection of all the registered module instances.
   */
  public Collection getAllModuleRegistration() {
    // HashMap.values() is a live view of the map, not a copy.
    return modules.values();
  }
  

  /**
   * Returns a map of module registrations organized by category.
   * Each element is a list of module registrations.
   * 
   * @return  The map of all module registrations
   */
  public HashMap getModuleNamesByCategory() {
    // Groups registrations into lists keyed by category. Every registration must carry a category
    // attribute, or this throws NullPointerException.
    Collection c = getAllModuleRegistration();
    ArrayList al = null;
    HashMap hm = new HashMap();
    for (Iterator iter = c.iterator(); iter.hasNext();) {
      ModuleRegistration mr = (ModuleRegistration) iter.next();
      String category = mr.getCategory();
      al = (ArrayList) hm.get(category);
      if (al == null) al = new ArrayList();
      al.add(mr);
      hm.put(category, al);
    }
    return hm;
  }
 

  /**
   * This method looks at the global list of modules to see if any of them
   * have not been used within their module timeout and then calls destroy
   * on that servlet. The client needs to be aware that the
   * cleanup does happen on occasion so don't save anything that won't
   * persist between destroy() and the first request that happens after
   * the servlet is reloaded
   */
  public static void cleanupRegistrations() {
    // Does nothing until the singleton exists.
    if (mgr == null) return;
    Collection c = mgr.getAllModuleRegistration();
    ModuleRegistration mr;
    for (Iterator i = c.iterator(); i.hasNext();) {
      mr = (ModuleRegistration)i.next();
      if (mr.needsDestroy()) {
        Logging.println(3, SUBSYSTEM, 
          "Calling destroy on servlet \"" + mr.getName() + "\" due to inactivity");            
        mr.destroyServlet();
      }
    }
  }


  /**
   * Make sure we have called destroy on all of our modules.  Just in case.
   *
   */
  public void finalize() {
    timer.cancel();
    if (mgr == null) {
      return;
    }
    Collection c = mgr.getAllModuleRegistration();
    for (Iterator iter = c.iterator(); iter.hasNext();) {
      ModuleRegistration mr = (ModuleRegistration) iter.next();
      mr.destroyServlet();
    }
  }
}
