/*
 * Loads and saves helper application settings through the app's preferences. At init, it installs
 * its own internal helper in HelperApplications, but only if none is set yet. At destroy, it
 * removes that helper only if it is still the installed one.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.helperapps.HelperApplications;
import com.obdelio.helperapps.InternalHelper;
import com.obdelio.util.Preferences;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppPartBase;

/**
 * Loads and saves the helper applications settings from and to the
 * application preferences.
 */
public class HelperApplicationsOptionsPart extends AppPartBase
{
    /**
     * Non-null only when this part was the one that installed the helper.
     */
    protected InternalHelper internalHelper;
    
    public void initApp(App app, String id)
    {
	super.initApp(app, id);

	// If a helper is already installed, it is kept, and internalHelper stays null, so destroyApp
	// leaves the helper alone.
	if (HelperApplications.getInternalHelper() == null) {
	    internalHelper = createInternalHelper(app);
	    HelperApplications.setInternalHelper(internalHelper);
	}
    }

    /**
     * Subclasses can override this to install a different InternalHelper.
     */
    protected InternalHelper createInternalHelper(App app)
    {
	return new InternalHelperImpl(app);
    }
    
    public void applyPreferences()
    {
	Preferences prefs = app.getPreferences();
	HelperApplications.loadFromPreferences(prefs);
    }
    
    public void flushPreferences() 
    {
	Preferences prefs = app.getPreferences();
	HelperApplications.saveToPreferences(prefs);	
    }

    public void destroyApp()
    {
	if (internalHelper != null) {
	    // Clears the global helper only if it is still this part's own, so a helper installed
	    // later by someone else is not removed.
	    if (HelperApplications.getInternalHelper() == internalHelper) {
		HelperApplications.setInternalHelper(null);
	    }
	}
    }
}
