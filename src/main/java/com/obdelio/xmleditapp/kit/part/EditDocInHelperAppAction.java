/*
 * Variant of OpenDocInHelperAppAction that passes true to its constructor.
 */
package com.obdelio.xmleditapp.kit.part;

public class EditDocInHelperAppAction extends OpenDocInHelperAppAction
{
    public EditDocInHelperAppAction()
    {
        super(true);
    }
}
