package com.obdelio.xmleditapp.cmd.object;

import static com.obdelio.xmledit.view.DocumentViews.*;
import static org.junit.Assert.*;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.view.DocumentView;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * resizeImage sets or removes the size attributes of the selected element; setOnclick applies to
 * an onclick processing instruction, an empty element or the caret in text.
 */
public class ObjectCommandsTest
{
    /**
     * Commands.getCommand finds only registered commands, so both tables are registered once for
     * the class: the editor's first, then the application's.
     */
    @BeforeClass
    public static void registerCommands()
    {
        com.obdelio.xmledit.cmd.RegisterAll.registerAll();
        com.obdelio.xmleditapp.cmd.RegisterAll.registerAll();
    }

    @Test
    public void resizeImageSetsAndRemovesAttributes()
        throws Exception
    {
        DocumentView view = view("<doc><img src='a.png' height='10'/></doc>",
                                 "file:/tmp/img.xml");
        Element img = view.getDocument().getRootElement().getChildElement(0);
        Command cmd = Commands.getCommand("resizeImage");

        view.selectNode(img);
        // A name with a value sets that attribute and a bare name removes it, so "width=24 height"
        // sets width and drops height.
        assertTrue(run(cmd, view, "width=24 height"));
        assertEquals("24", img.getAttribute(com.obdelio.xml.name.Name.get("width")));
        assertFalse(img.hasAttribute(com.obdelio.xml.name.Name.get("height")));

        // At least one attribute must be given a value.
        assertFalse(cmd.prepareCommand(view, "height", 0, 0));
    }

    @Test
    public void setOnclickAppliesWhereAnOnclickMayStand()
        throws Exception
    {
        DocumentView view = view("<doc><p>text</p><p/><?onclick play()?><?other?></doc>",
                                 "file:/tmp/onclick.xml");
        Element doc = view.getDocument().getRootElement();
        Command cmd = Commands.getCommand("setOnclick");

        // Offset 2 falls inside "text", so this is a caret within text and not a node selection.
        caret(view, (TextNode) doc.getChildElement(0).getFirstChild(), 2);
        assertTrue(cmd.prepareCommand(view, null, 0, 0));
        view.selectNode(doc.getChildElement(1));
        assertTrue(cmd.prepareCommand(view, null, 0, 0));
        // getChild counts every node and getChildElement only elements. Index 2 is the onclick
        // instruction because the source has no whitespace between nodes.
        view.selectNode(doc.getChild(2));
        assertTrue(cmd.prepareCommand(view, null, 0, 0));

        // Another processing instruction, an element having content.
        view.selectNode(doc.getChild(3));
        assertFalse(cmd.prepareCommand(view, null, 0, 0));
        view.selectNode(doc.getChildElement(0));
        assertFalse(cmd.prepareCommand(view, null, 0, 0));
    }

    @Test
    public void extractObjectDashFileNameLeavesTheChoiceToTheUser()
        throws Exception
    {
        DocumentView view = view("<doc><img src='a.png'/></doc>", "file:/tmp/obj.xml");
        view.selectNode(view.getDocument().getRootElement().getChildElement(0));

        // "-" stands for the default output: the file is chosen when the command runs.
        assertTrue(Commands.getCommand("extractObject").prepareCommand(view, "src anyURI -", 0, 0));
    }
}
