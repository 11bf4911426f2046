/*
 * Parses <toolBar> configuration elements into named lists of button specs, splices them into
 * earlier definitions of the same name, translates their text and writes them back out. load walks
 * the element's children, passing each <button> to parseButtonSpec, which uses parseCommand, or
 * parseMenu and parseItem. A <separator/> becomes a ButtonSpec with a null icon, and <insert/>
 * copies in the specs already stored under the same name. mergeButtonSpecs then handles the
 * "insert" attribute. Results live in nameToEntry, keyed by name with "" for an unnamed toolbar;
 * translate edits them in place and save writes them sorted by name. Insertion only works when the
 * earlier definition of that name was loaded first.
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

/**
 * {@code <toolBar>} configuration element information.
 */
public final class ToolBarInfo extends Info {

    //////////////////////////////////////////////////////////////////////
    // Inner types.

    /**
     * {@code <menu>} element information.
     */
    public static final class MenuItemSpec {
        /**
         * Null only in a separator item; saveEntry uses a null label to recognize one.
         */
        public String label;

        /**
         * Null when the <item> has no "icon" attribute.
         */
        public ImageIcon icon;

        /**
         * Where the icon was loaded from; its systemId is what saveEntry writes back.
         */
        public Location iconLocation;

        public String commandName;

        // null if not specified.
        public String commandParameter;
    }

    /**
     * {@code <button>} element information.
     */
    public static final class ButtonSpec {
        /**
         * Always set for a real button, because parseButtonSpec rejects a button without a
         * loadable icon, so a null icon marks a separator.
         */
        public ImageIcon icon;

        public Location iconLocation;

        /**
         * Null when the attribute is absent or empty. mergeButtonSpecs matches "insert" targets
         * against this text before falling back to the icon's base name.
         */
        public String toolTip;

        /**
         * Set only through <command>, and left null when the button has a menu.
         */
        public String commandName;

        // null if not specified.
        public String commandParameter;

        /**
         * When non-null, the button opens this menu; saveEntry writes <menu> in place of
         * <command>.
         */
        public MenuItemSpec[] menu;
    }

    /**
     * {@link #nameToEntry} value.
     */
    public static final class Entry implements Comparable<Entry> {
        /**
         * The empty string stands for an unnamed toolbar.
         */
        public final String name;
        /**
         * Shared, not copied, by getButtonSpecs and by a later <insert/> of the same name.
         */
        public final ButtonSpec[] buttonSpecs;

        public Entry(String name, ButtonSpec[] buttonSpecs) {
            this.name = name;
            this.buttonSpecs = buttonSpecs;
        }

        /**
         * Orders by name so save writes toolbars in a stable order, with the unnamed toolbar ("")
         * first.
         */
        @Override
        public int compareTo(Entry entry) {
            return name.compareTo(entry.name);
        }
    }

    // Inner types.
    //////////////////////////////////////////////////////////////////////

    public static final Name BUTTON_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "button");
    
    public static final Name COMMAND_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "command");
    
    public static final Name ITEM_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "item");
    
    public static final Name INSERT_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "insert");
    
    public static final Name MENU_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "menu");
    
    public static final Name SEPARATOR_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "separator");

    /**
     * Used on <item>; a button's <command> child uses NAME_ATTRIBUTE instead.
     */
    public static final Name COMMAND_ATTRIBUTE =
        Name.get(Namespace.NONE, "command");
    
    public static final Name ICON_ATTRIBUTE =
        Name.get(Namespace.NONE, "icon");

    /**
     * Value form: an optional "ifDefined(prop) " prefix, then an optional "before " or "after ",
     * then a target; mergeButtonSpecs explains each part.
     */
    public static final Name INSERT_ATTRIBUTE = 
        Name.get(Namespace.NONE, "insert");
    
    public static final Name LABEL_ATTRIBUTE = 
        Name.get(Namespace.NONE, "label");
    
    public static final Name PARAMETER_ATTRIBUTE = 
        Name.get(Namespace.NONE, "parameter");

    public static final Name TOOL_TIP_ATTRIBUTE =
        Name.get(Namespace.NONE, "toolTip");

    //////////////////////////////////////////////////////////////////////

    private HashMap<String, Entry> nameToEntry = new HashMap<String, Entry>();

    public ToolBarInfo() {
        this(null);
    }

    /**
     * A later entry with the same name replaces an earlier one, and the array must not hold null
     * elements.
     */
    public ToolBarInfo(Entry[] entries) {
        if (entries != null) {
            for (int i = 0; i < entries.length; ++i) {
                Entry entry = entries[i];
                nameToEntry.put(entry.name, entry);
            }
        }
    }

    /**
     * The result follows HashMap order; save sorts it before writing.
     */
    public Entry[] getEntries() {
        Entry[] entries = new Entry[nameToEntry.size()];
        nameToEntry.values().toArray(entries);
        return entries;
    }

    /**
     * A null name maps to the unnamed toolbar, whose key is "". The stored array itself is
     * returned, or null if that name has never been loaded.
     */
    public ButtonSpec[] getButtonSpecs(String name) {
        if (name == null) {
            name = "";
        }

        Entry entry = nameToEntry.get(name);
        return (entry == null ? null : entry.buttonSpecs);
    }

    //////////////////////////////////////////////////////////////////////

    @Override
    public boolean load(Element elem, PrefixToNamespace namespaces, 
                        List<LoadError> errorList) {
        // An element without a "name" attribute defines the unnamed toolbar.
        String name = "";
        
        if (elem.hasAttribute(NAME_ATTRIBUTE)) {
            name = elem.getNmtokenAttribute(NAME_ATTRIBUTE, null);
            // A null result from getNmtokenAttribute is reported as an invalid name.
            if (name == null) {
                // Error: invalid "name" attribute.
                LoadError.add(errorList, elem, "invalidAttribute", "name");
                return false;
            }
        }

        ArrayList<ButtonSpec> buttonSpecList = new ArrayList<ButtonSpec>();
        // Allows at most one <insert/>, and mergeButtonSpecs rejects a toolbar that also has an
        // "insert" attribute.
        boolean hasInsertElem = false;

        for(Node child=elem.getFirstChild(); child != null; 
            child=child.getNextSibling()) {

            // Text and other non-element children are skipped.
            if (child.getType() == Node.Type.ELEMENT) {
                Element childElem = (Element) child;
                Name childName = childElem.getName();
                
                if (childName == BUTTON_ELEMENT) {
                    // <button>.

                    ButtonSpec buttonSpec = parseButtonSpec(childElem, errorList);
                    // One bad button fails the whole toolbar, and nothing is stored under this
                    // name.
                    if (buttonSpec == null) {
                        return false;
                    }
                    
                    // Specs keep document order, which is the order the toolbar shows.
                    buttonSpecList.add(buttonSpec);
                } else if (childName == SEPARATOR_ELEMENT) {
                    // <separator/>.

                    buttonSpecList.add(new ButtonSpec());
                } else if (childName == INSERT_ELEMENT) {
                    // <insert/>, insert all the buttons defined by an
                    // earlier "toolBar" specification at the current location.

                    if (hasInsertElem) {
                        // Error: <insert/> already specified.
                        LoadError.add(errorList, elem, "invalidElement2", "toolBar", 
                                      Msg.msg("multipleChild", INSERT_ELEMENT.localPart));
                        return false;
                    }
                    // The earlier definition is read here, before this load stores its own entry
                    // under the same name.
                    hasInsertElem = true;

                    // Insert all buttons defined by an earlier "toolBar"
                    // specification.

                    ButtonSpec[] earlierButtonSpecs = getButtonSpecs(name);
                    if (earlierButtonSpecs == null) {
                        // Error: previous definition not found.
                        LoadError.add(errorList, elem, "invalidElement2", "toolBar",
                            Msg.msg("previousDefinitionNotFound", "toolBar", name));
                        return false;
                    }

                    // The earlier specs are added by reference, so both entries hold the same
                    // objects.
                    for (int i = 0; i < earlierButtonSpecs.length; ++i) {
                        buttonSpecList.add(earlierButtonSpecs[i]);
                    }
                } else {
                    // Error: xxx is not allowed here.
                    LoadError.add(errorList, childElem, "unknownElement", 
                                  childName.localPart);
                    return false;
                }
            }
        }

        ButtonSpec[] buttonSpecs = new ButtonSpec[buttonSpecList.size()];
        buttonSpecList.toArray(buttonSpecs);

        // Runs after all children are read. It returns the list unchanged unless the "insert"
        // attribute is set, and returns null once an error has been added.
        buttonSpecs = mergeButtonSpecs(buttonSpecs, hasInsertElem, name,
                                       elem, errorList);
        if (buttonSpecs == null) {
            return false;
        }

        // Replaces any earlier entry of the same name. The earlier definition then lives on only
        // in the specs copied or merged from it.
        nameToEntry.put(name, new Entry(name, buttonSpecs));
        return true;
    }

    /**
     * Splices this toolbar's buttons into the earlier definition of the same name at the position
     * that the "insert" attribute names. For example, base [Open, separator, Save] and "after
     * Save" gives pos 2, then 3, so the new buttons are appended; "before Open" gives pos 0.
     */
    private ButtonSpec[] mergeButtonSpecs(ButtonSpec[] buttonSpecsToInsert,
                                          boolean hasInsertElem,
                                          String name,
                                          Element elem,
                                          List<LoadError> errorList) {
        // Without the attribute, the new specs are returned as they are.
        String location = elem.getTokenAttribute(INSERT_ATTRIBUTE, null);
        if (location == null) {
            return buttonSpecsToInsert;
        }

        if (hasInsertElem) {
            // Error: both <insert> and "insert" are specified.
            LoadError.add(errorList, elem, "invalidElement2", "toolBar",
                          Msg.msg("bothInsertElementAndInsertAttribute"));
            return null;
        }

        // The earlier definition of this name is the base the new buttons go into.
        ButtonSpec[] base = getButtonSpecs(name);
        if (base == null) {
            // Error: previous definition not found.
            LoadError.add(errorList, elem, "invalidElement2", "toolBar",
                Msg.msg("previousDefinitionNotFound", "toolBar", name));
            return null;
        }

        // Handle "ifDefined(sysprop) "xxx" ".
        if (location.startsWith("ifDefined(")) {
            // 10 is the length of "ifDefined(", so the search for ')' starts at the property name.
            int parenPos = location.indexOf(')', 10);
            // With no ')' the whole string, prefix included, is kept and matched as a target,
            // which then fails unless some button has that name.
            if (parenPos >= 10) {
                String prop = location.substring(10, parenPos);
                // When the system property is unset, the new buttons are dropped and the earlier
                // definition is kept unchanged, without an error.
                if (System.getProperty(prop) == null) {
                    // Silently ignored.
                    return base;
                }

                // For example, "ifDefined(foo) after Save" leaves "after Save".
                location = location.substring(parenPos+1).trim();
            }
        }

        // Without a "before " or "after " prefix, the buttons go before the target, as with
        // "before ".
        boolean insertAfter = false;

        // 6 is the length of "after "; 7 below is the length of "before ".
        if (location.startsWith("after ")) {
            location = location.substring(6);
            insertAfter = true;
        } else if (location.startsWith("before ")) {
            location = location.substring(7);
        }

        int pos = -1;

        for (int i = 0; i < base.length; ++i) {
            ButtonSpec buttonSpec = base[i];
            // Separators have no icon and no name, so they can never be targets.
            if (buttonSpec.icon == null) {
                continue;
            }

            // A tooltip takes precedence, so a button that has one can't be matched by its icon's
            // base name.
            String name2 = (buttonSpec.toolTip != null ? 
                            buttonSpec.toolTip : 
                            buttonSpec.iconLocation.getBaseName());

            // The first matching button wins.
            if (location.equals(name2)) {
                pos = i;
                break;
            }
        }

        // "##first" and "##last" only apply when no button carries that text as its name.
        if (pos < 0) {
            if ("##first".equals(location)) {
                pos = 0;
            } else if ("##last".equals(location)) {
                // "##last" points at the last button, so "before ##last" inserts ahead of it and
                // "after ##last" appends. With an empty base this gives -1, which is reported
                // below as not found, while "##first" gives 0 and still succeeds.
                pos = base.length - 1;
            } 
        }

        if (insertAfter && pos >= 0) {
            pos++;
        } 

        // pos can only equal base.length through "after", which means appending.
        if (pos < 0 || pos > base.length) {
            // Error: location not found. 
            LoadError.add(errorList, elem, "invalidElement2", "toolBar",
                Msg.msg("insertLocationNotFound", location, "toolBar", name));
            return null;
        }

        // The new specs go in at index pos, ahead of base[pos].
        return ArrayUtil.insert(base, pos, buttonSpecsToInsert);
    }

    /**
     * Builds one button spec: a required icon that must load completely, an optional tooltip and a
     * first child element that must be a valid <command> or <menu>. It returns null after adding
     * an error.
     */
    private static final ButtonSpec parseButtonSpec(Element elem,
                                                    List<LoadError> errorList) {
        ImageIcon icon = null;
        Location iconLocation = null;
        String s = elem.getAnyURIAttribute(ICON_ATTRIBUTE, null);
        if (s != null && s.length() > 0) {
            try {
                // A malformed URL leaves iconLocation null, which is then reported as a missing or
                // invalid icon.
                iconLocation = new Location(s, elem.getBaseURL());
            } catch (MalformedURLException exc) {
            }

            if (iconLocation != null) {
                icon = new ImageIcon(iconLocation.url);
                // ImageIcon loads the image before returning. Any status other than COMPLETE, such
                // as ERRORED, is treated as an invalid icon.
                if (icon.getImageLoadStatus() != MediaTracker.COMPLETE) {
                    icon = null;
                }
            }
        }

        if (icon == null) {   // Required.
            // Error: invalid or missing "icon" attribute.
            LoadError.add(errorList, elem, "missingOrInvalidAttribute", 
                          ICON_ATTRIBUTE.localPart);
            return null;
        }

        ButtonSpec buttonSpec = new ButtonSpec();
        buttonSpec.icon = icon;
        buttonSpec.iconLocation = iconLocation;
        
        s = elem.getTokenAttribute(TOOL_TIP_ATTRIBUTE, null);
        // An empty tooltip becomes null, so it is neither saved nor matched as an insert target.
        if (s != null && s.length() == 0) {
            s = null;
        }
        buttonSpec.toolTip = s;
        
        // Only the first child element is looked at; any later children are ignored.
        Element childElem = elem.getChildElement(0);
        if (childElem != null) {
            Name childName = childElem.getName();    
            if (childName == COMMAND_ELEMENT) {
                // The boolean result is not used. A failed <command> leaves commandName null,
                // which the check below catches, so that case adds two errors.
                parseCommand(childElem, buttonSpec, errorList);
            } else if (childName == MENU_ELEMENT) {
                buttonSpec.menu = parseMenu(childElem, errorList);
            } 
        }
        
        // Also covers a button with no child element, or with a first child that is neither
        // <command> nor <menu>.
        if (buttonSpec.commandName == null && buttonSpec.menu == null) {
            // Error: <command> or <menu> is missing or invalid.
            LoadError.add(errorList, elem, "invalidElement", 
                          BUTTON_ELEMENT.localPart);
            return null;
        }

        return buttonSpec;
    }

    /**
     * Reads a <menu> into item specs in document order, with empty specs standing for separators.
     * It returns null after adding an error for any bad child or for an empty menu.
     */
    private static final MenuItemSpec[] parseMenu(Element menuElem,
                                                  List<LoadError> errorList) {
        ArrayList<MenuItemSpec> menuItemList = new ArrayList<MenuItemSpec>();

        for (Node child=menuElem.getFirstChild(); child != null; 
             child=child.getNextSibling()) {

            if (child.getType() == Node.Type.ELEMENT) {
                Element childElem = (Element) child;
                Name childName = childElem.getName();
                
                if (childName == ITEM_ELEMENT) {
                    // <item>.

                    MenuItemSpec menuItem = parseItem(childElem, errorList);
                    if (menuItem == null) {
                        // One bad item fails the menu, and so the enclosing button as well.
                        return null;
                    }
                    
                    menuItemList.add(menuItem);
                } else if (childName == SEPARATOR_ELEMENT) {
                    // <separator/>.

                    menuItemList.add(new MenuItemSpec());
                } else {
                    // Error: xxx is not allowed here.
                    LoadError.add(errorList, childElem, "unknownElement", 
                                  childName.localPart);
                    return null;
                }
            }
        }

        // The count includes separators, so a menu made only of separators is accepted.
        int size = menuItemList.size();
        if (size == 0) {
            // Error: no <item>.
            LoadError.add(errorList, menuElem, "invalidElement", 
                          MENU_ELEMENT.localPart);
            return null;
        }

        MenuItemSpec[] menuItems = new MenuItemSpec[size];
        menuItemList.toArray(menuItems);

        return menuItems;
    }

    /**
     * Unlike a button, an item's icon is optional. If one is given, it must still load completely
     * or the item is rejected.
     */
    private static final MenuItemSpec parseItem(Element elem,
                                                List<LoadError> errorList) {
        // Here the "label" and "command" attributes are required.

        String label = elem.getTokenAttribute(LABEL_ATTRIBUTE, null);
        if (label == null || label.length() == 0) {
            // Error: attribute "label" missing.
            LoadError.add(errorList, elem, "missingOrInvalidAttribute", 
                          LABEL_ATTRIBUTE.localPart);
            return null;
        }

        String name = elem.getTokenAttribute(COMMAND_ATTRIBUTE, null);
        if (name == null || name.length() == 0) {
            // Error: attribute "command" missing.
            LoadError.add(errorList, elem, "missingOrInvalidAttribute", 
                          COMMAND_ATTRIBUTE.localPart);
            return null;
        }

        MenuItemSpec menuItem = new MenuItemSpec();
        menuItem.label = label;
        menuItem.commandName = name;
        // Null when the attribute is absent, and saveEntry then leaves it out.
        menuItem.commandParameter = elem.getAttribute(PARAMETER_ATTRIBUTE);

        ImageIcon icon = null;
        Location iconLocation = null;
        String s = elem.getAnyURIAttribute(ICON_ATTRIBUTE, null);
        // An empty "icon" value counts as absent rather than invalid.
        if (s != null && s.length() > 0) {
            try {
                iconLocation = new Location(s, elem.getBaseURL());
            } catch (MalformedURLException exc) {
            }

            if (iconLocation != null) {
                icon = new ImageIcon(iconLocation.url);
                if (icon.getImageLoadStatus() != MediaTracker.COMPLETE) {
                    icon = null;
                }
            }

            if (icon == null) {
                // Error: invalid "icon" attribute.
                LoadError.add(errorList, elem, "missingOrInvalidAttribute", 
                              ICON_ATTRIBUTE.localPart);
                return null;
            }
        }
        menuItem.icon = icon;
        menuItem.iconLocation = iconLocation;

        return menuItem;
    }

    // <!ATTLIST command
    //     name CDATA #REQUIRED
    //     parameter CDATA #IMPLIED
    // >
    private static boolean parseCommand(Element elem, 
                                        ButtonSpec commandHolder,
                                        List<LoadError> errorList) {
        // On failure, commandHolder is left untouched, so its commandName stays null.
        String name = elem.getTokenAttribute(NAME_ATTRIBUTE, null);
        if (name == null || name.length() == 0) {
            // Error: attribute "name" missing.
            LoadError.add(errorList, elem, "missingOrInvalidAttribute", 
                          "name");
            return false;
        }
        
        commandHolder.commandName = name;
        commandHolder.commandParameter = elem.getAttribute(PARAMETER_ATTRIBUTE);

        return true;
    }

    @Override
    public void translate(Map<String, String> messages) {
        // Specs are changed in place, so arrays already handed out by getButtonSpecs or getEntries
        // see the translated text.
        for (Entry entry : nameToEntry.values()) {
            translateEntry(entry, messages);
        }
    }

    /**
     * Tooltips and menu labels are used as message keys. Text with no entry in messages is left as
     * it is, and button commands and icons are never touched.
     */
    private static final void translateEntry(Entry entry,
                                             Map<String, String> messages) {
        ButtonSpec[] buttonSpecs = entry.buttonSpecs;

        for (int i = 0; i < buttonSpecs.length; ++i) {
            ButtonSpec buttonSpec = buttonSpecs[i];

            if (buttonSpec.toolTip != null) {
                String text = messages.get(buttonSpec.toolTip);
                if (text != null) {
                    buttonSpec.toolTip = text;
                }
            }

            MenuItemSpec[] menuItemSpecs = buttonSpec.menu;
            if (menuItemSpecs != null) {
                for (int j = 0; j < menuItemSpecs.length; ++j) {
                    MenuItemSpec menuItemSpec = menuItemSpecs[j];

                    String text = messages.get(menuItemSpec.label);
                    if (text != null) {
                        menuItemSpec.label = text;
                    }
                }
            }
        }
    }

    //////////////////////////////////////////////////////////////////////

    @Override
    public boolean save(NamespaceToPrefixes namespaces, Element report) {
        // Returns false when no toolbar was loaded, so nothing is written.
        Entry[] entries = getEntries();
        if (entries.length == 0) {
            return false;
        }

        if (entries.length > 1) {
            Arrays.sort(entries);
        }

        for (int i = 0; i < entries.length; ++i) {
            saveEntry(entries[i], report);
        }

        return true;
    }

    /**
     * Writes one <toolBar> element for the entry. Separators are recognized by a null button icon
     * or a null item label, and a button gets <menu> when it has one, otherwise <command>.
     */
    private static final void saveEntry(Entry entry, Element report) {
        Name elemName = 
            Name.get(Namespace.CONFIGURATION, "toolBar");
        Element elem = new Element(elemName);
        report.appendChild(elem);

        // The unnamed toolbar is written without a "name" attribute, which load reads back as "".
        if (entry.name.length() > 0) {
            elem.putAttribute(NAME_ATTRIBUTE, entry.name);
        }

        ButtonSpec[] buttonSpecs = entry.buttonSpecs;
        for (int i = 0; i < buttonSpecs.length; ++i) {
            ButtonSpec buttonSpec = buttonSpecs[i];

            if (buttonSpec.icon == null) {
                // A separator.
                elem.appendChild(new Element(SEPARATOR_ELEMENT));
                continue;
            }

            Element buttonElem = new Element(BUTTON_ELEMENT);
            elem.appendChild(buttonElem);

            // The systemId from iconLocation is written, so the icon resolves again when the file
            // is loaded.
            buttonElem.putAttribute(ICON_ATTRIBUTE, 
                                    buttonSpec.iconLocation.systemId);
            if (buttonSpec.toolTip != null) {
                buttonElem.putAttribute(TOOL_TIP_ATTRIBUTE, 
                                        buttonSpec.toolTip);
            }

            if (buttonSpec.menu != null) {
                Element menuElem = new Element(MENU_ELEMENT);
                buttonElem.appendChild(menuElem);

                MenuItemSpec[] menuItems = buttonSpec.menu;

                for (int j=0; j < menuItems.length; ++j) {
                    MenuItemSpec menuItem = menuItems[j];

                    if (menuItem.label == null) {
                        // A separator.
                        menuElem.appendChild(new Element(SEPARATOR_ELEMENT));
                        continue;
                    }

                    Element itemElem = new Element(ITEM_ELEMENT);
                    menuElem.appendChild(itemElem);

                    itemElem.putAttribute(LABEL_ATTRIBUTE, menuItem.label);
                    // An item's icon is optional, so the attribute is written only when one was
                    // loaded.
                    if (menuItem.icon != null) {
                        itemElem.putAttribute(ICON_ATTRIBUTE, menuItem.iconLocation.systemId);
                    }
                    itemElem.putAttribute(COMMAND_ATTRIBUTE, menuItem.commandName);
                    if (menuItem.commandParameter != null) {
                        itemElem.putAttribute(PARAMETER_ATTRIBUTE, 
                                              menuItem.commandParameter);
                    }
                }
            } else {
                Element commandElem = new Element(COMMAND_ELEMENT);
                buttonElem.appendChild(commandElem);

                commandElem.putAttribute(NAME_ATTRIBUTE, buttonSpec.commandName);
                if (buttonSpec.commandParameter != null) {
                    commandElem.putAttribute(PARAMETER_ATTRIBUTE, 
                                             buttonSpec.commandParameter);
                }
            }
        }
    }
}
