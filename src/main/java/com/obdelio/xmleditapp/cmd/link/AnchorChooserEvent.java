package com.obdelio.xmleditapp.cmd.link;

import java.util.EventObject;

/**
 * Event sent by an {@link AnchorChooser} when the user has chosen an anchor
 * or has cancelled.
 */
public class AnchorChooserEvent extends EventObject
{
    /**
     * The choice of the user; null if the user has cancelled.
     */
    public final AnchorChoice choice;

    /**
     * Source is the chooser that raised the event; choice is stored as given, and null means the
     * user cancelled.
     */
    public AnchorChooserEvent(AnchorChooser source, AnchorChoice choice)
    {
        super(source);
        this.choice = choice;
    }
}
