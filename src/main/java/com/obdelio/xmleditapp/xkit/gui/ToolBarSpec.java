/*
 * Describes a tool bar whose items are separators, actions, tools and named toolBarItems blocks,
 * and turns it into a JToolBar. It reuses StatusBarSpec's parsing and its items array, adding only
 * the toolBarItems child and storing finished specs in guiSpec.toolBarSet. createToolBar walks the
 * items in document order and resolves each name against the guiSpec action, tool or toolBarItems
 * set. An undefined name is reported and that item skipped, while the rest of the tool bar is
 * still built.
 */
package com.obdelio.xmleditapp.xkit.gui;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.util.ArrayUtil;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppAction;
import com.obdelio.xmleditapp.kit.AppTool;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JToolBar;

import org.xml.sax.Attributes;

final class ToolBarSpec extends StatusBarSpec {
    public ToolBarSpec() {
        super("toolBar");
    }

    /**
     * Redirects where the parent stores finished specs, so tool bars are found later by ToolBarRef
     * through toolBarSet.get(name).
     */
    protected Map<String,GUIItemSpec> getStatusBarSet(GUISpec guiSpec) {
        return guiSpec.toolBarSet;
    }

    // implements GUIItemSpec

    public void startElement(String elementLocalName,
                             Attributes attributes, GUISpec guiSpec) {
        if ("toolBarItems".equals(elementLocalName)) {
            String toolBarItemsName = getNMTOKEN(attributes, "name", null);
            if (toolBarItemsName == null) {
                missingOrInvalidAttribute("name", guiSpec);
            } else {
                // Stretch is fixed at 0.0 for this kind of item; the new item goes after those
                // already read, keeping document order.
                items = ArrayUtil.append(
                        items,
                        new Item(ItemType.TOOL_BAR_ITEMS,
                                 toolBarItemsName, 0.0));
            }
        } else {
            // Every other element, including the toolBar element itself, is left to
            // StatusBarSpec.startElement.
            super.startElement(elementLocalName, attributes, guiSpec);
        }
    }

    /**
     * Return a {@code JToolBar} or {@code null} if this spec has no items.
     */
    public JToolBar createToolBar(boolean vertical,
                                  GUISpec guiSpec, App app) {
        // last is the index of the final item, -1 when there are none, and is also used below to
        // check where a toolBarItems entry sits.
        int last = items.length-1;

        if (last < 0) {
            return null;
        }

        JToolBar toolBar =
            new JToolBar(vertical ? JToolBar.VERTICAL : JToolBar.HORIZONTAL);
                
        for (int i = 0; i <= last; ++i) {
            Item item = items[i];

            switch (item.type) {
            case SEPARATOR:
                toolBar.addSeparator();
                break;
                    
            case ACTION: {
                ActionSpec actionSpec =
                    (ActionSpec)guiSpec.actionSet.get(item.name);
                if (actionSpec == null) {
                    componentNotDefined("action", item.name, guiSpec);
                } else {
                    AppAction action = actionSpec.createAction(guiSpec, app);
                    // createAction may yield null, in which case no button is added.
                    if (action != null) {
                        ToolBarButton button = new ToolBarButton(action);
                        toolBar.add(button);

                        // setDisabledIcons needs the button, so it runs only after the button is
                        // built and added.
                        action.setDisabledIcons(button);
                    }
                }
             } break;

            case TOOL_BAR_ITEMS: {
                ToolBarItemsSpec toolBarItemsSpec =
                    (ToolBarItemsSpec)guiSpec.toolBarItemsSet.get(item.name);

                if (toolBarItemsSpec == null) {
                    componentNotDefined("toolBarItems", item.name, guiSpec);
                } else {
                    // A toolBarItems block whose count is 0 is allowed only as the last item; e.g.
                    // with three items, such a block at index 1 is reported by mustBeLastComponent
                    // and adds nothing, while at index 2 it is built.
                    if (toolBarItemsSpec.count > 0 || i == last) {
                        toolBarItemsSpec.createToolBarItems(toolBar,
                                                            guiSpec, app);
                    } else {
                        mustBeLastComponent("toolBarItems", item.name,
                                            "toolBar", guiSpec);
                    }
                }
             } break;
                    
             case TOOL: {
                ToolSpec toolSpec = (ToolSpec)guiSpec.toolSet.get(item.name);

                if (toolSpec == null) {
                    componentNotDefined("tool", item.name, guiSpec);
                } else {
                    AppTool tool = toolSpec.createTool(guiSpec, app);
                    if (tool != null) {
                        toolBar.add((Component)tool);
                    }
                }
              } break;
             }
        }

        // Applied once, after every item is in place.
        DialogUtil.configureToolBar(toolBar);

        if (helpId != null) {
            app.setHelpId(toolBar, helpId);
        }

        return toolBar;
    }

    /**
     * Fetches the tooltip from the action on every request, so the text follows the AppAction
     * instead of a value fixed when the button was made.
     */
    private static final class ToolBarButton extends JButton {
        public ToolBarButton(AppAction action) {
            super(action);
        }

        public String getToolTipText(MouseEvent event) {
            // The cast holds because the constructor takes an AppAction; it fails if another
            // Action type is later set on the button.
            AppAction appAction = (AppAction)getAction();
            return appAction.getToolTip();
        }
    }
}
