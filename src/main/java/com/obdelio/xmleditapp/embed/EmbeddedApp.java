/*
 * Stand-alone app subclass for embedding that only changes the default GUI specification location
 * it loads.
 */
package com.obdelio.xmleditapp.embed;

import com.obdelio.xmleditapp.app.StandAloneApp;

import java.util.Map;

public class EmbeddedApp extends StandAloneApp
{	
    public EmbeddedApp(Map<String,Object> xmlAppSettings)
    {
	super(xmlAppSettings);
    }
    
    protected String getDefaultGUISpecLocation()
    {
	return "xxe-gui:EmbeddedApp.xxe_gui";
    }
}
