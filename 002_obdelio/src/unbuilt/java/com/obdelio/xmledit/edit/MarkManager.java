package com.obdelio.xmledit.edit;

import com.obdelio.guiutil.Clipboard;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.PropertySet;
import com.obdelio.xml.doc.AttributeEvent;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.DocumentEvent;
import com.obdelio.xml.doc.DocumentListener;
import com.obdelio.xml.doc.EditEvent;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.InclusionUpdatedEvent;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstructionEvent;
import com.obdelio.xml.doc.TextEvent;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.doc.Traversal;
import com.obdelio.xml.doc.TreeEvent;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Manages the marks of a {@link com.obdelio.xml.doc.Document}: the
 * "<tt>DOT</tt>", the "<tt>MARK</tt>", the "<tt>SELECTED</tt>" and
 * "<tt>SELECTED2</tt>" nodes and any number of other marks (e.g. bookmarks).
 *
 * <p> The marks are kept up to date when the document changes and
 * listeners are notified of mark changes and of context changes.
 */
public class MarkManager extends PropertySet implements DocumentListener
{
	private Document doc;

	/**
	 * "<tt>DOT</tt>" (aka, the insertion point) is the only mark
	 * automatically added by a <tt>MarkManager</tt>.
	 */
	private boolean autoAddDot;

	private TextLocation dot;
	private TextLocation mark;
	private NodeMark selected;
	private NodeMark selected2;
	private HashMap<Object, Mark> marks;

	private Mark[] markList;
	private TextLocation[] bookmarkList;

	/**
	 * Creates a MarkManager not yet {@link #setDocument associated} with a
	 * Document; {@link #isAutoAddingDot auto adding dot} true.
	 */
	public MarkManager()
	{
		this(null, true);
	}

	/**
	 * Equivalent to
	 * <tt>{@link #MarkManager(Document,boolean) MarkManager(doc,true)}</tt>.
	 */
	public MarkManager(Document doc)
	{
		this(doc, true);
	}

	/**
	 * Creates a MarkManager for the specified Document.
	 *
	 * @param autoAddDot if true {@link #isAutoAddingDot auto adding dot}.
	 */
	public MarkManager(Document doc, boolean autoAddDot)
	{
		marks = new HashMap<Object, Mark>();

		markChangeEvent = new MarkChangeEvent();
		contextChangeEvent = new ContextChangeEvent();

		this.autoAddDot = autoAddDot;
		setDocument(doc);
	}

	/**
	 * Sets the document associated with this MarkManager. Removes all the
	 * marks registered with this MarkManager from the previous document.
	 *
	 * <p> When <tt>doc</tt> is not null this MarkManager registers itself (as
	 * a {@link DocumentListener}) with the Document so that the marks
	 * registered with this MarkManager are kept up to date automatically.
	 */
	public void setDocument(Document doc)
	{
		if (this.doc != null) {
			removeAll();

			this.doc.removeDocumentListener(this);
			this.doc = null;
		}

		if (doc != null) {
			this.doc = doc;
			doc.addDocumentListener(this, false);

			if (autoAddDot) {
				autoAddDot(this.doc.getRootElement());
			}
		}
	}

	/**
	 * Returns the document associated with this MarkManager or null if there
	 * is none.
	 */
	public Document getDocument()
	{
		return doc;
	}

	/**
	 * If true, a cursor registered as "<tt>DOT</tt>" is automatically added
	 * at the first text node found whenever there is none.
	 */
	public void setAutoAddingDot(boolean autoAddDot)
	{
		this.autoAddDot = autoAddDot;

		if (autoAddDot && getDot() == null && doc != null) {
			autoAddDot(doc.getRootElement());
		}
	}

	private void autoAddDot(Node node)
	{
		// DOT is added only when some text node exists; a document without text gets no DOT until
		// a child with text is added.
		TextNode t = (TextNode)Traversal.traverse(node, Traversal.textNodeFinder);
		if (t != null) {
			// Use TextLocation instead of NodeMark for DOT.
			add("DOT", t, 0, true);
		}
	}

	/**
	 * Returns true if a cursor registered as "<tt>DOT</tt>" is automatically
	 * added at the first text node found whenever there is none.
	 */
	public boolean isAutoAddingDot()
	{
		return autoAddDot;
	}

	/**
	 * If a NodeMark registered under specified <tt>id</tt> already exists
	 * its {@link NodeMark#moveTo set} to <tt>node</tt>.
	 * Else a new NodeMark is created on the fly and {@link #add added}.
	 * Returns the NodeMark.
	 */
	public NodeMark set(Object id, Node node)
	{
		NodeMark mark = (NodeMark)get(id);
		if (mark != null) {
			mark.moveTo(node);
		} else {
			mark = new NodeMark(id, node);
			add(mark);
		}
		return mark;
	}

	/**
	 * Equivalent to
	 * <tt>{@link #set(Object,TextNode,int,boolean) set}(id, t, offset, false)</tt>.
	 */
	public TextLocation set(Object id, TextNode t, int offset)
	{
		return set(id, t, offset, false);
	}

	/**
	 * If a TextLocation registered under specified <tt>id</tt> already exists
	 * its {@link TextLocation#moveTo set} at position <tt>offset</tt> in
	 * <tt>t</tt>. Else a new TextLocation is created on the fly and
	 * {@link #add added}. Returns the TextLocation.
	 *
	 * @param cursor new mark is a cursor? (Ignored if the TextLocation exists.)
	 */
	public TextLocation set(Object id, TextNode t, int offset, boolean cursor)
	{
		TextLocation loc = (TextLocation)get(id);
		if (loc != null) {
			loc.moveTo(t, offset);
		} else {
			loc = new TextLocation(id, t, offset, cursor);
			add(loc);
		}
		return loc;
	}

	/**
	 * If a NodeMark registered under specified <tt>id</tt> already exists,
	 * this method does nothing and returns null.
	 * Else a new NodeMark is created on the fly and {@link #add added}.
	 */
	public NodeMark add(Object id, Node node)
	{
		if (get(id) != null) {
			// Already registered
			return null;
		}

		NodeMark mark = new NodeMark(id, node);
		add(mark);
		return mark;
	}

	/**
	 * Equivalent to
	 * <tt>{@link #add(Object,TextNode,int,boolean) add}(id, t, offset, false)</tt>.
	 */
	public TextLocation add(Object id, TextNode t, int offset)
	{
		return add(id, t, offset, false);
	}

	/**
	 * If a TextLocation registered under specified <tt>id</tt> already exists,
	 * this method does nothing and returns null.
	 * Else a new TextLocation is created on the fly and {@link #add added}.
	 *
	 * @param cursor new mark is a cursor?
	 */
	public TextLocation add(Object id, TextNode t, int offset, boolean cursor)
	{
		if (get(id) != null) {
			// Already registered
			return null;
		}

		TextLocation loc = new TextLocation(id, t, offset, cursor);
		add(loc);
		return loc;
	}

	/**
	 * Registers the specified mark with this MarkManager, replacing any mark
	 * registered under the same id.
	 */
	private void add(Mark mark)
	{
		// The four reserved ids are compared by reference, so only the interned string literals,
		// such as "DOT", select the dedicated fields. An equal but non-interned String goes into
		// the generic map. The casts throw ClassCastException if DOT/MARK are not TextLocations or
		// SELECTED/SELECTED2 are not NodeMarks.
		if (mark.id == "DOT") {
			dot = (TextLocation)mark;
		} else if (mark.id == "MARK") {
			this.mark = (TextLocation)mark;
		} else if (mark.id == "SELECTED") {
			selected = (NodeMark)mark;
		} else if (mark.id == "SELECTED2") {
			selected2 = (NodeMark)mark;
		} else {
			marks.put(mark.id, mark);

			// The bookmark cache needs invalidating only when a bookmark enters the map; the
			// reserved ids never start with "bookmark.".
			if (isBookmark(mark)) {
				bookmarkList = null;
			}
		}

		// Invalidates the cached array returned by getAll; it is rebuilt lazily on the next call.
		markList = null;

		// The manager is set before listeners are notified, so a listener may already move the new
		// mark through it.
		mark.manager = this;
		markAdded(mark);
	}

	/**
	 * If a mark registered under specified <tt>id</tt> exists,
	 * unregisters it from this MarkManager. Else does nothing and returns
	 * null. Returns the registered mark which is now unregistered.
	 */
	public Mark remove(Object id)
	{
		Mark mark;
		if (id == "DOT") {
			mark = dot;
			dot = null;
		} else if (id == "MARK") {
			mark = this.mark;
			this.mark = null;
		} else if (id == "SELECTED") {
			mark = selected;
			selected = null;
		} else if (id == "SELECTED2") {
			mark = selected2;
			selected2 = null;
		} else {
			mark = marks.remove(id);

			if (mark != null && isBookmark(mark)) {
				bookmarkList = null;
			}
		}

		// Removing an unknown id changes nothing and notifies nobody.
		if (mark != null) {
			markList = null;

			mark.manager = null;
			markRemoved(mark);
		}

		return mark;
	}

	/**
	 * Removes all marks having specified <tt>prop.value</tt> property value
	 * pair.
	 */
	public void removeAll(Object prop, Object value)
	{
		// Iterates a snapshot, since remove nulls markList and a fresh array is built afterwards.
		// The snapshot is not changed while this loop runs.
		Mark[] all = getAll();

		for (int i = 0; i < all.length; ++i) {
			Mark mark = all[i];
			Object v = mark.getProperty(prop);

			if (v != null && v.equals(value)) {
				remove(mark.id);
			}
		}
	}

	/**
	 * Removes all marks registered with this MarkManager.
	 */
	public void removeAll()
	{
		Mark[] all = getAll();

		for (int i = 0; i < all.length; ++i) {
			remove(all[i].id);
		}
	}

	/**
	 * Returns true if a mark registered under specified <tt>id</tt> exists.
	 */
	public boolean contains(Object id)
	{
		return (get(id) != null);
	}

	/**
	 * Returns the number of marks registered with this MarkManager.
	 * I.e., length of array returned by {@link #getAll}.
	 */
	public int getCount()
	{
		Mark[] all = getAll();

		return all.length;
	}

	/**
	 * Returns the mark registered as "<tt>DOT</tt>".
	 */
	public TextLocation getDot()
	{
		return dot;
	}

	/**
	 * Returns the mark registered as "<tt>MARK</tt>".
	 */
	public TextLocation getMark()
	{
		return mark;
	}

	/**
	 * Returns the mark registered as "<tt>SELECTED</tt>".
	 */
	public NodeMark getSelected()
	{
		return selected;
	}

	/**
	 * Returns the mark registered as "<tt>SELECTED2</tt>".
	 */
	public NodeMark getSelected2()
	{
		return selected2;
	}

	/**
	 * Returns the mark registered under specified <tt>id</tt> or
	 * null if no such mark is registered.
	 */
	public Mark get(Object id)
	{
		Mark mark;
		if (id == "DOT") {
			mark = dot;
		} else if (id == "MARK") {
			mark = this.mark;
		} else if (id == "SELECTED") {
			mark = selected;
		} else if (id == "SELECTED2") {
			mark = selected2;
		} else {
			mark = marks.get(id);
		}
		return mark;
	}

	/**
	 * Returns a mark list.
	 */
	public Mark[] getAll()
	{
		// Cached until an add or remove. Order is DOT, MARK, SELECTED, SELECTED2, then the map
		// values in HashMap order.
		if (markList == null) {
			int n = 0;
			if (dot != null) {
				++n;
			}
			if (mark != null) {
				++n;
			}
			if (selected != null) {
				++n;
			}
			if (selected2 != null) {
				++n;
			}

			int count = marks.size();

			markList = new Mark[n + count];

			n = 0;

			if (dot != null) {
				markList[n++] = dot;
			}
			if (mark != null) {
				markList[n++] = mark;
			}
			if (selected != null) {
				markList[n++] = selected;
			}
			if (selected2 != null) {
				markList[n++] = selected2;
			}
			if (count > 0) {
				Iterator iter = marks.values().iterator();
				while (iter.hasNext()) {
					markList[n++] = (Mark)iter.next();
				}
			}
		}

		return markList;
	}

	/**
	 * Returns a TextLocation list; TextLocations are sorted in ascending
	 * order of position.
	 *
	 * @see #isBookmark
	 */
	public TextLocation[] getAllBookmarks()
	{
		if (bookmarkList == null) {
			int n = 0;

			Collection markList = marks.values();
			Iterator iter = markList.iterator();
			while (iter.hasNext()) {
				Mark mark = (Mark)iter.next();
				if (isBookmark(mark)) {
					if (bookmarkList == null) {
						// Sized for all map values, then trimmed to the bookmark count n. If there
						// are no bookmarks, the shared EMPTY_LIST is returned instead.
						bookmarkList = new TextLocation[markList.size()];
					}
					bookmarkList[n++] = (TextLocation)mark;
				}
			}

			if (bookmarkList == null) {
				bookmarkList = TextLocation.EMPTY_LIST;
			} else {
				if (n != bookmarkList.length) {
					bookmarkList = ArrayUtil.trimToSize(bookmarkList, n);
				}
				if (bookmarkList.length > 1) {
					Arrays.sort(bookmarkList, COMPARE_BY_POSITION);
				}
			}
		}

		// The cached array is sorted on build only. Moving a bookmark does not reset the cache, so
		// the order may lag until a bookmark is added or removed.
		return bookmarkList;
	}

	/**
	 * Returns true if specified mark is a bookmark, i.e., if it is a
	 * TextLocation and if this TextLocation's id starts with
	 * "<tt>bookmark.</tt>".
	 */
	public static final boolean isBookmark(Mark mark)
	{
		if (mark.getType() != Mark.Type.TEXT_LOCATION) {
			return false;
		}

		Object id = mark.id;
		return (id instanceof String) && ((String)id).startsWith("bookmark.");
	}

	/**
	 * Used to sort an array of TextLocations (representing bookmarks)
	 * in ascending order of position.
	 */
	public static final class CompareByPosition implements Comparator<TextLocation>
	{
		public int compare(TextLocation arg1, TextLocation arg2)
		{
			TextNode t1 = arg1.text;
			int offset1 = arg1.offset;
			TextNode t2 = arg2.text;
			int offset2 = arg2.offset;

			int compare;
			if (t1 == t2) {
				// Offsets within one text node are non-negative, so this subtraction cannot
				// overflow.
				compare = offset1 - offset2;
			} else {
				compare = t1.compareTo(t2);
			}
			return compare;
		}
	}

	/**
	 * @see #getAllBookmarks
	 */
	public static final CompareByPosition COMPARE_BY_POSITION =
		new CompareByPosition();

// Mark change notifications.

	private MarkChangeEvent.Change[] changeList = NO_CHANGES;
	private int markSequenceNesting;

	/**
	 * Nested calls only count; the first outer begin clears pending changes, and they are flushed
	 * only when the outermost endMark brings the count back to zero.
	 */
	public void beginMark()
	{
		if (markSequenceNesting == 0) {
			changeList = NO_CHANGES;
		}

		++markSequenceNesting;
	}

	public void endMark()
	{
		// An unmatched endMark is ignored rather than making the nesting negative.
		if (markSequenceNesting > 0) {
			--markSequenceNesting;

			if (markSequenceNesting == 0 && changeList.length > 0) {
				notifyMarkChangeListeners(changeList);
				changeList = NO_CHANGES;
			}
		}
	}

	private void markAdded(Mark mark)
	{
		MarkChangeEvent.Change change;
		switch (mark.getType()) {
		case NODE_MARK:
			change = new MarkChangeEvent.Change(MarkChangeEvent.Change.Type.NODE_MARK_ADDED, (NodeMark)mark, null);
			break;
		case TEXT_LOCATION:
			change = new MarkChangeEvent.Change(MarkChangeEvent.Change.Type.TEXT_LOCATION_ADDED, (TextLocation)mark, null, -1);
			break;
		default:
			throw new RuntimeException("internal error: unknown mark type");
		}

		if (markSequenceNesting == 0) {
			notifyMarkChangeListeners(change);
		} else {
			addChangeToList(change);
		}
	}

	private void addChangeToList(MarkChangeEvent.Change change)
	{
		// The array grows by one per change, so a sequence of n changes costs O(n²) copying.
		MarkChangeEvent.Change[] tmp = new MarkChangeEvent.Change[changeList.length + 1];

		if (changeList.length > 0) {
			System.arraycopy(changeList, 0, tmp, 0, changeList.length);
		}
		tmp[changeList.length] = change;

		changeList = tmp;
	}

	private void markRemoved(Mark mark)
	{
		MarkChangeEvent.Change change;
		switch (mark.getType()) {
		case NODE_MARK:
			change = new MarkChangeEvent.Change(MarkChangeEvent.Change.Type.NODE_MARK_REMOVED, (NodeMark)mark, null);
			break;
		case TEXT_LOCATION:
			change = new MarkChangeEvent.Change(MarkChangeEvent.Change.Type.TEXT_LOCATION_REMOVED, (TextLocation)mark, null, -1);
			break;
		default:
			throw new RuntimeException("internal error: unknown mark type");
		}

		if (markSequenceNesting == 0) {
			notifyMarkChangeListeners(change);
		} else {
			addChangeToList(change);
		}
	}

	void markMoved(NodeMark mark, Node previousLocation)
	{
		MarkChangeEvent.Change change =
			new MarkChangeEvent.Change(MarkChangeEvent.Change.Type.NODE_MARK_MOVED, mark,
				previousLocation);

		if (markSequenceNesting == 0) {
			notifyMarkChangeListeners(change);
		} else {
			addChangeToList(change);
		}
	}

	void markMoved(TextLocation mark, TextNode previousLocation, int previousOffset)
	{
		MarkChangeEvent.Change change =
			new MarkChangeEvent.Change(MarkChangeEvent.Change.Type.TEXT_LOCATION_MOVED, mark,
				previousLocation, previousOffset);

		if (markSequenceNesting == 0) {
			notifyMarkChangeListeners(change);
		} else {
			addChangeToList(change);
		}
	}

// MarkChangeListeners ----------------------------------------------

	private MarkChangeListener[] markChangeListeners =
		new MarkChangeListener[0];

	public void addMarkChangeListener(MarkChangeListener l)
	{
		if (indexOfMarkChangeListener(l) >= 0) {
			return;
		}

		// Copy-on-write, so notify loops that hold the old array are not disturbed by listeners
		// added or removed during notification.
		MarkChangeListener[] tmp = new MarkChangeListener[markChangeListeners.length + 1];

		if (markChangeListeners.length > 0) {
			System.arraycopy(markChangeListeners, 0, tmp, 0, markChangeListeners.length);
		}

		tmp[markChangeListeners.length] = l;

		markChangeListeners = tmp;
	}

	public void removeMarkChangeListener(MarkChangeListener l)
	{
		int index = indexOfMarkChangeListener(l);
		if (index < 0) {
			return;
		}

		MarkChangeListener[] tmp = new MarkChangeListener[markChangeListeners.length - 1];

		if (index > 0) {
			System.arraycopy(markChangeListeners, 0, tmp, 0, index);
		}

		int n = index + 1;
		int count = markChangeListeners.length - n;
		if (count > 0) {
			System.arraycopy(markChangeListeners, n, tmp, index, count);
		}
		markChangeListeners = tmp;
	}

	private int indexOfMarkChangeListener(MarkChangeListener l)
	{
		for (int i = 0; i < markChangeListeners.length; ++i) {
			if (markChangeListeners[i] == l) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Reused single-slot array so that immediate notifications do not allocate; compressChanges
	 * returns it as is for one change.
	 */
	private MarkChangeEvent.Change[] changes1 = new MarkChangeEvent.Change[1];
	private MarkChangeEvent markChangeEvent;

	private void notifyMarkChangeListeners(MarkChangeEvent.Change change)
	{
		changes1[0] = change;
		notifyMarkChangeListeners(changes1);
	}

	private void notifyMarkChangeListeners(MarkChangeEvent.Change[] changes)
	{
		// Ok to change the content of arrays passed as "changes" argument to
		// compressChanges.

		changes = compressChanges(changes);
		if (changes.length == 0) {
			return;
		}

		// One event object is reinitialized for every notification; listeners must not keep it
		// after markChanged returns.
		markChangeEvent.initialize(this, changes);

		MarkChangeListener[] list = markChangeListeners;
		for (int i = 0; i < list.length; ++i) {
			list[i].markChanged(markChangeEvent);
		}

		// Context listeners run after all mark listeners and only for the compressed changes.
		notifyContextChangeListeners(changes);
	}

	private static final MarkChangeEvent.Change[] NO_CHANGES = new MarkChangeEvent.Change[0];

	/**
	 * Mutates the Change objects in place: merged or cancelled entries get type UNKNOWN and are
	 * filtered out at the end. A new array is allocated only when some but not all changes
	 * survive.
	 */
	private MarkChangeEvent.Change[] compressChanges(MarkChangeEvent.Change[] changes)
	{
		int count = changes.length;
		if (count <= 1) {
			return changes;
		}

		// Merge successive {TEXT_LOCATION,NODE_MARK}_MOVED changes of the
		// same mark.

		for (int i = 0; i < count; ++i) {
			MarkChangeEvent.Change change1 = changes[i];

			switch (change1.type) {
			case TEXT_LOCATION_MOVED:
			case NODE_MARK_MOVED:
				{
					// Only the changes after i need to be scanned.

					Object id = change1.mark.id;

					scan:
					for (int j = i + 1; j < count; ++j) {
						MarkChangeEvent.Change change2 = changes[j];

						// Ids are compared with equals() here, but DOT, MARK, SELECTED and
						// SELECTED2 are matched by identity elsewhere.
						if (change2.mark.id.equals(id)) {
							switch (change2.type) {
							case TEXT_LOCATION_REMOVED:
							case NODE_MARK_REMOVED:
								// Cannot use change1 in change2, just remove change1.
								change1.type = MarkChangeEvent.Change.Type.UNKNOWN;
								break scan;

							case NODE_MARK_MOVED:
							case TEXT_LOCATION_MOVED:
								// Use change1 in change2, and remove change1.
								change2.previousLocation = change1.previousLocation;
								change2.previousOffset = change1.previousOffset;
								change1.type = MarkChangeEvent.Change.Type.UNKNOWN;
								change1 = change2;
								break;
							}
						}
					}
				}
				break;
			}
		}

		// An ADDED followed by a REMOVED of the same mark cancel each other,
		// together with all the changes of this mark in between.

		for (int i = 0; i < count; ++i) {
			MarkChangeEvent.Change change1 = changes[i];

			switch (change1.type) {
			case TEXT_LOCATION_ADDED:
			case NODE_MARK_ADDED:
				{
					// Only the changes after i need to be scanned.

					Object id = change1.mark.id;

					int match = -1;
					scan:
					for (int j = i + 1; j < count; ++j) {
						MarkChangeEvent.Change change2 = changes[j];

						if (change2.mark.id.equals(id)) {
							switch (change2.type) {
							case TEXT_LOCATION_REMOVED:
							case NODE_MARK_REMOVED:
								match = j;
								break scan;
							}
						}
					}

					// Every change of this mark from the ADDED up to and including the matching
					// REMOVED is dropped, so listeners never hear of a mark that existed only
					// inside the sequence.
					if (match >= 0) {
						// Remove the ADDED change.
						change1.type = MarkChangeEvent.Change.Type.UNKNOWN;

						// Remove the following changes of the same mark.
						for (int j = i + 1; j <= match; ++j) {
							MarkChangeEvent.Change change2 = changes[j];

							if (change2.mark.id.equals(id)) {
								change2.type = MarkChangeEvent.Change.Type.UNKNOWN;
							}
						}
					}
				}
				break;
			}
		}

		int kept = 0;
		for (int i = 0; i < count; ++i) {
			if (changes[i].type != MarkChangeEvent.Change.Type.UNKNOWN) {
				++kept;
			}
		}
		if (kept == count) {
			return changes;
		} else if (kept == 0) {
			return NO_CHANGES;
		}

		MarkChangeEvent.Change[] tmp = new MarkChangeEvent.Change[kept];
		int t = 0;
		for (int i = 0; i < count; ++i) {
			if (changes[i].type != MarkChangeEvent.Change.Type.UNKNOWN) {
				tmp[t++] = changes[i];
			}
		}

		return tmp;
	}

// ContextChangeListeners -------------------------------------------

	private ContextChangeListener[] contextChangeListeners =
		new ContextChangeListener[0];

	private ContextChangeEvent contextChangeEvent;

	public void addContextChangeListener(ContextChangeListener l)
	{
		if (indexOfContextChangeListener(l) >= 0) {
			return;
		}

		ContextChangeListener[] tmp =
			new ContextChangeListener[contextChangeListeners.length + 1];

		if (contextChangeListeners.length > 0) {
			System.arraycopy(contextChangeListeners, 0,
				tmp, 0, contextChangeListeners.length);
		}

		tmp[contextChangeListeners.length] = l;

		contextChangeListeners = tmp;
	}

	public void removeContextChangeListener(ContextChangeListener l)
	{
		int index = indexOfContextChangeListener(l);
		if (index < 0) {
			return;
		}

		ContextChangeListener[] tmp =
			new ContextChangeListener[contextChangeListeners.length - 1];

		if (index > 0) {
			System.arraycopy(contextChangeListeners, 0,
				tmp, 0, index);
		}

		int n = index + 1;
		int count = contextChangeListeners.length - n;
		if (count > 0) {
			System.arraycopy(contextChangeListeners, n,
				tmp, index, count);
		}
		contextChangeListeners = tmp;
	}

	private int indexOfContextChangeListener(ContextChangeListener l)
	{
		for (int i = 0; i < contextChangeListeners.length; ++i) {
			if (contextChangeListeners[i] == l) {
				return i;
			}
		}
		return -1;
	}

	private void notifyContextChangeListeners(MarkChangeEvent.Change[] changes)
	{
		boolean notify = false;

		for (int i = 0; i < changes.length; ++i) {
			MarkChangeEvent.Change change = changes[i];

			switch (change.type) {
			case TEXT_LOCATION_REMOVED:
			case TEXT_LOCATION_ADDED:
				{
					TextLocation loc = (TextLocation)change.mark;
					Object id = loc.id;

					// For DOT or MARK, an addition or removal always changes the context.
					if (id == "DOT" || id == "MARK") {
						// DOT/MARK added or removed.
						notify = true;
					}
				}
				break;

			case TEXT_LOCATION_MOVED:
				{
					TextLocation loc = (TextLocation)change.mark;
					Object id = loc.id;

					boolean oldEmpty = false;
					boolean newEmpty = false;

					if (id == "DOT") {
						TextLocation mark = getMark();

						oldEmpty = (mark == null ||
							(change.previousLocation == mark.text &&
							 change.previousOffset == mark.offset));
						newEmpty = (mark == null ||
							(loc.text == mark.text &&
							 loc.offset == mark.offset));

						// Within the same text node, a non-empty selection matters only when DOT
						// crosses an edge of the node: offset 0 or the text length.
						if (!newEmpty && !oldEmpty && loc.text == change.previousLocation) {
							int count = loc.text.getTextLength();

							if (change.previousOffset == 0 ||
								change.previousOffset == count)
							{
								// Moved from the beginning or end of the
								// text node.
								notify = true;
								break;
							} else if (loc.offset == 0 || loc.offset == count) {
								// Moved to the beginning or end of the
								// text node.
								notify = true;
								break;
							}
						}
					} else if (id == "MARK") {
						TextLocation dot = getDot();

						oldEmpty = (dot == null ||
							(change.previousLocation == dot.text &&
							 change.previousOffset == dot.offset));
						newEmpty = (dot == null ||
							(loc.text == dot.text &&
							 loc.offset == dot.offset));

						if (!newEmpty && !oldEmpty && loc.text == change.previousLocation) {
							int count = loc.text.getTextLength();

							if (change.previousOffset == 0 ||
								change.previousOffset == count)
							{
								// Moved from the beginning or end of the
								// text node.
								notify = true;
								break;
							} else if (loc.offset == 0 || loc.offset == count) {
								// Moved to the beginning or end of the
								// text node.
								notify = true;
								break;
							}
						}
					}

					// Switching between an empty and a non-empty DOT/MARK selection always changes
					// the context.
					if (newEmpty != oldEmpty) {
						// Empty selection now non-empty or vice-versa.
						notify = true;
						break;
					}

					if (id == "DOT") {
						// DOT changed containing text node.
						if (loc.text != change.previousLocation) {
							notify = true;
							break;
						}
					} else if (id == "MARK") {
						// Changing MARK's text node is reported only while the selection is
						// non-empty; with an empty one, MARK's node does not affect the context.
						if (!newEmpty && loc.text != change.previousLocation) {
							// MARK changed containing text node.
							notify = true;
							break;
						}
					}
				}
				break;

			case NODE_MARK_REMOVED:
			case NODE_MARK_ADDED:
			case NODE_MARK_MOVED:
				{
					NodeMark mark = (NodeMark)change.mark;
					Object id = mark.id;

					if (id == "SELECTED" || id == "SELECTED2") {
						notify = true;
						break;
					}
				}
				break;
			}

			// Fast break.
			if (notify) break;
		}

		if (notify) {
			notifyContextChangeListeners(false);
		}
	}

	public void notifyContextChangeListeners()
	{
		notifyContextChangeListeners(true);
	}

	/**
	 * always=true comes from the public method and marks a forced notification; mark-driven ones
	 * pass false.
	 */
	private void notifyContextChangeListeners(boolean always)
	{
		contextChangeEvent.initialize(this, always);

		ContextChangeListener[] list = contextChangeListeners;
		int n = list.length;

		if (n > 0) {
			// The loop is bracketed with Clipboard.beginGet/endGet; endGet runs in finally even if
			// a listener throws.
			Clipboard.beginGet();

			try {
				for (int i = 0; i < n; ++i) {
					list[i].contextChanged(contextChangeEvent);
				}
			} finally {
				Clipboard.endGet();
			}
		}
	}

// DocumentListener ------------------------------------------------

	public void editStarted(EditEvent event, int phase)
	{
		// Every mark change made while an edit runs is batched and sent as one compressed event
		// when the edit completes.
		beginMark();
	}

	public void editCompleted(EditEvent event, int phase)
	{
		endMark();
	}

	public void textChanged(TextEvent event, int phase)
	{
		TextNode t = event.getTextSource();
		int offset = event.getOffset();

		Mark[] all = getAll();

		for (int i = 0; i < all.length; ++i) {
			if (all[i].getType() == Mark.Type.TEXT_LOCATION) {
				TextLocation loc = (TextLocation)all[i];

				// Marks before the change offset, or in another text node, are not affected.
				if (loc.text == t && loc.offset >= offset) {
					int count1 = 0;
					int count2 = 0;

					switch (event.getType()) {

					case TEXT_DELETED:
						count2 = event.getOldString().length();
						break;

					// An insertion always pushes the mark forward, even when the mark sits exactly
					// at the insertion offset. So text typed at DOT ends up before DOT.
					case TEXT_INSERTED:
						count1 = event.getNewString().length();

						// Insertion at loc.offset must be located *after*
						// loc.offset.
						loc.moveTo(t, loc.offset + count1);
						continue;

					case TEXT_REPLACED:
						count1 = event.getNewString().length();
						count2 = event.getOldString().length();
						break;

					default:
						continue;
					}

					// The mark lies at or after the change offset. If it also lies at or after the
					// end of the removed text, it shifts by the length difference. Example: a
					// replacement of 3 chars by 5 at offset 10 moves offset 20 to 22.
					if (offset + count2 <= loc.offset) {
						loc.moveTo(t, loc.offset - count2 + count1);
					} else if (loc.cursor) {
						// Snap to end of inserted/replacing text.
						loc.moveTo(t, offset + count1);
					} else {
						// Non-cursor marks inside the removed text are
						// discarded.
						remove(loc.id);
					}
				}
			}
		}
	}

	public void inclusionUpdated(InclusionUpdatedEvent event, int phase)
	{
		Element element = event.getElementSource();
		// A null element source is treated as an external event and ignored.
		if (element == null) {
			// External event.
			return;
		}

		Mark[] all = getAll();

		Node[] oldChildren = event.getOldChildren();
		Node[] newChildren = event.getNewChildren();
		boolean recover = false;
		boolean dotRecovered = false;
		boolean markRecovered = false;
		boolean selectedRecovered = false;
		boolean selected2Recovered = false;
		SaveSelection.IntList pathBuffer = null;

		// Recovery by path is tried only when the old and new children form a similar range;
		// otherwise every mark inside a replaced child is removed, or moved if it is a cursor.
		if (SaveSelection.similarRange(oldChildren, newChildren)) {
			recover = true;
			pathBuffer = new SaveSelection.IntList();
		}

		for (int i = 0; i < all.length; ++i) {
			switch (all[i].getType()) {

			case NODE_MARK:
				{
					NodeMark mark = (NodeMark)all[i];
					Object id = mark.id;

					if (recover && (id == "SELECTED" || id == "SELECTED2")) {
						// Try to recover SELECTED or SELECTED2.
						for (int j = 0; j < oldChildren.length; ++j) {
							Node oldChild = oldChildren[j];

							// pathBuffer is reused for each lookup. Only a non-null path means the
							// marked node was inside oldChild.
							int[] path = SaveSelection.getPath(mark.marked, oldChild, pathBuffer);
							if (path != null) {
								// mark.marked was in oldChild.

								Node newChild = SaveSelection.getNode(path, newChildren[j]);
								if (newChild != null) {
									mark.moveTo(newChild);

									if (id == "SELECTED") {
										selectedRecovered = true;
									} else if (id == "SELECTED2") {
										selected2Recovered = true;
									}
								} else {
									// No match for path in newChildren[j].
									remove(id);
								}
							}
						}
					} else {
						for (int j = 0; j < oldChildren.length; ++j) {
							Node oldChild = oldChildren[j];

							if (mark.marked.isDescendantOf(oldChild)) {
								remove(id);
							}
						}
					}
				}
				break;

			case TEXT_LOCATION:
				{
					TextLocation loc = (TextLocation)all[i];
					Object id = loc.id;

					if (recover && (id == "DOT" || id == "MARK")) {
						// Try to recover DOT or MARK.
						for (int j = 0; j < oldChildren.length; ++j) {
							Node oldChild = oldChildren[j];

							int[] path = SaveSelection.getPath(loc.text, oldChild, pathBuffer);
							if (path != null) {
								// loc.text was in oldChild.

								Node newChild = SaveSelection.getNode(path, newChildren[j]);
								if (newChild != null && newChild instanceof TextNode) {
									// DOT/MARK "moves" into newChild.
									TextNode t = (TextNode)newChild;
									int offset1 = loc.offset;
									// The offset is clamped to the new node's length, so the
									// location stays valid if the recovered text is shorter.
									if (offset1 > t.getTextLength()) {
										offset1 = t.getTextLength();
									}
									loc.moveTo(t, offset1);

									if (id == "DOT") {
										dotRecovered = true;
									} else if (id == "MARK") {
										markRecovered = true;
									}
								} else if (loc.cursor) {
									moveCursor(loc, element, event.getBeforeChild());
								} else {
									// No match for path in newChildren[j].
									remove(id);
								}
							}
						}
					} else {
						for (int j = 0; j < oldChildren.length; ++j) {
							Node oldChild = oldChildren[j];

							if (loc.text.isDescendantOf(oldChild)) {
								if (loc.cursor) {
									moveCursor(loc, element, event.getBeforeChild());
								} else {
									remove(id);
								}
							}
						}
					}
				}
				break;
			}
		}

		// A selection half-recovered would span unrelated places, so the secondary end (MARK or
		// SELECTED2) is dropped and the primary one is kept.
		if (recover) {
			if ((dotRecovered && !markRecovered) ||
			    (markRecovered && !dotRecovered))
			{
				// Only one of DOT, MARK recovered: drop MARK.
				remove("MARK");
			}

			if ((selectedRecovered && !selected2Recovered) ||
			    (selected2Recovered && !selectedRecovered))
			{
				// Only one of SELECTED, SELECTED2 recovered: drop SELECTED2.
				remove("SELECTED2");
			}
		}
	}

	public void treeChanged(TreeEvent event, int phase)
	{
		Element element = event.getElementSource();
		if (element == null) {
			// External event.
			return;
		}

		switch (event.getType()) {

		case CHILD_ADDED:
			// A new child may bring the first text node into a document that had none, so DOT is
			// retried within the added element.
			if (autoAddDot && getDot() == null) {
				autoAddDot(element);
			}
			break;

		case CHILD_REMOVED:
			// Fall through.
		case CHILD_REPLACED:
			{
				Mark[] all = getAll();

				Node child1 = event.getOldChild();

				for (int i = 0; i < all.length; ++i) {
					switch (all[i].getType()) {

					case NODE_MARK:
						{
							NodeMark mark = (NodeMark)all[i];
							// isDescendantOf is assumed to include the node itself, so a mark on
							// the removed child is also dropped.
							if (mark.marked.isDescendantOf(child1)) {
								remove(mark.id);
							}
						}
						break;

					case TEXT_LOCATION:
						{
							TextLocation loc = (TextLocation)all[i];

							if (loc.text.isDescendantOf(child1)) {
								if (loc.cursor) {
									moveCursor(loc, element, event.getBeforeChild());
								} else {
									remove(loc.id);
								}
							}
						}
						break;
					}
				}
			}
			break;
		}
	}

	private void moveCursor(TextLocation loc, Element parent, Node beforeChild)
	{
		// Moves a cursor whose text node has been removed:
		// to the end of the text node preceding the removed child if any,
		// else to the beginning of the first text node of parent if any,
		// else the cursor is discarded.

		TextNode t;
		int offset;

		// A null beforeChild means the removed child was last, so the search starts from the
		// parent's current last child.
		if (beforeChild == null) {
			Node lastChild = parent.getLastChild();

			if (lastChild == null) {
				// Parent is now empty: look before parent.
				t = (TextNode)Traversal.traverseBefore(parent, Traversal.textNodeFinder);
			} else {
				// Look backwards from the last child of parent.
				t = (TextNode)Traversal.traverseBackwardsFrom(lastChild, Traversal.textNodeFinder);
			}
		} else {
			// Look before the child following the removed one.
			t = (TextNode)Traversal.traverseBefore(beforeChild, Traversal.textNodeFinder);
		}

		// With no text node before, the cursor goes to offset 0 of the first text node found from
		// parent; otherwise it goes to the end of the preceding one.
		if (t == null) {
			// Fall back to the first text node of parent.
			t = (TextNode)Traversal.traverseFrom(parent, Traversal.textNodeFinder);
			offset = 0;
		} else {
			// End of the preceding text node.
			offset = t.getTextLength();
		}

		// No text node found: discard the cursor.
		if (t == null) {
			remove(loc.id);
		} else {
			loc.moveTo(t, offset);
		}
	}

	public void eventHappened(DocumentEvent event, int phase)
	{
		// Of generic document events, only text transfers affect marks.
		if (!(event instanceof TextTransferEvent)) {
			return;
		}

		TextTransferEvent ev = (TextTransferEvent)event;

		Mark[] all = getAll();

		for (int i = 0; i < all.length; ++i) {
			if (all[i].getType() == Mark.Type.TEXT_LOCATION) {
				TextLocation loc = (TextLocation)all[i];

				if (!loc.cursor) {
					// Only cursors follow the transferred text.
					continue;
				}

				if (loc.text == ev.srcText && loc.offset >= ev.srcOffset &&
						loc.offset <= ev.srcOffset + ev.charCount) {
					// A cursor in the transferred range keeps its distance from the transfer start.
					// Example: srcOffset 4, cursor 7, dstOffset 10 gives 13.
					loc.moveTo(ev.dstText, ev.dstOffset + (loc.offset - ev.srcOffset));
				} else if (loc.text == ev.dstText) {
					int count = ev.dstText.getTextLength();
					// A cursor at the end of the destination, where the transferred text was
					// appended, is moved to the start of that text.
					if (ev.dstOffset + ev.charCount == count &&
							loc.offset == count)
					{
						loc.moveTo(ev.dstText, ev.dstOffset);
					}
				}
			}
		}
	}

	public void attributeChanged(AttributeEvent event, int phase)
	{
		// Nothing to do.
	}

	public void processingInstructionChanged(ProcessingInstructionEvent event, int phase)
	{
		// Nothing to do.
	}
}
