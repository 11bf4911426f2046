package com.obdelio.xmledit.edit;

import com.obdelio.util.PropertySet;
import com.obdelio.xml.doc.AttributeEvent;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.DocumentEvent;
import com.obdelio.xml.doc.DocumentListener;
import com.obdelio.xml.doc.EditEvent;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.ElementNameEvent;
import com.obdelio.xml.doc.InclusionUpdatedEvent;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstructionEvent;
import com.obdelio.xml.doc.TextEvent;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.doc.Traversal;
import com.obdelio.xml.doc.TreeEvent;
import com.obdelio.xmledit.edit.MarkChangeEvent.Change;

import java.util.Comparator;
import java.util.HashMap;

/**
 * Maintains a collection of {@link com.obdelio.xmledit.edit.Mark marks}
 * marking various locations in a document. Instances of this class can also
 * broadcast MarkChangeEvent's and ContextChangeEvent's (through the
 * {@link com.obdelio.xmledit.edit.MarkChangeListener MarkChangeListener}
 * and the
 * {@link com.obdelio.xmledit.edit.ContextChangeListener ContextChangeListener}
 * interfaces).
 */
public class MarkManager
extends PropertySet
implements DocumentListener
{
    private Document doc;
    private boolean autoAddDot;

    private HashMap<Object,Mark> marks = new HashMap<Object,Mark>();
    private TextLocation dot, mark;
    private NodeMark selected, selected2;

    public MarkManager()
    {
        this(null, true);
    }

    public MarkManager(Document doc)
    {
        this(doc, true);
    }

    public MarkManager(Document doc, boolean autoAddDot)
    {
        this.autoAddDot = autoAddDot;
        setDocument(doc);
    }

    public void setDocument(Document doc)
    {
        // Detaching from the old document removes every mark first, which sends removal events
        // while the old document is still current.
        if(this.doc != null)
        {
            removeAll();
            this.doc.removeDocumentListener(this);
            this.doc = null;
        }

        if(doc != null)
        {
            this.doc = doc;
            // Listener is registered before DOT is auto-added so later edits keep DOT updated.
            this.doc.addDocumentListener(this, false);

            if(autoAddDot)
                autoAddDot(this.doc.getRootElement());
        }
    }

    public Document getDocument()
    {
        return doc;
    }

    public void setAutoAddingDot(boolean autoAddDot)
    {
        this.autoAddDot = autoAddDot;

        if(autoAddDot && getDot() == null && doc != null)
            autoAddDot(doc.getRootElement());
    }

    /**
     * Puts DOT as a cursor at offset 0 of the first text node under root; nothing is added when
     * root has no text node.
     */
    private void autoAddDot(Node root)
    {
        TextNode tn = (TextNode)
            Traversal.traverse(root, Traversal.textNodeFinder);

        if(tn != null)
            add("DOT", tn, 0, true);
    }

    public boolean isAutoAddingDot()
    {
        return autoAddDot;
    }

    /**
     * Sets (or overrides) a mark on a specific node.
     *
     * @param id the identifier of the mark. Mark identifiers must be
     * shared Strings (such as "DOT", "MARK", "SELECTED" or "SELECTED2")
     * or any immutable object.
     * @param node the node to mark.
     * @return the NodeMark object representing the mark (newly added or
     * already present) for the given mark identifier.
     */
    public NodeMark set(Object id, Node node)
    {
        NodeMark nm = null;
        Mark m = get(id);

        // A mark of the other kind under the same id is removed first and replaced with a new
        // mark; a mark of the right kind is moved in place.
        if(m != null && m instanceof NodeMark)
            nm = (NodeMark) m;
        else if(m != null)
            remove(id);

        if(nm != null)
            nm.moveTo(node);
        else
        {
            nm = new NodeMark(id, node);
            add(nm);
        }

        return nm;
    }

    /**
     * Sets (or overrides) a mark on a specific location in a text node.
     *
     * @param id the identifier of the mark. Mark identifiers must be
     * shared Strings (such as "DOT", "MARK", "SELECTED" or "SELECTED2")
     * or any immutable object.
     * @param text the text node to mark.
     * @param offset the location to mark in <code>text</code>.
     * @return the TextLocation object representing the mark (newly added or
     * already present) for the given mark identifier.
     */
    public TextLocation set(Object id, TextNode text, int offset)
    {
        return set(id, text, offset, false);
    }

    /**
     * Sets (or overrides) a mark on a specific location in a text node.
     *
     * @param id the identifier of the mark. Mark identifiers must be
     * shared Strings (such as "DOT", "MARK", "SELECTED" or "SELECTED2")
     * or any immutable object.
     * @param text the text node to mark.
     * @param offset the location to mark in <code>text</code>.
     * @param cursor whether to add a cursor. A cursor is like a regular mark
     * except that it behaves slightly differently when text editing or
     * tree editing operations are performed by ObdeLio XML Editor.
     * @return the TextLocation object representing the mark (newly added or
     * already present) for the given mark identifier.
     */
    public TextLocation set(Object id, TextNode text, int offset,
                            boolean cursor)
    {
        TextLocation tl = null;
        Mark m = get(id);

        // Same replace-or-move rule as for node marks; the cursor flag of an existing mark is
        // kept, not changed.
        if(m != null && m instanceof TextLocation)
            tl = (TextLocation) m;
        else if(m != null)
            remove(id);

        if(tl != null)
            tl.moveTo(text, offset);
        else
        {
            tl = new TextLocation(id, text, offset, cursor);
            add(tl);
        }

        return tl;
    }

    /**
     * Adds a new mark to a specific node.
     *
     * @param id the identifier of the mark. Mark identifiers must be
     * shared Strings (such as "DOT", "MARK", "SELECTED" or "SELECTED2")
     * or any immutable object.
     * @param node the node to mark.
     * @return the NodeMark object representing the mark (newly added or
     * already present) for the given mark identifier, or null if a mark
     * with the same mark identifier was already present.
     */
    public NodeMark add(Object id, Node node)
    {
        // add() never overrides: a null return tells the caller the id is already taken.
        if(get(id) != null)
            return null;

        NodeMark nm = new NodeMark(id, node);
        add(nm);
        return nm;
    }

    /**
     * Adds a new mark to a specific location in a text node.
     *
     * @param id the identifier of the mark. Mark identifiers must be
     * shared Strings (such as "DOT", "MARK", "SELECTED" or "SELECTED2")
     * or any immutable object.
     * @param text the text node to mark.
     * @param offset the location to mark in <code>text</code>.
     * @return the TextLocation object representing the mark (newly added or
     * already present) for the given mark identifier, or null if a mark
     * with the same mark identifier was already present.
     */
    public TextLocation add(Object id, TextNode text, int offset)
    {
        return add(id, text, offset, false);
    }

    /**
     * Adds a new mark to a specific location in a text node.
     *
     * @param id the identifier of the mark. Mark identifiers must be
     * shared Strings (such as "DOT", "MARK", "SELECTED" or "SELECTED2")
     * or any immutable object.
     * @param text the text node to mark.
     * @param offset the location to mark in <code>text</code>.
     * @param cursor whether to add a cursor. A cursor is like a regular mark
     * except that it behaves slightly differently when text editing or
     * tree editing operations are performed by ObdeLio XML Editor.
     * @return the TextLocation object representing the mark (newly added or
     * already present) for the given mark identifier, or null if a mark
     * with the same mark identifier was already present.
     */
    public TextLocation add(Object id, TextNode text, int offset,
                            boolean cursor)
    {
        if(get(id) != null)
            return null;

        TextLocation tl = new TextLocation(id, text, offset, cursor);
        add(tl);
        return tl;
    }

    private void add(Mark m)
    {
        // The four well-known ids are compared by reference, so they only reach the dedicated
        // fields when the same interned string constants are passed; an equal but distinct string
        // goes into the map.
        if(m.id == "DOT")
            dot = (TextLocation) m;
        else if(m.id == "MARK")
            mark = (TextLocation) m;
        else if(m.id == "SELECTED")
            selected = (NodeMark) m;
        else if(m.id == "SELECTED2")
            selected2 = (NodeMark) m;
        else
            marks.put(m.id, m);

        // Invalidates the cached array returned by getAll().
        markList = null;
        m.manager = this;
        markAdded(m);
    }

    /**
     * Removes the mark with specified identifier.
     *
     * @param id the identifier of a mark. Mark identifiers must be
     * shared Strings (such as "DOT", "MARK", "SELECTED" or "SELECTED2")
     * or any immutable object.
     * @return the mark removed or null if no mark was found with
     * specified identifier.
     */
    public Mark remove(Object id)
    {
        Mark m;

        if(id == "DOT")
        {
            m = dot;
            dot = null;
        }
        else if(id == "MARK")
        {
            m = mark;
            mark = null;
        }
        else if(id == "SELECTED")
        {
            m = selected;
            selected = null;
        }
        else if(id == "SELECTED2")
        {
            m = selected2;
            selected2 = null;
        }
        else
            m = marks.remove(id);

        if(m != null)
        {
            // Invalidates the cached getAll() array; the manager link is cleared before listeners
            // are told.
            markList = null;
            m.manager = null;
            markRemoved(m);
        }

        return m;
    }

    /**
     * Removes all marks which have a property with a given name and value.
     *
     * @param propertyName the name of a mark property.
     * @param propertyValue the value of a mark property.
     * @see PropertySet
     */
    public void removeAll(Object propertyName, Object propertyValue)
    {
        // A snapshot is iterated because remove() invalidates and rebuilds the cached list.
        Mark[] marks = getAll();

        for(int i = 0; i < marks.length; ++i)
        {
            Mark m = marks[i];
            Object v = m.getProperty(propertyName);

            if(v != null && v.equals(propertyValue))
                remove(m.id);
        }
    }

    /**
     * Removes all marks including the "DOT", "MARK",
     * "SELECTED" and "SELECTED2" marks.
     */
    public void removeAll()
    {
        Mark[] marks = getAll();

        for(int i = 0; i < marks.length; ++i)
            remove(marks[i].id);
    }

    public boolean contains(Object id)
    {
        return get(id) != null;
    }

    public int getCount()
    {
        return getAll().length;
    }

    public TextLocation getDot()
    {
        return dot;
    }

    public TextLocation getMark()
    {
        return mark;
    }

    public NodeMark getSelected()
    {
        return selected;
    }

    public NodeMark getSelected2()
    {
        return selected2;
    }

    public Mark get(Object id)
    {
        if(id == "DOT")
            return dot;
        else if(id == "MARK")
            return mark;
        else if(id == "SELECTED")
            return selected;
        else if(id == "SELECTED2")
            return selected2;
        else
            return marks.get(id);
    }

    private Mark[] markList;

    /**
     * Builds and caches the list with the four special marks first, in the order DOT, MARK,
     * SELECTED, SELECTED2, then the other marks in HashMap order. Callers share the cached array
     * and must not modify it.
     */
    public Mark[] getAll()
    {
        if(markList == null)
        {
            int n = 0;

            if(dot != null)
                n++;

            if(mark != null)
                n++;

            if(selected != null)
                n++;

            if(selected2 != null)
                n++;

            int size = marks.size();
            markList = new Mark[n + size];

            int i = 0;

            if(dot != null)
                markList[i++] = dot;

            if(mark != null)
                markList[i++] = mark;

            if(selected != null)
                markList[i++] = selected;

            if(selected2 != null)
                markList[i++] = selected2;

            if(size > 0)
            {
                Mark[] array = markList;
                for(Mark m : marks.values())
                {
                    array[i++] = m;
                }
            }
        }

        return markList;
    }

    /**
     * Returns the bookmarks of this manager, sorted in ascending order of
     * position. Returns an empty array if there are no bookmarks.
     *
     * @see #isBookmark
     */
    public TextLocation[] getAllBookmarks()
    {
        TextLocation[] list = new TextLocation[marks.size()];
        int n = 0;

        for(Mark m : marks.values())
        {
            if(isBookmark(m))
                list[n++] = (TextLocation) m;
        }

        if(n == 0)
            return TextLocation.EMPTY_LIST;

        TextLocation[] bookmarks = new TextLocation[n];
        System.arraycopy(list, 0, bookmarks, 0, n);
        java.util.Arrays.sort(bookmarks, COMPARE_BY_POSITION);
        return bookmarks;
    }

    /**
     * Returns true if specified mark is a bookmark, i.e., if it is a
     * TextLocation and if its id is a string starting with
     * "<tt>bookmark.</tt>".
     */
    public static final boolean isBookmark(Mark mark)
    {
        if(mark.getType() != Mark.Type.TEXT_LOCATION)
            return false;

        Object id = mark.getId();
        return (id instanceof String) && ((String) id).startsWith("bookmark.");
    }

    /**
     * Compares two text locations by position. Of course, only meaningful
     * for two text locations which have the same document as owner.
     */
    public static final class CompareByPosition
    implements Comparator<TextLocation>
    {
        /**
         * Compares its two TextLocation arguments for order.  Returns a
         * negative integer, zero, or a positive integer as the
         * first argument is less than, equal to, or greater than the
         * second.
         */
        @Override
        public int compare(TextLocation m1, TextLocation m2)
        {
            TextNode n1 = m1.text;
            int o1 = m1.offset;
            TextNode n2 = m2.text;
            int o2 = m2.offset;

            // In the same text node marks are ordered by offset; otherwise by node document order
            // from TextNode.compareTo.
            if(n1 == n2)
                return o1 - o2;
            else
                return n1.compareTo(n2);
        }
    }

    /**
     * Comparator to compare TextLocation's by position.
     */
    public static final CompareByPosition COMPARE_BY_POSITION =
        new CompareByPosition();

    /**
     * Marks the beginning of a sequence of marking modifications. Marking
     * modifications not separated by beginMark/endMark pair are delivered
     * to the registered MarkChangeListener's as soon as they occur.
     * Marking modifications separated by beginMark/endMark pair are
     * delivered to the registered MarkChangeListener's when the
     * matching call to endMark() is made.
     *
     * @see #endMark
     */
    public void beginMark()
    {
        // Only the outermost beginMark starts a new batch; nested calls just increase the depth.
        if(markSequenceNesting == 0)
            changeList = NO_CHANGES;

        // Allow nesting.
        ++markSequenceNesting;
    }

    /**
     * Marks the end of a sequence of marking modifications. See
     * {@link #beginMark() beginMark}.
     */
    public void endMark()
    {
        // An unmatched endMark is ignored, so the depth never goes below zero.
        if(markSequenceNesting > 0)
        {
            --markSequenceNesting;

            // The batch is delivered once, when the outermost endMark is called, and only when it
            // holds changes.
            if(markSequenceNesting == 0 && changeList.length > 0)
            {
                notifyMarkChangeListeners(changeList);
                changeList = NO_CHANGES;
            }
        }
    }

    private void markAdded(Mark m)
    {
        MarkChangeEvent.Change en; 

        switch(m.getType())
        {
        case NODE_MARK:
            en = new MarkChangeEvent.Change(
                Change.Type.NODE_MARK_ADDED, 
                (NodeMark) m, null);
            break;
        case TEXT_LOCATION:
            en = new MarkChangeEvent.Change(
                Change.Type.TEXT_LOCATION_ADDED, 
                (TextLocation) m, null, -1);
            break;
        default:
            throw new RuntimeException("internal error: unknown mark type");
        }

        // Outside a batch the change is delivered immediately, otherwise it is queued.
        if(markSequenceNesting == 0)
            notifyMarkChangeListeners(en);
        else // cumulative changeList
            addChangeToList(en);
    }

    private static final MarkChangeEvent.Change[] NO_CHANGES = 
        new MarkChangeEvent.Change[0];

    private void addChangeToList(MarkChangeEvent.Change en)
    {
        // The queue grows one element at a time by copying.
        Change[] newList = new Change[changeList.length + 1];

        if(changeList.length > 0)
        {
            System.arraycopy(changeList, 0, newList, 0, changeList.length);
        }

        newList[changeList.length] = en;
        changeList = newList;
    }

    private void markRemoved(Mark m)
    {
        MarkChangeEvent.Change en;

        switch(m.getType())
        {
        case NODE_MARK:
	    en = new MarkChangeEvent.Change(
                Change.Type.NODE_MARK_REMOVED, (NodeMark) m, null);
            break;
	case TEXT_LOCATION:
            en = new MarkChangeEvent.Change(
                Change.Type.TEXT_LOCATION_REMOVED, 
                (TextLocation) m, null, -1);
	    break;
        default:
            throw new RuntimeException("internal error: unknown mark type");
        }

        if(markSequenceNesting == 0)
            notifyMarkChangeListeners(en);
        else // cumulative changeList
            addChangeToList(en);
    }

    void markMoved(NodeMark nm, Node oldMarked)
    {
        MarkChangeEvent.Change en = new MarkChangeEvent.Change(
            Change.Type.NODE_MARK_MOVED, nm, oldMarked);

        if(markSequenceNesting == 0)
            notifyMarkChangeListeners(en);
        else // cumulative changeList
            addChangeToList(en);
    }

    void markMoved(TextLocation tl, TextNode oldText, int oldOffset)
    {
        MarkChangeEvent.Change en = new MarkChangeEvent.Change(
            Change.Type.TEXT_LOCATION_MOVED, tl, oldText, oldOffset);

        if(markSequenceNesting == 0)
            notifyMarkChangeListeners(en);
        else // cumulative changeList
            addChangeToList(en);
    }

    /**
     * A reused one-element array for single changes; it is overwritten on each immediate
     * notification.
     */
    private MarkChangeEvent.Change[] singleChangeArray = 
        new MarkChangeEvent.Change[1];

    private MarkChangeEvent markChangeEvent = new MarkChangeEvent();
    private ContextChangeEvent contextChangeEvent = new ContextChangeEvent();

    private MarkChangeEvent.Change[] changeList = NO_CHANGES;
    private MarkChangeListener[] markChangeListeners = 
        new MarkChangeListener[0];
    private ContextChangeListener[] contextChangeListeners = 
        new ContextChangeListener[0];

    private int markSequenceNesting;

    public void addMarkChangeListener(MarkChangeListener l)
    {
        int n = indexOfMarkChangeListener(l);

        // Listeners are compared by identity; registering the same one twice does nothing.
        if(n >= 0) // Ignore. Equivalent to adding the same source twice.
            return;

        // Listener arrays are copied on every change, so notification can iterate a snapshot even
        // if listeners register or unregister during delivery.
        MarkChangeListener[] a = new MarkChangeListener[markChangeListeners.length + 1]; 

        if(markChangeListeners.length > 0)
        {
            System.arraycopy(markChangeListeners, 0, a, 0, markChangeListeners.length);
        }

        a[markChangeListeners.length] = l;
        markChangeListeners = a;
    }

    public void removeMarkChangeListener(MarkChangeListener l)
    {
        int n = indexOfMarkChangeListener(l);

        if(n < 0) // Not registered as listener.
            return;

        MarkChangeListener[] a = new MarkChangeListener[markChangeListeners.length - 1];

        if(n > 0)
            System.arraycopy(markChangeListeners, 0, a, 0, n);

        int n1 = n + 1;
        int s = markChangeListeners.length - n1;

        if(s > 0)
            System.arraycopy(markChangeListeners, n1, a, n, s);

        markChangeListeners = a;
    }

    private int indexOfMarkChangeListener(MarkChangeListener l)
    {
        for(int i = 0; i < markChangeListeners.length; ++i)
        {
            if(markChangeListeners[i] == l)
                return i;
        }

        return -1;
    }

    private void notifyMarkChangeListeners(MarkChangeEvent.Change change)
    {
        singleChangeArray[0] = change;
        notifyMarkChangeListeners(singleChangeArray);
    }

    private void notifyMarkChangeListeners(MarkChangeEvent.Change[] changeList)
    {
        // Compression may leave nothing to report, in which case no event is sent at all.
        changeList = compressChanges(changeList);
        if(changeList.length == 0)
            return;

        // The same event object is reinitialized for every notification, so listeners must not
        // keep it after returning.
        markChangeEvent.initialize(this, changeList);

        MarkChangeListener[] keep = markChangeListeners;

        for(MarkChangeListener l : keep)
           l.markChanged(markChangeEvent);

        // Context listeners are notified only after all mark listeners, and only if a relevant
        // mark changed.
        notifyContextChangeListeners(changeList);
    }

    /**
     * Reduces a batch in place by setting redundant changes to UNKNOWN and then dropping them; the
     * Change objects passed in are modified.
     */
    private MarkChangeEvent.Change[] compressChanges(
                         MarkChangeEvent.Change[] changeList)
    {
        final int len = changeList.length;

        if(len <= 1)
            return changeList;

        // 1. Compress successive move changes affecting the same mark into
        // a single one.
        //
        for(int i = 0; i < len; ++i)
        {
            Change change = changeList[i];

            switch(change.type)
            {
            case NODE_MARK_MOVED:
            case TEXT_LOCATION_MOVED:
                {
                    final Object id = change.mark.id;
                    Change head = change;
                
                    for(int j = i + 1; j < len; ++j)
                    {
                        Change currentChange = changeList[j];

                        if(currentChange.mark.id.equals(id))
                        {
                            switch(currentChange.type)
                            {
                            case NODE_MARK_MOVED:
                            case TEXT_LOCATION_MOVED:
                                // A later move of the same mark takes over the earliest previous
                                // location, so the combined move goes from the first origin to the
                                // final position.
                                currentChange.previousLocation = 
                                    head.previousLocation;
                                currentChange.previousOffset = 
                                    head.previousOffset;

                                head.type = Change.Type.UNKNOWN;
                                head = currentChange;
                                break;
                            case NODE_MARK_REMOVED:
                            case TEXT_LOCATION_REMOVED:
                                // A move followed by a removal of the same mark is pointless, so
                                // only the removal is kept.
                                head.type = Change.Type.UNKNOWN;
                                j = len;
                                break;
                            }
                        } 
                    } // for j
                }
                break;
            }
        } // for i

        // 2. Ignore all changes between add, move, and remove changes
        // affecting the same mark.
        //
        for(int i = 0; i < len; ++i)
        {
            Change change = changeList[i];

            switch(change.type)
            {
            case NODE_MARK_ADDED:
            case TEXT_LOCATION_ADDED:
                {
                    Object id = change.mark.id;
                    int end = -1;

                    for(int j = i+1; j < len; ++j)
                    {
                        Change _change = changeList[j];

                        if(_change.mark.id.equals(id))
                        {
                            switch(_change.type)
                            {
                            case NODE_MARK_REMOVED:
                            case TEXT_LOCATION_REMOVED:
                                end = j;
                                j = len; 
                                break;
                            default:
                                break;
                            }
                        }
                    }

                    // An add later followed by a remove of the same mark cancels out: the add, the
                    // remove and every change of that id in between are dropped.
                    if(end >= 0) // Everything can be ignored
                    {
                        change.type = Change.Type.UNKNOWN;

                        for(int j = i+1; j <= end; ++j)
                        {
                            Change _change = changeList[j];

                            if(_change.mark.id.equals(id))
                                _change.type = Change.Type.UNKNOWN;
                        }
                    } 
                }
                break;
            default:
                break;
            }
        } // for i

        // 3. Remove marked Changes.
        //
        int n = 0;

        for(int i = 0; i < len; ++i)
        {
            Change change = changeList[i];

            if(change.type != Change.Type.UNKNOWN)
                ++n;
        }

        // The input array is returned unchanged when nothing was dropped.
        if(n == len)
            return changeList;
        else if(n == 0)
            return NO_CHANGES;
        else 
        {
            Change[] newList = new Change[n];
            int j = 0;

            for(int i = 0; i < len; ++i)
            {
                if(changeList[i].type != Change.Type.UNKNOWN)
                    newList[j++] = changeList[i];
            }

            return newList;
        }
    }

    public void addContextChangeListener(ContextChangeListener l)
    {
        int n = indexOfContextChangeListener(l);

        if(n >= 0) // Ignore. Equivalent to adding the same source twice.
            return;

        ContextChangeListener[] a = new ContextChangeListener[
            contextChangeListeners.length + 1]; 

        if(contextChangeListeners.length > 0)
        {
            System.arraycopy(contextChangeListeners, 0, a, 0, contextChangeListeners.length);
        }

        a[contextChangeListeners.length] = l;
        contextChangeListeners = a;
    }

    public void removeContextChangeListener(ContextChangeListener l)
    {
        int n = indexOfContextChangeListener(l);

        if(n < 0) // Not registered as listener.
            return;

        ContextChangeListener[] a = new ContextChangeListener[contextChangeListeners.length - 1];

        if(n > 0)
            System.arraycopy(contextChangeListeners, 0, a, 0, n);

        int n1 = n + 1;
        int s = contextChangeListeners.length - n1;
        if(s > 0)
            System.arraycopy(contextChangeListeners, n1, a, n, s);

        contextChangeListeners = a;
    }

    private int indexOfContextChangeListener(ContextChangeListener l)
    {
        for(int i = 0; i < contextChangeListeners.length; ++i)
        {
            if(contextChangeListeners[i] == l)
                return i;
        }

        return -1;
    }

    /**
     * Context listeners are notified at most once per batch, at the first change that can alter
     * the context.
     */
    private void notifyContextChangeListeners(
                    MarkChangeEvent.Change[] markChangeList)
    {
        boolean notify = false;

        for(Change elem : markChangeList)
        {
            switch(elem.type)
            {
            case NODE_MARK_MOVED:
            case NODE_MARK_REMOVED:
            case NODE_MARK_ADDED:
		{
		    Object id = elem.mark.id;

		    // Changes to node marks matter only for the two selection ids.
		    if(id == "SELECTED" || id == "SELECTED2")
		    {
			notify = true;
			break;
		    }
		}
		break;
            case TEXT_LOCATION_MOVED:
		{
		    TextLocation tl = (TextLocation) elem.mark;
		    Object id = tl.id;

		    boolean to = false, from = false;

		    if(id == "DOT")
		    {
			TextLocation m = getMark();

			// from and to tell whether a range between DOT and MARK existed before and after the
			// move; a change between empty and non-empty selection always notifies.
			from = m != null && 
                            (elem.previousLocation != m.text || 
			     elem.previousOffset != m.offset);

			to = m != null && 
                            (tl.text != m.text || tl.offset != m.offset);

			// A range that stays non-empty within the same text node notifies only when either end
			// is at offset 0 or at the text length.
			if(to && from && tl.text == elem.previousLocation)
			{
			    int len = tl.text.getTextLength();

			    if(elem.previousOffset == 0 || 
			       elem.previousOffset == len ||
		               tl.offset == 0 || tl.offset == len)
				notify = true;
			}
		    }
		    else if(id == "MARK")
		    {
			TextLocation d = getDot();

			from = d != null && 
                            (elem.previousLocation != d.text || 
			     elem.previousOffset != d.offset);

			to = d != null && 
                            (tl.text != d.text || tl.offset != d.offset);

			if(to && from && tl.text == elem.previousLocation)
			{
			    int len = tl.text.getTextLength();

			    if(elem.previousOffset == 0 || 
			       elem.previousOffset == len ||
		               tl.offset == 0 || tl.offset == len)
				notify = true;
			}
		    }

		    if(to != from)
			notify = true;
		    else if(id == "DOT" && tl.text != elem.previousLocation)
			notify = true;
		    else if(id == "MARK" && to && 
                            tl.text != elem.previousLocation)
			notify = true;
		}
		break;
            case TEXT_LOCATION_REMOVED:
            case TEXT_LOCATION_ADDED:
		{
                    TextLocation tl = (TextLocation) elem.mark;
		    Object id = tl.id;

		    if(id == "DOT" || id == "MARK")
			notify = true;
		}
		break;
            case UNKNOWN:
                break;
            }

	    if(notify)
	    {
		notifyContextChangeListeners(false);
		break;
            }
        }
    }

    /**
     * Notifies the registered
     * {@link com.obdelio.xmledit.edit.ContextChangeListener ContextChangeListener}'s
     * that the caret (or mark) has been changed.
     */
    public void notifyContextChangeListeners()
    {
        notifyContextChangeListeners(true);
    }

    private void notifyContextChangeListeners(boolean forced)
    {
        // Forced is true only when a caller asks through the public method; automatic
        // notifications pass false.
        contextChangeEvent.initialize(this, forced ?
            ContextChangeEvent.Reason.FORCED :
            ContextChangeEvent.Reason.MARKS_CHANGED);

	final ContextChangeListener[] keep = contextChangeListeners;
	final int n = keep.length;

	if(n > 0) 
        {
            XMLClipboard clipboard = XMLClipboard.getInstance();
            // Clipboard caching covers all listener calls, and the finally block always ends it,
            // even if a listener throws.
            clipboard.startCaching();

            try {
                for(int i = 0; i < n; ++i)
                    keep[i].contextChanged(contextChangeEvent);
            } finally {
                clipboard.stopCaching();
            }
        } 
    }

    // --------------------------------------------------------------------
    // DocumentListener implementation.
    // --------------------------------------------------------------------

    public void editStarted(EditEvent ev, int listenerIndex)
    {
        // Each document edit is one mark batch, so all mark moves caused by an edit are delivered
        // together when it completes.
        beginMark();
    }

    public void editCompleted(EditEvent ev, int listenerIndex)
    {
        endMark();
    }

    /**
     * From DocumentListener.
     */
    public void textChanged(TextEvent ev, int listenerIndex)
    {
        final TextNode textSource = ev.getTextSource();
        final int offset = ev.getOffset();
        // getAll() returns a snapshot array, so calling remove() while iterating does not disturb
        // this loop.
        final Mark[] array = getAll();
        final int len = array.length;

        for(int i = 0; i < len; ++i)
        {
            if(array[i].getType() == Mark.Type.TEXT_LOCATION) 
            {
                TextLocation tl = (TextLocation) array[i];

                // Marks before the edit offset are never affected; a mark exactly at the offset is
                // shifted, so insertion at the caret pushes the caret after the new text.
                if(tl.text == textSource && tl.offset >= offset)
                {
                    int diff = 0;

                    switch(ev.getType())
                    {
                    case TEXT_INSERTED:
                        {
                            // An insertion shifts the mark right by the inserted length and needs
                            // no old-string handling, hence the continue.
                            int nChars = ev.getNewString().length();
                            tl.moveTo(textSource, tl.offset + nChars);
                        }
                        continue;
                    case TEXT_REPLACED:
                        // For a replacement, diff is the new length, so a mark after the replaced
                        // span moves by newLength - oldLength, e.g. replacing 5 chars by 2 moves
                        // offset 20 to 17.
                        diff = ev.getNewString().length();
                        // Fall through
                    case TEXT_DELETED:
                        // A deletion keeps diff at 0, so a mark after the deleted span moves left
                        // by the deleted length.
                        break;
                    default:
                        continue;
                    }

                    int nChars = ev.getOldString().length();

                    // The mark lies at or after the end of the removed span, so it only shifts;
                    // otherwise it was inside the span.
                    if(offset + nChars <= tl.offset)
                    {
                        tl.moveTo(textSource, tl.offset - nChars + diff);
                    }
                    else
                    {
                        // Regular marks are removed but text cursors are
                        // simply moved.

                        if(tl.cursor)
                            tl.moveTo(textSource, offset + diff);
                        else
                            remove(tl.id);
                    }
                }
            }
        }
    }

    public void inclusionUpdated(InclusionUpdatedEvent ev, int listenerIndex)
    {
        Element elementSource = ev.getElementSource();

        // Events without an element source are ignored.
        if(elementSource == null)
            return;

        Mark[] array = getAll();
        Node[] oldChildren = ev.getOldChildren();
        Node[] newChildren = ev.getNewChildren();

        // When old and new inclusion children are judged similar, DOT, MARK, SELECTED and
        // SELECTED2 are carried over to the matching node in the new subtree by relative path; all
        // other marks take the removal path below.
        boolean similarRange = SaveSelection.similarRange(oldChildren, newChildren);

        boolean dotMoved = false;
        boolean markMoved = false;
        boolean selectedMoved = false;
        boolean selected2Moved = false;

        SaveSelection.IntList path = null;

        // One path buffer is shared by all getPath calls in this event.
        if(similarRange)
           path = new SaveSelection.IntList(); 
        

        for(int i = 0; i < array.length; ++i)
        {
            switch(array[i].getType())
            {
            case NODE_MARK:
                {
                    NodeMark nm = (NodeMark) array[i];
                    Object id = nm.id;

                    if(similarRange && (id == "SELECTED" || id == "SELECTED2"))
                    {
                        for(int j = 0; j < oldChildren.length; ++j)
                        {
                            Node oldChild = oldChildren[j];

                            // A non-null relative path means the marked node lies inside this old
                            // child; the path is replayed under the new child with the same index.
                            int[] relativePath = SaveSelection.getPath(nm.marked, oldChild, path);

                            if(relativePath != null)
                            {
                                Node newChild = newChildren[j];
                                Node newMarked = SaveSelection.getNode(relativePath, newChild);

                                if(newMarked != null)
                                {
                                    nm.moveTo(newMarked);
                                    if(id == "SELECTED")
                                        selectedMoved = true;
                                    else if(id == "SELECTED2")
                                        selected2Moved = true;
                                }
                                else
                                    remove(id);
                            }
                        }
                    }
                    else
                    {
                        for(int j = 0; j < oldChildren.length; ++j)
                        {
                            Node child = oldChildren[j];

                            if(nm.marked.isDescendantOf(child))
                                remove(id);
                        }
                    }
                }
                break;
            case TEXT_LOCATION:
                {
                    // Regular marks are removed but text cursors are
                    // simply moved.

                    TextLocation tl = (TextLocation) array[i];
                    Object id = tl.id;

                    if(similarRange && (id == "DOT" || id == "MARK"))
                    {
                        for(int j = 0; j < oldChildren.length; ++j)
                        {
                            Node oldChild = oldChildren[j];

                            int[] relativePath = SaveSelection.getPath(tl.text, oldChild, path);

                            if(relativePath != null)
                            {
                                Node newChild = newChildren[j];
                                Node newText = SaveSelection.getNode(relativePath, newChild);

                                if(newText != null && newText instanceof TextNode)
                                {
                                    final TextNode tn = (TextNode) newText;
                                    int offset = tl.offset;

                                    // The new text node may be shorter than the old one, so the
                                    // offset is clamped to its length.
                                    if(offset > tn.getTextLength()) 
                                        offset = tn.getTextLength();

                                    tl.moveTo(tn, offset);

                                    if(id == "DOT")
                                        dotMoved = true;
                                    else if(id == "MARK")
                                        markMoved = true;
                                }
                                else
                                {
                                    if(tl.cursor)
                                        moveCursor(tl, elementSource, ev.getBeforeChild());
                                    else
                                        remove(id);
                                }
                            }
                        }
                    }
                    else
                    {
                        for(int j = 0; j < oldChildren.length; ++j)
                        {
                            Node child = oldChildren[j];

                            if(tl.text.isDescendantOf(child))
                            {
                                if(tl.cursor)
                                    moveCursor(tl, elementSource, ev.getBeforeChild());
                                else
                                    remove(id);
                            }
                        }
                    }
                }
                break;
            default:
                break;
            }
        }

	//--------------------------------------------------------------------

	if(similarRange)
	{
	    // If only one end of a DOT/MARK range was moved, the range cannot be kept consistent, so
	    // MARK is dropped and DOT stays.
	    if((dotMoved == true && markMoved == false) ||
	       (markMoved == true && dotMoved == false))
	    {
		// Only one of DOT and MARK was moved: drop MARK.
		remove("MARK");
	    }

	    // Same rule for node selections: SELECTED is kept and SELECTED2 dropped when only one was
	    // moved.
	    if((selectedMoved == true && selected2Moved == false) ||
	       (selected2Moved == true && selectedMoved == false))
	    {
		// Only one of SELECTED and SELECTED2 was moved: drop SELECTED2.
		remove("SELECTED2");
	    }
	}
    }   

    public void treeChanged(TreeEvent ev, int listenerIndex)
    {
        Element elementSource = ev.getElementSource();

        if(elementSource == null)
            return;

        switch(ev.getType())
        {
        case CHILD_REPLACED:
        case CHILD_REMOVED:
            {
                Mark[] array = getAll();
                Node oldChild = ev.getOldChild();

                for(int i = 0; i < array.length; ++i)
                {
                    switch(array[i].getType())
                    {
                    case NODE_MARK:
                        {
                            NodeMark nm = (NodeMark) array[i];

                            // A node mark anywhere inside a removed or replaced child is removed,
                            // never moved.
                            if(nm.marked.isDescendantOf(oldChild))
                                remove(nm.id);
                        }
                        break;
                    case TEXT_LOCATION:
                        {
                            TextLocation tl = (TextLocation) array[i];

                            if(tl.text.isDescendantOf(oldChild))
                            {
                                // A cursor in removed content is moved to a nearby text node
                                // instead of being discarded.
                                if(tl.cursor)
                                    moveCursor(tl, elementSource, ev.getBeforeChild());
                                else
                                    remove(tl.id);
                            }
                        }
                        break;
                    default:
                        break;
                    }
                }
            }
            break;
        case CHILD_ADDED:
            // A newly added child may supply the first text node of a document that had none, so
            // DOT is placed there if auto-adding is on.
            if(autoAddDot && getDot() == null)
                autoAddDot(elementSource);
            break;
        default:
            break;
        }
    }

    /**
     * Moves a cursor whose text node disappeared to the end of the nearest preceding text node, or
     * else to the start of the first text node from parent; if neither exists the cursor is
     * removed.
     */
    private void moveCursor(TextLocation tl, Element parent, Node afterChild)
    {
        TextNode tn = null;
        Node prevSibling = afterChild;

        // A null afterChild means the change happened at the end of parent, so the search starts
        // from its last child, or before parent itself when it is empty.
        if(prevSibling == null)
        {
            Node lastChild = parent.getLastChild();

            if(lastChild == null)
            {
                tn = (TextNode)
                    Traversal.traverseBefore(parent, Traversal.textNodeFinder);
            }
            else
            {
                tn = (TextNode)
                    Traversal.traverseBackwardsFrom(lastChild, Traversal.textNodeFinder);
            }
        }
        else
        {
            tn = (TextNode)
                Traversal.traverseBefore(prevSibling, Traversal.textNodeFinder);
        }

        int offset = 0;

        // No preceding text node was found, so the first following one is used at offset 0.
        if(tn == null)
        {
            tn = (TextNode)
                Traversal.traverseFrom(parent, Traversal.textNodeFinder);
        }
        else {
            // A preceding text node was found, so the cursor goes to its end.
            offset = tn.getTextLength();
        }

        if(tn == null)
            remove(tl.id);
        else
            tl.moveTo(tn, offset);
    }

    public void attributeChanged(AttributeEvent ev, int listenerIndex)
    {
    }

    public void processingInstructionChanged(ProcessingInstructionEvent ev, int listenerIndex)
    {
    }

    public void elementNameChanged(ElementNameEvent ev, int listenerIndex)
    {
    }

    public void eventHappened(DocumentEvent ev, int listenerIndex)
    {
        // Only TextTransferEvent is handled; all other generic document events leave marks
        // untouched.
        if(!(ev instanceof TextTransferEvent))
            return;

        TextTransferEvent tte = (TextTransferEvent) ev;

        Mark[] array = getAll();

        for(int i = 0; i < array.length; ++i)
        {
            if(array[i].getType() == Mark.Type.TEXT_LOCATION)
            {
                TextLocation tl = (TextLocation) array[i];

                // Regular marks are left where they are when text is transferred; only cursors
                // follow the moved text.
                if(!tl.cursor)
                    continue;

                if(tl.text == tte.srcText &&
                   tl.offset >= tte.srcOffset &&
                   tl.offset <= tte.srcOffset + tte.charCount)
                {
                    // Cursor stays with the transferred text.
                    tl.moveTo(tte.dstText, tte.dstOffset + 
                              (tl.offset - tte.srcOffset));
                }
                else if(tl.text == tte.dstText)
                {
                    // A cursor at the end of the destination text, just
                    // after the transferred text, is moved before it.
                    int len = tte.dstText.getTextLength();

                    // Applies only when the transferred run ends exactly at the end of the
                    // destination text and the cursor sits at that end; for example dstOffset 5,
                    // charCount 3 and length 8 moves a cursor at 8 back to 5.
                    if(tte.dstOffset + tte.charCount == len &&
                       tl.offset == len)
                    {
                        tl.moveTo(tte.dstText, tte.dstOffset);
                    }
                }
            }
        }
    }
}
