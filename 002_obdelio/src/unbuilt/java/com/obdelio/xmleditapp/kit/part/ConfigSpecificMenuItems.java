/*
 * Keeps the tail of a menu in step with the configuration of the active document. initMenu must
 * run first: it records how many fixed items the menu already has, and everything from that index
 * on belongs to the current configuration. activeEditorChanged removes the old tail and builds a
 * new one from the configuration's "menu" MenuInfo, using the spec picked by the specification
 * name. The built actions are split in two: those with an accelerator are refreshed on every
 * editing-context change, and the rest only when the menu opens.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.MenuInfo;
import com.obdelio.xmleditapp.kit.AppAction;
import com.obdelio.xmleditapp.kit.AppMenuItems;
import com.obdelio.xmleditapp.kit.EditAction;
import com.obdelio.xmleditapp.kit.OpenedDocument;

import java.util.ArrayList;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * {@link AppMenuItems AppMenuItems} whose contents is configuration-specific
 * and is added/removed when the configuration of the
 * {@link OpenedDocument active opened document} changes.
 *
 */
public final class ConfigSpecificMenuItems extends AppMenuItems
    implements MenuListener {

    /**
     * The first config-specific menu item of this configuration-specific
     * menu.
     */
    private int firstConfigSpecificItem;

    /**
     * The original label of this configuration-specific menu.
     */
    private String originalLabel;

    /**
     * The original mnemonic of this configuration-specific menu.
     */
    private int originalMnemonic;

    /**
     * The configuration that my menu is currently showing.
     */
    private Configuration installedConfig;

    /**
     * true if this configuration-specific menu currently has configuration
     * actions.
     */
    private boolean hasConfigSpecificActions;
    
    /**
     * Actions having a keyboard accelerator. They are updated whenever the
     * editing context changes.
     *
     * @see #editingContextChanged
     * @see #isEditingContextSensitive
     */
    private AppAction[] configSpecificActions1;

    /**
     * Actions having no keyboard accelerator. They are updated when the menu
     * is selected.
     */
    private AppAction[] configSpecificActions2;

    /**
     * Specification name.
     */
    private String specName;

    public ConfigSpecificMenuItems() {}
    
    public void initMenu(JMenu menu) {
	super.initMenu(menu);

	// A menu that starts empty is disabled until a tail is installed, and it then takes its label
	// and mnemonic from the spec; uninstall restores the saved originals.
	firstConfigSpecificItem = menu.getItemCount();
	originalLabel = menu.getText();
	originalMnemonic = menu.getMnemonic();

	if (firstConfigSpecificItem == 0) {
	    menu.setEnabled(false);
	}

	menu.addMenuListener(this);
    }

    public void setSpecificationName(String specName) {
	this.specName = specName;
    }

    public String getSpecificationName() {
	return specName;
    }

    //

    public void activeEditorChanged() {
	OpenedDocument openedDoc = app.getActiveOpenedDocument();

	if (openedDoc == null) {
	    if (installedConfig != null) {
		// Remove previous config-specific menu.
		if (hasConfigSpecificActions) {
		    uninstallConfigSpecificMenu();
		}

		installedConfig = null;
	    }
	} else {
	    Configuration config = openedDoc.getConfiguration();
	    // Configurations are compared by identity, so switching between documents that share one
	    // configuration leaves the menu untouched.
	    if (config != installedConfig) {
		if (installedConfig != null) {
		    // Remove previous config-specific menu.
		    if (hasConfigSpecificActions) {
			uninstallConfigSpecificMenu();
		    }

		    installedConfig = null;
		}

		if (config != null) {
		    MenuInfo menuInfo = (MenuInfo) config.get("menu");
		    if (menuInfo != null) {
			MenuInfo.MenuSpec menuSpec = 
			    menuInfo.getMenuSpec(specName);
			if (menuSpec != null) {
			    installConfigSpecificMenu(menuSpec, configId(config));
			}
		    }

		    // Recorded even when the configuration has no matching menu spec, so the lookup isn't
		    // repeated until the configuration changes.
		    installedConfig = config;
		}
	    }
	}

	// Config-specific actions must be updated whenever configuration
	// changes.
	editingContextChanged();
    }

    /**
     * Keeps each character of the configuration name that is an XML name character or ':' and
     * replaces every other one with '_', so "My Config" becomes "My_Config".
     */
    public static final String configId(Configuration config) {
	StringBuilder buf = new StringBuilder();

	String cfgName = config.getName();
	for (int i = 0, n = cfgName.length(); i < n; ++i) {
	    char c = cfgName.charAt(i);

	    if (XMLText.isNCNameStartChar(c) ||
		c == ':' ||
		XMLText.isNCNameOtherChar(c)) {
		buf.append(c);
	    } else {
		buf.append('_');
	    }
	}

	return buf.toString();
    }

    private void uninstallConfigSpecificMenu() {
	// Removing from the last index down keeps the lower indices valid; this also removes the
	// separator added before the tail.
	for (int i = menu.getItemCount()-1; i >= firstConfigSpecificItem; --i) {
	    menu.remove(i);
	}

	hasConfigSpecificActions = false;
	configSpecificActions1 = null;
	configSpecificActions2 = null;

	// With no fixed items the menu is now empty, so it gets back its original label and mnemonic
	// and is disabled.
	if (firstConfigSpecificItem == 0) {
	    menu.setText(originalLabel);
	    menu.setMnemonic(originalMnemonic);
	    menu.setEnabled(menu.getItemCount() > 0);
	}
    }

    //

    private void installConfigSpecificMenu(MenuInfo.MenuSpec menuSpec,
	    String configId) {
	// An empty spec adds nothing and leaves hasConfigSpecificActions false, so a later uninstall
	// is skipped.
	if (menuSpec.items.length == 0) {
	    return;
	}

	hasConfigSpecificActions = true;

	if (firstConfigSpecificItem > 0) {
	    menu.addSeparator();
	}

	ArrayList<AppAction> actions = new ArrayList<AppAction>();
	ArrayList<AppAction> actions1 = new ArrayList<AppAction>();
	// One counter array is shared across the recursion, so every action built in a single install
	// gets a distinct numeric suffix.
	addMenuItems(menu, menuSpec.items, actions, actions1, configId, new int[1]);

	int n = actions.size();
	if (n > 0) {
	    configSpecificActions1 = new AppAction[n];
	    actions.toArray(configSpecificActions1);
	} else {
	    configSpecificActions1 = null;
	}

	n = actions1.size();
	if (n > 0) {
	    configSpecificActions2 = new AppAction[n];
	    actions1.toArray(configSpecificActions2);
	} else {
	    configSpecificActions2 = null;
	}

	if (firstConfigSpecificItem == 0) {
	    menu.setText(DialogUtil.buttonLabel(menuSpec.label));
	    char mnemonic = DialogUtil.buttonMnemonic(menuSpec.label);
	    if (mnemonic != '\0') {
		menu.setMnemonic(mnemonic);
	    }

	    menu.setEnabled(menu.getItemCount() > 0);
	}
    }

    private void addMenuItems(JMenu parentMenu,
	    MenuInfo.MenuItemSpec[] specs, 
	    ArrayList<AppAction> actions, ArrayList<AppAction> actions1,
	    String configId, int[] ides) {
	for (int i = 0; i < specs.length; ++i) {
	    MenuInfo.MenuItemSpec spec = specs[i];

	    // Submenu specs with no items are skipped entirely; a non-menu spec without a label
	    // becomes a separator.
	    if (spec instanceof MenuInfo.MenuSpec) {
		MenuInfo.MenuSpec menu = (MenuInfo.MenuSpec) spec;

		if (menu.items.length > 0) {
		    JMenu subMenu =
			new JMenu(com.obdelio.guiutil.DialogUtil.buttonLabel(menu.label));

		    char mnemonic = com.obdelio.guiutil.DialogUtil.buttonMnemonic(menu.label);
		    if (mnemonic != '\0') {
			subMenu.setMnemonic(mnemonic);
		    }

		    setNonIconic(subMenu);
		    parentMenu.add(subMenu);
		    addMenuItems(subMenu, menu.items, actions, actions1, configId, ides);
		}
	    } else if (spec.label == null) {
		parentMenu.addSeparator();
	    } else {
		AppAction appAction = 
		    new EditAction(spec.commandName, spec.commandParameter, true);
		Icon icon;

		Command c = ((EditAction) appAction).getCommand();
		// When the wrapped command is itself an AppAction, that object goes into the menu instead
		// of the wrapper. It is bound to the app only if it isn't bound already, and its own icon
		// wins over the spec's.
		if (c instanceof AppAction) {
		    appAction = (AppAction) c;
		    if (appAction.getApp() == null) {
			appAction.initApp(app, actionId(configId, ides));
		    }

		    icon = appAction.getIcon();
		    if (icon == null) {
			icon = spec.icon;
		    }
		} else {
		    appAction.initApp(app, actionId(configId, ides));
		    icon = spec.icon;
		}

		appAction.putValue(Action.NAME, 
				   DialogUtil.buttonLabel(spec.label));
		char mnemonic = DialogUtil.buttonMnemonic(spec.label);
		if (mnemonic != '\0') {
		    appAction.putValue(Action.MNEMONIC_KEY, 
				       new Integer(Character.toUpperCase(mnemonic)));
		}
		if (icon != null) {
		    appAction.putValue(Action.SMALL_ICON, icon);
		} else {
		    setNonIconic(appAction);
		}
		// Accelerators the app reserves are dropped; such items are then treated like ones without
		// an accelerator and are refreshed only when the menu opens.
		if (spec.accelerator != null && !app.isReservedKeyStroke(spec.accelerator)) {
		    appAction.putValue(Action.ACCELERATOR_KEY, spec.accelerator);
		    actions.add(appAction);
		} else {
		    actions1.add(appAction);
		}

		parentMenu.add(appAction);
	    }
	}
    }

    /**
     * Builds ids of the form id.configId.counter, e.g. "edit.My_Config.0" and then
     * "edit.My_Config.1", advancing the shared counter each time.
     */
    private String actionId(String configId, int[] ides) {
	StringBuilder buf = new StringBuilder(id);
	buf.append('.');
	buf.append(configId);
	buf.append('.');
	buf.append(Integer.toString(ides[0]++));

	return buf.toString();
    }

    public void editingContextChanged() {
	// Only accelerator-bearing actions are refreshed here, because their keys work while the menu
	// is closed; the rest wait for menuSelected.
	if (configSpecificActions1 != null) {
	    for (int i = 0; i < configSpecificActions1.length; ++i) {
		configSpecificActions1[i].updateEnabled();
	    }
	}
    }

    public boolean isEditingContextSensitive() {
	return true;
    }

    // MenuListener

    public void menuSelected(MenuEvent e) {
	// Actions having no keyboard accelerator are updated here.
	if (configSpecificActions2 != null) {
	    for (int i = 0; i < configSpecificActions2.length; ++i) {
		configSpecificActions2[i].updateEnabled();
	    }
	}
    }

    public void menuDeselected(MenuEvent e) { /* nothing */ }
    public void menuCanceled(MenuEvent e) { /* nothing */ }
}
