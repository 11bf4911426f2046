/*
 * Puts the inherited spell-check panel into the application as a pane: initApp binds it to the
 * App, status messages go to the App's status line, and the pane follows whichever document view
 * is active. Because it reports itself as editing-context sensitive, editingContextChanged runs as
 * the user moves through the document, and it ends the current check once the recorded selection
 * no longer matches the view. initApp requires the part "spellOptionsPart" to be registered before
 * this one.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.xmledit.cmd.spell.SpellCheckPane;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppPane;

import java.awt.event.KeyEvent;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

public class CheckSpellingPane extends SpellCheckPane
    implements AppPane
{
    private String label;
    private Icon icon;
    private String helpId;

    private App app;
    private String id;

    public CheckSpellingPane()
    {
	super(false);
    }

    protected void registerKeyBoardActions()
    {
	super.registerKeyBoardActions();

	// Escape sends the action command "cancel" to this pane whenever focus is anywhere inside it,
	// not only on the pane itself.
	registerKeyboardAction(this, "cancel", 
			       KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
			       JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    }

    protected void showStatus(String message, boolean important)
    {
	// Messages that arrive before initApp has run are dropped instead of failing.
	if (app != null) {
	    app.showStatus(message, important);
	}
    }

    public void cancel()
    {
	super.cancel();

	// After cancelling, focus goes back to the document so the user can keep typing.
	if (docView != null) {
	    docView.requestFocus();
	}
    }

    // Interface AppPart
    // -----------------------------------------------------------------------

    public void setLabel(String label) 
    { 
	this.label = label; 
    }

    public String getLabel() 
    { 
	return label; 
    }
	
    public void setIcon(javax.swing.Icon icon) 
    { 
	this.icon = icon; 
    }

    public javax.swing.Icon getIcon() 
    { 
	return icon; 
    }

    public void setHelpId(String helpId) 
    { 
	this.helpId = helpId; 
    }

    public String getHelpId() 
    { 
	return helpId; 
    }
	
    public void initApp(App app, String id) 
    { 
	this.app = app;
	this.id = id;

	// Registration order matters here: app and id are already stored when this throws, but
	// language setup is skipped.
	if (app.getPart("spellOptionsPart") == null) {
	    throw new IllegalStateException("AppPart 'spellOptionsPart' " +
		"should have been added before 'checkSpellingPane'");
	}

	URL[] dictionaryURLs = app.getDictionaryURLs();

	// Languages are initialised only when at least one dictionary URL is configured; a null or
	// empty array leaves them untouched.
	if (dictionaryURLs != null && dictionaryURLs.length > 0) {
	    initLanguages();
	}
    }

    public App getApp() 
    { 
	return app; 
    }

    public String getId() 
    { 
	return id; 
    }

    public void applyPreferences() 
    { 
    }

    public void flushPreferences() 
    { 
    }

    public boolean isEditingContextSensitive() 
    { 
	return true; 
    }

    public void activeEditorChanged() 
    { 
	setDocumentView(app.getActiveDocumentView());
    }

    public void namespacePrefixesChanged() 
    { 
    }

    public void validityStateChanged() 
    { 
    }

    public void editingContextChanged() 
    { 
	// There is nothing to check once the check is done or when no selection was recorded.
	// Otherwise the check ends if the selected element differs, or, for example, if the recorded
	// mark was at offset 4 and the dot at offset 10 and the caret now sits at offset 11.
	if (done || (selectedElement == null && selectionMark == null)) {
	    return;
	}

	if (docView == null) {
	    setDone(true);
	    return;
	}

	MarkManager markMan = docView.getMarkManager();
	if (markMan == null) {
	    setDone(true);
	    return;
	}

	if (selectedElement != null) {
	    if (docView.getSelectedElement(false) != selectedElement) {
		setDone(true);
	    }
	} else {
	    TextLocation mark = markMan.getMark();
	    TextLocation dot = markMan.getDot();

	    if (mark == null || mark.getTextNode() != selectionMark.text || 
		mark.getOffset() != selectionMark.offset ||
		dot == null || dot.getTextNode() != selectionDot.text ||
		dot.getOffset() != selectionDot.offset) {
		setDone(true);
	    }
	}
    }

    public void saveStateChanged() 
    { 
    }

    public void undoStateChanged() 
    { 
    }

    public void destroyApp() 
    { 
    }
}
