/*
 * Opens a document, or activates it if it is already open, and can select a fragment given after
 * '#' in its URL. The fragment is either "mark(name)" for a named mark, an XPointer, or both, with
 * the mark tried first. prepare parses the parameter into the docURL, confirm and readOnly fields,
 * and doExecute reads them, so prepare must run before each execution. editDocument can also be
 * called directly with explicit arguments. A newly opened document is added to the app and to the
 * URL history, and it is validated if it can be.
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
import com.obdelio.xmledit.edit.Mark;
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
 * Opens a document (or activates it if already opened) and optionally
 * selects the fragment specified in its URL.
 */
public final class EditDocumentCmd
    extends RecordableCommand
    implements EditDocumentService
{
    public final App app;

    private URL docURL; 

    private boolean confirm;

    private boolean readOnly;

    public EditDocumentCmd(App app)
    {
        this.app = app;
    }

    public boolean prepare(
        DocumentView docView, String parameter, int x, int y)
    {
        // Reset first so that values from an earlier call cannot carry over when parsing stops
        // early.
        docURL = null;
        confirm = false;
        readOnly = false;

        // Parameter syntax:
        // [[confirm]] [[readOnly]|[readWrite]] URL or file name

        if (parameter == null) {
            return false;
        }

        if (parameter.startsWith("[confirm]")) {
            // 9 is the length of "[confirm]"; 10 and 11 below are the lengths of "[readOnly]" and
            // "[readWrite]". For example, "[confirm] [readOnly] a.xml" leaves "a.xml", with
            // confirm and readOnly set.
            parameter = parameter.substring(9).trim();
            
            confirm = true;
        }

        if (parameter.startsWith("[read")) {
            if (parameter.startsWith("[readOnly]")) {
                parameter = parameter.substring(10).trim(); 
                readOnly = true;
            } else if (parameter.startsWith("[readWrite]")) {
                parameter = parameter.substring(11).trim(); 
                readOnly = false;
            } else {
                // Any other bracket starting with "[read" makes the parameter invalid, so it is
                // not taken as a file name.
                return false;
            }
        }

        if (parameter.length() > 0) {
            try {
                docURL = URLUtil.createURL(parameter);
            } catch (MalformedURLException e) {
                // Not a URL: handled as a file name below.
            }

            if (docURL == null) {
                docURL = FileUtil.fileToURL(new File(parameter));
            }
        }

        // Succeeds only if the document is already open or its URL exists, so doExecute never
        // tries to open a missing resource.
        return (
            docURL != null &&
            (app.getOpenedDocument(docURL) != null ||
                URLUtil.exists(docURL)));
    }

    protected Object doExecute(
        DocumentView docView, String parameter, int x, int y)
    {
        OpenedDocument openedDocument = editDocument(
            docURL, confirm, readOnly);

        // Returns the opened Document as the command result, or EXECUTION_FAILED when the user
        // cancelled or opening failed.
        return ((openedDocument != null) ? 
            openedDocument.getDocument() : EXECUTION_FAILED);
    }

    public OpenedDocument editDocument(
        URL docURL, boolean confirm, boolean readOnly)
    {
        app.waitCursor(true);
        try {
            return doEditDocument(docURL, confirm, readOnly);
        } finally {
            app.waitCursor(false);
        }
    }

    private OpenedDocument doEditDocument(
        URL docURL, boolean confirm, boolean readOnly)
    {
        String fragment = URLUtil.getFragment(docURL);
        if (fragment != null) {
            // The fragment is removed before the lookup so that "a.xml#p1" finds the document
            // already open as "a.xml".
            docURL = URLUtil.setFragment(docURL, null);
        }

        OpenedDocument openedDocument = app.getOpenedDocument(docURL);

        if (openedDocument != null) {
            app.setActiveOpenedDocument(openedDocument);
        } else {
            if (confirm) {
                // A one-element array lets the confirm dialog return the read-only choice the user
                // made.
                boolean[] readOnly2 = { readOnly };
                if (!confirmOpen(docURL, readOnly2)) {
                    return null;
                }

                readOnly = readOnly2[0];
            }

            openedDocument = app.createOpenedDocument();

            // opening() may refuse before any loading; in that case nothing is added or recorded.
            if (!openedDocument.opening(docURL, readOnly)) {
                return null;
            }

            ChooseURLSupport chooseURL = ChooseURLSupport.getInstance(app);

            if (!openedDocument.open(docURL, readOnly)) {
                app.getDialogParent().getToolkit().beep();

                // On failure the URL stays in the history only if it still exists.
                chooseURL.removeFromHistoryUnlessExists(docURL);
                return null;
            }

            app.addOpenedDocument(openedDocument);

            chooseURL.addToHistory(docURL); 

            if (openedDocument.canCheckValidity()) {
                openedDocument.checkValidity(Reason.OPEN, null);
            }
        }

        if (fragment != null) {
            // Done for both newly opened and already open documents, so a link can move the
            // selection inside an open document.
            selectFragment(fragment, openedDocument.getDocument());
        }

        return openedDocument;
    }

    private boolean confirmOpen(URL docURL, boolean[] readOnly)
    {
        JPanel panel = new JPanel(new BorderLayout(5, 5));
        panel.add(new MultiLineJLabel(
            Msg.msg("EDC.confirmOpenDocument", 
                URLUtil.toLabel(docURL))), 
            BorderLayout.NORTH);

        JCheckBox checkBox = new JCheckBox(Msg.msg("openDocReadOnly"));
        checkBox.setSelected(readOnly[0]);
        panel.add(checkBox, BorderLayout.SOUTH);

        // Only OK updates readOnly[0]; Cancel or closing the dialog leaves it unchanged and
        // returns false.
        int response = JOptionPane.showConfirmDialog(app.getDialogParent(),
            panel, Msg.msg("confirm"), JOptionPane.OK_CANCEL_OPTION);

        if (response == JOptionPane.OK_OPTION) {
            readOnly[0] = checkBox.isSelected();
            return true;
        }

        return false;
    }

    private void selectFragment(String fragment, Document doc)
    {
        String mark = null;

        if (fragment.startsWith("mark(")) {
            int rp = fragment.indexOf(')', 5);
            // indexOf returns -1 when there is no ')', and the whole string is then taken as an
            // XPointer. For example, "mark(intro)/1/2" gives mark "intro" and fragment "/1/2",
            // while "mark()" gives no mark.
            if (rp >= 5) {
                mark = fragment.substring(5, rp).trim();
                if (mark.length() == 0) {
                    mark = null;
                }

                fragment = fragment.substring(rp + 1).trim();
                if (fragment.length() == 0) {
                    fragment = null;
                }
            }
        }

        boolean marked = false;

        if (mark != null) {
            marked = selectMark(mark, doc);
        }

        // The XPointer is used only when no mark was given or the mark could not be found.
        if (!marked && fragment != null) {
            doSelectFragment(fragment, doc);
        }
    }

    private boolean selectMark(String name, Document doc)
    {
        MarkManager mm = (MarkManager) doc.getProperty(
            Constants.MARK_MANAGER_PROPERTY);
        if (mm == null) {
            return false;
        }

        Mark mark = mm.get(name);
        if (mark == null) {
            return false;
        }

        TextNode textNode = null;
        int offset = -1;
        Node node = null;

        if (mark.getType() == Mark.Type.TEXT_LOCATION) {
            TextLocation tl = (TextLocation) mark;

            textNode = tl.getTextNode();
            offset = tl.getOffset();
        } else {
            node = mark.getNode();
        }

        // The changes between beginMark and endMark form one group, so the old MARK and SELECTED2
        // are cleared together with the new selection.
        mm.beginMark();
        mm.remove("MARK");
        mm.remove("SELECTED2");

        // A text-location mark becomes a caret position with no node selected; any other mark
        // selects its node.
        if (textNode != null) {
            mm.remove("SELECTED");
            mm.set("DOT", textNode, offset, true);

            node = textNode;
        } else {
            mm.set("SELECTED", node);
            ensureDotIsInside(node, mm);
        }
        mm.endMark();

        showFragment(app.getActiveDocumentView(), node);
        return true;
    }

    private void doSelectFragment(String fragment, Document doc)
    {
        Node[] nodes = null;
        String reason = null;

        try {
            nodes = new XPointer(fragment).findNodes(doc);
        } catch (Exception e) {
            reason = ThrowableUtil.reason(e);
        }

        if (nodes == null) {
            String msg = Msg.msg("EDC.cannotSelectFragment", fragment);

            if (reason != null) {
                msg += ": " + reason;
            }

            app.showStatus(msg);
            return;
        }

        Node start = null;
        Node end = null;

        int count = nodes.length;
        // An empty result selects nothing and shows no message.
        if (count > 0) {
            start = nodes[0];

            if (count > 1) {
                // Select a range only if the last node is a following
                // sibling of the first one.
                end = nodes[count - 1];
                // For example, siblings [p1, p2, p3] select p1 through p3, but if the last node is
                // inside p1, only p1 is selected.
                if (!isFollowingSibling(end, start)) {
                    end = null;
                }
            }
        }

        if (start == null) {
            return;
        }

        MarkManager mm = (MarkManager) doc.getProperty(
            Constants.MARK_MANAGER_PROPERTY);
        if (mm == null) {
            return;
        }

        mm.beginMark();
        mm.remove("MARK");
        mm.set("SELECTED", start);

        if (end != null) {
            mm.set("SELECTED2", end);
        } else {
            mm.remove("SELECTED2");
        }

        ensureDotIsInside(start, mm);
        mm.endMark();

        showFragment(app.getActiveDocumentView(), start);
    }

    /**
     * Walks forward from ref along next siblings only, so a preceding sibling or ref itself gives
     * false.
     */
    private static boolean isFollowingSibling(Node node, Node ref)
    {
        for (Node n = ref.getNextSibling(); n != null;
            n = n.getNextSibling()) {
            if (n == node) {
                return true;
            }
        }

        return false;
    }

    private static void ensureDotIsInside(Node node, MarkManager mm)
    {
        TextLocation dot = mm.getDot();
        
        // A null dot is left as it is. A dot outside the selection moves to offset 0 of the first
        // text node that Traversal finds in the node; if there is none, the dot does not move.
        if (dot != null && !node.isAncestorOf(dot.getTextNode())) {
            TextNode siblingTextNode = (TextNode) Traversal.traverse(node, 
                Traversal.textNodeFinder); 
            if (siblingTextNode != null) {
                mm.set("DOT", siblingTextNode, 0, true);
            }
        }
    }

    // Makes the selected node visible after a short delay (250ms), giving
    // the document view time to become ready.
    // 
    private static void showFragment(final DocumentView docView,
        final Node selectedNode)
    {
        Timer timer = new Timer(250, new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                docView.ensureViewIsExpanded(selectedNode);
                Rectangle r = docView.modelToView(selectedNode);
                if (r != null) {
                    docView.makeRectangleVisible(r);
                }
            }
        });
        // Fires once; the Swing Timer runs the listener on the event dispatch thread.
        timer.setRepeats(false);
        timer.start();
    }
}
