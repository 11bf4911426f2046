/*
 * Describes a named menu as an ordered list of separators, actions, nested menu references and
 * dynamic menu-item groups. Parsed as a loader, it appends one Item per child element; a nested
 * <menu> contributes only a reference by name. At its end tag the menu is stored in spec.menuSet
 * or merged into a menu of the same name, and the resulting menu must have a label. createMenu
 * later resolves each item against the spec's action, menu and menuItems sets and builds a JMenu,
 * recursing for submenus.
 */
package com.obdelio.xmleditapp.xkit.gui;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.util.ArrayUtil;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppAction;
import com.obdelio.xmleditapp.kit.AppMenuItems;

import java.io.PrintWriter;
import java.util.Map;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.xml.sax.Attributes;

final class MenuSpec extends GUIItemSpec
    implements MergeList
{
    // Menu & Item //////////////////////////////////////////////////////////

    public String name;
    public String label;
    public String helpId;
    public Item[] items;

    private MergeSpec mergeSpec;

    /**
     * toString gives the element names that list prints for each item.
     */
    public static enum ItemType
    {
        SEPARATOR,
        ACTION,
        MENU,
        MENU_ITEMS;

        public String toString()
        {
            switch (this) {
            case SEPARATOR:
                return "separator";
            case ACTION:
                return "action";
            case MENU:
                return "menu";
            case MENU_ITEMS:
                return "menuItems";
            default:
                return "???";
            }
        }
    }

    /**
     * One menu entry. name is the referenced action, menu or menuItems name, and null for
     * separators.
     */
    public static final class Item
        implements MergeItem
    {
        public final ItemType type;
        public final String name;

        public Item(ItemType type, String name)
        {
            this.type = type;
            this.name = name;
        }

        // MergeItem ///////////////////////////////////////////////////////

        public String getMergeItemName() 
        {
            return name;
        }
    }

    // Reader ///////////////////////////////////////////////////////////////

    public void startElement(String localName, Attributes atts, GUISpec spec)
    {
        if ("menu".equals(localName)) {
            if (systemId != null) {
                // Nested menu: only its name is referenced, its content is
                // skipped.
                String s = getNMTOKEN(atts, "name", null);
                if (s == null) {
                    missingOrInvalidAttribute("name", spec);
                } else {
                    items = ArrayUtil.append(items,
                                                      new Item(ItemType.MENU, s));
                }

                // Pushing the skip loader routes the nested element's children away from this
                // spec, so their actions and separators are not appended here.
                GUIItemSkip reader = new GUIItemSkip("menu");
                spec.pushLoader(reader);
                reader.startElement("menu", null, spec); // eat '<menu'
            } else {
                recordLocation(spec);

                name = getNMTOKEN(atts, "name", null);
                if (name == null) {
                    missingOrInvalidAttribute("name", spec);
                }
                label = getNonEmptyToken(atts, "label", null);
                helpId = getNMTOKEN(atts, "helpId", null);

                mergeSpec = MergeSpec.fromAttributes(atts);

                items = new Item[0];
            }
        } else if ("insert".equals(localName)) {
            // Records the number of items read before <insert>, for example 3 after an action, a
            // separator and another action.
            mergeSpec =
                new MergeSpec(items == null ? 0 : items.length);
        } else if ("separator".equals(localName)) {
            items =
                ArrayUtil.append(items, new Item(ItemType.SEPARATOR, null));
        } else if ("action".equals(localName)) {
            String s = getNMTOKEN(atts, "name", null);
            if (s == null) {
                missingOrInvalidAttribute("name", spec);
            } else {
                items =
                    ArrayUtil.append(items, new Item(ItemType.ACTION, s));
            }
        } else if ("menuItems".equals(localName)) {
            String s = getNMTOKEN(atts, "name", null);
            if (s == null) {
                missingOrInvalidAttribute("name", spec);
            } else {
                items =
                    ArrayUtil.append(items, new Item(ItemType.MENU_ITEMS, s));
            }
        } else {
            unknownChildElement(localName, spec);
        }
    }

    public void endElement(String localName, char[] data, int nChars, GUISpec spec)
    {
        if ("menu".equals(localName)) {
            spec.popLoader();

            if (name == null) {
                invalidElement("menu", spec);
            } else {
                final Map menuSet = spec.menuSet;
                MenuSpec menuSpec = (MenuSpec) menuSet.get(name);
                // After a merge, the label check below applies to the existing menu, which now
                // carries the merged label.
                if (menuSpec != null && mergeSpec != null) {
                    menuSpec.merge(this, spec);
                } else {
                    menuSpec = this;
                    menuSet.put(name, this);
                }

                // The label is required on the effective menu, and a merge may supply it from
                // either side. A menu still without one is reported and removed again, so later
                // references to it report it as not defined.
                if (menuSpec.label == null) {
                    invalidElement2("menu",
                                    Msg.msg("missingOrInvalidAttribute", "label"),
                                    spec);
                    menuSet.remove(name);
                }
            }
        }
    }

    private void merge(MenuSpec other, GUISpec spec)
    {
        // When checkIfDefined fails, the existing menu is left as it was.
        if (!other.mergeSpec.checkIfDefined()) {
            return;
        }

        if (other.label != null) {
            this.label = other.label;
        }
        if (other.helpId != null) {
            this.helpId = other.helpId;
        }

        other.mergeSpec.merge(false, this, other.items, spec.errorList, other);
    }

    // MergeList ////////////////////////////////////////////////////////////

    public MergeItem[] getMergeItems()
    {
        return items;
    }

    public void setMergeItems(MergeItem[] items)
    {
        // Needs an Item[] at runtime, just as MenuBarSpec.setMergeItems needs a MenuRef[].
        this.items = (Item[]) items;
    }

    // Miscellanea //////////////////////////////////////////////////////////

    public void translate(Map<String,String> bundle)
    {
        // The label is the bundle key. Without an entry it is kept.
        final String s = bundle.get(label); // may return null (ok)
        if (s != null) {
            this.label = s;
        }
    }

    public void list(PrintWriter out)
    {
        out.print("menu ");
        out.print(name);
        if (label != null) {
            out.print(" label=");
            out.print(label);
        }
        if (helpId != null) {
            out.print(" helpId=");
            out.print(helpId);
        }

        out.println(':');

        // Each item prints as '* ' plus its type name and, except for separators, its referenced
        // name.
        for (Item item : items) {
            out.print("* ");
            out.print(item.type);
            if (item.name != null) {
                out.print(' ');
                out.print(item.name);
            }
            out.println();
        }
    }

    // GUI creation /////////////////////////////////////////////////////////

    public JMenu createMenu(GUISpec spec, App app)
    {
        // An empty menu yields null, which both MenuBarSpec and the MENU case below skip.
        final int last = this.items.length-1;

        if (last < 0) {
            return null;
        }

        // The label serves both as the text, via buttonLabel, and as the source of the mnemonic.
        final JMenu menu = new JMenu(DialogUtil.buttonLabel(this.label));
        DialogUtil.setMnemonic(menu, this.label);

        for (int i=0; i <= last; i++) {
            final Item item = this.items[i];

            switch (item.type) {
            case SEPARATOR:
                menu.addSeparator();
                break;

            case ACTION:
            {
                final ActionSpec actionSpec =
                    (ActionSpec) spec.actionSet.get(item.name);
                if (actionSpec == null) {
                    componentNotDefined("action", item.name, spec);
                } else {
                    final AppAction action = 
                        actionSpec.createAction(spec, app);
                    if (action != null) {
                        final JMenuItem menuItem = new JMenuItem(action);
                        menuItem.setToolTipText(null); // no tooltip in menus
                        // Actions without an icon are marked non-iconic. Iconic ones get their
                        // disabled icons set on the item.
                        if (action.getIcon() == null) {
                            AppMenuItems.setNonIconic(menuItem);
                        } else {
                            action.setDisabledIcons(menuItem);
                        }
                        menu.add(menuItem);
                    }
                }
                break;
            }

            case MENU:
            {
                final MenuSpec menuSpec = (MenuSpec) spec.menuSet.get(item.name);
                if (menuSpec == null) {
                    componentNotDefined("menu", item.name, spec);
                } else {
                    // Submenus are built recursively and marked non-iconic like icon-less actions.
                    // Empty submenus are dropped.
                    final JMenu subMenu = menuSpec.createMenu(spec, app);
                    if (subMenu != null) {
                        AppMenuItems.setNonIconic(subMenu);
                        menu.add(subMenu);
                    }
                }
                break;
            }

            case MENU_ITEMS:
            {
                final MenuItemsSpec menuItemsSpec = 
                    (MenuItemsSpec) spec.menuItemsSet.get(item.name);
                if (menuItemsSpec == null) {
                    componentNotDefined("menuItems", item.name, spec);
                } else if (menuItemsSpec.count > 0 || i == last) {
                    menuItemsSpec.createMenuItems(menu, spec, app);
                } else {
                    mustBeLastComponent("menuItems", item.name, 
                                        "menu", spec);
                }
                break;
            }

            default:
                break;
            }
        }

        if (helpId != null) {
            app.setHelpId(menu, helpId);
        }

        return menu;
    }
}
