package com.obdelio.xmleditapp.command;

import com.obdelio.xmledit.command.InsertString;
import com.obdelio.xmledit.dialog.CommonDialog;
import com.obdelio.xmledit.doc.Comment;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.ProcessingInstruction;
import com.obdelio.xmledit.doc.Text;
import com.obdelio.xmledit.doc.TextNode;
import com.obdelio.xmledit.doc.Traversal;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.edit.TextOffset;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.xmlutil.XMLUtil;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

/**
 * Inserts a closing character and shows the position of the
 * matching opening character.
 *
 * <pre>
 *   // The first character of the argument is inserted into the
 *   // document. One of <code>)</code>, <code>]</code> or <code>}</code>.
 * </pre>
 */
public class ShowMatchingChar extends InsertString
                              implements Traversal.Handler 
{
    public ShowMatchingChar()
    {
    }

    public Object executeCommand(Gadget view, String args, int x, int y)
    {
        DocumentView documentView = (DocumentView) view;

        // Insert the character.
        String insertedStr = args.substring(0, 1);

        // The character is always inserted, even when it is not a supported closer.
        documentView.insertString(insertedStr);

        switch (insertedStr.charAt(0)) {
          case ')':
              insertedChar = ')'; 
              matchingChar = '(';
              break;
          case ']':
              insertedChar = ']'; 
              matchingChar = '[';
              break;
          case '}':
              insertedChar = '}'; 
              matchingChar = '{';
              break;
          default:
              matchingChar = 0;
              break;
        }

        if (matchingChar == 0) {
            // Not a supported closing character.
            documentView.getToolkit().beep();
            return null;
        }

        // Highlight it.

        MarkManager markManager = documentView.getMarkManager();
        TextLocation caretPosition = markManager.getDot();

        // charCount starts at 0 and the just-inserted closer before the caret is the first
        // character scanned, which raises it to 1. It then balances nested pairs: for example,
        // scanning "(a(b))" backwards from the last ')' matches the first '('.
        charCount = 0;
        TextOffset res = null;

        // Start processing directly from the current caret position.
        if (caretPosition.getOffset() > 0) {
            res = processTextNode(caretPosition.getTextNode(), 
                                  caretPosition.getOffset()-1);
        }

        // The backward traversal passes the same charCount through processText, processPI and
        // processComment until a match is found.
        if (res == null) {
            // Continue with the text nodes preceding the current one. 
            res = (TextOffset) 
                Traversal.traverseBefore(caretPosition.getTextNode(), this);
        }

        if (res == null) {
            documentView.getToolkit().beep();
            return null;
        }

        Rectangle visibleRect = documentView.modelToView(res.text, res.offset);
        Rectangle viewRect = documentView.getVisibleRectangle();
            
        // If the match is on screen, it is highlighted briefly; otherwise a snippet of its line is
        // shown in the status bar.
        if (visibleRect.height > 0 && viewRect.height > 0 &&
            visibleRect.intersects(viewRect)) {

            // A counter suffix keeps the mark ids unique, so overlapping highlights from quick
            // keystrokes do not remove each other's marks.
            String id1 = "highlight.matchingChar" + highlightId; 
            String id2 = "highlight2.matchingChar" + highlightId;
            ++highlightId;
                
            markManager.add(id2, res.text, res.offset + 1);
            markManager.add(id1, res.text, res.offset);

            // This timer will:
            // - be run in the AWT thread, after 500 ms,
            // - remove the two marks,
            // - stop.

            Timer timer = new 
                Timer(500, new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        markManager.remove(id1);
                        markManager.remove(id2);
                    }
                });
            timer.setRepeats(false);

            timer.start();

        } else {
            // First, get at most 80 characters before and *including* 
            // the matching character.

            char[] ca = res.text.getTextChars();
            int cb, count = 1;	
            char c;
            // Walks back to the line start or until count reaches 80 characters, match included;
            // cb ends one before the snippet's first character.
            for (cb = res.offset-1; cb >= 0; --cb) {
                c = ca[cb];
                if (c == '\n' || c == '\r') {
                    break;
                }
                ++count;
                if (count == 80) {
                    break;
                }
            }

            String text = XMLUtil.collapseWhiteSpace(
                              new String(ca, cb+1, res.offset-cb));
            // The ellipsis is added only when the 80-character limit truncated the line, not when
            // its start was reached.
            if (cb >= 0 && count == 80) {
                text = "..." + text;
            }

            CommonDialog.showStatus(Msg.msg("SMC.matches", text));
        }

        return null;
    }

    // Number of insertedChar's not yet matched by a matchingChar.
    private int charCount;

    private char matchingChar;
    private char insertedChar;

    // Set to a new value for each new mark/highlight. Not reset ever.
    private int highlightId = 0;

    private TextOffset processTextNode(TextNode node, int offset)
    {
        char[] ca = node.getTextChars();

        // A negative offset means scan the whole node from its last character; an empty node gives
        // -1 and the loop does nothing.
        if (offset < 0) {
            offset = ca.length - 1; // May be -1.
        }

        char c;
        for (int i = offset; i >= 0; --i) {
            c = ca[i];
            if (c == insertedChar) {
                ++charCount;

            } else if (c == matchingChar) {
                --charCount;
                if (charCount == 0) {
                    return new TextOffset(node, i);
                }
            }
        }

        return null;
    }

    // interface Handler

    public Object processText(Text text)
    {
        return processTextNode(text, -1);
    }

    public Object processPI(ProcessingInstruction pi)
    {
        return processTextNode(pi, -1);
    }

    public Object processComment(Comment comment)
    {
        return processTextNode(comment, -1);
    }

    public Object enterElement(Element element)
    {
        return null;
    }

    public Object leaveElement(Element element)
    {
        return null;
    }
}
