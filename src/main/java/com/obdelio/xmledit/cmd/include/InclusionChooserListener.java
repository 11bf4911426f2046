package com.obdelio.xmledit.cmd.include;

import java.util.EventListener;

/**
 * Receives the choice made in an InclusionChooser.
 */
public interface InclusionChooserListener extends EventListener
{
    /**
     * Called after the user chooses an entry in the inclusion chooser.
     */
    void inclusionSelected(InclusionChooserEvent event);
}
