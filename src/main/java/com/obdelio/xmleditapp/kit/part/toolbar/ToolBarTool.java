package com.obdelio.xmleditapp.kit.part.toolbar;

import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.ToolBarInfo;
import com.obdelio.xmleditapp.kit.AppTool;

/**
 * An optional interface which toolbar tools may implement in order to receive
 * initialization information.
 */
public interface ToolBarTool extends AppTool
{
    /**
     * Initializes a tool with an associated toolbar tool button.
     * 
     * @param spec the button's specification.
     * @param config the app's configuration.
     * @param position the button's relative position in its toolbar.
     */
    public void initTool(
        ToolBarInfo.ButtonSpec spec, Configuration config, 
        ToolPosition position);

    /**
     * Returns a new copy of this tool, not yet initialized. Each app
     * installs its own copy of the tool specified in a configuration.
     */
    public ToolBarTool copyTool();
}
