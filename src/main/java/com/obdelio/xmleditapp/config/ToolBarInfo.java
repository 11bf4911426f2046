/*
 * Parses toolbar definitions from configuration elements into named entries of button specs,
 * translates their tool tips and menu labels, and writes them back. load reads one toolBar
 * element: button children go through parseButtonSpec, which uses parseCommand or parseMenu and
 * parseItem; separators become blank specs; an insert child splices in the previous definition of
 * the same name. Without an insert child, mergeButtonSpecs applies an insert or replace attribute
 * against that previous definition. Entries live in nameToEntry keyed by name, with the unnamed
 * toolbar under the empty string, so each load of a name replaces the earlier entry. translate
 * changes specs in place, and save writes entries sorted by name.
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

public final class ToolBarInfo extends Info {
    /**
     * A spec with a null label stands for a menu separator; parseMenu creates such blank specs and
     * saveEntry writes them back as separators.
     */
    public static final class MenuItemSpec {
	public String label;
	public IconResource icon;
	public Location iconLocation;
	public String commandName;
	public String commandParameter;
    }

    /**
     * A spec with a null icon stands for a separator; parseButtonSpec always sets an icon, so only
     * blank specs made in load lack one.
     */
    public static final class ButtonSpec implements Cloneable {
	public Object tool;
	public IconResource icon;
	public Location iconLocation;
	public String toolTip;
	public boolean group;
	public String commandName;
	public String commandParameter;
	public MenuItemSpec[] menu;

	/**
	 * Object.clone copies fields shallowly, so the menu array and icon are shared with the
	 * original.
	 */
	public ButtonSpec copy() {
	    try {
		return (ButtonSpec) clone();
	    } catch (CloneNotSupportedException ex) {
		return null;
	    }
	}
    }

    /**
     * Ordering by name gives save a stable output order.
     */
    public static final class Entry implements Comparable<Entry> {
	public final String name;
	public final ButtonSpec[] buttonSpecs;

	public Entry(String name, ButtonSpec[] buttonSpecs) {
	    this.name = name;
	    this.buttonSpecs = buttonSpecs;
	}

	public int compareTo(Entry other) {
	    return this.name.compareTo(other.name);
	}
    }

    private HashMap<String, Entry> nameToEntry = 
	new HashMap<String, Entry>();

    // ---------------------------------------------------------------------
    // Configuration file
    // ---------------------------------------------------------------------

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
    public static final Name PARAMETER_ATTRIBUTE =
	Name.get(Namespace.NONE, "parameter");
    public static final Name TOOL_TIP_ATTRIBUTE =
	Name.get(Namespace.NONE, "toolTip");
    public static final Name GROUP_ATTRIBUTE =
	Name.get(Namespace.NONE, "group");

    /**
     * matchAnchor compares against these with ==, so mergeButtonSpecs swaps equal strings for
     * these exact constants before matching.
     */
    private static final String FIRST_LOCATION = "##first";
    private static final String LAST_LOCATION = "##last";

    public ToolBarInfo() {
	this(null);
    }

    /**
     * Entries are keyed by name, so a later entry with the same name replaces an earlier one.
     */
    public ToolBarInfo(Entry[] entries) {
	if (entries != null) {
	    for (Entry entry : entries)
		nameToEntry.put(entry.name, entry);
	}
    }

    /**
     * The copy shares Entry objects and their ButtonSpec arrays, so translating either instance
     * changes the tool tips and labels seen by both.
     */
    public ToolBarInfo copy() {
	return new ToolBarInfo(getEntries());
    }

    /**
     * Order follows HashMap iteration and is unspecified; save sorts before writing.
     */
    public Entry[] getEntries() {
	Entry[] entries = new Entry[nameToEntry.size()];
	nameToEntry.values().toArray(entries);
	return entries;
    }

    /**
     * A null name means the unnamed toolbar, stored under "".
     */
    public ButtonSpec[] getButtonSpecs(String name) {
	if (name == null) {
	    name = "";
	}

	Entry entry = nameToEntry.get(name);
	return (entry == null ? null : entry.buttonSpecs);
    }

    public boolean load(Element elem, LoadContext context,
			List<LoadError> errors) {
	String name = "";
	{
	    if (elem.hasAttribute(NAME_ATTRIBUTE)) {
		// A name attribute that is present but not a valid NMTOKEN fails the load; an absent one
		// leaves the name "".
		name = elem.getNmtokenAttribute(NAME_ATTRIBUTE, null);
		if (name == null) {
		    LoadError.add(
			errors, elem, "invalidAttribute", "name");
		    return false;
		}
	    }
	}

	ArrayList<ButtonSpec> buttonSpecList = new ArrayList<ButtonSpec>();
	boolean foundInsert = false;

	for (Node child = elem.getFirstChild(); 
	     child != null;
	     child = child.getNextSibling()) {

	    if (child.getType() != Node.Type.ELEMENT) {
		continue; // Ignore.
	    }

	    Element childElem = (Element) child;
	    Name childName = childElem.getName();

	    if (childName == BUTTON_ELEMENT) {
		ButtonSpec buttonSpec = parseButtonSpec(
		    childElem, context, errors);
		if (buttonSpec == null) {
		    return false;
		}

		buttonSpecList.add(buttonSpec);
	    } else if (childName == SEPARATOR_ELEMENT) {
		// A blank spec, whose icon is null, marks a separator.
		buttonSpecList.add(new ButtonSpec());
	    } else if (childName == INSERT_ELEMENT) {
		// At most one insert child is allowed per toolBar.
		if (foundInsert) {
		    LoadError.add(
			errors, elem, "invalidElement2", "toolBar",
			Msg.msg("multipleChild", "insert"));
		    return false;
		}
		foundInsert = true;

		// <insert/> is replaced by the previous definition of
		// the toolbar having the same name.
		ButtonSpec[] previous = getButtonSpecs(name);
		if (previous == null) {
		    LoadError.add(
			errors, elem, "invalidElement2", "toolBar",
			Msg.msg("previousDefinitionNotFound", 
				"toolBar", name));
		    return false;
		}

		// The previous specs are shared by reference with the previous entry, not copied.
		for (ButtonSpec buttonSpec : previous) {
		    buttonSpecList.add(buttonSpec);
		}
	    } else {
		LoadError.add(
		    errors, childElem, "unknownElement", childName.localPart);
		return false;
	    }
	}

	ButtonSpec[] buttonSpecs = new ButtonSpec[buttonSpecList.size()];
	buttonSpecList.toArray(buttonSpecs);

	// An insert child and the insert or replace attributes are exclusive: with the child present
	// the attributes are ignored.
	if (! foundInsert) {
	    buttonSpecs = mergeButtonSpecs(buttonSpecs, name, elem, errors);
	    if (buttonSpecs == null) {
		return false;
	    }
	}

	Entry entry = new Entry(name, buttonSpecs);
	// Replaces any earlier entry of this name, which is what a later insert or merge will build
	// on.
	nameToEntry.put(name, entry);
	return true;
    }

    /**
     * Places the added specs inside the previous definition. Examples with existing [A, B, C]:
     * insert="B" puts them at 1, insert="after B" at 2. replace="B" removes B, replace="before B"
     * removes A, replace="after B" removes C; each time the added specs go where the removed ones
     * were. Returns null after recording an error.
     */
    private ButtonSpec[] mergeButtonSpecs(
	ButtonSpec[] added, String name, Element elem, List<LoadError> errors) {

	boolean replace = false;
	// The insert attribute takes precedence; replace and replaceEnd are only read when insert is
	// absent.
	String locationValue = elem.getTokenAttribute(INSERT_ATTRIBUTE, null);
	String endLocationValue = null;

	if (locationValue == null) {
	    locationValue = elem.getTokenAttribute(REPLACE_ATTRIBUTE, null);
	    if (locationValue == null) {
		return added;
	    }

	    replace = true;

	    endLocationValue = 
		elem.getTokenAttribute(REPLACE_END_ATTRIBUTE, null);
	}

	ButtonSpec[] existing = getButtonSpecs(name);
	if (existing == null) {
	    LoadError.add(
		errors, elem, "invalidElement2", "toolBar",
		Msg.msg("previousDefinitionNotFound", "toolBar", name));
	    return null;
	}

	locationValue = IfDef.check(locationValue);
	if (locationValue == null) {
	    // When IfDef.check yields null, the previous buttons are kept unchanged and the added ones
	    // are dropped.
	    return existing;
	}

	final String original = locationValue;

	int baseOffset = 0;

	if (locationValue.startsWith("after ")) {
	    locationValue = locationValue.substring(6); // "after ".length()
	    baseOffset = 1;
	} else if (locationValue.startsWith("before ")) {
	    locationValue = locationValue.substring(7); // "before ".length()
	    // "before" leaves the insertion point on the anchor, but for a replace it moves the range
	    // one slot back, onto the preceding button.
	    baseOffset = (replace ? -1 : 0);
	}

	if (FIRST_LOCATION.equals(locationValue)) {
	    locationValue = FIRST_LOCATION;
	} else if (LAST_LOCATION.equals(locationValue)) {
	    locationValue = LAST_LOCATION;
	}

	final String endOriginal = endLocationValue;

	int endOffset = 0;

	if (endLocationValue != null) {
	    if (endLocationValue.startsWith("after ")) {
		endLocationValue = endLocationValue.substring(6);
		endOffset = 1;
	    } else if (endLocationValue.startsWith("before ")) {
		endLocationValue = endLocationValue.substring(7);
		// Only reached for replace, so "before" on the end always pulls the range end back one
		// slot.
		endOffset = -1;
	    }

	    if (FIRST_LOCATION.equals(endLocationValue)) {
		endLocationValue = FIRST_LOCATION;
	    } else if (LAST_LOCATION.equals(endLocationValue)) {
		endLocationValue = LAST_LOCATION;
	    }
	}

	int begin = -1;
	int end = -1;

	int max = existing.length - 1;

	if (max >= 0) {
	    for (int i = 0; i <= max; ++i) {
		ButtonSpec existingSpec = existing[i];

		// The first button matching the start anchor wins.
		if (matchAnchor(locationValue, existingSpec, i, max)) {
		    begin = i;

		    if (endLocationValue == null) {
			end = begin;
		    } else {
			end = -1;
			// No break: the end is the last match at or after begin, so repeated ids extend the
			// range as far as possible.
			for (int j = begin; j <= max; ++j) {
			    existingSpec = existing[j];

			    if (matchAnchor(
				    endLocationValue, existingSpec, j, max)) {
				end = j;
			    }
			}

			if (end < 0) {
			    // A start anchor without a matching end counts as not found.
			    begin = -1;
			}
		    }

		    break;
		}
	    }

	    if (begin >= 0) {
		if (! replace) {
		    begin += baseOffset;
		    end = begin;
		} else {
		    begin += baseOffset;
		    end += (endLocationValue == null ? baseOffset : endOffset);
		}
	    }
	} else {
	    // With an empty previous toolbar the anchor is ignored and a replace becomes an insert at
	    // 0.
	    begin = end = 0;
	    replace = false;

	    // The existing toolbar is empty: ignore the location, insert
	    // the added buttons at its beginning and drop the leading
	    // items having no icon (separators).
	    while (added.length > 0 && added[0].icon == null) {
		added = ArrayUtil.removeAt(added, 0);
	    }
	}

	boolean error;

	if (begin < 0) {
	    error = true;
	} else {
	    // Insert positions may be 0..length, but a replace range must lie within 0..length-1; e.g.
	    // replace="after ##last" on three buttons gives begin 3 > 2, an error.
	    int max2 = existing.length;
	    if (replace) {
		--max2;
	    }

	    if (begin > max2 || end < begin || end > max2) {
		error = true;
	    } else {
		error = false;
	    }
	}

	if (error) {
	    String message;
	    if (endOriginal == null) {
		message = Msg.msg(
		    "locationNotFound", original, "toolBar", name);
	    } else {
		message = Msg.msg(
		    "rangeNotFound", original, endOriginal, "toolBar", name);
	    }

	    LoadError.add(
		errors, elem, "invalidElement2", "toolBar", message);

	    return null;
	}

	if (replace) {
	    // Removes end - begin + 1 buttons, then the added ones go in at begin.
	    existing = ArrayUtil.removeAt(
		existing, begin, end - begin + 1); // Inclusive.
	}

	return ArrayUtil.insert(existing, begin, added);
    }

    /**
     * ##first matches only index 0 and ##last only the final index; any other value is compared
     * with the button's id, and separators, whose id is null, never match.
     */
    private static final boolean matchAnchor(
	String location, ButtonSpec existing, int index, int max) {

	return 
	    (index == 0 && location == FIRST_LOCATION) ||
	    (index == max && location == LAST_LOCATION) ||
	    location.equals(buttonId(existing));
    }

    /**
     * Tool tip if set, else the icon location's base name; null for separators.
     */
    private static final String buttonId(ButtonSpec existing) {
	String buttonId = null;

	if (existing.icon != null) {
	    buttonId = existing.toolTip;
	    if (buttonId == null) {
		buttonId = existing.iconLocation.getBaseName();
	    }
	}

	return buttonId;
    }

    /**
     * Requires an icon that yields an image and exactly one command or menu child; a second
     * command, menu or class child marks the button invalid.
     */
    private static final ButtonSpec parseButtonSpec(
	Element elem, LoadContext context, List<LoadError> errors) {

	IconResource icon = null;
	Location iconLocation = null;

	String s = elem.getAnyURIAttribute(ICON_ATTRIBUTE, null);
	if (s != null && s.length() > 0) {
	    try {
		iconLocation = new Location(s, elem.getBaseURL());
	    } catch (MalformedURLException ex) {
		iconLocation = null;
	    }

	    if (iconLocation != null) {
		icon = new IconResource(iconLocation.url);
	    }
	}

	if (icon == null || icon.image == null) {
	    LoadError.add(
		errors, elem, "missingOrInvalidAttribute", "icon");
	    return null;
	}

	ButtonSpec button = new ButtonSpec();

	button.icon = icon;
	button.iconLocation = iconLocation;

	s = elem.getTokenAttribute(TOOL_TIP_ATTRIBUTE, null);
	// Checks the tool tip here; parseItem only rejects an empty label.
	if (s != null && s.length() == 0) { // To make sure that:
	    s = null;                       // x == null || x.length() > 0
	}

	button.toolTip = s;

	button.group = elem.getBooleanAttribute(GROUP_ATTRIBUTE, false);

	boolean error = false;

	for (Node child = elem.getFirstChild();
	     child != null;
	     child = child.getNextSibling()) {

	    if (child.getType() != Node.Type.ELEMENT) {
		continue; // Ignore.
	    }

	    Element childElem = (Element) child;
	    Name childName = childElem.getName();

	    if (childName == COMMAND_ELEMENT) {
		if (button.commandName != null || button.menu != null) {
		    error = true;
		    break;
		}

		parseCommand(childElem, button, context, errors);
	    } else if (childName == MENU_ELEMENT) {
		if (button.commandName != null || button.menu != null) {
		    error = true;
		    break;
		}

		button.menu = parseMenu(childElem, context, errors);
	    } else if (childName == InfoUtil.PROPERTY_ELEMENT) {
		// Ignore.
	    } else if (childName == CLASS_ELEMENT) {
		if (button.tool != null) {
		    error = true;
		    break;
		}

		Object instance = 
		    InfoUtil.parseInstance(
			childElem, true, true, null, null, errors);
		// Returns without adding the invalidElement error that the other failures below record.
		if (instance == null) {
		    return null;
		}

		button.tool = instance;
	    }
	}

	// A button that ends up with neither command nor menu is invalid.
	if (! error && button.commandName == null && button.menu == null) {
	    error = true;
	}

	if (error) {
	    LoadError.add(
		errors, elem, "invalidElement", "button");
	    return null;
	}

	return button;
    }

    /**
     * Item and separator children only; any other child or an empty menu returns null.
     */
    private static final MenuItemSpec[] parseMenu(
	Element elem, LoadContext context, List<LoadError> errors) {

	ArrayList<MenuItemSpec> menuItemList = new ArrayList<MenuItemSpec>();

	for (Node child = elem.getFirstChild(); 
	     child != null;
	     child = child.getNextSibling()) {

	    if (child.getType() != Node.Type.ELEMENT) {
		continue; // Ignore.
	    }

	    Element childElem = (Element) child;
	    Name childName = childElem.getName();

	    if (childName == ITEM_ELEMENT) {
		MenuItemSpec menuItem = parseItem(childElem, context, errors);
		if (menuItem == null) {
		    return null;
		}

		menuItemList.add(menuItem);
	    } else if (childName == SEPARATOR_ELEMENT) {
		menuItemList.add(new MenuItemSpec());
	    } else {
		LoadError.add(
		    errors, childElem, "unknownElement", childName.localPart);
		return null;
	    }
	}

	int n = menuItemList.size();
	if (n == 0) {
	    LoadError.add(
		errors, elem, "invalidElement", "menu");
	    return null;
	}

	MenuItemSpec[] menuItems = new MenuItemSpec[n];
	menuItemList.toArray(menuItems);
	return menuItems;
    }

    /**
     * Label and command are required; the icon is optional, but if given it must yield an image.
     */
    private static final MenuItemSpec parseItem(
	Element elem, LoadContext context, List<LoadError> errors) {

	String label = elem.getTokenAttribute(LABEL_ATTRIBUTE, null);
	if (label == null || label.length() == 0) {
	    LoadError.add(
		errors, elem, "missingOrInvalidAttribute", "label");
	    return null;
	}

	String commandName = 
	    InfoUtil.getExpandedName(elem, COMMAND_ATTRIBUTE, context);
	if (commandName == null) {
	    LoadError.add(
		errors, elem, "missingOrInvalidAttribute", "command");
	    return null;
	}

	MenuItemSpec item = new MenuItemSpec();

	item.label = label;
	item.commandName = commandName;
	item.commandParameter = elem.getAttribute(PARAMETER_ATTRIBUTE);

	IconResource icon = null;
	Location iconLocation = null;

	String s = elem.getAnyURIAttribute(ICON_ATTRIBUTE, null);
	if (s != null && s.length() > 0) {
	    try {
		iconLocation = new Location(s, elem.getBaseURL());
	    } catch (MalformedURLException ex) {
		iconLocation = null;
	    }

	    if (iconLocation != null) {
		icon = new IconResource(iconLocation.url);
	    }

	    if (icon == null || icon.image == null) {
		LoadError.add(
		    errors, elem, "missingOrInvalidAttribute", "icon");
		return null;
	    }
	}

	item.icon = icon;
	item.iconLocation = iconLocation;

	return item;
    }

    /**
     * Sets the command name and optional parameter on the button; returns false with an error if
     * the name attribute is missing or invalid.
     */
    private static boolean parseCommand(
	Element elem, ButtonSpec button, LoadContext context,
	List<LoadError> errors) {

	String commandName = InfoUtil.getExpandedName(elem, NAME_ATTRIBUTE, context);
	if (commandName == null) {
	    LoadError.add(
		errors, elem, "missingOrInvalidAttribute", "name");
	    return false;
	}

	button.commandName = commandName;
	button.commandParameter = elem.getAttribute(PARAMETER_ATTRIBUTE);
	return true;
    }

    // ---------------------------------------------------------------------
    // Translation
    // ---------------------------------------------------------------------

    public void translate(Map<String, String> messages) {
	// Updates specs in place; a tool tip or label with no entry in messages is kept as is.
	for (Entry entry : nameToEntry.values()) {
	    translateEntry(entry, messages);
	}
    }

    private static final void translateEntry(
	Entry entry, Map<String,String> messages) {

	for (ButtonSpec buttonSpec : entry.buttonSpecs) {
	    if (buttonSpec.toolTip != null) {
		String translation = messages.get(buttonSpec.toolTip);
		if (translation != null) {
		    buttonSpec.toolTip = translation;
		}
	    }

	    MenuItemSpec[] menuItemSpecs = buttonSpec.menu;
	    if (menuItemSpecs != null) {
		for (MenuItemSpec menuItemSpec : menuItemSpecs) {
		    String translation = messages.get(menuItemSpec.label);
		    if (translation != null) {
			menuItemSpec.label = translation;
		    }
		}
	    }
	}
    }

    // ---------------------------------------------------------------------
    // Configuration file
    // ---------------------------------------------------------------------

    public boolean save(NamespaceToPrefixes ntp, Element parentElem) {
	// Returns false and writes nothing when there are no entries.
	Entry[] entries = getEntries();

	int n = entries.length;
	if (n == 0) {
	    return false;
	}

	if (n > 1) {
	    Arrays.sort(entries);
	}

	for (int i = 0; i < n; ++i) {
	    Entry entry = entries[i];
	    saveEntry(entry, parentElem);
	}

	return true;
    }

    private static final void saveEntry(Entry entry, Element parentElem) {
	Element elem = 
	    new Element(Name.get(Namespace.CONFIGURATION, "toolBar"));
	parentElem.appendChild(elem);

	// The unnamed toolbar is written without a name attribute, so reloading stores it under ""
	// again.
	if (entry.name.length() > 0) {
	    elem.putAttribute(NAME_ATTRIBUTE, entry.name);
	}

	for (ButtonSpec button : entry.buttonSpecs) {
	    // Null icon means separator, matching the blank specs created in load.
	    if (button.icon == null) {
		elem.appendChild(new Element(SEPARATOR_ELEMENT));
		continue;
	    }

	    Element buttonElem = new Element(BUTTON_ELEMENT);
	    elem.appendChild(buttonElem);

	    buttonElem.putAttribute(
		ICON_ATTRIBUTE, button.iconLocation.systemId);

	    if (button.toolTip != null) {
		buttonElem.putAttribute(TOOL_TIP_ATTRIBUTE, button.toolTip);
	    }

	    if (button.group) {
		buttonElem.putAttribute(GROUP_ATTRIBUTE, "true");
	    }

	    if (button.tool != null) {
		InfoUtil.saveInstance(button.tool, buttonElem);
	    }

	    MenuItemSpec[] menuItems = button.menu;

	    // Buttons without a menu are written with their command, which parseButtonSpec requires
	    // one of the two to have.
	    if (menuItems == null) {
		Element commandElem = new Element(COMMAND_ELEMENT);
		buttonElem.appendChild(commandElem);

		commandElem.putAttribute(NAME_ATTRIBUTE, button.commandName);

		if (button.commandParameter != null) {
		    commandElem.putAttribute(
			PARAMETER_ATTRIBUTE, button.commandParameter);
		}
	    } else {
		Element menuElem = new Element(MENU_ELEMENT);
		buttonElem.appendChild(menuElem);
	    
		for (MenuItemSpec menuItem : menuItems) {
		    // Null label marks a menu separator, matching parseMenu.
		    if (menuItem.label == null) {
			menuElem.appendChild(new Element(SEPARATOR_ELEMENT));
			continue;
		    }

		    Element itemElem = new Element(ITEM_ELEMENT);
		    menuElem.appendChild(itemElem);

		    itemElem.putAttribute(LABEL_ATTRIBUTE, menuItem.label);

		    if (menuItem.icon != null) {
			itemElem.putAttribute(
			    ICON_ATTRIBUTE, menuItem.iconLocation.systemId);
		    }

		    itemElem.putAttribute(COMMAND_ATTRIBUTE, menuItem.commandName);

		    if (menuItem.commandParameter != null) {
			itemElem.putAttribute(
			    PARAMETER_ATTRIBUTE, menuItem.commandParameter);
		    }
		}
	    }
	}
    }
}
