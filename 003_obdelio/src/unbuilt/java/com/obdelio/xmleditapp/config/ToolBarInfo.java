/*
 * Keeps toolbar definitions keyed by name, parses them from configuration elements, localizes
 * their texts and writes them back out. Each load call turns one toolBar element into an Entry
 * holding a ButtonSpec array, where a ButtonSpec with no icon stands for a separator. Buttons come
 * from parseButtonSpec, which in turn uses parseCommand, parseMenu and parseItem. A definition
 * whose name was already loaded can splice the earlier buttons in through an insert child, or be
 * placed among them through the insert or replace attributes handled by mergeButtonSpecs.
 * Definitions must therefore be loaded in order, and each successful load replaces the stored
 * entry of that name; translate edits the stored specs in place, and save emits one element per
 * entry, sorted by name.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.util.ArrayUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;

import java.awt.MediaTracker;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;

@SuppressWarnings("serial")
public final class ToolBarInfo extends Info
{
    /**
     * Describes one entry of a button's drop-down menu; an instance with a null label is a
     * separator, which is how parseMenu creates it and how saveEntry recognizes it.
     */
    public static final class MenuItemSpec
    {
        public String label;
        /**
         * The icon is set only when its image loaded completely, and iconLocation keeps the source
         * whose systemId saveEntry writes back.
         */
        public ImageIcon icon;
        public Location iconLocation;
        public String commandName;
        /**
         * Taken from the parameter attribute; saveEntry writes it back only when it is non-null.
         */
        public String commandParameter;

        public MenuItemSpec()
        {
        }
    }
    
    /**
     * Describes one toolbar slot: a button when icon is non-null, a separator otherwise. A button
     * has either a command or a drop-down menu, never both, and may also carry a tool instance.
     */
    public static final class ButtonSpec implements Cloneable
    {
        /**
         * Built from a class child by InfoUtil.parseInstance and written back through
         * InfoUtil.saveInstance.
         */
        public Object tool;
        public ImageIcon icon;
        public Location iconLocation;
        public String toolTip;
        /**
         * Read from the group attribute with false as the default, and written back only when
         * true.
         */
        public boolean group;

        public String commandName;
        public String commandParameter;
        public MenuItemSpec menu[];

        public ButtonSpec()
        {
        }

        /**
         * Returns a shallow copy made by Object.clone, so the menu array and its MenuItemSpec
         * objects are shared with the original.
         */
        public ButtonSpec copy()
        {
            try
            {
                return (ButtonSpec) clone();
            }
            catch (CloneNotSupportedException e)
            {
                // Should not happen.
            }

            return null;
        }
    }

    /**
     * Pairs a toolbar name with its slots; ordering by name lets save write entries in a stable
     * order, with the unnamed toolbar (empty name) first.
     */
    public static final class Entry implements Comparable<Entry>
    {
        public final String name;
        public final ButtonSpec buttonSpecs[];

        public Entry(String name, ButtonSpec[] buttonSpecs)
        {
            this.name = name;
            this.buttonSpecs = buttonSpecs;
        }

        public int compareTo(Entry other)
        {
            return this.name.compareTo(other.name);
        }
    }

    // Element and attribute names.

    public final static Name BUTTON_ELEMENT = Name.get(Namespace.CONFIGURATION, "button");
    /**
     * Child element names, matched against child.getName() with == in the parsing loops.
     */
    public final static Name COMMAND_ELEMENT = Name.get(Namespace.CONFIGURATION, "command");
    public final static Name ITEM_ELEMENT = Name.get(Namespace.CONFIGURATION, "item");
    public final static Name INSERT_ELEMENT = Name.get(Namespace.CONFIGURATION, "insert");
    public final static Name MENU_ELEMENT = Name.get(Namespace.CONFIGURATION, "menu");
    public final static Name SEPARATOR_ELEMENT = Name.get(Namespace.CONFIGURATION, "separator");

    /**
     * Attribute names carry no namespace; insert and replace here are attributes of the toolBar
     * element, distinct from the insert child element above.
     */
    public final static Name COMMAND_ATTRIBUTE = Name.get(Namespace.NONE, "command");
    public final static Name ICON_ATTRIBUTE = Name.get(Namespace.NONE, "icon");
    public final static Name INSERT_ATTRIBUTE = Name.get(Namespace.NONE, "insert");
    public final static Name REPLACE_ATTRIBUTE = Name.get(Namespace.NONE, "replace");
    public final static Name REPLACE_END_ATTRIBUTE = Name.get(Namespace.NONE, "replaceEnd");
    public final static Name LABEL_ATTRIBUTE = Name.get(Namespace.NONE, "label");
    public final static Name PARAMETER_ATTRIBUTE = Name.get(Namespace.NONE, "parameter");

    public final static Name TOOL_TIP_ATTRIBUTE = Name.get(Namespace.NONE, "toolTip");
    public final static Name GROUP_ATTRIBUTE = Name.get(Namespace.NONE, "group");

    /**
     * Keyed by toolbar name, with the empty string for the unnamed toolbar; load overwrites the
     * entry of the same name, which is what lets a later definition build on an earlier one.
     */
    private HashMap<String,Entry> nameToEntry;

    public ToolBarInfo()
    {
        this(null);
    }

    /**
     * Entries sharing a name collapse to the last one in the array; a null array gives an empty
     * map.
     */
    public ToolBarInfo(Entry[] entries)
    {
        nameToEntry = new HashMap<String,Entry>();

        if (entries != null)
        {
            for (Entry entry : entries)
            {
                nameToEntry.put(entry.name, entry);
            }
        }
    }

    /**
     * The order follows HashMap iteration and is therefore unspecified, which is why save sorts
     * the result itself.
     */
    public Entry[] getEntries()
    {
        Entry[] entries = new Entry[nameToEntry.size()];        
        nameToEntry.values().toArray(entries);

        return entries;
    }

    /**
     * A null name is looked up as the empty string, the key of the unnamed toolbar; returns the
     * stored array itself, or null when no toolbar of that name exists.
     */
    public ButtonSpec[] getButtonSpecs(String name)
    {
        if (name == null)
        {
            name = "";
        }

        Entry entry = nameToEntry.get(name);
        return (entry == null) ? null : entry.buttonSpecs;
    }

    // Load.

    public boolean load(Element element, LoadContext loadContext,
        List<LoadError> errors)
    {
        // The name defaults to the empty string, and a present but invalid name attribute fails
        // the load. On any error this returns false at once without touching nameToEntry, so a
        // failed definition leaves the earlier one in place.
        String name = "";

        if (element.hasAttribute(NAME_ATTRIBUTE))
        {
            name = element.getNmtokenAttribute(NAME_ATTRIBUTE, null);
            if (name == null)
            {
                LoadError.add(errors, element, "invalidAttribute", "name");
                return false;
            }
        }

        // Slots are gathered in document order; insert records whether an insert child has already
        // been seen.
        ArrayList<ButtonSpec> list = new ArrayList<ButtonSpec>();
        boolean insert = false;
        
        for (Node node = element.getFirstChild(); node != null;
            node = node.getNextSibling())
        {
            // Non-element children such as text and comments are skipped.
            if (node.getType() == Node.Type.ELEMENT)
            {
                Element child = (Element) node;
                Name childName = child.getName();
            
                if (childName == BUTTON_ELEMENT)
                {
                    ButtonSpec buttonSpec = parseButtonSpec(
                        child, loadContext, errors);
                    if (buttonSpec == null)
                    {
                        return false;
                    }
                                        
                    list.add(buttonSpec);
                }
                else if (childName == SEPARATOR_ELEMENT)
                {
                    // A separator is a ButtonSpec with every field left at its default, most
                    // notably a null icon.
                    ButtonSpec buttonSpec = new ButtonSpec();
                    list.add(buttonSpec);
                }
                else if (childName == INSERT_ELEMENT)
                {
                    // Only one insert child is allowed; a second one fails the whole definition.
                    if (insert)
                    {
                        String s = Msg.msg("multipleChild", "insert");
                        LoadError.add(errors, element, "invalidElement2", "toolBar", s);
                        return false;
                    }

                    insert = true;

                    // Looked up before this load stores its own entry, so previous is the
                    // definition loaded earlier under the same name. Example: previous [A, B] with
                    // children button X, insert, button Y gives [X, A, B, Y], and the same
                    // ButtonSpec objects are added, not copies.
                    ButtonSpec[] previous = getButtonSpecs(name);
                    if (previous == null)
                    {
                        String s = Msg.msg("previousDefinitionNotFound", "toolBar", name);
                        LoadError.add(errors, element, "invalidElement2", "toolBar", s);
                        return false;
                    }

                    // Reuse the buttons specifications of a previous
                    // definition of the same name.

                    for (ButtonSpec buttonSpec : previous)
                    {
                        list.add(buttonSpec);
                    }
                }
                else
                {
                    LoadError.add(errors, child, "unknownElement", childName.localPart);
                    return false;
                }
            }
        }

        ButtonSpec[] buttonSpecs = new ButtonSpec[list.size()];
        list.toArray(buttonSpecs);

        // With an insert child the list already holds the full result, so the insert and replace
        // attributes are not consulted.
        if (!insert)
        {
            buttonSpecs = mergeButtonSpecs(buttonSpecs, name, element, errors);
            if (buttonSpecs == null)
            {
                return false;
            }
        }
        
        // Replaces any earlier entry of this name.
        Entry entry = new Entry(name, buttonSpecs);
        nameToEntry.put(name, entry);
        
        return true;
    }

    /**
     * Places the newly parsed slots into the previous definition of the same name, as directed by
     * the toolBar element's insert attribute or, when that is absent, its replace and replaceEnd
     * attributes. With neither attribute the new slots stand alone. Returns the merged array, or
     * null after adding a load error when there is no previous definition or the anchor cannot be
     * found.
     */
    private ButtonSpec[] mergeButtonSpecs(ButtonSpec[] buttonSpecs,
        String name, Element element, List<LoadError> errors)
    {
        boolean replace = false;
        // insert takes precedence: replace and replaceEnd are read only when insert is absent, so
        // anchor2 stays null for insertions.
        String anchor = element.getTokenAttribute(INSERT_ATTRIBUTE, null);
        String anchor2 = null;
        if (anchor == null)
        {
            anchor = element.getTokenAttribute(REPLACE_ATTRIBUTE, null);
            if (anchor == null)
            {
                return buttonSpecs;
            }

            replace = true;
            anchor2 = element.getTokenAttribute(REPLACE_END_ATTRIBUTE, null);
        }
        
        ButtonSpec[] previous = getButtonSpecs(name);
        if (previous == null)
        {
            String s = Msg.msg("previousDefinitionNotFound", "toolBar", name);
            LoadError.add(errors, element, "invalidElement2", "toolBar", s);
            return null;
        }

        // When IfDef.check yields null, the previous slots are returned unchanged and the new ones
        // are dropped.
        anchor = IfDef.check(anchor);
        if (anchor == null)
        {
            return previous;
        }

        // where keeps the attribute's original text for the error message before the prefix is
        // stripped.
        String where = anchor;
        int shift = 0;

        // An after prefix moves the position one past the anchor. A before prefix needs no shift
        // for insertion, since inserting at the anchor's index already puts the new slots before
        // it, but for replacement it moves to the slot preceding the anchor.
        if (anchor.startsWith("after "))
        {
            anchor = anchor.substring(6);
            shift = +1;
        }
        else if (anchor.startsWith("before "))
        {
            anchor = anchor.substring(7);
            if (replace)
            {
                shift = -1;
            }
        }
            
        // The markers are replaced by the constants themselves because matchAnchor compares them
        // with ==; an equal but distinct string read from the attribute would otherwise never
        // match.
        if (FIRST_LOCATION.equals(anchor))
        {
            anchor = FIRST_LOCATION;
        }
        else if (LAST_LOCATION.equals(anchor))
        {
            anchor = LAST_LOCATION;
        }

        String where2 = anchor2;
        int shift2 = 0;

        // For the range end both prefixes shift, since it names the last slot to replace: before
        // moves it back one and after moves it forward one.
        if (anchor2 != null)
        {
            if (anchor2.startsWith("after "))
            {
                anchor2 = anchor2.substring(6);
                shift2 = +1;
            }
            else if (anchor2.startsWith("before "))
            {
                anchor2 = anchor2.substring(7);
                shift2 = -1;
            }
            
            if (FIRST_LOCATION.equals(anchor2))
            {
                anchor2 = FIRST_LOCATION;
            }
            else if (LAST_LOCATION.equals(anchor2))
            {
                anchor2 = LAST_LOCATION;
            }
        }

        int index = -1;
        int index2 = -1;

        // The scan takes the first slot matching anchor; when a range end is given, it then takes
        // the last matching slot at or after that one, and a missing end invalidates the whole
        // match.
        int lastIndex = previous.length-1;
        if (lastIndex >= 0)
        {
            for (int i = 0; i <= lastIndex; ++i)
            {
                if (matchAnchor(anchor, previous[i], i, lastIndex))
                {
                    index = i;

                    if (anchor2 == null)
                    {
                        index2 = i;
                    }
                    else
                    {
                        index2 = -1;

                        // The inner loop does not stop at the first hit, so index2 ends on the
                        // last match.
                        for (int ii = i; ii <= lastIndex; ++ii)
                        {
                            if (matchAnchor(anchor2, previous[ii], ii, lastIndex))
                            {
                                index2 = ii;
                            }
                        }

                        if (index2 < 0)
                        {
                            index = -1;
                            break;
                        }
                    }
                
                    break;
                }
            }
        
            // Worked cases with previous [A, B, C]: insert after B gives index 2, so the new slots
            // land between B and C; replace before C gives index 1 and index2 1, replacing only B;
            // replace A with replaceEnd after B gives index 0 and index2 2, so A, B and C are all
            // replaced.
            if (index >= 0)
            {
                if (replace)
                {
                    index  += shift;
                    index2 += (anchor2 == null) ? shift : shift2;
                }
                else
                {
                    index += shift;
                    index2 = index;
                }
            }
        }
        else 
        {
            // No previously defined toolbar buttons.

            index = index2 = 0;
            // With nothing to merge into, every form acts as a plain insertion at index 0, which
            // passes the range check below; replace is cleared so nothing is removed.
            replace = false;

            // Remove leading separators, if any.
            
            while (buttonSpecs.length > 0 && buttonSpecs[0].icon == null)
            {
                // Only separators have a null icon, since parseButtonSpec rejects buttons without
                // one.
                buttonSpecs = (ButtonSpec[]) ArrayUtil.removeAt(buttonSpecs, 0);
            }
        }

        boolean notFound = false;

        if (index < 0)
        {
            notFound = true;
        }
        else
        {
            // An insertion may target one past the end to append, but a replacement must stay
            // within the existing slots. Example with three previous slots: insert after C yields
            // index 3 against a limit of 3 and is accepted, while replace after C yields 3 against
            // a limit of 2 and is reported; a range whose end falls before its start, such as
            // replace B with replaceEnd before B, fails too.
            int maxIndex = previous.length;
            if (replace)
            {
                --maxIndex;
            }

            notFound = !(index <= maxIndex && index2 >= index && index2 <= maxIndex);
        }

        if (notFound)
        {
            String s;

            // The message names the whole range only when replaceEnd was given.
            if (anchor2 == null)
            {
                s = Msg.msg("locationNotFound", where, "toolBar", name);
            }
            else
            {
                s = Msg.msg("rangeNotFound", where, where2, "toolBar", name);
            }

            LoadError.add(errors, element, "invalidElement2", "toolBar", s);
            return null;
        }

        // The replaced range runs from index through index2 inclusive, hence the count
        // index2-index+1; the new slots then go in at index, where the removed ones stood.
        if (replace)
        {
            previous = (ButtonSpec[]) ArrayUtil.removeAt(
                previous, index, index2-index+1);
        }

        return (ButtonSpec[]) ArrayUtil.insert(previous, index, buttonSpecs);
    }

    /**
     * Matches the first and last markers only at the first and last positions, otherwise compares
     * the anchor with the slot's identifier; separators have a null identifier and so match only
     * through the markers.
     */
    private final static boolean matchAnchor(String anchor, ButtonSpec buttonSpec,
        int index, int lastIndex)
    {
        return (index == 0 && anchor == FIRST_LOCATION)
            || (index == lastIndex && anchor == LAST_LOCATION)
            || anchor.equals(ToolBarInfo.buttonId(buttonSpec));
    }

    private final static String FIRST_LOCATION = "##first";
    private final static String LAST_LOCATION = "##last";

    /**
     * A button is identified by its tool tip or, when it has none, by the base name of its icon
     * location; separators get null.
     */
    private final static String buttonId(ButtonSpec buttonSpec)
    {
        String id = null;

        if (buttonSpec.icon != null)
        {
            id = buttonSpec.toolTip;
            if (id == null)
            {
                id = buttonSpec.iconLocation.getBaseName();
            }
        }

        return id;
    }

    /**
     * The icon is mandatory and must resolve against the element's base URL and load completely,
     * otherwise an error is added and null returned. The element must then hold exactly one
     * command or menu child and at most one class child; a repeated or conflicting child ends the
     * scan and the button is reported invalid.
     */
    private final static ButtonSpec parseButtonSpec(Element element,
        LoadContext loadContext, List<LoadError> errors)
    {
        ImageIcon icon = null;
        Location iconLocation = null;

        String iconAttribute = element.getAnyURIAttribute(ICON_ATTRIBUTE, null);
        if (iconAttribute != null && iconAttribute.length() > 0)
        {
            try 
            {
                // A malformed URL leaves iconLocation null, which is reported below as a missing
                // or invalid icon.
                iconLocation = new Location(iconAttribute, element.getBaseURL());
            }
            catch (MalformedURLException e)
            {
            }

            if (iconLocation != null)
            {
                icon = new ImageIcon(iconLocation.url);
                // The ImageIcon constructor waits for the image, so any status other than COMPLETE
                // means it could not be read.
                if (icon.getImageLoadStatus() != MediaTracker.COMPLETE)
                {
                    icon = null;
                }
            }
        }

        if (icon == null)
        {
            LoadError.add(errors, element, "missingOrInvalidAttribute", "icon");
            return null;
        }

        ButtonSpec spec = new ButtonSpec();
        spec.icon = icon;
        spec.iconLocation = iconLocation;

        String toolTip = element.getTokenAttribute(TOOL_TIP_ATTRIBUTE, null);
        // An empty tool tip counts as none, so buttonId falls back to the icon's base name.
        if (toolTip != null && toolTip.length() == 0)
        {
            toolTip = null;
        }

        spec.toolTip = toolTip;
        
        spec.group = element.getBooleanAttribute(GROUP_ATTRIBUTE, false);

        boolean error = false;
        
        for (Node node = element.getFirstChild(); node != null;
            node = node.getNextSibling())
        {
            if (node.getType() == Node.Type.ELEMENT)
            {
                Element child = (Element) node;
                Name childName = child.getName();
            
                if (childName == COMMAND_ELEMENT)
                {
                    if (spec.commandName != null || spec.menu != null)
                    {
                        error = true;
                        break;
                    }
                    
                    // The boolean result is not used; a failed command leaves commandName null,
                    // and unless a menu follows, the check after the loop reports the button as
                    // invalid.
                    parseCommand(child, spec, loadContext, errors);
                }
                else if (childName == MENU_ELEMENT)
                {
                    if (spec.commandName != null || spec.menu != null)
                    {
                        error = true;
                        break;
                    }
                    
                    // A menu that fails to parse leaves menu null, with the same outcome.
                    spec.menu = parseMenu(child, loadContext, errors);
                }
                else if (childName == CLASS_ELEMENT)
                {
                    if (spec.tool != null)
                    {
                        error = true;
                        break;
                    }
                    
                    spec.tool = InfoUtil.parseInstance(
                        child, true, true, null, null, errors);
                    if (spec.tool == null)
                    {
                        // Returns without adding an error of its own; the error list was handed to
                        // InfoUtil.parseInstance.
                        return null;
                    }
                }
                else if (childName == InfoUtil.PROPERTY_ELEMENT)
                {
                }
            }
        }

        // A button with neither a command nor a menu is invalid; property children and any other
        // elements were passed over above without error.
        if (!error && spec.commandName == null && spec.menu == null)
        {
            error = true;
        }

        if (error)
        {
            LoadError.add(errors, element, "invalidElement", "button");
            return null;
        }

        return spec;
    }

    /**
     * Collects the items and separators of a menu element in order; an unknown child or a failed
     * item aborts with null, and a menu with no entries at all is an error.
     */
    private final static MenuItemSpec[] parseMenu(Element element,
        LoadContext loadContext, List<LoadError> errors)
    {
        ArrayList<MenuItemSpec> list = new ArrayList<MenuItemSpec>();
        
        for (Node node = element.getFirstChild(); node != null;
            node = node.getNextSibling())
        {
            if (node.getType() == Node.Type.ELEMENT)
            {
                Element child = (Element) node;
                Name childName = child.getName();
            
                if (childName == ITEM_ELEMENT)
                {
                    MenuItemSpec menuItemSpec = parseItem(child, loadContext, errors);
                    if (menuItemSpec == null)
                    {
                        return null;
                    }
                    
                    list.add(menuItemSpec);
                }
                else if (childName == SEPARATOR_ELEMENT)
                {
                    // A separator item is an empty MenuItemSpec, recognized later by its null
                    // label.
                    MenuItemSpec menuItemSpec = new MenuItemSpec();
                    list.add(menuItemSpec);
                }
                else
                {
                    LoadError.add(errors, child, "unknownElement", childName.localPart);
                    return null;
                }
            }
        }

        int size = list.size();
        if (size == 0)
        {
            LoadError.add(errors, element, "invalidElement", "menu");
            return null;
        }
        
        MenuItemSpec[] menuSpec = new MenuItemSpec[size];
        list.toArray(menuSpec);
        return menuSpec;
    }
    
    /**
     * Label and command are required and parameter is optional; an icon is optional too, but once
     * given it must resolve and load completely or the whole item fails.
     */
    private final static MenuItemSpec parseItem(Element element,
        LoadContext loadContext, List<LoadError> errors)
    {
        String label = element.getTokenAttribute(LABEL_ATTRIBUTE, null);
        if (label == null || label.length() == 0)
        {
            LoadError.add(errors, element, "missingOrInvalidAttribute", "label");
            return null;
        }

        // InfoUtil.getExpandedName resolves the command attribute with the load context, and a
        // null result is reported as missing or invalid.
        String commandName = InfoUtil.getExpandedName(element, COMMAND_ATTRIBUTE, loadContext);
        if (commandName == null)
        {
            LoadError.add(errors, element, "missingOrInvalidAttribute", "command");
            return null;
        }

        MenuItemSpec menuItemSpec = new MenuItemSpec();
        menuItemSpec.label = label;
        menuItemSpec.commandName = commandName;
        menuItemSpec.commandParameter = element.getAttribute(PARAMETER_ATTRIBUTE);

        ImageIcon icon = null;
        Location iconLocation = null;

        String iconAttribute = element.getAnyURIAttribute(ICON_ATTRIBUTE, null);
        if (iconAttribute != null && iconAttribute.length() > 0)
        {
            try 
            {
                iconLocation = new Location(iconAttribute, element.getBaseURL());
            }
            catch (MalformedURLException e)
            {
            }

            if (iconLocation != null)
            {
                icon = new ImageIcon(iconLocation.url);
                if (icon.getImageLoadStatus() != MediaTracker.COMPLETE)
                {
                    icon = null;
                }
            }
            
            if (icon == null)
            {
                LoadError.add(errors, element, "missingOrInvalidAttribute", "icon");
                return null;
            }
        }

        menuItemSpec.icon = icon;
        menuItemSpec.iconLocation = iconLocation;
        
        return menuItemSpec;
    }
    
    /**
     * Stores the command name and optional parameter on the button; on failure it adds an error
     * and leaves the button untouched.
     */
    private static boolean parseCommand(Element element,
        ButtonSpec buttonSpec, LoadContext loadContext, List<LoadError> errors)
    {
        String commandName = InfoUtil.getExpandedName(element, NAME_ATTRIBUTE, loadContext);
        if (commandName == null)
        {
            LoadError.add(errors, element, "missingOrInvalidAttribute", "name");
            return false;
        }

        buttonSpec.commandName = commandName;        
        buttonSpec.commandParameter = element.getAttribute(PARAMETER_ATTRIBUTE);
        
        return true;
    }

    // Localization.

    public void translate(Map<String,String> messageMap)
    {
        // Rewrites each stored tool tip and menu label in place, looking up the current text as
        // the key; texts with no translation are kept.
        for (Entry entry : nameToEntry.values())
        {
            translateEntry(entry, messageMap);
        }
    }

    private final static void translateEntry(Entry entry, Map<String,String> messageMap)
    {
        for (ButtonSpec buttonSpec : entry.buttonSpecs)
        {
            if (buttonSpec.toolTip != null)
            {
                String s = messageMap.get(buttonSpec.toolTip);
                if (s != null)
                {
                    buttonSpec.toolTip = s;
                }
            }

            MenuItemSpec[] menuItemSpecs = buttonSpec.menu;                
            if (menuItemSpecs != null)
            {
                for (MenuItemSpec spec : menuItemSpecs)
                {
                    String s = messageMap.get(spec.label);
                    if (s != null)
                    {
                        spec.label = s;
                    }
                }
            }
        }
    }
    
    // Save.

    public boolean save(NamespaceToPrefixes prefixes, Element element)
    {
        // Writes nothing and returns false when no toolbar is defined; entries are sorted by name
        // so the output order does not depend on HashMap iteration.
        Entry[] entries = getEntries();
        int size = entries.length;
        if (size == 0)
        {
            return false;
        }
        else if (size > 1)
        {
            Arrays.sort(entries);
        }
        
        for (int i = 0; i < size; ++i)
        {
            saveEntry(entries[i], element);
        }

        return true;
    }

    /**
     * Mirrors the forms accepted by load: the name attribute is omitted for the unnamed toolbar,
     * each null-icon slot becomes a separator element, and each button gets its icon system id,
     * optional toolTip and group, optional tool instance, then either its menu or its command.
     */
    private final static void saveEntry(Entry entry, Element element)
    {
        Element entryElement = new Element(
            Name.get(Namespace.CONFIGURATION, "toolBar"));
        element.appendChild(entryElement);

        if (entry.name.length() > 0)
        {
            entryElement.putAttribute(NAME_ATTRIBUTE, entry.name);
        }
        
        for (ButtonSpec buttonSpec : entry.buttonSpecs)
        {
            if (buttonSpec.icon == null)
            {
                entryElement.appendChild(new Element(SEPARATOR_ELEMENT));
            }
            else 
            {
                Element buttonElement = new Element(BUTTON_ELEMENT);
                entryElement.appendChild(buttonElement);
                buttonElement.putAttribute(ICON_ATTRIBUTE, buttonSpec.iconLocation.systemId);
                if (buttonSpec.toolTip != null)
                {
                    buttonElement.putAttribute(TOOL_TIP_ATTRIBUTE, buttonSpec.toolTip);
                }
                if (buttonSpec.group)
                {
                    buttonElement.putAttribute(GROUP_ATTRIBUTE, "true");
                }                

                if (buttonSpec.tool != null)
                {
                    InfoUtil.saveInstance(buttonSpec.tool, buttonElement);
                }
                
                // A menu takes priority, and only a button without one gets a command child,
                // matching parseButtonSpec, which never sets both.
                if (buttonSpec.menu != null)
                {
                    Element menuElement = new Element(MENU_ELEMENT);
                    buttonElement.appendChild(menuElement);

                    for (MenuItemSpec menuItemSpec : buttonSpec.menu)
                    {
                        // A null label marks a separator, as created by parseMenu.
                        if (menuItemSpec.label == null)
                        {
                            menuElement.appendChild(new Element(SEPARATOR_ELEMENT));
                        }
                        else
                        {
                            Element itemElement = new Element(ITEM_ELEMENT);
                            menuElement.appendChild(itemElement);
                            
                            itemElement.putAttribute(LABEL_ATTRIBUTE, menuItemSpec.label);
                            if (menuItemSpec.icon != null)
                            {
                                itemElement.putAttribute(ICON_ATTRIBUTE, menuItemSpec.iconLocation.systemId);
                            }

                            itemElement.putAttribute(COMMAND_ATTRIBUTE, menuItemSpec.commandName);
                            if (menuItemSpec.commandParameter != null)
                            {
                                itemElement.putAttribute(PARAMETER_ATTRIBUTE, menuItemSpec.commandParameter);                        
                            }
                        }
                    }
                }
                else
                {
                    Element commandElement = new Element(COMMAND_ELEMENT);
                    buttonElement.appendChild(commandElement);
                    commandElement.putAttribute(NAME_ATTRIBUTE, buttonSpec.commandName);
                    if (buttonSpec.commandParameter != null)
                    {
                        commandElement.putAttribute(PARAMETER_ATTRIBUTE, buttonSpec.commandParameter);
                    }
                }                
            }
        }
    }
}
