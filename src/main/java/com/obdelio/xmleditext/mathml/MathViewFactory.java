/*
 * Maps each element to a view class by its name, after first adjusting its style. A non-MathML
 * element gets a plain row. In a MathML element that is the outermost element of an embellished
 * operator, the operator's lspace and rspace become its left and right margins in pixels. A
 * one-character mi with no mathvariant, whether on the element or inherited, gets an italic copy
 * of its font. msqrt reuses the mroot view with an inferred row, and mspace and mglyph are rows
 * that hold their one gadget.
 */
package com.obdelio.xmleditext.mathml;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xmledit.styledgadget.FontSpec;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewFactory;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.styledview.StyledViewFactoryUtil;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.awt.Font;
import java.awt.FontMetrics;

/**
 * Creates the view of a MathML element, named in the MathML style sheet by
 * <code>display: view("com.obdelio.xmleditext.mathml.MathViewFactory")</code>.
 * An element which is part of an embellished operator gets its properties;
 * the outermost element of the operator gets the operator's spaces as its
 * left and right margins. A single-character <code>mi</code> without
 * <code>mathvariant</code> is in italics.
 */
public final class MathViewFactory
    implements StyledElementViewFactory, Constants
{
    public MathViewFactory()
    {
    }

    public StyledElementView createStyledElementView(Element element,
                                                     Style style,
                                                     StyleValue[] valueList,
                                                     StyledViewFactory factory)
    {
        // An element from another namespace gets a row with no embellished operator, even inside
        // MathML.
        if (element.getNamespace() != Namespace.MATHML) {
            return new Mrow(element, style, null, factory);
        }

        Name name = element.getName();
        // The operator may be null. It is passed on as is to the views that take one.
        EmbellishedOp eop = EmbellishedOp.get(element);

        // Only the outermost element gets the operator spaces, so elements nested inside the
        // operator keep their own margins.
        if (eop != null && element == eop.outermost) {
            style = addOperatorSpaces(style, eop, factory);
        }
        if (name == MI && isItalic(element)) {
            Style italic = style.copy();
            FontSpec spec = style.fontSpec;
            // The ITALIC bit is ORed with the current style bits, so other bits are kept: a BOLD
            // font (1) becomes BOLD|ITALIC (3).
            italic.fontSpec = FontSpec.get(spec.family, spec.style | Font.ITALIC, spec.size);
            style = factory.shareStyle(italic);
        }

        if (name == MI || name == MN || name == MTEXT) {
            return new TokenView(element, style, factory);
        } else if (name == MO) {
            return new Mo(element, style, eop, factory);
        } else if (name == MS) {
            return new Ms(element, style, factory);
        } else if (name == MFRAC) {
            return new Mfrac(element, style, eop, factory);
        } else if (name == MROOT) {
            return new Mroot(element, style, factory);
        } else if (name == MSQRT) {
            // inferRow must run before any child is added, and here it runs right after
            // construction, so all children of msqrt go into a single row.
            Mroot view = new Mroot(element, style, factory);
            view.inferRow();
            return view;
        } else if (name == MSUB) {
            return new Msubsup(true, false, element, style, eop, factory);
        } else if (name == MSUP) {
            return new Msubsup(false, true, element, style, eop, factory);
        } else if (name == MSUBSUP) {
            return new Msubsup(element, style, eop, factory);
        } else if (name == MMULTISCRIPTS) {
            return new Mmultiscripts(element, style, eop, factory);
        } else if (name == MFENCED) {
            return new Mfenced(element, style, factory);
        } else if (name == MPADDED) {
            return new Mpadded(element, style, eop, factory);
        } else if (name == MTABLE) {
            return new Mtable(element, style, factory);
        } else if (name == MTR || name == MLABELEDTR) {
            return new Mtr(element, style, factory);
        } else if (name == MSPACE) {
            // The row is both the view of the element and the view that the Mspace gadget reports
            // as its owner.
            Mrow view = new Mrow(element, style, null, factory);
            view.addChild(new Mspace(style, view, factory));
            return view;
        } else if (name == MGLYPH) {
            Mrow view = new Mrow(element, style, null, factory);
            view.addChild(new Mglyph(style, view, factory));
            return view;
        } else {
            // math, mrow, mstyle, merror, mphantom, mtd, semantics, ...: a row.
            return new Mrow(element, style, eop, factory);
        }
    }

    private static Style addOperatorSpaces(Style style, EmbellishedOp eop, 
                                           StyledViewFactory factory)
    {
        // The metrics of the style's font are needed to turn em and ex lengths into pixels.
        FontMetrics fm = 
            factory.getDocumentView().getFontMetrics(style.fontSpec.font);
        Length lspace = eop.getLspace();
        Length rspace = eop.getRspace();
        int left = StyledViewFactoryUtil.lengthToPixels(lspace.unit, lspace.value, fm);
        int right = StyledViewFactoryUtil.lengthToPixels(rspace.unit, rspace.value, fm);

        // If the margins already match, the same style object is returned and no copy is made.
        if (left == style.marginLeft && right == style.marginRight) {
            return style;
        }
        Style spaced = style.copy();
        spaced.marginLeft = left;
        spaced.marginRight = right;
        return factory.shareStyle(spaced);
    }

    private static boolean isItalic(Element element)
    {
        // Any mathvariant value found on the element or on an mstyle or math ancestor turns
        // italics off, even a value of normal.
        if (MathUtil.lookupAttribute(element, MATHVARIANT) != null) {
            return false;
        }
        String text = element.getText();
        // The trimmed text must be exactly one character: " x " is italic, "sin" is not, and null
        // text is not.
        return (text != null && text.trim().length() == 1);
    }
}
