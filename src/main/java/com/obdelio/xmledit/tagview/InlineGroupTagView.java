/*
 * Adds element tags to an inline group's label gadget arrays after the superclass has filled them.
 * Unless hideTags is set, a start tag piece goes into startLabelGadgets through ArrayUtil.append
 * and an end tag piece into endLabelGadgets through ArrayUtil.prepend. An element with no children
 * gets a self-closing start tag and an empty end tag. The factory must be a TagViewFactory, since
 * it is cast to one to get the tag style.
 */
package com.obdelio.xmledit.tagview;

import com.obdelio.util.ArrayUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.InlineGroupView;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.styledview.ViewParameters;

final class InlineGroupTagView extends InlineGroupView {
    public InlineGroupTagView(Element element, Style style) {
        super(element, style);
    }

    @Override
    public void initView(ViewParameters parameters,
                         ViewParameters startLabelParameters,
                         Style startLabelStyle,
                         ViewParameters endLabelParameters,
                         Style endLabelStyle,
                         StyledViewFactory viewFactory) {
        // Super must run first, because it sets the label arrays that are read and replaced below.
        super.initView(parameters, startLabelParameters, startLabelStyle,
                       endLabelParameters, endLabelStyle, viewFactory);

        if (parameters.hideTags) {
            return;
        }

        String content = element.getName().format(false, element);
        String startTag;
        String endTag;

        // For a name that formats as b, a childless element gets "b/" and "", while one with
        // children gets "b" and "/b".
        if (element.getFirstChild() != null) {
            startTag = content;
            endTag = "/" + content;
        } else {
            startTag = content + "/";
            endTag = "";
        }

        Style tagStyle = ((TagViewFactory)viewFactory).getTagStyle();
        Gadget vp;

        vp = new TagVP(startTag, tagStyle, this);
        // A null array means super made no start label gadgets, so the tag becomes the array's
        // only entry.
        if (startLabelGadgets == null) {
            startLabelGadgets = new Gadget[] { vp };
        } else {
            startLabelGadgets = ArrayUtil.append(startLabelGadgets, vp);
        }

        vp = new TagVP(endTag, tagStyle, this);
        // The end tag piece is added even when its text is empty, as it is for a childless
        // element.
        if (endLabelGadgets == null) {
            endLabelGadgets = new Gadget[] { vp };
        } else {
            endLabelGadgets = ArrayUtil.prepend(endLabelGadgets, vp);
        }
    }
}
