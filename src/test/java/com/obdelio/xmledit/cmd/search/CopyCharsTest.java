/*
 * Checks that CopyChars.copyNodeRange over two empty elements, a and b, returns the empty string
 * rather than null, even though a later sibling holds text.
 */
package com.obdelio.xmledit.cmd.search;

import static org.junit.Assert.*;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.view.DocumentViews;

import org.junit.Test;

/**
 * copyChars copies the text of the selected nodes.
 */
public class CopyCharsTest
{
    @Test
    public void nodeRangeWithoutTextCopiesNothing() throws Exception
    {
        Element doc = DocumentViews.load("<doc><a/><b/><p>x</p></doc>",
                                         "file:/tmp/cc.xml").getRootElement();
        assertEquals("", new CopyChars().copyNodeRange(
            doc, doc.getChildElement(0), doc.getChildElement(1), null, null));
    }
}
