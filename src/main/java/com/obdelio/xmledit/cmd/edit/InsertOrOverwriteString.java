package com.obdelio.xmledit.cmd.edit;

import com.obdelio.xmledit.cmd.InsertString;

/**
 * <p>
 * Same as {@link InsertString} with overwrite mode
 * {@link InsertString.OverwriteMode#AUTO}.
 * </p>
 */
public class InsertOrOverwriteString extends InsertString
{
    /**
     * The overwrite mode is the only difference from InsertString.
     */
    public InsertOrOverwriteString()
    {
        super(OverwriteMode.AUTO);
    }
}
