package com.obdelio.helperapps;

import javax.swing.Icon;

/**
 * A helper application built into the program itself. Commands it detects
 * are executed by it instead of being passed to the shell.
 *
 * @see HelperApplications#setInternalHelper
 */
public interface InternalHelper
{
    /**
     * Returns the icon of the button which inserts {@link #getCommandTemplate}
     * in a command field.
     */
    Icon getIcon();

    /**
     * Returns the tool tip of the above button.
     */
    String getToolTip();

    /**
     * Returns a command template, containing "%U" or "%F", which this helper
     * detects once expanded.
     */
    String getCommandTemplate();

    /**
     * Returns true if command (an expanded command template) is to be
     * executed by this helper.
     */
    boolean detectCommand(String command);

    /**
     * Executes a command for which {@link #detectCommand} returned true.
     */
    void executeCommand(String command) throws Exception;
}
