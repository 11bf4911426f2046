/*
 * Loads a three-paragraph document whose first and third paragraphs end with a remark instruction,
 * then runs the remark command with each of its parameters in turn. next and previous move the
 * selection between remarks, delete removes the selected one, and deleteAll removes what is left.
 * Both command registries are filled once before the test.
 */
package com.obdelio.xmleditapp.cmd.diff;

import static org.junit.Assert.*;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.DocumentViews;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The remarks of a document (xxe-remark processing instructions), browsed
 * and deleted by the command remark, as the Tools menu runs it.
 */
public class RemarkTest
{
    @BeforeClass
    public static void registerCommands()
    {
        com.obdelio.xmledit.cmd.RegisterAll.registerAll();
        com.obdelio.xmleditapp.cmd.RegisterAll.registerAll();
    }

    /**
     * Looks up the remark command by name on each call and runs it on view with param.
     */
    private static boolean run(DocumentView view, String param)
    {
        return DocumentViews.run(Commands.getCommand("remark"), view, param);
    }

    @Test
    public void remarksAreBrowsedAndDeleted()
        throws Exception
    {
        DocumentView view = DocumentViews.view(
            "<doc><p>one<?xxe-remark ann\n2024-01-02T10:00:00Z\nWhy one??></p>" +
            "<p>two</p><p>three<?xxe-remark bob\n2024-01-03T10:00:00Z\nOK.?></p>" +
            "</doc>", "file:/tmp/remark.xml");
        Element root = view.getDocument().getRootElement();
        ProcessingInstruction first =
            (ProcessingInstruction) root.getChildElement(0).getLastChild();
        ProcessingInstruction second =
            (ProcessingInstruction) root.getChildElement(2).getLastChild();

        // Nothing selected: there is no remark to delete.
        assertFalse(((CommandBase) Commands.getCommand("remark"))
                    .prepare(view, "delete", 0, 0));

        // With nothing selected, next selects the first remark in document order, next again the
        // second, and previous goes back to the first.
        assertTrue(run(view, "next"));
        assertSame(first, view.getSelectedNode());
        assertTrue(run(view, "next"));
        assertSame(second, view.getSelectedNode());
        assertTrue(run(view, "previous"));
        assertSame(first, view.getSelectedNode());

        // delete removes the selected first remark: it loses its parent, and the third p still
        // ends with the second remark.
        assertTrue(run(view, "delete"));
        assertNull(first.getParent());
        assertSame(second, root.getChildElement(2).getLastChild());

        // deleteAll removes the remaining remark, leaving the third paragraph's text as just
        // three.
        assertTrue(run(view, "deleteAll"));
        assertNull(second.getParent());
        assertEquals("three", root.getChildElement(2).getText());
    }
}
