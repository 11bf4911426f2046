/*
 * Builds menu trees from menu configuration elements and keeps them in a map keyed by menu name,
 * with the unnamed menu under "". A later menu element with the same name can extend an earlier
 * one in two ways. An insert child copies the earlier items in place. An insert attribute splices
 * the new items into the earlier tree at a labelled position. So a menu that extends another must
 * be loaded after it. translate rewrites labels in place through a string map, and save writes the
 * entries back as elements, sorted by name.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.util.ArrayUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;

import java.awt.MediaTracker;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

/**
 * Information about the menus defined by menu configuration elements.
 */
public final class MenuInfo extends Info
{
    /**
     * A menu entry; a null label marks a separator, which parseMenuSpec creates for separator
     * elements, findSubMenuSpec skips, and saveMenuSpec writes back as a separator element.
     */
    public static class MenuItemSpec
    {
        public String  label;
        public ImageIcon icon;
        public Location  iconLocation;
        public KeyStroke accelerator;
        public String  commandName;
        public String  commandParameter;

        public MenuItemSpec()
        {}
    }

    /**
     * A menu whose items may themselves be MenuSpecs, forming a tree of any depth; items starts as
     * an empty array, so code can read items.length without a null check.
     */
    public static class MenuSpec extends MenuItemSpec
    {
        public MenuItemSpec[] items;

        public MenuSpec()
        {
            items = new MenuItemSpec[0];
        }
    }

    /**
     * Pairs a top-level menu name with its tree; compareTo orders entries by name, which save uses
     * to write them in a stable order.
     */
    public static final class Entry
        implements Comparable<Entry>
    {
        public Entry(String name, MenuSpec menuSpec)
        {
            this.name = name;
            this.menuSpec = menuSpec;
        }

        public int compareTo(Entry other)
        {
            return this.name.compareTo(other.name);
        }

        // Normalized form of attribute "name".
        public final String name;

        public final MenuSpec menuSpec;
    }

    public MenuInfo()
    {
        this(null);
    }

    /**
     * If two entries share a name, the later one in the array replaces the earlier; a null array
     * leaves the map empty.
     */
    public MenuInfo(Entry[] entries)
    {
        if (entries != null) {
            for (int i = 0; i < entries.length; ++i) {
                Entry entry = entries[i];
                nameToEntry.put(entry.name, entry);
            }
        }
    }

    /**
     * The order follows the HashMap and is unspecified; save sorts the array itself.
     */
    public Entry[] getEntries()
    {
        Entry[] entries = new Entry[nameToEntry.size()];
        nameToEntry.values().toArray(entries);
        return entries;
    }

    // May return null.
    public MenuSpec getMenuSpec(String menuName)
    {
        // A null name maps to "", the key that load uses for menu elements that have no name
        // attribute.
        if (menuName == null)
            menuName = "";

        Entry entry = nameToEntry.get(menuName);
        return (entry == null) ? null : entry.menuSpec;
    }

    // ----------------------------------------------------------------------
    // Info
    // ----------------------------------------------------------------------

    public boolean load(Element element, PrefixToNamespace ptn,
                        List<LoadError> errorList)
    {
        // An absent name attribute means the unnamed menu; a present name that is not a valid name
        // token adds an error and rejects the element.
        String menuName = "";
        if (element.hasAttribute(NAME_ATTRIBUTE)) {
            menuName =
                element.getNmtokenAttribute(NAME_ATTRIBUTE, null);
            if (menuName == null) {
                LoadError.add(errorList, element,
                              "invalidAttribute", "name");
                return false;
            }
        }

        // One-element array used as an out parameter, so every nested parseMenuSpec call sets and
        // sees the same flag; this allows at most one insert child per top-level menu.
        boolean[] containsInsertChild = new boolean[1];

        MenuSpec menuSpec = parseMenuSpec(element, menuName,
                                          containsInsertChild, errorList);
        if (menuSpec == null)
            return false;

        // Only has an effect when the element has an insert attribute; in that case it returns the
        // earlier MenuSpec, changed in place.
        menuSpec = mergeMenuSpec(menuSpec, containsInsertChild[0],
                                 menuName, element, errorList);
        if (menuSpec == null)
            return false;

        Entry entry = new Entry(menuName, menuSpec);
        // Replaces any earlier entry of the same name; after a merge this is the same MenuSpec
        // object the earlier entry held.
        nameToEntry.put(menuName, entry);
        return true;
    }

    private MenuSpec mergeMenuSpec(MenuSpec menuSpec,
                                   boolean containsInsertChild, String menuName,
                                   Element element, List<LoadError> errorList)
    {
        String attribute = element.getTokenAttribute(INSERT_ATTRIBUTE, null);
        if (attribute == null)
            return menuSpec;

        // The insert child and the insert attribute each pull in the earlier definition, so using
        // both in one menu is rejected.
        if (containsInsertChild) {
            LoadError.add(errorList, element,
                          "invalidElement2", "menu",
                          Msg.msg("bothInsertElementAndInsertAttribute"));
            return null;
        }

        MenuSpec previousMenuSpec = getMenuSpec(menuName);
        if (previousMenuSpec == null) {
            LoadError.add(errorList, element,
                          "invalidElement2", "menu",
                          Msg.msg("previousDefinitionNotFound",
                                  "menu", menuName));
            return null;
        }

        // "ifDefined(" is 10 characters long, so the search for ')' starts just after it. For
        // "ifDefined(foo) after Edit" the property name is "foo". If foo is unset, no items are
        // inserted and only the label may change. Otherwise the rest, "after Edit", goes on to the
        // next step.
        if (attribute.startsWith("ifDefined("))  {
            int pos = attribute.indexOf(')', 10);
            // indexOf returns -1 when there is no ')', so in that case the whole attribute, prefix
            // included, is used as the location label.
            if (pos >= 10) {
                String name = attribute.substring(10, pos);
                if (System.getProperty(name) == null) {
                    // A label of "-" keeps the earlier menu's label; any other label replaces it.
                    if (!"-".equals(menuSpec.label))
                        previousMenuSpec.label = menuSpec.label;
                    return previousMenuSpec;
                }

                attribute = attribute.substring(pos + 1).trim();
            }
        }

        // With neither prefix, the whole attribute is the location label, and the items are
        // inserted before it.
        boolean after = false;
        if (attribute.startsWith("after ")) {
            after = true;
            attribute = attribute.substring(6);
        } else if (attribute.startsWith("before ")) {
            after = false;
            attribute = attribute.substring(7);
        }

        int[] index = new int[1];
        MenuSpec parentMenuSpec = null;

        // An empty earlier menu has no label to search for, so the new items go at position 0
        // whatever the attribute says, and their leading separators are dropped.
        if (previousMenuSpec.items.length == 0) {
            index[0] = 0;

            parentMenuSpec = previousMenuSpec;
            while (menuSpec.items.length > 0 &&
                   menuSpec.items[0].label == null)
                menuSpec.items = ArrayUtil.removeAt(menuSpec.items, 0);
        } else {
            // Searches the whole earlier tree for an item with this label; index[0] receives its
            // position within the menu that directly contains it.
            index[0] = -1;
            parentMenuSpec = findSubMenuSpec(previousMenuSpec, attribute, index);

            if (parentMenuSpec == null) {
                // The "##first" and "##last" keywords apply only when no item carries that label.
                // "##last" points at the final item, so for three items index is 2 and the new
                // items go before it, while "after ##last" gives 3 and appends them.
                if ("##first".equals(attribute)) {
                    parentMenuSpec = previousMenuSpec;
                    index[0] = 0;
                } else if ("##last".equals(attribute)) {
                    parentMenuSpec = previousMenuSpec;
                    index[0] = previousMenuSpec.items.length - 1;
                }
            }

            // Moves the position past the matched item, so that "after X" inserts right behind X.
            if (after && index[0] >= 0)
                index[0]++;
        }

        // A missing parent means the label was not found, and an index outside 0..length means a
        // bad position; both are reported as insertLocationNotFound.
        if (parentMenuSpec != null &&
            index[0] >= 0 && index[0] <= parentMenuSpec.items.length) {
            // The earlier tree is changed in place, so the earlier Entry, which holds the same
            // object, also sees the inserted items.
            parentMenuSpec.items =
                ArrayUtil.insert(parentMenuSpec.items, index[0],
                                 menuSpec.items);
            if (!"-".equals(menuSpec.label))
                previousMenuSpec.label = menuSpec.label;
            return previousMenuSpec;
        } else {
            LoadError.add(errorList, element,
                          "invalidElement2", "menu",
                          Msg.msg("insertLocationNotFound",
                                  attribute, "menu", menuName));
            return null;
        }
    }

    /**
     * Searches depth-first in document order and stops at the first item whose label matches. It
     * returns the menu that contains that item, not the item itself, and stores the item's
     * position in index[0]. Separators are skipped. A submenu whose own label matches is found
     * before its children are searched.
     */
    private static final MenuSpec findSubMenuSpec(MenuSpec menuSpec,
                                                  String label, int[] index)
    {
        MenuItemSpec[] items = menuSpec.items;
        for (int i = 0; i < items.length; ++i) {
            MenuItemSpec item = items[i];
            if (item.label == null) {
                continue;
            } else if (label.equals(item.label)) {
                index[0] = i;
                return menuSpec;
            } else if (item instanceof MenuSpec) {
                MenuSpec subMenuSpec =
                    findSubMenuSpec((MenuSpec) item, label, index);
                if (subMenuSpec != null)
                    return subMenuSpec;
            }
        }

        return null;
    }

    /**
     * Parses one menu element and its descendants recursively. On the first problem it adds a
     * single LoadError and returns null, and callers pass that null upward. Submenus share the
     * top-level menuName, so an insert child inside a submenu also reads the earlier definition of
     * the top-level menu.
     */
    private MenuSpec parseMenuSpec(Element element, String menuName,
                                   boolean[] containsInsertChild,
                                   List<LoadError> errorList)
    {
        String label = element.getTokenAttribute(LABEL_ATTRIBUTE, null);
        if (label == null || label.length() == 0 ) {
            LoadError.add(errorList, element,
                          "missingOrInvalidAttribute", "label");
            return null;
        }

        MenuSpec menuSpec = new MenuSpec();
        menuSpec.label = label;

        ArrayList<MenuItemSpec> items = new ArrayList<MenuItemSpec>();
        Node node = element.getFirstChild();
        while (node != null) {
            // Nodes that are not elements, such as text and comments, are skipped.
            if (node.getType() == Node.Type.ELEMENT) {
                Element childElement = (Element) node;
                Name elementName = childElement.getName();

                // Element names are compared by reference against the Name constants declared at
                // the end of this class.
                if (elementName == ITEM_ELEMENT) {
                    MenuItemSpec itemSpec = parseMenuItemSpec(childElement, errorList);
                    if (itemSpec == null)
                        return null;
                    items.add(itemSpec); 
                } else if (elementName == SEPARATOR_ELEMENT) {
                    items.add(new MenuItemSpec());
                } else if (elementName == INSERT_ELEMENT) {
                    if (containsInsertChild[0]) {
                        LoadError.add(errorList, element,
                                      "invalidElement2", "menu",
                                      Msg.msg("multipleChild", "insert"));
                        return null;
                    } else {
                        containsInsertChild[0] = true;
                    }

                    // The insert child stands for the earlier definition's items at this position.
                    // The same item objects are added rather than copies, so they are shared with
                    // the earlier tree.
                    MenuSpec previousMenuSpec = getMenuSpec(menuName);
                    if (previousMenuSpec == null) {
                        LoadError.add(errorList, element,
                                      "invalidElement2", "menu",
                                      Msg.msg("previousDefinitionNotFound",
                                              "menu", menuName));
                        return null;
                    }

                    MenuItemSpec[] previousItems = previousMenuSpec.items;
                    for (int i = 0; i < previousItems.length; ++i)
                        items.add(previousItems[i]);
                } else if (elementName == MENU_ELEMENT) {
                    MenuSpec subMenuSpec = parseMenuSpec(childElement, menuName,
                                                         containsInsertChild,
                                                         errorList);
                    if (subMenuSpec == null)
                        return null;
                    items.add(subMenuSpec);
                } else {
                    LoadError.add(errorList, childElement,
                                  "unknownElement", elementName.localPart);
                    return null;
                }
            }

            node = node.getNextSibling();
        }

        menuSpec.items = new MenuItemSpec[items.size()];
        items.toArray(menuSpec.items);

        return menuSpec;
    }

    /**
     * Builds a leaf item. It needs a non-empty label and command. The parameter is optional, and
     * the icon, if given, must load completely. The first child element, if any, must be an
     * accelerator.
     */
    private static final MenuItemSpec
        parseMenuItemSpec(Element element, List<LoadError> errorList)
    {
        String label = element.getTokenAttribute(LABEL_ATTRIBUTE, null);
        if (label == null || label.length() == 0) {
            LoadError.add(errorList, element,
                          "missingOrInvalidAttribute", "label");
            return null;
        }

        String commandName = element.getTokenAttribute(COMMAND_ATTRIBUTE, null);
        if (commandName == null || commandName.length() == 0) {
            LoadError.add(errorList, element,
                          "missingOrInvalidAttribute", "command");
            return null;
        }

        MenuItemSpec itemSpec = new MenuItemSpec();
        itemSpec.label = label;
        itemSpec.commandName = commandName;
        itemSpec.commandParameter = element.getAttribute(PARAMETER_ATTRIBUTE);

        String icon = element.getAnyURIAttribute(ICON_ATTRIBUTE, null);
        if (icon != null && icon.length() > 0) {
            Location iconLoc = null;
            try {
                iconLoc = new Location(icon, element.getBaseURL());
            } catch (MalformedURLException ignored) {}

            ImageIcon realIcon = null;
            if (iconLoc != null) {
                realIcon = new ImageIcon(iconLoc.url);
                // A load status other than COMPLETE, for example ERRORED or ABORTED, is treated as
                // a bad icon and rejects the item.
                if (realIcon.getImageLoadStatus() != MediaTracker.COMPLETE)
                    realIcon = null;
            }

            if (realIcon == null) {
                LoadError.add(errorList, element,
                              "invalidAttribute", "icon");
                return null;
            }

            itemSpec.icon = realIcon;
            itemSpec.iconLocation = iconLoc;
        }

        Element childElement = element.getChildElement(0);
        if (childElement != null) {
            Name elementName = childElement.getName();

            if (elementName == ACCELERATOR_ELEMENT) {
                itemSpec.accelerator = parseAccelerator(childElement, errorList);
                if (itemSpec.accelerator == null)
                    return null;
            } else {
                LoadError.add(errorList, childElement,
                              "unknownElement", elementName.localPart);
                return null;
            }
        }

        return itemSpec;
    }

    /**
     * Builds a keystroke from the code attribute and the optional modifiers attribute. A negative
     * key code means the name is missing or unknown, and a modifiers result of -1 means the
     * modifier list is invalid. Without a modifiers attribute the keystroke has no modifiers.
     */
    private static final KeyStroke
        parseAccelerator(Element element, List<LoadError> errorList)
    {
        int keyCode = -1;

        String keyName = element.getTokenAttribute(CODE_ATTRIBUTE, null);
        if (keyName != null)
            keyCode = KeyCode.keyNameToCode(keyName);
        if (keyCode < 0) {
            LoadError.add(errorList, element,
                          "missingOrInvalidAttribute", "code");
            return null;
        }

        int modifiers = 0;
        String modifierNames = element.getAttribute(MODIFIERS_ATTRIBUTE);
        if (modifierNames != null) {
            modifiers = InfoUtil.parseModifiers(modifierNames, false);
            if (modifiers == -1) {
                LoadError.add(errorList, element, "invalidAttribute", "modifiers");
                return null;
            }
        }

        return KeyStroke.getKeyStroke(keyCode, modifiers);
    }

    // ----------------------------------------------------------------------

    public void translate(Map<String, String> strings)
    {
        // Each label is looked up in strings as a key. Labels with no translation stay unchanged,
        // and separators are skipped because their label is null.
        Entry[] entries = getEntries();
        for (int i = 0; i < entries.length; ++i)
            translateMenuSpec(entries[i].menuSpec, strings);
    }

    private static final void
        translateMenuSpec(MenuSpec menuSpec, Map<String, String> strings)
    {
        // The top menu's label is handled here, because the loop below only reaches items.
        if (menuSpec.label != null) {
            String translated = strings.get(menuSpec.label);
            if (translated != null)
                menuSpec.label = translated;
        }

        MenuItemSpec[] items = menuSpec.items;
        for (int i = 0; i < items.length; ++i) {
            MenuItemSpec item = items[i];
            if (item.label != null) {
                String translated = strings.get(item.label);
                if (translated != null)
                    item.label = translated;
            }

            if (item instanceof MenuSpec)
                translateMenuSpec((MenuSpec) item, strings);
        }
    }

    // ----------------------------------------------------------------------

    public boolean save(NamespaceToPrefixes ignored, Element parent)
    {
        // Returns false and writes nothing when no menus are defined; otherwise the entries are
        // sorted by name so output does not depend on HashMap order.
        Entry[] entries = getEntries();
        if (entries.length == 0) {
            return false;
        } else if (entries.length > 1) {
            Arrays.sort(entries);
        }

        for (int i = 0; i < entries.length; ++i) {
            Entry entry = entries[i];
            saveMenuSpec(entry.menuSpec, entry.name, parent);
        }

        return true;
    }

    /**
     * Writes one menu element with its items in order. The unnamed top menu ("") and submenus
     * (null) get no name attribute. Because merges have already been applied, the merged tree is
     * written and no insert element or attribute appears.
     */
    private static final void saveMenuSpec(MenuSpec menuSpec, String menuName,
                                           Element parent)
    {
        Element element = new Element(MENU_ELEMENT);
        parent.appendChild(element);

        if (menuName != null && menuName.length() > 0)
            element.putAttribute(NAME_ATTRIBUTE, menuName);
        element.putAttribute(LABEL_ATTRIBUTE, menuSpec.label);

        MenuItemSpec[] items = menuSpec.items;
        for (int i = 0; i < items.length; ++i) {
            MenuItemSpec item = items[i];
            if (item.label == null) {
                element.appendChild(new Element(SEPARATOR_ELEMENT));
            } else if (item instanceof MenuSpec) {
                saveMenuSpec((MenuSpec) item, null, element);
            } else {
                saveMenuItemSpec(item, element);
            }
        }
    }

    private static final void
        saveMenuItemSpec(MenuItemSpec itemSpec, Element parent)
    {
        Element element = new Element(ITEM_ELEMENT);
        parent.appendChild(element);

        element.putAttribute(LABEL_ATTRIBUTE, itemSpec.label);
        // Writes the icon's system id as it was written, not the resolved URL, so on reload it
        // resolves against the new base again.
        if (itemSpec.iconLocation != null)
            element.putAttribute(ICON_ATTRIBUTE, itemSpec.iconLocation.systemId);
        element.putAttribute(COMMAND_ATTRIBUTE, itemSpec.commandName);
        if (itemSpec.commandParameter != null)
            element.putAttribute(PARAMETER_ATTRIBUTE, itemSpec.commandParameter);

        if (itemSpec.accelerator != null) {
            Element acceleratorElement = new Element(ACCELERATOR_ELEMENT);
            element.appendChild(acceleratorElement);

            int keyCode = itemSpec.accelerator.getKeyCode();
            int modifiers = itemSpec.accelerator.getModifiers();

            // The key code is turned back into a key name, the form that parseAccelerator reads.
            acceleratorElement.putAttribute(CODE_ATTRIBUTE, KeyCode.keyCodeToName(keyCode));
            // Modifiers are written only when non-zero, which matches the default of 0 that
            // parseAccelerator uses when the attribute is absent.
            if (modifiers != 0) {
                acceleratorElement.putAttribute(MODIFIERS_ATTRIBUTE,
                                                InfoUtil.formatModifiers(modifiers));
            }
        }
    }

    // ----------------------------------------------------------------------

    // Normalized form of attribute "name" -> Entry.
    private HashMap<String, Entry> nameToEntry = new HashMap<String, Entry>();

    // ----------------------------------------------------------------------

    public static final Name ACCELERATOR_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "accelerator");

    /**
     * Element names are in the configuration namespace, and parseMenuSpec and parseMenuItemSpec
     * compare against them by reference.
     */
    public static final Name ITEM_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "item");

    public static final Name INSERT_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "insert");

    public static final Name MENU_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "menu");

    public static final Name SEPARATOR_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "separator");

    /**
     * Attribute names have no namespace.
     */
    public static final Name CODE_ATTRIBUTE =
        Name.get(Namespace.NONE, "code");

    public static final Name COMMAND_ATTRIBUTE =
        Name.get(Namespace.NONE, "command");

    public static final Name ICON_ATTRIBUTE =
        Name.get(Namespace.NONE, "icon");

    public static final Name INSERT_ATTRIBUTE =
        Name.get(Namespace.NONE, "insert");

    public static final Name LABEL_ATTRIBUTE =
        Name.get(Namespace.NONE, "label");

    public static final Name MODIFIERS_ATTRIBUTE =
        Name.get(Namespace.NONE, "modifiers");

    public static final Name PARAMETER_ATTRIBUTE =
        Name.get(Namespace.NONE, "parameter");
}
