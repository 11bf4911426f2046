/*
 * Holds the app and part id passed to initApp and returns them from getApp and getId, which give
 * null before that call. The other AppPart callbacks do nothing and isEditingContextSensitive
 * answers false, so subclasses override only what they need.
 */
package com.obdelio.xmleditapp.kit;

/**
 * Base class for all AppPart implementations.
 */
abstract public class AppPartBase implements AppPart
{
    protected AppPartBase()
    {}

    ///////////////////////////////////////////////////////////////////////
    // 

    protected App app;
    protected String id;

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

    ///////////////////////////////////////////////////////////////////////
    // 

    @Override
    public void initApp(App app, String partId)
    {
	// A later call simply replaces both values.
	this.app = app;
        this.id = partId;
    }

    @Override
    public void applyPreferences()
    {}

    @Override
    public void flushPreferences()
    {}

    ///////////////////////////////////////////////////////////////////////
    // 

    @Override
    public void namespacePrefixesChanged()
    {}

    @Override
    public void saveStateChanged()
    {}

    @Override
    public void validityStateChanged()
    {}

    @Override
    public void undoStateChanged()
    {}

    @Override
    public void editingContextChanged()
    {}

    @Override
    public boolean isEditingContextSensitive()
    {
        return false;
    }

    @Override
    public void activeEditorChanged()
    {}

    @Override
    public void destroyApp()
    {}
}
