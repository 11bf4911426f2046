package com.obdelio.xmledit.edit;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.doc.Tree;

/**
 * Captures the selection-like state of the {@link MarkManager} of a
 * {@link Document} (the "selected" and "selected2" nodes, the "dot" and
 * the "mark" text locations) relative to a range of sibling nodes.
 * <p>
 * The saved state can later be restored on the same range of nodes or on
 * a similar one (see {@link #similarRange(Node,Node,Node,Node)}).
 */
public final class SaveSelection
{
   /**
    * Bits returned by restore(), OR-ed together; 0 means nothing was restored.
    */
   public static final int RESTORED_DOT       = 1 << 0;
   public static final int RESTORED_MARK      = 1 << 1;
   public static final int RESTORED_SELECTED  = 1 << 2;
   public static final int RESTORED_SELECTED2 = 1 << 3;

   // One Item per node of the saved range. Each path is relative
   // to this node.
   //
   private static final class Item
   {
      /**
       * Each path lists child indexes from the deepest level up, so the last entry is the index
       * under the Item's node. Null means that mark is not inside this node.
       */
      public final int[] selectedPath;
      public final int[] selected2Path;
      public final int[] dotPath;
      public final int dotOffset;
      public final int[] markPath;
      public final int markOffset;

      public Item(
         int[] selectedPath, int[] selected2Path, 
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

      public void toString(StringBuilder buffer)
      {
         buffer.append("selected=");
         if(selectedPath != null) {
            append(selectedPath, buffer);
         }
         
         buffer.append(" selected2=");
         if(selected2Path != null) {
            append(selected2Path, buffer);
         }
         
         buffer.append(" dot=");
         if(dotPath != null) {
            append(dotPath, buffer);
            buffer.append(',');
            buffer.append(dotOffset);
         }
         
         buffer.append(" mark=");
         if(markPath != null) {
            append(markPath, buffer);
            buffer.append(',');
            buffer.append(markOffset);
         }
      }

      /**
       * Paths are stored leaf first, so they are printed backwards to read from the range node
       * down, e.g. {2,0} prints as "0/2".
       */
      private static void append(int[] path, StringBuilder buffer)
      {
         int last = path.length - 1;
         for(int i = last; i >= 0; i--) {
            if(i != last) {
               buffer.append('/');
            }

            buffer.append(path[i]);
         }
      }
   }

   /**
    * A growable list of ints.
    */
   public static final class IntList 
   {
      /**
       * Only the first size entries of list are meaningful.
       */
      public int size = 0;
      public int[] list = new int[10];

      public void append(int a)
      {
         if(size + 1 > list.length) {
            // Capacity doubles, and is never below 10.
            int[] tmp = new int[Math.max(10, 2*list.length)];
            System.arraycopy(list, 0, tmp, 0, size);
            list = tmp;
         }

         list[size++] = a;
      }

      public void removeAll()
      {
         // A list reused across many getPath calls keeps its largest buffer unless it is cut back
         // here.
         if(list.length > LIMIT) {
            // Shrink a buffer which has grown too large.
            list = new int[LIMIT];
         }

         size = 0;
      }

      public int[] toArray()
      {
         int[] array = new int[size];
         System.arraycopy(list, 0, array, 0, size);
         return array;
      }

      private static final int LIMIT = 100;
   }

   /**
    * Save the current MarkManager selection found inside a range of
    * sibling nodes.
    * @param first the first node of the range
    * @param last the last node of the range
    * @return the saved selection or null if there is nothing to save.
    */
   public static SaveSelection save(Node first, Node last)
   {
      // The document is taken from first; last is expected to be a later sibling of first.
      Document doc = first.getDocument();
      assert(doc != null);

      MarkManager manager = (MarkManager)
         doc.getProperty(Constants.MARK_MANAGER_PROPERTY);
      if(manager == null) {
         return null;
      }

      Node selected = null;
      Node selected2 = null;
      TextNode text = null;
      int offset = -1;
      TextNode markText = null;
      int markOffset = -1;

      NodeMark mark = manager.getSelected();
      if(mark != null) {
         selected = mark.getNode();

         mark = manager.getSelected2();
         if(mark != null) {
            selected2 = mark.getNode();
            // When selected2 is the same node as selected, only selected is kept.
            if(selected2 == selected) {
               selected2 = null;
            }
         }
      }

      TextLocation textLoc = manager.getDot();
      if(textLoc != null) {
         text = textLoc.getTextNode();
         offset = textLoc.getOffset();

         TextLocation markLoc = manager.getMark();
         if(markLoc != null) {
            markText = markLoc.getTextNode();
            markOffset = markLoc.getOffset();

            // A mark sitting on the dot adds nothing, so it is not saved.
            if(markText == text && markOffset == offset) {
               markText = null;
               markOffset = -1;
            }
         }
      } else if(selected == null) {
         return null;
      }

      // Count the nodes from first to last so that items has one slot per sibling. The assertions
      // require last to be reachable from first.
      int n = 0;
      Node node;
      for(node = first; node != null; node = node.getNextSibling()) {
         ++n;

         if(node == last) {
            break;
         }
      }

      assert(n > 0);
      assert(node == last);
      
      Item[] items = new Item[n];

      boolean found = false;
      int j = 0;
      for(node = first; node != null; node = node.getNextSibling()) {
         Item item = createItem(
            node, selected, selected2, text, offset, markText, markOffset);
         if(item != null) {
            found = true;
         }

         // A null slot means no mark lies inside that node; it still takes a slot so indexes line
         // up with the range on restore.
         items[j++] = item;

         if(node == last) {
            break;
         }
      }

      if(found) {
         int selectedIdx = -1;
         int selected2Idx = -1;
         int dotIdx = -1;
         int markIdx = -1;
         // If a mark lies inside more than one node of the range, the last matching index is the
         // one kept.
         for(int i = 0; i < items.length; i++) {
            Item item = items[i];
            if(item != null) {
               if(item.selectedPath != null) {
                  selectedIdx = i;
               }

               if(item.selected2Path != null) {
                  selected2Idx = i;
               }

               if(item.dotPath != null) {
                  dotIdx = i;
               }

               if(item.markPath != null) {
                  markIdx = i;
               }
            }
         }

         // The orphan is removed from the items array, and so from what restore sees.
         if(selected2Idx >= 0 && selectedIdx < 0) {
            // A selected2 without a selected is useless.
            items[selected2Idx] = null;
            selected2Idx = -1;
         }

         if(markIdx >= 0 && dotIdx < 0) {
            // same, with dot/mark...
            items[markIdx] = null;
            markIdx = -1;
         }

         // Recomputed because the orphan removals above may leave nothing to save.
         found = (selectedIdx >= 0 || selected2Idx >= 0 ||
                  dotIdx >= 0 || markIdx >= 0);
      }

      if(found) {
         return new SaveSelection(items);
      } else {
         return null;
      }
   }

   private static Item createItem(
      Node item, Node selected, Node selected2, 
      TextNode text, int offset, TextNode markText, int markOffset)
   {
      boolean found = false;
      int[] selectedPath = null;
      int[] selected2Path = null;
      int[] dotPath = null;
      int[] markPath = null;

      // A single scratch list is shared by the four getPath calls. Each call clears it first and
      // returns its own copy.
      IntList path = new IntList();

      if(selected != null) {
         selectedPath = getPath(selected, item, path);
         if(selectedPath != null) {
            found = true;
         }
      }

      if(selected2 != null) {
         selected2Path = getPath(selected2, item, path);
         if(selected2Path != null) {
            found = true;
         }
      }

      if(text != null) {
         // Both offsets are copied into every Item, even one that holds no dot or mark; restore
         // only reads an offset next to a non-null path.
         dotPath = getPath(text, item, path);

         if(dotPath != null) {
            found = true;
         }
      }

      if(markText != null) {
         markPath = getPath(markText, item, path);
         if(markPath != null) {
            found = true;
         }
      }

      Item result = null;
      if(found) {
         result = new Item(
            selectedPath, selected2Path, 
            dotPath, offset, 
            markPath, markOffset);
      }

      return result;
   }

   /**
    * Get the "path" of an XML node relative to another XML node.
    * @param node the XML node
    * @param target the target node
    * @return a path of Child numbers that identifies node relative to
    * target. Or null if there is no subhierarchical relationship between
    * node and target.
    * 
    * @see Tree#getChild
    */
   public static int[] getPath(Node node, Node target)
   {
      return getPath(node, target, new IntList());
   }

   /**
    * Get the "path" of an XML node relative to another XML node.
    * @param node the XML node
    * @param target the target node
    * @param path a scratch list for the path. Its contents will be destroyed. 
    * @return a path of Child numbers that identifies node relative to
    * target. Or null if there is no subhierarchical relationship between
    * node and target.
    * 
    * @see Tree#getChild
    */
   public static int[] getPath(Node node, Node target, IntList path)
   {
      // Walk from node up toward target, recording at each step the node's index in its parent.
      // The result is therefore ordered leaf first.
      path.removeAll();

      boolean found = false;

      while(node != null) {
         if(node == target) {
            found = true;
            break;
         }

         Tree parent = node.getParent();
         if(parent == null) {
            break;
         } else {
            // If node equals target, the path is empty (length 0), which is not the same as null.
            path.append(parent.indexOfChild(node));
            node = parent;
         }
      }

      // Reaching the document root without meeting target means node is not inside target, and
      // null is returned.
      if(!found) {
         return null;
      }

      return path.toArray();
   }

   private SaveSelection(Item[] items)
   {
      this.items = items;
   }

   public String toString()
   {
      StringBuilder buffer = new StringBuilder();
      buffer.append("SaveSelection ----------\n");

      for(int i = 0; i < items.length; i++) {
         Item item = items[i];

         buffer.append("* ");
         if(item != null) {
            item.toString(buffer);
         }
         buffer.append('\n');
      }

      buffer.append("------------------------\n");

      return buffer.toString();
   }

   /**
    * Restore the state.
    * @param first the first node of the range
    * @param last the last node of the range
    * @return a bitmask of RESTORED_* values.
    */
   public int restore(Node first, Node last)
   {
      Node selected = null;
      Node selected2 = null;
      TextNode text = null;
      int offset = -1;
      TextNode markText = null;
      int markOffset = -1;

      int idx = 0;
      Node item = first;
      // Stops at last, at the end of the siblings, or once every saved Item has been used,
      // whichever comes first. A shorter range just restores less.
      for(; item != null && idx < items.length; 
          item = item.getNextSibling())
      {
         Item saved = items[idx++];
         if(saved != null) {
            // Only the first Item that resolves a given mark is used.
            if(selected == null && saved.selectedPath != null) {
               selected = getNode(saved.selectedPath, item);
            }

            if(selected2 == null && saved.selected2Path != null) {
               selected2 = getNode(saved.selected2Path, item);
            }

            if(text == null && saved.dotPath != null) {
               Node node = getNode(saved.dotPath, item);
               // The dot must land on a text node; a path that resolves to another kind of node is
               // ignored. The offset is clamped, because the text may now be shorter.
               if(node != null && node instanceof TextNode) {
                  text = (TextNode) node;

                  offset = saved.dotOffset;
                  if(offset > text.getTextLength()) {
                     offset = text.getTextLength();
                  }
               }
            }

            if(markText == null && saved.markPath != null) {
               Node node = getNode(saved.markPath, item);
               if(node != null && node instanceof TextNode) {
                  markText = (TextNode) node;

                  markOffset = saved.markOffset;
                  if(markOffset > markText.getTextLength()) {
                     markOffset = markText.getTextLength();
                  }
               }
            }
         }

         if(item == last) {
            break;
         }
      }

      // Nothing is restored when neither a selected node nor a dot could be resolved. A lone
      // selected2 or mark is not enough.
      if(selected == null && text == null) {
         return 0;
      }

      Document doc = first.getDocument();
      if(doc == null) {
         return 0;
      }

      MarkManager manager = (MarkManager)
         doc.getProperty(Constants.MARK_MANAGER_PROPERTY);
      if(manager == null) {
         return 0;
      }

      // All changes happen between beginMark and endMark, so they form one batch.
      manager.beginMark();

      int result = 0;

      if(text != null) {
         // The mark is set before the dot.
         if(markText != null) {
            // The mark must be set before the dot, because setting the dot with cursor true may
            // depend on where the mark already is.
            manager.set("MARK", markText, markOffset, false);
            result |= RESTORED_MARK;
         } else {
            manager.remove("MARK");
         }

         manager.set("DOT", text, offset, true);
         result |= RESTORED_DOT;
      }

      // A dot and a distinct mark form a text selection, so the node selection is cleared.
      // Otherwise the node selection takes over and the mark is removed.
      if(markText != null && (markText != text || markOffset != offset)) {
         manager.remove("SELECTED2");
         manager.remove("SELECTED");
      } else if(selected != null) {
         manager.remove("MARK");
         if(selected2 != null) {
            manager.set("SELECTED2", selected2);
            result |= RESTORED_SELECTED2;
         } else {
            manager.remove("SELECTED2");
         }

         // SELECTED2 is set before SELECTED, mirroring how the dot follows the mark.
         manager.set("SELECTED", selected);
         result |= RESTORED_SELECTED;
      }

      manager.endMark();

      return result;
   }

   /**
    * Get the Node located at a path starting at another Node.
    * @param path a path of Child numbers that identifies an Node relative
    * to the <code>root</code> Node
    * @param root the root Node of the subhierarchy we want the Node
    * <code>path</code> for. root doesn't have to be the root element of
    * a Document.
    * @return the subhierarchical Node identified by <code>path</code>,
    * or null if no such Node exists.
    * 
    * @see #getPath
    */
   public static Node getNode(int[] path, Node root)
   {
      Node node = root;
      // Paths are read from the last entry (the top) down to the first (the leaf).
      for(int i = path.length-1; i >= 0; i--) {
         // Stops with null when the path runs through a non-Tree node or an index with no child,
         // so a changed tree gives null rather than an exception.
         if(!(node instanceof Tree)) {
            node = null;
            break;
         }

         node = ((Tree)node).getChild(path[i]);
         if(node == null) {
            break;
         }
      }

      return node;
   }

   /**
    * Check if two ranges of Nodes are similar.
    * @param a a range of Nodes where
    * <code>a[0]</code> is the first Node of the range and
    * <code>a[a.length-1]</code> is the last Node
    * @param b same, for the other range
    * @return true if both ranges are similar.
    * 
    * @see #similarRange(Node,Node,Node,Node)
    */
   public static boolean similarRange(Node[] a, Node[] b)
   {
      return similarRange(a[0], /*end*/a[a.length-1],
                          b[0], /*end*/b[b.length-1]);
   }

   /**
    * Check if two ranges of Nodes are similar.
    * @param a1 the first Node of one of the range
    * @param a2 the last Node of the range
    * @param b1 the first Node of the other range
    * @param b2 the last Node of the range
    * @return true if the ranges [a1,a2] and [b1,b2] are similar.
    * 
    * @see SaveSelection
    * @see #similarRange(Node[],Node[])
    */
   public static boolean similarRange(Node a1, Node a2, Node b1, Node b2)
   {
      Node a = a1;
      Node b = b1;

      // Walks both ranges together; they are similar only if they have the same length and each
      // pair of nodes is similar. Returns false as soon as b runs out or a pair differs.
      while(a != null) {
         if(b == null || !similarNode(a, b)) {
            return false;
         }

         if(a == a2) {
            break;
         }

         // If a2 is never reached, a becomes null, the loop ends, and the b == b2 check decides
         // the result.
         a = a.getNextSibling();
         b = b.getNextSibling();
      }

      return (b == b2);
   }

   // Two nodes are similar if they have the same type and, for elements,
   // the same name and, for processing instructions, the same target.
   private static boolean similarNode(Node a, Node b)
   {
      Node.Type type;

      if((type = a.getType()) != b.getType()) {
         return false;
      }

      switch(type) {
      case ELEMENT:
         // Names are compared with ==, so this relies on element names being shared instances.
         return ((Element)a).getName() == ((Element)b).getName();

      case PROCESSING_INSTRUCTION:
         return ((ProcessingInstruction)a).getTarget().
            equals(((ProcessingInstruction)b).getTarget());

      default:
         return true;
      }
   }

   private Item[] items;
}
