package com.obdelio.xmledit.edit;

import com.obdelio.util.ObjectUtil;
import com.obdelio.xmledit.gadget.Command;

/**
 * <p>
A class representing a single entry in a
{@link CommandHistory CommandHistory}.


 *
 * <p>
A <i>command</i> is a {@link Command Command} (encapsulating some
editing action) invoked with an optional string <i>parameter</i>.
</p>

 *
 */
public final class CommandEntry
{
    private Command command;
    private String parameter;
    private String description;
    private long serialNumber;
	
    /**
     * Creates a new CommandEntry object.
     *
     * @param command the Command represented by this CommandEntry object.
     * @param parameter the parameter passed to <i>command</i>.
     */
    public CommandEntry(Command command, String parameter)
    {
	// A serial number of -1 marks it as undefined, and no description is given.
	this(command, parameter, null, -1);
    }

    /**
     * Creates a new CommandEntry instance.
     *
     * @param command the Command represented by this CommandEntry object.
     * @param parameter the parameter passed to <i>command</i>.
     * @param description a human-readable description of the
     *      action performed by this command.
     * @param serialNumber a serial number associated with a cached
     *      command. Use -1 which means that this serial number is
     *      undefined.
     */
    public CommandEntry(Command command, String parameter,
			String description, long serialNumber)
    {
	this.command = command;
	this.parameter = parameter;
	this.description = description;
	this.serialNumber = serialNumber;
    }

    /**
     * Gets the Command represented by this CommandEntry object.
     */
    public Command getCommand()
    {
	return this.command;
    }

    /**
     * Sets the parameter passed to a command.
     */
    public void setParameter(String parameter)
    {
	this.parameter = parameter;
    }
    
    /**
     * Gets the parameter passed to a command.
     */
    public String getParameter()
    {
	return this.parameter;
    }

    /**
     * Gets a human-readable description of the action performed by
     * the command.
     *
     * @return the "description" or null if such a description was not
     *      provided.
     */
    public String getDescription()
    {
	return this.description;
    }

    /**
     * Gets a serial number associated with a cached command.  A value
     * of -1 means that this serial number is undefined.
     */
    public long getSerialNumber()
    {
	return this.serialNumber;
    }

    /**
     * Returns a human-readable representation of this CommandEntry object.
     */
    public String toString()
    {
	// The label comes from the Commands registry, or falls back to the class name.
	String label = Commands.getLabel(command);

	if (parameter == null) {
	    return label;
	} else {
	    StringBuilder builder = new StringBuilder();

	    builder.append(label);
	    builder.append(' ');
	    builder.append(parameter);

	    return builder.toString();
	}
    }

    /**
     * Compares this CommandEntry object with the specified
     * CommandEntry one (for equality).
     */
    public boolean equals(Object other)
    {
	// The instanceof test already rejects null, so the explicit null check is redundant but
	// harmless.
	if (other == null || !(other instanceof CommandEntry)) {
	    return false;
	}

	CommandEntry otherEntry = (CommandEntry) other;

	// Parameters are compared first and may both be null.
	if (!ObjectUtil.equals(parameter, otherEntry.parameter)) {
	    return false;
	}

	// Commands are also equal when they have the same label.
	if (command == otherEntry.command) {
	    return true;
	} else {
	    // Two different command instances count as equal when their registered labels match, so a
	    // re-registered command still matches its older history entries. hashCode is based on the
	    // label to agree with this.
	    return Commands.getLabel(command).equals(Commands.getLabel(otherEntry.command));
	}
    }

    public int hashCode()
    {
	String label = Commands.getLabel(command);
	int h = (parameter == null) ? 0 : parameter.hashCode();
	return 31 * h + ((label == null) ? 0 : label.hashCode());
    }
}
