/*
 * Lists the opened documents at the end of a menu, marks the active one with an icon and activates
 * a document when its item is chosen. The list is rebuilt each time the menu opens, so it always
 * matches the documents open at that moment. initMenu records where the list starts, so items
 * added to the menu before it are kept.
 */
package com.obdelio.xmleditapp.app.part;

import com.obdelio.xmleditapp.kit.AppMenuItems;
import com.obdelio.xmleditapp.kit.OpenedDocument;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * A list of menu items, one per opened document.
 */
public final class WindowListMenuItems extends AppMenuItems
    implements MenuListener
{
    private ImageIcon activeIcon;
    private int firstWindowItem;

    public WindowListMenuItems()
    {
        super();
        // The icon is loaded once from a resource next to this class and shared by every
        // active-document item.
        activeIcon = new ImageIcon(WindowListMenuItems.class.
                                   getResource("item.png"));
    }

    public void initMenu(JMenu menu)
    {
        super.initMenu(menu);
        firstWindowItem = menu.getItemCount();
        menu.addMenuListener(this);
    }

    // abstract void menuSelected(MenuEvent event) 
    public void menuSelected(MenuEvent event)
    {
        JMenu menu = (JMenu) event.getSource();

        // Removing from the end keeps lower indices valid; this also removes the separator left by
        // the previous opening.
        for (int i = menu.getItemCount()-1; i >= firstWindowItem; --i) {
            menu.remove(i);
        }

        OpenedDocument[] docList = app.getOpenedDocuments();
        if (docList.length == 0) {
            return;
        }

        OpenedDocument activeDoc = app.getActiveOpenedDocument();

        if (firstWindowItem > 0) { // Paranoid!
            menu.addSeparator();
        }

        // If there are too many documents in the list, just add the first
        // ones.
        final int n = Math.min(25, docList.length);

        // At most 25 documents are listed. The first nine are labelled "1 " to "9 " with that
        // digit as mnemonic; later ones start with a no-break space and a space and get no
        // mnemonic.
        for (int i = 0; i < n; ++i) {
            final OpenedDocument doc = docList[i];
            
            StringBuilder label = new StringBuilder();
            if (i < 9) {
                label.append(Integer.toString(1+i));
                label.append(' ');
            } else {
                label.append("\u00A0 ");
            }
            label.append(doc.getShortLabel());

            JMenuItem mi = menu.add(label.toString());
            // The active document is found by identity, not by label.
            if (activeDoc == docList[i]) {
                mi.setIcon(activeIcon);
            } else {
                setNonIconic(mi);
            }

            if (i < 9) {
                mi.setMnemonic(label.charAt(0));
                mi.setDisplayedMnemonicIndex(0);
            }

            // Each listener captures its own final doc, so choosing an item activates that
            // document, not whatever now sits at the same index.
            mi.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent event) {
                        app.setActiveOpenedDocument(doc);
                    }
                });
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

    public void activeEditorChanged()
    {
        // Only when the menu holds nothing but this list is the whole menu disabled while no
        // document is open; otherwise its other items stay usable.
        if (firstWindowItem == 0) {
            menu.setEnabled(app.getOpenedDocumentCount() > 0);
        }
    }
}
