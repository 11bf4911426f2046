package com.obdelio.xmleditapp.app.part;

import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppAction;
import com.obdelio.xmleditapp.kit.AppList;

import java.awt.Container;
import java.util.Map;

import javax.swing.JFrame;

public class NewWindowAction extends AppAction {
    /**
     * The new app joins app's list and gets its own JFrame. app's preferences are flushed before
     * newApp.initialize().
     */
    public void doIt() {
        App newApp = newApp();
        if (newApp != null) {
            AppList.addApp(app, newApp);

            // Host newApp in a new window.
            newApp.setHostComponent(new JFrame());

            app.flushPreferences();

            newApp.initialize();
        }
    }

    /**
     * Needs a public constructor taking a Map on app's class. Any failure returns null, and doIt
     * then does nothing.
     */
    private App newApp() {
        App newApp = null;

        try {
            // Create an app of the same class from the same specs.
            newApp = (App) app.getClass().getConstructor(
                new Class[] { Map.class }).newInstance(new Object[] { app.getSpecs() });
        } catch (Exception e) {
            // Ignored.
        }

        return newApp;
    }

    /**
     * Empty, so the state set in initApp stays.
     */
    public void updateEnabled() {
        ; // This action is always enabled.
    }

    public void initApp(App app, String name) {
        // Make sure that we are only enabled when the parent app's 
        // document pane is hosted inside an enclosing frame.
        super.initApp(app, name);

        Container hostComponent = app.getHostComponent();
        setEnabled(hostComponent != null && hostComponent instanceof JFrame);
    }
}
