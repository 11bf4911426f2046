package com.obdelio.xmleditapp.command;

import com.obdelio.xmledit.command.InsertString;
import com.obdelio.xmledit.doc.Comment;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.ProcessingInstruction;
import com.obdelio.xmledit.doc.Text;
import com.obdelio.xmledit.doc.TextNode;
import com.obdelio.xmledit.doc.Traversal;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.edit.TextOffset;
import com.obdelio.xmledit.guiutil.ShowStatus;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.xmlutil.XMLUtil;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

/**
 * This command is 
 * basically a combination of the {@link InsertString InsertString} command
 * and {@link ShowStatus ShowStatus}. (1) It inserts the character executed by
 * the user. (2) If the inserted character is one of the ')', ']', or '}'
 * characters, it searches in all text from the inserted character to the
 * beginning of the document, for their matching character: '(', '[', or '{'
 * respectively. (3) If the matching character is found and if it is not
 * visible in the document view (as far as we can tell) displays a status
 * message showing how it matches the inserted character; otherwise
 * highlights the inserted character and the matching character.
 */
public class ShowMatchingChar extends InsertString implements Traversal.Handler
{
   /**
    * Makes mark names unique, so overlapping highlights from quick successive insertions do not
    * remove each other's marks.
    */
   private int highlightId = 0;
   private char matchingChar;
   private char insertedChar;
   private int charCount;

   public ShowMatchingChar()
   {
   }

   protected Object doExecuteCommand(DocumentView view, String parameter,
      int occurence, int modifiers)
   {
      // Only the first character of the parameter is inserted, so the parameter must not be empty.
      String ch = parameter.substring(0, 1);
      view.insertString(ch);

      insertedChar = ch.charAt(0);
      switch (insertedChar)
      {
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
         matchingChar = (char) 0;
         break;
      }

      if (matchingChar == 0)
      {
         // Not one of the ')', ']', or '}' characters. Skip everything
         // below.
         view.getToolkit().beep();
         return null;
      }

      MarkManager markMgr = view.getMarkManager();

      // Start right before the inserted character.
      TextLocation dot = markMgr.getDot();
      // After insertion the dot is just past the inserted character, so the scan below counts that
      // character first and charCount starts at 1. The field carries across text nodes during
      // traversal. For example, inserting ')' after "(a(b)c" counts ')'=1, ')'=2, '('=1, '('=0,
      // which matches the first '('.
      charCount = 0;

      TextOffset matchingTextOffset = null;

      if (dot.getOffset() > 0)
      {
         // The matching character can be right after the start of the text
         // node so we must also search in text node where the inserted
         // character is.
         matchingTextOffset = processTextNode(dot.getTextNode(), 
            dot.getOffset()-1);
      }

      if (matchingTextOffset == null)
      {
         // Search in previous text nodes.
         matchingTextOffset = (TextOffset) Traversal.traverseBefore(
            dot.getTextNode(), this);
      }

      if (matchingTextOffset == null)
      {
         // No matching character found.
         view.getToolkit().beep();
         return null;
      }

      Rectangle rect = view.modelToView(matchingTextOffset.text, 
         matchingTextOffset.offset);
      Rectangle visible = view.getVisibleRectangle();

      // Highlight only when the matching character has a non-empty rectangle that overlaps the
      // visible area. Otherwise fall back to the status message.
      if (rect != null && rect.height > 0 && visible.height > 0 &&
          rect.intersects(visible))
      {
         // matchingTextOffset.text is in view.
         String highlightName = "highlight" + ".matchingChar" + highlightId;
         String highlight2Name = "highlight2" + ".matchingChar" + 
            highlightId;
         ++highlightId;

         // The two marks bracket the matching character, from offset to offset+1.
         markMgr.add(highlight2Name, matchingTextOffset.text,
            matchingTextOffset.offset+1);
         markMgr.add(highlightName, matchingTextOffset.text,
            matchingTextOffset.offset);

         // A single-shot timer removes both marks after 500 ms.
         Timer timer = new Timer(500, new ActionListener()
            {
               public void actionPerformed(ActionEvent e)
               {
                  markMgr.remove(highlightName);
                  markMgr.remove(highlight2Name);
               }
            });
         timer.setRepeats(false);
         timer.start();
      }
      else
      {
         // matchingTextOffset.text is not in view.
         // Show the 80 previous characters.

         char[] buffer = matchingTextOffset.text.getTextChars();

         // Walk back from the character before the match. Stop at a line break, the start of the
         // node, or once 80 characters, including the match, have been collected.
         int start = matchingTextOffset.offset-1;
         int nchars = 1;

         while (start >= 0)
         {
            switch (buffer[start])
            {
            case '\r':
            case '\n':
               break;
            default:
               ++nchars;
               if (nchars == 80)
                  break;
               --start;
               continue;
            }
            break;
         }

         // [start+1 .. matchingTextOffset.offset] is all good content.

         String data = new String(buffer, start+1, 
            matchingTextOffset.offset - start);
         data = XMLUtil.collapseWhiteSpace(data);

         // "..." is added only when the cut came from the 80-character limit, not from a line
         // break or the node start.
         if (start >= 0 && nchars == 80)
            data = "..." + data;

         ShowStatus.showStatus(
            Msg.msg("SMC.matches", data));                
      }

      return null;
   }

   private TextOffset processTextNode(TextNode textNode, int lastOffset)
   {
      char[] buffer = textNode.getTextChars();

      // -1 means scan the whole node from its last character.
      if (lastOffset < 0)
         lastOffset = buffer.length-1;

      for (int i=lastOffset; i >= 0; --i)
      {
         char ch = buffer[i];

         if (ch == insertedChar)
         {
            ++charCount;
         }
         else if (ch == matchingChar)
         {
            --charCount;
            if (charCount == 0)
               return new TextOffset(textNode, i);
         }
      }

      return null;
   }
    
   // Traversal.Handler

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
      return null; // Continue traversal.
   }

   public Object leaveElement(Element element)
   {
      return null; // Continue traversal.
   }
}
