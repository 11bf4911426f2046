/*
 * Picks add-ons to upgrade or uninstall and returns them as install tasks. getInstallTasks marks
 * the chosen latest add-ons with flag 0x200 and the installed ones to remove with flag 0x100,
 * using the "favoriteAddons" preference and each add-on's flags. It then asks the user to confirm
 * and runs a dependency check. The upgraded and discarded label arrays it fills are reused by
 * showInstallReport, so they are set only after getInstallTasks has run.
 */
package com.obdelio.xmleditapp.app.part;

import com.obdelio.guiutil.Alert;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.StringList;
import com.obdelio.util.XMLText;

import java.util.ArrayList;
import java.util.Arrays;

public class UpgradeAddonsAction extends InstallAddonsAction {
    /**
     * "name version" labels of the add-ons marked for install; filled by getInstallTasks.
     */
    private String[] upgradedAddonLabels;
    private String[] discardedAddonLabels;

    public UpgradeAddonsAction() {
    }

    protected Addon[] getInstallTasks(Addon[] installedAddons,
                                      Addon[] latestAddons,
                                      String self) {
        // Favorites list plain names and "(REMOVED)"-prefixed names; see isWanted and isUnwanted.
        String[] favorites = app.getPreferences()
            .getStrings("favoriteAddons", StringList.EMPTY_LIST);

        upgradedAddonLabels = new String[latestAddons.length];
        int numUpgraded = 0;

        for (Addon latest : latestAddons) {
            boolean wanted = false;

            // With flag 8, an add-on is wanted unless favorites remove it or flag 0x10 is set;
            // without flag 8, only an explicit favorite entry makes it wanted.
            if ((latest.flags & 8) != 0) {
                wanted = !isUnwanted(favorites, latest.name) &&
                         (latest.flags & 0x10) == 0;
            } else {
                wanted = isWanted(favorites, latest.name);
            }

            if (wanted) {
                latest.flags |= 0x200;
                upgradedAddonLabels[numUpgraded++] = label(latest);
            }
        }

        upgradedAddonLabels =
            ArrayUtil.trimToSize(upgradedAddonLabels, numUpgraded);

        // Uninstall the installed versions of the add-ons being upgraded.
        for (Addon latest : latestAddons) {
            // Only latest add-ons carrying both 0x200 and 8 cause their installed versions to be
            // uninstalled; installed add-ons with flag 4 are kept.
            if ((latest.flags & (0x200 | 8)) != (0x200 | 8)) {
                continue;
            }

            for (Addon installed : installedAddons) {
                if (!latest.isSameAddonAs(installed)) {
                    continue;
                }

                if ((installed.flags & 4) != 0) {
                    continue;
                }

                installed.flags |= 0x100;
            }
        }

        discardedAddonLabels = new String[installedAddons.length];
        int numDiscarded = 0;

        for (Addon installed : installedAddons) {
            // Already marked for uninstall by the previous loop, so not listed again as discarded.
            if ((installed.flags & 0x100) != 0) {
                continue;
            }

            // Installed add-ons with flag 0x40 or removed in favorites are discarded, except those
            // with flag 4.
            if ((installed.flags & 0x40) != 0 ||
                isUnwanted(favorites, installed.name)) {

                if ((installed.flags & 4) != 0) {
                    continue;
                }

                installed.flags |= 0x100;
                discardedAddonLabels[numDiscarded++] = label(installed);
            }
        }
        discardedAddonLabels =
            ArrayUtil.trimToSize(discardedAddonLabels, numDiscarded);

        boolean confirm = true;

        // With nothing to do, the user only sees a notice and null is returned.
        if (numUpgraded == 0 && numDiscarded == 0) {
            confirm = false;
            
            Alert.showInfo(
                app.getDialogParent(),
                Msg.msg("noAddonsToUpgrade"));
        } else {
            String message = null;

            if (numUpgraded > 0) {
                message = Msg.msg("confirmAutoUpgrade",
                                  joinAddonLabels(upgradedAddonLabels));
            }

            if (numDiscarded > 0) {
                // When both lists are present, the two confirmation texts are joined with a
                // newline.
                message = ((message == null) ? "" : (message + "\n")) +
                    Msg.msg("confirmAutoUninstall",
                            joinAddonLabels(discardedAddonLabels));
            }

            confirm =
                Alert.confirm(app.getDialogParent(), message);
        }

        if (!confirm) {
            return null;
        }

        // ----------------------------------------

        confirm = InstallAddonsDialog.checkDependencies(
            installedAddons, latestAddons, false, app.getDialogParent());

        if (!confirm) {
            return null;
        }
        
        // ----------------------------------------

        ArrayList<Addon> uninstall = new ArrayList<Addon>();
        for (Addon installed : installedAddons) {
            if ((installed.flags & 0x100) != 0) {
                uninstall.add(installed);
            }
        }

        ArrayList<Addon> install = new ArrayList<Addon>();
        for (Addon latest : latestAddons) {
            if ((latest.flags & 0x200) != 0) {
                install.add(latest);
            }
        }

        final int numUninstall = uninstall.size();
        final int numInstall = install.size();
        Addon[] installTasks = null;

        // The result holds the uninstall tasks first and then the install tasks, each range sorted
        // by Addon's natural ordering; for example 2 uninstalls and 3 installs fill indexes 0 to 1
        // and 2 to 4.
        if (numUninstall + numInstall == 0) {
            return null;
        } else {
            installTasks = new Addon[numUninstall + numInstall];

            int j = 0;

            for (int i = 0; i < numUninstall; i++) {
                installTasks[j++] = uninstall.get(i);
            }

            // Sort the uninstall tasks.
            if (numUninstall > 1) {
                Arrays.sort(installTasks, 0, numUninstall);
            }

            for (int i = 0; i < numInstall; i++) {
                installTasks[j++] = install.get(i);
            }

            // Sort the install tasks.
            if (numInstall > 1) {
                Arrays.sort(installTasks, numUninstall, numUninstall + numInstall);
            }
        }

        return installTasks;
    }

    /**
     * Scans from the end so that the last matching entry decides: ["x", "(REMOVED)x"] makes "x"
     * unwanted, ["(REMOVED)x", "x"] does not. No entry gives false.
     */
    private static final boolean isUnwanted(String[] favorites,
                                            String name) {
        // The last matching entry wins.
        String removed = "(REMOVED)" + name;

        for (int i = favorites.length - 1; i >= 0; --i) {
            String entry = favorites[i];

            if (entry.equals(removed)) {
                return true;
            } else if (entry.equals(name)) {
                return false;
            }
        }

        return false;
    }

    /**
     * Mirror of isUnwanted: the last entry equal to name gives true, a later "(REMOVED)" entry
     * gives false, and no entry gives false.
     */
    private static final boolean isWanted(String[] favorites,
                                          String name) {
        // The last matching entry wins.
        String removed = "(REMOVED)" + name;

        for (int i = favorites.length - 1; i >= 0; --i) {
            String entry = favorites[i];

            if (entry.equals(name)) {
                return true;
            } else if (entry.equals(removed)) {
                return false;
            }
        }

        return false;
    }

    private static final String label(Addon addon) {
        StringBuilder buf = new StringBuilder();
        buf.append(addon.name);
        buf.append(' ');
        buf.append(addon.version.toString());
        return buf.toString();
    }

    /**
     * One "- label" line per label; an empty array gives an empty string.
     */
    private static final String joinAddonLabels(String[] addonLabels) {
        StringBuilder buf = new StringBuilder();

        for (String label : addonLabels) {
            buf.append("- ");
            buf.append(label);
            buf.append('\n');
        }

        return buf.toString();
    }

    /**
     * Builds an HTML report with a heading and an escaped list for each non-empty label array,
     * shown in a 600 by 400 dialog.
     */
    protected void showInstallReport(InstallAddonsThread thread) {
        StringBuilder buf = new StringBuilder();
        buf.append("<html><body>\n");

        if (upgradedAddonLabels.length > 0) {
            buf.append("<h3>");
            XMLText.escapeXML(Msg.msg("upgradedAddons"), buf);
            buf.append("</h3>\n");

            buf.append("<ul>\n");
            for (String entry : upgradedAddonLabels) {
                buf.append("<li>");
                XMLText.escapeXML(entry, buf);
                buf.append('\n');
            }
            buf.append("</ul>\n");
        }

        if (discardedAddonLabels.length > 0) {
            buf.append("<h3>");
            XMLText.escapeXML(Msg.msg("discardedAddons"), buf);
            buf.append("</h3>\n");

            buf.append("<ul>\n");
            for (String entry : discardedAddonLabels) {
                buf.append("<li>");
                XMLText.escapeXML(entry, buf);
                buf.append('\n');
            }
            buf.append("</ul>\n");
        }

        buf.append("</body></html>");

        Alert.showInfoHTML(app.getDialogParent(),
                           Msg.msg("restartToApplyChanges"),
                           buf.toString(),
                           600, 400);
    }
}
