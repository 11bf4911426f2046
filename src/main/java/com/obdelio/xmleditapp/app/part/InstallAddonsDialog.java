/*
 * Shows a modal dialog with an Install tab and an Uninstall tab and turns the user's selections
 * into an ordered task array. getInstallTasks() loads both panes and shows the dialog, then
 * returns the array that ok() or cancel() stored in tasks while the dialog was shown. ok() extends
 * upgrades into removals and runs the static checkDependencies() check. That check may add
 * required addons as installs before ok() collects the marked removals and installs. Selections
 * are kept as bits 0x100 (remove) and 0x200 (install) in the flags of the Addon objects
 * themselves.
 */
package com.obdelio.xmleditapp.app.part;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.xmleditapp.app.StandAloneApp;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.swing.JTabbedPane;

/**
 * Tab index 0 holds installPane and tab index 1 holds uninstallPane. createForm() relies on this
 * order when setting mnemonics.
 */
public class InstallAddonsDialog extends DialogBase {
    private final StandAloneApp app;
    private JTabbedPane tabs;
    private InstallAddonsPane installPane;
    private InstallAddonsPane uninstallPane;

    // Result of the dialog: removal tasks then install tasks, or null.
    private Addon[] tasks;

    public InstallAddonsDialog(Component parent, String title,
                               StandAloneApp app) {
	super(parent, title, true);
        this.app = app;

	initialize(parent, 95);
	initGlassPane();
    }

    protected Component createForm() {
        tabs = new JTabbedPane(JTabbedPane.TOP);

        installPane = new InstallAddonsPane(false, this.app);
        {
            String s = Msg.msg("install");
            tabs.add(DialogUtil.buttonLabel(s), installPane);

            // A mnemonic is set only when the label's mnemonic character, upper-cased, is an ASCII
            // letter.
            char mnemo = Character.toUpperCase(DialogUtil.buttonMnemonic(s));
            if (mnemo >= 'A' && mnemo <= 'Z') {
                tabs.setMnemonicAt(0, mnemo);
            }
        }

        uninstallPane = new InstallAddonsPane(true, this.app);
        {
            String s = Msg.msg("uninstall");
            tabs.add(DialogUtil.buttonLabel(s), uninstallPane);

            char mnemo = Character.toUpperCase(DialogUtil.buttonMnemonic(s));
            if (mnemo >= 'A' && mnemo <= 'Z') {
                tabs.setMnemonicAt(1, mnemo);
            }
        }

        return tabs;
    }

    /**
     * Installed addons go to the uninstall pane and available ones to the install pane. tasks is
     * reset to null before showing, so a run that ends without ok() returns null.
     */
    public Addon[] getInstallTasks(Addon[] installedAddons, 
                                   Addon[] availableAddons) {
        uninstallPane.setAddons(installedAddons);
        installPane.setAddons(availableAddons);

        tabs.setSelectedIndex(0);
        getRootPane().setDefaultButton(this.dialogButtons[0]);

        pack();
        setLocationRelativeTo(this.dialogAnchor);

        // Must come after pack()!
        uninstallPane.setDividerLocation(0.5);
        installPane.setDividerLocation(0.5);

        tabs.requestFocus();

        this.tasks = null;
        setVisible(true);
        return this.tasks;
    }

    /**
     * Each available addon with both bit 0x200 and bit 8 set marks every installed addon that
     * isSameAddonAs() it for removal. This happens before the dependency check, so the check sees
     * those installed addons as leaving.
     */
    public void ok() {
        Addon[] installedAddons = uninstallPane.getAddons();
        Addon[] availableAddons = installPane.getAddons();

        // An upgrade implies removing the installed version of the same addon.

        for (Addon avail : availableAddons) {
            if ((avail.flags & 0x200) != 0 && 
                    (avail.flags & 8) != 0) {

                for (Addon inst : installedAddons) {
                    if (avail.isSameAddonAs(inst)) {
                        inst.flags |= 0x100;
                    }
                }
            }
        }

        // With autoInstall true, the check may set 0x200 on missing required addons after asking
        // the user; the install loop below then picks them up. When the check fails, the dialog
        // stays open.
        if (!checkDependencies(installedAddons, availableAddons, true, 
                               this)) {
            return;
        }

        ArrayList<Addon> removeTasks = new ArrayList<Addon>();

        for (Addon task : installedAddons) {
            if ((task.flags & 0x100) != 0) {
                removeTasks.add(task);
            }
        }

        ArrayList<Addon> installTasks = new ArrayList<Addon>();

        for (Addon task : availableAddons) {
            if ((task.flags & 0x200) != 0) {
                installTasks.add(task);
            }
        }

        // Classify addon tasks ------------------------------------------

        int nRemove = removeTasks.size();
        int nInstall = installTasks.size();

        // Removals come first and installs after, each group sorted separately so that sorting
        // never mixes them. When nothing is selected, tasks is null, and
        // InstallAddonsAction.init() then returns false.
        int n = nRemove + nInstall;
        if (n == 0) {
            this.tasks = null;

        } else {
            this.tasks = new Addon[n];
            n = 0;

            for (int i = 0; i < nRemove; i++) {
                this.tasks[n++] = removeTasks.get(i);
            }
            if (nRemove > 1) {
                Arrays.sort(this.tasks, 0, nRemove);
            }

            for (int i = 0; i < nInstall; i++) {
                this.tasks[n++] = installTasks.get(i);
            }
            if (nInstall > 1) {
                Arrays.sort(this.tasks, nRemove, nRemove+nInstall);
            }
        }

        setVisible(false);
        dispose();
    }

    public void cancel() {
        this.tasks = null;

        setVisible(false);
        dispose();
    }

    /**
     * UNKNOWN means the addon is neither kept installed nor selected for install.
     */
    private enum State {
        UNKNOWN,
        INSTALLED,
        INSTALL
    }

    /**
     * Each setter writes only once, so the first value wins. INSTALLED is assigned before INSTALL,
     * so an addon both kept and selected stays INSTALLED, and requiredBy and excludedBy name only
     * the first addon that set them.
     */
    private static final class AddonEntry {
        public String name;
        public State state;
        public String requiredBy;
        public String excludedBy;

        public AddonEntry(String name) {
            this.name = name;
            this.state = State.UNKNOWN;
        }

        public void setState(State state) {
            if (this.state == State.UNKNOWN) {
                this.state = state;
            }
        }

        public void setRequiredBy(String requiredBy) {
            if (this.requiredBy == null) {
                this.requiredBy = requiredBy;
            }
        }

        public void setExcludedBy(String excludedBy) {
            if (this.excludedBy == null) {
                this.excludedBy = excludedBy;
            }
        }
    }

    /**
     * Builds a name-to-AddonEntry map. It holds installed addons not marked for removal as
     * INSTALLED, available addons marked 0x200 as INSTALL, and every name reached through requires
     * or excludes. Returns true when there is no conflict, which covers nothing missing,
     * autoInstall false, or the user accepting auto-install. Returns false after declining, or
     * after showing an error that lists all conflicts.
     */
    static boolean checkDependencies(Addon[] installedAddons, 
                                     Addon[] availableAddons, 
                                     boolean autoInstall, 
                                     Component host) {
        HashMap<String,AddonEntry> entries = new HashMap<String,AddonEntry>();

        for (Addon ia : installedAddons) {
            if ((ia.flags & 0x100) == 0) {
                AddonEntry e = new AddonEntry(ia.name);
                e.setState(State.INSTALLED);
                entries.put(e.name, e);
            }
        }

        // Addons whose dependencies have not yet been followed.

        HashMap<String,Addon> unvisitedAddons = new HashMap<String,Addon>();

        for (Addon addon : installedAddons) {
            unvisitedAddons.put(addon.name, addon);
        }

        // Available addons overwrite installed ones of the same name, so dependencies are followed
        // from the available descriptor.
        for (Addon addon : availableAddons) {
            unvisitedAddons.put(addon.name, addon);
        }

        for (Addon ia : installedAddons) {
            if ((ia.flags & 0x100) == 0) {
                addDependencies(ia, entries, unvisitedAddons);
            }
        }

        for (Addon aa : availableAddons) {
            if ((aa.flags & 0x200) != 0) {
                AddonEntry e = entries.get(aa.name);
                if (e == null) {
                    e = new AddonEntry(aa.name);
                    entries.put(e.name, e);
                }
                e.setState(State.INSTALL);
            }
        }

        for (Addon aa : availableAddons) {
            if ((aa.flags & 0x200) != 0) {
                addDependencies(aa, entries, unvisitedAddons);
            }
        }

        ArrayList<AddonEntry> missingEntries = new ArrayList<AddonEntry>();
        ArrayList<Addon> missingAddons = new ArrayList<Addon>();

        boolean hasConflicts = false;

        // A required entry still UNKNOWN is missing. It is collected when an available addon has
        // that name, and otherwise it is a conflict. For example, installed B marked for removal
        // and required by kept A stays UNKNOWN, and is a conflict unless B is also available.
        for (AddonEntry e : entries.values()) {
            if (e.requiredBy != null && e.state == State.UNKNOWN) {
                boolean found = false;

                for (Addon aa : availableAddons) {
                    if (e.name.equals(aa.name)) {
                        missingEntries.add(e);
                        missingAddons.add(aa);

                        found = true;
                        break;
                    }
                }

                if (!found) {
                    // A required addon is neither installed nor available.

                    hasConflicts = true;
                    break;
                }
            }

            // Excluded entries conflict when they are kept, selected or required. Example: kept X
            // excludes Y, and the user selects Y, so Y's excludedBy is X and its state is INSTALL.
            if (e.excludedBy != null && 
                    (e.state != State.UNKNOWN || e.requiredBy != null)) {

                // An excluded addon is installed, to be installed or
                // required.

                hasConflicts = true;
                break;
            }
        }

        // Do it ------------------------------------------------------------

        if (!hasConflicts) {
            int n = missingAddons.size();

            if (n == 0) {
                return true;

            } else if (!autoInstall) {
                // Without autoInstall, missing but available requirements are accepted without any
                // change to flags.
                return true;

            } else {
                final StringBuilder list = new StringBuilder();

                for (int i = 0; i < n; i++) {
                    AddonEntry missingEntry = missingEntries.get(i);
                    if (i > 0) {
                        list.append('\n');
                    }

                    list.append(Msg.msg("requiredAddon", 
                                        missingEntry.name, 
                                        missingEntry.requiredBy));
                }

                if (Alert.confirm(host,
                                  Msg.msg("autoInstallRequiredAddons", 
                                          list.toString()))) {

                    for (Addon missingAddon : missingAddons) {
                        missingAddon.flags |= 0x200;
                    }
                    return true;

                } else {
                    return false;
                }
            }

        } else {
            // For convenience, report at the same time all the conflicts.

            StringBuilder msg = new StringBuilder();
            int n = 0;

            // This second pass scans every entry, unlike the detection loop, which stops at the
            // first conflict. n counts the messages for the title.
            for (AddonEntry e : entries.values()) {
                if (e.requiredBy != null && e.state == State.UNKNOWN) {
                    if (msg.length() > 0) {
                        msg.append("\n\n");
                    }

                    msg.append(Msg.msg("addonIsRequiredBy", e.name, 
                                       e.requiredBy));

                    boolean found = false;

                    for (Addon aa : availableAddons) {
                        if (e.name.equals(aa.name)) {
                            found = true;
                            break;
                        }
                    }

                    // A requirement found only among installed addons is hinted as "don't
                    // uninstall"; one found among available addons is hinted as "must install".
                    if (!found) {
                        found = false;

                        for (Addon ia : installedAddons) {
                            if (e.name.equals(ia.name)) {
                                found = true;
                                break;
                            }
                        }

                        if (found) {
                            msg.append(' ');
                            msg.append(Msg.msg("dontUninstallAddon"));
                        }

                    } else {
                        msg.append(' ');
                        msg.append(Msg.msg("mustInstallAddon"));
                    }

                    n++;
                }

                if (e.excludedBy != null && e.state != State.UNKNOWN) {
                    if (msg.length() > 0) {
                        msg.append("\n\n");
                    }

                    msg.append(Msg.msg("addonIsExcludedBy", e.name, 
                                       e.excludedBy));
                    n++;
                }
            }

            Alert.showError(host, 
                            Msg.msg("installAddonConflicts", Integer.toString(n)), 
                            msg.toString(), 
                            true, 
                            10, 
                            50);
            return false;
        }
    }

    /**
     * Records addon as the requirer of each required name and the excluder of each excluded name,
     * creating entries as needed. It then recurses into each required addon still in
     * unvisitedAddons, so requirements are followed transitively. Removing an addon from the map
     * before recursing ends cycles such as A requiring B and B requiring A.
     */
    private static void addDependencies(Addon addon, 
                                        HashMap<String,AddonEntry> entries, 
                                        HashMap<String,Addon> unvisitedAddons) 
    {
        String[] requires = addon.requires;
        String[] excludes = addon.excludes;

        if (requires != null) {
            for (String require : requires) {
                AddonEntry e = entries.get(require);

                if (e == null) {
                    e = new AddonEntry(require);
                    entries.put(e.name, e);
                }
                e.setRequiredBy(addon.name);
            }
        }

        if (excludes != null) {
            for (String exclude : excludes) {
                AddonEntry e = entries.get(exclude);

                if (e == null) {
                    e = new AddonEntry(exclude);
                    entries.put(e.name, e);
                }
                e.setExcludedBy(addon.name);
            }
        }

        if (requires != null) {
            for (String require : requires) {
                Addon ia = unvisitedAddons.remove(require);

                if (ia != null) {
                    addDependencies(ia, entries, unvisitedAddons);
                }
            }
        }
    }
}
