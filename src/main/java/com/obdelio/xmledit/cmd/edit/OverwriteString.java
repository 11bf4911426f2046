/*
 * An InsertString command whose overwrite mode is fixed to TRUE.
 */
package com.obdelio.xmledit.cmd.edit;

import com.obdelio.xmledit.cmd.InsertString;

public class OverwriteString extends InsertString
{
    public OverwriteString()
    {
        super(InsertString.OverwriteMode.TRUE);
    }
}
