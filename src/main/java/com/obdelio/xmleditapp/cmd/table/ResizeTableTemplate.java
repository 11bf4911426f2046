/*
 * Wraps another command so that it can first run on a resized copy of a table template. The
 * parameter reads "cellNames commandName commandParameter". prepare() splits off the first two
 * tokens, looks up and prepares the named command, and keeps it and its parameter in the two
 * fields that doExecute() uses. doExecute() finds the "#template(name,title)" template and copies
 * its table. It measures rows and cells per row, asks the user for a new size, and adds or removes
 * cells and rows. It registers the copy as a new template, points the wrapped command at it by
 * title, prepares that command again and executes it. Both fields are cleared at the end, so each
 * execution needs a fresh prepare().
 */
package com.obdelio.xmleditapp.cmd.table;

import com.obdelio.util.ArrayUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.edit.Constants;
import com.obdelio.xmledit.edit.ElementTemplate;
import com.obdelio.xmledit.edit.ElementTemplates;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.view.DocumentView;

/**
 * A {@linkplain com.obdelio.xmledit.cmd.RecordableCommand recordable command}
 * that adds column or row placeholders to a template of an XML table.
 * @see com.obdelio.xmleditapp.cmd.table.ResizeCALSTableTemplate
 */
public class ResizeTableTemplate extends RecordableCommand {
    public ResizeTableTemplate() {
    }
    
    // prepare
    //--------------------------------------------------------------
    
    @Override
    public boolean prepare(DocumentView view, String commandParameter,
        int x, int y) {
        // Cleared first so that a failed prepare leaves no command from an earlier call.
        command = null;
        this.commandParameter = null;
        
        if (commandParameter == null) {
            return false;
        }
        
        int length = commandParameter.length();
        if (length == 0) {
            return false;
        }
        
        // A value of 0 or less rejects a parameter with no space or one starting with a space, so
        // the cell-name token is never empty.
        int start = commandParameter.indexOf(' ');
        if (start <= 0) {
            return false;
        }
        
        // Skip extra spaces.
        
        for ( ; start < length; ++start) {
            if (commandParameter.charAt(start) != ' ') {
                break;
            }
        }
        
        // The command name must be followed by a space, so a command with no parameter fails.
        // Example: "entry|cell  insert #template(t,T)" gives start 12, end 18 and the name
        // "insert".
        int end = commandParameter.indexOf(' ', start + 1);
        if (end < 0) {
            return false;
        }
        
        command = Commands.getCommand(
            commandParameter.substring(start, end));
        if (command == null) {
            return false;
        }
        
        // Unlike the doExecute argument, this keeps only the text after the command name, without
        // the cell names.
        this.commandParameter = commandParameter.substring(end + 1).trim();
        
        return command.prepareCommand(view,
            this.commandParameter, x, y);
    }
    
    // doExecute
    //--------------------------------------------------------------  
    
    // Set by prepare() and used by doExecute():
    // command = Command that has been prepared via prepare().
    // commandParameter = parameter of this command.
    protected Command command;
    protected String commandParameter;

    @Override
    protected Object doExecute(DocumentView view, String commandParameter,
        int x, int y) {
        // Without a templates property no resizing happens, and the wrapped command runs with the
        // parameter as prepared.
        ElementTemplates templates = (ElementTemplates) view.getDocument()
            .getProperty(Constants.ELEMENT_TEMPLATES_PROPERTY);
        
        String title;
        
        // createTemplate gets the full argument, because it needs the leading cell names.
        if (templates != null &&
            (title = createTemplate(view, commandParameter,
                templates)) != null) {
            // An empty title is createTemplate's signal that the dialog was cancelled.
            if (title.length() == 0) { // cancelled
                return EXECUTION_FAILED;
            }
            
            // The parameter changed to name the resized template, so the wrapped command must be
            // prepared again before it runs.
            this.commandParameter = replaceTemplateTitle(
                this.commandParameter, title);
            
            if (command.prepareCommand(view, 
                this.commandParameter, x, y) == false) {
                return EXECUTION_FAILED;
            }
        }
        
        // Also reached when createTemplate returned null; the wrapped command then runs on the
        // original template.
        Object returnVal = command.executeCommand(view,
            this.commandParameter, x, y);
        
        this.command = null;
        this.commandParameter = null;
        
        return returnVal;
    }
    
    /**
     * Offset from the start of "#template(" to the template name.
     */
    private static final int TABLE_TEMPLATE_PATH_LENGTH =
        "#template(".length();
    
    // null = not resized.
    // "" = cancelled.
    // otherwise = title of the resized template
    protected String createTemplate(DocumentView view, 
        String commandParameter, ElementTemplates templates) {
        Name[] cellNames = parseCellNames(commandParameter);
        if (cellNames == null) {
            return null;
        }
        
        ElementTemplate tableTemplate =
            getTableTemplate(commandParameter, templates);
        if (tableTemplate == null) {
            return null;
        }
        
        // A private copy, so that resizing leaves the stored template untouched.
        Element table = tableTemplate.copyElement(templates); // private copy
        
        int[] oldTableSize = getTableSize(table, cellNames);
        if (oldTableSize == null) {
            return null;
        }
        
        // The dialog starts from the current rows and cells; a null result means the user
        // cancelled.
        TableSizeDialog dialog = new TableSizeDialog(view.getPanel());
        int[] newTableSize = dialog.getTableSize(
            oldTableSize[0], oldTableSize[1]);
        if (newTableSize == null) {
            return ""; // cancelled
        }
        
        // False when the size did not change or no row was found; the wrapped command then uses
        // the original template.
        if (resizeTable(table, cellNames, oldTableSize, newTableSize) ==
            false) {
            return null;
        }
        
        // Each successful run stores a template under the same name "__resized", under the
        // original's parent XPath; its title is what goes into the parameter.
        ElementTemplate template = new ElementTemplate("__resized", table,
            tableTemplate.getParentXPath(), ElementTemplate.Selectable.FALSE);
        
        templates.put(template);
        
        return template.getTitle();
    }
    
    /**
     * Takes the first space-delimited token and splits it on '|', so "entry|td" yields two names.
     * If any name fails to parse, the result is null.
     */
    protected static Name[] parseCellNames(String commandParameter) {
        int start = commandParameter.indexOf(' ');
        if (start <= 0) {
            return null;
        }
        
        String s = commandParameter.substring(0, start).trim();
        
        String[] names = StringUtil.split(s, '|');
        int n = names.length;
        if (n == 0) {
            return null;
        }
        
        Name[] cellNames = new Name[n];
        
        for (int i = 0; i < n; ++i) {
            cellNames[i] = Name.fromString(names[i]);
            if (cellNames[i] == null) {
                return null;
            }
        }
        
        return cellNames;
    }
    
    // commandParameter contains "#template(name,title)".
    protected static ElementTemplate getTableTemplate(
        String commandParameter, ElementTemplates templates) {
        Name templateTag = null;
        String templateParameter = null;
        
        // The name runs up to the first comma, and the title up to the next ')'. Example:
        // "#template(table,Grid)" gives the tag "table" and the title "Grid".
        int start = commandParameter.indexOf("#template(");
        if (start >= 0) {
            start += TABLE_TEMPLATE_PATH_LENGTH;
            
            int end = commandParameter.indexOf(',', start);
            if (end >= 0) {
                String s = commandParameter.substring(start, end);
                templateTag = Name.fromString(s);
                
                start = end + 1;
                
                end = commandParameter.indexOf(')', start);
                if (end >= 0) {
                    templateParameter = commandParameter.substring(start, end);
                }
            }
        }
        
        // Both parts must parse, or no template is looked up.
        if (templateTag != null && templateParameter != null) {
            return templates.get(templateTag, templateParameter);
        }
        
        return null;
    }
    
    // Return an array of n elements.
    // n[0] = numRows.
    // n[1] = numCells.
    protected static int[] getTableSize(
        Element table, Name[] cellNames) {
        int[] n = { 0, 0 };
        
        if (getTableSize(table, cellNames, n) == false) {
            return null;
        }
        
        // Zero means no cell was found; -1 marks rows with different cell counts.
        if (n[0] <= 0 || n[1] <= 0) {
            return null;
        } else {
            return n;
        }
    }
    
    // n = int[2] array whose elements are initially set to 0.
    protected static boolean getTableSize(
        Element parent, Name[] cellNames, int[] n) {
        // Depth-first walk: an element with a cell child is a row, and any other element child is
        // searched recursively.
        for (Node c = parent.getFirstChild(); c != null;
            c = c.getNextSibling()) {
            if (c.getType() != Node.Type.ELEMENT) {
                continue;
            }
            
            Element e = (Element) c;
            
            int index = ArrayUtil.find(cellNames, e.getName());
            
            // Returns right after counting, so the row is counted once rather than once per cell.
            if (index >= 0) { // parent is a row
                ++n[0]; // one more row
                
                int cellCount = getCellCount(parent, cellNames);
                assert (cellCount >= 1);
                
                // The first row fixes the width, and later rows must match it. Example: rows of 3,
                // 3 and 2 cells set both counts to -1 and return false.
                if (n[1] <= 0) {
                    n[1] = cellCount; // in case this is the first row
                    return true;
                } else if (n[1] != cellCount) {
                    // All cells need not be of the same name, but they
                    // must all have the same number. Row and column
                    // spans are not taken into account.
                    
                    // Inconsistent number of cells.
                    n[0] = n[1] = -1;
                    
                    return false;
                } else {
                    return true;
                }
            } else {
                if (getTableSize(e, cellNames, n) == false) {
                    return false;
                } // else continue;
            }
        }
        
        return true;
    }
    
    /**
     * Counts only direct child elements whose name is among the cell names.
     */
    protected static int getCellCount(Element row, Name[] cellNames) {
        int n = 0;
        
        for (Node c = row.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c.getType() != Node.Type.ELEMENT) {
                continue;
            }
            
            Element e = (Element) c;
            
            if (ArrayUtil.find(cellNames, e.getName()) >= 0) {
                ++n;
            } // else ignore
        }
        
        return n;
    }

    // newTableSize[0] = new value for numRows.
    // newTableSize[1] = new value for numCells.
    protected boolean resizeTable(Element table, Name[] cellNames,
        int[] oldTableSize, int[] newTableSize) {
        // The clamp writes back into the caller's array, so callers see the corrected size after
        // this returns.
        if (newTableSize[0] < 1) {
            newTableSize[0] = 1;
        }
        
        if (newTableSize[1] < 1) {
            newTableSize[1] = 1;
        }
        
        // Example: old {2,3} and new {4,2} give deltaRows 2 and deltaCells -1.
        int deltaRows = newTableSize[0] - oldTableSize[0];
        int deltaCells = newTableSize[1] - oldTableSize[1];
        
        if (deltaRows == 0 && deltaCells == 0) {
            return false;
        }
        
        // One-slot array used as an out parameter for the last row found.
        Element[] lastRow = new Element[1];
        
        // Cells are adjusted in every row first, so rows copied below already have the new width.
        addColumns(table, cellNames, deltaCells, lastRow);
        if (lastRow[0] == null) {
            return false;
        }
        
        // Rows are added or removed only among the last row's siblings, matched to its name with
        // ==.
        Element parent = lastRow[0].getParentElement();
        Name rowName = lastRow[0].getName();
        
        // Walks backward from the last row and removes same-named rows until the delta reaches 0,
        // always keeping one. Example: 3 rows and a delta of -5 remove two rows and keep the
        // first.
        if (deltaRows < 0) { // shorten
            Node previous;
            
            for (Node n = lastRow[0]; n != null; n = previous) {
                previous = n.getPreviousSibling();
                
                if (n.getType() == Node.Type.ELEMENT &&
                    ((Element) n).getName() == rowName) {
                    // Done, or keep at least one row.
                    if (deltaRows >= 0 ||
                        findPreviousElement(previous, rowName) == null) {
                        return true;
                    }
                    
                    parent.removeChild(n);
                    
                    ++deltaRows;
                }
            }
        } else { // lengthen
            // Appends copies of the last row, content included.
            while (deltaRows > 0) {
                parent.appendChild(lastRow[0].copy());
                
                --deltaRows;
            }
        }
        
        return true;
    }
    
    /**
     * The search includes last itself and compares names by identity.
     */
    protected static Element findPreviousElement(
        Node last, Name elementName) {
        for (Node n = last; n != null; n = n.getPreviousSibling()) {
            if (n.getType() == Node.Type.ELEMENT &&
                ((Element) n).getName() == elementName) {
                return (Element) n;
            }
        }
        
        return null;
    }
    
    // . create/remove cells.
    // . determine lastRow.
    protected static void addColumns(Element parent, Name[] cellNames, 
        int deltaCells, Element[] lastRow) {
        // Every row in the tree gets its cells adjusted, and lastRow ends as the last row in
        // document order, because later rows overwrite it.
        for (Node c = parent.getFirstChild(); c != null; 
            c = c.getNextSibling()) {
            if (c.getType() != Node.Type.ELEMENT) {
                continue;
            }
            
            Element e = (Element) c;
            
            int index = ArrayUtil.find(cellNames, e.getName());
            
            // Returns at the first cell child, so each row is adjusted once.
            if (index >= 0) { // parent is a row
                lastRow[0] = parent;
                
                if (deltaCells != 0) {
                    addColumns(parent, cellNames, deltaCells);
                }
                
                // done
                
                return;
            } else {
                addColumns(e, cellNames, deltaCells, lastRow);
                
                // don't break but instead continue
            }
        }
    }
    
    /**
     * Scans from the end. A negative delta removes trailing cells one at a time (3 cells with -2
     * removes cells 3 and 2). A positive delta appends that many copies of the last cell.
     */
    protected static void addColumns(Element row, Name[] cellNames, 
        int deltaCells) {
        Node next;
        
        for (Node n = row.getLastChild(); n != null; n = next) {
            // Saved before a possible removal, because the removed node cannot be used to continue
            // the scan.
            next = n.getPreviousSibling();// save
            
            if (n.getType() != Node.Type.ELEMENT)  {
                continue;
            }
            
            Element e = (Element) n;
            
            int index = ArrayUtil.find(cellNames, e.getName());
            if (index < 0) {
                continue;
            }
            
            if (deltaCells >= 0) {
                while (deltaCells > 0) {
                    row.appendChild(e.copy());
                    
                    --deltaCells;
                }
                
                break;
            } else {
                row.removeChild(e);
                
                ++deltaCells;
            }
        }
    }
    
    // Replaces the template title found in commandParameter by title.
    static protected String replaceTemplateTitle(
        String commandParameter, String title) {
        // Uses the same parsing as getTableTemplate. Example: "#template(table,Old)" with title
        // "New" becomes "#template(table,New)". Without both markers the parameter is returned
        // unchanged.
        int start = commandParameter.indexOf("#template(");
        if (start >= 0) {
            start += TABLE_TEMPLATE_PATH_LENGTH;
            
            int end = commandParameter.indexOf(',', start);
            if (end >= 0) {
                start = end + 1;
                
                end = commandParameter.indexOf(')', start);
                if (end >= 0) {
                    StringBuilder buffer = new StringBuilder(commandParameter);
                    buffer.delete(start, end);
                    buffer.insert(start, title);
                    
                    commandParameter = buffer.toString();
                }
            }
        }
        
        return commandParameter;
    }
    
    /**
     * Prints a prefixed debug line to standard error.
     */
    static protected final void trace(String msg) {
        System.err.println("ResizeTableTemplate>>> " + msg);
    }
}
