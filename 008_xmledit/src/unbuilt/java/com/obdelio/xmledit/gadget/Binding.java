package com.obdelio.xmledit.gadget;

/**
   A UI gadget can be modified or customized using bindings. A binding
   associates a condition (a user input or an app. event) with either
   a {@link com.obdelio.xmledit.gadget.Command Command} or a
   {@link com.obdelio.xmledit.gadget.MenuSpec MenuSpec}.

   <p>A binding typically associates an action (a command or a menu)
   with a specific keystroke (or a keystroke sequence like "c-k
   c-c").
*/
public final class Binding extends BindingBase
{
    /**
     * Either command with parameter, or menuSpec, is set; the other stays null.
     */
    private Command command;
    private String parameter;
    private MenuSpec menuSpec;

    public Binding(UserInput userInput, Command command, String parameter)
    {
        this(new UserInput[] {userInput}, command, parameter);
    }

    public Binding(
        UserInput userInput1, UserInput userInput2,
        Command command, String parameter)
    {
        this(new UserInput[] {userInput1, userInput2},
             command, parameter);
    }

    public Binding(
        UserInput userInput1, UserInput userInput2, UserInput userInput3,
        Command command, String parameter)
    {
        this(new UserInput[] {userInput1, userInput2, userInput3},
             command, parameter);
    }

    public Binding(
        UserInput[] userInputs, Command command, String parameter)
    {
        super(userInputs);

        this.command = command;
        this.parameter = parameter;

        check();
    }

    /**
     * Menus can only be bound to a single user input, and check rejects a keyboard one, so in
     * practice this means a mouse input.
     */
    public Binding(UserInput userInput, MenuSpec menuSpec)
    {
        super(new UserInput[] {userInput});

        this.menuSpec = menuSpec;

        check();
    }

    /**
     * App event bindings always carry a command, never a menu.
     */
    public Binding(String appEventName, Command command, String parameter)
    {
        super(appEventName);

        this.command = command;
        this.parameter = parameter;

        check();
    }

    protected void check()
        throws IllegalArgumentException
    {
        // The base checks run first, so userInputs[0] is known to exist below.
        super.check();

        if (userInputs != null) {
            // Mouse event id 508 marks a keyboard input.
            if (userInputs[0].getMouseEventId() == 508) {
                if (menuSpec != null) {
                    // Cannot bind menu to keystrokes.
                    throw new IllegalArgumentException(
                        "cannot bind a menu to a keyboard input");
                }
            }
        }
    }

    public String getParameter() { return parameter; }
    public Command getCommand() { return command; }
    public MenuSpec getMenuSpec() { return menuSpec; }
}
