/*
 * Copies a selected element, node range or text range as plain text by building an
 * ElementCharSequence over the selected text nodes and returning its string form. Each range copy
 * first puts its range in order, fills the reused begin and end offsets, and passes the paragraph
 * mode chosen from the command key, with the platform line separator as the mark.
 */
package com.obdelio.xmledit.cmd.search;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.doc.Traversal;
import com.obdelio.xmledit.cmd.edit.Copy;
import com.obdelio.xmledit.edit.EditUtil;
import com.obdelio.xmledit.edit.TextOffset;
import com.obdelio.xmledit.view.DocumentView;

/**
 * The <code>CopyChars</code> class implements a command which copies
 * document contents represented as plain Unicode text.
 * Empty text nodes are represented by a single space.
 */
public final class CopyChars extends Copy
{
    /**
     * Reused by each range copy to hold the ordered start and end positions; prepare clears their
     * nodes before every run.
     */
    private TextOffset begin = new TextOffset();
    private TextOffset end = new TextOffset();

    private static final String EMPTY_TEXT_CONTENT = " ";
    /**
     * Shared by all instances and set once, by the first constructor call, from the line.separator
     * property, with a newline when that property is absent.
     */
    private static String PARAGRAPH_MARK;

    public CopyChars()
    {
        if (PARAGRAPH_MARK == null)
        {
            PARAGRAPH_MARK = System.getProperty("line.separator");
            if (PARAGRAPH_MARK == null)
                PARAGRAPH_MARK = "\n";
        }
    }

    public boolean prepare(DocumentView view, String key, int x, 
        int y)
    {
        // Drops the nodes left from a previous copy before the base preparation runs.
        begin.text = end.text = null;
        return super.prepare(view, key, x, y);
    }

    protected String copyElement(Element element, DocumentView view, 
        String key)
    {
        // The whole element is copied, from the start of its first text node to the end of its
        // last.
        ElementCharSequence csq = new ElementCharSequence(element, 
            EMPTY_TEXT_CONTENT, markParagraphs(key), PARAGRAPH_MARK);

        return csq.toString();
    }

    /**
     * The key's suffix picks the mode: "[separateParagraphs]" marks paragraph ends only,
     * "[separateNodes]" marks after every node, and any other or null key adds no marks.
     */
    private static final ElementCharSequence.Mark markParagraphs(String key)
    {
        if (key != null)
        {
            if (key.endsWith("[separateParagraphs]"))
                return ElementCharSequence.Mark.LAST;
            else if (key.endsWith("[separateNodes]"))
                return ElementCharSequence.Mark.ALL;
        }

        return ElementCharSequence.Mark.NONE;
    }

    protected String copyNodeRange(Element parent, Node left, Node right, 
        DocumentView view, String key)
    {
        // A reversed range is swapped so left comes first; an invalid one copies nothing, and any
        // other result goes on unchanged.
        switch (EditUtil.checkRange(parent, left, right))
        {
        case INVALID:
            return "";
        case REVERSED:
            Node tmp = left;
            left = right;
            right = tmp;
            break;
        }

        // Whole nodes are copied, from offset 0 of the first text node found forward from left to
        // the full length of the last text node found backward from right; if either search finds
        // nothing the result is empty.
        TextNode first = (TextNode)
            Traversal.traverseFrom(left, Traversal.textNodeFinder);
        if (first == null)
            return "";

        begin.text = first;
        begin.offset = 0;

        end.text = (TextNode)
            Traversal.traverseBackwardsFrom(right, Traversal.textNodeFinder);
        if (end.text == null)
            return "";
        end.offset = end.text.getTextLength();

        ElementCharSequence csq = new ElementCharSequence(begin, end,
            EMPTY_TEXT_CONTENT, markParagraphs(key), PARAGRAPH_MARK);

        return csq.toString();
    }

    protected String copyTextRange(TextNode first, int beginOffset, 
        TextNode last, int endOffset, DocumentView view, String key)
    {
        // Swaps the nodes and their offsets together when the range is reversed, so begin always
        // precedes end.
        switch (EditUtil.checkRange(first, beginOffset, last, endOffset))
        {
        case INVALID:
            return "";
        case REVERSED:
            TextNode nd = first;
            int offset = beginOffset;

            first = last;
            beginOffset = endOffset;

            last = nd;
            endOffset = offset;
            break;
        }

        begin.text = first;
        begin.offset = beginOffset;

        end.text = last;
        end.offset = endOffset;

        ElementCharSequence csq = new ElementCharSequence(begin, end,
            EMPTY_TEXT_CONTENT, markParagraphs(key), PARAGRAPH_MARK);

        return csq.toString();
    }
}
