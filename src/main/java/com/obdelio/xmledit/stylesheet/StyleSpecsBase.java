/*
 * Implements StyleSpecs with lookups that find nothing: the element lookup returns 0 and the
 * comment and processing instruction lookups return false, never touching the passed specs.
 */
package com.obdelio.xmledit.stylesheet;

import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.ProcessingInstruction;

public class StyleSpecsBase implements StyleSpecs
{
    @Override
    public int findStyleSpec(Element elem, StyleSpec[] specs)
    {
        return 0;
    }

    @Override
    public boolean findStyleSpec(Comment comment, StyleSpec styleSpec)
    {
        return false;
    }

    @Override
    public boolean findStyleSpec(
        ProcessingInstruction pi, StyleSpec styleSpec)
    {
        return false;
    }
}
