/*
 * Insert button whose only difference from InsertButtonVP is returning after as its insert
 * parameter.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;

public class InsertAfterButtonVP
    extends InsertButtonVP
{
    public InsertAfterButtonVP(Style style, StyledElementView view, StyledElementViewPart.Role role)
    {
        super(style, view, role);
    }

    @Override
    protected String getInsertParameter()
    {
        return "after";
    }
}
