/*
 * Styles the cells of tables matched by a GenericTableSpec using two attributes of the enclosing
 * table body: relcolwidth sets each cell's width as a percentage, and keycol makes one column
 * bold. The constructor registers both attributes with the view factory as dependencies of every
 * table body name. findStyleSpec then climbs from a cell to its body, parses the widths against
 * the widest row and fills the caller's StyleSpec.
 */
package com.obdelio.xmleditext.dita;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xmledit.cmd.table.GenericTableSpec;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleSpec;
import com.obdelio.xmledit.stylesheet.StyleSpecsBase;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.util.StringTokenizer;

public class SimpleCellStyleSpecs extends StyleSpecsBase
{
    public SimpleCellStyleSpecs(GenericTableSpec tableSpec, StyledViewFactory factory) {
        this.tableSpec = tableSpec;

        Name[] bodyNames = tableSpec.getTableBodyNames();

        for (int i = 0; i < bodyNames.length; ++i) {
            String body = bodyNames[i].localPart;
            factory.addDependency(Namespace.NONE, body, Namespace.NONE, "relcolwidth");
            factory.addDependency(Namespace.NONE, body, Namespace.NONE, "keycol");
        }
    }

    /**
     * Fills result[0] and returns 1 only when the element is a cell and its body carries a usable
     * relcolwidth or keycol; otherwise it returns 0 and leaves result[0] untouched.
     */
    public int findStyleSpec(Element node, StyleSpec[] result) {
        if (tableSpec.isCell(node) && addCellStyle(node, result[0]))
            return 1;
        else
            return 0;
    }

    // <private>

    private static final Name RELCOLWIDTH = Name.get("relcolwidth");
    private static final Name KEYCOL = Name.get("keycol");

    private boolean addCellStyle(Element cell, StyleSpec style) {
        Element table = findTable(cell);

        if (table == null)
            return false;

        int[] relcolwidths = parseRelcolwidth(table);
        int keycol = table.getIntAttribute(KEYCOL, 1, Integer.MAX_VALUE, -1);

        // There is nothing to style when neither attribute yields a value; a keycol of 0 or below
        // counts as no key column.
        if (relcolwidths == null && keycol <= 0)
            return false;

        Element row = cell.getParentElement();
        // col is 0-based among the row's child elements while keycol is 1-based, so keycol 2 bolds
        // the cell at col 1.
        int col = row.indexOfChildElement(cell);

        if (keycol > 0 && col + 1 == keycol)
            style.fontWeight = boldValue;

        if (relcolwidths != null) {
            // widthValue is one shared StyleValue: its number is overwritten on every call, and
            // the spec then refers to that same instance.
            widthValue.number = relcolwidths[col];
            style.width = widthValue;
        }

        return true;
    }

    private Element findTable(Element cell) {
        Element node = cell;

        while (node != null) {
            if (tableSpec.isTableBody(node))
                return node;
            node = node.getParentElement();
        }

        return null;
    }

    /**
     * Returns one percentage per column, summing to 95. Returns null when the attribute is missing
     * or empty, when a token is non-positive or non-numeric, or when the body has no cells.
     */
    private int[] parseRelcolwidth(Element table) {
        String relcolwidth = table.getAttribute(RELCOLWIDTH);

        if (relcolwidth == null)
            return null;

        int numberOfColumns = countColumns(table);

        if (numberOfColumns <= 0)
            return null;

        int[] result = new int[numberOfColumns];
        int min = Integer.MAX_VALUE;
        int numberOfRelColWidth = 0;

        StringTokenizer st = new StringTokenizer(relcolwidth);

        while (st.hasMoreTokens()) {
            String token = st.nextToken();

            // A trailing star, as in "2*", is accepted and dropped; any other suffix makes
            // parseInt fail, and the whole attribute is rejected.
            if (token.endsWith("*"))
                token = token.substring(0, token.length() - 1);

            int value;

            try {
                value = Integer.parseInt(token);
            } catch (NumberFormatException e) {
                value = -1;
            }

            if (value <= 0)
                return null;

            // Tokens beyond the column count stop the loop; the first extra token is still
            // validated above, but later ones are never read.
            if (numberOfRelColWidth == numberOfColumns)
                break;

            result[numberOfRelColWidth++] = value;

            if (value < min)
                min = value;
        }

        if (min == Integer.MAX_VALUE)
            return null;

        // Columns with no token get the smallest width given, so "2*" over three columns becomes
        // 2, 2, 2.
        for (int i = numberOfRelColWidth; i < numberOfColumns; ++i)
            result[i] = min;

        int total = 0;
        for (int i = 0; i < numberOfColumns; ++i)
            total += result[i];

        int percentTotal = 0;

        // Columns from index 1 are scaled by integer division, and column 0 takes the remainder so
        // the total is 95. For "1* 2* 1*": total is 4, col1 = 95*2/4 = 47, col2 = 95*1/4 = 23,
        // col0 = 95 - 70 = 25.
        for (int i = 1; i < numberOfColumns; ++i) {
            result[i] = 95 * result[i] / total;
            if (result[i] <= 0) // May never happen.
                result[i] = 1;

            percentTotal += result[i];
        }

        result[0] = 95 - percentTotal;
        if (result[0] <= 0)
            result[0] = 1;

        return result;
    }

    /**
     * The column count is the largest number of cell children found in any row that is a direct
     * child of the body.
     */
    private int countColumns(Element table) {
        int numberOfColumns = 0;

        Node child = table.getFirstChild();
        while (child != null) {
            if (child instanceof Element &&
                tableSpec.isRow((Element) child)) {
                int numberOfCells = 0;

                Node cell = ((Element) child).getFirstChild();
                while (cell != null) {
                    if (cell instanceof Element &&
                        tableSpec.isCell((Element) cell)) {
                        ++numberOfCells;
                    }

                    cell = cell.getNextSibling();
                }

                if (numberOfCells > numberOfColumns)
                    numberOfColumns = numberOfCells;
            }

            child = child.getNextSibling();
        }

        return numberOfColumns;
    }

    private GenericTableSpec tableSpec;
    private StyleValue boldValue =
        StyleValue.createIdentifier(StyleValue.Keyword.BOLD);
    private StyleValue widthValue = StyleValue.createPercentage(1.0);

    // </private>
}
