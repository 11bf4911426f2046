/*
 * Autosaves modified documents from a one-second Swing timer that runs only while the interval
 * preference is positive and an editor is active. Each tick does nothing while a modal dialog has
 * focus. Otherwise it saves each document whose unsaved modifications reached the interval, or
 * whose last change is older than the timeout. Two document properties record the modification
 * count at the last save and mark documents whose autosave failed. saveStateChanged refreshes both
 * properties once a document no longer needs saving.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.util.Preferences;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppPart;
import com.obdelio.xmleditapp.kit.OpenedDocument;

import java.awt.Dialog;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

public class AutoSavePart implements AppPart, ActionListener {
	private App app;
	private String id;

	/**
	 * Counted in modifications, not time; a value of zero or less keeps the timer stopped.
	 */
	private int autoSaveInterval;
	private int autoSaveTimeoutMillis;
	private Timer timer;

	private static final String MODIFICATION_COUNT_AFTER_LAST_SAVE =
		"MODIFICATION_COUNT_AFTER_LAST_SAVE";

	private static final String AUTO_SAVE_DISABLED =
		"AUTO_SAVE_DISABLED";

	// ----------------------------------------------------------------------
	// AppPart
	// ----------------------------------------------------------------------

	public void initApp(App app, String id) {
		this.app = app;
		this.id = id;
	}

	public App getApp() {
		return app;
	}

	public String getId() {
		return id;
	}

	public void applyPreferences() {
		Preferences preferences = app.getPreferences();

		// The interval lies in -1000000..1000000 and defaults to -300, which disables autosave.
		// The timeout is read in seconds (10..86400, default 30) and converted to milliseconds, so
		// 30 becomes 30000.
		autoSaveInterval = preferences.getInt(
			"autoSaveInterval", -1000000, 1000000, -300);

		autoSaveTimeoutMillis = preferences.getInt(
			"autoSaveTimeout", 10, 60*60*24, 30);
		autoSaveTimeoutMillis *= 1000;

		activeEditorChanged(); // Start/stop the Timer.
	}

	public void flushPreferences() {
	}

	public void namespacePrefixesChanged() {
	}

	public void validityStateChanged() {
	}

	public void undoStateChanged() {
	}

	public void editingContextChanged() {
	}

	public boolean isEditingContextSensitive() {
		return false;
	}

	/**
	 * At most one timer exists: it is created only when none is running, and it is stopped and
	 * discarded once the interval is non-positive or no editor is active.
	 */
	public void activeEditorChanged() {
		if (autoSaveInterval > 0 && app.getActiveEditor() != null) {
			if (timer == null) {
				timer = new Timer(1000, this); // 1 second.
				timer.setRepeats(true);
				timer.setCoalesce(true);
				timer.start();
			}
		} else if (timer != null) { // autoSaveInterval <= 0 or no active editor
			timer.stop();
			timer = null;
		}
	}

	public void destroyApp() {
	}

	// ----------------------------------------------------------------------
	// ActionListener
	// ----------------------------------------------------------------------

	// Called periodically.
	public void actionPerformed(ActionEvent e) {

		// Check if a modal dialog is displayed (in which case its parent
		// window has no focus).

		Window focusedWindow =
			KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();

		if (focusedWindow != null &&
		    focusedWindow instanceof Dialog && ((Dialog)focusedWindow).isModal())
		{
			// Modal dialog displayed.
			return;
		}

		boolean visiblePartChanged = false;

		OpenedDocument[] documents = app.getOpenedDocuments();

		for (int i = 0; i < documents.length; ++i) {
			OpenedDocument document = documents[i];

			// Documents that need Save As are never autosaved.
			if (!document.isSaveNeeded() || document.isSaveAsNeeded()) {
				continue;
			}

			if (document.getModificationCount() <= 0) {
				continue;
			}

			boolean autoSave = false;

			Integer I = (Integer)document.getProperty(
				MODIFICATION_COUNT_AFTER_LAST_SAVE);

			int modificationsSaved = 0; // Default value.

			if (I != null) {
				modificationsSaved = I.intValue();
			}

			// A document with 520 modifications and 500 recorded at the last save has 20 unsaved;
			// with an interval of 20 it is saved now. Otherwise it is saved if its last change is
			// at least the timeout old, e.g. 31 s ago against 30000 ms.
			int modificationsNotSaved =
				document.getModificationCount() - modificationsSaved;

			if (modificationsNotSaved >= autoSaveInterval) {
				autoSave = true;
			} else {
				long lastModified = document.lastModified();

				if (System.currentTimeMillis() - lastModified >= autoSaveTimeoutMillis)
				{
					autoSave = true;
				}
			}

			if (autoSave) {
				String label = document.getShortLabel();

				// A document whose autosave failed only gets a status message each time it becomes
				// due, until saveStateChanged clears the flag.
				if (document.hasProperty(AUTO_SAVE_DISABLED)) {
					app.showStatus(Msg.msg("cannotAutoSaveDocument", label),
					               true);
					continue;
				}

				app.showStatus(Msg.msg("autoSavingDocument", label), false);

				if (!document.saving()) {
					// Marking the document stops further autosave attempts, so a failing document
					// is not retried every second.
					document.putProperty(AUTO_SAVE_DISABLED, Boolean.TRUE);
					app.showStatus("", true);
					continue;
				}

				if (!document.save()) {
					document.putProperty(AUTO_SAVE_DISABLED, Boolean.TRUE);
					app.showStatus("", true);
					continue;
				}

				app.showStatus(Msg.msg("documentAutoSaved", label), true);

				// Saving a document other than the active one makes every part, this one included,
				// get saveStateChanged.
				if (document != app.getActiveOpenedDocument()) {
					visiblePartChanged = true;
				}
			}
		}

		if (visiblePartChanged) {
			AppPart[] parts = app.getParts();

			for (int i = 0; i < parts.length; ++i) {
				parts[i].saveStateChanged();
			}
		}
	}

	public void saveStateChanged() {
		OpenedDocument[] documents = app.getOpenedDocuments();

		for (int i = 0; i < documents.length; ++i) {
			OpenedDocument document = documents[i];

			// Documents that no longer need saving get the current count as their new baseline and
			// become eligible for autosave again.
			if (!document.isSaveNeeded()) {
				document.putProperty(MODIFICATION_COUNT_AFTER_LAST_SAVE,
				                     new Integer(document.getModificationCount()));
				document.removeProperty(AUTO_SAVE_DISABLED);
			}
		}
	}
}
