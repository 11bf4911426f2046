/*
 * Presents the characters of a document range as one CharSequence without copying them. The
 * constructor walks from start to end over text nodes, plus the comments and processing
 * instructions it meets, and records one Entry per node: its position in the sequence, its node
 * offset and its count. An empty node counts as emptyTextContent, and after every node except the
 * last a paragraph mark may be counted, depending on markParagraphs. charAt, toString and
 * getTextOffset locate positions through findEntry, a cached binary search. subSequence maps its
 * bounds back to node offsets and builds a new sequence with the same settings.
 */
package com.obdelio.xmledit.edit;

import com.obdelio.xmledit.doc.Comment;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.ProcessingInstruction;
import com.obdelio.xmledit.doc.Text;
import com.obdelio.xmledit.doc.TextNode;
import com.obdelio.xmledit.doc.Traversal;
import com.obdelio.xmledit.doctype.DocumentType;
import com.obdelio.xmledit.doctype.ElementType;
import com.obdelio.xmledit.doctype.UnconstrainedDocumentType;

import java.util.ArrayList;
import java.util.IdentityHashMap;

// Provides a character sequence view of a DOM element.
//
// ElementCharSequence.toString() flattens the element i.e. returns a
// plain text version (flattened text) of the element "as is"
// (mechanically) i.e. without performing whitespace collapsing.
//
// Text nodes are separated by fixed-size gaps (paragraph marks).
// Indexes in this sequence can be converted to XML text offsets
// thanks to getTextOffset().

public class ElementCharSequence implements CharSequence {
    public static final int MARK_NONE = 0;
    public static final int MARK_ALL = 1;
    public static final int MARK_LAST = 2;

    public static final String DEFAULT_EMPTY_TEXT_CONTENT = " ";
    public static final String DEFAULT_PARAGRAPH_MARK = "\n\n";

    // ---

    private static final class Entry {
        /**
         * Sequence position of this node's first character; the span up to the next entry's index
         * also holds this node's paragraph mark, if one was counted.
         */
        public int index; // position as overall char sequence
        public TextNode text;
        /**
         * offset is where the range starts within the node's text, and count is how many node
         * characters are included; 0 marks an empty node that is shown as emptyTextContent.
         */
        public int offset, count; // text start offset, length

        public Entry() {
        }

        public Entry(int index, TextNode text, int offset, int count) {
            this.index = index;
            this.text  = text;
            this.offset = offset;
            this.count = count;
        }
    }

    /**
     * Shared empty result, also passed to toArray as the array type.
     */
    private static final Entry[] NO_ENTRIES = new Entry[0];

    // ---

    private String emptyTextContent;
    /**
     * At least 1, because the constructor replaces a null or empty content string with the default
     * single space, so an empty node always occupies a position.
     */
    private int emptyTextContentLength;
    /**
     * One of MARK_NONE, MARK_ALL or MARK_LAST, read only by markAsParagraph; any other value
     * counts no marks.
     */
    private int markParagraphs;
    private String paragraphMark;

    // Entries are collected in document order, sorted by index.
    // Therefore, to find which Entry corresponds to an absolute
    // index a binary search can be used.
    private Entry[] entries;

    // Length of char sequence.
    private int length;

    // Optimize findEntry for consecutive calls concerning the same
    // XML text node.
    private Entry cachedEntry;
    /**
     * Bounds [first, end) of the cached entry's span, reset to -1 together with cachedEntry when a
     * lookup falls outside them.
     */
    private int cachedEntryFirst, cachedEntryEnd;

    /**
     * Covers all the text inside root.
     */
    public ElementCharSequence(Element root) {
        this(root, null, null, DEFAULT_EMPTY_TEXT_CONTENT, 
	     MARK_LAST, DEFAULT_PARAGRAPH_MARK);
    }

    public ElementCharSequence(Element root,
                               String emptyTextContent,
                               int markParagraphs,
                               String paragraphMark) {
        this(root, null, null, emptyTextContent, 
	     markParagraphs, paragraphMark);
    }

    // ---

    public ElementCharSequence(TextOffset start, TextOffset end) {
        // The root is taken from the document of the offsets.
        this(null, start, end, DEFAULT_EMPTY_TEXT_CONTENT, 
	     MARK_LAST, DEFAULT_PARAGRAPH_MARK);
    }    

    public ElementCharSequence(TextOffset start, TextOffset end,
                               String emptyTextContent,
                               int markParagraphs,
                               String paragraphMark) {
        this(null, start, end, emptyTextContent, 
	     markParagraphs, paragraphMark);
    }    

    // ---

    public ElementCharSequence(Element root,
                               TextOffset start, TextOffset end,
                               String emptyTextContent,
                               int markParagraphs,
                               String paragraphMark) {
        if (emptyTextContent == null || emptyTextContent.length() == 0)
            emptyTextContent = DEFAULT_EMPTY_TEXT_CONTENT;
        this.emptyTextContent = emptyTextContent;
        this.emptyTextContentLength = emptyTextContent.length();

        this.markParagraphs = markParagraphs;

        if (paragraphMark == null || paragraphMark.length() == 0)
            paragraphMark = DEFAULT_PARAGRAPH_MARK;
        this.paragraphMark = paragraphMark;
	int paragraphMarkLength = paragraphMark.length();

	// Without a root, the document root element of start's node is used, else that of end's node.
	if (root == null) {
	    if (start == null) {
		if (end != null)
		    root = end.text.getDocument().getRootElement();
	    } else
		root = start.text.getDocument().getRootElement();
	}

        if (root == null)
            throw new IllegalArgumentException("unspecified text range");

	// ---

        // Element (mix) -> Boolean
        IdentityHashMap elementMap = new IdentityHashMap();

	// The document's "DOCUMENT_TYPE" property drives MARK_LAST. dtd stays null when that property
	// is missing or unconstrained, and isMix then reports false for every element.
	DocumentType doctype =
	    (DocumentType) root.getDocument().getProperty("DOCUMENT_TYPE");
	// No validation if DocumentType is UnconstrainedDocumentType.
	if (doctype != null && doctype instanceof UnconstrainedDocumentType)
	    doctype = null;
	final DocumentType dtd = doctype;

	// ---

	if (start == null) {
	    // A missing start defaults to offset 0 of the first text node found in root.
	    TextNode first = (TextNode) 
		Traversal.traverse(root, Traversal.textNodeFinder);
	    if (first != null)
		start = new TextOffset(first, 0);
	}

	if (start == null) {
	    // root does not contain any text node.
	    this.entries = NO_ENTRIES;
	    this.length = 0;
	    return;
	}

	// A missing end defaults to the end of the last text node found in root.
	if (end == null) {
            end = new TextOffset();
            end.text = (TextNode) Traversal.traverseBackwards
                (root, Traversal.textNodeFinder);
	    end.offset = end.text.getTextLength();
	}

        // ---

        if (start.text == end.text) {
            // Start and end in the same node give a single entry and no marks; a zero or negative
            // span gives an empty sequence. Example: offsets 2 and 5 give length 3, mapped to node
            // characters 2 to 4.
            length = end.offset - start.offset;
            if (length > 0) {
                Entry entry = new Entry(0, start.text, start.offset, length);

                entries = new Entry[1];
                entries[0] = entry;
            } else {
                entries = NO_ENTRIES;
                length = 0;
            }

            return;
        }

        // ---

	ArrayList v = new ArrayList();

        // Process start.text.

	int textLength = start.text.getTextLength();

        // An empty start node still takes emptyTextContentLength positions, so the range does not
        // vanish.
        if (textLength == 0) {
            // Eg: <p/>
            Entry entry = new Entry(0, start.text, 0, 0);
            v.add(entry);

            length = emptyTextContentLength;

            markAsParagraph(start.text, elementMap, dtd, paragraphMarkLength);
        } else {
            // A start at the very end of its node adds neither an entry nor a mark.
            int count = textLength - start.offset;
            if (count > 0) {
                Entry entry = new Entry(0, start.text, start.offset, count);
                v.add(entry);

                length = count;
                
                markAsParagraph(start.text, elementMap, dtd, paragraphMarkLength);
            } else // start.offset == textLength i.e. end of text.
                length = 0;
        }

	final TextNode endText = end.text;

	// Visits the nodes after start.text in document order, appending an entry and a possible mark
	// for each text, PI or comment node. It stops by returning endText when it reaches the end
	// node, and it advances the outer length field as it goes.
	class TextEntryMaker extends Traversal.HandlerBase {
	    public Object processText(Text text) {
		return processTextNode(text);
	    }

	    public Object processPI(ProcessingInstruction pi) {
		return processTextNode(pi);
	    }

	    public Object processComment(Comment comment) {
		return processTextNode(comment);
	    }

	    private Object processTextNode(TextNode node) {
		if (node == endText)
		    return endText;

		int textLength = node.getTextLength();
		Entry entry = new Entry(length, node, 0, textLength);
                v.add(entry);

                if (textLength == 0)
                    length += emptyTextContentLength;
                else
                    length += textLength;
                
                markAsParagraph(node, elementMap, dtd, paragraphMarkLength);

		return null;
	    }
	}

	// A null result means the walk never reached end.text, so the sequence is empty.
	if (Traversal.traverseAfter(start.text, new TextEntryMaker()) == null) {
	    // end.text not found.
	    this.entries = NO_ENTRIES;
	    this.length = 0;
	    return;
	}

        // Process end.text.

        textLength = end.text.getTextLength();

        // No mark is counted after the end node, so the sequence ends with its last included
        // character.
        if (textLength == 0) {
            // Eg: <p/>
            Entry entry = new Entry(length, end.text, 0, 0);
            v.add(entry);

            length += emptyTextContentLength;
        } else {
            // Handle the case where end.offset > textLength
            // by using Math.min(...)
            int count = Math.min(end.offset, textLength);
            // A zero end offset adds nothing for this node.
            if (count > 0) {
                Entry entry = new Entry(length, end.text, 0, count);
                v.add(entry);

                length += count;
            }
        }

        // ---

	this.entries = (Entry[]) v.toArray(NO_ENTRIES);
    }

    // ---

    private void markAsParagraph(TextNode text,
                                 IdentityHashMap elementMap,
                                 DocumentType dtd,
				 int markLength) {
        // Adds a mark's length after text according to markParagraphs: always under MARK_ALL,
        // never under MARK_NONE, and under MARK_LAST by the mixed-content rules below. Only length
        // changes here; a mark's place is found later as the gap between an entry's content and
        // the next entry's index.
        switch (markParagraphs) {
        case MARK_NONE:
            // Nothing to do
            break;
        case MARK_ALL:
            length += markLength;
            break;
        case MARK_LAST: {
	    // Comments and processing instructions always get a mark.
	    if (!(text instanceof Text)) {
		length += markLength;
		break;
	    }

            Element element = text.getParentElement();

	    // Text whose parent element isn't treated as mixed always gets a mark; with no dtd that
	    // covers all text.
	    if (!isMix(element, elementMap, dtd)) {
		length += markLength;
		break;
	    }

	    // ---
		
	    boolean mark;

	    // Last child: climb while the ancestor is mixed, and at the first ancestor where the
	    // current element is not the last child, the sibling after it decides. If the climb leaves
	    // the mixed ancestors, mark stays true. Example: a mixed p whose last child is a mixed b,
	    // with the text ending b. The node after p decides when p's parent is mixed; otherwise the
	    // text gets a mark.
	    if (text == element.getLastChild()) {
		// Walk up mix ancestors as long as element is their
		// last child.
		
		Element e2 = element.getParentElement();
		mark = true;
		while (e2 != null && isMix(e2, elementMap, dtd)) {
                    if (element != e2.getLastChild()) {
                        Node n = element.getNextSibling();
                        // Node types 1 and 2 get a mark, type 4, an element, gets one only if it
                        // isn't mixed, and any other type gets none.
                        switch (n.getNodeType()) {
                        case 1:
                        case 2:
                            mark = true;
                            break;
                        case 4:
                            // Element.
                            mark = !isMix((Element)n, elementMap, dtd);
                            break;
                        default:
                            mark = false;
                        }

                        break;
                    }

		    // else ...
		    element = e2;
                    e2 = element.getParentElement();
		}
	    } else {
		// Not the last child, so a next sibling exists, and the same sibling rule applies.
		Node next = text.getNextSibling();
		switch (next.getNodeType()) {
		case 1:
		case 2:
		    mark = true;
		    break;
		case 4:
		    // Element.
		    mark = !isMix((Element)next, elementMap, dtd);
		    break;
		default:
		    mark = false;
		}
	    }

	    if (mark)
		length += markLength;
            break;
        }
        }
    }

    // Returns true if the content type of the element's type is one of
    // those treated as mixed. Results are cached in elementMap.
    private static final boolean isMix(Element n,
				       IdentityHashMap elementMap,
				       DocumentType dtd) {
	if (dtd == null) {
	    // No validation.
	    return false;
	}

	boolean b;
        // The identity map lives only for one constructor call and caches one Boolean per element,
        // since the same parents are queried for each of their text children.
        Boolean at = (Boolean) elementMap.get(n);
        if (at == null) {
	    b = false;

	    // An element with no type in dtd counts as not mixed.
	    ElementType type = dtd.getElementType(n);
	    if (type != null) {
		switch (type.getElementContentType()) {
		case 3:
		case 4:
		case 5:
		    b = true;
		    break;
		}
	    }
	    
	    elementMap.put(n, 
			   b ? Boolean.TRUE : Boolean.FALSE);
        } else
	    b = at.booleanValue();

	return b;
    }

    // ---
    
    public int length() {
        return length;
    }

    /**
     * Maps index into the entry's span: first the node's characters, then, for an empty node, the
     * emptyTextContent characters, then the paragraph mark. Example with default settings, an
     * entry "ab" at index 0 and the next entry at 4: charAt(1) is 'b', while charAt(2) and
     * charAt(3) are the two newlines of the mark.
     */
    public char charAt(int index) {
        Entry entry = findEntry(index);
	// findEntry returns null for any index outside [0, length).
	if (entry == null)
            throw new IndexOutOfBoundsException(Integer.toString(index));

        int offset = entry.offset;
        int count = entry.count;

        index = offset + (index - entry.index);
        int limit = offset + count;

        if (index < limit)
            return entry.text.getTextChar(index);
        else if (count == 0) {
            // Entry for empty text.
            index -= offset;
            if (index < emptyTextContentLength)
                return emptyTextContent.charAt(index);
            else
                return paragraphMark.charAt(index-emptyTextContentLength);
        } else
            return paragraphMark.charAt(index-limit);
    }

    /**
     * Bounds go through getTextOffset, so a bound inside a mark or placeholder snaps to the end of
     * that node's text. The new sequence re-derives its marks from the same settings, so its
     * length can differ from end - start.
     */
    public CharSequence subSequence(int start, int end) {
        TextOffset startOffset = getTextOffset(start);
        TextOffset endOffset = getTextOffset(end);
        return new ElementCharSequence(startOffset, endOffset,
				       this.emptyTextContent, 
				       this.markParagraphs, 
				       this.paragraphMark);
    }

    /**
     * Rebuilds the text entry by entry, appending a mark wherever an entry's content ends before
     * the next entry's index, or before length for the last entry.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();
        int i = 0, last = entries.length - 1;

        while (i <= last) {
            Entry entry = entries[i];

            int end;
            if (entry.count == 0) {
                buf.append(emptyTextContent);
                end = entry.index + emptyTextContentLength;
            } else {
                buf.append(entry.text.getTextChars(), 
                           entry.offset, entry.count);
                end = entry.index + entry.count;
            }
            
            if (end < (i < last ? entries[i+1].index : length)) // paragraph mark
                buf.append(paragraphMark);

            ++i;
        }

        return buf.toString();
    }

    // ---

    public TextOffset getTextOffset(int index) {
        TextOffset textOffset = new TextOffset();
        getTextOffset(index, textOffset);
        return textOffset;
    }

    // index: [0,length]
    public void getTextOffset(int index, TextOffset textOffset) {
        // index == length is handled separately because findEntry only covers [0, length); it maps
        // to the end of the last entry's content.
        Entry entry;
        if (index == length) {
            // index might correspond to the end of text of the last entry.
            if (entries.length > 0)
                entry = entries[entries.length-1];
            else
                entry = null;
        } else {
            entry = findEntry(index);
        }

        if (entry == null)
            throw new IndexOutOfBoundsException(Integer.toString(index));

        int offset = entry.offset;
        int count = entry.count;

        index = offset + (index - entry.index);
        int limit = offset + count;
	// Positions inside a paragraph mark or an empty node's placeholder clamp to the end of the
	// node's included text. Example: an entry at index 0 with offset 0 and count 2 maps index 3 to
	// offset 2.
	if (index > limit)
	    index = limit; // count=0 case

	// Writes into the caller's TextOffset instead of allocating one.
	textOffset.text = entry.text;
	textOffset.offset = index;
    }

    // ---

    private Entry findEntry(int index) {
        // Consecutive lookups inside one entry's span skip the search.
        if (cachedEntry != null) {
            if (index >= cachedEntryFirst && 
                index < cachedEntryEnd)
                // found
                return cachedEntry;
            else {
                // reset
                cachedEntry = null;
                cachedEntryFirst = -1;
                cachedEntryEnd = -1;
            }
        }
        
        // binary search over ordered Entry array.
        int first = 0;
        int last = entries.length - 1;

        while (first <= last) {
            // Computed this way so first + last cannot overflow int.
            int middle = first + (last - first) / 2;

            Entry entry = entries[middle];
            int from = entry.index;
            // An entry's span ends at the next entry's index, or at length for the last entry, so
            // each mark belongs to the entry it follows.
            int to = middle < entries.length-1 ? 
                entries[middle+1].index : length;

            if (index >= from) {
                if (index < to) {
                    // found
                    cachedEntry = entry;
                    cachedEntryFirst = from;
                    cachedEntryEnd = to;
                    return entry;
                }

                // to <= index 
                first = middle + 1;
            } else  // index < from
                last = middle - 1;
        }
        
        return null; // not found (index out of bounds)
    }
}
