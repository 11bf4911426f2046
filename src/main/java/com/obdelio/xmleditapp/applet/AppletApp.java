/*
 * A StandAloneApp whose default GUI specification is loaded from the "xxe-gui:AppletApp.xxe_gui"
 * location.
 */
package com.obdelio.xmleditapp.applet;

import com.obdelio.xmleditapp.app.StandAloneApp;

import java.util.Map;

public class AppletApp extends StandAloneApp {
    public AppletApp(Map<String, Object> sharedObjects) {
        super(sharedObjects);
    }

    @Override
    protected String getDefaultGUISpecLocation() {
        return "xxe-gui:AppletApp.xxe_gui";
    }
}
