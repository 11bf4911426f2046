/*
 * Adapts the general spell-check pane into an application part: it forwards status text to the
 * application, stores language and start-from-caret choices through SpellOptionsPart, and follows
 * the active document view. initApp must run before the part is used and requires spellOptionsPart
 * to be registered first. editingContextChanged ends a running check as soon as the user's
 * selection no longer matches what is being checked, either a selected element or a text range
 * given by a mark and a dot. Most other AppPart callbacks do nothing.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.xmledit.cmd.spell.SpellCheckEnv;
import com.obdelio.xmledit.cmd.spell.SpellCheckPane;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppPane;

import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * Part-ID: checkSpellingPane.
 *
 * @see com.obdelio.xmledit.cmd.spell.SpellCheckPane
 */
public class CheckSpellingPane
    extends SpellCheckPane
    implements AppPane
{
    public CheckSpellingPane() {
        // The false flag passed to SpellCheckPane is kept as is.
        super(false);
    }

    protected void registerKeyBoardActions() {
        super.registerKeyBoardActions();

        // Escape anywhere inside the pane invokes cancel, by its action command "cancel".
        registerKeyboardAction(this, "cancel",
                    KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                    JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    }

    protected void showStatus(String text, boolean force) {
        // app is set only by initApp, so status text sent before then is dropped.
        if (app != null)
            app.showStatus(text, force);
    }

    public void cancel() {
        super.cancel();

        // Give the focus back to the document view.
        if (docView != null)
            docView.requestFocus();
    }

    // ----

    protected void selectLanguage() {
        super.selectLanguage();
        // The choice is stored in the application preferences right after the base class changes
        // it.
        SpellOptionsPart.saveSelectedLanguage(app.getPreferences());
    }

    protected void toggleStartFromCaret() {
        super.toggleStartFromCaret();
        SpellOptionsPart.saveStartFromCaret(app.getPreferences());
    }

    // ----
    // AppPart.
    // ----

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
    }

    public Icon getIcon() {
        return icon;
    }

    public void setHelpId(String helpId) {
        this.helpId = helpId;
    }

    public String getHelpId() {
        return helpId;
    }

    // ----

    public void initApp(App app, String partId) {
        this.app = app;
        id = partId;

        // Throws IllegalStateException when the spell options part is missing, because the
        // preference methods above rely on SpellOptionsPart.
        if (app.getPart("spellOptionsPart") == null) {
            throw new IllegalStateException("AppPart 'spellOptionsPart'" +
                                            " should have been added before" +
                                            " 'checkSpellingPane'");
        }
    }

    public App getApp() {
        return app;
    }

    public String getId() {
        return id;
    }

    public void applyPreferences() {
        // Languages and the start-from-caret toggle are set up only on the first call; later
        // preference changes do not reset the form.
        if (!formInitialized) {
            formInitialized = true;

            initLanguages();
            startFromCaretToggle.setSelected(SpellCheckEnv.getStartFromCaret());
        }
    }

    public void flushPreferences() {
        // Nothing to do.
    }

    public void activeEditorChanged() {
        // Passes null when no document view is active.
        setDocumentView(app.checkActiveDocumentView());
    }

    public void editingContextChanged() {
        // Nothing is done when the check has finished or when no element or range was recorded,
        // which means no check was started.
        if (done || (selectedElement == null && selectionMark == null)) {
            // Spell checking done or not started.
            // ==> Nothing to do.
            return;
        }

        // With no document view or no mark manager the check cannot continue, so it is marked
        // done.
        if (docView == null) {
            setDone(true);
            return;
        }

        MarkManager markManager = docView.getMarkManager();
        if (markManager == null) {
            setDone(true);
            return;
        }

        // Element mode compares object identity: selecting any other element, or none, ends the
        // check.
        if (selectedElement != null) {
            // We are checking the currently selected element.
            // => We stop as soon as the selected element changes.

            if (docView.getSelectedElement(false) != selectedElement)
                setDone(true);
        } else {
            // The currently checked range is no more the active selection.

            TextLocation mark = markManager.getMark();
            TextLocation dot = markManager.getDot();

            // In range mode the mark and dot must both be present and sit on the same text nodes,
            // by identity, at the same offsets as recorded; any difference ends the check.
            if (!(mark != null &&
                  mark.getTextNode() == selectionMark.text &&
                  mark.getOffset() == selectionMark.offset &&
                  dot != null &&
                  dot.getTextNode() == selectionDot.text &&
                  dot.getOffset() == selectionDot.offset))
                setDone(true); // User moved away from currently checked range.
        }
    }

    public boolean isEditingContextSensitive() {
        return true;
    }

    // ----

    public void validityStateChanged() {
        // Nothing to do.
    }

    public void undoStateChanged() {
        // Nothing to do.
    }

    public void namespacePrefixesChanged() {
        // Nothing to do.
    }

    public void saveStateChanged() {
        // Nothing to do.
    }

    public void destroyApp() {
        // Nothing to do.
    }

    // --------------------------------------------------------------------
    // private
    // --------------------------------------------------------------------

    private App app;
    private String id;
    private String label;
    private Icon icon;
    private String helpId;
    /**
     * Guards the one-time form setup in applyPreferences.
     */
    private boolean formInitialized;
}
