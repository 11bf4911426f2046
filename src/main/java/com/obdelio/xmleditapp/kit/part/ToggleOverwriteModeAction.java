/*
 * Toggle action for the overwriteMode editing command, shown as a small text icon: one
 * abbreviation when selected, the other when not. Its selected state is read from the active
 * document view by running the command's "isOn" query.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.guiutil.TextIcon;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.kit.EditToggleAction;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JLabel;

public class ToggleOverwriteModeAction extends EditToggleAction {

    public ToggleOverwriteModeAction() {
        super("overwriteMode", "toggle", false);

        String mnemonic1 = Msg.msg("TOMA.overwriteAbbreviation");
        String mnemonic2 = Msg.msg("TOMA.insertAbbreviation");
        int n1 = mnemonic1.length();
        int n2 = mnemonic2.length();

        // Both abbreviations are cut to a common length of at most 5 so the two icons match in
        // width; e.g. lengths 7 and 4 both become 4, while 3 and 3 stay unchanged.
        if (n1 > 5 || n2 > 5 || n1 != n2) {
            int n = Math.min(5, Math.min(n1, n2));

            if (n1 > n) {
                mnemonic1 = mnemonic1.substring(0, n);
            }

            if (n2 > n) {
                mnemonic2 = mnemonic2.substring(0, n);
            }
        }

        JLabel label = new JLabel();
        Color fg = label.getForeground();
        Color disabledFg = label.getBackground().darker();
        Font font = label.getFont();
        // Bold monospaced, two points smaller than the label font but never below 10; e.g. 12
        // gives 10 and 16 gives 14.
        Font mnemonicFont = new Font("Monospaced", Font.BOLD,
            Math.max(10, font.getSize() - 2));
        Dimension minSize = new Dimension(16, 16);

        TextIcon icon = new TextIcon(mnemonic1, mnemonicFont, fg, null, label);
        icon.setDisabledForeground(disabledFg);
        icon.setMinSize(minSize, label);
        selectedIcon = icon;

        icon = new TextIcon(mnemonic2, mnemonicFont, fg, null, label);
        icon.setDisabledForeground(disabledFg);
        icon.setMinSize(minSize, label);
        unselectedIcon = icon;

        setIcon(unselectedIcon);
    }

    @Override
    protected boolean getSelectedState() {
        // With no active view, or when the command cannot be prepared, the action shows as off;
        // executeCommand runs only after prepareCommand succeeds.
        boolean on = false;
        DocumentView view = app.getActiveDocumentView();

        if (view != null) {
            if (command.prepareCommand(view, "isOn", -1, -1) &&
                    (Boolean) command.executeCommand(view, "isOn", -1, -1)) {
                on = true;
            }
        }

        return on;
    }
}
