/*
 * Builds a dialog whose content pane stacks a subclass-supplied form above a row of standard
 * buttons, shaped by a bit set of STYLE flags. The style constructors build everything at once;
 * the boolean constructors only create the window, and the caller then runs initialize, which
 * calls createForm and then createButtonsPane. Buttons and Escape send the action commands "ok",
 * "cancel" or "close" to actionPerformed, which reflectively calls the public method of the same
 * name, while the window's close box calls close or cancel directly. The static showDialog methods
 * wrap a given form in a private modal subclass and report whether OK ended it.
 */
package com.obdelio.guiutil;

import com.obdelio.util.ThrowableUtil;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.Method;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

/**
 * Base class of dialog boxes.
 */
public abstract class DialogBase extends JDialog
    implements ActionListener
{
    /**
     * Flags are ORed together and each is tested with a bitwise AND. The buttons pane treats
     * STYLE_OK_CANCEL_BUTTONS and STYLE_CLOSE_BUTTON as alternatives, so a style should carry
     * exactly one of them.
     */
    protected static final int STYLE_MODAL			= 0x0001;
    protected static final int STYLE_RESIZABLE			= 0x0002;
    protected static final int STYLE_FORM_MARGINS		= 0x0004;
    protected static final int STYLE_BUTTONS_VGAP		= 0x0008;
    protected static final int STYLE_OK_CANCEL_BUTTONS	= 0x0010;
    protected static final int STYLE_CLOSE_BUTTON		= 0x0020;
    protected static final int STYLE_HELP_BUTTON		= 0x0040;
    protected static final int STYLE_BUTTONS_AT_RIGHT	= 0x0080;

    /**
     * Set by initialize from the component passed in; DialogImpl.showDialog centers the dialog on
     * it.
     */
    protected Component dialogAnchor;
    /**
     * Filled by createButtonsPane with OK first, when present, and Cancel or Close last; the Help
     * button is never stored here.
     */
    protected JButton[] dialogButtons;
    /**
     * Stays null unless STYLE_HELP_BUTTON is set, in which case setHelpId does nothing.
     */
    protected JButton helpButton;

    /**
     * initialize runs inside this constructor, so createForm is called before a subclass's own
     * field initializers and constructor body have run.
     */
    protected DialogBase(Dialog dialog,
	String title, int style)
    {
	this(dialog, title, (style & STYLE_MODAL) != 0);

	initialize(dialog, style);
    }

    protected DialogBase(Component comp,
	String title, int style)
    {
	this(comp, title, (style & STYLE_MODAL) != 0);

	initialize(comp, style);
    }

    /**
     * Builds no content; the caller must call initialize afterwards.
     */
    protected DialogBase(Dialog dialog,
	String title, boolean modal)
    {
	super(dialog, title, modal);
    }

    protected DialogBase(Component comp,
	String title, boolean modal)
    {
	super(AWTUtil.getFrame(comp), title, modal);
    }

    protected void initialize(Component comp, final int style)
    {
	this.dialogAnchor = AWTUtil.getDialogAnchor(comp);

	// The window is not hidden automatically; the listener below calls close() for a Close-button
	// style and cancel() otherwise, and those methods decide whether to hide and dispose.
	setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
	addWindowListener(new WindowAdapter() {
	    public void windowClosing(WindowEvent e) {
		if ((style & STYLE_CLOSE_BUTTON) != 0)
		    close();
		else
		    cancel();
	    }
	});

	// The default content pane that JRootPane creates is a JPanel, so this cast holds unless a
	// subclass has replaced it.
	JPanel pane = (JPanel) getContentPane();
	pane.setLayout(new GridBagLayout());

	// Escape closes or cancels the dialog.
	pane.registerKeyboardAction(this, 
	    ((style & STYLE_CLOSE_BUTTON) != 0) ? "close" : "cancel",
	    KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
	    JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

	// One constraints object serves both rows; insets and anchor set for the form row are
	// overwritten before the buttons row is added.
	GridBagConstraints gbc = new GridBagConstraints();

	// Without form margins, the form cell keeps zero insets.
	if ((style & STYLE_FORM_MARGINS) != 0)
	{
	    gbc.insets.top = 5;
	    gbc.insets.bottom = 5;
	    gbc.insets.left = 5;
	    gbc.insets.right = 5;
	}

	gbc.anchor = GridBagConstraints.CENTER;

	gbc.gridx = 0;
	gbc.gridy = 0;

	gbc.fill = GridBagConstraints.BOTH;
	gbc.weightx = 1.0; // <- controls initial dialog width.
	gbc.weighty = 1.0; // <- controls initial dialog height.

	pane.add(createForm(), gbc);

	// The buttons row gets no fill and no weight, so it keeps its preferred size and stays
	// centered unless createButtonsPane moves the anchor.
	gbc.gridy++;

	gbc.fill = GridBagConstraints.NONE;
	gbc.weightx = 0.0;
	gbc.weighty = 0.0;

	// STYLE_BUTTONS_VGAP puts 15 pixels between the form and the buttons instead of none.
	if ((style & STYLE_BUTTONS_VGAP) != 0)
	    gbc.insets.top = 15;
	else
	    gbc.insets.top = 0;

	gbc.insets.bottom = 5;
	gbc.insets.left = 5;
	gbc.insets.right = 5;

	// gbc is passed in because createButtonsPane may change its anchor. A dialog which places its
	// buttons in its form returns no buttons pane.
	Component buttonsPane = createButtonsPane(style, gbc);
	if (buttonsPane != null)
	    pane.add(buttonsPane, gbc);

	// pack sizes the dialog to the preferred sizes of the form and the buttons before resizing is
	// allowed or forbidden.
	pack();
	setResizable((style & STYLE_RESIZABLE) != 0);
    }

    protected Component createButtonsPane(int style,
	GridBagConstraints gbc)
    {
	// A single Close button, otherwise OK and Cancel buttons.
	int buttonCount = ((style & STYLE_CLOSE_BUTTON) != 0) ? 1 : 2;
	dialogButtons = new JButton[buttonCount];

	int gridCols = buttonCount;
	if ((style & STYLE_HELP_BUTTON) != 0)
	    ++gridCols;

	// Right-aligned buttons sit 5 pixels apart, centered ones 10; GridLayout gives every button
	// the same width.
	int gap = ((style & STYLE_BUTTONS_AT_RIGHT) != 0) ? 5 : 10;
	JPanel panel = new JPanel(new GridLayout(1, gridCols, gap, 0));
	int i = 0;

	if ((style & STYLE_OK_CANCEL_BUTTONS) != 0)
	{
	    dialogButtons[i] = new JButton();
	    DialogUtil.setOKText(dialogButtons[i]);
	    dialogButtons[i].setActionCommand("ok");
	    dialogButtons[i].addActionListener(this);
	    panel.add(dialogButtons[i]);

	    ++i;
	}

	if ((style & STYLE_HELP_BUTTON) != 0)
	{
	    helpButton = new JButton();
	    DialogUtil.setHelpText(helpButton);
	    panel.add(helpButton);

	    // A null id makes setHelpId derive the id from the class name.
	    setHelpId(null);
	}

	// i is 1 after an OK button, otherwise 0, so this fills the last slot.
	dialogButtons[i] = new JButton();

	if ((style & STYLE_OK_CANCEL_BUTTONS) != 0)
	{
	    DialogUtil.setCancelText(dialogButtons[i]);
	    dialogButtons[i].setActionCommand("cancel");
	}
	else // STYLE_CLOSE_BUTTON
	{
	    DialogUtil.setCloseText(dialogButtons[i]);
	    dialogButtons[i].setActionCommand("close");
	}

	dialogButtons[i].addActionListener(this);
	panel.add(dialogButtons[i]);

	// This changes the gbc that initialize then uses to add the panel.
	if ((style & STYLE_BUTTONS_AT_RIGHT) != 0)
	    gbc.anchor = GridBagConstraints.EAST;

	return panel;
    }

    public void setHelpId(String helpId)
    {
	if (helpButton != null)
	{
	    if (helpId == null)
	    {
		// getClass() gives the runtime subclass, so each dialog type has its own default id; for
		// example a nested class Outer$Inner becomes Outer.Inner.
		helpId = getClass().getName();

		// Nested class names: replace '$' by '.'.
		if (helpId.indexOf('$') >= 0)
		    helpId = helpId.replace('$', '.');
	    }

	    DialogUtil.setHelpButton(helpButton, helpId);
	}
    }

    /**
     * Called once by initialize; the returned component fills the top cell and takes all extra
     * space.
     */
    protected abstract Component createForm();

    // Action commands are dispatched to the public methods of the same name.

    public void actionPerformed(ActionEvent e)
    {
	String command = e.getActionCommand();

	// Actions without a command are ignored.
	if (command == null || command.length() == 0)
	    return;

	Class dialogClass = getClass();
	Method method;

	// First try public void command().

	method = null;

	try
	{
	    // getMethod finds only public methods, inherited ones included, so the base ok, cancel and
	    // close are found when a subclass does not override them.
	    method = dialogClass.getMethod(command, NO_PARAMETER_TYPES);
	}
	catch (NoSuchMethodException ex)
	{
	}

	if (method != null)
	{
	    try
	    {
		method.invoke(this, NO_ARGUMENTS);
	    }
	    catch (Exception ex)
	    {
		// Exceptions thrown by the invoked method arrive wrapped by reflection and are reported,
		// not rethrown.
		reportActionError(dialogClass, command, 
		    ThrowableUtil.detailedReason(ex));
	    }

	    return;
	}

	// Then try public void command(int modifiers).

	method = null;

	try
	{
	    method = dialogClass.getMethod(command, INT_PARAMETER_TYPES);
	}
	catch (NoSuchMethodException ex)
	{
	}

	if (method != null)
	{
	    try
	    {
		// The int variant receives the event's modifier bits, such as those of Shift or Ctrl.
		method.invoke(this, new Object[] {new Integer(e.getModifiers())});
	    }
	    catch (Exception ex)
	    {
		reportActionError(dialogClass, command, 
		    ThrowableUtil.detailedReason(ex));
	    }

	    return;
	}

	// Otherwise complain, except for "comboBoxEdited".

	if (!"comboBoxEdited".equals(command))
	    reportActionError(dialogClass, command, "no corresponding public method");
    }

    private final void reportActionError(Class<?> dialogClass,
	String command, String reason)
    {
	// Failures are only printed to standard error; the dialog stays as it was.
	System.err.println("Dialog box " + dialogClass.getName() +
	    ": cannot invoke command \"" + command + "\":\n" + reason);
    }

    private static final Class<?>[] NO_PARAMETER_TYPES = new Class[0];
    private static final Object[] NO_ARGUMENTS = new Object[0];
    private static final Class<?>[] INT_PARAMETER_TYPES =
	new Class[] {java.lang.Integer.TYPE};

    /**
     * The base action methods throw, so a subclass must override each one its buttons, Escape or
     * close box can reach.
     */
    public void ok()
    {
	throw new RuntimeException("ok() must be implemented by subclass");
    }

    public void cancel()
    {
	throw new RuntimeException("cancel() must be implemented by subclass");
    }

    public void close()
    {
	throw new RuntimeException("close() must be implemented by subclass");
    }

    /**
     * Initializes the glass pane of this dialog box.
     */
    protected void initGlassPane()
    {
	DialogUtil.initGlassPane(this);
    }

    /**
     * Toggles dialog cursor between "wait" and "default".
     */
    public void waitCursor(boolean b)
    {
	DialogUtil.waitCursor(this, b);
    }

    ////////////////////////////////////////////////////////////////////////

    /**
     * Shows a modal dialog box containing specified form.
     * Returns <code>true</code> if the dialog was closed using OK.
     */
    public static boolean
    showDialog(Dialog parent, String title, int style,
	Component form, Component focusComp, Icon icon, String text)
    {
	// The dialog is modal, so this blocks until ok, cancel or close hides it.
	DialogImpl dialog = new DialogImpl(parent, title, style,
	    form, icon, text);
	return dialog.showDialog(focusComp);
    }

    public static boolean
    showDialog(Component comp, String title, int style,
	Component form, Component focusComp, Icon icon, String text)
    {
	DialogImpl dialog = new DialogImpl(comp, title, style,
	    form, icon, text);
	return dialog.showDialog(focusComp);
    }

    /**
     * Always modal whatever the style says, since it passes true to the boolean constructor.
     */
    private static final class DialogImpl extends DialogBase
    {
	private Component form;
	private Icon icon;
	private String text;
	private boolean ok;

	public DialogImpl(Dialog parent, String title, int style,
	    Component form, Icon icon, String text)
	{
	    super(parent, title, true);

	    initialize(parent, style, form, icon, text);
	}

	public DialogImpl(Component comp, String title, int style,
	    Component form, Icon icon, String text)
	{
	    super(comp, title, true);

	    initialize(comp, style, form, icon, text);
	}

	private void initialize(Component comp, int style,
	    Component form, Icon icon, String text)
	{
	    // The fields are stored before super.initialize because createForm reads them during that
	    // call.
	    this.form = form;
	    this.icon = icon;
	    this.text = text;

	    super.initialize(comp, style);
	}

	protected Component createForm()
	{
	    // With neither icon nor text, the form is used as it is, without a wrapping panel.
	    if (icon == null && text == null)
		return form;

	    JPanel pane = new JPanel(new GridBagLayout());
	    GridBagConstraints gbc = new GridBagConstraints();

	    gbc.gridx = 0;
	    gbc.gridy = 0;

	    if (icon != null)
	    {
		JLabel iconLabel = new JLabel(icon);
		// With text present the icon spans two rows, so the text at row 0 and the form at row 1
		// both sit to its right.
		gbc.gridheight = text != null ? 2 : 1;
		gbc.anchor = GridBagConstraints.NORTH;
		gbc.insets.right = 5;

		pane.add(iconLabel, gbc);

		++gbc.gridx;
		gbc.gridheight = 1;
	    }

	    if (text != null)
	    {
		MultiLineJLabel textLabel = new MultiLineJLabel(text);
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.insets.right = 0;
		gbc.insets.bottom = 5;

		pane.add(textLabel, gbc);

		// Moves the form below the text.
		++gbc.gridy;
	    }

	    gbc.fill = GridBagConstraints.BOTH;
	    gbc.weightx = 1.0; // <- controls initial dialog width.
	    gbc.weighty = 1.0; // <- controls initial dialog height.

	    gbc.anchor = GridBagConstraints.NORTHWEST;
	    gbc.insets.right = 0;
	    gbc.insets.bottom = 0;

	    pane.add(form, gbc);

	    return pane;
	}

	public void ok()
	{
	    ok = true;
	    setVisible(false);
	    dispose();
	}

	public void cancel()
	{
	    setVisible(false);
	    dispose();
	}

	public void close()
	{
	    setVisible(false);
	    dispose();
	}

	public boolean showDialog(Component focusComp)
	{
	    // The first button, OK when present, otherwise Close or Cancel, becomes the Enter-key
	    // default.
	    getRootPane().setDefaultButton(dialogButtons[0]);

	    pack();
	    setLocationRelativeTo(dialogAnchor);

	    if (focusComp != null)
		focusComp.requestFocus();

	    // setVisible(true) blocks for this modal dialog; only ok() sets the flag, so Escape,
	    // Cancel or the close box return false.
	    ok = false;
	    setVisible(true);
	    return ok;
	}
    }
}
