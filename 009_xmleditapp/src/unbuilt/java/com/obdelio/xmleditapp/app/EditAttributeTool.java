/*
 * Keeps an attribute editor pointed at the element around the active view's caret or selection,
 * and clears it when there is no such element. The app calls editorChanged when the active
 * document changes and editingContextChanged when the caret or selection moves. Both re-read the
 * active view's marks and pass the resulting element, or null, to setElement. Escape, and the end
 * of any attribute edit, send keyboard focus back to the document panel.
 */
package com.obdelio.xmleditapp.app;

import com.obdelio.xmledit.dialog.AttributeEditor;
import com.obdelio.xmledit.dialog.AttributeEditorEvent;
import com.obdelio.xmledit.dialog.AttributeEditorListener;
import com.obdelio.xmledit.dialog.DialogUtil;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * This class allows the user to edit the attributes of the element 
 * containing the edition context.
 */
public class EditAttributeTool extends AttributeEditor
{
    /*********************************************************************
     * Method used instead of the constructor
     *********************************************************************/

    public static EditAttributeTool create(App app)
    {
	// Mnemonics are turned off only while the tool is built, so its controls get none, and the
	// saved global setting is then put back for dialogs built later.
	boolean addingMnemonics = DialogUtil.isAddingMnemonics();
	DialogUtil.setAddingMnemonics(false);
	EditAttributeTool tool = new EditAttributeTool(app);
	DialogUtil.setAddingMnemonics(addingMnemonics);
	return tool;
    }

    private EditAttributeTool(final App app)
    {
	this.app = app;

	Help.setHelpId(this, "editAttributeTool");

	// Escape pressed anywhere inside the tool resets the current element, if there is one, and
	// then gives focus back to the active document's panel.
	registerKeyboardAction(
	    new ActionListener() {
		public void actionPerformed(ActionEvent e)
		{
		    if (getElement() != null) {
			resetElement();
		    }

		    DocumentView view = app.getActiveDocumentView();
		    if (view != null) {
			view.getPanel().requestFocus();
		    }
		}
	    }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
	    JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

	// Once an attribute is edited, focus goes back to the document view so typing carries on in
	// the document.
	addAttributeEditorListener(
	    new AttributeEditorListener() {
		public void attributeEdited(AttributeEditorEvent e)
		{
		    DocumentView view = app.getActiveDocumentView();
		    if (view != null) {
			view.getPanel().requestFocus();
		    }
		}
	    });
    }

    /*****************************************************************
     * Interface
     *****************************************************************/

    public void editorChanged()
    {
	Document doc = app.getActiveDocument();	
	// The document is replaced only when it differs, but the element is always recomputed, because
	// the context may have moved within the same document.
	if (getDocument() != doc) {
	    setDocument(doc);
	} 

	editingContextChanged();
    }

    public void editingContextChanged()
    {
	Element elem = null;

	DocumentView view = app.getActiveDocumentView();	
	if (view != null) {
	    MarkManager marks = view.getMarkManager();

	    NodeMark selected = marks.getSelected();
	    NodeMark selected2 = marks.getSelected2();

	    TextLocation dot = marks.getDot();
	    TextLocation mark = marks.getMark();

	    Node node = null; // Node containing the caret.

	    // With no node selection, the caret counts only when there is no text range: either there
	    // is no mark, or the mark sits on the caret's node at the same offset.
	    if (selected == null) {
		if (dot != null) {
		    node = dot.getNode();
		    if (mark != null) {
			// Example: dot and mark both at offset 5 of one text node keep the node; dot at 5 and
			// mark at 8 drop it, so the tool gets null.
			if (mark.getTextNode() != node ||
			    mark.getOffset() != dot.getOffset()) {

			    node = null;
			}
		    }
		}
	    } else {
		Node selectedNode = selected.getNode();
		// A single selected element (node type 4) is edited itself.
		if (selected2 == null && selectedNode.getNodeType() == 4) {
		    elem = (Element) selectedNode;
		}
	    }
	    
	    // Element containing the caret.

	    if (node != null) {
		// With a selection, node stays null, so a selection of several nodes, or of one
		// non-element node, also leaves elem null.
		elem = node.getParentElement();
	    }
	}	

	setElement(elem);
    }

    /*****************************************************************
     * Fields
     *****************************************************************/

    private App app;
}
