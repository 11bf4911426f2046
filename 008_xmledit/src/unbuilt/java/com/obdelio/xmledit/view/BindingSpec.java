/*
 * Holds a binding whose commands are named rather than resolved: its triggers are user inputs or
 * an application event name, and its action is a command name with a parameter, or a tree of menu
 * items naming commands. Each constructor stores its fields and then runs check(). toBinding looks
 * up every name through Commands.getCommand and yields null if any lookup fails. toBindings turns
 * such a null into an IllegalArgumentException. merge joins two spec arrays, dropping equal specs.
 */
package com.obdelio.xmledit.view;

import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.gadget.Binding;
import com.obdelio.xmledit.gadget.BindingBase;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.MenuItemSpec;
import com.obdelio.xmledit.gadget.MenuSpec;
import com.obdelio.xmledit.gadget.UserInput;

import java.util.HashMap;

/**
 * Like {@linkplain Binding Binding} but references commands by name.
 * <p>
 * The command names are resolved to actual {@linkplain Command Command}
 * instances by {@link #toBinding()}.
 */
public final class BindingSpec extends BindingBase
{
    /**
     * A leaf menu entry; toMenuItemSpecs treats an item with a null label as a separator and
     * ignores its command fields.
     */
    public static class MenuItem implements Cloneable
    {
        public MenuItem()
        {
            this(null, null, null);
        }

        public MenuItem(
            String label, String commandName, String commandParameter)
        {
            this.label = label;
            this.commandName = commandName;
            this.commandParameter = commandParameter;
        }

        /**
         * Shallow copy through Object.clone, which succeeds because the class is Cloneable; the
         * String fields are shared between copy and original.
         */
        protected MenuItem doCopy()
        {
            try {
                return (MenuItem) clone();
            } catch(CloneNotSupportedException e) {
                // should never happen
                return null;
            }
        }

        public String label;
        public String commandName;
        public String commandParameter;
    }

    public static class Menu extends MenuItem
    {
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
         * Deep copy: items must be non-null and contain no null element, since both its length and
         * each element's doCopy are used.
         */
        protected MenuItem doCopy()
        {
            Menu copy;

            try {
                copy = (Menu) clone();
            } catch(CloneNotSupportedException e) {
                // should never happen
                return null;
            }

            // Replaces the array reference the clone shares with the original, so editing the
            // copy's items leaves the original menu unchanged.
            copy.items = new MenuItem[items.length];

            for(int i = 0; i < items.length; ++i) {
                copy.items[i] = items[i].doCopy();
            }

            return copy;
        }

        public MenuItem[] items;
    }

    public BindingSpec(
        UserInput trigger, String commandName, String commandParameter)
    {
        this(new UserInput[] { trigger }, commandName, commandParameter);
    }

    public BindingSpec(
        UserInput trigger0, UserInput trigger1, String commandName,
        String commandParameter)
    {
        this(new UserInput[] { trigger0, trigger1 }, commandName,
             commandParameter);
    }

    public BindingSpec(
        UserInput trigger0, UserInput trigger1, UserInput trigger2,
        String commandName, String commandParameter)
    {
        this(new UserInput[] { trigger0, trigger1, trigger2 }, commandName,
             commandParameter);
    }

    public BindingSpec(
        UserInput[] userInputs, String commandName, String commandParameter)
    {
        super(userInputs);

        this.commandName = commandName;
        this.commandParameter = commandParameter;

        check();
    }

    public BindingSpec(UserInput trigger, Menu menu)
    {
        super(new UserInput[] { trigger });

        this.menu = menu;

        check();
    }

    public BindingSpec(
        String appEventName, String commandName, String commandParameter)
    {
        super(appEventName);

        this.commandName = commandName;
        this.commandParameter = commandParameter;

        check();
    }

    /**
     * Runs the base checks first, then requires a command name or a menu; the application-event
     * constructor never sets menu, so it always needs a command name.
     */
    protected void check()
        throws IllegalArgumentException
    {
        super.check();

        if(commandName == null && menu == null) {
            throw new IllegalArgumentException(
                "one of commandName or menu must be specified");
        } else if(userInputs != null) {
            if(userInputs[0].getMouseEventId() == 508 &&
               menu != null) {
                throw new IllegalArgumentException(
                    "cannot bind a menu to a keyboard input");
            }
        }
    }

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

    /**
     * Menu bindings use only userInputs[0], which is safe because the only constructor that sets
     * menu builds a one-element trigger array.
     */
    public Binding toBinding()
    {
        Binding binding;

        if(menu != null) {
            // Menu.

            MenuItemSpec[] menuSpecs = toMenuItemSpecs(menu.items);

            // One unresolved command anywhere in the menu tree, however deep, makes the whole
            // binding null.
            if(menuSpecs == null) {
                return null;
            }

            binding = new Binding(
                userInputs[0], new MenuSpec(menu.label, menuSpecs));
        } else {
            // Ordinary command.

            Command command = Commands.getCommand(commandName);

            if(command == null) {
                return null;
            }

            // Command bindings keep every trigger when there are user inputs, and otherwise fall
            // back to the application event name.
            if(userInputs != null) {
                binding = new Binding(userInputs, command, commandParameter);
            } else {
                binding = new Binding(appEventName, command, commandParameter);
            }
        }

        return binding;
    }

    /**
     * Converts recursively and keeps positions: items [Menu "Edit" holding ("Copy", "copy", null),
     * item with null label] give [MenuSpec "Edit" holding a MenuItemSpec for the resolved "copy"
     * command, separator]. Any unknown command name returns null.
     */
    private static final MenuItemSpec[] toMenuItemSpecs(MenuItem[] items)
    {
        MenuItemSpec[] menuSpecs = new MenuItemSpec[items.length];

        for(int i = 0; i < items.length; ++i) {
            MenuItem item = items[i];

            if(item instanceof Menu) {
                Menu menu = (Menu) item;

                MenuItemSpec[] subMenuSpecs = toMenuItemSpecs(menu.items);

                // A null result from a sub-menu makes the whole menu null.
                if(subMenuSpecs == null) {
                    return null;
                }

                menuSpecs[i] = new MenuSpec(menu.label, subMenuSpecs);
            } else {
                if(item.label == null) {
                    // Separator.
                    menuSpecs[i] = new MenuItemSpec();
                } else {
                    Command command = Commands.getCommand(item.commandName);

                    if(command == null) {
                        return null;
                    }

                    menuSpecs[i] = new MenuItemSpec(
                        item.label, null, command, item.commandParameter);
                }
            }
        }

        return menuSpecs;
    }

    /**
     * For specs equal under BindingSpec's equals and hashCode, the array1 instance wins, because
     * HashMap.put keeps the first key but replaces its value. The result follows HashMap iteration
     * order, not input order.
     */
    public static BindingSpec[] merge(
        BindingSpec[] array0, BindingSpec[] array1)
    {
        HashMap map = new HashMap();

        for(int i = 0; i < array0.length; ++i) {
            BindingSpec binding = array0[i];
            map.put(binding, binding);
        }

        for(int i = 0; i < array1.length; ++i) {
            BindingSpec binding = array1[i];
            map.put(binding, binding);
        }

        BindingSpec[] merged = new BindingSpec[map.size()];
        map.values().toArray(merged);

        return merged;
    }

    /**
     * Stops at the first spec whose commands cannot be resolved; bindings already built for
     * earlier specs are discarded along with the exception.
     */
    public static Binding[] toBindings(BindingSpec[] bindingSpecs)
        throws IllegalArgumentException
    {
        Binding[] bindings = new Binding[bindingSpecs.length];

        for(int i = 0; i < bindingSpecs.length; ++i) {
            BindingSpec bindingSpec = bindingSpecs[i];

            bindings[i] = bindingSpec.toBinding();

            if(bindings[i] == null) {
                throw new IllegalArgumentException(
                    "command triggered by '" +
                    bindingSpec.triggerToString() +
                    "' is unknown");
            }
        }

        return bindings;
    }

    /**
     * Each constructor sets exactly one of commandName or menu; commandParameter may stay null.
     */
    private String commandName, commandParameter;
    private Menu menu;
}
