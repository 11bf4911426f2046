package com.obdelio.guiutil;

import java.awt.Component;
import java.awt.Font;

/**
 * A modal dialog containing a {@link FontChooserPane}.
 */
@SuppressWarnings("serial")
public class FontChooserDialog extends DialogBase {
    protected FontChooserPane fontChooser;
    private Font font;

    /**
     * @param options, fontMinSize, fontMaxSize see
     * {@link FontChooserPane#FontChooserPane(int, int, int)}.
     */
    public FontChooserDialog(Component parent, String title,
                             int options, int fontMinSize, int fontMaxSize) {
        super(parent, title, true);

        // Assigned only after the DialogBase constructor has run, so createForm returns null if
        // called from there.
        fontChooser = new FontChooserPane(options, fontMinSize, fontMaxSize);
        initialize(parent, STYLE_MODAL | STYLE_RESIZABLE | STYLE_FORM_MARGINS |
                   STYLE_OK_CANCEL_BUTTONS);
    }

    protected Component createForm() {
        return fontChooser;
    }

    /**
     * Lets the user choose a font.
     *
     * @param initialFont the font initially shown; null keeps the one shown last.
     * @return the chosen font, or null if the dialog was cancelled.
     */
    public Font chooseFont(Font initialFont) {
        if (initialFont != null) {
            fontChooser.setSelectedFont(initialFont);
        }

        // Enter activates the first dialog button.
        getRootPane().setDefaultButton(dialogButtons[0]);
        pack();
        setLocationRelativeTo(dialogAnchor);
        fontChooser.focusForm();

        // The dialog is modal, so setVisible(true) returns only once it is hidden. Only ok sets
        // font, so any other close returns null.
        font = null;
        setVisible(true);
        return font;
    }

    public void ok() {
        font = fontChooser.getSelectedFont();
        setVisible(false);
        dispose();
    }

    public void cancel() {
        setVisible(false);
        dispose();
    }
}
