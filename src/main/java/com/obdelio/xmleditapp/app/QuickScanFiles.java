/*
 * Fills the startup app-spec map from a serialized cache of an earlier add-on scan when that cache
 * is still valid, and falls back to a full scan otherwise. scanFiles first does the same base
 * setup as the superclass (install directory, preferences directory, proxies, GUI spec), then
 * looks for cache/start/start.ser under the user preferences directory. If loadQuickStartInfo
 * accepts the file, only the cached entries are copied in and the scan is skipped.
 * saveQuickStartInfo writes the infoKeys entries plus the OS/arch string and a fixed Long marker.
 * Loading accepts a cache only when both of those match, so save and load must keep the same
 * constant and key list.
 */
package com.obdelio.xmleditapp.app;

import com.obdelio.util.FileUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

final class QuickScanFiles extends ScanFiles
{
   public void scanFiles(Map<String, Object> appSpecs)
      throws RuntimeException
   {
      // A null install directory means no class path entry matched, and startup is aborted with a
      // localized message.
      File installDir = installDir();
      if (installDir == null)
         throw new RuntimeException(Msg.msg("installDirNotFound"));
      
      appSpecs.put("installDirectory", installDir);

      File userPreferencesDir = userPreferencesDir();
      if (userPreferencesDir != null)
         appSpecs.put("userPreferencesDirectory", userPreferencesDir);

      Properties preferenceProperties = configureProxies(userPreferencesDir);
      if (preferenceProperties != null)
         appSpecs.put("preferenceProperties", preferenceProperties);

      String guiSpecLocation = getNonEmptyProperty(guiSpecProperty);
      if (guiSpecLocation != null)
         appSpecs.put("guiSpecLocation", guiSpecLocation);

      // ---

      File startupDir = null;
      File startupInfo = null;

      // Without a preferences directory there is no cache location, so the full scan below always
      // runs.
      if (userPreferencesDir != null) {
         startupDir = new File(userPreferencesDir,
                               "cache" + File.separatorChar + "start");	             
         startupInfo = new File(startupDir, "start.ser");
      }

      // On a cache hit no add-on directory is walked, so startErrors is not set and directories
      // marked as removed are not deleted during this start.
      if (startupInfo != null && 
          startupInfo.isFile() && loadQuickStartInfo(startupInfo, appSpecs)) {
         return;
      }

      // A cache that failed to load or did not match is discarded here so it is not tried again on
      // the next start.
      if (startupDir != null && startupDir.isDirectory())
         FileUtil.doEmptyDir(startupDir);

      scanFiles(installDir, userPreferencesDir, true, appSpecs);
   }

   private static boolean loadQuickStartInfo(File startupInfo, 
                                             Map<String, Object> appSpecs)
   {
      Map<String, Object> savedAppSpecs = null;

      // Any failure (missing file, corrupt stream, unknown class, an object that is not a Map)
      // leaves savedAppSpecs null and counts as a cache miss.
      try {
         savedAppSpecs = doLoadQuickStartInfo(startupInfo);
      } catch (Exception ex) {
         // Ignore.
      }

      // The stored marker must equal the constant written by saveQuickStartInfo and the OS/arch
      // string must equal the current one; changing the constant in only one of the two methods
      // makes every cache miss.
      if (savedAppSpecs != null &&
          new Long(1445618786071L).equals(savedAppSpecs.get(validityDateKey)) &&
          OsArchUtil.OS_NAME_ARCH.equals(savedAppSpecs.get(osNameArchKey))) {

         for (String key : infoKeys) {
            Object value = savedAppSpecs.get(key);

            if (value != null)
               appSpecs.put(key, value);
         }

         return true;
      } else
         return false;
   }

   @SuppressWarnings("unchecked")
   private static Map<String, Object> doLoadQuickStartInfo(File startupInfo)
      throws Exception
   {
      ObjectInputStream in = null;

      in = new ObjectInputStream(
         new BufferedInputStream(new FileInputStream(startupInfo), 65535));
      try {
         return (Map<String, Object>) in.readObject();
      } finally {
         in.close();
      }
   }

   public static void saveQuickStartInfo(Map<String, Object> appSpecs, 
                                         File toStartupInfo)
      throws Exception
   {
      // Keys whose value is null are not stored, so a later load leaves those keys absent from
      // appSpecs.
      Map<String, Object> savedAppSpecs = new HashMap<String, Object>(); 

      savedAppSpecs.put(osNameArchKey, OsArchUtil.OS_NAME_ARCH);
      savedAppSpecs.put(validityDateKey, new Long(1445618786071L));

      for (String key : infoKeys) {
         Object value = appSpecs.get(key);

         if (value != null)
            savedAppSpecs.put(key, value);
      }	

      ObjectOutputStream out = null;

      // The start directory must already exist; otherwise FileOutputStream throws and the
      // exception reaches the caller.
      out = new ObjectOutputStream(
         new BufferedOutputStream(new FileOutputStream(toStartupInfo), 65535));
      try {
         out.writeObject(savedAppSpecs);
         out.flush();
      } finally {
         out.close();
      }
   }

   private static final String validityDateKey = "validityDate";
   private static final String osNameArchKey = "osNameArch";

   /**
    * The keys saved and restored, matching the names the four-argument scanFiles puts; startErrors
    * is not among them, so errors from the scan that produced the cache are not replayed.
    */
   private static final String[] infoKeys = {
      "drivePluginClassNames",
      "foProcessorPluginClassNames",
      "imageToolkitPluginClassNames",
      "spellCheckerPluginClassNames",
      "configurationURLs",
      "xmlCatalogURLs",
      "guiCustomizationURLs",
      "jarURLs"
   };
}
