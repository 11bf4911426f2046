/*
 * Opens a document for editing, or brings an already opened one forward, and then acts on a URL
 * fragment by selecting a named mark or the nodes an XPointer finds. doEditDocument strips the
 * fragment, opens or activates the document, and passes the fragment to selectFragment.
 * selectFragment tries selectMark and falls back to doSelectFragment. Both selection paths update
 * the document's MarkManager between beginMark and endMark, keep the caret inside the selection,
 * and schedule showFragment to scroll the active view to it.
 */
package com.obdelio.xmleditapp.kit;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.IconResource;
import com.obdelio.guiutil.MultiLineJLabel;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.doc.Traversal;
import com.obdelio.xml.xpointer.XPointer;
import com.obdelio.xmledit.edit.Constants;
import com.obdelio.xmledit.edit.Mark;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.validatehook.Reason;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.Timer;

public final class EditDocumentServiceImpl implements EditDocumentService 
{
    public final App app;

    public 
    EditDocumentServiceImpl(App app) 
    {
	this.app = app;
    }

    public OpenedDocument
    editDocument(URL docURL, boolean confirm, boolean readOnly) 
    {
        // The wait cursor is reset in finally, so it is cleared even when opening throws.
        app.waitCursor(true);

        try {
            return doEditDocument(docURL, confirm, readOnly);
        } finally {
            app.waitCursor(false);
        }
    }

    private OpenedDocument
    doEditDocument(URL docURL, boolean confirm, boolean readOnly)
    {
        // The fragment is removed so the opened-document lookup and the recent-file list use the
        // bare URL. For example, file:/d/a.xml#mark(intro) is looked up as file:/d/a.xml, and
        // mark(intro) is kept as the fragment.
        String fragment = URLUtil.getFragment(docURL);
        if(fragment != null) {
            docURL = URLUtil.setFragment(docURL, null);
        }

	// If docURL is already opened, simply make it the active document.

        OpenedDocument openedDoc = app.getOpenedDocument(docURL);

        if(openedDoc != null) {
            // An opened document is only activated: no confirmation is asked and readOnly is not
            // applied to it.
            app.setActiveOpenedDocument(openedDoc);
        } else {
            if(confirm) {
                // A one-element array lets confirmOpen pass back the read-only choice made in the
                // dialog.
                boolean[] wrapper = { readOnly };
                if(!confirmOpen(docURL, wrapper)) {
                    return null;
                }
                readOnly = wrapper[0];
            }

            // Else open it.

            openedDoc = app.createOpenedDocument();

	    // opening and then open must both succeed. Only after that is the document added to the
	    // app, recorded as recently opened and validated.
	    if(!openedDoc.opening(docURL, readOnly)) {
	       return null;
	    }

	    if(!openedDoc.open(docURL, readOnly)) {
                app.getHostComponent().getToolkit().beep();

                // "open" may fail for two reasons: non-existing file or
                // non-compatible file. If it's a non-existing file, we must
                // remove it from the file list.

                AppFileChooser.removeLastOpenedFileUnlessExists(app, docURL);
                return null;
	    }

	    app.addOpenedDocument(openedDoc);
	    AppFileChooser.addLastOpenedURL(app, docURL);

	    if(openedDoc.canCheckValidity()) {
		openedDoc.checkValidity(Reason.OPEN, null);
	    }
	}

        // Runs for both newly opened and already opened documents.
        if(fragment != null) {
            selectFragment(fragment, openedDoc.getDocument());
        }

        return openedDoc;
    }

    /**
     * Shows an OK/Cancel dialog with a read-only check box preset from readOnly[0]. Returns false
     * on cancel or close and leaves readOnly[0] unchanged; on OK it writes the box's state back.
     */
    private boolean
    confirmOpen(URL docURL, boolean[] readOnly) 
    {
        JPanel message = new JPanel(DialogUtil.pxBorderLayout(5, 5));

        String label = URLUtil.toLabel(docURL);

        JComponent holder = new MultiLineJLabel(Msg.msg("EDC.confirmOpenDocument", label));
        message.add(holder, BorderLayout.NORTH);

        holder = new JCheckBox(Msg.msg("openDocReadOnly"));
        ((JCheckBox)holder).setSelected(readOnly[0]);
        message.add(holder, BorderLayout.SOUTH);

	int response = JOptionPane.showConfirmDialog(
            DialogUtil.getDialogAnchor(app.getHostComponent()), 
	    message, Alert.CONFIRM_LABEL, 
	    JOptionPane.OK_CANCEL_OPTION, 
	    JOptionPane.QUESTION_MESSAGE, 
	    new IconResource(Alert.class, "question.png"));

	if(response != JOptionPane.OK_OPTION) {
	    return false;
	}

        readOnly[0] = ((JCheckBox)holder).isSelected();

	return true;
    }

    private void
    selectFragment(String fragment, Document doc)
    {
        String name = null;

        // 1) fragment -- name

        // fragment: [mark(<name>)] <XPointer>

        if(fragment.startsWith("mark(")) {
            // mark( is 5 characters, so a found closing parenthesis is at index 5 or later. For
            // example, mark(intro) /1/2 gives name intro and XPointer /1/2, and mark() gives no
            // name. Without a ) the whole fragment stays an XPointer.
            int index = fragment.indexOf(')', 5);

            if(index >= 5) {
                name = fragment.substring(5, index).trim();
                if(name.length() == 0) {
                    name = null;
                }            
      
                fragment = fragment.substring(index+1).trim();
                if(fragment.length() == 0) {
                    fragment = null;
                }
            }
        } 

        boolean selected = false;

        // 2) Select a mark?

        if(name != null) {
            selected = selectMark(name, doc);
        }

        // 3) Select a series of nodes?

        if(!selected && fragment != null) {
            doSelectFragment(fragment, doc);
        }
    }

    private boolean
    selectMark(String name, Document doc) 
    {
        // Returning false here lets the caller fall back to the XPointer part.
        MarkManager markManager = (MarkManager)doc.getProperty(
            Constants.MARK_MANAGER_PROPERTY);
        if(markManager == null) {
            return false;
        }

        Mark mark = markManager.get(name);
        if(mark == null) {
            return false;
        }

        TextNode node = null;
        int offset = -1;
        Node selected = null;

        if(mark.getType() == Mark.Type.TEXT_LOCATION) {
            TextLocation l = (TextLocation)mark;
            node = l.getTextNode();
            offset = l.getOffset();
        } else {
            selected = mark.getNode();
        }

        // MARK and SELECTED2 are always cleared so no earlier range survives.
        markManager.beginMark();
        markManager.remove("MARK");
        markManager.remove("SELECTED2");

        // A text location mark becomes a bare caret at its offset with no node selection. A node
        // mark becomes the selected node, with the caret moved inside it.
        if(node != null) {
            markManager.remove("SELECTED");
            markManager.set("DOT", node, offset, true);
            selected = node;
        } else {
            markManager.set("SELECTED", selected);
            ensureDotIsInside(selected, markManager);
        }

        markManager.endMark();

        showFragment(app.getActiveDocumentView(), selected);

        return true;
    }

    private void
    doSelectFragment(String fragment, Document doc)
    {   
        Node[] nodes = null;
        String error = null;

        try {
            // fragment: <XPointer>            
            XPointer xptr = new XPointer(fragment);          
            nodes = xptr.findNodes(doc);
        } catch(Exception e) {
            error = ThrowableUtil.reason(e);
        }
                 
        // null means the XPointer failed; an empty result is handled below by doing nothing.
        if(nodes == null) {
            String msg = Msg.msg("EDC.cannotSelectFragment", fragment);
            if(error != null) {
                msg += ": " + error;
            }
            app.showStatus(msg);
            return;
        }

        Node startNode = null;
        Node endNode = null;

        int nNodes = nodes.length;

        if(nNodes > 0) {
            startNode = nodes[0];

            // A range SELECTED..SELECTED2 is kept only when the last node is a later sibling of
            // the first. For example, sibling paragraphs p1 p2 p3 select p1 through p3, while
            // nodes under different parents select only the first.
            if(nNodes > 1) {
                endNode = nodes[nNodes-1];

                if(!isFollowingSibling(endNode, startNode)) {
                    endNode = null;
                }
            }
        }

        if(startNode == null) { // no such thing => do nothing
            return;
        }

        MarkManager markManager = (MarkManager)doc.getProperty(
            Constants.MARK_MANAGER_PROPERTY);
        if(markManager == null) {
            return;
        }
                
        markManager.beginMark();
        markManager.remove("MARK");

        markManager.set("SELECTED", startNode);

        if(endNode != null) {
            markManager.set("SELECTED2", endNode);
        } else {
            markManager.remove("SELECTED2");
        }

        ensureDotIsInside(startNode, markManager);

        markManager.endMark();

        showFragment(app.getActiveDocumentView(), startNode);
    }

    /**
     * Walks forward from first's next sibling, so a node is never its own following sibling, and
     * nodes under another parent are never found.
     */
    private static boolean
    isFollowingSibling(Node second, Node first)
    {
        boolean found = false;

        for(Node n = first.getNextSibling(); n != null; n = n.getNextSibling()) {
            if(n == second) {
                found = true;
                break;
            }
        }

        return found;
    }

    private static void
    ensureDotIsInside(Node node, MarkManager markManager) 
    {
        TextLocation dot = markManager.getDot();

        // The caret is left alone when it already lies under node. Otherwise it goes to offset 0
        // of the first text node the traversal finds, and stays where it is if node holds no text.
        if(dot != null && node.isAncestorOf(dot.getTextNode())) {
            // Ok.
        } else {
            // Set dot to the first text node inside node.

            TextNode text = (TextNode)Traversal.traverse(
                node, Traversal.textNodeFinder);

            if(text != null) {
                markManager.set("DOT", text, 0, true);
            }
        }
    }

    private static void
    showFragment(final DocumentView docView, final Node selected) 
    {
        // A one-shot 250 ms Swing timer runs the scroll later on the event dispatch thread. The
        // node is expanded in the view first, and scrolling is skipped when modelToView returns no
        // rectangle.
        Timer timer = new Timer(250, new ActionListener() {
                public void 
                actionPerformed(ActionEvent e)
                {
                    docView.ensureViewIsExpanded(selected);
                    Rectangle rectangle = docView.modelToView(selected);
                    if(rectangle != null) {
                        docView.makeRectangleVisible(rectangle);
                    }
                }
            });
	timer.setRepeats(false);
	timer.start();
    }    
}
