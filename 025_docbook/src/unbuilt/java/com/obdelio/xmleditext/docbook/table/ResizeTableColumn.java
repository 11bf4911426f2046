/*
 * Rewrites the column specifications of a DocBook table group so that its columns take given
 * proportional widths. prepare checks that the selected element is an editable tgroup or entrytbl,
 * turns the command string into an array of widths, and keeps both in fields for doExecute, so
 * prepare must succeed first. Inside one document edit, doExecute removes each colspec that comes
 * before the first tbody, thead, tfoot or spanspec child, keeping its other attributes by column
 * position. It then inserts one fresh colspec per width before that child.
 */
package com.obdelio.xmleditext.docbook.table;

import com.obdelio.util.ArrayUtil;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.cmd.table.ResizeColumnHelper;
import com.obdelio.xmledit.view.DocumentView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class ResizeTableColumn extends RecordableCommand
    implements TableAttributeName
{
    public ResizeTableColumn()
    {
    }

    public boolean prepare(
        DocumentView view, String command, int param1, int param2)
    {
        // Each failing check below resets tgroup to null so that no element from an earlier call
        // is left for doExecute.
        tgroup = view.getSelectedElement(false);
        if(tgroup == null || !tgroup.isEditable()) {
            tgroup = null;
            return false;
        }

        String localName = tgroup.getLocalName();
        if(!("tgroup".equals(localName) || "entrytbl".equals(localName))) {
            tgroup = null;
            return false;
        }

        if(command == null) {
            tgroup = null;
            return false;
        }

        // A null result means the command string could not be converted, which disables the
        // command.
        proportionalColumnWidths = ResizeColumnHelper.toProportionalWidths(
            command, 1000);
        if(proportionalColumnWidths == null) {
            tgroup = null;
            return false;
        }
        return true;
    }

    protected Object doExecute(
        DocumentView view, String command, int param1, int param2)
    {
        Document doc = view.getDocument();
        doc.beginEdit();
            {
                // Collect column info from tgroup's colspecs.

                ArrayList list = new ArrayList();
                // After this call the old colspecs are gone from tgroup. list holds, at index i,
                // the kept attributes of column i+1, and terminal is the child the new colspecs go
                // before.
                Element terminal = collectColumnInfo(tgroup, list);
                int count = list.size();
                Namespace ns = tgroup.getName().namespace;

                // Add as many colspecs as necessary.

                for(int i = 0, n = proportionalColumnWidths.length; i < n; ++i) {
                    Element colspec = new Element(Name.get(ns, "colspec"));
                    Attribute[] attrs = null;

                    if(i < count) {
                        attrs = (Attribute[]) list.get(i);
                    }

                    setColspecAttributes(
                        colspec, proportionalColumnWidths[i], attrs);

                    tgroup.insertChild(terminal, colspec);
                }
            }
        // Clearing the field drops the element reference once the command has run.
        tgroup = null;
        doc.endEdit();

        view.describeUndo(Msg.msg("resizeTableColumn"));
        return null;
    }

    private Element tgroup;

    private int[] proportionalColumnWidths;

    //------------------------------------------------------------------------

    private static Element collectColumnInfo(
        Element table, List list)
    {
        // A one-element array serves as a counter that doCollectColumnInfo can update. It holds
        // the column number that the next colspec is expected to describe.
        int[] colnum = new int[1];
        colnum[0] = 1;

        for(Node child = table.getFirstChild(); child != null; ) {
            // The next sibling is read first because the current child may be removed below.
            Node next = child.getNextSibling();

            if(child.getType() == Node.Type.ELEMENT) {
                Element camn = (Element) child;
                String localName = camn.getLocalName();

                if("colspec".equals(localName)) {
                    doCollectColumnInfo(camn, colnum, list);
                    table.removeChild(camn);
                } else if("tbody".equals(localName) ||
                    "thead".equals(localName) ||
                    "tfoot".equals(localName) ||
                    "spanspec".equals(localName)) {
                    // Assume a validated DocBook document.
                    return camn;
                }
            }
            child = next;
        }

        return null;
    }

    private static void doCollectColumnInfo(
        Element colspec, int[] colnum, List list)
    {
        int[] cn = new int[1];
        // cn receives the colspec's colnum value, or -1 when that attribute is absent or not an
        // integer.
        Attribute[] attrs = parseColumnAttributes(colspec, cn);

        // Can't trust colspecs.

        if(cn[0] > colnum[0]) {
            int newColumnCount = cn[0];

            for(int i = colnum[0]; i < newColumnCount; ++i) {
                list.add(new Attribute[0]);
            }
            colnum[0] = newColumnCount;
        }

        list.add(attrs);
        colnum[0]++;
    }

    private static Attribute[] parseColumnAttributes(
        Element colspec, int[] colnum)
    {
        // -1 stands for a missing or unparseable colnum.
        colnum[0] = -1;
        int count = colspec.getAttributeCount();
        Attribute[] attrs = new Attribute[count];

        if(count > 0) {
            count = 0;

            for(Iterator ii = colspec.getAttributes(true); ii.hasNext(); ) {
                Attribute attr = (Attribute) ii.next();
                Name name = attr.name;

                // Each kept attribute is detached from the old colspec; only its name and value
                // are copied onto the new colspec later.
                attr.element = null;

                // colnum and colwidth are left out of the kept attributes. Position is carried by
                // the list index instead, and a new colwidth is always written.
                if(name == COLNUM) {
                    try {
                        colnum[0] = Integer.parseInt(attr.value.trim());
                    } catch(NumberFormatException e) {
                    }
                    continue;
                }

                if(name == COLWIDTH) {
                    // Ignore
                    continue;
                }

                attrs[count++] = attr;
            }
        }

        // The array is shrunk when colnum or colwidth were skipped.
        if(count != attrs.length) {
            attrs = (Attribute[]) ArrayUtil.trimToSize(attrs, count);
        }
        return attrs;
    }

    private static void setColspecAttributes(
        Element colspec, int proportionalWidth, Attribute[] attrs)
    {
        if(attrs != null) {
            for(Attribute attr: attrs) {
                colspec.putAttribute(attr.name, attr.value);
            }
        }

        // The width becomes a proportional colwidth, so 250 gives "250*". attrs never contains a
        // colwidth, so this is the only one.
        String colwidth = Integer.toString(proportionalWidth) + "*";
        colspec.putAttribute(COLWIDTH, colwidth);
    }
}
