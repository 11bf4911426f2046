/*
 * Describes a named menu as an ordered list of items (separators, action references, submenu
 * references and menuItems parts) read from a <menu> element and registered in guiSpec.menuSet. A
 * nested <menu> is recorded only as a reference by name and its contents are skipped, so a
 * submenu's items come from whichever menu of that name is registered. A later same-named menu
 * with an insert position is merged into the earlier one. createMenu resolves each item against
 * guiSpec's action, menu and menuItems registries and builds a JMenu, recursing for submenus.
 */
package com.obdelio.xmleditapp.kit.gui;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.util.ArrayUtil;
import com.obdelio.xmleditapp.kit.AppAction;
import com.obdelio.xmleditapp.kit.AppMenuItems;

import java.io.PrintWriter;
import java.util.Map;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.xml.sax.Attributes;

final class MenuSpec extends GUIItemSpec
{
    // --------------------------------------------------------------------
    // Fields
    // --------------------------------------------------------------------

    public String /* non-empty */ name;
    public String /* non-empty */ label;
    public String /* nullable */ helpId;

    public static enum ItemType
    {
        SEPARATOR, ACTION, MENU, MENU_ITEMS;

        /**
         * These strings match the element names that produce each type, and they are what list
         * prints.
         */
        public String toString()
        {
            switch (this)
            {
            case SEPARATOR: return "separator";
            case ACTION: return "action";
            case MENU: return "menu";
            case MENU_ITEMS: return "menuItems";
            default: return "???";
            }
        }
    }

    /**
     * name is null only for SEPARATOR items.
     */
    public static final class Item
    {
        public ItemType type;
        public String /* nullable */ name;
    }

    /**
     * Items in document order; the field is null until the first child item is added, and
     * endElement rejects a menu that has none.
     */
    public Item[] items;

    // --------------------------------------------------------------------

    // null=not specified;Integer(position); String(where)
    private Object insertPos = null;

    // --------------------------------------------------------------------
    // Public methods
    // --------------------------------------------------------------------

    public void startElement(String uri, Attributes atts, GUISpec guiSpec)
    {
        if ("menu".equals(uri))
        {
            if (systemId == null)
            {
                recordLocation(guiSpec);

                name = getNMTOKEN(atts, "name", null);
                if (name == null)
                    missingOrInvalidAttribute("name", guiSpec);
                label = getNonEmptyToken(atts, "label", null);
                helpId = getNMTOKEN(atts, "helpId", null);

                // Same convention as in MenuBarSpec: a String position comes from the attribute,
                // an Integer from an <insert/> child.
                insertPos = getNonEmptyToken(atts, "insert", null);
            }
            else // Nested "menu": reference it and skip its contents.
            {
                // A nested <menu> adds a MENU item naming it. A GUIItemSkip loader is then pushed
                // and given the start event, so the nested element's children do not reach this
                // spec.
                String menu = getNMTOKEN(atts, "name", null);
                if (menu == null)
                    missingOrInvalidAttribute("name", guiSpec);
                else
                    addItem(ItemType.MENU, menu);

                GUIItemSkip loader = new GUIItemSkip("menu");
                guiSpec.pushLoader(loader);
                loader.startElement("menu", null, guiSpec);
            }
        }
        else if ("insert".equals(uri))
        {
            // Records how many items have been read so far as the insertion index, separators
            // included; <action/><separator/><insert/> gives 2.
            if (insertPos == null)
                insertPos = new Integer(items == null ? 0 : items.length);
            else
                multipleInserts(guiSpec);
        }
        else if ("separator".equals(uri))
            addItem(ItemType.SEPARATOR, null);
        else if ("action".equals(uri))
        {
            String action = getNMTOKEN(atts, "name", null);
            if (action == null)
                missingOrInvalidAttribute("name", guiSpec);
            else
                addItem(ItemType.ACTION, action);
        }
        else if ("menuItems".equals(uri))
        {
            String menuItems = getNMTOKEN(atts, "name", null);
            if (menuItems == null)
                missingOrInvalidAttribute("name", guiSpec);
            else
                addItem(ItemType.MENU_ITEMS, menuItems);
        }
        else
            unknownChildElement(uri, guiSpec);
    }

    public void endElement(String uri, char[] ch, int start, GUISpec guiSpec)
    {
        if ("menu".equals(uri))
        {
            guiSpec.popLoader();

            if (name == null || items == null)
                invalidElement(uri, guiSpec);
            else
            {
                Map menuSet = guiSpec.menuSet;
                MenuSpec prevMenu = (MenuSpec) menuSet.get(name);

                // Same replace-or-merge rule as for menu bars: without an insert position, the new
                // definition replaces any earlier one.
                if (prevMenu == null || insertPos == null)
                    menuSet.put(name, this);
                else
                    prevMenu.merge(this, guiSpec);

                // The label check applies to whichever spec is now registered, so a merged-in
                // redefinition can supply a label the original lacked. If the label is still
                // missing, the error is reported and the name is removed from menuSet, so no
                // unlabelled menu stays registered.
                MenuSpec menu =
                    (prevMenu == null || insertPos == null) ? this : prevMenu;
                if (menu.label == null)
                {
                    String error = Msg.msg("missingOrInvalidAttribute",
                        "label");
                    invalidElement2(uri, error, guiSpec);
                    menuSet.remove(name);
                }
            }
        }
    }

    // --------------------------------------------------------------------
    // Private methods
    // --------------------------------------------------------------------

    private void addItem(ItemType type, String name)
    {
        // Same grow-by-one approach as MenuBarSpec.addMenu, keeping items in document order.
        Item item = new Item();
        item.type = type;
        item.name = name;

        if (items == null)
            items = new Item[] {item};
        else
        {
            int len = items.length;

            Item[] newItems = new Item[len + 1];
            System.arraycopy(items, 0, newItems, 0, len);
            newItems[len] = item;

            items = newItems;
        }
    }

    private void merge(MenuSpec other, GUISpec guiSpec)
    {
        // When checkIfDefined yields null, nothing is merged, not even label or helpId.
        Object pos = checkIfDefined(other.insertPos);
        if (pos != null)
        {
            if (other.label != null)
                label = other.label;
            if (other.helpId != null)
                helpId = other.helpId;

            if (pos instanceof Integer)
            {
                // Integer position: the new item list receives the existing items at the <insert/>
                // spot.
                items = ArrayUtil.insert(other.items,
                    ((Integer) pos).intValue(), items);
            }
            else
            {
                // String position: it is resolved by the insert helper, and a false result is
                // reported as a position that was not found.
                if (!insert(this, "items", false, pos, other.items))
                    insertPosNotFound(pos, guiSpec);
            }
        }
    }

    // --------------------------------------------------------------------

    public void translate(Map<String, String> xlations)
    {
        // Labels with no entry in xlations stay as they are.
        String xlation = xlations.get(label);
        if (xlation != null)
            label = xlation;
    }

    public void list(PrintWriter out)
    {
        out.print("menu ");
        out.print(name);
        if (label != null)
        {
            out.print(" label=");
            out.print(label);
        }
        if (helpId != null)
        {
            out.print(" helpId=");
            out.print(helpId);
        }
        out.println(':');

        // items is non-null for any registered menu, because endElement rejects menus without
        // items.
        for (int i = 0; i < items.length; ++i)
        {
            Item item = items[i];

            out.print("* ");
            out.print(item.type);
            if (item.name != null)
            {
                out.print(' ');
                out.print(item.name);
            }
            out.println();
        }
    }

    // --------------------------------------------------------------------
    // Component creation.
    // --------------------------------------------------------------------

    public JMenu createMenu(GUISpec guiSpec)
    {
        // The one label supplies both the displayed text, through buttonLabel, and the mnemonic,
        // through setMnemonic.
        JMenu menu = new JMenu(DialogUtil.buttonLabel(label));
        DialogUtil.setMnemonic(menu, label);

        // last is kept so that a menuItems entry without a count can be required to end the menu.
        int last = items.length - 1;

        for (int i = 0; i <= last; ++i)
        {
            Item item = items[i];

            switch (item.type)
            {
            case SEPARATOR:
                menu.addSeparator();
                break;

            case ACTION:
                {
                    ActionSpec actionSpec = (ActionSpec)
                        guiSpec.actionSet.get(item.name);
                    if (actionSpec == null)
                        componentNotDefined("action", item.name, guiSpec);
                    else
                    {
                        AppAction action = actionSpec.createAction(guiSpec);
                        if (action != null)
                        {
                            // The tooltip is cleared on the created menu item, and an item whose
                            // action has no icon is marked non-iconic.
                            JMenuItem menuItem = menu.add(action);
                            menuItem.setToolTipText(null);
                            if (action.getIcon() == null)
                                AppMenuItems.setNonIconic(menuItem);
                        }
                    }
                }
                break;

            case MENU:
                {
                    MenuSpec menuSpec = (MenuSpec)
                        guiSpec.menuSet.get(item.name);
                    if (menuSpec == null)
                        componentNotDefined("menu", item.name, guiSpec);
                    else
                    {
                        // Submenus are built by calling createMenu recursively and are always
                        // marked non-iconic.
                        JMenu subMenu = menuSpec.createMenu(guiSpec);
                        if (subMenu != null)
                        {
                            AppMenuItems.setNonIconic(subMenu);
                            menu.add(subMenu);
                        }
                    }
                }
                break;

            case MENU_ITEMS:
                {
                    MenuItemsSpec menuItemsSpec = (MenuItemsSpec)
                        guiSpec.menuItemsSet.get(item.name);
                    if (menuItemsSpec == null)
                        componentNotDefined("menuItems", item.name, guiSpec);
                    else
                    {
                        // A menuItems part without a positive count must be the last item;
                        // anywhere else it is reported and skipped. Example: [action open,
                        // menuItems recent, separator] with no count on recent gives i=1 and
                        // last=2, so recent is not added.
                        if (menuItemsSpec.count <= 0 && i != last)
                        {
                            mustBeLastComponent("menuItems", item.name,
                                "menu", guiSpec);
                        }
                        else
                            menuItemsSpec.createMenuItems(menu, guiSpec);
                    }
                }
                break;
            }
        }

        if (helpId != null)
            guiSpec.app.setHelpId(menu, helpId);

        return menu;
    }
}
