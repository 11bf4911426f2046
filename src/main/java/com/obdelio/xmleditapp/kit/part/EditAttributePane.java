/*
 * Embeds the attribute editor as an application pane that follows the active document's selection
 * and records its edits as commands. editingContextChanged derives the element to edit from the
 * view's mark manager and hands it to setElement; activeEditorChanged first switches the edited
 * document. Each edit reported to the editor listener becomes a putAttribute or removeAttribute
 * command for the view's command listeners, and the mark manager's context change listeners are
 * notified. The changingContext flag is set around that notification so the change it triggers
 * does not make this pane recompute its own element.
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

public class EditAttributePane extends AttributeEditor
    implements AppPane
{
    // State set by this part ----------------------------------------------

    private String label;

    private Icon icon;

    private String helpId;

    private App app;

    private String id;

    /**
     * True only while this pane is notifying context change listeners; editingContextChanged
     * returns early during that time.
     */
    private boolean changingContext;

    // Public --------------------------------------------------------------

    public EditAttributePane()
    {
        super(false);

        // Escape anywhere inside the pane resets the shown element, if there is one, and hands
        // focus back to the document view.
        registerKeyboardAction(new ActionListener()
            {
                public void actionPerformed(ActionEvent event)
                {
                    if (getElement() != null)
                        resetElement();

                    // There may be no active view when Escape is pressed, hence the check.
                    DocumentView docView = app.getActiveDocumentView();
                    if (docView != null)
                        docView.requestFocus();
                }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        addAttributeEditorListener(new AttributeEditorListener()
            {
                public void attributeEdited(AttributeEditorEvent event)
                {
                    DocumentView docView = app.getActiveDocumentView();

                    if (docView != null)
                    {
                        // Keep our recorded commands synchronized with the
                        // actual UI.

                        String command = null;
                        StringBuilder arguments = null;

                        // Arguments are built only when something records commands; otherwise
                        // command stays null and nothing is sent.
                        if (docView.hasCommandListeners())
                            arguments = new StringBuilder();

                        switch (event.type)
                        {
                        // For example, setting attribute "id" records putAttribute with arguments
                        // "[implicitElement] id " followed by the new value as quoted by
                        // StringUtil.quoteArgument.
                        case CHANGED:
                            if (arguments != null)
                            {
                                command = "putAttribute";
                                arguments.append("[implicitElement] ");
                                arguments.append(event.attributeName.toString());
                                arguments.append(' ');
                                arguments.append(StringUtil.quoteArgument(
                                    event.attributeNewValue));
                            }
                            notifyContextChangeListeners(docView);
                            break;

                        case REMOVED:
                            if (arguments != null)
                            {
                                command = "removeAttribute";
                                arguments.append("[implicitElement] ");
                                arguments.append(event.attributeName.toString());
                            }
                            notifyContextChangeListeners(docView);
                            break;

                        // A forced removal differs from a plain removal only by the [force] flag
                        // in the recorded arguments.
                        case FORCED_REMOVAL:
                            if (arguments != null)
                            {
                                command = "removeAttribute";
                                arguments.append("[force][implicitElement] ");
                                arguments.append(event.attributeName.toString());
                            }
                            notifyContextChangeListeners(docView);
                            break;
                        }

                        if (command != null)
                        {
                            docView.notifyCommandListeners(command,
                                arguments.toString(), -1, -1);
                        }

                        if (event.usingForm)
                        {
                            // When using a form-based GUI, give the focus
                            // back to the document view.

                            docView.requestFocus();
                        }
                    }
                }
            });
    }

    private void notifyContextChangeListeners(DocumentView docView)
    {
        MarkManager marker = docView.getMarkManager();

        // The flag is cleared in finally so that an exception from a listener cannot leave
        // editingContextChanged ignoring events for good.
        changingContext = true;
        try
        {
            marker.notifyContextChangeListeners();
        }
        finally
        {
            changingContext = false;
        }
    }

    // -----------------------------------------------------------------------

    @Override
    protected void copyToClipboard(String sourceText)
    {
        super.copyToClipboard(sourceText);

        // Let the context change listeners know that the clipboard changed.

        DocumentView docView = app.getActiveDocumentView();
        if (docView != null)
            notifyContextChangeListeners(docView);
    }

    // AppPane -------------------------------------------------------------

    @Override
    public void setLabel(String label)
    {
        this.label = label;
    }

    @Override
    public String getLabel()
    {
        return label;
    }

    @Override
    public void setIcon(Icon icon)
    {
        this.icon = icon;
    }

    @Override
    public Icon getIcon()
    {
        return icon;
    }

    @Override
    public void setHelpId(String helpId)
    {
        this.helpId = helpId;
    }

    @Override
    public String getHelpId()
    {
        return helpId;
    }

    @Override
    public void initApp(App app, String id)
    {
        this.app = app;
        this.id = id;
    }

    @Override
    public App getApp()
    {
        return app;
    }

    @Override
    public String getId()
    {
        return id;
    }

    @Override
    public void applyPreferences()
    {}

    @Override
    public void flushPreferences()
    {}

    // Events --------------------------------------------------------------

    @Override
    public void activeEditorChanged()
    {
        Document doc = app.getActiveDocument();
        // The document is switched only when it changed, but the element is recomputed either way.
        if (getDocument() != doc)
            setDocument(doc);
        editingContextChanged();
    }

    @Override
    public void editingContextChanged()
    {
        if (changingContext)
        {
            // We initiated this event.
            return;
        }

        // Stays null for any selection that does not pin down one element, and is passed to
        // setElement as null.
        Element element = null;

        // Without an active view, no element is chosen.
        DocumentView docView = app.getActiveDocumentView();
        if (docView != null)
        {
            MarkManager marker = docView.getMarkManager();

            NodeMark sel1 = marker.getSelected();
            NodeMark sel2 = marker.getSelected2();
            TextLocation dot = marker.getDot();
            TextLocation mark = marker.getMark();
            Object kind = null;

            // With no node selection, falls back to the caret (dot) and the text mark.
            if (sel1 == null)
            {
                if (dot != null)
                {
                    Node node = dot.getNode();
                    if (mark != null)
                    {
                        // A text range selection: only a collapsed one
                        // counts.

                        if (mark.getTextNode() == node &&
                            mark.getOffset() == dot.getOffset())
                        {
                            // Dot and mark at the same offset of the same text node form an empty
                            // range, so the caret node's parent element is used.
                            element = node.getParentElement();
                        }
                    }
                    else
                    {
                        // Active point.
                        element = node.getParentElement();
                    }
                }
            }
            else
            {
                Node node = sel1.getNode();

                // Only a selected element qualifies; a selected non-element node yields no
                // element.
                if (sel2 == null)
                {
                    // A single node selection.
                    if (node.getType() == Node.Type.ELEMENT)
                        element = (Element) node;
                }
                else
                {
                    // A two node selection.
                }
            }
        }

        // Every path ends here, including a two-node selection, which leaves element null.
        setElement(element);
    }

    @Override
    public boolean isEditingContextSensitive()
    {
        return true;
    }

    @Override
    public void namespacePrefixesChanged()
    {
        resetElement();
    }

    @Override
    public void validityStateChanged()
    {}

    @Override
    public void saveStateChanged()
    {}

    @Override
    public void undoStateChanged()
    {}

    @Override
    public void destroyApp()
    {}
}
