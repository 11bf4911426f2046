/*
 * Row editor for simpletables that refuses to insert or paste a row relative to a head row. The
 * constructor splits the spec's row names at the first strow: names before it are head rows, and
 * strow and later names are other rows. sthead or strow is appended to its group when absent.
 * isHeadRowSelected climbs from the row, and the first ancestor-or-self name found in either group
 * decides.
 */
package com.obdelio.xmleditext.dita;

import com.obdelio.util.ArrayUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.cmd.table.GenericTableEditor;
import com.obdelio.xmledit.cmd.table.GenericTableSpec;

public class SimpleTableEditor extends GenericTableEditor
{
    public SimpleTableEditor(GenericTableSpec tableSpec)
    {
        this.tableSpec = tableSpec;

        Name[] rowNames = tableSpec.getRowNames();
        // The extra slot leaves room for appending sthead or strow below, before the arrays are
        // trimmed.
        headRowNames = new Name[rowNames.length+1];
        int h = 0;
        otherRowNames = new Name[rowNames.length+1];
        int o = 0;

        boolean isOther = false;

        for (int i = 0; i < rowNames.length; ++i) {
            Name name = rowNames[i];

            if (!isOther && name == STROW)
                isOther = true;

            if (isOther)
                otherRowNames[o++] = name;
            else
                headRowNames[h++] = name;
        }

        // Row names [sthead, strow] give head [sthead] and other [strow]. If sthead was listed
        // after strow, it lands in both groups, but head is checked first in isHeadRowSelected, so
        // it still counts as a head row.
        if (!containsName(headRowNames, h, STHEAD))
            headRowNames[h++] = STHEAD;

        headRowNames = ArrayUtil.trimToSize(headRowNames, h);

        if (!containsName(otherRowNames, o, STROW))
            otherRowNames[o++] = STROW;

        otherRowNames = ArrayUtil.trimToSize(otherRowNames, o);
    }

    public boolean canInsertRow(boolean before, Element row)
    {
        if (!super.canInsertRow(before, row))
            return false;

        return !isHeadRowSelected(row);
    }

    public boolean canPasteRow(boolean before, Element row, String clipboard)
    {
        if (!super.canPasteRow(before, row, clipboard))
            return false;

        return !isHeadRowSelected(row);
    }

    // <private>

    private Name[] headRowNames, otherRowNames;

    private boolean isHeadRowSelected(Element row) {
        for (Element e = row; e != null; e = e.getParentElement()) {
            Name name = e.getName();

            if (containsName(headRowNames, headRowNames.length, name))
                return true;
            else if (containsName(otherRowNames, otherRowNames.length, name))
                return false;
        }

        return false;
    }

    /**
     * Names are compared by reference with ==; n limits the search to the filled part of the
     * array.
     */
    private static final boolean containsName(Name[] names, int n, Name name) {
        for (int i = 0; i < n; ++i) {
            if (names[i] == name)
                return true;
        }

        return false;
    }

    private static final Name STHEAD = Name.get("sthead");
    private static final Name STROW = Name.get("strow");

    // </private>
}
