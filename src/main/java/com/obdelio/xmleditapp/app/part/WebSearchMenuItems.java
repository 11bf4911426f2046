/*
 * Fills a menu with one item per configured web search service and runs the "webSearch" command on
 * the active view when an item is chosen. initMenu records where the menu's own items end and
 * registers for menu events. The service items are built the first time the menu opens, from the
 * "WebSearch.services" preference or the command's default specs, and are rebuilt after
 * applyPreferences clears them. Each opening then enables the items only when the active view has
 * selected text. Service icons are chosen by matching the request URI and cached in a static table
 * shared by all instances.
 */
package com.obdelio.xmleditapp.app.part;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.util.LinearHashtable;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.cmd.helper.WebSearch;
import com.obdelio.xmleditapp.cmd.helper.WebSearchService;
import com.obdelio.xmleditapp.kit.AppAction;
import com.obdelio.xmleditapp.kit.AppMenuItems;
import com.obdelio.xmleditapp.kit.AppPart;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * A list of menu items, one per search service.
 */
public final class WebSearchMenuItems extends AppMenuItems 
    implements MenuListener, ActionListener
{
    /**
     * Stays null when the "webSearch" command is missing or of another type; the menu is still
     * built, but its service items stay disabled.
     */
    private WebSearch webSearchCmd;

    /**
     * Index of the first item this object manages; items before it belong to the menu and are
     * never removed here.
     */
    private int firstMenuItem;
    private JMenuItem[] menuItems;
    /**
     * True only when the last rebuild produced at least one service item, so the placeholder shown
     * for an empty list is never disabled.
     */
    private boolean hasMenuItems;

    public void initMenu(JMenu menu)
    {
        super.initMenu(menu);

        Command cmd = Commands.getCommand("webSearch");
        if (cmd != null && cmd instanceof WebSearch) {
            webSearchCmd = (WebSearch) cmd;
        } else {
            // Paranoid!
            System.err.println("Unusable \"Web Search\" submenu: " +
                               "\"webSearch\" command not found.");
        }

        firstMenuItem = menu.getItemCount();
        menu.addMenuListener(this);
    }

    public void applyPreferences()
    {
        // Dropping the cached items makes the next menuSelected rebuild them from the current
        // preferences.
        menuItems = null;
        hasMenuItems = false;
    }

    // abstract void menuSelected(MenuEvent event)
    public void menuSelected(MenuEvent event)
    {
        JMenu menu = (JMenu) event.getSource();

        if (menuItems == null) {
            String[] specs =
                app.getPreferences().getStrings("WebSearch.services", null);
            if (specs == null) {
                specs = WebSearch.getDefaultServiceSpecs();
            }

            WebSearchService[] services = WebSearch.toServices(specs);
            if (webSearchCmd != null) {
                // The command is given the same services the menu lists, keeping both in step
                // after each rebuild.
                webSearchCmd.setServices(services);
            }

            // Removing from the end keeps lower indices valid while deleting every item from
            // firstMenuItem onward, including the separator added by an earlier rebuild.
            for (int i = menu.getItemCount()-1; i >= firstMenuItem; --i) {
                menu.remove(i);
            }
            if (firstMenuItem > 0) { // Paranoid!
                menu.addSeparator();
            }

            final int len = services.length;

            menuItems = new JMenuItem[len];

            // For adding mnemonics.
            Set<Character> mnemonics;
            boolean addingMnemonics = DialogUtil.isAddingMnemonics();
            if (addingMnemonics) {
                mnemonics = new HashSet<Character>();
            } else {
                mnemonics = null;
            }

            // Phase 1: create actions.
            for (int i = 0; i < len; ++i) {
                WebSearchService service = services[i];

                JMenuItem mi = menu.add(service.name);
                mi.addActionListener(this);
                // The bracketed service name becomes the action command, which actionPerformed
                // passes unchanged to the command's prepare and execute.
                mi.setActionCommand("[" + service.name + "]");

                menuItems[i] = mi;

                // Phase 1 tries only the label's first letter or digit, and assigns it only if no
                // earlier item already took it.
                if (addingMnemonics) {
                    setMnemonic(mi, true, mnemonics);
                }

                ImageIcon icon = getServiceIcon(service.requestURI);
                if (icon != null) {
                    mi.setIcon(icon); // i.e. forced icon
                } else {
                    setNonIconic(mi);
                }
            }

            // Each item still without a mnemonic now gets the first free letter or digit of its
            // label. For labels "Alpha" and "Apex", phase 1 gives Alpha 'a' and skips Apex; phase
            // 2 then gives Apex 'p'.
            if (addingMnemonics) {
                // Phase 2: add mnemonics which are not currently used.
                for (JMenuItem mi : menuItems) {
                    setMnemonic(mi, false, mnemonics);
                }
            }

            if (len > 0) {
                hasMenuItems = true;
            } else {
                // With no services, a single item offers to add some and opens the preferences
                // action when that part exists. hasMenuItems stays false, so this item is never
                // disabled.
                JMenuItem mi = menu.add(Msg.msg("WSMI.addServices"));
                AppPart a = app.getPart("editPreferencesAction");
                if (a != null && a instanceof AppAction) {
                    mi.addActionListener((AppAction) a);
                }
            }
        }

        if (hasMenuItems) {
            // Update the enabled state of our menu items.
            DocumentView docView = app.getActiveDocumentView();
            // Items are enabled only when there is an active view, the command was found, and the
            // view has selected characters.
            boolean hasSelectedText =
                (docView != null) &&
                (webSearchCmd != null) &&
                (WebSearch.getSelectedChars(docView, docView.getMarkManager(), true) != null);

            for (JMenuItem mi : menuItems) {
                mi.setEnabled(hasSelectedText);
            }
        }
    }

    private static final void setMnemonic(JMenuItem mi, 
                                          boolean onlyFree, 
                                          Set<Character> mnemonics)
    {
        // An item that already shows a mnemonic keeps it.
        if (mi.getDisplayedMnemonicIndex() >= 0) {
            return;
        }

        String label = mi.getText();
        for (int i = 0, len = label.length(); i < len; ++i) {
            char ch = label.charAt(i);

            // Only ASCII letters and digits qualify, and they are lowercased, so 'A' and 'a' count
            // as the same mnemonic.
            if ((ch >= 'a' && ch <= 'z') ||
                (ch >= 'A' && ch <= 'Z') ||
                (ch >= '0' && ch <= '9')) {

                ch = Character.toLowerCase(ch);

                Character mne = new Character(ch);
                if (!mnemonics.contains(mne)) {
                    mi.setMnemonic(ch);
                    mi.setDisplayedMnemonicIndex(i);
                    mnemonics.add(mne);
                    break;
                } else if (onlyFree) {
                    break;
                }
            }
        }    
    }

    // abstract void menuDeselected(MenuEvent event) 
    public void menuDeselected(MenuEvent event)
    {
    }

    // abstract void menuCanceled(MenuEvent event)
    public void menuCanceled(MenuEvent event)
    {
    }

    // abstract void actionPerformed(ActionEvent event);
    public void actionPerformed(ActionEvent event)
    {
        DocumentView docView = app.getActiveDocumentView();
        if (docView != null) {
            String action = event.getActionCommand();
            // execute runs only when prepare accepts the view and action command.
            if (webSearchCmd.prepare(docView, action, -1, -1)) {
                webSearchCmd.execute(docView, action, -1, -1);
            }
        }
    }

    // Service icons.
    //---------------------------------------------------------------------

    private static final String[] SERVICE_ICONS = {
        "translate.google.", "translate.google.png",
        ".google.", "google.png",
        ".wikipedia.", "wikipedia.png",
        ".wiktionary.", "wikipedia.png",
        ".thefreedictionary.", "thefreedictionary.png",
        ".yahoo.", "yahoo.png",
        ".bing.", "bing.png"
    };

    /**
     * Pairs of URI fragment and icon file are tried in order, and the first fragment found in the
     * URI wins. That is why the translation fragment comes before the broader fragment of the same
     * domain. A URI matching no fragment yields null, and the item is then drawn without an icon.
     * Icons load as resources next to this class and are cached by file name, so fragments that
     * share a file share one icon.
     */
    public static ImageIcon getServiceIcon(String requestURI)
    {
        for (int i = 0; i < SERVICE_ICONS.length; i += 2) {
            if (requestURI.indexOf(SERVICE_ICONS[i]) >= 0) {
                String icon_file = SERVICE_ICONS[i+1];

                ImageIcon icon = null;
                // The cache is created on first use; it is empty then, so the lookup is skipped.
                if (serviceIcons == null) {
                    serviceIcons = new LinearHashtable<String,ImageIcon>();
                } else {
                    icon = serviceIcons.get(icon_file);
                }

                if (icon == null) {
                    icon = new ImageIcon(WebSearchMenuItems.class.getResource(icon_file));
                    serviceIcons.put(icon_file, icon);
                }

                return icon;
            }
        }

        return null;
    }

    private static LinearHashtable<String,ImageIcon> serviceIcons;
}
