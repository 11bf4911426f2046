/*
 * A pane that edits the attributes of the element selected in the active document view, built on
 * AttributeEditor and plugged into the app as an AppPane. The app must call initApp first, because
 * every handler here dereferences app. After that, activeEditorChanged and editingContextChanged
 * keep the edited element in step with the document and with the selection in the view's mark
 * manager. Each attribute change or removal is reported to the view's command listeners as a
 * command string and triggers a context-change notification. The changingContext flag makes
 * editingContextChanged ignore notifications the pane triggered itself.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.util.StringUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xmledit.cmd.attribute.AttributeEditor;
import com.obdelio.xmledit.cmd.attribute.AttributeEditorEvent;
import com.obdelio.xmledit.cmd.attribute.AttributeEditorListener;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppPane;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

public final class EditAttributePane
    extends AttributeEditor
    implements AppPane
{
    private String label;
    private Icon icon;
    private String helpId;

    /**
     * Set only by initApp. The key handler, the edit listener and the context methods all use it
     * without a null check.
     */
    private App app;
    private String id;

    public EditAttributePane()
    {
        super(false);

        // Escape is bound for the whole pane while focus is inside it. It resets any element being
        // edited, then returns focus to the active view if there is one.
        registerKeyboardAction(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                if (getElement() != null) {
                    resetElement();
                }

                DocumentView view = app.checkActiveDocumentView();
                if (view != null) {
                    view.requestFocus();
                }
            }
        },
        KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
        JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        // Reports attribute edits to the command listeners of the view.
        addAttributeEditorListener(new AttributeEditorListener() {
            public void attributeEdited(AttributeEditorEvent e)
            {
                DocumentView view = app.checkActiveDocumentView();
                if (view != null) {
                    // The command text is built only when the view has command listeners.
                    // Otherwise className stays null and no command is sent, but the
                    // context-change notification still happens.
                    StringBuilder args = null;
                    String className = null;

                    if (view.hasCommandListeners()) {
                        args = new StringBuilder();
                    }

                    // Event types other than the three handled below leave className null, so
                    // nothing is sent for them.
                    switch (e.type) {
                    case CHANGED:
                        if (args != null) {
                            className = "putAttribute";

                            // A change becomes "[implicitElement] name value", with the new value
                            // quoted by StringUtil.quoteArgument.
                            args.append("[implicitElement]");
                            args.append(' ');
                            args.append(e.attributeName.toString());
                            args.append(' ');
                            args.append(
                                StringUtil.quoteArgument(e.attributeNewValue));
                        }

                        notifyContextChangeListeners(view);
                        break;

                    case REMOVED:
                        if (args != null) {
                            className = "removeAttribute";

                            args.append("[implicitElement]");
                            args.append(' ');
                            args.append(e.attributeName.toString());
                        }

                        notifyContextChangeListeners(view);
                        break;

                    case FORCED_REMOVAL:
                        if (args != null) {
                            className = "removeAttribute";

                            // A forced removal sends the same command name as a plain removal,
                            // with an extra [force] flag before [implicitElement].
                            args.append("[force][implicitElement]");
                            args.append(' ');
                            args.append(e.attributeName.toString());
                        }

                        notifyContextChangeListeners(view);
                        break;
                    }

                    if (className != null) {
                        view.notifyCommandListeners(className, args.toString(),
                            -1, -1);
                    }

                    // When the edit came from the form, focus goes back to the document view.
                    if (e.usingForm) {
                        view.requestFocus();
                    }
                }
            }
        });
    }

    // ------------------------------------------------------------------------

    private boolean changingContext;
    /**
     * The flag is raised only for the duration of the notification. The finally block resets it
     * even if a listener throws; otherwise the pane would ignore every later context change.
     */
    private void notifyContextChangeListeners(DocumentView view)
    {
        MarkManager markManager = view.getMarkManager();
        changingContext = true;
        try {
            markManager.notifyContextChangeListeners();
        } finally {
            changingContext = false; 
        }
    }

    /**
     * After the base copy, the view's context listeners are notified, using the same
     * self-notification guard as an edit.
     */
    protected void copyToClipboard(String value)
    {
        super.copyToClipboard(value);

        DocumentView view = app.checkActiveDocumentView();
        if (view != null) {
            notifyContextChangeListeners(view);
        }
    }

    // ------------------------------------------------------------------------

    // AppPane implementation.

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
     * Must run before the pane receives any event, since the listeners installed in the
     * constructor read app.
     */
    public void initApp(App app, String id)
    {
        this.app = app;
        this.id = id;
    }

    public void destroyApp()
    {
    }

    public void applyPreferences()
    {
        // Nothing to do.
    }

    public void flushPreferences()
    {
        // Nothing to do.
    }

    public App getApp()
    {
        return app;
    }

    public String getId()
    {
        return id;
    }

    /**
     * The document is replaced only when it differs; it can become null when no document is
     * active. The element is then recomputed in either case.
     */
    public void activeEditorChanged()
    {
        Document doc = app.checkActiveDocument();
        if (getDocument() != doc) {
            setDocument(doc);
        }

        editingContextChanged();
    }

    // ------------------------------------------------------------------------

    public void editingContextChanged()
    {
        if (changingContext) {
            // Triggered by our own notifyContextChangeListeners().
            return;
        }

        Element elem = null;
        DocumentView view = app.checkActiveDocumentView();

        if (view != null) {
            MarkManager markManager = view.getMarkManager();

            // Could be null.
            NodeMark primary = markManager.getSelected();
            NodeMark secondary = markManager.getSelected2();

            TextLocation anchor = markManager.getDot();
            TextLocation focus = markManager.getMark();

            Node node = null;

            // With no node selected, an element is edited only when the caret is a collapsed
            // position: the dot is set and the mark is either absent or on the same text node at
            // the same offset. The element is then the parent of the dot's node; for example, a
            // caret inside the text of a paragraph edits that paragraph.
            if (primary == null) {
                if (anchor != null) {
                    node = anchor.getNode();
                    boolean empty = false;

                    if (focus == null) {
                        // Not really empty. We just don't know about 'focus'.
                        empty = true; 
                    } else {
                        if (focus.getTextNode() == node
                            && focus.getOffset() == anchor.getOffset()) {
                            empty = true;
                        }
                    }

                    if (empty) {
                        elem = node.getParentElement();
                    }
                }
            } else {
                // With a node selected, only a single element selection counts. A secondary mark,
                // meaning a range of nodes, or a selected non-element node leaves elem null.
                node = primary.getNode();

                if (secondary == null &&
                    node.getType() == Node.Type.ELEMENT) {
                    elem = (Element)node;
                }
            }
        }

        // A null element clears the editor.
        setElement(elem);
    }

    public boolean isEditingContextSensitive()
    {
        return true;
    }

    // ------------------------------------------------------------------------

    public void namespacePrefixesChanged()
    {
        resetElement();
    }

    // ------------------------------------------------------------------------

    public void validityStateChanged()
    {
        // Nothing to do.
    }

    public void saveStateChanged()
    {
        // Nothing to do.
    }

    public void undoStateChanged()
    {
        // Nothing to do.
    }
}
