/*
 * Turns a configuration's named menu into toolbar buttons. The "menu" entry's spec named by
 * specName is flattened, submenus included, into one row of buttons. Separators are requested by
 * submenu starts and by items with no label, and emitted only just before the next real button.
 * Each button's action is the item's command itself when it is an AppAction, otherwise an
 * EditAction wrapping it; items with no usable icon get no button. The actions that got buttons
 * are kept in configSpecificActions.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.xmledit.gadget.Command;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.MenuInfo;
import com.obdelio.xmleditapp.kit.AppAction;
import com.obdelio.xmleditapp.kit.AppMenuItems;
import com.obdelio.xmleditapp.kit.EditAction;

import java.util.ArrayList;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;

public final class ConfigSpecificMenuToToolBarItems
    extends ConfigSpecificToolBarItems
{
    protected void installConfigSpecificButtons(Configuration config)
    {
        MenuInfo info = (MenuInfo)config.get("menu");
        if (info != null) {
            MenuInfo.MenuSpec menuSpec = info.getMenuSpec(specName);
            if (menuSpec != null) {
                installConfigSpecificButtons(menuSpec, 
                                             ConfigSpecificMenuItems.configId(config));
            }
        }
    }

    protected void installConfigSpecificButtons(MenuInfo.MenuSpec menuSpec,
                                                String configId)
    {
        // An empty menu adds nothing and leaves configSpecificActions as it was.
        if (menuSpec.items.length == 0) {
            return;
        }

        // For the first config-specific button the toolbar's first component is removed; otherwise
        // a separator divides the new buttons from those already there.
        if (firstConfigSpecificButton == 0) {
            toolBar.remove(0);
        } else {
            toolBar.addSeparator();
        }

        //---------- configSpecificActions ----------

        ArrayList tmp = new ArrayList();
        // One-element arrays let the recursive addButtons calls share the action counter and the
        // pending-separator flag.
        int[] actionId = new int[1];
	boolean[] separator = new boolean[1];

        addButtons(menuSpec.items, configId, tmp, actionId, separator);

        configSpecificActions = new AppAction[tmp.size()];
        tmp.toArray(configSpecificActions);
    }

    private void addButtons(MenuInfo.MenuItemSpec[] items, String configId,
                            ArrayList actions, int[] actionId, boolean[] separator)
    {
        for (int i = 0; i < items.length; ++i) {
            MenuInfo.MenuItemSpec item = items[i];

            if (item instanceof MenuInfo.MenuSpec) {
                // Recurse.
                MenuInfo.MenuSpec submenu = (MenuInfo.MenuSpec)item;
		// Empty submenus add nothing, not even a separator.
		if (submenu.items.length > 0) {
		    separator[0] = true;
		    addButtons(submenu.items, configId, actions, actionId,
                               separator);
		}
            } else if (item.label == null) {
                // Several label-less items in a row collapse into one pending separator, and
                // trailing ones produce none.
                separator[0] = true;
            } else {
                AppAction action = createAction(item, configId, actionId);
                if (action != null) {
                    actions.add(action);

                    // A submenu at the very start sets the flag, so a separator can precede even
                    // the first button.
                    if (separator[0]) {
			separator[0] = false;
			toolBar.addSeparator();
		    }

                    JButton button = toolBar.add(action);
                    button.setFocusable(false);
                    DialogUtil.configureToolBarButton(button);
                }
            }
        }
    }

    private AppAction createAction(MenuInfo.MenuItemSpec item,
                                   String configId,
                                   int[] actionId)
    {
        AppAction action = new EditAction(
            item.commandName, item.commandParameter, true);

        Icon icon;
        Command command = ((EditAction)action).getCommand();

        // A command that is itself an AppAction replaces the wrapper and is initialised only if no
        // App is set yet; its own icon is preferred over the item's.
        if (command instanceof AppAction) {
            action = (AppAction)command;

            if (action.getApp() == null) {
                action.initApp(app, actionId(configId, actionId));
            }

            icon = action.getIcon();
            if (icon == null) {
                icon = item.icon;
            }
        } else {
            action.initApp(app, actionId(configId, actionId));
            icon = item.icon;
        }

        // The blank icon that a menu gave the shared command to line up its label is no icon.
        if (icon == null || icon == AppMenuItems.PLACEHOLDER_ICON) {
            // Returning null means no button and no entry in configSpecificActions; any pending
            // separator waits for the next button.
            return null;
        }

        action.putValue(Action.SMALL_ICON, icon);

        // Copy item.label and remove trailing ellipsis if any.
        String label = DialogUtil.buttonLabel(item.label);
        // e.g. "Insert..." becomes "Insert".
        if (label.endsWith("...")) {
            label = label.substring(0, 
                                    // Remove "..."
                                    label.length() - 3);
        }

        // The label becomes the button's tooltip text.
        action.putValue(Action.SHORT_DESCRIPTION, label);

        return action;
    }
}
