package com.obdelio.xmleditapp.kit;

import javax.swing.JToolBar;

/**
 * An AppPart which provides the items of a tool bar. Subclassing
 * AppToolBarItems ensures that you do not forget one or more methods of
 * AppPart.
 */
abstract public class AppToolBarItems implements AppPart {
    protected JToolBar toolBar;
    protected App app;
    protected String id;

    /**
     * Constructor.
     */
    protected AppToolBarItems() {
    }

    /**
     * Sets the tool bar to be populated. May be called only once.
     *
     * @param toolBar the tool bar.
     */
    public void initToolBar(JToolBar toolBar) {
	// A second call throws even with the same tool bar. A null first argument leaves it unset, so
	// a later call still succeeds.
	if (this.toolBar != null) {
	    throw new IllegalStateException("toolBar already set to " +
		this.toolBar);
	}
	this.toolBar = toolBar;
    }

    /**
     * Gets the tool bar set by initToolBar().
     *
     * @return the tool bar.
     */
    public JToolBar getToolBar() {
	return toolBar;
    }

    //////////////////////////////////////////////////////////////////////////
    // AppPart implementation
    //////////////////////////////////////////////////////////////////////////

    /**
     * Stores the specified app and id.
     */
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

    /**
     * Returns false by default; a subclass that reacts to editingContextChanged() overrides this.
     */
    public boolean isEditingContextSensitive() {
	return false;
    }

    public void activeEditorChanged() {
    }

    /**
     * Do nothing.
     */
    public void destroyApp() {
    }
}
