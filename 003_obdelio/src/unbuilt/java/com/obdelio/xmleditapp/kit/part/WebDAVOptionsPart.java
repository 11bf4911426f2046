/*
 * Application part that only applies the "davLockOwner" preference; every other AppPart callback
 * does nothing.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.xmledit.util.Preferences;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppPart;
import com.obdelio.xmleditapp.upload.DAVClient;

public class WebDAVOptionsPart implements AppPart {
    private App app;
    private String id;

    public WebDAVOptionsPart() {
    }
    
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
    
    /**
     * Copies the preference into DAVClient's default lock owner and keeps the current default when
     * the preference is unset. A DAVSavedDocument that has already taken its owner keeps that
     * owner.
     */
    public void applyPreferences() {
        Preferences prefs = app.getPreferences();
        DAVClient.setDefaultLockOwner(prefs.getString("davLockOwner",
                DAVClient.getDefaultLockOwner()));
    }

    public void flushPreferences() {
    }

    public void namespacePrefixesChanged() {
    }
    
    public void saveStateChanged() {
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
    
    public void activeEditorChanged() {
    }
}
