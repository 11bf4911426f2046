/*
 * Inserts into the edited document a reference to a range of nodes (an includable) taken from
 * another document, using one of the simple inclusion schemes that the edited document declares.
 * prepare parses the command parameter into an operation, an implicit-target flag, a
 * multiple-instances flag and, optionally, a source URL and includable id. execute then looks up
 * that includable directly, or opens a chooser dialog whose list is filtered by filterIncludables
 * against the current selection, dot and mark. The choice is formatted into reference text and
 * handed to a Paste command, whose parameter is rebuilt from the same operation. The fields set by
 * prepare are read during execute, so prepare must run first.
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
import com.obdelio.xml.xinclude.XIncludeScheme;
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
import java.util.IdentityHashMap;

public class Include extends CommandBase
                     implements InclusionChooser.IncludableFilter
{
    /**
     * Where the reference goes relative to the target; makePasteParameter turns REPLACE into
     * Paste's "to" keyword.
     */
    private static enum Op {
        INSERT_BEFORE,
        INSERT_INTO,
        INSERT_AFTER,
        REPLACE;
    }

    /**
     * Passed to formatInclusion only for XIncludeScheme choices; created once with advanced
     * XPointer allowed, while the multiple-instances entry is rewritten on every doExecute.
     */
    private IdentityHashMap<Object,Object> xincludeOptions;

    private Op op;
    /**
     * When no node is selected, this flag makes the element containing the dot the target, and
     * implicitNode makes the dot's text node the target; prepare sets at most one of them.
     */
    private boolean implicitElement; 
    private boolean implicitNode; 
    private boolean multipleInstances;
    /**
     * These four come from the optional tail of the parameter; includableId left null makes
     * execute ask the user instead.
     */
    private URL includableSourceURL;
    private String includableId;
    private boolean createAbsoluteReference;
    private String absoluteReference;

    /**
     * Set only while the chooser dialog runs, because filterIncludables, called back by the
     * chooser, reads the view from here.
     */
    protected DocumentView currentDocView;

    /**
     * Created lazily and reused across executions; its document set is what getInclusionChoice
     * searches.
     */
    private InclusionChooser inclusionChooser = null;
    private Paste pasteCmd = null;

    /*-implements Command---------------------------------*/

    public Include()
    {
        xincludeOptions = new IdentityHashMap<Object,Object>();
        xincludeOptions.put(
            XIncludeScheme.Option.ALLOW_ADVANCED_XPOINTER, Boolean.TRUE);
    }

    // prepare()----------------------------------------------------------

    public boolean prepare(DocumentView docView, String parameter,
                           int x, int y)
    {
        // The command is offered only for a document loaded from a URL that declares at least one
        // simple inclusion scheme.
        Document doc = docView.getDocument();
        if (doc == null ||
            !doc.hasProperty(Constants.SOURCE_URL_PROPERTY) ||
            !hasSimpleInclusionSchemes(doc)) {
            return false;
        }

        if (parameter == null) {
            return false;
        }

        int pos;

        // Example: "after[implicitElement] [multipleInstances] doc.xml sec1" gives INSERT_AFTER
        // with pos 5, then implicitElement with pos 22, skips the space to 23, then
        // multipleInstances with pos 42, leaving "doc.xml sec1". The match is a prefix test, and
        // pos is the keyword's length.
        if (parameter.startsWith("before")) {
            op = Op.INSERT_BEFORE;
            pos = 6;
        } else if (parameter.startsWith("into")) {
            op = Op.INSERT_INTO;
            pos = 4;
        } else if (parameter.startsWith("after")) {
            op = Op.INSERT_AFTER;
            pos = 5;
        } else if (parameter.startsWith("replace")) {
            op = Op.REPLACE;
            pos = 7;
        } else {
            return false;
        }

        // [implicitElement] or [implicitNode]

        implicitElement = false;
        implicitNode = false;

        // indexOf(token, pos) == pos means the token starts exactly at pos, so no space may
        // separate the keyword from the implicit flag.
        if (parameter.indexOf(
                "[implicitElement]", pos) == pos) {
            implicitElement = true;
            pos += 17;
        } else if (parameter.indexOf(
                "[implicitNode]", pos) == pos) {
            implicitNode = true;
            pos += 14;
        }

        int length = parameter.length();

        // Whitespace is skipped only here, so spaces may precede [multipleInstances] but not an
        // implicit flag.
        while (pos < length &&
               Character.isWhitespace(parameter.charAt(pos))) {
              ++pos;
        }

        // [multipleInstances]

        multipleInstances = false;

        if (parameter.indexOf(
                "[multipleInstances]", pos) == pos) {
            multipleInstances = true;
            pos += 19;
        }

        // Reset on every prepare so values from a previous invocation cannot leak into this one.
        includableSourceURL = null;
        includableId = null;
        createAbsoluteReference = false;
        absoluteReference = null;

        // A tail that splits into fewer than two or more than three words is ignored, leaving
        // includableId null, and execute then falls back to the chooser dialog.
        if (pos < length) {
            // Does parameter have the form:
            //     includableSourceURL includableId ['[absoluteReference]']?

            String[] s = StringUtil.split(parameter.substring(pos).trim());
            if (s.length >= 2 &&
                s.length <= 3) {

                // includableSourceURL

                try {
                    // Resolution tries an absolute URL first, then a URL relative to the edited
                    // document, then the XML catalogs.
                    includableSourceURL = new URL(s[0]);
                } catch (MalformedURLException e) {
                    // Ignored.
                }

                if (includableSourceURL == null) {
                    // includableSourceURL is either a relative URL - relative
                    // to the URL of the currently edited document - or an
                    // absolute URI found in some catalog.

                    try {
                        includableSourceURL = 
                            new URL(doc.getSourceURL(), s[0]);
                    } catch (MalformedURLException e) {
                        // Ignored.
                    }

                    if (includableSourceURL == null) {
                        try {
                            // Catalog resolution is the only step whose failure makes prepare
                            // return false; the original string is kept in absoluteReference and
                            // later passed with the choice to formatInclusion.
                            includableSourceURL = 
                                XMLCatalogs.resolveURI(s[0],
                                                       doc.getSourceURL());
                            absoluteReference = s[0];
                        } catch (MalformedURLException e) {
                            return false;
                        }
                    }
                }

                includableId = s[1];

                // A catalog-resolved source forces an absolute reference; otherwise only a third
                // word equal to "[absoluteReference]" enables one, and any other third word leaves
                // it false.
                if (absoluteReference != null) {
                    // This instance *must* be an absolute-reference.

                    createAbsoluteReference = true;
                } else if (s.length == 3) {
                    createAbsoluteReference = 
                            s[2].equals("[absoluteReference]");
                }
            }
        }

        // Returns true even without a URL and id, which selects the interactive path.
        return true;
    }

    // execute()----------------------------------------------------------

    public Object execute(DocumentView docView, String parameter, int x, int y)
    {
        // The filter is this command, so the chooser offers only includables that
        // filterIncludables accepts at the current position.
        if (inclusionChooser == null) {
            inclusionChooser = new InclusionChooser();
            inclusionChooser.setIncludableFilter(this);
        }

        InclusionChoice choice;

        if (includableId == null) {
            // Must be set before the dialog opens, since the chooser calls filterIncludables
            // during the dialog.
            currentDocView = docView;
            choice = chooseInclusion(docView);
        } else {
            // Direct lookup from the parameter; a null result is reported to the user before
            // failing below.
            choice = getInclusionChoice(docView);
            if (choice == null) {
                Alert.showError(docView.getPanel(), 
                                Msg.msg("I.includableNotFound",
                                        includableId,
                                        URLUtil.toLabel(includableSourceURL)));
            }
        }

        if (choice == null) {
            // resetCommand runs on both the failure and the success path, so currentDocView never
            // outlives one execution.
            resetCommand();
            return EXECUTION_FAILED;
        }

        Object status = execute(docView, parameter, choice);
        resetCommand();
        return status;
    }

    protected void resetCommand()
    {
        currentDocView = null;
    }

    protected InclusionChoice chooseInclusion(DocumentView docView)
    {
        InclusionChooserDialog dialog =
            new InclusionChooserDialog(
                docView.getPanel(), getTitle(), inclusionChooser);
        Document doc = docView.getDocument();
        InclusionChoice choice =
            dialog.chooseInclusion(
                doc.getSourceURL(), getSimpleInclusionSchemes(doc));
        // The dialog registered itself as a listener in its constructor; it is removed here
        // because the chooser is shared by later dialogs.
        inclusionChooser.removeInclusionChooserListener(dialog);
        return choice;
    }
    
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
        default:
            break;
        }

        return title;
    }

    protected InclusionChoice getInclusionChoice(DocumentView docView)
    {
        // A null document from the set means the includable cannot be found.
        Document doc = 
            inclusionChooser.getDocumentSet().getDocument(includableSourceURL);
        if (doc == null) {
            return null;
        }

        SimpleInclusionScheme[] schemes = 
            getSimpleInclusionSchemes(docView.getDocument());

        XInclusionScheme[] xincludeSchemes =
            (XInclusionScheme[])
            doc.getProperty(Constants.XINCLUSION_SCHEMES_PROPERTY);

        if (xincludeSchemes == null ||
            xincludeSchemes.length == 0) {
            return null;
        }

        // Only schemes whose name the edited document also declares are searched, in order; the
        // first includable whose id matches wins.
        for (int i = 0; i < xincludeSchemes.length; ++i) {
            XInclusionScheme 
            xincludeScheme = xincludeSchemes[i];

            if (!containsScheme(schemes, xincludeScheme)) {
                // 'xincludeScheme' cannot be used in docView's
                // document.
                continue;
            }

            SimpleInclusionScheme 
            simpleScheme = (SimpleInclusionScheme) xincludeScheme;
            
            Includable[] includables = simpleScheme.listIncludables(doc);
            if (includables == null ||
                includables.length == 0) {
                continue;
            }

            for (int j = 0; j < includables.length; ++j) {
                if (includables[j].id.equals(includableId)) {
                    // Found.
                    return new InclusionChoice(
                        includables[j], simpleScheme, 
                        createAbsoluteReference, absoluteReference);
                }
            }
        }

        return null;
    }

    /**
     * Matches by scheme name, not by object, so a scheme taken from the source document is
     * accepted when the edited document declares a scheme with the same name.
     */
    private static final boolean containsScheme(SimpleInclusionScheme[] schemes,
                                                XInclusionScheme 
                                                xincludeScheme)
    {
        String name = xincludeScheme.getSchemeName();

        for (int i = 0; i < schemes.length; ++i) {
            if (name.equals(schemes[i].getSchemeName())) {
                return true;
            }
        }

        return false;
    }

    /*-implements InclusionChooser.IncludableFilter-------*/

    public Includable[] filterIncludables(Includable[] includables)
    {
        // Works out a target from the dot, mark and selection according to op, then keeps only the
        // includables whose node range the text editor or element editor says it can paste there.
        // Returns null when there is no usable target.
        TextEditor textEditor = null;
        TextNode startNode = null;
        int startOffset = -1;
        TextNode endNode = null;
        int endOffset = -1;

        ElementEditor elementEditor = null;
        Node replaceStart = null;
        Node replaceEnd = null;
        TextNode insertNode = null;
        int insertOffset = -1;
        Node anchorNode = null;

        MarkManager markManager = currentDocView.getMarkManager();
        if (markManager == null) {
            return null;
        }

        NodeMark selected = markManager.getSelected();
        NodeMark selected2 = markManager.getSelected2();
        TextLocation dot = markManager.getDot();
        TextLocation mark = markManager.getMark();

        // A non-empty text range between mark and dot supports only INTO and REPLACE, which paste
        // over the text range from mark to dot.
        if (mark != null &&
            (dot != null) &&
            (mark.getTextNode() != dot.getTextNode() ||
             mark.getOffset() != dot.getOffset())) {
            // Both the dot and the mark are not null and
            // they are at a different position.

            switch (op) {
            case INSERT_BEFORE:
            case INSERT_AFTER:
                return null;
            default:
                break;
            }

            startNode = mark.getTextNode();
            startOffset = mark.getOffset();
            endNode = dot.getTextNode();
            endOffset = dot.getOffset();
            textEditor = currentDocView.getTextEditor();
        } else {
            Element parent = null;
            Node referenceNode = null;

            switch (op) {
            case INSERT_BEFORE:
            case INSERT_AFTER:
                // With no node selected, only an implicit flag lets before/after use the dot;
                // without a flag there is no target.
                if (selected == null) {
                    if (dot == null) {
                        return null;
                    }

                    if (implicitElement) {
                        referenceNode = 
                            dot.getTextNode().getParentElement();
                    } else if (implicitNode) {
                        referenceNode = dot.getTextNode();
                    } else {
                        return null;
                    }
                } else {
                    // With two selected nodes, whichNode picks the earlier one for before and the
                    // later one for after.
                    referenceNode = 
                        whichNode(op == Op.INSERT_BEFORE, selected, selected2);
                }

                parent = referenceNode.getParentElement();

                if (op == Op.INSERT_BEFORE) {
                    anchorNode = referenceNode;
                } else {
                    // May be null when the reference node is the last child.
                    anchorNode = referenceNode.getNextSibling();
                }
                break;
            case INSERT_INTO:
                if (selected == null) {
                    if (dot == null) {
                        return null;
                    }

                    insertNode = dot.getTextNode();
                    insertOffset = dot.getOffset();
                    parent = insertNode.getParentElement();
                } else if (selected2 == null) {
                    Node selectedNode = selected.getNode();

                    // A single empty selected element is filled directly; otherwise the dot is
                    // used only if it lies inside the selected node. Two selected nodes give no
                    // target.
                    if (selectedNode.getType() == Node.Type.ELEMENT &&
                        ((Element) selectedNode).hasNoChildren()) {
                        parent = (Element) selectedNode;
                    } else if (dot != null &&
                               dot.getTextNode().isDescendantOf(selectedNode)) {
                        insertNode = dot.getTextNode();
                        insertOffset = dot.getOffset();
                        parent = insertNode.getParentElement();
                    } else {
                        return null;
                    }
                } else {
                    return null;
                }

                break;
            case REPLACE:
                if (selected == null) {
                    if (dot == null) {
                        return null;
                    }

                    if (implicitElement) {
                        replaceStart = 
                            replaceEnd = dot.getTextNode().getParentElement();
                    } else if (implicitNode) {
                        replaceStart = replaceEnd = dot.getTextNode();
                    } else {
                        return null;
                    }
                } else {
                    replaceStart = selected.getNode();
                    // A single selection replaces just that node, so start and end are the same
                    // node.
                    replaceEnd = (selected2 == null) ?
                        replaceStart : selected2.getNode();
                }

                parent = replaceStart.getParentElement();
                break;
            default:
                break;
            }

            // For example, a reference node without a parent element leaves no position, so
            // nothing is offered.
            if (parent == null) {
                return null;
            }

            elementEditor = currentDocView.getElementEditor();
            // The parent is loaded into the element editor before the loop, which queries that
            // same editor.
            elementEditor.editElement(parent);
        }

        // Sized for the case where every includable passes, then trimmed to len at the end.
        Includable[] pastable = new Includable[includables.length];
        int len = 0;

        // The buffer is reused and grows to max(needed, twice current): from 1, a 3-node range
        // gives 3, and a later 4-node range gives max(4, 6) = 6. It can therefore be longer than
        // rangeLength.
        Node[] range = new Node[1];

        for (int i = 0; i < includables.length; ++i) {
            Includable includable = includables[i];

            int rangeLength = nodeCount(includable);
            // Zero when firstNode is null; such an includable is skipped.
            if (rangeLength <= 0) {
                continue;
            }

            if (rangeLength > range.length) {
                range = new Node[Math.max(rangeLength, 2*range.length)];
            }

            nodeRange(includable, range);
            boolean pasteIt;

            if (textEditor != null) {
                Node[] nodeRange;
                // The text editor receives the array without a length, so a longer buffer is
                // trimmed to an exact copy first; the element editor calls take the length.
                if (rangeLength == range.length) {
                    nodeRange = range;
                } else {
                    nodeRange = ArrayUtil.trimToSize(range, rangeLength);
                }

                pasteIt = textEditor.canPaste(startNode, startOffset,
                                              endNode, endOffset, nodeRange);
            } else if (replaceStart != null) {
                pasteIt = elementEditor.canReplace(replaceStart, replaceEnd,
                                                   range, rangeLength);
            } else if (insertNode != null) {
                pasteIt = elementEditor.canInsert(insertNode, insertOffset,
                                                  range, rangeLength);
            } else {
                pasteIt = elementEditor.canInsert(anchorNode,
                                                  range, rangeLength);
            }

            if (pasteIt) {
                pastable[len++] = includable;
            }
        }

        return ArrayUtil.trimToSize(pastable, len);
    }

    /**
     * With top true, returns whichever of the two nodes comes first among their siblings, and with
     * top false the one that comes last. If n2 is not a sibling of n, the top case returns n and
     * the bottom case returns n2.
     */
    private static final Node whichNode(boolean top, NodeMark nm, NodeMark nm2)
    {
        Node n = nm.getNode();
        if (nm2 == null) {
            return n;
        }

        Node n2 = nm2.getNode();
        if (n2 == n) {
            return n;
        }

        Node nn;

        if (top) {
            nn = n.getPreviousSibling();
            while (nn != null) {
                if (nn == n2) {
                    // 'n' after 'n2'.
                    return n2;
                }

                nn = nn.getPreviousSibling();
            }

            // 'n' before n2'.
            return n;
        }

        // If n turns up after n2, n is the later node.
        nn = n2.getNextSibling();
        while (nn != null) {
            if (nn == n) {
                // 'n' before 'n2'.
                return n;
            }

            nn = nn.getNextSibling();
        }

        // 'n' after n2'.
        return n2;
    }


    /**
     * Follows next siblings from firstNode up to and including lastNode; for three consecutive
     * siblings it returns 3. If lastNode is never reached, it counts to the end of the sibling
     * list.
     */
    private static final int nodeCount(Includable includable)
    {
        int len = 0;

        Node n = includable.firstNode;
        while (n != null) {
            ++len;
            if (n == includable.lastNode) {
                break;
            }
            n = n.getNextSibling();
        }

        return len;
    }

    /**
     * Uses the same walk as nodeCount, so range must hold at least nodeCount(includable) entries.
     */
    private static final void nodeRange(Includable includable, Node[] range)
    {
        int i = 0;

        Node n = includable.firstNode;
        while (n != null) {
            range[i++] = n;
            if (n == includable.lastNode) {
                break;
            }
            n = n.getNextSibling();
        }
    }

    /*-new-----------------------------------------------*/

    public Object execute(DocumentView docView, String parameter,
                          InclusionChoice inclusionChoice)
    {
        // Without listeners, exceptions from doExecute propagate. With listeners, a first UNKNOWN
        // notification that returns false vetoes the command, exceptions are caught and reported
        // as CRASHED, and a second notification carries the outcome.
        if (!docView.hasCommandListeners()) {
            return doExecute(docView, inclusionChoice);
        }

        if (!docView.notifyCommandListeners(
                this, parameter, -1, -1, CommandEvent.Status.UNKNOWN, null)) {
            return EXECUTION_FAILED;
        }

        Object retVal;
        CommandEvent.Status status;

        try {
            retVal = doExecute(docView, inclusionChoice);
            status = CommandEvent.Status.EXECUTED;
        } catch (Exception e) {
            Bindings.reportCommandError(e, this, parameter);
            retVal = EXECUTION_FAILED;
            status = CommandEvent.Status.CRASHED;
        }

        docView.notifyCommandListeners(this, parameter, -1, -1, status, retVal);

        return retVal;
    }

    private Object doExecute(DocumentView docView,
                             InclusionChoice choice)
    {
        IdentityHashMap<Object,Object> options = null;

        // The shared options map gets the multiple-instances flag from the latest prepare before
        // each use.
        if (choice.inclusionScheme instanceof XIncludeScheme) {
            options = xincludeOptions;
            xincludeOptions.put(
                XIncludeScheme.Option.SUPPORT_MULTIPLE_INSTANCES,
                multipleInstances ? Boolean.TRUE : Boolean.FALSE);
        }

        String s =
            CopyAsInclusion.formatInclusion(
                choice.includable.firstNode, choice.includable.lastNode,
                choice.inclusionScheme,
                choice.createAbsoluteReference, choice.absoluteReference,
                options, false, docView.getPanel());
        // A null formatting result is treated as a failed execution.
        if (s == null) {
            return EXECUTION_FAILED;
        }

        return invokePaste(docView, s);
    }

    private Object invokePaste(DocumentView docView, String text)
    {
        // Created lazily and reused for later executions.
        if (pasteCmd == null) {
            pasteCmd = new Paste();
        }

        String parameter = makePasteParameter(text);

        // Sanity check.
        if (!pasteCmd.prepare(docView, parameter, -1, -1)) {
            Alert.showError(docView.getPanel(), Msg.msg("I.cannotInclude"));
            return EXECUTION_FAILED;
        }

        return pasteCmd.execute(docView, parameter, -1, -1);
    }

    /**
     * Example: REPLACE with implicitNode and text T gives "to[implicitNode] T". INTO never carries
     * an implicit flag, and multipleInstances is not passed on.
     */
    private String makePasteParameter(String text)
    {
        StringBuilder sb = new StringBuilder();

        switch (op) {
        case INSERT_BEFORE:
            sb.append("before");
            break;
        case INSERT_INTO:
            sb.append("into");
            break;
        case INSERT_AFTER:
            sb.append("after");
            break;
        case REPLACE:
            sb.append("to");
            break;
        default:
            break;
        }

        if (op != Op.INSERT_INTO) {
            if (implicitElement) {
                sb.append("[implicitElement]");
            } else if (implicitNode) {
                sb.append("[implicitNode]");
            }
        }

        sb.append(' ');
        sb.append(text);

        return sb.toString();
    }

    /**
     * False when the document has no scheme property, and true as soon as one scheme is a
     * SimpleInclusionScheme.
     */
    public static final boolean hasSimpleInclusionSchemes(Document doc)
    {
        XInclusionScheme[] schemes =
            (XInclusionScheme[])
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

    /**
     * Counts first, then fills an exactly sized array in the original order; returns null, not an
     * empty array, when no scheme qualifies.
     */
    public static final SimpleInclusionScheme[] getSimpleInclusionSchemes(Document doc)
    {
        XInclusionScheme[] schemes =
            (XInclusionScheme[])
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

        SimpleInclusionScheme[] result = new SimpleInclusionScheme[count];
        count = 0;

        for (int i = 0; i < schemes.length; ++i) {
            if (schemes[i] instanceof SimpleInclusionScheme) {
                result[count++] = (SimpleInclusionScheme) schemes[i];
            }
        }

        return result;
    }

}
