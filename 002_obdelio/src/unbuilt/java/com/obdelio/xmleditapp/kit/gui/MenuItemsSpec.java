/*
 * Describes a <menuItems> part: a named class whose AppMenuItems instance is set up on a given
 * menu, registered in guiSpec.menuItemsSet through the PartSpec base. It adds an optional "count"
 * attribute. MenuSpec requires a menuItems entry without a count to be the last item of its menu.
 */
package com.obdelio.xmleditapp.kit.gui;

import com.obdelio.xmleditapp.kit.AppMenuItems;

import java.io.PrintWriter;
import java.util.Map;

import javax.swing.JMenu;

import org.xml.sax.Attributes;

final class MenuItemsSpec extends PartSpec
{
    // --------------------------------------------------------------------
    // Fields
    // --------------------------------------------------------------------

    // -1 if not specified.

    public int count = -1;

    // --------------------------------------------------------------------
    // Public methods
    // --------------------------------------------------------------------

    public MenuItemsSpec()
    {
        super("menuItems");
    }

    protected Map<String, GUIItemSpec> getPartSet(GUISpec guiSpec)
    {
        return guiSpec.menuItemsSet;
    }

    public void startElement(String uri, Attributes atts, GUISpec guiSpec)
    {
        // Computed before the superclass call, so the test sees systemId as it was on entry and
        // picks out the outer <menuItems> element.
        boolean main = "menuItems".equals(uri) && systemId == null;

        super.startElement(uri, atts, guiSpec);

        if (main)
            count = getInt(atts, "count", 1, Integer.MAX_VALUE, -1);
    }

    protected void doListAttributes(PrintWriter out)
    {
        if (count > 0)
        {
            out.print(" count=");
            out.print(count);
        }
    }

    // --------------------------------------------------------------------
    // Creation.
    // --------------------------------------------------------------------

    public AppMenuItems
        createMenuItems(JMenu menu, GUISpec guiSpec)
    {
        AppMenuItems menuItems = null;

        try
        {
            // A reflection failure of any kind, errors included, is reported and gives a null
            // result.
            menuItems = (AppMenuItems) Class.forName(className).
                newInstance();
        }
        catch (Throwable e)
        {
            cannotInstantiate(className, e, guiSpec);
            return null;
        }

        setBeanProperties(menuItems, guiSpec);

        // If the part cannot be added under its name, the instance is dropped and initMenu is
        // never called.
        if (!addPart(menuItems, name, guiSpec))
            return null;

        try
        {
            // initMenu runs last, after bean properties are set and the part is added; a failure
            // here is also reported as an instantiation problem.
            menuItems.initMenu(menu);
        }
        catch (Throwable e)
        {
            cannotInstantiate(className, e, guiSpec);
            return null;
        }

        return menuItems;
    }
}
