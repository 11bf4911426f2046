/*
 * Adds tag gadgets to an inline group after the superclass has set up its label gadgets. When tags
 * are not hidden, initView puts the start tag at the end of startLabelGadgets and the end tag at
 * the front of endLabelGadgets. The tags therefore sit on the inner side of any existing label
 * gadgets. An element with no children gets a self-closing start label "name/" and an empty end
 * label.
 */
package com.obdelio.xmledit.tagview;

import com.obdelio.util.ArrayUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.InlineGroupView;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.styledview.ViewParameters;

/**
 * Views an inline group as a group with tags.
 */

public class InlineGroupTagView
    extends InlineGroupView
{
    public InlineGroupTagView(Element element, Style style)
    {
        super(element, style);
    }

    @Override public void initView(
        ViewParameters vparams, ViewParameters vparams2,
        Style style2, ViewParameters vparams3, Style style3,
        StyledViewFactory vf)
    {
        // The superclass must run first because it fills startLabelGadgets and endLabelGadgets,
        // which the code below extends.
        super.initView(vparams, vparams2, style2, vparams3, style3, vf);

        if (vparams.hideTags) {
            return;
        }

        String name = element.getName().format(/*prefixed=*/ false, element);
        String startLabel, endLabel;

        if (element.getFirstChild() != null) {
            startLabel = name;
            endLabel = "/" + name;
        } else {
            startLabel = name + "/";
            endLabel = "";
        }

        Style tagStyle = ((TagViewFactory) vf).getTagStyle();

        TagVP vp = new TagVP(startLabel, tagStyle, this);
        // A null array becomes a one-element array; otherwise the tag is appended after the
        // existing start gadgets.
        if (startLabelGadgets == null) {
            startLabelGadgets = new Gadget[] {vp};
        } else {
            startLabelGadgets = ArrayUtil.append(startLabelGadgets, vp);
        }

        vp = new TagVP(endLabel, tagStyle, this);
        if (endLabelGadgets == null) {
            endLabelGadgets = new Gadget[] {vp};
        } else {
            // The end tag is prepended so it comes before any existing end label gadgets.
            endLabelGadgets = ArrayUtil.prepend(endLabelGadgets, vp);
        }
    }
}
