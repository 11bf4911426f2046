/*
 * Splits an element at the caret position inside one of its text nodes. Prepare needs a bare caret
 * with no mark and no second selection. It takes the selected element, or with [implicitElement]
 * the caret's parent element, and asks the text editor whether the split is allowed. executeSplit
 * performs the split between beginMark and endMark, labels the undo step and moves the caret into
 * the element returned by split.
 */
package com.obdelio.xmledit.cmd.edit;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Split.
 */
public class Split extends RecordableCommand
{
    private Element splitElement;
    private TextNode splitText;
    private int splitOffset;

    private static final String splitLabel = Msg.msg("S.split");

    public Split() 
    {}

    public boolean prepare(DocumentView view, 
                           String param, int x, int y)
    {
        splitElement = null;
        splitText = null;
        splitOffset = -1;

        MarkManager mm = view.getMarkManager();
        if (mm == null) {
            return false;
        } 

        // A text range or a two-node selection leaves no single point to split at.
        if (mm.getMark() != null || mm.getSelected2() != null) {
            return false;
        }

        TextLocation dot = mm.getDot();
        if (dot == null) {
            return false;
        }

        splitText = dot.getTextNode();
        splitOffset = dot.getOffset();

        NodeMark ss = mm.getSelected();
        if (ss == null) {
            // Without a selection the parameter must equal [implicitElement] exactly. A prefix or
            // any extra text fails.
            if (!"[implicitElement]".equals(param)) {
                return false;
            }
            splitElement = splitText.getParentElement();
        } else {
            Node node = ss.getNode();
            if (!(node instanceof Element)) {
                return false;
            }
            splitElement = (Element) node;
        }

        return view.getTextEditor().canSplit(splitElement, splitText);
    }

    protected Object doExecute(DocumentView view, 
                               String param, int x, int y)
    {
        // The prepared element and text node are cleared after use. The offset stays as it is
        // until the next prepare.
        executeSplit(view, splitElement, splitText, splitOffset);

        splitElement = null;
        splitText = null;

        return null;
    }

    /**
     * Static, and takes its element, text node and offset as arguments, so it does not use the
     * prepared fields.
     */
    public static final void executeSplit(DocumentView view,
                                          Element element, TextNode text, 
                                          int offset)
    {
        MarkManager mm = view.getMarkManager();
        mm.beginMark();

        Element splitElement = view.getTextEditor().split(element, text, offset);

        view.describeUndo(splitLabel);

        // The node selection is dropped and the caret is placed in the element returned by split.
        mm.remove("SELECTED");
        view.moveDotInto(splitElement);

        mm.endMark();
    }
}
