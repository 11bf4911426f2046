/*
 * Shows a subtable with tag rows around its row content. createTableBodyVP uses the shared
 * TableTagView helper so the row-tag setting applies here too. addRowContent returns a row count
 * built from two parts. For the start label role it adds the superclass's bare rows, then the name
 * tag rows. For other roles it adds the "/name" tag rows, then the bare rows.
 */
package com.obdelio.xmledit.tagview;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.styledview.SubtableView;
import com.obdelio.xmledit.styledview.TableBodyVP;
import com.obdelio.xmledit.styledview.ViewParameters;

/**
 * Views a subtable as a table with tags.
 */

public class SubtableTagView extends SubtableView
{
    public SubtableTagView(Element element, Style style)
    {
        super(element, style);
    }

    @Override protected TableBodyVP createTableBodyVP(
        Style style, StyledElementView sev,
        StyledElementViewPart.Role role, StyledViewFactory vf)
    {
        // Builds the body through the same static helper as TableTagView, reading the same
        // show-tags mask.
        return TableTagView.newTableBodyVP(style, sev, role, vf);
    }

    @Override protected int addRowContent(
        boolean bare, ViewParameters vparams, Style tbodyStyle,
        StyledElementViewPart.Role role, StyledViewFactory vf, TableBodyVP vp)
    {
        // A bare request is passed to the superclass unchanged, so no tag rows are added.
        if (bare) {
            return super.addRowContent(bare, vparams, tbodyStyle,
                                       role, vf, vp);
        }

        String name = element.getName().format(/*prefixed=*/ false, element);
        Style tagStyle = ((TagViewFactory) vf).getTagStyle();

        int nrows = 0;

        if (role == StyledElementViewPart.Role.START_LABEL) {
            nrows = super.addRowContent(true, vparams, tbodyStyle,
                                        role, vf, vp);
            // The returned total adds the count from addRows to the superclass count, so every row
            // added on both sides is reported.
            nrows += addRows(new TagVP(name, tagStyle, this), vp, vf);
        } else {
            nrows = addRows(new TagVP("/" + name, tagStyle, this), vp, vf);
            nrows += super.addRowContent(true, vparams, tbodyStyle,
                                         role, vf, vp);
        }

        return nrows;
    }
}
