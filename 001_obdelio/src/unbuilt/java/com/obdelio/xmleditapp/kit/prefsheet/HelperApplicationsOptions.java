/*
 * Makes the helper-applications sheet aware of the app. initApp stores the app, and it must run
 * before applyPreferences. applyPreferences forwards to the "helperApplicationsOptionsPart" part
 * when one is registered.
 */
package com.obdelio.xmleditapp.kit.prefsheet;

import com.obdelio.util.Preferences;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppAware;
import com.obdelio.xmleditapp.kit.AppPart;

public class HelperApplicationsOptions
    extends com.obdelio.helperapps.HelperApplicationsOptions
    implements AppAware {

    // PROTECTED
    protected App app;

    // CONSTRUCTOR resides in base class.

    // IMPLEMENTATION OF PreferencesSheet
    public void applyPreferences(Preferences prefs) {
	AppPart part = app.getPart("helperApplicationsOptionsPart");
	if (part != null) {
	    part.applyPreferences();
	}
    }
    
    // IMPLEMENTATION OF AppAware
    public void initApp(App app) {
	this.app = app;
    }
    
    public App getApp() {
	return app;
    }

    public void destroyApp() {
    }
}
