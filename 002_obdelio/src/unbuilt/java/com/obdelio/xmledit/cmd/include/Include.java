/*
 * Inserts a reference to a fragment of another XML document (an includable) before, into, after or
 * in place of the current selection, by formatting the reference as text and handing it to the
 * Paste command. prepare parses the parameter into the operation, an optional implicit-element or
 * implicit-node flag, and an optional source URL with an includable id. execute then either looks
 * that id up in the chooser's document set or shows a chooser dialog; while the dialog is open,
 * the chooser calls filterIncludables, which uses currentDocView to keep only includables the
 * editors accept at the target. prepare must run before execute, because every field execute reads
 * is set there.
 */
package com.obdelio.xmledit.cmd.include;

import com.obdelio.guiutil.Alert;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.load.Includable;
import com.obdelio.xml.load.SimpleInclusionScheme;
import com.obdelio.xml.load.XInclusionScheme;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.cmd.edit.Paste;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextEditor;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.gadget.Bindings;
import com.obdelio.xmledit.view.CommandEvent;
import com.obdelio.xmledit.view.DocumentView;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Command "Include [before|into|after|replace] [parameter]".
 */
public class Include extends CommandBase
    implements InclusionChooser.IncludableFilter
{
    /**
     * The four placements; makePasteParameter maps REPLACE to Paste's "to" keyword and the others
     * to their own names.
     */
    private static enum Op {
        INSERT_BEFORE, INSERT_INTO, INSERT_AFTER, REPLACE
    };

    private Op op;
    /**
     * At most one of these flags is true; with no node selected, they let the caret stand for its
     * parent element or its text node in the before, after and replace cases.
     */
    private boolean implicitElement;
    private boolean implicitNode;

    /**
     * Both stay null unless the parameter names a source and an id; a null includableId makes
     * execute show the chooser dialog instead of a direct lookup.
     */
    private URL includableSourceURL;
    private String includableId;
    /**
     * absoluteReference keeps the raw first token only when it could be resolved through catalogs
     * alone, and in that case createAbsoluteReference is forced to true.
     */
    private boolean createAbsoluteReference;
    private String absoluteReference;

    /**
     * The view being edited while the chooser dialog is open, read by filterIncludables; execute
     * sets it only on the dialog path, and resetCommand clears it afterwards.
     */
    protected DocumentView currentDocView;

    // ------------------------------------------------------------------------
    // Command interface
    // ------------------------------------------------------------------------

    public Include()
    {}

    /**
     * Returns false, leaving the command unusable, when the document has no source URL property,
     * has no SimpleInclusionScheme, or the parameter starts with none of the four keywords. For
     * example, "after[implicitNode] doc.xml sec1" gives INSERT_AFTER, index 5 then 19, and the
     * tokens "doc.xml" and "sec1".
     */
    public boolean prepare(DocumentView docView,
                           String param, int invokedByID, int invokedByID2)
    {
        Document doc = docView.getDocument();

        if (doc == null || ! doc.hasProperty(Constants.SOURCE_URL_PROPERTY) ||
            ! hasSimpleInclusionSchemes(doc)) {
            return false;
        }

        // Position in param just past the keyword and optional flag; each constant assigned below
        // is the length of the keyword it matched.
        int index = 0;

        if (param == null) {
            return false;
        } else if (param.startsWith("before")) {
            op = Op.INSERT_BEFORE;
            index = 6;
        } else if (param.startsWith("into")) {
            op = Op.INSERT_INTO;
            index = 4;
        } else if (param.startsWith("after")) {
            op = Op.INSERT_AFTER;
            index = 5;
        } else if (param.startsWith("replace")) {
            op = Op.REPLACE;
            index = 7;
        } else {
            return false;
        }

        implicitElement = false;
        implicitNode = false;

        // indexOf from index returning index means the flag directly follows the keyword; 17 and
        // 14 are the lengths of the two flag strings.
        if (param.indexOf("[implicitElement]", index) == index) {
            index += 17;
            implicitElement = true;
        } else if (param.indexOf("[implicitNode]", index) == index) {
            index += 14;
            implicitNode = true;
        }

        // Reset on every prepare, because the same instance is reused: a stale includableId left
        // over from an earlier run would make execute skip the dialog.
        includableSourceURL = null;
        includableId = null;
        createAbsoluteReference = false;
        absoluteReference = null;

        // Anything after the keyword and flag is trimmed and split; two or three tokens give a
        // direct lookup, and any other count leaves includableId null, so the dialog is used.
        if (index < param.length()) {
            String[] tokens = StringUtil.split(param.substring(index).trim());

            // "file" "id" or "file" "id" "[absoluteReference]".
            // Any other number of tokens is ignored.
            if (tokens.length >= 2 && tokens.length <= 3) {
                // The token is tried in turn as an absolute URL, then relative to the document's
                // source URL, and finally through XMLCatalogs.
                try {
                    includableSourceURL = new URL(tokens[0]);
                } catch (MalformedURLException ignored) {
                }

                if (includableSourceURL == null) {
                    try {
                        includableSourceURL =
                            new URL(doc.getSourceURL(), tokens[0]);
                    } catch (MalformedURLException ignored) {
                    }

                    // Only this last route records the token as absoluteReference; if it also
                    // fails, prepare returns false.
                    if (includableSourceURL == null) {
                        // "absref" (absolute reference).
                        try {
                            // May consult catalogs.
                            includableSourceURL =
                                XMLCatalogs.resolveURI(tokens[0],
                                                       doc.getSourceURL());
                            absoluteReference = tokens[0];
                        } catch (MalformedURLException ignored) {
                            return false;
                        }
                    }
                }

                // The id is not checked here; getInclusionChoice returns null when no includable
                // has it, and execute then shows an error.
                includableId = tokens[1];

                // The catalog route always forces an absolute reference; otherwise the optional
                // third token must be exactly "[absoluteReference]".
                if (absoluteReference != null) {
                    createAbsoluteReference = true;
                } else if (tokens.length == 3) {
                    createAbsoluteReference =
                        tokens[2].equals("[absoluteReference]");
                }
            }
        }

        // Allocating inclusionChooser is deferred until execute() is invoked.

        return true;
    }

    /**
     * Both are created lazily on first use and then kept for the life of the command;
     * getInclusionChoice searches the kept chooser's document set.
     */
    private InclusionChooser inclusionChooser = null;
    private Paste pasteCmd = null;

    /**
     * Both paths end in resetCommand, and a null choice, from a cancelled dialog or a failed
     * lookup, returns EXECUTION_FAILED before anything is pasted.
     */
    public Object execute(DocumentView docView,
                          String param, int invokedByID, int invokedByID2)
    {
        if (inclusionChooser == null) {
            inclusionChooser = new InclusionChooser();
            // Registering this command as the filter is what makes the chooser call
            // filterIncludables.
            inclusionChooser.setIncludableFilter(this);
        }

        InclusionChoice answer = null;

        if (includableId == null) {
            // Set before the dialog opens, because the filter callbacks read it while the dialog
            // is shown.
            currentDocView = docView;
            answer = chooseInclusion(docView);
        } else {
            answer = getInclusionChoice(docView);

            if (answer  == null) {
                Alert.showError(docView.getPanel(),
                                Msg.msg("I.includableNotFound",
                                        includableId,
                                        URLUtil.toLabel(includableSourceURL)));
            }
        }

        if (answer  == null) {
            resetCommand();
            return EXECUTION_FAILED;
        }

        // The three-argument execute adds command-listener notification around the actual paste.
        Object result = execute(docView, param, answer);

        resetCommand();
        return result;
    }

    protected void resetCommand()
    {
        currentDocView = null;
    }

    /**
     * The dialog registers itself as a chooser listener in its constructor, so removing it
     * afterwards keeps listeners from piling up on the reused chooser.
     */
    protected InclusionChoice chooseInclusion(DocumentView docView)
    {
        InclusionChooserDialog dialog =
            new InclusionChooserDialog(docView.getPanel(),
                                       getTitle(), inclusionChooser);

        Document doc = docView.getDocument();

        InclusionChoice answer =
            dialog.chooseInclusion(doc.getSourceURL(),
                                   getSimpleInclusionSchemes(doc));

        inclusionChooser.removeInclusionChooserListener(dialog);

        return answer;
    }

    /**
     * The dialog title depends only on op.
     */
    private String getTitle()
    {
        String title = null;

        switch (op) {
        case INSERT_BEFORE:
            title = Msg.msg("I.includeBefore");
            break;
        case INSERT_INTO:
            title = Msg.msg("I.includeInto");
            break;
        case INSERT_AFTER:
            title = Msg.msg("I.includeAfter");
            break;
        case REPLACE:
            title = Msg.msg("I.includeReplace");
            break;
        }

        return title;
    }

    //----------------------------------------

    protected InclusionChoice getInclusionChoice(DocumentView docView)
    {
        // Returns null, with no error of its own, when the source document is not in the chooser's
        // document set. Otherwise it scans that document's schemes, skipping any whose name the
        // current document does not also use, and returns the first includable whose id equals
        // includableId.
        Document includedDoc = 
            inclusionChooser.getDocumentSet().getDocument(includableSourceURL);

        if (includedDoc == null) {
            return null;
        }

        SimpleInclusionScheme[] currentDocSchemes =
            getSimpleInclusionSchemes(docView.getDocument());

        XInclusionScheme schemes[] = (XInclusionScheme[])
            includedDoc.getProperty(Constants.XINCLUSION_SCHEMES_PROPERTY);

        if (schemes == null || schemes.length == 0) {
            return null;
        }

        for (int s = 0; s < schemes.length; ++s) {
            XInclusionScheme scheme = schemes[s];

            // Schemes are matched by name through containsScheme, not by object identity.
            if (! containsScheme(currentDocSchemes, scheme)) {
                continue;
            }

            SimpleInclusionScheme simpleIScheme = (SimpleInclusionScheme) scheme;
            Includable[] includables = simpleIScheme.listIncludables(includedDoc);
            if (includables == null || includables.length == 0) {
                continue;
            }

            for (int i = 0; i < includables.length; ++i) {
                Includable includable = includables[i];
                if (includable.id.equals(includableId)) {
                    return new InclusionChoice(includable,
                                               simpleIScheme,
                                               createAbsoluteReference,
                                               absoluteReference);
                }
            }
        }

        return null;
    }

    /**
     * Linear search by scheme name; two distinct scheme objects with equal names count as the same
     * scheme.
     */
    private static final boolean containsScheme(SimpleInclusionScheme[] schemes,
                                                XInclusionScheme scheme)
    {
        String schemeName = scheme.getSchemeName();

        for (int i = 0; i < schemes.length; ++i) {
            if (schemeName.equals(schemes[i].getSchemeName())) {
                return true;
            }
        }

        return false;
    }

    // ------------------------------------------------------------------------
    // InclusionChooser.IncludableFilter
    // ------------------------------------------------------------------------

    public Includable[] filterIncludables(Includable[] includables)
    {
        // Works in two phases. First it derives one insertion target from the marks: a text range,
        // a node to insert before, a caret position, an empty element, or a node range to replace.
        // Then it asks the matching editor whether each includable's node range could go there.
        // Returns null when no target can be formed.
        TextEditor edit = null;
        TextNode text0 = null, text1 = null;
        int offset0 = -1, offset1 = -1;

        Node from = null, to = null;

        TextNode insertAtText = null;
        int insertAtOffset = -1;
        Node insertAtNode = null;

        ElementEditor elementEdit = null;

        MarkManager mark = currentDocView.getMarkManager();
        if (mark == null) {
            return null;
        }

        NodeMark selected = mark.getSelected();
        NodeMark selected2 = mark.getSelected2();
        TextLocation dot = mark.getDot();
        TextLocation mark2 = mark.getMark();


        // A non-empty text selection is one where the mark and the dot differ in text node or
        // offset; it is checked with TextEditor.canPaste over that range for both INTO and
        // REPLACE.
        if (mark2 != null && dot != null && (mark2.getTextNode() != dot.getTextNode() ||
                                             mark2.getOffset() != dot.getOffset())) {
            // A text selection: inserting before or after it is not supported.
            if (op == Op.INSERT_BEFORE || op == Op.INSERT_AFTER) {
                return null;
            }

            text0 = mark2.getTextNode();
            offset0 = mark2.getOffset();
            text1 = dot.getTextNode();
            offset1 = dot.getOffset();

            edit = currentDocView.getTextEditor();

        } else {
            Element element = null;

            switch (op) {
            case INSERT_BEFORE:
            case INSERT_AFTER:
                Node focused;

                // With no node selected, the caret is used only when an implicit flag was given in
                // prepare.
                if (selected == null) {
                    if (dot == null) {
                        return null;
                    }

                    if (implicitElement) {
                        focused = dot.getTextNode().getParentElement();
                    } else if (implicitNode) {
                        focused = dot.getTextNode();
                    } else {
                        return null;
                    }
                } else {
                    // With a node range selected, whichNode picks the node at the edge where the
                    // insertion happens.
                    focused = whichNode(op == Op.INSERT_BEFORE,
                                        selected, selected2);
                }

                element = focused.getParentElement();

                if (op == Op.INSERT_BEFORE) {
                    insertAtNode = focused;
                } else { // Op.INSERT_AFTER
                    // This is null when focused is the last child of its parent.
                    insertAtNode = focused.getNextSibling();
                }

                break;

            case INSERT_INTO:
                if (selected == null) {
                    if (dot == null) {
                        return null;
                    }
                    insertAtText = dot.getTextNode();
                    insertAtOffset = dot.getOffset();

                    element = insertAtText.getParentElement();
                } else {
                    if (selected2 != null) {
                        // A range of selected nodes is not supported.
                        return null;
                    }

                    // A selected node is accepted only if it is an element with no children, in
                    // which case content goes into it, or if the caret lies inside it, in which
                    // case content goes at the caret.
                    Node selectedNode = selected.getNode();

                    // Either the selected element is empty or the caret is
                    // inside the selected node.
                    if (selectedNode.getType() == Node.Type.ELEMENT &&
                        ((Element) selectedNode).hasNoChildren()) {
                        element = (Element) selectedNode;
                    } else if (dot != null && dot.getTextNode().isDescendantOf(selectedNode)) {
                        insertAtText = dot.getTextNode();
                        insertAtOffset = dot.getOffset();

                        element = insertAtText.getParentElement();
                    } else {
                        return null;
                    }
                }
                break;

            case REPLACE:
                if (selected == null) {
                    if (dot == null) {
                        return null;
                    }

                    if (implicitElement) {
                        from = to = dot.getTextNode().getParentElement();
                    } else if (implicitNode) {
                        from = to = dot.getTextNode();
                    } else {
                        return null;
                    }
                } else {
                    // to equals from for a single selected node.
                    from = selected.getNode();
                    to = (selected2 == null) ? from : selected2.getNode();
                }

                element = from.getParentElement();

                break;
            }

            // Without a containing element, no insertion target exists, so nothing can be offered.
            if (element == null) {
                return null;
            }

            elementEdit = currentDocView.getElementEditor();
            // Points the ElementEditor at the container before the canInsert and canReplace calls
            // below.
            elementEdit.editElement(element);
        }

        // ----------------------------------------

        Includable[] clone = new Includable[includables.length];
        int ix = 0;

        // Scratch buffer reused across includables and grown to max(needed, twice its size); it
        // can be longer than the current range, so nodeRangeLen is passed with it. For example, a
        // 3-node range grows it from 1 to 3, and a later 4-node range grows it to 6.
        Node[] nodeRange = new Node[1];

        for (int i = 0; i < includables.length; ++i) {
            Includable includable = includables[i];

            // A range whose firstNode is null counts 0 and is skipped.
            int nodeRangeLen = nodeCount(includable);

            if (nodeRangeLen <= 0) {
                continue;
            }

            if (nodeRangeLen > nodeRange.length) {
                nodeRange = new Node[Math.max(nodeRangeLen, 2*nodeRange.length)];
            }

            nodeRange(includable, nodeRange);
            boolean includable2IsValid;

            // canPaste takes no length argument, so it is given an array exactly nodeRangeLen
            // long, trimmed when the buffer is larger.
            if (edit != null) {
                Node[] nodeRegion2 =
                    (nodeRangeLen==nodeRange.length)?
                    nodeRange :
                    ArrayUtil.trimToSize(nodeRange, nodeRangeLen);

                includable2IsValid =
                    edit.canPaste(text0, offset0, text1, offset1, nodeRegion2);
            } else if (from != null) {
                includable2IsValid =
                    elementEdit.canReplace(from,
                                           to,
                                           nodeRange,
                                           nodeRangeLen);
            } else if (insertAtText != null) {
                includable2IsValid =
                    elementEdit.canInsert(insertAtText,
                                          insertAtOffset,
                                          nodeRange,
                                          nodeRangeLen);
            } else {
                includable2IsValid =
                    elementEdit.canInsert(insertAtNode,
                                          nodeRange,
                                          nodeRangeLen);
            }
                
            // Accepted includables keep their input order; clone is sized to the input and trimmed
            // to the number kept.
            if (includable2IsValid) {
                clone[ix++] = includable;
            }
        }

        return ArrayUtil.trimToSize(clone, ix);
    }

    /**
     * Returns the first of the selected nodes when inserting before,
     * the last of them otherwise.
     */
    private static final Node whichNode(boolean isInsertBefore,
                                        NodeMark selected,
                                        NodeMark selected2)
    {
        Node firstNode = selected.getNode();
        if (selected2 == null) {
            return firstNode;
        }

        Node lastNode = selected2.getNode();
        if (lastNode == firstNode) {
            return firstNode;
        }

        if (isInsertBefore) {
            // Walks backwards from firstNode; finding lastNode there means selected2 comes
            // earlier. For siblings A B C with selected C and selected2 A, inserting before
            // returns A.
            for (Node refNode = firstNode.getPreviousSibling();
                 refNode != null;
                 refNode = refNode.getPreviousSibling()) {
                if (refNode == lastNode) {
                    return lastNode;
                }
            }
            return firstNode;
        }

        // Walks forwards from lastNode; finding firstNode there means selected comes later, so it
        // is the last node.
        for (Node refNode = lastNode.getNextSibling();
             refNode != null;
             refNode = refNode.getNextSibling()) {
            if (refNode == firstNode) {
                return firstNode;
            }
        }

        return lastNode;
    }

    /**
     * Counts siblings from firstNode through lastNode inclusive; if lastNode is never reached, it
     * counts to the end of the sibling list, and it returns 0 when firstNode is null.
     */
    private static final int nodeCount(Includable includable)
    {
        int nodeRangeLen = 0;

        for (Node n = includable.firstNode;
             n != null; n = n.getNextSibling()) {
            ++nodeRangeLen;
            if (n == includable.lastNode) {
                break;
            }
        }

        return nodeRangeLen;
    }

    /**
     * Fills the buffer with the same nodes nodeCount counts, in document order; the buffer must
     * hold at least that many, which filterIncludables ensures.
     */
    private static final void nodeRange(Includable includable, Node[] nodeRange)
    {
        int nodeRangeLen = 0;

        for (Node n = includable.firstNode;
             n != null; n = n.getNextSibling()) {
            nodeRange[nodeRangeLen++] = n;

            if (n == includable.lastNode) {
                break;
            }
        }
    }

    // ------------------------------------------------------------------------
    // Execution.
    // ------------------------------------------------------------------------

    public Object execute(DocumentView docView, String param,
                          InclusionChoice answer)
    {
        // Without listeners, the command runs directly. Otherwise, a listener refusing the UNKNOWN
        // pre-notification aborts it, and any exception is caught so listeners still receive a
        // CRASHED notification.
        if (! docView.hasCommandListeners()) {
            return doExecute(docView, answer);
        }

        if (! docView.notifyCommandListeners(this, param, -1,-1,
                                             CommandEvent.Status.UNKNOWN,
                                             null)) {
            return EXECUTION_FAILED;
        }

        Object result;
        CommandEvent.Status status;

        try {
            result = doExecute(docView, answer);
            status = CommandEvent.Status.EXECUTED;
        } catch (Exception e) {
            // The error is reported and turned into EXECUTION_FAILED instead of propagating to the
            // caller.
            Bindings.reportCommandError(e, this, param);
            result = EXECUTION_FAILED;
            status = CommandEvent.Status.CRASHED;
        }

        docView.notifyCommandListeners(this, param, -1,-1, status, result);

        return result;
    }

    private Object doExecute(DocumentView docView, InclusionChoice clone)
    {
        // Formats the includable's node range as reference text under the chosen scheme; a null
        // result makes the command fail without pasting.
        String ref = CopyAsInclusion.formatInclusion(clone.includable.firstNode,
                                                     clone.includable.lastNode,
                                                     clone.inclusionScheme,
                                                     clone.createAbsoluteReference,
                                                     clone.absoluteReference, false,
                                                     docView.getPanel());

        if (ref == null) {
            return EXECUTION_FAILED;
        }

        return invokePaste(docView, ref);
    }

    /**
     * One Paste instance is reused; if it refuses the parameter, the user sees the "cannotInclude"
     * error.
     */
    private Object invokePaste(DocumentView docView, String ref)
    {
        if (pasteCmd == null) {
            pasteCmd = new Paste();
        }

        String pasteParam = makePasteParameter(ref);

        if (! pasteCmd.prepare(docView, pasteParam, -1, -1)) {
            Alert.showError(docView.getPanel(), Msg.msg("I.cannotInclude"));
            return EXECUTION_FAILED;
        }

        return pasteCmd.execute(docView, pasteParam, -1, -1);
    }

    /**
     * For example, INSERT_AFTER with implicitNode and reference R gives "after[implicitNode] R",
     * and REPLACE with no flag gives "to R".
     */
    private String makePasteParameter(String ref)
    {
        StringBuilder buffer = new StringBuilder();

        switch (op) {
        case INSERT_BEFORE:
            buffer.append("before");
            break;
        case INSERT_INTO:
            buffer.append("into");
            break;
        case INSERT_AFTER:
            buffer.append("after");
            break;
        case REPLACE:
            buffer.append("to");
            break;
        }

        // INTO never carries a flag, matching filterIncludables, whose INTO case ignores both
        // flags.
        if (op != Op.INSERT_INTO) {
            if (implicitElement) {
                buffer.append("[implicitElement]");
            } else if (implicitNode) {
                buffer.append("[implicitNode]");
            }
        }

        buffer.append(' ');
        buffer.append(ref);

        return buffer.toString();
    }

    // ------------------------------------------------------------------------
    // Utilities
    // ------------------------------------------------------------------------

    public static final boolean hasSimpleInclusionSchemes(Document doc)
    {
        // True if any entry of the document's inclusion-schemes property is a
        // SimpleInclusionScheme; false when the property is absent.
        XInclusionScheme[] schemes = (XInclusionScheme[])
            doc.getProperty(Constants.XINCLUSION_SCHEMES_PROPERTY);
        if (schemes == null) {
            return false;
        }

        for (int i = 0; i < schemes.length; ++i) {
            if (schemes[i] instanceof SimpleInclusionScheme) {
                return true;
            }
        }

        return false;
    }

    public static final SimpleInclusionScheme[] getSimpleInclusionSchemes(
                                                                Document doc)
    {
        // Two passes, one to count and one to copy, give an exact-size array; when there are no
        // simple schemes the result is null rather than empty, so callers must handle null.
        XInclusionScheme[] schemes = (XInclusionScheme[])
            doc.getProperty(Constants.XINCLUSION_SCHEMES_PROPERTY);
        if (schemes == null) {
            return null;
        }

        int count = 0;
        for (int i = 0; i < schemes.length; ++i) {
            if (schemes[i] instanceof SimpleInclusionScheme) {
                ++count;
            }
        }

        if (count == 0) {
            return null;
        }

        SimpleInclusionScheme[] simpleSchemes = new SimpleInclusionScheme[count];
        int j = 0;
        for (int i = 0; i < schemes.length; ++i) {
            if (schemes[i] instanceof SimpleInclusionScheme) {
                simpleSchemes[j++] = (SimpleInclusionScheme) schemes[i];
            }
        }

        return simpleSchemes;
    }
}
