/*
 * Names of the MathML elements and attributes the add-on reads, each obtained once from Name.get,
 * plus the bits that encode operator properties in a short. EmbellishedOp implements this
 * interface to use the names unqualified and tests element names against them with ==.
 */
package com.obdelio.xmleditext.mathml;

import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;

/**
 * The names of the MathML elements and attributes used by the views of the
 * MathML add-on. Elements are in the MathML namespace; attributes in no
 * namespace.
 */
public interface Constants
{
    // Elements.

    public static final Name MATH = Name.get(Namespace.MATHML, "math");
    /**
     * Token elements; mo is the core that EmbellishedOp searches for, while mtext and mspace count
     * there as space-like.
     */
    public static final Name MI = Name.get(Namespace.MATHML, "mi");
    public static final Name MN = Name.get(Namespace.MATHML, "mn");
    public static final Name MO = Name.get(Namespace.MATHML, "mo");
    public static final Name MTEXT = Name.get(Namespace.MATHML, "mtext");
    public static final Name MS = Name.get(Namespace.MATHML, "ms");
    public static final Name MSPACE = Name.get(Namespace.MATHML, "mspace");
    public static final Name MGLYPH = Name.get(Namespace.MATHML, "mglyph");
    /**
     * EmbellishedOp treats mrow, mstyle, mpadded and mphantom as wrappers: one is an embellished
     * operator when its only non-space-like child is one.
     */
    public static final Name MROW = Name.get(Namespace.MATHML, "mrow");
    public static final Name MFRAC = Name.get(Namespace.MATHML, "mfrac");
    /**
     * msqrt and merror, with math, mrow, mstyle, mpadded, mphantom and mtd, are the rows whose
     * child order decides a guessed operator form.
     */
    public static final Name MSQRT = Name.get(Namespace.MATHML, "msqrt");
    public static final Name MROOT = Name.get(Namespace.MATHML, "mroot");
    public static final Name MSTYLE = Name.get(Namespace.MATHML, "mstyle");
    public static final Name MERROR = Name.get(Namespace.MATHML, "merror");
    public static final Name MPADDED = Name.get(Namespace.MATHML, "mpadded");
    public static final Name MPHANTOM = Name.get(Namespace.MATHML, "mphantom");
    public static final Name MFENCED = Name.get(Namespace.MATHML, "mfenced");
    /**
     * Script elements: only their first child, the base, can carry an embellished operator's core.
     */
    public static final Name MSUB = Name.get(Namespace.MATHML, "msub");
    public static final Name MSUP = Name.get(Namespace.MATHML, "msup");
    public static final Name MSUBSUP = Name.get(Namespace.MATHML, "msubsup");
    public static final Name MUNDER = Name.get(Namespace.MATHML, "munder");
    public static final Name MOVER = Name.get(Namespace.MATHML, "mover");
    public static final Name MUNDEROVER = Name.get(Namespace.MATHML, "munderover");
    public static final Name MMULTISCRIPTS =
        Name.get(Namespace.MATHML, "mmultiscripts");
    /**
     * In MathML, mprescripts separates post-scripts from pre-scripts inside mmultiscripts, and
     * none fills an empty script position; NONE is this element name, unrelated to Namespace.NONE.
     */
    public static final Name MPRESCRIPTS = Name.get(Namespace.MATHML, "mprescripts");
    public static final Name NONE = Name.get(Namespace.MATHML, "none");
    public static final Name MTABLE = Name.get(Namespace.MATHML, "mtable");
    public static final Name MTR = Name.get(Namespace.MATHML, "mtr");
    public static final Name MLABELEDTR = Name.get(Namespace.MATHML, "mlabeledtr");
    public static final Name MTD = Name.get(Namespace.MATHML, "mtd");
    /**
     * maligngroup and malignmark are space-like, so they never change an operator's position in
     * its row.
     */
    public static final Name MALIGNGROUP = Name.get(Namespace.MATHML, "maligngroup");
    public static final Name MALIGNMARK = Name.get(Namespace.MATHML, "malignmark");
    public static final Name SEMANTICS = Name.get(Namespace.MATHML, "semantics");

    // Attributes.

    public static final Name ALT = Name.get(Namespace.NONE, "alt");
    public static final Name ACCENT = Name.get(Namespace.NONE, "accent");
    public static final Name ALIGN = Name.get(Namespace.NONE, "align");
    public static final Name BEVELLED = Name.get(Namespace.NONE, "bevelled");
    public static final Name CLOSE = Name.get(Namespace.NONE, "close");
    public static final Name COLUMNALIGN = Name.get(Namespace.NONE, "columnalign");
    public static final Name COLUMNLINES = Name.get(Namespace.NONE, "columnlines");
    public static final Name COLUMNSPACING = Name.get(Namespace.NONE, "columnspacing");
    public static final Name DENOMALIGN = Name.get(Namespace.NONE, "denomalign");
    public static final Name DEPTH = Name.get(Namespace.NONE, "depth");
    /**
     * fence, separator, largeop, symmetric, accent and movablelimits hold "true" or "false", each
     * setting or clearing its flag below over the dictionary's value.
     */
    public static final Name FENCE = Name.get(Namespace.NONE, "fence");
    /**
     * form takes prefix, infix or postfix; any other value, or none, makes EmbellishedOp guess the
     * form from the operator's position.
     */
    public static final Name FORM = Name.get(Namespace.NONE, "form");
    public static final Name FRAME = Name.get(Namespace.NONE, "frame");
    public static final Name FRAMESPACING = Name.get(Namespace.NONE, "framespacing");
    public static final Name HEIGHT = Name.get(Namespace.NONE, "height");
    public static final Name INDEX = Name.get(Namespace.NONE, "index");
    public static final Name LARGEOP = Name.get(Namespace.NONE, "largeop");
    public static final Name LINETHICKNESS = Name.get(Namespace.NONE, "linethickness");
    public static final Name LQUOTE = Name.get(Namespace.NONE, "lquote");
    /**
     * lspace and rspace accept a named space or a length; a percentage is ignored.
     */
    public static final Name LSPACE = Name.get(Namespace.NONE, "lspace");
    public static final Name MATHVARIANT = Name.get(Namespace.NONE, "mathvariant");
    /**
     * maxsize is "infinity", a length or a plain number; a number is a factor of the natural size,
     * so maxsize="2" allows twice it.
     */
    public static final Name MAXSIZE = Name.get(Namespace.NONE, "maxsize");
    public static final Name MINSIZE = Name.get(Namespace.NONE, "minsize");
    public static final Name MOVABLELIMITS = Name.get(Namespace.NONE, "movablelimits");
    public static final Name NUMALIGN = Name.get(Namespace.NONE, "numalign");
    public static final Name OPEN = Name.get(Namespace.NONE, "open");
    public static final Name ROWALIGN = Name.get(Namespace.NONE, "rowalign");
    public static final Name ROWLINES = Name.get(Namespace.NONE, "rowlines");
    public static final Name ROWSPACING = Name.get(Namespace.NONE, "rowspacing");
    public static final Name RQUOTE = Name.get(Namespace.NONE, "rquote");
    public static final Name RSPACE = Name.get(Namespace.NONE, "rspace");
    public static final Name SEPARATOR = Name.get(Namespace.NONE, "separator");
    public static final Name SEPARATORS = Name.get(Namespace.NONE, "separators");
    /**
     * stretchy="false" clears both stretch flags; "true" keeps the dictionary direction or, with
     * none, sets STRETCH_Y_FLAG.
     */
    public static final Name STRETCHY = Name.get(Namespace.NONE, "stretchy");
    public static final Name SUBSCRIPTSHIFT = Name.get(Namespace.NONE, "subscriptshift");
    public static final Name SUPERSCRIPTSHIFT =
        Name.get(Namespace.NONE, "superscriptshift");
    public static final Name SYMMETRIC = Name.get(Namespace.NONE, "symmetric");
    public static final Name WIDTH = Name.get(Namespace.NONE, "width");

    // Operator flags, as kept by OpDictionary.Entry, EmbellishedOp and the
    // stretchy views.

    public static final short FENCE_FLAG = 0x01;
    /**
     * Each flag is its own bit, so they combine with | and test with &; FENCE_FLAG |
     * SYMMETRIC_FLAG is 0x21, and clearing with &= ~SYMMETRIC_FLAG leaves 0x01.
     */
    public static final short SEPARATOR_FLAG = 0x02;
    public static final short LARGEOP_FLAG = 0x04;
    /**
     * Stretch direction: X is horizontal, Y vertical; an operator may have both bits, one or
     * neither.
     */
    public static final short STRETCH_X_FLAG = 0x08;
    public static final short STRETCH_Y_FLAG = 0x10;
    public static final short SYMMETRIC_FLAG = 0x20;
    public static final short ACCENT_FLAG = 0x40;
    /**
     * All eight bits fit in the low byte, so a short holds them with no sign issue.
     */
    public static final short MOVABLELIMITS_FLAG = 0x80;
}
