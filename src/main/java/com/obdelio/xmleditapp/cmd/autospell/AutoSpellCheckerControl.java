/*
 * A recordable command that turns automatic spell checking on or off for each document. The on
 * state is simply the presence of an AutoSpellChecker stored under a document property. prepare
 * reports whether a verb applies ("popupMenu", "on", "off", "toggle", "isOn"), and doExecute
 * carries it out, notifies document listeners only when the state actually changed, and returns
 * the resulting state as a Boolean. The static setActive and isActive work on a document without a
 * command instance.
 */
package com.obdelio.xmleditapp.cmd.autospell;

import com.obdelio.xml.doc.Document;
import com.obdelio.xmledit.cmd.RecordMacro;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.view.DocumentView;

/**
 * See also AutoSpellChecker.
 */
public class AutoSpellCheckerControl extends RecordableCommand
implements RecordMacro.Abort
{
    /**
     * One event object, re-initialized before every notification, is reused for all of them.
     */
    private AutoSpellCheckerEvent event = new AutoSpellCheckerEvent();
    
    public boolean prepare(DocumentView docView, String verb, int x, int y)
    {
	Document doc = docView.getDocument();
	if(doc == null) {
	    return false;
	}
	
	if("popupMenu".equals(verb)) {
	    AutoSpellChecker autoSpellChecker = getAutoSpellChecker(doc);
	    return (autoSpellChecker != null && 
		    autoSpellChecker.canPopupMenu(docView, x, y));
	} else if("on".equals(verb)) {
	    // "on" applies only while off and "off" only while on; "toggle" and "isOn" always apply,
	    // and any other verb never does.
	    return (getAutoSpellChecker(doc) == null);
	} else if("off".equals(verb)) {
	    return (getAutoSpellChecker(doc) != null);
	} else if("toggle".equals(verb) || "isOn".equals(verb)) {
	    return true;
	}

	return false;
    }

    private static final AutoSpellChecker getAutoSpellChecker(Document doc)
    {
	return (AutoSpellChecker) doc.
	    getProperty(Constants.AUTO_SPELL_CHECKER_PROPERTY);
    }
    
    protected Object doExecute(DocumentView docView, String verb, int x, int y)
    {
	Document doc = docView.getDocument();

	if("popupMenu".equals(verb)) {
	    AutoSpellChecker autoSpellChecker = getAutoSpellChecker(doc);
	    // Relies on prepare having checked that a checker exists.
	    autoSpellChecker.popupMenu(docView, x, y);
	    return null;
	}

	// "isOn" matches no branch below, so it returns the current state without changing anything or
	// notifying.
	boolean on = isActive(doc);
	boolean updated = false;

	if("toggle".equals(verb)) {
	    on = !on;
	    setActive(doc, on);

	    updated = true;
	} else if("on".equals(verb)) {
	    if(!on) {
		on = true;
		setActive(doc, on);

		updated = true;
	    }
	} else if("off".equals(verb)) {
	    if(on) {
		on = false;
		setActive(doc, on);

		updated = true;
	    }
	}
	
	// Listeners hear only about real changes; for example, "on" while already on sends nothing.
	if(updated) {
	    event.initialize(this, on);
	    doc.notifyDocumentListeners(event);
	}

	return on ? Boolean.TRUE : Boolean.FALSE;
    }

    /**
     * Returns true only when the state changed. Turning on attaches a new checker to the document
     * before storing it; turning off detaches the checker with setDocument(null) before removing
     * the property.
     */
    public static final boolean setActive(Document doc, boolean active)
    {
	AutoSpellChecker autoSpellChecker = getAutoSpellChecker(doc);

	if(active) {
	    if(autoSpellChecker != null) {
		return false;
	    }

	    autoSpellChecker = new AutoSpellChecker();
	    autoSpellChecker.setDocument(doc);
	    doc.putProperty(Constants.AUTO_SPELL_CHECKER_PROPERTY, 
			    autoSpellChecker);
	    return true;
	} else {
	    if(autoSpellChecker == null) {
		return false;
	    }

	    autoSpellChecker.setDocument(null);
	    doc.removeProperty(Constants.AUTO_SPELL_CHECKER_PROPERTY);

	    return true;
	}
    }

    public static final boolean isActive(Document doc)
    {
	return (getAutoSpellChecker(doc) != null);
    }
}
