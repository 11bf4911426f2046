/*
 * Holds one caret-like place, a text node plus an offset, as a mark owned by a manager. Every
 * navigation method first picks a target node and offset, using a Traversal with textNodeFinder or
 * a word BreakIterator over the node's characters. It then calls moveTo, which clamps the offset,
 * stores it and reports the move to the manager with the old node and offset. Each method returns
 * true only when the location really changed. The document is always reached through the manager.
 * Position numbers are delegated to the shared TextOffsetToPosition and PositionToTextOffset
 * instances.
 */
package com.obdelio.xmledit.edit;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.doc.Traversal;

import java.text.BreakIterator;

/**
 * TextLocation manages a specific location inside a TextNode.
 */
public final class TextLocation extends Mark
{
   /**
    * Unlike moveTo, the constructor stores the offset as given without clamping, so callers must
    * pass an offset in 0..text length.
    */
   TextLocation(Object manager, TextNode text, int offset, boolean cursor)
   {
      super(manager);

      this.text = text;
      this.offset = offset;
      this.cursor = cursor;
   }

   /**
    * Checks wether this TextLocation is associated with the blinking text
    * cursor.
    */
   public boolean isCursor()
   {
      return cursor;
   }

   public Type getType()
   {
      return Type.TEXT_LOCATION;
   }

   public Node getNode()
   {
      return text;
   }

   public TextNode getTextNode()
   {
      return text;
   }

   public int getOffset()
   {
      return offset;
   }

   public String toString()
   {
      StringBuilder buffer = new StringBuilder();
      buffer.append(getClass().getName());
      buffer.append('[');
      buffer.append(id);
      buffer.append(',');
      buffer.append(text.toString());
      buffer.append('[');
      buffer.append(offset);
      buffer.append(']');
      if(isRemoved()) {
         buffer.append(",removed");
      }
      buffer.append(']');

      return buffer.toString();
   }

   public boolean moveTo(TextNode text, int offset)
   {
      // A null text counts as length 0, so its offset is forced to 0. On a 5-char node, 7 becomes
      // 5 and -3 becomes 0.
      int length =  (text == null)? 0 : text.getTextLength();

      if(offset < 0) {
         offset = 0;
      } else if(offset > length) {
         offset = length;
      }

      // Clamping happens before this test, so moving from offset 5 to 9 on a 5-char node is a
      // no-op that returns false and sends no notification.
      if(!(text != this.text || offset != this.offset)) {
         return false;
      }

      // The previous node and offset are kept so the manager can learn where the mark came from.
      TextNode oldText = this.text;
      int oldOffset = this.offset;

      this.text = text;
      this.offset = offset;

      // Notify the MarkManager.
      if(manager != null) {
         // The fields are already updated here, so the manager sees the new place through this
         // mark and the old one through the arguments.
         manager.markMoved(this, oldText, oldOffset);
      }

      return true;
   }

   /**
    * Move to the Document's begin.
    * @return true if this TextLocation was actually moved.
    */
   public boolean moveToDocumentBegin()
   {
      Document doc = getDocument();
      if(doc == null) {
         return false;
      }

      TextNode text = (TextNode)
         Traversal.traverse(doc.getRootElement(), Traversal.textNodeFinder);
      if(text == null) {
         return false;
      }

      return moveTo(text, 0);
   }

   /**
    * Without a manager there is no document, and the document-wide moves return false.
    */
   private Document getDocument()
   {
      return (manager == null)? null : manager.getDocument();
   }

   /**
    * Move to the Document's end.
    * @return true if this TextLocation was actually moved.
    */
   public boolean moveToDocumentEnd()
   {
      Document doc = getDocument();
      if(doc == null) {
         return false;
      }

      // A backwards traversal from the root element yields the last text node in the document, and
      // the caret goes to its end.
      TextNode text = (TextNode)
         Traversal.traverseBackwards(
            doc.getRootElement(), Traversal.textNodeFinder);
      if(text == null) {
         return false;
      }

      return moveTo(text, text.getTextLength());
   }

   public boolean moveToPreviousElement()
   {
      // The text node just before the current parent element is found first. The caret then goes
      // to the first text node of that node's parent, so it lands at the start of the previous
      // element's text, not at its last text node.
      TextNode previous = (TextNode)Traversal.traverseBefore(
         text.getParentElement(), Traversal.textNodeFinder);
      if(previous == null) {
         return false;
      }

      TextNode text = (TextNode) Traversal.traverse(
         previous.getParentElement(), Traversal.textNodeFinder);
      if(text == null) {
         return false;
      }

      return moveTo(text, 0);
   }

   public boolean moveToNextElement()
   {
      // The first text node after the whole current parent element is used, skipping the rest of
      // this element's text nodes.
      TextNode next = (TextNode)Traversal.traverseAfter(
         text.getParentElement(), Traversal.textNodeFinder);
      if(next == null) {
         return false;
      }

      return moveTo(next, 0);
   }

   public boolean moveToElementBegin()
   {
      TextNode text = (TextNode)Traversal.traverse(
         this.text.getParentElement(), Traversal.textNodeFinder);
      if(text == null) {
         return false;
      }

      return moveTo(text, 0);
   }

   public boolean moveToElementEnd()
   {
      TextNode text = (TextNode)Traversal.traverseBackwards(
         this.text.getParentElement(), Traversal.textNodeFinder);
      if(text == null) {
         return false;
      }

      return moveTo(text, text.getTextLength());
   }

   public boolean moveToPreviousTextNode()
   {
      return moveToPreviousTextNode(false);
   }

   /**
    * @param atEnd true in order to move to previous text node
    * then at its end
    */
   public boolean moveToPreviousTextNode(boolean atEnd)
   {
      TextNode previous = (TextNode)Traversal.traverseBefore(
         text, Traversal.textNodeFinder);
      if(previous == null) {
         return false;
      }

      return moveTo(previous, atEnd? previous.getTextLength() : 0);
   }

   public boolean moveToNextTextNode()
   {
      TextNode next = (TextNode)Traversal.traverseAfter(
         text, Traversal.textNodeFinder);
      if(next == null) {
         return false;
      }

      return moveTo(next, 0);
   }

   public boolean moveToTextNodeBegin()
   {
      if(offset == 0) {
         return false;
      } else {
         return moveTo(text, 0);
      }
   }

   public boolean moveToTextNodeEnd()
   {
      int end = text.getTextLength();
      if(offset == end) {
         return false;
      } else {
         return moveTo(text, end);
      }
   }

   public boolean moveToPreviousChar()
   {
      // At offset 0 the caret crosses into the previous text node at its end. The next-char case
      // crosses into the next node at offset 0.
      if(offset == 0) {
         return moveToPreviousTextNode(true);
      } else {
         return moveTo(text, offset - 1);
      }
   }

   public boolean moveToNextChar()
   {
      if(offset == text.getTextLength()) {
         return moveToNextTextNode();
      } else {
         return moveTo(text, offset + 1);
      }
   }

   public boolean moveToWordBegin()
   {
      char[] characters = text.getTextChars();
      if(characters.length == 0) {
         return false;
      }

      BreakIterator bi = getBreakIterator(characters);
      // The offset is kept below the last boundary so following() stays inside the text. For "ab
      // cd" (boundaries 0,2,3,5), offset 5 becomes 4, following gives 5 and previous gives 3, the
      // start of "cd".
      int valueOffset = offset;
      int last = bi.last();
      if(valueOffset >= last) {
         valueOffset = last - 1;
      }

      bi.following(valueOffset);
      int previous = bi.previous();

      return moveTo(text, previous);
   }

   private static final BreakIterator getBreakIterator(char[] characters)
   {
      BreakIterator bi = BreakIterator.getWordInstance();
      bi.setText(new String(characters));

      return bi;
   }

   public boolean moveToWordEnd()
   {
      char[] characters = text.getTextChars();
      if(characters.length == 0) {
         return false;
      }

      BreakIterator bi = getBreakIterator(characters);
      int valueOffset = offset;
      int last = bi.last();
      if(valueOffset >= last) {
         valueOffset = last - 1;
      }

      // For "ab cd", offset 0 moves to 2. Offset 5 is clamped to 4 and following gives 5 again, so
      // nothing moves and false is returned.
      int following = bi.following(valueOffset);

      return moveTo(text, following);
   }

   public boolean moveToNextWord()
   {
      TextNode next = text;

      // 1. Find the next occurrence of a "word".
      //
      int nextWord = nextWord(next.getTextChars(), offset, false);

      // Later text nodes are scanned until one holds a word start. If none is found, the caret
      // only goes to the end of the current node, and returns false when it is already there.
      while(nextWord < 0) {
         // Maybe inside the next XML text node ?
         next = (TextNode)Traversal.traverseAfter(
            next, Traversal.textNodeFinder);
         if(next == null) {
            nextWord = -1;
            break;
         }

         // true in order to check whether we are at the "beginning of a word".
         nextWord = nextWord(next.getTextChars(), 0, true);
      }

      // 2. If any, move there.
      //
      if(nextWord < 0) {
         // Nothing more to do inside this XML text node
         int end = text.getTextLength();
         if(offset < end) {// begin or middle of the text
            return moveTo(text, end);
         } else {          // at the end
            return false;
         }
      } else {
         return moveTo(next, nextWord);
      }
   }

   private static final int nextWord(
      char[] characters, int offset, boolean beginOfWord)
   {
      int length = characters.length;
      // Empty nodes, and offsets at the end of a node, have no next word. The search then goes on
      // into later nodes.
      if(offset >= length) {
         return -1;
      }

      int next = -1;

      BreakIterator bi = getBreakIterator(characters);
      // This is reached only with offset 0, and first() is 0, so a next node that starts with a
      // non-whitespace char counts as a word start right at 0. For "  xy" it falls through and
      // yields 2.
      if(beginOfWord && bi.first() == offset) {
         // At the beginning of a word.
         if(!Character.isWhitespace(characters[offset])) {
            next = offset;
            return next;
         }
      }

      // A boundary at the text length means no further word is in this node. For "ab cd" from 0,
      // following gives 2, a space, and next() gives 3.
      next = bi.following(offset);
      if(next == -1 || next >= length) {
         return -1;
      }

      while(Character.isWhitespace(characters[next])) {
         // skip whitespace
         next = bi.next();
         if(next == -1 || next >= length) {
            next = -1;
            break;
         }
      }

      return next;
   }

   public boolean moveToPreviousWord()
   {
      TextNode previous = text;
      int previousWord = previousWord(
         previous.getTextChars(), offset);
      while(previousWord < 0) {
         previous = (TextNode)Traversal.traverseBefore(
            previous, Traversal.textNodeFinder);
         if(previous == null) {
            return false;
         }

         // In earlier nodes the search starts from their end, so the last word start of that node
         // is found.
         previousWord = previousWord(
            previous.getTextChars(), previous.getTextLength());
      }

      if(previousWord < 0) {
         return false;
      }

      return moveTo(previous, previousWord);
   }

   private static final int previousWord(char[] characters, int offset) 
   {
      if(characters.length == 0) {
         return -1;
      }

      BreakIterator bi = getBreakIterator(characters);

      int original = offset;
      int last = bi.last();
      if(offset >= last) {
         offset = last - 1;
      }

      bi.following(offset);
      int previous = bi.previous();
      // When the offset already sits on a word start, the search steps back one more boundary so
      // the caret really moves. For "ab cd" from 3, previous gives 3, then 2 (a space), which is
      // skipped to 0.
      if(previous == original) {
         previous = bi.previous();
      }

      if(previous == -1) {
         return -1;
      }

      // Boundaries that land on whitespace are skipped, so the result is always a word start or
      // -1.
      while(Character.isWhitespace(characters[previous])) {
         previous = bi.previous();
         if(previous == -1) {
            return -1;
         }
      }

      return previous;
   }

   public boolean isAfter(TextLocation tl)
   {
      return isAfter(tl.text, tl.offset);
   }

   public boolean isAfter(TextOffset tl)
   {
      return isAfter(tl.text, tl.offset);
   }

   // Searches backwards from this location for the given text node.
   public boolean isAfter(TextNode text, int valueOffset)
   {
      // In the same node only a strictly larger offset counts as after, so equal locations give
      // false.
      if(this.text == text) {
         if(offset > valueOffset) {
            return true;
         }
      } else {
         Traversal.TextNodeMatcher tnh = 
            new Traversal.TextNodeMatcher();
         tnh.searchedNode = text;

         // A match found by searching backwards from this node means the given node comes earlier
         // in document order.
         Object beg = Traversal.traverseBefore(this.text, tnh);
         if(beg != null) {
            return true;
         }
      }

      return false;
   }

   public void swapWith(TextLocation tl)
   {
      // The other location's values are captured first because tl.moveTo overwrites them. Each of
      // the two moves notifies the manager, with clamping applied.
      TextNode text = tl.text;
      int offset = tl.offset;

      if(this.text != text || this.offset != offset) {
         tl.moveTo(this.text, this.offset);
         moveTo(text, offset);
      }
   }

   public long getPositionFromBegin()
   {
      // The result packs the character count in the high 32 bits and the hop count (consecutive
      // empty text nodes) in the low bits, or -1 when no position can be computed.
      return TextOffsetToPosition.INSTANCE.get(text, offset, false);
   }

   public long getPositionFromEnd()
   {
      return TextOffsetToPosition.INSTANCE.get(text, offset, true);
   }

   public boolean setPositionFromBegin(long position)
   {
      TextOffset textOffset = PositionToTextOffset.INSTANCE.get(
         getDocument(), position, false);
      // A null result means the position maps to no text offset, and the location stays put.
      if(textOffset == null) {
         return false;
      }
 
      return moveTo(textOffset.text, textOffset.offset);
   }

   public boolean setPositionFromEnd(long position)
   {
      TextOffset textOffset = PositionToTextOffset.INSTANCE.get(
         getDocument(), position, true);
      if(textOffset == null) {
         return false;
      }
 
      return moveTo(textOffset.text, textOffset.offset);
   }

   // -----------------------------------------------------------------------

   // The text node containing this location.
   TextNode text;

   // The offset within the text node.
   int offset;

   // True if this is the text cursor.
   boolean cursor;

   /**
    * A shared zero-length array, so callers need not allocate an empty result each time.
    */
   public static final TextLocation[] EMPTY_LIST = new TextLocation[0];
}
