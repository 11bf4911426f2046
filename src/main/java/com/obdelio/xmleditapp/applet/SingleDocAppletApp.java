/*
 * A SingleDocApp whose initialize1 runs a fixed sequence of setup steps. GUI preferences are
 * applied through InitLAF at most once across all apps that share the same sharedObjects map,
 * because the map's key acts as a marker.
 */
package com.obdelio.xmleditapp.applet;

import com.obdelio.guiutil.InitLAF;
import com.obdelio.xmleditapp.kit.InitErrors;
import com.obdelio.xmleditapp.xkit.SingleDocApp;

import java.util.Map;

public class SingleDocAppletApp extends SingleDocApp {
    public SingleDocAppletApp(Map<String, Object> sharedObjects) {
        super(sharedObjects);
    }

    @Override
    protected void initialize1(InitErrors configErrors, InitErrors guiErrors) {
        initSystemProperties();
        initPreferences();
        // This step comes after initPreferences because doApplyGUIPreferences passes the
        // preferences field to InitLAF.
        applyGUIPreferences();
        initFileChooser();
        initNetworking();
        initXMLCatalogs();
        initLoadDocument();
        initCommands();
        initUserConfigurations(configErrors);
        initBindingSpecs();
        initHelp();
        initGUI(guiErrors);
    }

    protected void applyGUIPreferences() {
        if (!sharedObjects.containsKey("applyGUIPreferences")) {
            doApplyGUIPreferences();
            // Only the presence of the key is checked, so any non-null value works as the marker.
            sharedObjects.put("applyGUIPreferences", Boolean.TRUE); // anything but null...
        }
    }

    /**
     * Subclasses can override this to change how the preferences are applied, while the once-only
     * check stays in applyGUIPreferences.
     */
    protected void doApplyGUIPreferences() {
        InitLAF.init(preferences, getStatusLogName());
    }
}
