package com.obdelio.xmledit.edit;

import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.doc.Traversal;

/**
 * TextOffsetToPosition converts a TextOffset (i.e. a TextNode-offset pair)
 * into a "position" represented by an (integral) number of "hops"
 * and an (integral) number of Document-relative characters. 
 */
public final class TextOffsetToPosition extends Traversal.HandlerBase
{
   public static final TextOffsetToPosition INSTANCE = 
      new TextOffsetToPosition();

   /**
    * @param to a TextOffset
    * @return a long integral which is actually made up of two integers:
    * the "hop count" (or number of "consecutive empty TextNodes")
    * <em>stored in the lowest order bits</em> and the character count
    * "from the begin of the Document" to <code>to</code> <em>stored in
    * the highest order bits</em>. Or -1 if a position cannot be calculated.
    */
   public long getFromBegin(TextOffset to)
   {
      return get(to.text, to.offset, false);
   }

   public long getFromEnd(TextOffset to)
   {
      return get(to.text, to.offset, true);
   }

   public long get(TextNode searchedText, int searchedOffset, boolean fromEnd)
   {
      Document doc = searchedText.getDocument();
      if(doc == null) {
         return -1;
      }
    
      // This state lives in the shared INSTANCE, so concurrent calls to get would interfere with
      // each other.
      this.searchedText = searchedText;
      this.searchedOffset = searchedOffset;

      this.fromEnd = fromEnd;
      hopCount = 0;
      charCount = 0;

      Object result;
      if(fromEnd) {
         result = Traversal.traverseBackwards(doc.getRootElement(), this);
      } else {
         result = Traversal.traverse(doc.getRootElement(), this);
      }

      long position;
      if(result == searchedText) {
         // The character count goes in the upper 32 bits and the hop count in the lower 32. For
         // example, 12 characters and 2 hops give (12L<<32)|2.
         position = (((long) charCount) << 32) | hopCount;
      } else {
         position = -1;
      }

      return position;
   }

   // -----------------------------------------------------------------------
   // Traversal.HandlerBase
   // -----------------------------------------------------------------------

   public Object processText(Text text)
   {
      return processTextNode(text);
   }

   public Object processPI(ProcessingInstruction pi)
   {
      return processTextNode(pi);
   }

   public Object processComment(Comment comment)
   {
      return processTextNode(comment);
   }

   private Object processTextNode(TextNode text)
   {
      Object result;
      int textLength = text.getTextLength();

      if(text == this.searchedText) {
         // Returning this, which is not searchedText, ends the traversal, and get then reports -1.
         if(this.searchedOffset < 0 || this.searchedOffset > textLength) {
            // Invalid offset: stop the traversal without a match.
            result = this;
         } else {
            if(fromEnd) {
               // An offset at the edge adds no characters. It counts one hop past earlier text or
               // empty nodes, so that positions at neighbouring node boundaries can be told apart.
               if(this.searchedOffset == textLength) {
                  if(charCount > 0 || hopCount > 0) {
                     ++hopCount;
                  }
               } else {
                  // Characters inside the searched text reset the hop count, as hops only count
                  // empty nodes after the last characters.
                  charCount += textLength - this.searchedOffset;
                  hopCount = 0;
               }
            } else {
               if(this.searchedOffset == 0) {
                  if(charCount > 0 || hopCount > 0) {
                     ++hopCount;
                  }
               } else {
                  charCount += this.searchedOffset;
                  hopCount = 0;
               }
            }

            result = text;
         }
      } else if(textLength == 0) {
         // Empty text nodes add nothing to the character count, so each one is counted as a hop
         // instead.
         ++hopCount;
         result = null;
      } else {
         charCount += textLength;
         hopCount = 0;
         // Returning null lets the traversal go on to the next node.
         result = null;
      }

      return result;
   }

   // -----------------------------------------------------------------------

   private TextNode searchedText;

   private int searchedOffset;

   private boolean fromEnd;

   private int charCount;

   private int hopCount;
}
