/*
 * Hosts the spell checker as an application pane. It binds Esc to cancel, sends status messages to
 * the application, and returns focus to the document view after a cancel. Languages are
 * initialized the first time preferences are applied. The current check ends as soon as the
 * editor's selection no longer matches the one recorded for it. initApp fails unless the part
 * "spellOptionsPart" was registered with the application first, so the two parts must be declared
 * in that order.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.xmledit.cmd.spell.SpellCheckPane;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppPane;

import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

public class CheckSpellingPane extends SpellCheckPane implements AppPane
{
    public CheckSpellingPane() {
        super(false);
    }

    protected void registerKeyBoardActions() 
    {
        // Inherited key bindings are kept first; Esc is added on top of them.
        super.registerKeyBoardActions();
        
        // Esc cancels spell checking.
        registerKeyboardAction(this, "cancel",
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    }

    protected void showStatus(String msg, boolean isError) {
        // app stays null until initApp runs, so status messages sent before then are dropped.
        if(app != null) {
            app.showStatus(msg, isError);
        }
    }

    public void cancel() {
        super.cancel();
	
	// Focus goes back to the document view only if one is attached.
	if(docView != null) {
	    docView.requestFocus();
	}
    }

    /**
     * setLabel
     */
    private String label;

    public void setLabel(String label) {
	this.label = label;
    }

    public String getLabel() {
	return label;
    }

    /**
     * setIcon
     */
    private Icon icon;

    public void setIcon(Icon icon) {
	this.icon = icon;
    }

    public Icon getIcon() {
	return icon;
    }

    /**
     * setHelpId
     */
    private String helpId;
    
    public void setHelpId(String helpId) {
	this.helpId = helpId;
    }
    
    public String getHelpId() {
	return helpId;
    }

    /**
     * initApp
     */
    private App app;
    private String id;
    
    public void initApp(App app, String id) 
    {
	this.app = app;
        this.id = id;

        // Sanity check.
        
        if(app.getPart("spellOptionsPart") == null) {
            // app and id are already stored when this throws.
            throw new IllegalStateException(
                "AppPart 'spellOptionsPart' should have been added" +
                " before 'checkSpellingPane'");
        }
    }

    /**
     * getApp
     */
    public App getApp() {
        return app;
    }

    /**
     * getId
     */
    public String getId() {
        return id;
    }

    /**
     * applyPreferences
     */
    private boolean languagesInitialized;

    public void applyPreferences() 
    {
        // Languages are initialized only once, the first time
        // preferences are applied.
        
        if(!languagesInitialized) {
            // The flag is set before initLanguages runs, so if initLanguages throws, it is not
            // tried again on a later call.
            languagesInitialized = true;
            initLanguages();
        }
    }

    public void flushPreferences() {
    }

    /**
     * saveStateChanged
     */
    public void saveStateChanged() {
    }

    /**
     * activeEditorChanged
     */
    public void activeEditorChanged() {
	// Follows whichever view the application reports as active, and detaches when it reports none.
	setDocumentView(app.checkActiveDocumentView());
    }

    /**
     * namespacePrefixesChanged
     */
    public void namespacePrefixesChanged() {
    }

    /**
     * undoStateChanged
     */
    public void undoStateChanged() {
    }

    /**
     * validityStateChanged
     */
    public void validityStateChanged() {
    }

    /**
     * editingContextChanged
     */
    public void editingContextChanged() 
    {
        // Nothing happens unless a check is in progress and either an element or a text range was
        // recorded for it.
        if(!done && 
           (selectedElement != null || selectionMark != null)) {

            // Without a view or a mark manager the recorded selection cannot be compared, so the
            // check is ended.
            if(docView == null) {
                setDone(true);
                return;
            }

            MarkManager mm = docView.getMarkManager();
            if(mm == null) {
                setDone(true);
                return;
            }

            if(selectedElement != null) {
                // Compares by identity: selecting another element, even an equal one, ends the
                // check.
                if(docView.getSelectedElement(false) != selectedElement) {
                    setDone(true);
                }
            } else {
                TextLocation mark = mm.getMark();
                TextLocation dot = mm.getDot();

                // Any difference in the node or offset of either end ends the check; for example,
                // a recorded dot at offset 5 and a caret moved to offset 6 call setDone(true).
                if(mark == null ||
                   mark.getTextNode() != selectionMark.text ||
                   mark.getOffset() != selectionMark.offset ||
                   dot == null ||
                   dot.getTextNode() != selectionDot.text ||
                   dot.getOffset() != selectionDot.offset) {
                    setDone(true);
                }
            }
        }
    }

    /**
     * isEditingContextSensitive
     */
    public boolean isEditingContextSensitive() {
        // Returns true, unlike the validity pane and tool, because editingContextChanged does real
        // work here.
        return true;
    }

    /**
     * destroyApp
     */
    public void destroyApp() {
    }
}
