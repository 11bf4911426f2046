/*
 * Describes a binding from user inputs or a named application event to either a command name with
 * its parameter or a nested menu, and turns such descriptions into Binding objects. Each
 * constructor stores the trigger through BindingBase, sets one target and then runs check, which
 * rejects a spec with neither target and a menu on an input whose first event id is 508. toBinding
 * resolves command names through Commands. Any unknown name, even deep inside a menu, makes it
 * return null, and toBindings turns that null into an exception. merge overlays one spec array on
 * another, using the REMOVE_BINDING_SPEC marker to delete entries.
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

public final class BindingSpec extends BindingBase {
	/**
	 * Menu entry model; an entry that is not a Menu and whose label is null is turned by
	 * toMenuItemSpecs into a default MenuItemSpec without any command lookup.
	 */
	public static class MenuItem implements Cloneable {
		public String label; /* with mnemonic */
		public Image icon;
		public String commandName;
		public String commandParameter;

		public MenuItem() {
			this(null, null, null);
		}

		public MenuItem(String label, String commandName,
		                String commandParameter) {
			this(label, null, commandName, commandParameter);
		}

		public MenuItem(String label, Image icon, String commandName, String commandParameter) {
			this.label = label;
			this.icon = icon;
			this.commandName = commandName;
			this.commandParameter = commandParameter;
		}

		/**
		 * Shallow copy: the clone shares label, icon and strings with this item, while Menu
		 * overrides this to copy its children too.
		 */
		protected MenuItem doCopy() {
			try {
				return (MenuItem) clone();
			} catch (CloneNotSupportedException e) {
				// can't happen
				return null;
			}
		}
	}

	public static class Menu extends MenuItem {
		public MenuItem[] items;

		public Menu(String label, MenuItem[] items) {
			super(label, null, null);
			this.items = items;
		}

		public Menu copy() {
			return (Menu) doCopy();
		}

		@Override
		protected MenuItem doCopy() {
			Menu copy;
			try {
				copy = (Menu) clone();
			} catch (CloneNotSupportedException e) {
				// can't happen
				return null;
			}

			// Replaces the array shared by clone with a fresh one; each child goes through its own
			// doCopy, so nested Menus are copied to any depth while plain items stay shallow.
			copy.items = new MenuItem[items.length];

			for (int i = 0; i < items.length; ++i)
				copy.items[i] = items[i].doCopy();

			return copy;
		}
	}

	/**
	 * Marker command name for merge; the test there is by reference, so a spec removes others only
	 * when its commandName is this very constant.
	 */
	public static final String REMOVE_BINDING_SPEC = "REMOVE_BINDING_SPEC";

	private String commandName; // either this (with its parameter) ...
	private String commandParameter;
	private Menu menu; // ... or this.

	public BindingSpec(UserInput userInput, String commandName,
	                   String commandParameter) {
		this(new UserInput[]{userInput}, commandName, commandParameter);
	}

	public BindingSpec(UserInput userInput1, UserInput userInput2,
	                   String commandName, String commandParameter) {
		this(new UserInput[]{userInput1, userInput2},
				commandName, commandParameter);
	}

	public BindingSpec(UserInput userInput1, UserInput userInput2,
	                   UserInput userInput3, String commandName,
	                   String commandParameter) {
		this(new UserInput[]{userInput1, userInput2, userInput3},
				commandName, commandParameter);
	}

	public BindingSpec(UserInput[] userInputs, String commandName,
	                   String commandParameter) {
		super(userInputs);

		this.commandName = commandName;
		this.commandParameter = commandParameter;

		check();
	}

	public BindingSpec(UserInput userInput, Menu menu) {
		super(new UserInput[]{userInput});

		this.menu = menu;

		check();
	}

	public BindingSpec(String appEventName, String commandName,
	                   String commandParameter) {
		super(appEventName);

		this.commandName = commandName;
		this.commandParameter = commandParameter;

		check();
	}

	public BindingSpec(String appEventName, Menu menu) {
		super(appEventName);

		this.menu = menu;

		check();
	}

	@Override
	protected void check() throws IllegalArgumentException {
		super.check();

		if (this.commandName == null && this.menu == null)
			throw new IllegalArgumentException("one of commandName or menu must be specified");

		// 508 is the event id of keyboard inputs.
		if (this.userInputs != null &&
		    this.userInputs[0].getMouseEventId() == 508 &&
		    this.menu != null)
			throw new IllegalArgumentException("cannot bind a menu to a keyboard input");
	}

	public String getCommandName() {
		return this.commandName;
	}

	public String getCommandParameter() {
		return this.commandParameter;
	}

	public Menu getMenu() {
		return this.menu;
	}

	/**
	 * A menu becomes a MenuSpec whose label has its first underscore removed, bound to the first
	 * user input only or to the event name; a command is looked up and bound to all user inputs.
	 * Returns null when any command name is unknown.
	 */
	public Binding toBinding() {
		if (this.menu != null) {
			MenuItemSpec[] items = toMenuItemSpecs(this.menu.items);
			if (items == null)
				return null;

			MenuSpec menu = new MenuSpec(discardMnemonic(this.menu.label), items);
			if (this.userInputs != null)
				return new Binding(this.userInputs[0], menu);
			else
				return new Binding(this.appEventName, menu);
		} else {
			Command command = Commands.getCommand(this.commandName);
			if (command == null)
				return null;

			if (this.userInputs != null)
				return new Binding(this.userInputs,
						command, this.commandParameter);
			else
				return new Binding(this.appEventName,
						command, this.commandParameter);
		}
	}

	// Static methods

	private static final MenuItemSpec[] toMenuItemSpecs(MenuItem[] items) {
		// Builds specs of the same length and order; recursion handles submenus, and a null from
		// any level aborts the whole conversion.
		MenuItemSpec[] specs = new MenuItemSpec[items.length];

		for (int i = 0; i < items.length; ++i) {
			MenuItem item = items[i];
			if (item instanceof Menu) {
				Menu menu = (Menu) item;
				MenuItemSpec[] subitems = toMenuItemSpecs(menu.items);
				if (subitems == null)
					return null;
				specs[i] = new MenuSpec(discardMnemonic(menu.label), subitems);
			} else if (item.label == null) {
				specs[i] = new MenuItemSpec();
			} else {
				Command command = Commands.getCommand(item.commandName);
				if (command == null)
					return null;

				specs[i] = new MenuItemSpec(discardMnemonic(item.label),
						null, item.icon, command, item.commandParameter);
			}
		}

		return specs;
	}

	private static final String discardMnemonic(String label) {
		if (label != null) {
			// Removes only the first underscore: "_File" gives "File", "Save_As_X" gives
			// "SaveAs_X"; null and underscore-free labels come back as given.
			int k = label.indexOf('_');
			if (k >= 0) {
				StringBuilder b = new StringBuilder(label);
				b.deleteCharAt(k);
				label = b.toString();
			}
		}

		return label;
	}

	/**
	 * Merges two <code>BindingSpec</code> arrays. Elements of {@code bindings2}
	 * whose {@code commandName} is {@link #REMOVE_BINDING_SPEC} are removed
	 * from {@code bindings1}.
	 * @param bindings1 cannot be null
	 * @param bindings2 cannot be null
	 * @return cannot be null
	 */
	public static BindingSpec[] merge(BindingSpec[] bindings1,
	                                  BindingSpec[] bindings2) {
		// Keys and values are the specs themselves, so BindingSpec equality decides which entries
		// collide; a later equal spec from bindings2 replaces one from bindings1.
		HashMap<BindingSpec, BindingSpec> hashMap =
				new HashMap<BindingSpec, BindingSpec>();

		for (int i = 0; i < bindings1.length; ++i) {
			BindingSpec binding1 = bindings1[i];
			hashMap.put(binding1, binding1);
		}

		for (int i = 0; i < bindings2.length; ++i) {
			BindingSpec binding2 = bindings2[i];

			// A removal spec is never kept itself, and removing a key that is absent does nothing.
			if (binding2.commandName == REMOVE_BINDING_SPEC)
				hashMap.remove(binding2);
			else
				hashMap.put(binding2, binding2);
		}

		// The result follows HashMap iteration order, not the input order.
		BindingSpec[] merge = new BindingSpec[hashMap.size()];
		hashMap.values().toArray(merge);

		return merge;
	}

	/**
	 * Converts a <code>BindingSpec</code> array to an array of
	 * <code>Binding</code>s.
	 * @param bindings cannot be null
	 * @return cannot be null
	 */
	public static Binding[] toBindings(BindingSpec[] bindings)
			throws IllegalArgumentException {
		Binding[] bindings2 = new Binding[bindings.length];

		// Stops at the first spec whose toBinding returns null, naming its trigger in the message.
		for (int i = 0; i < bindings.length; ++i) {
			BindingSpec binding = bindings[i];
			bindings2[i] = binding.toBinding();
			if (bindings2[i] == null)
				throw new IllegalArgumentException("command triggered by '" +
				                                   binding.triggerToString() + "' is unknown");
		}

		return bindings2;
	}

}
