package com.obdelio.xmledit.cmd.edit;

import java.util.EventListener;

/**
 * The interface for receiving field selection events posted by
 * FieldChooser.
 */
public interface FieldChooserListener extends EventListener
{
    /**
     * Called when the OK button or the Cancel button is pressed or
     * the user selects a field by clicking on some choice displayed
     * in the list.
     */
    void fieldSelected(FieldChooserEvent evt);
}
