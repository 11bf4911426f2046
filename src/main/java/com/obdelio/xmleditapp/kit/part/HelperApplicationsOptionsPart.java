/*
 * Connects the helper application launch feature to the app's preferences. initApp installs an
 * internal helper, built by createInternalHelper, through a static setter on HelperApplications,
 * so the most recently initialized instance supplies it. applyPreferences loads the global options
 * from the app's preferences and flushPreferences saves them back; every other notification does
 * nothing.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.helperapps.HelperApplications;
import com.obdelio.helperapps.InternalHelper;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppPart;

/**
 * An {@link com.obdelio.xmleditapp.kit.AppPart} which
 * {@link com.obdelio.helperapps.HelperApplications#loadFromPreferences loads}
 * and {@link com.obdelio.helperapps.HelperApplications#saveToPreferences
 * saves} the global options which control the behavior of the helper
 * application launch feature.
 */
public class HelperApplicationsOptionsPart implements AppPart
{
    private App app;
    private String id;
    
    public HelperApplicationsOptionsPart()
    {
    }
    
    public void initApp(App app, String id)
    {
        this.app = app;
        this.id = id;
        
        HelperApplications.setInternalHelper(createInternalHelper(app));
    }
    
    /**
     * Overridable hook that lets a subclass supply a different InternalHelper for the same app.
     */
    protected InternalHelper createInternalHelper(App app)
    {
        return new InternalHelperImpl(app);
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
        // Requires initApp first, since app is null until then.
        HelperApplications.loadFromPreferences(app.getPreferences());
    }
    
    public void flushPreferences()
    {
        HelperApplications.saveToPreferences(app.getPreferences());
    }
    
    public void namespacePrefixesChanged()
    {
    }
    
    public void validityStateChanged()
    {
    }
    
    public void saveStateChanged()
    {
    }
    
    public void undoStateChanged()
    {
    }
    
    public void editingContextChanged()
    {
    }
    
    public boolean isEditingContextSensitive()
    {
        // Reports no interest in editing context changes, matching the empty
        // editingContextChanged.
        return false;
    }
    
    public void activeEditorChanged()
    {
    }
    
    public void destroyApp()
    {
    }
}
