/*
 * Shows a modal choice of addons to install or uninstall and turns the user's selection into an
 * ordered task list. getInstallTasks fills the Install tab with available addons and the Uninstall
 * tab with installed ones, then shows the dialog. After setVisible(true) returns, it hands back
 * whatever ok() or cancel() left in tasks. ok() works on the Addon flag bits: 0x200 means install,
 * 0x100 means uninstall and 8 means same version. It marks installed copies that a same-version
 * install replaces, then runs checkDependencies over requires and excludes, which may add required
 * addons after a confirmation. It then builds the array with sorted uninstall tasks first and
 * sorted install tasks after them.
 */
package com.obdelio.xmleditapp.app.part;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JTabbedPane;

public class InstallAddonsDialog extends DialogBase
{
    private JTabbedPane tabs;

    private InstallAddonsPane addPane;
    private InstallAddonsPane removePane;

    /**
     * Result of the last showing: null after a cancel or when nothing was selected, otherwise the
     * ordered tasks.
     */
    private Addon[] tasks;

    public InstallAddonsDialog(Component dialogParent, String title)
    {
        super(dialogParent, title, 95);

        initGlassPane();
    }// <init>()

    //// Implementation of DialogBase //////////////////////////////////////

    protected Component createForm()
    {
        tabs = new JTabbedPane(JTabbedPane.TOP);

        addPane = new InstallAddonsPane(false);
        String title = Msg.msg("install");
        tabs.add(DialogUtil.buttonLabel(title), addPane);

        // A mnemonic is set only when the label's mnemonic character, upper-cased, is an ASCII
        // letter; otherwise the tab gets none.
        char mnemonic = Character.toUpperCase(
            DialogUtil.buttonMnemonic(title));
        if (mnemonic >= 'A' && mnemonic <= 'Z')
            tabs.setMnemonicAt(0, mnemonic);

        removePane = new InstallAddonsPane(true);
        title = Msg.msg("uninstall");
        tabs.add(DialogUtil.buttonLabel(title), removePane);

        mnemonic = Character.toUpperCase(
            DialogUtil.buttonMnemonic(title));
        if (mnemonic >= 'A' && mnemonic <= 'Z')
            tabs.setMnemonicAt(1, mnemonic);

	return tabs;
    }// createForm()

    //// API ///////////////////////////////////////////////////////////////

    public Addon[] getInstallTasks(Addon[] installedAddons, Addon[] availableAddons)
    {
        removePane.setAddons(installedAddons);
        addPane.setAddons(availableAddons);

        // Each showing starts on the Install tab with the first dialog button as the default
        // button.
        tabs.setSelectedIndex(0);
        getRootPane().setDefaultButton(dialogButtons[0]);

        pack();
        setLocationRelativeTo(dialogAnchor);
        removePane.setDividerLocation(0.5);
        addPane.setDividerLocation(0.5);
        tabs.requestFocus();
 
        // Resetting tasks first keeps a result from an earlier showing from being returned if the
        // dialog closes without ok() or cancel().
        tasks = null;
        setVisible(true);
        return tasks;
     }// getInstallTasks()

    //// Implementation of DialogBase //////////////////////////////////////

    public void ok()
    {
        // Flags are changed in place on these Addon objects, which the panes return with the
        // user's selections.
        Addon[] installedAddons = removePane.getAddons();
        Addon[] availableAddons = addPane.getAddons();

        // An available addon selected for installation which has the
        // same version as an installed addon replaces it: mark the
        // matching installed addon for uninstallation.

        for (int i = 0; i < availableAddons.length; ++i)
        {
            Addon availableAddon = availableAddons[i];

            // Example: installing version 2 of X while version 2 of X is installed and the
            // same-version bit is set marks the installed X with 0x100, so it is removed before
            // the new copy is installed.
            if ((availableAddon.flags & 0x200) != 0 && // Install.
                (availableAddon.flags & 8) != 0) // Same version.
            {
                for (int j = 0; j < installedAddons.length; ++j)
                {
                    Addon installedAddon = installedAddons[j];

                    if (availableAddon.isSameAddonAs(installedAddon))
                    {
                        installedAddon.flags |= 0x100; // Uninstall.
                    }
                }
            }
        }

        // On a conflict or a refused auto-install, the dialog stays open so the user can change
        // the selection.
        if (!checkDependencies(installedAddons, availableAddons, true, this))
            return;

        // Create list of install tasks ////////////////////////////////////

        // Uninstall tasks come first.

        ArrayList uninstallTasks = new ArrayList();
        for (int i = 0; i < installedAddons.length; ++i)
        {
            Addon addon = installedAddons[i];
            if ((addon.flags & 0x100) != 0)
                uninstallTasks.add(addon);
        }

        ArrayList installTasks = new ArrayList();
        for (int i = 0; i < availableAddons.length; ++i)
        {
            Addon addon = availableAddons[i];
            if ((addon.flags & 0x200) != 0)
                installTasks.add(addon);
        }

        int nuninstall = uninstallTasks.size();
        int ninstall = installTasks.size();

        // An empty selection yields null, which makes InstallAddonsAction.init() return false.
        if (nuninstall + ninstall == 0)
        {
            tasks = null;
        }
        else
        {
            tasks = new Addon[nuninstall + ninstall];

            int pos = 0;
            for (int i = 0; i < nuninstall; ++i)
                tasks[pos++] = (Addon) uninstallTasks.get(i);
            // Each group is sorted separately by the Addon natural ordering. For example, with 2
            // uninstalls and 3 installs, the ranges [0,2) and [2,5) are sorted, so uninstalls
            // always stay in front.
            if (nuninstall > 1)
                Arrays.sort(tasks, 0, nuninstall);

            for (int i = 0; i < ninstall; ++i)
                tasks[pos++] = (Addon) installTasks.get(i);
            if (ninstall > 1)
                Arrays.sort(tasks, nuninstall, nuninstall + ninstall);
        }

        // Hiding the dialog lets the pending setVisible(true) in getInstallTasks return with the
        // tasks just built.
        setVisible(false);
        dispose();
    }// ok()

    public void cancel()
    {
        tasks = null;

        setVisible(false);
        dispose();
    }// cancel()

    //// Dependency checking ///////////////////////////////////////////////

    private static enum State
    {
        /**
         * UNKNOWN means the addon is neither installed and kept nor selected for install.
         */
        UNKNOWN,
        INSTALLED,
        INSTALL
    }

    /**
     * Name-keyed record used only during checkDependencies. Its setters only fill empty values, so
     * the first state, the first requirer and the first excluder recorded are kept.
     */
    private static final class AddonEntry
    {
        public String name;
        public State state;
        public String requiredBy;
        public String excludedBy;

        public AddonEntry(String name_)
        {
            name = name_;
            state = State.UNKNOWN;

            // requiredBy and excludedBy are left null by default.
        }

        public void setState(State state_)
        {
            if (state == State.UNKNOWN)
                state = state_;
        }

        public void setRequiredBy(String requiredBy_)
        {
            if (requiredBy == null)
                requiredBy = requiredBy_;
        }

        public void setExcludedBy(String excludedBy_)
        {
            if (excludedBy == null)
                excludedBy = excludedBy_;
        }
    }

    /**
     * Builds a name map of addons that will be present, replays the requires and excludes of every
     * kept or selected addon, and then looks for conflicts. It returns false on a conflict or when
     * the user declines the auto-install.
     */
    static boolean checkDependencies(
        Addon[] installedAddons,
        Addon[] availableAddons,
        boolean allowAutoInstall,
        Component dialogAnchor)
    {
        HashMap addonsMap = new HashMap();
        HashMap addonsByNameMap;

        for (int i = 0; i < installedAddons.length; ++i)
        {
            Addon addon = installedAddons[i];
            // Addons marked for uninstall get no INSTALLED entry, so they count as absent when
            // requirements are checked.
            if ((addon.flags & 0x100) == 0)
            {
                AddonEntry addonEntry = new AddonEntry(addon.name);
                addonEntry.setState(State.INSTALLED);
                addonsMap.put(addonEntry.name, addonEntry);
            }
        }

        addonsByNameMap = new HashMap();
        for (int i = 0; i < installedAddons.length; ++i)
        {
            Addon addon = installedAddons[i];
            // Available addons are put second, so for a name found in both lists the lookup
            // returns the available Addon.
            addonsByNameMap.put(addon.name, addon);
        }
        for (int i = 0; i < availableAddons.length; ++i)
        {
            Addon addon = availableAddons[i];
            addonsByNameMap.put(addon.name, addon);
        }

        for (int i = 0; i < installedAddons.length; ++i)
        {
            Addon addon = installedAddons[i];
            if ((addon.flags & 0x100) == 0)
                addDependencies(addon, addonsMap, addonsByNameMap);
        }

        // setState keeps INSTALLED for an installed addon that is also selected for install,
        // because only UNKNOWN can be changed.
        for (int i = 0; i < availableAddons.length; ++i)
        {
            Addon addon = availableAddons[i];
            if ((addon.flags & 0x200) != 0)
            {
                AddonEntry addonEntry = (AddonEntry) addonsMap.get(addon.name);
                if (addonEntry == null)
                    addonEntry = new AddonEntry(addon.name);
                addonEntry.setState(State.INSTALL);
                addonsMap.put(addonEntry.name, addonEntry);
            }
        }

        // Dependencies of kept installed addons were recorded before these, so requiredBy and
        // excludedBy name an installed addon first when both apply.
        for (int i = 0; i < availableAddons.length; ++i)
        {
            Addon addon = availableAddons[i];
            if ((addon.flags & 0x200) != 0)
                addDependencies(addon, addonsMap, addonsByNameMap);
        }

        ArrayList requiredAddonEntryList = new ArrayList();
        ArrayList requiredAddonList = new ArrayList();
        boolean conflict = false;

        // A required entry that is UNKNOWN needs an available addon of that name to install
        // automatically, otherwise it is a conflict. The scan stops at the first conflict, and the
        // report below then rescans every entry.
        for (Iterator entries = addonsMap.values().iterator();
                entries.hasNext(); )
        {
            AddonEntry entry = (AddonEntry) entries.next();

            if (entry.requiredBy != null && entry.state == State.UNKNOWN)
            {
                boolean found = false;

                for (int i = 0; i < availableAddons.length; ++i)
                {
                    Addon addon = availableAddons[i];
                    if (entry.name.equals(addon.name))
                    {
                        requiredAddonEntryList.add(entry);
                        requiredAddonList.add(addon);
                        found = true;
                        break;
                    }
                }

                if (!found)
                {
                    conflict = true;
                    break;
                }
            }

            // An excluded name is a conflict when it will be present or is required; an excluded
            // name that is merely UNKNOWN is fine.
            if (entry.excludedBy != null &&
                (entry.state != State.UNKNOWN ||
                 entry.requiredBy != null))
            {
                conflict = true;
                break;
            }
        }

        if (conflict)
        {
            StringBuilder sb = new StringBuilder();
            int count = 0;

            for (Iterator entries = addonsMap.values().iterator();
                    entries.hasNext(); )
            {
                AddonEntry entry = (AddonEntry) entries.next();

                if (entry.requiredBy != null && entry.state == State.UNKNOWN)
                {
                    if (sb.length() > 0)
                        sb.append("\n\n");

                    sb.append(
                        Msg.msg("addonIsRequiredBy",
                                entry.name,
                                entry.requiredBy));

                    // The hint depends on where the missing name occurs: if it is available, the
                    // user must install it; if it is only installed (so it is being uninstalled),
                    // the user must keep it; if it is in neither list, no hint is added.
                    boolean inAvailableAddons = false;
                    for (int i = 0; i < availableAddons.length; ++i)
                    {
                        Addon addon = availableAddons[i];
                        if (entry.name.equals(addon.name))
                        {
                            inAvailableAddons = true;
                            break;
                        }
                    }

                    if (!inAvailableAddons)
                    {
                        boolean inInstalledAddons = false;
                        for (int i = 0; i < installedAddons.length; ++i)
                        {
                            Addon addon = installedAddons[i];
                            if (entry.name.equals(addon.name))
                            {
                                inInstalledAddons = true;
                                break;
                            }
                        }

                        if (inInstalledAddons)
                            sb.append(' ').append(Msg.msg("dontUninstallAddon"));
                    }
                    else
                        sb.append(' ').append(Msg.msg("mustInstallAddon"));

                    ++count;
                }

                if (entry.excludedBy != null &&
                    entry.state != State.UNKNOWN)
                {
                    if (sb.length() > 0)
                        sb.append("\n\n");

                    sb.append(
                        Msg.msg("addonIsExcludedBy",
                                entry.name,
                                entry.excludedBy));

                    ++count;
                }
            }

            // count is the number of problems listed in the message.
            Alert.showError(dialogAnchor, 
                            Msg.msg("installAddonConflicts", Integer.toString(count)),
                            sb.toString(), true, 10, 50);
        }
        else if (requiredAddonList.size() > 0 && allowAutoInstall)
        {
            StringBuilder sb = new StringBuilder();

            for (int i = 0; i < requiredAddonList.size(); ++i)
            {
                AddonEntry entry = (AddonEntry) requiredAddonEntryList.get(i);

                if (i > 0)
                    sb.append('\n');

                sb.append(Msg.msg("requiredAddon", entry.name, entry.requiredBy));
            }

            if (Alert.confirm(dialogAnchor, Msg.msg("autoInstallRequiredAddons", sb.toString())))
            {
                for (int i = 0; i < requiredAddonList.size(); ++i)
                {
                    Addon addon = (Addon) requiredAddonList.get(i);
                    addon.flags |= 0x200;
                }
            }
            else
                conflict = true;
        }

        return !conflict;
    }// checkDependencies()

    /**
     * Records which addon requires or excludes each name, creating UNKNOWN entries for names not
     * seen yet, then recurses into each required addon's own requires and excludes. Example: if A
     * requires B and B requires C, processing A marks B as required by A, then processes B and
     * marks C as required by B.
     */
    private static void addDependencies(
        Addon addon,
        HashMap addonsMap,
        HashMap addonsByNameMap)
    {
        String[] requires = addon.requires;
        String[] excludes = addon.excludes;

        AddonEntry addonEntry;

        if (requires != null)
        {
            for (int i = 0; i < requires.length; ++i)
            {
                addonEntry = (AddonEntry) addonsMap.get(requires[i]);
                if (addonEntry == null)
                {
                    addonEntry = new AddonEntry(requires[i]);
                    addonsMap.put(addonEntry.name, addonEntry);
                }

                addonEntry.setRequiredBy(addon.name);
            }
        }

        if (excludes != null)
        {
            for (int i = 0; i < excludes.length; ++i)
            {
                addonEntry = (AddonEntry) addonsMap.get(excludes[i]);
                if (addonEntry == null)
                {
                    addonEntry = new AddonEntry(excludes[i]);
                    addonsMap.put(addonEntry.name, addonEntry);
                }

                addonEntry.setExcludedBy(addon.name);
            }
        }

        if (requires != null)
        {
            for (int i = 0; i < requires.length; ++i)
            {
                // Each required addon is taken out of the lookup map before its recursion, so
                // during one checkDependencies call it is expanded at most once through
                // requirements, even in a cycle such as A requires B and B requires A.
                Addon requiredAddon =
                    (Addon) addonsByNameMap.remove(requires[i]);
                if (requiredAddon != null)
                {
                    // Removing the addon from the map prevents
                    // infinite recursion.

                    addDependencies(
                        requiredAddon, addonsMap, addonsByNameMap);
                }
            }
        }
    }// addDependencies()
}
