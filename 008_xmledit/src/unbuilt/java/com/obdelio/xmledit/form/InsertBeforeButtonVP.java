/*
 * Reuses the menu and execution logic of InsertButtonVP and only changes the placement it asks the
 * insert command for, which is "before".
 */
package com.obdelio.xmledit.form;

import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledElementView;

public class InsertBeforeButtonVP extends InsertButtonVP
{
    public InsertBeforeButtonVP(Style style, StyledElementView view, int role)
    {
        super(style, view, role);
    }

    @Override
    protected String getInsertParameter()
    {
        return "before";
    }
}
