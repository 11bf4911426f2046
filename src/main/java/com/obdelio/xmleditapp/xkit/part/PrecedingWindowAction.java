/*
 * Window-cycling action whose only code passes true to the CycleWindowAction constructor.
 */
package com.obdelio.xmleditapp.xkit.part;

public class PrecedingWindowAction extends CycleWindowAction
{
    public PrecedingWindowAction()
    {
        super(true);
    }
}
