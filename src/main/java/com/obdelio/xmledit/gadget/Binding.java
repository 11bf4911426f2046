package com.obdelio.xmledit.gadget;

/**
 * An association of a trigger (a sequence of user inputs or an application
 * event name) with a command or, for a mouse input, with a menu.
 */
public final class
Binding extends BindingBase
{
    /**
     * Creates a binding which associates an input sequence (made of a single
     * input) with a command.
     * This is equivalent to <tt>Binding(inputs[], command, parameter)</tt>.
     *
     * @param keyboard first (and only) element of the input sequence
     * @param command the command to execute
     * @param parameter an optional parameter to pass to the <i>command</i>
     */
    public
    Binding(UserInput keyboard, Command command, String parameter)
    {
        // All convenience constructors delegate to the array form, so check() applies the same
        // rules to them.
        this(new UserInput[] { keyboard }, command, parameter);
    }

    /**
     * Creates a binding which associates an input sequence (made of 2
     * keyboard inputs) with a command.
     * This is equivalent to <tt>Binding(inputs[], command, parameter)</tt>.
     *
     * @param first first element of the input sequence
     * @param second second element of the input sequence
     * @param command the command to execute
     * @param parameter an optional parameter to pass to the <i>command</i>
     *
     * @see #Binding(com.obdelio.xmledit.gadget.UserInput,com.obdelio.xmledit.gadget.Command,java.lang.String)
     */
    public
    Binding(
        UserInput first, UserInput second, 
        Command command, String parameter)
    {
        this(new UserInput[] { first, second }, command, parameter);
    }

    /**
     * Creates a binding which associates an input sequence (made of 3
     * keyboard inputs) with a command.
     * This is equivalent to <tt>Binding(inputs[], command, parameter)</tt>.
     *
     * @param first first element of the input sequence
     * @param second second element of the input sequence
     * @param third third element of the input sequence
     * @param command the command to execute
     * @param parameter an optional parameter to pass to the <i>command</i>
     *
     * @see #Binding(com.obdelio.xmledit.gadget.UserInput,com.obdelio.xmledit.gadget.Command,java.lang.String)
     */
    public
    Binding(
        UserInput first, UserInput second, UserInput third,
        Command command, String parameter)
    {
        this(new UserInput[] { first, second, third }, command, parameter);
    }

    /**
     * Creates a binding which associates an input sequence with a command.
     *
     * @param inputs the inputs used to trigger the <i>command</i>.
     * <i>inputs</i> must be made of keyboard inputs or made of a single
     * <b>Mouse</b> input
     * @param command the command to execute
     * @param parameter an optional parameter to pass to the <i>command</i>
     *
     * @throws java.lang.IllegalArgumentException <i>inputs</i> is empty,
     * or <i>inputs</i> contains a mix of keyboard and mouse inputs, or
     * <i>inputs</i> is made of more than one mouse input.
     */
    public
    Binding(UserInput[] inputs, Command command, String parameter)
    {
        super(inputs);

        this.command = command;
        this.parameter = parameter;

        // check() runs after the fields are set because Binding.check reads menuSpec, and the base
        // constructor cannot see it yet.
        check();
    }

    /**
     * Creates a binding which associates an input sequence made of a single
     * mouse (and no keyboard!) input with a menu.
     *
     * @param mouse the mouse input used to trigger the <i>menu</i>
     * @param menu the menu to display
     *
     * @throws java.lang.IllegalArgumentException <i>mouse</i> is a keyboard
     * input
     */
    public
    Binding(UserInput mouse, MenuSpec menu)
    {
        super(new UserInput[] { mouse });

        this.menuSpec = menu;

        // command and parameter stay null, which makes this a menu binding for every later
        // consumer.
        check();
    }

    /**
     * Creates a binding which associates an application event with a command.
     *
     * @param appEventName application event name.
     * @param command the command to execute
     * @param parameter an optional parameter to pass to the <i>command</i>
     *
     * @throws java.lang.IllegalArgumentException Missing or empty
     * <i>appEventName</i>
     */
    public
    Binding(String appEventName, Command command, String parameter)
    {
        super(appEventName);

        this.command = command;
        this.parameter = parameter;

        check();
    }

    /**
     * Creates a binding which associates an application event with a menu.
     *
     * @param appEventName application event name.
     * @param menu the menu to display
     *
     * @throws java.lang.IllegalArgumentException Missing or empty
     * <i>appEventName</i>
     */
    public
    Binding(String appEventName, MenuSpec menu)
    {
        super(appEventName);

        this.menuSpec = menu;

        check();
    }

    /**
     * Adds one rule to the base checks: a menu may only hang off a mouse trigger. The base check
     * runs first, so userInputs[0] exists when it is read below.
     */
    @Override
    protected void
    check()
        throws IllegalArgumentException
    {
        super.check();

        // 508 is the mouse event ID of a keyboard user input.
        if ((userInputs != null) && 
            (userInputs[0].getMouseEventId() == UserInput.NOT_A_MOUSE_EVENT)) {
            // Keyboard user input.

            if (menuSpec != null) {
                throw new IllegalArgumentException(
"cannot bind a menu to a keyboard input");
            }
        }
    }

    /**
     * Retrieves binding parameter.
     *
     * @return binding parameter or <tt>null</tt>
     */
    public String
    getParameter()
    {
        return parameter;
    }

    /**
     * Retrieves binding command.
     *
     * @return binding command. May be <tt>null</tt>, for example if this is
     * a menu binding.
     */
    public Command
    getCommand()
    {
        return command;
    }

    /**
     * Retrieves binding menu.
     *
     * @return binding menu. <tt>null</tt> if this is not a menu binding.
     */
    public MenuSpec
    getMenuSpec()
    {
        return menuSpec;
    }

    private Command command;     // Null for a menu binding.
    private String parameter;    // Null for a menu binding.
    private MenuSpec menuSpec;   // Null for a command binding.
}
