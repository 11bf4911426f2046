/*
 * Holds the tool bar layout as an array of button specs, each a separator, a button running one
 * command, or a button opening a menu of items. load parses a toolBar element into a new array,
 * splicing in the previous array where an insert element appears, so a later toolBar can build on
 * the buttons already loaded. parseButtonSpec, parseMenu, parseItem and parseCommand handle the
 * nested elements and report problems into loadErrors. translate rewrites tool tips and menu
 * labels in place, and save writes the array back as a toolBar element.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.NamespaceToPrefixes;
import com.obdelio.xmledit.xmlutil.PrefixToNamespace;

import java.awt.MediaTracker;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.ImageIcon;

public final class ToolBarInfo extends Info
{
    /**
     * Public mutable record of one tool bar entry; a separator is a ButtonSpec created with no
     * fields set.
     */
    public static class ButtonSpec
    {
	// If {@link #icon} is null this ButtonSpec represents a separator.
	public ImageIcon icon;

	/**
	 * Kept beside icon so save can write the icon's system id back.
	 */
	public Location iconLocation;

	public String toolTip;

	// The following fields must be mutually exclusive.
	public String commandName;
	public String commandParameter;
	/**
	 * Set by parseButtonSpec only when the first child is a menu element; a non-null value makes
	 * save write a menu instead of a command.
	 */
	public MenuItemSpec[] menu;
    }

    /**
     * One entry of a button's drop-down menu; a separator is a MenuItemSpec created with no fields
     * set.
     */
    public static class MenuItemSpec
    {
	// If {@link #label} is null this MenuItemSpec represents a separator.
	public String label;
	public String commandName;
	public String commandParameter;
    }

    public ToolBarInfo()
    {
	// Starts from an empty array, so an insert in the first toolBar adds nothing and save writes
	// nothing.
	this(new ButtonSpec[0]);
    }

    public ToolBarInfo(ButtonSpec[] buttonSpecs)
    {
	this.buttonSpecs = buttonSpecs;
    }

    public ButtonSpec[] getButtonSpecs()
    {
	return buttonSpecs;
    }

//---------------------------------------------------------------------
// Loading
//---------------------------------------------------------------------

    public boolean load(Element element, PrefixToNamespace prefixToNamespace,
			ArrayList loadErrors)
    {
	// specs collects the new layout; buttonSpecs is replaced only after every child is parsed, so
	// any error returns false and keeps the previous layout.
	ArrayList specs = new ArrayList();

	// At most one insert element is allowed; it stands for the
	// previously defined buttons.
	boolean insertFound = false;

	Node node = element.getFirstChild();

	// Only element children count; text and other nodes between them are skipped.
	for (; node != null; node = node.getNextSibling()) {
	    if (node instanceof Element) {
		Element child = (Element)node;
		Name childName = child.getName();

		if (childName == Constants.BUTTON_ELEMENT) {
		    ButtonSpec buttonSpec = parseButtonSpec(child, loadErrors);
		    if (buttonSpec == null) {
			return false;
		    }

		    specs.add(buttonSpec);
		} else if (childName == Constants.SEPARATOR_ELEMENT) {
		    specs.add(new ButtonSpec());
		} else if (childName == Constants.INSERT_ELEMENT) {
		    if (insertFound) {
			LoadError.add(loadErrors, element, "multipleInserts", 
				  "toolBar");
			return false;
		    }

		    insertFound = true;

		    // The inserted specs are the same objects as in the previous array, so a later
		    // translate changes both. Example: previous layout [A, B] and children button C,
		    // insert, separator give [C, A, B, separator].
		    if (buttonSpecs != null && buttonSpecs.length > 0) {
			for (int i = 0; i < buttonSpecs.length; i++) {
			    specs.add(buttonSpecs[i]);
			}
		    }
		} else {
		    LoadError.add(loadErrors, child, "unknownElement",
			      childName.getLocalPart());
		    return false;
		}
	    }
	}

	int n = specs.size();
	// A toolBar with no entries is an error, including one holding only an insert when nothing was
	// loaded before.
	if (n == 0) {
	    LoadError.add(loadErrors, element, "invalidElement", "toolBar");
	    return false;
	}

	buttonSpecs = new ButtonSpec[n];
	specs.toArray(buttonSpecs);

	return true;
    }

    private static final ButtonSpec parseButtonSpec(Element element,
						    ArrayList loadErrors)
    {
	// icon stays null for an absent, empty or malformed icon attribute and for an image that did
	// not finish loading, so all those cases share one error below.
	ImageIcon icon = null;
	Location location = null;

	String str = element.getAnyURIAttribute(Constants.ICON_ATTRIBUTE, null);
	if (str != null && str.length() > 0) {
	    try {
		location = new Location(str, element.getLocation());
	    } catch (MalformedURLException e) {
		// Ignored
	    }

	    if (location != null) {
		icon = new ImageIcon(location.getURL());
		// ImageIcon loads the image while it is constructed; any status other than COMPLETE, such
		// as ERRORED or ABORTED, counts as unusable.
		if (icon.getImageLoadStatus() != MediaTracker.COMPLETE) {
		    icon = null;
		}
	    }
	}

	
	if (icon == null) {
	    LoadError.add(loadErrors, element, "missingOrInvalidAttribute", "icon");
	    return null;
	}

	ButtonSpec buttonSpec = new ButtonSpec();

	buttonSpec.icon = icon;
	buttonSpec.iconLocation = location;

	str = element.getTokenAttribute(Constants.TOOL_TIP_ATTRIBUTE, null);
	// An empty tool tip is stored as null, so save omits the attribute and translate skips it.
	if (str != null && str.length() == 0) {
	    str = null;
	}
	buttonSpec.toolTip = str;

	// Only the child element at index 0 is examined; any other element name there sets neither
	// field and falls through to the invalidElement error.
	Element child = element.getChildElement(0);
	if (child != null) {
	    Name childName = child.getName();

	    if (childName == Constants.COMMAND_ELEMENT) {
		// When parseCommand fails it leaves commandName null, so the check below adds an
		// invalidElement error after parseCommand's own.
		parseCommand(child, buttonSpec, loadErrors);
	    } else if (childName == Constants.MENU_ELEMENT) {
		// parseMenu returns null on failure, which likewise leads to the invalidElement error
		// below.
		buttonSpec.menu = parseMenu(child, loadErrors);
	    }
	}

	if (buttonSpec.commandName == null &&
	    buttonSpec.menu == null) {
	    LoadError.add(loadErrors, element, "invalidElement", "button");
	    return null;
	} else {
	    return buttonSpec;
	}
    }

    private static final MenuItemSpec[] parseMenu(Element element,
						  ArrayList loadErrors)
    {
	// Same walk as load, but over item and separator children; the first bad child stops parsing
	// and returns null.
	ArrayList specs = new ArrayList();

	Node node = element.getFirstChild();

	for (; node != null; node = node.getNextSibling()) {
	    if (node instanceof Element) {
		Element child = (Element)node;
		Name childName = child.getName();

		if (childName == Constants.ITEM_ELEMENT) {
		    MenuItemSpec menuItemSpec = parseItem(child, loadErrors);
		    if (menuItemSpec == null) {
			return null;
		    }

		    specs.add(menuItemSpec);
		} else if (childName == Constants.SEPARATOR_ELEMENT) {
		    specs.add(new MenuItemSpec());
		} else {
		    LoadError.add(loadErrors, child, "unknownElement",
			      childName.getLocalPart());
		    return null;
		}
	    }
	}

	int n = specs.size();
	// An empty menu is rejected, so a non-null menu has at least one entry.
	if (n == 0) {
	    LoadError.add(loadErrors, element, "invalidElement", "menu");
	    return null;
	}

	MenuItemSpec[] menuSpecs = new MenuItemSpec[n];
	specs.toArray(menuSpecs);

	return menuSpecs;
    }

    private static final MenuItemSpec parseItem(Element element,
						ArrayList loadErrors)
    {
	String str = element.getTokenAttribute(Constants.LABEL_ATTRIBUTE, null);
	if (str == null || str.length() == 0) {
	    LoadError.add(loadErrors, element, "missingOrInvalidAttribute", "label");
	    return null;
	}

	String label = str;

	str = element.getTokenAttribute(Constants.COMMAND_ATTRIBUTE, null);
	if (str == null || str.length() == 0) {
	    LoadError.add(loadErrors, element, "missingOrInvalidAttribute", "command");
	    return null;
	}

	String commandName = str;
	
	// The parameter is optional and read as given, with no emptiness check, unlike label and
	// command.
	str = element.getAttribute(Constants.PARAMETER_ATTRIBUTE);

	MenuItemSpec menuItemSpec = new MenuItemSpec();
	menuItemSpec.label = label;
	menuItemSpec.commandName = commandName;
	menuItemSpec.commandParameter = str;

	return menuItemSpec;
    }

    private static boolean parseCommand(Element element, ButtonSpec buttonSpec,
				    ArrayList loadErrors)
    {
	// Only the name is required; the parameter is copied as given and may be null.
	String str = element.getTokenAttribute(Constants.NAME_ATTRIBUTE, null);
	if (str == null || str.length() == 0) {
	    LoadError.add(loadErrors, element, "missingOrInvalidAttribute", "name");
	    return false;
	}

	String commandName = str;
	String commandParameter = 
	    element.getAttribute(Constants.PARAMETER_ATTRIBUTE);

	buttonSpec.commandName = commandName;
	buttonSpec.commandParameter = commandParameter;

	return true;
    }

//---------------------------------------------------------------------
// Translating
//---------------------------------------------------------------------

    public void translate(HashMap messageMap)
    {
	// Tool tips and menu labels are used as keys into messageMap; a text with no translation stays
	// unchanged.
	for (int i = 0; i < buttonSpecs.length; i++) {
	    ButtonSpec spec = buttonSpecs[i];

	    if (spec.toolTip != null) {
		String str = (String)messageMap.get(spec.toolTip);
		if (str != null) {
		    spec.toolTip = str;
		}
	    }

	    MenuItemSpec[] menuSpecs = spec.menu;
	    if (menuSpecs == null) {
		continue;
	    }

	    for (int j = 0; j < menuSpecs.length; j++) {
		MenuItemSpec menuSpec = (MenuItemSpec)menuSpecs[j];

		String str = (String)messageMap.get(menuSpec.label);
		if (str != null) {
		    menuSpec.label = str;
		}
	    }
	}
    }

//---------------------------------------------------------------------
// Saving
//---------------------------------------------------------------------

    public boolean save(NamespaceToPrefixes prefixes, Document doc)
    {
	// An empty layout writes nothing and returns false, as the other save methods do for empty
	// state.
	if (buttonSpecs.length == 0) {
	    return false;
	}

	Element element = 
	    new Element(Name.get(Constants.CONFIGURATION_NAMESPACE, "toolBar"));
	doc.getRootElement().appendChild(element);

	for (int i = 0; i < buttonSpecs.length; i++) {
	    ButtonSpec buttonSpec = buttonSpecs[i];

	    // A null icon is the separator marker, so no icon location is read for it.
	    if (buttonSpec.icon == null) {
		// Separator.
		element.appendChild(new Element(Constants.SEPARATOR_ELEMENT));
	    } else {
		Element button = new Element(Constants.BUTTON_ELEMENT);
		element.appendChild(button);
		
		button.putAttribute(Constants.ICON_ATTRIBUTE,
				    buttonSpec.iconLocation.getSystemId());
		
		if (buttonSpec.toolTip != null) {
		    button.putAttribute(Constants.TOOL_TIP_ATTRIBUTE,
					buttonSpec.toolTip);
		}
		
		// A menu takes precedence over a command; loading sets only one of them, so one of the two
		// child elements is written.
		if (buttonSpec.menu != null) {
		    Element menu = new Element(Constants.MENU_ELEMENT);
		    button.appendChild(menu);
		
		    MenuItemSpec[] menuSpecs = buttonSpec.menu;
		    
		    for (int j = 0; j < menuSpecs.length; j++) {
			MenuItemSpec menuSpec = menuSpecs[j];

			// A null label marks a menu separator, matching the MenuItemSpec that parseMenu
			// creates for one.
			if (menuSpec.label == null) {
			    // Separator.
			    menu.appendChild(new Element(Constants.SEPARATOR_ELEMENT));
			} else {
			    Element li = new Element(Constants.ITEM_ELEMENT);
			    menu.appendChild(li);
			    
			    li.putAttribute(Constants.LABEL_ATTRIBUTE, menuSpec.label);
			    li.putAttribute(Constants.COMMAND_ATTRIBUTE, menuSpec.commandName);
			    
			    // The parameter attribute is written only when non-null, so reloading yields null
			    // again.
			    if (menuSpec.commandParameter != null) {
				li.putAttribute(Constants.PARAMETER_ATTRIBUTE, 
						menuSpec.commandParameter);
			    }
			}
		    }
		} else {
		    Element command = new Element(Constants.COMMAND_ELEMENT);
		    button.appendChild(command);
		    
		    command.putAttribute(Constants.NAME_ATTRIBUTE, 
					 buttonSpec.commandName);
		    if (buttonSpec.commandParameter != null) {
			command.putAttribute(Constants.PARAMETER_ATTRIBUTE, 
					     buttonSpec.commandParameter);
		    }
		}
	    }
	}

	return true;
    }

    private ButtonSpec[] buttonSpecs;
}
