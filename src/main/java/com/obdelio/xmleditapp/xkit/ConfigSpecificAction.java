/*
 * An action that shows, below its button, a popup menu built from the menu spec named specName in
 * the active document's configuration. activeEditorChanged compares that configuration by identity
 * with the installed one. When they differ, it tears down the old menu and builds the new one,
 * setting the icon and tooltip. The action is enabled only when the built menu holds at least one
 * action. Invoking it refreshes each contained action's enabled state under a wait cursor, then
 * shows the menu.
 */
package com.obdelio.xmleditapp.xkit;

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
   private String specName;

   // Value of LABEL and ICON at initApp time.
   private String originalLabel;
   private Icon originalIcon;

   /**
    * Set even when the configuration has no matching menu, so the same configuration is not
    * examined again until the active configuration changes.
    */
   private Configuration installedConfig;

   private JPopupMenu popupMenu;
   
   // All actions included in popupMenu = other than submenus and separators.
   private AppAction[] configSpecificActions;

   public
   ConfigSpecificAction() {
   }

   public void actionPerformed(ActionEvent event) {
      // Nothing happens until a menu is installed, or when the source is not a button, because the
      // popup needs a component to anchor to.
      if (popupMenu != null) {
	 AbstractButton button = null;

	 Object source = event.getSource();
	 if (source != null && source instanceof AbstractButton) {
	    button = (AbstractButton) source;
	 }

	 if (button != null) {
	    if (configSpecificActions != null) {
	       app.waitCursor(true);
	       try {
		  for (AppAction action : configSpecificActions) {
		     action.updateEnabled();
		  }
	       }
	       finally {
		  app.waitCursor(false);
	       }
	    }

	    // Offsetting by the button height places the menu just below the button.
	    popupMenu.show(button, 0, button.getHeight());
	 }
      }
   }

   /**
    * Empty, because the work is done in actionPerformed.
    */
   public void doIt() {
      // NOP.
   }

   public void updateEnabled() {
      // NOP
   }

   public void setSpecificationName(String name) {
      specName = name;
   }

   public String getSpecificationName() {
      return specName;
   }

   public void initApp(App newApp, String newId) {
      super.initApp(newApp, newId);

      // Saved so that uninstallConfigSpecificMenu can restore the tooltip and icon.
      originalLabel = DialogUtil.buttonLabel(getLabel());
      originalIcon = getIcon();
      // Stays disabled until a configuration whose menu spec yields at least one action is
      // installed.
      setEnabled(false); // Disabled by default.
   }

   public void activeEditorChanged() {
      OpenedDocument opdoc = app.getActiveOpenedDocument();

      if (opdoc == null) {
	 if (installedConfig != null) {
	    if (configSpecificActions != null) {
	       uninstallConfigSpecificMenu();
	    }
	    installedConfig = null;
	 }
      } else {
	 Configuration config = opdoc.getConfiguration();
	 
	 // Identity comparison: switching between documents that share one configuration object keeps
	 // the existing menu.
	 if (config != installedConfig) {
	    if (installedConfig != null) {
	       if (configSpecificActions != null) {
		  uninstallConfigSpecificMenu();
	       }
	       installedConfig = null;
	    }

	    if (config != null) {
	       installedConfig = config;

	       MenuInfo menuInfo = (MenuInfo) config.get("menu");
	       if (menuInfo != null) {
		  MenuInfo.MenuSpec spec = menuInfo.getMenuSpec(specName);
		  if (spec != null) {
		     String configId = ConfigSpecificMenuItems.configId(config);
		     installConfigSpecificMenu(config.getIcon(), spec, configId);
		  }
	       }
	    }
	 }
      }

      // Runs on every call, whether or not the menu changed.
      editingContextChanged();
   }

   private void uninstallConfigSpecificMenu() {
      popupMenu = null;
      configSpecificActions = null;

      setIcon(originalIcon);
      setToolTip(originalLabel);
      setEnabled(false);
   }

   private void installConfigSpecificMenu(Icon configIcon, MenuInfo.MenuSpec menuSpec, String configId) {
      if (configIcon != null) {
	 MenuIcon icon = new MenuIcon(configIcon);
	 setIcon(icon);
      }

      popupMenu = new JPopupMenu();
      ArrayList<AppAction> allActions = new ArrayList<AppAction>();
      // A one-element array acts as a counter shared by the recursive addMenuItems calls, so ids
      // stay unique across submenus.
      int[] nextActionId = new int[] { 0 };
      addMenuItems(popupMenu, menuSpec.items, allActions, configId, nextActionId);

      final int n = allActions.size();
      if (n > 0) {
	 configSpecificActions = new AppAction[n];
	 allActions.toArray(configSpecificActions);
      } else {
	 configSpecificActions = null;
      }

      String label = DialogUtil.buttonLabel(menuSpec.label);
      setToolTip(label);

      // The icon and tooltip are updated even when the menu has no actions and the action stays
      // disabled.
      setEnabled(n > 0);
   }

   /**
    * parentMenu is either a JPopupMenu or a JMenu. Submenus with no items are dropped, items with
    * a null label become separators, and every other item becomes an action collected in
    * allActions.
    */
   private void addMenuItems(Object parentMenu, MenuInfo.MenuItemSpec[] items, 
   ArrayList<AppAction> allActions, String configId, int[] nextActionId) {

      for (MenuInfo.MenuItemSpec item : items) {
	 if (item instanceof MenuInfo.MenuSpec) {
	    MenuInfo.MenuSpec menuSpec = (MenuInfo.MenuSpec) item;
	    if (menuSpec.items.length > 0) {
	       JMenu menu = new JMenu(DialogUtil.buttonLabel(menuSpec.label));
	       AppMenuItems.setNonIconic(menu); 

	       if (parentMenu instanceof JPopupMenu) {
		  ((JPopupMenu) parentMenu).add(menu);
	       } else {
		  ((JMenu) parentMenu).add(menu);
	       }

	       addMenuItems(menu, menuSpec.items, allActions, configId, nextActionId);
	    }
	 } else {
	    if (item.label == null) {
	       // Separator.
	       if (parentMenu instanceof JPopupMenu) {
		  ((JPopupMenu) parentMenu).addSeparator();
	       } else {
		  ((JMenu) parentMenu).addSeparator();
	       }
	    } else {
	       // If the command resolved by the EditAction is itself an AppAction, that object is
	       // added to the menu in place of the wrapper.
	       AppAction action = new EditAction(item.commandName, item.commandParameter, true);
	       Command command = ((EditAction) action).getCommand();

	       Icon icon;
	       if (command instanceof AppAction) {
		  action = (AppAction) command; // not an EditAction!

		  // The action may already have been initialized.
		  if (action.getApp() == null) {
		     // Only an action that is not yet initialized uses up an id from the counter.
		     action.initApp(app, actionId(configId, nextActionId));
		  }

		  icon = action.getIcon();
		  if (icon == null) {
		     // The item's own icon is used only when the action has none.
		     icon = item.icon;
		  }
	       } else {
		  // No AppAction to wrap => Create a new AppAction.
		  action.initApp(app, actionId(configId, nextActionId));

		  icon = item.icon;
	       }

	       // The Name is set from the menu item, even on a reused AppAction.
	       action.putValue("Name", DialogUtil.buttonLabel(item.label));

	       if (icon != null) {
		  action.putValue("SmallIcon", icon);
	       } else {
		  AppMenuItems.setNonIconic(action);
	       }

	       allActions.add(action);

	       if (parentMenu instanceof JPopupMenu) {
		  ((JPopupMenu) parentMenu).add(action);
	       } else {
		  ((JMenu) parentMenu).add(action);
	       }
	    }
	 }
      }
   }

   /**
    * Builds "<id>.<configId>.<n>" and advances the counter. With id "A", configId "c" and a
    * counter of 3, it returns "A.c.3" and leaves the counter at 4.
    */
   private String actionId(String configId, int[] nextActionId) {
      StringBuilder sb = new StringBuilder(id);
      sb.append('.');
      sb.append(configId);
      sb.append('.');
      sb.append(Integer.toString(nextActionId[0]++));

      return sb.toString();
   }
}

// end of ConfigSpecificAction.java
