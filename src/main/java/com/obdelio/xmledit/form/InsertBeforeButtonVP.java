/*
 * Insert menu button that passes "before" instead of "into" as the location string when asking the
 * insert command for menu items.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;

public class InsertBeforeButtonVP extends InsertButtonVP
{
    public InsertBeforeButtonVP(Style style, StyledElementView xview, StyledElementViewPart.Role role)
    {
        super(style, xview, role);
    }

    protected String getInsertParameter()
    { return "before"; }
}
