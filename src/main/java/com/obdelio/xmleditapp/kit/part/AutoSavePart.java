/*
 * Saves documents automatically from a Swing timer that fires every second while the interval
 * preference is positive and an editor is active. On each tick, a document that needs saving, and
 * can be saved without Save As, is saved in either of two cases: its modifications since the last
 * recorded save reach the interval, or its last modification is older than the timeout. Two
 * document properties carry state between ticks and saveStateChanged: the modification count at
 * the last save, and a flag that turns auto-save off after a failure. applyPreferences sets both
 * thresholds and then starts or stops the timer.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.util.Preferences;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppPart;
import com.obdelio.xmleditapp.kit.OpenedDocument;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

/**
* A part that automatically saves each document to disk when a preset
* number of changes occurs or a given timeout expires, and changes
* remain unsaved.
*/
public final class AutoSavePart implements AppPart, ActionListener
{
    private App app;
    private String id;

    /**
     * A count of modifications, read in the range -1000000 to 1000000 with a default of -300. Any
     * value of 0 or less keeps the timer stopped.
     */
    private int autoSaveInterval;
    /**
     * Kept in milliseconds; the preference is in seconds, from 10 to 86400, default 30, so 30
     * becomes 30000.
     */
    private int autoSaveTimeoutMillis;

    /**
     * Non-null only while the timer is running.
     */
    private Timer timer;

    /**
    * OpenedDocument property. An Integer.
    */
    private static final String MODIFICATION_COUNT_AFTER_LAST_SAVE =
	"MODIFICATION_COUNT_AFTER_LAST_SAVE";

    /**
    * OpenedDocument property.
    */
    private static final String AUTO_SAVE_DISABLED = "AUTO_SAVE_DISABLED";

    public AutoSavePart()
    {
    }

    //------------------------------------------------------------------------
    // AppPart
    //------------------------------------------------------------------------

    @Override
    public void initApp(App app, String id)
    {
	this.app = app;
	this.id = id;
    }

    @Override
    public App getApp()
    {
	return app;
    }

    @Override
    public String getId()
    {
	return id;
    }

    @Override
    public void applyPreferences()
    {
	Preferences prefs = app.getPreferences();

	autoSaveInterval = prefs.getInt("autoSaveInterval", 
				    -1000000, 
				    1000000, 
				    -300);

	autoSaveTimeoutMillis = prefs.getInt("autoSaveTimeout", 
				    10, 
				    86400, 
				    30);
	autoSaveTimeoutMillis *= 1000;

	activeEditorChanged();
    }

    @Override
    public void flushPreferences()
    {
    }

    @Override
    public void namespacePrefixesChanged()
    {
    }

    @Override
    public void validityStateChanged()
    {
    }

    @Override
    public void undoStateChanged()
    {
    }

    @Override
    public void editingContextChanged()
    {
    }

    @Override
    public boolean isEditingContextSensitive()
    {
	return false;
    }

    @Override
    public void activeEditorChanged()
    {
	// The timer is created only once and repeats every 1000 ms, with coalesced events. It is
	// stopped and dropped when the interval is not positive or no editor is active.
	if ((autoSaveInterval > 0) && (app.getActiveEditor() != null)) {
	    if (timer == null) {
		timer = new Timer(1000, this);
		timer.setRepeats(true);
		timer.setCoalesce(true);
		timer.start();
	    }
	} else {
	    if (timer != null) {
		timer.stop();
		timer = null;
	    }
	}
    }

    /**
    * Auto-saves all unsaved changes and reports progress in the status
    * line.
    */
    @Override
    public void actionPerformed(ActionEvent e)
    {
	boolean activeDocumentChanged = false;

	OpenedDocument[] openedDocuments = app.getOpenedDocuments();
	for (OpenedDocument openedDocument : openedDocuments) {
	    // Documents needing Save As are skipped, as are those whose modification count is 0 or
	    // less.
	    if (openedDocument.isSaveNeeded() && !openedDocument.isSaveAsNeeded()) {
		int modCount = openedDocument.getModificationCount();
		if (modCount <= 0) {
		    continue;
		}

		boolean doit = false;

		Integer mc = (Integer) openedDocument.getProperty(
		    MODIFICATION_COUNT_AFTER_LAST_SAVE);
		int m = ((mc == null) ? 0 : mc.intValue());

		// Example: with interval 300, count 350 and a recorded count of 40, 310 ≥ 300, so the
		// document is saved. Otherwise it is saved only once its last modification is at least the
		// timeout old.
		if ((modCount - m) >= autoSaveInterval) {
		    doit = true;
		} else {
		    long now = System.currentTimeMillis();
		    long t = openedDocument.lastModified();
		    if ((now - t) >= autoSaveTimeoutMillis) {
			doit = true;
		    }
		}

		if (doit) {
		    String docName = openedDocument.getShortLabel();

		    Boolean disabled = (Boolean) openedDocument.getProperty(
			AUTO_SAVE_DISABLED);

		    // No flag means try: saving() must succeed before save(false). On failure the flag is
		    // set to TRUE and the status is cleared. A TRUE flag gives one warning and becomes
		    // FALSE; FALSE stays silent until saveStateChanged removes the flag.
		    if (disabled == null) {
			app.showStatus(Msg.msg("autoSavingDocument", docName), false);

			boolean saved = false;
			if (openedDocument.saving()) {
			    if (openedDocument.save(false)) {
				saved = true;
			    }
			}

			if (!saved) {
			    openedDocument.putProperty(AUTO_SAVE_DISABLED, Boolean.TRUE);

			    app.showStatus("", true);
			} else {
			    app.showStatus(Msg.msg("documentAutoSaved", docName), true);

			    // Set only when the saved document is not the active one.
			    if (openedDocument != app.getActiveOpenedDocument()) {
				activeDocumentChanged = true;
			    }
			}
		    } else if (disabled == Boolean.TRUE) {
			// Warn once, then stay silent until the document is
			// saved.

			openedDocument.putProperty(AUTO_SAVE_DISABLED, Boolean.FALSE);
			app.showWarning(Msg.msg("cannotAutoSaveDocument",
				docName));
		    }
		}
	    }
	}

	// If the document that was auto-saved is not the active
	// document, update the UI.

	if (activeDocumentChanged) {
	    // Notifies every part, this one included, so its saveStateChanged records the new
	    // baseline.
	    AppPart[] parts = app.getParts();
	    for (AppPart part : parts) {
		part.saveStateChanged();
	    }
	}
    }

    @Override
    public void saveStateChanged()
    {
	// For each document that no longer needs saving, the current modification count becomes the
	// baseline and the disabled flag is cleared. Counting then restarts from there, and a document
	// that failed before is retried.
	OpenedDocument[] openedDocuments = app.getOpenedDocuments();
	for (OpenedDocument openedDocument : openedDocuments) { 
	    if (!openedDocument.isSaveNeeded()) {
		// Document was saved somehow.

		openedDocument.putProperty(MODIFICATION_COUNT_AFTER_LAST_SAVE, 
		    new Integer(openedDocument.getModificationCount()));

		openedDocument.removeProperty(AUTO_SAVE_DISABLED);
	    }
	}
    }

    @Override
    public void destroyApp()
    {
    }
}
