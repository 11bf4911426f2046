/*
 * Gathers the character ranges that lie between two caret positions, each a text node and an
 * offset, into a TextRangeList. collect handles a single node directly. Otherwise it stores the
 * bounds in fields and runs a Traversal from the begin node with this object as handler, so every
 * text, comment and PI node reached goes through processTextNode, which appends a whole or partial
 * range. If the end node is not reached, collect retries with the bounds swapped and reports the
 * swap; when neither direction works, the list is left empty and INVALID_RANGE is returned.
 */
package com.obdelio.xmledit.edit;

import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.doc.Traversal;

public final class TextCollector extends Traversal.HandlerBase
{
   public enum Status
   {
      INVALID_RANGE,
      COLLECTED,
      COLLECTED_AFTER_SWAP;
   }

   // ------------------------------------------------------------------

   private TextNode beginText;
   private int beginOffset;

   private TextNode endText;
   private int endOffset;

   private TextRangeList rangeList;

   // ------------------------------------------------------------------

   public Status collect(TextNode beginText, int beginOffset,
	 TextNode endText, int endOffset, TextRangeList rangeList)
   {
      // assert: beginText and endText are valid text nodes.
      
      Status status = Status.COLLECTED;
      // The list is cleared first, so it holds only this call's ranges.
      rangeList.removeAll();

      if (beginText == endText) {
	 // Offsets within one node are simply put in order; for example 5 and 2 give one range at
	 // offset 2 with length 3, reported as COLLECTED_AFTER_SWAP. They are not clamped here, unlike
	 // on the multi-node path.
	 if (beginOffset > endOffset) {
	    int tmp;
	    tmp = beginOffset;
	    beginOffset = endOffset;
	    endOffset = tmp;

	    status = Status.COLLECTED_AFTER_SWAP;
	 }

	 rangeList.append(beginText, beginOffset, endOffset-beginOffset);
	 return status;
      }

      this.beginText = beginText;
      this.beginOffset = beginOffset;
      this.endText = endText;
      this.endOffset = endOffset;
      this.rangeList = rangeList;

      // A non-null result from traverseFrom means processTextNode met endText and returned it.
      if (Traversal.traverseFrom(beginText, this) != null) {
	 return status; // OK
      }

      // Try with swapped arguments.
      rangeList.removeAll();

      // The backward attempt starts from endText with the bounds exchanged; ranges from the failed
      // forward pass were cleared just above.
      this.beginText = endText;
      this.beginOffset = endOffset;
      this.endText = beginText;
      this.endOffset = beginOffset;
      status = Status.COLLECTED_AFTER_SWAP;

      if (Traversal.traverseFrom(endText, this) != null) {
	 return status; // OK
      }

      rangeList.removeAll();

      status = Status.INVALID_RANGE;
      return status;
   }

   // ------------------------------------------------------------------

   @Override
   public Object processText(Text node)
   {
      return processTextNode(node);
   }
      
   @Override
   public Object processPI(ProcessingInstruction node)
   {
      return processTextNode(node);
   }

   @Override
   public Object processComment(Comment node)
   {
      return processTextNode(node);
   }

   private Object processTextNode(TextNode node)
   {
      int textLength = node.getTextLength();

      // On the end node the offsets are clamped into [0, textLength] and the last range is
      // appended; returning the node reports that the end was reached. Example: begin Hello at 2,
      // a node mid, and end World at 3 yield (Hello, 2, 3), (mid, 0, 3), (World, 0, 3).
      if (node == endText) {
	 if (endOffset < 0) {
	    endOffset = 0;
	 } else if (endOffset > textLength) {
	    endOffset = textLength;
	 }

	 if (node == beginText) {
	    if (beginOffset < 0) {
	       beginOffset = 0;
	    } else if (beginOffset > textLength) {
	       beginOffset = textLength;
	    }

	    // Reached only when both bounds lie in this node; reversed offsets are put in order.
	    if (beginOffset > endOffset) {
	       int tmp;
	       tmp = beginOffset;
	       beginOffset = endOffset;
	       endOffset = tmp;
	    }

	    rangeList.append(node, beginOffset, endOffset-beginOffset);
	 } else {
	    rangeList.append(node, 0, endOffset);
	 }

	 return node;
      }

      if (node == beginText) {
	 if (beginOffset < 0) {
	    beginOffset = 0;
	 } else if (beginOffset > textLength) {
	    beginOffset = textLength;
	 }

	 rangeList.append(node, beginOffset, textLength-beginOffset);
      } else {
	 rangeList.append(node, 0, textLength);
      }

      // Null tells the traversal that this node is not the end.
      return null;
   }
}
