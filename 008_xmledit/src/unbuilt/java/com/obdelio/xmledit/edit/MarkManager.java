package com.obdelio.xmledit.edit;

import com.obdelio.xmledit.doc.BatchEditingEvent;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.DocumentEvent;
import com.obdelio.xmledit.doc.DocumentListener;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.ElementAttributeEvent;
import com.obdelio.xmledit.doc.ElementStructureEvent;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.ProcessingInstructionEvent;
import com.obdelio.xmledit.doc.TextEvent;
import com.obdelio.xmledit.doc.TextNode;
import com.obdelio.xmledit.doc.Traversal;

import java.util.Enumeration;
import java.util.Hashtable;

/**
The mark manager associated with a document.
*/
public class MarkManager implements DocumentListener {
  private Document doc;
  private boolean autoAddDot;

  /**
   * The four default marks live in these fields and never in the marks table, so every lookup by
   * name must check them first.
   */
  private TextLocation dot = null;
  private TextLocation mark = null;
  private NodeMark selected = null;
  private NodeMark selected2 = null;

  /**
   * Holds every other named mark, keyed by its name. Hashtable rejects null keys, so a null name
   * fails here.
   */
  private Hashtable marks = new Hashtable();
  /**
   * Cached result of getAll(). Null means stale; every add or remove resets it.
   */
  private Mark []markList = null;

  /**
   * Depth of nested beginBatchMarking() calls. At 0, each mark change is sent to listeners at
   * once.
   */
  private int batchMarkingNesting = 0;

  private static final MarkChangeEvent.Change []NO_CHANGES =
    new MarkChangeEvent.Change[0];

  /**
   * Changes collected while batchMarkingNesting > 0, sent as one event by the outermost
   * endBatchMarking().
   */
  private MarkChangeEvent.Change []changeBatch = NO_CHANGES;

  private MarkChangeListener []markChangeListeners = new MarkChangeListener[0];
  private ContextChangeListener []contextChangeListeners = new ContextChangeListener[0];

  // ----------------------------------------------------------------------

  /**
  Default constructor.
  */
  public MarkManager() {
    this(null, true);
  }

  /**
  Create a manager for managing the marks of a specific document. Handles
  DOT default mark.
  */
  public MarkManager(Document doc) {
    this(doc, true);
  }

  /**
  Create a new mark manager and specify whether or not this manager must
  automatically add a DOT default mark when needed.

  @param autoAddDot	true means that when no dot is specified,
			the manager must automatically add a dot on the
			beginning of the first text node found.
  */
  public MarkManager(Document doc, boolean autoAddDot) {
    this.autoAddDot = autoAddDot;
    setDocument(doc);
  }

  /**
  Specifies the document whose contents is associated with this manager.
  */
  public void setDocument(Document doc) {
    // The old marks are removed while still attached, so listeners get their removal changes
    // before the manager lets go of the document.
    if (this.doc != null) {
      removeAll();
      this.doc.removeDocumentListener(this);
      this.doc = null;
    }

    if (doc != null) {
      this.doc = doc;
      this.doc.addDocumentListener(this, false);
      // DOT goes at offset 0 of the first text node under the root. It is skipped when the
      // document has no text node.
      if (autoAddDot) {
	autoAddDot(this.doc.getRootElement());
      }
    }
  }

  /**
  Get the document whose contents is associated with this manager.
  */
  public Document getDocument() {
    return doc;
  }

  /**
  Specify whether or not this manager must automatically add a DOT
  default mark when needed.
  */
  public void setAutoAddingDot(boolean autoAddDot) {
    this.autoAddDot = autoAddDot;
    
    // Turning the flag off leaves an existing DOT in place. Turning it on adds DOT at once only if
    // none exists.
    if (autoAddDot && getDot() == null && doc != null) {
      autoAddDot(doc.getRootElement());
    }
  }

  /**
   * DOT is always created as a cursor, so text removals move it rather than remove it.
   */
  private void autoAddDot(Node n) {
    TextNode t = 
      (TextNode) Traversal.traverse(n, Traversal.textNodeFinder);
    if (t != null) {
      add("DOT", t, 0, true);
    }
  }

  /**
  Returns true if this manager automatically adds a DOT default mark
  when needed.
  */
  public boolean isAutoAddingDot() {
    return autoAddDot;
  }  

  // ----------------------------------------------------------------------

  /**
  Add a named node mark if not already set. If such a mark already exists,
  the mark is moved to the passed node. Mark names can all be non-null
  objects except DOT, MARK, SELECTED or SELECTED2. These four names denote
  the four dedicated default marks. In addition, the effect of this
  method is undefined if this manager is not associated with a document
  or the passed node does not belong to that document.
  */
  public NodeMark set(Object name, Node node) {
    // If a TextLocation already uses this name, the cast throws ClassCastException.
    NodeMark mark = (NodeMark) get(name);

    if (mark != null) {
      mark.moveTo(node);
    } else {
      mark = new NodeMark(name, node);
      add(mark);
    }

    return mark;
  }

  /**
  Add a named text location mark if not already set. If such a mark
  already exists, the mark is moved to the passed text node and
  offset. Same as <code>set(name, text, offset, false)</code>.
  */
  public TextLocation set(Object name, TextNode text, int offset)
  {
    return set(name, text, offset, false);
  }

  /**
  Add a named text location mark. The effect of this is the same as
  <code>add(name, text, offset, isCursor)</code> if this mark does not
  already exist.

  <p>If already present, this mark is moved to the passed text node
  and offset. If this mark is a cursor, then a text removal spanning
  this text offset will move this mark. If this mark is not a cursor
  then such a text removal will remove this mark.

  @param isCursor	set isCursor true when marking the text cursor (caret).
  Otherwise set isCursor false.
  */
  public TextLocation set(Object name, TextNode text, int offset,
  			  boolean isCursor) {
    // If a NodeMark already uses this name, the cast throws ClassCastException.
    TextLocation mark = (TextLocation) get(name);

    if (mark != null) {
      mark.moveTo(text, offset);
    } else {
      mark = new TextLocation(name, text, offset, isCursor);
      add(mark);
    }

    return mark;
  }

  /**
  Add a named node mark. This is the same as <code>set(name, node)</code>
  but this method does nothing and returns null if the mark is already
  set.
  */
  public NodeMark add(Object name, Node node) {
    if (get(name) != null) {
      return null;
    }

    NodeMark mark = new NodeMark(name, node);
    add(mark);

    return mark;
  }

  /**
  Add a named text location mark. This is the same as <code>set(name,
  text, offset)</code> but this method does nothing and returns null if
  the mark is already set.
  */
  public TextLocation add(Object name, TextNode text, int offset)
  {
    return add(name, text, offset, false);
  }

  /**
  Add a named text location mark. This is the same as <code>set(name,
  text, offset, isCursor)</code> but this method does nothing and returns
  null if the mark is already set.
  */
  public TextLocation add(Object name, TextNode text, int offset,
			  boolean isCursor) {
    if (get(name) != null) {
      return null;
    }

    TextLocation mark = new TextLocation(name, text, offset, isCursor);
    add(mark);

    return mark;
  }

  private void add(Mark mark) {
    // Default names are matched by reference. Only the very same string instance, such as a
    // literal, selects a field. An equal string built at runtime goes into the table as an
    // ordinary mark.
    if (mark.id == "DOT") {
      dot = (TextLocation) mark;
    } else if (mark.id == "MARK") {
      this.mark = (TextLocation) mark;
    } else if (mark.id == "SELECTED") {
      selected = (NodeMark) mark;
    } else if (mark.id == "SELECTED2") {
      selected2 = (NodeMark) mark;
    } else {
      marks.put(mark.id, mark);
    }

    // Invalidate the getAll() cache. Arrays already handed out keep their old contents.
    markList = null;

    mark.manager = this;
    
    markAdded(mark);
  }

  /**
  Remove the mark of specified name from the manager. If no such mark
  exists, then this method does nothing and returns null.
  */
  public Mark remove(Object name) {
    Mark mark;

    // Same reference match as in add(Mark). Removing a name that is absent returns null and sends
    // no change.
    if (name == "DOT") {
      mark = dot;
      dot = null;
    } else if (name == "MARK") {
      mark = this.mark;
      this.mark = null;
    } else if (name == "SELECTED") {
      mark = selected;
      selected = null;
    } else if (name == "SELECTED2") {
      mark = selected2;
      selected2 = null;
    } else {
      mark = (Mark) marks.remove(name);
    }

    if (mark != null) {
      markList = null;

      mark.manager = null;
    
      markRemoved(mark);
    }

    return mark;
  }

  /**
  This method removes all marks that have a given property which is equal
  to a specified value.
  */
  public void removeAll(Object propertyName, Object propertyValue) {
    Mark a[] = getAll();

    for (int i = 0; i < a.length; ++i) {
      Mark mark = a[i];
      Object value = mark.getProperty(propertyName);

      // A mark without the property never matches, so a null propertyValue removes nothing.
      if (value != null && value.equals(propertyValue)) {
	remove(mark.id);
      }
    }
  }

  /**
  Remove all marks stored in this manager.
  */
  public void removeAll() {
    // Iterates the snapshot from getAll(). remove() only drops the cache and does not alter this
    // array.
    Mark a[] = getAll();

    for (int i = 0; i < a.length; ++i) {
      remove(a[i].id);
    }
  }

  /**
  Returns true if the manager contains the mark of specified name.
  */
  public boolean contains(Object name) {
    return get(name) != null;
  }

  /**
  Get the number of marks stored in this manager.
  */
  public int getCount() {
    return getAll().length;
  }

  /**
  Get the default DOT text location mark.
  */
  public TextLocation getDot() {
    return dot;
  }

  /**
  Get the default MARK text location mark.
  */
  public TextLocation getMark() {
    return mark;
  }

  /**
  Get the default SELECTED node mark.
  */
  public NodeMark getSelected() {
    return selected;
  }

  /**
  Get the default SELECTED2 node mark.
  */
  public NodeMark getSelected2() {
    return selected2;
  }

  /**
  Get the mark of specified name. If no such mark exist, then this method
  returns null.
  */
  public Mark get(Object name) {
    Mark mark;

    if (name == "DOT") {
      mark = dot;
    } else if (name == "MARK") {
      mark = this.mark;
    } else if (name == "SELECTED") {
      mark = selected;
    } else if (name == "SELECTED2") {
      mark = selected2;
    } else {
      mark = (Mark) marks.get(name);
    }

    return mark;
  }

  /**
  Get all marks stored in this manager. This can be an empty array if
  this manager is empty but not null.
  */
  public Mark[] getAll() {
    // Order is DOT, MARK, SELECTED, SELECTED2, then table entries in Hashtable order. The returned
    // array is shared until the next add or remove, so callers must not modify it.
    if (markList == null) {
      int count = 0;

      if (dot != null) {
	++count;
      }
      
      if (mark != null) {
	++count;
      }
      
      if (selected != null) {
	++count;
      }
      
      if (selected2 != null) {
	++count;
      }

      int n = marks.size();

      markList = new Mark[count + n];

      int k = 0;

      if (dot != null) {
	markList[k++] = dot;
      }
    
      if (mark != null) {
	markList[k++] = mark;
      }
    
      if (selected != null) {
	markList[k++] = selected;
      }
    
      if (selected2 != null) {
	markList[k++] = selected2;
      }
    
      if (n > 0) {
	Enumeration es = marks.elements();

	while (es.hasMoreElements()) {
	  markList[k++] = (Mark) es.nextElement();
	}
      }
    }
    
    return markList;
  }

  // ----------------------------------------------------------------------
  // Mark changes.
  // ----------------------------------------------------------------------

  /**
  This method must be called before any series of consecutive mark
  modifications, as in <code>add(...)</code>, <code>set(...)</code>,
  <code>remove(...)</code>, <code>removeAll(...)</code>,
  etc. Once the modifications done, one must call
  <code>endBatchMarking()</code> for triggering notification.
  Each call to <code>beginBatchMarking()</code> must be matched with one
  call to <code>endBatchMarking()</code>. This allows to handle nesting.
  */
  public void beginBatchMarking() {
    // Only the outermost begin starts a fresh batch. Inner begins add to the same one.
    if (batchMarkingNesting == 0) {
      changeBatch = NO_CHANGES;
    }

    ++batchMarkingNesting;
  }

  /**
  This method must be called after any series of consecutive mark
  modifications, as in <code>add(...)</code>, <code>set(...)</code>,
  <code>remove(...)</code>, <code>removeAll(...)</code>,
  etc. and before <code>MarkChangeListener.markChanged()</code> is
  called.

  <p>One must call <code>beginBatchMarking()</code> before any series
  of modifications is done and call <code>endBatchMarking()</code> after
  these modifications have been performed.
  */
  public void endBatchMarking() {
    // An unmatched end is ignored and the depth never goes negative.
    if (batchMarkingNesting > 0) {
      --batchMarkingNesting;

      // Listeners are called only when the outermost batch closes and something changed.
      if (batchMarkingNesting == 0 && changeBatch.length > 0) {
	notifyMarkChangeListeners(changeBatch);
	changeBatch = NO_CHANGES;
      }
    }
  }

  private void markAdded(Mark mark) {
    MarkChangeEvent.Change change;

    // Change type codes: 0/1/2 are node mark added/moved/removed, 3/4/5 are text mark
    // added/moved/removed. compressChanges uses -1 for a dropped change.
    switch (mark.getType()) {
    case 0: // node mark
      change = new MarkChangeEvent.Change(0, 
      				          (NodeMark) mark, null);
      break;
    case 1: // text location mark
      // -1 stands for "no previous offset" because an added mark has no prior location.
      change = new MarkChangeEvent.Change(3,
				          (TextLocation) mark, null, -1);
      break;
    default:
      throw new RuntimeException("internal error: unknown mark type");
    }

    if (batchMarkingNesting == 0) {
      notifyMarkChangeListeners(change);
    } else {
      addChangeToBatch(change);
    }
  }

  /**
   * The batch grows by exactly one slot per change and keeps arrival order, which compressChanges
   * relies on.
   */
  private void addChangeToBatch(MarkChangeEvent.Change change) {
    MarkChangeEvent.Change []newBatch = 
      new MarkChangeEvent.Change[changeBatch.length+1];

    if (changeBatch.length > 0) {
      System.arraycopy(changeBatch, 0, newBatch, 0, changeBatch.length);
    }

    newBatch[changeBatch.length] = change;
    changeBatch = newBatch;
  }

  private void markRemoved(Mark mark) {
    MarkChangeEvent.Change change;

    switch (mark.getType()) {
    case 0: // node mark
      change = new MarkChangeEvent.Change(2, 
      				          (NodeMark) mark, null);
      break;
    case 1: // text location mark
      change = new MarkChangeEvent.Change(5,
				          (TextLocation) mark, null, -1);
      break;
    default:
      throw new RuntimeException("internal error: unknown mark type");
    }

    if (batchMarkingNesting == 0) {
      notifyMarkChangeListeners(change);  
    } else {
      addChangeToBatch(change);
    }
  }

  void markMoved(NodeMark mark, Node previousNode) {
    MarkChangeEvent.Change change =
      new MarkChangeEvent.Change(1, 
      				 mark, previousNode);

    if (batchMarkingNesting == 0) {
      notifyMarkChangeListeners(change);
    } else {
      addChangeToBatch(change);
    }
  }

  void markMoved(TextLocation mark, TextNode previousText, int previousOffset) {
    MarkChangeEvent.Change change =
      new MarkChangeEvent.Change(4, 
      				 mark, previousText, previousOffset);

    if (batchMarkingNesting == 0) {
      notifyMarkChangeListeners(change);
    } else {
      addChangeToBatch(change);
    }
  }

  // ------------------------------------------------------------------------
  // Mark change listeners.
  // ------------------------------------------------------------------------

  /**
  Add a listener listening to changes to the marks maintained by this
  subject. A listener already registered is not added again.
  */
  public void addMarkChangeListener(MarkChangeListener l) {
    if (indexOfMarkChangeListener(l) >= 0) {
      return;
    }

    MarkChangeListener []newMarkChangeListeners =
      new MarkChangeListener[markChangeListeners.length+1];

    if (markChangeListeners.length > 0) {
      System.arraycopy(markChangeListeners, 0, newMarkChangeListeners, 0, 
      	               markChangeListeners.length);
    }

    newMarkChangeListeners[markChangeListeners.length] = l;
    markChangeListeners = newMarkChangeListeners;
  }

  /**
  Remove a listener listening to changes.
  */
  public void removeMarkChangeListener(MarkChangeListener l) {
    int index = indexOfMarkChangeListener(l);

    if (index < 0) {
      return;
    }

    MarkChangeListener []newMarkChangeListeners =
      new MarkChangeListener[markChangeListeners.length-1];

    if (index > 0) {
      System.arraycopy(markChangeListeners, 0, newMarkChangeListeners, 0, 
	               index);
    }

    int n = markChangeListeners.length - (index+1);

    if (n > 0) {
      System.arraycopy(markChangeListeners, index+1,
      		       newMarkChangeListeners, index, n);
    }

    markChangeListeners = newMarkChangeListeners;
  }

  /**
  Returns the first occurrence index of a specified listener in this
  subject's list of mark change listeners.
  */
  private int indexOfMarkChangeListener(MarkChangeListener l) {
    for (int i = 0; i < markChangeListeners.length; ++i) {
      if (markChangeListeners[i] == l) {
	return i;
      }
    }

    return -1;
  }

  private void notifyMarkChangeListeners(MarkChangeEvent.Change change) {
    // The one-element array and markChangeEvent are reused for every notification. Listeners must
    // not keep either after returning.
    changes1[0] = change;
    notifyMarkChangeListeners(changes1);
  }

  private MarkChangeEvent.Change []changes1 = 
    new MarkChangeEvent.Change[1];

  private MarkChangeEvent markChangeEvent = new MarkChangeEvent();
  private ContextChangeEvent contextChangeEvent = new ContextChangeEvent();

  private void notifyMarkChangeListeners(MarkChangeEvent.Change []changes) {
    // Compression rewrites type and previous location in the Change objects themselves.
    changes = compressChanges(changes);

    if (changes.length == 0) {
      return;
    }

    markChangeEvent.initialize(this, changes);

    for (int i = 0; i < markChangeListeners.length; ++i) {
      markChangeListeners[i].markChanged(markChangeEvent);
    }

    // Context listeners run only after all mark listeners, and only if the compressed changes
    // affect DOT, MARK, SELECTED or SELECTED2.
    notifyContextChangeListeners(changes);
  }

  // For each mark marked by several changes, remove redundant changes.
  // This may set change.type to -1 if this change has become useless.
  // Returns an empty array if all changes have become useless.
  private MarkChangeEvent.Change[] compressChanges(MarkChangeEvent.Change[] changes) {
    // Case 1: several events must be compressed into one event.
    // ---------------------------------------------------------
    //
    // Input				Result
    // -------------------------------------	-----------------------------
    // MOVED				MOVED
    //
    // MOVED + MOVED			MOVED
    // MOVED + REMOVED			REMOVED
    //
    // MOVED + MOVED + MOVED		MOVED
    // MOVED + MOVED + REMOVED		REMOVED
    // MOVED + REMOVED + ??		REMOVED+??
    //
    // etc.

    int n = changes.length;

    if (n <= 1) {
      return changes;
    }

    // First pass: for each mark, a chain of moves collapses into the last one. A move followed by
    // a removal is dropped. Example: MOVED(A from X), MOVED(A from Y), REMOVED(A) leaves only
    // REMOVED(A).
    for (int i = 0; i < n; ++i) {
      MarkChangeEvent.Change change1 = changes[i];
      Object id;

      search:
      switch (change1.type) {
      case 1: // node mark moved
      case 4: // text mark moved

	id = change1.mark.id;
	MarkChangeEvent.Change moved = change1;

	for (int j = i+1; j < n; ++j) {
	  MarkChangeEvent.Change change2 = changes[j];
	  
	  if (change2.mark.id.equals(id)) {
	    switch (change2.type) {
	    case 1:
	    case 4:
	      // The surviving move inherits the earliest previous location, so listeners see the net
	      // move. For X to Y to Z, the result is "moved from X".
	      change2.previousLocation = moved.previousLocation;
	      change2.previousOffset = moved.previousOffset;
	      moved.type = -1;
	      moved = change2;
	      break;

	    case 2: // node mark removed
	    case 5: // text mark removed
	      // Case handled below.
	      moved.type = -1;
	      break search;
	    }
	  }
	}

	break;
      }
    }

    // Case 2: several events must be compressed into one empty event.
    // -----------------------------------------------------------
    //
    // Input				Result
    // -------------------------------------	-----------------------------
    // REMOVED				not empty (see case 1 above)
    // ADDED				not empty (see case 1 above)
    // REMOVED + ADDED			empty
    //
    // REMOVED + ADDED + MOVED		not empty (MOVED)
    // REMOVED + ADDED + REMOVED	not empty (REMOVED)
    //
    // Note. This case means one has to note the operation which marked this
    // event as removed.

    for (int i = 0; i < n; ++i) {
      MarkChangeEvent.Change change1 = changes[i];
      
      switch (change1.type) {
      case 0: // node mark added
      case 3: // text mark added

	// Second pass: an ADDED followed later by a REMOVED of the same id is dropped together with
	// every change of that id between them. Example: ADDED(B), MOVED(B), REMOVED(B) yields no
	// change. Changes of B after that REMOVED are kept.
	Object id = change1.mark.id;
	int end = -1;

      search2:
	for (int j = i+1; j < n; ++j) {
	  MarkChangeEvent.Change change2 = changes[j];

	  if (change2.mark.id.equals(id)) {
	    switch (change2.type) {
	    case 2:
	    case 5:
	      end = j;
	      break search2;
	    }
	  }
	}

	if (end >= 0) {
	  change1.type = -1;

	  for (int j = i+1; j <= end; ++j) {
	    MarkChangeEvent.Change change2 =  changes[j];

	    if (change2.mark.id.equals(id)) {
	      change2.type = -1;
	    }
	  }
	}

	break;
      }
    }
    
    // Now compact the array of changes.
    // ---------------------------------

    int count = 0;

    for (int i = 0; i < n; ++i) {
      if (changes[i].type != -1) {
	++count;
      }
    }

    // When nothing was dropped, the input array itself is returned.
    if (count == n) {
      return changes;
    } else if (count == 0) {
      return NO_CHANGES;
    }

    MarkChangeEvent.Change[] cmpChanges = new MarkChangeEvent.Change[count];
    
    for (int i = 0, j = 0; i < n; ++i) {
      if (changes[i].type != -1) {
	cmpChanges[j++] = changes[i];
      }
    }

    return cmpChanges;
  }

  // ----------------------------------------------------------------------
  // Context change listeners.
  // ----------------------------------------------------------------------

  /**
  Add a listener listening to context changes. A context change occurs
  when one of the default marks DOT, MARK, SELECTED or SELECTED2 is
  modified in a such a way that the context changes. A listener already
  registered is not added again.
  */
  public void addContextChangeListener(ContextChangeListener l) {
    if (indexOfContextChangeListener(l) >= 0) {
      return;
    }

    ContextChangeListener []newContextChangeListeners =
      new ContextChangeListener[contextChangeListeners.length+1];

    if (contextChangeListeners.length > 0) {
      System.arraycopy(contextChangeListeners, 0, newContextChangeListeners, 0, 
      	               contextChangeListeners.length);
    }

    newContextChangeListeners[contextChangeListeners.length] = l;
    contextChangeListeners = newContextChangeListeners;
  }

  /**
  Remove a listener listening to context changes.
  */
  public void removeContextChangeListener(ContextChangeListener l) {
    int index = indexOfContextChangeListener(l);
    
    if (index < 0) {
      return;
    }

    ContextChangeListener []newContextChangeListeners =
      new ContextChangeListener[contextChangeListeners.length-1];
    
    if (index > 0) {
      System.arraycopy(contextChangeListeners, 0, newContextChangeListeners, 0, 
	               index);
    }

    int n = contextChangeListeners.length - (index+1);

    if (n > 0) {
      System.arraycopy(contextChangeListeners, index+1,
      		       newContextChangeListeners, index, n);
    }
    
    contextChangeListeners = newContextChangeListeners;
  }

  /**
  Returns the first occurrence index of a specified listener in this
  subject's list of context change listeners.
  */
  private int indexOfContextChangeListener(ContextChangeListener l) {
    for (int i = 0; i < contextChangeListeners.length; ++i) {
      if (contextChangeListeners[i] == l) {
	return i;
      }
    }

    return -1;
  }

  /**
   * "appeared" means DOT and MARK now sit at different places, giving a non-empty range.
   * "disappeared" means they did so before this move. Only moves of DOT or MARK are compared.
   * Other marks matter only for SELECTED and SELECTED2.
   */
  private void notifyContextChangeListeners(MarkChangeEvent.Change []changes) {
    boolean notify = false;

    scan:
    for (int i = 0; i < changes.length; ++i) {
      MarkChangeEvent.Change change = changes[i];

      switch (change.type) {
      case 0: // node mark added
      case 1: // node mark moved
      case 2: // node mark removed

        // A selection in the document was created, moved or removed.

	Object id = change.mark.id;
	
	if (id == "SELECTED" || id == "SELECTED2") {
	  notify = true;
	  break scan;
	}
	
	break;

      case 3: // text mark added
      case 5: // text mark removed

        // DOT or MARK have appeared or disappeared.

        id = changes[i].mark.id;
    	
    	if (id == "DOT" || id == "MARK") {
    	  notify = true;
    	  break scan;
    	}

    	break;

      case 4: // text mark moved

        // This text mark has moved. Let's compare its current
        // position to its position before this change.

	TextLocation mark = (TextLocation) change.mark;
	id = mark.id;

        // Example: MARK at (t,3) and DOT moves from (t,3) to (t,5). Then appeared is true and
        // disappeared is false, so a range was created and context listeners are notified. When
        // the other default mark is absent, both stay false.
        boolean appeared = false, disappeared = false;

        if (id == "DOT") {
	  TextLocation mark1 = getMark();

	  disappeared = (mark1 != null &&
			 (change.previousLocation != mark1.text ||
			  change.previousOffset != mark1.offset));
	  appeared = (mark1 != null &&
		      (mark.text != mark1.text ||
		       mark.offset != mark1.offset));

	  // The range changed but stayed in one text node. It still counts when either end touches
	  // offset 0 or the node length. In a 10-character node, a move from 5 to 6 does not count,
	  // but a move from 5 to 10 does.
	  if (appeared && disappeared && mark.text == change.previousLocation) {
	    int length = mark.text.getTextLength();

	    if (change.previousOffset == 0 || change.previousOffset == length ||
		mark.offset == 0 || mark.offset == length) {
	      notify = true;
	      break scan;
	    }
	  }
	} else if (id == "MARK") {
	  TextLocation dot = getDot();

	  disappeared = (dot != null &&
			 (change.previousLocation != dot.text ||
			  change.previousOffset != dot.offset));
	  appeared = (dot != null &&
		      (mark.text != dot.text ||
		       mark.offset != dot.offset));

	  if (appeared && disappeared && mark.text == change.previousLocation) {
	    int length = mark.text.getTextLength();

	    if (change.previousOffset == 0 || change.previousOffset == length ||
		mark.offset == 0 || mark.offset == length) {
	      notify = true;
	      break scan;
	    }
	  }
	}

    	// Context has changed if mark has appeared or disappeared.

	if (appeared != disappeared) {
	  notify = true;
	  break scan;
	}

	// Otherwise, context has changed if the mark left its text node.

	if (id == "DOT") {
	  // DOT always signals when it changes text node, even with no MARK.
	  if (mark.text != change.previousLocation) {
	    notify = true;
	    break scan;
	  }
	} else if (id == "MARK" && appeared) {
	  // MARK changing text node matters only while a DOT-MARK range exists.
	  if (mark.text != change.previousLocation) {
	    notify = true;
	    break scan;
	  }
	}

	break;
      }
    }

    if (notify) {
      notifyContextChangeListeners(false);
    }
  }
  
  /**
  Method to call in order to notify context changes to registered
  listeners.
  */
  public void notifyContextChangeListeners() {
    notifyContextChangeListeners(true);
  }

  /**
   * Automatic notification passes false. The public notifyContextChangeListeners() passes true.
   */
  private void notifyContextChangeListeners(boolean reposition) {
    contextChangeEvent.initialize(this, reposition);

    for (int i = 0; i < contextChangeListeners.length; ++i) {
      contextChangeListeners[i].contextChanged(contextChangeEvent);
    }
  }

  // ----------------------------------------------------------------------
  // DocumentListener.
  // ----------------------------------------------------------------------
  
  public void batchEditingStarted(BatchEditingEvent e, int when) {
    // Mark changes caused by a document batch edit are therefore delivered once, when the batch
    // completes.
    beginBatchMarking();
  }
  
  public void batchEditingCompleted(BatchEditingEvent e, int when) {
    endBatchMarking();
  }

  // ----------------------------------------------------------------------
  
  public void textChanged(TextEvent e, int when) {
    TextNode text = e.getTextSource();
    int offset = e.getOffset();

    // Iterates a snapshot, so remove() inside the loop does not disturb it.
    Mark m[] = getAll();

    for (int i = 0; i < m.length; ++i) {
      if (m[i].getType() == 1) {
	TextLocation mark = (TextLocation) m[i];

	// Marks before the edit offset are untouched. A mark exactly at the offset is handled as
	// affected.
	if (mark.text == text && mark.offset >= offset) {
	  // Move mark.
	  
	  int incr = 0, punch = 0;

	  // Id 0 uses only the new string, id 2 only the old one, and id 1 both. Any other id leaves
	  // marks as they are.
	  switch (e.getId()) {
	  case 0:
	    incr = e.getNewString().length();
	    // Example: inserting "abc" at 5 moves a mark at 5 to 8.
	    mark.moveTo(text, mark.offset+incr);
	    continue;

	  case 1:
	    incr = e.getNewString().length();
	    punch = e.getOldString().length();
	    break;

	  case 2:
	    punch = e.getOldString().length();
	    break;

	  default:
	    continue;
	  }

	  // Example: deleting 4 characters at 2 moves a mark at 7 to 3, since 2+4 <= 7. A mark at 4
	  // falls inside the removed span. A non-cursor mark exactly at offset 2 also falls inside
	  // whenever something is removed.
	  if (offset+punch <= mark.offset) {
	    // Editing did not affect mark.
	    mark.moveTo(text, mark.offset-punch+incr);
	  } else {
	    // A cursor inside the removed span goes to the end of the replacement text, for example
	    // offset 2 plus a 2-character new string gives 4.
	    if (mark.cursor) {
	      mark.moveTo(text, offset+incr);
	    } else {
	      // Editing has destroyed mark.
	      remove(mark.id);
	    }
	  }
	}
      }
    }
  }
  
  // ----------------------------------------------------------------------
  
  public void customEventHappened(DocumentEvent e, int when) {
    if (!(e instanceof TextTransferEvent)) {
      return;
    }

    TextTransferEvent event = (TextTransferEvent) e;

    Mark m[] = getAll();

    for (int i = 0; i < m.length; ++i) {
      if (m[i].getType() == 1) {
	TextLocation mark = (TextLocation) m[i];

	// Only cursor marks follow a text transfer. Other marks keep their place.
	if (!mark.cursor) {
	  continue;
	}

	// A text cursor inside the transferred text follows this text
	// to its destination.

  	if (mark.text == event.srcText && mark.offset >= event.srcOffset &&
	    mark.offset <= event.srcOffset + event.charCount) {
	  // Keeps the distance from srcOffset. Example: srcOffset 3 and cursor at 5 become dstOffset +
	  // 2. When source and destination are the same node, this branch applies.
	  mark.moveTo(event.dstText,
		      event.dstOffset+(mark.offset-event.srcOffset));
	} else if (mark.text == event.dstText) {
	  // This handles limit case when transferred text is added at end of
	  // text node.

	  int length = event.dstText.getTextLength();

	  // Example: dst length 12, dstOffset 8, charCount 4. A cursor at 12 goes back to 8, the start
	  // of the appended text.
	  if (event.dstOffset+event.charCount == length &&
	      mark.offset == length) {
	    mark.moveTo(event.dstText, event.dstOffset);
	  }
	}
      }
    }
  }
  
  // ----------------------------------------------------------------------
  
  public void elementStructureChanged(ElementStructureEvent e, int when) {
    Mark m[];
    Node n;
    
    switch (e.getId()) {
    
    // Id 10 carries a new child. A DOT is auto-added in it only if none exists yet.
    case 10:
      if (autoAddDot && getDot() == null) {
	autoAddDot(e.getNewChild());
      }
      
      break;
      
    // Ids 11 and 12 carry an old child whose subtree no longer holds valid mark positions.
    case 11:
    case 12:
      
      m = getAll();

      n = e.getOldChild();
      
      for (int i = 0; i < m.length; ++i) {
	switch (m[i].getType()) {
	case 0: // node mark
	  NodeMark mark1 = (NodeMark) m[i];
	  
	  // Matches by identity only. A node mark on a descendant of the old child is not removed
	  // here.
	  if (mark1.marked == n) {
	    remove(mark1.id);
	  }
	  
	  break;
	  
	case 1: // text location mark
	
	  TextLocation mark2 = (TextLocation) m[i];

	  // The matcher is a single shared instance, so searchedNode must be set before each
	  // traversal.
	  textNodeMatcher.searchedNode = mark2.text;
	  
	  // True when the mark's text node lies inside the old child's subtree.
	  if (Traversal.traverse(n, textNodeMatcher) != null) {
	    if (mark2.cursor) {
	      moveCursor(mark2, e);
	    } else {
	      remove(mark2.id);
	    }
	  }
	  
	  break;
	}
      }
    }
  }
  
  /**
   * Shared and mutable, so elementStructureChanged is not reentrant.
   */
  private Traversal.TextNodeMatcher textNodeMatcher = new Traversal.TextNodeMatcher();

  /**
   * Prefers a text node reached by the backward traversals from the removal point and puts the
   * cursor at its end. Otherwise it uses one found from the parent onward at offset 0. When
   * neither exists, the cursor is removed.
   */
  private void moveCursor(TextLocation mark, ElementStructureEvent e) {
    Element parent = e.getElementSource();
    TextNode text;

    Node sibling = e.getBeforeChild();

    if (sibling == null) {
      sibling = parent.getLastChild();

      if (sibling == null) {
	// Parent has no children left.
	text = (TextNode) Traversal.traverseBefore(parent, Traversal.textNodeFinder);
      } else {
	text = (TextNode) Traversal.traverseBackwardsFrom(sibling, Traversal.textNodeFinder);
      }
    } else {
      text = (TextNode) Traversal.traverseBefore(sibling, Traversal.textNodeFinder);
    }

    int offset;

    // Falls back to the forward search only when the backward traversal found nothing.
    if (text == null) {
      text = (TextNode) Traversal.traverseFrom(parent, Traversal.textNodeFinder);
      offset = 0;
    } else {
      offset = text.getTextLength();
    }

    if (text == null) {
      remove(mark.id);
    } else {
      mark.moveTo(text, offset);
    }
  }
  
  // ----------------------------------------------------------------------
  
  public void elementAttributeChanged(ElementAttributeEvent e, int when) {
  }
  
  // ----------------------------------------------------------------------
  
  public void processingInstructionChanged(ProcessingInstructionEvent e,
  					   int when) {
  }
}
