package com.obdelio.xmleditapp.kit;

/**
 * Implemented by the actions which merely invoke a command of the document
 * view, so that the wrapped command can be identified (e.g. when listing or
 * customizing the actions bound to menu items and keys).
 */
public interface CommandWrapper
{
    /**
     * Returns the name of the wrapped command.
     */
    String getWrappedCommandName();

    /**
     * Returns the parameter passed to the wrapped command; may be null.
     */
    String getWrappedCommandParameter();
}
