/*
 * Builds the view of a fenced element. The element's own child gadgets are shown between an
 * opening fence label and a closing fence label, with a separator label after every child but the
 * last. The constructor reads the fence and separator attributes once, then calls addFences to
 * insert the labels into the children array. Because the labels sit among the real children, each
 * child view addition or removal first strips them with removeFences, lets the superclass work on
 * indexes that count only real children, then rebuilds them. Label spacing comes from the operator
 * dictionary and is converted to pixels from the screen resolution or the style's font.
 */
package com.obdelio.xmleditext.mathml;

import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.view.NodeView;

import java.awt.FontMetrics;

class Mfenced extends MathElementView
{
    // ---------------------------------------------------------------------
    // Instance vars
    // ---------------------------------------------------------------------

    // For converting lengths to pixels.
    private StyledViewFactory viewFactory;

    private String openingFence;
    private String closingFence;
    /**
     * Separator characters used in order between children; may be empty, in which case no
     * separators are inserted.
     */
    private char[] separators;

    // ---------------------------------------------------------------------
    // Public methods
    // ---------------------------------------------------------------------

    public Mfenced(Element element, Style style, StyledViewFactory viewFactory)
    {
        super(element, style);

        this.viewFactory = viewFactory;

        openingFence = MathUtil.lookupTokenAttribute(element, OPEN, "(");
        closingFence = MathUtil.lookupTokenAttribute(element, CLOSE, ")");

        // Only XML whitespace is dropped, so a value of ", ;" yields the two separators ',' and
        // ';', and an all-blank value yields none.
        String s = MathUtil.lookupAttribute(element, SEPARATORS);

        if (s == null) // attribute NOT specified
        {
            separators = new char [] { ',' };
        }
        else // s may specify zero separators
        {
            StringBuilder separator = new StringBuilder();

            for (int i = 0, end = s.length(); i < end; ++i)
            {
                char c = s.charAt(i);

                if (! XMLText.isXMLSpace(c))
                {
                    separator.append(c);
                }
            }

            separators = separator.toString().toCharArray();
        }

        addFences();
    }

    // ---------------------------------------------------------------------
    // Other methods
    // ---------------------------------------------------------------------

    private void addFences()
    {
        // There's at least 1 child.
        // But there may be 0 separators.

        if (separators.length > 0)
        {
            // separator keeps the last character taken, so once k runs past the end of separators
            // the final one is reused; e.g. separators ",;" with four children give ",", ";", ";".
            char separator = 0;
            int k = 0;
            int j = 1;

            // The last separator is repeated when there are more children
            // than separators.
            for (int i = 1, end = children.length; i < end; ++i)
            {
                if (k < separators.length)
                {
                    separator = separators[k];
                    ++k;
                }

                // The loop bound was read before any insertion, so it counts only real children; j
                // advances by 2 because each insertion shifts later children right by one, which
                // puts each separator right after a real child.
                insertChild(j, createSeparator(separator));
                j += 2;
            }
        }

        if (openingFence.length() > 0) 
        {
            insertChild(0, createOpeningFence());
        }

        if (closingFence.length() > 0) 
        {
            // children.length is re-read here and already includes the separators and the opening
            // fence, so the closing fence goes last.
            insertChild(children.length, createClosingFence());
        }
    }

    /**
     * Defaults of named space 5 on both sides and no flags apply when the dictionary has no entry;
     * whatever the entry says, the FENCE bit is cleared and the SEPARATOR bit set.
     */
    private MoLabelVP createSeparator(char separator)
    {
        byte lspace = 5;
        byte rspace = 5;
        short flags = 0;

        final String s = Character.toString(separator);
        OpDictionary.Entry entry = OpDictionary.get(s, 1);

        if (entry != null)
        {
            lspace = entry.lspace;
            rspace = entry.rspace;
            flags = entry.flags;
        }

        flags = (short) (((flags & ~FENCE_FLAG) | SEPARATOR_FLAG));

        return new MoLabelVP(
            style, s, this, StyledElementViewPart.Role.OTHER_LABEL,
            flags, namedSpaceToPixels(lspace), namedSpaceToPixels(rspace));
    }

    /**
     * Same scheme as createSeparator, but with lookup argument 0, the FENCE bit forced on and the
     * SEPARATOR bit off, and the START_LABEL role.
     */
    private MoLabelVP createOpeningFence()
    {
        byte lspace = 5;
        byte rspace = 5;
        short flags = 0;

        OpDictionary.Entry entry = OpDictionary.get(openingFence, 0);

        if (entry != null)
        {
            lspace = entry.lspace;
            rspace = entry.rspace;
            flags = entry.flags;
        }

        flags = (short) (((flags & ~SEPARATOR_FLAG) | FENCE_FLAG));

        return new MoLabelVP(
            style, openingFence, this, StyledElementViewPart.Role.START_LABEL,
            flags, namedSpaceToPixels(lspace), namedSpaceToPixels(rspace));
    }

    /**
     * Mirror of createOpeningFence, with lookup argument 2 and the END_LABEL role.
     */
    private MoLabelVP createClosingFence()
    {
        byte lspace = 5;
        byte rspace = 5;
        short flags = 0;

        OpDictionary.Entry entry = OpDictionary.get(closingFence, 2);

        if (entry != null)
        {
            lspace = entry.lspace;
            rspace = entry.rspace;
            flags = entry.flags;
        }

        flags = (short) (((flags & ~SEPARATOR_FLAG) | FENCE_FLAG));

        return new MoLabelVP(
            style, closingFence, this, StyledElementViewPart.Role.END_LABEL, 
            flags, namedSpaceToPixels(lspace), namedSpaceToPixels(rspace));
    }

    /**
     * Absolute units go through inches at the factory's screen resolution, em uses ascent plus
     * descent, ex half the ascent, and any other unit is taken as pixels; e.g. 12pt at 96 dpi
     * gives 12/72*96 = 16.
     */
    private int namedSpaceToPixels(byte namedSpace)
    {
        Length length = MathUtil.namedSpaceToLength(namedSpace, element);

        double value;

        switch (length.unit)
        {
            case LENGTH_IN:
                value = length.value * viewFactory.getScreenResolution();
                break;
            case LENGTH_CM:
                value = (length.value / 2.54) * viewFactory.getScreenResolution();
                break;
            case LENGTH_MM:
                value = (length.value / 25.4) * viewFactory.getScreenResolution();
                break;
            case LENGTH_PT:
                value = (length.value / 72.0) * viewFactory.getScreenResolution();
                break;
            case LENGTH_PC:
                value = (length.value / 6.0) * viewFactory.getScreenResolution();
                break;
            case LENGTH_EM: {
                FontMetrics fm = getFontMetrics(style.fontSpec.font);
                value = length.value * (fm.getAscent() + fm.getDescent());
                }
                break;
            case LENGTH_EX: {
                FontMetrics fm = getFontMetrics(style.fontSpec.font);
                value = (length.value * fm.getAscent()) / 2.0;
                }
                break;
            default:
                value = length.value;
                break;
        }

        return (int) Math.rint(value);
    }

    /**
     * Removes each child that is a part of this very view, which covers the labels built here with
     * this as owner; walking from the end keeps lower indexes valid while removing.
     */
    private void removeFences()
    {
        Gadget[] children = this.children;

        for (int i = children.length-1; i >= 0; --i)
        {
            Gadget child = children[i];

            if (child instanceof StyledElementViewPart &&
                ((StyledElementViewPart) child).getStyledElementView() == this)
            {
                removeChild(i);
            }
        }
    }

    /**
     * Stripping the labels first makes i count only real children; they are rebuilt afterwards for
     * the new child count.
     */
    public Gadget addChildViewGadgets(NodeView nodeView, int i)
    {
        removeFences();

        Gadget gadget = super.addChildViewGadgets(nodeView, i);
         
        addFences(); 

        return gadget;
    } 

    public Gadget removeChildViewGadgets(NodeView nodeView, int i)
    {
        removeFences();

        Gadget gadget = super.removeChildViewGadgets(nodeView, i);
         
        addFences(); 

        return gadget;
    } 
}
