/*
 * Opens and drives a comparison of two opened documents in one shared ComparePane. That pane is
 * reused when some app part already is one; otherwise it is created inside a new closeable tab.
 * compareRevisions arranges the document windows first, then queues Swing event tasks. invokeLater
 * runs tasks in queue order, so the tab moves and activations from ensureWindowsAreSplit run
 * before the pane is shown, filled, scrolled to its first change and focused. prepareCommand
 * stores the parsed split flag and two URLs in fields that execute reads later.
 */
package com.obdelio.xmleditapp.app.part;

import com.obdelio.guiutil.TabbedSplitPane;
import com.obdelio.util.StringList;
import com.obdelio.util.StringUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.app.Application;
import com.obdelio.xmleditapp.app.ApplicationBase;
import com.obdelio.xmleditapp.app.CompareRevisionsAction;
import com.obdelio.xmleditapp.app.TabPosition;
import com.obdelio.xmleditapp.kit.AppAction;
import com.obdelio.xmleditapp.kit.AppPart;
import com.obdelio.xmleditapp.kit.OpenedDocument;
import com.obdelio.xmleditapp.kit.ToggleOptionAction;
import com.obdelio.xmleditapp.kit.part.RecordCommandSupport;

import java.net.URL;

import javax.swing.SwingUtilities;

public class CompareAction
extends AppAction
implements CompareRevisionsAction, Command, RecordCommandSupport.ExecutableStep
{
    /**
     * @see CompareRevisionsAction
     */
    @Override public void doIt()
    {
	// The pane may just have been added as a new tab, so the focus request is queued to run after
	// the events already pending.
	final ComparePane comparePane = ensureComparePaneIsVisible();

        SwingUtilities.invokeLater(new Runnable() {
		@Override public void run() {
		    // Force keyboard focus to go to pane.
		    comparePane.focusPane();
		}
	    });
    }

    private ComparePane ensureComparePaneIsVisible()
    {
	ComparePane comparePane = null;
	for (AppPart p : app.getParts()) {
	    if (p instanceof ComparePane) {
		comparePane = (ComparePane)p;
		break;
	    }
	}

	if (comparePane != null) {
	    app.ensurePartIsVisible(comparePane);
	} else {
	    // A new pane is wrapped in a CompareTab and added through ApplicationBase, so this branch
	    // requires app to be an ApplicationBase.
	    comparePane = new ComparePane();

	    ((ApplicationBase)app).addTab(
		new CompareTab(comparePane), null, false);
	}

	return comparePane;
    }

    /**
     * @see CompareRevisionsAction
     */
    @Override public void updateEnabled()
    {
    }

    /**
     * @see CompareRevisionsAction
     */
    @Override public boolean canCompareRevisions(
	OpenedDocument originalDoc, OpenedDocument revisedDoc)
    {
	return ComparePane.canCompareRevisions(
	    originalDoc, revisedDoc, /*parent=*/null);
    }

    /**
     * @see CompareRevisionsAction
     */
    @Override public boolean compareRevisions(
	final OpenedDocument originalDoc, final OpenedDocument revisedDoc,
	boolean verticalSplit)
    {
	if (!ComparePane.canCompareRevisions(
		originalDoc, revisedDoc, app.getDialogParent())) {
	    return false;
	}

	ensureWindowsAreSplit(originalDoc, revisedDoc, verticalSplit);

	// A one-element array lets the queued anonymous Runnables, which can only capture effectively
	// final locals, pass the pane from the first task to the next two.
	final ComparePane[] comparePane = new ComparePane[1];

	// Queued after any tasks from ensureWindowsAreSplit, so the pane is shown only after tabs have
	// been moved and both documents activated.
	SwingUtilities.invokeLater(new Runnable() {
		@Override public void run() {
		    comparePane[0] = ensureComparePaneIsVisible();
		}
	    });

	SwingUtilities.invokeLater(new Runnable() {
		@Override public void run() {
		    if (comparePane[0] != null) {
			comparePane[0].compareRevisions(originalDoc, revisedDoc);
		    }
		}
	    });

	SwingUtilities.invokeLater(new Runnable() {
		@Override public void run() {
		    if (comparePane[0] != null) {
			comparePane[0].showFirstChange();
			comparePane[0].focusPane();
		    }
		}
	    });

	// True means the work was queued, not that the comparison has already run.
	return true;
    }

    private void ensureWindowsAreSplit(
	final OpenedDocument originalDoc, final OpenedDocument revisedDoc, 
	boolean verticalSplit)
    {
	// Windows are rearranged only for an Application; for any other app the comparison still goes
	// ahead.
	if (!(app instanceof Application)) {
	    return;
	}

	final Application multiDocApp = (Application)app;

	// -------------------------------------------------------------

	if (verticalSplit) {
	    // The split toggle is found by part name; if it is absent or not a ToggleOptionAction, the
	    // current split is kept.
	    AppPart p = multiDocApp.getPart("toggleVerticalSplitAction");

	    if (p != null && p instanceof ToggleOptionAction) {
		final ToggleOptionAction toggleAction = (ToggleOptionAction)p;

		// Queued only when the option is off, so an already selected toggle is left as it is.
		if (!toggleAction.isSelected()) {
		    SwingUtilities.invokeLater(new Runnable() {
			    @Override public void run() {
				toggleAction.doIt();
			    }
			});
		}
	    }
	}

	// -------------------------------------------------------------

	final TabPosition oriPos = 
	    (TabPosition)multiDocApp.getOpenedDocumentSettings(originalDoc);

	final TabPosition revPos =
	    (TabPosition)multiDocApp.getOpenedDocumentSettings(revisedDoc);

	// The original is moved with true when it is not atStart, and the revised with false when it
	// is atStart, so a move is queued only when needed; a document with no TabPosition settings is
	// not moved.
	final TabbedSplitPane tabs = multiDocApp.getOpenedDocumentTabs();	

	if (oriPos != null && !oriPos.atStart) {
	    SwingUtilities.invokeLater(new Runnable() {
		    @Override public void run() {
			tabs.moveTab(oriPos.index, true);
		    }
		});
	}

	if (revPos != null && revPos.atStart) {
	    SwingUtilities.invokeLater(new Runnable() {
		    @Override public void run() {
			tabs.moveTab(revPos.index, false);
		    }
		});
	}

	// Activate the original document, then the revised one.

	SwingUtilities.invokeLater(new Runnable() {
		@Override public void run() {
		    if (multiDocApp.getActiveOpenedDocument() != originalDoc) {
			multiDocApp.setActiveOpenedDocument(originalDoc);
		    }
		}
	    });

	SwingUtilities.invokeLater(new Runnable() {
		@Override public void run() {
		    if (multiDocApp.getActiveOpenedDocument() != revisedDoc) {
			multiDocApp.setActiveOpenedDocument(revisedDoc);
		    }
		}
	    });
    }

    // Arguments: [verticalSplit]? original_file revised_file?

    private boolean forceVerticalSplit;
    /**
     * Set by prepareCommand and read by execute, so prepareCommand must run first for the same
     * command.
     */
    private URL originalURL;
    private URL revisedURL;

    /**
     * @see Command
     */
    @Override public boolean prepareCommand(
	Gadget gadget, String arguments, int x1, int x2)
    {
	// Cleared before any check, so a failed preparation keeps no values from an earlier call.
	forceVerticalSplit = false;
	revisedURL = originalURL = null;

	// Relative file names are resolved against this document's source URL; a view with no document
	// rejects the command.
	Document document = ((DocumentView)gadget).getDocument();
	if (document == null) {
	    return false;
	}
	URL baseURL = document.getSourceURL();

	// ---------------------------------------------------------

	if (arguments == null) {
	    return false;
	}

	// Example: "[verticalSplit] old.xml" gives two arguments; the marker sets forceVerticalSplit
	// and is removed, so old.xml becomes the original and this document the revised one. Zero or
	// more than two remaining arguments reject the command.
	String[] args = StringUtil.splitArguments(arguments);

	if (args.length > 0 && "[verticalSplit]".equals(args[0])) {
	    forceVerticalSplit = true;
	    args = StringList.removeAt(args, 0);
	}

	switch (args.length) {
	case 2:
	    // Compare the first file to the second file.
	    originalURL = URLUtil.urlOrFile(args[0], false, false, baseURL);
	    revisedURL = URLUtil.urlOrFile(args[1], false, false, baseURL);
	    break;

	case 1:
	    // Compare the file to the document this action originates
	    // from.
	    originalURL = URLUtil.urlOrFile(args[0], false, false, baseURL);
	    revisedURL = baseURL;
	    break;

	default:
	    return false;
	}

	// ---------------------------------------------------------

	OpenedDocument originalDoc = null;
	// Only documents already opened in the app count; a URL whose document is not opened makes
	// preparation fail.
	if (originalURL != null) {
	    originalDoc = app.getOpenedDocument(originalURL);
	}

	OpenedDocument revisedDoc = null;
	if (revisedURL != null) {
	    revisedDoc = app.getOpenedDocument(revisedURL);
	}

	return (originalDoc != null && revisedDoc != null &&
	    canCompareRevisions(originalDoc, revisedDoc));
    }

    /**
     * @see Command
     */
    @Override public Object executeCommand(
	Gadget gadget, String arguments, int x1, int x2)
    {
	return RecordCommandSupport.execute(
	    this, gadget, arguments, x1, x2);
    }

    /**
     * @see RecordCommandSupport.ExecutableStep
     */
    @Override public Object execute(
	DocumentView gadget, String arguments, int x1, int x2)
    {
	boolean ok = false;
	
	// Documents are looked up again from the stored URLs; if either is no longer opened, the step
	// fails.
	OpenedDocument originalDoc = app.getOpenedDocument(originalURL);
	OpenedDocument revisedDoc = app.getOpenedDocument(revisedURL);

	if (originalDoc != null && revisedDoc != null) {
	    ok = compareRevisions(originalDoc, revisedDoc, forceVerticalSplit);
	}

	// null signals success; EXECUTION_FAILED covers a missing document or a pair that
	// compareRevisions rejects.
	return ok ? null : EXECUTION_FAILED;
    }
}
