/*
 * Shows a popup menu of editing commands whose layout is fixed at construction. The constructor
 * merges a fixed Edit menu with an optional main menu and turns the result into a MenuSpec through
 * BindingSpec. editMenuOffset records where the Edit items landed, or -1 when there are none. Each
 * execution may select the element under the pointer and may show key shortcuts. When the Edit
 * items are present it relabels undo, redo and repeat from the view's undo manager and command
 * history. It then picks a screen position and shows the menu.
 */
package com.obdelio.xmledit.command;

import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.edit.CommandHistory;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.edit.UndoManager;
import com.obdelio.xmledit.gadget.Binding;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.MenuItemSpec;
import com.obdelio.xmledit.gadget.MenuSpec;
import com.obdelio.xmledit.gadget.UserInput;
import com.obdelio.xmledit.view.BindingSpec;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.NodeViewPart;

import java.awt.Point;
import java.awt.Rectangle;

// Displays a contextual menu grouping the most common editing commands,
// optionally combined with a custom main menu.
public class CommandMenu implements Command
{
    // Values for the editMenuPlacement_ parameter of the
    // CommandMenu(Menu,int) constructor.

    public static final int NO_EDIT_MENU = 0;
    public static final int PREPEND_EDIT_MENU = 1;
    public static final int APPEND_EDIT_MENU = 2;

    /**
     * Built once in the constructor and changed in place by each execution, which overwrites item
     * labels and shortcuts.
     */
    private MenuSpec menuSpec;
    /**
     * Index in menuSpec.items of the first Edit item, or -1 when there are no Edit items; undo,
     * redo and repeat sit at this index plus 0, 1 and 2 because EDIT_MENU begins with them.
     */
    private int editMenuOffset;
    /**
     * Reused for each hit test in executeCommand.
     */
    private Point point;

    // If editMenuPlacement_ specifies PREPEND_EDIT_MENU or
    // APPEND_EDIT_MENU, the items of the "Edit" menu are added before or
    // after the items of the main menu, separated from them by a separator.
    // If mainMenu_ is null, editMenuPlacement_ is ignored and a "Edit" menu
    // is used as the main menu itself.
    public CommandMenu(BindingSpec.Menu mainMenu_, int editMenuPlacement_)
        throws IllegalArgumentException
    {
        this.point = new Point();

        // Without a main menu the Edit items alone form the menu, starting at index 0.
        if( mainMenu_ == null )
        {
            this.editMenuOffset = 0;
            mainMenu_ = EDIT_MENU.copy();
        }
        else
        {
            switch( editMenuPlacement_ )
            {
            case PREPEND_EDIT_MENU:
                {
                    this.editMenuOffset = 0;

                    BindingSpec.Menu editMenu = EDIT_MENU.copy();

                    // Room for the Edit items, one separator and the main items: with the 21 items
                    // of EDIT_MENU and a 5-item main menu that is 27 slots, with the separator at
                    // 21 and the main items at 22 to 26.
                    BindingSpec.MenuItem[] items = new BindingSpec.MenuItem[
                        editMenu.items.length + 1 + mainMenu_.items.length];

                    System.arraycopy(editMenu.items, 0, // src, src_pos,
                        items, 0,                       // dst, dst_pos,
                        editMenu.items.length);         // length

                    items[editMenu.items.length] = new BindingSpec.MenuItem(); // separator

                    System.arraycopy(mainMenu_.items, 0, // src, src_pos,
                                items,
                                editMenu.items.length + 1,  // dst, dst_pos,
                                mainMenu_.items.length);    // length

                    mainMenu_ = new BindingSpec.Menu(mainMenu_.label, items);
                }
                break;

            case APPEND_EDIT_MENU:
                {
                    // The Edit items follow the main items and a separator: with 5 main items the
                    // separator is at 5 and undo at 6.
                    this.editMenuOffset = mainMenu_.items.length + 1;

                    BindingSpec.Menu editMenu = EDIT_MENU.copy();

                    BindingSpec.MenuItem[] items = new BindingSpec.MenuItem[
                        mainMenu_.items.length + 1 + editMenu.items.length];

                    System.arraycopy(mainMenu_.items, 0, // src, src_pos,
                        items, 0,                       // dst, dst_pos,
                        mainMenu_.items.length);        // length

                    items[mainMenu_.items.length] = new BindingSpec.MenuItem(); // separator

                    System.arraycopy(editMenu.items, 0,  // src, src_pos,
                        items, mainMenu_.items.length + 1, // dst, dst_pos,
                        editMenu.items.length);          // length

                    mainMenu_ = new BindingSpec.Menu(mainMenu_.label, items);
                }
                break;

            case NO_EDIT_MENU:
            default:
                // -1 turns off relabeling of undo, redo and repeat in executeCommand.
                this.editMenuOffset = -1;
                break;
            }
        }

        UserInput input = UserInput.get(4, 0, 501);
        Binding binding = new BindingSpec(input, mainMenu_).toBinding();
        // A null binding, which the message ties to unregistered commands, makes construction
        // fail.
        if( binding == null )
        {
            throw new IllegalArgumentException(
                "some of the commands have not been registered");
        }
        this.menuSpec = binding.getMenuSpec();
    }

    public boolean prepareCommand(Gadget c, String param, int x, int y)
    {
        DocumentView view = (DocumentView) c;
        return (view.getDocument() != null);
    }

    public Object executeCommand(Gadget c, String param, int x, int y)
    {
        DocumentView view = (DocumentView) c;
        MarkManager markMgr = view.getMarkManager();

        boolean keepShortcuts = false;
        boolean selectElement = false;

        if( param != null )
        {
            // Both flags are found anywhere in the parameter, so they can be combined, as in
            // "[showShortcuts][selectElement]".
            keepShortcuts = (param.indexOf("[showShortcuts]") >= 0);
            selectElement = (param.indexOf("[selectElement]") >= 0);
        }

        // The element under the pointer is selected only when nothing is selected and the dot and
        // mark do not span a range; a mark at the same place as the dot counts as no range.
        if( selectElement )
        {
            if( markMgr.getSelected() != null )
                selectElement = false;
            else
            {
                TextLocation dot = markMgr.getDot();
                TextLocation mark = markMgr.getMark();
                if( dot != null && mark != null &&
                    (mark.getTextNode() != dot.getTextNode() ||
                     mark.getOffset() != dot.getOffset()) )
                    selectElement = false;
            }

            if( selectElement )
            {
                point.x = x;
                point.y = y;
                // Finds the innermost gadget at the pointer; a non-element node is replaced by its
                // parent element before it is selected.
                Gadget deepest = view.findGadgetAt(point);
                // When the point is not over a node view (or there is no point, from the
                // keyboard), the selection is left as is and the menu is still shown.
                if( deepest instanceof NodeViewPart )
                {
                    Node node = ((NodeViewPart) deepest).getView().getModel();
                    if( node.getNodeType() != 4 ) // not an element
                        node = node.getParentElement();

                    view.selectNode(node);
                }
            }
        }

        // Each command item then shows the trigger of a matching key binding, searched in submenus
        // as well.
        if( keepShortcuts )
            updateShortcuts(view.getBindings(), menuSpec, true);

        if( editMenuOffset >= 0 )
        {
            // Update menu.

            UndoManager undo = view.getUndoManager();
            if( undo != null )
            {
                // The undo label names the top undo action by its description, or else by its
                // default description; with no action the plain label is used.
                MenuItemSpec undoItem = menuSpec.items[editMenuOffset + 0];
                if( undoItem != null )
                {
                    String action = null;
                    UndoManager.Action undoAction = undo.getTopUndoAction();
                    if( undoAction != null )
                    {
                        action = undoAction.getDescription();
                        if( action == null )
                            action = undoAction.getDefaultDescription();
                    }

                    if( action != null )
                        undoItem.label = Msg.msg("EM.undoAction", action);
                    else
                        undoItem.label = Msg.msg("EM.undo");
                }

                // Redo follows the same rule with the top redo action.
                MenuItemSpec redoItem = menuSpec.items[editMenuOffset + 1];
                if( redoItem != null )
                {
                    String action = null;
                    UndoManager.Action redoAction = undo.getTopRedoAction();
                    if( redoAction != null )
                    {
                        action = redoAction.getDescription();
                        if( action == null )
                            action = redoAction.getDefaultDescription();
                    }

                    if( action != null )
                        redoItem.label = Msg.msg("EM.redoAction", action);
                    else
                        redoItem.label = Msg.msg("EM.redo");
                }
            }

            CommandHistory history = view.getCommandHistory();
            if( history != null )
            {
                MenuItemSpec repeatItem = menuSpec.items[editMenuOffset + 2];
                if( repeatItem != null )
                {
                    // The last recorded command names the repeat item; an empty history gives -1
                    // and the plain label.
                    int pos = history.getCommandCount() - 1;
                    String action = null;

                    if( pos >= 0 )
                        action = history.getCommand(pos).getDescription();

                    if( action != null )
                        repeatItem.label = Msg.msg("EM.repeatAction", action);
                    else
                        repeatItem.label = Msg.msg("EM.repeat");
                }
            }
        }

        // Negative coordinates mean no pointer position. The menu then goes to the centre of the
        // dot's rectangle, else of the selected node, else of the visible viewport, each step
        // running only while a coordinate is still negative.
        if( (x < 0) || (y < 0) )
        {
            // Attempt to locate the menu near the text location where dot is
            // located.
            TextLocation dot = markMgr.getDot();
            if( dot != null )
            {
                Rectangle r = view.modelToView(dot.getTextNode(), dot.getOffset());
                if( r != null )
                {
                    x = r.x + r.width/2;
                    y = r.y + r.height/2;
                }
            }
        }

        if( (x < 0) || (y < 0) )
        {
            // Attempt to locate the menu near the center of the selected
            // node.
            NodeMark selected = markMgr.getSelected();
            if( selected != null )
            {
                Rectangle r = view.modelToView(selected.getNode());
                if( r != null )
                {
                    x = r.x + r.width/2;
                    y = r.y + r.height/2;
                }
            }
        }

        if( (x < 0) || (y < 0) )
        {
            // Locate the menu at the center of the visible viewport.
            Rectangle r = view.getVisibleRectangle();
            x = r.x + r.width/2;
            y = r.y + r.height/2;
        }

        view.showMenu(menuSpec, x, y);

        return null;
    }

    /**
     * Walks the menu tree depth first, recursing into submenus; items without a command are left
     * as they are.
     */
    private static final void updateShortcuts(
        Binding[] bindings_, MenuSpec spec_, boolean show_)
    {
        MenuItemSpec[] items = spec_.items;
        for( int i = 0; i < items.length; ++i )
        {
            MenuItemSpec item = items[i];
            if( item instanceof MenuSpec )
                updateShortcuts(bindings_, (MenuSpec) item, show_);
            else if( item.command != null )
            {
                if( !show_ )
                    item.shortcut = null;
                else
                {
                    Binding binding = DocumentView.findBinding(
                        bindings_, item.command, item.parameter);
                    // Only a key binding gives shortcut text; any other binding, or none, clears
                    // the shortcut.
                    if( (binding != null) && binding.isKeyBinding() )
                        item.shortcut = binding.triggerToString();
                    else
                        item.shortcut = null;
                }
            }
        }
    }

    /**
     * The first three items must stay undo, redo and repeat, since executeCommand relabels them by
     * position from editMenuOffset.
     */
    private static final BindingSpec.Menu EDIT_MENU =
        new BindingSpec.Menu(null,
            new BindingSpec.MenuItem[] {
            new BindingSpec.MenuItem(Msg.msg("EM.undo"), "undo", null),
            new BindingSpec.MenuItem(Msg.msg("EM.redo"), "redo", null),
            new BindingSpec.MenuItem(Msg.msg("EM.repeat"), "repeat", null),
            new BindingSpec.MenuItem(),

            new BindingSpec.MenuItem(Msg.msg("EM.cut"), "cut", "[implicitElement]"),
            new BindingSpec.MenuItem(Msg.msg("EM.copy"), "copy", "[implicitElement]"),
            new BindingSpec.MenuItem(Msg.msg("EM.pasteBefore"), "paste", "before[implicitElement]"),
            new BindingSpec.MenuItem(Msg.msg("EM.paste"), "paste", "toOrInto"),
            new BindingSpec.MenuItem(Msg.msg("EM.pasteAfter"), "paste", "after[implicitElement]"),
            new BindingSpec.MenuItem(Msg.msg("EM.delete"), "delete", "[implicitElement]"),
            new BindingSpec.MenuItem(Msg.msg("EM.forceDeletion"), "delete", "force[implicitElement]"),
            new BindingSpec.MenuItem(),

            new BindingSpec.MenuItem(Msg.msg("EM.replace"), "replace", "[implicitElement]"),

            new BindingSpec.MenuItem(Msg.msg("EM.insertBefore"), "insert", "before[implicitElement]"),
            new BindingSpec.MenuItem(Msg.msg("EM.insert"), "insert", "into"),
            new BindingSpec.MenuItem(Msg.msg("EM.insertAfter"), "insert", "after[implicitElement]"),

            new BindingSpec.MenuItem(Msg.msg("EM.convert"), "convert", "[implicitElement]"),
            new BindingSpec.MenuItem(Msg.msg("EM.wrap"), "wrap", "[implicitElement]"),
            new BindingSpec.MenuItem(),

            new BindingSpec.MenuItem(Msg.msg("EM.split"), "split", null),
            new BindingSpec.MenuItem(Msg.msg("EM.join"), "join", null)
    });

}
