/*
 * Lazily loads the "UserRole" resource bundle and sends string lookups, usage and debug flags, and
 * cleanup to it, so every entry point first runs init if it has not yet run.
 */
package com.hp.ov.portal.security;

import com.hp.ov.portal.util.OVResourceBundle;

public class UserRoleResources
{
   private static boolean initialized = false;
   private static final String           RESOURCE_BUNDLE = "UserRole";
   private static OVResourceBundle       bundle          = null;

   /**
    * Each call fetches the bundle again and replaces the shared one, so calling init again after
    * setUsage or setDebug gives a fresh bundle.
    */
   public static synchronized void init()
   {
      bundle = OVResourceBundle.getBundle(RESOURCE_BUNDLE);
      initialized = true;
   }

   public static void setUsage(boolean usage)
   {
      if (!initialized)
      {
         init();
      }
      bundle.setUsage(usage);
   }

   public static void setDebug(boolean debug)
   {
      if (!initialized)
      {
         init();
      }
      bundle.setDebug(debug);
   }

   public static void cleanup()
   {
      if (!initialized)
      {
         init();
      }
      bundle.finalize();
      return;
   }

   public static String gets(String key)
   {
      if (!initialized)
      {
         init();
      }
      return bundle.getString(key);
   }
}
