package com.obdelio.xmledit.command;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Text;
import com.obdelio.xmledit.doc.TextNode;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextEditor;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Makes Delete and Backspace join elements when the caret sits at the matching edge of its Text,
 * and otherwise defers to DeleteChar. prepareCommand tries prepareJoin first, which stores the
 * element to join and a caret position; executeCommand uses joinElement to pick the join path or
 * the inherited delete, so it relies on the preceding prepareCommand call.
 */
public class JoinOrDeleteChar extends DeleteChar {
    /**
     * Non-null only when prepareJoin succeeded; executeCommand tests it to choose between joining
     * and deleting a character.
     */
    private Element joinElement = null;
    /**
     * Caret position saved before the join, counted from the end when backwards and from the
     * beginning otherwise.
     */
    private int dotPosition = -1;

    private static final String joinLabel = Msg.msg("J.join");

    public boolean prepareCommand(Gadget gadget, String param,
        int x, int y) 
    {
        if (prepareJoin((DocumentView) gadget, "backwards".equals(param))) {
            return true;
        }

        // Falls back to deleting a character, passing -1 for x and y instead of the gadget
        // coordinates.
        return super.prepareCommand(gadget, param, -1, -1);
    }

    /**
     * Succeeds only with a caret inside a Text, no mark or selection of any kind, the caret at
     * offset 0 for backwards or at the text length for forwards, and a join element found by the
     * TextEditor.
     */
    private boolean prepareJoin(DocumentView view, boolean backwards) {
        joinElement = null;
        dotPosition = -1;

        MarkManager markManager = view.getMarkManager();
        if (markManager == null) {
            return false;
        }
        
        TextLocation dotLocation = markManager.getDot();
        if (dotLocation == null) {
            return false;
        }
        
        TextNode dotTextNode = dotLocation.getTextNode();
        if (! (dotTextNode instanceof Text)) {
            return false;
        }

        // Caret must be located at the edge of the TextNode where 
        // the join may take place.

        int dotOffset = dotLocation.getOffset();

        if (backwards && dotOffset != 0) {
            return false;
        } else if (!backwards && dotOffset != dotTextNode.getTextLength()) {
            return false;
        }

        if (markManager.getMark() != null ||
            markManager.getSelected() != null ||
            markManager.getSelected2() != null) {
            return false;
        }

        TextEditor textEditor = view.getTextEditor();

        // Backwards looks for an element to join before the caret's Text, forwards for one after
        // it.
        if (backwards) {
            joinElement = 
                textEditor.findJoinBefore((Text) dotTextNode, dotOffset);
        } else {
            joinElement = 
                textEditor.findJoinAfter((Text) dotTextNode, dotOffset);
        }
        
        if (joinElement != null) {
            if (backwards) {
                // The position is counted from the side away from the join, so it can be restored
                // once the join has rebuilt the text around the caret.
                dotPosition = dotLocation.getPositionFromEnd();
            } else {
                dotPosition = dotLocation.getPositionFromBegin();
            }
            return true;
        }

        // Can't join.
        return false;
    }
    
    public Object executeCommand(Gadget gadget, String param,
        int x, int y)
    {
        if (joinElement == null) {
            super.executeCommand(gadget, param, -1, -1);
        } else {
            DocumentView view = (DocumentView) gadget;
            
            MarkManager markManager = view.getMarkManager();
            markManager.beginBatchMarking();

            // Result intentionally ignored.
            view.getTextEditor().join(joinElement);
            
            view.describeUndo(joinLabel);
            
            // No node is selected after the join; only the caret is restored.
            markManager.remove("SELECTED");

            TextLocation dotLocation = markManager.getDot();
            if (dotLocation != null) {
                // Restores the caret with the same counting direction used in prepareJoin, so
                // param must match the one given to prepareCommand.
                if ("backwards".equals(param)) {
                    dotLocation.setPositionFromEnd(dotPosition);
                } else {
                    dotLocation.setPositionFromBegin(dotPosition);
                }
            }
            markManager.endBatchMarking();

            // Cleared so the next run decides again in prepareCommand.
            joinElement = null;
            dotPosition = -1;
        }

        return null;
    }
}
