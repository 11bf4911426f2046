/*
 * Records where the node selection (selected, selected2) and the text caret (dot, mark) held by
 * the document's MarkManager lie within a run of sibling nodes, and later puts them back onto
 * another run. save walks the siblings from beg to end and builds one Item per sibling. Each Item
 * holds child-index paths from that sibling down to each mark, or is null when no mark lies under
 * it. restore pairs the saved items with a new run by position, follows the paths with getNode,
 * and sets the nodes and offsets it finds on the MarkManager inside one beginMark/endMark bracket.
 * similarRange lets a caller first check that the two runs have matching node types, element names
 * and PI targets, so that the paths land on corresponding nodes.
 */
package com.obdelio.xmledit.edit;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.doc.Tree;

/**
 * Saves the selection (selected, selected2, dot and mark) found inside
 * a range of sibling nodes as paths relative to these nodes, so that it
 * can be restored later on a similar range using {@link #restore}.
 */
public final class SaveSelection
{
   /**
    * Returned from {@link #restore}.
    */
   public static final int RESTORED_DOT			= 1;

   /**
    * Returned from {@link #restore}.
    */
   public static final int RESTORED_MARK		= 2;

   /**
    * Returned from {@link #restore}.
    */
   public static final int RESTORED_SELECTED		= 4;

   /**
    * Returned from {@link #restore}.
    */
   public static final int RESTORED_SELECTED2		= 8;

   /**
    * Marks found under one sibling of the range; each path is null when that mark is not under the
    * sibling.
    */
   private static final class Item
   {
      public final int[] selectedPath;
      public final int[] selected2Path;
      public final int[] dotPath;
      /**
       * Offsets are stored in every item even when dotPath or markPath is null; they are only read
       * together with a non-null path.
       */
      public final int dotOffset;
      public final int[] markPath;
      public final int markOffset;

      public Item(int[] selectedPath, int[] selected2Path, 
	   int[] dotPath, int dotOffset, 
	   int[] markPath, int markOffset)
      {
	 this.selectedPath = selectedPath;
	 this.selected2Path = selected2Path;
	 this.dotPath = dotPath;
	 this.dotOffset = dotOffset;
	 this.markPath = markPath;
	 this.markOffset = markOffset;
      }

      /**
       * Appends a one-line text form for SaveSelection.toString; absent marks leave their label
       * empty, and each offset follows its path after a comma.
       */
      public void toString(StringBuilder buf)
      {
	 buf.append("selected=");
	 if (selectedPath != null) {
	    append(selectedPath, buf);
	 }

	 buf.append(" selected2=");
	 if (selected2Path != null) {
	    append(selected2Path, buf);
	 }
	 
	 buf.append(" dot=");
	 if (dotPath != null) {
	    append(dotPath, buf);
	    buf.append(',');
	    buf.append(dotOffset);
	 }

	 buf.append(" mark=");
	 if (markPath != null) {
	    append(markPath, buf);
	    buf.append(',');
	    buf.append(markOffset);
	 }
      }

      /**
       * Prints the path from its last entry to its first, which is top-down order; the path [1, 3]
       * prints as 3/1, meaning child 3 of the sibling, then that child's child 1.
       */
      private static void append(int[] path, StringBuilder buf)
      {
	 int lastIndex = path.length - 1;

	 for (int i = lastIndex; i >= 0; --i) {
	    if (i != lastIndex) {
	       buf.append('/');
	    }

	    buf.append(path[i]);
	 }
      }
   }

   // ------------------------------------------------------------------

   /**
    * Saves the current selection in the range [beg, end]
    * for later restoration with restore.
    */
   public static SaveSelection save(Node beg, Node end)
   {
      // precondition: beg and end are siblings belonging to the
      // same parent.
      
      Document document = beg.getDocument();
      assert document != null;

      // Without a MarkManager property there is no selection to save, and null is returned.
      MarkManager mm = (MarkManager)
	 document.getProperty(Constants.MARK_MANAGER_PROPERTY);
      if (mm == null) {
	 return null;
      }

      Node selected = null;
      Node selected2 = null;
      TextNode dot = null;
      int dotOffset = -1;
      TextNode mark = null;
      int markOffset = -1;

      // selected2 is only read when selected exists, so a lone selected2 is never saved.
      NodeMark sel = mm.getSelected();
      if (sel != null) {
	 selected = sel.getNode();

	 NodeMark sel2 = mm.getSelected2();
	 if (sel2 != null) {
	    selected2 = sel2.getNode();

	    // Selected2 equal to selected is dropped, leaving only selected.
	    if (selected2 == selected) {
	       // Pathological.
	       selected2 = null;
	    }
	 }
      }

      TextLocation loc = mm.getDot();
      if (loc != null) {
	 dot = loc.getTextNode();
	 dotOffset = loc.getOffset();
	 
	 // The mark is only read when a dot exists; a mark equal to the dot (same node and offset) is
	 // an empty text selection and is dropped below.
	 loc = mm.getMark();
	 if (loc != null) {
	    mark = loc.getTextNode();
	    markOffset = loc.getOffset();

	    if (mark == dot && markOffset == dotOffset) {
	       // Pathological.
	       mark = null;
	       markOffset = -1;
	    }
	 }
      } else if (sel == null) {
	 // With neither a dot nor a selected node there is nothing to save.
	 return null;
      }

      // The first pass counts the siblings from beg up to end inclusive, to size the items array;
      // beg equal to end gives n = 1.
      int n = 0;
      Node node;
      for (node = beg; node != null; node = node.getNextSibling()) {
	 ++n;
	 if (node == end) {
	    break;
	 }
      }
      assert n > 0;
      assert node == end;

      // items[j] belongs to the j-th sibling counted from beg and stays null when no mark lies
      // under it; restore relies on this positional layout.
      Item[] items = new Item[ n ];
      int j;
      int i;

      j = 0;
      boolean found = false;
      for (node = beg; node != null; node = node.getNextSibling()) {
	 Item item = createItem(node, 
	    selected, selected2, 
	    dot, dotOffset, 
	    mark, markOffset);

	 if (item != null) {
	    found = true;
	 }
	 items[ j++ ] = item;

	 if (node == end) {
	    break;
	 }
      }

      if (found) {
	 int lastSelected = -1;
	 int lastSelected2 = -1;
	 int lastDot = -1;
	 int lastMark = -1;

	 // Records the last item index holding each kind of path; a mark is one node and so lies under
	 // at most one sibling, which means these indices locate each mark.
	 for (i = 0; i < items.length; ++i) {
	    Item item = items[ i ];
	    if (item == null) {
	       continue;
	    }

	    if (item.selectedPath != null) {
	       lastSelected = i;
	    }
	    if (item.selected2Path != null) {
	       lastSelected2 = i;
	    }
	    if (item.dotPath != null) {
	       lastDot = i;
	    }
	    if (item.markPath != null) {
	       lastMark = i;
	    }
	 }

	 int selectedIndex = lastSelected;

	 if (lastSelected2 >= 0 && selectedIndex < 0) {
	    // Found selected2 but not selected.
	    items[ lastSelected2 ] = null;
	    lastSelected2 = -1;
	 }

	 if (lastMark >= 0 && lastDot < 0) {
	    // Found mark but not dot.
	    items[ lastMark ] = null;
	    lastMark = -1;
	 }

	 // Recomputed after the items were nulled above, so the result reflects only the marks that
	 // are still kept.
	 found = 
	    selectedIndex >= 0 || lastSelected2 >= 0 || 
	    lastDot >= 0 || lastMark >= 0;
      }

      // Returns null when no mark lies in the range, so callers must test for null before calling
      // restore.
      return found ? new SaveSelection(items) : null;
   }

   /**
    * Returns null if no item found.
    */
   private static Item createItem(Node node, 
      Node selected, Node selected2, 
      TextNode dot, int dotOffset, 
      TextNode mark, int markOffset)
   {
      // found is set when at least one of the four marks lies under node; a mark that is null or
      // lies elsewhere leaves its path null.
      boolean found = false;
      int[] selectedPath = null;
      int[] selected2Path = null;
      int[] dotPath = null;
      int[] markPath = null;
      // One IntList is shared by the four getPath calls; getPath clears it first and toArray
      // copies it, so each returned path is independent.
      IntList intList = new IntList();

      if (selected != null) {
	 selectedPath = getPath(selected, node, intList);
	 if (selectedPath != null) {
	    found = true;
	 }
      }

      if (selected2 != null) {
	 selected2Path = getPath(selected2, node, intList);
	 if (selected2Path != null) {
	    found = true;
	 }
      }

      if (dot != null) {
	 dotPath = getPath(dot, node, intList);
	 if (dotPath != null) {
	    found = true;
	 }
      } 

      if (mark != null) {
	 markPath = getPath(mark, node, intList);
	 if (markPath != null) {
	    found = true;
	 }
      }

      return found ? new Item(selectedPath, selected2Path, 
	 dotPath, dotOffset, 
	 markPath, markOffset) : null;
   }
   
   /**
    * Returns null if ancestor not found.
    */
   static int[] getPath(Node node, Node ancestor, IntList intList)
   {
      intList.removeAll();
      boolean found = false;

      // Climbs from node toward the root, appending node's index within its parent at each step,
      // until ancestor is met; reaching a node with no parent first means ancestor is not above
      // node. Example: a text node at index 1 of an element that sits at index 3 of ancestor
      // yields [1, 3]; node equal to ancestor yields an empty array.
      while (node != null) {
	 if (node == ancestor) {
	    found = true;
	    break;
	 }

	 Tree parent = node.getParent();
	 if (parent == null) {
	    break;
	 }
	 
	 intList.append(parent.indexOfChild(node));
	 node = parent;
      }

      return found ? intList.toArray() : null;
   }

   /**
    * Growable int buffer reused across getPath calls; only the first size entries are valid.
    */
   static final class IntList
   {
      public int size = 0;
      public int[] list = new int[ 10 ];

      private static final int LIMIT = 100;

      public void append(int n)
      {
	 // Grows by doubling with a floor of 10, copying only the used entries; from 10 the capacity
	 // goes to 20, 40, 80.
	 if (size + 1 > list.length) {
	    int[] tmp = new int[ Math.max(10, 2*list.length) ];
	    System.arraycopy(list, 0, tmp, 0, size);
	    list = tmp;
	 }

	 list[ size++ ] = n;
      }

      public void removeAll()
      {
	 // A buffer that grew past LIMIT is replaced by one of exactly LIMIT entries, so one deep path
	 // does not keep a large array alive; smaller buffers are kept as they are.
	 if (list.length > LIMIT) {
	    // reset
	    list = new int[ LIMIT ];
	 }

	 size = 0;
      }
      
      /**
       * Returns a copy of just the used entries, so later reuse of the buffer cannot alter it.
       */
      public int[] toArray()
      {
	 int[] tmp = new int[ size ];
	 System.arraycopy(list, 0, tmp, 0, size);
	 return tmp;
      }
   }

   // ------------------------------------------------------------------

   private Item[] items;

   private SaveSelection(Item[] items)
   {
      this.items = items;
   }

   // ------------------------------------------------------------------

   @Override
      public String toString()
   {
      // Writes one line per sibling slot, with a bare asterisk for slots that hold no marks.
      StringBuilder buf = new StringBuilder();
      buf.append("SaveSelection ----------\n");

      for (int i = 0; i < items.length; ++i) {
	 Item item = items[ i ];

	 buf.append("* ");
	 if (item != null) {
	    item.toString(buf);
	 }
	 buf.append('\n');
      }

      buf.append("------------------------\n");
      return buf.toString();
   }

   // ------------------------------------------------------------------

   public int restore(Node beg, Node end)
   {
      Node selected = null;
      Node selected2 = null;
      TextNode dot = null;
      int dotOffset = -1;
      TextNode mark = null;
      int markOffset = -1;

      // Pairs items with the new siblings by position, stopping at end, after the last item, or
      // when siblings run out; for each kind of mark the first path that resolves wins.
      int n = 0;
      for (Node node = beg; node != null && n < items.length; 
	   node = node.getNextSibling()) {
	 Item item = items[ n++ ];
	 if (item != null) {
	    if (selected == null && item.selectedPath != null) {
	       selected = getNode(item.selectedPath, node);
	    }
	    if (selected2 == null && item.selected2Path != null) {
	       selected2 = getNode(item.selected2Path, node);
	    }
	    if (dot == null && item.dotPath != null) {
	       Node tmp = getNode(item.dotPath, node);
	       // The dot must land on a text node; a path that resolves to another node type, or to
	       // nothing, is ignored.
	       if (tmp != null && tmp instanceof TextNode) {
		  dot = (TextNode) tmp;
		  dotOffset = item.dotOffset;

		  // Offsets are capped at the new node's text length because the restored text may be
		  // shorter; for example offset 7 in a 5-character node becomes 5.
		  if (dotOffset > dot.getTextLength()) {
		     dotOffset = dot.getTextLength();
		  }
	       }
	    }
	    if (mark == null && item.markPath != null) {
	       Node tmp = getNode(item.markPath, node);
	       if (tmp != null && tmp instanceof TextNode) {
		  mark = (TextNode) tmp;
		  markOffset = item.markOffset;

		  if (markOffset > mark.getTextLength()) {
		     markOffset = mark.getTextLength();
		  }
	       }
	    }
	 }

	 if (node == end) {
	    break;
	 }
      }

      // Returns 0, meaning nothing restored, when neither a node selection nor a dot could be
      // resolved; a mark alone is not enough.
      if (selected == null && dot == null) {
	 return 0;
      }

      Document document = beg.getDocument();
      if (document == null) {
	 return 0;
      }

      MarkManager mm = (MarkManager)
	 document.getProperty(Constants.MARK_MANAGER_PROPERTY);
      if (mm == null) {
	 return 0;
      }

      // Restore selection using MarkManager.
      mm.beginMark();

      // flags collects one RESTORED_ bit for each mark that is actually set.
      int flags = 0;

      // When a dot is restored, MARK is set or removed to match it, so a mark left from before
      // does not pair with the new dot.
      if (dot != null) {
	 if (mark != null) {
	    mm.set("MARK", mark, markOffset, false);
	    flags |= RESTORED_MARK;
	 } else {
	    mm.remove("MARK");
	 }

	 mm.set("DOT", dot, dotOffset, true);
	 flags |= RESTORED_DOT;
      } 
      
      if (mark != null && (mark != dot || markOffset != dotOffset)) {
	 // A non-empty text selection replaces any node selection.
	 mm.remove("SELECTED2");
	 mm.remove("SELECTED");
      } else if (selected != null) {
	 // A node selection is restored only when no non-empty text selection was; MARK is then
	 // removed, and SELECTED2 is set only alongside SELECTED.
	 mm.remove("MARK");

	 if (selected2 != null) {
	    mm.set("SELECTED2", selected2);
	    flags |= RESTORED_SELECTED2;
	 } else {
	    mm.remove("SELECTED2");
	 }

	 mm.set("SELECTED", selected);
	 flags |= RESTORED_SELECTED;
      }

      mm.endMark();

      return flags;
   }

   /**
    * Returns null if path segment not found.
    */
   static Node getNode(int[] path, Node beg)
   {
      // Follows the path from its last entry to its first, taking child path[i] at each step; [1,
      // 3] from beg takes beg's child 3, then that child's child 1. An empty path returns beg
      // itself, and a non-Tree node or a missing child on the way gives null.
      Node node = beg;
      
      for (int i = path.length - 1; i >= 0; --i) {
	 if (!(node instanceof Tree)) {
	    return null;
	 }

	 Tree tree = (Tree) node;
	 node = tree.getChild(path[ i ]);
	 if (node == null) {
	    return null;
	 }
      }

      return node;
   }

   // ------------------------------------------------------------------

   /**
    * Returns true if before and after nodes have the same node
    * structure.
    */
   public static boolean similarRange(Node[] before, Node[] after)
   {
      // Uses only the first and last elements of each array as range bounds, so both arrays must
      // be non-empty.
      return similarRange(before[ 0 ], before[ before.length-1 ], 
	 after[ 0 ], after[ after.length-1 ]);
   }

   /**
    * Returns true if before range (starting from beforeBeg and
    * ending at beforeEnd), and after range (starting from afterBeg
    * and ending at afterEnd) contain the same sequence of node types,
    * element names and processing instruction targets.
    */
   public static boolean similarRange(Node beforeBeg, Node beforeEnd, 
      Node afterBeg, Node afterEnd)
   {
      Node before = beforeBeg;
      Node after = afterBeg;

      // Steps both runs in lockstep until before reaches beforeEnd or runs out of siblings; any
      // mismatch, or an after run that ends first, fails at once.
      for (;;) {
	 if (before == null) {
	    break;
	 }
	 if (after == null) {
	    return false;
	 }

	 if (!similarNode(before, after)) {
	    return false;
	 }

	 if (before == beforeEnd) {
	    break;
	 }

	 before = before.getNextSibling();
	 after = after.getNextSibling();
      }

      // Both runs must end together: after must be exactly afterEnd at the step where before
      // stopped, so an after run that differs in length is rejected.
      return after == afterEnd;
   }

   private static boolean similarNode(Node before, Node after)
   {
      Node.Type type;

      // Nodes of different types never match; apart from elements and PIs, the same type alone is
      // enough, so text content is not compared.
      if ((type = before.getType()) != after.getType()) {
	 return false;
      }
      switch (type) {
      case ELEMENT:
	 // Element names are compared by identity.
	 return ((Element) before).getName() == ((Element) after).getName();

      case PROCESSING_INSTRUCTION:
	 return ((ProcessingInstruction) before).getTarget().equals(
	    ((ProcessingInstruction) after).getTarget());

      default:
	 return true;
      }
   }
}
