/*
 * Presents the text between two positions in an element's text nodes as one CharSequence without
 * copying the characters. The constructor walks text, comment and processing-instruction nodes in
 * document order and records one Entry per node with its starting index; empty nodes count as a
 * placeholder string, and paragraph marks exist only as extra length, seen as the gap between one
 * entry's characters and the next entry's index. charAt and getTextOffset find the covering entry
 * through findEntry's cached binary search, toString rebuilds the text from entries and gaps, and
 * subSequence maps indexes back to node positions to build a new sequence.
 */
package com.obdelio.xmledit.cmd.search;

import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.doc.Traversal;
import com.obdelio.xml.validate.AnyDocumentType;
import com.obdelio.xml.validate.DocumentType;
import com.obdelio.xml.validate.ElementType;
import com.obdelio.xmledit.edit.TextOffset;

import java.util.ArrayList;
import java.util.IdentityHashMap;

/*
 * A CharSequence representing contents of a text range inside
 * a document element.
 */
public class ElementCharSequence implements CharSequence
{
    /**
     * NONE adds no marks, ALL adds one after every recorded node except the end node, and LAST
     * adds one only where markAsParagraph finds a paragraph end.
     */
    public static enum Mark { NONE, ALL, LAST };

    public static final String DEFAULT_EMPTY_TEXT_CONTENT = " ";
    public static final String DEFAULT_PARAGRAPH_MARK = "\n\n";

    private String emptyTextContent;
    private int emptyTextContentLength;
    private Mark markParagraphs;
    private String paragraphMark;

    /**
     * Maps one node into the sequence: index is the position of its first character, text and
     * offset locate that character in the node, and count is how many node characters are
     * included; a count of zero stands for an empty node shown as the placeholder.
     */
    private static final class Entry
    {
        public int index;
        public TextNode text;
        public int offset;
        public int count; // may be zero

        public Entry()
        {
        }

        public Entry(int index, TextNode text, int offset, int count)
        {
            this.index = index;
            this.text = text;
            this.offset = offset;
            this.count = count;
        }
    }

    /**
     * Ordered by strictly rising index; each entry spans up to the next entry's index, or up to
     * length for the last, so any mark after it belongs to it.
     */
    private Entry[] entries;
    /**
     * Total characters, counting node text, placeholders and paragraph marks.
     */
    private int length;

    /**
     * The last range found by findEntry, kept so that runs of nearby charAt calls skip the binary
     * search.
     */
    private Entry cachedEntry;
    private int cachedEntryFirst;
    // Exclusive.
    private int cachedEntryEnd;

    // ---------------------------------------------------------------------
    // Construction
    // ---------------------------------------------------------------------

    private static final Entry[] NO_ENTRIES = new Entry[0];

    /**
     * Defaults are a one-space placeholder, a blank-line mark and LAST mode, over the whole
     * element.
     */
    public ElementCharSequence(Element element)
    {
        this(element, null, null, DEFAULT_EMPTY_TEXT_CONTENT, Mark.LAST,
            DEFAULT_PARAGRAPH_MARK);
    }

    public ElementCharSequence(Element element, String emptyTextContent,
        Mark markParagraphs, String paragraphMark)
    {
        this(element, null, null, emptyTextContent, markParagraphs,
            paragraphMark);
    }

    public ElementCharSequence(TextOffset begin, TextOffset end)
    {
        this(null, begin, end, DEFAULT_EMPTY_TEXT_CONTENT, Mark.LAST,
            DEFAULT_PARAGRAPH_MARK);
    }

    public ElementCharSequence(TextOffset begin, TextOffset end,
        String emptyTextContent, Mark markParagraphs, String paragraphMark)
    {
        this(null, begin, end, emptyTextContent, markParagraphs, 
            paragraphMark);
    }

    public ElementCharSequence(Element element, TextOffset begin, 
        TextOffset end, String emptyTextContent, Mark markParagraphs,
        String paragraphMark)
    {
        // Null or empty strings fall back to the defaults, so an empty node and a mark each always
        // take at least one index.
        if (emptyTextContent == null || emptyTextContent.length() == 0)
            emptyTextContent = DEFAULT_EMPTY_TEXT_CONTENT;
        this.emptyTextContent = emptyTextContent;
        this.emptyTextContentLength = emptyTextContent.length();

        this.markParagraphs = markParagraphs;

        if (paragraphMark == null || paragraphMark.length() == 0)
            paragraphMark = DEFAULT_PARAGRAPH_MARK;
        this.paragraphMark = paragraphMark;
        final int paragraphMarkLength = paragraphMark.length();

        // Without an element, the root of the document holding begin, or else end, bounds the
        // searches below; with no element and neither offset the range is rejected.
        if (element == null)
        {
            if (begin == null)
            {
                if (end != null)
                {
                    element = end.text.getDocument().getRootElement();
                }
            }
            else
                element = begin.text.getDocument().getRootElement();
        }
        if (element == null)
            throw new IllegalArgumentException("unspecified text range");

        final IdentityHashMap mixElements = new IdentityHashMap();

        // The document type decides which elements hold mixed content; no type or AnyDocumentType
        // leaves docType null, so isMix is false everywhere and LAST marks every text node.
        DocumentType type = null;
        Object value = 
            element.getDocument().getProperty(Constants.DOCUMENT_TYPE_PROPERTY);
        if (value != null)
        {
            type = (DocumentType)value;
            if (type instanceof AnyDocumentType)
                type = null;
        }
        final DocumentType docType = type;
 
        // A missing begin defaults to the start of the element's first text node; an element with
        // no text node gives an empty sequence.
        if (begin == null)
        {
            Node nd = (Node) Traversal.traverse(element, Traversal.textNodeFinder);
            if (nd != null)
            {
                begin = new TextOffset((TextNode)nd, 0);
            }
        }
        if (begin == null)
        {
            entries = NO_ENTRIES;
            length = 0;
            return;
        }

        // A missing end defaults to the full length of the element's last text node.
        if (end == null)
        {
            end = new TextOffset();
            end.text = (TextNode)
                Traversal.traverseBackwards(element, Traversal.textNodeFinder);
            end.offset = end.text.getTextLength();
        }

        int textLength;

        // Inside one node the entry covers end.offset minus begin.offset characters and gets no
        // mark; a zero or negative span gives an empty sequence, even for an empty node, which
        // then gets no placeholder.
        if (begin.text == end.text)
        {
            textLength = end.offset - begin.offset;

            Entry entry;
            
            if (textLength > 0)
                entry = new Entry(0, begin.text, begin.offset, textLength);
            else
            {
                textLength = 0;
                entry = null;
            }

            length = textLength;

            if (entry != null)
            {
                entries = new Entry[1];
                entries[0] = entry;
            }
            else
                entries = NO_ENTRIES;

            return;
        }

        // -----------------------------------------------------------------

        final ArrayList entryList = new ArrayList();

        // The begin node adds its text from begin.offset on, or the placeholder when it is empty;
        // if begin.offset is already at its end it adds no entry and no mark.
        textLength = begin.text.getTextLength();
        if (textLength == 0)
        {
            entryList.add(new Entry(0, begin.text, 0, 0));
            length = emptyTextContentLength;
            markAsParagraph(begin.text, mixElements, docType, paragraphMarkLength);
        }
        else
        {
            textLength -= begin.offset;
            if (textLength > 0)
            {
                entryList.add(new Entry(0, begin.text, begin.offset, 
                    textLength));
                length = textLength;
                markAsParagraph(begin.text, mixElements, docType, paragraphMarkLength);
            }
            else
                length = 0;
        }

        final TextNode stop = end.text;

        // Each node after begin gets an entry at the current length, with the placeholder's length
        // when it has no text, and then its mark; returning stop ends the walk before the end node
        // is recorded.
        Object result = Traversal.traverseAfter(begin.text, 
            new Traversal.HandlerBase()
            {
                public Object processText(Text nd)
                {
                    return processTextNode(nd);
                }
                public Object processPI(ProcessingInstruction nd)
                {
                    return processTextNode(nd);
                }
                public Object processComment(Comment nd)
                {
                    return processTextNode(nd);
                }
                private Object processTextNode(TextNode nd)
                {
                    if (nd == stop)
                        return stop; // stop
                    
                    final int nodeTextLength = nd.getTextLength();
                    entryList.add(new Entry(length, nd, 0, nodeTextLength));

                    if (nodeTextLength == 0)
                        length += emptyTextContentLength;
                    else
                        length += nodeTextLength;

                    markAsParagraph(nd, mixElements, docType, paragraphMarkLength);

                    return null;
                }
            });
        // A null result means the walk never met the end node, so the range is treated as empty.
        if (result == null)
        {
            entries = NO_ENTRIES;
            length = 0;
            return;
        }

        // The end node adds text only up to end.offset, clamped to its length, and never gets a
        // mark; offset zero in a non-empty node adds no entry, while an empty end node still adds
        // the placeholder.
        textLength = end.text.getTextLength();
        if (textLength == 0)
        {
            entryList.add(new Entry(length, end.text, 0, 0));
            length += emptyTextContentLength;
        }
        else
        {
            textLength = Math.min(end.offset, textLength);
            if (textLength > 0)
            {
                entryList.add(new Entry(length, end.text, 0, textLength));
                length += textLength;
            }
        }

        entries = (Entry[])entryList.toArray(NO_ENTRIES);
    }

    /**
     * Grows length by one mark for the node just recorded, as the mode decides; the mark's
     * characters are never stored, only this extra length.
     */
    private void markAsParagraph(TextNode nd, IdentityHashMap mixElements,
        DocumentType docType, int paragraphMarkLength)
    {
        switch (markParagraphs)
        {
        case ALL:
            length += paragraphMarkLength;
            break;

        case LAST:
            // Comments and instructions always get a mark, and a text node whose parent is not
            // mixed is a paragraph of its own and gets one too.
            switch (nd.getType())
            {
            case TEXT:
                Element parent = nd.getParentElement();
                boolean addPMark = true;
                if (isMix(parent, mixElements, docType))
                {
                    addPMark = false; 
                    // In mixed content a mark goes only where the inline run ends. As the last
                    // child, the text climbs through the mixed ancestors whose last child it
                    // closes: reaching the root or a non-mixed ancestor ends the paragraph, while
                    // a following sibling of the climbed element is judged as below.
                    if (nd == parent.getLastChild())
                    {
                        Element ancestor = parent;
                        for (;;)
                        {
                            ancestor = parent.getParentElement();
                            if (ancestor == null || !isMix(ancestor, mixElements, docType))
                            {
                                addPMark = true;
                                break;
                            }
                            if (parent != ancestor.getLastChild())
                            {
                                Node sibling = parent.getNextSibling();
                                // A non-mixed element, comment or instruction after it ends the
                                // paragraph; a mixed element or a text sibling continues it and
                                // leaves no mark.
                                switch (sibling.getType())
                                {
                                case ELEMENT:
                                    addPMark = !isMix((Element)sibling, mixElements, docType); 
                                    break;
                                case COMMENT:
                                case PROCESSING_INSTRUCTION:
                                    addPMark = true;
                                    break;
                                }
                                break;
                            }

                            parent = ancestor;
                        }
                    }
                    else
                    {
                        Node sibling = nd.getNextSibling();
                        // Same test on the text's own next sibling.
                        switch (sibling.getType())
                        {
                        case ELEMENT:
                            addPMark = !isMix((Element)sibling, mixElements, docType); 
                            break;
                        case COMMENT:
                        case PROCESSING_INSTRUCTION:
                            addPMark = true;
                            break;
                        }
                    }
                }
                if (addPMark)
                    length += paragraphMarkLength;
                break;

            default:
                length += paragraphMarkLength;
                break;
            }
            break;
        }
    }

    /**
     * Caches, per element identity, whether its declared content is MIXED1, MIXED2 or OTHER; an
     * element with no declared type counts as not mixed, as does every element when docType is
     * null.
     */
    private static final boolean isMix(Element element, 
        IdentityHashMap mixElements, DocumentType docType)
    {
        if (docType == null)
            return false;

        Boolean value = (Boolean)mixElements.get(element);
        if (value == null)
        {
            value = Boolean.FALSE;

            ElementType elementType = docType.getElementType(element);
            if (elementType != null)
            {
                switch (elementType.getElementContentType())
                {
                case MIXED1:
                case MIXED2:
                case OTHER:
                    value = Boolean.TRUE;
                    break;
                }
            }

            mixElements.put(element, value);
        }

        return value.booleanValue();
    }

    // ---------------------------------------------------------------------
    // java.lang.CharSequence impl. + other methods
    // ---------------------------------------------------------------------

    public int length()
    {
        return length;
    }
     
    /**
     * Indexes past an entry's characters fall in its trailing mark. With placeholder " " and mark
     * "\n\n", an empty node's entry at index 5 gives ' ' for 5 and the mark's two characters for 6
     * and 7; a node entry at 0 with offset 3 and count 2 maps index 2 to offset 5, equal to end,
     * so mark character 0.
     */
    public char charAt(int index)
    {
        Entry entry = findEntry(index);
        if (entry == null)
            throw new IndexOutOfBoundsException(Integer.toString(index));

        int textOffset = entry.offset;
        int textCount = entry.count;

        int offset = textOffset + (index - entry.index);
        int end = textOffset + textCount;

        if (offset < end)
            return entry.text.getTextChar(offset);
        else // paragraph mark
        {
            if (textCount == 0)
            {
                offset -= textOffset;

                if (offset < emptyTextContentLength)
                    return emptyTextContent.charAt(offset);
                else
                    return paragraphMark.charAt(offset-emptyTextContentLength);
            }
            else
                return paragraphMark.charAt(offset - end);
        }
    }

    /**
     * Builds a new sequence from node positions, so a start or end inside a mark or placeholder
     * moves to the end of that entry's text, and marks and placeholders are worked out again for
     * the new range.
     */
    public CharSequence subSequence(int start, int end)
    {
        TextOffset first = getTextOffset(start);
        TextOffset last = getTextOffset(end);

        return new ElementCharSequence(first, last, emptyTextContent, 
            markParagraphs, paragraphMark);
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        // With mode ALL, mark "\n\n" and placeholder " ", begin "ab" at 0, an empty node and end
        // "cd" at offset 1 give entries at 0, 4 and 7 and length 8, so the result is "ab\n\n
        // \n\nc".
        int n = entries.length - 1;
        for (int i = 0; i <= n; ++i)
        {
            Entry entry = entries[i];

            int entryEnd;

            if (entry.count == 0)
            {
                sb.append(emptyTextContent);
                entryEnd = entry.index + emptyTextContentLength;
            }
            else
            {
                sb.append(entry.text.getTextChars(), entry.offset, entry.count);
                entryEnd = entry.index + entry.count;
            }
                
            int nextEntryFirst;

            if (i < n)
                nextEntryFirst = entries[i+1].index;
            else
                nextEntryFirst = length;
            // A gap before the next entry, or before length for the last one, is where
            // markAsParagraph counted a mark, so the mark text goes there.
            if (entryEnd < nextEntryFirst)
                sb.append(paragraphMark);
        }

        return sb.toString();
    }

    /**
     * Converts a character index to a <code>TextOffset</code>.
     *
     * @param charIndex a character index in the range [0..length()].
     * @return a new <code>TextOffset</code>, never <code>null</code>.
     * @exception IndexOutOfBoundsException if <code>charIndex</code> is negative
     * or greater than <code>length()</code>.
     */
    public TextOffset getTextOffset(int charIndex)
    {
        TextOffset dst = new TextOffset();
        getTextOffset(charIndex, dst);
        return dst;
    }

    /**
     * Converts a character index to a <code>TextOffset</code>.
     *
     * @param charIndex a character index in the range [0..length()].
     * @param dst a place where the result of the {@link TextOffset} conversion
     * is stored. Must not be <code>null</code>.
     * @exception IndexOutOfBoundsException if charIndex is negative
     * or greater than <code>length()</code>.
     */
    public void getTextOffset(int charIndex, TextOffset dst)
    {
        Entry entry;

        // length itself is a valid end position and maps into the last entry; an empty sequence
        // throws.
        if (charIndex == length)
        {
            if (entries.length > 0)
                entry = entries[entries.length - 1];
            else
                entry = null;
        }
        else
            entry = findEntry(charIndex);
        if (entry == null) 
            throw new IndexOutOfBoundsException(Integer.toString(charIndex));

        int textOffset = entry.offset;
        int textCount = entry.count;

        int offset = textOffset + (charIndex - entry.index);
        int end = textOffset + textCount;
            
        // Positions in a trailing mark or placeholder clamp to the end of the included text: an
        // entry at index 10 with offset 3 and count 2 maps index 13 to offset 5, not 6.
        if (offset > end)
            offset = end;

        dst.text = entry.text;
        dst.offset = offset;
    }

    // ---------------------------------------------------------------------
    // Private stuff
    // ---------------------------------------------------------------------

    private Entry findEntry(int index)
    {
        // Returns the entry whose range, from its index up to the next entry's index, holds the
        // position, or null when the position is outside 0 to length minus one; a cache hit skips
        // the search and a miss clears the cache.
        if (cachedEntry != null)
        {
            if (index >= cachedEntryFirst && index < cachedEntryEnd)
                return cachedEntry;

            cachedEntry = null;
            cachedEntryEnd = -1;
            cachedEntryFirst = -1;
        }

        // Binary search.

        int first = 0;
        int last = entries.length - 1;

        while (first <= last) 
        {
            // Entries are ordered by index, so each failed range test halves what is left, and a
            // hit is cached for the next call.
            int middle = (first + last) / 2;

            Entry entry = entries[middle];
            int entryFirst = entry.index;
            int entryEnd;
            if (middle < entries.length-1)
                entryEnd = entries[middle+1].index;
            else
                entryEnd = length;

            if (index >= entryFirst && index < entryEnd)
            {
                cachedEntry = entry;
                cachedEntryFirst = entryFirst;
                cachedEntryEnd = entryEnd;
                return entry;
            }
            else
            {
                if (index < entryFirst)
                    last = middle - 1;
                else
                    first = middle + 1;
            }
        }

        return null;
    }
}
