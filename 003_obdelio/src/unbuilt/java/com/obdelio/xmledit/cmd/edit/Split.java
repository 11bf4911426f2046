/*
 * Splits an element at the caret in two. The prepare method refuses if there is a text range or a
 * second node selection, and it requires a dot. It records the dot's text node and offset, picks
 * the element to split and asks TextEditor.canSplit. The doExecute method relies on the fields
 * that prepare set, so prepare must succeed first. It groups the mark changes, performs the split,
 * labels the undo step and moves the dot into the first part.
 */
package com.obdelio.xmledit.cmd.edit;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextEditor;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;

public class Split extends RecordableCommand
{
    // Instance variables

    private Element splitElement;
    private TextNode splitText;
    private int splitOffset;

    /**
     * Prepare command for execution.
     *
     * @param spec
     *            [implicitElement].
     */
    @Override
    public boolean prepare(DocumentView view, String spec, int arg1, int arg2)
    {
        this.splitElement = null;
        this.splitText = null;
        this.splitOffset = -1;

        MarkManager markManager = view.getMarkManager();

        // A text mark or a second node selection means a range is active, but a split needs a
        // single caret point.
        if (markManager == null ||
            markManager.getMark() != null ||
            markManager.getSelected2() != null) {
            return false;
        }

        TextLocation dot = markManager.getDot();
        if (dot == null) {
            return false;
        }

        splitText = dot.getTextNode();
        splitOffset = dot.getOffset();

        NodeMark selected = markManager.getSelected();
        if (selected == null) {
            // With no node selected, only the "[implicitElement]" spec falls back to the dot's
            // parent element. Any other spec, including null, leaves splitElement null, so prepare
            // fails.
            if ("[implicitElement]".equals(spec)) {
                splitElement = splitText.getParentElement();
            }
        } else {
            Node node = selected.getNode();
            // A selected node that is not an element leaves splitElement null and makes prepare
            // return false.
            if (node.getType() == Node.Type.ELEMENT) {
                splitElement = (Element) node;
            }
        }

        if (splitElement == null) {
            return false;
        }

        return view.getTextEditor().canSplit(splitElement, splitText);
    }

    // Execute
    // -------

    /**
     * Execute the Split command.
     */
    @Override
    protected Object doExecute(DocumentView view, String spec, int arg1,
                               int arg2)
    {
        MarkManager markManager = view.getMarkManager();

        // Groups the following mark changes.

        markManager.beginMark();

        TextEditor textEditor = view.getTextEditor();
        // The element returned by split is the one that receives the dot below.
        Element first = textEditor.split(splitElement, splitText, splitOffset);

        view.describeUndo(Msg.msg("S.split"));

        markManager.remove("SELECTED");
        view.moveDotInto(first);

        markManager.endMark();

        // Resetting the fields ties each prepare to a single execution.
        splitElement = null;
        splitText = null;
        splitOffset = -1;

        return null; // No result.
    }
}
