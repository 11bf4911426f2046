/*
 * Rewrites every XHTML table into a simpler layout: full width, no layout attributes, direct rows
 * wrapped in a new tbody, and alignments shared by several elements moved up to the cell, row or
 * column. processTables finds tables at any depth, and processTable runs processRow and
 * processCell over all rows in document order with one SpanHelper that gives each cell its grid
 * column. Each td keeps a CellInfo property. When more than one column results, addCols reads
 * those properties to build colgroup widths and aligns, and cleanRow removes them.
 */
package com.obdelio.toxml.mswordhtml;

import com.obdelio.toxml.process.Constants;
import com.obdelio.toxml.process.EditStep;
import com.obdelio.util.Console;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xmledit.cmd.table.SpanHelper;

import java.util.ArrayList;
import java.util.List;

public class EditTables extends EditStep
{
    /**
     * Any value other than center or right parses to LEFT, including null or justify. toString
     * yields the lowercase attribute value that is written back.
     */
    private enum HAlign
    {
        LEFT,
        CENTER,
        RIGHT;

        public static HAlign parse(String str) 
        {
            if ("center".equals(str)) {
                return CENTER;
            } else if ("right".equals(str)) {
                return RIGHT;
            } else {
                return LEFT; // default
            }
        }

        public String toString() {
            switch (this) {
            case LEFT:     return "left";
            case CENTER:   return "center";
            case RIGHT:    return "right";
            default:       return "???";
            }
        }
    }
    
    /**
     * A missing or unknown value parses to MIDDLE, which the rest of the code treats as needing no
     * valign attribute.
     */
    private enum VAlign
    {
        TOP,
        MIDDLE,
        BOTTOM;

        public static VAlign parse(String str) {
            if ("top".equals(str)) {
                return TOP;
            } else if ("bottom".equals(str)) {
                return BOTTOM;
            } else {
                return MIDDLE; // default
            }
        }

        public String toString() {
            switch (this) {
            case TOP:      return "top";
            case MIDDLE:   return "middle";
            case BOTTOM:   return "bottom";
            default:       return "???";
            }
        }
    }

    /**
     * Per-cell data built in processCell and kept on the td under CELL_INFO_PROP until cleanRow.
     * col is the cell's first grid column, width is -1 when unknown, and align is null when the
     * cell's element children disagree.
     */
    private static final class CellInfo
    {
        public int rowspan;
        public int colspan;
        public VAlign valign;
        public HAlign align;
        public int col;
        public int width;

        /**
         * Reads the cell and also edits it: a rotated cell loses valign, and at 90 or -90 degrees
         * a rotate entry is appended to its style.
         */
        public static CellInfo forCell(Element elem)
        {
            CellInfo info = new CellInfo();
            info.rowspan = elem.getIntAttribute(ROWSPAN_ATTR, 1,
                                                Integer.MAX_VALUE, 1);
            info.colspan = elem.getIntAttribute(COLSPAN_ATTR, 1,
                                                Integer.MAX_VALUE, 1);

            // Width is either an integer or a percentage.

            info.width = -1;

            // Example: "50%" becomes 50 and then 50 * (524+52) / 100 = 288, and "120" stays 120.
            // "12px", "0" and "abc" end as -1, because parsing fails or the value is not positive.
            String widthValue = elem.getAttribute(WIDTH_ATTR);
            if (widthValue != null) {
                boolean percentage = false;
                if (widthValue.endsWith("%")) {
                    widthValue = widthValue.substring(0,widthValue.length()-1);
                    percentage = true;
                }

                try {
                    info.width = Integer.parseInt(widthValue);
                } catch (NumberFormatException ignored) {}

                if (info.width <= 0) {
                    info.width = -1;
                } else if (percentage) {
                    // Relative to the width of the page! Considered to be
                    // 524pt wide +2*26pt of margin.
                    info.width = info.width * (524+2*26) / 100;
                }
            }

            int rotate = elem.getIntAttribute(MSO_ROTATE_ATTR, 0);

            // Because valign is removed before it is read below, every rotated cell ends with
            // MIDDLE. Angles other than 90 and -90 only lose valign, and -90 is written as 90
            // while 90 is written as 270.
            if (rotate != 0) {
                // Rotated cells: valign is dropped.

                elem.removeAttribute(VALIGN_ATTR);

                if (rotate == -90 || rotate == 90) {
                    String style = elem.getAttribute(STYLE_ATTR);
                    if (style == null) {
                        style = "";
                    }

                    // Normalize rotate to be either 90 or 270 degree.

                    rotate = (rotate == -90 ? 90 : 270);

                    style = style + "-cell-rotate:" + Integer.toString(rotate) + ";";
                    elem.putAttribute(STYLE_ATTR, style);
                }
            }
            
            // Verify that valign value is valid.

            info.valign = VAlign.MIDDLE;

            String valignValue = elem.getAttribute(VALIGN_ATTR);
            if (valignValue != null) {
                info.valign = VAlign.parse(valignValue);
            }
            
            return info;
        }
    }

    private final static Name CELL_INFO_PROP = 
        Name.get(Namespace.NONE, "EditTables.cellInfo");

    /**
     * Collected over all rows by traverseRow. width is the narrowest positive per-column share
     * found for the column.
     */
    private final static class ColInfo
    {
        public int width; // If <= 0: unknown

        // alignState = 0: unset, align=null
        // alignState = 1: set
        // alignState = 2: couldn't be set, align=null

        public HAlign align;
        public int alignState;

        public ColInfo()
        {
            width = -1;
        }
    }

    private final static Name TABLE_ELEM = Name.get(Namespace.XHTML, "table");
    private final static Name COLGROUP_ELEM = 
        Name.get(Namespace.XHTML, "colgroup");
    private final static Name THEAD_ELEM = Name.get(Namespace.XHTML, "thead");
    private final static Name TBODY_ELEM = Name.get(Namespace.XHTML, "tbody");
    private final static Name TR_ELEM = Name.get(Namespace.XHTML, "tr");
    private final static Name TD_ELEM = Name.get(Namespace.XHTML, "td");
    private final static Name P_ELEM = Name.get(Namespace.XHTML, "p");

    private final static Name WIDTH_ATTR = Name.get(Namespace.NONE, "width");
    private final static Name ROWSPAN_ATTR = 
        Name.get(Namespace.NONE, "rowspan");
    private final static Name COLSPAN_ATTR = 
        Name.get(Namespace.NONE, "colspan");
    private final static Name VALIGN_ATTR = 
        Name.get(Namespace.NONE, "valign");
    private final static Name ALIGN_ATTR = Name.get(Namespace.NONE, "align");
    private final static Name STYLE_ATTR = Name.get(Namespace.NONE, "style");
    private final static Name HEIGHT_ATTR = 
        Name.get(Namespace.NONE, "height");
    private final static Name HSPACE_ATTR = 
        Name.get(Namespace.NONE, "hspace");
    private final static Name VSPACE_ATTR = 
        Name.get(Namespace.NONE, "vspace");

    private final static Name MSO_ROTATE_ATTR =
        Name.get(Constants.STYLE_NAMESPACE, "mso-rotate");
    private final static Name MSO_LIST_ATTR =
        Name.get(Constants.STYLE_NAMESPACE, "mso-list");

    /**
     * Set from the set-column-number parameter. When true, each cell gets a toxml-column-number
     * processing instruction holding its 1-based column.
     */
    private boolean columnNumberPI;

    public EditTables()
    {
    }

    public void edit(Document doc, Console console)
    {
        processTables(doc.getRootElement());
    }

    /**
     * The inherited handling runs first, and any name other than set-column-number is passed to
     * unknownParameter.
     */
    public void setParameter(String name, String value)
        throws IllegalArgumentException
    {
        super.setParameter(name, value);

        if ("set-column-number".equals(name)) {
            columnNumberPI = booleanParameterValue(value);
        } else {
            unknownParameter(name);
        }
    }

    /**
     * The table is handled before its children, so a nested table is still processed on its own,
     * and the tbody created for direct rows is descended into like any other child.
     */
    private void processTables(Element elem)
    {
        if (elem.getName() == TABLE_ELEM) {
            processTable(elem);
        }

        for (Node node = elem.getFirstChild(); node != null;
             node = node.getNextSibling())
        {
            if (node.getType() == Node.Type.ELEMENT) {
                Element child = (Element) node;
                processTables(child);
            }
        }
    }

    private void processTable(Element table)
    {
        table.putAttribute(WIDTH_ATTR, "100%");
        
        table.removeAttribute(ALIGN_ATTR);
        table.removeAttribute(HEIGHT_ATTR);
        table.removeAttribute(HSPACE_ATTR);
        table.removeAttribute(VSPACE_ATTR);

        // Rows directly under the table are collected and moved only after the loop, so the
        // sibling walk is never broken by a removal.
        ArrayList<Element> orphanRows = new ArrayList<Element>();

        // thead, tbody and direct rows all share one SpanHelper and one column counter, so every
        // row of the table is placed on a single grid.
        SpanHelper helper = new SpanHelper();
        // A one-element array lets processCell raise the running column count. It ends as the
        // largest column extent that any cell reached.
        int[] colCountRef = new int[1];

        for (Node node = table.getFirstChild(); node != null; 
             node = node.getNextSibling())
        {
            if (node.getType() != Node.Type.ELEMENT) {
                continue;
            }

            Element child = (Element) node;
            Name name = child.getName();

            if (name == TR_ELEM) {
                orphanRows.add(child);
                // Existing tbody rows are handled below, in document order, like thead rows.
                processRow(child, helper, colCountRef);
            } else if (name == THEAD_ELEM || name == TBODY_ELEM) {
                processRows(child, helper, colCountRef);
            }
        }
        
        if (orphanRows.size() > 0) {
            insertBody(table, null, orphanRows);
        }

        // With zero or one column no colgroup is built, so the CellInfo properties are simply
        // removed. Aligns already moved from paragraphs onto cells stay there.
        if (colCountRef[0] > 1) {
            addCols(table, colCountRef[0]);
        } else {
            table.removeProperties(new Name[]{CELL_INFO_PROP}, true);
        }
    }

    /**
     * The new tbody goes before the element before, and each row is detached from the table and
     * appended in list order, so document order is kept.
     */
    private static void insertBody(
        Element table, Element before, List<Element> rows)
    {
        Element tbody = new Element(TBODY_ELEM);
        table.insertChild(before, tbody);
        
        for (Element row : rows) {
            table.removeChild(row);
            tbody.appendChild(row);
        }
    }

    private void processRows(Element rows, SpanHelper helper, int[] colCountRef)
    {
        rows.removeAttribute(HEIGHT_ATTR);

        for (Node node = rows.getFirstChild(); node != null; 
             node = node.getNextSibling())
        {
            if (node.getType() != Node.Type.ELEMENT) {
                continue;
            }

            Element child = (Element) node;
            if (child.getName() == TR_ELEM) {
                processRow(child, helper, colCountRef);
            }
        }
    }

    private void processRow(Element row, SpanHelper helper, int[] colCountRef)
    {
        row.removeAttribute(HEIGHT_ATTR);

        helper.addRow();

        // valignState 0 means no td seen yet, 1 means all td so far agree, and 2 means they differ
        // and stays 2 for the rest of the row.
        int valignState = 0; // unset
        VAlign valign = null;

        for (Node node = row.getFirstChild(); node != null; 
             node = node.getNextSibling())
        {
            if (node.getType() != Node.Type.ELEMENT) {
                continue;
            }

            Element child = (Element) node;
            
            if (child.getName() == TD_ELEM) {
                CellInfo info = processCell(child, helper, colCountRef);

                switch (valignState) {
                case 0: // unset
                    valign = info.valign;
                    valignState = 1;
                    break;
                case 1: // set
                    if (info.valign != valign) {
                        valign = null;
                        valignState = 2;
                    }
                    break;
                default:
                    break;
                }
            }
        }

        // Move a valign shared by all <td> to the row.

        if (valign != null) {
            // Reached only when at least one td exists and all of them agree. Three top cells give
            // the row valign="top" and strip the cells' own valign. All MIDDLE cells give the row
            // nothing, but their valign is still stripped.
            if (valign != VAlign.MIDDLE) {
                row.putAttribute(VALIGN_ATTR, valign.toString());
            }

            for (Node node = row.getFirstChild(); node != null; 
                 node = node.getNextSibling())
            {
                if (node.getType() != Node.Type.ELEMENT) {
                    continue;
                }

                Element child = (Element) node;

                if (child.getName() == TD_ELEM) {
                    child.removeAttribute(VALIGN_ATTR);
                }
            }            
        }
    }

    private CellInfo processCell(
        Element cell, SpanHelper helper, int[] colCountRef)
    {
        CellInfo info = CellInfo.forCell(cell);
        cell.putProperty(CELL_INFO_PROP, info);

        // info.col is the helper's next column before addCell. The value read after addCell is
        // taken as the extent this cell reaches, and colCountRef[0] keeps the largest such value.
        info.col = helper.getNextColumn();
        helper.addCell(info.rowspan, info.colspan);

        int col2 = helper.getNextColumn();
        if (col2 > colCountRef[0]) {
            colCountRef[0] = col2;
        }
        
        // The instruction becomes the first child and holds 1+col as a 1-based number. The loops
        // below skip non-element nodes, so it has no effect on the alignment vote.
        if (columnNumberPI) {
            ProcessingInstruction pi = new ProcessingInstruction
                ("toxml-column-number", Integer.toString(1+info.col));
            cell.insertChild(cell.getFirstChild(), pi);
        }

        // Move a horizontal align shared by all child elements to the cell.

        info.align = null;

        // Each element child votes: a paragraph votes its align, or LEFT if it has none, and any
        // other element votes LEFT. Two center paragraphs make the cell center. A center paragraph
        // next to a table makes it null. A cell with no element children stays null.
        for (Node node = cell.getFirstChild(); node != null; 
             node = node.getNextSibling())
        {
            if (node.getType() != Node.Type.ELEMENT) {
                continue;
            }

            Element child = (Element) node;
            
            HAlign align = HAlign.LEFT;

            if (isParagraph(child)) {
                String alignValue = child.getAttribute(ALIGN_ATTR);
                if (alignValue != null) {
                    align = HAlign.parse(alignValue);
                }
            }

            if (info.align == null) {
                info.align = align;
            } else if (align != info.align) {
                info.align = null;
                break;
            }
        }

        if (info.align != null && info.align != HAlign.LEFT) {
            cell.putAttribute(ALIGN_ATTR, info.align.toString());
        }

        // Paragraphs lose align only when their shared value was moved to the cell, while
        // non-paragraph children lose align in every case.
        for (Node node = cell.getFirstChild(); node != null; 
             node = node.getNextSibling())
        {
            if (node.getType() != Node.Type.ELEMENT) {
                continue;
            }

            Element child = (Element) node;
            
            if (isParagraph(child)) {
                if (info.align != null) {
                    child.removeAttribute(ALIGN_ATTR);
                }
            } else {
                child.removeAttribute(ALIGN_ATTR);
            }
        }            

        // Remove useless attributes.

        cell.removeAttribute(WIDTH_ATTR);
        // Width is removed unconditionally, since it only survives through CellInfo into colgroup
        // percentages. Span attributes equal to 1 say nothing and are dropped.
        if (info.colspan == 1) {
            cell.removeAttribute(COLSPAN_ATTR);
        }
        if (info.rowspan == 1) {
            cell.removeAttribute(ROWSPAN_ATTR);
        }
        // MIDDLE is the default, so an explicit middle is dropped.
        if (info.valign == null || info.valign == VAlign.MIDDLE) {
            cell.removeAttribute(VALIGN_ATTR);
        }

        return info;
    }

    /**
     * A p whose mso-list value starts with "l" does not count as a paragraph, so it votes LEFT in
     * processCell and its align is removed.
     */
    private static boolean isParagraph(Element elem)
    {
        if (elem.getName() != P_ELEM) {
            return false;
        }

        String listValue = elem.getAttribute(MSO_LIST_ATTR);

        return !(listValue != null && listValue.startsWith("l"));
    }

    private static void addCols(Element table, int colCount)
    {
        ColInfo[] infos = new ColInfo[colCount];
        // ColInfo.width initialized to -1 
        // ColInfo.align initialized to null 
        for (int i = 0; i < colCount; ++i) {
            infos[i] = new ColInfo();
        }

        // Walks the same places as processTable. The direct rows now sit inside the tbody built by
        // insertBody, so every td reached here got a CellInfo in processCell.
        for (Node node = table.getFirstChild(); node != null;
             node = node.getNextSibling())
        {
            if (node.getType() != Node.Type.ELEMENT) {
                continue;
            }

            Element child = (Element) node;
            Name name = child.getName();

            if (name == TR_ELEM) {
                traverseRow(child, infos);
            } else if (name == THEAD_ELEM || name == TBODY_ELEM) {
                traverseRows(child, infos);
            }
        }

        // Once any column lacks a positive width, totalWidth becomes -1 and stays there, because
        // later widths are only added while it is non-negative. Widths are therefore emitted only
        // when every column is known.
        int totalWidth = 0; // =0: do nothing, = -1: unusable
        boolean anyAlign = false;

        for (int i = 0; i < colCount; ++i) {
            ColInfo info = infos[i];

            if (info.width > 0) {
                if (totalWidth >= 0) {
                    totalWidth += info.width;
                }
            } else {
                totalWidth = -1;
            }

            if (!anyAlign && info.align != null && info.align != HAlign.LEFT) {
                anyAlign = true;
            }
        }

        // One colgroup per column is inserted in column order, ahead of the element that was the
        // table's first child element before any colgroup was added.
        if (totalWidth > 0 || anyAlign) {
            Element before = table.getFirstChildElement();
            int totalPercentageWidth = 0;

            for (int i = 0; i < colCount; ++i) {
                ColInfo info = infos[i];
            
                Element colgroup = new Element(COLGROUP_ELEM);
                table.insertChild(before, colgroup);

                if (totalWidth > 0 && info.width > 0) {
                    int percentageWidth;

                    // Each column except the last gets the floor of its share, and the last takes
                    // the remainder so the total is 100. Widths 100, 200 and 100 over 400 give
                    // 25%, 50% and 100-75=25%. Three equal widths give 33%, 33% and 34%.
                    if (i == colCount-1) {
                        percentageWidth = 100 - totalPercentageWidth;
                    } else {
                        percentageWidth = 
                            100 * info.width / totalWidth;
                        totalPercentageWidth += percentageWidth;
                    }

                    colgroup.putAttribute(
                        WIDTH_ATTR, Integer.toString(percentageWidth)+"%");
                }

                if (info.align != null && info.align != HAlign.LEFT) {
                    colgroup.putAttribute(ALIGN_ATTR, info.align.toString());
                }
            }
        }

        for (Node node = table.getFirstChild(); node != null;
             node = node.getNextSibling())
        {
            if (node.getType() != Node.Type.ELEMENT) {
                continue;
            }

            Element child = (Element) node;
            Name name = child.getName();

            if (name == TR_ELEM) {
                cleanRow(child, infos);
            } else if (name == THEAD_ELEM || name == TBODY_ELEM) {
                cleanRows(child, infos);
            }
        }
    }

    private static void traverseRows(Element elem, ColInfo[] infos)
    {
        for (Node node = elem.getFirstChild(); node != null;
             node = node.getNextSibling())
        {
            if (node.getType() != Node.Type.ELEMENT) {
                continue;
            }

            Element child = (Element) node;
            
            if (child.getName() == TR_ELEM) {
                traverseRow(child, infos);
            }
        }
    }

    /**
     * A cell's width is split evenly across the columns it spans, and each column keeps its
     * smallest positive share. Width 300 with colspan 3 gives 100 to each column, and a later cell
     * of 80 in one of them lowers that column to 80. A share of 0, as with width 2 over 3 columns,
     * only fills a column that is still unknown, so it stays unknown.
     */
    private static void traverseRow(Element row, ColInfo[] infos)
    {
        for (Node node = row.getFirstChild(); node != null; 
             node = node.getNextSibling())
        {
            if (node.getType() != Node.Type.ELEMENT) {
                continue;
            }

            Element child = (Element) node;

            if (child.getName() != TD_ELEM) {
                continue;
            }

            CellInfo cellInfo = (CellInfo) child.getProperty(CELL_INFO_PROP);
            
            if (cellInfo.width > 0) {
                int unitWidth = cellInfo.width / cellInfo.colspan;
                int indexLast = cellInfo.col + cellInfo.colspan-1;

                for (int i = cellInfo.col; i <= indexLast; ++i) {
                    if (infos[i].width <= 0) {
                        infos[i].width = unitWidth;
                    } else if (unitWidth > 0 && unitWidth < infos[i].width) {
                        infos[i].width = unitWidth;
                    }
                }
            }

            // Alignment is credited only to the cell's first column. A cell whose children
            // disagreed forces that column into state 2 for good.
            ColInfo info = infos[cellInfo.col];

            if (cellInfo.align == null) {
                info.align = null;
                info.alignState = 2; // could not be set
            } else {
                switch (info.alignState) {
                case 0: // unset
                    info.align = cellInfo.align;
                    info.alignState = 1;
                    break;
                case 1: // set
                    if (cellInfo.align != info.align) {
                        info.align = null;
                        info.alignState = 2;
                    }
                    break;
                default:
                    break;
                }
            }
        }
    }

    private static void cleanRows(Element elem, ColInfo[] infos)
    {
        for (Node node = elem.getFirstChild(); node != null;
             node = node.getNextSibling())
        {
            if (node.getType() != Node.Type.ELEMENT) {
                continue;
            }

            Element child = (Element) node;
            
            if (child.getName() == TR_ELEM) {
                cleanRow(child, infos);
            }
        }
    }

    /**
     * Removes each cell's CellInfo. When the cell's first column has one agreed align, the cell's
     * own align is dropped, since the colgroup carries it or, for LEFT, it is the default.
     */
    private static void cleanRow(Element row, ColInfo[] infos)
    {
        for (Node node = row.getFirstChild(); node != null; 
             node = node.getNextSibling())
        {
            if (node.getType() != Node.Type.ELEMENT) {
                continue;
            }

            Element child = (Element) node;

            if (child.getName() != TD_ELEM) {
                continue;
            }

            CellInfo cellInfo = (CellInfo) child.removeProperty(CELL_INFO_PROP);
            ColInfo info = infos[cellInfo.col];

            if (info.align != null) {
                child.removeAttribute(ALIGN_ATTR);
            }
        }
    }
}
