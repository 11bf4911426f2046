/*
 * Shows a toolbar of six toggle buttons above a FieldChooser and links them to the shared replace,
 * insert, convert and wrap commands for the active DocumentView. initApp must run first. It
 * fetches the commands from the Commands registry and reads each button's parameter and tooltip
 * from the matching EditAction part. A button click prepares and executes its command right away.
 * The public prepare fills the chooser and records a pending command plus parameter, and
 * fieldSelected later executes that command with the chosen field. Focus moves after each step
 * through run, deferred with invokeLater and steered by focusField.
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
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * One pane works as the AppPane, as the chooser's listener, as the listener for the buttons and
 * the Escape key, and as the deferred focus task.
 */
public class EditPane
    extends JPanel
    implements AppPane, FieldChooserListener, ActionListener, Runnable
{
    protected String label;
    protected Icon icon;
    protected String helpId;
    protected App app;
    protected String id;

    protected JToolBar toolBar;
    /**
     * These buttons are selected only while a pending command matches them; unsetPendingCommand
     * deselects all six.
     */
    protected JToggleButton replaceButton;
    protected JToggleButton insertBeforeButton;
    protected JToggleButton insertButton;
    protected JToggleButton insertAfterButton;
    protected JToggleButton convertButton;
    protected JToggleButton wrapButton;

    protected FieldChooser fieldChooser;

    /**
     * These parts supply the parameter strings, the tooltips and the enabled state of the buttons;
     * initApp fails if any one is missing.
     */
    protected EditAction replaceAction;
    protected EditAction insertBeforeAction;
    protected EditAction insertAction;
    protected EditAction insertAfterAction;
    protected EditAction convertAction;
    protected EditAction wrapAction;

    /**
     * These are the instances registered in Commands, not copies made for this pane; fieldSelected
     * tells them apart by reference.
     */
    protected ReplaceCmd replaceCommand;
    protected InsertCmd insertCommand;
    protected ConvertCmd convertCommand;
    protected WrapCmd wrapCommand;

    /**
     * The fields are static, so every EditPane shares them, and the latest initApp call overwrites
     * them for all panes.
     */
    protected static String replaceParameter;
    protected static String insertBeforeParameter;
    protected static String insertParameter;
    protected static String insertAfterParameter;
    protected static String convertParameter;
    protected static String wrapParameter;

    /**
     * A null value means no field choice is awaited; prepare sets both fields and
     * unsetPendingCommand clears both.
     */
    protected ChooseFieldCommand pendingCommand = null;
    protected String pendingCommandParameter = null;
    /**
     * run reads this flag: true moves focus to the chooser's text field, false moves it to the
     * active document view.
     */
    protected boolean focusField;

    public EditPane()
    {
        super(new GridBagLayout());
        // Escape pressed anywhere inside this pane arrives in actionPerformed as the action
        // command "cancel".
        registerKeyboardAction(this, "cancel",
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        GridBagConstraints gbc = new GridBagConstraints();

        toolBar = new JToolBar();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        gbc.gridx = 0;
        gbc.gridy = 0;
        add(toolBar, gbc);

        // The mnemonic flag is a shared DialogUtil setting, so it is saved, switched off only
        // while the chooser is built, and then restored.
        boolean addingMnemonics = DialogUtil.isAddingMnemonics();
        DialogUtil.setAddingMnemonics(false);
        fieldChooser = new FieldChooser(8, 20);
        DialogUtil.setAddingMnemonics(addingMnemonics);
        fieldChooser.addFieldChooserListener(this);

        ++gbc.gridy;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weighty = 1;
        add(fieldChooser, gbc);
        // The pane starts with an empty form until prepare fills it.
        fieldChooser.clearForm();

        // Each action command string must equal the one actionPerformed tests, or the click is
        // ignored.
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

        DialogUtil.configureToolBar(toolBar);
    }
    
    protected void configureButton(AbstractButton button, String name)
    {
        // The icon is resolved beside EditPane.class, so the name "insertAfter" loads
        // insertAfter.png from this package.
        button.setIcon(new ImageIcon(EditPane.class.getResource(name + ".png")));
    }

    /*
     * FieldChooserListener
     */

    public void fieldSelected(FieldChooserEvent ev)
    {
        // A null choice is treated as a cancel, which clears the pending state and returns focus
        // to the document.
        FieldChoice choice = ev.choice;
        if (choice == null) {
            cancel();
        } else {
            DocumentView view = (DocumentView)
                app.checkActiveDocumentView();
            // With no active view, the method returns and keeps the pending command and form as
            // they are.
            if (view == null) {
                return;
            }

            // Each branch repeats prepare with the stored parameter and executes with the chosen
            // field only if prepare returns true. A pending command that matches none of the four
            // is skipped, but focus still returns to the view.
            if (pendingCommand == insertCommand) {
                if (insertCommand.prepare(view, 
                                          pendingCommandParameter, -1, -1)) {
                    insertCommand.execute(view, 
                                          pendingCommandParameter, choice);
                }
            } else if (pendingCommand == convertCommand) {
                if (convertCommand.prepare(view, 
                                           pendingCommandParameter, -1, -1)) {
                    convertCommand.execute(view, 
                                           pendingCommandParameter, choice);
                }
            } else if (pendingCommand == wrapCommand) {
                if (wrapCommand.prepare(view, 
                                        pendingCommandParameter, -1, -1)) {
                    wrapCommand.execute(view, 
                                        pendingCommandParameter, choice);
                }
            } else if (pendingCommand == replaceCommand) {
                if (replaceCommand.prepare(view, 
                                           pendingCommandParameter, -1, -1)) {
                    replaceCommand.execute(view, 
                                           pendingCommandParameter, choice);
                }
            }

            // Focus goes back to the document view after the current event finishes, not during
            // it.
            focusField = false;
            SwingUtilities.invokeLater(this);
        }
    }

    /**
     * This runs from invokeLater, after the event that scheduled it has finished.
     */
    public void run()
    {
        if (focusField) {
            fieldChooser.getTextField().requestFocus();
        } else {
            DocumentView view = (DocumentView)
                app.checkActiveDocumentView();
            if (view != null) {
                view.requestFocus();
            }
        }
    }

    /**
     * Clears any pending choice and then hands focus back to the active document view.
     */
    protected void cancel()
    {
        if (pendingCommand != null) {
            unsetPendingCommand();
        }
        
        focusField = false;
        SwingUtilities.invokeLater(this);
    }

    /**
     * Empties the form, forgets the command and parameter, and deselects all six buttons, so the
     * pane returns to its idle look.
     */
    protected void unsetPendingCommand()
    {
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

    /*
     * ActionListener
     */

    public void actionPerformed(ActionEvent ev)
    {
        // Action commands come from the six buttons and from the Escape binding; any other string
        // is ignored.
        String cmd = ev.getActionCommand();

        if (cmd.equals("replace")) {
            replace();
        } else if (cmd.equals("insertBefore")) {
            insertBefore();
        } else if (cmd.equals("insert")) {
            insert();
        } else if (cmd.equals("insertAfter")) {
            insertAfter();
        } else if (cmd.equals("convert")) {
            convert();
        } else if (cmd.equals("wrap")) {
            wrap();
        } else if (cmd.equals("cancel")) {
            cancel();
        }
    }

    /**
     * These click handlers run the command with the parameter from its action and never with a
     * field choice. Nothing happens if no view is active or if prepare returns false.
     */
    protected void replace()
    {
        DocumentView view = (DocumentView)
            app.checkActiveDocumentView();
        if (view != null) {
            if (replaceCommand.prepare(view, replaceParameter, -1, -1)) {
                replaceCommand.execute(view, replaceParameter, -1, -1);
            }
        }
    }

    /**
     * The three insert buttons share insertCommand and differ only in the parameter taken from
     * their actions.
     */
    protected void insertBefore()
    {
        DocumentView view = (DocumentView)
            app.checkActiveDocumentView();
        if (view != null) {
            if (insertCommand.prepare(view, insertBeforeParameter, -1, -1)) {
                insertCommand.execute(view, insertBeforeParameter, -1, -1);
            }
        }
    }

    protected void insert()
    {
        DocumentView view = (DocumentView)
            app.checkActiveDocumentView();
        if (view != null) {
            if (insertCommand.prepare(view, insertParameter, -1, -1)) {
                insertCommand.execute(view, insertParameter, -1, -1);
            }
        }
    }

    protected void insertAfter()
    {
        DocumentView view = (DocumentView)
            app.checkActiveDocumentView();
        if (view != null) {
            if (insertCommand.prepare(view, insertAfterParameter, -1, -1)) {
                insertCommand.execute(view, insertAfterParameter, -1, -1);
            }
        }
    }

    protected void convert()
    {
        DocumentView view = (DocumentView)
            app.checkActiveDocumentView();
        if (view != null) {
            if (convertCommand.prepare(view, convertParameter, -1, -1)) {
                convertCommand.execute(view, convertParameter, -1, -1);
            }
        }
    }

    protected void wrap()
    {
        DocumentView view = (DocumentView)
            app.checkActiveDocumentView();
        if (view != null) {
            if (wrapCommand.prepare(view, wrapParameter, -1, -1)) {
                wrapCommand.execute(view, wrapParameter, -1, -1);
            }
        }
    }

    /**
     * The pane shows the given choices, stores the command and parameter for fieldSelected,
     * selects only the matching button, and then moves focus to the chooser's text field. For
     * insertCommand the parameter must not be null, because its prefix is tested.
     */
    public void prepare(ChooseFieldCommand.FieldChoices choices,
        ChooseFieldCommand commmand, String parameter)
    {
        fieldChooser.fillForm(choices.choices, choices.context);
        
        pendingCommand = commmand;
        pendingCommandParameter = parameter;
        
        boolean selected;
        
        selected = (pendingCommand == replaceCommand);
        replaceButton.setSelected(selected);
        
        // For example, insertCommand with a parameter starting "after" selects only
        // insertAfterButton. A prefix other than "before", "into" or "after" selects no insert
        // button.
        selected = (pendingCommand == insertCommand) &&
            pendingCommandParameter.startsWith("before");
        insertBeforeButton.setSelected(selected);
        
        selected = (pendingCommand == insertCommand) &&
            pendingCommandParameter.startsWith("into");
        insertButton.setSelected(selected);
        
        selected = (pendingCommand == insertCommand) &&
            pendingCommandParameter.startsWith("after");
        insertAfterButton.setSelected(selected);
        
        selected = (pendingCommand == convertCommand);
        convertButton.setSelected(selected);
        
        selected = (pendingCommand == wrapCommand);
        wrapButton.setSelected(selected);
        
        focusField = true;
        SwingUtilities.invokeLater(this);
    }

    /*
     * AppPane
     */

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

    /**
     * The order matters: commands first, then actions, then the static parameters and tooltips
     * read from those actions. A missing or wrong-typed registration throws IllegalStateException
     * before later steps run.
     */
    public void initApp(App app, String id)
    {
        this.app = app;
        this.id = id;
        
        // ---

        Command cmd = Commands.getCommand("replace");
        if (cmd == null || !(cmd instanceof ReplaceCmd)) {
            throw new IllegalStateException("an instance of '" +
                ReplaceCmd.class.getName() + "' should have been " +
                "registered as command 'replace'");
        }

        // The registry instance is bound to this app; each registry lookup in this method is
        // followed by initApp on its command.
        replaceCommand = (ReplaceCmd) cmd;
        replaceCommand.initApp(app);

        cmd = Commands.getCommand("insert");
        if (cmd == null || !(cmd instanceof InsertCmd)) {
            throw new IllegalStateException("an instance of '" +
                InsertCmd.class.getName() + "' should have been " +
                "registered as command 'insert'");
        }

        insertCommand = (InsertCmd) cmd;
        insertCommand.initApp(app);

        cmd = Commands.getCommand("convert");
        if (cmd == null || !(cmd instanceof ConvertCmd)) {
            throw new IllegalStateException("an instance of '" +
                ConvertCmd.class.getName() + "' should have been " +
                "registered as command 'convert'");
        }

        convertCommand = (ConvertCmd) cmd;
        convertCommand.initApp(app);

        cmd = Commands.getCommand("wrap");
        if (cmd == null || !(cmd instanceof WrapCmd)) {
            throw new IllegalStateException("an instance of '" +
                WrapCmd.class.getName() + "' should have been " +
                "registered as command 'wrap'");
        }

        wrapCommand = (WrapCmd)cmd;
        wrapCommand.initApp(app);

        // ---

        replaceAction = (EditAction)
            app.getPart("replaceAction");
        // getPart must already return the part; a part of another type fails on the cast with
        // ClassCastException.
        if (replaceAction == null) {
            throw new IllegalStateException("AppPart 'replaceAction' " +
                "must be added before 'editPane'");
        }

        insertBeforeAction = (EditAction)
            app.getPart("insertBeforeAction");
        if (insertBeforeAction == null) {
            throw new IllegalStateException("AppPart 'insertBeforeAction' " +
                "must be added before 'editPane'");
        }

        insertAction = (EditAction)
            app.getPart("insertAction");
        if (insertAction == null) {
            throw new IllegalStateException("AppPart 'insertAction' " +
                "must be added before 'editPane'");
        }

        insertAfterAction = (EditAction)
            app.getPart("insertAfterAction");
        if (insertAfterAction == null) {
            throw new IllegalStateException("AppPart 'insertAfterAction' " +
                "must be added before 'editPane'");
        }

        convertAction = (EditAction)
            app.getPart("convertAction");
        if (convertAction == null) {
            throw new IllegalStateException("AppPart 'convertAction' " +
                "must be added before 'editPane'");
        }

        wrapAction = (EditAction)
            app.getPart("wrapAction");
        if (wrapAction == null) {
            throw new IllegalStateException("AppPart 'wrapAction' " +
                "must be added before 'editPane'");
        }

        // ---

        replaceParameter = replaceAction.getParameter();
        // The parameters are stored statically and read later by the click handlers, so they
        // reflect the actions at the time initApp ran.
        insertBeforeParameter = insertBeforeAction.getParameter();
        insertParameter = insertAction.getParameter();
        insertAfterParameter = insertAfterAction.getParameter();
        convertParameter = convertAction.getParameter();
        wrapParameter = wrapAction.getParameter();
        
        // ---

        replaceButton.setToolTipText(replaceAction.getToolTip());
        // The tooltips come from the actions, which keeps the toolbar text in line with the
        // matching actions.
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
        // Nothing.
    }

    public void flushPreferences()
    {
        // Nothing.
    }

    public void activeEditorChanged()
    {
        // A change of editor is handled as a change of editing context.
        editingContextChanged();
    }
    
    public void editingContextChanged()
    {
        // Each button copies the enabled state of its action.
        replaceButton.setEnabled(replaceAction.isEnabled());
        insertBeforeButton.setEnabled(insertBeforeAction.isEnabled());
        insertButton.setEnabled(insertAction.isEnabled());
        insertAfterButton.setEnabled(insertAfterAction.isEnabled());
        convertButton.setEnabled(convertAction.isEnabled());
        wrapButton.setEnabled(wrapAction.isEnabled());

        // Dropping the pending command here means a choice made for the earlier context is never
        // executed, because fieldSelected then matches no command.
        if (pendingCommand != null) {
            unsetPendingCommand();
        }
    }
    
    public boolean isEditingContextSensitive()
    {
        return true;
    }
    
    public void namespacePrefixesChanged()
    {
        // A change of namespace prefixes refreshes the buttons and drops any pending choice, as a
        // change of context does.
        editingContextChanged();
    }
    
    public void validityStateChanged()
    {
        // Nothing.
    }
    
    public void saveStateChanged()
    {
        // Nothing.
    }

    public void undoStateChanged()
    {
        // Nothing.
    }
    
    public void destroyApp()
    {
        // Nothing.
    }
}
