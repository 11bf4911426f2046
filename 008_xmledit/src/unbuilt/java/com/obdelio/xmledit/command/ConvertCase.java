/*
 * Changes the letter case of document text to lower, upper or capitalized form. prepareCommand
 * picks the conversion from the parameter and fixes a range as begin and end text nodes with
 * offsets. The range is the text of one selected node, the span between dot and mark, or, with a
 * collapsed dot, the characters up to the next XML space. executeCommand relies on that state,
 * rewrites the range and resets it. A range spanning several text nodes is split by a
 * TextCollector and edited within one batch.
 */
package com.obdelio.xmledit.command;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.TextNode;
import com.obdelio.xmledit.doc.Traversal;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextCollector;
import com.obdelio.xmledit.edit.TextEditor;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.edit.TextRange;
import com.obdelio.xmledit.edit.TextRangeList;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.xmlutil.XMLUtil;

/**
 * ConvertCase command.<br>
 * <br>
 * ConvertCase command parameter. lower|upper|capital.
 */

public class ConvertCase implements Command
{
    public boolean prepareCommand(Gadget gadget, String parameter,
        int x, int y)
    {
        // Null nodes and offsets of -1 mean that no range is held.
        beginText = null;
        beginOffset = -1;
        
        endText = null;
        endOffset = -1;
        
        DocumentView view = (DocumentView) gadget;

        MarkManager markMgr = view.getMarkManager();
        if (markMgr == null)
            return false;
        
        if ("lower".equals(parameter))
            conversion = LOWER;
        else if ("upper".equals(parameter))
            conversion = UPPER;
        else if ("capital".equals(parameter))
            conversion = CAPITAL;
        else
            return false;

        NodeMark selected = markMgr.getSelected();
        if (selected != null)
        {
            Node node = selected.getNode();
            NodeMark selected2 = markMgr.getSelected2();
            // A second selected node that differs from the first makes the command unavailable.
            if (selected2 != null && selected2.getNode() != node)
                return false;
            
            // The range runs from offset 0 of the first text node inside the selection to the end
            // of its last one. A selection without text, or whose only text is empty, is rejected.
            beginText = (TextNode) Traversal.traverse(node, 
                Traversal.textNodeFinder);
            if (beginText == null)
                return false;
            beginOffset = 0;

            endText = (TextNode) Traversal.traverseBackwards(node, 
                Traversal.textNodeFinder);
            endOffset = endText.getTextLength();

            if (beginText == endText && beginOffset == endOffset)
                return false;
        }
        else
        {
            TextLocation dot = markMgr.getDot();
            if (dot == null)
                return false;

            beginText = dot.getTextNode();
            beginOffset = dot.getOffset();

            TextLocation mark = markMgr.getMark();
            if (mark != null)
            {
                endText = mark.getTextNode();
                endOffset = mark.getOffset();
            }
            else
            {
                endText = beginText;
                endOffset = beginOffset;
            }
            
            if (beginText == endText)
            {
                // The range extends from the dot to just before the next XML space or the node's
                // end. In "foo bar", a dot at offset 1 gives offsets 1 to 3, so "oo" is converted.
                // A dot on a space or at the end gives an empty range and is rejected.
                if (beginOffset == endOffset) // a single dot position
                {
                    final int len = beginText.getTextLength();
                    int offset = endOffset;
                    while (offset < len)
                    {
                        char c = beginText.getTextChar(offset);
                        if (XMLUtil.isXMLSpace(c))
                            break;
                        else
                            ++offset;
                    }
                    
                    if (offset == beginOffset) // empty string
                        return false;
                    else
                        endOffset = offset;
                }
                else if (beginOffset > endOffset)
                {
                    int tmp = beginOffset;
                    beginOffset = endOffset;
                    endOffset = tmp;
                }
            }
        }
        
        TextEditor textEditor = view.getTextEditor();
        return textEditor.canEdit(beginText, beginOffset, 
            endText, endOffset);
    }

    public Object executeCommand(Gadget gadget, String parameter,
        int x, int y)
    {
        DocumentView view = (DocumentView) gadget;

        MarkManager markMgr = view.getMarkManager();         
        markMgr.beginBatchMarking();

        boolean dotMoved = false;

        // The collector fills targetRanges with the pieces to edit, and each piece is converted in
        // place.
        if (beginText != endText)
        {
            Document doc = view.getDocument();
            doc.beginBatchEditing();

            TextRangeList targetRanges = new TextRangeList();
            TextCollector collector = new TextCollector();
            int status = collector.collect(beginText, beginOffset,
                endText, endOffset, targetRanges);
            // Status 2: the dot goes to the beginning of the range.
            dotMoved = (status == 2);

            TextRange[] ranges = targetRanges.list;
            final int len = targetRanges.size;
            for (int i = 0; i < len; i++)
            {
                TextRange r = ranges[i];
                convertCase(r.text, r.offset, r.count);
            }

            doc.endBatchEditing();
        }
        else // easy case
            convertCase(beginText, beginOffset, endOffset - beginOffset);

        view.describeUndo(Msg.msg("CC.convertCase"));

        markMgr.remove("SELECTED");
        markMgr.remove("SELECTED2");
        markMgr.remove("MARK");
        // The dot ends at the end position, or at the begin position when the collector returned
        // status 2.
        if (dotMoved)
            markMgr.getDot().moveTo(beginText, beginOffset);
        else
            markMgr.getDot().moveTo(endText, endOffset);

        markMgr.endBatchMarking();

        beginText = null;
        beginOffset = -1;

        endText = null;
        endOffset = -1;
        
        return null;
    }

    /**
     * Capital mode upper-cases the first character of the range and each one that follows an XML
     * space, leaving the rest untouched: "hello wORLD" becomes "Hello WORLD".
     */
    private void convertCase(TextNode text, int offset, int length)
    {
        char[] tab = text.getTextChars();
        
        switch (conversion)
        {
        case LOWER:
            text.replaceText(offset, length,
                new String(tab, offset, length).toLowerCase());
            break;
        case UPPER:
            text.replaceText(offset, length,
                new String(tab, offset, length).toUpperCase());
            break;
        default:
        {
            boolean capitalize = true;

            char[] newTab = new char[length];
            System.arraycopy(tab, offset, newTab, 0, length);
            
            for (int i = 0; i < length; i++)
            {
                char c = newTab[i];
                if (XMLUtil.isXMLSpace(c))
                    capitalize = true;
                else if (capitalize)
                {
                    capitalize = false;
                    newTab[i] = Character.toUpperCase(c);
                }
            }

            text.replaceText(offset, length, new String(newTab));
            break;
        }
        }
    }

    public static final int LOWER = 0;
    public static final int UPPER = 1;
    public static final int CAPITAL = 2;

    /**
     * Set by prepareCommand; any value other than LOWER or UPPER takes the capitalizing branch in
     * convertCase.
     */
    private int conversion = -1;

    private TextNode beginText = null;
    private int beginOffset = -1;
    private TextNode endText = null;
    private int endOffset = -1;    
}
