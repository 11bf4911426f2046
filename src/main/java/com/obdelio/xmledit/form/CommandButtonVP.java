/*
 * Button view part that holds an optional command, its string parameter and an optional menu spec,
 * all null until CommandButton sets them. hasCommand and hasMenuSpec only test for non-null. Per
 * the comment below, these members serve event handling and have no effect on layout or rendering.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.MenuSpec;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;

public class CommandButtonVP extends ButtonBaseVP {
    private Command command;
    private String commandParameter;
    private MenuSpec menuSpec;

    public CommandButtonVP(Style style,
                           StyledElementView root,
                           StyledElementViewPart.Role role) {
        super(style, root, role);

        this.command = null;
        this.commandParameter = null;
        this.menuSpec = null;
    }

    // API which deals with event processing and not layout or
    // rendering.

    public boolean hasCommand() {
        return this.command != null;
    }

    public void setCommand(Command command) {
        this.command = command;
    }

    public Command getCommand() {
        return this.command;
    }

    public void setCommandParameter(String parameter) {
        this.commandParameter = parameter;
    }

    public String getCommandParameter() {
        return this.commandParameter;
    }

    public boolean hasMenuSpec() {
        return this.menuSpec != null;
    }

    public void setMenuSpec(MenuSpec menuSpec) {
        this.menuSpec = menuSpec;
    }

    public MenuSpec getMenuSpec() {
        return this.menuSpec;
    }
}
