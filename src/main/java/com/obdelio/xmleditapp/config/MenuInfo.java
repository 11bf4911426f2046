/*
 * Keeps named menu definitions read from configuration elements and writes them back. load turns
 * one menu element into a tree of MenuSpec and MenuItemSpec objects, where a separator is an item
 * with a null label, and stores it in nameToEntry under its name, or under "" when it has none. A
 * definition can build on an earlier one with the same name in two ways: an insert child splices
 * the earlier items in at its position, or insert, replace and replaceEnd attributes are applied
 * by mergeMenuSpec to the earlier tree in place. Such elements must therefore be loaded after the
 * definition they change. translate rewrites labels through a lookup map, and save writes every
 * entry, sorted by name, in its merged form.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.guiutil.IconResource;
import com.obdelio.util.ArrayUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.KeyStroke;

public final class MenuInfo extends Info
{
    /**
     * A plain command item, or a separator when label is null, as parseMenuSpec builds for
     * separator elements and saveMenuSpec tests. The fields are public and are changed in place by
     * mergeMenuSpec and translateMenuSpec.
     */
    public static class MenuItemSpec
    {
        public String label;

        public IconResource icon;
        /**
         * parseMenuItemSpec sets this together with icon. saveMenuItemSpec writes its systemId
         * rather than anything taken from the image.
         */
        public Location iconLocation; // Needed to be able to save icon.

        public KeyStroke accelerator;

        /**
         * Holds the expanded name returned by InfoUtil.getExpandedName; parseMenuItemSpec rejects
         * the item when that is null.
         */
        public String commandName;
        /**
         * saveMenuItemSpec leaves out the parameter attribute when this is null.
         */
        public String commandParameter;
    }

    /**
     * Because a menu is itself an item, menus can nest to any depth inside items.
     */
    public static class MenuSpec extends MenuItemSpec
    {
        /**
         * Filled from the element's own name attribute. Nested menus are saved with a null name,
         * so only the Entry name of a top-level menu is written back.
         */
        public String name;

        /**
         * Starts as an empty array rather than null, so the loops in findSubMenuSpec,
         * translateMenuSpec and saveMenuSpec, and the empty-menu branch of mergeMenuSpec, never
         * need a null check.
         */
        public MenuItemSpec[] items = new MenuItemSpec[0];
    }

    /**
     * Pairs a map key with its menu tree. compareTo orders entries by name only, which gives save
     * a stable output order.
     */
    public static final class Entry implements Comparable<Entry>
    {
        public final String name;

        public final MenuSpec menuSpec;

        public Entry(String name, MenuSpec menuSpec)
        {
            this.name = name;
            this.menuSpec = menuSpec;
        }

        public int compareTo(Entry other)
        {
            return name.compareTo(other.name);
        }
    }

    public MenuInfo()
    {
        this(null);
    }

    /**
     * Entries are stored as given, and a later entry with the same name replaces an earlier one.
     * copy passes the same Entry objects, so the copy and the original share MenuSpec trees, and
     * in-place changes made by mergeMenuSpec or translate are seen through both.
     */
    public MenuInfo(Entry[] entries)
    {
        if (entries != null)
        {
            for (Entry entry : entries)
                nameToEntry.put(entry.name, entry);
        }
    }

    public MenuInfo copy()
    {
        return new MenuInfo(getEntries());
    }

    /**
     * The order follows HashMap iteration and is not defined; save sorts the array before writing
     * it.
     */
    public Entry[] getEntries()
    {
        Entry[] entries = new Entry[nameToEntry.size()];
        nameToEntry.values().toArray(entries);

        return entries;
    }

    /**
     * A null name is mapped to "", which is the key load uses for a menu without a name attribute.
     */
    public MenuSpec getMenuSpec(String name)
    {
        if (name == null)
            name = "";

        Entry entry = nameToEntry.get(name);
        return (entry == null) ? null : entry.menuSpec;
    }

    /**
     * Returns false after recording an error in errorList, and nameToEntry is then left unchanged.
     * A name attribute that is present but not a valid NMTOKEN is rejected, while an absent one
     * gives "".
     */
    public boolean load(Element element, LoadContext context,
                        List<LoadError> errorList)
    {
        String name = "";
        if (element.hasAttribute(NAME_ATTRIBUTE))
        {
            name = element.getNmtokenAttribute(NAME_ATTRIBUTE, null);
            if (name == null)
            {
                LoadError.add(errorList, element, "invalidAttribute", "name");
                return false;
            }
        }

        // A one-element array so that nested parseMenuSpec calls can report back whether any of
        // them met an insert child.
        boolean[] insertSeen = new boolean[1];

        MenuSpec menuSpec = parseMenuSpec(element, name, context, insertSeen,
                                          errorList);
        if (menuSpec == null)
            return false;

        // When an insert child was seen, the earlier items are already part of menuSpec, so the
        // insert and replace attributes are not applied as well.
        if (! insertSeen[0])
        {
            // When insert or replace is present, this returns the earlier MenuSpec after changing
            // it in place, and the put below stores it again under the same name.
            menuSpec = mergeMenuSpec(menuSpec, name, element, errorList);
            if (menuSpec == null)
                return false;
        }

        nameToEntry.put(name, new Entry(name, menuSpec));
        return true;
    }

    /**
     * insert takes precedence over replace, and replaceEnd is read only together with replace.
     * With neither attribute, newSpec is returned unchanged. Otherwise the earlier spec's items,
     * possibly those of a nested submenu, are spliced, its label may change, and the earlier spec
     * is returned. The result is null after an error is recorded.
     */
    private MenuSpec mergeMenuSpec(MenuSpec newSpec, String name,
                                   Element element, List<LoadError> errorList)
    {
        boolean replace = false;

        String insert = element.getTokenAttribute(INSERT_ATTRIBUTE, null);
        String end = null;

        if (insert == null)
        {
            insert = element.getTokenAttribute(REPLACE_ATTRIBUTE, null);
            if (insert == null)
                return newSpec;

            replace = true;
            end = element.getTokenAttribute(REPLACE_END_ATTRIBUTE, null);
        }

        MenuSpec menuSpec = getMenuSpec(name);
        if (menuSpec == null)
        {
            LoadError.add(errorList, element,
                          "invalidElement2", "menu",
                          Msg.msg("previousDefinitionNotFound", "menu", name));
            return null;
        }

        // When IfDef.check yields null, nothing is spliced, and only the label may be taken from
        // the new definition.
        String startLocation = IfDef.check(insert);
        if (startLocation == null)
        {
            // A label of "-" keeps the earlier label, so a merging element can leave the title
            // alone while still meeting parseMenuSpec's non-empty label rule.
            if (! "-".equals(newSpec.label))
                menuSpec.label = newSpec.label;

            return menuSpec;
        }

        // Keeps the location text before the prefix is stripped, for use in the error message.
        String withFirst = startLocation;

        // "after X" puts the start one past X. "before X" inserts at X's index, but for replace it
        // starts one before X. For example, with items [A, B, C], insert="after B" finds B at
        // index 1 and inserts at index 2, between B and C.
        int n = 0; // Offset added to the index of the start item.
        if (startLocation.startsWith("after "))
        {
            startLocation = startLocation.substring(6);
            n = 1;
        }
        else if (startLocation.startsWith("before "))
        {
            startLocation = startLocation.substring(7);
            n = (replace) ? -1 : 0;
        }

        // Interned so that findSubMenuSpec can compare by identity.
        if (FIRST_LOCATION.equals(startLocation))
            startLocation = FIRST_LOCATION;
        else if (LAST_LOCATION.equals(startLocation))
            startLocation = LAST_LOCATION;

        // replaceEnd takes the same prefixes, but "before " always gives -1 here, since an end is
        // only used for replace. With replace="after A" and replaceEnd="before C" on [A, B, C],
        // the range becomes [0+1, 2-1] = [1, 1], so only B is replaced.
        String endLocation = end;
        int m = 0;

        if (end != null)
        {
            if (end.startsWith("after "))
            {
                endLocation = end.substring(6);
                m = 1;
            }
            else if (end.startsWith("before "))
            {
                endLocation = end.substring(7);
                m = -1;
            }

            if (FIRST_LOCATION.equals(endLocation))
                endLocation = FIRST_LOCATION;
            else if (LAST_LOCATION.equals(endLocation))
                endLocation = LAST_LOCATION;
        }

        // Inclusive start and end indexes into subMenuSpec.items. For an insert, both hold the
        // insertion point.
        int[] range = new int[2];

        MenuSpec subMenuSpec = null;

        if (menuSpec.items.length == 0)
        {
            // Append at end.

            range[0] = range[1] = 0;
            // The location text is not looked at here, so any insert or replace value on an empty
            // earlier menu simply fills it, and turning replace off means nothing is removed.
            subMenuSpec = menuSpec;
            replace = false;

            // Get rid of initial separators.

            while (newSpec.items.length > 0 && newSpec.items[0].label == null)
            {
                newSpec.items = ArrayUtil.removeAt(newSpec.items, 0);
            }
        }
        else
        {
            // startLocation can be "##first", "##last" or the label of an item,
            // the same goes for endLocation.

            range[0] = range[1] = -1;
            // The range that comes back is relative to the items of the returned menu, which may
            // be a submenu found further down the tree.
            subMenuSpec = findSubMenuSpec(menuSpec, startLocation, endLocation, range);

            if (subMenuSpec != null)
            {
                if (replace)
                {
                    // Without replaceEnd, the end is shifted by the same offset as the start, so a
                    // single item is replaced. "before X" replaces the item just before X, and
                    // "after X" replaces the item just after it.
                    range[0] += n;
                    range[1] += (end == null) ? n : m;
                }
                else
                {
                    range[0] += n;
                    // An insert collapses the range to its single insertion point.
                    range[1] = range[0];
                }
            }
        }

        boolean outOfBounds = false;

        if (subMenuSpec == null)
        {
            outOfBounds = true;
        }
        else
        {
            // An insertion point may equal the length, which appends at the end, but a replaced
            // item must exist. With 3 items, insert="after ##last" gives 2+1=3, which is within
            // the limit of 3, while replace="after ##last" gives 3, which is beyond the limit of 2
            // and so is reported.
            int limit = subMenuSpec.items.length;
            if (replace)
                --limit;

            if (range[0] < 0
                || range[0] > limit
                || range[1] < range[0]
                || range[1] > limit)
            {
                outOfBounds = true;
            }
        }

        if (outOfBounds)
        {
            String text;
            // Both messages use withFirst, so they show the location exactly as it was written,
            // including any "after " or "before " prefix.
            if (end == null)
            {
                text = Msg.msg("locationNotFound", withFirst, "menu", name);
            }
            else
            {
                text = Msg.msg("rangeNotFound", withFirst, end, "menu", name);
            }

            LoadError.add(errorList, element, "invalidElement2", "menu", text);
            return null;
        }

        if (replace)
        {
            // Removes range[1]-range[0]+1 items. The insert below then puts the new items at
            // range[0], in the place of the removed ones.
            subMenuSpec.items =
                ArrayUtil.removeAt(subMenuSpec.items, range[0],
                                   range[1] - range[0] + 1);
        }

        subMenuSpec.items = ArrayUtil.insert(
            subMenuSpec.items, range[0], newSpec.items);

        // The label goes to the top-level earlier menu even when the items were spliced into one
        // of its submenus.
        if (! "-".equals(newSpec.label))
            menuSpec.label = newSpec.label;

        return menuSpec;
    }

    /**
     * Searches depth first for the first item matching startLocation and returns the menu that holds it,
     * with range set to the start and end indexes. When endLocation is given but no item from the start
     * onward matches it, the result is null. "##first" and "##last" only match in the top-level
     * menu, because recursion is skipped for them.
     */
    private static final MenuSpec findSubMenuSpec(MenuSpec menuSpec,
                                                  String startLocation, String endLocation,
                                                  int[] range)
    {
        MenuItemSpec[] items = menuSpec.items;

        int startIndex = 0;
        int endIndex = items.length - 1;

        for (int i = startIndex; i <= endIndex; ++i)
        {
            MenuItemSpec itemSpec = items[i];

            // A submenu whose own label matches is located as an item of its parent, so the
            // location refers to the whole submenu. Only after that fails does the search go into
            // the submenu's items.
            if (matchLocation(startLocation, itemSpec.label, i, endIndex))
            {
                range[0] = i;

                if (endLocation != null)
                {
                    // The end search starts at the start item itself, so start and end can be the
                    // same item. No end is looked for before the start.
                    range[1] = -1;
                    for (int j = i; j <= endIndex; ++j)
                    {
                        if (matchLocation(endLocation, items[j].label, j, endIndex))
                        {
                            range[1] = j;
                            break;
                        }
                    }

                    // A null result with range[0] already set tells mergeMenuSpec to report a
                    // range error. A parent call that gets this null goes on searching its later
                    // items.
                    if (range[1] < 0)
                        menuSpec = null;
                }
                else
                {
                    range[1] = i;
                }

                return menuSpec;
            }

            if (itemSpec instanceof MenuSpec) 
            {
                // The location strings are compared by identity, and a null endLocation passes
                // these tests, so a plain start label still lets the search go down into submenus.
                if (startLocation != FIRST_LOCATION && startLocation != LAST_LOCATION &&
                    endLocation != FIRST_LOCATION && endLocation != LAST_LOCATION)
                {
                    MenuSpec found = findSubMenuSpec((MenuSpec) itemSpec,
                                                     startLocation, endLocation, range);
                    if (found != null)
                        return found;
                }
            }
        }

        return null;
    }

    /**
     * "##first" matches index 0 and "##last" matches endIndex only when location is the interned
     * constant itself. Any other location is compared with the label, so a separator, which has a
     * null label, never matches. With 4 items, "##last" matches only at i=3.
     */
    private static final boolean matchLocation(String location,
                                               String label, int index,
                                               int endIndex)
    {
        return ((index == 0 && location == FIRST_LOCATION)
                || (index == endIndex && location == LAST_LOCATION)
                || location.equals(label));
    }

    /**
     * Returns null as soon as any child fails, after recording the error, so a partly built menu
     * is never stored. Text and other non-element children are skipped, and an unknown element is
     * an error.
     */
    private MenuSpec parseMenuSpec(Element menuElement, String name,
                                   LoadContext context, boolean[] insertSeen,
                                   List<LoadError> errorList)
    {
        String label = menuElement.getTokenAttribute(LABEL_ATTRIBUTE, null);
        if (label == null || label.length() == 0)
        {
            LoadError.add(errorList, menuElement,
                          "missingOrInvalidAttribute", "label");
            return null;
        }

        MenuSpec menuSpec = new MenuSpec();
        // May be null for a nested menu. For a top-level menu, load has already checked that the
        // attribute is a valid NMTOKEN.
        menuSpec.name = menuElement.getNmtokenAttribute(NAME_ATTRIBUTE, null);
        menuSpec.label = label;

        List<MenuItemSpec> itemList = new ArrayList<MenuItemSpec>();

        for (Node child = menuElement.getFirstChild(); 
             child != null;
             child = child.getNextSibling())
        {
            if (child.getType() != Node.Type.ELEMENT)
                continue;

            Element childElement = (Element) child;
            Name childName = childElement.getName();

            if (childName == ITEM_ELEMENT)
            {
                MenuItemSpec itemSpec = parseMenuItemSpec(childElement,
                                                          context, errorList);
                if (itemSpec == null)
                    return null;

                itemList.add(itemSpec);
            }
            else if (childName == SEPARATOR_ELEMENT)
            {
                // A separator carries no fields, and its null label is how matchLocation,
                // saveMenuSpec and the empty-menu branch of mergeMenuSpec recognize it.
                itemList.add(new MenuItemSpec());
            }
            else if (childName == INSERT_ELEMENT)
            {
                // insertSeen is shared by the whole recursion, so at most one insert child is
                // allowed in a menu and all its nested menus combined.
                if (insertSeen[0])
                {
                    LoadError.add(errorList, menuElement, 
                                  "invalidElement2", "menu",
                                  Msg.msg("multipleChild", "insert"));
                    return null;
                }

                insertSeen[0] = true;

                // The lookup uses the top-level name even inside a nested menu, because recursive
                // calls pass the same name along.
                MenuSpec oldSpec = getMenuSpec(name);
                if (oldSpec == null)
                {
                    LoadError.add(
                        errorList, menuElement, 
                        "invalidElement2", "menu",
                        Msg.msg("previousDefinitionNotFound", "menu", name));
                    return null;
                }

                // The earlier item objects are added by reference and are not copied.
                for (MenuItemSpec oldItemSpec : oldSpec.items)
                    itemList.add(oldItemSpec);
            }
            else if (childName == MENU_ELEMENT)
            {
                // A nested menu is parsed with the same rules and becomes one item of this menu.
                MenuSpec subMenuSpec = parseMenuSpec(childElement, name, context, insertSeen, errorList);
                if (subMenuSpec == null)
                    return null;

                itemList.add(subMenuSpec);
            }
            else
            {
                LoadError.add(errorList, childElement, "unknownElement",
                              childName.localPart);
                return null;
            }
        }

        menuSpec.items = new MenuItemSpec[itemList.size ()];
        itemList.toArray(menuSpec.items);

        return menuSpec;
    }

    /**
     * label and command are required. icon is optional, but if it is given it must load. Only the
     * first child element is examined, and it must be an accelerator.
     */
    private static final MenuItemSpec parseMenuItemSpec(Element itemElement,
                                                        LoadContext context,
                                                        List<LoadError> errorList)
    {
        String label = itemElement.getTokenAttribute(LABEL_ATTRIBUTE, null);
        if (label == null || label.length() == 0)
        {
            LoadError.add(errorList, itemElement, 
                          "missingOrInvalidAttribute", "label");
            return null;
        }

        String commandName =
            InfoUtil.getExpandedName(itemElement, COMMAND_ATTRIBUTE, context);
        if (commandName == null)
        {
            LoadError.add(errorList, itemElement, 
                          "missingOrInvalidAttribute", "command");
            return null;
        }

        MenuItemSpec itemSpec = new MenuItemSpec();
        itemSpec.label = label;
        itemSpec.commandName = commandName;
        itemSpec.commandParameter = itemElement.getAttribute(PARAMETER_ATTRIBUTE);

        String iconURI = itemElement.getAnyURIAttribute(ICON_ATTRIBUTE, null);
        if (iconURI != null && iconURI.length() > 0)
        {
            IconResource iconResource = null;
            Location iconLocation = null;

            try
            {
                // A malformed URL leaves iconLocation null, which then leads to the same
                // invalid-icon error as an icon that cannot be read.
                iconLocation = new Location(iconURI, itemElement.getBaseURL());
            }
            catch (MalformedURLException e)
            {}

            if (iconLocation != null)
                iconResource = new IconResource(iconLocation.url);

            // An IconResource whose image is null is rejected just like a malformed URL.
            if (iconResource == null || iconResource.image == null)
            {
                LoadError.add(errorList, itemElement, 
                              "invalidAttribute", "icon");
                return null;
            }

            itemSpec.icon = iconResource;
            itemSpec.iconLocation = iconLocation;
        }

        Element acceleratorElement = itemElement.getChildElement(0);
        if (acceleratorElement != null)
        {
            Name name = acceleratorElement.getName();

            if (name != ACCELERATOR_ELEMENT)
            {
                LoadError.add(errorList, acceleratorElement, "unknownElement",
                              name.localPart);
                return null;
            }

            itemSpec.accelerator = parseAccelerator(acceleratorElement,
                                                    errorList);
            if (itemSpec.accelerator == null)
                return null;
        }

        return itemSpec;
    }

    /**
     * code is required, and a negative result from KeyCode.keyNameToCode marks an unknown key
     * name. modifiers is optional and stays 0 when absent, and -1 from InfoUtil.parseModifiers
     * marks invalid text.
     */
    private static final KeyStroke parseAccelerator(Element acceleratorElement,
                                                    List<LoadError> errorList)
    {
        int code = -1;

        String name = acceleratorElement.getTokenAttribute(CODE_ATTRIBUTE, 
                                                           null);
        if (name != null)
            code = KeyCode.keyNameToCode(name);

        if (code < 0)
        {
            LoadError.add(errorList, acceleratorElement,
                          "missingOrInvalidAttribute", "code");
            return null;
        }

        int modifiers = 0;

        String mods = acceleratorElement.getAttribute(MODIFIERS_ATTRIBUTE);
        if (mods != null)
        {
            modifiers = InfoUtil.parseModifiers(mods, false);
            if (modifiers == -1)
            {
                LoadError.add(errorList, acceleratorElement, "invalidAttribute",
                              "modifiers");
                return null;
            }
        }

        return KeyStroke.getKeyStroke(code, modifiers);
    }

    /**
     * Changes labels in place, and a label that has no entry in i18nMap keeps its current text.
     * Menus shared with a copy are translated in both.
     */
    public void translate(Map<String, String> i18nMap)
    {
        for (Entry entry : nameToEntry.values())
            translateMenuSpec(entry.menuSpec, i18nMap);
    }

    private static final void translateMenuSpec(MenuSpec menuSpec,
                                                Map<String, String> i18nMap)
    {
        if (menuSpec.label != null)
        {
            String translation = i18nMap.get(menuSpec.label);
            if (translation != null)
                menuSpec.label = translation;
        }

        // Separators have null labels and are skipped, and submenus are handled recursively, so
        // every level of the tree is translated.
        for (MenuItemSpec itemSpec : menuSpec.items)
        {
            if (itemSpec.label != null)
            {
                String translation = i18nMap.get(itemSpec.label);
                if (translation != null)
                    itemSpec.label = translation;
            }

            if (itemSpec instanceof MenuSpec)
                translateMenuSpec((MenuSpec) itemSpec, i18nMap);
        }
    }

    /**
     * Writes nothing and returns false when there are no entries. Otherwise each entry becomes one
     * menu element, written in name order.
     */
    public boolean save(NamespaceToPrefixes nsp, Element configElement)
    {
        Entry[] entries = getEntries();

        int n = entries.length;
        if (n == 0)
            return false;

        if (n > 1)
            Arrays.sort(entries);

        for (int i = 0; i < n; ++i)
        {
            Entry entry = entries[i];
            saveMenuSpec(entry.menuSpec, entry.name, configElement);
        }

        return true;
    }

    /**
     * The saved tree is the merged result, so no insert child and no insert or replace attributes
     * are written. A name of "" or null leaves out the name attribute, which load then reads back
     * as "".
     */
    private static final void saveMenuSpec(MenuSpec menuSpec, String name,
                                           Element parent)
    {
        Element menuElement = new Element(MENU_ELEMENT);
        parent.appendChild(menuElement);

        if (name != null && name.length() > 0)
            menuElement.putAttribute(NAME_ATTRIBUTE, name);

        menuElement.putAttribute(LABEL_ATTRIBUTE, menuSpec.label);

        for (MenuItemSpec itemSpec : menuSpec.items)
        {
            if (itemSpec.label == null)
                // A MenuItemSpec representing a separator.
                menuElement.appendChild(new Element(SEPARATOR_ELEMENT));
            else if (itemSpec instanceof MenuSpec)
                saveMenuSpec((MenuSpec) itemSpec, null, menuElement);
            else
                saveMenuItemSpec(itemSpec, menuElement);
        }
    }

    private static final void saveMenuItemSpec(MenuItemSpec itemSpec,
                                               Element menuElement)
    {
        Element itemElement = new Element(ITEM_ELEMENT);
        menuElement.appendChild(itemElement);

        itemElement.putAttribute(LABEL_ATTRIBUTE, itemSpec.label);

        // The icon is written as the location text it was loaded from, not as image data.
        if (itemSpec.iconLocation != null)
            itemElement.putAttribute(ICON_ATTRIBUTE, itemSpec.iconLocation.systemId);

        itemElement.putAttribute(COMMAND_ATTRIBUTE, itemSpec.commandName);

        if (itemSpec.commandParameter != null) 
            itemElement.putAttribute(PARAMETER_ATTRIBUTE, itemSpec.commandParameter);

        if (itemSpec.accelerator != null)
        {
            Element acceleratorElement = new Element(ACCELERATOR_ELEMENT);
            itemElement.appendChild(acceleratorElement);

            // The key code is turned back into a name with KeyCode.keyCodeToName. A modifiers
            // value of zero is left out, and parseAccelerator reads an absent attribute as 0.
            int code = itemSpec.accelerator.getKeyCode();
            int mods = itemSpec.accelerator.getModifiers();

            acceleratorElement.putAttribute(CODE_ATTRIBUTE, 
                                            KeyCode.keyCodeToName(code));
            if (mods != 0)
            {
                acceleratorElement.putAttribute(
                    MODIFIERS_ATTRIBUTE, InfoUtil.formatModifiers(mods));
            }
        }
    }

    /** Maps menu names to Entry's. Not-null.
     */
    private HashMap<String, Entry> nameToEntry = new HashMap<String, Entry>();

    /**
     * Element names are in the configuration namespace.
     */
    public static final Name ACCELERATOR_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "accelerator");
    public static final Name ITEM_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "item");
    public static final Name INSERT_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "insert");
    public static final Name MENU_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "menu");
    public static final Name SEPARATOR_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "separator");

    /**
     * Attribute names are in no namespace.
     */
    public static final Name CODE_ATTRIBUTE =
        Name.get(Namespace.NONE, "code");
    public static final Name COMMAND_ATTRIBUTE =
        Name.get(Namespace.NONE, "command");
    public static final Name ICON_ATTRIBUTE =
        Name.get(Namespace.NONE, "icon");
    public static final Name INSERT_ATTRIBUTE =
        Name.get(Namespace.NONE, "insert");
    public static final Name REPLACE_ATTRIBUTE =
        Name.get(Namespace.NONE, "replace");
    public static final Name REPLACE_END_ATTRIBUTE =
        Name.get(Namespace.NONE, "replaceEnd");
    public static final Name LABEL_ATTRIBUTE =
        Name.get(Namespace.NONE, "label");
    public static final Name MODIFIERS_ATTRIBUTE =
        Name.get(Namespace.NONE, "modifiers");
    public static final Name PARAMETER_ATTRIBUTE =
        Name.get(Namespace.NONE, "parameter");

    /**
     * These are compared by identity in matchLocation and findSubMenuSpec, which is why
     * mergeMenuSpec replaces equal strings with these constants.
     */
    private static final String FIRST_LOCATION = "##first";
    private static final String LAST_LOCATION = "##last";
}
