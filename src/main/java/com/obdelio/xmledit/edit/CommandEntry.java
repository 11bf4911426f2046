package com.obdelio.xmledit.edit;

import com.obdelio.util.ObjectUtil;
import com.obdelio.xmledit.gadget.Command;

/**
 * A command together with an optional parameter, an optional description
 * and a serial number.
 * <p>
 * Two entries are equal when their parameters are equal and their commands
 * are the same or have the same label.
 */
public final class CommandEntry
{
    private Command command;
    private String parameter;
    private String description;
    private long serialNumber;

    /**
     * Creates an entry without description and with serial number -1.
     * @param command the command
     * @param parameter the parameter associated with command. Can be null 
     */
    public CommandEntry(Command command, String parameter)
    {
        // A serial number of -1 marks an entry created without one; the description starts as
        // null.
        this(command, parameter, null, -1);
    }
    
    public CommandEntry(Command command, String parameter,
        String description, long serialNumber)
    {
        this.command = command;
        this.parameter = parameter;
        this.description = description;
        this.serialNumber = serialNumber;
    }

    //---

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
        
    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getDescription()
    {
        return description;
    }
        
    public long getSerialNumber()
    {
        return serialNumber;
    }
        
    //-----------------------------------------------------------------------
    // Overriding Object
    //-----------------------------------------------------------------------
    
    public boolean equals(Object o)
    {
        if (o != null && o instanceof CommandEntry) {
            CommandEntry other = (CommandEntry) o;
            
            // Parameters are compared first, null matching only null, so entries with different
            // parameters never match even when they share a command.
            if (!ObjectUtil.equals(parameter, other.parameter)) {
                return false;
            }

            if (command == other.command) {
                return true;
            }
            
            // Distinct command objects still match when they carry the same label; hashCode is
            // based on the label to agree with this.
            return Commands.getLabel(command).equals(Commands.getLabel(other.command));
        }

        return false;
    }
    
    public int hashCode()
    {
        String label = Commands.getLabel(command);
        int h = (parameter == null) ? 0 : parameter.hashCode();
        return 31 * h + ((label == null) ? 0 : label.hashCode());
    }

    public String toString()
    {
        String s = Commands.getLabel(command);
        
        // A null parameter prints just the label, otherwise label, a space and the parameter, e.g.
        // "paste into".
        if (parameter == null) {
            return s;
        } else {
            StringBuilder b = new StringBuilder();            
            b.append(s);
            b.append(' ');
            b.append(parameter);
            return b.toString();
        }
    }   
}
