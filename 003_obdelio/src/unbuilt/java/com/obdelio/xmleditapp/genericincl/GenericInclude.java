/*
 * Runs the generic-include command: it runs a command line that yields elements and puts them into
 * the document before, after, in place of the selected siblings, or at the caret. prepareCommand
 * must run first; it parses the parameter into op, an optional implicit flag and optional command
 * text, and records the target nodes or caret in fields. doExecuteCommand then reads those fields.
 * It widens the range to cover any whole existing generic inclusion and asks for the command
 * through the dialog if none was given. It runs the command through the document's
 * GenericInclusion processor, marks the results with one new GenericInclusion and pastes them.
 * cleanUp clears the held nodes on every exit path.
 */
package com.obdelio.xmleditapp.genericincl;

import com.obdelio.xmledit.command.RecordableCommand;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.InclusionMark;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.TextNode;
import com.obdelio.xmledit.edit.DocumentUtil;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.guiutil.AWTUtil;
import com.obdelio.xmledit.guiutil.Alert;
import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;

/**
 * A command implementing the Generic Include plugin.
*/
public class GenericInclude extends RecordableCommand
{
    /**
     * Operation codes chosen by the leading word of the parameter; joinParameter and getOpLabel
     * map them back to text.
     */
    protected static final int INSERT_BEFORE = 0;
    protected static final int INSERT_INTO = 1;
    protected static final int INSERT_AFTER = 2;
    protected static final int REPLACE = 3;

    protected int op;
    /**
     * At most one of these two flags is set, from a suffix right after the operation word; they
     * let a bare caret stand for its text node or that node's parent element.
     */
    protected boolean implicitElement;
    protected boolean implicitNode;

    /**
     * Sibling range to insert before, insert after or replace; doExecuteCommand may reorder and
     * widen it.
     */
    protected Node firstSelected;
    protected Node lastSelected;

    /**
     * Caret position, used only by INSERT_INTO.
     */
    protected TextNode textNode;
    protected int textOffset;

    /**
     * Command text parsed from the parameter, or null so that doExecuteCommand asks for it with
     * the dialog.
     */
    protected String command;

    /**
     * Kept and reused while its owner window stays the same.
     */
    private GenericIncludeDialog genericIncludeDialog;

    public GenericInclude() {}

    /**
     * Decides whether the command can run and records its target. For example,
     * "after[implicitNode] ls -l" gives end 5, the flag matches at index 5 and moves end to 19,
     * and the rest trims to "ls -l". It returns false if the processor is missing, the word is
     * unknown, marks are missing, or the parent is missing or not editable.
     */
    public boolean prepareCommand(Gadget gadget, String parameter,
        int modifiers, int index)
    {
        // Drops nodes from an earlier preparation so they never outlive a failed check below.
        cleanUp();

        DocumentView docView = (DocumentView) gadget;
        Document doc = docView.getDocument();
        if (doc == null)
            return false;

        if (DocumentUtil.getInclusionProcessor(doc, "GenericInclusion") == null)
            return false;

        if (parameter == null)
            return false;

        int end;

        if (parameter.startsWith("before")) {
            op = INSERT_BEFORE;
            end = 6;
        }
        else if (parameter.startsWith("into")) {
            op = INSERT_INTO;
            end = 4;
        }
        else if (parameter.startsWith("after")) {
            op = INSERT_AFTER;
            end = 5;
        }
        else if (parameter.startsWith("replace")) {
            op = REPLACE;
            end = 7;
        }
        else
            return false;

        implicitElement = false;
        implicitNode = false;

        // Comparing indexOf with end requires the flag to start exactly where the operation word
        // ends; a flag found later in the text is ignored.
        if (parameter.indexOf("[implicitElement]", end) == end) {
            implicitElement = true;
            end += 17; // [implicitElement].length
        }
        else if (parameter.indexOf("[implicitNode]", end) == end) {
            implicitNode = true;
            end += 14; // [implicitNode].length
        }

        // With nothing after the word and flag, command stays null and the dialog will supply it.
        command = null;
        if (end < parameter.length())
            command = parseCommand(parameter.substring(end));

        MarkManager markManager = docView.getMarkManager();
        if (markManager == null)
            return false;

        NodeMark selected = markManager.getSelected();
        TextLocation dot = markManager.getDot();

        Element parentElement;

        // Insert-into works at the caret only; a node selection is not consulted.
        if (op == INSERT_INTO) {
            if (dot == null)
                return false;

            textNode = dot.getTextNode();
            textOffset = dot.getOffset();
            parentElement = textNode.getParentElement();
        }
        else {
            // A node selection spans SELECTED to SELECTED2, or a single node when there is no
            // second mark.
            if (selected != null) {
                NodeMark selected2 = markManager.getSelected2();
                if (selected2 == null)
                    selected2 = selected;

                firstSelected = selected.getNode();
                lastSelected = selected2.getNode();
            }
            else {
                if (dot == null)
                    return false;

                // A text range where the mark differs from the dot is refused; only a collapsed
                // caret can stand for an implicit node.
                TextLocation mark = markManager.getMark();
                if (mark != null) {
                    if (mark.getTextNode() != dot.getTextNode() ||
                        mark.getOffset() != dot.getOffset())
                    {
                        return false;
                    }
                }

                // Without either flag, a bare caret gives no node to act on.
                if (implicitNode) {
                    firstSelected = lastSelected = dot.getTextNode();
                }
                else if (implicitElement) {
                    firstSelected = lastSelected =
                        dot.getTextNode().getParentElement();
                }
                else
                    return false;
            }

            parentElement =
                (Element) firstSelected.getParentElement();
        }

        return parentElement != null && parentElement.isEditable();
    }

    protected void cleanUp()
    {
        lastSelected = null;
        firstSelected = null;
        textNode = null;
    }

    protected String parseCommand(String command)
    {
        command = command.trim();
        return (command.length() == 0) ? null : command;
    }

    /**
     * Expects op and the target fields set by a successful prepareCommand. It returns null on
     * success, or Command.EXECUTION_FAILED if the dialog yields no command, the command throws, or
     * the editor cannot paste.
     */
    protected Object doExecuteCommand(DocumentView docView,
        String parameter, int modifiers, int index)
    {
        if (op != INSERT_INTO) {
            // Make sure that firstSelected is not a following sibling of
            // lastSelected.

            if (firstSelected != lastSelected) {
                // Assume the order is reversed unless a forward walk from firstSelected reaches
                // lastSelected.
                boolean mustSwap = true;

                for (Node node = firstSelected; node != null;
                    node = node.getNextSibling())
                {
                    if (node == lastSelected) {
                        mustSwap = false;
                        break;
                    }
                }

                if (mustSwap) {
                    Node tmp = firstSelected;
                    firstSelected = lastSelected;
                    lastSelected = tmp;
                }
            }

            // If the range starts in an existing generic inclusion, the earliest earlier sibling
            // carrying the same mark object becomes the start. This makes a replace cover the
            // whole inclusion, not part of it.
            GenericInclusion inclusion = genericInclusion(firstSelected);
            if (inclusion != null) {
                // Find "generic inclusion" preceding firstSelected.

                Node node = firstSelected.getPreviousSibling();
                while (node != null) {
                    if (genericInclusion(node) == inclusion)
                        firstSelected = node; // include prev. sibling.
                    node = node.getPreviousSibling();
                }
            }

            // Same widening towards the end: the last following sibling with the same mark becomes
            // lastSelected.
            inclusion = genericInclusion(lastSelected);
            if (inclusion != null) {
                // Find "generic inclusion" following lastSelected.

                Node node = lastSelected.getNextSibling();
                while (node != null) {
                    if (genericInclusion(node) == inclusion)
                        lastSelected = node; // include foll. sibling.
                    node = node.getNextSibling();
                }
            }
        }

        Element parentElement;
        if (op == INSERT_INTO)
            parentElement = (Element) textNode.getParentElement();
        else
            parentElement = (Element) firstSelected.getParentElement();

        // Get command (if unknown).

        if (command == null) {
            // Null here means the dialog was cancelled or returned the existing command unchanged.
            command = chooseCommand(docView, parentElement);
            if (command == null) {
                cleanUp();
                return Command.EXECUTION_FAILED;
            }
        }

        // Execute command.

        Document doc = docView.getDocument();
        // Looked up under the same name that prepareCommand required to be present.
        GenericInclusionProcessor processor = (GenericInclusionProcessor)
            DocumentUtil.getInclusionProcessor(doc, "GenericInclusion");

        Element[] elements;

        try {
            elements = processor.executeCommand(command, parentElement);
        }
        catch (Exception ex) {
            // A failing command is reported and aborts before anything is pasted.
            Alert.showError(docView.getPanel(),
                MiscUtil.reason(ex));
            cleanUp();
            return Command.EXECUTION_FAILED;
        }

        // Mark newly obtained elements as a "generic inclusion".

        GenericInclusion newInclusion = new GenericInclusion(command);

        // All new elements share one GenericInclusion object, which is how genericInclusion()
        // later groups them as a single inclusion; read-only keeps them from being edited in
        // place.
        for (int i = 0; i < elements.length; ++i) {
            Element element = (Element) elements[i];
            element.putProperty("INCLUSION_MARK", newInclusion);
            element.setReadOnly(true);
        }

        // Paste elements in the parent of firstSelected.

        MarkManager markManager = docView.getMarkManager();
        boolean pasted = false;

        // The paste and the mark updates run inside one batch, which is ended whether or not the
        // paste succeeded.
        markManager.beginBatchMarking();
        {
            ElementEditor elementEditor = docView.getElementEditor();
            elementEditor.editElement(parentElement);

            switch (op) {
            case INSERT_BEFORE:
                if (elementEditor.canPaste(firstSelected, elements)) {
                    elementEditor.paste(firstSelected, elements);
                    pasted = true;
                }
                break;

            case INSERT_INTO:
                if (elementEditor.canPaste(textNode, textOffset, elements)) {
                    elementEditor.paste(textNode, textOffset, elements);
                    pasted = true;
                }
                break;

            case INSERT_AFTER:
                // getNextSibling() may be null when lastSelected is the last child.
                if (elementEditor.canPaste(lastSelected.getNextSibling(),
                        elements))
                {
                    elementEditor.paste(lastSelected.getNextSibling(), elements);
                    pasted = true;
                }
                break;

            case REPLACE:
                // Replaces the whole widened range from firstSelected to lastSelected with the new
                // elements.
                if (elementEditor.canPaste(firstSelected, lastSelected, elements))
                {
                    elementEditor.paste(firstSelected, lastSelected, elements);
                    pasted = true;
                }
                break;
            }

            if (pasted) {
                String label = getOpLabel(op);
                docView.describeUndo(label);
                // joinParameter rebuilds a parameter that includes the chosen command, so
                // replaying this history entry parses a command and skips the dialog.
                docView.addToCommandHistory(this, joinParameter(), label);

                // The new elements become the selection: SELECTED on the first, SELECTED2 on the
                // last only when there are several, and the caret moves into the first.
                markManager.remove("MARK");

                if (elements.length == 1)
                    markManager.remove("SELECTED2");
                else
                    markManager.set("SELECTED2",
                        elements[elements.length - 1]);

                markManager.set("SELECTED", elements[0]);
                docView.moveDotInto(elements[0]);
            }
        }
        markManager.endBatchMarking();

        cleanUp();

        // Only the paste outcome decides failure at this point.
        if (!pasted) {
            Alert.showError(docView.getPanel(),
                Msg.msg("cannotInclude"));
            return Command.EXECUTION_FAILED;
        }

        return null;
    }

    /**
     * Returns the node's GenericInclusion mark, or null for non-elements and for elements with no
     * mark or a mark of another type.
     */
    protected static final GenericInclusion genericInclusion(Node node)
    {
        if (! (node instanceof Element))
            return null;

        InclusionMark inclusion = (InclusionMark)
            ((Element) node).getProperty("INCLUSION_MARK");
        return (inclusion == null || !(inclusion instanceof GenericInclusion)) ?
            null :
            (GenericInclusion) inclusion;
    }

    /**
     * For REPLACE the dialog is pre-filled with the replaced inclusion's command; keeping that
     * same text returns null, so doExecuteCommand fails instead of running it again.
     */
    protected String chooseCommand(DocumentView docView,
        Element currentElement)
    {
        String oldCommand = null;

        if (op == REPLACE)
            // Actually, find the command associated with the inclusion
            // already present between firstSelected and lastSelected.
            oldCommand = findCommand();

        Dialog dialog = createDialog(docView.getPanel(),
            getOpLabel(op));
        String command = invokeDialog(dialog, oldCommand, docView,
            currentElement);

        return (command == null || command.equals(oldCommand)) ?
            null :
            command;
    }

    /**
     * Walks siblings from firstSelected through lastSelected and returns the command of the first
     * generic inclusion found, or null.
     */
    protected String findCommand()
    {
        if (firstSelected == null)
            return null;

        Node node = firstSelected;
        while (node != null) {
            GenericInclusion inclusion = genericInclusion(node);
            if (inclusion != null)
                return inclusion.getCommand();

            if (node == lastSelected)
                break;

            node = node.getNextSibling();
        }

        return null;
    }

    // Utilitary methods.

    protected String joinParameter()
    {
        // Reverses prepareCommand's parsing: INSERT_AFTER with implicitNode and command "ls -l"
        // yields "after[implicitNode] ls -l", which parses back to the same state.
        StringBuffer buffer = new StringBuffer();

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
            buffer.append("replace");
            break;
        }

        if (implicitElement)
            buffer.append("[implicitElement]");
        else if (implicitNode)
            buffer.append("[implicitNode]");

        buffer.append(' ');
        buffer.append(command);

        return buffer.toString();
    }

    protected Dialog createDialog(Component anchor, String opLabel)
    {
        // A new dialog is built only when none exists or the window that would own it has changed.
        Window owner = AWTUtil.getDialogOwner(anchor);

        if (genericIncludeDialog == null ||
            genericIncludeDialog.getOwner() != owner)
        {
            genericIncludeDialog = new GenericIncludeDialog(anchor);
        }

        return genericIncludeDialog;
    }

    protected String invokeDialog(Dialog dialog, String oldCommand,
        DocumentView docView, Element currentElement)
    {
        return ((GenericIncludeDialog) dialog).getCommand(
            getOpLabel(op), oldCommand, currentElement);
    }

    /**
     * Returns null for a code outside the four operations.
     */
    protected String getOpLabel(int op)
    {
        String label = null;

        switch (op) {
        case INSERT_BEFORE:
            label = Msg.msg("genericIncludeBefore");
            break;
        case INSERT_INTO:
            label = Msg.msg("genericIncludeInto");
            break;
        case INSERT_AFTER:
            label = Msg.msg("genericIncludeAfter");
            break;
        case REPLACE:
            label = Msg.msg("genericIncludeReplace");
            break;
        }

        return label;
    }
}
