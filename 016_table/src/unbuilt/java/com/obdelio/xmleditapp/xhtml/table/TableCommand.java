/*
 * Shared base for commands that insert or delete table rows and columns. prepareCommand must run
 * first: it finds the selected td or th, parses the command string into the delete, before and
 * cellType fields, and refuses the command unless an editable table with no read-only descendant
 * encloses the cell. compileTable then models the table in three lists: row groups, column groups
 * and a Cell for each td or th. Each Cell has a grid position and actual spans, worked out with
 * one SpanHelper. Zero spans are resolved against the groups.
 */
package com.obdelio.xmleditapp.xhtml.table;

import com.obdelio.xmledit.command.RecordableCommand;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.Text;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmleditapp.xmlapputil.SpanHelper;

import java.util.ArrayList;

/**
   Abstract base class for insert/delete table row and column commands.
*/
public abstract class TableCommand extends RecordableCommand
{
    /**
     * Covers the half-open range first to first + span - 1; for example first 2 and span 3 covers
     * indexes 2, 3 and 4.
     */
    protected static final class Group 
    {
        // Element colgroup, col, thead, tfoot, tbody or table.
        public Element group;

        // Index of first row or column.
        public int first;

        // Number of rows or columns.
        public int span;
    }

    /**
     * One td or th placed on the table grid, with its position and spans in grid units.
     */
    protected static final class Cell 
    {
        public Element cell;
       
        // This cell row's index and actual rowspan. 
        public int row;
        /**
         * Never below 1. It differs from specRowSpan when the attribute is 0, which makes the cell
         * reach the end of its row group.
         */
        public int rowSpan;
        
        // Rowspan as specified by attribute @rowspan.
        public int specRowSpan;
        
        // Ditto columns.
        public int col;
        public int colSpan;
        public int specColSpan;
    }

    protected static final Name ROWSPAN = Name.get("rowspan");
    protected static final Name COLSPAN = Name.get("colspan");
    protected static final Name SPAN = Name.get("span");
    
    /**
     * Chosen from the command suffix. AUTO makes newCell copy the full name of its context
     * element.
     */
    protected static final int CELL_TYPE_AUTO = 0;
    protected static final int CELL_TYPE_TH = 1;
    protected static final int CELL_TYPE_TD = 2;
   
    /**
     * Decides whether a selected tr stands for its first cell, as set up in findSelectedCell.
     */
    private boolean isRowCommand;

    // A td or th.
    protected Element selectedCell;

    // Are we deleting or inserting?
    protected boolean delete;

    // When inserting is this a insert before command? 
    protected boolean before;

    // Type of inserted cell.
    protected int cellType;
    
    protected TableCommand(boolean isRowCommand) {
        this.isRowCommand = isRowCommand;
    }
	
    /**
     * Returns false without further checks at the first failure. For a delete command, before and
     * cellType keep whatever values an earlier call left.
     */
    public boolean prepareCommand(Gadget gadget, String command, 
                                  int startOffset, int endOffset) {
        // Determine target node.
        selectedCell = ((DocumentView) gadget).getSelectedElement(true);
        if (selectedCell == null) {
            return false;
        }

        selectedCell = findSelectedCell(selectedCell, isRowCommand);
        if (selectedCell == null) {
            return false;
        }

        // Determine command.
        if (command == null) {
            return false;
        }

        // Only the prefix selects the action. For example, "insertAfter th" sets delete false,
        // before false and cellType CELL_TYPE_TH.
        command = command.trim();
        if (command.startsWith("insertBefore")) {
            delete = false;
            before = true;
            // If command ends with "th" then cellType is CELL_TYPE_TH,
            // and so on. 
            cellType = parseCellType(command);
        } else if (command.startsWith("insertAfter")) {
            delete = false;
            before = false;
            cellType = parseCellType(command);
        } else if (command.startsWith("delete")) {
            delete = true;
        } else {
            return false;
        }
            
        Element table = findTable();
        if (table == null) {
            return false;
        }
        // A read-only descendant anywhere in the table blocks the command, even if it lies outside
        // the affected row or column.
        if (!table.isEditable() || table.findReadOnlyDescendant() != null) {
            return false;
        }
        
        return true;
    }

    /**
     * For a row command on a tr, returns its first td or th child. Otherwise walks up from the
     * element itself to the nearest td or th ancestor. Returns null if none is found.
     */
    public static final Element findSelectedCell(Element selected,
                                                 boolean rowCommand) {
        String selectedName = selected.getLocalName();
        if (rowCommand && selectedName.equals("tr")) {
            // Select first cell of row.
            Node child = selected.getFirstChild();
            // Cleared so that a tr with no td or th child yields null rather than the tr.
            selected = null;
                
            while (child != null) {
                if (child instanceof Element) {
                    Element element = (Element) child;
                    selectedName = element.getLocalName();
                    if (selectedName.equals("td") || 
                        selectedName.equals("th")) {
                        selected = element;
                        break;
                    }
                }
                
                child = child.getNextSibling();
            }
        } else {
            // Raise to cell.
            while (selected != null) {
                selectedName = selected.getLocalName();
                if (selectedName.equals("td") || selectedName.equals("th")) {
                    break;
                }
                
                selected = selected.getParentElement();
            }
        }
        
        return selected;
    }
	
    /**
     * Only the ending is checked. "insertBefore td" gives CELL_TYPE_TD, and a bare "insertBefore"
     * gives CELL_TYPE_AUTO.
     */
    private static final int parseCellType(String command) {
        if (command.endsWith("th")) {
            return CELL_TYPE_TH;
        }
		
        if (command.endsWith("td")) {
            return CELL_TYPE_TD;
        }

        return CELL_TYPE_AUTO;
    }
	
    /**
     * The search starts at the cell's parent and returns the nearest ancestor that isTableName
     * accepts.
     */
    protected Element findTable() {
        Element parent = selectedCell.getParentElement();
        while (parent != null) {
            String name = parent.getLocalName();
            if (isTableName(name)) {
                return parent;
            }
            
            parent = parent.getParentElement();
        }
        
        return null;
    }

    protected boolean isTableName(String name) {
        return "table".equals(name);
    }

    // ---
    
    protected Element newCell(Element context) {
        Name name;
        
        // The TH and TD cases keep the context element's namespace. The default case reuses the
        // context's whole name, so the new cell is the same kind as the context.
        switch (cellType) {
        case CELL_TYPE_TH: 
            name = Name.get(context.getNamespace(), "th"); 
            break;     
        case CELL_TYPE_TD: 
            name = Name.get(context.getNamespace(), "td"); 
            break;     
        default: 
            name = context.getName(); 
            break;     
        }
        
        Element element = new Element(name); 
        element.appendChild(new Text());
        
        return element;
    }

    // ---
    
    protected static final Group findGroup(ArrayList groups, int row) {
        // A linear scan returns the first group whose range contains the index. It returns null
        // when the index lies outside every group, such as a column past all col elements.
        Group result;
        final int n = groups.size();
        
        for (int i = 0; i < n; ++i) {
            result = (Group) groups.get(i);
            if (row >= result.first && 
                row < result.first + result.span) {
                return result;
            }
        }
        
        return null;
    }
    
    /**
     * Elements are matched by identity (==), not by equals.
     */
    protected static final Cell findCell(ArrayList cells, Element element) {
        Cell result;
        final int n = cells.size();
        
        for (int i = 0; i < n; ++i) {
            result = (Cell) cells.get(i);
            if (result.cell == element) {
                return result;
            }
        }
        
        return null;
    }
    
    /**
     * The groups must be compiled before the cells, because addCell resolves zero spans by looking
     * up these groups. The lists are only appended to, so callers should pass empty ones.
     */
    protected static final void compileTable(Element table,
                                             ArrayList rowGroups,
                                             ArrayList colGroups,
                                             ArrayList cells) {
        compileRowGroups(table, rowGroups);
        compileColGroups(table, colGroups);
        addCells(table, rowGroups, colGroups, new SpanHelper(), cells);
    }
    
    /**
     * Only thead, tfoot and tbody children of the table count, taken in document order, each
     * starting where the previous one ended. If there are none, the table itself becomes the
     * single row group.
     */
    private static final void compileRowGroups(Element table, ArrayList groups) {
        Element row;
        String name;
        Group group;
        int firstRow = 0;
        
        Node child = table.getFirstChild();
        while (child != null) {
            if (child instanceof Element) {
                row = (Element) child;
                name = row.getLocalName();
                if (name.equals("thead") || 
                    name.equals("tfoot") || 
                    name.equals("tbody")) {
                    group = addRowGroup(firstRow, row, groups);
                    firstRow = group.first + group.span;
                }
            }
            
            child = child.getNextSibling();
        }
        
        if (groups.size() == 0) {
            addRowGroup(0, table, groups);
        }
    }
    
    /**
     * The span is the largest row index within the group plus that row's cell rowspan, and is at
     * least 1. Only tr children count as rows.
     */
    private static final Group addRowGroup(int firstRow, Element element, ArrayList groups) {
        Group result = new Group();
        result.group = element;
        result.first = firstRow;
        result.span = 1;
        
        Element row;
        Element cell;
        Node cellOrRow;
        String name;
        int cellRowSpan;
        
        int rows = 0;
        Node child = element.getFirstChild();
        while (child != null) {
            if (child instanceof Element) {
                row = (Element) child;
                name = row.getLocalName();
                
                if (name.equals("tr")) {
                    cellOrRow = row.getFirstChild();
                    while (cellOrRow != null) {
                        if (cellOrRow instanceof Element) {
                            cell = (Element) cellOrRow;
                            name = cell.getLocalName();
                            
                            if (name.equals("td") || name.equals("th")) {
                                cellRowSpan = cell.getIntAttribute(ROWSPAN, 1, 
                                                                   Integer.MAX_VALUE,
                                                                   1);
                                // For example, with two rows where the second has a cell with
                                // rowspan 3, the span becomes 1 + 3 = 4.
                                if (rows + cellRowSpan > result.span) {
                                    result.span = rows + cellRowSpan;
                                }
                            }
                        }
                        
                        cellOrRow = cellOrRow.getNextSibling();
                    }

                    ++rows;
                }
            }
            
            child = child.getNextSibling();
        }
        
        groups.add(result);
        return result;
    }
    
    /**
     * Both colgroup and bare col children of the table advance the running column index, in
     * document order.
     */
    private static final void compileColGroups(Element table, ArrayList groups) {
        Element col;
        String name;
        Group group;
        int firstCol = 0;

        Node child = table.getFirstChild();
        while (child != null) {
            if (child instanceof Element) {
                col = (Element) child;
                name = col.getLocalName();
                
                if (name.equals("colgroup")) {
                    group = addColGroup(firstCol, col, groups);
                    firstCol = group.first + group.span;
                } else if (name.equals("col")) {
                    group = addCol(firstCol, col, groups);
                    firstCol = group.first + group.span;
                }
            }
            
            child = child.getNextSibling();
        }
    }
    
    /**
     * If the colgroup has col children, those cols are stored as the groups and the colgroup
     * itself is not added.
     */
    private static final Group addColGroup(int firstCol, Element element, ArrayList groups) {
        Group result = new Group();
        result.group = element;
        result.first = firstCol;
        result.span = element.getIntAttribute(SPAN, 1, Integer.MAX_VALUE, 1);

        Element col;
        String name;
        Group group;
        
        int cols = firstCol;
        Node child = element.getFirstChild();
        
        while (child != null) {
            if (child instanceof Element) {
                col = (Element) child;
                name = col.getLocalName();
                
                if (name.equals("col")) {
                    group = addCol(cols, col, groups);
                    cols += group.span;
                }
            }
            
            child = child.getNextSibling();
        }

        // A colgroup containing col elements is represented by its cols.
        if (cols > result.first) {
            result.span = cols - result.first;
        } else {
            groups.add(result);
        }

        return result;
    }
    
    private static final Group addCol(int firstCol, Element element, ArrayList groups) {
        Group result = new Group();
        result.group = element;
        result.first = firstCol;
        result.span = element.getIntAttribute(SPAN, 1, Integer.MAX_VALUE, 1);
        
        groups.add(result);
        return result;
    }

    /**
     * Recurses into every non-tr element, so rows inside thead, tfoot and tbody are visited in
     * document order. This matches the order used by compileRowGroups.
     */
    private static final void addCells(Element group,
                                       ArrayList rowGroups,
                                       ArrayList colGroups,
                                       SpanHelper spanHelper,  
                                       ArrayList cells) {
        Element child;
        Node node = group.getFirstChild();

        while (node != null) {
            if (node instanceof Element) {
                child = (Element) node;
                if (child.getLocalName().equals("tr")) {
                    addRow(child, rowGroups, colGroups, spanHelper, cells);
                } else {
                    addCells(child, rowGroups, colGroups, spanHelper, cells);
                }
            }
            
            node = node.getNextSibling();
        }
    }

    private static final void addRow(Element row,
                                     ArrayList rowGroups,
                                     ArrayList colGroups,
                                     SpanHelper spanHelper,  
                                     ArrayList cells) {
        // The row is registered before its cells, because addCell takes the row index as
        // getNextRow() - 1.
        spanHelper.addRow();

        Element cell;
        String name;
        Node child = row.getFirstChild();
            
        while (child != null) {
            if (child instanceof Element) {
                cell = (Element) child;
                name = cell.getLocalName();
                
                if (name.equals("td") || name.equals("th")) {
                    addCell(cell, rowGroups, colGroups, spanHelper, cells);
                }
            }
            
            child = child.getNextSibling();
        }
    }
    
    private static final void addCell(Element element,
                                      ArrayList rowGroups,
                                      ArrayList colGroups,
                                      SpanHelper spanHelper,  
                                      ArrayList cells) {
        Cell result = new Cell();
        result.cell = element;

        // The position comes from spanHelper, which has been given the spans of every earlier cell
        // through addCell.
        result.row = spanHelper.getNextRow() - 1;
        result.col = spanHelper.getNextColumn();

        // Determine how many rows it spans ...

        result.specRowSpan = element.getIntAttribute(ROWSPAN, 0, 
                                                     Integer.MAX_VALUE,
                                                     1);
        // A rowspan of 0 reaches the end of the enclosing row group. For example, a cell at row 1
        // in a group with first 0 and span 4 gets rowSpan 4 - 1 = 3.
        if (result.specRowSpan == 0) {
            Group group = findGroup(rowGroups, result.row);
            
            if (group == null) {
                result.rowSpan = 1;
            } else {
                result.rowSpan = group.first + group.span - result.row;
                // This guard keeps every rowSpan at least 1, even when the computed remainder of
                // the group is zero or negative.
                if (result.rowSpan <= 0) {
                    result.rowSpan = 1;
                }
            }
        } else {
            result.rowSpan = result.specRowSpan;
        }

        // Determine how many cols it spans ...

        result.specColSpan = element.getIntAttribute(COLSPAN, 0, 
                                                     Integer.MAX_VALUE,
                                                     1);
        // The same rule applies to columns. With no enclosing column group, the colspan falls back
        // to 1.
        if (result.specColSpan == 0) {
            Group group = findGroup(colGroups, result.col);
            
            if (group == null) {
                result.colSpan = 1;
            } else {
                result.colSpan = group.first + group.span - result.col;
                if (result.colSpan <= 0) {
                    result.colSpan = 1;
                }
            }
        } else {
            result.colSpan = result.specColSpan;
        }

        // The spans are recorded only after they are resolved, so cells read later are placed
        // around this one.
        spanHelper.addCell(result.rowSpan, result.colSpan);

        cells.add(result);
    }
}
