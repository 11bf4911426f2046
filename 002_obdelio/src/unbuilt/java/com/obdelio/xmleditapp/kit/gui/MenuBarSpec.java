/*
 * Defines a named menu bar as an ordered list of menu names, collected from the <menu> children of
 * a <menuBar> element. The spec is registered in guiSpec.menuBarSet when the element ends. A later
 * <menuBar> with the same name either replaces the earlier one or, when it carries an insertion
 * position, is merged into it by splicing the menu lists. createMenuBar later resolves each name
 * through guiSpec.menuSet and builds a JMenuBar.
 */
package com.obdelio.xmleditapp.kit.gui;

import com.obdelio.util.ArrayUtil;
import com.obdelio.util.StringList;

import java.io.PrintWriter;
import java.util.Map;

import javax.swing.JMenu;
import javax.swing.JMenuBar;

import org.xml.sax.Attributes;

final class MenuBarSpec extends GUIItemSpec
{
    // --------------------------------------------------------------------
    // Fields
    // --------------------------------------------------------------------

    public String /* non-empty */ name;
    public String /* nullable */ helpId;

    // Names of the menus.

    public String[] menus;

    // --------------------------------------------------------------------

    // null=not specified;Integer(position); String(where)
    private Object insertPos = null;

    // --------------------------------------------------------------------
    // Public methods
    // --------------------------------------------------------------------

    public void startElement(String uri, Attributes atts, GUISpec guiSpec)
    {
        if ("menuBar".equals(uri))
        {
            if (systemId == null)
            {
                recordLocation(guiSpec);

                name = getNMTOKEN(atts, "name", null);
                if (name == null)
                    missingOrInvalidAttribute("name", guiSpec);
                helpId = getNMTOKEN(atts, "helpId", null);

                // An "insert" attribute gives a String position such as "after edit" or "before
                // help"; an empty <insert/> child gives an Integer index instead.
                insertPos = getNonEmptyToken(atts, "insert", null);
            }
            else // Redefined "menuBar".
                unknownChildElement(uri, guiSpec);
        }
        else if ("insert".equals(uri))
        {
            // The Integer is the number of menus read so far, which is the index of the <insert/>
            // among the <menu> children; after two menus it is 2. A second position, whether from
            // the attribute or a child, is reported by multipleInserts.
            if (insertPos == null)
                insertPos = new Integer(menus == null ? 0 : menus.length);
            else
                multipleInserts(guiSpec);
        }
        else if ("menu".equals(uri))
        {
            String menu = getNMTOKEN(atts, "name", null);
            if (menu == null)
                missingOrInvalidAttribute("name", guiSpec);
            else
                addMenu(menu);
        }
        else
            unknownChildElement(uri, guiSpec);
    }

    public void endElement(String uri, char[] ch, int start, GUISpec guiSpec)
    {
        if ("menuBar".equals(uri))
        {
            guiSpec.popLoader();

            // A menu bar without a name or without any menu is rejected and not registered.
            if (name == null || menus == null)
                invalidElement(uri, guiSpec);
            else
            {
                Map menuBarSet = guiSpec.menuBarSet;
                MenuBarSpec prevMenuBar = (MenuBarSpec)
                    menuBarSet.get(name);

                // A first definition, or a redefinition without an insert position, is stored
                // under its name and replaces any earlier one. Otherwise it is merged into the
                // registered spec and is not stored itself.
                if (prevMenuBar == null || insertPos == null)
                    menuBarSet.put(name, this);
                else
                    prevMenuBar.merge(this, guiSpec);
            }
        }
    }

    // --------------------------------------------------------------------
    // Private methods
    // --------------------------------------------------------------------

    private void addMenu(String menu)
    {
        // Grows the array by one per menu to keep document order; menus stays null until the first
        // menu is added.
        if (menus == null)
            menus = new String[] {menu};
        else
        {
            int len = menus.length;

            String[] newMenus = new String[len + 1];
            System.arraycopy(menus, 0, newMenus, 0, len);
            newMenus[len] = menu;

            menus = newMenus;
        }
    }

    private void merge(MenuBarSpec other, GUISpec guiSpec)
    {
        if (other.helpId != null)
            helpId = other.helpId;

        // For an Integer position the new list is passed first, so the existing menus go into it
        // at the <insert/> spot. New [file, help] with the marker at 1 and existing [edit] gives
        // [file, edit, help].
        if (other.insertPos instanceof Integer)
        {
            menus = ArrayUtil.insert(other.menus,
                ((Integer) other.insertPos).intValue(), menus);
        }
        else
        {
            // Otherwise the position is a String: "after X" inserts after menu X, while "before X"
            // or a bare "X" inserts before it.
            String pos = (String) other.insertPos;
            boolean after = false;
            if (pos.startsWith("after "))
            {
                pos = pos.substring(6);
                after = true;
            }
            else if (pos.startsWith("before "))
                pos = pos.substring(7);

            // Example: existing [file, edit, help] with "after edit" finds index 1, bumps it to 2,
            // and yields [file, edit, new menus..., help]. If X is not found, menus stays
            // unchanged and the position is reported.
            int i = StringList.indexOf(menus, pos);
            if (i >= 0)
            {
                if (after)
                    ++i;

                menus = ArrayUtil.insert(menus, i, other.menus);
            }
            else
                insertPosNotFound(other.insertPos, guiSpec);
        }
    }

    // --------------------------------------------------------------------

    public void list(PrintWriter out)
    {
        out.print("menuBar ");
        out.print(name);
        if (helpId != null)
        {
            out.print(" helpId=");
            out.print(helpId);
        }
        out.println(':');

        // menus is non-null here, because endElement registers only specs that have at least one
        // menu.
        for (int i = 0; i < menus.length; ++i)
        {
            out.print("* menu ");
            out.println(menus[i]);
        }
    }

    // --------------------------------------------------------------------
    // Component creation.
    // --------------------------------------------------------------------

    public JMenuBar createMenuBar(GUISpec guiSpec)
    {
        JMenuBar menuBar = new JMenuBar();

        for (int i = 0; i < menus.length; ++i)
        {
            // An undefined menu name is reported and skipped, and a null result from createMenu is
            // skipped too, so the bar is still built from the remaining menus.
            MenuSpec menuSpec = (MenuSpec) guiSpec.menuSet.get(menus[i]);
            if (menuSpec == null)
                componentNotDefined("menu", menus[i], guiSpec);
            else
            {
                JMenu menu = menuSpec.createMenu(guiSpec);
                if (menu != null)
                    menuBar.add(menu);
            }
        }

        if (helpId != null)
            guiSpec.app.setHelpId(menuBar, helpId);

        return menuBar;
    }
}
