/*
 * Preferences sheet base that keeps the App given to initApp in a protected field for subclasses;
 * destroyApp leaves that reference in place.
 */
package com.obdelio.xmleditapp.kit;

import com.obdelio.guiutil.PreferencesSheet;

/**
 * An abstract class extending PreferencesSheet and implementing AppAware.
 */
abstract public class AppPreferencesSheet extends PreferencesSheet
    implements AppAware {

    /**
     * Null until initApp is called.
     */
    protected App app;

    /**
     * Constructor.
     */
    protected AppPreferencesSheet(String id, String label) {
	super(id, label);
    }

    //////////////////////////////////////////////////////////////////////////
    // AppAware
    //////////////////////////////////////////////////////////////////////////

    public void initApp(App app) {
	this.app = app;
    }

    public App getApp() {
	return app;
    }

    /**
     * Does nothing.
     */
    public void destroyApp() {
    }
}
