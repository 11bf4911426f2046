/*
 * Menu button that asks the "insert" command what can be inserted at the location named by
 * getInsertParameter, shows the answers as menu items, and runs the same command with the chosen
 * item's spec. Subclasses change only the location string. A missing command, a failed preparation
 * or an empty item list each yield a null menu spec, and executeCommand always returns null.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xmledit.cmd.edit.Insert;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.MenuSpec;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.view.DocumentView;

public class InsertButtonVP extends MenuButtonVP
{
    public InsertButtonVP(Style style,
        StyledElementView xview, StyledElementViewPart.Role role)
    {
        super(style, xview, role);
    }
    
    public MenuSpec getMenuSpec()
    {
        Insert insert = (Insert) Commands.getCommand("insert");
        if(insert == null) {
            return null;
        }
        
        DocumentView root = (DocumentView) getRoot();
        String where = getInsertParameter();
        
        // The command is prepared against the root document view before it is asked for menu
        // items.
        if(!insert.prepareCommand(root, where, -1, -1)) {
            return null;
        }
        
        String[] itemSpecs = insert.makeMenuItems(root, where);
        if(itemSpecs == null || itemSpecs.length == 0) {
            return null;
        }
        
        return createMenuSpec(itemSpecs);
    }
    
    protected String getInsertParameter()
    { return "into"; }
    
    public Object executeCommand(Gadget button, String spec, int x, int y)
    {
        Command insert = Commands.getCommand("insert");
        if(insert == null) {
            return null;
        }
        
        DocumentView root = (DocumentView) getRoot();
        
        // The chosen spec becomes the command parameter, and execution happens only if preparation
        // with it succeeds; otherwise the click does nothing.
        if(insert.prepareCommand(root, spec, -1, -1)) {
            insert.executeCommand(root, spec, -1, -1);
        }
        
        return null;
    }
}
