/*
 * Picks add-on upgrades and removals automatically and reports the outcome. getInstallTasks marks
 * new add-ons to install with bit 0x200 and installed ones to remove with bit 0x100, driven by the
 * "favoriteAddons" preference and other flag bits. It keeps the labels of both groups in fields,
 * asks for one confirmation, checks dependencies and returns the marked add-ons with removals
 * first. showInstallReport renders those same label arrays, so it depends on getInstallTasks
 * having run on this instance.
 */
package com.obdelio.xmleditapp.app.part;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.StringList;
import com.obdelio.util.XMLText;

import java.util.ArrayList;
import java.util.Arrays;

public class UpgradeAddonsAction extends InstallAddonsAction
{
    private String[] upgradedAddonLabels, discardedAddonLabels;

    protected Addon[] getInstallTasks(Addon[] addons, Addon[] newAddons,
        String dialogTitle)
    {
        // With the empty default, no name counts as wanted or unwanted.
        String[] favoriteAddonNames =
            app.getPreferences().getStrings("favoriteAddons", StringList.EMPTY_LIST);

        // Auto-install. ///////////////////////////////////////////////////

        upgradedAddonLabels = new String[newAddons.length];
        int u = 0;

        for(Addon newAddon : newAddons) {
            boolean upgrade = false;

            // An add-on with bit 0x8 is upgraded unless favorites mark it "(REMOVED)" or bit 0x10
            // is set; one without 0x8 is upgraded only if favorites list its plain name last.
            if((newAddon.flags & 0x8) != 0) {
                if(!isUnwanted(favoriteAddonNames, newAddon.name) &&
                   (newAddon.flags & 0x10) == 0) {

                    upgrade = true;
                }
            } else {
                if(isWanted(favoriteAddonNames, newAddon.name))
                    upgrade = true;
            }

            if(upgrade) {
                newAddon.flags |= 0x200;
                // Labels read as "name version", e.g. "foo 1.2".
                upgradedAddonLabels[u++] = label(newAddon);
            }
        }

        upgradedAddonLabels = ArrayUtil.trimToSize(
            upgradedAddonLabels, u);

        // Auto-Uninstall. /////////////////////////////////////////////////

        // Installed add-ons replaced by an upgrade get uninstalled.
        for(Addon newAddon : newAddons) {
            // Installed add-ons matching an upgraded add-on that has bit 0x8 are marked for
            // removal unless they carry bit 0x4.
            if((newAddon.flags & 0x200) != 0 &&
               (newAddon.flags & 0x8) != 0) {

                for(Addon installedAddon : addons) {
                    if(newAddon.isSameAddonAs(installedAddon) &&
                       (installedAddon.flags & 0x4) == 0) {

                        installedAddon.flags |= 0x100;
                    }
                }
            }
        }

        discardedAddonLabels = new String[addons.length];
        int d = 0;

        for(Addon installedAddon : addons) {
            // Further removals: not yet marked, without bit 0x4, and either carrying 0x40 or
            // marked "(REMOVED)" in favorites. Those marked by the upgrade pass are skipped, so
            // they get no label in the discarded list.
            if((installedAddon.flags & 0x100) == 0 &&
               ( (installedAddon.flags & 0x40) != 0 ||
                 isUnwanted(favoriteAddonNames, installedAddon.name) ) &&
               (installedAddon.flags & 0x4) == 0) {

                installedAddon.flags |= 0x100;
                discardedAddonLabels[d++] = label(installedAddon);
            }
        }

        discardedAddonLabels = ArrayUtil.trimToSize(
            discardedAddonLabels, d);

        ////////////////////////////////////////////////////////////

        if(u == 0 && d == 0) {
            // Nothing selected: an info alert, and null means no tasks.
            Alert.showInfo(app.getHostComponent(),
                Msg.msg("noAddonsToUpgrade"));
            return null;
        }

        String message = null;

        if(u > 0) {
            message = Msg.msg("confirmAutoUpgrade",
                joinAddonLabels(upgradedAddonLabels));
        }

        if(d > 0) {
            // When both groups exist, the two messages are joined by a newline.
            message = ((message == null)? "" : message + "\n") +
                Msg.msg("confirmAutoUninstall",
                    joinAddonLabels(discardedAddonLabels));
        }

        if(!Alert.confirm(app.getHostComponent(), message))
            return null;

        // A failed dependency check also returns null.
        if(!InstallAddonsDialog.checkDependencies(
            addons, newAddons, false, app.getHostComponent())) {
            return null;
        }

        ArrayList toUninstall = new ArrayList();

        for(Addon installedAddon : addons) {
            if((installedAddon.flags & 0x100) != 0)
                toUninstall.add(installedAddon);
        }

        ArrayList toInstall = new ArrayList();

        for(Addon newAddon : newAddons) {
            if((newAddon.flags & 0x200) != 0)
                toInstall.add(newAddon);
        }

        int uninstallCount = toUninstall.size();
        int installCount = toInstall.size();

        Addon[] tasks;

        if((uninstallCount + installCount) == 0) {
            tasks = null;
        } else {
            tasks = new Addon[uninstallCount + installCount];
            int t = 0;

            for(int k = 0; k < uninstallCount; ++k)
                tasks[t++] = (Addon) toUninstall.get(k);

            // Removals and installs are sorted separately by Addon's natural order. With 2
            // removals and 3 installs, ranges [0,2) and [2,5) are sorted, keeping every removal
            // ahead of every install.
            if(uninstallCount > 1)
                Arrays.sort(tasks, 0, uninstallCount);

            for(int k = 0; k < installCount; ++k)
                tasks[t++] = (Addon) toInstall.get(k);

            if(installCount > 1)
                Arrays.sort(tasks, uninstallCount,
                            uninstallCount + installCount);
        }

        return tasks;
    }

    /**
     * Scans from the end, so the latest entry decides: ["a", "(REMOVED)a"] gives true,
     * ["(REMOVED)a", "a"] gives false, and no entry for the name gives false.
     */
    private static final boolean isUnwanted(String[] names, String name)
    {
        String markedName = "(REMOVED)" + name;

        for(int i = names.length-1; i >= 0; --i) {
            String entry = names[i];
            if(entry.equals(markedName)) {
                return true;
            } else if(entry.equals(name)) { // Found ordinary name, not marked.
                break; 
            }
        }

        return false;
    }

    /**
     * Mirror of isUnwanted: ["(REMOVED)a", "a"] gives true, ["a", "(REMOVED)a"] gives false.
     */
    private static final boolean isWanted(String[] names, String name)
    {
        String markedName = "(REMOVED)" + name;

        for(int i = names.length-1; i >= 0; --i) {
            String entry = names[i];
            if(entry.equals(name)) {
                return true;
            } else if(entry.equals(markedName)) {
                // Found marked name. Stop searching.
                break;
            }
        }

        return false;
    }

    private static final String label(Addon addon)
    {
        StringBuilder b = new StringBuilder();

        b.append(addon.name);
        b.append(' ');
        b.append(addon.version.toString());

        return b.toString();
    }

    /**
     * Each label on its own line prefixed "- ", with a trailing newline after the last.
     */
    private static final String joinAddonLabels(String[] labels)
    {
        StringBuilder b = new StringBuilder();

        for(String label : labels) {
            b.append("- ");
            b.append(label);
            b.append('\n');
        }

        return b.toString();
    }

    /**
     * Both label arrays are set before any return in getInstallTasks, so after a call they are
     * non-null even when empty.
     */
    protected void showInstallReport(InstallAddonsThread download)
    {
        StringBuilder b = new StringBuilder();

        b.append("<html><body>\n");

        if(upgradedAddonLabels.length > 0) {
            b.append("<h3>");
            XMLText.escapeXML(Msg.msg("upgradedAddons"), b);
            b.append("</h3>\n");
            b.append("<ul>\n");

            for(String label : upgradedAddonLabels) {
                b.append("<li>");
                // Escaping keeps characters such as '<' or '&' in names from breaking the HTML.
                XMLText.escapeXML(label, b);
                b.append('\n');
            }

            b.append("</ul>\n");
        }

        if(discardedAddonLabels.length > 0) {
            b.append("<h3>");
            XMLText.escapeXML(Msg.msg("discardedAddons"), b);
            b.append("</h3>\n");
            b.append("<ul>\n");

            for(String label : discardedAddonLabels) {
                b.append("<li>");
                XMLText.escapeXML(label, b);
                b.append('\n');
            }

            b.append("</ul>\n");
        }

        b.append("</body></html>");

        Alert.showInfoHTML(app.getHostComponent(),
            Msg.msg("restartToApplyChanges"), b.toString(),
            DialogUtil.pxDimension(600, 400).width,
            DialogUtil.pxDimension(600, 400).height);
    }
}
