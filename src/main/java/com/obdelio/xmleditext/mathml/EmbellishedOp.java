package com.obdelio.xmleditext.mathml;

import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xmledit.stylesheet.StyleValue;

/**
 * The operator properties of an embellished operator: an <code>mo</code>,
 * or an element built around one (a script, fraction or
 * <code>semantics</code> whose first child is an embellished operator, an
 * <code>mrow</code>, <code>mstyle</code>, <code>mphantom</code> or
 * <code>mpadded</code> whose only non-space child is one). Every element on
 * the way from the outermost element down to the core <code>mo</code> is
 * given the same properties: those of the operator dictionary for the core's
 * text and form, overridden by the attributes of the core.
 */
public final class EmbellishedOp implements Constants
{
    /** The <code>mo</code> at the core of the embellished operator. */
    public final Element core;
    /** The outermost element of the embellished operator. */
    public final Element outermost;
    /** {@link OpDictionary#PREFIX}, INFIX or POSTFIX. */
    public final int form;

    /** Named-space codes (0 to 7), used when no explicit length is given. */
    public byte lspace;
    public byte rspace;
    /** Explicit <code>lspace</code>/<code>rspace</code>; null if none. */
    public Length lspaceLength;
    public Length rspaceLength;

    /**
     * Maximum size: a length (non-null, possibly a percentage of the natural
     * size) or, when the length is null, a factor of the natural size
     * (<code>Double.MAX_VALUE</code> for infinity).
     */
    public Length maxsizeLength;
    public double maxsizeFactor;
    /** Minimum size, given the same way; the default factor is 1. */
    public Length minsizeLength;
    public double minsizeFactor;

    /**
     * The dictionary flags of the core's text and form, then overridden by the core's boolean
     * attributes.
     */
    private short flags;

    private EmbellishedOp(Element core, Element outermost)
    {
        this.core = core;
        this.outermost = outermost;

        // A form value other than prefix, infix or postfix is treated like a missing one and
        // guessed.
        String form = MathUtil.lookupTokenAttribute(core, FORM, null);
        if ("prefix".equals(form)) {
            this.form = OpDictionary.PREFIX;
        } else if ("postfix".equals(form)) {
            this.form = OpDictionary.POSTFIX;
        } else if ("infix".equals(form)) {
            this.form = OpDictionary.INFIX;
        } else {
            // The form is guessed from the place of the outermost element, not the core, since the
            // whole embellished operator is the row member.
            this.form = guessForm(outermost);
        }

        // Kept, together with no flags, when the dictionary has no entry for this text and form.
        lspace = rspace = 5; // thickmathspace
        OpDictionary.Entry entry =
            OpDictionary.get(XMLText.collapseWhiteSpace(core.getText()), this.form);
        if (entry != null) {
            lspace = entry.lspace;
            rspace = entry.rspace;
            flags = entry.flags;
        }

        // These overrides must follow the dictionary copy, which would otherwise overwrite them.
        // An attribute that is neither "true" nor "false" keeps the dictionary flag.
        flags = flag(FENCE, FENCE_FLAG, flags);
        flags = flag(SEPARATOR, SEPARATOR_FLAG, flags);
        flags = flag(LARGEOP, LARGEOP_FLAG, flags);
        flags = flag(SYMMETRIC, SYMMETRIC_FLAG, flags);
        flags = flag(ACCENT, ACCENT_FLAG, flags);
        flags = flag(MOVABLELIMITS, MOVABLELIMITS_FLAG, flags);

        // stretchy="true" keeps the direction of the dictionary, vertical
        // when it has none; stretchy="false" stretches in no direction.
        String stretchy = MathUtil.lookupTokenAttribute(core, STRETCHY, null);
        if ("false".equals(stretchy)) {
            flags &= ~(STRETCH_X_FLAG | STRETCH_Y_FLAG);
        } else if ("true".equals(stretchy) &&
                   (flags & (STRETCH_X_FLAG | STRETCH_Y_FLAG)) == 0) {
            flags |= STRETCH_Y_FLAG;
        }

        // Null unless the core has a usable explicit value. In that case getLspace and getRspace
        // fall back to the named-space codes.
        lspaceLength = spaceLength(LSPACE);
        rspaceLength = spaceLength(RSPACE);

        // By default an operator may grow without limit and may not shrink below its natural size.
        maxsizeFactor = Double.MAX_VALUE;
        minsizeFactor = 1.0;
        String max = MathUtil.lookupTokenAttribute(core, MAXSIZE, null);
        // "infinity", a missing value and an unparsable value all keep the default factor.
        if (max != null && !"infinity".equals(max)) {
            Length length = MathUtil.parseLength(max, 0, Double.NaN, null);
            if (length != null) {
                // A unitless number is a factor of the natural size: maxsize="2" gives factor 2.
                // "3em" or "150%" is kept as a length.
                if (length.unit == StyleValue.Type.NUMBER) {
                    maxsizeFactor = length.value;
                } else {
                    maxsizeLength = length;
                }
            }
        }
        // Same rules as maxsize, but with no special case for "infinity".
        String min = MathUtil.lookupTokenAttribute(core, MINSIZE, null);
        if (min != null) {
            Length length = MathUtil.parseLength(min, 0, Double.NaN, null);
            if (length != null) {
                if (length.unit == StyleValue.Type.NUMBER) {
                    minsizeFactor = length.value;
                } else {
                    minsizeLength = length;
                }
            }
        }
    }

    /**
     * Returns the operator flags: a combination of
     * {@link Constants#FENCE_FLAG} ... {@link Constants#MOVABLELIMITS_FLAG}.
     */
    public short getFlags()
    {
        return flags;
    }

    /**
     * Sets flag for "true" and clears it for "false". Any other value, or no attribute, returns
     * flags unchanged. For example, flags 0x11 with accent="true" gives 0x51.
     */
    private short flag(Name attribute, short flag, short flags)
    {
        String value = MathUtil.lookupTokenAttribute(core, attribute, null);
        if ("true".equals(value)) {
            flags |= flag;
        } else if ("false".equals(value)) {
            flags &= ~flag;
        }
        return flags;
    }

    /**
     * Reads only the core's own attribute. A positive code means a named space, and any other
     * value is parsed as a length. Percentages and unparsable values give null.
     */
    private Length spaceLength(Name attribute)
    {
        String value = core.getAttribute(attribute);
        if (value == null) {
            return null;
        }
        value = value.trim();

        byte code = MathUtil.namedSpaceCode(value);
        if (code > 0) {
            return MathUtil.namedSpaceToLength(code, core);
        }
        Length length = MathUtil.parseLength(value, 0, Double.NaN, null);
        return (length == null || length.unit == StyleValue.Type.PERCENTAGE) ? 
            null : length;
    }

    /**
     * The space on the left of the operator: the explicit one or that of its
     * named-space code.
     */
    public Length getLspace()
    {
        return (lspaceLength != null) ? 
            lspaceLength : MathUtil.namedSpaceToLength(lspace, core);
    }

    /**
     * The space on the right, chosen the same way as getLspace.
     */
    public Length getRspace()
    {
        return (rspaceLength != null) ? 
            rspaceLength : MathUtil.namedSpaceToLength(rspace, core);
    }

    // -----------------------------------------------------------------------

    /**
     * Returns the properties of the embellished operator
     * <code>element</code> is part of (it is the outermost element or one
     * of the elements between the outermost element and the core), or null
     * when <code>element</code> is no embellished operator.
     */
    public static EmbellishedOp get(Element element)
    {
        Element core = getCore(element);
        if (core == null) {
            return null;
        }

        // Climbs while the parent leads to the same core, stopping at the first ancestor outside
        // this embellished operator.
        Element outermost = element;
        for (;;) {
            Element parent = outermost.getParentElement();
            if (parent == null || getCore(parent) != core) {
                break;
            }
            outermost = parent;
        }

        return new EmbellishedOp(core, outermost);
    }

    /**
     * Returns the core <code>mo</code> of embellished operator
     * <code>element</code>, or null when it is no embellished operator.
     */
    public static Element getCore(Element element)
    {
        // Non-MathML elements never match, even if their local name is mo.
        if (element.getNamespace() != Namespace.MATHML) {
            return null;
        }

        Name name = element.getName();
        if (name == MO) {
            return element;
        }

        if (name == MSUB || name == MSUP || name == MSUBSUP || name == MUNDER ||
            name == MOVER || name == MUNDEROVER || name == MMULTISCRIPTS ||
            name == MFRAC || name == SEMANTICS) {
            // Only the first child can carry the operator. With no children there is no core.
            Element[] children = element.getChildElements();
            return (children.length == 0) ? null : getCore(children[0]);
        }

        if (name == MROW || name == MSTYLE || name == MPHANTOM || name == MPADDED) {
            // A row-like element needs exactly one non-space-like child, and that child must be
            // embellished. Two such children, or one that is not embellished, give null, and so
            // does an element whose children are all space-like.
            Element core = null;
            for (Element child : element.getChildElements()) {
                if (!isSpaceLike(child)) {
                    if (core != null) {
                        return null;
                    }
                    core = getCore(child);
                    if (core == null) {
                        return null;
                    }
                }
            }
            return core;
        }

        return null;
    }

    /**
     * Tells whether <code>element</code> is space-like: an
     * <code>mspace</code>, <code>mtext</code>, <code>maligngroup</code> or
     * <code>malignmark</code>, or a row of space-like elements.
     */
    public static boolean isSpaceLike(Element element)
    {
        Name name = element.getName();
        if (name == MSPACE || name == MTEXT || name == MALIGNGROUP || 
            name == MALIGNMARK) {
            return true;
        }
        // A row-like element with no children counts as space-like, since the loop finds nothing
        // to refute it.
        if (name == MROW || name == MSTYLE || name == MPHANTOM || name == MPADDED) {
            for (Element child : element.getChildElements()) {
                if (!isSpaceLike(child)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * The form of an operator without a form attribute, from the place of
     * its outermost element among the non-space-like children of an
     * (explicit or inferred) row: first is prefix, last is postfix, and
     * otherwise, or alone, infix.
     */
    private static int guessForm(Element outermost)
    {
        Element parent = outermost.getParentElement();
        if (parent == null || !isRow(parent)) {
            return OpDictionary.INFIX;
        }

        // count is the number of non-space-like children, and index is the rank of outermost among
        // them. For children mo mi mo, count is 3: the first mo (index 0) is prefix and the last
        // (index 2) is postfix.
        int count = 0;
        int index = -1;
        for (Element child : parent.getChildElements()) {
            if (child == outermost) {
                index = count;
            }
            if (!isSpaceLike(child)) {
                ++count;
            }
        }

        if (count <= 1) {
            return OpDictionary.INFIX;
        } else if (index == 0) {
            return OpDictionary.PREFIX;
        } else if (index == count - 1) {
            return OpDictionary.POSTFIX;
        } else {
            return OpDictionary.INFIX;
        }
    }

    /**
     * Elements whose children are laid out as an explicit or inferred row.
     */
    private static boolean isRow(Element element)
    {
        if (element.getNamespace() != Namespace.MATHML) {
            return false;
        }
        Name name = element.getName();
        return (name == MROW || name == MATH || name == MSTYLE || name == MERROR ||
                name == MPADDED || name == MPHANTOM || name == MSQRT || name == MTD);
    }
}
