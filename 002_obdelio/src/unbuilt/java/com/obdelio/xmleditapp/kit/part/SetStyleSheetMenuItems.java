/*
 * Each time the menu opens, this rebuilds a numbered list of the active document's style sheets
 * after the menu's fixed items, with a "no style sheet" entry first. initMenu records how many
 * fixed items the menu holds, and menuSelected removes only the entries added after that point
 * before building them again. Choosing an entry calls setStyleSheet on the shared
 * "setStyleSheetAction" part, passing null for the "none" entry. The entry for the editor's
 * current style sheet shows the selected icon.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.xmledit.edit.StyleSheetInfo;
import com.obdelio.xmleditapp.kit.AppMenuItems;
import com.obdelio.xmleditapp.kit.Editor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

public final class SetStyleSheetMenuItems
    extends AppMenuItems implements MenuListener
{
    /**
     * Loaded from a resource stored next to this class and shown on the entry for the current
     * style sheet.
     */
    private ImageIcon selectedIcon;
    /**
     * Number of items the menu held after super.initMenu ran; items from this index onward are
     * rebuilt on each opening. Zero means the menu holds only style sheet entries.
     */
    private int firstSetStyleItem;

    public SetStyleSheetMenuItems()
    {
        selectedIcon = new ImageIcon(SetStyleSheetMenuItems.class.getResource(
                "selected.png"));
    }

    public void initMenu(JMenu menu)
    {
        super.initMenu(menu);

        // Read after super.initMenu so that any items it added count as fixed and are never
        // removed.
        firstSetStyleItem = menu.getItemCount();

        menu.addMenuListener(this);
    }

    // ------------------------------------------------------------------------

    public void menuSelected(MenuEvent ev)
    {
        JMenu topMenu = (JMenu)ev.getSource();

        // Remove menu items added the last time around.
        for (int i = topMenu.getItemCount() - 1; i >= firstSetStyleItem; --i) {
            // Removing from the highest index downward keeps the indices of the items still to be
            // removed unchanged.
            topMenu.remove(i);
        }

        // Without an active editor, the menu keeps only its fixed items, because the old entries
        // were removed above.
        Editor editor = app.getActiveEditor();
        if (editor == null) {
            return;
        }

        final SetStyleSheetAction setStyleSheetAction = (SetStyleSheetAction)
            app.getPart("setStyleSheetAction");
        if (setStyleSheetAction == null) {
            return;
        }

        // A separator is added only when fixed items come before the list.
        if (firstSetStyleItem > 0) {
            topMenu.addSeparator();
        }

        StyleSheetInfo currentStyle = editor.getStyleSheetInfo();

        JMenuItem item;

        // The "0" entry is always first and is marked when the editor has no style sheet.
        item = topMenu.add("0 " + Msg.msg("noStyleSheet"));
        item.setMnemonic('0');
        item.setDisplayedMnemonicIndex(0);

        if (currentStyle == null) {
            item.setIcon(selectedIcon);
        } else {
            setNonIconic(item);
        }

        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev)
            {
                // setStyleSheet maps null to its own no-style-sheet marker.
                setStyleSheetAction.setStyleSheet(null);
            }
        });

        StyleSheetInfo[] styleSheets =
            editor.getOpenedDocument().getStyleSheetInfo();
        if (styleSheets != null) {
            // At most 24 style sheets are listed, and any beyond that are not shown.
            final int MAX_ITEM_COUNT = 24;
            int styleSheetCount = Math.min(MAX_ITEM_COUNT, styleSheets.length);

            for (int i = 0; i < styleSheetCount; ++i) {
                StyleSheetInfo info = styleSheets[i];

                StringBuilder buf = new StringBuilder();
                // Labels count from 1. For example, index 0 is labeled "1 <label>" and index 9 is
                // labeled "10 <label>".
                String accelerator = Integer.toString(1 + i); // 1-indexed
                buf.append(accelerator);
                buf.append(' ');
                buf.append(info.getLabel());

                item = topMenu.add(buf.toString());
                // Compared by identity, so only the exact instance returned by the editor is
                // marked.
                if (currentStyle == info) {
                    item.setIcon(selectedIcon);
                } else {
                    setNonIconic(item);
                }

                // Only labels 1 through 9 start with a single digit, so only those entries get a
                // mnemonic.
                if (i < 9) {
                    item.setMnemonic(accelerator.charAt(0));
                    item.setDisplayedMnemonicIndex(0);
                }

                final StyleSheetInfo info2 = info;
                item.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent ev)
                    {
                        setStyleSheetAction.setStyleSheet(info2);
                    }
                });
            }
        }
    }

    public void menuDeselected(MenuEvent ev)
    {}

    public void menuCanceled(MenuEvent ev)
    {}

    // ------------------------------------------------------------------------

    public void activeEditorChanged()
    {
        // When the menu has no fixed items, it would open empty without an editor, so it is
        // disabled instead.
        if (firstSetStyleItem == 0) {
            // The menu contains nothing but the style sheet items.
            menu.setEnabled(app.getActiveEditor() != null);
        }
    }
}
