package com.obdelio.xmleditext.mathml.pane;

import com.obdelio.xml.doc.Element;

/**
 * A tool of a palette section: a MathML template, which replaces the
 * selected MathML element or wraps it.
 */
/*package*/ final class Tool
{
    /** The tool tip; may be null. */
    public String toolTip;

    /**
     * The template: as read, an <code>mrow</code> holding the content of
     * the tool; once normalized (see {@link ToolNormalizer}), its single
     * MathML element.
     */
    public Element mathElement;

    /** The template as indented XML source; set by the normalizer. */
    public String formattedMathElement;
}
