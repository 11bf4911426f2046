/*
 * Shows a toolbar of six toggle buttons above a field chooser and runs the replace, insert,
 * convert and wrap commands on the active document view. A button click reaches actionPerformed,
 * which calls a method that prepares and, if preparation succeeds, executes the matching command
 * with a parameter copied from an EditAction part. When a command needs the user to pick a field,
 * it calls prepare here, which fills the chooser, records the pending command and selects its
 * button; fieldSelected later runs that command with the chosen field. Focus moves happen in run,
 * scheduled with invokeLater, with focusField choosing the target. initApp must run before any
 * button is used.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.guiutil.DialogUtil;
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
import java.awt.event.KeyEvent;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * A panel which exposes the so-called edit commands.
 */
public class EditPane extends JPanel
    implements AppPane, FieldChooserListener, ActionListener, Runnable
{
    protected String label;
    protected Icon icon;
    /**
     * label, icon and helpId are only stored and returned through the AppPart accessors.
     */
    protected String helpId;

    protected App app;
    /**
     * Identity given by initApp; app is null until then.
     */
    protected String id;

    protected JToolBar toolBar;
    protected JToggleButton replaceButton;
    protected JToggleButton insertBeforeButton;
    protected JToggleButton insertButton;
    protected JToggleButton insertAfterButton;
    protected JToggleButton convertButton;
    protected JToggleButton wrapButton;

    /**
     * Lists candidate fields while a command is pending and is cleared otherwise.
     */
    protected FieldChooser fieldChooser;

    /**
     * Action parts found in initApp; they supply each button's parameter and tooltip and decide
     * whether it is enabled.
     */
    protected EditAction replaceAction;
    protected EditAction insertBeforeAction;
    protected EditAction insertAction;
    protected EditAction insertAfterAction;
    protected EditAction convertAction;
    protected EditAction wrapAction;

    /**
     * The three insert buttons share insertCommand and differ only in the parameter passed to it.
     */
    protected ReplaceCmd replaceCommand;
    protected InsertCmd insertCommand;
    protected ConvertCmd convertCommand;
    protected WrapCmd wrapCommand;

    /**
     * Non-null only between prepare and a selection, cancel or context change; compared by
     * identity with the four command fields to find which one to run.
     */
    protected ChooseFieldCommand pendingCommand = null;
    protected String pendingCommandParameter = null;

    /**
     * Tells run where to put focus: true for the chooser's text field, false for the active view.
     */
    protected boolean focusField;

    /**
     * Static, so every EditPane shares the values copied by the most recent initApp.
     */
    protected static String replaceParameter;
    protected static String insertBeforeParameter;
    protected static String insertParameter;
    protected static String insertAfterParameter;
    protected static String convertParameter;
    protected static String wrapParameter;
    
    public EditPane()
    {
        super(new GridBagLayout());
        // Escape fires actionPerformed with the "cancel" command whenever focus is anywhere inside
        // this panel.
        registerKeyboardAction(this, "cancel", 
                               KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                               WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        
        // ---
        
        GridBagConstraints gbc = new GridBagConstraints();
        toolBar = new JToolBar();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        gbc.gridx = 0;
        gbc.gridy = 0;
        // Row 0 stretches only horizontally; the chooser in row 1 fills both directions and takes
        // all extra vertical space through weighty 1.0.
        add(toolBar, gbc);

        // Mnemonics are turned off only while the chooser is built, then the previous global
        // setting is restored so other dialogs keep theirs.
        boolean oldAddingMnemonics = DialogUtil.isAddingMnemonics();
        DialogUtil.setAddingMnemonics(false);
        fieldChooser = new FieldChooser(8, 20);
        DialogUtil.setAddingMnemonics(oldAddingMnemonics);
        fieldChooser.addFieldChooserListener(this);
        gbc.gridy++;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weighty = 1.0;
        add(fieldChooser, gbc);
        fieldChooser.clearForm();

        // Each button's action command equals the string tested in actionPerformed; changing one
        // without the other breaks the dispatch.
        replaceButton = new JToggleButton();
        configureButton(replaceButton, "replace");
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

        // Runs after all buttons are added so the toolbar setup covers every one of them.
        DialogUtil.configureToolBar(toolBar);
    }

    protected void configureButton(AbstractButton button, String icon)
    {
        // Loads the icon from a resource named after the button next to this class, so
        // "insertBefore" loads insertBefore.png from this package.
        button.setIcon(new ImageIcon(EditPane.class.getResource(icon + ".png")));
    }
    
    // FieldChooserListener:

    public void fieldSelected(FieldChooserEvent event)
    {
        FieldChoice choice;
        DocumentView view;

        choice = event.choice;
        // A null choice is treated the same as pressing Escape.
        if (choice == null) {
            // No choice made: cancel.
            cancel();
            return;
        }
        
        view = app.getActiveDocumentView();
        // With no active view the pending command and the filled chooser are left in place.
        if (view == null) {
            // No active editor anymore.
            return;
        }
        
        // Re-prepares the pending command with the same parameter and runs the execute overload
        // that takes the chosen field, skipping execution when prepare returns false.
        if (pendingCommand == insertCommand) {
            if (insertCommand.prepare(view, pendingCommandParameter, -1, -1)) {
                insertCommand.execute(view, pendingCommandParameter, choice);
            }
        } else if (pendingCommand == convertCommand) {
            if (convertCommand.prepare(view, pendingCommandParameter, -1, -1)) {
                convertCommand.execute(view, pendingCommandParameter, choice);
            }
        } else if (pendingCommand == wrapCommand) {
            if (wrapCommand.prepare(view, pendingCommandParameter, -1, -1)) {
                wrapCommand.execute(view, pendingCommandParameter, choice);
            }
        } else if (pendingCommand == replaceCommand) {
            if (replaceCommand.prepare(view, pendingCommandParameter, -1, -1)) {
                replaceCommand.execute(view, pendingCommandParameter, choice);
            }
        }
        
        focusField = false;
        // Deferred so the focus change happens after the chooser's own event handling has
        // finished.
        SwingUtilities.invokeLater(this); // to move focus into editor's view
    }
    
    // Runnable:

    public void run()
    {
        // Reached through invokeLater from prepare, cancel and fieldSelected; it does nothing if
        // no view is active.
        if (focusField) {
            fieldChooser.getTextField().requestFocus();
        } else {
            DocumentView view = app.getActiveDocumentView();
            if (view != null) {
                view.requestFocus();
            }
        }
    }

    // ---
    
    protected void cancel()
    {
        // Only a pending command is cleared; focus is returned to the view in either case.
        if (pendingCommand != null) {
            unsetPendingCommand();
        }
        
        focusField = false;
        SwingUtilities.invokeLater(this); // to move focus into editor's view
    }

    protected void unsetPendingCommand()
    {
        // Resets the chooser and pending state and deselects all six buttons, undoing everything
        // prepare set.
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
    
    // ActionListener:
    
    public void actionPerformed(ActionEvent event)
    {
        // Strings other than the seven listed are ignored.
        String actionCommand = event.getActionCommand();
        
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

    // ---
    
    protected void replace()
    {
        // replace and the five methods after it follow one pattern: they do nothing without an
        // active view, and they execute only if prepare returns true, passing -1 for both
        // coordinates.
        DocumentView view;

        view = app.getActiveDocumentView();
        if (view == null) return;

        if (replaceCommand.prepare(view, replaceParameter, -1, -1)) {
            replaceCommand.execute(view, replaceParameter, -1, -1);
        }
    }

    protected void insertBefore()
    {
        DocumentView view;

        view = app.getActiveDocumentView();
        if (view == null) return;

        // Same command as insert and insertAfter; only the parameter copied from
        // insertBeforeAction differs.
        if (insertCommand.prepare(view, insertBeforeParameter, -1, -1)) {
            insertCommand.execute(view, insertBeforeParameter, -1, -1);
        }
    }

    protected void insert()
    {
        DocumentView view;

        view = app.getActiveDocumentView();
        if (view == null) return;

        if (insertCommand.prepare(view, insertParameter, -1, -1)) {
            insertCommand.execute(view, insertParameter, -1, -1);
        }
    }

    protected void insertAfter()
    {
        DocumentView view;

        view = app.getActiveDocumentView();
        if (view == null) return;

        if (insertCommand.prepare(view, insertAfterParameter, -1, -1)) {
            insertCommand.execute(view, insertAfterParameter, -1, -1);
        }
    }

    protected void convert()
    {
        DocumentView view;

        view = app.getActiveDocumentView();
        if (view == null) return;

        if (convertCommand.prepare(view, convertParameter, -1, -1)) {
            convertCommand.execute(view, convertParameter, -1, -1);
        }
    }

    protected void wrap()
    {
        DocumentView view;

        view = app.getActiveDocumentView();
        if (view == null) return;

        if (wrapCommand.prepare(view, wrapParameter, -1, -1)) {
            wrapCommand.execute(view, wrapParameter, -1, -1);
        }
    }
    
    // ---
    
    /**
     * Prepares this edit pane to let the end-user choose a field.
     * <p>
     * The field chooser is filled with the fields passed as argument and
     * the pending command is remembered. This command will be executed
     * when the end-user selects a field.
     * 
     * @param choices fields and editing context used to fill the field
     * chooser.
     * 
     * @param pendingCommand the command to be executed once a field
     * has been selected.
     * 
     * @param pendingCommandParameter parameter of the pending command.
     */
    public void prepare(ChooseFieldCommand.FieldChoices choices, 
                        ChooseFieldCommand pendingCommand,
                        String pendingCommandParameter)
    {
        // Fills the chooser from the choices and their editing context before the pending state is
        // recorded.
        fieldChooser.fillForm(choices.choices, choices.context);

        this.pendingCommand = pendingCommand;
        this.pendingCommandParameter = pendingCommandParameter;
        
        boolean selected;
        
        selected = (this.pendingCommand == replaceCommand);
        replaceButton.setSelected(selected);
        
        // The three insert buttons are told apart by the parameter's prefix; for example, a
        // parameter starting with "after" selects only insertAfterButton, and one starting with
        // none of the three prefixes selects none. Each test reads the parameter only when the
        // pending command is insertCommand.
        selected = (this.pendingCommand == insertCommand &&
                    this.pendingCommandParameter.startsWith("before"));
        insertBeforeButton.setSelected(selected);
        
        selected = (this.pendingCommand == insertCommand &&
                    this.pendingCommandParameter.startsWith("into"));
        insertButton.setSelected(selected);
        
        selected = (this.pendingCommand == insertCommand &&
                    this.pendingCommandParameter.startsWith("after"));
        insertAfterButton.setSelected(selected);
        
        selected = (this.pendingCommand == convertCommand);
        convertButton.setSelected(selected);
        
        selected = (this.pendingCommand == wrapCommand);
        wrapButton.setSelected(selected);
        
        // The deferred run then puts focus into the chooser's text field so the user can type a
        // field at once.
        focusField = true;
        
        SwingUtilities.invokeLater(this);
    }
    
    // AppPart:
    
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
        Command command;

        // Fails fast: each command must be registered under its name as the matching class here,
        // or an IllegalStateException stops initialization.
        this.app = app;
        this.id = id;

        command = Commands.getCommand("replace");
        if (command != null && command instanceof ReplaceCmd) {
            replaceCommand = (ReplaceCmd) command;
            replaceCommand.initApp(app);
        } else {
            throw new IllegalStateException("an instance of '" + 
                        "com.obdelio.xmleditapp.kit.part.ReplaceCmd"  + 
                        "' should have been registered as command '" +
                        "replace" + "'");
        }

        command = Commands.getCommand("insert");
        if (command != null && command instanceof InsertCmd) {
            // InsertCmd finds its app through the view it is executed on.
            insertCommand = (InsertCmd) command;
        } else {
            throw new IllegalStateException("an instance of '" + 
                        "com.obdelio.xmleditapp.kit.part.InsertCmd"  + 
                        "' should have been registered as command '" +
                        "insert" + "'");
        }

        command = Commands.getCommand("convert");
        if (command != null && command instanceof ConvertCmd) {
            convertCommand = (ConvertCmd) command;
            // ConvertCmd, like ReplaceCmd and WrapCmd, gets the app directly, unlike InsertCmd.
            convertCommand.initApp(app);
        } else {
            throw new IllegalStateException("an instance of '" + 
                        "com.obdelio.xmleditapp.kit.part.ConvertCmd"  + 
                        "' should have been registered as command '" +
                        "convert" + "'");
        }

        command = Commands.getCommand("wrap");
        if (command != null && command instanceof WrapCmd) {
            wrapCommand = (WrapCmd) command;
            wrapCommand.initApp(app);
        } else {
            throw new IllegalStateException("an instance of '" + 
                        "com.obdelio.xmleditapp.kit.part.WrapCmd"  + 
                        "' should have been registered as command '" +
                        "wrap" + "'");
        }
        
        // ---

        String partId;
        
        partId = "replaceAction";
        // The six action parts must be registered with the app before this pane; a missing one
        // throws IllegalStateException, and a part of another type fails the cast.
        replaceAction = (EditAction) app.getPart(partId);
        if (replaceAction == null) {
            throw new IllegalStateException("AppPart '" + partId + 
                                            "' must be added before 'editPane'");
        }
        
        partId = "insertBeforeAction";
        insertBeforeAction = (EditAction) app.getPart(partId);
        if (insertBeforeAction == null) {
            throw new IllegalStateException("AppPart '" + partId + 
                                            "' must be added before 'editPane'");
        }
        
        partId = "insertAction";
        insertAction = (EditAction) app.getPart(partId);
        if (insertAction == null) {
            throw new IllegalStateException("AppPart '" + partId + 
                                            "' must be added before 'editPane'");
        }
        
        partId = "insertAfterAction";
        insertAfterAction = (EditAction) app.getPart(partId);
        if (insertAfterAction == null) {
            throw new IllegalStateException("AppPart '" + partId + 
                                            "' must be added before 'editPane'");
        }
        
        partId = "convertAction";
        convertAction = (EditAction) app.getPart(partId);
        if (convertAction == null) {
            throw new IllegalStateException("AppPart '" + partId + 
                                            "' must be added before 'editPane'");
        }
        
        partId = "wrapAction";
        wrapAction = (EditAction) app.getPart(partId);
        if (wrapAction == null) {
            throw new IllegalStateException("AppPart '" + partId + 
                                            "' must be added before 'editPane'");
        }
        
        // ---
        
        replaceParameter = replaceAction.getParameter();
        // Parameters and tooltips are read once here, so later changes to the actions are not
        // picked up until initApp runs again.
        insertBeforeParameter = insertBeforeAction.getParameter();
        insertParameter = insertAction.getParameter();
        insertAfterParameter = insertAfterAction.getParameter();
        convertParameter = convertAction.getParameter();
        wrapParameter = wrapAction.getParameter();
        
        // ---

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
     * A new active editor is handled as a change of editing context.
     */
    public void activeEditorChanged()
    {
        editingContextChanged();
    }

    public void editingContextChanged()
    {
        // Mirrors each action's enabled state onto its button.
        replaceButton.setEnabled(replaceAction.isEnabled());
        insertBeforeButton.setEnabled(insertBeforeAction.isEnabled());
        insertButton.setEnabled(insertAction.isEnabled());
        insertAfterButton.setEnabled(insertAfterAction.isEnabled());
        convertButton.setEnabled(convertAction.isEnabled());
        wrapButton.setEnabled(wrapAction.isEnabled());
        
        // Any context change drops a pending field choice, since the chooser was filled for the
        // previous context.
        if (pendingCommand != null) {
            unsetPendingCommand();
        }
    }

    public boolean isEditingContextSensitive()
    {
        return true;
    }

    /**
     * Prefix changes are handled like a context change, refreshing the buttons and dropping any
     * pending choice.
     */
    public void namespacePrefixesChanged()
    {
        editingContextChanged();
    }

    public void validityStateChanged()
    {
    }

    public void saveStateChanged()
    {
    }

    public void undoStateChanged()
    {
    }

    public void destroyApp()
    {
    }
}
