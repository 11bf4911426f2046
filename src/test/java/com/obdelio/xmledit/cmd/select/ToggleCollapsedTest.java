/*
 * Checks that toggleCollapsed refuses a selection made of nodes that are children of the document
 * rather than of an element: a comment placed before the root, and the root itself.
 */
package com.obdelio.xmledit.cmd.select;

import static com.obdelio.xmledit.view.DocumentViews.*;
import static org.junit.Assert.*;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xmledit.cmd.RegisterAll;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.view.DocumentView;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * toggleCollapsed: collapses or expands the element view around the selection.
 */
public class ToggleCollapsedTest
{
    @BeforeClass
    public static void registerCommands()
    {
        RegisterAll.registerAll();
    }

    @Test
    public void selectionOfTopLevelNodesOffersNoElement()
        throws Exception
    {
        DocumentView view = view("<!--note--><doc><p>x</p></doc>",
                                 "file:/tmp/collapse.xml");
        Element root = view.getDocument().getRootElement();
        Node comment = root.getPreviousSibling();
        assertNotNull(comment);

        // The comment and the root element: their parent is the document itself.
        MarkManager markManager = view.getMarkManager();
        // Setting both marks directly gives a node range from the comment to the root element.
        markManager.set("SELECTED", comment);
        markManager.set("SELECTED2", root);

        // The command is built directly, not taken from the command table.
        assertFalse(new ToggleCollapsed().prepareCommand(view, "toggle", 0, 0));
    }
}
