/*
 * GenericTableEdit finds its table specification in the system property named after its registered
 * command plus ".tableSpecification". The tests register one name that has a specification for
 * table, tr, td and colspan, and one name that has none. They then edit a 2 by 2 table and check
 * the error messages of GenericTableSpec.parse.
 */
package com.obdelio.xmledit.cmd.table;

import static com.obdelio.xmledit.view.DocumentViews.*;
import static org.junit.Assert.*;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xmledit.cmd.RegisterAll;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.view.DocumentView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A configuration registers GenericTableEdit under a name of its own and gives its table
 * specification in the system property "name.tableSpecification".
 */
public class GenericTableEditTest
{
    @BeforeClass
    public static void registerCommands()
    {
        RegisterAll.registerAll();
        // The specification is "key=value" lines; the line starting with "#" is a comment.
        System.setProperty("test.tableEdit.tableSpecification",
                           "# A simple table\ntable=table\nrow=tr\ncell=td\n" +
                           "columnSpan=colspan");
        Commands.register("test.tableEdit", new GenericTableEdit());
        // No property is set for "test.noSpec".
        Commands.register("test.noSpec", new GenericTableEdit());
    }

    @AfterClass
    public static void clearSpecifications()
    {
        // Clearing both properties keeps them from reaching other tests in the same JVM.
        System.clearProperty("test.tableEdit.tableSpecification");
        System.clearProperty("bad.spec");
    }

    @Test
    public void editsTheTableOfItsSpecification()
        throws Exception
    {
        DocumentView view = view("<doc><table><tr><td>a</td><td>b</td></tr>" +
                                 "<tr><td>c</td><td>d</td></tr></table></doc>",
                                 "file:/tmp/table.xml");
        Element table = view.getDocument().getRootElement().getChildElement(0);
        // The caret is at offset 0 of the first cell, "a".
        caret(view, (TextNode) table.getChildElement(0).getChildElement(0).getFirstChild(), 0);

        assertTrue(run(Commands.getCommand("test.tableEdit"), view, "insertColumnAfter"));
        assertEquals(3, table.getChildElement(1).getChildElementCount());
        // A cell is inserted after column 0 in every row, so the second row becomes c, new cell,
        // d, and d moves to index 2.
        assertEquals("d", table.getChildElement(1).getChildElement(2).getText());

        // Without its specification, the command never applies.
        assertFalse(Commands.getCommand("test.noSpec")
                    .prepareCommand(view, "insertColumnAfter", 0, 0));
    }

    @Test
    public void specificationErrors()
    {
        System.setProperty("bad.spec", "table=table\ncell=td");
        assertNull(GenericTableSpec.parse("bad.spec"));
        // Without a row line the spec is refused, and the error names the missing field.
        assertEquals("missing or invalid 'row' field", GenericTableSpec.getLastParseError());

        System.setProperty("bad.spec", "table=table\nrow=tr\ncell=td\nspan=x");
        assertNull(GenericTableSpec.parse("bad.spec"));
        // An unknown key is refused, and the error quotes the whole line.
        assertEquals("syntax error in line 'span=x'", GenericTableSpec.getLastParseError());

        // A property that was never set also gives null.
        assertNull(GenericTableSpec.parse("no.such.spec"));
    }
}
