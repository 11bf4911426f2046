package com.obdelio.xmleditext.mathml;

import com.obdelio.xmledit.styledgadget.TextLines;

/**
 * A gadget with a baseline and a math axis, both measured down from its
 * top; -1 means unknown.
 */
public interface MathTextLines extends TextLines
{
    /**
     * Returns the distance from the top of the gadget to its math axis (the
     * line fraction bars and symmetric operators are centered on), or -1.
     */
    int getAxis();
}
