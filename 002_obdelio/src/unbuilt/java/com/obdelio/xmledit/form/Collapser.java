package com.obdelio.xmledit.form;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.GadgetFactory;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

// <gadget-spec>

/**
 * @xext.gadget collapser
 */
/*
 * <gadget name="collapser" handler="com.obdelio.xmledit.form.Collapser">
 *
 * <parameter>
 * identifier name1
 * string-value|attribute-reference|value-reference value1,
 *    identifier name2
 *    string-value|attribute-reference|value-reference value2,
 *    ...
 * </parameter>
 *
 * Allowed parameters are:
 *
 * expanded-icon -> optional.
 *
 * collapsed-icon -> optional.
 *
 * tool-tip -> optional. A string.
 *
 * Any other parameter name causes the parameter list to be merged into
 * the style of the gadget.
 * </gadget>
 */
/*
 * <styled-view selector="selectorexpr1"
 *	        name="collapser"
 *              parameter="identifier1 value1[, identifier2 value2, ...]"
 * 		;; normal handling of color, display and float declarations.
 *		property: value; ...
 * </styled-view>
 */
// </gadget-spec>
public class Collapser implements GadgetFactory
{
    public Collapser() {
    }

    @Override
    public Gadget createGadget(StyledElementView view,
			       StyledElementViewPart.Role role,
			       Style mainStyle,
			       StyleValue[] slist,
			       StyledViewFactory factory)
    {
	boolean mustMergeStyle = false;
	
	// Name/value pairs. A trailing odd item is ignored.
	final int n = (slist.length/2)*2;

	for (int i = 0; i < n; i += 2) {
	    StyleValue svalue = slist[i];

	    // A non-identifier name makes the whole parameter list invalid, and no gadget is created.
	    if (svalue.type != StyleValue.Type.IDENTIFIER) {
		return null;
	    }

	    String id = svalue.string;

	    // Any name other than the three known ones means the list also carries style properties.
	    if (!("collapsed-icon".equals(id)) &&
		!("expanded-icon".equals(id)) &&
		!("tool-tip".equals(id))) {
		mustMergeStyle = true;
		break;
	    }
	}

	// Works on a copy so that the caller's mainStyle is never modified.
	Style style = mainStyle.copy();
	style.verticalAlign = Style.VerticalAlign.MIDDLE;

	final Element elem = view.getElement();
	    
	if (mustMergeStyle) {
	    mainStyle = FormUtil.valueListToStyle(factory, slist, style, elem);

	    // If merging fails, the copied style with middle alignment is kept.
	    if (mainStyle != null) {
		style = mainStyle;
	    }
	}

	// Sharing must happen after all style changes, because the shared instance is used as is.
	style = factory.shareStyle(style);	

	final ToggleCollapsedVP viewport = 
	    new ToggleCollapsedVP(style, view, role);

	/*
	 * Set parameters.
	 */

	for (int i = 0; i < n; i += 2) {
	    StyleValue svalue = slist[i];

	    if (svalue.type != StyleValue.Type.IDENTIFIER) {
		return null;
	    }

	    String id = svalue.string;
	    svalue = slist[i+1];

	    if ("collapsed-icon".equals(id)) {
		java.awt.Image image = 
		    FormUtil.styleValueToImage(svalue, elem, style);

		// Images that cannot be resolved are skipped, and the viewport keeps its defaults.
		if (image != null) {
		    viewport.setCollapsedImage(image);
		}
	    } else if ("expanded-icon".equals(id)) {
		java.awt.Image image = 
		    FormUtil.styleValueToImage(svalue, elem, style);

		if (image != null) {
		    viewport.setExpandedImage(image);
		}
	    } else if ("tool-tip".equals(id)) {
		String s = svalue.stringValue(elem);

		if (s != null) {
		    viewport.setToolTip(s);
		}
	    }
	}

	return viewport;
    }
}
