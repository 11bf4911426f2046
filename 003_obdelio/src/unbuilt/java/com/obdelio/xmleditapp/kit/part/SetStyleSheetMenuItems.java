/*
 * Rebuilds a list of the active document's style sheets each time the menu opens, placed below the
 * items the menu held when initMenu ran and headed by an entry for no style sheet. The item of the
 * sheet in use carries the selected icon, and choosing any item calls setStyleSheet on the part
 * registered as setStyleSheetAction, so the change goes through that action without its prompt.
 * firstSetStyleItem marks the boundary: everything at or after it is removed and rebuilt on each
 * opening.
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

public final class SetStyleSheetMenuItems extends AppMenuItems
    implements MenuListener
{
    private ImageIcon selectedIcon;
    /**
     * Count of items preceding the generated ones; it also decides whether a separator is added
     * and whether activeEditorChanged toggles the whole menu.
     */
    private int firstSetStyleItem;

    public SetStyleSheetMenuItems()
    {
        selectedIcon = new ImageIcon(
            SetStyleSheetMenuItems.class.getResource("selected.png"));
    }

    public void initMenu(JMenu menu)
    {
        super.initMenu(menu);

        firstSetStyleItem = menu.getItemCount();
        menu.addMenuListener(this);
    }

    public void menuDeselected(MenuEvent e)
    {}

    public void menuCanceled(MenuEvent e)
    {}

    public void menuSelected(MenuEvent e)
    {
        JMenu menu = (JMenu) e.getSource();

        // Removing from the end keeps lower indices valid; with 2 fixed items and 5 generated
        // ones, indices 6 down to 2 are removed.
        for (int i = menu.getItemCount() - 1; i >= firstSetStyleItem; --i) {
            menu.remove(i);
        }

        Editor editor = app.checkActiveEditor();
        // With no active editor the old list is already gone and nothing new is added.
        if (editor == null) {
            return;
        }

        final SetStyleSheetAction setStyleSheetAction =
            (SetStyleSheetAction) app.getPart("setStyleSheetAction");
        if (setStyleSheetAction == null) {
            return;
        }

        // A separator is added only when fixed items come before the list.
        if (firstSetStyleItem > 0) {
            menu.addSeparator();
        }

        StyleSheetInfo current = editor.getStyleSheetInfo();

        JMenuItem mi = menu.add("0 " + Msg.msg("noStyleSheet"));
        mi.setMnemonic('0');
        mi.setDisplayedMnemonicIndex(0);
        if (current == null) {
            mi.setIcon(selectedIcon);
        } else {
            setNonIconic(mi);
        }
        mi.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e)
                {
                    setStyleSheetAction.setStyleSheet(null); // Signal no-style-sheet
                }
            });

        StyleSheetInfo[] styleSheetInfo =
            editor.getOpenedDocument().getStyleSheetInfo();
        if (styleSheetInfo != null) {
            // At most 24 style sheets are listed.
            int n = Math.min(24, styleSheetInfo.length);

            for (int i = 0; i < n; ++i) {
                // Each listener captures its own final copy, so every item applies its own sheet.
                final StyleSheetInfo ssi = styleSheetInfo[i];

                StringBuilder buf = new StringBuilder();
                String num = Integer.toString(1 + i); // Display one-based item numbers
                buf.append(num);
                buf.append(' ');
                buf.append(ssi.getLabel());

                mi = menu.add(buf.toString());
                if (current == ssi) {
                    mi.setIcon(selectedIcon);
                } else {
                    setNonIconic(mi);
                }
                // Only items 1 to 9 get a digit mnemonic, since only their number is a single
                // character; item 10 and later have none.
                if (i < 9) {
                    mi.setMnemonic(num.charAt(0));
                    mi.setDisplayedMnemonicIndex(0);
                }

                mi.addActionListener(
                    new ActionListener() {
                        public void actionPerformed(ActionEvent e)
                        {
                            setStyleSheetAction.setStyleSheet(ssi);
                        }
                    });
            }
        }
    }

    public void activeEditorChanged()
    {
        // Only when the menu holds nothing but generated items is it disabled as a whole without
        // an active editor.
        if (firstSetStyleItem == 0) {
            menu.setEnabled(app.checkActiveEditor() != null);
        }
    }
}
