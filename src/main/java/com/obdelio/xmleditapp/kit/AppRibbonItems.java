package com.obdelio.xmleditapp.kit;

import com.obdelio.guiutil.Ribbon;

/**
 * An AppPart which provides the items of a ribbon, the ribbon counterpart of
 * {@link AppToolBarItems}. Subclassing AppRibbonItems ensures that you do not forget one or
 * more methods of AppPart.
 */
abstract public class AppRibbonItems implements AppPart {
    protected Ribbon ribbon;
    protected App app;
    protected String id;

    protected AppRibbonItems() {
    }

    /**
     * Sets the ribbon to be populated. May be called only once.
     *
     * @param ribbon the ribbon.
     */
    public void initRibbon(Ribbon ribbon) {
        if (this.ribbon != null) {
            throw new IllegalStateException("ribbon already set to " +
                this.ribbon);
        }
        this.ribbon = ribbon;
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

    public boolean isEditingContextSensitive() {
        return false;
    }

    public void activeEditorChanged() {
    }

    public void destroyApp() {
    }
}
