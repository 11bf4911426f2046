package com.obdelio.xmledit.edit;

import com.obdelio.util.ArrayUtil;
import com.obdelio.xml.clipboard.ClipboardFormat;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Inclusion;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.doc.Traversal;
import com.obdelio.xml.doc.Tree;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.validate.AnyElementType;
import com.obdelio.xml.validate.ContentType;
import com.obdelio.xml.validate.DocumentType;
import com.obdelio.xml.validate.ElementType;
import com.obdelio.xml.validate.Field;
import com.obdelio.xml.validate.Item;
import com.obdelio.xml.validate.LaxElementType;
import com.obdelio.xml.validate.Structure;
import com.obdelio.xml.validate.TextItem;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

/**
 * Helper class for performing editing operations on text fragments
 * spanning one or several text nodes (text, comments, processing
 * instructions) and on the nodes found between them.
 * <p>
 * Editing operations are validated against the
 * {@link DocumentType document type} of this editor.
 * </p>
 *
 * @see Document
 */
public final class TextEditor extends Editor
{
    /**
     * Removed from copies made outside any inclusion.
     */
    private static final Name[] SOURCE_PROPERTIES = {
        com.obdelio.xml.doc.Constants.SOURCE_URL_PROPERTY,
        com.obdelio.xml.doc.Constants.READ_ONLY_PROPERTY
    };
    /**
     * Removed from copies that belong to an inclusion only partly copied.
     */
    private static final Name[] INCLUSION_PROPERTIES = {
        com.obdelio.xml.doc.Constants.INCLUSION_PROPERTY,
        com.obdelio.xml.doc.Constants.SOURCE_URL_PROPERTY,
        com.obdelio.xml.doc.Constants.READ_ONLY_PROPERTY
    };

    //--------------------------------------------------
    // TextEditor implementation.
    //--------------------------------------------------

    /**
     * Creates a new <code>TextEditor</code> instance for editing
     * documents and fragments of unspecified type.
     */
    public TextEditor()
    {
        this(null);
    }

    /**
     * Creates a new <code>TextEditor</code> instance for editing
     * documents and fragments of the specified type.
     *
     * @param documentType defines the type of the documents and fragments
     *        to edit (essentially which nodes can be edited and how);
     *        may be null
     */
    public TextEditor(DocumentType documentType)
    {
        super(documentType);
    }

    /**
     * Copies the text fragment starting at the specified location and ending
     * at the second specified location to a string.
     *
     * @param begin the first text node
     * @param beginOffset index in <code>begin</code>'s text of the 1st char
     *        to fetch (0-based)
     * @param end the last text node
     * @param endOffset index in <code>end</code>'s text of the last char to
     *        fetch (0-based)
     * @return the copied text,
     *         or null if the specified locations are invalid or if
     *         there is no text to copy
     */
    public String
    copyChars(TextNode begin, int beginOffset, TextNode end, int endOffset)
    {
        if (!EditUtil.checkOffsets(begin, beginOffset, end, endOffset))
        {
            return null;
        }

        // rangeList is a field shared by the methods of this editor, so it is emptied before
        // collecting and again after use.
        rangeList.removeAll();
        textCollector.collect(begin, beginOffset, end, endOffset, rangeList);

        if (rangeList.size == 0)
        {
            return null;
        }

        String s = copyChars(rangeList);
        rangeList.removeAll();

        return s;
    }

    private static String copyChars(TextRangeList rangeList)
    {
        StringBuilder buf = new StringBuilder();

        TextRange[] list = rangeList.list;
        int size = rangeList.size;
        for (int xi = 0; xi < size; xi++)
        {
            TextRange tr = list[xi];
            // Empty ranges, such as a begin offset at the very end of its node, add nothing.
            if (tr.count > 0)
            {
                buf.append(tr.text.getTextChars(), tr.offset, tr.count);
            }
        }

        return buf.toString();
    }

    /**
     * Tests whether the {@link #deleteChars(TextNode,int,TextNode,int)}
     * method may succeed when called with the same parameters.
     */
    public boolean
    canDeleteChars(TextNode begin, int beginOffset, TextNode end, int endOffset)
    {
        return checkEditableOffsets(begin, beginOffset, end, endOffset);
    }

    public static final boolean checkEditableOffsets(TextNode begin, int beginOffset,
                                                     TextNode end, int endOffset)
    {
        if (!EditUtil.checkOffsets(begin, beginOffset, end, endOffset))
        {
            return false;
        }

        // Only the two end nodes are checked. Non-editable nodes in between are skipped by
        // deleteChars.
        if (begin == end)
        {
            return begin.isEditable();
        }
        else
        {
            return begin.isEditable() && end.isEditable();
        }
    }

    /**
     * Deletes the text fragment between the two specified locations.
     *
     * @param begin the first text node
     * @param beginOffset index in <code>begin</code>'s text of the 1st char
     *        to delete (0-based)
     * @param end the last text node
     * @param endOffset index in <code>end</code>'s text of the last char to
     *        delete (0-based)
     * @return true if the text fragment has been deleted,
     *         false (and do nothing) if the specified locations are invalid
     *         or if there is no text to delete
     */
    public boolean
    deleteChars(TextNode begin, int beginOffset, TextNode end, int endOffset)
    {
        if (!EditUtil.checkOffsets(begin, beginOffset, end, endOffset))
        {
            return false;
        }

        rangeList.removeAll();
        textCollector.collect(begin, beginOffset, end, endOffset, rangeList);

        if (rangeList.size == 0)
        {
            return false;
        }

        Document doc = begin.getDocument();
        if (doc != null)
        {
            // beginEdit and endEdit group the per-node deletions into one edit.
            doc.beginEdit();
        }

        deleteChars(rangeList);
        rangeList.removeAll();

        if (doc != null)
        {
            doc.endEdit();
        }

        return true;
    }

    private static void deleteChars(TextRangeList rangeList)
    {
        TextRange[] list = rangeList.list;
        int size = rangeList.size;
        for (int xi = 0; xi < size; xi++)
        {
            TextRange tr = list[xi];
            // Read-only ranges are left unchanged instead of failing the whole deletion.
            if (tr.count > 0 && tr.text.isEditable())
            {
                tr.text.deleteText(tr.offset, tr.count);
            }
        }
    }

    /**
     * Tests whether the
     * {@link #cutChars(TextNode,int,TextNode,int)}
     * method may succeed when called with the same parameters.
     */
    public boolean
    canCutChars(TextNode begin, int beginOffset, TextNode end, int endOffset)
    {
        return canDeleteChars(begin, beginOffset, end, endOffset);
    }

    /**
     * Deletes the text fragment between the 2 specified locations
     * and returns a copy.
     *
     * @param begin the first text node
     * @param beginOffset index in <code>begin</code>'s text of the 1st char
     *        to cut (0-based)
     * @param end the last text node
     * @param endOffset index in <code>end</code>'s text of the last char to
     *        cut (0-based)
     * @return the deleted text,
     *         or null if the specified locations are invalid or if
     *         there is no text to cut
     */
    public String
    cutChars(TextNode begin, int beginOffset, TextNode end, int endOffset)
    {
        if (!EditUtil.checkOffsets(begin, beginOffset, end, endOffset))
        {
            return null;
        }

        rangeList.removeAll();
        textCollector.collect(begin, beginOffset, end, endOffset, rangeList);

        if (rangeList.size == 0)
        {
            return null;
        }

        // Copied before deleting, since the ranges point into the live text.
        String s = copyChars(rangeList);

        Document doc = begin.getDocument();
        if (doc != null)
        {
            doc.beginEdit();
        }

        deleteChars(rangeList);
        rangeList.removeAll();

        if (doc != null)
        {
            doc.endEdit();
        }

        return s;
    }

    /**
     * Tests whether the pasting the specified text in the text fragment
     * starting at the specified location and ending at the second
     * specified location is possible.
     */
    public boolean
    canPasteChars(TextNode begin, int beginOffset, TextNode end, int endOffset,
                  String text)
    {
        return checkEditableOffsets(begin, beginOffset, end, endOffset) &&
        isPastableText(text);
    }

    private static boolean isPastableText(String text)
    {
        // Empty text is not pastable, and neither is text that begins with an XML declaration.
        return text.length() > 0 && !text.startsWith("<?xml ");
    }

    /**
     * Replaces the text fragment starting at the specified location and
     * ending at the second specified location with the specified text.
     *
     * @param begin the first text node
     * @param beginOffset index in <code>begin</code>'s text of the 1st char
     *        to replace (0-based)
     * @param end the last text node
     * @param endOffset index in <code>end</code>'s text of the last char to
     *        replace (0-based)
     * @param text the text replacing the specified fragment,
     *        (thus <code>beginOffset==endOffset</code> if text must be
     *        inserted at the specified location)
     * @return true if the text fragment has actually been replaced with the
     *         specified text,
     *         false (and do nothing) if the specified locations are invalid
     */
    public boolean
    pasteChars(TextNode begin, int beginOffset, TextNode end, int endOffset,
               String text)
    {
        // Unlike canPasteChars, only the range is checked here, not editability or the text.
        switch (EditUtil.checkRange(begin, beginOffset, end, endOffset))
        {
          case INVALID:
            return false;

          case REVERSED:
            // Swap begin and end.
          {
            TextNode swappedNode = begin;
            begin = end;
            end = swappedNode;

            int swappedOffset = beginOffset;
            beginOffset = endOffset;
            endOffset = swappedOffset;
          }
            break;

          default:
            break;
        }

        // Filtered for end, which is the node that receives the text in both cases below.
        text = filterText(text, end);

        if (begin == end)
        {
            if (beginOffset == endOffset)
            {
                begin.insertText(beginOffset, text);
            }
            else
            {
                // Replaces endOffset-beginOffset chars. For example, offsets 2 and 5 replace 3
                // chars.
                begin.replaceText(beginOffset, endOffset-beginOffset, text);
            }
        }
        else
        {
            Document doc = begin.getDocument();
            if (doc != null)
            {
                doc.beginEdit();
            }

            // Across several nodes, the range is deleted first, so end then starts with what
            // followed endOffset. The text goes in front of it.
            deleteChars(begin, beginOffset, end, endOffset);
            end.insertText(0, text);

             if (doc != null)
            {
                doc.endEdit();
            }
        }

        return true;
    }

    /**
     * Tests whether the {@link #delete(TextLocation,TextLocation)}
     * method may succeed when called with the same parameters.
     */
    public boolean
    canDelete(TextLocation begin, TextLocation end)
    {
        return canDelete(begin.getTextNode(), begin.getOffset(),
                         end.getTextNode(), end.getOffset());
    }

    /**
     * Tests whether the {@link #delete(TextNode,int,TextNode,int)}
     * method may succeed when called with the same parameters.
     */
    public boolean
    canDelete(TextNode begin, int beginOffset, TextNode end, int endOffset)
    {
        return checkEditableOffsets(begin, beginOffset, end, endOffset);
    }

    /**
     * Deletes the region beginning at the 1st specified location and ending at
     * the 2nd specified location.
     * <p>
     * After this deletion empty text nodes and empty elements
     * may be left in the document's tree.
     * </p>
     *
     * @param begin the first text node
     * @param beginOffset index in <code>begin</code>'s text of the 1st char
     *        to delete (0-based)
     * @param end the last text node
     * @param endOffset index in <code>end</code>'s text of the last char to
     *        delete (0-based)
     * @return true if the region has been deleted,
     *         false (and do nothing) if the specified locations are invalid
     */
    public boolean
    delete(TextNode begin, int beginOffset, TextNode end, int endOffset)
    {
        switch (EditUtil.checkRange(begin, beginOffset, end, endOffset))
        {
          case INVALID:
            return false;

          case REVERSED:
            // Swap begin and end.
          {
            TextNode swappedNode = begin;
            begin = end;
            end = swappedNode;

            int swappedOffset = beginOffset;
            beginOffset = endOffset;
            endOffset = swappedOffset;
          }
            break;

          default:
            break;
        }

        Document doc = begin.getDocument();
        if (doc != null)
        {
            doc.beginEdit();
        }

        // prune deletes the text in the range and removes the nodes lying in between.
        Element ancestor = findCommonAncestor(begin, end);
        prune(ancestor, begin, beginOffset, end, endOffset);

        if (doc != null)
        {
            doc.endEdit();
        }

        return true;
    }

    private static final Element
    findCommonAncestor(Node a, Node b)
    {
        Node ancestor1 = a.findCommonAncestor(b);
        // A non-element common ancestor is replaced by its parent element, so callers always
        // receive an Element.
        if (ancestor1.getType() != Node.Type.ELEMENT)
        {
            ancestor1 = ancestor1.getParentElement();
        }

        return (Element)ancestor1;
    }

    /**
     * Deletes the region beginning at the 1st specified location and ending at
     * the 2nd specified location.
     * <p>
     * The 1st location is removed and the 2nd location is restored to its
     * original position once the deletion has taken place.
     * </p>
     *
     * @param begin the first text location
     * @param end the last text location
     * @return true if the region has been deleted,
     *         false (and do nothing) if the specified locations are invalid
     * @see #delete(TextNode,int,TextNode,int)
     */
    public boolean
    delete(TextLocation begin, TextLocation end)
    {
        TextNode beginText = begin.getTextNode();
        int beginOffset = begin.getOffset();
        TextNode endText = end.getTextNode();
        int endOffset = end.getOffset();
        boolean forward = true;

        switch (EditUtil.checkRange(beginText, beginOffset, endText, endOffset))
        {
          case INVALID:
            return false;

          case REVERSED:
            // Swap begin and end.
          {
            TextNode swappedNode = beginText;
            beginText = endText;
            endText = swappedNode;

            int swappedOffset = beginOffset;
            beginOffset = endOffset;
            endOffset = swappedOffset;

            forward = false;
          }
            break;

          default:
            break;
        }

        // When forward, the end location lies after the edited region, so its position counted
        // from the end is unchanged by the edit. When reversed, it lies before the region, so its
        // position counted from the beginning is unchanged.
        long endPosition = (forward ?
                            end.getPositionFromEnd() : end.getPositionFromBegin());
        MarkManager manager = end.getManager();
        if (manager != null)
        {
            manager.beginMark();
        }

        boolean success = delete(beginText, beginOffset, endText, endOffset);
        if (success)
        {
            // The begin location is removed once the region it points into is gone.
            begin.remove();

            // Restore end location to its original position.
            if (forward)
            {
                end.setPositionFromEnd(endPosition);
            }
            else
            {
                end.setPositionFromBegin(endPosition);
            }
        }

        if (manager != null)
        {
            manager.endMark();
        }

        return success;
    }

    /**
     * Deletes the text after <code>(beginText,beginOffset)</code>, the text
     * before <code>(endText,endOffset)</code> and the nodes found between
     * these two locations inside <code>ancestor</code>.
     * A null <code>beginText</code> (resp. <code>endText</code>) means
     * the beginning (resp. end) of <code>ancestor</code>.
     * <p>
     * Note that after calling this method empty text nodes and empty
     * elements may be left in the document's tree.
     * </p>
     *
     * @param ancestor common ancestor of <code>beginText</code> and
     *        <code>endText</code>
     * @param beginText the first text node; may be null
     * @param beginOffset index in <code>beginText</code>'s text of the 1st
     *        char to delete (0-based)
     * @param endText the last text node; may be null
     * @param endOffset index in <code>endText</code>'s text of the last char
     *        to delete (0-based)
     */
    private void
    prune(Element ancestor,
          TextNode beginText, int beginOffset,
          TextNode endText, int endOffset)
    {
        prune(ancestor, beginText, beginOffset,
              endText, endOffset, null);
    }

    /**
     *
     * @param elementTypes map (element -&gt; element type); may be null
     */
    private void
    prune(Element ancestor,
          TextNode beginText, int beginOffset,
          TextNode endText, int endOffset,
          IdentityHashMap<Element,ElementType> elementTypes)
    {
        TextNode atextNode = beginText;
        int aoffset = beginOffset;
        TextNode btextNode = endText;
        int boffset = endOffset;

        // A null beginText stands for the start of ancestor, that is its first text node at offset
        // 0. A null endText stands for its end, that is its last text node at full length. If
        // ancestor holds no text node, no chars are deleted.
        if (atextNode == null)
        {
            atextNode = (TextNode)Traversal.traverse(ancestor, Traversal.textNodeFinder);
            aoffset = 0;
        }
        if (btextNode == null)
        {
            btextNode = (TextNode)Traversal.
            traverseBackwards(ancestor, Traversal.textNodeFinder);

            if (btextNode != null)
            {
                boffset = btextNode.getTextLength();
            }
        }

        // Delete text in range (atextNode,aoffset)
        // to (btextNode,boffset).
        if (atextNode != null)
        {
            deleteChars(atextNode, aoffset, btextNode, boffset);
        }

        //------------------------------

        // Find first node (firstNode) to prune.
        Node firstNode = null;
        // beginText is measured after the deletion above. If it has become empty, it is itself the
        // first node to prune. Otherwise pruning starts at the node that follows it, descended to
        // its leftmost leaf.
        if (beginText == null)
        {
            // With no beginText, pruning starts at the leftmost leaf of ancestor, or at the first
            // childless element met on the way down.
            firstNode = ancestor.getFirstChild();
            while (firstNode != null && firstNode.getType() == Node.Type.ELEMENT)
            {
                Element x = (Element)firstNode;
                Node y = x.getFirstChild();
                if (y == null)
                {
                    break;
                }
                else
                {
                    firstNode = y;
                }
            }
        }
        else if (beginText.getTextLength() == 0)
        {
            firstNode = beginText;
        }
        else
        {
            firstNode = (Node)Traversal.traverseAfter(beginText, Traversal.nodeFinder);
            while (firstNode != null && firstNode.getType() == Node.Type.ELEMENT)
            {
                Element x = (Element)firstNode;
                Node y = x.getFirstChild();
                if (y == null)
                {
                    break;
                }
                else
                {
                    firstNode = y;
                }
            }
        }

        // Find last node (lastNode) to prune.
        Node lastNode = null;
        // This mirrors the search above. The last node to prune is endText if it has become empty,
        // otherwise the rightmost leaf before it.
        if (endText == null)
        {
            lastNode = ancestor.getLastChild();
            while (lastNode != null && lastNode.getType() == Node.Type.ELEMENT)
            {
                Element x = (Element)lastNode;
                Node y = x.getLastChild();
                if (y == null)
                {
                    break;
                }
                else
                {
                    lastNode = y;
                }
            }
        }
        else if (endText.getTextLength() == 0)
        {
            lastNode = endText;
        }
        else
        {
            lastNode = (Node)Traversal.traverseBefore(endText, Traversal.nodeFinder);
            while (lastNode != null && lastNode.getType() == Node.Type.ELEMENT)
            {
                Element x = (Element)lastNode;
                Node y = x.getLastChild();
                if (y == null)
                {
                    break;
                }
                else
                {
                    lastNode = y;
                }
            }
        }

        // Nodes are pruned only when lastNode is reached by traversing forward from firstNode. Two
        // adjacent text nodes, for example, give firstNode after lastNode, and nothing lies between
        // them.
        if (firstNode != null && lastNode != null)
        {
            // nodeMatcher is shared by all calls, so its target is set right before each
            // traversal.
            nodeMatcher.searchedNode = lastNode;
            if (Traversal.traverseFrom(firstNode, nodeMatcher) == lastNode)
            {
                pruneNodes(ancestor, firstNode, lastNode, elementTypes);
            }
        }
    }

    /**
     * Traversal handler that records every text, comment and PI it visits, and every element as it
     * leaves it, until endNode is met. Returning endNode ends the traversal.
     */
    private static final class NodeCollector
    implements Traversal.Handler
    {
        private Node endNode;
        private IdentityHashMap<Node,Node> collected;

        public void
        initialize(Node endNode, IdentityHashMap<Node,Node> collected)
        {
            this.endNode = endNode;
            this.collected = collected;
        }

        public Object processText(Text textNode)
        {
            return processNode(textNode);
        }

        public Object processPI(ProcessingInstruction pi)
        {
            return processNode(pi);
        }

        public Object processComment(Comment comment)
        {
            return processNode(comment);
        }

        public Object enterElement(Element element)
        {
            return null;
        }

        public Object leaveElement(Element element)
        {
            return processNode(element);
        }

        private Object processNode(Node node)
        {
            collected.put(node, node);
            if (node == endNode)
            {
                return node;
            }

            return null;
        }
    }

    /**
     * True when a is b, or is reached from b through last children only. The check stops at the
     * first node that is not its parent's last child.
     */
    private static final boolean isRightmostDescendant(Node a, Node b)
    {
        while (a != null)
        {
            if (a == b)
            {
                return true;
            }

            Element parent = a.getParentElement();
            if (parent == null)
            {
                return false; // sanity
            }
            if (a != parent.getLastChild())
            {
                return false;
            }

            a = parent;
        }

        return false; // sanity
    }

    /**
     * True when a is b, or is reached from b through first children only.
     */
    private static final boolean isLeftmostDescendant(Node a, Node b)
    {
        while (a != null)
        {
            if (a == b)
            {
                return true;
            }

            Element parent = a.getParentElement();
            if (parent == null)
            {
                return false; // sanity
            }
            if (a != parent.getFirstChild())
            {
                return false;
            }

            a = parent;
        }

        return false; // sanity
    }

    private NodeCollector nodeCollector = new NodeCollector();
    private Traversal.NodeMatcher nodeMatcher = new Traversal.NodeMatcher();

    /**
     * Finds out which nodes should be discarded as part of the prune operation.
     * Collects them in the {@link Node}-&gt;{@link Node} map which is being
     * given as argument.
     *
     * @param ancestor the ancestor element
     * @param begin the first node to remove
     * @param end the last node to remove
     * @param discardable a map to collect the discardable nodes
     */
    private void
    collectDiscardableNodes(Element ancestor, Node begin, Node end,
                            IdentityHashMap<Node,Node> discardable)
    {
        nodeCollector.initialize(end, discardable);

        Traversal.traverseFrom(begin, nodeCollector);

        // A parent of begin is collected too when begin is its first child and either its last
        // child is already collected or end is its rightmost leaf, meaning the range covers the
        // whole parent. The climb never adds ancestor itself.
        Node x = begin;
        Element y = x.getParentElement();
        while (y != ancestor && x == y.getFirstChild())
        {
            Node lastChild = y.getLastChild();
            if (discardable.containsKey(lastChild) ||
                isRightmostDescendant(end, lastChild))
            {
                discardable.put(y, y);
                x = y;
                y = x.getParentElement();
            }
            else
            {
                break;
            }
        }

        // The same test runs from the end side. A parent whose last child is end, and whose first
        // child is collected or has begin as its leftmost leaf, is covered whole.
        x = end;
        y = x.getParentElement();
        while (y != ancestor && x == y.getLastChild())
        {
            Node firstChild = y.getFirstChild();
            if (discardable.containsKey(firstChild) ||
                isLeftmostDescendant(begin, firstChild))
            {
                discardable.put(y, y);
                x = y;
                y = x.getParentElement();
            }
            else
            {
                break;
            }
        }
    }

    private void
    pruneNodes(Element ancestor, Node begin, Node end,
               IdentityHashMap<Element,ElementType> elementTypes)
    {
        IdentityHashMap<Node,Node> discardableNodes = new IdentityHashMap<Node,Node>();
        collectDiscardableNodes(ancestor, begin, end, discardableNodes);

        pruneNodes(ancestor, discardableNodes, elementTypes);
    }

    /**
     * Removes from ancestor the span between its first and last discardable children, then
     * recurses into every remaining child element. Children of a non-editable element are kept,
     * but its descendants are still visited.
     */
    private void
    pruneNodes(Element ancestor,
               IdentityHashMap<Node,Node> discardableNodes,
               IdentityHashMap<Element,ElementType> elementTypes)
    {
        if (ancestor.isEditable())
        {
            Node begin = null;
            Node end = null;
            int bpos = -1;
            int epos = -1;
            boolean canRemove = false;

            // bpos and epos are the child indexes of the first and last discardable children.
            // Every child between them is removed as well, whether collected or not.
            int pos = 0;
            for (Node child = ancestor.getFirstChild(); child != null;
                 child = child.getNextSibling())
            {
                if (discardableNodes.containsKey(child))
                {
                    canRemove = true;
                    if (bpos < 0)
                    {
                        bpos = pos;
                        begin = child;
                    }

                    epos = pos;
                    end = child;
                }

                pos++;
            }

            // Ensure that we remove a sequence of sibling
            // which either all belong to the same inclusion or
            // all belong to no inclusion.
            if (canRemove)
            {
                // ia is kept only if begin's inclusion also owns the previous sibling. In that
                // case the inclusion starts before the range and would otherwise be cut in two.
                Inclusion ia = begin.getInclusion();
                if (ia != null)
                {
                    Node beginPrev = begin.getPreviousSibling();
                    if (beginPrev == null || beginPrev.getInclusion() != ia)
                    {
                        ia = null;
                    }
                }

                if (ia != null)
                {
                    // Moves the start past the nodes of that inclusion. If every node up to end
                    // belongs to it, bpos passes epos and nothing is removed.
                    for (Node child = begin; child != null; )
                    {
                        Node next = child.getNextSibling();

                        if (child.getInclusion() == ia)
                        {
                            bpos++;
                            begin = next;
                        }

                        if (child == end)
                        {
                            break;
                        }

                        child = next;
                    }

                    canRemove = bpos <= epos;
                }
            }

            // ------------------------------
            if (canRemove)
            {
                // The same rule applies at the end: an inclusion that goes on after end is trimmed
                // off the end of the range.
                Inclusion ib = end.getInclusion();
                if (ib != null)
                {
                    Node endNext = end.getNextSibling();
                    if (endNext == null || endNext.getInclusion() != ib)
                    {
                        ib = null;
                    }
                }

                if (ib != null)
                {
                    for (Node child = end; child != null; )
                    {
                        Node prev = child.getPreviousSibling();

                        if (child.getInclusion() == ib)
                        {
                            epos--;
                            end = prev;
                        }

                        if (child == begin)
                        {
                            break;
                        }

                        child = prev;
                    }

                    canRemove = bpos <= epos;
                }
            }
            // ------------------------------

            if (canRemove)
            {
                // Copies built by ElementCopier carry their types in elementTypes, while other
                // elements get theirs from documentType. An unknown type falls back to
                // AnyElementType.
                ElementType elementType = (elementTypes != null ?
                                           elementTypes.get(ancestor) :
                                           documentType.getElementType(ancestor));
                if (elementType == null)
                {
                    elementType = AnyElementType.INSTANCE;
                }

                if (elementType.getStructure(ancestor, false, structure))
                {
                    Item[] itemList = new Item[structure.childNodeItemCount];

                    // Shrink the range from its beginning until what
                    // remains is valid.
                    for (; bpos <= epos; bpos++)
                    {
                        // itemList holds the items of the children kept, those outside [bpos,
                        // epos]. For children 0 to 4 with range 1..3, the tries remove 1..3, then
                        // 2..3, then 3..3. If none validates, bpos ends at epos+1 and nothing is
                        // removed.
                        int xi = 0;
                        int x = 0;
                        for (Node child = ancestor.getFirstChild(); child != null;
                             child = child.getNextSibling())
                        {
                            if (x < bpos || x > epos)
                            {
                                itemList[xi++] = structure.childNodeItems[x];
                            }
                            x++;
                        }

                        if (elementType.checkElementStructure(structure.attributeFields,
                                                              structure.attributeFieldCount,
                                                              itemList,
                                                              xi))
                        {
                            break;
                        }
                    }
                }
                else
                {
                    // No valid structure was found. With both bounds at -1, no child index
                    // matches, so no child is removed below.
                    epos = bpos = -1;
                }

                boolean normalizeText = false;

                int x = 0;
                for (Node child = ancestor.getFirstChild(); child != null; )
                {
                    Node next = child.getNextSibling();
                    if (x >= bpos && x <= epos)
                    {
                        ancestor.removeChild(child);
                        normalizeText = true;
                    }
                    x++;
                    child = next;
                }

                // Text is normalized only when at least one child was removed.
                if (normalizeText)
                {
                    EditUtil.normalizeText(ancestor, elementType);
                }
            }
        }

        for (Node child = ancestor.getFirstChild(); child != null;
             child = child.getNextSibling())
        {
            if (child.getType() == Node.Type.ELEMENT)
            {
                pruneNodes((Element)child, discardableNodes, elementTypes);
            }
        }
    }

    /**
     * Copies the region beginning at the 1st specified location and ending
     * at the 2nd specified location and returns this copy serialized as a
     * string.
     *
     * @param begin the first text node
     * @param beginOffset index in <code>begin</code>'s text of the 1st char
     *        to copy (0-based)
     * @param end the last text node
     * @param endOffset index in <code>end</code>'s text of the last char to
     *        copy (0-based)
     * @return the serialized copy, the empty string if there is nothing to
     *         copy, or null if the specified locations are invalid
     */
    public String
    copy(TextNode begin, int beginOffset, TextNode end, int endOffset)
    {
        Node[] nodes = doCopy(begin, beginOffset, end, endOffset);
        if (nodes == null)
        {
            return null;
        }
        if (nodes.length == 0)
        {
            return "";
        }

        // The copy is serialized with the prefix preferences of begin's document, when begin
        // belongs to one.
        PrefixEntry[] prefixes = null;
        Document doc = begin.getDocument();
        if (doc != null)
        {
            prefixes = doc.getPrefixPreferences(false);
        }

        return ClipboardFormat.format(nodes, nodes.length, prefixes, true);
    }

    /**
     * Copies the region beginning at the 1st specified location and ending
     * at the 2nd specified location.
     *
     * @return the copied nodes, an empty array if there is nothing to copy,
     *         or null if the specified locations are invalid
     */
    public Node[]
    doCopy(TextNode begin, int beginOffset, TextNode end, int endOffset)
    {
        switch (EditUtil.checkRange(begin, beginOffset, end, endOffset))
        {
          case INVALID:
            return null;

          case REVERSED:
            // Swap begin and end.
          {
            TextNode swappedNode = begin;
            begin = end;
            end = swappedNode;

            int swappedOffset = beginOffset;
            beginOffset = endOffset;
            endOffset = swappedOffset;
          }
            break;

          default:
            break;
        }

        Element ancestor = findCommonAncestor(begin, end);

        // Children of ancestor containing begin and end.
        Node first = null;
        for (Node x = begin; x != null; )
        {
            Node parent = x.getParent();
            if (parent == ancestor)
            {
                first = x;
                break;
            }
            x = parent;
        }

        Node last = null;
        for (Node x = end; x != null; )
        {
            Node parent = x.getParent();
            if (parent == ancestor)
            {
                last = x;
                break;
            }
            x = parent;
        }

        boolean clipFirst = true;
        // A range that starts at the very end of first's last leaf copies nothing of first.
        // Copying then begins at its next sibling, unclipped.
        if (beginOffset == begin.getTextLength() &&
            isRightmostDescendant(begin, first))
        {
            first = first.getNextSibling();
            clipFirst = false;
        }

        boolean clipLast = true;
        // Likewise, a range that ends at offset 0 of last's first leaf leaves last out.
        if (endOffset == 0 &&
            isLeftmostDescendant(end, last))
        {
            last = last.getPreviousSibling();
            clipLast = false;
        }

        // The result is empty when the trimmed bounds cross. For example, begin at the end of one
        // paragraph and end at offset 0 of the next yields first as the second paragraph and last
        // as the first.
        if (first == null || last == null ||
            !isFollowingSibling(first, last))
        {
            return new Node[0];
        }

        // Inclusions only partly copied.
        Inclusion firstInclusion = first.getInclusion();
        // firstInclusion is kept only when first's inclusion also owns its previous sibling, so
        // the copy cuts that inclusion. lastInclusion follows the same rule with the next sibling.
        Node firstPrev = first.getPreviousSibling();
        if (firstPrev == null || firstPrev.getInclusion() != firstInclusion)
        {
            firstInclusion = null;
        }

        Inclusion lastInclusion = last.getInclusion();
        Node lastNext = last.getNextSibling();
        if (lastNext == null || lastNext.getInclusion() != lastInclusion)
        {
            lastInclusion = null;
        }

        if (first == last)
        {
            if (first.getType() == Node.Type.ELEMENT)
            {
                IdentityHashMap<Element,ElementType> elementTypes =
                    new IdentityHashMap<Element,ElementType>();
                // ElementCopier repoints offset1 and offset2 to the copied text nodes, so the
                // pruning below works on the copy and leaves the document alone.
                TextOffset offset1 =
                    clipFirst ? new TextOffset(begin, beginOffset) : null;
                TextOffset offset2 =
                    clipLast ? new TextOffset(end, endOffset) : null;

                Element copy = copier.run((Element)first, documentType,
                                          elementTypes, offset1, offset2);
                discardInclusion(copy, firstInclusion, lastInclusion);

                // Pruning with a null start removes everything in the copy before offset1. Pruning
                // with a null end removes everything after offset2.
                if (clipFirst)
                {
                    prune(copy, null, -1, offset1.text, offset1.offset,
                          elementTypes);
                }
                if (clipLast)
                {
                    prune(copy, offset2.text, offset2.offset, null, -1,
                          elementTypes);
                }

                return new Node[] { copy };
            }

            // A first that is not an element is a leaf, so here it is both begin and end, and both
            // offsets apply to it directly.
            TextNode copy = (TextNode)first.copy();
            discardInclusion(copy, firstInclusion, lastInclusion);

            // The end is clipped before the start so endOffset still indexes the unshortened text.
            // For "abcdef" with offsets 1 and 4, this leaves "abcd", then "bcd".
            if (clipLast && copy.isEditable())
            {
                copy.deleteText(endOffset, copy.getTextLength() - endOffset);
            }
            if (clipFirst && copy.isEditable())
            {
                copy.deleteText(0, beginOffset);
            }

            return new Node[] { copy };
        }

        // Counts the siblings from first to last so the result array has exactly that size.
        int count = 0;
        for (Node x = first; x != null; x = x.getNextSibling())
        {
            count++;
            if (x == last)
            {
                break;
            }
        }

        Node[] copies = new Node[count];
        int index = 0;

        for (Node x = first; x != null; x = x.getNextSibling())
        {
            Node copy;

            if (x == first)
            {
                if (x.getType() == Node.Type.ELEMENT)
                {
                    IdentityHashMap<Element,ElementType> elementTypes =
                        new IdentityHashMap<Element,ElementType>();
                    TextOffset offset1 =
                        clipFirst ? new TextOffset(begin, beginOffset) : null;

                    Element elementCopy = copier.run((Element)x, documentType,
                                                     elementTypes, offset1, null);
                    discardInclusion(elementCopy, firstInclusion, lastInclusion);

                    if (clipFirst)
                    {
                        prune(elementCopy, null, -1, offset1.text, offset1.offset,
                              elementTypes);
                    }

                    copy = elementCopy;
                }
                else
                {
                    TextNode textCopy = (TextNode)x.copy();
                    discardInclusion(textCopy, firstInclusion, lastInclusion);

                    if (clipFirst && textCopy.isEditable())
                    {
                        textCopy.deleteText(0, beginOffset);
                    }

                    copy = textCopy;
                }
            }
            else if (x == last)
            {
                if (x.getType() == Node.Type.ELEMENT)
                {
                    IdentityHashMap<Element,ElementType> elementTypes =
                        new IdentityHashMap<Element,ElementType>();
                    TextOffset offset2 =
                        clipLast ? new TextOffset(end, endOffset) : null;

                    Element elementCopy = copier.run((Element)x, documentType,
                                                     elementTypes, null, offset2);
                    discardInclusion(elementCopy, firstInclusion, lastInclusion);

                    if (clipLast)
                    {
                        prune(elementCopy, offset2.text, offset2.offset, null, -1,
                              elementTypes);
                    }

                    copy = elementCopy;
                }
                else
                {
                    TextNode textCopy = (TextNode)x.copy();
                    discardInclusion(textCopy, firstInclusion, lastInclusion);

                    if (clipLast && textCopy.isEditable())
                    {
                        textCopy.deleteText(endOffset,
                                            textCopy.getTextLength() - endOffset);
                    }

                    copy = textCopy;
                }
            }
            else
            {
                // Siblings strictly between first and last are copied whole.
                copy = x.copy();
                discardInclusion(copy, firstInclusion, lastInclusion);
            }

            copies[index++] = copy;

            if (x == last)
            {
                break;
            }
        }

        return copies;
    }

    /**
     * True when b is a or one of a's following siblings.
     */
    private static final boolean isFollowingSibling(Node a, Node b)
    {
        for (; a != null; a = a.getNextSibling())
        {
            if (a == b)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * A copy outside any inclusion loses its source properties, and so do its descendants outside
     * inclusions. A copy in an inclusion cut by the range loses its inclusion properties. A copy
     * in an inclusion copied whole keeps them.
     */
    private static final void
    discardInclusion(Node node, Inclusion firstInclusion, Inclusion lastInclusion)
    {
        Inclusion inclusion = node.getInclusion();
        if (inclusion == null)
        {
            removeSourceProperties(node);
        }
        else if (inclusion == firstInclusion || inclusion == lastInclusion)
        {
            node.removeProperties(INCLUSION_PROPERTIES, true);
        }
    }

    private static final void removeSourceProperties(Node node)
    {
        node.removeProperties(SOURCE_PROPERTIES, false);

        if (node.getType() == Node.Type.ELEMENT)
        {
            for (Node child = ((Element)node).getFirstChild(); child != null; )
            {
                Node next = child.getNextSibling();

                // A child that belongs to an inclusion is left unchanged, together with the
                // following siblings of the same inclusion.
                Inclusion inclusion = child.getInclusion();
                if (inclusion != null)
                {
                    // Skip the siblings belonging to the same inclusion.
                    while (next != null && next.getInclusion() == inclusion)
                    {
                        next = next.getNextSibling();
                    }
                }
                else
                {
                    removeSourceProperties(child);
                }

                child = next;
            }
        }
    }

    private static final class ElementCopierInfo
    {
        public Element elementCopy;
        public ElementType type;
        public Structure structure;
    }

    /**
     * Traversal handler that builds a detached copy of one element subtree. It records each copied
     * element's type in elementTypes. When a copied text node is the one referred to by offset1 or
     * offset2, it repoints that offset to the copy. The stack holds one entry per open element.
     */
    private static final class ElementCopier
    implements Traversal.Handler
    {
        private DocumentType documentType;
        private IdentityHashMap<Element,ElementType> elementTypes;
        private TextOffset offset1;
        private TextOffset offset2;

        // ElementCopierInfo.
        private Stack<ElementCopierInfo> stack;

        public
        ElementCopier()
        {
            stack = new Stack<ElementCopierInfo>();
        }

        public Element
        run(Element element, DocumentType documentType,
            IdentityHashMap<Element, ElementType> elementTypes,
            TextOffset offset1, TextOffset offset2)
        {
            this.documentType = documentType;
            this.elementTypes = elementTypes;
            this.offset1 = offset1; // may be null
            this.offset2 = offset2; // may be null

            Element copy = null;
            try
            {
                copy = (Element)
                    Traversal.traverse(element, this);
            }
            finally
            {
                // Reset even when the traversal fails, so the reused copier starts with an empty
                // stack and keeps no references to the last document.
                while (!stack.empty())
                {
                    stack.pop();
                }

                this.documentType = null;
                this.elementTypes = null;
                this.offset1 = null;
                this.offset2 = null;
            }

            return copy;
        }

        public Object processComment(Comment c)
        {
            return processTextNode(c);
        }

        public Object processPI(ProcessingInstruction pi)
        {
            return processTextNode(pi);
        }

        public Object processText(Text t)
        {
            return processTextNode(t);
        }

        private Object processTextNode(TextNode oldNode)
        {
            TextNode newNode = (TextNode)oldNode.copy();

            if (offset1 != null && offset1.text == oldNode)
            {
                offset1.text = newNode;
            }
            if (offset2 != null && offset2.text == oldNode)
            {
                offset2.text = newNode;
            }

            // The traversal starts at an element, so a text node always finds an open element on
            // the stack.
            ElementCopierInfo info = stack.peek();
            info.elementCopy.appendChild(newNode);

            return null;
        }

        public Object enterElement(Element e)
        {
            Element copy = new Element(e.getName());
            e.copyProperties(copy);

            if (e.getAttributeCount() > 0)
            {
                for (Iterator i = e.getAttributes(); i.hasNext(); )
                {
                    Attribute attr = (Attribute)i.next();
                    copy.putAttribute(attr.name, attr.value);
                }
            }

            ElementType elementType;

            // Painstakingly determine elementType and structure.
            if (stack.empty())
            {
                // The root copy gets its type from the original element. Nested copies get theirs
                // from the parent's structure.
                elementType = documentType.getElementType(e);
            }
            else
            {
                ElementCopierInfo parentInfo = stack.peek();

                Element parentCopy = parentInfo.elementCopy;
                ElementType parentType = parentInfo.type;
                Structure parentStructure = parentInfo.structure;

                // The copy is appended before its index is read. Children are copied in order, so
                // this index equals the original's index and selects its item in the parent's
                // structure.
                parentCopy.appendChild(copy);
                int index = parentCopy.indexOfChild(copy);

                elementType = parentType.getChildElementType
                ((Field)parentStructure.childNodeItems[index], e);
            }

            if (elementType == null)
            {
                elementType = AnyElementType.INSTANCE;
            }

            // Each element gets a fresh Structure, because it stays on the stack while the
            // element's children are copied.
            Structure structure = new Structure();

            if (!elementType.getStructure(e, false, structure))
            {
                // Do our best anyway...
                elementType = new LaxElementType(elementType);
                elementType.getStructure(e, false, structure);
            }

            elementTypes.put(copy, elementType);

            ElementCopierInfo info = new ElementCopierInfo();
            info.elementCopy = copy;
            info.type = elementType;
            info.structure = structure;

            stack.push(info);

            return null;
        }

        public Object leaveElement(Element e)
        {
            // Returning the root copy from leaveElement ends the traversal and becomes the result
            // of run.
            ElementCopierInfo info = stack.pop();
            if (stack.empty())
            {
                return info.elementCopy; // done
            }
            else
            {
                return null; // continue traversal
            }
        }
    }

    /**
     * Scratch objects reused by every call. Each is reset or refilled before use.
     */
    private TextCollector textCollector =
    new TextCollector();
    private TextRangeList rangeList =
    new TextRangeList();
    private ElementCopier copier = new ElementCopier();
    private TextTransferEvent textTransferEvent = new TextTransferEvent();
    private ReplaceInfo replaceInfo = new ReplaceInfo();

    /**
     * Tests whether {@link #cut(TextNode,int,TextNode,int)}
     * may succeed when called with the same parameters.
     */
    public boolean
    canCut(TextNode begin, int beginOffset, TextNode end, int endOffset)
    {
        return canDelete(begin, beginOffset, end, endOffset);
    }

    /**
     * Deletes the region beginning at the 1st specified location and ending at
     * the 2nd specified location and returns a copy.
     *
     * @param begin the first text node
     * @param beginOffset index in <code>begin</code>'s text of the 1st char
     *        to cut (0-based)
     * @param end the last text node
     * @param endOffset index in <code>end</code>'s text of the last char to
     *        cut (0-based)
     * @return the cut region serialized as a string,
     *         or null if the specified locations are invalid
     */
    public String
    cut(TextNode begin, int beginOffset, TextNode end, int endOffset)
    {
        // Copied first, because delete changes the tree the copy is taken from. copy has already
        // rejected an invalid range.
        String copied = copy(begin, beginOffset, end, endOffset);
        if (copied == null)
        {
            return null;
        }

        delete(begin, beginOffset, end, endOffset);

        return copied;
    }

    /**
     * Deletes the region beginning at the 1st specified location and ending at
     * the 2nd specified location and returns a copy.
     * <p>
     * The 1st location is removed and the 2nd location is restored to its
     * original position once the deletion has taken place.
     * </p>
     *
     * @param begin the first text location
     * @param end the last text location
     * @return the cut region serialized as a string,
     *         or null if the specified locations are invalid
     * @see #cut(TextNode,int,TextNode,int)
     */
    public String
    cut(TextLocation begin, TextLocation end)
    {
        TextNode beginText = begin.getTextNode();
        int beginOffset = begin.getOffset();
        TextNode endText = end.getTextNode();
        int endOffset = end.getOffset();
        boolean forward = true;

        switch (EditUtil.checkRange(beginText, beginOffset, endText, endOffset))
        {
          case INVALID:
            return null;

          case REVERSED:
            // Swap begin and end.
          {
            TextNode swappedNode = beginText;
            beginText = endText;
            endText = swappedNode;

            int swappedOffset = beginOffset;
            beginOffset = endOffset;
            endOffset = swappedOffset;

            forward = false;
          }
            break;

          default:
            break;
        }

        // The end location is captured as in delete(TextLocation,TextLocation): counted from the
        // end when it follows the region, from the beginning when it precedes it.
        long endPosition = (forward ?
                            end.getPositionFromEnd() : end.getPositionFromBegin());
        MarkManager manager = end.getManager();
        if (manager != null)
        {
            manager.beginMark();
        }

        String retval = cut(beginText, beginOffset, endText, endOffset);
        if (retval != null)
        {
            begin.remove();

            // Restore end location to its original position.
            if (forward)
            {
                end.setPositionFromEnd(endPosition);
            }
            else
            {
                end.setPositionFromBegin(endPosition);
            }
        }

        if (manager != null)
        {
            manager.endMark();
        }

        return retval;
    }

    /**
     * Tests whether pasting the nodes serialized in the specified string
     * (see {@link #copy(TextNode,int,TextNode,int)})
     * in the region beginning at the first specified location and ending
     * at the 2nd specified location is allowed.
     *
     * @param begin first text node
     * @param beginOffset index within {@link TextNode#getText begin's text}
     *        of the first char to replace (0-based)
     * @param end last text node
     * @param endOffset index within {@link TextNode#getText end's text}
     *        of the last char to replace (0-based)
     * @param nodes serialized nodes to be pasted
     * @return true if the {@link #paste(TextNode,int,TextNode,int,String)}
     *         method may succeed
     *         when called with the same parameters and false otherwise
     */
    public boolean
    canPaste(TextNode begin, int beginOffset, TextNode end, int endOffset,
             String nodes)
    {
        return doCanPaste(begin, beginOffset, end, endOffset,
                          XMLClipboard.getInstance().getNodes(nodes));
    }

    /**
     * Tests whether pasting the specified nodes
     * in the region beginning at the first specified location and ending
     * at the 2nd specified location is allowed.
     *
     * @param begin first text node
     * @param beginOffset index within {@link TextNode#getText begin's text}
     *        of the first char to replace (0-based)
     * @param end last text node
     * @param endOffset index within {@link TextNode#getText end's text}
     *        of the last char to replace (0-based)
     * @param nodes nodes to be pasted
     * @return true if the {@link #paste(TextNode,int,TextNode,int,Node[])}
     *         method may succeed
     *         when called with the same parameters and false otherwise
     */
    public boolean
    canPaste(TextNode begin, int beginOffset, TextNode end, int endOffset,
             Node[] nodes)
    {
        return doCanPaste(begin, beginOffset, end, endOffset, nodes);
    }

    /**
     * Tests whether pasting plain text in the region beginning at the first
     * specified location and ending at the 2nd specified location is allowed.
     *
     * @param begin first text node
     * @param beginOffset index within {@link TextNode#getText begin's text}
     *        of the first char to replace (0-based)
     * @param end last text node
     * @param endOffset index within {@link TextNode#getText end's text}
     *        of the last char to replace (0-based)
     * @return true if the {@link #pasteText(TextNode,int,TextNode,int,String)}
     *         method may succeed
     *         when called with the same parameters and false otherwise
     */
    public boolean
    canPasteText(TextNode begin, int beginOffset, TextNode end, int endOffset)
    {
        return doCanPaste(begin, beginOffset, end, endOffset,
                          XMLClipboard.PLAIN_TEXT_NODES);
    }

    // Method that tests possible success if the specified nodes were pasted
    // in the region beginning at the the first specified location and ending
    // at the 2nd specified location.
    //
    // First do some quick sanity tests.
    // Then check the element structure resulting from the replacement.
    private boolean
    doCanPaste(TextNode begin, int beginOffset, TextNode end, int endOffset,
               Node[] nodes)
    {
        if (!checkEditableOffsets(begin, beginOffset, end, endOffset))
        {
            return false;
        }

        // Plain text inside a single node is a char insertion, which the editability check above
        // already covers.
        if (XMLClipboard.isPlainText(nodes))
        {
            if (begin == end)
            {
                return true;
            }
        }
        else
        {
            Document doc = begin.getDocument();
            if (!canPasteInclusions(doc, nodes))
            {
                return false;
            }
        }

        if (!compileReplace(begin, beginOffset, end, endOffset, replaceInfo))
        {
            return false;
        }

        if (!canReplace(replaceInfo))
        {
            return false;
        }

        ElementType elementType = documentType.getElementType(replaceInfo.element);
        if (elementType == null)
        {
            elementType = AnyElementType.INSTANCE;
        }

        // Builds the child list as it would be after the paste, then validates it without
        // completion. For example, children [A, t, B] with t replaced by [X, Y] give [A, X, Y, B].
        Node[] itemNodeList = nodes;
        // Sized for every current child plus every pasted node, the most this list can hold.
        Node[] newItemNodeList = getNodeList(replaceInfo.element.getChildCount() + itemNodeList.length);
        int n = 0;

        if (replaceInfo.insertBefore == null && replaceInfo.replaceText == null)
        {
            for (Node x = replaceInfo.element.getFirstChild(); x != null;
                 x = x.getNextSibling())
            {
                if (x == replaceInfo.replaceFrom)
                {
                    for (int xi = 0; xi < itemNodeList.length; xi++)
                    {
                        newItemNodeList[n++] = itemNodeList[xi];
                    }

                    // Jumps to replaceTo, and the loop step then moves past it.
                    x = replaceInfo.replaceTo;
                }
                else
                {
                    newItemNodeList[n++] = x;
                }
            }
        }
        else
        {
            if (replaceInfo.replaceText != null)
            {
                // A text edit is checked as an insertion. At the end of the text it goes before
                // the next sibling (null meaning append); anywhere else it goes before the text
                // node itself.
                if (replaceInfo.replaceOffset == replaceInfo.replaceText.getTextLength())
                {
                    replaceInfo.insertBefore = replaceInfo.replaceText.getNextSibling();
                }
                else
                {
                    replaceInfo.insertBefore = replaceInfo.replaceText;
                }
            }

            for (Node x = replaceInfo.element.getFirstChild(); x != null;
                 x = x.getNextSibling())
            {
                if (x == replaceInfo.insertBefore)
                {
                    for (int xi = 0; xi < itemNodeList.length; xi++)
                    {
                        newItemNodeList[n++] = itemNodeList[xi];
                    }
                }

                newItemNodeList[n++] = x;
            }

            // A null insertBefore means the nodes go after the last child.
            if (replaceInfo.insertBefore == null)
            {
                for (int xi = 0; xi < itemNodeList.length; xi++)
                {
                    newItemNodeList[n++] = itemNodeList[xi];
                }
            }
        }

        Attribute[] attributeList =
        replaceInfo.element.getAllAttributes();

        return elementType.getElementStructure(attributeList,
                                               attributeList.length,
                                               newItemNodeList,
                                               n,
                                               false, // do not complete
                                               structure);
    }

    /**
     * Pastes nodes deserialized from a string into the region bounded by
     * the two specified locations.
     *
     * @param begin first text node
     * @param beginOffset index within {@link TextNode#getText begin's text}
     *        of the first char to replace (0-based)
     * @param end last text node
     * @param endOffset index within {@link TextNode#getText end's text}
     *        of the last char to replace (0-based)
     * @param nodes serialized nodes to be pasted
     * @return the pasted nodes or null if this operation fails
     */
    public Node[]
    paste(TextNode begin, int beginOffset, TextNode end, int endOffset,
          String nodes)
    {
        return paste(begin, beginOffset, end, endOffset,
                     XMLClipboard.getInstance().copyNodes(nodes),
                     true);
    }

    /**
     * Pastes the specified nodes.
     *
     * @param begin first text node
     * @param beginOffset index within {@link TextNode#getText begin's text}
     *        of the first char to replace (0-based)
     * @param end last text node
     * @param endOffset index within {@link TextNode#getText end's text}
     *        of the last char to replace (0-based)
     * @param nodes nodes to be pasted
     * @return the pasted nodes or null if this operation fails
     */
    public Node[]
    paste(TextNode begin, int beginOffset, TextNode end, int endOffset,
          Node[] nodes)
    {
        return paste(begin, beginOffset, end, endOffset,
                     nodes, true);
    }

    /**
     * Pastes plain text specified as string
     * in the region bounded by the two specified locations.
     *
     * @param begin first text node
     * @param beginOffset index within {@link TextNode#getText begin's text}
     *        of the first char to replace (0-based)
     * @param end last text node
     * @param endOffset index within {@link TextNode#getText end's text}
     *        of the last char to replace (0-based)
     * @param text text to be pasted
     * @return the pasted nodes or null if this operation fails
     */
    public Node[]
    pasteText(TextNode begin, int beginOffset, TextNode end, int endOffset,
              String text)
    {
        return paste(begin, beginOffset, end, endOffset,
                     XMLClipboard.wrapPlainText(text),
                     true);
    }

    // Pastes the specified nodes; the pasted nodes are trimmed
    // if trim is true.
    public Node[]
    paste(TextNode begin, int beginOffset, TextNode end, int endOffset,
          Node[] nodes, boolean trim)
    {
        // A non-null s means the nodes are pasted as plain text.
        String s = XMLClipboard.getPlainText(nodes); // may be null

        // Plain text pasted inside a single text node: simply insert chars.
        if (begin == end && s != null)
        {
            if (!pasteChars(begin, beginOffset, end, endOffset, s))
            {
                return null;
            }

            s = filterText(s, end);
            // The returned node is a new, detached node of begin's kind holding the filtered text.
            // The tree itself was changed by pasteChars.
            TextNode pastedNode;
            switch (begin.getType())
            {
              case PROCESSING_INSTRUCTION:
                pastedNode = new ProcessingInstruction(((ProcessingInstruction)end).getTarget(), s);
              break;

              case COMMENT:
                pastedNode = new Comment(s);
              break;

              default:
                pastedNode = new Text(s);
              break;
            }

            return new Node[] { pastedNode };
        }
        else
        {
            if (!compileReplace(begin, beginOffset, end, endOffset, replaceInfo))
            {
                return null;
            }

            Node[] itemNodeList = nodes;
            if (s != null)
            {
                // Plain text spanning nodes becomes a single Text node, filtered for the element
                // that will contain it.
                Element parent;
                if (replaceInfo.replaceText != null)
                {
                    parent = replaceInfo.replaceText.getParentElement();
                }
                else
                {
                    parent = replaceInfo.element;
                }

                itemNodeList = new Node[] { new Text(filterText(s, parent)) };
            }

            Document doc = replaceInfo.element.getDocument();
            if (doc != null)
            {
                doc.beginEdit();
            }

            replace(replaceInfo, itemNodeList);

            if (doc != null)
            {
                // Trimming and prefix preferences apply only when the element belongs to a
                // document.
                if (trim)
                {
                    trimPastedNodes(itemNodeList);
                }

                // --- correct name spaces ---
                doc.addPrefixPreferences(replaceInfo.element,
                                         false,
                                         true);

                doc.endEdit();
            }

            return itemNodeList;
        }
    }

    /**
     * Pastes nodes deserialized from a string into the region bounded
     * by the two specified locations.
     *
     * @param begin first text location
     * @param end last text location
     * @param nodes serialized nodes to be pasted
     * @return the pasted nodes or null if this operation fails
     */
    public Node[]
    paste(TextLocation begin, TextLocation end, String nodes)
    {
        return doPaste(begin, end, XMLClipboard.getInstance().copyNodes(nodes));
    }

    /**
     * Pastes the specified nodes.
     *
     * @param begin first text location
     * @param end last text location
     * @param nodes nodes to be pasted
     * @return the pasted nodes or null if this operation fails
     */
    public Node[]
    paste(TextLocation begin, TextLocation end, Node[] nodes)
    {
        return doPaste(begin, end, nodes);
    }

    /**
     * Pastes plain text specified as string in the region bounded
     * by the two specified locations.
     *
     * @param begin first text location
     * @param end last text location
     * @param text text to be pasted
     * @return the pasted nodes or null if this operation fails
     */
    public Node[]
    pasteText(TextLocation begin, TextLocation end, String text)
    {
        return doPaste(begin, end, XMLClipboard.wrapPlainText(text));
    }

    private Node[]
    doPaste(TextLocation begin, TextLocation end, Node[] nodes)
    {
        TextNode beginText = begin.getTextNode();
        int beginOffset = begin.getOffset();
        TextNode endText = end.getTextNode();
        int endOffset = end.getOffset();
        boolean forward = true;

        switch (EditUtil.checkRange(beginText, beginOffset, endText, endOffset))
        {
          case INVALID:
            return null;

          case REVERSED:
            // Swap begin and end.
          {
            TextNode swappedNode = beginText;
            beginText = endText;
            endText = swappedNode;

            int swappedOffset = beginOffset;
            beginOffset = endOffset;
            endOffset = swappedOffset;

            forward = false;
          }
            break;

          default:
            break;
        }

        // The end location is captured as in delete(TextLocation,TextLocation), so it can be put
        // back after the paste.
        long endPosition = (forward ?
                            end.getPositionFromEnd() : end.getPositionFromBegin());
        MarkManager manager = end.getManager();
        if (manager != null)
        {
            manager.beginMark();
        }

        Node[] retval = paste(beginText, beginOffset, endText, endOffset,
                              nodes, true);
        if (retval != null)
        {
            begin.remove();

            // Restore end location to its original position.
            if (forward)
            {
                end.setPositionFromEnd(endPosition);
            }
            else
            {
                end.setPositionFromBegin(endPosition);
            }
        }

        if (manager != null)
        {
            manager.endMark();
        }

        return retval;
    }

    // ========================================================================

    private static final class ReplaceInfo
    {
        // Nodes (beginText,beginOffset), (endText,endOffset) bound the
        // range being replaced.
        public TextNode beginText;
        public int beginOffset;
        public TextNode endText;
        public int endOffset;

        // Common ancestor of 'beginText' and 'endText'.
        public Element element;

        // Children of 'element' between 'replaceFrom' and
        // 'replaceTo' inclusive must be replaced.
        public Node replaceFrom;
        public Node replaceTo;

        // A new child must be inserted immediately before
        // 'insertBefore' (if not null).
        public Node insertBefore;

        // A new child must be inserted at position replaceOffset in
        // text node replaceText (if not null).
        public TextNode replaceText;
        public int replaceOffset;
        public int replaceCount;

        // Elements and text nodes located after this node
        // (if not null) must be removed.
        public Node pruneRight;
        public TextNode pruneRightText;
        public int pruneRightOffset;

        // Elements and text nodes located before this node
        // (if not null) must be removed.
        public Node pruneLeft;
        public TextNode pruneLeftText;
        public int pruneLeftOffset;

        private ElementType elementType;

        public void
        reset()
        {
            this.beginText = null;
            this.endText = null;
            this.element = null;
            this.replaceFrom = null;
            this.replaceTo = null;
            this.insertBefore = null;
            this.replaceText = null;
            // -1 marks an unset offset or count.
            this.replaceOffset = -1;
            this.replaceCount = -1;
            this.pruneRight = null;
            this.pruneRightText = null;
            this.pruneRightOffset = -1;
            this.pruneLeft = null;
            this.pruneLeftText = null;
            this.pruneLeftOffset = -1;
            this.elementType = null;
        }

        // Lazily computes and caches the type of 'element'.
        public ElementType
        getElementType(DocumentType documentType)
        {
            // reset clears this cache, so the cached type never outlives one compileReplace.
            if (this.elementType == null)
            {
                this.elementType = documentType.getElementType(this.element);
                if (this.elementType == null)
                {
                    this.elementType = AnyElementType.INSTANCE;
                }
            }

            return this.elementType;
        }
    }

    // Necessary preliminaries to paste/replace.
    //
    // Ensure that b is after a
    // (swapping a and b if necessary)
    private boolean
    compileReplace(TextNode a, int aoffset, TextNode b, int boffset,
                   ReplaceInfo info)
    {
        // Ensure that a <= b (or exit).
        switch (EditUtil.checkRange(a, aoffset, b, boffset))
        {
          case INVALID:
            return false;

          case REVERSED:
            // Swap a and b.
          {
            TextNode swappedNode = a;
            a = b;
            b = swappedNode;

            int swappedOffset = aoffset;
            aoffset = boffset;
            boffset = swappedOffset;
          }
            break;

          default:
            break;
        }

        // Set ReplaceInfo
        info.reset();
        // canReplace and replace read only what is stored in info here.
        info.beginText = a;
        info.beginOffset = aoffset;
        info.endText = b;
        info.endOffset = boffset;

        Element ancestor = findCommonAncestor(a, b);
        info.element = ancestor;

        Node achild = null;
        // apos stays 1 only when aoffset is 0 and a is reached from achild through first
        // children alone. The range then starts exactly at the start of achild, so achild can
        // be replaced whole instead of pruned.
        int apos = 1;
        Node x = a;
        for (Tree y = null; x != null; x = y)
        {
            y = x.getParent();
            if (y == ancestor)
            {
                achild = x;
                break;
            }

            if (x != y.getFirstChild())
            {
                apos = 0;
            }
        }

        if (aoffset > 0)
        {
            apos = 0;
        }

        Node bchild = null;
        // Likewise, bpos stays 1 only when boffset equals b's length and b is reached from
        // bchild through last children alone. The range then ends exactly at the end of
        // bchild.
        int bpos = 1;
        x = b;
        for (Tree y = null; x != null; x = y)
        {
            y = x.getParent();
            if (y == ancestor)
            {
                bchild = x;
                break;
            }

            if (x != y.getLastChild())
            {
                bpos = 0;
            }
        }

        if (boffset < b.getTextLength())
        {
            bpos = 0;
        }

        // ancestor is the nearest common element of a and b, so achild and bchild are the same node
        // only when a and b are the same text node. That node is then either replaced whole or
        // edited in place.
        if (achild == bchild)
        {
            if (apos != 0 && bpos != 0)
            {
                // achild alone is the whole range
                info.replaceTo = achild;
                info.replaceFrom = achild;
            }
            else
            {
                // replace subset of one text node
                info.replaceText = a;
                info.replaceOffset = aoffset;
                info.replaceCount = boffset - aoffset;
            }
        }
        else
        {
            // ----------replace set of nodes from and to ------------------
            if (apos != 0)
            {
                info.replaceFrom = achild;
            }
            else
            {
                // delete end of node
                info.replaceFrom = achild.getNextSibling();

                info.pruneRight = achild;
                info.pruneRightText = a;
                info.pruneRightOffset = aoffset;
            }

            if (bpos != 0)
            {
                info.replaceTo = bchild;
            }
            else
            {
                // The range ends inside bchild. Replacement therefore stops at its previous
                // sibling, and the part of bchild before (b, boffset) is pruned.
                info.replaceTo = bchild.getPreviousSibling();

                // delete begin of node
                info.pruneLeft = bchild;
                info.pruneLeftText = b;
                info.pruneLeftOffset = boffset;
            }

            // Nothing between the two children: insert before the last one.
            if (info.replaceFrom == bchild &&
                info.replaceTo == achild)
            {
                // For children [P1, P2] with a inside P1 and b inside P2, replaceFrom is P2 and
                // replaceTo is P1. This inverted, empty span becomes an insertion before P2.
                info.replaceTo = null;
                info.replaceFrom = null;

                info.insertBefore = bchild;
            }
            // ---------------------------------------------------------
        }

        return true;
    }

    // Tests whether the replacement described by info is allowed.
    private boolean
    canReplace(ReplaceInfo info)
    {
        if (!info.element.isEditable())
        {
            return false;
        }

        if (info.replaceText != null)
        {
            TextNode context = info.replaceText;
            int offset = info.replaceOffset;
            Node node;

            // Inserting at either end of a text node leaves its text untouched, so only a split in
            // the middle needs the node to be editable.
            if (offset == context.getTextLength())
            {
                node = context.getNextSibling();
            }
            else if (offset == 0)
            {
                node = context;
            }
            else
            {
                if (!context.isEditable())
                {
                    return false;
                }

                node = context;
            }

            return Node.canInsertBefore(node);
        }
        else if (info.insertBefore != null)
        {
            return Node.canInsertBefore(info.insertBefore);
        }
        else
        {
            // tests replaceFrom and replaceTo not being protected
            return canReplaceRange(info.replaceFrom, info.replaceTo);
        }
    }

    private void
    replace(ReplaceInfo info, Node[] nodes)
    {
        // Partial first and last children are trimmed before the span between them is replaced.
        // Element children are pruned after or before the text location, and text children lose
        // their tail or head.
        if (info.pruneRight != null)
        {
            if (info.pruneRight.getType() == Node.Type.ELEMENT)
            {
                prune((Element)info.pruneRight,
                      info.pruneRightText, info.pruneRightOffset,
                      null, -1);
            }
            else
            {
                if (info.pruneRightText.isEditable())
                {
                    info.pruneRightText.deleteText(info.pruneRightOffset,
                                                   (info.pruneRightText.getTextLength() -
                                                    info.pruneRightOffset));
                }
            }
        }

        if (info.pruneLeft != null)
        {
            if (info.pruneLeft.getType() == Node.Type.ELEMENT)
            {
                prune((Element)info.pruneLeft,
                      null, -1,
                      info.pruneLeftText, info.pruneLeftOffset);
            }
            else
            {
                if (info.pruneLeftText.isEditable())
                {
                    info.pruneLeftText.deleteText(0, info.pruneLeftOffset);
                }
            }
        }

        if (info.replaceText != null)
        {
            // Deletes, then inserts at the same offset. For "abcdef" with offset 2 and count 2,
            // this leaves "abef", and the nodes go between "ab" and "ef".
            info.replaceText.deleteText(info.replaceOffset, info.replaceCount);
            insertNodes(info.replaceText, info.replaceOffset, nodes);
        }
        else if (info.insertBefore != null)
        {
            for (int xi = 0; xi < nodes.length; xi++)
            {
                info.element.insertChild(info.insertBefore, nodes[xi]);
            }
        }
        else // replaceText == null && replaceFrom != null
        {
            // Removes the children from replaceFrom up to, but not including, replaceTo.
            for (Node pos = info.replaceFrom; pos != info.replaceTo; )
            {
                Node next = pos.getNextSibling();
                info.element.removeChild(pos);
                pos = next;
            }

            // pos == end, del end and insert on the way
            Node pos = info.replaceTo;
            // Each node is inserted before the same anchor, so the nodes keep their order. A null
            // anchor appends them.
            Node anchor = pos.getNextSibling();
            info.element.removeChild(pos);
            pos = anchor;
            for (int xi = 0; xi < nodes.length; xi++)
            {
                info.element.insertChild(pos, nodes[xi]);
            }
        }

        // Normalizes with the type cached in info, which is computed once per compileReplace.
        ElementType elementType = info.getElementType(documentType);
        EditUtil.normalizeText(info.element, elementType);
    }

    // Insert the nodes at offset in context text.
    // If offset==context.getTextLength(), the nodes are inserted immediately
    // after context in the node tree; if offset==0, immediately before.
    // Otherwise, the nodes are inserted after breaking the text node into
    // two text nodes at offset.
    private void
    insertNodes(TextNode context, int offset, Node[] nodes)
    {
        int textLength = context.getTextLength();
        // An offset outside [0, length] is ignored, and nothing is inserted.
        if (offset < 0 || offset > textLength)
        {
            return;
        }

        Element parent = context.getParentElement();
        int count = nodes.length;

        if (offset == textLength)
        {
            Node nextSibling = context.getNextSibling();

            for (int xi = 0; xi < count; xi++)
            {
                parent.insertChild(nextSibling, nodes[xi]);
            }
        }
        else if (offset == 0)
        {
            for (int xi = 0; xi < count; xi++)
            {
                parent.insertChild(context, nodes[xi]);
            }
        }
        else
        {
            // Splits in the middle. For "abcdef" at offset 2, context keeps "ab", and "cdef" moves
            // to a new node of the same kind placed after it. The nodes then go between the two.
            char[] data = context.getTextChars();

            TextNode middle;
            switch (context.getType())
            {
              case PROCESSING_INSTRUCTION:
                middle = new ProcessingInstruction(((ProcessingInstruction)context).getTarget(),
                                                   data, offset, textLength-offset);
              break;

              case COMMENT:
                middle = new Comment(data, offset, textLength-offset);
              break;

              default:
                middle = new Text(data, offset, textLength-offset);
              break;
            }

            parent.insertChild(context.getNextSibling(), middle);

            Document document = parent.getDocument();
            if (document != null)
            {
                // Listeners are told about the moved text before it is deleted from context.
                textTransferEvent.initialize(this, context, offset, middle, 0, textLength - offset);
                document.notifyDocumentListeners(textTransferEvent);
            }

            context.deleteText(offset, textLength-offset);

            for (int xi = 0; xi < count; xi++)
            {
                parent.insertChild(middle, nodes[xi]);
            }
        }
    }

    // ========================================================================

    /**
     * Tests whether the region between the two specified locations
     * can be converted to an element.
     *
     * @param begin the first text node
     * @param beginOffset index in <code>begin</code>'s text of the 1st char
     *        to convert (0-based)
     * @param end the last text node
     * @param endOffset index in <code>end</code>'s text of the last char to
     *        convert (0-based)
     * @return true if a conversion may be successful
     */
    public boolean
    canConvert(TextNode begin, int beginOffset, TextNode end, int endOffset)
    {
        return canConvert(begin, beginOffset, end, endOffset, null) != Allow.NO;
    }

    public Allow
    canConvert(TextNode begin, int beginOffset, TextNode end, int endOffset,
               List<Field> results)
    {
        if (!checkEditableOffsets(begin, beginOffset, end, endOffset))
        {
            return Allow.NO;
        }

        if (!compileReplace(begin, beginOffset, end, endOffset, replaceInfo))
        {
            return Allow.NO;
        }

        if (!canReplace(replaceInfo))
        {
            return Allow.NO;
        }

        // replaceInfo holds the range with begin before end, whatever order the caller used.
        TextNode abegin = replaceInfo.beginText;
        int aoffset = replaceInfo.beginOffset;
        TextNode aend = replaceInfo.endText;
        int boffset = replaceInfo.endOffset;

        Node first;
        // Climbs to the children of the common element that contain each end of the range.
        for (first = abegin; first.getParent() != replaceInfo.element;
             first = first.getParent())
        {
        }

        Node last;
        for (last = aend; last.getParent() != replaceInfo.element;
             last = last.getParent())
        {
        }

        // Trims as doCopy does: a bound sitting at the very edge of first or last leaves that node
        // out.
        if (aoffset == abegin.getTextLength() &&
            isRightmostDescendant(abegin, first))
        {
            first = first.getNextSibling();
        }
        if (boffset == 0 &&
            isLeftmostDescendant(aend, last))
        {
            last = last.getPreviousSibling();
        }

        if (first == null || last == null ||
            !isFollowingSibling(first, last))
        {
            return Allow.NO;
        }

        int count = 0;
        for (Node x = first; x != null; x = x.getNextSibling())
        {
            count++;
            if (x == last)
            {
                break;
            }
        }

        Node[] list = getNodeList(count);
        int index = 0;
        for (Node x = first; x != null; x = x.getNextSibling())
        {
            list[index++] = x;

            if (x == last)
            {
                break;
            }
        }
        Node[] nodes = list;
        int nodeCount = index;

        // Substitute the nodes between 'first' and 'last' by a placeholder
        // item then check the resulting structure.

        ElementType elementType = documentType.getElementType(replaceInfo.element);
        if (elementType == null)
        {
            elementType = AnyElementType.INSTANCE;
        }

        Structure structure = new Structure();
        if (!elementType.getStructure(replaceInfo.element, false, structure))
        {
            // Do our best anyway...
            elementType = new LaxElementType(elementType);
            elementType.getStructure(replaceInfo.element, false, structure);
        }

        // One slot more than the children, to hold the placeholder for the new element.
        Item[] itemList = getItemList(structure.childNodeItemCount+1);
        int itemCount = 0;

        int substIndex = -1;

        // The replaced span collapses into one null placeholder at substIndex, and the items of
        // its children are skipped.
        if (replaceInfo.insertBefore == null && replaceInfo.replaceText == null)
        {
            int xi = 0;

            boolean replace = false;
            for (Node x = replaceInfo.element.getFirstChild(); x != null;
                 x = x.getNextSibling())
            {
                if (x == replaceInfo.replaceFrom)
                {
                    substIndex = itemCount;
                    itemList[itemCount++] = null;
                    replace = true;
                }

                if (replace)
                {
                    xi++;
                }
                else
                {
                    itemList[itemCount++] = structure.childNodeItems[xi++];
                }

                if (x == replaceInfo.replaceTo)
                {
                    replace = false;
                }
            }
        }
        else
        {
            // A text edit or an insertion becomes a placeholder before insertBefore, or at the end
            // when insertBefore is null.
            if (replaceInfo.replaceText != null)
            {
                if (replaceInfo.replaceOffset == replaceInfo.replaceText.getTextLength())
                {
                    replaceInfo.insertBefore = replaceInfo.replaceText.getNextSibling();
                }
                else
                {
                    replaceInfo.insertBefore = replaceInfo.replaceText;
                }
            }

            int xi = 0;

            for (Node x = replaceInfo.element.getFirstChild(); x != null;
                 x = x.getNextSibling())
            {
                if (x == replaceInfo.insertBefore)
                {
                    substIndex = itemCount;
                    itemList[itemCount++] = null;
                }

                itemList[itemCount++] = structure.childNodeItems[xi++];
            }

            if (replaceInfo.insertBefore == null)
            {
                substIndex = itemCount;
                itemList[itemCount++] = null;
            }
        }

        String whichPcData = null;
        // Only a range within a single text node passes its selected chars to checkPossibleField.
        if (abegin == aend)
        {
            whichPcData = abegin.getText().substring(aoffset, boffset);
        }

        Field[] children = elementType.getChildElementFields();
        ElementTemplates templates = getElementTemplates(replaceInfo.element);
        boolean ok = false;

        if (results != null)
        {
            results.clear();
        }

        // Each candidate field is tried in the placeholder. With a results list, every accepted
        // field is collected. Without one, the first accepted field ends the search.
        for (Field child : children)
        {
            if (checkPossibleField(replaceInfo.element, elementType, child,
                                   nodes, nodeCount,
                                   whichPcData, templates))
            {
                itemList[substIndex] = child;
                if (elementType.checkElementStructure(structure.attributeFields,
                                                      structure.attributeFieldCount,
                                                      itemList, itemCount))
                {
                    ok = true;
                    if (results != null)
                    {
                        results.add(child);
                    }
                    else
                    {
                        break;
                    }
                }
            }
        }

        // includingText becomes true only if the element may hold text and a node other than Text
        // lies between first and last.
        boolean includingText = EditUtil.mayContainText(elementType);
        if (includingText)
        {
            includingText = false;
            for (Node x = first; x != null; x = x.getNextSibling())
            {
                if (!(x instanceof Text))
                {
                    includingText = true;
                    break;
                }

                if (x == last)
                {
                    break;
                }
            }
        }

        if (includingText)
        {
            // A childless element met before aend stops the traversal early, and text conversion
            // is then not offered.
            emptyElementFinder.endText = aend;
            if (Traversal.traverseFrom(abegin, emptyElementFinder) != aend)
            {
                includingText = false;
            }
        }

        if (includingText)
        {
            // Finally, the text item itself must fit in the placeholder.
            itemList[substIndex] = TextItem.INSTANCE;
            if (!elementType.checkElementStructure(structure.attributeFields,
                                                   structure.attributeFieldCount,
                                                   itemList, itemCount))
            {
                includingText = false;
            }
        }

        return ((ok || includingText) ?
                ((includingText) ? Allow.YES_INCLUDING_TEXT : Allow.YES) :
                Allow.NO);
    }

    /**
     * Traversal handler that stops at endText or at the first element with no children, returning
     * whichever it meets first.
     */
    private final static class EmptyElementFinder
    extends Traversal.HandlerBase
    {
        public TextNode endText;

        public Object processComment(Comment c)
        {
            return processTextNode(c);
        }

        public Object processPI(ProcessingInstruction pi)
        {
            return processTextNode(pi);
        }

        public Object processText(Text text)
        {
            return processTextNode(text);
        }

        private Object processTextNode(TextNode t)
        {
            if (t == endText)
            {
                return endText;
            }

            return null;
        }

        public Object enterElement(Element element)
        {
            if (element.hasNoChildren())
            {
                return element;
            }

            return null;
        }
    }

    private EmptyElementFinder emptyElementFinder =
        new EmptyElementFinder();

    /**
     * Converts the region between the specified locations into
     * an element whose name is specified.
     * <p>
     * The nodes found in this region become children of the newly
     * created element.
     * </p>
     *
     * @param begin the first text node
     * @param beginOffset index in <code>begin</code>'s text of the 1st char
     *        to convert (0-based)
     * @param end the last text node
     * @param endOffset index in <code>end</code>'s text of the last char to
     *        convert (0-based)
     * @param field field of the element containing the region to be
     *        converted
     * @param elementName name of the element to be wrapped around the
     *        region
     * @return the newly created element or null if the conversion fails
     */
    public Element convert(TextNode begin, int beginOffset, TextNode end, int endOffset,
                           Field field, Name elementName)
    {
        return (Element)doConvert(begin, beginOffset, end, endOffset,
                                  field, elementName,
                                  null);
    }

    /**
     * Converts the region between the specified locations into
     * an element created from the specified template.
     * <p>
     * The nodes found in this region become children of the newly
     * created element.
     * </p>
     *
     * @param begin the first text node
     * @param beginOffset index in <code>begin</code>'s text of the 1st char
     *        to convert (0-based)
     * @param end the last text node
     * @param endOffset index in <code>end</code>'s text of the last char to
     *        convert (0-based)
     * @param field field of the element containing the region to be
     *        converted
     * @param elementTemplate template for the element to be wrapped around the
     *        region
     * @return the newly created element or null if the conversion fails
     */
    public Element convert(TextNode begin, int beginOffset, TextNode end, int endOffset,
                           Field field, ElementTemplate elementTemplate)
    {
        return (Element)doConvert(begin, beginOffset, end, endOffset,
                                  field, null,
                                  elementTemplate);
    }

    /**
     * Converts the region between the specified locations into
     * a {@link Text} node.
     *
     * @param begin the first text node
     * @param beginOffset index in <code>begin</code>'s text of the 1st char
     *        to convert (0-based)
     * @param end the last text node
     * @param endOffset index in <code>end</code>'s text of the last char to
     *        convert (0-based)
     * @return a new {@link Text} node or null if the conversion fails
     */
    public Text convertToText(TextNode begin, int beginOffset, TextNode end, int endOffset)
    {
        return (Text)doConvert(begin, beginOffset, end, endOffset,
                               null, null,
                               null);
    }

    // Implementation detail.
    private Node
    doConvert(TextNode begin, int beginOffset, TextNode end, int endOffset,
              Field field, Name elementName,
              ElementTemplate elementTemplate)
    {
        // compileReplace runs first so replaceInfo describes the range. The copies below are taken
        // before replace changes the tree.
        if (!compileReplace(begin, beginOffset, end, endOffset, replaceInfo))
        {
            return null;
        }

        Node result;

        if (elementName == null && elementTemplate == null)
        {
            // Convert text fragment to Text node.
            String s = copyChars(begin, beginOffset, end, endOffset);
            if (s == null)
            {
                return null;
            }
            else
            {
                result = new Text(s);
            }
        }
        else
        {
            // Convert text fragment to Element.
            Node[] nodes = doCopy(begin, beginOffset, end, endOffset);
            if (nodes == null || nodes.length == 0)
            {
                return null;
            }

            // Type of the new child within the field of the common element, looked up by the given
            // name or the template's name.
            ElementType childType =
                replaceInfo.
                getElementType(documentType).
                getChildElementType(field, (elementName != null ?
                                            elementName :
                                            elementTemplate.getElementName()));
            if (childType == null)
            {
                childType = AnyElementType.INSTANCE;
            }

            Element element;
            if (elementName != null)
            {
                element = createInstance(replaceInfo.element,
                                         childType,
                                         elementName);
            }
            else
            {
                element = copyTemplate(elementTemplate, childType,
                                       replaceInfo.element,
                                       getElementTemplates(replaceInfo.element));
            }

            // Whatever children createInstance or copyTemplate gave the element are replaced by
            // the copied nodes.
            element.removeAllChildren();
            for (int xi = 0; xi < nodes.length; xi++)
            {
                element.appendChild(nodes[xi]);
            }

            EditUtil.normalizeText(element, childType);
            result = element;
        }

        Document document = replaceInfo.element.getDocument();

        if (document != null)
        {
            document.beginEdit();
        }

        Node[] itemNodeList = new Node[] { result };
        replace(replaceInfo, itemNodeList);

        if (document != null)
        {
            document.endEdit();
        }

        return result;
    }

    /**
     * Converts the region between the specified locations into
     * an element whose name is specified.
     * <p>
     * The nodes found in this region become children of the newly
     * created element.
     * </p>
     *
     * @param begin location before the region to convert to element
     * @param end location after the region to convert to element
     * @param field field of the element containing nodes to be wrapped
     * @param elementName name of the element to be wrapped around nodes
     * @return the newly created element or null if the conversion fails
     */
    public Element convert(TextLocation begin, TextLocation end, Field field,
                           Name elementName)
    {
        return (Element)doConvert(begin, end, field, elementName, null);
    }

    /**
     * Converts the region between the specified locations into
     * an element created from the specified template.
     * <p>
     * The nodes found in this region become children of the newly
     * created element.
     * </p>
     *
     * @param begin location before the region to convert to element
     * @param end location after the region to convert to element
     * @param field field of the element containing nodes to be wrapped
     * @param elementTemplate template for the element to be wrapped around
     *        nodes
     * @return the newly created element or null if the conversion fails
     */
    public Element convert(TextLocation begin,TextLocation end, Field field,
                           ElementTemplate elementTemplate)
    {
        return (Element)doConvert(begin, end, field, null, elementTemplate);
    }

    /**
     * Converts the region between the specified locations into
     * a {@link Text} node.
     *
     * @param begin location before the region to convert
     * @param end location after the region to convert
     * @return a new {@link Text} node or null if the conversion fails
     */
    public Text convertToText(TextLocation begin, TextLocation end)
    {
        return (Text)doConvert(begin, end, null, null, null);
    }

    // Implementation detail.
    private Node
    doConvert(TextLocation begin, TextLocation end, Field field,
              Name elementName, ElementTemplate elementTemplate)
    {
        TextNode beginText = begin.getTextNode();
        int beginOffset = begin.getOffset();
        TextNode endText = end.getTextNode();
        int endOffset = end.getOffset();
        boolean forward = true;

        switch (EditUtil.checkRange(beginText, beginOffset, endText, endOffset))
        {
          case INVALID:
            return null;

          case REVERSED:
            // Swap begin and end.
          {
            TextNode swappedNode = beginText;
            beginText = endText;
            endText = swappedNode;

            int swappedOffset = beginOffset;
            beginOffset = endOffset;
            endOffset = swappedOffset;

            forward = false;
          }
            break;

          default:
            break;
        }

        // The end location is captured as in delete(TextLocation,TextLocation), so it can be put
        // back after the conversion.
        long endPosition = (forward ?
                            end.getPositionFromEnd() : end.getPositionFromBegin());
        MarkManager manager = end.getManager();
        if (manager != null)
        {
            manager.beginMark();
        }

        Node result = doConvert(beginText, beginOffset, endText, endOffset,
                                field, elementName, elementTemplate);
        if (result != null)
        {
            begin.remove();

            // Restore end location to its original position.
            if (forward)
            {
                end.setPositionFromEnd(endPosition);
            }
            else
            {
                end.setPositionFromBegin(endPosition);
            }
        }

        if (manager != null)
        {
            manager.endMark();
        }

        return result;
    }

    // ========================================================================

    /**
     * Tests whether the specified element can be split at the specified
     * text node.
     *
     * @param element the element to be split; an ancestor of
     *        <code>location</code>
     * @param location a text, PI or comment node where the split occurs
     * @return true if the split is possible and false otherwise
     * @see #split(Element,TextNode,int)
     */
    public boolean
    canSplit(Element element, TextNode location)
    {
        if (!checkSplitPosition(element, location))
        {
            return false;
        }

        if (location.isReadOnly())
        {
            return false;
        }

        Element ancestor = location.getParentElement();
        ElementType parentType = documentType.getElementType(ancestor);
        if (parentType == null)
        {
            parentType = AnyElementType.INSTANCE;
        }
        if (!checkCanSplit(parentType, ancestor, location))
        {
            return false;
        }

        // Each ancestor up to element must accept being split at the child that leads to location.
        while (ancestor != element)
        {
            Element child = ancestor;
            if (child.isReadOnly())
            {
                return false;
            }

            ancestor = ancestor.getParentElement();

            ElementType ancestorType = documentType.getElementType(ancestor);
            if (ancestorType == null)
            {
                ancestorType = AnyElementType.INSTANCE;
            }

            if (!checkCanSplit(ancestorType, ancestor, child))
            {
                return false;
            }
        }

        if (element.isReadOnly())
        {
            return false;
        }

        // checkSplitPosition guarantees element has a parent here. That parent must accept one
        // more copy of element.
        Element owner = element.getParentElement();
        if (!owner.isEditable())
        {
            return false;
        }

        ElementType ownerType = documentType.getElementType(owner);
        if (ownerType == null)
        {
            ownerType = AnyElementType.INSTANCE;
        }

        return checkCanDuplicate(ownerType, owner, element);
    }

    /**
     * element needs a parent to receive the right part of the split.
     */
    private static final boolean
    checkSplitPosition(Element element, TextNode location)
    {
        return (location != null && element != null &&
                element.getParentElement() != null &&
                element.isAncestorOf(location));
    }

    // Tests whether both halves of element, split at child, are valid.
    private boolean
    checkCanSplit(ElementType type, Element element, Node child)
    {
        // EMPTY and DATA elements cannot be split. Paragraph-like ones always can.
        switch (type.getElementContentType())
        {
          case EMPTY:
          case DATA:
            return false;

          default:
            {
                if (isParagraphLike(type))
                {
                    return true;
                }

                Attribute[] attributeList = element.getAllAttributes();
                // child belongs to both halves, since the split node is shared by both sides. For
                // children [a, b, c] split at b, the halves are [b, c] and [a, b]. Neither half
                // holds more than all the children.
                Node[] nodeList = getNodeList(element.getChildCount());

                // Right half.
                int count = 0;
                nodeList[count++] = child;
                for (Node x = child.getNextSibling(); x != null;
                     x = x.getNextSibling())
                {
                    nodeList[count++] = x;
                }

                if (!type.getStructure(attributeList, attributeList.length,
                                       nodeList, count, false, structure))
                {
                    return false;
                }

                // Left half.
                count = 0;
                for (Node x = element.getFirstChild(); x != child;
                     x = x.getNextSibling())
                {
                    nodeList[count++] = x;
                }
                nodeList[count++] = child;

                if (!type.getStructure(attributeList, attributeList.length,
                                       nodeList, count, false, structure))
                {
                    return false;
                }

                return true;
            }
        }
    }

    /**
     * True for MIXED2 content with no required attribute. Such an element is split or joined
     * without checking its content.
     */
    private static final boolean isParagraphLike(ElementType type)
    {
        if (type.getElementContentType() != ContentType.MIXED2)
        {
            return false;
        }

        Field[] attributeFields = type.getAttributeFields();
        for (Field field : attributeFields)
        {
            if (type.isRequiredAttribute(field))
            {
                return false;
            }
        }

        return true;
    }

    // Tests whether child may be duplicated in parent.
    private boolean
    checkCanDuplicate(ElementType parentType, Element parent, Element child)
    {
        // Validates parent with child's item repeated right after it. For example, items [a, b, c]
        // with index 1 become [a, b, b, c], a count of 4.
        int index = parent.indexOfChild(child);
        if (index < 0)
        {
            return false;
        }

        if (!parentType.getStructure(parent, false, structure))
        {
            return false;
        }

        Field[] attributeFields = structure.attributeFields;
        int attributeFieldCount = structure.attributeFieldCount;
        Item[] childNodeItems = structure.childNodeItems;
        int childNodeItemCount = structure.childNodeItemCount;

        int count = childNodeItemCount + 1;
        Item[] itemList = getItemList(count);

        System.arraycopy(childNodeItems, 0, itemList, 0, index+1);
        itemList[index+1] = childNodeItems[index];

        int remaining = childNodeItemCount - (index + 1);
        if (remaining > 0)
        {
            System.arraycopy(childNodeItems, index+1, itemList, index+2, remaining);
        }

        return parentType.checkElementStructure(attributeFields,
                                                attributeFieldCount,
                                                itemList,
                                                count);
    }

    /**
     * Returns the outermost paragraph-like ancestor of the specified text
     * node which can be split.
     *
     * @param location a text, PI or comment node
     * @return the element to be split or null if there is none
     */
    public Element findSplit(TextNode location)
    {
        if (location.isReadOnly())
        {
            return null;
        }

        // An unknown or Any type yields no split.
        Element ancestor = location.getParentElement();
        ElementType ancestorType = documentType.getElementType(ancestor);
        if (ancestorType == null || ancestorType instanceof AnyElementType)
        {
            return null;
        }

        Element found = null;
        Element foundParent = null;

        // Climbs while each ancestor is paragraph-like and its parent can hold a duplicate of it.
        // found ends as the outermost such ancestor. A read-only ancestor, or a parent with no
        // known type, cancels the search.
        while (ancestor != null)
        {
            if (ancestor.isReadOnly())
            {
                return null;
            }

            if (!isParagraphLike(ancestorType))
            {
                break;
            }

            Element parent = ancestor.getParentElement();
            if (parent == null)
            {
                break;
            }

            ElementType parentType = documentType.getElementType(parent);
            if (parentType == null || parentType instanceof AnyElementType)
            {
                return null;
            }

            if (!checkCanDuplicate(parentType, parent, ancestor))
            {
                break;
            }

            found = ancestor;
            foundParent = parent;

            ancestor = parent;
            ancestorType = parentType;
        }

        // The element that would receive the right part must be editable.
        if (foundParent != null && !foundParent.isEditable())
        {
            found = null;
        }

        return found;
    }

    /**
     * Splits the specified element at the specified location.
     * All the elements between location and element are split as well.
     *
     * @param element the element to be split; an ancestor of
     *        <code>location</code>
     * @param location a text, PI or comment node to split
     * @param position split position in <code>location</code>'s text;
     *        clamped to [0, {@link TextNode#getTextLength()}]
     * @return the right part of the split element, inserted after
     *         <code>element</code>, or null if the parameters are invalid
     */
    public Element split(Element element, TextNode location, int position)
    {
        if (!checkSplitPosition(element, location))
        {
            return null;
        }

        Document doc = element.getDocument();
        if (doc != null)
        {
            doc.beginEdit();
        }

        Element ancestor = location.getParentElement();
        // aright starts as the right part of location's parent. It holds a new node with the chars
        // from index on, followed by location's next siblings.
        Element aright = new Element(ancestor.getName());

        int textLength = location.getTextLength();
        // Clamped into range. For example, position 10 on a 6-char text splits at 6, which gives
        // an empty right node.
        int index = position;

        if (index < 0)
        {
            index = 0;
        }
        else if (index > textLength)
        {
            index = textLength;
        }

        char[] data = location.getTextChars();
        TextNode node;

        switch (location.getType())
        {
          case PROCESSING_INSTRUCTION:
            node = new ProcessingInstruction(((ProcessingInstruction)location).getTarget(),
                                             data, index, textLength-index);
          break;

          case COMMENT:
            node = new Comment(data, index, textLength-index);
          break;

          default:
            node = new Text(data, index, textLength-index);
          break;
        }

        aright.appendChild(node);
        transferChildren(ancestor, location, aright);

        // Pairs (original element, right part) whose attributes are copied.
        ArrayList<Element> attributeList = new ArrayList<Element>();
        attributeList.add(ancestor);
        attributeList.add(aright);

        // Each level up wraps the right part built so far in a new element named like the
        // ancestor, followed by the siblings after the left part.
        while (ancestor != element)
        {
            Element left = ancestor;
            ancestor = ancestor.getParentElement();

            Element cover = new Element(ancestor.getName());
            cover.appendChild(aright);
            transferChildren(ancestor, left, cover);
            attributeList.add(ancestor);
            attributeList.add(cover);

            aright = cover;
        }

        element.getParentElement().insertChild(element.getNextSibling(), aright);

        if (doc != null)
        {
            // Listeners see the transfer before the chars are removed from location.
            textTransferEvent.initialize(this, location, index, node, 0, textLength - index);
            doc.notifyDocumentListeners(textTransferEvent);
        }

        location.deleteText(index, textLength-index);

        // Remove the empty Text nodes unless they are the only content.
        if (location.getType() == Node.Type.TEXT)
        {
            // Only Text nodes are dropped when empty, and only if their parent keeps some child
            // other than PIs and comments.
            if (location.getTextLength() == 0)
            {
                Element parent = location.getParentElement();
                if (hasContentButTextOrSpecified(parent, location))
                {
                    // Do not remove location if it is the last node,
                    // otherwise split does nothing...
                    parent.removeChild(location);
                }
            }

            if (node.getTextLength() == 0)
            {
                Element parent = node.getParentElement();
                if (hasContentButTextOrSpecified(parent, node))
                {
                    parent.removeChild(node);
                }
            }
        }

        // Copy attributes to cover(s).
        copyAttributes(attributeList);

        if (doc != null)
        {
            doc.endEdit();
        }

        return aright;
    }

    // Moves the siblings following location from left to cover.
    private static final void
    transferChildren(Element left, Node location, Element cover)
    {
        // Copies of the siblings go to cover, and the originals are removed from left. cover
        // therefore never holds the original nodes.
        Node child = location.getNextSibling();

        while (child != null)
        {
            Node next = child;
            child = next.getNextSibling();

            // remove node from left
            left.removeChild(next);

            // append node to cover
            cover.appendChild(next.copy());
        }
    }

    // Tests whether ancestor has a child other than specified, PIs and
    // comments.
    private static final boolean
    hasContentButTextOrSpecified(Element ancestor, Node specified)
    {
        // True when ancestor has a child that is neither specified nor a PI or comment.
        Node child = ancestor.getFirstChild();
        while (child != null)
        {
            switch (child.getType())
            {
              case PROCESSING_INSTRUCTION:
                break;

              case COMMENT:
                break;

              default:
                if (child != specified)
                {
                    return true;
                }
                break;
            }

            child = child.getNextSibling();
        }

        return false;
    }

    // Helper.
    private void
    copyAttributes(List<Element> attributeList)
    {
        // attributeList alternates an original element and its right part. Copying stops at the
        // first original whose type is unknown or whose attributes fail to copy, and later pairs
        // are left unchanged.
        int count = attributeList.size();
        for (int xi = 0; xi < count; xi += 2)
        {
            Element original = attributeList.get(xi);
            Element template = attributeList.get(xi+1);

            ElementType originalType = documentType.getElementType(original);
            if (originalType == null ||
                !copyAttributes(original, template, originalType, false))
            {
                break;
            }
        }
    }

    // ========================================================================

    /**
     * Predicates whether this element can be joined to the preceding
     * sibling element.
     *
     * @param location an element node to join
     * @return true if location can be joined to the previous sibling and
     *         false otherwise
     * @see #join(Element)
     */
    public boolean
    canJoin(Element location)
    {
        // location must lie outside inclusions and have content. Its previous sibling must be
        // joinable, its parent editable, and the parent must stay valid without location.
        if (location.getInclusion() != null || location.hasNoChildren())
        {
            return false;
        }

        Element previousSibling = getJoined(location);
        if (previousSibling == null)
        {
            return false;
        }

        Element parent = location.getParentElement();
        if (!parent.isEditable())
        {
            return false;
        }

        ElementType parentType = documentType.getElementType(parent);
        if (parentType == null)
        {
            parentType = AnyElementType.INSTANCE;
        }

        return checkCanRemove(parentType, parent, location);
    }

    // Returns the previous sibling element location may be joined to.
    private Element getJoined(Element location)
    {
        Node previous = location.getPreviousSibling();

        if (previous != null && previous.getType() == Node.Type.ELEMENT &&
            previous.isEditable())
        {
            Element previousElement = (Element)previous;
            if (checkCanJoin(previousElement, location))
            {
                return previousElement;
            }
        }

        return null;
    }

    private boolean
    checkCanJoin(Element template, Element location)
    {
        // Names are compared by reference.
        if (template.getName() != location.getName())
        {
            return false;
        }

        Element parent = template.getParentElement();
        ElementType parentType = documentType.getElementType(parent);
        if (parentType == null)
        {
            parentType = AnyElementType.INSTANCE;
        }

        Field field = null;

        // When the parent is valid, adjacent template and location must match the same field.
        // Otherwise the parent is checked without location, and template's field is read from that
        // check.
        if (parentType.getElementStructure(parent, false, structure))
        {
            int index = parent.indexOfChild(template);
            field = (Field)structure.childNodeItems[index];
            if (template.getNextSibling() == location &&
                field != (Field)structure.childNodeItems[index+1])
            {
                return false;
            }
        }
        else
        {
            if (template.getNextSibling() == location)
            {
                Node[] childNodeList = parent.getChildren();
                int position = parent.indexOfChild(template);
                // position+1 is location's index, because location directly follows template.
                childNodeList = ArrayUtil.removeAt(childNodeList, position+1);

                Attribute[] attributeList = template.getAllAttributes();
                if (parentType.getElementStructure
                    (attributeList, attributeList.length,
                     childNodeList, childNodeList.length,
                     false, // do not complete
                     structure))
                {
                    field = (Field)structure.childNodeItems[position];
                }
            }
        }

        // Without a field, template's type cannot be resolved, so there is no join.
        if (field == null)
        {
            return false;
        }

        ElementType templateType = parentType.getChildElementType(field, template);
        if (templateType == null)
        {
            templateType = AnyElementType.INSTANCE;
        }

        ContentType templateContentType = templateType.getElementContentType();
        switch (templateContentType)
        {
          case EMPTY:
            return false;

          case DATA:
            return false;

          default:
            break;
        }

        if (isParagraphLike(templateType))
        {
          return true;
        }

        return doCheckCanJoin(templateType, template, location);
    }

    // Tests whether the joined content of template and location is valid.
    private boolean
    doCheckCanJoin(ElementType templateType, Element template, Element location)
    {
        // Validates template holding its own children followed by location's. If template's last
        // child and location's first child are joinable elements, the latter is left out, since
        // join merges it.
        Node[] itemNodeList = new Node[template.getChildCount() + location.getChildCount()];
        int n = 0;

        Node x = template.getFirstChild();
        Node y = null;
        while (x != null)
        {
            itemNodeList[n++] = x;
            y = x;
            x = x.getNextSibling();
        }

        x = location.getFirstChild();
        // Join these two if both are elements and can be joined without
        // changing structure.
        if (x != null && y != null &&
            x.getType() == Node.Type.ELEMENT && y.getType() == Node.Type.ELEMENT &&
            checkCanJoin((Element)y, (Element)x))
        {
            x = x.getNextSibling();
        }

        while (x != null)
        {
            itemNodeList[n++] = x;
            x = x.getNextSibling();
        }

        Attribute[] attributeList = template.getAllAttributes();

        return templateType.getElementStructure(attributeList,
                                                attributeList.length,
                                                itemNodeList,
                                                n,
                                                false, // do not complete
                                                structure);
    }

    // Tests whether removed may be removed from parent.
    private boolean
    checkCanRemove(ElementType parentType, Element parent,
                   Element removed)
    {
        // Validates parent without removed's item. For example, [a, b, c] with index 1 becomes [a,
        // c].
        int index = parent.indexOfChild(removed);
        if (index < 0)
        {
            return false;
        }

        if (!parentType.getStructure(parent, false, structure))
        {
            return false;
        }

        Field[] attributeFields = structure.attributeFields;
        int attributeFieldCount = structure.attributeFieldCount;
        Item[] childNodeItems = structure.childNodeItems;
        int childNodeItemCount = structure.childNodeItemCount;

        int count = childNodeItemCount - 1;
        Item[] itemList = getItemList(count);

        if (index > 0)
        {
            System.arraycopy(childNodeItems, 0, itemList, 0, index);
        }

        int remaining = childNodeItemCount - (index + 1);
        if (remaining > 0)
        {
            System.arraycopy(childNodeItems, index+1, itemList, index, remaining);
        }

        return parentType.checkElementStructure(attributeFields,
                                                attributeFieldCount,
                                                itemList,
                                                count);
    }

    /**
     * Returns the element to be joined to its previous sibling element
     * when the specified position is at the very beginning of this element.
     *
     * @param text a text node
     * @param position index in <code>text</code> where the join is requested
     * @return the element to be joined to its previous sibling element
     *         or null if there is none
     * @see #findJoinAfter(Text,int)
     */
    public Element findJoinBefore(Text text, int position)
    {
        // Qualifies only at offset 0 of a first child. After the climb, no node between text and
        // element has a previous sibling, so the position is at the very start of element.
        if (position != 0 || text.getPreviousSibling() != null)
        {
            return null;
        }

        // Climb up to the first ancestor having a previous sibling.
        Node previous = null;
        Element element = text.getParentElement();
        while (element != null)
        {
            previous = element.getPreviousSibling();
            if (previous != null)
            {
                break;
            }

            element = element.getParentElement();
        }

        if (element == null || element.getInclusion() != null)
        {
            return null;
        }

        // The element found previous is an element with same name.
        if (previous == null || previous.getType() != Node.Type.ELEMENT ||
            !previous.isEditable() ||
            ((Element)previous).getName() != element.getName())
        {
            return null;
        }

        Element grandparent = element.getParentElement();
        if (!grandparent.isEditable())
        {
            return null;
        }

        ElementType elementType = documentType.getElementType(grandparent);
        if (elementType == null || elementType instanceof AnyElementType)
        {
            return null;
        }

        if (!elementType.getElementStructure(grandparent, false, structure))
        {
            return null;
        }

        // previous is element's previous sibling, so offset+1 is element's index, and both must
        // match the same field.
        int offset = grandparent.indexOfChild(previous);
        Field field1 = (Field)structure.childNodeItems[offset];
        Field field2 = (Field)structure.childNodeItems[offset+1];
        if (field1 != field2)
        {
            return null;
        }

        Element previousElement = (Element)previous;
        ElementType childType = elementType.getChildElementType(field1, previousElement);
        if (childType == null || childType instanceof AnyElementType)
        {
            return null;
        }

        // Content that is not paragraph-like must be MIXED1 or OTHER and must stay valid once
        // joined.
        if (!isParagraphLike(childType))
        {
            switch (childType.getElementContentType())
            {
              case MIXED1:
              case OTHER:
                if (!doCheckCanJoin(childType, previousElement, element))
                {
                    return null;
                }
                break;

              default:
                return null;
            }
        }

        // Last, the grandparent must stay valid without element.
        if (checkCanRemove(elementType, grandparent, element))
        {
            return element;
        }

        return null;
    }

    /**
     * Returns the element to be joined to the element containing the
     * specified position when this position is at the very end of this
     * element.
     *
     * @param text a text node
     * @param position index in <code>text</code> where the join is requested
     * @return the next sibling element to be joined
     *         or null if there is none
     * @see #findJoinBefore(Text,int)
     */
    public Element findJoinAfter(Text text, int position)
    {
        // This mirrors findJoinBefore. The position must be at the very end of the nearest
        // ancestor that has a next sibling, and that sibling is the result.
        if (position != text.getTextLength() || text.getNextSibling() != null)
        {
            return null;
        }

        // Climb up to the first ancestor having a next sibling.
        Node next = null;
        Element parent = text.getParentElement();
        while (parent != null)
        {
            next = parent.getNextSibling();
            if (next != null)
            {
                break;
            }

            parent = parent.getParentElement();
        }

        if (parent == null || !parent.isEditable())
        {
            return null;
        }

        // The element found next is an element with same name.
        if (next == null || next.getType() != Node.Type.ELEMENT ||
            next.getInclusion() != null ||
            ((Element)next).getName() != parent.getName())
        {
            return null;
        }

        Element grandparent = parent.getParentElement();
        if (!grandparent.isEditable())
        {
            return null;
        }

        ElementType parentType = documentType.getElementType(grandparent);
        if (parentType == null || parentType instanceof AnyElementType)
        {
            return null;
        }

        if (!parentType.getElementStructure(grandparent, false, structure))
        {
            return null;
        }

        int offset = grandparent.indexOfChild(parent);

        Field field1 = (Field)structure.childNodeItems[offset];
        Field field2 = (Field)structure.childNodeItems[offset+1];
        if (field1 != field2)
        {
            return null;
        }

        ElementType parentChildType = parentType.getChildElementType(field1, parent);
        if (parentChildType == null || parentChildType instanceof AnyElementType)
        {
          return null;
        }

        Element nextElement = (Element)next;
        if (!isParagraphLike(parentChildType))
        {
            switch (parentChildType.getElementContentType())
            {
              case MIXED1:
              case OTHER:
                if (!doCheckCanJoin(parentChildType, parent, nextElement))
                {
                    return null;
                }
                break;

              default:
                return null;
            }
        }

        if (checkCanRemove(parentType, grandparent, nextElement))
        {
            return nextElement;
        }

        return null;
    }

    /**
     * Joins this element with the preceding sibling element.
     *
     * @param location the element to join
     * @return the first node appended to the previous sibling element
     *         if it is still in a document, otherwise the former last
     *         child of the previous sibling element;
     *         null if the join is not possible
     * @see #canJoin(Element)
     */
    public Node join(Element location)
    {
        Element previousSibling = getJoined(location);
        if (previousSibling == null)
        {
            return null;
        }

        if (location.getInclusion() != null || location.hasNoChildren())
        {
            return null;
        }

        Document doc = location.getDocument();
        if (doc != null)
        {
            doc.beginEdit();
        }

        // Kept so it can be returned if the first appended node does not stay in the document.
        Node last = previousSibling.getLastChild();

        // Append copies of the children of location to previousSibling.
        boolean text = false;
        Node firstAppend = null;
        // Copies are appended here. location itself is removed afterwards, together with its
        // original children.
        for (Node x = location.getFirstChild(); x != null; x = x.getNextSibling())
        {
            Node copy = x.copy();
            if (firstAppend == null)
            {
                firstAppend = copy;
            }
            if (copy.getType() == Node.Type.TEXT)
            {
                text = true;
            }

            previousSibling.appendChild(copy);
        }

        // The first appended element may in turn be joined to its previous
        // sibling.
        if (firstAppend != null && firstAppend.getType() == Node.Type.ELEMENT)
        {
            // The first appended element may match the former last child of previousSibling, which
            // doCheckCanJoin allows for.
            join((Element)firstAppend);
        }

        if (text)
        {
            EditUtil.mergeContiguousText(previousSibling);
        }

        Element parentOfLocation = location.getParentElement();
        parentOfLocation.removeChild(location);

        if (doc != null)
        {
            doc.endEdit();
        }

        // firstAppend is not null, since location has children. It has no document after the
        // recursive join has merged it and removed it, and the former last child is then returned.
        return (firstAppend.getDocument() == null ?
                last :
                firstAppend);
    }

    // ========================================================================
}
