package com.obdelio.xmledit.command;

/**
 * Cut command.<br>
 * <br>
 * Cut command parameter. (implicitElement|implicitNode)?.
 */

public class Cut extends Delete
{
    /**
     * Passes true to Delete; all behavior comes from Delete.
     */
    public Cut()
    {
        super(true);
    }    
}
