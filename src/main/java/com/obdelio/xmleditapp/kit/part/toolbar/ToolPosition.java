package com.obdelio.xmleditapp.kit.part.toolbar;

/**
 * Possible relative positions of a toolbar tool button.
 */
public enum ToolPosition
{
    /**
     * This is the first button of the toolbar.
     */
    START,
    
    /**
     * This button is in the middle of the toolbar.
     */
    MIDDLE,
    
    /**
     * This is the last button of the toolbar.
     */
    END,
    
    /**
     * Any other position.
     */
    OTHER;
}
