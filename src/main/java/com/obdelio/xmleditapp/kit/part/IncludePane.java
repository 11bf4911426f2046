/*
 * Docked panel that lets the user pick a document to include and drives the registered "include"
 * command with one of four placement parameters. The constructor stacks a toolbar of four toggle
 * buttons above an InclusionChooser, and initApp fetches the IncludeCmd and four EditActions,
 * which must already be registered, copying their parameters and tooltips. A toolbar click
 * prepares and executes the command on the active view straight away. prepare(String) instead
 * fills the chooser form and records a pending parameter; inclusionSelected later executes with
 * the chosen inclusion and clears that pending state. Focus changes are deferred through run() on
 * the event thread, and the chooser's document list is persisted in preferences as URL and
 * hex-flag string pairs.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.IconResource;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.Preferences;
import com.obdelio.xml.load.SimpleInclusionScheme;
import com.obdelio.xmledit.cmd.include.Include;
import com.obdelio.xmledit.cmd.include.InclusionChoice;
import com.obdelio.xmledit.cmd.include.InclusionChooser;
import com.obdelio.xmledit.cmd.include.InclusionChooserEvent;
import com.obdelio.xmledit.cmd.include.InclusionChooserListener;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppPane;
import com.obdelio.xmleditapp.kit.EditAction;
import com.obdelio.xmleditapp.kit.OpenedDocument;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * As a Runnable, the pane is its own deferred focus task: run() reads focusField to decide which
 * component gets focus.
 */
public final class IncludePane extends JPanel 
    implements AppPane, InclusionChooserListener, 
               ActionListener, Runnable
{
    public IncludePane()
    {
        super(new GridBagLayout());

        // Escape anywhere inside the pane fires actionPerformed with "cancel", which drops any
        // pending include and sends focus back to the document view.
        registerKeyboardAction(
            this, "cancel",
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        GridBagConstraints c = new GridBagConstraints();

        toolBar = new JToolBar();
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        c.gridx = 0;
        c.gridy = 0;
        add(toolBar, DialogUtil.px(c));

        // Mnemonics are switched off only while the chooser is built, and the previous global
        // setting is restored right after, so other dialogs keep their behavior.
        boolean OLD_ADDING_MNEMONICS = DialogUtil.isAddingMnemonics();
        DialogUtil.setAddingMnemonics(false);

        // Anonymous subclass that saves the document list to preferences after each successful add
        // or remove, so a change persists without waiting for flushPreferences. These overrides
        // read app, so they rely on initApp having run.
        inclusionChooser = new InclusionChooser(8, 20)
            {
                protected boolean removeDoc()
                {
                    boolean removed = super.removeDoc();
                    if(removed)
                        saveDocumentItems(app.getPreferences());

                    return removed;
                }

                protected boolean addDoc()
                {
                    boolean added = super.addDoc();
                    if(added)
                        saveDocumentItems(app.getPreferences());

                    return added;
                }
            };

        DialogUtil.setAddingMnemonics(OLD_ADDING_MNEMONICS);

        inclusionChooser.addInclusionChooserListener(this);
        c.gridy++;
        c.fill = GridBagConstraints.BOTH;
        c.weighty = 1.0;
        add(inclusionChooser, DialogUtil.px(c));

        // ----

        inclusionChooser.clearForm();

        // ----

        includeReplaceButton = new JToggleButton();
        // The icon name and the action command are the same string, and the command matches the
        // INCLUDE_REPLACE constant tested in actionPerformed; the other three buttons follow the
        // same pattern.
        configureButton(includeReplaceButton, "includeReplace");
        includeReplaceButton.setActionCommand("includeReplace");
        includeReplaceButton.addActionListener(this);
        toolBar.add(includeReplaceButton);

        toolBar.addSeparator();

        includeBeforeButton = new JToggleButton();
        configureButton(includeBeforeButton, "includeBefore");
        includeBeforeButton.setActionCommand("includeBefore");
        includeBeforeButton.addActionListener(this);
        toolBar.add(includeBeforeButton);

        includeButton = new JToggleButton();
        configureButton(includeButton, "include");
        includeButton.setActionCommand("include");
        includeButton.addActionListener(this);
        toolBar.add(includeButton);

        includeAfterButton = new JToggleButton();
        configureButton(includeAfterButton, "includeAfter");
        includeAfterButton.setActionCommand("includeAfter");
        includeAfterButton.addActionListener(this);
        toolBar.add(includeAfterButton);

        // ----

        DialogUtil.configureToolBar(toolBar);
    }

    //--------------------------------------------------------------------
    // AppPane
    //--------------------------------------------------------------------

    private String label;
    private Icon icon;
    private String helpId;
    private App app;
    private String id;

    public void setLabel(String label) { this.label = label; }    
    public String getLabel() { return label; }
    public void setIcon(Icon icon) { this.icon = icon; }
    public Icon getIcon() { return icon; }
    public void setHelpId(String helpId) { this.helpId = helpId; }    
    public String getHelpId() { return helpId; }

    /**
     * Order of registration matters: the "include" command must be an IncludeCmd and all four
     * EditAction parts must exist before this pane, otherwise an IllegalStateException stops
     * initialization.
     */
    public void initApp(App app, String id)
    {
        this.app = app;
        this.id = id;

        Command command = Commands.getCommand("include");
        if(command == null || !(command instanceof IncludeCmd))
        {
            throw new IllegalStateException("an instance of '" + 
                "com.obdelio.xmleditapp.kit.part.IncludeCmd" +
                "' should have been registered as command '" + "include" + "'");
        }

        includeCommand = (IncludeCmd) command;  
        includeCommand.initApp(app);
        // The IncludeCmd also serves as the chooser's filter that decides which documents are
        // includable.
        inclusionChooser.setIncludableFilter(includeCommand);

        // ----

        includeReplaceAction = (EditAction) 
            app.getPart("includeReplaceAction");
        if(includeReplaceAction == null)
        {
            throw new IllegalStateException(
                "AppPart 'includeReplaceAction' must be added before 'includePane'");
        }

        includeBeforeAction = (EditAction) 
            app.getPart("includeBeforeAction");
        if(includeBeforeAction == null)
        {
            throw new IllegalStateException(
                "AppPart 'includeBeforeAction' must be added before 'includePane'");
        }

        includeAction = (EditAction) app.getPart("includeAction");
        if(includeAction == null)
        {
            throw new IllegalStateException(
                "AppPart 'includeAction' must be added before 'includePane'");
        }

        includeAfterAction = (EditAction) 
            app.getPart("includeAfterAction");
        if(includeAfterAction == null)
        {
            throw new IllegalStateException(
                "AppPart 'includeAfterAction' must be added before 'includePane'");
        }

        // Each action's parameter is the value later handed to prepare and execute, and it tells
        // the command where to place the inclusion.
        includeReplaceParameter = includeReplaceAction.getParameter();
        includeBeforeParameter  = includeBeforeAction.getParameter();
        includeParameter        = includeAction.getParameter();
        includeAfterParameter   = includeAfterAction.getParameter();

        includeReplaceButton.setToolTipText(includeReplaceAction.getToolTip());
        includeBeforeButton.setToolTipText(includeBeforeAction.getToolTip());
        includeButton.setToolTipText(includeAction.getToolTip());
        includeAfterButton.setToolTipText(includeAfterAction.getToolTip());
    }

    public void destroyApp()
    {
    }

    public App getApp() { return app; }
    public String getId() { return id; }

    /**
     * Preferences hold a flat array of pairs, for example {"file:/a.xml", "1f"}, which yields one
     * item with that URL and flags 0x1f = 31. Because length is s.length/2, an odd trailing
     * element is ignored. A pair with a malformed URL or non-hex flags is skipped, and if no pair
     * survives the chooser keeps its current items.
     */
    public void applyPreferences()
    {
        Preferences prefs = app.getPreferences();
        String[] s = prefs.getStrings("includedDocumentItems", null);

        int length;
        if(s == null || (length = s.length/2) == 0)
            return;

        InclusionChooser.DocumentItem[] items =
            new InclusionChooser.DocumentItem[length];

        int n = 0;
        for(int i = 0; i < length; ++i) 
        {
            String urlText     = s[2*i]; 
            String flagsText   = s[2*i + 1]; 

            URL url;
            try {
                url = new URL(urlText);
            }
            catch(MalformedURLException e) {
                continue;
            }

            int flags;
            try {
                flags = Integer.parseInt(flagsText, 16);
            }
            catch(NumberFormatException e) {
                continue;
            }

            items[n++] = new InclusionChooser.DocumentItem(url, flags);
        }

        if(n == 0)
            return;

        // The array was sized for every pair, so it is cut to the n entries actually filled. With
        // three pairs and one bad URL, n is 2.
        items = ArrayUtil.trimToSize(
            items, n);
        inclusionChooser.initDocumentItems(items);
    }

    public void flushPreferences()
    {
        saveDocumentItems(app.getPreferences());
    }

    /**
     * Inverse of applyPreferences: each item becomes its URL's external form followed by its flags
     * in hex, so flags 26 are stored as "1a". An empty list stores an empty array.
     */
    private void saveDocumentItems(Preferences prefs)
    {
        InclusionChooser.DocumentItem[] docItems = 
            inclusionChooser.getDocumentItems();

        String[] s = new String[2*docItems.length];
        for(int i = 0; i < docItems.length; ++i)
        {
            InclusionChooser.DocumentItem item = docItems[i];

            s[2*i]     = item.url.toExternalForm(); 
            s[2*i + 1] = Integer.toHexString(item.getFlags()); 
        }

        prefs.putStrings("includedDocumentItems", s);
    }

    /**
     * Button enablement simply mirrors the corresponding action. A pending include is abandoned
     * when the editor changes, because its form was filled for the previously active document.
     */
    public void activeEditorChanged()
    {
        includeReplaceButton.setEnabled(includeReplaceAction.isEnabled());
        includeBeforeButton.setEnabled(includeBeforeAction.isEnabled());
        includeButton.setEnabled(includeAction.isEnabled());
        includeAfterButton.setEnabled(includeAfterAction.isEnabled());

        if(pendingCommandParameter != null)
            unsetPendingCommand();
    }

    public void editingContextChanged()
    {
        if(pendingCommandParameter != null)
            unsetPendingCommand();
    }

    public boolean isEditingContextSensitive()
    {
        return true;
    }

    public void saveStateChanged()
    {
    }

    public void undoStateChanged()
    {
    }

    public void validityStateChanged()
    {
    }

    /**
     * A namespace prefix change is handled exactly like an editor change: enablement is refreshed
     * and any pending include is dropped.
     */
    public void namespacePrefixesChanged()
    {
        activeEditorChanged();
    }

    //--------------------------------------------------------------------
    // ActionListener
    //--------------------------------------------------------------------

    private static final String 
        INCLUDE_REPLACE = "includeReplace",
        INCLUDE_BEFORE = "includeBefore",
        INCLUDE = "include",
        INCLUDE_AFTER = "includeAfter",
        CANCEL = "cancel";

    /**
     * Dispatches on the action command string; a command matching none of the constants is
     * ignored.
     */
    public void actionPerformed(ActionEvent e) 
    {
        String s = e.getActionCommand();

        if(s.equals(INCLUDE_REPLACE))
            includeReplace();
        else if(s.equals(INCLUDE_BEFORE))
            includeBefore();
        else if(s.equals(INCLUDE))
            include();
        else if(s.equals(INCLUDE_AFTER))
            includeAfter();
        else if(s.equals(CANCEL))
            cancel();
    }

    /**
     * Runs the replace variant immediately, with no pending state. Execution happens only when
     * prepare accepts the view and parameter, and nothing happens when there is no active view.
     * The three methods below differ only in the parameter they pass.
     */
    private void includeReplace()
    {
        DocumentView view = app.checkActiveDocumentView();
        if(view != null)
        {
        if(includeCommand.prepare(view, includeReplaceParameter, -1, -1))
            includeCommand.execute(view, includeReplaceParameter, -1, -1);
        }
    }

    private void includeBefore()
    {
        DocumentView view = app.checkActiveDocumentView();
        if(view != null)
        {
        if(includeCommand.prepare(view, includeBeforeParameter, -1, -1))
            includeCommand.execute(view, includeBeforeParameter, -1, -1);
        }
    }

    private void include()
    {
        DocumentView view = app.checkActiveDocumentView();
        if(view != null)
        {
        if(includeCommand.prepare(view, includeParameter, -1, -1))
            includeCommand.execute(view, includeParameter, -1, -1);
        }
    }

    private void includeAfter()
    {
        DocumentView view = app.checkActiveDocumentView();
        if(view != null)
        {
        if(includeCommand.prepare(view, includeAfterParameter, -1, -1))
            includeCommand.execute(view, includeAfterParameter, -1, -1);
        }
    }

    /**
     * Setting focusField to false makes the deferred run() return focus to the document view
     * rather than the chooser.
     */
    private void cancel()
    {
        if(pendingCommandParameter != null)
            unsetPendingCommand();

        focusField = false;
        SwingUtilities.invokeLater(this);
    }

    /**
     * Resets everything prepare(String) set up: the form, the command's own state, the pending
     * parameter and the selection of all four buttons.
     */
    private void unsetPendingCommand()
    {
        inclusionChooser.clearForm();
        includeCommand.doResetCommand();
        pendingCommandParameter = null;

        includeReplaceButton.setSelected(false);
        includeBeforeButton.setSelected(false);
        includeButton.setSelected(false);
        includeAfterButton.setSelected(false);
    }

    //--------------------------------------------------------------------
    // InclusionChooserListener/Runnable
    //--------------------------------------------------------------------

    public void inclusionSelected(InclusionChooserEvent e)
    {
        // A null choice means the user dismissed the chooser, which is handled like Escape.
        InclusionChoice choice = e.choice;
        if(choice == null) {
            cancel();
            return;
        }

        // Without an active view the selection is dropped and the pending state is left untouched.
        DocumentView view = app.checkActiveDocumentView();
        if(view == null)
            return;

        // Uses the parameter recorded by prepare(String), together with the chosen inclusion,
        // rather than a toolbar button's parameter. If prepare refuses, the pending state and form
        // stay as they are.
        if(includeCommand.prepare(
               view, pendingCommandParameter, -1, -1)) {
            includeCommand.execute(
                view, pendingCommandParameter, choice);

            if(pendingCommandParameter != null)
                unsetPendingCommand();
        }

        // After a selection, focus goes back to the document view.
        focusField = false;
        SwingUtilities.invokeLater(this);
    }

    /**
     * Called later through invokeLater, so the focus request runs after the current event has been
     * fully handled.
     */
    public void run()
    {
        if(focusField)
            inclusionChooser.getTextField().requestFocus();
        else {
            DocumentView view = app.checkActiveDocumentView();
            if(view != null)
                view.requestFocus();
        }
    }

    //--------------------------------------------------------------------

    public void prepare(String commandParameter)
    {
        // Both stay null when no document is active; the form is still filled, only without a
        // location or inclusion schemes.
        URL docLoc = null;
        SimpleInclusionScheme[] schemes = null;

        OpenedDocument odoc = app.checkActiveOpenedDocument();
        if(odoc != null) {
            docLoc = odoc.getLocation();
            schemes = Include.getSimpleInclusionSchemes(
                odoc.getDocument());
        }

        // Even if odoc is null.
        inclusionChooser.fillForm(docLoc, schemes);

        // ----

        pendingCommandParameter = commandParameter;

        // Each button is selected by the parameter's prefix, so a parameter starting with "before"
        // selects only the includeBefore button, and one with none of the four prefixes leaves all
        // of them deselected. commandParameter must not be null, since startsWith is called on it.
        includeReplaceButton.setSelected(
            pendingCommandParameter.startsWith("replace"));

        includeBeforeButton.setSelected(
            pendingCommandParameter.startsWith("before"));

        includeButton.setSelected(
            pendingCommandParameter.startsWith("into"));

        includeAfterButton.setSelected(
            pendingCommandParameter.startsWith("after"));

        // Here focus goes to the chooser's text field so the user can type the document to
        // include.
        focusField = true;
        SwingUtilities.invokeLater(this);
    }

    /**
     * Non-null only while an include started by prepare(String) waits for a selection in the
     * chooser.
     */
    private String pendingCommandParameter = null;
    /**
     * Set just before each invokeLater(this): true focuses the chooser field, false the document
     * view.
     */
    private boolean focusField;
    private InclusionChooser inclusionChooser;

    // ----

    private JToolBar toolBar;

    private JToggleButton includeReplaceButton;
    private JToggleButton includeBeforeButton;
    private JToggleButton includeButton;
    private JToggleButton includeAfterButton;

    /**
     * Loads iconName + ".png" relative to this class and uses the same image for the disabled
     * state.
     */
    private static final void configureButton(
        AbstractButton button, String iconName)
    {
        IconResource icon = new IconResource(
            IncludePane.class, iconName + ".png");

        button.setIcon(icon);
        button.setDisabledIcon(icon);
    }

    // ----

    private EditAction includeReplaceAction;
    private EditAction includeBeforeAction;
    private EditAction includeAction;
    private EditAction includeAfterAction;

    /**
     * Static, so these values are shared by every IncludePane and are overwritten by each call to
     * initApp.
     */
    private static String includeReplaceParameter; 
    private static String includeBeforeParameter; 
    private static String includeParameter; 
    private static String includeAfterParameter; 
    private IncludeCmd includeCommand;
}
