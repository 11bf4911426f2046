/*
 * Replaces the column definitions of the selected HTML table with one colgroup per column, sized
 * in whole percentages. prepare checks the selection and parses the requested widths into fields
 * that doExecute reads, so prepare must succeed first. doExecute lifts the attributes of the old
 * col and colgroup elements into one list entry per column and deletes those elements. It then
 * strips widths from every td and th it reaches and inserts new colgroups before the first row or
 * row group, all inside one begin/end edit. Each new width goes either in a width attribute or at
 * the front of a style attribute, decided once per run.
 */
package com.obdelio.xmleditext.xhtml.table;

import com.obdelio.util.ArrayUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.view.DocumentView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Resize the columns of an HTML table. The existing {@code <colgroup>} and
 * {@code <col>} elements are replaced by {@code <colgroup>} elements whose
 * widths are expressed in percentage, either using the {@code width}
 * attribute or the {@code style} attribute.
 */
public final class ResizeTableColumn
    extends RecordableCommand
    implements TableAttributeName
{
    /**
     * Table found by prepare; cleared on any prepare failure and at the end of doExecute.
     */
    private Element table;
    /**
     * Raw widths from the argument, used only in proportion to their sum.
     */
    private int[] newColumnWidths;
    /**
     * Three-state cache: null until useWidthAttribute asks the element editor during a run.
     */
    private Boolean useWidthAttribute;

    public ResizeTableColumn()
    {
    }

    // prepare()
    //-------------------------------------------------------------------------

    /**
     * Command argument consists of blank separated values. The second value
     * is the number of columns N (at least 2). The argument must contain
     * exactly 2 + 2*N values; the last N values are the new, non-negative,
     * widths of the columns.
     */
    @Override public boolean prepare(
        DocumentView docView, String argument, int x, int y)
    {
        // The local name only has to end with "table", so any namespace prefix or suffix-matching
        // name passes.
        table = docView.getSelectedElement(false);
        if (table == null ||
            !table.getLocalName().endsWith("table") || !table.isEditable())
        {
            table = null;
            return false;
        }

        if (argument == null) {
            table = null;
            return false;
        }

        // With at least 2 columns the argument needs 2 + 2*2 = 6 values, so shorter input fails
        // before parsing.
        String[] t = StringUtil.split(argument);
        if (t.length < 6) {
            // 6 is a lower bound.
            table = null;
            return false;
        }

        try {
            // Only the count and the last N values are read; the first value and the N values
            // after the count are not parsed.
            int nColumns = Integer.parseInt(t[1]);
            if (nColumns < 2 || // 2 is a lower bound.
                t.length != (2 + 2*nColumns))
            {
                table = null;
                return false;
            }

            newColumnWidths = new int[nColumns];
            // i starts at the first of the last N values; for N = 3 it reads values 5, 6 and 7
            // (indices 5 to 7).
            for (int i=2+nColumns, j=0; j<nColumns; ++j) {
                newColumnWidths[j] = Integer.parseInt(t[i++]);
                if (newColumnWidths[j] < 0) {
                    table = null;
                    return false;
                }
            }

            return true;
        } catch (NumberFormatException e) {
            table = null;
            return false;
        }
    }

    @Override protected Object doExecute(
        DocumentView docView, String argument, int x, int y)
    {
        // prepare lets all widths be zero, so the sum is checked here; this failure returns before
        // beginEdit, so no edit is left open.
        int total = 0;
        int nColumns = newColumnWidths.length;
        for (int i=0; i<nColumns; ++i) {
            total += newColumnWidths[i];
        }
        if (total == 0) {
            // Invalid columns widths.
            table = null;
            return EXECUTION_FAILED;
        }

        Document doc = docView.getDocument();
        doc.beginEdit();

        // Collect existing column nodes (col & colgroup) and attributes.
        // Also find where to insert new column nodes.
        ArrayList<Attribute[]> colAtts = new ArrayList<>();
        // Old col and colgroup elements are removed inside this call, so the list must be filled
        // before any new colgroup is inserted.
        Element ins = collectColumnInfo(table, colAtts);
        int nAtts = colAtts.size();

        // Remove existing cell widths.
        removeCellWidth(table);

        // Compute new columns widths as an integer percentage.
        // Create new column nodes.
        Namespace ns = table.getName().namespace;
        // Reset so that each run asks the element editor again, using the first new colgroup.
        useWidthAttribute = null;

        int nPercent = 0;
        for (int i=0; i<nColumns; ++i) {
            int v;
            // The last column absorbs rounding loss so the percentages add up to exactly 100;
            // widths 1, 1, 1 give 33, 33 and 34.
            if (i == nColumns-1) { // last column
                v = 100 - nPercent;
            } else {
                v = (100 * newColumnWidths[i]) / total;
                nPercent += v;
            }

            Element col = new Element(Name.get(ns, "colgroup"));
            // Each new colgroup goes before the same element ins, so the colgroups end up in
            // column order.
            table.insertChild(ins, col);

            Attribute[] atts = null;
            // Columns beyond the old definitions get no saved attributes, and
            // setColgroupAttributes then writes only the width.
            if (i < nAtts) atts = colAtts.get(i);
            setColgroupAttributes(col, v, atts, useWidthAttribute(docView, col));
        }

        table = null;

        doc.endEdit();
        docView.describeUndo(Msg.msg("resizeTableColumn"));
        return null;
    }

    // Utilities
    //-------------------------------------------------------------------------

    private boolean useWidthAttribute(DocumentView docView, Element element)
    {
        if (useWidthAttribute == null) {
            ElementEditor ee = docView.getElementEditor();
            // The editor is pointed at the new colgroup so isAttribute answers for that element.
            ee.setEditedElement(element);
            useWidthAttribute = ee.isAttribute(WIDTH)
                ? Boolean.TRUE : Boolean.FALSE;
        }

        return useWidthAttribute.booleanValue();
    }

    private static Element collectColumnInfo(Element table,
                                             List<Attribute[]> columnAtts)
    {
        Node node = table.getFirstChild();
        Node next;
        while (node != null) {
            // The next sibling is read before removeChild, which would otherwise break the walk.
            next = node.getNextSibling();
            if (node.getType() == Node.Type.ELEMENT) {
                Element element = (Element) node;
                String eltName = element.getLocalName();
                // Col and colgroup elements after the first row or row group are never reached and
                // stay in the table.
                if ("colgroup".equals(eltName) || "col".equals(eltName)) {
                    doCollectColumnInfo(element, columnAtts);
                    table.removeChild(element);
                } else if ("tbody".equals(eltName) || "tr".equals(eltName) ||
                    "thead".equals(eltName) || "tfoot".equals(eltName))
                {
                    // The first tbody, tr, thead or tfoot becomes the insertion point; null is
                    // returned when the table has none.
                    return element;
                }
            }

            node = next;
        }

        return null;
    }

    private static void doCollectColumnInfo(Element element,
                                            List<Attribute[]> columnAtts)
    {
        String[] idHolder = new String[1];
        int[] spanHolder = new int[1];
        Attribute[] atts = parseColumnAttributes(element, idHolder, spanHolder);
        String id;

        // A colgroup with child elements yields entries only for its col children, and its own
        // span is not used.
        if ("colgroup".equals(element.getLocalName()) &&
            element.hasChildElements())
        {
            String[] idHolder2 = new String[1];
            for (Node node=element.getFirstChild(); node!=null; 
                 node=node.getNextSibling())
            {
                if (node.getType() == Node.Type.ELEMENT) {
                    Element e = (Element) node;
                    if ("col".equals(e.getLocalName())) {
                        Attribute[] atts2 = parseColumnAttributes(
                            e, idHolder2, spanHolder);
                        // Each col inherits the colgroup's attributes, with the col's value
                        // winning for a shared name.
                        atts2 = mergeAttributes(atts, atts2);

                        // The colgroup ID is given to the first col only.
                        id = (idHolder2[0] != null) ? idHolder2[0] : idHolder[0];
                        // After the first col no later col can receive the colgroup's ID, since
                        // duplicate IDs would follow.
                        idHolder[0] = null;

                        addAttributes(atts2, id, spanHolder[0], columnAtts);
                    }
                }
            }
        } else {
            addAttributes(atts, idHolder[0], spanHolder[0], columnAtts);
        }
    }

    private static Attribute[] parseColumnAttributes(
        Element element, String[] idHolder, int[] spanHolder)
    {
        // Holders are reset on every call; span defaults to 1 and an unparsable or non-positive
        // span also ends as 1.
        idHolder[0] = null;
        spanHolder[0] = 1;

        int atMax = element.getAttributeCount();
        Attribute[] atts = new Attribute[atMax];

        if (atMax > 0) {
            Iterator it = element.getAttributes(true);
            int j = 0;
            while (it.hasNext()) {
                Attribute att = (Attribute) it.next();
                Name name = att.name;
                // The attribute is detached from its old element because it may be put on a new
                // colgroup.
                att.element = null;

                // Names are compared with ==, so only the same Name instances as ID, SPAN, WIDTH
                // and STYLE match; ID and span are returned through the holders and not kept in
                // the array.
                if (name == (ID)) {
                    idHolder[0] = att.value.trim();
                    if (idHolder[0].length() == 0) idHolder[0] = null;
                } else if (name == (SPAN)) {
                    try {
                        spanHolder[0] = Integer.parseInt(att.value.trim());
                    } catch (NumberFormatException e) {
                        // ignore.
                    }
                    if (spanHolder[0] <= 0) spanHolder[0] = 1;
                } else if (name == WIDTH) {
                    // Omit this attribute.
                } else if (name == STYLE) {
                    // Remove style="width:..."
                    String[] restOfStyle = new String[1];
                    String width = parseWidthInStyle(att.value, restOfStyle);
                    if (width != null) {
                        // A style made only of a width declaration is dropped entirely.
                        if (restOfStyle[0].length() > 0) { // Anything remaining?
                            att.value = restOfStyle[0];
                            atts[j++] = att;
                        }
                    } else {
                        atts[j++] = att;
                    }
                } else {
                    atts[j++] = att;
                }
            }

            // The array was sized for every attribute, so it is shrunk when ID, span, width or
            // empty styles were skipped.
            if (j != atMax) atts = ArrayUtil.trimToSize(atts, j);
        }

        return atts;
    }

    private static Attribute[] mergeAttributes(
        Attribute[] baseAtts, Attribute[] moreAtts)
    {
        int nBaseAtts = baseAtts.length;
        int nMoreAtts = moreAtts.length;

        Attribute[] atts = new Attribute[nBaseAtts + nMoreAtts];
        for (int i=0; i<nBaseAtts; ++i) {
            // Base attributes are copied because the same colgroup attributes are merged into
            // every col.
            atts[i] = baseAtts[i].copy();
        }

        int j = nBaseAtts;
loop:
        for (int i=0; i<nMoreAtts; ++i) {
            Attribute att = moreAtts[i];
            Name name = att.name;

            for (int k=0; k<nBaseAtts; ++k) {
                if (atts[k].name == name) {
                    // If attribute style, merge style attributes.
                    if (name == STYLE) {
                        String s = atts[k].value.trim();
                        // Styles are joined with a separator; base "color:red" and
                        // "font-weight:bold" give "color:red; font-weight:bold".
                        if (!s.endsWith(";")) s += "; ";
                        s += att.value;
                        atts[k] = new Attribute(null, name, s);
                    } else { // Replace base attribute
                        atts[k] = att;
                    }
                    continue loop;
                }
            }

            atts[j++] = att;
        }

        if (atts.length != j) atts = ArrayUtil.trimToSize(atts, j);
        return atts;
    }

    private static void addAttributes(
        Attribute[] atts, String id, int span, List<Attribute[]> columnAtts)
    {
        // Only the first column gets the ID.
        Attribute[] firstAtts = atts;
        if (id != null) {
            // Only the first of the span copies receives the ID.
            firstAtts = ArrayUtil.append(
                atts, new Attribute(null, ID, id));
        }

        columnAtts.add(firstAtts);
        for (int i=1; i<span; ++i) {
            // Span 3 adds three entries; the later ones are separate copies, since
            // setColgroupAttributes changes style values in place.
            columnAtts.add(copyAttributes(atts));
        }
    }

    private static Attribute[] copyAttributes(Attribute[] atts)
    {
        atts = atts.clone();
        for (int i=0; i<atts.length; ++i) {
            atts[i] = atts[i].copy();
        }

        return atts;
    }

    private static String parseWidthInStyle(
        String style, String[] restOfStyle)
    {
        String width = null;
        restOfStyle[0] = null;

        if (style != null) {
            // style="width:...;...."
            int i = style.indexOf("width:");
            // A match counts only at the start or after ';' or whitespace, so "max-width:" is
            // skipped; "width :" with a space is not found.
            while (i > 0 && style.charAt(i-1) != ';' &&
                   !Character.isWhitespace(style.charAt(i-1))) {
                i = style.indexOf("width:", i+1);
            }
            if (i >= 0) {
                // The value ends at the next ';' or at the end of the string.
                int j = style.indexOf(';', i+6); // may be < 0
                int len = style.length();
                if (j < 0) j = len;

                width = style.substring(i+6, j).trim();
                // For "width: 50%; color: red" the width is "50%" and the rest is "color: red".
                restOfStyle[0] = style.substring(0, i);
                if (j+1 < len) {
                    restOfStyle[0] += style.substring(j+1);
                }

                restOfStyle[0] = restOfStyle[0].trim();
            }
        }

        return width;
    }

    private static void removeCellWidth(Element element)
    {
        Node node = element.getFirstChild();
        while (node != null) {
            if (node.getType() == Node.Type.ELEMENT) {
                Element e = (Element) node;
                String eltName = e.getLocalName();
                // Cells are not searched further, so tables nested inside a cell keep their
                // widths.
                if ("td".equals(eltName) || "th".equals(eltName)) {
                    e.removeAttribute(WIDTH);

                    if (e.hasAttribute(STYLE)) {
                        String[] restOfStyle = new String[1];
                        String width = parseWidthInStyle(
                            e.getAttribute(STYLE), restOfStyle);
                        if (width != null) {
                            // A style holding only a width is removed rather than left empty.
                            if (restOfStyle[0].length() == 0) {
                                e.removeAttribute(STYLE);
                            } else {
                                e.putAttribute(STYLE, restOfStyle[0]);
                            }
                        }
                    }
                } else {
                    removeCellWidth(e); // recurse
                }
            }

            node = node.getNextSibling();
        }
    }

    private static void setColgroupAttributes(
        Element element, int percentage,
        Attribute[] atts, boolean useWidthAttribute)
    {
        // A percentage of 34 becomes "34%".
        String widthValue = Integer.toString(percentage) + "%";

        if (useWidthAttribute) {
            // In this mode any saved style keeps its other declarations, because its old width was
            // already stripped.
            element.putAttribute(WIDTH, widthValue);
        } else if (atts != null) {
            boolean replaced = false;
            for (Attribute a : atts) {
                if (a.name == STYLE) {
                    // The width is put first; style "color: red" becomes "width: 34%; color: red".
                    a.value = "width: " + widthValue + "; " + a.value;
                    replaced = true;
                    break;
                }
            }

            if (!replaced) {
                atts = ArrayUtil.append(
                    atts, new Attribute(null, STYLE, "width: " + widthValue));
            }
        } else {
            atts = new Attribute[] {
                new Attribute(null, STYLE, "width: " + widthValue)
            };
        }

        if (atts != null) {
            for (Attribute a : atts) {
                // Saved attributes are applied last, after any width attribute was set.
                element.putAttribute(a.name, a.value);
            }
        }
    }
}
