/*
 * Replaces XInclusion results with their original directives, either for one inclusion picked from
 * the selection or, with "[all]", for every inclusion whose first node has an editable parent.
 * prepare finds the selected inclusion and records the first and last adjacent siblings it
 * produced. doExecute uses that pair, or collects pairs from the whole document, asks each
 * XInclusion to uninclude its range and pastes the returned nodes in its place. All pastes happen
 * between one beginEdit and endEdit and get a single undo description; the nodes returned for the
 * first pair are then selected.
 */
package com.obdelio.xmledit.cmd.include;

import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Inclusion;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.load.InclusionTraversal;
import com.obdelio.xml.load.XInclusion;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;

import java.util.ArrayList;
import java.util.List;

public final class Uninclude extends RecordableCommand
{
    /**
     * Range of adjacent siblings produced by the selected inclusion, set by prepare; both stay
     * null for "[all]", which tells doExecute to scan the whole document.
     */
    private Node firstIncludedNode;
    private Node lastIncludedNode;
    /**
     * One-slot out parameter for lookupInclusion; it is cleared before and after the call.
     */
    private Node[] nodeHolder = new Node[1];

    @Override
    public boolean prepare(DocumentView view, String argument,
        int x, int y)
    {
        lastIncludedNode = firstIncludedNode = null;

        MarkManager markManager = view.getMarkManager();
        if (markManager == null)
            return false;

        // The whole-document form only needs an editable document with inclusion schemes; the
        // ranges are collected later in doExecute.
        if ("[all]".equals(argument))
        {
            Document doc = view.getDocument();
            return doc.isEditable() &&
                doc.getProperty(Constants.XINCLUSION_SCHEMES_PROPERTY) != null;
        }

        XInclusion xincl = null;
        Node node = null;

        NodeMark selected = markManager.getSelected();
        boolean lookupInclusion = "[lookupInclusion]".equals(argument);

        // With "[lookupInclusion]", the inclusion is looked up from an ancestor. A node selection
        // spanning two nodes starts from the first node's parent, a text selection across two text
        // nodes starts from their common ancestor, and a plain caret starts from its text node.
        if (lookupInclusion)
        {
            Node ancestor = null;

            if (selected != null)
            {
                // Full selection replacement.

                ancestor = selected.getNode();
                NodeMark selected2 = markManager.getSelected2();
                if (selected2 != null && selected2.getNode() != ancestor)
                    ancestor = ancestor.getParentElement();
            }
            else
            {
                TextLocation dot = markManager.getDot();
                if (dot == null)
                    return false;

                // Limited (cursor-driven) selection replacement.

                TextLocation mark = markManager.getMark();
                boolean extendedSelection = 
                    mark != null && mark.getTextNode() != dot.getTextNode();

                if (extendedSelection)
                    ancestor = dot.getTextNode().findCommonAncestor(mark.getTextNode());
                else
                    ancestor = dot.getTextNode();
            }

            if (ancestor == null)
                return false;

            nodeHolder[0] = null;
            // The node reported through nodeHolder becomes the start of the range to be scanned
            // below.
            Inclusion incl = ancestor.lookupInclusion(nodeHolder);
            node = nodeHolder[0];
            nodeHolder[0] = null;

            if (incl == null || !(incl instanceof XInclusion))
                return false;
            else
                xincl = (XInclusion) incl;
        }
        else
        {
            if (selected == null)
                return false;

            node = selected.getNode();
            NodeMark selected2 = markManager.getSelected2();

            // Without lookup, the selection must be a single node that was itself generated by an
            // XInclusion.
            if (!(selected2 == null || selected2.getNode() == node))
                return false;

            Inclusion incl = node.getInclusion();
            if (incl == null || !(incl instanceof XInclusion))
                return false;
            else
                xincl = (XInclusion) incl;
        }

        // Directive editable?
        Element parent = node.getParentElement();
        // The range is replaced inside this parent, so the parent must exist and be editable.
        if (parent == null || !parent.isEditable())
            return false;

        lastIncludedNode = firstIncludedNode = node;

        // Scan sequence of nodes that were inserted by _this_ inclusion.

        Node sib = node.getNextSibling();
        // Extends the range forward, then backward, over adjacent siblings generated by the same
        // inclusion object; for included nodes A B C with B selected, the range becomes A to C.
        while (sib != null && sib.getInclusion() == xincl)
        {
            lastIncludedNode = sib;
            sib = sib.getNextSibling();
        }

        sib = node.getPreviousSibling();
        while (sib != null && sib.getInclusion() == xincl)
        {
            firstIncludedNode = sib;
            sib = sib.getPreviousSibling();
        }

        return true;
    }

    @Override
    protected Object doExecute(DocumentView view, String argument,
        int x, int y)
    {
        Document doc = view.getDocument();

        ArrayList<Node> included = new ArrayList<Node>();
        // included holds (first, last) pairs, so the loop below steps by two.
        if (firstIncludedNode == null)
            collectIncludedNodes(doc, included);
        else
        {
            included.add(firstIncludedNode);
            included.add(lastIncludedNode);
            // The fields are cleared so that a later run cannot reuse stale nodes.
            lastIncludedNode = firstIncludedNode = null;
        }

        int nnodes = included.size();
        if (nnodes == 0)
            return null;

        MarkManager markManager = view.getMarkManager();
        markManager.beginMark();

        Node node = null;
        Node lastNode = null;
        Node[] replaced = null;
        ElementEditor elemEditor = view.getElementEditor();

        for (int i = 0; i < nnodes; i += 2)
        {
            node = included.get(i);
            lastNode = included.get(i+1);
            XInclusion xincl = (XInclusion) node.getInclusion();

            Node[] result = xincl.uninclude(node, lastNode);

            // A null or empty result leaves that range as it is.
            if (result != null && result.length > 0)
            {
                // The edit is opened only when the first replacement arrives; if there is none,
                // the document is untouched and no undo description is set.
                if (replaced == null)
                {
                    replaced = result;
                    doc.beginEdit();
                }

                // The paste replaces node through lastNode inside their parent with the nodes
                // returned by uninclude.
                elemEditor.setEditedElement(node.getParentElement());
                elemEditor.paste(node, lastNode, result);
            }
        }

        if (replaced != null)
        {
            doc.endEdit();
            view.describeUndo(Msg.msg("UI.uninclude"));

            // Selects the replacement nodes the same way Reinclude does: the text mark is dropped,
            // SELECTED2 is set to the last node or removed when there is only one, and the caret
            // moves into the first node.
            markManager.remove("MARK");
            if (replaced.length > 1)
                markManager.set("SELECTED2", 
                    replaced[replaced.length-1]);
            else
                markManager.remove("SELECTED2");
            markManager.set("SELECTED", replaced[0]);

            view.moveDotInto(replaced[0]);
        }

        markManager.endMark();

        return null;
    }

    private void collectIncludedNodes(Document doc, 
        final List<Node> included)
    {
        // Adds a (first, last) pair for each XInclusion whose first node has an editable parent;
        // other inclusions are skipped.
        InclusionTraversal.traverse(doc, new InclusionTraversal.Handler()
        {
            @Override
            public Object processInclusion(Inclusion incl, 
                Node first, Node last)
            {
                if (incl instanceof XInclusion)
                {
                    Element parent = first.getParentElement();
                    if (parent != null && parent.isEditable())
                    {
                        included.add(first);
                        included.add(last);
                    }
                }

                return null;
            }
        });
    }
}
