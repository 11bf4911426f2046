/*
 * Rebuilds, each time the menu opens, a list of the active editor's style sheets after any fixed
 * items the superclass put in the menu. Entry "0" stands for no style sheet, and up to 24 numbered
 * entries follow, one per style sheet of the document. The current choice carries a check icon.
 * Choosing an entry calls setStyleSheet() on the application's "setStyleSheetAction".
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.guiutil.IconResource;
import com.obdelio.xmledit.edit.StyleSheetInfo;
import com.obdelio.xmleditapp.kit.AppMenuItems;
import com.obdelio.xmleditapp.kit.Editor;
import com.obdelio.xmleditapp.kit.OpenedDocument;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * The '<q>Set Style Sheet</q>' menu items.
 */
public final class SetStyleSheetMenuItems extends AppMenuItems implements MenuListener {
    private IconResource selectedIcon;
    /**
     * Count of fixed items added by super.initMenu(); every item from this index on is generated
     * and thrown away on each opening.
     */
    private int firstSetStyleItem;

    public SetStyleSheetMenuItems() {
        selectedIcon = new IconResource(SetStyleSheetMenuItems.class, "selected.png");
    }

    @Override
    public void initMenu(JMenu menu) {
        super.initMenu(menu);

        // Must be read after super.initMenu() has added the fixed items and before any generated
        // item exists.
        firstSetStyleItem = menu.getItemCount();
        menu.addMenuListener(this);
    }

    // ---- MenuListener ------------------------------------------------

    @Override
    public void menuSelected(MenuEvent event) {
        JMenu menu = (JMenu) event.getSource();

        // Drops the items generated the last time the menu opened, leaving the fixed ones.
        while (menu.getItemCount() > firstSetStyleItem) {
            menu.remove(firstSetStyleItem);
        }

        Editor editor = app.checkActiveEditor();

        if (editor == null) {
            return;
        }

        final SetStyleSheetAction action = (SetStyleSheetAction) app.getPart("setStyleSheetAction");
        if (action == null) {
            return;
        }

        // A separator is added only when fixed items come before the generated ones.
        if (firstSetStyleItem > 0) {
            menu.addSeparator();
        }

        JMenuItem item;
        final StyleSheetInfo curStyleSheetInfo = editor.getStyleSheetInfo();

        // ---- <No Style Sheet>

        String label = "0 " + Msg.msg("noStyleSheet");

        item = menu.add(label);
        item.setMnemonic('0');
        item.setDisplayedMnemonicIndex(0);

        // The check icon is placed by identity with the editor's current style sheet, so null
        // marks the no-style-sheet entry.
        if (curStyleSheetInfo == null) {
            item.setIcon(selectedIcon);
        } else {
            setNonIconic(item);
        }

        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                // Passing null selects no style sheet, because setStyleSheet() maps null to its
                // no-style-sheet value.
                action.setStyleSheet(null);
            }
        });

        // ----

        OpenedDocument doc = editor.getOpenedDocument();
        StyleSheetInfo[] styleSheetList = doc.getStyleSheetInfo();

        if (styleSheetList != null) {
            // Caps the list at 24 entries; further style sheets do not appear.
            int count = Math.min(24, styleSheetList.length);

            for (int i = 0; i < count; ++i) {
                final StyleSheetInfo styleSheetInfo = styleSheetList[i];
                StringBuilder buf = new StringBuilder();

                // Example: i = 0 gives the label "1 " followed by the style sheet's label.
                String n = Integer.toString(1 + i); // 1-based

                buf.append(n).append(' ').append(styleSheetInfo.getLabel());

                item = menu.add(buf.toString());

                if (curStyleSheetInfo == styleSheetInfo) {
                    item.setIcon(selectedIcon);
                    item.setDisabledIcon(selectedIcon);
                } else {
                    setNonIconic(item);
                }

                // Only entries 1 to 9 get a one-digit mnemonic; from i = 9 the label starts with
                // "10" and gets none.
                if (i < 9) {
                    // Mnemonic: "1", ..., "9"
                    item.setMnemonic(n.charAt(0));
                    item.setDisplayedMnemonicIndex(0);
                }

                item.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent event) {
                        // Each listener captures its own final styleSheetInfo, so each entry sets
                        // the sheet it shows.
                        action.setStyleSheet(styleSheetInfo);
                    }
                });
            }
        }
    }

    @Override
    public void menuDeselected(MenuEvent event) {
    }

    @Override
    public void menuCanceled(MenuEvent event) {
    }

    // ---- activeEditorChanged -----------------------------------------

    @Override
    public void activeEditorChanged() {
        // Only a menu with no fixed items is enabled or disabled as a whole; a menu that has fixed
        // items stays as it is.
        if (firstSetStyleItem == 0) {
            menu.setEnabled(app.checkActiveEditor() != null);
        }
    }
}

// end of file
