/*
 * Resolves the selection or caret to a DocBook table entry and records the requested edit for
 * subclasses' executeCommand. prepareCommand must run first: it sets selectedCell, delete, before
 * and useHTMLTableCommand, which executeCommand reads. When no DocBook entry is found but an HTML
 * table cell is, it switches to an XHTML command and forwards preparation to it. That command is
 * made once per instance by createHTMLTableCommand.
 */
package com.obdelio.xmleditapp.docbook;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;

public abstract class TableCommand
    implements Command
{
    /**
     * Created on first need by prepareCommand and reused on later calls.
     */
    protected com.obdelio.xmleditapp.xhtml.TableCommand htmlTableCommand = 
        null;

    /**
     * When true, a selected row stands for its first entry child.
     */
    private boolean isRowCommand;

    protected Element selectedCell;
    
    protected boolean useHTMLTableCommand;
    protected boolean delete;
    protected boolean before;
    
    protected TableCommand(boolean isRowCommand)
    {
        this.isRowCommand = isRowCommand;
    }

    public boolean prepareCommand(Gadget gadget, String commandName, 
                                  int x, int y)
    {
        selectedCell = null;
        useHTMLTableCommand = false;

        MarkManager mm = ((DocumentView) gadget).getMarkManager();
        if (mm == null)
            return false;

        NodeMark sel = mm.getSelected();
        if (sel != null)
        {
            // A second selected node means a multi-node selection, which is rejected.
            if (mm.getSelected2() != null)
                return false;

            // A selected non-element node is replaced by its parent element before searching for
            // an entry.
            if (sel.getNode() instanceof Element)
                selectedCell = (Element) sel.getNode();
            else
                selectedCell = sel.getNode().getParentElement();
        }
        else
        {
            TextLocation dot = mm.getDot();
            TextLocation mark = mm.getMark();

            if (dot == null)
                return false;

            // With a mark present, the caret is accepted only when mark and dot share text node
            // and offset, so no text range is selected.
            if (mark != null)
            {
                if (mark.getTextNode() != dot.getTextNode() ||
                    mark.getOffset() != dot.getOffset())
                {
                    return false;
                }
            }

            selectedCell = dot.getTextNode().getParentElement();
        }

        Element cell = findSelectedCell(selectedCell, isRowCommand);
        if (cell == null)
        {
            // Not a DocBook entry: try an HTML table cell.
            if (com.obdelio.xmleditapp.xhtml.TableCommand.
                findSelectedCell(selectedCell, isRowCommand) == null)
            {
                return false;
            }

            useHTMLTableCommand = true;
            if (htmlTableCommand == null)
                htmlTableCommand = createHTMLTableCommand();
            return htmlTableCommand.prepareCommand(gadget, commandName, x, y);
        }
        selectedCell = cell;

        if (commandName == null)
            return false;

        // Surrounding whitespace is removed before matching; any other name rejects the command,
        // and delete leaves before unchanged.
        commandName = commandName.trim();

        if (commandName.equals("insertBefore"))
        {
            delete = false;
            before = true;
        }
        else if (commandName.equals("insertAfter"))
        {
            delete = false;
            before = false;
        }
        else if (commandName.equals("delete"))
        {
            delete = true;
        }
        else
        {
            return false;
        }

        // The nearest tgroup or entrytbl above the entry must exist, be editable and contain no
        // read-only descendant, or the command is disabled.
        Element tableOrEntrytbl = null;

        Element container = selectedCell.getParentElement();
        while (container != null)
        {
            String localName = container.getLocalName();
            if (localName.equals("tgroup") || localName.equals("entrytbl"))
            {
                tableOrEntrytbl = container;
                break;
            }

            container = container.getParentElement();
        }

        if (tableOrEntrytbl == null)
            return false;

        return tableOrEntrytbl.isEditable() &&
            tableOrEntrytbl.findReadOnlyDescendant() == null;
    }

    protected abstract com.obdelio.xmleditapp.xhtml.TableCommand
        createHTMLTableCommand();

    /**
     * For a row command given a row, returns its first entry child, or null if it has none.
     * Otherwise returns the element itself or its nearest entry ancestor, or null.
     */
    private static final Element findSelectedCell(Element selectedCell, 
                                                  boolean isRowCommand)
    {
        Element cell = selectedCell;

        if (isRowCommand && "row".equals(cell.getLocalName()))
        {
            Node child = cell.getFirstChild();
            cell = null;
            
            while (child != null)
            {
                if (child instanceof Element)
                {
                    Element element = (Element) child;
                    if ("entry".equals(element.getLocalName()))
                    {
                        cell = element;
                        break;
                    }
                }
                
                child = child.getNextSibling();
            }
        }
        else
        {
            while (cell != null && !"entry".equals(cell.getLocalName()))
                cell = cell.getParentElement();
        }

        return cell;
    }
}
