/*
 * Presents a SpellCheckPane as the form of a DialogBase window. The two shorter constructors
 * create a fresh pane and delegate to the full one. The full constructor gives the pane an empty
 * border only if it has none, then chooses the button flags, adding Help on request. The pane
 * holds the document view: setDocumentView and getDocumentView only forward to it. open packs,
 * places the window relative to the anchor, focuses the pane's replacement field and shows it.
 * close cancels the pane before hiding and disposing the window.
 */
package com.obdelio.xmledit.cmd.spell;

import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.Tool;
import com.obdelio.guiutil.ToolPosition;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Component;

/**
 * Spell-checking dialog.
 */
public class SpellCheckDialog extends DialogBase implements ToolPosition {
    /**
     * The dialog's whole form, since createForm returns it, and the holder of the document view.
     */
    private SpellCheckPane spellCheckPane;

    // ---------------------------------------------------------------------
    // SpellCheckDialog
    // ---------------------------------------------------------------------

    /**
     * Creates spell-check dialog (with a default SpellCheckPane).
     */
    public SpellCheckDialog(Component dialogAnchor, String title) {
        this(
            dialogAnchor, title, false, new SpellCheckPane(true)
        );
    }

    /**
     * Creates spell-check dialog (with a default SpellCheckPane).
     */
    public SpellCheckDialog(Component dialogAnchor, String title,
                            boolean hasHelp) {
        this(
            dialogAnchor, title, hasHelp, new SpellCheckPane(true)
        );
    }

    public SpellCheckDialog(Component dialogAnchor, String title,
                            boolean hasHelp, SpellCheckPane spellCheckPane) {
        super(dialogAnchor, title, true);

        this.spellCheckPane = spellCheckPane;
        // A border already set by the caller is kept; only a pane without one gets the 3-unit
        // empty border on each side.
        if (spellCheckPane.getBorder() == null) {
            spellCheckPane.setBorder(DialogUtil.pxEmptyBorder(3, 3, 3, 3));
        }

        // Base button flags; the Help bit is OR-ed in below so the other bits stay unchanged.
        int buttons = 43;
        if (hasHelp) {
            // Adds a Help button.
            buttons |= 0x40;
        }

        initialize(dialogAnchor, buttons);
    }

    // See DialogBase.
    protected Component createForm() {
        return spellCheckPane;
    }

    // ---------------------------------------------------------------------
    // Other methods
    // ---------------------------------------------------------------------

    public SpellCheckPane getSpellCheckPane() {
        return spellCheckPane;
    }

    public void setDocumentView(DocumentView view) {
        spellCheckPane.setDocumentView(view);
    }

    public DocumentView getDocumentView() {
        return spellCheckPane.getDocumentView();
    }

    /**
     * Opens spell-check dialog, relatively to dialogAnchor.
     */
    public void open(int location) {
        // Packed first so the window has its final size when it is placed relative to the anchor.
        pack();
        Tool.setRelativeLocation(this, dialogAnchor, location);

        // Focus is requested on the replacement field before the dialog is shown, so typing goes
        // there.
        spellCheckPane.getReplacementField().requestFocus();
        setVisible(true);
    }

    // ---------------------------------------------------------------------
    // From DialogBase
    // ---------------------------------------------------------------------

    /**
     * Closes dialog.
     */
    public void close() {
        // The pane is cancelled first; the window is then hidden and its resources released with
        // dispose.
        spellCheckPane.cancel();

        setVisible(false);
        dispose();
    }
}
