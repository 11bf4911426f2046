package com.obdelio.xmledit.cmd.edit;

import static com.obdelio.xmledit.view.DocumentViews.*;
import static org.junit.Assert.*;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xmledit.cmd.RegisterAll;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.view.DocumentView;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * changeElementName and deleteSelectionOrJoinOrDeleteChar (with the joinOrDeleteChar it falls
 * back on), run through the command table on a document view.
 */
public class JoinAndRenameTest
{
    @BeforeClass
    public static void registerCommands()
    {
        // Commands are looked up by name, so the table is filled once for the whole class.
        RegisterAll.registerAll();
    }

    @Test
    public void changeElementNameRenamesTheImplicitElement()
        throws Exception
    {
        DocumentView view = view("<doc><p>abc</p></doc>", "file:/tmp/rename.xml");
        Element p = view.getDocument().getRootElement().getChildElement(0);
        // The caret sits inside "abc" with nothing selected.
        caret(view, (TextNode) p.getFirstChild(), 1);

        // Without [implicitElement], the caret does not select its element.
        assertFalse(Commands.getCommand("changeElementName")
                    .prepareCommand(view, "note", 0, 0));

        // With [implicitElement], the element holding the caret is the one renamed.
        assertTrue(run(Commands.getCommand("changeElementName"), view,
                       "[implicitElement] note"));
        assertEquals("note", p.getLocalName());
    }

    @Test
    public void backwardsAtTheStartOfAParagraphJoinsElseDeletesAChar()
        throws Exception
    {
        // Joining needs the DTD, which says that p elements may be joined.
        DocumentView view = view("<!DOCTYPE doc [<!ELEMENT doc (p*)>" +
                                 "<!ELEMENT p (#PCDATA)>]>" +
                                 "<doc><p>abc</p><p>def</p></doc>",
                                 "file:/tmp/join.xml");
        Element doc = view.getDocument().getRootElement();
        // Offset 0 of "def" is the start of the second paragraph.
        caret(view, (TextNode) doc.getChildElement(1).getFirstChild(), 0);

        assertTrue(run(Commands.getCommand("deleteSelectionOrJoinOrDeleteChar"),
                       view, "backwards"));
        // The second p has merged into the first.
        assertEquals(1, doc.getChildElementCount());
        assertEquals("abcdef", doc.getChildElement(0).getText());

        // Inside the text, the character before the caret is deleted.
        caret(view, (TextNode) doc.getChildElement(0).getFirstChild(), 3);
        // Offset 3 lies between c and d of "abcdef", so deleting backwards removes c.
        assertTrue(run(Commands.getCommand("joinOrDeleteChar"), view,
                       "backwards"));
        assertEquals("abdef", doc.getChildElement(0).getText());
    }
}
