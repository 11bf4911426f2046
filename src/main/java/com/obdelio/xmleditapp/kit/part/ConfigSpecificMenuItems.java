/*
 * Extends a menu with items built from the active document's configuration. The spec named by
 * specName in the configuration's menu info becomes actions, submenus and separators, appended
 * after the menu's fixed items. activeEditorChanged removes the old items and installs new ones
 * whenever the active document's configuration object changes. Actions with a usable accelerator
 * are refreshed on every editing context change, while the rest are refreshed only when the menu
 * opens. A menu with no fixed items takes its label from the spec and is disabled while empty,
 * except on Mac OS.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xmledit.gadget.Binding;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.view.BindingSpec;
import com.obdelio.xmleditapp.config.BindingInfo;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.MenuInfo;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppAction;
import com.obdelio.xmleditapp.kit.AppMenuItems;
import com.obdelio.xmleditapp.kit.EditAction;
import com.obdelio.xmleditapp.kit.OpenedDocument;

import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.KeyStroke;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

public final class ConfigSpecificMenuItems
    extends AppMenuItems implements MenuListener
{
    /**
     * Index of the first item added from a configuration; items before it are fixed and survive
     * uninstall. Zero means the whole menu, label included, comes from the configuration.
     */
    private int firstConfigSpecificItem;
    private String originalLabel;
    private int originalMnemonic;
    /**
     * Configuration whose items are installed, compared by identity; isReservedAccelerator reads
     * its binding info.
     */
    private Configuration installedConfig;
    private boolean hasConfigSpecificActions;
    private AppAction[] configSpecificActions1; /* Updated when the editing context changes. */
    private AppAction[] configSpecificActions2; /* Updated when the menu is selected. */

    private String specName;

    public ConfigSpecificMenuItems() 
    {
    }
    
    // MenuItems ----------------------------------------------------------
    
    public void initMenu(JMenu menu) 
    {
        super.initMenu(menu);

        firstConfigSpecificItem = menu.getItemCount();
        originalLabel = menu.getText();
        originalMnemonic = menu.getMnemonic();

        // A menu with no fixed items stays disabled until a configuration supplies items.
        if(firstConfigSpecificItem == 0)
        {
            enableMenu(menu, false);
        }

        menu.addMenuListener(this);
    }

    private static void enableMenu(JMenu menu, boolean enabled)
    {
        /*
         * On Mac OS, the menu is always kept enabled.
         */
        if(!SystemUtil.IS_MAC_OS)
        {
            menu.setEnabled(enabled);
        }
    }
    
    public void setSpecificationName(String specName)
    {
        this.specName = specName;
    }
    
    public String getSpecificationName()
    {
        return specName;
    }
    
    public void activeEditorChanged()
    {
        OpenedDocument activeDoc = app.getActiveOpenedDocument();

        if(activeDoc == null)
        {
            if(installedConfig != null)
            {
                if(hasConfigSpecificActions)
                {
                    uninstallConfigSpecificMenu();
                }

                installedConfig = null;
            }
        }
        else
        {
            Configuration newConfig = activeDoc.getConfiguration();

            // Compared by identity, so the same configuration keeps its installed items and only
            // enabled states are refreshed below.
            if(newConfig != installedConfig)
            {
                if(installedConfig != null)
                {
                    if(hasConfigSpecificActions)
                    {
                        uninstallConfigSpecificMenu();
                    }

                    installedConfig = null;
                }

                if(newConfig != null)
                {
                    installedConfig = newConfig;

                    MenuInfo menuInfo = (MenuInfo) 
                        newConfig.get("menu");
                    if(menuInfo != null)
                    {
                        // With no menu info or no spec of this name, the menu keeps only its fixed
                        // items, though installedConfig is still recorded.
                        MenuInfo.MenuSpec spec = menuInfo.getMenuSpec(specName);
                        if(spec != null)
                        {
                            installConfigSpecificMenu(
                                spec, configId(newConfig));
                        }
                    }
                }
            }
        }
        
        editingContextChanged();
    }

    /**
     * Replaces each character of the configuration name that is neither an XML NCName character
     * nor a colon with an underscore, so "My Config" becomes "My_Config". Distinct names can give
     * the same id, as "a b" and "a_b" do.
     */
    public static final String configId(Configuration config) 
    {
        StringBuilder buf = new StringBuilder();
        String name = config.getName();

        for(int i = 0, ii = name.length(); i < ii; ++i)
        {
            char c = name.charAt(i);

            if(!XMLText.isNCNameStartChar(c) &&
               c != ':' &&
               !XMLText.isNCNameOtherChar(c))
            {
                c = '_';
            }

            buf.append(c);
        }

        return buf.toString();
    }
    
    private void uninstallConfigSpecificMenu() 
    {
        // Removing from the end down to firstConfigSpecificItem also removes the separator that
        // installation adds after the fixed items.
        for(int i = menu.getItemCount() - 1; i >= firstConfigSpecificItem; --i)
        {
            menu.remove(i);
        }
        
        hasConfigSpecificActions = false;
        configSpecificActions1 = null;
        configSpecificActions2 = null;

        // Only a menu built wholly from the configuration had its label and mnemonic replaced, so
        // only then are they restored.
        if(firstConfigSpecificItem == 0)
        {
            menu.setText(originalLabel);
            menu.setMnemonic(originalMnemonic);
            enableMenu(menu, menu.getItemCount() > 0);
        }
    }
    
    private void installConfigSpecificMenu(
        MenuInfo.MenuSpec spec, 
        String configId) 
    {
        // If spec has no subItems, it has no effect, it is as if it was absent.
        if(spec.items.length == 0)
        {
            return;
        }
        
        hasConfigSpecificActions = true;

        // A separator divides fixed items from configuration items; uninstall removes it together
        // with them.
        if(firstConfigSpecificItem > 0)
        {
            menu.addSeparator();
        }

        ArrayList<AppAction> actions1 = new ArrayList<AppAction>();
        ArrayList<AppAction> actions2 = new ArrayList<AppAction>();
        // A one-element array lets the recursive addMenuItems share one counter, so every action
        // in the tree, nested ones included, gets a distinct number in its id.
        int[] counter = new int[1]; /* {0} */

        addMenuItems(menu, spec.items, actions1, actions2, configId, counter);
        
        // Empty lists become null arrays, which menuSelected and editingContextChanged treat as
        // nothing to refresh.
        int len = actions1.size();
        if(len > 0)
        {
            configSpecificActions1 = new AppAction[len]; 
            actions1.toArray(configSpecificActions1);
        }
        else
        {
            configSpecificActions1 = null;
        }

        len = actions2.size();
        if(len > 0)
        {
            configSpecificActions2 = new AppAction[len];
            actions2.toArray(configSpecificActions2);
        }
        else
        {
            configSpecificActions2 = null;
        }
     
        if(firstConfigSpecificItem == 0)
        {
            // Label and mnemonic both come from spec.label through DialogUtil, and the mnemonic is
            // set only when it is non-zero.
            menu.setText(DialogUtil.buttonLabel(spec.label));
            char mnemonic = DialogUtil.buttonMnemonic(spec.label);
            if(mnemonic != 0)
            {
                menu.setMnemonic(mnemonic);
                menu.setDisplayedMnemonicIndex(
                    DialogUtil.buttonMnemonicIndex(spec.label));
            }
            
            enableMenu(menu, menu.getItemCount() > 0);
        }
    }
    
    private void addMenuItems(
        JMenu menu, 
        MenuInfo.MenuItemSpec[] list,
        ArrayList<AppAction> actions1, 
        ArrayList<AppAction> actions2, 
        String configId, 
        int[] counter)
    {
        for(MenuInfo.MenuItemSpec item : list)
        {
            if(item instanceof MenuInfo.MenuSpec)
            {
                MenuInfo.MenuSpec menuSpec = (MenuInfo.MenuSpec) item;
                
                // Submenu specs with no items are dropped rather than shown as empty submenus.
                if(menuSpec.items.length > 0)
                {
                    JMenu subMenu = new JMenu(DialogUtil.buttonLabel(menuSpec.label));
                    char mnemonic = DialogUtil.buttonMnemonic(menuSpec.label);
                    if(mnemonic != 0)
                    {
                        subMenu.setMnemonic(mnemonic);
                        subMenu.setDisplayedMnemonicIndex(
                            DialogUtil.buttonMnemonicIndex(menuSpec.label));
                    }
                    setNonIconic(subMenu);
                    menu.add(subMenu);
                    addMenuItems(
                        subMenu, 
                        menuSpec.items, 
                        actions1, 
                        actions2, 
                        configId, 
                        counter);
                }
            }
            else if(item.label == null)
            {
                // Separator.
                menu.addSeparator();
            }
            else
            {
                // Every leaf first becomes an EditAction for the named command, which is how its
                // Command object is looked up.
                AppAction action = new EditAction(
                    item.commandName, 
                    item.commandParameter, 
                    true);
                
                Command cmd = ((EditAction) action).getCommand();
                
                Icon icon;
                
                if(cmd instanceof AppAction)
                {
                    /* 
                     * The command is itself an AppAction: use a new
                     * instance of its class for this menu item.
                     */
                    
                    action = copyAction((AppAction) cmd);
                    
                    // Each action gets its own id from actionId, which also advances the shared
                    // counter.
                    action.initApp(app, actionId(configId, counter));
                    
                    icon = action.getIcon();
                    if(icon == null)
                    {
                        icon = item.icon; /* Fall back to the icon of the spec. */
                    }
                }
                else
                {
                    action.initApp(app, actionId(configId, counter));
                    
                    icon = item.icon;
                }

                action.putValue(AppAction.NAME, 
                    DialogUtil.buttonLabel(item.label));
                char mnemonic = DialogUtil.buttonMnemonic(item.label);
                if(mnemonic != 0)
                {
                    action.putValue(AppAction.MNEMONIC_KEY, 
                        new Integer(Character.toUpperCase(mnemonic)));
                    int mnemonicIndex = 
                        DialogUtil.buttonMnemonicIndex(item.label);
                    action.putValue(AppAction.DISPLAYED_MNEMONIC_INDEX_KEY, 
                        new Integer(mnemonicIndex));
                }
                if(icon != null)
                {
                    action.putValue(AppAction.SMALL_ICON, icon);
                }
                else
                {
                    setNonIconic(action);
                }

                // The accelerator is installed only when it does not clash with a reserved input.
                // Such actions, and those without any accelerator, go to actions2 and are
                // refreshed only when the menu opens.
                if(item.accelerator == null || isReservedAccelerator(item.accelerator))
                {
                    actions2.add(action);
                }
                else
                {
                    action.putValue(AppAction.ACCELERATOR_KEY, item.accelerator);
                    actions1.add(action);
                }
                
                // menu.add returns the created menu item, which is handed to setDisabledIcons.
                action.setDisabledIcons(menu.add(action));
            }
        }
    }
    
    /**
     * Makes a fresh instance through the class's no-argument constructor, so the copy starts from
     * the constructor's state rather than the command's. If construction fails for any reason, it
     * returns an EditAction for the command name fail instead of null.
     */
    static AppAction copyAction(AppAction action)
    {
        AppAction copy = null;
        
        try
        {
            copy = (AppAction) action.getClass().newInstance();
        }
        catch(Exception e)
        {
        }
        
        if(copy == null)
        {
            copy = new EditAction("fail", null, false);
        }
        
        return copy;
    }
    
    /**
     * Builds ids of the form <id>.<configId>.<n> and post-increments the shared counter. With
     * configId My_Config, the first two actions get <id>.My_Config.0 and <id>.My_Config.1.
     */
    private String actionId(String configId, int[] counter)
    {
        StringBuilder buf = new StringBuilder(id);
        buf.append('.');
        buf.append(configId);
        buf.append('.');
        buf.append(Integer.toString(counter[0]++));
        return buf.toString();
    }
    
    /**
     * A keystroke is reserved when the application reserves its binding, unless that reservation
     * is not a menu item and the installed configuration binds the same trigger itself. No binding
     * or no reservation means not reserved. A MENU_ITEM= reservation is reserved whatever the
     * configuration binds, and so is a reservation when the configuration has no binding info.
     */
    private boolean isReservedAccelerator(KeyStroke accelerator)
    {
        Binding binding = App.keyStrokeToBinding(accelerator);
        if(binding == null)
        {
            return false;
        }

        String reserved = app.getReservedUserInput().get(binding);
        if(reserved == null)
        {
            return false;
        }
        
        if(reserved.startsWith("MENU_ITEM="))
        {
            return true;
        }

        BindingInfo bindingInfo = (BindingInfo) 
            installedConfig.get("binding");
        if(bindingInfo == null)
        {
            return true;
        }
        
        BindingSpec[] specList = bindingInfo.getBindingSpecs();
        for(BindingSpec spec : specList)
        {
            if(binding.hasSameTrigger(spec))
            {
                /* Bound by the installed configuration itself. */
                return false;
            }
        }
        
        return true;
    }

    // MenuListener -------------------------------------------------------------

    public void menuSelected(MenuEvent event) 
    {
        // Refreshes only the actions kept without an accelerator, under a wait cursor that the
        // finally block clears.
        if(configSpecificActions2 != null)
        {
            app.waitCursor(true);
            try
            {
                for(AppAction action : configSpecificActions2)
                {
                    action.updateEnabled();
                }
            }
            finally
            {
                app.waitCursor(false);
            }
        }
    }

    public void menuDeselected(MenuEvent event) 
    {
    }

    public void menuCanceled(MenuEvent event) 
    {
    }

    public void editingContextChanged() 
    {
        // Runs on every editing context change and once after each activeEditorChanged, keeping
        // the enabled state of accelerator-bearing actions current while the menu is closed.
        if(configSpecificActions1 != null)
        {
            for(AppAction action : configSpecificActions1)
            {
                action.updateEnabled();
            }
        }
    }

    public boolean isEditingContextSensitive()
    {
        return true;
    }
}
