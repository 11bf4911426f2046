/*
 * Shows a contextual menu at a point in a document view. doExecute() first moves the selection to
 * the clicked node or text position, unless the point lies inside the current selection. It then
 * runs the first preparable command registered under "<configuration> contextualMenu" or
 * "contextualMenu" and returns that command's result. Otherwise it runs every preparable command
 * under "<configuration> contextualMenuItems" and "contextualMenuItems" while the static
 * collectedMenuSpecs list captures the MenuSpecs they would show. These are merged into one menu,
 * with empty items between groups and nested submenus once a level grows too long.
 */
package com.obdelio.xmledit.cmd.edit;

import com.obdelio.util.ArrayUtil;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Node;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextOffset;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.MenuItemSpec;
import com.obdelio.xmledit.gadget.MenuSpec;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ContextualMenu extends CommandMenu {
    
    // ---------------------------------------------------------------------
    // ObdeLio API
    // ---------------------------------------------------------------------
    
    protected Object doExecute(DocumentView view, String parameter,
                               int x, int y)
    {
        // Per-execution state is cleared first, including the static collector, so nothing from an
        // earlier run is carried into this one.
        menuSpec = null;
        collectedMenuSpecs = null;
        menuSpecList.clear();
        menuItemSpecList.clear();
        
        // updateSelection() may move point.y onto the DOT line; the built menu is shown at this
        // adjusted point, while the commands below receive the original x and y.
        point.x = x;
        point.y = y;
        updateSelection(view, point);

        Document document = view.getDocument();
        if (document == null)
            return EXECUTION_FAILED;
        String configurationName = (String) document.getProperty(
            Constants.CONFIGURATION_NAME_PROPERTY);

        if (configurationName != null) {
            // Configuration-specific commands take precedence, and the first one whose
            // prepareCommand() succeeds handles the whole event.
            for (Command command : Commands.getAllCommands(
                     configurationName + " contextualMenu")) {
                if (command.prepareCommand(view, null, x, y))
                    return command.executeCommand(view, null, x, y);
            }
        }
        
        for (Command command : Commands.getAllCommands("contextualMenu")) {
            if (command.prepareCommand(view, null, x, y))
                return command.executeCommand(view, null, x, y);
        }

        // Reached only when no contextualMenu command accepted the event.
        menuSpec = buildMenuSpec(view, x, y, configurationName,
                                 menuSpecList, menuItemSpecList);
        if (menuSpec == null)
            return EXECUTION_FAILED;
        
        showMenuSpec(menuSpec, view, point.x, point.y);
        return null;
    }
    
    // ---------------------------------------------------------------------
    // Non-ObdeLio public API
    // ---------------------------------------------------------------------
    
    /***
     * Used by <code>doExecute()</code> to automatically build a 
     * <code>MenuSpec</code> for <code>view</code>.
     * Useful for implementing your own contextual menu command.
     * @param view the DocumentView that received the "show menu" event
     * @param x indicates where shall be located the top-left corner of the
     * contextual menu in <code>view</code>
     * @param y indicates where shall be located the top-left corner of the
     * contextual menu in <code>view</code>
     * @return the built MenuSpec, null if no command generated a MenuSpec
     * in response to this "show menu" event
     ***/
    public static MenuSpec buildMenuSpec(
        DocumentView view, int x, int y)
    {
        // Fresh lists are passed so this static entry point never touches an instance's scratch
        // lists.
        Document document = view.getDocument();
        if (document == null)
            return null;

        String configurationName = (String) document.getProperty(
            Constants.CONFIGURATION_NAME_PROPERTY);
        
        return buildMenuSpec(
            view, x, y, configurationName, new ArrayList<MenuSpec>(),
            new ArrayList<MenuItemSpec>());
    }
    
    public ContextualMenu() {
        super(null);
    }
    
    private static MenuSpec buildMenuSpec(
        DocumentView view, int x, int y, String configurationName, 
        List<MenuSpec> menuSpecList, List<MenuItemSpec> menuItemSpecList)
    {
        // Setting the shared static list makes each CommandMenu executed below collect its
        // MenuSpec here instead of showing it; the finally block clears it even if a command
        // throws.
        collectedMenuSpecs = menuSpecList;

        try {
            if (configurationName != null) {
                for (Command command : Commands.getAllCommands(
                         configurationName + " contextualMenuItems")) {
                    if (command.prepareCommand(view, null, x, y))
                        command.executeCommand(view, null, x, y);
                }
            }
            
            for (Command command :
                     Commands.getAllCommands("contextualMenuItems")) {
                if (command.prepareCommand(view, null, x, y))
                    command.executeCommand(view, null, x, y);
            }
        } finally {
            collectedMenuSpecs = null;
        }

        MenuSpec menuSpec_ = null;
        int counter = 0; // # of items at the current menu level

        // Groups are laid out in order: while menuSpec_ is null their items go to the top-level
        // list, afterwards into the newest nested menu; before every non-empty group except the
        // first at a level, an empty MenuItemSpec is inserted and counted.
        for (MenuSpec spec : menuSpecList) {
            MenuItemSpec[] items = spec.items;
            if (items != null && items.length > 0) {
                if (menuSpec_ != null) {
                    if (counter > 0) {
                        menuSpec_.items = ArrayUtil.append(
                            menuSpec_.items, new MenuItemSpec());
                        ++counter;
                    }
                } else {
                    if (counter > 0) {
                        menuItemSpecList.add(new MenuItemSpec());
                        ++counter;
                    }
                }
                
                // With 20 items at the current level, the inserted empty item makes counter 21,
                // and a next group of 5 gives 26 > 25. A new nested MenuSpec is appended at this
                // level and becomes the level for this group, starting at counter 0. The first
                // group at a level is never moved, however long it is.
                if (counter > 0 && (counter + items.length) > 25) {
                    spec = new MenuSpec(Msg.msg("CM.more"),
                                        new MenuItemSpec[0]);
                    if (menuSpec_ != null) {
                        menuSpec_.items = ArrayUtil.append(
                            menuSpec_.items, spec);
                    } else {
                        menuItemSpecList.add(spec);
                    }
                    menuSpec_ = spec;
                    counter = 0;
                }
                
                if (menuSpec_ != null) {
                    menuSpec_.items = ArrayUtil.insert(
                        menuSpec_.items, counter, items);
                } else {
                    Collections.addAll(menuItemSpecList, items);
                }
                counter += items.length;
            }
        }
        
        // Collected specs are not kept beyond this call.
        menuSpecList.clear();

        if (!menuItemSpecList.isEmpty()) {
            MenuItemSpec[] items = new MenuItemSpec[menuItemSpecList.size()];
            menuItemSpecList.toArray(items);
            // menuItemSpecList no longer needed and cleared.
            menuItemSpecList.clear();
            // The top-level menu has no label; when overflow happened, the nested menus hang off
            // its last item.
            return new MenuSpec(null, items);
        } else {
            // null makes doExecute() report EXECUTION_FAILED.
            return null;
        }
    }
    
    private void updateSelection(DocumentView view, Point point)
    {
        // A click inside the current selection keeps it, so the menu acts on that selection.
        if (view.selectionContains(point.x, point.y))
            return;
        
        Node node = view.viewToModel(point.x, point.y);
        // Select closest (logical) parent unless node=null.
        if (node != null && node.getType() != Node.Type.ELEMENT)
            node = node.getParentElement();
        // Either nothing was hit or the hit node has no parent element; the selection is left
        // unchanged.
        if (node == null)
            return;
        
        // pickText() fills the reused textOffset and reports whether the point lies on text.
        boolean textNodeHit = view.pickText(point.x, point.y, textOffset);
        
        MarkManager markManager = view.getMarkManager();
        // Mark changes are batched between beginMark() and endMark(); MARK and SELECTED2 are
        // dropped so the result is either a caret or a single selected node.
        markManager.beginMark();
        markManager.remove("MARK");
        markManager.remove("SELECTED2");
        
        // A text hit is used only when its text node is a direct child of the chosen element; the
        // caret is then placed there and SELECTED removed.
        if (textNodeHit && textOffset.text.getParent() == node) {
            markManager.remove("SELECTED");
            markManager.set(
                "DOT", textOffset.text, textOffset.offset, true);
                
            // point.y will be inside the DOT line.
            Rectangle rect = view.modelToView(
                textOffset.text, textOffset.offset);
            if (rect != null) 
                point.y = rect.y + rect.height - 1;
        } else {
            // Otherwise the element itself is selected and DOT is kept inside it.
            markManager.set("SELECTED", node);
            view.ensureDotIsInside(node);
        }
    
        markManager.endMark();
    }
    
    /**
     * Reused on each execution; updateSelection() writes into it and doExecute() reads it back.
     */
    private Point point = new Point();
    private TextOffset textOffset = new TextOffset();
    /**
     * Scratch lists handed to buildMenuSpec(); both are empty again when it returns normally.
     */
    private ArrayList<MenuSpec> menuSpecList = new ArrayList<MenuSpec>();
    private ArrayList<MenuItemSpec> menuItemSpecList = 
        new ArrayList<MenuItemSpec>();
}
