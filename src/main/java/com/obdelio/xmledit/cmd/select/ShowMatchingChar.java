/*
 * Inserts a typed character and, if it is a closing parenthesis, bracket or brace, finds its
 * opening partner by scanning backwards. The scan covers the caret's node first, then earlier
 * text, processing instructions and comments through Traversal. The counter and the two characters
 * are fields shared by doExecute and the handler callbacks. A visible match gets two marks that a
 * one-shot Swing timer removes after 500 ms. A match that is not visible is quoted in the status
 * bar instead. Any other character, or a failed search, beeps.
 */
package com.obdelio.xmledit.cmd.select;

import com.obdelio.guiutil.ShowStatus;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.doc.Traversal;
import com.obdelio.xmledit.cmd.InsertString;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.edit.TextOffset;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

/**
 * Shows the matching parenthesis/brace/bracket.
 **/
public class ShowMatchingChar
    extends InsertString 
    implements Traversal.Handler {

    /**
     * Suffix for the highlight mark names, increased on each highlight so marks from overlapping
     * timers do not share a name.
     */
    private int highlightId = 0;

    private char matchingChar;
    private char insertedChar;
    private int charCount;

    protected Object doExecute(DocumentView view, String parameter, int x, int y)
    {
	// 1. Inserts char at current selection/caret and finds matching char.
	// 2. Shows the matching char in the current view.
	// 3. Shows the matching char in the "status bar".

	String toInsert = parameter.substring(0, 1);
	// parameter must hold at least one character, and only the first is used. The character stays
	// inserted even when no match is found.
	view.insertString(toInsert);

	insertedChar = toInsert.charAt(0);
	switch (insertedChar) {
	case ')':
	    matchingChar = '('; break;
	case ']':
	    matchingChar = '['; break;
	case '}':
	    matchingChar = '{'; break;
	default:
	    matchingChar = 0;
	    break;
	}

	if (matchingChar == 0) {
	    view.getToolkit().beep();
	    return null;
	}

	final MarkManager markManager = view.getMarkManager();
	TextLocation dot = markManager.getDot();

	// The scan begins on the just-inserted closer, which raises the count to 1. For example, after
	// typing ')' in "(a)", the scan sees ')' (1), skips 'a', then reaches '(' (0) and stops there.
	charCount = 0;
	TextOffset to = null;

	// At offset 0 the caret's node holds nothing before the caret, so only the preceding nodes are
	// searched.
	if (dot.getOffset() > 0) {
	    to = processTextNode(dot.getTextNode(), dot.getOffset()-1);
	}
	if (to == null) {
	    to = (TextOffset) 
		Traversal.traverseBefore(dot.getTextNode(), this);
	}

	if (to == null) {
	    view.getToolkit().beep();
	    return null;
	}

	Rectangle r = view.modelToView(to.text, to.offset);
	Rectangle cr = view.getVisibleRectangle();

	if (r != null && 
	    r.height > 0 && cr.height > 0 && r.intersects(cr)) {
	    // visible.
	    final String highlightName = "highlight.matchingChar" + highlightId;
	    final String highlight2Name = "highlight2.matchingChar" + highlightId
;
	    ++highlightId;

	    // Together the two marks span the single matched character, from to.offset to to.offset +
	    // 1.
	    markManager.add(highlight2Name, to.text, to.offset + 1);
	    markManager.add(highlightName, to.text, to.offset);

	    Timer timer = new Timer(500, new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
			markManager.remove(highlightName);
			markManager.remove(highlight2Name);
		    }
		});
	
	    timer.setRepeats(false);
	    timer.start();
	} else {
	    // not visible.
	    int MAX_CHARS = 80;
	    char[] text = to.text.getTextChars();

	    // Walks back from the match to the start of its line, counting the match itself as 1. For
	    // example, with "x\nab (" and the match at 5, i stops on the newline at 1 and the snippet
	    // is "ab (". When the count reaches 80, i rests on a character that is left out, so a
	    // snippet holds at most 79 characters.
	    int nchars = 1;
	    int i = to.offset - 1;
	    for (; i >= 0; --i) {
		switch (text[i]) {
		case '\n':
		case '\r':
		    break;
		default:
		    ++nchars;
		    if (nchars == MAX_CHARS) {
			break;
		    }
		    continue;
		}
		break;
	    }

	    String s = XMLText.collapseWhiteSpace(
		new String(text, i+1, to.offset-i));

	    // The ellipsis is added only when the length limit cut the line, not when it ended at a
	    // newline or the node start.
	    if (i >= 0 && nchars == MAX_CHARS) {
		s = "..." + s;
	    }

	    ShowStatus.showStatus(Msg.msg("SMC.matches", s));
	}

	return null;
    }

    private TextOffset processTextNode(TextNode textNode, int offset) {
	char[] text = textNode.getTextChars();

	// The traversal callbacks pass a negative offset, which means scan the whole node from its
	// last character.
	if (offset < 0) {
	    offset = text.length - 1;
	}

	// charCount carries over between nodes, so closers met in later nodes still need their openers
	// in earlier ones.
	for (int i = offset; i >= 0; --i) {
	    char c = text[i];

	    if (c == insertedChar) {
		++charCount;
	    } else if (c == matchingChar) {
		--charCount;
		if (charCount == 0) {
		    // found.

		    return new TextOffset(textNode, i);
		}
	    }
	}

	return null;
    }

    public Object processText(Text text) {
	return processTextNode(text, -1);
    }

    public Object processPI(ProcessingInstruction pi) {
	return processTextNode(pi, -1);
    }

    public Object processComment(Comment comment) {
	return processTextNode(comment, -1);
    }

    public Object enterElement(Element element) {
	return null;
    }

    public Object leaveElement(Element element) {
	return null;
    }
}
