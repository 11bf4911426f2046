/*
 * Adds a numbered list of recently opened URLs to a menu, placed after the items the parent class
 * put there. The list comes from the URLHistory stored as the lastOpenedFiles application
 * property, and each entry opens its URL through the registered OpenDocumentAction. Clicks are
 * checked for modifiers: a Ctrl or right click asks the user to confirm the URL first, and a Shift
 * click opens it read-only.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.guiutil.ChooseURL;
import com.obdelio.util.URLUtil;
import com.obdelio.xmleditapp.kit.AppAction;
import com.obdelio.xmleditapp.kit.AppMenuItems;
import com.obdelio.xmleditapp.kit.AppPart;
import com.obdelio.xmleditapp.kit.OpenDocumentAction;
import com.obdelio.xmleditapp.kit.URLHistory;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.Timer;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

// Rebuilds the list of recently opened files each time the menu is selected.

public final class RecentFilesMenuItems extends AppMenuItems
    implements MenuListener
{
    public RecentFilesMenuItems() {
        super();
    }

    // Override AppMenuItems
    //--------------------------------------------------------------

    public void initMenu(JMenu menu) {
        super.initMenu(menu);

        // The item count after super.initMenu marks where recent-file entries begin; every item at
        // or after this index is removed and rebuilt each time the menu is selected.
        firstRecentFileItem = menu.getItemCount();
        menu.addMenuListener(this);
    }

    // Implements MenuListener
    //--------------------------------------------------------------

    public void menuSelected(MenuEvent e) {
        JMenu menu = (JMenu)e.getSource();

        // Removing from the end keeps the lower indexes valid while items are dropped.
        for (int i = menu.getItemCount()-1; i >= firstRecentFileItem; --i) {
            menu.remove(i);
        }

        // Without a registered OpenDocumentAction, or without any history, the menu keeps only its
        // fixed items.
        AppPart openPart = app.getPart(OpenDocumentAction.PART_ID);
        if (!(openPart instanceof OpenDocumentAction)) {
            return;
        }
        OpenDocumentAction openDocAction = (OpenDocumentAction) openPart;

        URL[] urls = getLastOpenedFiles();
        if (urls == null) {
            return;
        }

        // A separator is added only when fixed items come before the list.
        if (firstRecentFileItem > 0) {
            menu.addSeparator();
        }

        // At most nine entries are listed, so each label starts with a single digit that also
        // serves as its mnemonic: with 12 URLs, items "1 ..." to "9 ..." are built, each followed
        // by a short label of at most 40 characters, and the last three URLs are not shown.
        int numbered = Math.min(9, urls.length);

        for (int i = 0; i < numbered; ++i) {
            URL url = urls[i];

            StringBuilder buf = new StringBuilder();
            String s = Integer.toString(i+1);
            buf.append(s);
            buf.append(' ');
            buf.append(URLUtil.toShortLabel(url, 40));

            JMenuItem item = menu.add(buf.toString());
            setNonIconic(item);

            if (i < 9) {
                item.setMnemonic(s.charAt(0));
                item.setDisplayedMnemonicIndex(0);
            }

            item.addActionListener(new MenuItemHandler(openDocAction, url));
        }
    }

    public void menuDeselected(MenuEvent e) {
    }

    public void menuCanceled(MenuEvent e) {
    }

    // Override AppMenuItems
    //--------------------------------------------------------------

    public void activeEditorChanged() {
        // When the menu holds nothing but recent files, the whole menu is disabled while the
        // history is empty.
        if (firstRecentFileItem == 0) {
            // Simply enable/disable. There is no need to be smarter..
            menu.setEnabled(getLastOpenedFiles() != null);
        }
    }

    private int firstRecentFileItem;

    // MenuItemHandler
    //--------------------------------------------------------------

    private final class MenuItemHandler implements ActionListener {
        public MenuItemHandler(OpenDocumentAction openDocAction, URL url) {
            this.openDocAction = openDocAction;
            this.url = url;
        }

        public void actionPerformed(ActionEvent event) {
            boolean confirm = false;
            boolean readOnly = false;

            // Ctrl or right click takes precedence over Shift, and a confirmed URL is always
            // opened editable.
            if (AppAction.wasCtrlClick(event) ||
                AppAction.wasRightClick(event)) {
                confirm = true;
            } else if (AppAction.wasShiftClick(event)) {
                readOnly = true;
            }

            openDocument(confirm, readOnly);
        }

        // Opens the document after a short delay, once.
        private void openDocument(final boolean confirm, final boolean readOnly)
        {
            // A single-shot Swing timer runs the open 250 ms later, once, on the event dispatch
            // thread.
            Timer timer = new Timer(250,
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        doOpenDocument(confirm, readOnly);
                    }
                });

            timer.setRepeats(false);
            timer.start();
        }

        private void doOpenDocument(boolean confirm, boolean readOnly) {
            if (confirm) {
                URL confirmedURL = ChooseURL.chooseOpenFileURL(
                    app.getDialogParent(), url, null);
                if (confirmedURL == null) {
                    return; // canceled
                }

                openDocAction.openDocument(confirmedURL, false);
            } else {
                openDocAction.openDocument(url, readOnly);
            }
        }

        public final OpenDocumentAction openDocAction;
        public final URL url;
    }

    /**
     * Returns null rather than an empty array when the property is missing or the history is
     * empty; callers test only for null.
     */
    private URL[] getLastOpenedFiles() {
        URL[] lastOpenedFiles = null;

        URLHistory lastOpenedFilesHistory = (URLHistory)app.getProperty(
            "lastOpenedFiles");

        if (lastOpenedFilesHistory != null && lastOpenedFilesHistory.size() > 0){
            lastOpenedFiles = lastOpenedFilesHistory.getAll();
        }

        return lastOpenedFiles;
    }
}
