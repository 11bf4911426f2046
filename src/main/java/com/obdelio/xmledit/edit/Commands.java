package com.obdelio.xmledit.edit;

import com.obdelio.util.ArrayUtil;
import com.obdelio.xmledit.gadget.Binding;
import com.obdelio.xmledit.gadget.Command;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;

/**
 * A registry of {@link Command commands}.
 * Each command is associated with a command name.
 * 
 * @see Command
 */
public final class Commands {
    /*
     * Helper class. 
     */
    private static final class Entry implements Comparable<Entry> {
        public final String namespace;
        public final String localName;
        public String className;
        public Command command;

        public Entry(String namespace, String localName, String className,
                     Command command) {
            this.namespace = namespace;
            this.localName = localName;
            this.className = className;
            this.command = command;
        }

        // Comparable.

        public int compareTo(Entry entry) {
            String namespace1 = this.namespace;
            if (namespace1 == null) namespace1 = "";
            // Only meaningful for entries of the same entry map.
            String namespace2 = (this.namespace == null) ? "" : entry.namespace;

            // Entries of one map share a namespace, so in practice ordering falls through to the
            // local name.
            int compare = namespace1.compareTo(namespace2);
            if (compare == 0) compare = this.localName.compareTo(entry.localName);

            return compare;
        }
    }

    // Commands registered for handling commands with names like "quitApp":
    // namespace = null, localName = "quitApp". 
    private static HashMap<String,Entry> localNameToEntry = 
        new HashMap<String,Entry>();

    // Commands registered for handling commands with names like
    // "{namespace}localName".
    private static HashMap<String,HashMap<String,Entry>> namespaceToEntryMap = 
        new HashMap<String,HashMap<String,Entry>>();

    // Same Command instances than in localNameToEntry or in
    // namespaceToEntryMap. Just for doing reverse lookups.
    // Entry.command must not be null.
    private static IdentityHashMap<Command,Entry> commandToEntry = 
        new IdentityHashMap<Command,Entry>();

    // A temporary array used internally by various methods for splitting 
    // a command name (like "quitApp" or "{namespace}localName")
    // into a namespace part and a localName part.
    private static String[] nameParts = new String[2];

    private Commands() {
    }

    // Registration.

    /**
     * Registers a command.
     * <p>
     * The specified <code>className</code> must designate a <a
     * href="{@docRoot}/overview-summary.html#Classes_and_Class_Loaders">leaf
     * class</a> identifying a command class.
     * It must be possible to instantiate the specified class via
     * its {@link Class#newInstance parameterless constructor}.
     * <p>
     * This "lazy" registration of commands spares you from instantiating
     * the referenced commands every time during initialization time.
     * 
     * @param name the name by which the command will be identified.
     * @param className the fully-qualified name of the command class.
     */
    public static void register(String name, String className) {
        register(name, className, null);
    }

    /**
     * Registers a command. 
     *
     * @param name the name by which the command will be identified.
     * @param command the command.
     */
    public static void register(String name, Command command) {
        register(name, null, command);
    }

    public static void register(String name, String className, Command command) {
        // nameParts is a shared static scratch array, so registration, lookup and unregistration
        // are not reentrant and must not run concurrently.
        splitName(name, nameParts);
        String namespace = nameParts[0];
        String localName = nameParts[1];

        Entry entry = new Entry(namespace, localName, className, command);

        // A later registration under the same name replaces the earlier one; the reverse map is
        // then updated so getName never reports the replaced command.
        Entry oldEntry = getEntryMap(namespace).put(localName, entry);

        if (oldEntry != null && oldEntry.command != null) {
            commandToEntry.remove(oldEntry.command);
        }
        // Class-name registrations have no instance yet; they enter commandToEntry only once
        // checkCommand instantiates them.
        if (entry.command != null) {
            commandToEntry.put(entry.command, entry);
        }
    }

    /**
     * Splits a command name into parts.
     * A command name like "{namespace}localName" is split into a 
     * <code>namespace</code> part and a <code>localName</code> part.
     * Otherwise, "localName" is split into a <code>null</code> 
     * <code>namespace</code> part and a <code>localName</code> part equal to 
     * "localName".
     * @param name a command name.
     * @return 2 strings namespace and localName. Namespace may be
     *     <code>null</code>; both are <code>null</code> when
     *     <code>name</code> is <code>null</code> or empty.
     */
    public static String[] splitName(String name) {
        String[] parts = new String[2];
        // A null or empty name yields two null parts instead of throwing, unlike the private
        // overload, which reads charAt(0).
        if (name != null && name.length() > 0) {
            splitName(name, parts);
        }
        return parts;
    }

    private static void splitName(String name, String[] parts) {
        // Precondition: name is non-null and non-empty, otherwise charAt(0) throws.
        if (name.charAt(0) == '{') {
            int end = name.indexOf('}', 1);
            // "{ns}" with nothing after the brace, or a name with no closing brace, is kept whole
            // as a local name; "{a}b" gives namespace "a" and local name "b".
            if (end >= 1 && end != name.length() - 1) {
                parts[0] = name.substring(1, end);
                // "{}b" gives a null namespace, so it resolves to the same entry as plain "b".
                if (parts[0].length() == 0)
                    parts[0] = null;
                parts[1] = name.substring(end + 1);
                return;
            }
        }

        parts[0] = null;
        parts[1] = name;
    }

    /**
     * Joins a namespace part and a localName part into a command name.
     * @return "localName" when  <code>namespace</code> part is 
     *     <code>null</code> or empty. Otherwise,
     *     return "{namespace}localName".
     */
    public static String joinName(String namespace, String localName) {
        // An empty namespace joins like null, mirroring splitName, which maps "{}" to a null
        // namespace.
        if (namespace == null || namespace.length() == 0)
            return localName;

        StringBuilder builder = new StringBuilder();
        builder.append('{');
        builder.append(namespace);
        builder.append('}');
        builder.append(localName);

        return builder.toString();
    }

    private static HashMap<String,Entry> getEntryMap(String namespace) {
        HashMap<String,Entry> xmap;
        if (namespace == null) {
            xmap = localNameToEntry;
        } else {
            // Even a lookup creates and keeps an empty map for an unknown namespace, so reads also
            // grow namespaceToEntryMap.
            xmap = namespaceToEntryMap.get(namespace);
            if (xmap == null) {
                xmap = new HashMap<String,Entry>();
                namespaceToEntryMap.put(namespace, xmap);
            }
        }

        return xmap;
    }

    // Unregistration.

    /**
     * Unregisters the command denoted by <code>name</code>.
     * @param name the name of the command to unregister.
     * @return <code>true</code> if a command is actually
     *     unregistered.
     */
    public static boolean unregister(String name) {
        splitName(name, nameParts);
        String namespace = nameParts[0];
        String localName = nameParts[1];

        Entry entry = getEntryMap(namespace).remove(localName);
        if (entry == null) {
            return false;
        }

        if (entry.command != null) {
            commandToEntry.remove(entry.command);
        }

        return true;
    }

    // Lookup.

    /**
     * Gets a command identified by a name.
     * If no command is registered for this name, we return <code>null</code>.
     *
     * @param name the name of the command to get.
     * @return the command or <code>null</code>.
     */
    public static Command getCommand(String name) {
        splitName(name, nameParts);
        String namespace = nameParts[0];
        String localName = nameParts[1];

        HashMap<String,Entry> entryMap = getEntryMap(namespace);
        Entry entry = entryMap.get(localName);

        if (entry == null) {
            return null;
        } else {
            return checkCommand(entryMap, entry);
        }
    }

    private static Command checkCommand(HashMap<String,Entry> entryMap, 
                                        Entry entry) {
        // Command instances are created at most once per entry and then cached in the entry.
        if (entry.command == null) {
            // Lazy instantiation of command identified by 
            // entry.className.

            try {
                // Any failure, including a missing class or a failing constructor, is caught; the
                // entry is then dropped so later lookups return null without retrying.
                entry.command =
                    (Command)Class.forName(entry.className).
                    getDeclaredConstructor().newInstance();
                commandToEntry.put(entry.command, entry);
            } catch (Throwable t) {
                // Removal is by local name, so callers iterating this map's values must work on a
                // copy, as getAllCommands does with its sorted array.
                entryMap.remove(entry.localName);
                // Don't bother logging.
            }
        }

        return entry.command;
    }

    /**
     * Tests whether a command identified by a name is registered.
     * @param name the name of a command.
     * @return <code>true</code> if it is.
     */
    public static boolean isRegistered(String name) {
        splitName(name, nameParts);
        String namespace = nameParts[0];
        String localName = nameParts[1];

        // True also for class-name registrations not yet instantiated, even if instantiation would
        // later fail.
        return getEntryMap(namespace).containsKey(localName);
    }

    /**
     * Gets the name with which a command is registered.
     *
     * @see #register(String,String,Command)
     */
    public static String getName(Command command) {
        // Lookup is by identity, so an equal but distinct instance is not found.
        Entry entry = commandToEntry.get(command);
        return entry == null ? null : joinName(entry.namespace, entry.localName);
    }

    /**
     * Gets the label of a command.
     * We first try to find the name of the command via {@link #getName}.
     * If this fails we return the name of a registered command of which
     * this command is an instance of the class.
     * Finally, if no such registered command exists,
     * we return {@link Class#getName} of its class.
     */
    public static String getLabel(Command command) {
        String label = getName(command);
        if (label == null) {
            // Entries without a namespace are searched before any namespaced map; the namespaced
            // maps are visited in HashMap order, so which label wins there is not fixed.
            label = getLabel(localNameToEntry, command);
            if (label == null) {
                Collection<HashMap<String,Entry>> maps = 
                    namespaceToEntryMap.values();
                for (HashMap<String,Entry> map : maps) {
                    label = getLabel(map, command);
                    if (label != null)
                        break;
                }
                if (label == null) {
                    label = command.getClass().getName();
                }
            }
        }

        return label;
    }

    private static String getLabel(HashMap<String,Entry> entryMap, 
                                   Command command) {
        String label = null;
        for (Entry entry : entryMap.values()) {
            // Lazy entries never instantiated have a null command and are skipped, so they never
            // supply a label.
            if (entry.command != null && 
                entry.command.getClass().isInstance(command)) {
                label = joinName(entry.namespace, entry.localName);
                // A command of the same class wins over one of a superclass: a wrap command
                // replaced by the registration of a new window is no convert.
                if (entry.command.getClass() == command.getClass())
                    break;
            }
        }
        return label;
    }

    // Enumeration.

    /**
     * Gets the names of all commands registered without an explicit namespace.
     */
    public static String[] getAllNames() {
        return getAllLocalNames(null);
    }

    /**
     * The names of all commands registered for handling commands with names like
     * "{namespace}localName".
     *
     * @param namespace a namespace. Only names in the specified namespace will
     *     be retrieved.
     *     <p>This parameter can be <code>null</code> in which case only
     *     names like "localName" (that is, with a <code>null</code> namespace)
     *     will be retrieved.
     * @return an array of local names. This array is sorted before it is 
     *     returned.
     */
    public static String[] getAllLocalNames(String namespace) {
        HashMap<String,Entry> entryMap = getEntryMap(namespace);
        String[] names = new String[entryMap.size()];
        entryMap.keySet().toArray(names);
        Arrays.sort(names);
        return names;
    }

    /**
     * All the command instances registered for handling commands with names
     * like "{namespace}localName".
     * @param namespace a namespace. Only commands in the specified namespace
     *     will be retrieved.
     *     <p>This parameter can be <code>null</code> in which case only
     *     commands with names like "localName" (that is, with a 
     *     <code>null</code> namespace) will be retrieved.
     */
    public static Command[] getAllCommands(String namespace) {
        HashMap<String, Entry> entryMap = getEntryMap(namespace);

        int size = entryMap.size();
        if (size == 0)
            return new Command[0];

        Entry[] entries = new Entry[size];
        entryMap.values().toArray(entries);
        // Sorting by local name gives a stable order; all entries share the namespace, so
        // compareTo's null handling is not exercised.
        Arrays.sort(entries);

        Command[] commands = new Command[size];
        int index = 0;
        for (Entry entry : entries) {
            // Lazy entries are instantiated here; ones that fail are removed from the map and left
            // out of the result.
            Command command = checkCommand(entryMap, entry);
            if (command != null) {
                commands[index++] = command;
            }
        }

        // Example: 5 entries with 1 failing instantiation gives index 4, so the array is trimmed
        // to 4.
        if (index != size) {
            commands = ArrayUtil.trimToSize(commands, index);
        }

        return commands;
    }

    // Helper.

    /**
     * Returns a String[] describing associations between triggers
     * (mouse chords, key chords and application events) and commands. 
     * Within the returned array, the String[]s describing mouse-chord-command
     * associations appear first. Then follow the String[]s describing
     * key-chord-command associations. Finally, the String[]s describing
     * application-event-command associations appear. In each of these three
     * subsets, the String[]s are sorted in ascending order of trigger name.
     * Each String[] contains 3 Strings: trigger-as-human-readable-string,
     * command-name and command-parameter.
     * If the command-parameter is <code>null</code>, that element is replaced
     * with an empty string.
     * 
     * @param bindings an array of bindings.
     *
     * @return the described associations.
     */
    public static String[][] getDescriptions(Binding[] bindings) {
        Comparator<String[]> comparator = new Comparator<String[]>() {
            public int compare(String[] e1, String[] e2) {
                return e1[0].compareTo(e2[0]);
            }
        };

        // Sized for all bindings; a binding matching none of the three kinds leaves a null slot at
        // the end.
        String[][] elems = new String[bindings.length][];

        int start = 0;
        int i = start;
        for (Binding binding : bindings) {
            if (binding.isMouseBinding()) {
                elems[i++] = getDescription(binding);
            }
        }
        // Each group is sorted only within its own range, so mouse, key and app-event groups keep
        // their relative order.
        if (i - start > 1) {
            Arrays.sort(elems, start, i, comparator);
        }

        start = i;
        for (Binding binding : bindings) {
            if (binding.isKeyBinding()) {
                elems[i++] = getDescription(binding);
            }
        }
        if (i - start > 1) {
            Arrays.sort(elems, start, i, comparator);
        }

        start = i;
        for (Binding binding : bindings) {
            if (binding.isAppEventBinding()) {
                elems[i++] = getDescription(binding);
            }
        }
        if (i - start > 1) {
            Arrays.sort(elems, start, i, comparator);
        }

        return elems;
    }

    public static String[] getDescription(Binding binding) {
        String[] elem = new String[3];
        elem[0] = binding.triggerToString();

        Command command = binding.getCommand();
        if (command != null) {
            elem[1] = Commands.getName(command);
            if (elem[1] == null) {
                // The command is bound but was never registered under a name.
                elem[1] = Msg.msg("C.unknown");
            }
        } else {
            // A null command is described as a menu binding.
            elem[1] = Msg.msg("C.menu");
        }

        String parameter = binding.getParameter();
        // Parameters are never null in the result, so callers can display them directly.
        elem[2] = parameter == null ? "" : parameter;

        return elem;
    }
}
