package com.obdelio.xmleditapp.kit.prefsheet;

import com.obdelio.util.Preferences;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppAware;
import com.obdelio.xmleditapp.kit.AppPart;

/**
 * Helper Applications Preferences sheet.
 * <p>
 * Intercepts {@link #applyPreferences applyPreferences} so that the
 * "helperApplicationsOptionsPart" part of the app, if any, gets notified.
 */
public class HelperApplicationsOptions 
	extends com.obdelio.helperapps.HelperApplicationsOptions 
	implements AppAware
{
	protected App app;

	public HelperApplicationsOptions()
	{
	}

	/**
	 * Must be called before applyPreferences, which dereferences app.
	 */
	public void initApp(App app) 
	{
		this.app = app;
	}

	public App getApp() 
	{
		return app;
	}

	/**
	 * Nothing to release; app is kept as is.
	 */
	public void destroyApp() 
	{
	}

	/**
	 * If the app has no part with this name, nothing is notified.
	 */
	public void applyPreferences(Preferences prefs) 
	{
		AppPart part = app.getPart("helperApplicationsOptionsPart");
		if (part != null) {
			part.applyPreferences();
		}
	}
}
