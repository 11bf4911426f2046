/*
 * Button view that carries an optional command, a string parameter for that command and an
 * optional menu spec, each settable after construction. The has methods test only for null, so a
 * caller such as DeleteButton can fill in defaults when neither a command nor a menu was set.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.MenuSpec;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledElementView;

public class CommandButtonVP extends ButtonBaseVP
{
    public CommandButtonVP(Style style, StyledElementView elementView, 
                           int status)
    {
        super(style, elementView, status);
    }

    public boolean hasCommand()
    {
        return (command != null);
    }

    public void setCommand(Command command)
    {
        this.command = command;
    }

    public Command getCommand()
    {
        return command;
    }    

    public void setCommandParameter(String commandParameter)
    {
        this.commandParameter = commandParameter;
    }

    public String getCommandParameter()
    {
        return commandParameter;
    }

    public boolean hasMenuSpec()
    {
        return (menuSpec != null);
    }

    public void setMenuSpec(MenuSpec menuSpec)
    {
        this.menuSpec = menuSpec;
    } 

    public MenuSpec getMenuSpec()
    {
        return menuSpec;
    }
    
    /**
     * Null until setCommand is called; null is what hasCommand reports as no command.
     */
    private Command command = null;
    private String commandParameter = null;
    private MenuSpec menuSpec = null;
}
