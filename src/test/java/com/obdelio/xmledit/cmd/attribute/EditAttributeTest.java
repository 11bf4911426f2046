/*
 * Builds a view of a small document whose p element has a role attribute, puts the caret in the
 * text of p, and runs editAttribute twice through the command table, checking the value the
 * attribute holds after each run.
 */
package com.obdelio.xmledit.cmd.attribute;

import static com.obdelio.xmledit.view.DocumentViews.*;
import static org.junit.Assert.*;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.cmd.RegisterAll;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.view.DocumentView;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * editAttribute, run through the command table, sets the attribute of the element.
 */
public class EditAttributeTest
{
    /**
     * Registers the commands once, before any test looks one up by name.
     */
    @BeforeClass
    public static void registerCommands()
    {
        RegisterAll.registerAll();
    }

    @Test
    public void editAttributeWritesTheGivenAndTheAutomaticValue()
        throws Exception
    {
        DocumentView view = view("<!DOCTYPE doc [<!ELEMENT doc (p*)>" +
                                 "<!ELEMENT p (#PCDATA)>" +
                                 "<!ATTLIST p role CDATA #IMPLIED>]>" +
                                 "<doc><p role=\"old\">abc</p></doc>",
                                 "file:/tmp/editattribute.xml");
        Element p = view.getDocument().getRootElement().getChildElement(0);
        // Offset 1 puts the caret between a and b of abc, inside p.
        caret(view, (TextNode) p.getFirstChild(), 1);

        assertTrue(run(Commands.getCommand("editAttribute"), view,
                       "[implicitElement] role new"));
        assertEquals("new", p.getAttribute(Name.get("role")));

        // With [dummy] before the name and no value after it, the attribute ends up as ???.
        assertTrue(run(Commands.getCommand("editAttribute"), view,
                       "[implicitElement] [dummy] role"));
        assertEquals("???", p.getAttribute(Name.get("role")));
    }
}
