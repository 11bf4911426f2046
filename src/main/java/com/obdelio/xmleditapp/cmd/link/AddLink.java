package com.obdelio.xmleditapp.cmd.link;

import com.obdelio.guiutil.Alert;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Dialog;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Inserts at the caret a link targeting an anchor chosen by the user.
 * <p>
 * The document must have a {@link LinkContext} (property
 * {@link LinkContext#LINK_CONTEXT_PROPERTY}). The parameter, if any, is the
 * label of the {@link LinkType} of the link to be inserted; without a
 * parameter, the user may choose the type of the link.
 */
public class AddLink extends RecordableCommand
{
    /** The LinkContext of the document; set by prepare. */
    protected LinkContext linkContext;

    /** The type of the link to be inserted; set by prepare. */
    protected LinkType linkType;

    /** The type named by the parameter; null if no parameter. */
    protected LinkType selectedLinkType;

    /** Where to insert the link; set by prepare. */
    protected TextNode textNode;
    /**
     * Offset of the caret within textNode; -1 after resetCommand.
     */
    protected int offset;

    public AddLink()
    {
    }

    /**
     * Returns false when there is no document, no LinkContext, an unknown type label, a scheme
     * without types, no caret, or a caret text node without parent element. In those cases every
     * field stays cleared. Otherwise it records context, type and caret, and returns whether that
     * type may be inserted there.
     */
    public boolean prepare(DocumentView view, String parameter,
                           int x, int y)
    {
        // Clearing first means a failed prepare keeps nothing from an earlier run.
        resetCommand();

        Document doc = view.getDocument();
        if (doc == null) {
            return false;
        }

        LinkContext context = (LinkContext) 
            doc.getProperty(LinkContext.LINK_CONTEXT_PROPERTY);
        if (context == null) {
            return false;
        }

        LinkType selected = null;
        // A blank parameter counts as no parameter.
        if (parameter != null && (parameter = parameter.trim()).length() > 0) {
            selected = LinkSchemeUtil.findLinkType(context.linkScheme, 
                                                   parameter);
            // An unknown label fails instead of falling back to some other type.
            if (selected == null) {
                return false;
            }
        }

        // The type is taken from the parameter first, then from the type last used in the context,
        // then from the first type of the scheme.
        LinkType type = selected;
        if (type == null) {
            type = context.linkType;
        }
        if (type == null) {
            LinkType[] types = context.linkScheme.getLinkTypes();
            if (types.length == 0) {
                return false;
            }
            type = types[0];
        }

        MarkManager markManager = view.getMarkManager();
        if (markManager == null) {
            return false;
        }
        TextLocation dot = markManager.getDot();
        // The editor works on the parent element of the caret's text node, so a text node without
        // one cannot take a link.
        if (dot == null || dot.getTextNode().getParentElement() == null) {
            return false;
        }

        linkContext = context;
        linkType = type;
        selectedLinkType = selected;
        textNode = dot.getTextNode();
        offset = dot.getOffset();

        return canInsertLink(view, type);
    }

    /**
     * Reads textNode and offset, so prepare must have stored them before this is called. A type
     * without an element template can never be inserted.
     */
    private boolean canInsertLink(DocumentView view, LinkType type)
    {
        Element template = type.getElementTemplate();
        if (template == null) {
            return false;
        }

        ElementEditor editor = view.getElementEditor();
        // The editor is pointed at the caret's parent element before canInsert is asked.
        editor.editElement(textNode.getParentElement());
        return editor.canInsert(textNode, offset, template);
    }

    protected Object doExecute(DocumentView view, String parameter,
                               int x, int y)
    {
        AnchorChoice choice = chooseAnchor(view);
        if (choice == null) {
            // Cancelled or the choice is made later.
            return EXECUTION_FAILED;
        }

        return execute(view, parameter, choice);
    }

    /**
     * Inserts a link targeting the chosen anchor. Must be invoked after a
     * successful {@link #prepare}.
     */
    public Object execute(DocumentView view, String parameter,
                          AnchorChoice choice)
    {
        // The chooser may have switched the type. Its choice overrides the type found by prepare.
        if (choice.linkType != null) {
            linkType = choice.linkType;
        }

        // Checked again because the type may no longer be the one prepare validated.
        if (!canInsertLink(view, linkType)) {
            reportLinkTypeNotAllowed(view);
            resetCommand();
            return EXECUTION_FAILED;
        }

        Element link = (Element) linkType.getElementTemplate().copy();

        // Next time, the same type is proposed by default.
        linkContext.linkType = linkType;

        Document doc = view.getDocument();
        ElementEditor editor = view.getElementEditor();
        // Insertion and target setting form one edit. endEdit runs through finally even if either
        // step throws.
        doc.beginEdit();
        try {
            editor.editElement(textNode.getParentElement());
            editor.insert(textNode, offset, link);
            // Once in the document, the link gives its target relative to the document (a DITA
            // href: "#topic", "other.dita").
            linkType.setTarget(link, choice.anchor);
        } finally {
            doc.endEdit();
        }
        view.describeUndo(Msg.msg("AL.addLink"));

        resetCommand();
        return null;
    }

    /**
     * Lets the user choose the anchor to be targeted. Returns null if the
     * user has cancelled.
     * <p>
     * This implementation displays an {@link AnchorChooser} in a modal
     * dialog box.
     */
    protected AnchorChoice chooseAnchor(DocumentView view)
    {
        Window owner = SwingUtilities.getWindowAncestor(view.getPanel());
        final JDialog dialog = new JDialog(owner, Msg.msg("AL.title"),
                                           Dialog.ModalityType.APPLICATION_MODAL);
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        // The one-element array lets the anonymous listener hand the choice out. It stays null if
        // the dialog is closed without a choice.
        final AnchorChoice[] result = new AnchorChoice[1];

        AnchorChooser chooser = new AnchorChooser();
        chooser.addAnchorChooserListener(new AnchorChooserListener() {
            public void anchorSelected(AnchorChooserEvent e) {
                result[0] = e.choice;
                // Hiding the modal dialog makes setVisible(true) below return.
                dialog.setVisible(false);
            }
        });

        // The chooser initially selects the type of linkContext.
        linkContext.linkType = linkType;
        // A type named by the parameter tells the chooser that the type is fixed.
        chooser.fillForm(view.getDocument(), selectedLinkType != null);

        dialog.getContentPane().add(chooser);
        dialog.getRootPane().setDefaultButton(chooser.getOKButton());
        dialog.pack();
        dialog.setLocationRelativeTo(view.getPanel());
        // Blocks until the dialog is hidden or closed, because it is application-modal.
        dialog.setVisible(true);
        dialog.dispose();

        return result[0];
    }

    /**
     * Reports that a link of the current type cannot be inserted at the
     * caret.
     */
    protected void reportLinkTypeNotAllowed(DocumentView view)
    {
        // linkType is null after resetCommand, so "?" stands in for the label.
        String label = (linkType == null)? "?" : linkType.getLabel();
        Alert.showError(view.getPanel(), 
                        Msg.msg("AL.linkTypeNotAllowed", label));
    }

    /**
     * Forgets what prepare has found.
     */
    protected void resetCommand()
    {
        linkContext = null;
        linkType = null;
        selectedLinkType = null;
        textNode = null;
        // -1 marks that no caret offset is recorded.
        offset = -1;
    }
}
