/*
 * Runs selectById from the command table on a view whose DTD declares p's id as an ID and ref's
 * target as an IDREF. The operation "swapIdAndReference" moves the selection from an element with
 * an ID to the ref that names it, and back. prepareCommand refuses an element with neither, an
 * unknown operation, and a document without a DTD.
 */
package com.obdelio.xmledit.cmd.select;

import static com.obdelio.xmledit.view.DocumentViews.*;
import static org.junit.Assert.*;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xmledit.cmd.RegisterAll;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.view.DocumentView;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * selectById, from the command table: it goes from an element having an ID (a DTD attribute of
 * type ID) to the first element referencing it (IDREF), and back.
 */
public class SelectByIdTest
{
    /**
     * Only these attribute types make id an ID and target a reference; the element names have no
     * effect on it.
     */
    private static final String DTD =
        "<!DOCTYPE doc [<!ELEMENT doc (p*)>" +
        "<!ELEMENT p (#PCDATA|ref)*><!ATTLIST p id ID #IMPLIED>" +
        "<!ELEMENT ref EMPTY><!ATTLIST ref target IDREF #REQUIRED>]>";

    @BeforeClass
    public static void registerCommands()
    {
        // Registering once for the class lets Commands.getCommand find selectById.
        RegisterAll.registerAll();
    }

    @Test
    public void swapsBetweenAnIdAndItsReference()
        throws Exception
    {
        DocumentView view = view(DTD + "<doc><p id='intro'>One</p>" +
                                 "<p>Two <ref target='intro'/></p><p>Three</p></doc>",
                                 "file:/tmp/ids.xml");
        Element doc = view.getDocument().getRootElement();
        Element intro = doc.getChildElement(0);
        Element ref = doc.getChildElement(1).getChildElement(0);
        Command cmd = Commands.getCommand("selectById");

        // Only a caret is placed inside intro's text, yet the swap below still starts from intro.
        caret(view, (TextNode) intro.getFirstChild(), 1);
        assertTrue(run(cmd, view, "swapIdAndReference"));
        assertSame(ref, view.getSelectedElement(false));

        // Running the swap again from ref goes back to intro.
        assertTrue(run(cmd, view, "swapIdAndReference"));
        assertSame(intro, view.getSelectedElement(false));

        // An element having neither an ID nor a reference.
        view.selectNode(doc.getChildElement(2));
        // The third p has neither an ID nor a reference.
        assertFalse(cmd.prepareCommand(view, "swapIdAndReference", 0, 0));
        // An unknown operation.
        assertFalse(cmd.prepareCommand(view, "first", 0, 0));
    }

    @Test
    public void needsADocumentType()
        throws Exception
    {
        // Without a DOCTYPE, id is a plain attribute, so even with p selected the command is
        // refused.
        DocumentView view = view("<doc><p id='intro'>One</p></doc>",
                                 "file:/tmp/noids.xml");
        view.selectNode(view.getDocument().getRootElement().getChildElement(0));
        assertFalse(Commands.getCommand("selectById")
                    .prepareCommand(view, "reference", 0, 0));
    }
}
