/*
 * Describes a named group of menu items that an AppMenuItems class produces at runtime. Reading of
 * the part element is shared with PartSpec; this class adds an optional count attribute. It
 * creates the items object by reflection, registers it as a part and lets it fill a given JMenu.
 */
package com.obdelio.xmleditapp.xkit.gui;

import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppMenuItems;

import java.io.PrintWriter;
import java.util.Map;

import javax.swing.JMenu;

import org.xml.sax.Attributes;

final class MenuItemsSpec extends PartSpec
{
    // MenuItems ////////////////////////////////////////////////////////////

    public int count = -1;

    public MenuItemsSpec()
    {
        super("menuItems");
    }

    // Reader ///////////////////////////////////////////////////////////////

    protected Map<String,GUIItemSpec> getPartSet(GUISpec spec)
    {
        return spec.menuItemsSet;
    }

    public void startElement(String localName, Attributes atts, GUISpec spec)
    {
        // Checked before the superclass handles the element.
        boolean isMenuItems = "menuItems".equals(localName) && systemId == null;

        super.startElement(localName, atts, spec);

        if (isMenuItems) {
            // Accepts 1 up to Integer.MAX_VALUE, with -1 as the default. It is read only for the
            // root element.
            count = getInt(atts, "count", 1, Integer.MAX_VALUE, -1);
        }
    }

    // Miscellanea //////////////////////////////////////////////////////////

    protected void doListAttributes(PrintWriter out)
    {
        if (count > 0) {
            out.print(" count=");
            out.print(count);
        }
    }

    // GUI creation /////////////////////////////////////////////////////////

    public AppMenuItems createMenuItems(JMenu menu, GUISpec spec, App app)
    {
        AppMenuItems menuItems;

        try {
            // className must name a class with an accessible no-argument constructor. Any failure
            // here, including a wrong type at the cast, is reported and gives null.
            menuItems = (AppMenuItems) Class.forName(className).newInstance();
        } catch (Throwable t) {
            cannotInstantiate(className, t, spec);
            return null;
        }

        setBeanProperties(menuItems, spec);

        // If the part cannot be added, the menu is left untouched.
        if (!addPart(menuItems, name, spec, app)) {
            return null;
        }

        try {
            // initMenu errors are reported like instantiation errors, and null is returned.
            menuItems.initMenu(menu);
        } catch (Throwable t) {
            cannotInstantiate(className, t, spec);
            return null;
        }

        return menuItems;
    }
}
