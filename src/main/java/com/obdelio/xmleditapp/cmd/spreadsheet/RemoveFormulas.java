/*
 * Command that removes, enables, disables or toggles the "xxe-formula" processing instructions
 * within a range of a document. prepare takes the range from the node selection, from a text
 * selection, or from the element holding the caret, and picks the operation from the command name.
 * doExecute walks the document from fromNode while the Traversal.Handler methods collect matching
 * instructions until toNode, then removes or rewrites each one inside a single undoable edit.
 * prepare must succeed before doExecute, which uses and then clears the fields prepare sets.
 */
package com.obdelio.xmleditapp.cmd.spreadsheet;

import com.obdelio.guiutil.ShowStatus;
import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.Traversal;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;

import java.util.ArrayList;

public class RemoveFormulas extends RecordableCommand
    implements Traversal.Handler
{
    private enum Op {
        REMOVE, ENABLE, DISABLE, TOGGLE
    };

    private Op op;
    private Node fromNode;
    private Node toNode;

    /**
     * Filled in document order during traversal; non-null only while doExecute runs.
     */
    private ArrayList<ProcessingInstruction> piList;

    public RemoveFormulas() {
    }

    public boolean prepare(DocumentView docView, String cmdName,
        int x, int y)
    {
        // Reset first so that a failed prepare leaves no range behind from an earlier call.
        fromNode = toNode = null;
        piList = null;

        MarkManager markManager = docView.getMarkManager();

        if (markManager == null) {
            return false;
        }

        // Does block (or node) selection exist?

        NodeMark node1 = markManager.getSelected();

        if (node1 != null) {
            // Node selection exists.
            NodeMark node2 = markManager.getSelected2();
            // A single selected node is both the start and the end of the range.
            if (node2 == null) {
                node2 = node1;
            }
            fromNode = node1.getNode();
            toNode = node2.getNode();

        } else {
            // Both dot and mark are (text location) positioned anywhere in
            // a document.
            TextLocation loc1 = markManager.getDot();

            if (loc1 == null) {
                return false;
            }

            TextLocation loc2 = markManager.getMark();
            // A missing mark counts as a mark at the dot, so there is no text selection.
            boolean sameDotMark = true;

            if (loc2 != null) {
                if (loc2.getTextNode() != loc1.getTextNode()
                    || loc2.getOffset() != loc1.getOffset()) {
                    sameDotMark = false;
                }
            }

            if (!sameDotMark) {
                // The mark starts the range and the dot ends it; doExecute swaps them if the dot
                // comes first.
                fromNode = loc2.getTextNode();
                toNode = loc1.getTextNode();

                // Are dot and mark in the same text node?
                if (fromNode == toNode) {
                    // A selection inside one text node holds no processing instruction, so the
                    // command does not apply.
                    fromNode = toNode = null;
                    return false;
                }
            } else if (cmdName != null
                && cmdName.endsWith("[implicitElement]")) {
                // Nothing is selected: process the element containing the
                // caret.
                fromNode = toNode = loc1.getTextNode().getParentElement();
            } else {
                return false;
            }
        }

        // The operation is the prefix of the command name, e.g. "disableFormulas" gives DISABLE; a
        // null name means REMOVE and an unknown prefix makes the command unavailable.
        if (cmdName != null) {
            if (cmdName.startsWith("toggle")) {
                op = Op.TOGGLE;
            } else if (cmdName.startsWith("disable")) {
                op = Op.DISABLE;
            } else if (cmdName.startsWith("enable")) {
                op = Op.ENABLE;
            } else if (cmdName.startsWith("remove")) {
                op = Op.REMOVE;
            } else {
                return false;
            }
        } else {
            op = Op.REMOVE;
        }

        return true;
    }

    protected Object doExecute(DocumentView docView, String cmdName,
        int x, int y)
    {
        piList = new ArrayList<ProcessingInstruction>();
        // The handler returns toNode once the end is reached, so a null result means toNode never
        // followed fromNode; the ends are then swapped and the walk is repeated with an emptied
        // list.
        boolean traversed =
            (Traversal.traverseFrom(fromNode, this) != null);

        if (!traversed) {
            piList.clear();
            Node tmp = fromNode;
            fromNode = toNode;
            toNode = tmp;

            Traversal.traverseFrom(fromNode, this);
        }

        Document doc = docView.getDocument();
        int nprocessed = 0;
        int size = piList.size();

        for (int i = 0; i < size; ++i) {
            ProcessingInstruction pi = piList.get(i);
            Element parent = pi.getParentElement();

            if (parent != null && parent.isEditable()) {
                if (op == Op.REMOVE) {
                    if (canReplaceNode(pi)) {
                        // The edit is opened only on the first change, so nothing is recorded when
                        // no instruction qualifies; the matching endEdit below depends on the same
                        // count.
                        if (nprocessed == 0) {
                            doc.beginEdit();
                        }
                        parent.removeChild(pi);
                        ++nprocessed;
                    }
                    continue;
                }

                ParsedPIData pd = null;
                try {
                    // Instructions whose data does not parse are left untouched; for the others
                    // the disabled flag is changed and the data rewritten, with the parent element
                    // supplying namespace prefixes for the attribute name.
                    pd = ParsedPIData.fromString(pi.getText(), parent);
                } catch (IllegalArgumentException ex) {
                    continue;
                }

                String piData = null;

                switch (op) {
                case TOGGLE:
                    pd.disabled = !pd.disabled;
                    piData = pd.toString(parent);
                    break;

                case ENABLE:
                    // ENABLE and DISABLE leave piData null when the flag already has the wanted
                    // value, so such instructions are neither replaced nor counted.
                    if (pd.disabled) {
                        pd.disabled = false;
                        piData = pd.toString(parent);
                    }
                    break;

                case DISABLE:
                    if (!pd.disabled) {
                        pd.disabled = true;
                        piData = pd.toString(parent);
                    }
                    break;
                }

                if (piData != null && canReplaceNode(pi)) {
                    if (nprocessed == 0) {
                        doc.beginEdit();
                    }
                    parent.replaceChild(pi, new ProcessingInstruction(
                                            "xxe-formula", piData));
                    ++nprocessed;
                }
            }
        }

        if (nprocessed > 0) {
            doc.endEdit();

            String undoName;

            switch (op) {
            case TOGGLE:
                undoName = "toggleFormulas";
                break;

            case ENABLE:
                undoName = "enableFormulas";
                break;

            case DISABLE:
                undoName = "disableFormulas";
                break;

            default:
                // REMOVE
                undoName = "removeFormulas";
                break;
            }
            docView.describeUndo(Msg.msg(undoName));
        }

        // The count is shown unless the range is one non-element node, such as a single selected
        // instruction.
        if (fromNode != toNode || (fromNode instanceof Element)) {
            // Inform user.
            ShowStatus.showStatus(Msg.msg(
                "processedNFormulas", Integer.toString(nprocessed)));
        }

        // Cleared after each run; prepare has to set the range again before the next execution.
        piList = null;
        toNode = null;
        fromNode = null;
        return null;
    }

    /**
     * True only when neither neighbouring sibling shares the node's inclusion; instructions for
     * which this fails are neither removed nor replaced.
     */
    private static final boolean canReplaceNode(Node node) {
        Node previousSibling = node.getPreviousSibling();
        Node nextSibling = node.getNextSibling();

        return (!Node.sameInclusion(node, previousSibling)
                && !Node.sameInclusion(node, nextSibling));
    }

    public Object processText(Text text) {
        if (text == toNode) {
            return toNode;
        }
        return null;
    }

    /**
     * The end instruction is collected before the end test, so it is processed as well.
     */
    public Object processPI(ProcessingInstruction pi) {
        if ("xxe-formula".equals(pi.getTarget())) {
            piList.add(pi);
        }
        if (pi == toNode) {
            return toNode;
        }
        return null;
    }

    public Object processComment(Comment comment) {
        if (comment == toNode) {
            return toNode;
        }
        return null;
    }

    public Object enterElement(Element element) {
        return null;
    }

    /**
     * An element ends the range only once it is left, so instructions anywhere inside it are
     * collected first.
     */
    public Object leaveElement(Element element) {
        if (element == toNode) {
            return toNode;
        }
        return null;

    }
}

// end of RemoveFormulas.java
