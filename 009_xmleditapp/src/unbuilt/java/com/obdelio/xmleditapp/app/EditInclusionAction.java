/*
 * Opens the document that is included at the editing context, or brings forward the editors
 * already showing it. As an action, updateEnabled caches the inclusion URL of the active view and
 * exec opens it. As a command, prepareCommand resolves a URL from the id, or from the cache when
 * the command is fired from the view itself, and executeCommand opens it and clears it. So
 * prepareCommand must run before executeCommand. doExec holds the shared open-or-raise logic and
 * returns the Document, or EXECUTION_FAILED.
 */
package com.obdelio.xmleditapp.app;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.InclusionInfo;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.StyleSheetInfo;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Toolkit;
import java.beans.PropertyVetoException;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class EditInclusionAction extends LengthyAction
    implements Command
{
    public EditInclusionAction(App app)
    {
	super(app);
    }

    public boolean isEditingContextSensitive()
    {
	return true;
    }

    protected boolean init()
    {
	return true;
    }

    /**
     * Refreshed only by updateEnabled; null means the action is disabled. The tool button reads it
     * for its tooltip.
     */
    private URL inclusionURL = null;

    protected void exec()
    {
	if (inclusionURL != null) {
	    doExec(inclusionURL);
	}
    }

    /**
     * Set by prepareCommand and consumed by executeCommand, which always clears it.
     */
    private URL parameterURL = null;

    private Object doExec(URL url)
    {
	// A document already open is not reopened: its editors are de-iconified, raised and selected,
	// with vetoes ignored.
	OpenedDocument od = app.getOpenedDocument(url);

	if (od != null) {
	    Document doc = od.getDocument();

	    Editor[] editors = app.getEditors();	
	    for (int i = 0; i < editors.length; ++i) {
		Editor ed = editors[i];
		if (ed.getDocument() == doc) {
		    if (ed.isIcon()) {
			try {
			    ed.setIcon(false);
			} catch (PropertyVetoException e) {}
		    }

		    ed.toFront();

		    try {
			ed.setSelected(true);
		    } catch (PropertyVetoException e) {}		    
		}
	    }

	    return doc;
	}

	OpenedDocument document = new OpenedDocument(app);
	// A URL that fails to open is also dropped from the recent-files list, so it is not offered
	// again.
	if (!document.open(url)) {
	    Toolkit toolkit = app.getFrame().getToolkit();
	    toolkit.beep();
	    app.getPreferences().removeLastOpenedFile(url);

	    return Command.EXECUTION_FAILED;
	}

	StyleSheetInfo[] styleSheetInfo = document.getStyleSheetInfo();
	// Only the first style sheet listed by the document is used; with no list, the editor gets
	// null.
	StyleSheetInfo associatedStyleSheet =
	    (styleSheetInfo != null) ? styleSheetInfo[0] : null;
	new Editor(app, document, associatedStyleSheet);
	app.getPreferences().addLastOpenedFile(url);

	// Validity is checked only when the opened document supports it.
	if (document.canCheckValidity()) {
	    document.checkValidity();
	}

	return document.getDocument();
    }

    public void updateEnabled()
    {
	inclusionURL = null;

	DocumentView view = app.getActiveDocumentView();
	if (view != null) {
	    inclusionURL = findInclusionURL(view);
	}

	setEnabled(inclusionURL != null);
    }

    /**
     * Picks a starting element from the marks, then walks up its ancestors. The first one with
     * INCLUSION_INFO supplies the URL. Example: a caret in a paragraph inside an included section
     * returns the section's document location.
     */
    private final static URL findInclusionURL(DocumentView view)
    {
	MarkManager marks = view.getMarkManager();
	if (marks == null) {
	    return null;
	}

	Element elem = null;

	NodeMark selected = marks.getSelected();
	if (selected != null) {
	    Node node = selected.getNode();

	    Node node2;
	    NodeMark selected2 = marks.getSelected2();
	    if (selected2 != null) {
		node2 = selected2.getNode();
	    } else {
		node2 = node;
	    }

	    // A single selection (selected2 absent or the same node) starts at the node itself if it
	    // is an element. A range of nodes starts at the first node's parent.
	    if (node == node2) {
		if (node instanceof Element) {
		    elem = (Element) node;
		} else {
		    elem = node.getParentElement();
		}
	    } else {
		elem = node.getParentElement();
	    }
	} else {
	    TextLocation dot = marks.getDot();
	    if (dot == null) {
		return null;
	    }

	    TextLocation mark = marks.getMark();
	    if (mark != null) {
		// A text range, rather than a plain caret, gives no context, so null is returned.
		if (mark.getTextNode() != dot.getTextNode() ||
		    mark.getOffset() != dot.getOffset()) {

		    return null;
		}
	    }

	    elem = dot.getTextNode().getParentElement();
	}

	while (elem != null) {
	    InclusionInfo inclusionInfo = (InclusionInfo)
		elem.getProperty("INCLUSION_INFO");
	    if (inclusionInfo != null) {
		return inclusionInfo.getDocumentLocation(elem);
	    }
	    elem = elem.getParentElement();
	}

	return null;
    }

    public URL getInclusionURL()
    {
	return inclusionURL;
    }

    public boolean prepareCommand(Gadget gadget, String id, 
	int intParam, int modifiers)
    {
	parameterURL = null;

	// The id is tried first as a URL, then as a path to an existing file. An id that is neither
	// leaves parameterURL null, and the command is refused.
	if (id != null && id.length() > 0) {
	    try {
		parameterURL = new URL(id);
	    } catch (MalformedURLException e) {
		parameterURL = null;
	    }

	    if (parameterURL == null) {
		File file = new File(id);
		if (file.isFile()) {
		    parameterURL = FileUtil.fileToURL(file);
		}
	    }
	} else if (gadget == app.getActiveDocumentView()) {
	    // Context-sensitive command placed in a context menu.
	    parameterURL = inclusionURL;
	}

	// False tells the caller the command cannot run, for example with no id outside the active
	// view or no inclusion at the caret.
	return (parameterURL != null);
    }

    public Object executeCommand(Gadget gadget, String id, 
	int intParam, int modifiers)
    {
	// The finally block restores the cursor and clears parameterURL even if doExec throws, so a
	// stale URL cannot carry into the next command.
	app.waitCursor(true);

	try {
	    return doExec(parameterURL);
	} finally {
	    parameterURL = null;
	    app.waitCursor(false);
	}
    }
}
