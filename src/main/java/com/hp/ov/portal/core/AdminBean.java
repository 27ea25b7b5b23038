package com.hp.ov.portal.core;

import com.hp.ov.portal.security.AuthenticatedUser;
import com.hp.ov.portal.security.UserPreferences;
import com.hp.ov.portal.util.Logging;
import com.hp.ov.portal.util.NameAndTitle;
import com.hp.ov.portal.util.Pair;
import com.hp.ov.portal.util.PortalIDs;

import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

/**
 * This class produces the admin tabs of the console, one tab for each
 * registered module that allows administration.
 */
public class AdminBean {
  private static final String XADMIN_TABS = "adminTabs";
  private static final String ADMIN_BEAN = "AdminBean";
  private static final String MODULE_OUTPUT = "AdminModuleOutput";

  private static final String SIP_ADMIN_ID = "com.hp.ov.portal.modules.sipadmin.SipAdmin";

  private String currentTab = null;
  protected AuthenticatedUser user;
  protected UserPreferences prefs;
  
  private HashMap tabToModuleMap = null;
  private ArrayList orderedTabs  = null;
   
  /**
   * Creates a new AdminBean and collects the registered modules that
   * allow administration.
   */    
  public AdminBean() {
    init();
  }

  /**
   * Builds the map of admin tabs, keyed by module classid. Only registrations whose admin
   * attribute is true are kept.
   */
  private synchronized void init() {
    Collection c = ModuleManager.getModuleManager().getAllModuleRegistration();
    tabToModuleMap = new HashMap();

    ModuleRegistration mr;
    for (Iterator i = c.iterator(); i.hasNext();) {
      mr = (ModuleRegistration) i.next();
      
      // keep only the modules that have an admin page
      if (mr.allowAdmin()) {
        tabToModuleMap.put(mr.getName(), mr);
      }
    }
  }
  

  /**
   * Provides the action url for the given admin tab.
   *
   *  @param tabName name of the tab
   *  @param req user request
   */    
  public String getTabUrl(String tabName, HttpServletRequest req)
  {
  
    // Expects the "portalProfile" request attribute to be present; the tab URL is built on that
    // profile's response.
    Profile prof = (Profile)req.getAttribute("portalProfile");
    return  PortalIDs.makeTabActionURL("SelectAdminTab",
                                          tabName, new Pair[]{new Pair("action",  "DisplayModuleAdminPage")}, 
                                          prof.response);
  }

  /**
   * Return all tabs.
   *
   * @return a List of type ModuleRegistration 
   */
  public List getAllTabs() {
    // sort all admin tabs in the following order
    // (1) the SIP admin module, if registered
    // (2) all PortalModules, ordered by title
    // (3) all other modules, ordered by title
    
    if (orderedTabs == null) {
      // The ordered list is built once, on the first call, and then cached. Later changes to
      // tabToModuleMap do not show up in it.
      orderedTabs = new ArrayList(tabToModuleMap.size());
      
      //(1) the SIP admin module
      ModuleRegistration mReg = getModReg(SIP_ADMIN_ID);
      if (mReg != null) orderedTabs.add(mReg);

      //        (2) all PortalModules
      //        (3) all other modules
      ModuleRegistration mr;
      Collection c;

      // Both sets sort by title through TitleComp, and modules with equal titles by name.
      TreeSet moduleAdmins = new TreeSet(new TitleComp());
      TreeSet portalAdmins = new TreeSet(new TitleComp());
      c = tabToModuleMap.values();
      for (Iterator i = c.iterator(); i.hasNext();) {
        mr = (ModuleRegistration) i.next();
        // The SIP admin module was already placed first above, so it is skipped here to avoid
        // listing it twice.
        if (mr.getName().equals(SIP_ADMIN_ID)) continue;
        if (mr.allowAdmin()) {
          if (mr instanceof PortalModuleRegistration) {
            portalAdmins.add(mr);
          }
          else moduleAdmins.add(mr);
        }
      }
      orderedTabs.addAll(portalAdmins);
      orderedTabs.addAll(moduleAdmins);      
    }
    return orderedTabs;
  }
  
  
  public String getDefaultTab() {
    // get the first tab from the available tabs
    Iterator i = getAllTabs().iterator();
    // Returns the name of the first tab in display order, or null with no admin tabs.
    return i.hasNext() ? ((NameAndTitle) i.next()).getName() : null;
  }
  
  /**
   * Orders by title using the default-locale Collator, so the order follows locale rules rather
   * than raw character codes; equal titles are ordered by name.
   */
  class TitleComp implements Comparator {
    private Collator coll = null;
    
    TitleComp(){
      coll = Collator.getInstance();
    }
    
    public int compare(Object a, Object b) {
      NameAndTitle na = (NameAndTitle) a;
      NameAndTitle nb = (NameAndTitle) b;
      int result = coll.compare(na.getTitle(), nb.getTitle());
      return (result != 0) ? result : na.getName().compareTo(nb.getName());
    }
  }

  /**
   * Retrieves the css file that sets the color scheme.
   * 
   * @return the path to the color scheme css file.
   */
  public String getColorSchemeUrl(HttpServletRequest req) {
    Profile p = (Profile)req.getAttribute("portalProfile");
    return (p == null) ? null : p.getColorSchemeUrl();
  }

  public String getCurrentTab() {
    // If no tab has been chosen, the first tab from getAllTabs is used.
    return currentTab != null ? currentTab : getDefaultTab();
  }

  public void setCurrentTab(String currentTab) {
    this.currentTab = currentTab;
  }

  /**
   * tabID takes precedence and is accepted without checking it against the map. The module
   * parameter is accepted only if it names an admin module; otherwise it is logged and the current
   * tab is left unchanged.
   */
  public void setCurrentTab(HttpServletRequest r) throws IOException {
    String tabID = r.getParameter("tabID");
    String moduleID = r.getParameter("module");
    if (tabID != null) {
      currentTab = tabID;
    }
    else if (moduleID != null) {
      if (tabToModuleMap.get(moduleID) != null) {
        currentTab = moduleID;
      }
      else {
        Logging.println(2, "AdminBean", "setCurrentTab: Module ID " + moduleID + " is not a module class ID.");          
      }
    }    
  }

  public ModuleRegistration getModReg(String classID) {
    return ((ModuleRegistration) tabToModuleMap.get(classID));
  }
}
