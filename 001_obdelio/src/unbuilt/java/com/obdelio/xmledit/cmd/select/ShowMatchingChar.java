/*
 * Inserts the first character of the parameter and, for ), ] or }, scans backward through the text
 * for the opening character that balances it. A nesting counter is shared between processTextNode
 * and the Traversal.Handler methods, so the count carries across text, comment and
 * processing-instruction nodes. A visible match is highlighted by two temporary marks that a
 * one-shot timer removes; a match off-screen is shown as text in the status area; no match gives a
 * beep.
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
 * Inserts a closing character, e.g. ")", and looks backwards for the
 * matching opening character, e.g. "(". If that character is visible, it is
 * briefly highlighted; otherwise the text leading to it is displayed in the
 * status area of the panel. Beeps if there is no matching character.
 * 
 * <p>Command parameter (parameter string): its first character is the
 * character to be inserted.
 */
public class ShowMatchingChar extends InsertString implements Traversal.Handler
{
    private char matchingChar;
    private char insertedChar;

    /**
     * Nesting depth: each inserted-style character adds one and each matching character subtracts
     * one, and a match is found when it returns to zero.
     */
    private int charCount;
    /**
     * Makes each highlight's mark names unique, so a timer from an earlier keystroke removes only
     * its own marks.
     */
    private int highlightId = 0;

    public ShowMatchingChar()
    {
    }

    protected Object doExecute(DocumentView view,
	String parameter, int x, int y)
    {
	// The parameter must be non-empty; the character is inserted even when it turns out not to be
	// one of the three closers.
	String s = parameter.substring(0, 1);
	view.insertString(s);
	insertedChar = s.charAt(0);

	switch (insertedChar) {
	case ')':
	    matchingChar = '(';
	    break;
	case ']':
	    matchingChar = '[';
	    break;
	case '}':
	    matchingChar = '{';
	    break;
	default:
	    matchingChar = 0;
	    break;
	}

	if (matchingChar == 0) {
	    view.getToolkit().beep();
	    return null;
	}

	MarkManager markManager = view.getMarkManager();
	TextLocation dot = markManager.getDot();

	charCount = 0;
	// This local TextOffset shadows the char field; processTextNode still reads the field.
	TextOffset matchingChar = null;

	// Starts at the character just before the caret. Example: "(a(b)" plus ")" gives ")", ")"
	// (count 2), then "(" at 2 (1), then "(" at 0 (0), so the match is at offset 0.
	if (dot.getOffset() > 0) {
	    matchingChar = processTextNode(dot.getTextNode(),
		dot.getOffset()-1);
	}

	if (matchingChar == null) {
	    // Carries on into content before the caret's text node, each node scanned from its end
	    // through the handler methods below.
	    matchingChar = (TextOffset) Traversal.traverseBefore(
		dot.getTextNode(), this);
	}

	if (matchingChar == null) {
	    view.getToolkit().beep();
	    return null;
	}

	Rectangle rect1 = view.modelToView(matchingChar.text,
	    matchingChar.offset);
	Rectangle rect2 = view.getVisibleRectangle();

	// Highlights only when the match has a non-empty screen rectangle that overlaps the visible
	// area.
	if (rect1 != null && rect1.height > 0 && rect2.height > 0 &&
	    rect1.intersects(rect2)) {
	    final String highlightName = "highlight.matchingChar" + highlightId;
	    final String highlightName2 = "highlight2.matchingChar" + highlightId;
	    ++highlightId;

	    // The two marks bracket the single matching character.
	    markManager.add(highlightName2,
	        matchingChar.text, matchingChar.offset+1);
	    markManager.add(highlightName,
	        matchingChar.text, matchingChar.offset);

	    Timer timer = new Timer(500, new ActionListener() {
		public void actionPerformed(ActionEvent event)
		{
        	    markManager.remove(highlightName);
        	    markManager.remove(highlightName2);
		}
            });

	    timer.setRepeats(false);
	    timer.start();
	} else {
	    char[] data = matchingChar.text.getTextChars();

	    // Collects the match plus up to 78 characters before it, stopping early at a line break.
	    // "..." is prepended only when the length limit, not a line break or the text start, ended
	    // the scan.
	    int i = matchingChar.offset-1;
	    int n = 1;

	    while (i >= 0) {
		switch (data[i]) {
		case '\n':
		case '\r':
		    break;
		default:
		    ++n;
		    if (n == 80)
			break;

		    --i;
		    continue;
		}

		break;
	    }

	    String s1 = XMLText.collapseWhiteSpace(
		new String(data, i+1, matchingChar.offset-i));

	    if (i >= 0 && n == 80)
		s1 = "..." + s1;

	    ShowStatus.showStatus(view.getPanel(),
		Msg.msg("SMC.matches", s1));
	}

	return null;
    }

    private TextOffset processTextNode(TextNode textNode, int offset)
    {
	char[] data = textNode.getTextChars();
	// A negative offset means scanning from the last character.
	if (offset < 0) {
	    offset = data.length-1;
	}

	for (int i = offset; i >= 0; --i) {
	    char ch = data[i];

	    if (ch == insertedChar) {
	        ++charCount;
	    } else if (ch == matchingChar) {
	        --charCount;

	        if (charCount == 0)
		    return new TextOffset(textNode, i);
	    }
	}

	return null;
    }

    //--------------------------------------------------------------------------
    // Traversal.Handler.
    //--------------------------------------------------------------------------

    public Object processText(Text text)
    {
	return processTextNode(text, -1);
    }

    public Object enterElement(Element element)
    {
	return null;
    }

    public Object leaveElement(Element element)
    {
	return null;
    }

    public Object processPI(ProcessingInstruction pi)
    {
	return processTextNode(pi, -1);
    }

    public Object processComment(Comment comment)
    {
	return processTextNode(comment, -1);
    }
}
