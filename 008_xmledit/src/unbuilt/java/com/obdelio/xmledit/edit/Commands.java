package com.obdelio.xmledit.edit;

import com.obdelio.xmledit.gadget.Binding;
import com.obdelio.xmledit.gadget.Command;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * The default registry of commands.
 * <p>
 * The predefined commands of package
 * <code>com.obdelio.xmledit.command</code> are registered by default,
 * each with a name derived from its class name (for example:
 * <code>add</code>, <code>copy</code>, etc.).
 *
 * @see Command
 * @see com.obdelio.xmledit.gadget.Binding
 */
public final class Commands {
    /**
     * A registry's entry.
     */
    public static final class Entry {
        private String name;
        private Command command;
        private boolean predefined;

        public Entry(String name, Command command, boolean predefined) {
            this.name = name;
            this.command = command;
            this.predefined = predefined;
        }

        /**
         * Returns the name of this {@link #getCommand command}.
         *
         * @return the name
         */
        public String getName() {
            return name;
        }

        /**
         * Returns the command associated with this {@link #getName name}.
         *
         * @return the command instance
         */
        public Command getCommand() {
            return command;
        }

        /**
         * Indicates whether this command is a predefined command.
         *
         * @return whether this command is predefined
         */
        public boolean isPredefined() {
            return predefined;
        }
    }

    /**
     * Holds exactly one entry per name; registering a name again replaces its entry.
     */
    private static HashMap nameToEntry = new HashMap();

    /**
     * Keyed by object identity, so a lookup only finds the exact instance that was registered.
     */
    private static IdentityHashMap commandToEntry = new IdentityHashMap();

    /**
     * Alternating name and class name, read two at a time, so the length must stay even.
     */
    private static final String[] AUTO_REGISTER = {
        "add", "com.obdelio.xmledit.command.Add",
        "addAttribute", "com.obdelio.xmledit.command.AddAttribute",
        "cancelSelection", "com.obdelio.xmledit.command.CancelSelection",
        "center", "com.obdelio.xmledit.command.Center",
        "copy", "com.obdelio.xmledit.command.Copy",
        "convert", "com.obdelio.xmledit.command.Convert",
        "convertCase", "com.obdelio.xmledit.command.ConvertCase",
        "cut", "com.obdelio.xmledit.command.Cut",
        "delete", "com.obdelio.xmledit.command.Delete",
        "deleteChar", "com.obdelio.xmledit.command.DeleteChar",
        "deleteSelectionOrDeleteChar",
            "com.obdelio.xmledit.command.DeleteSelectionOrDeleteChar",
        "deleteSelectionOrJoinOrDeleteChar",
            "com.obdelio.xmledit.command.DeleteSelectionOrJoinOrDeleteChar",
        "editPITarget", "com.obdelio.xmledit.command.EditPITarget",
        "execute", "com.obdelio.xmledit.command.Execute",
        "insert", "com.obdelio.xmledit.command.Insert",
        "insertControlChar", "com.obdelio.xmledit.command.InsertControlChar",
        "insertControlCharOrSplit", "com.obdelio.xmledit.command.InsertControlCharOrSplit",
        "insertNode", "com.obdelio.xmledit.command.InsertNode",
        "insertString", "com.obdelio.xmledit.command.InsertString",
        "join", "com.obdelio.xmledit.command.Join",
        "joinOrDeleteChar", "com.obdelio.xmledit.command.JoinOrDeleteChar",
        "moveDotTo", "com.obdelio.xmledit.command.MoveDotTo",
        "paste", "com.obdelio.xmledit.command.Paste",
        "pasteSystemSelection", "com.obdelio.xmledit.command.PasteSystemSelection",
        "putAttribute", "com.obdelio.xmledit.command.PutAttribute",
        "redo", "com.obdelio.xmledit.command.Redo",
        "refresh", "com.obdelio.xmledit.command.Refresh",
        "removeAttribute", "com.obdelio.xmledit.command.RemoveAttribute",
        "repeat", "com.obdelio.xmledit.command.Repeat",
        "replace", "com.obdelio.xmledit.command.Replace",
        "run", "com.obdelio.xmledit.command.Run",
        "selectAt", "com.obdelio.xmledit.command.SelectAt",
        "selectById", "com.obdelio.xmledit.command.SelectById",
        "selectNode", "com.obdelio.xmledit.command.SelectNode",
        "selectNodeAt", "com.obdelio.xmledit.command.SelectNodeAt",
        "selectText", "com.obdelio.xmledit.command.SelectText",
        "selectTo", "com.obdelio.xmledit.command.SelectTo",
        "setEditable", "com.obdelio.xmledit.command.SetEditable",
        "split", "com.obdelio.xmledit.command.Split",
        "start", "com.obdelio.xmledit.command.Start",
        "toggleCollapsed", "com.obdelio.xmledit.command.ToggleCollapsed",
        "undo", "com.obdelio.xmledit.command.Undo",
        "wrap", "com.obdelio.xmledit.command.Wrap",
        "editMenu", "com.obdelio.xmledit.command.EditMenu",
    };

    private static String menuMsg;
    private static String unknownMsg;
    private static DescriptionCompare descriptionCompare;

    static {
        // Each class is created through its no-arg constructor. A class that fails to load or
        // instantiate is printed and skipped, leaving its name unregistered without failing class
        // initialization.
        for (int i = 0; i < AUTO_REGISTER.length; i += 2) {
            String name = AUTO_REGISTER[i];
            String className = AUTO_REGISTER[i + 1];
            try {
                Command command = (Command) Class.forName(className).newInstance();
                register(name, command, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // These messages are still null while the registration loop runs above.
        menuMsg = Msg.msg("C.menu");
        unknownMsg = Msg.msg("C.unknown");
        descriptionCompare = new DescriptionCompare();
    }

    /**
     * Registers a command.
     *
     * @param name the name to be associated with the command
     * @param command the command to register
     */
    public static void register(String name, Command command) {
        register(name, command, false);
    }

    /**
     * Registers a command.
     *
     * @param name the name to be associated with the command
     * @param command the command to register
     * @param predefined specifies whether the command is predefined
     */
    public static void register(String name, Command command, boolean predefined) {
        Entry entry = new Entry(name, command, predefined);
        // Re-registering a name drops the previous command's reverse mapping before the new
        // command is mapped.
        Entry previous = (Entry) nameToEntry.put(entry.name, entry);

        if (previous != null) {
            commandToEntry.remove(previous.command);
        }

        // If one instance is registered under several names, only the latest name is kept for
        // reverse lookup.
        commandToEntry.put(entry.command, entry);
    }

    /**
     * Returns an entry given its name.
     *
     * @param name the name of a command
     * @return the corresponding entry or <code>null</code> if no entry with
     * <code>name</code> is found
     */
    public static Entry get(String name) {
        return (Entry) nameToEntry.get(name);
    }

    /**
     * Returns an entry given a command.
     *
     * @param command a command
     * @return the entry associated with <code>command</code> or <code>null</code>
     * if <code>command</code> hasn't been registered
     */
    public static Entry get(Command command) {
        return (Entry) commandToEntry.get(command);
    }

    /**
     * Returns all the registered entries.
     *
     * @return an array of entries, one entry per command
     */
    public static Entry[] getAll() {
        // Entries come in HashMap iteration order, not in registration order.
        Set set = nameToEntry.entrySet();
        Entry[] entries = new Entry[set.size()];
        int i = 0;

        for (Iterator iter = set.iterator(); iter.hasNext(); ) {
            Map.Entry me = (Map.Entry) iter.next();
            entries[i++] = (Entry) me.getValue();
        }

        return entries;
    }

    /**
     * Checks whether a command has been registered.
     *
     * @param name the name of a command
     * @return whether a command named <code>name</code> has been registered
     */
    public static boolean isRegistered(String name) {
        return nameToEntry.containsKey(name);
    }

    /**
     * Checks whether a command is predefined.
     *
     * @param name the name of a command
     * @return <code>true</code> if a predefined command named <code>name</code>
     * has been registered; <code>false</code> otherwise
     */
    public static boolean isPredefined(String name) {
        Entry entry = (Entry) nameToEntry.get(name);
        return (entry != null) && entry.predefined;
    }

    /**
     * Return a command given its name.
     *
     * @param name the name of a command
     * @return the command named <code>name</code> or <code>null</code> if
     * no command with <code>name</code> is found
     */
    public static Command getCommand(String name) {
        Entry entry = (Entry) nameToEntry.get(name);
        return (entry == null) ? null : entry.command;
    }

    /**
     * Returns the name associated with a command.
     *
     * @param command a command
     * @return the corresponding name or <code>null</code> if no such name is
     * found, in other words if <code>command</code> has never been registered
     */
    public static String getName(Command command) {
        Entry entry = (Entry) commandToEntry.get(command);
        return (entry == null) ? null : entry.name;
    }

    /**
     * Orders description rows by their trigger string in column 0, using case-sensitive String
     * order.
     */
    private static class DescriptionCompare implements Comparator {
        public int compare(Object o1, Object o2) {
            String[] a1 = (String[]) o1;
            String[] a2 = (String[]) o2;

            return a1[0].compareTo(a2[0]);
        }
    }

    /**
     * Returns user-readable descriptions of bindings.
     * <p>
     * Mouse bindings come first, then key bindings, then application event
     * bindings, each group being sorted by trigger.
     *
     * @param bindings the command bindings; see
     * {@link com.obdelio.xmledit.gadget.Binding}
     * @return a two-dimension array of strings:
     * <pre>
     *   [0][0], [0][1], [0][2]</pre>
     * giving the trigger (such as <tt>Ctrl+Delete/Backspace</tt>),
     * the command name (such as <tt>joinOrDeleteChar</tt>) and its parameter
     * (for example <tt>block</tt>).
     */
    public static String[][] getDescriptions(Binding[] bindings) {
        // The array is sized for all bindings. A binding of none of the three kinds adds no row,
        // which leaves null rows at the end.
        String[][] descriptions = new String[bindings.length][];
        Binding b;
        int n = 0;

        // Mouse bindings.

        for (int i = 0; i < bindings.length; ++i) {
            b = bindings[i];

            if (b.isMouseBinding()) {
                descriptions[n++] = getDescription(b);
            }
        }

        // Each group is sorted only within its own range, so mouse bindings stay before key
        // bindings, and key bindings before application event bindings.
        if (n > 1) {
            Arrays.sort(descriptions, 0, n, descriptionCompare);
        }

        // Key bindings.

        int begin = n;

        for (int i = 0; i < bindings.length; ++i) {
            b = bindings[i];

            if (b.isKeyBinding()) {
                descriptions[n++] = getDescription(b);
            }
        }

        if (n - begin > 1) {
            Arrays.sort(descriptions, begin, n, descriptionCompare);
        }

        // Application event bindings.

        begin = n;

        for (int i = 0; i < bindings.length; ++i) {
            b = bindings[i];

            if (b.isAppEventBinding()) {
                descriptions[n++] = getDescription(b);
            }
        }

        if (n - begin > 1) {
            Arrays.sort(descriptions, begin, n, descriptionCompare);
        }

        return descriptions;
    }

    /**
     * Returns a user-readable description of a binding.
     *
     * @param b the binding to describe
     * @return the description: the trigger (such as <tt>Ctrl+D</tt>),
     * then the command name (or a menu or unknown-command message),
     * then the parameter of the command (an empty string if none)
     */
    public static String[] getDescription(Binding b) {
        String[] description = new String[3];

        description[0] = b.triggerToString();

        Command command = b.getCommand();

        // A null command marks a menu binding. A command with no registered name is shown with the
        // unknown-command message.
        if (command != null) {
            description[1] = getName(command);

            if (description[1] == null) {
                description[1] = unknownMsg;
            }
        } else {
            description[1] = menuMsg;
        }

        String p = b.getParameter();
        // A missing parameter becomes an empty string, so every row holds three non-null strings.
        description[2] = (p == null) ? "" : p;

        return description;
    }
}
