/*
 * Two constant lists of feature names: ALL holds thirteen names, and UNSELECTED holds four of
 * them.
 */
package com.obdelio.xmleditapp.app;

final public class FeatureList
{
    public static final String[] ALL = {
        "OpenFolder",
        "ForceDeletion",
        "IncludeTool",
        "WebSearch",
        "ImageViewportMode",
        "OpenNavigationPane",
        "Remark",
        "Revisions",
        "Macro",
        "NewWindow",
        "ConvertDocument",
        "DeveloperTools",
        "DocumentCacheTool",
    };

    /**
     * Every entry here also appears in ALL.
     */
    public static final String[] UNSELECTED = {
        "ForceDeletion",
        "NewWindow",
        "DeveloperTools", 
        "DocumentCacheTool", 
    };
}
