/*
 * Builds the application's menu bar from the static MENU_SPECS table, looking up each entry's
 * action name through App; names with no App action become help items or disabled placeholders.
 * The File, Style and Window menus each get a listener that, every time the menu opens, strips
 * everything past the table's static entries and appends a fresh list of recent files, style
 * sheets or open editors. editorChanged fills the one configuration-specific menu from the active
 * document's Configuration "menu" entry, or clears it, and sorts its actions into two arrays so
 * each can be refreshed at the right moment. configure is separate from the constructor and fills
 * the format plugin options submenu.
 */
package com.obdelio.xmleditapp.app;

import com.obdelio.xmledit.awtutil.ImageResource;
import com.obdelio.xmledit.dialog.DialogUtil;
import com.obdelio.xmledit.dialog.PlaceholderIcon;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.edit.StyleSheetInfo;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.util.PlatformUtil;
import com.obdelio.xmledit.util.URLUtil;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.MenuInfo;
import com.obdelio.xmleditapp.structformat.StructuredFormat;
import com.obdelio.xmleditapp.structformat.StructuredFormats;

import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyVetoException;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

public class AppMenuBar extends JMenuBar {
    /**
     * Supplies actions, preferences, editors, the frame and the reserved-keystroke check used
     * throughout.
     */
    private App app;
    /**
     * The top-level menu built for "config_specific_menu"; it is never replaced, only emptied and
     * refilled by the install and uninstall methods.
     */
    private JMenu configSpecificMenu;
    /**
     * Localized default label, restored by uninstallConfigSpecificMenu once a configuration's own
     * label has been shown.
     */
    private String configSpecificMenuLabel;

    /**
     * Configuration last seen by editorChanged, compared by identity; it is set even when that
     * configuration has no menu, so the "menu" lookup is not repeated on every call.
     */
    private Configuration installedConfig = null;
    /**
     * Non-null only while a configuration menu is installed, and checked before uninstalling.
     */
    private MenuInfo.MenuSpec configSpecificMenuSpec = null;

    /**
     * Installed actions that carry an accelerator the App does not reserve; null when there are
     * none.
     */
    private EditAction[] configSpecificActions1 = null;
    /**
     * Installed actions with no accelerator or a reserved one; null when there are none.
     */
    private EditAction[] configSpecificActions2 = null;
    /**
     * Passed to toArray so that the result has the runtime type EditAction[] and the casts
     * succeed.
     */
    private static final EditAction[] NO_EDIT_ACTIONS = new EditAction[0];

    /**
     * Shared by the placeholder icon and by the toggle padding worked out in addToggle.
     */
    private static final int PLACEHOLDER_ICON_WIDTH = 16;
    /**
     * Given to items without an icon off Mac OS so that their text lines up with items that do
     * have icons.
     */
    private static final PlaceholderIcon PLACEHOLDER_ICON =
        new PlaceholderIcon(PLACEHOLDER_ICON_WIDTH, 16);

    // Sentinel value: toggleGapIcon has not been computed yet.
    private static final PlaceholderIcon SET_TOGGLE_GAP_ICON =
        PLACEHOLDER_ICON;

    /**
     * Holds the sentinel until addToggle first computes it; after that it is a new icon or null,
     * so the identity test in addToggle never matches again.
     */
    private Icon toggleGapIcon = SET_TOGGLE_GAP_ICON;

    /**
     * Top-level menus in bar order, so that index i here is getMenu(i), which configure relies on.
     * A no-argument MenuItemSpec is a separator and a nested MenuSpec is a submenu. Each entry
     * yields exactly one menu component, so items.length counts the static items the dynamic
     * listeners keep. "config_specific_menu" and "formatPluginOptions" start empty and are filled
     * at run time.
     */
    private static final MenuSpec[] MENU_SPECS = new MenuSpec[] {
        new MenuSpec("file_menu", new MenuItemSpec[] {
                          new MenuItemSpec("new"),
                          new MenuItemSpec("openCopy"),
                              new MenuItemSpec("openAsTemplate"),
                          new MenuItemSpec(),
                          new MenuItemSpec("open"),
                          new MenuItemSpec("save"),
                          new MenuItemSpec("saveAs"),
                          new MenuItemSpec("saveCopy"),
                          new MenuItemSpec("close"),
                          new MenuItemSpec(),
                          new MenuItemSpec("saveAll"),
                          new MenuItemSpec(),
                          new MenuItemSpec("pageSetup"),
                          new MenuItemSpec("print"),
                              new MenuItemSpec(),
                              new MenuItemSpec("quit"),
                      }),

        new MenuSpec("select_menu", new MenuItemSpec[] {
                          new MenuItemSpec("selectParent"),
                          new MenuItemSpec("selectChild"),
                          new MenuItemSpec("selectPreviousSibling"),
                          new MenuItemSpec("selectNextSibling"),
                              new MenuItemSpec(),
                          new MenuItemSpec("extendSelectionToPreviousSibling"),
                          new MenuItemSpec("extendSelectionToNextSibling"),
                          new MenuItemSpec("selectChildren"),
                              new MenuItemSpec(),
                          new MenuItemSpec("refresh"),
                      }),

        new MenuSpec("edit_menu", new MenuItemSpec[] {
                          new MenuItemSpec("undo"),
                          new MenuItemSpec("redo"),
                              new MenuItemSpec("repeat"),
                              new MenuItemSpec("commandHistory"),
                          new MenuItemSpec(),
                              new MenuItemSpec("cut"),
                              new MenuItemSpec("copy"),
                              new MenuItemSpec("pasteBefore"),
                              new MenuItemSpec("paste"),
                              new MenuItemSpec("pasteAfter"),
                          new MenuItemSpec("delete"),
                              new MenuItemSpec("forceDeletion"),
                          new MenuItemSpec(),
                              new MenuItemSpec("replace"),
                              new MenuItemSpec("insertBefore"),
                              new MenuItemSpec("insert"),
                              new MenuItemSpec("insertAfter"),
                          new MenuItemSpec("convert"),
                          new MenuItemSpec("wrap"),
                          new MenuItemSpec(),
                          new MenuItemSpec("split"),
                          new MenuItemSpec("join"),
                              new MenuItemSpec(),
                          new MenuSpec("text_menu", new MenuItemSpec[] {
                                            new MenuItemSpec("insertTextBefore"),
                                            new MenuItemSpec("insertText"),
                                            new MenuItemSpec("insertTextAfter"),
                                        }),
                          new MenuSpec("comment_menu", new MenuItemSpec[] {
                                            new MenuItemSpec("insertCommentBefore"),
                                            new MenuItemSpec("insertComment"),
                                            new MenuItemSpec("insertCommentAfter"),
                                        }),
                          new MenuSpec("pi_menu", new MenuItemSpec[] {
                                            new MenuItemSpec("insertPIBefore"),
                                            new MenuItemSpec("insertPI"),
                                            new MenuItemSpec("insertPIAfter"),
                                                new MenuItemSpec("editPITarget"),
                                        }),
                              new MenuItemSpec(),
                          new MenuSpec("inclusion_menu", new MenuItemSpec[] {
                                            new MenuItemSpec("copyAsInclusion"),
                                                new MenuItemSpec(),
                                            new MenuItemSpec("editIncluding"),
                                            new MenuItemSpec("editInclusion"),
                                        }),
                      }),

        new MenuSpec("search_menu", new MenuItemSpec[] {
                          new MenuItemSpec("search"),
                          new MenuItemSpec("searchBackwards"),
                              new MenuItemSpec(),
                          new MenuItemSpec("searchReplace"),
                          new MenuItemSpec("searchReplaceBackwards"),
                              new MenuItemSpec(),
                          new MenuItemSpec("findNext"),
                          new MenuItemSpec("findPrevious"),
                      }),

        new MenuSpec("style_menu", new MenuItemSpec[] {
                          new MenuItemSpec("bothViews"),
                      }),

        new MenuSpec("tools_menu", new MenuItemSpec[] {
                          new MenuItemSpec("editPreferredPrefix"),
                              new MenuItemSpec(),
                          new MenuItemSpec("editAttribute"),
                              new MenuItemSpec(),
                          new MenuItemSpec("checkValidity"),
                              new MenuItemSpec(),
                          new MenuItemSpec("checkSpelling"),
                              new MenuItemSpec(),
                          new MenuSpec("spreadsheet_menu", new MenuItemSpec[] {
                                            new MenuItemSpec("showColumnRowLabels"),
                                            new MenuItemSpec("hideColumnRowLabels"),
                                                new MenuItemSpec(),
                                            new MenuItemSpec("setFormula"),
                                                new MenuItemSpec("disableFormulas"),
                                                new MenuItemSpec("enableFormulas"),
                                              new MenuItemSpec("removeFormulas"),
                                                new MenuItemSpec(),
                                            new MenuItemSpec("clearCache"),
                                                new MenuItemSpec(),
                                            new MenuItemSpec("toggleAutoRecalc"),
                                            new MenuItemSpec("recalc"),
                                        }),
                      }),

        new MenuSpec("config_specific_menu", new MenuItemSpec[0]),

        new MenuSpec("window_menu", new MenuItemSpec[] {
                          new MenuItemSpec("tileVertical"),
                          new MenuItemSpec("tileHorizontal"),
                          new MenuItemSpec("cascade"),
                          new MenuItemSpec("stack"),
                              new MenuItemSpec(),
                          new MenuItemSpec("iconifyAll"),
                          new MenuItemSpec("deiconifyAll"),
                              new MenuItemSpec(),
                          new MenuItemSpec("cyclePrevious"),
                          new MenuItemSpec("cycleNext"),
                      }),

        new MenuSpec("options_menu", new MenuItemSpec[] {
                          new MenuItemSpec("editOptions"),
                              new MenuItemSpec(),
                          new MenuSpec("formatPluginOptions", new MenuItemSpec[0]),
                              new MenuItemSpec(),
                          new MenuItemSpec("reloadAllConfigurations"),
                              new MenuItemSpec(),
                          new MenuItemSpec("treeViewShowAttribute"),
                          new MenuItemSpec("treeViewShowText"),
                          new MenuItemSpec("treeViewShowComment"),
                          new MenuItemSpec("treeViewShowPI"),
                      }),

        new MenuSpec("help_menu", new MenuItemSpec[] {
                          new MenuItemSpec("help"),
                          new MenuItemSpec("contextualHelp"),
                              new MenuItemSpec(),
                          new MenuItemSpec("showContentModel"),
                              new MenuItemSpec(),
                          new MenuItemSpec("listBindings"),
                          new MenuItemSpec("listPlugins"),
                              new MenuItemSpec(),
                          new MenuItemSpec("about"),
                      }),
    };

    /**
     * On Mac OS the button is left without an icon; elsewhere it gets the shared placeholder for
     * alignment.
     */
    private static final void setNonIconic(AbstractButton b)
    {
        if (!PlatformUtil.IS_MAC_OS) {
            b.setIcon(PLACEHOLDER_ICON);
        }
    }

    /**
     * Same as the button version, but stored as the action's SMALL_ICON, so any menu item later
     * built from the action picks it up.
     */
    private static final void setNonIconic(Action a)
    {
        if (!PlatformUtil.IS_MAC_OS) {
            a.putValue(Action.SMALL_ICON, PLACEHOLDER_ICON);
        }
    }

    /**
     * Adds the menus in table order, then wires extra behaviour by id. Only the File, Style,
     * Window and config-specific menus receive listeners.
     */
    public AppMenuBar(App app)
    {
        this.app = app;

        Help.setHelpId(this, "menuBar");

        for (int i = 0; i < MENU_SPECS.length; ++i) {
            MenuSpec spec = MENU_SPECS[i];

            JMenu menu = addMenu(spec);
            // Each top-level spec id serves both as the message key for the label and as the help
            // id.
            Help.setHelpId(menu, spec.id);

            // The spec is passed so the listener can record its static item count, for example 16
            // entries for the File menu, separators included.
            if (spec.id.equals("file_menu")) {
                menu.addMenuListener(new FileMenuListener(spec));
            } else if (spec.id.equals("style_menu")) {
                menu.addMenuListener(new StyleMenuListener(spec));
            } else if (spec.id.equals("window_menu")) {
                menu.addMenuListener(new WindowMenuListener(spec));
            } else if (spec.id.equals("config_specific_menu")) {
                // Kept disabled with its localized label until editorChanged installs a
                // configuration menu.
                configSpecificMenu = menu;
                configSpecificMenuLabel = DialogUtil.buttonLabel(Msg.msg(spec.id));
                menu.setEnabled(false);

                menu.addMenuListener(new MenuListener() {
                        public void menuSelected(MenuEvent e)
                        {
                            // Null when no configuration menu is installed or when every installed
                            // action has a usable accelerator.
                            if (configSpecificActions2 != null) {
                                // Actions without a usable accelerator are
                                // only updated when this menu is shown.
                                for (int i = 0; i < configSpecificActions2.length; ++i) {
                                    configSpecificActions2[i].updateEnabled();
                                }
                            }
                        }

                        public void menuDeselected(MenuEvent e)
                        {
                        }

                        public void menuCanceled(MenuEvent e)
                        {
                        }
                    });
            }
        }
    }

    /**
     * Finds options_menu by table index and the submenu by its position j in the spec. This works
     * because addMenuItems adds one component per entry: formatPluginOptions sits at j = 2 after
     * editOptions and a separator, and getItem(2) returns that JMenu.
     */
    public void configure()
    {
        for (int i = 0; i < MENU_SPECS.length; ++i) {
            MenuSpec spec = MENU_SPECS[i];

            if (spec.id.equals("options_menu")) {
                JMenu parent = getMenu(i);

                for (int j = 0; j < spec.items.length; ++j) {
                    if (spec.items[j] instanceof MenuSpec) {
                        MenuSpec ms = (MenuSpec)spec.items[j];
                        if (ms.id.equals("formatPluginOptions")) {
                            addFormatPluginOptions((JMenu)parent.getItem(j));
                        }
                    }
                }
            }
        }
    }

    /**
     * Both the displayed text and the mnemonic are derived from the same localized message, then
     * the menu is appended to the bar before it is filled.
     */
    private JMenu addMenu(MenuSpec spec)
    {
        String label = Msg.msg(spec.id);

        JMenu menu = new JMenu(DialogUtil.buttonLabel(label));
        DialogUtil.setMnemonic(menu, label);

        add(menu);
        addMenuItems(menu, spec.items);

        return menu;
    }

    /**
     * Walks the spec entries recursively. The MenuSpec test must come first because a MenuSpec
     * inherits a null action and would otherwise be taken for a separator.
     */
    private void addMenuItems(JMenu menu, MenuItemSpec items[])
    {
        for (int i = 0; i < items.length; ++i) {
            MenuItemSpec spec = (MenuItemSpec)items[i];

            if (spec instanceof MenuSpec) {
                MenuSpec ms = (MenuSpec)spec;

                String label = Msg.msg(ms.id);
                JMenu subm = new JMenu(DialogUtil.buttonLabel(label));
                char mnemonic = DialogUtil.buttonMnemonic(label);
                // A zero result means the label defines no mnemonic, so none is set.
                if (mnemonic != 0x0000) {
                    subm.setMnemonic(mnemonic);
                }

                setNonIconic(subm);
                menu.add(subm);

                addMenuItems(subm, ms.items);

            } else {
                if (spec.action == null) {
                    menu.addSeparator();
                } else {
                    // A null result means the App has no action of this name; the name is then
                    // used only as a message key for a plain item.
                    AppAction action = app.getAction(spec.action);

                    if (action == null) {
                        String label = Msg.msg(spec.action);

                        JMenuItem menuItem = menu.add(DialogUtil.buttonLabel(label));
                        DialogUtil.setMnemonic(menuItem, label);

                        // Only the two help entries get working behaviour without an App action;
                        // any other unresolved name gives a disabled item (the else branch below).
                        boolean contextual = "help".equals(spec.action) ||
                            "contextualHelp".equals(spec.action);

                        if (contextual) {
                            // cht is true only for "contextualHelp", the one of the two names that
                            // starts with 'c'.
                            boolean cht = (spec.action.charAt(0) == 'c');
                            // Looks for "help.gif" or "contextualHelp.gif" beside this class,
                            // falling back to the placeholder when it is absent.
                            Image image = ImageResource.get(AppMenuBar.class, spec.action + ".gif");

                            if (image != null) {
                                menuItem.setIcon(new ImageIcon(image));
                            } else {
                                setNonIconic(menuItem);
                            }

                            if (cht) {
                                Help.setContextualHelpButton(menuItem);
                            } else {
                                // F1 is attached to the plain help item only when the App does not
                                // reserve it, and it is then registered so the App knows the menu
                                // uses it.
                                KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0);
                                if (!app.isReservedKeyStroke(ks)) {
                                    menuItem.setAccelerator(ks);
                                    app.addMenuAccelerator(ks);
                                }

                                Help.setHelpButton(menuItem, "menuBar");
                            }

                        } else {
                            menuItem.setEnabled(false);
                        }

                    } else {
                        if (action instanceof ToggleOptionAction) {
                            addToggle(menu, (ToggleOptionAction)action);

                        } else {
                            // The item takes its text, icon, mnemonic and enabled state from the
                            // action; its tool tip is cleared so that it does not show in the
                            // menu.
                            JMenuItem menuItem = menu.add(action);
                            menuItem.setToolTipText(null);
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the check box by hand from the action's name and mnemonic, with the action as a plain
     * listener. Its initial state is read from preferences under the action's option key, with the
     * action's default as fallback.
     */
    private void addToggle(JMenu menu, ToggleOptionAction action)
    {
        String name = (String)action.getValue(Action.NAME);

        JCheckBoxMenuItem mi = new JCheckBoxMenuItem(name);

        Integer mnemonic = (Integer)action.getValue(Action.MNEMONIC_KEY);
        if (mnemonic != null) {
            mi.setMnemonic((char)mnemonic.intValue());
        }

        if (!PlatformUtil.IS_MAC_OS) {
            if (toggleGapIcon == SET_TOGGLE_GAP_ICON) {
                // Pad the check icon so that toggle labels line up with
                // the labels of the other menu items.
                int width = UIManager.getIcon("CheckBoxMenuItem.checkIcon").getIconWidth();
                // Example: a 12-pixel check icon leaves a gap of 4, giving a 4×1 padding icon; a
                // check icon 16 pixels or wider gives a gap of 0 or less, so null is stored and no
                // padding is added.
                int gap = PLACEHOLDER_ICON_WIDTH - width;
                toggleGapIcon = (gap > 0) ? new PlaceholderIcon(gap, 1) : null;
            }

            if (toggleGapIcon != null) {
                mi.setIcon(toggleGapIcon);
                // With a zero icon-text gap, only the padding icon's width separates it from the
                // label.
                mi.setIconTextGap(0);
            }
        }

        mi.setState(app.getPreferences().getBoolean(action.getOption(), action.getDefaultValue()));
        mi.addActionListener(action);

        menu.add(mi);
    }

    /**
     * Uninstalls before installing because both share configSpecificMenu and installing appends to
     * it. Documents with the same Configuration instance leave the menu untouched. With no active
     * document the menu is cleared; a null configuration leaves installedConfig null. Every path
     * ends by refreshing the accelerator actions.
     */
    public void editorChanged()
    {
        OpenedDocument opdoc = app.getActiveOpenedDocument();
        if (opdoc == null) {
            if (installedConfig != null) {
                if (configSpecificMenuSpec != null) {
                    uninstallConfigSpecificMenu();
                }

                installedConfig = null;
            }
        } else {
            Configuration config = opdoc.getConfiguration();
            if (config != installedConfig) {
                if (installedConfig != null) {
                    if (configSpecificMenuSpec != null) {
                        uninstallConfigSpecificMenu();
                    }

                    installedConfig = null;
                }

                if (config != null) {
                    // A configuration without a "menu" entry is still recorded as installed, and
                    // the menu stays disabled.
                    MenuInfo menuInfo = (MenuInfo)config.get("menu");

                    if (menuInfo != null) {
                        installConfigSpecificMenu(menuInfo.getMenuSpec());
                    }

                    installedConfig = config;
                }
            }
        }

        editingContextChanged();
    }

    /**
     * Returns the menu to its constructor state: empty, default label, no mnemonic, disabled, and
     * both action arrays null so neither refresh loop runs.
     */
    private void uninstallConfigSpecificMenu() {
        configSpecificMenu.removeAll();
        configSpecificMenu.setText(configSpecificMenuLabel);
        configSpecificMenu.setMnemonic((char)0);
        configSpecificMenu.setEnabled(false);

        configSpecificMenuSpec = null;
        configSpecificActions1 = null;
        configSpecificActions2 = null;
    }

    /**
     * Expects an empty configSpecificMenu, which editorChanged ensures by uninstalling first.
     * Items are added before the label is set, and each array stays null when its list is empty,
     * so the refresh loops can test for null alone.
     */
    private void installConfigSpecificMenu(MenuInfo.MenuSpec spec) {
        ArrayList actions1 = new ArrayList();
        ArrayList actions2 = new ArrayList();

        addMenuItems(configSpecificMenu, spec.items, actions1, actions2);

        configSpecificMenu.setText(spec.label);
        if (spec.mnemonic != 0x0000) {
            configSpecificMenu.setMnemonic(spec.mnemonic);
        }
        configSpecificMenu.setEnabled(true);

        configSpecificMenuSpec = spec;

        if (actions1.size() > 0) {
            configSpecificActions1 = (EditAction[])
                actions1.toArray(NO_EDIT_ACTIONS);
        } else {
            configSpecificActions1 = null;
        }

        if (actions2.size() > 0) {
            configSpecificActions2 = (EditAction[])
                actions2.toArray(NO_EDIT_ACTIONS);
        } else {
            configSpecificActions2 = null;
        }
    }

    /**
     * Recursive builder for configuration-defined items, collecting every EditAction it creates
     * into one of the two lists. A null label marks a separator; an item whose command name
     * Commands cannot resolve adds nothing to the menu.
     */
    private void addMenuItems(JMenu menu, MenuInfo.MenuItemSpec[] items, 
                              ArrayList actions1, ArrayList actions2)
    {
        for (int i = 0; i < items.length; ++i) {
            MenuInfo.MenuItemSpec mis = items[i];

            if (mis instanceof MenuInfo.MenuSpec) {
                MenuInfo.MenuSpec ms = (MenuInfo.MenuSpec)mis;

                JMenu subm = new JMenu(ms.label);
                if (ms.mnemonic != 0x0000) {
                    subm.setMnemonic(ms.mnemonic);
                }

                setNonIconic(subm);
                menu.add(subm);

                addMenuItems(subm, ms.items, actions1, actions2);

            } else {
                if (mis.label == null) { 
                    menu.addSeparator();

                } else {
                    Command cmd = Commands.getCommand(mis.commandName);
                    if (cmd != null) {
                        // The command parameter from the spec is passed through unchanged to the
                        // action.
                        EditAction action = new EditAction(app, cmd,
                                                           mis.commandParameter,
                                                           true);

                        action.putValue(Action.NAME, mis.label);

                        if (mis.mnemonic != 0x0000) {
                            // Stored upper-cased because MNEMONIC_KEY holds a key code, and for
                            // letters the VK_ code equals the upper-case character; for example
                            // 'f' becomes 'F'.
                            action.putValue(Action.MNEMONIC_KEY,
                                            new Integer(Character.toUpperCase(mis.mnemonic)));
                        }

                        if (mis.icon != null) {
                            action.putValue(Action.SMALL_ICON, mis.icon);
                        } else {
                            setNonIconic(action);
                        }

                        // A reserved accelerator is dropped entirely. That action is then treated
                        // like one without an accelerator and goes to the second list.
                        if (mis.accelerator != null &&
                            !app.isReservedKeyStroke(mis.accelerator)) {
                            action.putValue(Action.ACCELERATOR_KEY, mis.accelerator);

                            actions1.add(action);
                        } else {
                            actions2.add(action);
                        }

                        menu.add(action);
                    }
                }
            }
        }
    }

    /**
     * Refreshes only the first array, since those actions can fire through their shortcuts while
     * the menu is closed. The rest are refreshed by the config menu's menuSelected. It is called
     * at the end of editorChanged and is public so the App can call it when the editing context
     * changes.
     */
    public void editingContextChanged()
    {
        // Only update EditActions having an accelerator key.

        if (configSpecificActions1 != null) {
            for (int i = 0; i < configSpecificActions1.length; ++i) {
                configSpecificActions1[i].updateEnabled();
            }
        }
    }

    /**
     * Numbers only the formats that have options. With formats A (no options), B and C, the items
     * are "1 B" and "2 C", each opening that format's options on the App frame. The submenu is
     * disabled when no format has options.
     */
    private void addFormatPluginOptions(final JMenu submenu)
    {
        int count = 0;

        final JFrame frame = app.getFrame();
        StructuredFormat afmt[] = StructuredFormats.getAll();
        
        for(int i = 0; i < afmt.length; ++i) {
            final StructuredFormat fmt = afmt[i];

            if (fmt.hasOptions()) {
                ++count;
                String countStr = Integer.toString(count);

                StringBuffer buf = new StringBuffer();
                buf.append(countStr);
                buf.append(' ');
                buf.append(fmt.getName());

                JMenuItem menuItem = submenu.add(buf.toString());
                setNonIconic(menuItem);

                // Only counts 1 to 9 get a digit mnemonic; at 10 the first character would be '1'
                // again.
                if (count <= 9) {
                    menuItem.setMnemonic(countStr.charAt(0));
                    menuItem.setDisplayedMnemonicIndex(0);
                }

                menuItem.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent event) {
                            fmt.editOptions(frame);
                        }
                    });
            }
        }
        
        submenu.setEnabled(count > 0);
    }

    /**
     * Stores an index rather than the editor and resolves it against app.getEditors() when
     * clicked. It first restores an iconified editor, then raises and selects it; a vetoed change
     * is ignored and the remaining steps still run.
     */
    private static class SelectWindow implements ActionListener {
        private App app;
        private int editorIndex;

        public SelectWindow(App app, int editorIndex) {
            this.app = app;
            this.editorIndex = editorIndex;
        }

        public void actionPerformed(ActionEvent e) {
            Editor editor = app.getEditors()[editorIndex];

            if (editor.isIcon()) {
                try {
                    editor.setIcon(false);
                } catch (PropertyVetoException ex) {
                }
            }

            editor.toFront();

            try {
                editor.setSelected(true);
            } catch (PropertyVetoException ex) {
            }
        }
    }

    /**
     * Keeps the Window menu's 10 static entries. Removal runs from the last index downward so the
     * indexes still to be removed stay valid. With three editors, index 10 becomes a separator and
     * 11 to 13 become "1 title" to "3 title".
     */
    private class WindowMenuListener implements MenuListener {
        private int staticItemCount;

        public WindowMenuListener(MenuSpec spec) {
            staticItemCount = spec.items.length;
        }

        public void menuSelected(MenuEvent e) {
            JMenu menu = (JMenu)e.getSource();

            int nitems = menu.getItemCount();
            for (int i = nitems - 1; i >= staticItemCount; --i) {
                menu.remove(i);
            }

            Editor[] editors = app.getEditors();
            // With no editors the menu ends at its static entries, with no trailing separator.
            if (editors.length <= 0) {
                return;
            }

            menu.addSeparator();

            for (int i = 0; i < editors.length; ++i) {
                Editor editor = editors[i];
                String countStr = Integer.toString(1 + i);

                StringBuffer buf = new StringBuffer();
                buf.append(countStr);
                buf.append(' ');
                buf.append(editor.getTitle());

                JMenuItem menuItem = menu.add(buf.toString());
                setNonIconic(menuItem);

                // Editors beyond the ninth are listed but get no mnemonic, since "10" would start
                // with '1' again.
                if (i < 9) {
                    menuItem.setMnemonic(countStr.charAt(0));
                    menuItem.setDisplayedMnemonicIndex(0);
                }

                menuItem.addActionListener(new SelectWindow(app, i));
            }
        }

        public void menuDeselected(MenuEvent e) {
        }

        public void menuCanceled(MenuEvent e) {
        }
    }

    /**
     * Runs when a Style menu entry is chosen; a null styleSheet stands for the "no style" entry.
     * The "switchStyleSheet" preference, true by default, chooses between restyling the active
     * editor and using a separate editor per style sheet.
     */
    private static class LoadStyleSheet implements ActionListener {
        private App app;
        private StyleSheetInfo styleSheet;

        public LoadStyleSheet(App app, StyleSheetInfo styleSheet) {
            this.app = app;
            this.styleSheet = styleSheet;
        }

        public void actionPerformed(ActionEvent e) {
            if (app.getPreferences().getBoolean("switchStyleSheet", true)) {
                changeStyleSheet();
            } else {
                addEditor();
            }
        }

        /**
         * Reloading means the chosen sheet is the very instance the active editor already uses;
         * only then are the reloading and reloaded status messages shown. A failed reload clears
         * the status text.
         */
        private void changeStyleSheet() {
            Editor editor = app.getActiveEditor();
            if (editor == null) {
                return;
            }

            app.waitCursor(true);

            boolean reloading =
                (styleSheet != null && editor.getStyleSheetInfo() == styleSheet);

            if (reloading) {
                app.showStatus(Msg.msg("reloadingStyleSheet",
                                       styleSheet.toLabel()),
                               false);
            }

            boolean reloaded = editor.setStyleSheet(styleSheet);

            if (reloading) {
                if (reloaded) {
                    app.showStatus(Msg.msg("styleSheetReloaded",
                                           styleSheet.toLabel()),
                                   true);
                } else {
                    app.showStatus("", true);
                }
            }

            app.waitCursor(false);
        }

        /**
         * Looks for an editor of the active document whose style sheet is the same instance, where
         * null matches a no-style editor. If none is found it constructs a new Editor; otherwise
         * it brings that editor forward unless it is already active, and reloads its sheet when
         * there is one.
         */
        private void addEditor() {
            OpenedDocument opdoc = app.getActiveOpenedDocument();
            if (opdoc == null) {
                return;
            }

            Editor[] editors = app.getEditors();

            Editor editor = null;
            for (int i = 0; i < editors.length; ++i) {
                Editor e = editors[i];

                if (e.getOpenedDocument() == opdoc &&
                    e.getStyleSheetInfo() == styleSheet) {
                    editor = e;
                    break;
                }
            }
            
            if (editor == null) {
                app.waitCursor(true);

                new Editor(app, opdoc, styleSheet);

                app.waitCursor(false);

            } else {
                if (editor != app.getActiveEditor()) {
                    if (editor.isIcon()) {
                        try {
                            editor.setIcon(false);
                        } catch (PropertyVetoException ex) {
                        }
                    }

                    editor.toFront();

                    try {
                        editor.setSelected(true);
                    } catch (PropertyVetoException ex) {
                    }
                }

                if (styleSheet != null) {
                    app.waitCursor(true);

                    app.showStatus(Msg.msg("reloadingStyleSheet", styleSheet.toLabel()),
                                   false);

                    boolean reloaded = editor.reloadStyleSheet();

                    if (reloaded) {
                        app.showStatus(Msg.msg("styleSheetReloaded", styleSheet.toLabel()),
                                       true);
                    } else {
                        app.showStatus("", true);
                    }

                    app.waitCursor(false);
                }
            }
        }
    }

    /**
     * Keeps the single static "bothViews" entry. It always appends "0 " plus the no-style label
     * with mnemonic '0', then "1 ", "2 " and so on for the document's sheets. When the document
     * reports null sheets, the no-style item is disabled and gets no listener; an empty array
     * leaves it enabled with no sheets after it.
     */
    private class StyleMenuListener implements MenuListener {
        private int staticItemCount;

        public StyleMenuListener(MenuSpec spec) {
            staticItemCount = spec.items.length;
        }

        public void menuSelected(MenuEvent e) {
            JMenu menu = (JMenu)e.getSource();

            int nitems = menu.getItemCount();
            for (int i = nitems - 1; i >= staticItemCount; --i) {
                menu.remove(i);
            }

            OpenedDocument opdoc = app.getActiveOpenedDocument();
            if (opdoc == null) {
                return;
            }

            StyleSheetInfo[] knownStyleSheets = opdoc.getStyleSheetInfo();

            menu.addSeparator();

            String countStr = "0";

            StringBuffer buf = new StringBuffer();
            buf.append(countStr);
            buf.append(' ');
            buf.append(Msg.msg("noStyle"));

            JMenuItem noStyleItem = menu.add(buf.toString());
            setNonIconic(noStyleItem);

            // First item is special.
            noStyleItem.setMnemonic(countStr.charAt(0));
            noStyleItem.setDisplayedMnemonicIndex(0);

            if (knownStyleSheets != null) {
                noStyleItem.addActionListener(new LoadStyleSheet(app, null));

                for (int i = 0; i < knownStyleSheets.length; ++i) {
                    StyleSheetInfo styleSheet = knownStyleSheets[i];
                    countStr = Integer.toString(1 + i);

                    buf = new StringBuffer();
                    buf.append(countStr);
                    buf.append(' ');
                    buf.append(styleSheet.toLabel());

                    JMenuItem menuItem = menu.add(buf.toString());
                    setNonIconic(menuItem);

                    // Sheets after the ninth get no mnemonic, since label "10" would start with
                    // '1' again.
                    if (i < 9) {
                        menuItem.setMnemonic(countStr.charAt(0));
                        menuItem.setDisplayedMnemonicIndex(0);
                    }

                    menuItem.addActionListener(new LoadStyleSheet(app, styleSheet));
                }
            } else {
                noStyleItem.setEnabled(false);
            }
        }

        public void menuDeselected(MenuEvent e) {
        }

        public void menuCanceled(MenuEvent e) {
        }
    }

    /**
     * An OpenAction with its URL preset to a recent file; init is overridden to return true and
     * does nothing else.
     */
    private static class ReopenAction extends OpenAction {
        public ReopenAction(App app, URL inURL) {
            super(app);
            this.inURL = inURL;
        }

        protected boolean init() {
            return true;
        }
    }

    /**
     * Keeps the File menu's 16 static entries and then appends up to nine recent files from
     * preferences, so every appended item gets a digit mnemonic from 1 to 9. Each label is built
     * by URLUtil.toShortLabel with an argument of 40.
     */
    private class FileMenuListener implements MenuListener {
        private int staticItemCount;

        public FileMenuListener(MenuSpec spec) {
            staticItemCount = spec.items.length;
        }

        public void menuSelected(MenuEvent e) {
            JMenu menu = (JMenu)e.getSource();

            int nitems = menu.getItemCount();
            for (int i = nitems - 1; i >= staticItemCount; --i) {
                menu.remove(i);
            }

            URL[] files = app.getPreferences().getLastOpenedFiles();
            if (files.length <= 0) {
                return;
            }

            menu.addSeparator();

            int nitemsShowed = Math.min(9, files.length);
            for (int i = 0; i < nitemsShowed; ++i) {
                URL file = files[i];

                StringBuffer buf = new StringBuffer();

                String countStr = Integer.toString(1 + i);

                buf.append(countStr);
                buf.append(' ');
                buf.append(URLUtil.toShortLabel(file, 40));

                JMenuItem menuItem = menu.add(buf.toString());
                setNonIconic(menuItem);

                if (i < 9) {
                    menuItem.setMnemonic(countStr.charAt(0));
                    menuItem.setDisplayedMnemonicIndex(0);
                }

                menuItem.addActionListener(new ReopenAction(app, file));
            }
        }

        public void menuDeselected(MenuEvent e) {
        }

        public void menuCanceled(MenuEvent e) {
        }
    }

    /**
     * A menu or submenu entry whose id is the message key for its label; for top-level menus the
     * id is also the help id and the key used to select listeners.
     */
    private static final class MenuSpec extends MenuItemSpec
    {
        public String id;
        public MenuItemSpec[] items;

        public MenuSpec(String id, MenuItemSpec[] items)
        {
            this.id = id;
            this.items = items;
        }
    }

    /**
     * A null action name marks a separator. A non-null name is looked up in the App and, when no
     * action matches, used as the message key for the item's label.
     */
    private static class MenuItemSpec {
        public String action;

        public MenuItemSpec()
        {
            this(null);
        }

        public MenuItemSpec(String action)
        {
            this.action = action;
        }
    }
}
