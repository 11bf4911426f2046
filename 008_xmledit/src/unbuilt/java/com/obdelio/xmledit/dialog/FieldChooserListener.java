package com.obdelio.xmledit.dialog;

import java.util.EventListener;

/**
 * Receives every outcome of a FieldChooser, including cancel, which arrives with a null Info.
 */
public interface FieldChooserListener extends EventListener
{
    /**
     * Invoked when the user:
     * <UL>
     *    <LI>selects a field or</LI>
     *    <LI>selects the text field</LI>
     *    <LI>or cancels the field chooser.</LI>
     * </UL>
     */
    void fieldSelected(FieldChooserEvent e);

}
