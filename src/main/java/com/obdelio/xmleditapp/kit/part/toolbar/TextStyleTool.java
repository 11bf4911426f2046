package com.obdelio.xmleditapp.kit.part.toolbar;

import java.awt.event.ActionEvent;

/**
 * A toolbar tool which toggles text styles (the elements given by the
 * command parameters of its menu items) at the selection. Its menu is
 * managed by a shared TextStyleMenuImpl, which reports back to the tool
 * through this interface.
 */
public interface TextStyleTool extends ToolBarTool
{
    /**
     * Invoked when toggling the text style chosen by the user could not be
     * done.
     *
     * @param e the event which triggered the toggle.
     */
    public void toggleActionFailed(ActionEvent e);

    /**
     * Invoked after the user has customized the menu of this tool, once the
     * items of the menu have been replaced.
     */
    public void menuCustomized();
}
