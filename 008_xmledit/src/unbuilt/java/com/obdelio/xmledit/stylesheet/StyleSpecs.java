package com.obdelio.xmledit.stylesheet;

import com.obdelio.xmledit.doc.Comment;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.ProcessingInstruction;

/**
    StyleSpecs finds the CSS style associated with document nodes.
    **/
public interface StyleSpecs
{
    /** Index of the style of the element itself. **/
    int ELEMENT = 0;

    /** Index of the style of the content before the element. **/
    int BEFORE_ELEMENT = 1;

    /** Index of the style of the content after the element. **/
    int AFTER_ELEMENT = 2;

    /** The ELEMENT bit. **/
    int ELEMENT_MASK = (1 << ELEMENT);

    /** The BEFORE_ELEMENT bit. **/
    int BEFORE_ELEMENT_MASK = (1 << BEFORE_ELEMENT);

    /** The AFTER_ELEMENT bit. **/
    int AFTER_ELEMENT_MASK = (1 << AFTER_ELEMENT);

    /**
        Finds the styles associated with an element.

        @param styles An array, at least 3 cells. The styles associated
            with <b>el</b>, <b>before(-el)</b> and <b>after(-el)</b>
            are stored into
            <b>styles</b>[<b>ELEMENT</b>],
            <b>styles</b>[<b>BEFORE_ELEMENT</b>],
            <b>styles</b>[<b>AFTER_ELEMENT</b>] respectively.

        @return a combination of <b>ELEMENT_MASK</b>,
        <b>BEFORE_ELEMENT_MASK</b> and <b>AFTER_ELEMENT_MASK</b>,
        0 if no style was found.
        **/
    int findStyleSpec(Element el, StyleSpec[] styles);

    /**
        Finds the style spec associated with a comment.

        @param c The comment.

        @param spec Where the associated style spec is stored.

        @return true if <b>c</b> has a style spec.
        **/
    boolean findStyleSpec(Comment c, StyleSpec spec);

    /**
        Finds the style spec associated with a processing instruction.

        @param p The processing instruction.

        @param spec Where the associated style spec is stored.

        @return true if <b>p</b> has a style spec.
        **/
    boolean findStyleSpec(ProcessingInstruction p, StyleSpec spec);
}
