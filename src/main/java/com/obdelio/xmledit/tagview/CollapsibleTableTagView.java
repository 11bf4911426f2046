/*
 * Shows a collapsible table's element tags as extra rows in its table body. addRowContent asks
 * super for the label rows with tags hidden and adds a tag through addRows. For the start label
 * the tag comes after those rows; for the end label it comes before them. It returns the sum of
 * both row counts. The factory must be a TagViewFactory, since it is cast to one to get the tag
 * style.
 */
package com.obdelio.xmledit.tagview;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.CollapsibleTableView;
import com.obdelio.xmledit.styledview.StyledElementViewPart.Role;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.styledview.TableBodyVP;
import com.obdelio.xmledit.styledview.ViewParameters;

final class CollapsibleTableTagView extends CollapsibleTableView {
    public CollapsibleTableTagView(Element element, Style style) {
        super(element, style);
    }

    @Override
    protected int addRowContent(boolean hideTags,
                                ViewParameters parameters,
                                Style tableBodyStyle,
                                Role role,
                                StyledViewFactory viewFactory,
                                TableBodyVP parent) {
        // With hidden tags, the call goes straight to super and no tag rows are added.
        if (hideTags) {
            return super.addRowContent(true,
                                       parameters, tableBodyStyle,
                                       role, viewFactory,
                                       parent);
        }

        // For a name that formats as table, the tags read "table" and "/table".
        String content = element.getName().format(false, element);
        Style tagStyle = ((TagViewFactory)viewFactory).getTagStyle();

        // The count adds up rows from super and from addRows; if super adds 1 and addRows 1, the
        // caller gets 2.
        int count = 0;
        if (role == Role.START_LABEL) {
            count = super.addRowContent(true,
                                        parameters, tableBodyStyle,
                                        role, viewFactory, parent);

            count += addRows(new TagVP(content, tagStyle, this),
                             parent, viewFactory);
        } else {
            // For the end label the tag rows are added first, so they precede the end label rows.
            count = addRows(new TagVP("/" + content, tagStyle, this),
                            parent, viewFactory);

            count += super.addRowContent(true,
                                         parameters, tableBodyStyle,
                                         role, viewFactory, parent);
        }

        return count;
    }
}
