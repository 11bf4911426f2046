/*
 * Tests the table-template resizing commands in two ways. It checks whether the registered
 * command's prepareCommand accepts a parameter made of cell names, an insertion command and a
 * template reference. It also calls the static getTableSize and the resizeTable methods directly,
 * on a plain table and on a CALS-style table. Each document comes from DocumentViews.view, with a
 * file URL as its location.
 */
package com.obdelio.xmleditapp.cmd.table;

import static com.obdelio.xmledit.view.DocumentViews.*;
import static org.junit.Assert.*;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.edit.Constants;
import com.obdelio.xmledit.edit.ElementTemplate;
import com.obdelio.xmledit.edit.ElementTemplates;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.view.DocumentView;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * resizeTableTemplate and resizeCALSTableTemplate wrap a command inserting a table template:
 * the user picks the number of rows and columns (a dialog), and the template is resized to it.
 */
public class ResizeTableTemplateTest
{
    /**
     * The tests look commands up by name, so both registries are filled once, before any test
     * runs.
     */
    @BeforeClass
    public static void registerCommands()
    {
        com.obdelio.xmledit.cmd.RegisterAll.registerAll();
        com.obdelio.xmleditapp.cmd.RegisterAll.registerAll();
    }

    private static Element element(String xml)
        throws Exception
    {
        // Parses the text into a document view and keeps only the root element; the view itself is
        // dropped.
        return view(xml, "file:/tmp/table.xml").getDocument().getRootElement();
    }

    @Test
    public void preparesTheWrappedCommand()
        throws Exception
    {
        DocumentView view = view("<doc><p>x</p></doc>", "file:/tmp/t.xml");
        // The template is a copy of a parsed table, stored under the name grid in a template set.
        // That set is attached to the document as a property, and the parameter below refers to it
        // as #template(table,grid).
        ElementTemplates templates = new ElementTemplates();
        templates.put(new ElementTemplate(
            "grid", (Element) element("<table><tr><td/></tr></table>").copy(), null,
            ElementTemplate.Selectable.TRUE));
        view.getDocument().putProperty(Constants.ELEMENT_TEMPLATES_PROPERTY, templates);
        // Puts the caret at offset 0 of the text inside the first p, which gives the command a
        // position to insert at.
        caret(view, (TextNode) view.getDocument().getRootElement().getChildElement(0)
              .getFirstChild(), 0);
        Command cmd = Commands.getCommand("resizeTableTemplate");

        // The parameter starts with the cell name td, and the wrapped command's own parameter
        // follows it.
        assertTrue(cmd.prepareCommand(
            view, "td insert after[implicitElement] #template(table,grid)", 0, 0));
        // No cell names; an unknown command.
        assertFalse(cmd.prepareCommand(
            view, "insert after[implicitElement] #template(table,grid)", 0, 0));
        // A cell name followed by the unknown command frobnicate also fails, so the wrapped
        // command must itself be valid.
        assertFalse(cmd.prepareCommand(
            view, "td frobnicate after[implicitElement] #template(table,grid)", 0, 0));
    }

    @Test
    public void templatesResizedToTheChosenSize()
        throws Exception
    {
        // Both td and th count as cells, so the header row of th elements is measured like the
        // body row.
        Name[] cells = { Name.get("td"), Name.get("th") };
        Element table = element("<table><tr><th/><th/></tr><tr><td/><td/></tr></table>");
        // The size is given as rows then columns: two tr rows of two cells each give {2, 2}.
        assertArrayEquals(new int[] { 2, 2 },
                          ResizeTableTemplate.getTableSize(table, cells));
        // resizeTable takes the current size and the wanted one; going from 2 by 2 to 3 by 4 adds
        // one row and two cells to each row.
        assertTrue(new ResizeTableTemplate().resizeTable(table, cells, new int[] { 2, 2 },
                                                         new int[] { 3, 4 }));
        assertArrayEquals(new int[] { 3, 4 },
                          ResizeTableTemplate.getTableSize(table, cells));
        // Child 2 is the added third row, and child 3 of it is its fourth cell, which is a td
        // rather than a th.
        assertEquals("td", table.getChildElement(2).getChildElement(3).getLocalName());

        // Rows of different lengths give no size.
        assertNull(ResizeTableTemplate.getTableSize(
            element("<table><tr><td/></tr><tr><td/><td/></tr></table>"), cells));

        // A CALS table also gets the number of its columns.
        Name[] entry = { Name.get("entry") };
        // In the CALS form the rows sit under tgroup and tbody, and tgroup carries the column
        // count in its cols attribute.
        Element cals = element("<informaltable><tgroup cols='1'><tbody><row><entry/></row>" +
                               "</tbody></tgroup></informaltable>");
        assertTrue(new ResizeCALSTableTemplate().resizeTable(cals, entry, new int[] { 1, 1 },
                                                             new int[] { 2, 3 }));
        // Resizing from 1 by 1 to 2 by 3 rewrites cols on the tgroup from 1 to 3.
        assertEquals("3", cals.getChildElement(0).getAttribute(Name.get("cols")));
        // getTableSize finds the rows through the tgroup and tbody wrappers too, returning {2, 3}.
        assertArrayEquals(new int[] { 2, 3 }, ResizeTableTemplate.getTableSize(cals, entry));
    }
}
