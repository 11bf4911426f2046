package com.obdelio.xmledit.gadget;

/**
 * Represents a binding between a sequence of user input actions (mouse
 * buttons, keyboard keys) or an application event, and a Command for
 * execution.
 *
 * @see Command
 * @see AppEvent
 * @see UserInput
 * @see MenuSpec
 */
public final class Binding extends BindingBase {
    private Command command;
    private String parameter;

    private MenuSpec menuSpec;

    /**
     * Creates a binding between a mouse button action or a keyboard key action.
     *
     * @param userInput the user input (e.g. SHFT-CTRL-3) which must be given
     * for the binding to be activated.
     * @param command the command for execution. null => the gadget itself
     * executes the command.
     * @param parameter String representing a command ID, target node ID, or anything
     * else.
     */
    public Binding(UserInput userInput,
                     Command command,
                     String parameter) {
        this(new UserInput[] { userInput }, command, parameter);
    }

    /**
     * Creates a binding between a sequence of user input actions (mouse
     * buttons, keyboard keys) and a Command for execution.
     *
     * @param userInput1 first of two user inputs (e.g. CTRL-X, CTRL-C) which
     * must be given one at a time, in the specified order, for the binding to be
     * activated.
     * @param userInput2 second user input.
     * @param command the command for execution. null => the gadget itself
     * executes the command.
     * @param parameter String representing a command ID, target node ID, or anything
     * else.
     */
    public Binding(UserInput userInput1,
		     UserInput userInput2,
                     Command command,
                     String parameter) {
        this(new UserInput[] { userInput1, userInput2 }, command, parameter);
    }

    /**
     * Creates a binding between a sequence of user input actions (mouse
     * buttons, keyboard keys) and a Command for execution.
     *
     * @param userInput1 first of three user inputs (e.g. CTRL-X, F, P) which
     * must be given one at a time, in the specified order, for the binding to be
     * activated.
     * @param userInput2 second user input.
     * @param userInput3 third user input.
     * @param command the command for execution. null => the gadget itself
     * executes the command.
     * @param parameter String representing a command ID, target node ID, or anything
     * else.
     */
    public Binding(UserInput userInput1,
		     UserInput userInput2,
		     UserInput userInput3,
                     Command command,
                     String parameter) {
        this(new UserInput[] { userInput1, userInput2, userInput3 }, command, parameter);
    }

    /**
     * Creates a binding between a sequence of user input actions (mouse
     * buttons, keyboard keys) and a Command for execution.
     *
     * @param userInputs one or more user inputs (e.g. SHFT-CTRL-3) which must
     * be given one at a time, in the specified order, for the binding to be
     * activated.
     * @param command the command for execution. null => the gadget itself
     * executes the command.
     * @param parameter String representing a command ID, target node ID, or anything
     * else.
     */
    public Binding(UserInput[] userInputs,
                     Command command,
                     String parameter) {
        super(userInputs);
        this.command = command;
        this.parameter = parameter;
        // Rejects a menu bound to keyboard input; the other constructors run the same check.
        check();
    }

    /**
     * Creates a binding between a mouse button action and a Menu.
     *
     * @param userInput the user input (e.g. SHFT-CTRL-3) which must be given
     * for the binding to be activated. It must a mouse button action.
     * @param menuSpec a specification of the Menu to be activated when the
     * binding is triggered.
     * @exception java.lang.IllegalArgumentException the userInput is *not* a
     * mouse input.
     */
    public Binding(UserInput userInput,
                     MenuSpec menuSpec) {
        // No command or parameter here; getCommand returns null so the menu path is taken.
        super(new UserInput[] { userInput });
        this.menuSpec = menuSpec;
        check();
    }

    /**
     * Creates a binding between an application event and a Command for
     * execution.
     *
     * @param appEventName AppEvent name
     * @param command the command for execution. null => the gadget itself
     * executes the command.
     * @param parameter String representing a command ID, target node ID, or anything
     * else. Can contain variables such as "%{foo}".
     */
    public Binding(String appEventName,
                     Command command,
                     String parameter) {
        super(appEventName);
        this.command = command;
        this.parameter = parameter;
        check();
    }

    /**
     * Creates a binding between an application event and a Menu.
     *
     * @param appEventName AppEvent name
     * @param menuSpec a specification of the Menu to be activated when the
     * binding is triggered.
     */
    public Binding(String appEventName,
                     MenuSpec menuSpec) {
        super(appEventName);
        this.menuSpec = menuSpec;
        check();
    }

    protected void check()
        throws IllegalArgumentException {
        super.check();

        // Mouse event id 508 denotes a keyboard input
        if (userInputs != null &&
            userInputs[0].getMouseEventId() == 508 &&
            menuSpec != null) {
            throw new IllegalArgumentException("cannot bind a menu to a keyboard input");
        }
    }

    public String getParameter() {
        return parameter;
    }

    /**
     * The command.
     *
     * @return the command. Or null if a menu must be activated.
     */
    public Command getCommand() {
        return command;
    }

    /**
     * The menu for activation.
     *
     * @return the Menu specification. Or null if a command must be launched.
     */
    public MenuSpec getMenuSpec() {
        return menuSpec;
    }
}
