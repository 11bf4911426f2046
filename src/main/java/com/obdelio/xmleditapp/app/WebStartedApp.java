/*
 * A stand-alone application that differs only in loading its GUI specification from a location
 * specific to WebStartedApp.
 */
package com.obdelio.xmleditapp.app;

import java.util.Map;

/**
 * @exclude
 */
public class WebStartedApp extends StandAloneApp
{
    public WebStartedApp(Map<String, Object> appSpecs)
    {
        super(appSpecs);
    }

    /**
     * {@inheritDoc}
     *
     * <p>Returns "xxe-gui:WebStartedApp.xxe_gui".
     */
    protected String getDefaultGUISpecLocation()
    {
        return "xxe-gui:WebStartedApp.xxe_gui";
    }
}
