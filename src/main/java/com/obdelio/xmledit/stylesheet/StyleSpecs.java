/*
 * Declares lookups that fill StyleSpec objects for an element, a comment or a processing
 * instruction, with constants naming the element itself and its before and after parts.
 */
package com.obdelio.xmledit.stylesheet;

import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.ProcessingInstruction;

public interface StyleSpecs
{
    public static final int ELEMENT = 0;
    public static final int BEFORE_ELEMENT = ELEMENT + 1;
    public static final int AFTER_ELEMENT = BEFORE_ELEMENT + 1;

    /**
     * Each mask is 1 shifted by its index, giving 1, 2 and 4.
     */
    public static final int ELEMENT_MASK = (1 << ELEMENT);
    public static final int BEFORE_ELEMENT_MASK = (1 << BEFORE_ELEMENT);
    public static final int AFTER_ELEMENT_MASK = (1 << AFTER_ELEMENT);

    public abstract int findStyleSpec(Element elem, StyleSpec[] specs);

    public abstract boolean findStyleSpec(Comment comment, StyleSpec styleSpec);

    public abstract boolean findStyleSpec(
        ProcessingInstruction pi, StyleSpec styleSpec);
}
