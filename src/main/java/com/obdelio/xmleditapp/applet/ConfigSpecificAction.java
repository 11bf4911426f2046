/*
 * Toolbar action whose button drops down a popup menu built from the active document's
 * configuration. On each active-editor change it compares the document's Configuration with the
 * installed one. When they differ it removes the old menu, and if the "menu" info has a spec named
 * specName it builds a new popup using the spec's label and the configuration's icon. Actions with
 * an accelerator are refreshed on every editing-context change; those without one are refreshed
 * only just before the popup opens. Uninstalling restores the label and icon captured in initApp.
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

/**
 * Configuration-specific action.
 */
public final class ConfigSpecificAction extends AppAction
{
    /**
     * Looked up with getMenuSpec; when no spec matches, the action stays disabled with its
     * original label.
     */
    private String specName;
    private String originalLabel;
    private Icon originalIcon;

    /**
     * The configuration whose menu is installed, or whose lookup found nothing; null while no
     * document is active.
     */
    private Configuration installedConfig;

    private JPopupMenu popupMenu;
    /**
     * True only while a popup built by installConfigSpecificMenu is in place.
     */
    private boolean hasConfigSpecificActions;
    // Actions that must be updated when the editing context changes.
    private AppAction[] configSpecificActions1;
    // Actions that must be updated when the popup menu is shown.
    private AppAction[] configSpecificActions2;

    public void actionPerformed(ActionEvent evt)
    {
        if (popupMenu == null) {
            return;
        }

        // Display popupMenu below the button.

        AbstractButton button = null;
            
        Object source = evt.getSource();
        // The popup is placed relative to a button, so a source that is not an AbstractButton gets
        // no popup.
        if (source != null && source instanceof AbstractButton) {
            button = (AbstractButton) source;
        }

        if (button != null) {
            // Update the actions having no accelerator before showing
            // popupMenu.
            if (configSpecificActions2 != null) {
                for (int i = 0; i < configSpecificActions2.length; ++i) {
                    configSpecificActions2[i].updateEnabled();
                }
            }

            // A y equal to the button's height puts the popup's top edge at the button's bottom.
            popupMenu.show(button, 0, button.getHeight());
        }
    }

    public void doIt()
    {
        // nothing to do
    }

    public void updateEnabled()
    {
        // nothing to do
    }

    // Init.
    ////////////////////////////////////////////////////////////////////////

    public void setSpecificationName(String specName)
    {
        this.specName = specName;
    }

    public String getSpecificationName()
    {
        return specName;
    }

    public void initApp(App app, String id)
    {
        super.initApp(app, id);

        // Captured right after super.initApp so that uninstallConfigSpecificMenu can restore them.
        this.originalLabel = DialogUtil.buttonLabel(getLabel());
        this.originalIcon = getIcon();

        // Put initially disabled.
        setEnabled(false);
    }

    public void activeEditorChanged()
    {
        OpenedDocument doc = app.getActiveOpenedDocument();

        // With no active document, any installed menu is dropped.
        if (doc == null) {
            if (installedConfig != null) {
                if (hasConfigSpecificActions) {
                    uninstallConfigSpecificMenu();
                }

                installedConfig = null;
            }
        } else {
            Configuration config = doc.getConfiguration();

            // An unchanged configuration keeps its menu; only the enabled states are refreshed at
            // the end.
            if (config != installedConfig) {
                if (installedConfig != null) {
                    if (hasConfigSpecificActions) {
                        uninstallConfigSpecificMenu();
                    }

                    installedConfig = null;
                }

                if (config != null) {
                    MenuInfo mi = (MenuInfo) config.get("menu");
                    if (mi != null) {
                        MenuInfo.MenuSpec ms = mi.getMenuSpec(specName);

                        if (ms != null) {
                            String configId = 
                                ConfigSpecificMenuItems.configId(config);
                            installConfigSpecificMenu(config.getIcon(), ms, configId);
                        }                    
                    }

                    // Recorded even when no menu spec matched, so switching between documents of
                    // one configuration does not repeat the lookup.
                    installedConfig = config;
                }
            }
        }

        // Runs in every branch so that accelerator actions match the newly active document.
        editingContextChanged();
    }

    // Uninstall.
    ////////////////////////////////////////////////////////////////////////
    
    private void uninstallConfigSpecificMenu()
    {
        // Returns the action to the state initApp left: no popup, original label, icon and
        // tooltip, and disabled.
        popupMenu = null;
        hasConfigSpecificActions = false;
        configSpecificActions1 = null;
        configSpecificActions2 = null;

        setLabel(originalLabel); 
        setIcon(originalIcon);
        setToolTip(originalLabel);
        setEnabled(false);
    }

    // Install.
    ////////////////////////////////////////////////////////////////////////
    
    private void installConfigSpecificMenu(Icon configIcon, 
                                           MenuInfo.MenuSpec popupSpec,
                                           String configId)
    {
        if (configIcon != null) {
            // Wrapped in a MenuIcon; with no configuration icon, the current icon stays.
            setIcon(new MenuIcon(configIcon));
        }

        this.popupMenu = new JPopupMenu();
        hasConfigSpecificActions = true;

        ArrayList<AppAction> list1 = new ArrayList<AppAction>();
        ArrayList<AppAction> list2 = new ArrayList<AppAction>();
        // One-slot counter shared through the recursion so that generated action ids stay unique
        // across submenus.
        int[] seq = new int[1];

        addMenuItems(popupMenu, popupSpec.items, list1, list2, configId, seq);

        int n1 = list1.size();
        if (n1 > 0) {
            configSpecificActions1 = new AppAction[n1];
            list1.toArray(configSpecificActions1);
        } else {
            // An empty list is kept as null, and every loop over these arrays checks for null
            // first.
            configSpecificActions1 = null;
        }

        int n2 = list2.size();
        if (n2 > 0) {
            configSpecificActions2 = new AppAction[n2];
            list2.toArray(configSpecificActions2);
        } else {
            configSpecificActions2 = null;
        }

        String label = DialogUtil.buttonLabel(popupSpec.label);
        this.setLabel(label);
        this.setToolTip(label);
        // Enabled only if at least one command item was built, because separators and submenus add
        // to neither list. Example: a spec holding just a separator and an empty submenu leaves
        // the action disabled.
        this.setEnabled(n1 + n2 > 0);
    }

    private void addMenuItems(Object parent, 
                              MenuInfo.MenuItemSpec[] items,
                              // Actions having an accelerator.
                              ArrayList<AppAction> list1,
                              // Actions having no accelerator.
                              ArrayList<AppAction> list2,
                              String configId, int[] seq)
    {
        for (int i = 0; i < items.length; ++i) {
            MenuInfo.MenuItemSpec item = items[i];

            if (item instanceof MenuInfo.MenuSpec) {
                MenuInfo.MenuSpec subMenuSpec = (MenuInfo.MenuSpec) item;

                // An empty submenu is skipped, producing neither a menu nor actions.
                if (subMenuSpec.items.length > 0) {
                    JMenu subMenu = new JMenu(DialogUtil.buttonLabel(subMenuSpec.label));
                    AppMenuItems.setNonIconic(subMenu);

                    if (parent instanceof JPopupMenu) {
                        ((JPopupMenu) parent).add(subMenu);
                    } else {
                        ((JMenu) parent).add(subMenu);
                    }

                    addMenuItems(subMenu, subMenuSpec.items, list1, list2, configId, seq);
                }
            } else if (item.label == null) {
                if (parent instanceof JPopupMenu) {
                    ((JPopupMenu) parent).addSeparator();
                } else {
                    ((JMenu) parent).addSeparator();
                }
            } else {
                AppAction action = new EditAction(item.commandName, 
                                                  item.commandParameter, 
                                                  true); 

                Command command = ((EditAction) action).getCommand();

                Icon icon = null;
                // The EditAction wrapper is then discarded. initApp runs only when getApp is null,
                // so an action already bound keeps its id and uses no sequence number.
                if (command instanceof AppAction) {
                    // The command itself is an action: use it directly.
                    action = ((AppAction) command);

                    if (action.getApp() == null) {
                        String actionId = actionId(configId, seq);
                        action.initApp(app, actionId);
                    }

                    icon = action.getIcon();
                    // Fall back on the icon of the menu item spec.
                    if (icon == null) {
                        icon = item.icon;
                    }
                } else {
                    // A wrapped command always consumes the next sequence number.
                    action.initApp(app, actionId(configId, seq));
                    icon = item.icon;
                }

                // The spec's label replaces whatever name a reused action had.
                action.putValue(javax.swing.Action.NAME, 
                                DialogUtil.buttonLabel(item.label));

                if (icon != null) {
                    action.putValue(javax.swing.Action.SMALL_ICON, icon);
                } else {
                    AppMenuItems.setNonIconic(action);
                }

                // A keystroke the application reserves is not installed, and the action is then
                // handled like one with no accelerator, refreshed only before the popup opens.
                if (item.accelerator != null &&
                    !app.isReservedKeyStroke(item.accelerator)) {
                    action.putValue(javax.swing.Action.ACCELERATOR_KEY, 
                                    item.accelerator);
                    list1.add(action);
                } else {
                    list2.add(action);
                }

                if (parent instanceof JPopupMenu) {
                    ((JPopupMenu) parent).add(action);
                } else {
                    ((JMenu) parent).add(action);
                }
            }
        }
    }

    /**
     * Builds id.configId.n from the shared counter and advances it; with id "a" and configId "c",
     * successive calls give "a.c.0", then "a.c.1".
     */
    private String actionId(String configId, int[] seq)
    {
        StringBuilder builder = new StringBuilder(id);
        builder.append('.');
        builder.append(configId);
        builder.append('.');
        builder.append(Integer.toString(seq[0]++));

        return builder.toString();
    }

    public void editingContextChanged()
    {
        // Only accelerator actions are refreshed here, because a keystroke can fire them while the
        // popup is closed; the others are refreshed in actionPerformed.
        if (configSpecificActions1 != null) {
            for (int i = 0; i < configSpecificActions1.length; ++i) {
                configSpecificActions1[i].updateEnabled();
            }
        }
    }

    public boolean isEditingContextSensitive()
    {
        return true;
    }
}
