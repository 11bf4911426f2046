/*
 * Lays out a base gadget with a subscript, a superscript or both to its right, the mode fixed by
 * the two constructor booleans. layoutContent puts the base at the origin and the scripts after a
 * gap taken from the base font's 'x' width. It then grows the box downward for the subscript and
 * upward for the superscript. The stretch methods read the flags captured from the EmbellishedOp,
 * hand a matching stretch to the first child, then redo the placement.
 */
package com.obdelio.xmleditext.mathml;

import java.awt.FontMetrics;
import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledgadget.Styled;
import com.obdelio.xmledit.styledgadget.TextLines;

abstract class MsubsupBase
    extends MathElementView
    implements StretchyOp
{
    protected boolean isSub;
    protected boolean isSup;
    /**
     * Operator flags copied from the EmbellishedOp; they stay 0 when none is given, so every
     * stretch query returns false.
     */
    protected short flags;

    /**
     * Zero turns off the baseline adjustment in layoutContent; a negative value is a percentage of
     * the current distance d, a positive one a minimum in pixels.
     */
    protected int subscriptshift;
    protected int superscriptshift;

    protected MsubsupBase(boolean isSub, boolean isSup,
			  Element element, Style style, EmbellishedOp eo)
    {
	super(element, style);

	this.isSub = isSub;
	this.isSup = isSup;

	if (eo != null)
	    flags = eo.getFlags();

	superscriptshift = 0;
	subscriptshift = 0;
    }

    protected void layoutContent() 
    {
	// Layout all the content associated with the MathML
	// msub, msup or msubsup element.

	Gadget base = children[0];

	Gadget sub = null;
	Gadget sup = null;
	// Index of the first extra child to park off-screen: 2 with one script, 3 with both.
	int i0 = 2;

	if (isSub) {
	    if (children.length >= 2)
		sub = children[1];

	    if (isSup) {
		if (children.length >= 3)
		    sup = children[2];

		i0 = 3;
	    }
	} else if (isSup) {
	    if (children.length >= 2)
		sup = children[1];
	}

	// Move all the children that should not be displayed, far
	// away.

	for (int i = i0; i < children.length; ++i) {
	    Gadget c = children[i];
	    c.y = -1000000; // HACK
	    c.x = -1000000;
	}

	base.y = 0;
	base.x = 0;
	height = base.height;
	width = base.width;

	axis = -1;
	baseLine = -1;

	if (base instanceof TextLines) {
	    baseLine = ((TextLines) base).getFirstBaseLine();

	    if (base instanceof MathTextLines) {
		MathTextLines tl = (MathTextLines) base;
		axis = tl.getAxis();
	    }
	}

	int baseAxis = axis;
	if (baseAxis < 0)
	    baseAxis = base.height / 2; // good enough

	// The base must be Styled or this cast fails. Example: an 'x' 16 pixels wide gives shift 2,
	// split into subShift 1 and supShift 1; at 7 pixels shift is 0, both vertical offsets are 0,
	// and only the horizontal gap is raised to 1.
	FontMetrics fm = getFontMetrics(((Styled) base).getStyle().fontSpec.font);
	int w = fm.charWidth('x');
	int shift = w / 8;

	// Vertical shifts use the unclamped value.
	int subShift = shift / 2;
	int supShift = shift - subShift;

	if (shift <= 0) shift = 1; // at least 1 pixel

	if (sup != null) { // sup
	    sup.x = base.width + shift;
	    if (sub != null) {
		sub.x = base.width + shift;
		width += shift + Math.max(sub.width, sup.width);
	    } else {
		width += shift + sup.width;
	    }
	} else { // sub
	    if (sub != null) {
		sub.x = base.width + shift;
		width += shift + sub.width;
	    }
	}

	if (sub != null) {
	    sub.y = baseAxis + supShift;
	    // Pushes the subscript down until its bottom is at least level with the base's bottom.
	    if (sub.y + sub.height < height)
		sub.y = height - sub.height;

	    if (subscriptshift != 0 && baseLine >= 0) {
		// Adjust subscript vertical position.

		int subBaseLine = -1;

		if (sub instanceof TextLines) {
		    subBaseLine = ((TextLines) sub).getFirstBaseLine();
		}

		if (subBaseLine >= 0) {
		    // d is how far the subscript's baseline already sits below the base's. Example: d = 10
		    // and subscriptshift = -150 give shiftSub 15, lowering the script 5 pixels; it only
		    // ever moves down.
		    int d = sub.y + subBaseLine - baseLine;
		    int shiftSub;
		    if (subscriptshift < 0)
			shiftSub = -(d * subscriptshift / 100);
		    else
			shiftSub = subscriptshift;

		    if (shiftSub > d) {
			sub.y += shiftSub - d;
		    }
		}
	    }

	    int extra = sub.y + sub.height - height;
	    if (extra > 0)
		height += extra;
	}

	if (sup != null) {
	    sup.y = baseAxis - subShift - sup.height;
	    if (sup.y > 0)
		sup.y = 0;

	    if (superscriptshift != 0 && baseLine >= 0) {
		// Adjust superscript vertical position. See comments
		// above.

		int supBaseLine = -1;

		if (sup instanceof TextLines) {
		    supBaseLine = ((TextLines) sup).getFirstBaseLine();
		}

		if (supBaseLine >= 0) {
		    // d is how far the superscript's baseline sits above the base's; as for the subscript,
		    // but it only ever moves up.
		    int d = -sup.y + baseLine - supBaseLine;
		    int shiftSup;
		    if (superscriptshift < 0)
			shiftSup = -(d * superscriptshift / 100);
		    else
			shiftSup = superscriptshift;

		    if (shiftSup > d) {
			sup.y -= shiftSup - d;
		    }
		}
	    }

	    // The subscript was placed in the unshifted frame, so it moves down with the base by the
	    // overhang, as do axis and baseLine when known.
	    if (sup.y < 0) {
		int extra = -sup.y;
		sup.y = 0;

		height += extra;

		if (sub != null)
		    sub.y += extra;
		base.y += extra;

		if (axis >= 0)
		    axis += extra;
		if (baseLine >= 0)
		    baseLine += extra;
	    }
	}
    }

    //--------------------------------------------------------------------
    // StretchyOp interface
    //--------------------------------------------------------------------

    public boolean hasMovablelimits() {
	return (flags & MOVABLELIMITS_FLAG) != 0;
    }

    public boolean isStretchX() {
	return (flags & STRETCH_X_FLAG) != 0;
    }

    public boolean isStretchY() {
	return (flags & STRETCH_Y_FLAG) != 0;
    }

    public void stretchOp(int targetWidth, int targetAscent, int targetDescent)
    {
	boolean stretchX = isStretchX();
	boolean stretchY = isStretchY();

	if (!stretchX && !stretchY) {
	    layout(1, 1, /*relayoutChildren=*/true); // "good enough"
	    return;
	}

	StretchyOp stretchy = null;

	if (children.length > 0) {
	    Gadget c = children[0];

	    if (c instanceof StretchyOp) {
		StretchyOp op = (StretchyOp) c;
		if (op.isStretchX() == stretchX && 
		    op.isStretchY() == stretchY) {
		    stretchy = op;
		}
	    }
	}

	// Only a first child whose stretch flags equal this element's takes the stretch.
	if (stretchy == null) {
	    // Better than nothing.
	    layout(1, 1, /*relayoutChildren=*/true);
	    return;
	}

	int tx, ta, td;

	if (stretchX && targetWidth > 0) {
	    // Stretch to span the parent's width.

	    tx = targetWidth;
	} else {
	    // Do not stretch unless indicated.

	    tx = -1;
	}

	if (stretchY && (targetAscent + targetDescent) > 0) {
	    // Stretch to span the parent's height+depth.

	    ta = targetAscent;
	    td = targetDescent;
	} else {
	    // Do not stretch unless indicated.

	    ta = -1;
	    td = -1;
	}

	stretchy.stretchOp(tx, ta, td);

	//-----------------------------------------

	layoutContent();
    }
}
