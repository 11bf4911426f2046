/*
 * Shows a table with tag rows around its row content. It also offers newTableBodyVP, a
 * package-level helper that CollapsibleTableTagView and SubtableTagView reuse to create table
 * bodies. addRowContent puts the name tag rows after the bare start rows, or the "/name" tag rows
 * before the bare end rows, and returns the summed row count.
 */
package com.obdelio.xmledit.tagview;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.styledview.TableBodyVP;
import com.obdelio.xmledit.styledview.TableView;
import com.obdelio.xmledit.styledview.ViewParameters;

/**
 * Views a table as a table with tags.
 */

public class TableTagView extends TableView
{
    public TableTagView(Element element, Style style)
    {
        super(element, style);
    }

    @Override protected TableBodyVP createTableBodyVP(
        Style style, StyledElementView sev,
        StyledElementViewPart.Role role, StyledViewFactory vf)
    {
        return newTableBodyVP(style, sev, role, vf);
    }

    /*package*/ static TableBodyVP newTableBodyVP(
        Style style, StyledElementView sev,
        StyledElementViewPart.Role role, StyledViewFactory vf)
    {
        // Creates the body with the given style, view and role; only the row-tag flag is adjusted
        // afterwards.
        TableBodyVP vp = new TableBodyVP(style, sev, role);

        // Unlike the casts in addRowContent, this checks the factory type first. Any other factory
        // leaves the body's default row-tag setting. With a TagViewFactory, bit 8 of the show-tags
        // mask decides whether row tags show.
        if (vf instanceof TagViewFactory) {
            boolean showRowTags =
                ((((TagViewFactory) vf).getShowTags() & 8) != 0);
            vp.setShowingRowTags(showRowTags);
        }

        return vp;
    }

    @Override protected int addRowContent(
        boolean bare, ViewParameters vparams, Style tbodyStyle,
        StyledElementViewPart.Role role, StyledViewFactory vf, TableBodyVP vp)
    {
        // Bare requests return the superclass count with no tag rows.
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
            // The total is the superclass row count plus the count addRows returns for the tag.
            nrows += addRows(new TagVP(name, tagStyle, this), vp, vf);
        } else {
            nrows = addRows(new TagVP("/" + name, tagStyle, this), vp, vf);
            nrows += super.addRowContent(true, vparams, tbodyStyle,
                                         role, vf, vp);
        }

        return nrows;
    }
}
