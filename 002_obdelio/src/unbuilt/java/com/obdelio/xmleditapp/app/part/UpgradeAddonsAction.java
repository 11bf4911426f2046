/*
 * Works out which new add-ons to install and which installed add-ons to remove during an upgrade,
 * by setting bits in each Addon's flags, and returns them as one ordered task array.
 * getInstallTasks picks new add-ons that have flag 8 or are named in the "favoriteAddons"
 * preference, then marks installed ones for removal, asks for confirmation and checks
 * dependencies. Along the way it fills two label arrays. showInstallReport reads those arrays, so
 * it relies on getInstallTasks having run first.
 */
package com.obdelio.xmleditapp.app.part;

import com.obdelio.guiutil.Alert;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.StringList;
import com.obdelio.util.StringUtil;
import com.obdelio.util.XMLText;

import java.util.ArrayList;
import java.util.Arrays;

public class UpgradeAddonsAction extends InstallAddonsAction
{
   private String[] upgradedAddonLabels;
   private String[] obsoleteAddonLabels;


   /**
    * Returns null when the user declines the obsolete removals, when nothing qualifies, or when
    * the dependency check fails. Otherwise it returns the removals (flag 0x100) followed by the
    * installs (flag 0x200).
    */
   protected Addon[] getInstallTasks(Addon[] installedAddons, 
      Addon[] newAddons, String title) {
      // A null default means favoriteAddons may be null, hence the null check before
      // StringList.contains.
      String[] favoriteAddons = app.getPreferences().getStrings(
         "favoriteAddons", null);
      boolean favoriteAddon;
      int i, j, n;
      Addon addon, addonOfList;

      // Mark the built-in and favorite new add-ons as to be installed.
      n = 0;
      // Sized for the case where every new add-on qualifies, and n counts the filled slots. For
      // example, 5 new add-ons with 2 qualifying leave n at 2, and trimToSize cuts the array to 2
      // labels.
      upgradedAddonLabels = new String[newAddons.length];

      for (i = 0; i < newAddons.length; ++i) {
         addon = newAddons[i];
         favoriteAddon = false;

         // Flag 8 alone is enough, and the preference list is consulted only when it is absent.
         if ((addon.flags & 8) != 0) {
            favoriteAddon = true;
         } else if (favoriteAddons != null) {
            if (StringList.contains(favoriteAddons, addon.name)) {
               favoriteAddon = true;
            }
         } 

         if (favoriteAddon) {
            addon.flags |= 0x200;
            upgradedAddonLabels[n++] = label(addon);
         }
      }

      upgradedAddonLabels = (String[]) 
         ArrayUtil.trimToSize(upgradedAddonLabels, n);

      // Mark the installed add-ons replaced by built-in new add-ons as to be
      // uninstalled.
      for (i = 0; i < newAddons.length; ++i) {
         addon = newAddons[i];

         // Only new add-ons carrying both 0x200 and 8 cause replacements, so one picked only
         // through the favourites preference leaves its installed counterpart untouched. Every
         // installed add-on that isSameAddonAs matches gets 0x100, even if there are several.
         if ((addon.flags & 0x200) != 0 &&
             (addon.flags & 8) != 0) {
            for (j = 0; j < installedAddons.length; ++j) {
               addonOfList = installedAddons[j];

               if (addon.isSameAddonAs(addonOfList)) {
                  addonOfList.flags |= 0x100;
               }
            }
         }
      }

      // Also mark as to be uninstalled the remaining installed add-ons
      // having flag 0x20.
      n = 0;
      obsoleteAddonLabels = new String[installedAddons.length];

      for (i = 0; i < installedAddons.length; ++i) {
         addon = installedAddons[i];

         // Skipping add-ons already marked by the loop above keeps replaced add-ons out of the
         // obsolete list, so only flag-0x20 removals are shown for confirmation.
         if ((addon.flags & 0x100) == 0) {
            if ((addon.flags & 0x20) != 0) {
               addon.flags |= 0x100;
               obsoleteAddonLabels[n++] = label(addon);
            }
         }
      }

      obsoleteAddonLabels = (String[]) 
         ArrayUtil.trimToSize(obsoleteAddonLabels, n);

      // The question is asked only when something is obsolete, and declining cancels the whole
      // upgrade, not just the removals.
      if (obsoleteAddonLabels.length > 0 && !Alert.confirm(app.getDialogParent(),
         Msg.msg("uninstallObsoleteAddons") + "\n\n" +
         StringUtil.join("\n", obsoleteAddonLabels))) {
         return null;
      }

      // Reached only after any confirmation, so the "nothing to upgrade" notice appears only when
      // neither list has an entry.
      if (upgradedAddonLabels.length == 0 && 
          obsoleteAddonLabels.length == 0) {
         Alert.showInfo(app.getDialogParent(), 
            Msg.msg("noAddonsToUpgrade"));
         return null;
      }

      // A false result from the dependency check aborts with null before any task list is built.
      if (!InstallAddonsDialog.checkDependencies(installedAddons, 
         newAddons, false, app.getDialogParent())) {
         return null;
      }

      // Collect the tasks to carry out.
      ArrayList oldTasks = new ArrayList();

      for (i = 0; i < installedAddons.length; ++i) {
         addon = installedAddons[i];
         if ((addon.flags & 0x100) != 0) {
            // Always uninstalled.
            oldTasks.add(addon);
         }
      }

      ArrayList newTasks = new ArrayList();

      for (i = 0; i < newAddons.length; ++i) {
         addon = newAddons[i];
         if ((addon.flags & 0x200) != 0) {
            // Always installed.
            newTasks.add(addon);
         }
      }

      // Build tasks from oldTasks and newTasks.
      Addon[] tasks;
      int nOldTasks, nNewTasks;

      nOldTasks = oldTasks.size();
      nNewTasks = newTasks.size();

      if (nOldTasks + nNewTasks == 0) {
         tasks = null;
      } else {
         tasks = new Addon[nOldTasks + nNewTasks];

         // Uninstall tasks always first.
         n = 0;

         // Each range is sorted separately, which keeps every removal ahead of every install.
         // Arrays.sort requires Addon to be Comparable.
         for (i = 0; i < nOldTasks; ++i) {
            tasks[n++] = (Addon) oldTasks.get(i);
         }
         if (nOldTasks > 1) {
            Arrays.sort(tasks, 0, nOldTasks);
         }

         // Then install tasks.
         for (i = 0; i < nNewTasks; ++i) {
            tasks[n++] = (Addon) newTasks.get(i);
         }
         if (nNewTasks > 1) {
            Arrays.sort(tasks, nOldTasks, nOldTasks + nNewTasks);
         }
      }

      return tasks;
   }

   /**
    * Produces the add-on name, a space, then the text of its version, as shown in the confirmation
    * and in the report.
    */
   private static final String label(Addon addon) {
      StringBuilder b = new StringBuilder();
      b.append(addon.name);
      b.append(' ');
      b.append(addon.version.toString());
      return b.toString();
   }


   /**
    * Builds an HTML page with one heading and list per non-empty label array, and omits a section
    * when its array is empty. Labels and messages are escaped, so markup characters in add-on
    * names do not alter the HTML.
    */
   protected void showInstallReport(InstallAddonsThread installer) {
      StringBuilder b = new StringBuilder();
      b.append("<html><body>\n");

      if (upgradedAddonLabels.length > 0) {
         b.append("<h3>");
         XMLText.escapeXML(Msg.msg("upgradedAddons"), b);
         b.append("</h3>\n");

         b.append("<ul>\n");
         for (int i = 0; i < upgradedAddonLabels.length; ++i) {
            b.append("<li>");
            XMLText.escapeXML(upgradedAddonLabels[i], b);
            b.append('\n');
         }
         b.append("</ul>\n");
      }

      if (obsoleteAddonLabels.length > 0) {
         b.append("<h3>");
         XMLText.escapeXML(Msg.msg("uninstalledObsoleteAddons"), b);
         b.append("</h3>\n");

         b.append("<ul>\n");
         for (int i = 0; i < obsoleteAddonLabels.length; ++i) {
            b.append("<li>");
            XMLText.escapeXML(obsoleteAddonLabels[i], b);
            b.append('\n');
         }
         b.append("</ul>\n");
      }

      b.append("</body></html>");

      Alert.showInfoHTML(app.getDialogParent(), Msg.msg("restartToApplyChanges"), 
         b.toString(), 600, 400);
   }
}
