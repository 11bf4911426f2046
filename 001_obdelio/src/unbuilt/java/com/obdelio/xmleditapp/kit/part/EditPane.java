/*
 * Builds a Swing panel with a toolbar of six toggle buttons above a field chooser, and uses it to
 * run the replace, insert (before, into, after), convert and wrap commands. A button click finds
 * the active document view, then runs prepare followed by execute on the matching command. It
 * passes the parameter string read from the matching EditAction part. The public prepare method
 * fills the chooser, records a pending command and its parameter, and selects the matching button;
 * fieldSelected later executes that pending command with the chosen field, or cancels. Focus moves
 * later on the event thread in run(), either to the chooser's text field or back to the document
 * view. initApp must run before any button is used, because it fetches the four commands and six
 * EditAction parts.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.IconResource;
import com.obdelio.xmledit.cmd.edit.ChooseFieldCommand;
import com.obdelio.xmledit.cmd.edit.FieldChoice;
import com.obdelio.xmledit.cmd.edit.FieldChooser;
import com.obdelio.xmledit.cmd.edit.FieldChooserEvent;
import com.obdelio.xmledit.cmd.edit.FieldChooserListener;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppPane;
import com.obdelio.xmleditapp.kit.EditAction;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Insert/Replace/Convert... panel.
 *
 * <p>
 * See ReplaceCmd, InsertCmd, ConvertCmd and WrapCmd 
 * for more information on {@link #pendingCommand}, {@link #pendingCommandParameter}.
 */
public class EditPane extends JPanel 
    implements AppPane, FieldChooserListener, ActionListener, Runnable
{
    /**
     * Held only for the AppPane getters and setters; no other method in this panel reads these
     * three fields.
     */
    protected String label;
    protected Icon icon;
    protected String helpId;

    /**
     * Set by initApp; every action and focus path dereferences it, so none of them works before
     * initApp has run.
     */
    protected App app;
    protected String id;

    protected JToolBar toolBar;
    protected JToggleButton replaceButton;
    /**
     * The three insert buttons all drive the single insertCommand and differ only in the parameter
     * they pass.
     */
    protected JToggleButton insertBeforeButton;
    protected JToggleButton insertButton;
    protected JToggleButton insertAfterButton;
    protected JToggleButton convertButton;
    protected JToggleButton wrapButton;
    protected FieldChooser fieldChooser;

    /**
     * Each EditAction part supplies its button's parameter string, tool tip and enabled state.
     */
    protected EditAction replaceAction;
    protected EditAction insertBeforeAction;
    protected EditAction insertAction;
    protected EditAction insertAfterAction;
    protected EditAction convertAction;
    protected EditAction wrapAction;
    
    /**
     * Fetched from the Commands registry in initApp and compared by identity with pendingCommand
     * to pick the command to execute.
     */
    protected ReplaceCmd replaceCommand;
    protected InsertCmd insertCommand;
    protected ConvertCmd convertCommand;
    protected WrapCmd wrapCommand;

    // Command waiting for the user to choose a field.
    protected ChooseFieldCommand pendingCommand = null;

    // Parameter of pendingCommand.
    protected String pendingCommandParameter = null;

    /**
     * Chooses where run() sends focus: true means the chooser's text field, false means the active
     * document view; it is set just before each invokeLater(this).
     */
    protected boolean focusField;

    /**
     * Static, so every EditPane shares these values and each call to initApp overwrites them.
     */
    protected static String replaceParameter;
    protected static String insertBeforeParameter;
    protected static String insertParameter;
    protected static String insertAfterParameter;
    protected static String convertParameter;
    protected static String wrapParameter;

    public EditPane()
    {
	// The toolbar sits in grid row 0 and the field chooser in row 1.
	super(new GridBagLayout());

	// Pressing Escape while any component inside the panel has focus delivers the "cancel" action
	// command to actionPerformed.
	registerKeyboardAction(this, "cancel", 
			       KeyStroke.getKeyStroke("pressed ESCAPE"),
			       WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
	
	GridBagConstraints gridBagConstraints = new GridBagConstraints();

	// --------------------------------------------------------------	

	toolBar = new JToolBar();

	gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
	gridBagConstraints.weightx = 1.0;
	gridBagConstraints.gridx = 0;
	gridBagConstraints.gridy = 0;
	add(toolBar, DialogUtil.px(gridBagConstraints));
	
	// --------------------------------------------------------------

	boolean adding = DialogUtil.isAddingMnemonics();
	// Mnemonics are turned off only while the chooser is built; the saved value is then restored,
	// so the global setting is left unchanged.
	DialogUtil.setAddingMnemonics(false);
	
	fieldChooser = new FieldChooser(8, 20);

	DialogUtil.setAddingMnemonics(adding);
	
	fieldChooser.addFieldChooserListener(this);

	// --------------------------------------------------------------

	gridBagConstraints.gridy++;
	// The same constraints object is reused, so gridx stays 0 and weightx stays 1; the chooser
	// also takes all extra vertical space.
	gridBagConstraints.fill = GridBagConstraints.BOTH;
	gridBagConstraints.weighty = 1.0;
	add(fieldChooser, DialogUtil.px(gridBagConstraints));
	
	// The chooser starts empty until prepare fills it.
	fieldChooser.clearForm();

	// --------------------------------------------------------------

	replaceButton = new JToggleButton();
	configureButton(replaceButton, "replace");
	// The action command string must match a branch in actionPerformed, or clicks on this button
	// are ignored.
	replaceButton.setActionCommand("replace");
	replaceButton.addActionListener(this);
	toolBar.add(replaceButton);
	
	toolBar.addSeparator();
	
	insertBeforeButton = new JToggleButton();
	configureButton(insertBeforeButton, "insertBefore");
	insertBeforeButton.setActionCommand("insertBefore");
	insertBeforeButton.addActionListener(this);
	toolBar.add(insertBeforeButton);
	
	insertButton = new JToggleButton();
	configureButton(insertButton, "insert");
	insertButton.setActionCommand("insert");
	insertButton.addActionListener(this);
	toolBar.add(insertButton);
	
	insertAfterButton = new JToggleButton();
	configureButton(insertAfterButton, "insertAfter");
	insertAfterButton.setActionCommand("insertAfter");
	insertAfterButton.addActionListener(this);
	toolBar.add(insertAfterButton);
	
	toolBar.addSeparator();
	
	convertButton = new JToggleButton();
	configureButton(convertButton, "convert");
	convertButton.setActionCommand("convert");
	convertButton.addActionListener(this);
	toolBar.add(convertButton);
	
	wrapButton = new JToggleButton();
	configureButton(wrapButton, "wrap");
	wrapButton.setActionCommand("wrap");
	wrapButton.addActionListener(this);
	toolBar.add(wrapButton);
	
	DialogUtil.configureToolBar(toolBar);
    }

    protected void configureButton(AbstractButton button, String name)
    {
	// Loads the icon from "<name>.png" next to EditPane's class; because the same icon is set as
	// the disabled icon, a disabled button shows the same image.
	Icon icon = new IconResource(EditPane.class, name+".png");
	button.setIcon(icon);
	button.setDisabledIcon(icon);
    }

    // FieldChooserListener ---------------------------------------------------

    public void fieldSelected(FieldChooserEvent ev)
    {
	FieldChoice field = ev.choice;

	// A null choice is how the chooser reports that the user cancelled.
	if (field == null) { // cancelled
	    cancel();
	} else {
	    DocumentView editor = app.checkActiveDocumentView();
	    // With no active view, the method returns at once: the pending command stays set and focus
	    // is not moved.
	    if (editor == null) {
		return;
	    }

	    // The pending command is matched by identity. For insertCommand, the stored parameter
	    // tells before, into and after apart. If nothing matches, nothing is executed, but focus
	    // still returns to the view.
	    if (pendingCommand == insertCommand) {
		// prepare is run again with -1, -1 coordinates, and execute runs with the chosen field
		// only if prepare succeeds.
		if (insertCommand.prepare(editor, pendingCommandParameter, 
					  -1, -1)) {
		    insertCommand.execute(editor, pendingCommandParameter, 
					  field);
		}		
	    } else if (pendingCommand == convertCommand) {
		if (convertCommand.prepare(editor, pendingCommandParameter, 
					   -1, -1)) {
		    convertCommand.execute(editor, pendingCommandParameter, 
					   field);
		}
	    } else if (pendingCommand == wrapCommand) {
		if (wrapCommand.prepare(editor, 
					pendingCommandParameter, -1, -1)) {
		    wrapCommand.execute(editor, 
					pendingCommandParameter, field);
		}
	    } else if (pendingCommand == replaceCommand) {
		if (replaceCommand.prepare(editor, pendingCommandParameter, 
					   -1, -1)) {
		    replaceCommand.execute(editor, pendingCommandParameter, 
					   field);
		}		
	    }

	    focusField = false;
	    // Defers the focus change to run(), so it happens after the current event has been
	    // handled.
	    SwingUtilities.invokeLater(this);
	}	
    }
    
    public void run()
    {
	if (focusField) {
	    fieldChooser.getTextField().requestFocus();
	} else {
	    DocumentView editor = app.checkActiveDocumentView();
	    if (editor != null) {
		editor.requestFocus();
	    }
	}	
    }
    
    protected void cancel()
    {
	// Cancelling with no pending command only returns focus to the document view.
	if (pendingCommand != null) {
	    unsetPendingCommand();
	}

	focusField = false;
	SwingUtilities.invokeLater(this);	
    }

    protected void unsetPendingCommand()
    {
	// Empties the chooser, forgets the pending command and its parameter, and deselects all six
	// buttons, so none appears selected afterwards.
	fieldChooser.clearForm();
	
	pendingCommand = null;
	pendingCommandParameter = null;

	replaceButton.setSelected(false);
	insertBeforeButton.setSelected(false);
	insertButton.setSelected(false);
	insertAfterButton.setSelected(false);
	convertButton.setSelected(false);
	wrapButton.setSelected(false);	
    }
    
    // ActionListener ---------------------------------------------------------

    public void actionPerformed(ActionEvent ev)
    {
	String actionCommand = ev.getActionCommand();

	// "cancel" comes from the Escape key binding; any unknown action command is ignored.
	if (actionCommand.equals("replace")) {
	    replace();
	} else if (actionCommand.equals("insertBefore")) {
	    insertBefore();
	} else if (actionCommand.equals("insert")) {
	    insert();
	} else if (actionCommand.equals("insertAfter")) {
	    insertAfter();
	} else if (actionCommand.equals("convert")) {
	    convert();
	} else if (actionCommand.equals("wrap")) {
	    wrap();
	} else if (actionCommand.equals("cancel")) {
	    cancel();
	}
    }

    /**
     * Each of the six action methods follows this pattern: it does nothing without an active view;
     * otherwise it runs prepare and then execute at -1, -1 with the parameter cached from its
     * EditAction.
     */
    protected void replace()
    {
	DocumentView editor = app.checkActiveDocumentView();
	if (editor == null) {
	    return;
	}

	if (replaceCommand.prepare(editor, replaceParameter, -1, -1)) {
	    replaceCommand.execute(editor, replaceParameter, -1, -1);	    
	}
    }

    /**
     * insertBefore, insert and insertAfter all use insertCommand; only the static parameter passed
     * differs.
     */
    protected void insertBefore()
    {
	DocumentView editor = app.checkActiveDocumentView();
	if (editor == null) {
	    return;
	}

	if (insertCommand.prepare(editor, insertBeforeParameter, -1, -1)) {
	    insertCommand.execute(editor, insertBeforeParameter, -1, -1);
	}
    }   

    protected void insert()
    {
	DocumentView editor = app.checkActiveDocumentView();
	if (editor == null) {
	    return;
	}

	if (insertCommand.prepare(editor, insertParameter, -1, -1)) {
	    insertCommand.execute(editor, insertParameter, -1, -1);
	}
    }

    protected void insertAfter()
    {
	DocumentView editor = app.checkActiveDocumentView();
	if (editor == null) {
	    return;
	}

	if (insertCommand.prepare(editor, insertAfterParameter, -1, -1)) {
	    insertCommand.execute(editor, insertAfterParameter, -1, -1);
	}
    }    

    protected void convert()
    {
	DocumentView editor = app.checkActiveDocumentView();
	if (editor == null) {
	    return;
	}

	if (convertCommand.prepare(editor, convertParameter, -1, -1)) {
	    convertCommand.execute(editor, convertParameter, -1, -1);
	}
    }

    protected void wrap()
    {
	DocumentView editor = app.checkActiveDocumentView();
	if (editor == null) {
	    return;
	}

	if (wrapCommand.prepare(editor, wrapParameter, -1, -1)) {
	    wrapCommand.execute(editor, wrapParameter, -1, -1);
	}
    }
    
    // Misc -------------------------------------------------------------------
    
    public void prepare(ChooseFieldCommand.FieldChoices fieldChoices,
			ChooseFieldCommand pendingCommand,
			String pendingCommandParameter)
    {
	// Fills the chooser with the offered choices and their context before recording the pending
	// command.
	fieldChooser.fillForm(fieldChoices.choices, fieldChoices.context);

	this.pendingCommand = pendingCommand;
	this.pendingCommandParameter = pendingCommandParameter;

	// Button selection mirrors the pending command. An insert command is matched to its button by
	// parameter prefix, so a parameter starting with "after" selects only insertAfterButton. For
	// insertCommand the parameter must not be null, since startsWith is called on it.
	replaceButton.setSelected(this.pendingCommand == replaceCommand);
	
	insertBeforeButton.setSelected(this.pendingCommand == insertCommand &&
		this.pendingCommandParameter.startsWith("before"));
	insertButton.setSelected(this.pendingCommand == insertCommand &&
		this.pendingCommandParameter.startsWith("into"));
	insertAfterButton.setSelected(this.pendingCommand == insertCommand &&
		this.pendingCommandParameter.startsWith("after"));

	convertButton.setSelected(this.pendingCommand == convertCommand);
	wrapButton.setSelected(this.pendingCommand == wrapCommand);

	// Once this panel is displayed, give the input focus back to the
	// text field of our fieldChooser.
	focusField = true;
	// Unlike cancel and fieldSelected, this sets focusField to true, so run() focuses the
	// chooser's text field.
	SwingUtilities.invokeLater(this);
    }
    
    // AppPart ----------------------------------------------------------------

    public void setLabel(String label)
    {
	this.label = label;
    }
    
    public String getLabel()
    {
	return label;
    }
    
    public void setIcon(Icon icon)
    {
	this.icon = icon;
    }

    public Icon getIcon()
    {
	return icon;
    }
    
    public void setHelpId(String helpId)
    {
	this.helpId = helpId;
    }

    public String getHelpId()
    {
	return helpId;
    }

    public void initApp(App app, String id)
    {
	this.app = app;
	this.id = id;
	
	// Each command must already be registered under its name with the expected class; a null or
	// mistyped entry aborts with IllegalStateException.
	Command command = Commands.getCommand("replace");
	if (command == null || !(command instanceof ReplaceCmd)) {
	    throw new IllegalStateException(
		"an instance of " +
		"'com.obdelio.xmleditapp.kit.part.ReplaceCmd' " +
		"should have been registered as command 'replace'");
	}
	this.replaceCommand = (ReplaceCmd) command;

	command = Commands.getCommand("insert");
	if (command == null || !(command instanceof InsertCmd)) {
	    throw new IllegalStateException(
		"an instance of " +
		"'com.obdelio.xmleditapp.kit.part.InsertCmd' " +
		"should have been registered as command 'insert'");
	}
	this.insertCommand = (InsertCmd) command;

	command = Commands.getCommand("convert");
	if (command == null || !(command instanceof ConvertCmd)) {
	    throw new IllegalStateException(
		"an instance of " +
		"'com.obdelio.xmleditapp.kit.part.ConvertCmd' " +
		"should have been registered as command 'convert'");
	}
	this.convertCommand = (ConvertCmd) command;

	command = Commands.getCommand("wrap");
	if (command == null || !(command instanceof WrapCmd)) {
	    throw new IllegalStateException(
		"an instance of " +
		"'com.obdelio.xmleditapp.kit.part.WrapCmd' " +
		"should have been registered as command 'wrap'");
	}
	this.wrapCommand = (WrapCmd) command;	

	Object part;

	// Each action part must already be added to the app; a part that is present but not an
	// EditAction fails the cast with ClassCastException.
	part = app.getPart("replaceAction");
	if (part == null) {
	    throw new IllegalStateException(
		"AppPart 'replaceAction' must be added before 'editPane'");
	}
	this.replaceAction = (EditAction) part;

	part = app.getPart("insertBeforeAction");
	if (part == null) {
	    throw new IllegalStateException(
		"AppPart 'insertBeforeAction' must be added before 'editPane'");
	}
	this.insertBeforeAction = (EditAction) part;
	
	part = app.getPart("insertAction");
	if (part == null) {
	    throw new IllegalStateException(
		"AppPart 'insertAction' must be added before 'editPane'");
	}
	this.insertAction = (EditAction) part;

	part = app.getPart("insertAfterAction");
	if (part == null) {
	    throw new IllegalStateException(
		"AppPart 'insertAfterAction' must be added before 'editPane'");
	}
	this.insertAfterAction = (EditAction) part;

	part = app.getPart("convertAction");
	if (part == null) {
	    throw new IllegalStateException(
		"AppPart 'convertAction' must be added before 'editPane'");
	}
	this.convertAction = (EditAction) part;

	part = app.getPart("wrapAction");
	if (part == null) {
	    throw new IllegalStateException(
		"AppPart 'wrapAction' must be added before 'editPane'");
	}
	this.wrapAction = (EditAction) part;
	
	// The parameters are read once here and cached; later changes to an action's parameter are not
	// seen until initApp runs again.
	replaceParameter = replaceAction.getParameter();
	insertBeforeParameter = insertBeforeAction.getParameter();
	insertParameter = insertAction.getParameter();
	insertAfterParameter = insertAfterAction.getParameter();
	convertParameter = convertAction.getParameter();
	wrapParameter = wrapAction.getParameter();

	replaceButton.setToolTipText(replaceAction.getToolTip());
	insertBeforeButton.setToolTipText(insertBeforeAction.getToolTip());
	insertButton.setToolTipText(insertAction.getToolTip());
	insertAfterButton.setToolTipText(insertAfterAction.getToolTip());
	convertButton.setToolTipText(convertAction.getToolTip());
	wrapButton.setToolTipText(wrapAction.getToolTip());
    }

    public App getApp()
    {
	return app;
    }
    
    public String getId()
    {
	return id;
    }
	
    public void applyPreferences()
    {
    }
    
    public void flushPreferences()
    {
    }
	
    /**
     * A change of active editor and a change of namespace prefixes both go through the same
     * refresh of enabled states.
     */
    public void activeEditorChanged()
    {
	editingContextChanged();
    }
    
    public void saveStateChanged()
    {
	// ignore
    }
	
    public void undoStateChanged()
    {
	// ignore
    }
	
    public void validityStateChanged()
    {
	// ignore
    }
	
    public void namespacePrefixesChanged()
    {
	editingContextChanged();
    }
	
    public void editingContextChanged()
    {
	// Each button is enabled exactly when its EditAction is enabled.
	replaceButton.setEnabled(replaceAction.isEnabled());
	insertBeforeButton.setEnabled(insertBeforeAction.isEnabled());
	insertButton.setEnabled(insertAction.isEnabled());
	insertAfterButton.setEnabled(insertAfterAction.isEnabled());
	convertButton.setEnabled(convertAction.isEnabled());
	wrapButton.setEnabled(wrapAction.isEnabled());
		
	// Outdated field choices.
	if (pendingCommand != null) {
	    // Any context change throws away a pending field choice, because the listed choices no
	    // longer match the current editing position.
	    unsetPendingCommand();
	}
    }
	
    public boolean isEditingContextSensitive()
    {
	return true;
    }
    
    public void destroyApp()
    {
    }
}
