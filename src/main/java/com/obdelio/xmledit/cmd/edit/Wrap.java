/*
 * A Convert command constructed with its flag set to true.
 */
package com.obdelio.xmledit.cmd.edit;

/**
 * Wrap.
 */
public class Wrap extends Convert
{
    public Wrap() 
    {
        super(true);
    }
}
