/*
 * Saves opened documents automatically from a one-second Swing timer, choosing each document by
 * how many modifications have built up since its last save or by how much time has passed since
 * its lastModified() value. applyPreferences reads both thresholds and then calls
 * activeEditorChanged, which starts the timer only while the interval is positive and an editor is
 * active, and stops it otherwise. Two properties stored on each document carry state between timer
 * ticks: the modification count recorded at the last save, refreshed by saveStateChanged, and a
 * three-state flag that stops retries after a failed auto-save and limits the warning to one.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.util.Preferences;
import com.obdelio.xmleditapp.kit.AppPart;
import com.obdelio.xmleditapp.kit.AppPartBase;
import com.obdelio.xmleditapp.kit.OpenedDocument;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

public final class AutoSavePart extends AppPartBase
    implements ActionListener
{
    private int autoSaveInterval;
    private int autoSaveTimeoutMillis;

    private Timer timer;

    public void applyPreferences() {
        Preferences preferences = app.getPreferences();

        // The interval is clamped to -1000000..1000000 with a default of -300; any value at or
        // below zero, the default included, keeps the timer off.
        autoSaveInterval =
            preferences.getInt("autoSaveInterval", -1000000, 1000000, -300);
        // Read in seconds, clamped to 10..86400 with a default of 30, then turned into
        // milliseconds, so 30 becomes 30000.
        autoSaveTimeoutMillis =
            preferences.getInt("autoSaveTimeout", 10, 24 * 60 * 60, 30);
        autoSaveTimeoutMillis *= 1000;

        activeEditorChanged();
    }

    public void activeEditorChanged() {
        if (autoSaveInterval <= 0 ||
            app.getActiveEditor() == null) {
            if (timer != null) {
                timer.stop();
                timer = null;
            }
        } else {
            // The timer is created only once; later calls while it runs leave it alone. Coalescing
            // merges ticks that queue up while a slow save runs.
            if (timer == null) {
                timer = new Timer(1000, this);
                timer.setRepeats(true);
                timer.setCoalesce(true);
                timer.start();
            }
        }
    }

    public void actionPerformed(ActionEvent event) {
        boolean savedButNotActive = false;

        OpenedDocument[] documents = app.getOpenedDocuments();

        for (OpenedDocument openedDocument : documents) {
            // Documents that need no save, and those that need save-as, are never auto-saved.
            if (!openedDocument.isSaveNeeded() ||
                openedDocument.isSaveAsNeeded()) {
                continue;
            }

            int count = openedDocument.getModificationCount();
            if (count <= 0) {
                continue;
            }

            boolean save = false;

            Integer lastSavedCount =
                (Integer) openedDocument.getProperty(MODIFICATION_COUNT_AFTER_LAST_SAVE);
            int lastSavedCount2 =
                (lastSavedCount == null) ? 0 : lastSavedCount.intValue();

            // With an interval of 50, a count of 120 and 80 recorded at the last save, 120 - 80 =
            // 40 < 50, so elapsed time decides: with a 30000 ms timeout the document is saved once
            // lastModified() is at least 30000 ms old. A document with no recorded count counts
            // from 0.
            if (count - lastSavedCount2 >= autoSaveInterval) {
                save = true;
            } else {
                long lastModified = openedDocument.lastModified();
                long now = System.currentTimeMillis();

                if (now - lastModified >= autoSaveTimeoutMillis)
                    save = true;
            }

            if (!save)
                continue;

            String label = openedDocument.getShortLabel();

            Boolean saveDisabled =
                (Boolean) openedDocument.getProperty(AUTO_SAVE_DISABLED);

            // A null flag means auto-save is still allowed; TRUE means it failed and the warning
            // is pending; FALSE means the warning was shown and the document is skipped until
            // saveStateChanged removes the flag.
            if (saveDisabled == null) {
                app.showStatus(Msg.msg("autoSavingDocument", label), false);

                // save(false) runs only when saving() returns true; if either returns false, the
                // document is marked disabled and the status line is cleared.
                if (openedDocument.saving() && openedDocument.save(false)) {
                    app.showStatus(Msg.msg("documentAutoSaved", label), true);

                    if (openedDocument != app.getActiveOpenedDocument())
                        savedButNotActive = true;
                } else {
                    openedDocument.putProperty(AUTO_SAVE_DISABLED, Boolean.TRUE);
                    app.showStatus("", true);
                }
            }
            else if (saveDisabled == Boolean.TRUE) {
                // Warn the user only once that the document could not be
                // auto-saved.

                openedDocument.putProperty(AUTO_SAVE_DISABLED, Boolean.FALSE);
                app.showWarning(Msg.msg("cannotAutoSaveDocument", label));
            }
        }

        // Every part, this one included, is told about saves of non-active documents, so
        // saveStateChanged here refreshes their recorded counts.
        if (savedButNotActive) {
            AppPart[] parts = app.getParts();
            for (AppPart appPart : parts)
                appPart.saveStateChanged();
        }
    }

    // ----

    public void saveStateChanged() {
        OpenedDocument[] documents = app.getOpenedDocuments();

        for (OpenedDocument openedDocument : documents) {
            if (!openedDocument.isSaveNeeded()) {
                // Recorded for every document that no longer needs saving, whichever path saved
                // it; actionPerformed measures new modifications from this count.
                openedDocument.putProperty(MODIFICATION_COUNT_AFTER_LAST_SAVE,
                                        new Integer(openedDocument.getModificationCount()));

                // A saved document gets another chance to be auto-saved.

                openedDocument.removeProperty(AUTO_SAVE_DISABLED);
            }
        }
    }

    // ----

    private static final String MODIFICATION_COUNT_AFTER_LAST_SAVE =
        "MODIFICATION_COUNT_AFTER_LAST_SAVE";

    private static final String AUTO_SAVE_DISABLED = "AUTO_SAVE_DISABLED";
}
