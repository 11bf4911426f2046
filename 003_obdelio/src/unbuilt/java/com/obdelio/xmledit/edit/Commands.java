/*
 * Keeps a static registry that maps symbolic command names, written as a plain local name or as
 * "{namespace}localName", to Command implementations. Each name is split into namespace and local
 * name; entries without a namespace live in one map, and each namespace gets its own map. A
 * command may be registered by class name only and is instantiated the first time getCommand or
 * getAllCommands reaches it. An identity map from loaded instances back to their entries serves
 * getName and getLabel, and register, unregister and lazy loading each update it. getDescriptions
 * and getDescription turn bindings into rows of trigger, command name and parameter.
 */
package com.obdelio.xmledit.edit;

import com.obdelio.util.ArrayUtil;
import com.obdelio.xmledit.gadget.Binding;
import com.obdelio.xmledit.gadget.Command;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;

/**
    A registery of symbolic command names.
*/
public final class Commands
{
    /**
     * One registration: namespace and localName identify it, className is what gets loaded while
     * command is still null, and command is filled in on first use.
     */
    private static final class Entry implements Comparable<Entry>
    {
        public Entry(String namespace, String localName, String className,
            Command command)
        {
            this.namespace = namespace;
            this.localName = localName;
            this.className = className;
            this.command   = command; 
        }

        public int compareTo(Entry other)
        {
            // A null namespace is treated as the empty string, so entries without a namespace sort
            // before all others, and ties are broken by local name.
            String ns1 = namespace == null ? "" : namespace;
            String ns2 = other.namespace == null ? "" : other.namespace;
            
            int diff = ns1.compareTo(ns2);
            if (diff == 0) {
                diff = localName.compareTo(other.localName);
            }
            
            return diff;
        }
        
        public final String namespace;
        public final String localName;
        /**
         * className and command are not final because checkCommand writes command after loading
         * the class.
         */
        public String className;
        public Command command;
    }

    private Commands()
    {
    }
    
    // ---------------------------------------------------------------------
    // Registration
    // ---------------------------------------------------------------------

    /**
        Registers a command whose implementation can be loaded only if/when
        the command is about to be executed.
    */
    public static void register(String name, String className)
    {
        register(name, className, null);
    }
    
    /**
        Registers a command whose implementation has already been loaded.
    */
    public static void register(String name, Command command)
    {
        register(name, null, command);
    }
    
    /**
     * Any entry with the same name is replaced. The old instance is removed from commandToEntry
     * before the new one is added, so re-registering the same instance under its own name still
     * ends with it mapped. The name must be non-null and non-empty because the private splitName
     * reads its first character.
     */
    public static void register(String name, String className,
        Command command)
    {
        // nameParts is one shared static array, so both parts are copied into locals at once,
        // before any other splitName call overwrites them.
        splitName(name, nameParts);
        
        String namespace = nameParts[0];
        String localName = nameParts[1];
        
        Entry entry = new Entry(namespace, localName, className, command);

        Entry old = getEntryMap(namespace).put(localName, entry);
        if (old != null && old.command != null) {
            // Keep commandToEntry in synch.
            commandToEntry.remove(old.command);
        }

        if (entry.command != null) {
            commandToEntry.put(entry.command, entry);
        }
    }
        
    public static String[] splitName(String name)
    {
        String result[] = new String[2];
        
        // Unlike the private form, a null or empty name is accepted and yields both parts null.
        if (name != null && name.length() > 0) {
            splitName(name, result);
        }
        
        return result;
    }
    
    /**
     * Examples: "{urn:x}cut" gives namespace "urn:x" and local name "cut"; "{}cut" gives a null
     * namespace and "cut". "{urn:x}" (closing brace last) and "{urn" (no closing brace) both fall
     * through and give a null namespace with the whole string as the local name.
     */
    private static void splitName(String name, String result[])
    {
        if (name.charAt(0) == '{') {
            int end = name.indexOf('}', 1);
            if (end >= 1 && end != name.length()-1) {
                result[0] = name.substring(1, end);
                if (result[0].length() == 0) {
                    result[0] = null;
                }
                result[1] = name.substring(end+1);
                return;
            }
        }

        result[0] = null;
        result[1] = name;        
    }
    
    public static String joinName(String namespace, String localName)
    {
        // Inverse of splitName: joinName(null, "cut") is "cut" and joinName("urn:x", "cut") is
        // "{urn:x}cut", both of which split back to the same parts.
        if (namespace == null || namespace.length() == 0) {
            return localName;
        } else {
            StringBuilder buf = new StringBuilder();
            buf.append('{');
            buf.append(namespace);
            buf.append('}');
            buf.append(localName);
            return buf.toString();
        }
    }
    
    private static HashMap<String,Entry> getEntryMap(String namespace)
    {
        HashMap<String,Entry> entryMap;
        
        // A namespace seen for the first time gets an empty map stored for it. Lookups such as
        // getCommand, isRegistered and getAllLocalNames therefore also add a map for an unknown
        // namespace.
        if (namespace == null) {
            entryMap = localNameToEntry;
        } else {
            entryMap = namespaceToEntryMap.get(namespace);
            if (entryMap == null) {
                entryMap = new HashMap<String,Entry>();
                namespaceToEntryMap.put(namespace, entryMap);
            }
        }
        
        return entryMap;
    }

    public static boolean unregister(String name)
    {
        splitName(name, nameParts);
        
        String namespace = nameParts[0];
        String localName = nameParts[1];

        // The return value tells whether an entry existed. A loaded instance is also dropped from
        // the reverse map, so getName stops reporting the removed name.
        Entry entry = getEntryMap(namespace).remove(localName);
        if (entry == null) {
            return false;
        } else if (entry.command != null) {
            // Keep commandToEntry in synch.
            commandToEntry.remove(entry.command);
            return true;
        } else {
            return true;
        }
    }
    
    // ---------------------------------------------------------------------
    // Use
    // ---------------------------------------------------------------------
    
    public static Command getCommand(String name)
    {
        splitName(name, nameParts);
        
        String namespace = nameParts[0];
        String localName = nameParts[1];

        // Returns null both for an unknown name and when lazy loading fails, which also removes
        // the entry.
        HashMap<String,Entry> map = getEntryMap(namespace);
        Entry entry = map.get(localName);
        if (entry == null) {
            return null;
        } else {
            // Delayed loading of command implementation.
            return checkCommand(map, entry);
        }
    }

    /**
        Load the implementation of a command registered by means of
        register(name, String className).
    */
    private static Command checkCommand(HashMap<String,Entry> map, Entry entry)
    {
        // Loading happens at most once per successful entry, since command is then non-null. Any
        // Throwable from class lookup, instantiation or the cast removes the entry from the map it
        // was found in and leaves command null, so later lookups treat the name as unregistered.
        if (entry.command == null) {
            try {
                entry.command = (Command)
                    Class.forName(entry.className).newInstance();
                // Mapping the new instance lets getName find names for lazily created commands.
                commandToEntry.put(entry.command, entry);
            }
            catch (Throwable ex) {
                map.remove(entry.localName);
            }
        }
        
        return entry.command;
    }    
    
    public static boolean isRegistered(String name)
    {
        splitName(name, nameParts);
        
        String namespace = nameParts[0];
        String localName = nameParts[1];
        
        // Also true for entries whose class has not been loaded yet, even if loading it would
        // fail.
        return getEntryMap(namespace).containsKey(localName);
    }

    /**
        Returns symbolic name registered for specified command.
        <p>Returns null if specified command is an instance of an unregistered
        command class.
        @see Commands#getLabel
    */
    public static String getName(Command command)
    {
        // Identity lookup: only the exact instance registered or created by lazy loading has a
        // name; another instance of the same class gets null here.
        Entry entry = commandToEntry.get(command);
        return entry == null ? null : joinName(entry.namespace, entry.localName);
    }

    /**
        Returns symbolic name registered for specified command or some other
        suitable label (the fully qualified name of its class, for instance).
        @see Commands#getName
    */
    public static String getLabel(Command command)
    {
        // Tries three steps in turn: the exact instance through getName; then any loaded
        // registration whose class the given command is an instance of, searching the no-namespace
        // map first and then each namespace map; and finally the class name. Entries not yet
        // loaded are skipped. When several entries match, HashMap iteration order decides which
        // one is used.
        String label = getName(command);
        
        if (label == null) {
            label = getLabel(localNameToEntry, command);
            if (label == null) {
                for (HashMap<String,Entry> map : namespaceToEntryMap.values())
                {
                    label = getLabel(map, command);
                    if (label != null) {
                        break;
                    }
                }

                if (label == null) {
                    label = command.getClass().getName();
                }
            }
        }
        
        return label;
    }
    
    private static String getLabel(HashMap<String,Entry> map, Command command)
    {
        String label = null;
        
        for (Entry entry : map.values()) {
            // isInstance also matches subclasses of the registered command's class.
            if (entry.command != null && entry.command.getClass().isInstance(
                command))
            {
                label = joinName(entry.namespace, entry.localName);
                break;
            }
        }
        
        return label;
    }
    
    public static String[] getAllNames()
    {
        // Covers only names without a namespace.
        return getAllLocalNames(null);
    }
    
    public static String[] getAllLocalNames(String namespace)
    {
        HashMap<String,Entry> map = getEntryMap(namespace);

        String names[] = new String[map.size()];
        map.keySet().toArray(names);
        // Sorted in natural String order, so the result does not depend on hash order.
        Arrays.sort(names);
        
        return names;
    }
    
    public static Command[] getAllCommands(String namespace)
    {
        HashMap<String,Entry> map = getEntryMap(namespace);
        int count = map.size();
        
        if (count == 0) {
            return new Command[0];
        }

        // Entries are copied to an array first because checkCommand may remove entries from the
        // map. Iterating the copy avoids changing the map while iterating it, and sorting puts the
        // commands in local-name order.
        Entry entries[] = new Entry[count];
        map.values().toArray(entries);
        Arrays.sort(entries);

        Command commands[] = new Command[count];
        count = 0;
        
        for (Entry entry : entries) {
            Command command = checkCommand(map, entry);
            if (command != null) {
                commands[count++] = command;
            }
        }
        
        // Example: four entries, one of which fails to load, leave count at 3, so the array is
        // passed to ArrayUtil.trimToSize with 3.
        if (count != commands.length) {
            commands = ArrayUtil.trimToSize(commands, count);
        }
        
        return commands;
    }
    
    // ---------------------------------------------------------------------
    // For key mappings and menu items
    // ---------------------------------------------------------------------
    
    public static String[][] getDescriptions(Binding bindings[])
    {
        final Comparator<String[]> comparator = new Comparator<String[]>()
        {
            public int compare(String s1[], String s2[])
            {
                return s1[0].compareTo(s2[0]);
            }
        };
        
        // Rows are grouped as mouse bindings, then key bindings, then app-event bindings, and each
        // group is sorted by the trigger text in column 0. A slot stays null for each binding that
        // is in none of the three groups.
        String result[][] = new String[bindings.length][];

        int count = 0;
        for (Binding binding : bindings) {
            if (binding.isMouseBinding()) {
                result[count++] = getDescription(binding);
            }
        }
        if (count > 1) {
            Arrays.sort(result, 0, count, comparator);
        }

        // lastMouse marks where the key group starts, so the sort touches only that range; lastKey
        // does the same for the app-event group.
        int lastMouse = count;
        for (Binding binding : bindings) {
            if (binding.isKeyBinding()) {
                result[count++] = getDescription(binding);
            }
        }
        if (count-lastMouse > 1) {
            Arrays.sort(result, lastMouse, count, comparator);
        }
        
        int lastKey = count;
        for (Binding binding : bindings) {
            if (binding.isAppEventBinding()) {
                result[count++] = getDescription(binding);
            }
        }
        if (count-lastKey > 1) {
            Arrays.sort(result, lastKey, count, comparator);
        }

        return result;
    }

    /**
     * Column 1 uses getName, not getLabel: an unregistered command instance shows the message
     * under "C.unknown", and a binding with no command shows "C.menu". A null parameter becomes
     * "".
     */
    public static String[] getDescription(Binding binding)
    {
        String result[] = new String[3];
        result[0] = binding.triggerToString();
        
        Command command = binding.getCommand();
        if (command != null) {
            result[1] = getName(command);
            if (result[1] == null) {
                result[1] = Msg.msg("C.unknown");
            }
        } else {
            result[1] = Msg.msg("C.menu");
        }
        
        String param = binding.getParameter();
        result[2] = param == null ? "" : param;
        return result;
    }
    
    // ---------------------------------------------------------------------
    // For internal use
    // ---------------------------------------------------------------------
    
    private static HashMap<String,Entry> localNameToEntry =
        new HashMap<String,Entry>();
    /**
     * Keyed by non-null namespace; entries without a namespace are kept only in localNameToEntry.
     */
    private static HashMap<String,HashMap<String,Entry>> namespaceToEntryMap = 
        new HashMap<String,HashMap<String,Entry>>();
    
    /**
     * Keyed by identity, so distinct instances are distinct keys whatever Command.equals does.
     */
    private static IdentityHashMap<Command,Entry> commandToEntry =
        new IdentityHashMap<Command,Entry>();
    
    /**
     * Scratch output of the private splitName, shared by register, unregister, getCommand and
     * isRegistered.
     */
    private static String nameParts[] = new String[2];
}
