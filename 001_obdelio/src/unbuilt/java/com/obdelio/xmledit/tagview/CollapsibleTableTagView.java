/*
 * Shows a collapsible table with tag rows before and after its row content. createTableBodyVP
 * delegates to the shared TableTagView helper, which can switch on row tags. addRowContent returns
 * the total row count. For the start label role it adds the superclass's bare rows and then the
 * rows for the name tag. For other roles it adds the "/name" tag rows first and the bare rows
 * after.
 */
package com.obdelio.xmledit.tagview;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.CollapsibleTableView;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.styledview.TableBodyVP;
import com.obdelio.xmledit.styledview.ViewParameters;

/**
 * Views a collapsible table as a collapsible table with tags.
 */

public class CollapsibleTableTagView
    extends CollapsibleTableView
{
    public CollapsibleTableTagView(Element element, Style style)
    {
        super(element, style);
    }

    @Override protected TableBodyVP createTableBodyVP(
        Style style, StyledElementView sev,
        StyledElementViewPart.Role role, StyledViewFactory vf)
    {
        // Shares the table body setup with TableTagView and SubtableTagView, so all three honour
        // the same row-tag setting.
        return TableTagView.newTableBodyVP(style, sev, role, vf);
    }

    @Override protected int addRowContent(
        boolean bare, ViewParameters vparams, Style tbodyStyle,
        StyledElementViewPart.Role role, StyledViewFactory vf, TableBodyVP vp)
    {
        if (bare) {
            return super.addRowContent(bare, vparams, tbodyStyle,
                                       role, vf, vp);
        }

        String name = element.getName().format(/*prefixed=*/ false, element);
        Style tagStyle = ((TagViewFactory) vf).getTagStyle();

        int nrows = 0;

        if (role == StyledElementViewPart.Role.START_LABEL) {
            // Both paths sum the count from the superclass with the count returned by addRows, so
            // callers get every row added on either side.
            nrows = super.addRowContent(true, vparams, tbodyStyle,
                                        role, vf, vp);
            nrows += addRows(new TagVP(name, tagStyle, this), vp, vf);
        } else {
            nrows = addRows(new TagVP("/" + name, tagStyle, this), vp, vf);
            nrows += super.addRowContent(true, vparams, tbodyStyle,
                                         role, vf, vp);
        }

        return nrows;
    }
}
