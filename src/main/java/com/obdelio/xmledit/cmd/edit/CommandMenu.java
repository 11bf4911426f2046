/*
 * Shows a popup menu described by a BindingSpec.Menu, converting it once into a MenuSpec that is
 * cached in menuSpec. On each execution prepareMenuSpec() returns the cached spec, or, when a
 * parameter is given, a copy whose labels, shortcuts and item parameters containing '%' have been
 * substituted from the parameter and its split arguments. showMenuSpec() either adds the spec to
 * the static collectedMenuSpecs list while a ContextualMenu is gathering items, or pops the menu
 * up. When a coordinate is negative, the menu is placed under DOT, on the selected node, or in the
 * middle of the visible area, in that order of preference.
 */
package com.obdelio.xmledit.cmd.edit;

import com.obdelio.util.StringUtil;
import com.obdelio.xmledit.cmd.RecordMacro;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.gadget.Binding;
import com.obdelio.xmledit.gadget.MenuItemSpec;
import com.obdelio.xmledit.gadget.MenuSpec;
import com.obdelio.xmledit.gadget.UserInput;
import com.obdelio.xmledit.view.BindingSpec;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Rectangle;
import java.util.List;

/***
 * "menu" property of a command definition.
 ***/
public class CommandMenu extends RecordableCommand
    implements RecordMacro.Abort {

    // ---------------------------------------------------------------------
    // ObdeLio API
    // ---------------------------------------------------------------------
    
    public boolean prepare(DocumentView view, String parameter, int x, int y)
    {
        // Enabled whenever the view has a document; whether a menu can actually be built is only
        // found out at execution.
        return view.getDocument() != null;
    }
    
    // ---------------------------------------------------------------------
    // Non-ObdeLio API
    // ---------------------------------------------------------------------
    
    public CommandMenu(BindingSpec.Menu menu)
    {
        // Is null for a ContextualMenu, which fills menuSpec itself.
        this.menu = menu;
    }

    protected Object doExecute(DocumentView view, String parameter,
                               int x, int y)
    {
        MenuSpec menuSpec_ = prepareMenuSpec(view, parameter, x, y);
        // A missing spec, for example when the binding yields none, is reported as a failure
        // instead of showing nothing.
        if (menuSpec_ == null)
            return EXECUTION_FAILED;

        showMenuSpec(menuSpec_, view, x, y);
        return null;
    }
    
    // ---------------------------------------------------------------------
    // Non-ObdeLio protected API
    // ---------------------------------------------------------------------
    
    protected MenuSpec prepareMenuSpec(
        DocumentView view, String parameter, int x, int y)
    {
        // The conversion is done lazily on first use and cached; a subclass that has already set
        // menuSpec skips it.
        if (menuSpec == null && menu != null)
            menuSpec = toMenuSpec(menu);

        MenuSpec menuSpec_ = menuSpec;
        // Substitution works on menuSpec.copy(), not on the cached spec itself.
        if (menuSpec_ != null && parameter != null)
            menuSpec_ = parameterizeMenuSpec(menuSpec_, parameter);
        
        return menuSpec_;
    }

    protected static final MenuSpec toMenuSpec(BindingSpec.Menu menu)
    {
        // The UserInput only serves to build a BindingSpec; only the resulting MenuSpec is kept,
        // and null is returned when toBinding() yields no binding.
        UserInput input = UserInput.get(4, 0, 501);
        Binding binding = new BindingSpec(input, menu).toBinding();
        return binding == null ? null : binding.getMenuSpec();
    }

    // ---------------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------------

    protected static final MenuSpec parameterizeMenuSpec(
        MenuSpec menuSpec, String parameter)
    {
        MenuSpec copy = menuSpec.copy();
        // Both the split argument array and the whole parameter string are handed to
        // substituteVars() for every item.
        parameterizeMenuSpec(copy, StringUtil.splitArguments(parameter),
                             parameter);
        return copy;
    }

    private static final void parameterizeMenuSpec(
        MenuSpec menuSpec, String[] args, String parameter)
    {
        for (MenuItemSpec item : menuSpec.items) {
            // Only strings containing '%' go through substitution; all others are left untouched.
            if (item.label != null && item.label.indexOf('%') >= 0) {
                item.label = StringUtil.substituteVars(
                    item.label, null, null, args, parameter, false);
            }
            
            // Submenus recurse with the same arguments; for them only the label is substituted,
            // while shortcut and parameter are handled for plain items only.
            if (item instanceof MenuSpec) {
                parameterizeMenuSpec((MenuSpec) item, args, parameter);
            } else {
                if (item.shortcut != null && item.shortcut.indexOf('%') >= 0) {
                    item.shortcut = StringUtil.substituteVars(
                        item.shortcut, null, null, args, parameter, false);
                }
                
                if (item.parameter != null && 
                    item.parameter.indexOf('%') >= 0) {
                    item.parameter = StringUtil.substituteVars(
                        item.parameter, null, null, args, parameter, false);
                }
            }
        }
    }

    protected void showMenuSpec(MenuSpec menuSpec_, DocumentView view,
                                int x, int y)
    {
        // While this static list is non-null, the spec is collected instead of shown, so the
        // contextual menu can merge it with others.
        if (collectedMenuSpecs != null) { // Inside ContextualMenu
            collectedMenuSpecs.add(menuSpec_);
            return;
        }
        MarkManager markManager = view.getMarkManager();
        // Each fallback below runs only while x or y is still negative, so the first one that
        // yields a rectangle wins.
        if (x < 0 || y < 0) {
            // Center the menu horizontally on DOT and place it right
            // under DOT.
            TextLocation loc = markManager.getDot();
            if (loc != null) {
                Rectangle rect = view.modelToView(
                    loc.getTextNode(), loc.getOffset());
                if (rect != null) {
                    // With rect x=10, y=20, width=4, height=16 this gives (12, 35): centred
                    // horizontally on DOT and on the last pixel row of its line.
                    x = rect.x + rect.width / 2;
                    y = rect.y + rect.height - 1;
                }
            }
        }
        if (x < 0 || y < 0) {
            // Center the menu on the selected node.
            NodeMark mark = markManager.getSelected();
            if (mark != null) {
                Rectangle rect = view.modelToView(mark.getNode());
                if (rect != null) {
                    x = rect.x + rect.width / 2;
                    y = rect.y + rect.height / 2;
                }
            }
        }
        // The visible rectangle is the last resort and is used without a null check.
        if (x < 0 || y < 0) {
            // Center the menu on the visibleRectangle.
            Rectangle rect = view.getVisibleRectangle();
            x = rect.x + rect.width / 2;
            y = rect.y + rect.height / 2;
        }
        
        view.showMenu(menuSpec_, x, y);
    }
    
    /***
     * MenuSpec built from <code>menu</code> or provided by subclasses. 
     * <code>prepareMenuSpec()</code> makes a copy of this
     * MenuSpec when a <code>parameter</code> is specified.
     ***/
    protected MenuSpec menuSpec;
    
    /**
     * Static, so shared by every command instance; ContextualMenu sets it while running
     * contextualMenuItems commands and resets it to null in a finally block.
     */
    static List<MenuSpec> collectedMenuSpecs;

    /***
     * The <code>menu</code> property of the associated Command definition,
     * <code>null</code> for a 
     * <a href='ContextualMenu.html'>ContextualMenu</a>.
     ***/ 
    public final BindingSpec.Menu menu;
}
