package com.obdelio.xmledit.cmd.edit;

import java.util.EventObject;

/**
 * Generated when the user clicks on the OK or Cancel button of
 * FieldChooser.
 */
@SuppressWarnings({"serial"})
public class FieldChooserEvent extends EventObject
{
    // A null choice means the user cancelled.
    public FieldChooserEvent(FieldChooser fieldChooser, FieldChoice choice)
    {
        super(fieldChooser);

        this.choice = choice;
    }

    /**
     * Get FieldChooser that posted the event.
     */
    public FieldChooser getFieldChooser()
    {
        return (FieldChooser) source;
    }

    public final FieldChoice choice;
}
