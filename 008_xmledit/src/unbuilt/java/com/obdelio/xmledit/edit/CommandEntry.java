package com.obdelio.xmledit.edit;

import com.obdelio.xmledit.gadget.Command;

/**
 * An entry of a {@link CommandHistory} command history.
 */
public final class CommandEntry {
    /**
     * All three fields are set only by the constructor.
     */
    private Command command;
    private String parameter;
    private String description;

    /**
     * Creates a new command entry.
     *
     * @param command the command
     * @param parameter the command's parameter
     * @param description a user-readable description of the command
     * being executed
     */
    public CommandEntry(Command command, String parameter, String description) {
        this.command = command;
        this.parameter = parameter;
        this.description = description;
    }

    /**
     * Returns the command stored in this entry.
     *
     * @return the command
     */
    public Command getCommand() {
        return command;
    }

    /**
     * Returns the parameter of the {@link #getCommand command}.
     *
     * @return the parameter, may be <code>null</code>
     */
    public String getParameter() {
        return parameter;
    }

    /**
     * A user-readable description of the command being executed.
     *
     * @return the description, may be <code>null</code>
     */
    public String getDescription() {
        return description;
    }

    /**
     * Returns a string representation of this entry.
     * <p>
     * It looks like:
     * <pre>
     *   <i>command</i> <i>parameter</i></pre>
     * or if the command has no parameter:
     * <pre>
     *   <i>command</i></pre>
     * Example:
     * <pre>
     *   insert &lt;p&gt;</pre>
     * or:
     * <pre>
     *   selectNode</pre>
     *
     * @return the string representation
     */
    public String toString() {
        String label = getCommandLabel();

        if (parameter == null) {
            return label;
        }

        StringBuffer sb = new StringBuffer();
        sb.append(label);
        sb.append(' ');
        sb.append(parameter);
        return sb.toString();
    }

    /**
     * Tries the name registered for this exact instance first. If there is none, it uses the first
     * registry entry whose command class this command is an instance of, in the registry's
     * unordered iteration order. As a last resort it uses the fully qualified class name.
     */
    private String getCommandLabel() {
        String label = Commands.getName(this.command);

        if (label == null) {
            Commands.Entry[] entries = Commands.getAll();
            for (int i = 0; i < entries.length; ++i) {
                if (entries[i].getCommand().getClass().
                    isInstance(this.command)) {
                    label = entries[i].getName();
                    break;
                }
            }

            if (label == null) {
                label = this.command.getClass().getName();
            }
        }

        return label;
    }

    /**
     * Determines whether this entry is identical to the one specified.
     * Entries are identical if they have identical parameters and if
     * their commands are identical or their command labels are identical
     * (see {@link #toString toString()}).
     *
     * @param obj the reference object with which to compare
     * @return <code>true</code> if the entries are equal; <code>false</code>
     * otherwise
     */
    public boolean equals(Object obj) {
        if ((obj == null) || !(obj instanceof CommandEntry)) {
            return false;
        }

        CommandEntry e = (CommandEntry) obj;

        // Two null parameters are equal; a null parameter never equals a non-null one.
        if (((this.parameter == null) && (e.parameter != null)) ||
            (this.parameter != null) && !this.parameter.equals(e.parameter)) {
            return false;
        }

        // The same instance skips the label lookup.
        if (this.command == e.command) {
            return true;
        }

        // Distinct instances are equal when they resolve to the same label, for example two
        // objects of one registered command class.
        return this.getCommandLabel().equals(e.getCommandLabel());
    }

    public int hashCode() {
        String label = this.getCommandLabel();
        int h = (this.parameter == null) ? 0 : this.parameter.hashCode();
        return 31 * h + ((label == null) ? 0 : label.hashCode());
    }
}
