package com.obdelio.xmleditapp.kit.part;

import static org.junit.Assert.*;

import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmleditapp.config.MenuInfo;
import com.obdelio.xmleditapp.kit.AppMenuItems;
import com.obdelio.xmleditext.docbook.ConversionPreferences;

import javax.swing.Action;
import javax.swing.JToolBar;

import org.junit.Test;

/**
 * The tool bar that turns a configuration's menu into buttons gives a button to the items having
 * an icon only.
 */
public class ConfigSpecificMenuToToolBarItemsTest
{
    @Test
    public void menuItemWithTheMenusBlankIconGetsNoButton()
    {
        // The DocBook menu's "Conversion Preferences...", a command that is its own action: the
        // "XML" tool bar menu has given this shared instance the blank icon of icon-less items.
        ConversionPreferences command = new ConversionPreferences();
        // PLACEHOLDER_ICON counts as no icon: an item whose action has only this icon must get no
        // button.
        command.putValue(Action.SMALL_ICON, AppMenuItems.PLACEHOLDER_ICON);
        // Registered under a name of the test's own so that the menu item can reach it through
        // commandName.
        Commands.register("test.conversionPreferences", command);

        MenuInfo.MenuItemSpec item = new MenuInfo.MenuItemSpec();
        item.label = "Conversion Preferences...";
        item.commandName = "test.conversionPreferences";
        MenuInfo.MenuSpec menu = new MenuInfo.MenuSpec();
        menu.items = new MenuInfo.MenuItemSpec[] { item };

        ConfigSpecificMenuToToolBarItems items = new ConfigSpecificMenuToToolBarItems();
        // Init steps run before installConfigSpecificButtons so the items have a tool bar to fill.
        items.initApp(null, "configSpecificMenuToToolBarItems");
        JToolBar toolBar = new JToolBar();
        items.initToolBar(toolBar);
        items.installConfigSpecificButtons(menu, "DocBook_5");
        // The only item got no button.
        assertEquals(0, toolBar.getComponentCount());
        Commands.unregister("test.conversionPreferences");
    }
}
