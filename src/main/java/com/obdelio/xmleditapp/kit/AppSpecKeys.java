/*
 * Defines string keys for preference and system properties, XML catalog and configuration URLs,
 * plugin class name lists, GUI spec and customization locations, start errors, install and user
 * preferences directories, jar URLs and command-line arguments. Each value is the constant's name
 * without the Key suffix, e.g. jarURLsKey is "jarURLs".
 */
package com.obdelio.xmleditapp.kit;

public interface AppSpecKeys
{
    public static final String preferencePropertiesKey          = "preferenceProperties";
    public static final String systemPropertiesKey              = "systemProperties";
    public static final String xmlCatalogURLsKey                = "xmlCatalogURLs";
    public static final String spellCheckerPluginClassNamesKey  = "spellCheckerPluginClassNames";
    public static final String foProcessorPluginClassNamesKey   = "foProcessorPluginClassNames";
    public static final String imageToolkitPluginClassNamesKey  = "imageToolkitPluginClassNames";
    public static final String drivePluginClassNamesKey         = "drivePluginClassNames";
    public static final String configurationURLsKey             = "configurationURLs";
    public static final String guiSpecLocationKey               = "guiSpecLocation";
    public static final String guiCustomizationURLsKey          = "guiCustomizationURLs";
    public static final String startErrorsKey                   = "startErrors";
    public static final String installDirectoryKey              = "installDirectory";
    public static final String userPreferencesDirectoryKey      = "userPreferencesDirectory";
    public static final String jarURLsKey                       = "jarURLs";

    public static final String commandLineArgumentsKey          = "commandLineArguments";
}
