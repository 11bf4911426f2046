/*
 * Pairs a Command with an optional parameter string, and optionally a description and a serial
 * number; only the parameter can be changed after construction. Equality and hashing use just the
 * parameter and the command's label from Commands.getLabel, so entries whose different Command
 * instances share a label compare equal, and description and serial number never affect the
 * result.
 */
package com.obdelio.xmledit.edit;

import com.obdelio.util.ObjectUtil;
import com.obdelio.xmledit.gadget.Command;

public final class CommandEntry
{
    public CommandEntry(Command command, String parameter)
    {
        // Leaves the description null and the serial number -1.
        this(command, parameter, null, -1);
    }
    
    public CommandEntry(Command command, String parameter, String description,
        long serialNumber)
    {
        this.command      = command;
        this.parameter    = parameter;
        this.description  = description;
        this.serialNumber = serialNumber;
    }

    public Command getCommand()
    {
        return command;
    }

    public void setParameter(String parameter)
    {
        this.parameter = parameter;
    }
    
    public String getParameter()
    {
        return parameter;
    }

    public String getDescription()
    {
        return description;
    }
    
    public long getSerialNumber()
    {
        return serialNumber;
    }

    public boolean equals(Object other)
    {
        if (other == null || !(other instanceof CommandEntry)) {
            return false;
        }
        
        CommandEntry entry = (CommandEntry) other;
        
        // The parameter is compared first; instance identity of the command is a cheap shortcut
        // before the label comparison.
        if (!ObjectUtil.equals(this.parameter, entry.parameter)) {
            return false;
        } else if (this.command == entry.command) {
            return true;
        } else {
            // Different command instances may share the same label.
            return Commands.getLabel(this.command).equals
                (Commands.getLabel(entry.command));
        }
    }
    
    /**
     * Built from the same two inputs equals uses, so equal entries hash alike; for example, a null
     * parameter contributes 0 and the result is just the label's hash.
     */
    public int hashCode()
    {
        String label = Commands.getLabel(command);
        int h = (parameter == null) ? 0 : parameter.hashCode();
        return 31 * h + ((label == null) ? 0 : label.hashCode());
    }

    public String toString()
    {
        String s = Commands.getLabel(command);
        // Gives the label alone when there is no parameter, otherwise label, one space, parameter.
        if (parameter == null) {
            return s;
        } else {
            StringBuilder buf = new StringBuilder();
            buf.append(s);
            buf.append(' ');
            buf.append(parameter);                
            return buf.toString();
        }
    }

    private Command command;
    private String parameter;
    private String description;
    private long serialNumber;
}
