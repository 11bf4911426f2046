/*
 * Opens an XML document for editing, either as a recordable command or directly through
 * editDocument. As a command, prepare parses the parameter text into fields that doExecute then
 * reads, so the two calls must happen in that order on the same instance. A URL that is already
 * open is just made active. Otherwise the user may be asked to confirm, and the document is
 * opened, added to history and validated. An XPointer fragment is stripped off for the lookup and
 * is used afterwards to select nodes and scroll them into view.
 */
package com.obdelio.xmleditapp.kit;

import com.obdelio.guiutil.MultiLineJLabel;
import com.obdelio.util.FileUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.doc.Traversal;
import com.obdelio.xml.xpointer.XPointer;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.Constants;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.validatehook.Reason;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.Timer;

/**
 Service for interacting with end user: opens document.

 <h3>Command</h3>
 [confirm] [readOnly] uri
 where 'uri' is the URI of the XML document to open.
 <p>
 If this URI is already open, its associated
 {@link com.obdelio.xmleditapp.kit.OpenedDocument} is made active.
 
 @see com.obdelio.xmledit.edit.Commands
 @see #editDocument
*/

public final class EditDocumentCmd extends RecordableCommand 
    implements EditDocumentService
{
    public final App app;
    /**
     * docURL, confirm and readOnly hold per-call state: prepare sets them and doExecute consumes
     * them.
     */
    private URL docURL;
    private boolean confirm;
    private boolean readOnly;

    public EditDocumentCmd(App app) {
	this.app = app;
    }

    // -------------------------------------------------------------------
    // Command
    // -------------------------------------------------------------------

    public boolean prepare(
	DocumentView docView, String param, int x, int y)
    {
	// Resetting first means a null or unparsable parameter cannot leave the flags of an earlier
	// call behind.
	docURL = null;
	confirm = false;
	readOnly = false;

	if(param == null) {
	    return false;
	}

	// The prefixes are recognised only in this order, and 9 and 10 are their lengths. "[confirm]
	// [readOnly] a.xml" sets both flags, but "[readOnly] [confirm] a.xml" sets only readOnly and
	// leaves "[confirm] a.xml" as the URI text.
	if(param.startsWith("[confirm]")) {
	    param = param.substring(9).trim();
	    confirm = true;
	}

	if(param.startsWith("[readOnly]")) {
	    param = param.substring(10).trim();
	    readOnly = true;
	}

 	// Text that is not a valid URL is treated as a file path. An empty remainder leaves docURL
 	// null, so prepare fails.
 	if(param.length() > 0) {
 	    try {
		docURL = URLUtil.createURL(param);
 	    } catch(MalformedURLException e) {
 	    }

 	    if(docURL == null) {
 		File file = new File(param);
 		docURL = FileUtil.fileToURL(file);
 	    }
 	}

	// The command is available when the URL is already open, even if it can no longer be reached,
	// or when the URL exists.
	return (docURL != null &&
		(app.getOpenedDocument(docURL) != null ||
		 URLUtil.exists(docURL)));
    }

    protected Object doExecute(
	DocumentView docView, String param, int x, int y)
    {
	OpenedDocument opened = editDocument(docURL, confirm, readOnly);
	// On success, the command's result is the opened Document.
	return (opened == null) ? EXECUTION_FAILED : opened.getDocument();
    }

    // -------------------------------------------------------------------
    // EditDocumentService
    // -------------------------------------------------------------------

    public OpenedDocument editDocument(URL url, boolean confirm, boolean readOnly)
    {
	// The finally block restores the cursor even when doEditDocument throws.
	app.waitCursor(true);
	try {
	    return doEditDocument(url, confirm, readOnly);
	} finally {
	    app.waitCursor(false);
	}
    }

    private OpenedDocument doEditDocument(URL url, boolean confirm, boolean readOnly)
    {
	String fragment = URLUtil.getFragment(url);

	// If an XPointer fragment identifier was specified,
	// temporarily strip it off.
	if(fragment != null) {
	    // The lookup uses the URL without its fragment, so "a.xml#p1" finds the same opened
	    // document as "a.xml".
	    url = URLUtil.setFragment(url, null);
	}

	// Check whether 'url' was previously opened.
	OpenedDocument opened = app.getOpenedDocument(url);

	// If 'url' was previously opened, select the associated
	// opened document. Otherwise open 'url'.
	if(opened != null) {
	    app.setActiveOpenedDocument(opened);
	} else {
	    if(confirm) {
		// The one-element array lets the dialog hand back the user's read-only choice.
		boolean[] ro = new boolean[] {readOnly};
		if(!confirmOpen(url, ro)) {
		    return null;
		}

		readOnly = ro[0];
	    }

	    opened = app.createOpenedDocument();

	    // opening can veto the open before history is touched. A failed open beeps and drops the
	    // URL from history unless the URL still exists.
	    if(!opened.opening(url, null, readOnly)) {
		return null;
	    }

	    ChooseURLSupport choose = ChooseURLSupport.getInstance(app);

	    if(!opened.open(url, null, readOnly)) {
		app.getDialogParent().getToolkit().beep();
		choose.removeFromHistoryUnlessExists(url);

		return null;
	    }

	    // Only a document that opened successfully is registered and recorded in history.
	    app.addOpenedDocument(opened);
	    choose.addToHistory(url);

	    // Validate URL when possible.
	    if(opened.canCheckValidity()) {
		opened.checkValidity(Reason.OPEN, null);
	    }
	}

	// The fragment is selected for newly opened and already open documents alike.
	if(fragment != null) {
	    selectFragment(fragment, opened.getDocument());
	}

	return opened;
    }

    // Returns true when operation can proceed.
    private boolean confirmOpen(URL url, boolean[] readOnly)
    {
	// The checkbox starts at the caller's read-only value, and its state is written back only on
	// OK. Cancel or closing the dialog returns false.
	JPanel panel = new JPanel(new BorderLayout(5, 5));

	panel.add(new MultiLineJLabel(
		      Msg.msg("EDC.confirmOpenDocument",
				  URLUtil.toLabel(url))),
		  BorderLayout.NORTH);

	JCheckBox checkbox = new JCheckBox(Msg.msg("openDocReadOnly"));
	checkbox.setSelected(readOnly[0]);
	panel.add(checkbox, BorderLayout.SOUTH);

	if(JOptionPane.showConfirmDialog(
	       app.getDialogParent(),
	       panel,
	       Msg.msg("confirm"),
	       JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
	    readOnly[0] = checkbox.isSelected();
	    return true;	// Operation can proceed.
	} else {
	    return false;	// Operation canceled.
	}
    }

    private void selectFragment(String fragment, Document xmlDoc)
    {
	Node[] nodes = null;
	String reason = null;

	// Both an exception and a null result lead to a status message. An empty array just selects
	// nothing.
	try {
	    nodes = new XPointer(fragment).findNodes(xmlDoc);
	} catch(Exception e) {
	    reason = ThrowableUtil.reason(e);
	}

	if(nodes == null) {
	    String s = Msg.msg("EDC.cannotSelectFragment", fragment);
	    if(reason != null) {
		s += ": " + reason;
	    }

	    app.showStatus(s);
	    return;
	}

	Node beginSelected = null;
	Node endSelected = null;

	int nnodes = nodes.length;
	// Only the first and last found nodes matter. The last becomes the second end of the selection
	// only if it is a following sibling of the first: nodes p1, p2, p3 under one parent select p1
	// to p3, while a last node nested elsewhere gives a one-node selection.
	if(nnodes > 0) {
	    beginSelected = nodes[0];
	    
	    if(nnodes > 1) {
		endSelected = nodes[nnodes-1];

		if(!EditDocumentCmd.isFollowingSibling(endSelected, beginSelected)) {
		    endSelected = null;
		}
	    }
	}

	if(beginSelected == null) {
	    return;
	}

	MarkManager markManager = (MarkManager)
	    xmlDoc.getProperty(Constants.MARK_MANAGER_PROPERTY);

	// Without a mark manager on the document, no selection can be made.
	if(markManager == null) {
	    return;
	}

	// The updates are bracketed by beginMark and endMark. SELECTED2 is set or removed so that no
	// stale end from an earlier selection remains.
	markManager.beginMark();

	markManager.remove("MARK");
	markManager.set("SELECTED", beginSelected);

	if(endSelected != null) {
	    markManager.set("SELECTED2", endSelected);
	} else {
	    markManager.remove("SELECTED2");
	}

	ensureDotIsInside(beginSelected, markManager);

 	markManager.endMark();

	DocumentView docView = app.getActiveDocumentView();
	EditDocumentCmd.showFragment(docView, beginSelected);
    }

    /**
     * Walks forward from start's next sibling, so the result is false for start itself, for
     * earlier siblings and for nodes under other parents.
     */
    private static boolean isFollowingSibling(Node sel, Node start)
    {
	boolean found = false;

	for(Node n = start.getNextSibling(); n != null; n = n.getNextSibling()) {
	    if(n == sel) {
		found = true;
		break;
	    }
	}

	return found;
    }

    private static void ensureDotIsInside(Node sel, MarkManager markManager)
    {
	// A dot already inside the selected subtree is kept. Otherwise it moves to offset 0 of the
	// text node found by traversing sel with textNodeFinder, and it stays put if there is none.
	TextLocation dot = markManager.getDot();

	// The dot is left where it is if it is already inside the selection.
	if(dot != null && sel.isAncestorOf(dot.getTextNode())) {
	    return;
	}

	TextNode textNode = (TextNode)
	    Traversal.traverse(sel, Traversal.textNodeFinder);
		
	if(textNode != null) {
	    markManager.set(
		"DOT", textNode, 0 /* hintX */, true /* rebuildLayout */);
	}
    }

    private static void showFragment(
	final DocumentView docView, final Node sel)
    {
	// Makes the selected node visible after a short delay.

	ActionListener showSelection = new ActionListener()
	    {
		public void actionPerformed(ActionEvent e) {
		    docView.ensureViewIsExpanded(sel);
		    Rectangle r = docView.modelToView(sel);

		    if(r != null) {
			docView.makeRectangleVisible(r);
		    }
		}
	    };
	
	// A single-shot 250 ms Swing timer runs the expand-and-scroll on the event thread. If
	// modelToView gives no rectangle, nothing scrolls.
	Timer timer = new Timer(250, showSelection);
	timer.setRepeats(false);
	timer.start();
    }
}
