package com.obdelio.xmledit.edit;

import com.obdelio.xmledit.gadget.Binding;
import com.obdelio.xmledit.gadget.Command;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;

/**
 * <p>
A class used to register commands and to retrieve commands registered
using a name.
</p>

 *
 */
public final class Commands
{
    /**
     * At least one of className or command is non-null. When only className is set, the command is
     * instantiated on demand.
     */
    private static final class Entry
    {
        public String name;            // Always not null.
        public String className;       // Can be null when command != null.
        public Command command;        // Can be null when className != null
                                    // (in which case command is created on demand).
        public boolean isFinal;
        
        public Entry(String name, String className, Command command, boolean isFinal)
        {
            this.name = name;
            this.className = className;
            this.command = command;
            
            this.isFinal = isFinal;
        }
    }
    
    private Commands()
    {
    }

    private static HashMap<String, Entry> nameToEntry = new HashMap<String, Entry>();
    private static IdentityHashMap<Command, Entry> commandToEntry =
        new IdentityHashMap<Command, Entry>();

    /**
     * Register a command class name using a distinct name. 
     *
     * @param name the distinct name used to register the command. 
     * @param className the full java class name defining the command.
     *     It is expected that this class has a zero argument
     *     constructor, so that a command instance may be created by
     *     calling <code>({@link Command}) Class.forName(className).newInstance()</code>.
     *
     * @see #getCommand
     *
     * @exception IllegalArgumentException if <i>name</i> or
     *      <i>className</i> is null.
     */
    static public void register(String name, String className)
    {
        register(name, className, null, true);
    }

    /**
     * Register a command using a distinct name. 
     *
     * @param name the distinct name used to register the command. 
     * @param command the command to register. 
     *
     * @see #getCommand
     *
     * @exception IllegalArgumentException if <i>name</i> or
     *      <i>command</i> is null.
     */
    static public void register(String name, Command command)
    {
        register(name, null, command, true);
    }
    
    /**
     * A later registration under the same name replaces the earlier one. The previous instance
     * loses its reverse mapping, so getName no longer finds it.
     */
    public static void register(String name, String className, Command command, boolean isFinal)
    {
        if (name == null) {
            throw new IllegalArgumentException("null name");
        }
        if (className == null && command == null) {
            throw new IllegalArgumentException("className and command cannot both be null");
        }
        
        Entry entry = new Entry(name, className, command, isFinal);
        
        // The cast is redundant because the map is already typed.
        Entry existingEntry = (Entry) nameToEntry.put(entry.name, entry);
        if (existingEntry != null && existingEntry.command != null) {
            commandToEntry.remove(existingEntry.command);
        }

        if (entry.command != null) {
            commandToEntry.put(entry.command, entry);
        }
    }

    /**
     * Unregister the command constructor class name or command
     * identified with <i>name</i>.
     *
     * @param name the distinct name used to register the command. 
     * @return true if <i>name</i> denotes a registered command or
     *      false if <i>name</i> denotes a non-registered command.
     * @see #register
     */
    static public boolean unregister(String name)
    {
        Entry entry = (Entry) nameToEntry.remove(name);
        if (entry == null) {
            return false;
        }
        
        if (entry.command != null) {
            commandToEntry.remove(entry.command);
        }

        return true;
    }

    /**
     * Create a command registered using a distinct name in a
     * previous call to {@link #register}.
     *
     * @param name the distinct name used to register the command. 
     * @return null if there is no command registered <i>name</i> or
     *     the registered command which may be newly instantiated
     *     from its registered class name.
     * 
     * @see #register
     */
    static public Command getCommand(String name)
    {
        Entry entry = (Entry) nameToEntry.get(name);
        if (entry == null) {
            return null;
        }
        
        if (entry.command == null) {
            try {
                // The command is instantiated lazily and cached, so every later lookup returns the
                // same instance.
                entry.command = (Command) Class.forName(entry.className).newInstance();
                commandToEntry.put(entry.command, entry);
            } catch (Throwable xt) {
                // Any instantiation failure drops the registration, so later calls return null
                // without retrying.
                nameToEntry.remove(name);
            }
        }

        return entry.command;
    }

    /**
     * Indicate whether a command was previously <i>registered</i>
     * using <i>name</i>.
     *
     * @see #register
     */
    static public boolean isRegistered(String name)
    {
        return nameToEntry.containsKey(name);
    }

    /**
     * Indicate whether a command was previously {@link #register
     * "finally"} registered using <i>name</i>.
     *
     * @see #register
     */
    static public boolean isFinal(String name)
    {
        Entry entry = (Entry) nameToEntry.get(name);
        return entry != null && entry.isFinal;
    }

    /**
     * Get the <i>name</i> used to register a command.
     *
     * <p>
This method uses an <tt>IdentityHashMap</tt> to perform the reverse mapping.
</p>
     *
     * @return null if <i>command</i> is not registered.
     * 
     * @see #register
     */
    static public String getName(Command command)
    {
        // The lookup is by identity, so an equal but different instance is not found.
        Entry entry = (Entry) commandToEntry.get(command);
        return entry == null ? null : entry.name;
    }

    /**
     * Get a label describing a <i>command</i> instance.
     *
     * <p>
This method tries to do its best to find the actual <i>name</i> used to
register a command.  When <i>command</i> is not registered, the label is the
full java class name defining the command.
</p>
     *
     * @see #register
     */
    static public String getLabel(Command command)
    {   
        String name = getName(command);
        
        if (name == null) {
            //
            // Use reverse mapping.
            //
            Iterator<Entry> entries = nameToEntry.values().iterator();
            while (entries.hasNext()) {
                Entry entry = entries.next();
                // A command that is an instance of a registered command's class borrows that name.
                // Since HashMap order is unspecified, the match chosen among several candidates is
                // arbitrary.
                if (entry.command != null && entry.command.getClass().isInstance(command)) {
                    name = entry.name;
                    break;
                }
            }
            
            if (name == null) {
                name = command.getClass().getName();
            }
        }

        return name;
    }

    /**
     * Get the sorted list of registered <i>names</i>.
     *
     * @see #register
     */
    static public String[] getAllNames()
    {
        String[] names = new String[nameToEntry.size()];
        nameToEntry.keySet().toArray(names);
        Arrays.sort(names);
        return names;
    }

    /**
     * Returns rows of {trigger, command name, parameter}, grouped as mouse, then key, then
     * app-event bindings, each group sorted by trigger.
     */
    static public String[][] getDescriptions(Binding[] bindings)
    {
        Comparator comparator = new Comparator()
            {
                public int compare(Object o1, Object o2)
                {
                    String[] d1 = (String[]) o1;
                    String[] d2 = (String[]) o2;
                    return d1[0].compareTo(d2[0]);
                }
            };
        
        // Bindings that fit none of the three kinds leave trailing null rows in the array.
        String descriptions[][] = new String[bindings.length][];

        // Mouse shortcuts first.

        int mouseCount = 0;

        for (int i = 0; i < bindings.length; ++i) {
            Binding binding = bindings[i];

            if (binding.isMouseBinding()) {
                descriptions[mouseCount++] = getDescription(binding);
            }
        }

        if (mouseCount > 1) {
            Arrays.sort(descriptions, 0, mouseCount, comparator);
        }

        // Then key shortcuts.

        int keyCount = mouseCount;

        for (int i = 0; i < bindings.length; ++i) {
            Binding binding = bindings[i];

            if (binding.isKeyBinding()) {
                descriptions[keyCount++] = getDescription(binding);
            }
        }

        if (keyCount - mouseCount > 1) {
            Arrays.sort(descriptions, mouseCount, keyCount, comparator);
        }

        // Finally AppEvent shortcuts.

        int appEventCount = keyCount;

        for (int i = 0; i < bindings.length; ++i) {
            Binding binding = bindings[i];

            if (binding.isAppEventBinding()) {
                // keyCount is reused here as the running write index past the key section.
                descriptions[keyCount++] = getDescription(binding);
            }
        }

        if (keyCount - appEventCount > 1) {
            Arrays.sort(descriptions, appEventCount, keyCount, comparator);
        }

        return descriptions;
    }

    static public String[] getDescription(Binding binding)
    {
        // Unregistered commands are labelled "unknown", and bindings without a command are
        // labelled "menu".
        String desc[] = new String[3];

        desc[0] = binding.triggerToString();

        Command command = binding.getCommand();
        if (command != null) {
            desc[1] = getName(command);
            if (desc[1] == null) {
                desc[1] = Msg.msg("C.unknown");
            }
        } else {
            desc[1] = Msg.msg("C.menu");
        }

        String parameter = binding.getParameter();
        desc[2] = (parameter == null) ? "" : parameter;

        return desc;
    }
}
