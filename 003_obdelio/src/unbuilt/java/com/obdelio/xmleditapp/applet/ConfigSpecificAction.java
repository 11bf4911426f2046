/*
 * Action that, when triggered from a button, pops up a menu built from the menu spec named
 * specName in the active document's configuration. activeEditorChanged tracks the configuration of
 * the active document and installs or removes that menu, swapping the action's icon, tooltip and
 * enabled state. initApp must run first, since it records the original label and icon that are
 * restored on removal. Each command item becomes an AppAction whose ID joins this action's id, the
 * configuration ID and a running counter.
 */
package com.obdelio.xmleditapp.applet;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.MenuIcon;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.MenuInfo;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppAction;
import com.obdelio.xmleditapp.kit.AppMenuItems;
import com.obdelio.xmleditapp.kit.EditAction;
import com.obdelio.xmleditapp.kit.OpenedDocument;
import com.obdelio.xmleditapp.kit.part.ConfigSpecificMenuItems;

import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;

public final class ConfigSpecificAction extends AppAction {
    /**
     * Name of the menu spec looked up in the configuration's "menu" info; set through
     * setSpecificationName before activeEditorChanged uses it.
     */
    private String specName;

    // Set from initApp().
    private String originalLabel;
    private Icon originalIcon;

    // Set from activeEditorChanged().
    private Configuration installedConfig; 
    private JPopupMenu popupMenu;
    /**
     * Every action placed in the popup, including those in submenus; null when none were created
     * or no menu is installed.
     */
    private AppAction[] configSpecificActions;

    @Override
    public void actionPerformed(ActionEvent ev) {
        // No popup means no configuration menu is installed, so the event is ignored.
        if(popupMenu == null) {
            return;
        }

        AbstractButton source = null;

        Object obj = ev.getSource();
        if(obj != null && obj instanceof AbstractButton) {
            source = (AbstractButton)obj;
        }

        if(source != null) {
            // Enabled states are refreshed just before display, so the items reflect the current
            // editing context.
            if(configSpecificActions != null) {
                for(AppAction action : configSpecificActions) {
                    action.updateEnabled();
                }
            }

            // The popup opens just below the button: x 0 and y equal to the button's height.
            popupMenu.show(source, 0, source.getHeight());
        }
    }

    @Override
    public void doIt() {
        // Dummy.
    }

    /**
     * Enabling is set instead when the menu is installed or removed.
     */
    @Override
    public void updateEnabled() {
        // Dummy.
    }
    
    // ---------------------------------------------------------------------

    public void setSpecificationName(String specName) {
        this.specName = specName;
    }

    public String getSpecificationName() {
        return this.specName;
    }

    // ---------------------------------------------------------------------

    @Override
    public void initApp(App app, String id) {
        super.initApp(app, id);

        // Kept so uninstallConfigSpecificMenu can restore the tooltip and icon; the action starts
        // disabled until a configuration with a matching menu is active.
        originalLabel = DialogUtil.buttonLabel(getLabel());
        originalIcon = getIcon();

        setEnabled(false);
    }

    @Override
    public void activeEditorChanged() {
 	OpenedDocument openedDocument = app.getActiveOpenedDocument();
        if(openedDocument == null) {
            if(installedConfig != null) {
                if(configSpecificActions != null) {
                    uninstallConfigSpecificMenu();
                }
                installedConfig = null;
            }
        } else {
            Configuration newConfig = openedDocument.getConfiguration();
            // Configurations are compared by identity, so nothing is rebuilt while documents share
            // one configuration object. installedConfig is set even when no matching menu spec
            // exists, which avoids repeated lookups for that configuration.
            if(newConfig != installedConfig) {
                if(installedConfig != null) {
                    // Switching between two different configurations.
                    if(configSpecificActions != null) {
                        uninstallConfigSpecificMenu();
                    }
                    installedConfig = null;
                }
                if(newConfig != null) {
                    installedConfig = newConfig;
                    MenuInfo menuInfo = (MenuInfo)newConfig.get("menu");
                    if(menuInfo != null) {
                        MenuInfo.MenuSpec menuSpec = menuInfo.getMenuSpec(specName);
                        if(menuSpec != null) {
                            // ID of the configuration, used to build the IDs
                            // of the menu items.
                            String configId = ConfigSpecificMenuItems.configId(newConfig);
                            installConfigSpecificMenu(newConfig.getIcon(),
                                                      menuSpec, configId);
                        }
                    }
                }
            }
        }

        editingContextChanged();
    }

    private void uninstallConfigSpecificMenu() {
	popupMenu = null;
        configSpecificActions = null;

	setIcon(originalIcon);
	setToolTip(originalLabel);
	setEnabled(false);
    }

    private void installConfigSpecificMenu(Icon configIcon,
	                                   MenuInfo.MenuSpec configSpec,
                                           String configId) {
	if(configIcon != null) {
	    setIcon(new MenuIcon(configIcon));
	}

	popupMenu = new JPopupMenu();
        ArrayList<AppAction> actions = new ArrayList<AppAction>();

        // addMenuItems() computes an ID for each new menu item.
        int[] counter = new int[1];
        // The array lets the recursion share one counter, so IDs keep increasing across submenus.
        addMenuItems(popupMenu, configSpec.items,
                     actions, configId, counter);

        int n = actions.size();
        if(n > 0) {
            configSpecificActions = new AppAction[n];
            actions.toArray(configSpecificActions);
        } else {
            configSpecificActions = null;
        }

	setToolTip(DialogUtil.buttonLabel(configSpec.label));
	// The button is enabled only if at least one command item was created; separators and submenus
	// alone don't count.
	setEnabled(n > 0);
    }

    /**
     * Walks the spec tree depth first: a MenuSpec with items becomes a submenu filled recursively,
     * an empty one is skipped, an item with a null label becomes a separator, and any other item
     * becomes an action added to both the container and the actions list. container is either a
     * JPopupMenu or a JMenu.
     */
    private void addMenuItems(Object container, MenuInfo.MenuItemSpec[] items,
                              ArrayList<AppAction> actions, String configId,
                              int[] counter) {
	for(MenuInfo.MenuItemSpec item : items) {
	    if(item instanceof MenuInfo.MenuSpec) {
		MenuInfo.MenuSpec menuSpec =
                    (MenuInfo.MenuSpec)item;
		if(menuSpec.items.length > 0) {
		    JMenu submenu = new JMenu(DialogUtil.buttonLabel(menuSpec.label));
                    // Submenus do not use icons.
                    AppMenuItems.setNonIconic(submenu);

		    if(container instanceof JPopupMenu) {
                        ((JPopupMenu)container).add(submenu);
                    } else {
                        ((JMenu)container).add(submenu);
                    }

                    addMenuItems(submenu, menuSpec.items, actions, 
                                 configId, counter);
		}
            } else if(item.label == null) {
		if(container instanceof JPopupMenu) {
                    ((JPopupMenu)container).addSeparator();
                } else {
                    ((JMenu)container).addSeparator();
                }
            } else {
                AppAction appAction = new EditAction(item.commandName,
                                                     item.commandParameter,
                                                     true);
                Icon icon;

                // Some editing commands are also AppActions: use these
                // directly.

                Command command = ((EditAction)appAction).getCommand();
                // When the command is itself an AppAction, that object goes into the menu instead
                // of the EditAction, and initApp is called only if it has no app yet, so an
                // already set up action keeps its ID and takes no counter value.
                if(command instanceof AppAction) {
                    appAction = (AppAction)command;
                    if(appAction.getApp() == null) {
                        String id = actionId(configId, counter);
                        appAction.initApp(app, id);
                    }

                    // The action's own icon wins; the spec's icon is the fallback.
                    icon = appAction.getIcon();
                    if(icon == null) {
                        icon = item.icon;
                    }
                } else {
                    String id = actionId(configId, counter);
                    appAction.initApp(app, id);

                    icon = item.icon;
                }

                // The label from the spec replaces the action's name in both branches.
                appAction.putValue(AppAction.NAME, DialogUtil.buttonLabel(item.label));

                if(icon != null) {
                    appAction.putValue(AppAction.SMALL_ICON, icon);
                } else {
                    AppMenuItems.setNonIconic(appAction);
                }

                actions.add(appAction);

		if(container instanceof JPopupMenu) {
                    ((JPopupMenu)container).add(appAction);
                } else {
                    ((JMenu)container).add(appAction);
                }
            }
        }
    }

    /**
     * Builds id.configId.counter and advances the counter; with id "A", configId "B" and counter 0
     * the result is "A.B.0" and the counter becomes 1.
     */
    private String actionId(String configId, int[] counter) {
        StringBuilder buf = new StringBuilder(id);

        buf.append('.');
        buf.append(configId);

        buf.append('.');
        buf.append(Integer.toString(counter[0]++));
        
        return buf.toString();
    }

}
