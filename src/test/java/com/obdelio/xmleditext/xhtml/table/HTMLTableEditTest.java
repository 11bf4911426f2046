package com.obdelio.xmleditext.xhtml.table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xmledit.cmd.table.TableEditor;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Editing an XHTML table through the add-on's table editor, as the
 * xhtml.tableEdit command does.
 */
public class HTMLTableEditTest
{
    /**
     * The last row has one cell spanning both columns.
     */
    private static final String PAGE =
        "<html xmlns='http://www.w3.org/1999/xhtml'><head><title>t</title></head>"
        + "<body><p>x</p><table border='1'>"
        + "<tr><th>Name</th><th>Price</th></tr>"
        + "<tr><td>Apple</td><td>1.20</td></tr>"
        + "<tr><td colspan='2'>Pear</td></tr>"
        + "</table></body></html>";

    private static Document load() throws Exception
    {
        File file = File.createTempFile("page", ".html");
        file.deleteOnExit();
        Files.write(file.toPath(), PAGE.getBytes("UTF-8"));
        DocumentLoader loader = new DocumentLoader();
        loader.setOptions(2);
        return loader.load(file.toURI().toURL());
    }

    @Test
    public void rowsAndColumnsAreEditedInPlainRows() throws Exception
    {
        Document doc = load();
        // Index 0 is head, 1 is body.
        Element body = doc.getRootElement().getChildElement(1);
        Element p = body.getChildElement(0);
        Element table = body.getChildElement(1);
        // Rows sit directly under table, so child 1 is Apple's row.
        Element apple = table.getChildElement(1).getChildElement(0);

        HTMLTableEditorFactory factory = new HTMLTableEditorFactory();
        // Outside a table there is nothing to edit.
        assertNull(factory.getTableEditor(p));

        TableEditor editor = factory.getTableEditor(apple);
        assertTrue(editor.canInsertRow(false, apple));
        // As the checks below show, false inserts after the cell's row.
        assertTrue(editor.insertRow(false, apple) >= 0);

        // The new row comes after Apple's row and has one cell per column.
        assertEquals(4, table.getChildElementCount());
        Element added = table.getChildElement(2);
        assertEquals("tr", added.getLocalName());
        assertEquals(2, added.getChildElementCount());
        assertEquals("td", added.getChildElement(0).getLocalName());

        // A column inserted after Apple's column widens the spanning cell instead
        // of adding a cell to its row.
        editor = factory.getTableEditor(apple);
        assertTrue(editor.insertColumn(false, apple) >= 0);
        // The header row and Apple's row each get a third cell. The Pear row, now at index 3,
        // keeps one cell whose colspan grows from 2 to 3.
        assertEquals(3, table.getChildElement(0).getChildElementCount());
        assertEquals(3, table.getChildElement(1).getChildElementCount());
        Element pearRow = table.getChildElement(3);
        assertEquals(1, pearRow.getChildElementCount());
        assertEquals("3", pearRow.getChildElement(0).getAttribute(
            com.obdelio.xml.name.Name.get(com.obdelio.xml.name.Namespace.NONE, "colspan")));

        // The table element itself is no cell: column edits need one.
        editor = factory.getTableEditor(table);
        assertFalse(editor.canDeleteColumn(table));
    }
}
