package com.obdelio.xmleditapp.kit;

/**
 * An object which is associated with an App instance.
 *
 * @see App
 */
public interface AppAware {
    /**
     * Associates this object with the specified App.
     *
     * @param app the associated app.
     */
    public void initApp(App app);

    /**
     * Returns the App set by initApp().
     *
     * @return the App set by initApp().
     */
    public App getApp();

    /**
     * Dissociates this object from its App.
     */
    public void destroyApp();
}
