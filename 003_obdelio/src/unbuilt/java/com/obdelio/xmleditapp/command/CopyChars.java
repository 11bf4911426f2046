/*
 * Builds the plain characters of an element, a sibling node range or a text range for copying, by
 * way of ElementCharSequence, with a single space standing for empty text content. The end of the
 * options string chooses whether nodes or paragraphs are separated. The separator is the platform
 * line separator, read into a static field by the first constructor call.
 */
package com.obdelio.xmleditapp.command;

import com.obdelio.xmledit.command.Copy;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.TextNode;
import com.obdelio.xmledit.doc.Traversal;
import com.obdelio.xmledit.edit.EditUtil;
import com.obdelio.xmledit.edit.TextOffset;
import com.obdelio.xmledit.search.ElementCharSequence;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Copy a sequence of characters.
 */
public class CopyChars extends Copy
{ 
    /**
     * Reused across calls; both range copy methods overwrite them before building the sequence.
     */
    private TextOffset begin, end;

    public CopyChars()
    {
	begin = new TextOffset();
	end = new TextOffset();

	// Falls back to a newline when the system property is absent.
	if (PARAGRAPH_MARK == null) {
	    PARAGRAPH_MARK = System.getProperty("line.separator");
	    if (PARAGRAPH_MARK == null) {
		PARAGRAPH_MARK = "\n";
	    }
	}
    }

    // actually copy -----------------------------------------------------------

    private static final String EMPTY_TEXT_CONTENT = " ";
    private static String PARAGRAPH_MARK;

    protected String copyElement(Element element, DocumentView view, String options)
    {
	return new ElementCharSequence(element, EMPTY_TEXT_CONTENT,
	    markParagraphs(options), PARAGRAPH_MARK).toString();
    }

    protected String copyNodeRange(Element container, 
	Node child1, Node child2, DocumentView view, String options)
    {
	// Any other checkRange result leaves the order unchanged.
	switch (EditUtil.checkRange(container, child1, child2)) {
	case 0: // Out of range.
	    return "";

	case 2: // Reversed range.
	{
	    Node tmp = child1;
	    child1 = child2;
	    child2 = tmp;
	}
	break;
	}

	// Copies from the start of the first text node inside child1 to the end of the last text node
	// inside child2. Nothing is copied when child1 or child2 holds no text node.
	TextNode firstTextNode = (TextNode) Traversal.traverse(child1, 
			     Traversal.textNodeFinder);
	if (firstTextNode == null) {
	    return "";
	}

	begin.text = firstTextNode;
	begin.offset = 0;

	TextNode lastTextNode = (TextNode) Traversal.traverseBackwards(child2, 
		    Traversal.textNodeFinder);
	if (lastTextNode == null) {
	    return "";
	}

	end.text = lastTextNode;
	// Setting the end offset to the text length copies the last text node in full.
	end.offset = end.text.getTextLength();

	return new ElementCharSequence(begin, end, EMPTY_TEXT_CONTENT,
	    markParagraphs(options), PARAGRAPH_MARK).toString();
    }

    protected String copyTextRange(TextNode text1, int offset1,
	TextNode text2, int offset2, DocumentView view, String options)
    {
	switch (EditUtil.checkRange(text1, offset1, text2, offset2)) {
	case 0: // Out of range.
	    return "";

	case 2: // Reversed range.
	{
	    TextNode tmp1 = text1;
	    text1 = text2;
	    text2 = tmp1;

	    int tmp2 = offset1;
	    offset1 = offset2;
	    offset2 = tmp2;
	} 
	break;

	default:
	    break;
	}

	begin.text = text1;
	begin.offset = offset1; 

	end.text = text2;
	end.offset = offset2;

	return new ElementCharSequence(begin, end, EMPTY_TEXT_CONTENT, 
	    markParagraphs(options), PARAGRAPH_MARK).toString();
    }

    // utilities ---------------------------------------------------------------

    private int markParagraphs(String options)
    {
	// Only the end of options is tested, so other flags may come before it: [separateParagraphs]
	// gives 2, [separateNodes] gives 1, anything else or null gives 0.
	if (options != null) {
	    if (options.endsWith("[separateParagraphs]")) {
		return 2;
	    } else if (options.endsWith("[separateNodes]")) {
		return 1;
	    }
	}

	return 0;
    }
}
