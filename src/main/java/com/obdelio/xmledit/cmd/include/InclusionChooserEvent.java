/*
 * Event carrying the choice made in an InclusionChooser; the chooser is the event source, returned
 * by getInclusionChooser through a cast.
 */
package com.obdelio.xmledit.cmd.include;

import java.util.EventObject;

public class InclusionChooserEvent extends EventObject
{
    public final InclusionChoice choice;

    public InclusionChooserEvent(InclusionChooser inclusionChooser,
                                 InclusionChoice choice)
    {
        super(inclusionChooser);
        this.choice = choice;
    }

    public InclusionChooser getInclusionChooser()
    {
        return (InclusionChooser) source;
    }
}
