package com.obdelio.xmleditapp.command;

/**
 * Same as SetImage, but using its own message identifiers.
 * 
 * @see #prepareCommand prepareCommand
 * @see #executeCommand executeCommand
 *
 * @see #setImage setImage
 *
 * @see com.obdelio.xmleditapp.command.SetImage
 */
public class SetObject extends SetImage 
{
    /**
     * Prefix of message identifiers used in the default implementation
     * of setImage(). The value is "SO.".
     */
    protected String msgPrefix()
    {
        // Only the message prefix differs; the same message keys are looked up with "SO." in place
        // of "SI.".
        return "SO.";
    }
}
