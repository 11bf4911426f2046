package com.obdelio.xmleditapp.app;

/**
 * The list of features which may be enabled/disabled within 
 * ObdeLio XML Editor. Plus other useful data related to features.
 *
 * @exclude
 */
public final class FeatureList
{
    /**
     * UNSELECTED lists a subset of these names, so keep both arrays in step when renaming a
     * feature.
     */
    public static final String[] ALL = {
        "OpenFolder",
        "ForceDeletion",
        "IncludeTool",
        "WebSearch",
        "ImageViewportMode", "OpenNavigationPane",
        "Remark",
        "Changes",
        "Macro",
        "DeveloperTools",
        "DocumentCacheTool"
    };

    // Features which are not selected by default.
    public static final String[] UNSELECTED = {
        "ForceDeletion", 
        "DeveloperTools", 
        "DocumentCacheTool"
    };
}
