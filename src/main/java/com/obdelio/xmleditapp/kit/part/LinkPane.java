/*
 * Side pane that drives the add-link command through a hosted LinkTargetChooser and the AddLinkCmd
 * registered as command addLink. Pressing the add-link button prepares and executes the command.
 * AddLinkCmd's chooseAnchor then calls prepare here, which fills the chooser and marks a command
 * as pending. The user's anchor choice arrives in anchorSelected, which runs the command with that
 * anchor and clears the pending state. Escape or a null choice cancels instead. initApp must run
 * before any event handling, and focus moves are deferred to run on the event queue, steered by
 * focusField.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.validate.Diagnostic;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.cmd.link.Anchor;
import com.obdelio.xmleditapp.cmd.link.AnchorChoice;
import com.obdelio.xmleditapp.cmd.link.AnchorChooserEvent;
import com.obdelio.xmleditapp.cmd.link.AnchorChooserListener;
import com.obdelio.xmleditapp.cmd.link.AnchorSet;
import com.obdelio.xmleditapp.cmd.link.AnchorSets;
import com.obdelio.xmleditapp.cmd.link.LinkContext;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppPane;
import com.obdelio.xmleditapp.kit.ChooseURLSupport;
import com.obdelio.xmleditapp.kit.EditAction;
import com.obdelio.xmleditapp.kit.OpenedDocument;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class LinkPane extends JPanel 
    implements AppPane, AnchorChooserListener, 
               ActionListener, Runnable {
    private String label;
    private Icon icon;
    private String helpId;

    private App app;
    private String id;

    private JToggleButton addLinkButton;
    private LinkTargetChooser linkTargetChooser;
    
    private EditAction addLinkAction;
    private AddLinkCmd addLinkCommand;

    private LinkTargetViewer linkTargetViewer;

    /**
     * Set while this pane itself fires context change notifications, so that editingContextChanged
     * ignores them.
     */
    private boolean changingContext;
    /**
     * True from prepare until the anchor choice or a cancel, and mirrored by the selected state of
     * the add-link button.
     */
    private boolean hasPendingCommand;
    /**
     * Chooses where run sends focus: the chooser's text field when true, the active document view
     * otherwise.
     */
    private boolean focusField;

    public LinkPane() {
        super(new BorderLayout());

        // Escape pressed anywhere inside the pane reaches actionPerformed as the cancel command.
        registerKeyboardAction(this, "cancel", 
                               KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                               JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        // No mnemonics are added to the LinkTargetChooser.
        boolean addingMnemonics = DialogUtil.isAddingMnemonics();
        // Mnemonics are a global DialogUtil setting. It is switched off only while the chooser
        // builds its controls, then restored to its earlier value.
        DialogUtil.setAddingMnemonics(false);
        // 8 visible rows and 20 columns. By the chooser's sizing rule, the link type combo gets a
        // 16-character prototype width.
        linkTargetChooser = new LinkTargetChooser(this, 8, 20);
        DialogUtil.setAddingMnemonics(addingMnemonics);

        linkTargetChooser.addAnchorChooserListener(this);
        add(linkTargetChooser, BorderLayout.CENTER);

        // The chooser's three buttons are routed to this pane's actionPerformed by their action
        // commands.
        addLinkButton = linkTargetChooser.getAddLinkButton();
        addLinkButton.setActionCommand("addLink");
        addLinkButton.addActionListener(this);

        JButton b = linkTargetChooser.getViewContextButton();
        b.setActionCommand("viewContext");
        b.addActionListener(this);

        b = linkTargetChooser.getCheckLinksButton();
        b.setActionCommand("checkLinks");
        b.addActionListener(this);
    }

    //
    // AnchorChooserListener
    //

    public void anchorSelected(AnchorChooserEvent e) {
        // A null choice means cancel.

        AnchorChoice choice = e.choice;
        if (choice == null) {
            cancel();
            return;
        }

        DocumentView view = app.getActiveDocumentView();
        if (view == null) {
            return;
        }

        // The command is prepared again against the current view before it runs with the chosen
        // anchor. If preparation fails, the command reports that the link type is not allowed.
        if (addLinkCommand.prepare(view, null, -1, -1)) {
            addLinkCommand.execute(view, null, choice);
        } else {
            addLinkCommand.reportLinkTypeNotAllowed(view);
        }

        if (hasPendingCommand) {
            unsetPendingCommand();
        }

        // Now ready to receive a new anchor choice.
        focusField = false;
        // Focus goes back to the document view once the current event has been handled.
        SwingUtilities.invokeLater(this);
    }

    void notifyContextChangeListeners() {
        DocumentView view = app.getActiveDocumentView();
        if (view != null) {
            changingContext = true;
            try {
                // changingContext makes editingContextChanged() ignore the
                // resulting notification.
                view.notifyContextChangeListeners();

            } finally {
                // Reset in finally so that a failing listener cannot leave later notifications
                // ignored.
                changingContext = false;
            }
        }
    }

    //
    // Event dispatching
    //

    public void run() {
        // Runs on the event dispatch thread, queued by prepare, cancel and anchorSelected.
        if (focusField) {
            linkTargetChooser.getTextField().requestFocus();
        } else {
            DocumentView view = app.getActiveDocumentView();
            if (view != null) {
                view.requestFocus();
            }
        }
    }

    private void cancel() {
        if (hasPendingCommand) {
            unsetPendingCommand();
        }

        // Now ready to receive a new anchor choice.
        focusField = false;
        SwingUtilities.invokeLater(this);
    }

    /**
     * Clears the chooser, resets the command and deselects the button. It then refills the chooser
     * for the active document.
     */
    private void unsetPendingCommand() {
        linkTargetChooser.clearForm();
        addLinkCommand.resetCommand();
        hasPendingCommand = false;
        addLinkButton.setSelected(false);

        linkTargetChooser.preFillForm(app.getActiveDocument());
    }

    //
    // ActionListener
    //

    public void actionPerformed(ActionEvent e) {
        String command = e.getActionCommand();

        // Unknown action commands are ignored.
        if (command.equals("addLink")) {
            addLink();

        } else if (command.equals("cancel")) {
            cancel();

        } else if (command.equals("viewContext")) {
            viewContext();

        } else if (command.equals("checkLinks")) {
            checkLinks();
        }
    }

    private void addLink() {
        DocumentView view = app.getActiveDocumentView();
        if (view != null) {
            // No anchor is passed here. AddLinkCmd gets its anchor choice by calling prepare on
            // this pane, and the chosen anchor comes back through anchorSelected.
            if (addLinkCommand.prepare(view, null, -1, -1)) {
                addLinkCommand.execute(view, null, -1, -1);
            }
        }
    }

    private void viewContext() {
        // The viewer is created on first use and reused afterwards.
        if (linkTargetViewer == null) {
            linkTargetViewer = new LinkTargetViewer(this);
        }
        linkTargetViewer.showLinkTargets();
    }

    private void checkLinks() {
        OpenedDocument opdoc = app.getActiveOpenedDocument();
        // Nothing happens without an active document that carries a link context.
        if (opdoc == null) {
            return;
        }

        Document doc = opdoc.getDocument();
        LinkContext linkContext = (LinkContext)
            doc.getProperty(LinkContext.LINK_CONTEXT_PROPERTY);
        if (linkContext == null) {
            return;
        }

        Diagnostic[] diagnostics = null;

        app.showStatus(Msg.msg("LP.checkingLinks", 
                               opdoc.getShortLabel()),
                       false);
        app.waitCursor(true);

        try {
            Anchor[] anchors = null;
            // Anchors are passed only when the context names an anchor set that references this
            // document's source URL. Otherwise checkLinks receives null.
            if (linkContext.anchorSetURL != null) {
                AnchorSet anchorSet = AnchorSets.get(linkContext.anchorSetURL);
                // The anchor set must reference the current document.

                if (anchorSet != null &&
                    anchorSet.referencesURL(doc.getSourceURL())) {
                    anchors = anchorSet.getAnchors();
                }
            }

            diagnostics = linkContext.linkScheme.checkLinks(doc, anchors);

        } finally {
            // Cleared in finally so that an exception from the link scheme cannot leave the wait
            // cursor on.
            app.waitCursor(false);
        }

        opdoc.setDiagnostics(diagnostics);

        // Null or empty diagnostics count as success. Otherwise the validity pane is made visible
        // so the diagnostics can be read.
        if (diagnostics == null || diagnostics.length == 0) {
            app.showStatus(Msg.msg("LP.linksChecked", opdoc.getShortLabel()),
                           true);
        } else {
            app.ensurePartIsVisible("checkValidityPane");

            app.showStatus(Msg.msg("LP.linksNotChecked", opdoc.getShortLabel()), 
                           true);
        }
    }

    /**
     * Called from AddLinkCmd.chooseAnchor. The flag tells the chooser whether a link type was
     * already selected. Focus then moves to the chooser's text field to wait for an anchor.
     */
    public void prepare(boolean haveSelectedLinkType) {
        linkTargetChooser.fillForm(app.getActiveDocument(), 
                                   haveSelectedLinkType);
        hasPendingCommand = true;
        addLinkButton.setSelected(true);

        // waits for the user to choose an anchor.
        focusField = true;
        SwingUtilities.invokeLater(this);
    }

    //
    // AppPane
    //

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
    }

    public Icon getIcon() {
        return icon;
    }

    public void setHelpId(String helpId) {
        this.helpId = helpId;
    }

    public String getHelpId() {
        return helpId;
    }

    public void initApp(App app, String id) {
        this.app = app;
        this.id = id;

        Command command = Commands.getCommand("addLink");
        // The addLink command must be an AddLinkCmd and the addLinkAction part must already exist,
        // otherwise initialization throws IllegalStateException. The button's tooltip comes from
        // that action.
        if (command != null && command instanceof AddLinkCmd) {
            addLinkCommand = (AddLinkCmd) command;
            addLinkCommand.initApp(app);

            ChooseURLSupport.getInstance(app);
                
            addLinkAction = (EditAction) app.getPart("addLinkAction");
            if (addLinkAction == null) {
                throw new IllegalStateException("AppPart 'addLinkAction' must be added before 'linkPane'");
            }
            addLinkButton.setToolTipText(addLinkAction.getToolTip());
        } else {
            throw new IllegalStateException("an instance of 'com.obdelio.xmleditapp.kit.part.AddLinkCmd' should have been registered as command 'addLink'");
        }
    }

    public App getApp() {
        return app;
    }

    public String getId() {
        return id;
    }

    public void destroyApp() {}

    public void applyPreferences() {
        // Nop.
    }

    public void flushPreferences() {
        // Nop.
    }

    // Current editor event handling...

    public void activeEditorChanged() {
        // Button enabling follows addLinkAction. A pending command is dropped when the active
        // editor changes, and in both branches the chooser is refilled for the new active
        // document.
        addLinkButton.setEnabled(addLinkAction.isEnabled());

        if (hasPendingCommand) {
            unsetPendingCommand();
        } else {
            // preFillForm() clears linkTargetChooser first.
            linkTargetChooser.preFillForm(app.getActiveDocument());
        }
    }

    public void editingContextChanged() {
        // Ignores the notifications this pane triggers itself through
        // notifyContextChangeListeners.
        if (changingContext) {
            return;
        }

        addLinkButton.setEnabled(addLinkAction.isEnabled());

        // Unlike activeEditorChanged, this does not refill the chooser when no command is pending.
        if (hasPendingCommand) {
            unsetPendingCommand();
        }
    }

    public boolean isEditingContextSensitive() {
        return true;
    }

    public void namespacePrefixesChanged() {
        // Nop.
    }

    public void validityStateChanged() {
        // Nop.
    }

    public void saveStateChanged() {
        // Nop.
    }

    public void undoStateChanged() {
        // Nop.
    }
}
