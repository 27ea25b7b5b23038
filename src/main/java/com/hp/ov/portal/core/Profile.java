package com.hp.ov.portal.core;

import com.hp.ov.portal.security.ActiveRole;
import com.hp.ov.portal.security.AuthenticatedUser;
import com.hp.ov.portal.security.AuthenticationManager;
import com.hp.ov.portal.security.EditPermission;
import com.hp.ov.portal.security.UserPreferences;
import com.hp.ov.portal.util.Logging;
import com.hp.ov.portal.util.NameAndTitle;
import com.hp.ov.portal.util.OVResourceBundle;
import com.hp.ov.portal.util.OVXmlTransform;
import com.hp.ov.portal.util.Pair;
import com.hp.ov.portal.util.PortalConfig;
import com.hp.ov.portal.util.PortalIDs;
import com.hp.ov.portal.util.SIPPath;
import com.hp.ov.portal.util.XMLHelper;
import com.hp.ov.portal.util.exception.DataUnavailableException;
import com.hp.ov.portal.util.exception.OVXmlTransformableException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Composite class for commonly needed portal information.
 * This class brings together Views, Preferences, etc.  It is meant
 * as a utility to help simplify module coding.
 */
public class Profile
{

   static final String PROFILE                   = "Module.output";
   static final String MODULE_TITLES_RESOURCES   = "ModuleTitles";
   static final String ROLE_NAMES_RESOURCES      = "RoleNames";
   static final String SKIN_NAMES_RESOURCES      = "SkinNames";
   static final String TAB_NAMES_RESOURCES       = "TabNames";
   static final String REFRESH_RATES_RESOURCES   = "RefreshNames";

   /**
    * Role attribute holding the selected tab ID.
    */
   private final static String CURRENT_TAB   = "currentTab";
   private final static String DISABLE_CSS   = "[None]";
   /**
    * Request attribute names for the one-entry module output cache.
    */
   private final static String cachedContentID   = "cacheID";
   private final static String cachedContent   = "cacheContent";   

   protected ServletConfig        config;
   protected ServletContext       context;
   protected HttpServletRequest   request;
   protected HttpServletResponse  response;

   protected AuthenticatedUser    user;
   protected ActiveRole           role;
   protected PortalView           view;   
   protected UserPreferences      prefs;
   protected PortalConfig         portal;

   /**
    * Null until getTiming first runs, then fixed for the life of this Profile.
    */
   protected Boolean              timing = null;
   /**
    * Load-time lines keyed by module ID, filled only while timing is on.
    */
   protected HashMap              times  = new HashMap();

   /**
    * Constructor takes the servlet config and request.
    * @param  config   Servlet configuration context.
    * @param  context  Servlet context.
    * @param  request  Servlet request.
    * @param  response Servlet response.
    * @throws IOException
    */
   public Profile(ServletConfig config, ServletContext context,
                  HttpServletRequest request, HttpServletResponse response) throws IOException
   {
      // Save context pointers
      this.config   = config;
      this.context  = context;
      this.request  = request;
      this.response = response;

      // The user must be loaded before enableRoleViewPrefs runs, because that method reads the
      // user's current role.
      portal = PortalConfig.getPortalConfig();

      // Get user data
      user = AuthenticatedUser.getAuthenticatedUser(request);

      // Get role and role based preferences
      enableRoleViewPrefs();
   } // constructor


   // ------- //
   // General //
   // ------- //

   /**
    * Saves all changed data.
    */
   public void save() throws IOException
   {

      // Save preferences
     EditPermission p = role.getEditPermission();
     // Level 1 permission is needed to store preferences and level 2 to store the view. The two
     // checks are separate, so a role may save one without the other.
     if (p != null && p.hasPermission(1))
        prefs.save();

      // Save the view
      if (((view != null) && ((p != null) && p.hasPermission(2))))
        view.save();
   }  // save


   /**
    * Returns module names by category.
    * NOTE: The module names are NOT internationalized
    * @return HashMap with Strings as keys and arrays as values.
    */
   public HashMap getModuleNamesByCategory()
   {
      // Only roles with level 2 permission get the catalogue; all others get an empty map.
      EditPermission p = role.getEditPermission();

      if (p != null && p.hasPermission(2))
      {
         return ModuleManager.getModuleManager().getModuleNamesByCategory();
      }
      return new HashMap();
   }


   /**
    * get the module names on current tab
    * @param sheetID the current tab id
    * @return a set of module registration names. Note, these are NOT internationalized
    */
   public Set getModuleRegistrationsOnSheet(String sheetID)
   {
      // The TreeSet drops duplicates and sorts by name, so a registration used by several modules
      // on the tab is listed once.
      TreeSet names = new TreeSet();
      if (view != null && sheetID != null)
      {
          Iterator iVal = getColumns(sheetID).iterator();
          while (iVal.hasNext())
         {
             NameAndTitle column = (NameAndTitle) iVal.next();
            List l = getModules(sheetID, column.getName());
            for (int i = 0; i < l.size(); i++)
           {
                NameAndTitle m = (NameAndTitle) l.get(i);

               // Every module ID listed in the tab's columns is assumed to have an instance in the
               // view.
               ModuleRegistration mReg = view.getModuleInstance(m.getName())
                                             .getModuleRegistration();
               names.add(mReg.getName()); // use sorted set here
          } // for modules
        } // for columns
      } //  if (view != null && sheetID != null)

      return names;
   } // getModuleRegistrationsOnSheet


   /**
    * get all the moduleRegisration names that can be added with the given width.
    * @param width the column width
    * @return List, sorted by lexicographic order of the registered module titles (internationalized names)
    */
   public List getAllModuleRegistrationNames(String width)
   {
      Collection allModuleRegistrations = ModuleManager.getModuleManager().getAllModuleRegistration();
      List allRegNames = new ArrayList(allModuleRegistrations);
      List regList = new ArrayList(allRegNames.size());
      OVResourceBundle moduleTitleResource = OVResourceBundle.getBundle(request, MODULE_TITLES_RESOURCES, true);

      Iterator iter = allRegNames.iterator();

      while (iter.hasNext())
     {
         ModuleRegistration mReg = (ModuleRegistration) iter.next();
         // Registrations that do not allow adding are never offered.
         if (false == mReg.allowAdd())
        continue;

         // The width match ignores case, and any-width registrations fit every column.
         if (mReg.getOutputType().equalsIgnoreCase(width) || mReg.isAnyWidth())
        {
            String name = mReg.getName();
            String title = mReg.getTitle();
            title = moduleTitleResource.getString(title);
            Pair p = new Pair(name, title);
            regList.add(p);
        } // if module reg type == width or width == "Any"
      } // iterator

      // The list is sorted by localized title, so its order depends on the request locale.
      Collections.sort(regList, new NameAndTitle.TitleComparator());
      return regList;
   } //getAllModuleRegistrationNames


   /**
    * collect all the Registration names that fit the given column of the current tab
    * @param width the column id
    * @return sorted list of name/title pairs
    */
   public List getModuleRegistrationNames(String width)
   {
      // The argument is passed on as the column ID of the current tab.
      return getModuleRegistrationNames(getCurrentTab(), width);
   }


   /**
    * collect the module registration names that fit the given column
    * @param sid sheet id
    * @param cid column id
    * @return sorted list of name/title pairs
    */
   public List getModuleRegistrationNames(String sid, String cid)
   {
      // An empty list, never null, comes back when there is no view, when the role lacks level 2
      // permission, or when the sheet or column is unknown.
      EditPermission p = role.getEditPermission();

      if ((view == null) || (null == p) || (false == p.hasPermission(2)))
      {
         return new ArrayList();
      }

      Sheet sheet = view.getSheetByID(sid);
      if (null == sheet)
      {
         return new ArrayList();
      }
      // cid must be a decimal column index; anything else throws NumberFormatException.
      Column column = sheet.getColumn(Integer.parseInt(cid));
      if (null == column)
      {
         return new ArrayList();
      }

      // Get module registrations
      Collection allModuleRegistrations = ModuleManager.getModuleManager().getAllModuleRegistration();
      List allRegNames = new ArrayList(allModuleRegistrations);
      List regList = new ArrayList(allRegNames.size());
      OVResourceBundle moduleTitleResource = OVResourceBundle.getBundle(request, MODULE_TITLES_RESOURCES, true);

      // Iterate list and fill output list
      Iterator iter = allRegNames.iterator();
      while (iter.hasNext())
      {
         ModuleRegistration mReg = (ModuleRegistration) iter.next();
         if (false == mReg.allowAdd())
        continue;

         if (mReg.getOutputType().equalsIgnoreCase(column.getWidth()) ||
                 mReg.isAnyWidth())
         {
            String name = mReg.getName();
            String title = mReg.getTitle();
            title = moduleTitleResource.getString(title);
            regList.add(new Pair(name, title));
        } // if module reg type == width or width == "Any"
      } // iterator

      Collections.sort(regList, new NameAndTitle.TitleComparator());

      return regList;
   } // getModuleRegistrationNames


   // ---------------- //
   // User Information //
   // ---------------- //

   /**
    * Returns the user display name.
    * An assumption is made that the settings for the current role are OK.
    * @return String Display name.
    */
   public String getUserDisplayName()
   {
      return user.getDisplayName();
   }

   /**
    * Sets the user display name.
    * @param name The display name.
    * An assumption is made that the settings for the current role are OK.
    */
   public void setUserDisplayName(String name) throws IOException
   {
      prefs.setDisplayName(name);
   }


   /**
    * Returns the current user role name.
    * An assumption is made that the settings for the current role are OK.
    * @return String Current role.
    */
   public String getCurrentUserRole()
   {
      return user.getCurrentRole().getName();
   }


   /**
    * Returns a list of allowed roles as Pairs
    * @return List of (String, String) Pairs of role names and titles
    */
   public List getAllUserRoles()
   {
      return getAllLocalizedNameAndTitles(user.getRoles(), ROLE_NAMES_RESOURCES);
   }


   /**
    * Sets the current user role.
    * Reloads the current role and role based preferences.
    * @param role Name of new current role.
    */
   public void setCurrentUserRole(String role) throws IOException
   {
      user.setCurrentRole(role);
      enableRoleViewPrefs();
   }


   // --------------- //
   // Tab Information //
   // --------------- //

   /**
    * Returns a list of all tabs IDs and Titles as Pairs.
    * An assumption is made that the settings for the current role are OK.
    * @return List of (String, String) Pairs of tab IDs and Titles.
    */
   public List getAllTabs()
   {
      if (view == null)
         return new ArrayList();

      List all = view.getSheetIDTitle();
      List out = new ArrayList(all.size());

      Iterator iter = all.iterator();
      while (iter.hasNext())
      {
        NameAndTitle nt = (NameAndTitle)iter.next();
        String id = nt.getName();
        String title = getTabTitle(id);
        Pair s = new Pair(id, title);
        out.add(s);
      }
      return out;
   }

   /**
    * Returns the current tab ID.
    * If the current tab ID is null then the default tab ID is returned.
    * An assumption is made that the settings for the current role are OK.
    * @return String current tab ID.
    */
   public String getCurrentTab()
   {
      // Current Tab ID is stored as an attribute of the active role
      String id = (String)role.getAttribute(CURRENT_TAB);

      // The result is null when no tab was chosen and there is no view.
      if (id != null)
      {
         return id;
      }
      else
      {
         return getDefaultTab();
      }
   }

   /**
    * Sets the current tab ID.
    * An assumption is made that the settings for the current role are OK.
    * @param id tab ID.
    */
   public void setCurrentTab(String id)
   {
      role.setAttribute(CURRENT_TAB, id);
   }


   /**
    * Returns the default tab ID.
    * An assumption is made that the settings for the current role are OK.
    * @return String default tab ID.
    */
   public String getDefaultTab()
   {
      if (view == null)
        return null;
      return view.getDefaultSheet();
   }


   /**
    * Returns the tab title by tab ID or null if the id is invalid.
    * An assumption is made that the settings for the current role are OK.
    * @param id tab ID.
    * @return String tab title.
    */
   public String getTabTitle(String id)
   {
      if (view == null)
        return null;

      Sheet s = view.getSheetByID(id);
      if (s == null)
        return null;

      // Tab titles are localized through the tab names bundle
      OVResourceBundle tabNames = OVResourceBundle.getBundle(request, TAB_NAMES_RESOURCES, true);
      return tabNames.getString(s.getTitle());
   }


   /**
    * Sets the default tab by ID.
    * An assumption is made that the settings for the current role are OK.
    * @param id New default tab ID.
    */
   public void setDefaultTab(String id) throws IOException
   {
      if (view != null)
      {
        view.setDefaultSheet(id);
      }
   }



   /**
    * Returns a URL that will return the tab to which it is a link.
    * An assumption is made that the settings for the current role are OK.
    * 
    * @param tabID Tab ID.
    * @return String URL.
    */
   public String getTabUrl(String tabID)
   {
    return PortalIDs.makeTabActionURL("SelectTab", tabID, response);
   }


   /**
    * Adds a tab with the given name and modules.
    * An assumption is made that the settings for the current role are OK.
    * @param name tab name.
    * @param mids module IDs.
    */
   public String addTab(String name, String[] mids) throws IOException
   {
      if (view == null)
        return null;

      return  view.addSheet(name, mids);
     
   }

   /**
    * Removes Tab.
    * An assumption is made that the settings for the current role are OK.
    * @param id Tab ID.
    */
   public void removeTab(String id) throws IOException
   {
      if (view != null)
      {
         view.removeSheet(id);
         // remove the current tab id
         if ( this.getCurrentTab().equals(id))
         {
             // Clearing the attribute makes getCurrentTab fall back to the default tab instead of
             // the removed one.
             role.removeAttribute(CURRENT_TAB);
             Logging.println(5, PROFILE, "The Current tab was deleted");
         }
      }
   }


   // ------------------ //
   // Column Information //
   // ------------------ //

   /**
    * Returns a list of all columns IDs and Titles as Pairs.
    * An assumption is made that the settings for the current role are OK.
    * @param tab ID for the tab.
    * @return List of (String, String) Pairs of column IDs and Titles.
    */
   public List getColumns(String tab)
   {
      if (view == null)
        return new ArrayList();
      else
      {
        return view.getColumns(tab);
      }
   }


   // ------------------ //
   // Module Information //
   // ------------------ //
   /**
    * Gets a list of ID title Pairs for all the modules in the specified tab / column.
    * An assumption is made that the settings for the current role are OK.
    * @param tabID tab ID.
    * @param columnID column ID.
    */
   public List getModules(String tabID, String columnID)
   {
      if (view == null)
        return new ArrayList();

      ModuleInstance instances[] = view.getModules(tabID, columnID);

      List out = new ArrayList(instances.length);

      for (int i=0; i<instances.length; i++)
      {
        String name = instances[i].getName();
        String title = getModuleTitle(name);
        Pair p = new Pair(name, title);
        out.add(p);
      }

      return out;
   }
   
   /**
    * Gets module title by moduleID or moduleName.
    * The ID is looked up within a view and the registration.  The view instance
    * should supercede the registration.
    * 
    * An assumption is made that the settings for the current role are OK.
    * @param moduleID module ID.
    * @return Module title, or empty if not found.
    */
   public String getModuleTitle(String moduleID)
   {
      ModuleInstance moduleInstance;
      String title;

      // Localised title
      OVResourceBundle moduleTitleResource = OVResourceBundle.getBundle(request, MODULE_TITLES_RESOURCES, true);
      title = "";

      // Get the module instance
      moduleInstance = null;
      if (view != null)
      {
        moduleInstance = view.getModuleInstance(moduleID);
      }
      
      // The view instance's title wins over the registration's. Whichever is used serves as a key
      // into the ModuleTitles bundle.
      if (null != moduleInstance)
      {
        title = moduleInstance.getTitle();
      }
      else
      {
        ModuleRegistration moduleRegistration = null;
        moduleRegistration = ModuleManager.getModuleManager().getModuleRegistration(moduleID);
        if (null != moduleRegistration)
        {
          title = moduleRegistration.getTitle();
        }
      }

      title = moduleTitleResource.getString(title);

      return title;
   }

   /**
    * Gets a module's icon URL by ID.
    * The ID is looked up within a view and the registration.  The view instance
    * should supercede the registration.
    * An assumption is made that the settings for the current role are OK.
    * @param moduleID module ID.
    * @return Module Icon URL.
    */
   public String getModuleIconUrl(String moduleID)
   {
      ModuleInstance moduleInstance;
      ModuleRegistration moduleRegistration = null; // Intermediate variable for code clarity
      String output = null;

      // Get the module (instance)
      moduleInstance = null;
      if (view != null)
      {
        moduleInstance = view.getModuleInstance(moduleID);
      }

      // Get module (registration)
      if (moduleInstance != null)
      {
        // The icon comes from the instance's own registration. The result is null when neither an
        // instance nor a registration exists.
        moduleRegistration = moduleInstance.getModuleRegistration();
      }
      else
      {
        moduleRegistration = ModuleManager.getModuleManager().getModuleRegistration(moduleID);
      }

      if (moduleRegistration != null)
      {
        output = moduleRegistration.getIconUrl();
      }
      return output;
   }

   /**
    * Pops the last stored URL from the session, or returns the context path.
    */
   public String getRedirectURL()
   {
      HttpSession  session;

      session = request.getSession();
      Stack stack = (Stack)session.getAttribute("URLStack");
      String url;
      // Each call pops one entry, so repeated calls walk back through the stack. The context path
      // is the fallback when the stack is missing or empty.
      if (stack != null && !stack.empty())
      {
           url = (String)stack.pop();
      }
      else
         url = (request.getContextPath());
      return url;
   }

   /**
    * Writes out the module content.
    * An assumption is made that the settings for the current role are OK.
    * @param out output writer.
    * @param moduleID module ID.
    */
   public void getModuleOutput(Writer out, String moduleID) throws IOException
   {
      
      ModuleInstance moduleInstance = null;
      ModuleRegistration moduleRegistration = null;

      HttpSession    session;

      session = request.getSession();
      StyleManager styleManager = StyleManager.getStyleManager(session);

      try         
      {
         // A view instance wins. Without one, the ID is looked up as a registration name, which is
         // the path taken by undocked and default windows.
         if (view != null)
            moduleInstance = view.getModuleInstance(moduleID);

         if (moduleInstance != null) {
            moduleRegistration = moduleInstance.getModuleRegistration();

            if (moduleRegistration == null)
            {
               // should never happen
               throw new Exception("Cannot locate module class: " + moduleInstance.getClassName());
            } // Can't find the module
         }
         // If a special window: either undocked or default
         else {
            moduleRegistration = ModuleManager.getModuleManager().getModuleRegistration(moduleID);
            
            if (moduleRegistration == null)
            {
               String msg = "Cannot find registration for module " + moduleID + ".  This can occur if you have changed roles in another browser window."+ 
               "  To restore a valid state, return to the role from which this window was originally"+
               " detached and refresh this browser window. If the problem persists, please"+
              " contact your portal administrator.";
               throw new DataUnavailableException(PROFILE, msg);
            }

            // Output for a bare registration, with no instance in the view, is limited to admin
            // roles. Other roles get one refusal line and nothing else.
            if (!role.isAdminRole()) {
               out.write("You do not have authorization to perform that action.\n");
               return;
            }
          
         } // end else for default windows: undocked and default
      } // end try
      catch (OVXmlTransformableException xe)
      {
         handleXMLTransformableException(xe, out,styleManager.getStyle());
           return;
      }
      catch (Exception e)
      {
         // Errors are written into the page and logged, so the caller gets no exception, apart
         // from IOException raised by the writer itself.
         String msg = "";

        
         if (styleManager.isHTML())
         {
            msg += "<p><b>";
         }

         msg += "Could not generate output for this module. (" + e.toString() + ")\n";

         if (styleManager.isHTML())
         {
            msg += "</b></p>";
         }

         out.write(msg);

         Logging.printStack( 1, PROFILE, msg, e );


         // Present the stack trace to end users in verbose mode
         if ( XMLHelper.getBooleanValue( (String)session.getAttribute("portalVerbosity") ) )
         {
           // The trace is shown only when the session attribute portalVerbosity reads true, and
           // only in HTML style.
           StringWriter strWriter = new StringWriter(256);
           PrintWriter prtWriter = new PrintWriter(strWriter);

           e.printStackTrace(prtWriter);

           if (styleManager.isHTML())
           {
              out.write("<pre><font size='-1'>" + strWriter.toString() + "</font></pre>" );
           }

         } // if
         return;
      }
      
      getModuleOutput(out, moduleID, moduleInstance, moduleRegistration);

   }  // getModuleOutput


   /**
    * Writes out the module content.  Allows for instance and registration objects
    * to be passed.  Needed for undocked windows, which lack an instance (though
    * are supposed to present the same information as a the instance-owning module.
    * An assumption is made that the settings for the current role are OK.
    * @param out output writer.
    * @param moduleID module ID.
    */
   public void getModuleOutput(Writer out, String moduleID, ModuleInstance moduleInstance,
                               ModuleRegistration moduleRegistration) throws IOException
   {
      long start = System.currentTimeMillis();

      // A null ID is replaced by the registration name, which then keys the cache, the request
      // attribute and the timing footer. moduleRegistration must be non-null in that case.
      if ( null == moduleID )
      {
       moduleID = moduleRegistration.getName();
      } // if

      // Return the cached output if there is one for this module
      String outcache = getModuleOutputCache( moduleID );

      // A cache hit returns at once, so this call writes no expiry banner and records no load
      // time.
      if (outcache != null)
      {
       out.write( outcache );
       return;
      } // if

      PortalResponse response = null;
      HttpSession    session;

      session = request.getSession();
      StyleManager styleManager = StyleManager.getStyleManager(session);

      if ( Portal.expires != null )
      {

        // No expiry banner on edit pages
        String action = request.getParameter("action");

        // The banner is left off the HandleEdit and HandleAdminEdit pages. Any other action, or no
        // action, gets it.
        if ( action == null || !( action.equals( "HandleEdit" ) ||
                                   action.equals( "HandleAdminEdit" ) ) )
        {

           Date expires = Portal.expires.getTime();
           // The date is formatted in MEDIUM style for the request's locale.
           String dateFormatedOutput = DateFormat.getDateInstance( DateFormat.MEDIUM, request.getLocale() ).format( expires );
           String tmp2 = "evaluation copy expires: " + dateFormatedOutput;

           if (styleManager.isHTML())
           {
              out.write("<table width='100%'>" );

              out.write(" <tr bgcolor='red'>" );
              out.write("  <th><font color='white' size='-1'>" + tmp2 + "</font></th></tr></table>" );
           } // if
           else
           {
              out.write( tmp2 );
           } // else

        } // if - Portal Edit actions

      }
      try         
      {
         // Synthesize any needed servlet, tie into transform, send to output.
         HttpServlet servlet = moduleRegistration.getServlet(config);
         Logging.println(5, PROFILE, "Call module service: " + moduleID);

         // Build a lower response with the final output and service it.

         response = new PortalResponse(out, context, request, this.response, moduleID, false);
         response.setEnableXslTransformBuffer        ( portal.getEnableXslTransformBuffer() );
         response.setEnableXslTransformLogging       ( portal.getEnableXslTransformLogging() );
         response.setInitialEntityToDisplay          ( portal.getInitialEntityToDisplay() );

         Map xsltParams = new HashMap();
         // CSS Path *and* Filename *and* skin char
         String colorSchemeUrl = getColorSchemeUrl();
         xsltParams.put( "Skin", colorSchemeUrl );
         // CSS Path *only*
         int   slash       = colorSchemeUrl.lastIndexOf( '/' );
         // SkinDir is the Skin value up to the last '/', so "css/skins/blue.css" gives
         // "css/skins". With no slash, the whole value is passed unchanged.
         if  (-1  != slash)
        colorSchemeUrl= colorSchemeUrl.substring( 0, slash );
         xsltParams.put( "SkinDir", colorSchemeUrl );

         xsltParams.put( "ModuleID", moduleID );

         // Portal context command line parameteres
         xsltParams.put( "PortalContext", request.getContextPath() );
         // The role ID is passed to the stylesheet as a decimal string.
         xsltParams.put( "PortalRoleID", Integer.toString(role.getId()) );

         // Portal context URL parameteres
         xsltParams.put( "ModulePortalParameter", "module" );
         xsltParams.put( "RoleIDPortalParameter", "roleID" );
         xsltParams.put( "ActionPortalParameter", "action" );
         xsltParams.put( "ModActionPortalParameter", "modAction" );
         xsltParams.put( "ModuleSpecificPortalAction", "ModuleSpecific" );
         xsltParams.put( "ModuleControlPortalAction", "ModuleControl" );

         //
         // Place the requested path on the parameter stack if this path already exist
         //
         String  requestedURL  = (String)role.getAttribute("requestedURL");

         // RequestedURL is set only when the role holds a requested URL. Otherwise the stylesheet
         // gets no such parameter.
         if (requestedURL != null)
         {
            String view =  request.getParameter("viewID");
            if(view != null && view.length() > 0)
               role.setAttribute( "currentViewID", view);

            view = (String)role.getAttribute("currentViewID");
            if (view != null && view.length() > 0)
            {
            }

            // Remove any paging parameter from the URL given to a module servlet
            requestedURL = removePagingParameter(requestedURL);

            // Pass along the selectedEntityID param, or the previously selected one.
            String  selectedEntID = request.getParameter("selectedEntityID");
            String  prevSelectedEntID = (String) role.getAttribute("prevSelectedEntityID");
            // A non-empty request value wins and is remembered on the role. Without one, the
            // remembered value is reused. Either is appended only when the URL has no
            // selectedEntityID yet. Appending happens after the paging cut, so the cut never
            // removes it.
            if ( selectedEntID != null && selectedEntID.length() > 0 )
            {
               role.setAttribute( "prevSelectedEntityID", selectedEntID );

               // Pass selectedEntityID only if not already added some where in the URL.
               if ( requestedURL.indexOf( "selectedEntityID=" ) == -1 )
                  requestedURL += "&selectedEntityID=" + selectedEntID;
            }
            else if ( prevSelectedEntID != null && prevSelectedEntID.length() > 0 &&
                      requestedURL.indexOf( "selectedEntityID=" ) == -1 )
            {
               requestedURL += "&selectedEntityID=" + prevSelectedEntID;
            } // else if

            xsltParams.put("RequestedURL",requestedURL);
         } // if - Requested URL for the module

         response.setParameters( xsltParams );
         response.setParameters( "errmsg" );

         // Make the module element available to the module servlet
         if ( null != moduleInstance )
         {
            // The module element is published under the module ID for the servlet to read, and the
            // attribute is set back to null once service returns.
            request.setAttribute( moduleID, moduleInstance.getModuleElement() );
         } // if

         servlet.service(request, response);

         // remove the attribute after the servlet is done       
         request.setAttribute( moduleID, null );

         // Actually transform the response text to the actual character buffer
         response.processXSLT();
      }
     catch (OVXmlTransformableException xe)
     {
      handleXMLTransformableException(xe, out,styleManager.getStyle());
     }
      catch (Exception e)
      {
         // Failures here are written into the page and logged instead of thrown. The stack trace
         // is added only at log level 5 and only for HTML style.
         String msg = "";

         if (styleManager.isHTML())
         {
            msg += "<p><b>";
         }

         msg += "An error occurred. (" + e.toString() + ")\n";

         if (styleManager.isHTML())
         {
            msg += "</b></p>";
         }

         out.write(msg);
         Logging.printStack( 1, PROFILE, msg, e );

         // Present the stack trace to end users at high logging levels
         if ( Logging.atLevel( 5 ) )
         {
          StringWriter strWriter = new StringWriter(256);
          PrintWriter prtWriter = new PrintWriter(strWriter);

          e.printStackTrace(prtWriter);

          if (styleManager.isHTML())
          {
             out.write("<pre><font size='-1'>" + strWriter.toString() + "</font></pre>" );
          }

         } // if

      }

      // Timing also covers the failure path. For example, 120 ms is stored as "Module Load Time:
      // 120 ms". The entry feeds getModuleFooter and moduleHasFooter for this module ID.
      if ( getTiming() )
      {
         long end = System.currentTimeMillis();
         Long timing = new Long( end - start );

         times.put( moduleID, "Module Load Time: " + timing.toString() + " ms" );

      } // if - Debug

   } // getModuleOutput



   /**
    * Removes the J_RESULTS_PAGE parameter, and everything after it, from the URL.
    * @param url the URL
    * @return the URL with no J_RESULTS_PAGE param
    */
   public static String removePagingParameter(String url)
   {
      final String RS_PARAM = "J_RESULTS_PAGE";

      // The name is matched anywhere in the string, not only as a whole parameter name.
      int pagingParamIndex = url.indexOf(RS_PARAM);
      // Everything from the character before the name onward is cut, so the '?' or '&' separator
      // and all later parameters go too. For example, "list?a=1&J_RESULTS_PAGE=3&b=2" becomes
      // "list?a=1".
      if (pagingParamIndex == -1)
        return url; // parameter not present

      // assume there is a 'PARAM=VALUE' so either a ? or & in front of
      // so just get rid of it from the string
      return url.substring(0,pagingParamIndex -1);
   } // removePagingParameter


   /**
    * Writes the exception transformed with the given style, or its plain text on failure.
    * @param xe OVXmlTransformableException
    * @param out output writer
    * @param style style used for the transform
    */
   void handleXMLTransformableException (OVXmlTransformableException xe, Writer out, String style) throws IOException
   {
      try
      {
         // The exception XML is wrapped in a single Exception root, then transformed with the
         // caller's style and the errmsg bundle.
         String xmlstr = "<Exception>"+xe.toXML()+"</Exception>";

         // Setup Transform to specifications
      OVXmlTransform transform = new OVXmlTransform(style, "errmsg");
      transform.setParameters(OVResourceBundle.getBundle(request, "errmsg",false));

         transform.transform(xmlstr, out);

      }
      catch (Exception  ex)
      {
         // Any transform failure falls back to the exception's plain text, so the error still
         // reaches the output.
         out.write(xe.toString());
      } // catch (Exception)
   } // handleXMLTransformableException


   /**
    * Caches the module output using the specified ID as the key for the lookup
    * @param id string of the cache ID
    * @param cache string containing this current cache / output of the module
    */
   void setModuleOutputCache( String id, String cache )
   {
    // Single slot. A later call replaces the ID and content of an earlier one, and both last only
    // as long as this request.
    request.setAttribute( cachedContentID, id );
    request.setAttribute( cachedContent, cache );
   } // setModuleOutputCache


   /**
    * Returns a cache / entire module output if it matches the ID
    * @param id String of the cache ID.  If the cache ID is null no
    * cache exists.
    */
   String getModuleOutputCache( String id )
   {
    String cacheID = (String)request.getAttribute(cachedContentID);
    String cacheOutput = (String)request.getAttribute( cachedContent );

    // The cache holds one entry and is read only once. A hit clears both attributes, so a second
    // call with the same ID returns null. A null ID, or a stored ID that differs, leaves the entry
    // in place.
    if ( cacheID != null && id != null && id.equals(cacheID) )
    {
        // Nullify the current cache after accessing it.
       request.setAttribute( cachedContentID, null );
       request.setAttribute( cachedContent, null );

       return cacheOutput;
    }
    else
    {
        return null;
    } // if
   } // getModuleOutputCache


   /**
    * Add the specified Module Object to the current portal view/page
    * on the given tab and column.
    *
    * @param param The module parameter; "noName" adds nothing
    * @throws IOException
    */
   public void addModuleInstance(String param, String sheetID, String columnID ) throws IOException
   {

      // param must be non-null, and the literal "noName" adds nothing.
      if (view != null && !param.equals("noName") )
    {
         // Add the module
         view.addModule(param, sheetID, columnID);
      }
   } // addModuleInstance


   /**
    * Remove the specified key from the module instance in the view
    * @param param module ID
    */
   public void removeModuleInstance(String  param) throws IOException
   {
      if (view != null)
      {
         // A failed removal is only logged; the caller is not told.
         if (view.removeModuleInstance(param) == false)
         {
            Logging.println(1, PROFILE, "Could not remove ModuleID: " + param);
         }
      }
   }


   protected String handleTabEdit() throws IOException
   {
      String urlStr = null;

      if(view != null)
    {
        urlStr = view.handleSheetEdit(request, response);
    }
      return urlStr;
   }

   protected String handleColumnEdit() throws IOException
   {
      String urlStr = null;

      if(view != null)
    {
        urlStr = view.handleColumnEdit(request, response);
    }
      return urlStr;
   }


   /**
    * Returns the current value of the module's rolledup status
    * @return boolean
    */
   public boolean isModuleRolledUp( String uniqueID )
   {
    // Assumes the ID names an instance in the view. Without a view, the module counts as not
    // rolled up.
    if ( view != null )
        return view.getModuleInstance(uniqueID).isRolledUp();
    else
        return false;
   } // isModuleRolledUp


   /**
    * Sets the module rolled-up status to TRUE
    */
   public void setModuleRolledUp( String uniqueID )
   {

    if ( view != null )
    {
        ModuleInstance modInstance  = view.getModuleInstance(uniqueID);
        // The view is marked dirty even when no instance matched the ID.
        if ( modInstance != null )
      {
            modInstance.setRollUpState( true );
      } // if
        // Mark this page as dirty
    view.setDirty();
    } // if
   } // setModuleRolledUp

   /**
    * Sets the module rolled-up status to FALSE
    */
   public void setModuleRolledDown( String uniqueID )
   {
    if ( view != null )
    {
        ModuleInstance modInstance  = view.getModuleInstance(uniqueID);
        // The view is marked dirty even when no instance matched the ID.
        if ( modInstance != null )
      {
            modInstance.setRollUpState( false );
      } // if
        // Mark this page as dirty
    view.setDirty();
    } // if
   } // setModuleRolledDown



   /**
    * Builds the help URL for the specified module
    * @param param module ID
    * @return String value of the help URL
    */
   public String getModuleHelpUrl(String param)
   {
      // Temp values
    ModuleManager reg = ModuleManager.getModuleManager();
    ModuleRegistration  moduleReg = null;
    ModuleInstance moduleInst = null;

      // Return value
    String helpUrl = null;

    if (view != null)
    {
        moduleInst = view.getModuleInstance( param );
    } // if
    // No instance
    if ( moduleInst == null )
    {
        // See if we have a registration
        moduleReg = reg.getModuleRegistration( param );

        if ( moduleReg == null )
      {
            return null;
      } // if
    } // if

    // Do we have an instance ?
    helpUrl = ( moduleInst != null ) ? moduleInst.getHelpUrl() : moduleReg.getHelpUrl();

      // Lookup order is the instance help URL, then its registration's, then a bare
      // registration's. The result is null when none of them has one.
      if ( null == helpUrl && moduleInst != null )
      {
    helpUrl = moduleInst.getModuleRegistration().getHelpUrl();
    } // if

      if ( null == helpUrl )
      {
        return null;
      } // if

    return PortalIDs.makeHelpURL( helpUrl, response );
   } // getModuleHelpUrl


   /**
    * Builds the URL for a module roll up
    * @param param String matching the unique ID
    */
   public String getModuleRollUpUrl(String param)
   {
    return PortalIDs.makePortalActionURL( "ModuleRollUp", param, response );
   } // getModuleRollUpUrl


   /**
    * Builds the URL for a module roll down
    * @param param String matching the unique ID
    */
   public String getModuleRollDnUrl(String param)
   {
    return PortalIDs.makePortalActionURL( "ModuleRollDown", param, response );
   } // getModuleRollDownUrl


   /**
    * Returns the edit page URL for the module, if editing is allowed.
    * @param param the unique module id
    * @return the edit jsp url
    */
   public String getModuleEditUrl(String param)
   {
    // The module's registration will check if it is OK to Edit, do it here instead of the JSP
    // so when Edit is not allowed, Edit element is not presented.
    if (view == null)
        return null;

    EditPermission p = role.getEditPermission();

    // Needs level 2 permission and a registration that allows editing; otherwise the result is
    // null. The module ID must name an instance in the view.
    if (p != null && p.hasPermission(2) )
    {
        ModuleRegistration modReg = view.getModuleInstance(param).getModuleRegistration();
        if (modReg != null && modReg.allowEdit())
            return (PortalIDs.makeActionURL("DisplayEditPage", param, null, response));
      else
            return null;

    } // if
    else
        return null;
   } // getModuleEditUrl



   /**
    * Builds the URL that shows the module in its own window.
    * @param param the unique module id
    * @return the show window url, carrying the current role
    */
   public String getModuleShowWindowUrl(String param)
   {
      // The current role name travels with the window URL as originalRole.
      Pair[] params = new Pair[] { new Pair("originalRole", getCurrentUserRole()) };
    return PortalIDs.makePortalActionURL("ShowWindow", param ,params, response );
   } // getModuleShowWindowUrl


   /**
    * Builds the URL that removes the module, if the role may edit the view.
    */
   public String getModuleRemoveUrl(String param)
   {
    EditPermission p = role.getEditPermission();
    if ( p != null && p.hasPermission(2))

    {
        return PortalIDs.makePortalActionURL("RemoveModule",param, response );
    } // if
    else
    {
        return null;
    }
   } // getModuleRemoveUrl

   /**
    * Returns the current refresh rate for the current view.
    * @return String Current refresh rate.
    */
   public String getRefreshRate()
   {
      if (view == null)
        return null;
      return view.getRefreshRate();
   }

   /**
    * Sets the current refresh rate.
    * @param rate New refresh rate.
    */
   public void setRefreshRate(String rate)
   {
      if (view != null)
      {
        view.setRefreshRate(rate);
      }
   } // setRefreshRate


   /**
    * return a list of all valid refresh rate.
    * @return A two element list pair, titles are localized
    */
   public List getRefreshRates()
   {
      return getAllLocalizedNameAndTitles(portal.getRefreshRates(),REFRESH_RATES_RESOURCES);
   } // getRefreshRates


   /**
    * getRefreshUrl
    * @return A URL which will force a page refresh.
    */
   public String getRefreshUrl()
   {
      StringBuffer refreshURL = new StringBuffer();

      // Builds the context path followed by "?autoRefresh=yes", for example
      // "/portal?autoRefresh=yes".
      refreshURL.append(request.getContextPath()).append("?autoRefresh=yes");

      return refreshURL.toString();

   } // getRefreshUrl


   /**
    * Returns the color scheme URL.  Attempts to return the user's scheme.
    * Backs off to default scheme.
    * An assumption is made that the settings for the current role are OK.
    * @return String Current scheme.
    */
   public String getColorSchemeUrl()
   {
      String scheme = null;

      // Fetch the user prefs scheme URL
      try
      {
          // A failure to read preferences is logged and treated as no preference. The fallback is
          // the view stylesheet, then the first configured scheme.
          scheme = prefs.getColorScheme();
      } // try
      catch (IOException e)
      {
        Logging.printStack(1, PROFILE, e.getMessage(), e);
      } // catch IOException

      // Fetch the role view scheme URL
      if (scheme == null)
      {
         scheme = getDefaultColorSchemeUrl();
      } // if

    return scheme;

   }  // getColorScheme

   /**
    * @return the default color scheme url
    */
   public String getDefaultColorSchemeUrl()
   {
      String scheme = null;

      if (view != null)
          scheme = view.getStyleSheet();

      if (scheme == null)
      {
           // At least one color scheme must be configured, because get(0) throws on an empty list.
           NameAndTitle first = (NameAndTitle)getColorSchemes().get(0);
           if (first != null)
               scheme = first.getName();
      }
      return scheme;
   }

   /**
    * Returns just titles and values of color schemes.
    * @return List of (String, String) Pairs values and titles.
    */
   public List getColorSchemes()
   {
      return getAllLocalizedNameAndTitles(portal.getColorSchemes(),SKIN_NAMES_RESOURCES);
   } // getColorSchemes

   /**
    * Sets the user scheme URL.
    * @param url New scheme URL.
    */
   public void setColorScheme(String url) throws IOException
   {
      prefs.setColorScheme(url);
   }

   /**
    * Set the default color scheme / cascading style sheet associated to the active role view.
    * @param scheme The scheme to be stored.
    */
   public void setDefaultColorScheme(String scheme)
   {
    // Store the scheme
    if (view != null)
    {
        view.setStyleSheet(scheme);
    } // if
   } // setDefaultColorScheme


   /**
    * Returns the portal header text for the current view.
    * If null or empty returns the portal's global one.
    * An assumption is made that the settings for the current role are OK.
    * @return String Current header text.
    */
   public String getPortalHeader()
   {
      String header = null;

      if (view != null)
      {
        header = view.getPortalHeader();
      }

      // An empty view header counts as unset, the same as null.
      if (header == null || header.length() == 0)
      {
        header = portal.getPortalHeader();
      }

      return header;
   }

   /**
    * Returns the portal footer text for the current view.
    * If null or empty returns the portal's global one.
    * An assumption is made that the settings for the current role are OK.
    * @return String Current footer text.
    */
   public String getPortalFooter()
   {
      String footer = null;

      if (view != null)
      {
        footer = view.getPortalFooter();
      }

      // An empty view footer counts as unset, the same as null.
      if (footer == null || footer.length() == 0)
      {
        footer = portal.getPortalFooter();
      }

      return footer;
   }


   /**
    * return the show header field from the portal config
    */
  public boolean getShowHeader()
  {
      return portal.getShowHeader();
  } // getShowHeader

  /**
   * return the show footer field from the portal config
   */
  public boolean getShowFooter()
  {
    return portal.getShowFooter();
  } // getShowFooter


  /**
   * Return the global configuration setting for showing tabs
   * @return boolean
   */
  public boolean getShowTabs()
  {
      return portal.getShowTabs();
  } // getShowTabs




   /**
    * this method creates the options page url. It depends on edit permission level 1.
    * @return the url of options, or null.
    */
   public String getPortalOptionsUrl()
   {
    // The options URL needs level 1; the admin URL below needs level 3.
    EditPermission p = role.getEditPermission();
    if (p != null && p.hasPermission(1))
        return PortalIDs.makePortalActionURL("Personalize", response);
    return null;
   }

   /**
    * this method creates the admin action url. It depends on edit permission level 3.
    * @return the url of the admin action, or null
    */
   public String getPortalAdminUrl()
   {
    EditPermission p = role.getEditPermission();
    if (p != null && p.hasPermission(3))
       return PortalIDs.makeAdminActionURL(response);
    return null;
   }
   /**
    * this method create the logout url.
    * @return the url of the logout
    */
   public String getPortalLogoutUrl()
   {
      // Logout is offered when enabled globally, or whenever the session carries suInfo.
      if (AuthenticationManager.getShowLogoutButton() || request.getSession().getAttribute("suInfo") != null)
        return PortalIDs.makePortalActionURL("Logout", response);
      else
        return null;
   }

   /**
    * this method construct the help URL. It depends of the role's edit permission
    * @return the help url specific to the EditPermission.level
    */
   public String getPortalHelpUrl()
   {
    String helpURL = null;
    EditPermission p = role.getEditPermission();

    if (p == null)
        helpURL = ("/ovportal/helpservlet");
    else
    {
        switch ( p.getLevel() )
        {
        case 1:
            helpURL = ("/ovportal/helpservlet");
            break;
        case 2:
            helpURL = ("/ovportal/helpservlet");
            break;
        case 3:
            helpURL = ("/ovportal/helpservlet");
            break;
        default:
            helpURL = ("/ovportal/helpservlet");
            break;
        } // end switch
    }// else

    return PortalIDs.makeHelpURL(helpURL, response);
   }


   /**
    * this method get the url for the portal home page.
    * @return the url of portal home
    */
   public String getPortalHomeUrl()
   {
      return (request.getContextPath());
   }


   /**
    * Returns a true/false value for displaying the current user.
    * An assumption is made that the settings for the current role are OK.
    * @return boolean.
    */
   public boolean getShowUserDisplayName()
   {
      // Without a view, the name is shown.
      if (view == null)
        return true;

      return view.getShowUserDisplayName();
   }

   /**
    * Sets the show current user display name flag.
    * @param show True/False call.
    */
   public void setShowUserDisplayName(String show)
   {
      if (view != null)
        view.setShowUserDisplayName(show);
   }

   /**
    * Returns a true/false value for displaying the current time / date on the portal's header.
    * An assumption is made that the settings for the current role are OK.
    * @return boolean.
    */
   public boolean getShowDateTime()
   {
      // Without a view, the date and time are shown.
      if (view == null)
        return true;

      return view.getShowDateTime();
   }

   /**
    * Sets the show current time / date flag.
    * @param show True/False call.
    */
   public void setShowDateTime(String show)
   {
      if (view != null)
        view.setShowDateTime(show);
   }

   // -------------- //
   // Other Features //
   // -------------- //


   /**
    * Reorders the tabs.
    *
    * @param newOrder A string containing the tab ids, in the new
    * desired order.
    */
   public void reorderTabs(String newOrder)
   {
      if (view != null)
      {
      view.reorderSheets(newOrder);
    }
   } // reorderTabs

   private void enableRoleViewPrefs() throws IOException
   {
      // Role, view and preferences are reloaded together so they match the current role. The view
      // may be null, and each view-based method checks for that.
      role = user.getCurrentRole();

      view = role.getPortalView();
      prefs = user.getUserPreferences();
   }

   /**
    * Writes out a module footer.
    * @param out output writer.
    * @param id module ID
    */
   public void getModuleFooter( Writer out, String id ) throws IOException
   {
    // There is output here only when getModuleOutput has already run for this ID with timing on.
    String footer = (String)times.get( id );

    if ( footer != null )
       out.write( footer );

   } // getModuleFooter

   /**
    * Does a module have a footer
    * @param id
    */
   public boolean moduleHasFooter( String id )
   {
      return times.get(id) != null;
   }


   /**
    * checks to see if we have timing turned on.
    */
   private boolean getTiming()
   {
      // The result is decided once per Profile and then kept in timing. A non-empty Timer request
      // parameter overrides the session value. The result is written back to the session so later
      // requests inherit it, and false removes it.
      if( timing == null)
      {
         timing = new Boolean(false);
         String timerStr = request.getParameter( "Timer" );
         HttpSession session = request.getSession(false);
         // An existing session is required here, because getSession(false) does not create one.
         String sessionTimer = (String) session.getAttribute("Timer");

         if ( timerStr != null && timerStr.length() > 0 )
         {
            timing = new Boolean( XMLHelper.getBooleanValue( timerStr ) );
         }
         else
         {
            if ( sessionTimer != null)
            {
               timing = new Boolean( XMLHelper.getBooleanValue( sessionTimer ) );
            }
         }

         if ( timing.booleanValue() )
         {
            session.setAttribute( "Timer", "true");
         }
         else
         {
            session.removeAttribute("Timer");
         }
      }
      return timing.booleanValue();
   }

   public boolean hasPermission(String permission) {
     // The permission name is first mapped to a level. A role with no edit permission has no
     // permissions at all.
     int level = EditPermission.getLevel(permission);
     EditPermission p = role.getEditPermission();
     if (p == null)
       return false;
     return p.hasPermission(level);
   }

   /**
    * Marks the view as dirty so it gets saved.
    */
   void setViewDirty()
   {
    if (view != null)
        view.setDirty();
   } // setViewDirty

   /**
    * Outputs a help file directly.
    * @param out Output writer.
    */
   public void getHelpOutput( Writer out ) throws IOException
   {
    final String PATH_IDENTIFIER = "/Help/";

    String uri  = (String)request.getAttribute("path");

    // The path attribute must start with "/Help/". Its first six characters are dropped without a
    // check, so "/Help/intro.html" becomes "intro.html".
    uri = uri.substring( PATH_IDENTIFIER.length() );

    // Help pages are looked up below the help directory only
    if (hasParentSegment(uri))
    {
        Logging.println(1, PROFILE, "Help page not found: " + uri);
        return;
    } // if

    File page = SIPPath.getHelpFile(uri,request.getLocale());

    // Was found
    if (page != null)
    {
        FileReader reader= new FileReader(page);
        BufferedReader in = new BufferedReader(reader);

        try
        {
            while (in.ready() == true)
            {
                String line = in.readLine();
                if (line != null )
                {
                    out.write(line);
                    out.write('\n');
                }
            } // while
        }
        finally
        {
            in.close();
            reader.close();
        }
    } // if
   } // getHelpOutput


   /**
    * Tells whether a relative path contains a parent directory segment.
    * @param path relative path
    * @return true if any segment is ".."
    */
   private static boolean hasParentSegment(String path)
   {
      // Both '/' and '\' count as separators and segments are trimmed. So "a/../b", "a\..\b" and
      // "a/ .. /b" are refused, while "a..b" and "..x" pass.
      String[] parts = path.split("[/\\\\]");
      for (int i = 0; i < parts.length; i++)
      {
         if ("..".equals(parts[i].trim()))
            return true;
      }
      return false;
   } // hasParentSegment


   /**
    * Returns HttpServletRequest
    * @return the request
    */
   public HttpServletRequest getRequest()
   {
      return request;
   }


   /**
    * Returns if we have a view
    * @return true if a view is present
    */
   public boolean hasView()
   {
      return (null != view);
   }


   /**
    * Takes a List of NameAndTitle objects, looks each Title up in
    * a specified ResourceBundle, and returns localized Pairs
    * @param titleLookup List of NameAndTitle objects
    * @param resources String name of Resources file to use for localization
    * @return List of Pairs of names and localized titles
    */
   private List getAllLocalizedNameAndTitles(List titleLookup, String resources)
   {
      // Input order is kept. Names pass through unchanged and only titles are localized.
      List output = new ArrayList(titleLookup.size());

      NameAndTitle entry = null;
      Iterator iter = titleLookup.iterator();

      OVResourceBundle resourceBundle = OVResourceBundle.getBundle(request, resources, true);

      while (iter.hasNext())
      {
        entry = (NameAndTitle)iter.next();
        String name = entry.getName();
        String title = resourceBundle.getString(entry.getTitle());

        output.add(new Pair(name, title));
    } // while
      return(output);
   } // getAllLocalizedNameAndTitles

}
