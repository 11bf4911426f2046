/*
 * Describes a binding from one or more user inputs, or from a named application event, to either a
 * command name with an optional parameter or a menu. Constructors fill in one of these targets and
 * run check(). toBinding() resolves command names through Commands and builds menu specs
 * recursively, returning null when a name is unknown. toBindings() turns such a null into an
 * exception. merge() combines two lists, letting later specs replace or cancel matching earlier
 * ones.
 */
package com.obdelio.xmledit.view;

import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.gadget.Binding;
import com.obdelio.xmledit.gadget.BindingBase;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.MenuItemSpec;
import com.obdelio.xmledit.gadget.MenuSpec;
import com.obdelio.xmledit.gadget.UserInput;

import java.awt.Image;
import java.util.HashMap;

/**
 * Specification of a user input trigger (or application event) and the
 * command it invokes or the menu it displays.
 */
public final class BindingSpec extends BindingBase
{
    //-----------------------------

    public static class MenuItem implements Cloneable
    {
	/**
	 * Public mutable fields. A MenuItem that is not a Menu and has a null label is converted to an
	 * empty MenuItemSpec.
	 */
	public String label;
	public Image icon;
	public String commandName;
	public String commandParameter;

	public MenuItem()
	{
	    this(null, null, null);
	}

	public MenuItem(String label, 
			String commandName, String commandParameter)
	{
	    this(label, null, commandName, commandParameter);
	}

	public MenuItem(String label, Image icon,
			String commandName, String commandParameter)
	{
	    this.label = label;
	    this.icon = icon;
	    this.commandName = commandName;
	    this.commandParameter = commandParameter;
	}

	/**
	 * This is a field-by-field clone: label, icon and strings are shared with the original. Menu
	 * overrides it to also copy its items.
	 */
	protected MenuItem doCopy()
	{
	    MenuItem i;
	    try {
		i = (MenuItem) clone();
	    } catch (CloneNotSupportedException e) {
		return null;
	    }

	    return i;
	}
    }

    //-----------------------------

    public static class Menu extends MenuItem
    {
	public MenuItem[] items;

	public Menu(String label, MenuItem[] items)
	{
	    super(label, null, null);

	    this.items = items;
	}

	public Menu copy()
	{
	    return (Menu) doCopy();
	}

	/**
	 * A deep copy of the item tree. Each entry is copied through its own doCopy, so nested menus
	 * are copied recursively; labels and icons are still shared.
	 */
	protected MenuItem doCopy()
	{
	    Menu m;
	    try {
		m = (Menu) clone();
	    } catch (CloneNotSupportedException e) {
		return null;
	    }

	    // A new array is needed here because clone() alone would leave the copy sharing the items
	    // array with the original.
	    m.items = new MenuItem[items.length];
	    for (int i = 0; i < items.length; i++)
		m.items[i] = items[i].doCopy();

	    return m;
	}
    }

    //-----------------------------

    public final static BindingSpec[] EMPTY_LIST = new BindingSpec[0];

    /**
     * Used for cancelling bindings.
     */
    public final static String REMOVE_BINDING_SPEC = "REMOVE_BINDING_SPEC";

    /**
     * The command constructors set commandName and leave menu null, and the menu constructors do
     * the reverse.
     */
    private String commandName;
    private String commandParameter;
    private Menu menu;

    public BindingSpec(UserInput userInput,
		       String commandName, String commandParameter)
    {
    	this(new UserInput[] {userInput}, commandName, commandParameter);
    }

    public BindingSpec(UserInput thisMayTriggerCommand,
		       UserInput orThis,
		       String commandName, String commandParameter)
    {
    	this(new UserInput[] {thisMayTriggerCommand, orThis},
    	     commandName, commandParameter);
    }

    public BindingSpec(UserInput thisMayTriggerCommand,
		       UserInput orThis,
		       UserInput orAlsoThis,
		       String commandName, String commandParameter)
    {
    	this(new UserInput[] {thisMayTriggerCommand, orThis, orAlsoThis},
    	     commandName, commandParameter);
    }

    public BindingSpec(UserInput[] thisAndOthersMayTriggerCommand,
		       String commandName, String commandParameter)
    {
    	super(thisAndOthersMayTriggerCommand);

	this.commandName = commandName;
	this.commandParameter = commandParameter;
    	check();

    }

    public BindingSpec(UserInput userInput, Menu menu)
    {
	super(new UserInput[] {userInput});

	this.menu = menu;
	check();
    }

    public BindingSpec(String action, 
		       String commandName, String commandParameter)
    {
    	super(action);

	this.commandName = commandName;
	this.commandParameter = commandParameter;
    	check();
    }

    public BindingSpec(String action, Menu menu)
    {
    	super(action);

	this.menu = menu;
    	check();
    }

    protected void check() throws IllegalArgumentException
    {
    	super.check();

    	// At least one target must be set, so a command constructor passed a null commandName
    	// fails here.
    	if (commandName == null && menu == null) {
    	    throw new IllegalArgumentException("one of commandName or " +
    					       "menu must be specified");
    	}

	// Only the first user input is examined: a menu may be bound only when that input is a mouse
	// event. Event-named specs have null userInputs and skip this test.
	if (userInputs != null && userInputs[0].getMouseEventId() == UserInput.NOT_A_MOUSE_EVENT &&
	    menu != null) {
	    throw new IllegalArgumentException("cannot bind a menu to " +
					       "a keyboard input");
	}
    }

    //--------------------------------------------------------------

    public String getCommandName()
    {
	return commandName;
    }

    public String getCommandParameter()
    {
	return commandParameter;
    }

    public Menu getMenu()
    {
	return menu;
    }
    
    //-----------------------------

    public Binding toBinding()
    {
	if (menu != null) {
	    // A null from the item conversion means some command name is unknown, and the whole
	    // binding becomes null.
	    MenuItemSpec[] mm = BindingSpec.toMenuItemSpecs(menu.items);
	    if (mm == null) {
		return null;
	    }

	    MenuSpec m = new MenuSpec(discardMnemonic(menu.label), mm);

	    // A menu binding uses only the first user input, while a command binding below passes them
	    // all.
	    if (userInputs != null)
		return new Binding(userInputs[0], m);
	    else
		return new Binding(appEventName, m);
	} else {
	    Command cmd = Commands.getCommand(commandName);
	    if (cmd == null) {
		return null;
	    }

	    if (userInputs != null)
		return new Binding(userInputs, cmd, commandParameter);
	    else
		return new Binding(appEventName, cmd, commandParameter);
	}
    }

    private final static MenuItemSpec[] toMenuItemSpecs(MenuItem[] in)
    {
	int n = in.length;
	MenuItemSpec[] out = new MenuItemSpec[n];

	// Nested Menu entries recurse, label-less items become empty specs, and other items need a
	// known command. Any unknown command anywhere makes the whole result null.
	for (int i = 0; i < n; i++) {
	    MenuItem mi = in[i];
	    if (mi instanceof Menu) {
		Menu menu = (Menu) mi;
		MenuItemSpec[] mm = BindingSpec.toMenuItemSpecs(menu.items);
		if (mm == null) {
		    return null;
		}
		out[i] = new MenuSpec(discardMnemonic(menu.label), mm);
	    } else if (mi.label == null) {
		out[i] = new MenuItemSpec();
	    } else {
		Command cmd = Commands.getCommand(mi.commandName);
		if (cmd == null) {
		    return null;
		}

		out[i] = new MenuItemSpec(discardMnemonic(mi.label), null,
					  mi.icon, null, 
					  cmd, mi.commandParameter);
	    }
	}

	return out;
    }

    private final static String discardMnemonic(String s)
    {
	// Only the first underscore is removed: "_File" gives "File", and "Save_As_" gives "SaveAs_".
	// Null is returned as is.
	if (s != null) {
	    // Remove the first '_' mnemonic marker.

	    int index = s.indexOf('_');
	    if (index >= 0)
		s = new StringBuilder(s).deleteCharAt(index).toString(); 
	}

	return s;
    }

    //-----------------------------

    public static BindingSpec[] merge(BindingSpec[] base, 
				      BindingSpec[] override)
    {
	HashMap<BindingSpec,BindingSpec> map = 
	    new HashMap<BindingSpec,BindingSpec>();

	// Keys use BindingSpec's own equals and hashCode, so an override matching a base spec replaces
	// it. The result order follows the HashMap, not the input order.
	for (BindingSpec b : base)
	    map.put(b, b);

	for (BindingSpec b : override) {
	    // This is a reference comparison, so only a spec built with the REMOVE_BINDING_SPEC
	    // constant itself cancels a match.
	    if (b.commandName == REMOVE_BINDING_SPEC)
		map.remove(b);
	    else
		map.put(b, b);
	}

	BindingSpec[] bindings = new BindingSpec[map.size()];
	map.values().toArray(bindings);
	return bindings;
    }

    public static Binding[] toBindings(BindingSpec[] bindings)
	throws IllegalArgumentException
    {
	int n = bindings.length;
	Binding[] bb = new Binding[n];

	for (int i = 0; i < n; i++) {
	    BindingSpec b = bindings[i];
	    bb[i] = b.toBinding();
	    // The first spec that cannot be resolved aborts the whole conversion and names its trigger
	    // in the message.
	    if (bb[i] == null) {
		throw new IllegalArgumentException("command triggered by '" +
						   b.triggerToString() + 
						   "' is unknown");
	    }
	}

	return bb;
    }

    //-----------------------------
}
