/*
 * Loads a named menu from XML events as an ordered list of typed items: separators, and references
 * to actions, sub-menus and menuItems groups. It later builds a JMenu from that list. startElement
 * appends one item per child; a nested menu element is recorded only as a reference, and its
 * content is skipped. endElement stores or merges the definition in spec.menuSet, then drops it if
 * the result has no label. createMenu resolves every referenced name at build time against the
 * spec's action, menu and menuItems sets, recursing for sub-menus.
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
    implements MergeList
{    
    /**
     * Kinds of menu entries; toString gives the element name, which list prints.
     */
    public enum ItemType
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
     * One menu entry. Merge code matches items by name, and the name is null for separators.
     */
    public final static class Item implements MergeItem
    {
        public final ItemType type;
        public final String name; // non-null for ACTION, MENU and MENU_ITEMS
        
        public Item(ItemType type, String name)
        {
            this.type = type;
            this.name = name;
        }
        
        // MergeItem
        
        public String getMergeItemName()
        {
            return name;
        }
    }
    
    public String name;
    public String label;
    public String helpId; // may be null
    public Item[] items;
    private MergeSpec mergeSpec;
      
    public MenuSpec() 
    {
    }

    public void startElement(String name, Attributes attrs, GUISpec spec) 
    {
        if ("menu".equals(name)) {
            // The first menu element is this menu's own header; any later menu element is a nested
            // sub-menu.
            if (systemId == null) {
                recordLocation(spec);
                
                this.name = getNMTOKEN(attrs, "name", null);
                if (this.name == null) {
                    missingOrInvalidAttribute("name", spec);
                }
                this.label = getNonEmptyToken(attrs, "label", null);
                helpId = getNMTOKEN(attrs, "helpId", null);
                this.mergeSpec = MergeSpec.fromAttributes(attrs);
                items = new Item[0];
            } else {
                String menuName = getNMTOKEN(attrs, "name", null);
                if (menuName == null) {
                    missingOrInvalidAttribute("name", spec);
                } else {
                    items = (Item[]) ArrayUtil.append(items, 
                        new Item(ItemType.MENU, menuName));
                }

                // Ignore stuff inside a sub-menu.
                GUIItemSkip skip = new GUIItemSkip("menu");
                // A GUIItemSkip loader takes over for the nested menu, so its children are not
                // read into this menu and only the name reference stays.
                spec.pushLoader(skip);
                skip.startElement("menu", null, spec);
            }
        } else if ("insert".equals(name)) {
            // Records the item count so far: after an action and a separator, insert gives
            // position 2.
            mergeSpec = new MergeSpec(items == null ? 0 : items.length);
        } else if ("separator".equals(name)) {
            items = (Item[]) ArrayUtil.append(items, 
                new Item(ItemType.SEPARATOR, null));
        } else if ("action".equals(name)) {
            String actionName = getNMTOKEN(attrs, "name", null);
            if (actionName == null) {
                missingOrInvalidAttribute("name", spec);
            } else {
                items = (Item[]) ArrayUtil.append(items, 
                    new Item(ItemType.ACTION, actionName));
            }
        } else if ("menuItems".equals(name)) {
            String menuItemsName = getNMTOKEN(attrs, "name", null);
            if (menuItemsName == null) {
                missingOrInvalidAttribute("name", spec);
            } else {
                items = (Item[]) ArrayUtil.append(items, 
                    new Item(ItemType.MENU_ITEMS, menuItemsName));
            }
        } else {
            unknownChildElement(name, spec);
        }
    }
        
    public void endElement(String name, char[] chars, int len, GUISpec spec)
    {
        if ("menu".equals(name)) {
            spec.popLoader();
            
            if (this.name == null)  {
                invalidElement("menu", spec);
            } else {
                Map menuSet = spec.menuSet;
                
                MenuSpec old = (MenuSpec) menuSet.get(this.name);
                // Tracks which definition ends up in the map, the merged earlier one or this one,
                // so that the label check applies to the result.
                MenuSpec menuSpecOk = old;
                if (old != null && mergeSpec != null) {
                    old.merge(this, spec);
                } else {
                    menuSpecOk = this;
                    menuSet.put(this.name, this);
                }
                
                // The resulting menu definition must have a label.
                if (menuSpecOk.label == null) {
                    // When this definition replaced an earlier one, the earlier one is already
                    // gone from the map, so the removal leaves no menu under that name.
                    invalidElement2("menu", 
                        Msg.msg("missingOrInvalidAttribute", "label"), spec);
                    // Forget this definition!
                    menuSet.remove(this.name);
                }
            }
        }
    }
    
    /**
     * Nothing happens unless the merge spec reports itself defined. Label and helpId are
     * overridden only when the later definition gives them. MergeSpec combines the item lists
     * through getMergeItems and setMergeItems and reports problems to spec.errorList.
     */
    private void merge(MenuSpec menuSpec, GUISpec spec)
    {
        if (!menuSpec.mergeSpec.checkIfDefined()) {
            return;
        }
        
        if (menuSpec.label != null) {
            this.label = menuSpec.label;
        }
        if (menuSpec.helpId != null) {
            this.helpId = menuSpec.helpId;
        }

        menuSpec.mergeSpec.merge(false, this, menuSpec.items,
            spec.errorList, menuSpec);
    }
    
    public MergeItem[] getMergeItems()
    {
        return items;
    }
    
    public void setMergeItems(MergeItem[] mergeItems)
    {
        // The array given must really be an Item array, otherwise the cast throws
        // ClassCastException.
        items = (Item[]) mergeItems;
    }
    
    /**
     * The label is replaced by its dictionary entry when one exists.
     */
    public void translate(Map<String, String> dict) 
    {
        String translation = dict.get(label);
        if (translation != null) {
            label = translation;
        }
    }
    
    /**
     * Prints one "* " line per item with its type word and, except for separators, its name.
     */
    public void list(java.io.PrintWriter out) 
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

    /**
     * Builds a new menu on each call. An empty item list gives null, which callers treat as no
     * menu. The label goes through DialogUtil for both the shown text and the mnemonic.
     */
    public JMenu createMenu(GUISpec spec)
    {
        int count = items.length;
        int last = count - 1;
        
        if (last < 0) {
            // An empty menu is not created.
            return null;
        }
        
        JMenu jm = new JMenu(DialogUtil.buttonLabel(label));
        DialogUtil.setMnemonic(jm, label);

        for (int i=0; i<=last; ++i) {
            Item item = items[i];
            
            switch (item.type) {
            case SEPARATOR:
                {
                    jm.addSeparator();
                }
                break;
                
            case ACTION:
                {
                    ActionSpec aSpec = (ActionSpec) spec.actionSet.get(item.name);
                    if (aSpec == null) {
                        componentNotDefined("action", item.name, spec);
                    } else {
                        AppAction action = aSpec.createAction(spec);
                        if (action != null) {
                            JMenuItem jmi = new JMenuItem(action);
                            // A JMenuItem built from an action takes the action's short
                            // description as its tooltip; clearing it keeps menu items without
                            // tooltips.
                            jmi.setToolTipText(null);
                            
                            // If no icon has been assigned, ensure 
                            // that this menu item shows no icon at all.
                            if (action.getIcon() == null) {
                                AppMenuItems.setNonIconic(jmi);
                            }
                            
                            jm.add(jmi);
                        }
                    }
                }
                break;
            case MENU:
                {
                    MenuSpec mSpec = (MenuSpec) spec.menuSet.get(item.name);
                    if (mSpec == null) {
                        componentNotDefined("menu", item.name, spec);
                    } else {
                        // Sub-menus are built recursively from their own definitions. An empty one
                        // returns null and is left out, and a built one is made non-iconic.
                        JMenu subMenu = mSpec.createMenu(spec);
                        if (subMenu != null) {
                            AppMenuItems.setNonIconic(subMenu);                            
                            jm.add(subMenu);
                        }
                    }
                }
                break;
            case MENU_ITEMS:
                {
                    MenuItemsSpec mipSpec = (MenuItemsSpec) 
                        spec.menuItemsSet.get(item.name);
                    if (mipSpec == null) {
                        componentNotDefined("menuItems", item.name, spec);
                    } else {
                        // A menuItems group whose count is 0 may only be the last item. Example:
                        // with items action then menuItems X, and X.count 0, i is 1 and last is 1,
                        // so X is built. If X were placed before a separator instead, it would be
                        // reported and nothing added.
                        if (mipSpec.count > 0 || i == last) {
                            mipSpec.createMenuItems(jm, spec);
                        } else {
                            mustBeLastComponent("menuItems", item.name, 
                                "menu", spec);
                        }
                    }
                }
                break;
            default:
                break;
            }
        }
        
        if (helpId != null) {
            spec.app.setHelpId(jm, helpId);
        }
        
        return jm;
    }
}
