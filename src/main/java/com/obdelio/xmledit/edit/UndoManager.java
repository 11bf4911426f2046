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
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.ProcessingInstructionEvent;
import com.obdelio.xml.doc.PropertyEvent;
import com.obdelio.xml.doc.TextEvent;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.doc.Traversal;
import com.obdelio.xml.doc.TreeEvent;

import java.util.ArrayList;
import java.util.Iterator;

/**
Provides support for undo and redo editing operations.
<p>
An {@code UndoManager} listens to the changes made to its document and
records them in a bounded undo history and a bounded redo history.
See {@link #setDocument} and {@link #setUndoMaxCount}.
*/
public final class UndoManager implements DocumentListener
{
    /**
    Default value for the maximum number of remembered undo/redo actions.

    @see #setUndoMaxCount
    */
    public static final int DEFAULT_UNDO_MAX_COUNT = 20;

    /**
    An {@code Action} represents a group of {@code DocumentEvent}'s
    that share the same undo/redo <i>description</i> and the same <i>set
    of properties</i>.
    */
    public static abstract class Action extends PropertySet
    {
        // This can be null.
        protected String description;

        /**
        Associates a <i>human readable</i> description with  thie {@code
        Action}.
        <p>
        <i>Note</i>: this description is used in the UI when displaying
        the {@code Undo} and {@code Redo} menu items: it must therefore be
        localized.
        */
        public void setDescription(String description)
        {
            this.description = description;
        }

        /**
        Returns the description of this {@code Action}. This may be a
        {@code null} value, in which case you should call
        {@link #getDefaultDescription}) to get a generic description.
        */
        public String getDescription()
        {
            return description;
        }

        /**
        Adds all the properties of specified {@code Action} to this one,
        replacing the values of the properties both have.
        */
        public void putProperties(Action other)
        {
            Iterator<Object[]> iter = other.getProperties();
            while (iter.hasNext()) {
                Object[] pair = iter.next();
                putProperty(pair[0], pair[1]);
            }
        }

        /**
        Returns a generic description of this {@code Action}.

        @return A {@code String} object, or {@code null} if the events
                of this {@code Action} are not all of the same kind.
        */
        public String getDefaultDescription()
        {
            DocumentEvent[] events = getDocumentEvents();

            // Each flag stays true only while every event seen fits that kind. Child-list events
            // clear all four, and unlisted types clear none, so an action with no events at all
            // gets the text description.
            boolean text  = true;
            boolean attrs = true;
            boolean pi    = true;
            boolean name  = true;

            for (int i = events.length-1; i >= 0; --i) {
                DocumentEvent ev = events[i];
                switch (ev.getType()) {
                case TEXT_INSERTED:
                case TEXT_DELETED:
                case TEXT_REPLACED:
                    pi = name = attrs = false;
                    break;
                case TARGET_CHANGED:
                    text = name = attrs = false;
                    break;
                case ATTRIBUTE_ADDED:
                case ATTRIBUTE_REMOVED:
                case ATTRIBUTE_CHANGED:
                    text = pi = name = false;
                    break;
                case ELEMENT_NAME_CHANGED:
                    text = pi = attrs = false;
                    break;
                case CHILD_ADDED:
                case CHILD_REMOVED:
                case CHILD_REPLACED:
                    text = pi = name = attrs = false;
                    break;
                default:
                    break;
                }
            }

            // The order of these tests decides the result when a flag survives for more than one
            // kind.
            if (text) {
                return Msg.msg("UM.textChanges");
            } else if(attrs) {
                return Msg.msg("UM.attributeChanges");
            } else if(name) {
                return Msg.msg("UM.elementNameChanges");
            } else if(pi) {
                return Msg.msg("UM.piTargetChanges");
            } else {
                return null;
            }
        }

        /**
        Returns the list of {@code DocumentEvent}'s belonging to this
        {@code Action}. The returned array should not be modified.
        */
        public abstract DocumentEvent[] getDocumentEvents();
    }

    /**
    Represents a group of {@code DocumentEvent}'s that share the
    same undo description and the same set of properties.
    */
    private static final class UndoAction extends Action
    {
        /**
         * Events are kept in the order they happened; perform replays them backwards.
         */
        public DocumentEvent[] events;

        // -1 means unknown.
        public int restoredDocState;

        public UndoAction()
        {
            // An empty action is what editStarted creates; isEmpty lets editCompleted drop it when
            // nothing changed.
            this(new DocumentEvent[0]);
        }

        public UndoAction(DocumentEvent event)
        {
            // The event is copied because the document may reuse or reinitialize the object it
            // passed to the listener.
            this(new DocumentEvent[] { event.copy() });
        }

        public UndoAction(DocumentEvent[] events)
        {
            this.events = events;
            this.restoredDocState = -1;
        }

        public DocumentEvent[] getDocumentEvents()
        {
            return events;
        }

        public boolean isEmpty()
        {
            return events.length == 0;
        }

        public void add(DocumentEvent event)
        {
            // Growing by one per event keeps the array exactly full, so getDocumentEvents can
            // return it without trimming.
            int len = events.length;
            DocumentEvent[] e = new DocumentEvent[len+1];
            System.arraycopy(events, 0, e, 0, len);
            // The field must be replaced before the store below, because the store goes through
            // the field and not through e.
            this.events = e;
            events[len] = event.copy();
        }

        /**
         * Merges a one-character text change into the last recorded event when both have the same
         * type and text node, and the new change continues the old one. Returns false, leaving the
         * action unchanged, otherwise.
         */
        public boolean mergeTextEvent(TextEvent event)
        {
            DocumentEvent.Type type = event.getType();
            TextNode textSource = event.getTextSource();
            DocumentEvent ev = null;

            if (events.length == 0 ||
                (ev = events[events.length-1]).getType() != type ||
                ev.getSource() != textSource) {
                return false;
            }

            switch (type) {
            case TEXT_INSERTED:
            {
                String chars = event.getNewString();
                // Only single-character typing is merged, so a paste always stays a step of its
                // own.
                if (chars.length() != 1) {
                    return false;
                }
                TextEvent e = (TextEvent)ev;
                int offset = e.getOffset();
                String sequence = e.getNewString();
                // The insertion must follow the recorded run: inserting "ab" at 3 and then "c" at
                // 5 gives one insertion of "abc" at 3.
                if (offset + sequence.length() == event.getOffset()) {
                    e.initialize(textSource, type, offset,
                                 null, sequence + chars);
                    return true;
                }
            }
            break;
            case TEXT_DELETED:
            {
                String chars = event.getOldString();
                if (chars.length() != 1) {
                    return false;
                }
                int offset1 = event.getOffset();
                TextEvent e = (TextEvent)ev;
                int offset2 = e.getOffset();
                String sequence = e.getOldString();
                // Backspace deletes leftwards: with "x" deleted at 5, deleting "y" at 4 gives "yx"
                // deleted at 4.
                if (offset1 + 1 == offset2) { // Backspace
                    e.initialize(textSource, type, offset1,
                                 chars + sequence, null);
                    return true;
                } else if (offset2 == offset1) { // Delete
                    e.initialize(textSource, type, offset2,
                                 sequence + chars, null);
                    return true;
                }
            }
            break;
            case TEXT_REPLACED:
            {
                String oldChars = event.getOldString();
                if (oldChars.length() != 1) {
                    return false;
                }
                String newChars = event.getNewString();
                if (newChars.length() != 1) {
                    return false;
                }
                TextEvent e = (TextEvent)ev;
                int offset = e.getOffset();
                String oldSequence = e.getOldString();
                String newSequence = e.getNewString();
                // Overtyping moves right like insertion: "a"/"b" replaced at 2, then "c"/"d" at 3,
                // gives "ac" replaced by "bd" at 2.
                if (offset + newSequence.length() == event.getOffset()) {
                    e.initialize(textSource, type, offset,
                                 oldSequence + oldChars,
                                 newSequence + newChars);
                    return true;
                }
            }
            break;
            default: // Never happen
                break;
            }
            return false;
        }

        // *** Used when the read-only state of a node changes. ***

        public boolean checkReadOnlyChanged(Node node)
        {
            for (int i = 0, len = events.length; i < len; ++i) {
                if (events[i].getSource() == node) {
                    return false;
                }
            }
            return true;
        }

        /**
        Reverts the recorded events, last one first, then updates the
        marks of the document.
        */
        public void perform(Document doc, UndoManager manager)
        {
            // Everything reverted here forms one edit, so the listener's editStarted/editCompleted
            // pair collects it into a single inverse action.
            doc.beginEdit();

            // Reverse order is required: each event was recorded against the tree as it stood
            // after the earlier events, so the last change has to be reverted first.
            for (int i = events.length-1; i >= 0; --i) {
                DocumentEvent ev = events[i];
                switch (ev.getType()) {
                case TEXT_INSERTED:
                {
                    TextEvent e = (TextEvent)ev;
                    e.getTextSource().deleteText(e.getOffset(),
                                                 e.getNewString().length());
                }
                break;
                case TEXT_DELETED:
                {
                    TextEvent e = (TextEvent)ev;
                    e.getTextSource().insertText(e.getOffset(),
                                                 e.getOldString());
                }
                break;
                case TEXT_REPLACED:
                {
                    TextEvent e = (TextEvent)ev;
                    // The replaced range has the length of the new string, because that string is
                    // what the text holds now.
                    e.getTextSource().replaceText(e.getOffset(),
                                                  e.getNewString().length(),
                                                  e.getOldString());
                }
                break;
                case TARGET_CHANGED:
                {
                    ProcessingInstructionEvent e =
                        (ProcessingInstructionEvent)ev;
                    e.getProcessingInstructionSource().setTarget(e.getOldTarget());
                }
                break;
                case ATTRIBUTE_ADDED:
                {
                    AttributeEvent e = (AttributeEvent)ev;
                    e.getElementSource().removeAttribute(e.getName());
                }
                break;
                case ATTRIBUTE_REMOVED:
                case ATTRIBUTE_CHANGED:
                {
                    AttributeEvent e = (AttributeEvent)ev;
                    e.getElementSource().putAttribute(e.getName(),
                                                      e.getOldValue());
                }
                break;
                case ELEMENT_NAME_CHANGED:
                {
                    ElementNameEvent e = (ElementNameEvent)ev;
                    e.getElementSource().setName(e.getOldName());
                }
                break;
                case CHILD_ADDED:
                {
                    TreeEvent e = (TreeEvent)ev;
                    // Reverting an addition removes the added child; reverting a removal reinserts
                    // the old child before the child it preceded.
                    e.getTreeSource().removeChild(e.getNewChild());
                }
                break;
                case CHILD_REMOVED:
                {
                    TreeEvent e = (TreeEvent)ev;
                    e.getTreeSource().insertChild(e.getBeforeChild(),
                                                  e.getOldChild());
                }
                break;
                case CHILD_REPLACED:
                {
                    TreeEvent e = (TreeEvent)ev;
                    e.getTreeSource().replaceChild(e.getNewChild(),
                                                   e.getOldChild());
                }
                break;
                case INCLUSION_UPDATED:
                {
                    InclusionUpdatedEvent e = (InclusionUpdatedEvent)ev;
                    Node[] newChildren = e.getNewChildren();
                    // The new included children are assumed contiguous, so the first and last of
                    // them delimit the range swapped back for the old children.
                    e.getTreeSource().updateInclusion(newChildren[0],
                                                      newChildren[newChildren.length-1],
                                                      e.getOldChildren());
                }
                break;
                default: // Never happen
                    break;
                }
            }

            // Undo and redo put back the state identifier the document had before the reverted
            // change, so getDocumentState can match an earlier state.
            manager.currentDocState = restoredDocState;

            // Update marks.

            MarkManager mm = (MarkManager)doc.getProperty(Constants.MARK_MANAGER_PROPERTY);

            if (mm != null) {
                // If possible, the SELECTED mark is set to the element
                // or PI whose attributes, name, target or child list
                // have changed. If not possible, the DOT mark is set
                // inside a text node.

                Node selected = null;
                TextNode dot = null;
                int index = -1;

                // Scanning from last to first means the earliest event that yields a node in the
                // document wins, for SELECTED and DOT alike.
                for (int i = events.length-1; i >= 0; --i) {
                    DocumentEvent ev = events[i];
                    switch (ev.getType()) {
                    case TEXT_INSERTED:
                    {
                        TextEvent e = (TextEvent)ev;
                        TextNode n = e.getTextSource();
                        // Nodes detached by the revert are skipped; a mark cannot point outside
                        // the document.
                        if (n.getDocument() != null) {
                            dot = n;
                            index = e.getOffset();
                        }
                    }
                    break;
                    case TEXT_DELETED:
                    case TEXT_REPLACED:
                    {
                        TextEvent e = (TextEvent)ev;
                        TextNode n = e.getTextSource();
                        if (n.getDocument() != null) {
                            dot = n;
                            // After reinserting or restoring text, the caret goes to the end of
                            // the restored old string.
                            index = e.getOffset() + e.getOldString().length();
                        }
                    }
                    break;
                    case TARGET_CHANGED:
                    {
                        ProcessingInstructionEvent e =
                            (ProcessingInstructionEvent)ev;
                        ProcessingInstruction pi = e.getProcessingInstructionSource();
                        if (pi.getDocument() != null) {
                            selected = pi;
                        }
                    }
                    break;
                    case ATTRIBUTE_ADDED:
                    case ATTRIBUTE_REMOVED:
                    case ATTRIBUTE_CHANGED:
                    {
                        AttributeEvent e = (AttributeEvent)ev;
                        Element source = e.getElementSource();
                        if (source.getDocument() != null) {
                            selected = source;
                        }
                    }
                    break;
                    case ELEMENT_NAME_CHANGED:
                    {
                        ElementNameEvent e = (ElementNameEvent)ev;
                        Element source = e.getElementSource();
                        if (source.getDocument() != null) {
                            selected = source;
                        }
                    }
                    break;
                    case CHILD_ADDED:
                    {
                        TreeEvent e = (TreeEvent)ev;
                        Element source = e.getElementSource();
                        if (source != null) {
                            // With a child removed again, the node before the removal point gets
                            // selected, or the last child when the removal was at the end; if
                            // neither is in the document, the parent is selected.
                            Node n = e.getBeforeChild();
                            if (n == null) {
                                n = source.getLastChild();
                            } else {
                                Node previous = n.getPreviousSibling();
                                n = (previous != null) ? previous : n;
                            }
                            if (n != null && n.getDocument() != null) {
                                selected = n;
                            } else if (source.getDocument() != null) {
                                selected = source;
                            }
                        }
                    }
                    break;
                    case CHILD_REMOVED:
                    case CHILD_REPLACED:
                    {
                        TreeEvent e = (TreeEvent)ev;
                        Element source = e.getElementSource();
                        if (source != null) {
                            Node n = e.getOldChild();
                            if (n.getDocument() != null) {
                                selected = n;
                            } else if (source.getDocument() != null) {
                                selected = source;
                            }
                        }
                    }
                    break;
                    default:
                        break;
                    }
                }

                mm.beginMark();

                mm.remove("MARK");
                mm.remove("SELECTED2");

                // A selected node takes priority over a text caret; the DOT goes to offset 0 of
                // its first text node, when it has one.
                if (selected != null && selected.getDocument() != null) {
                    mm.set("SELECTED", selected);
                    TextNode t = (TextNode)Traversal.traverse(selected, Traversal.textNodeFinder);
                    if (t != null) {
                        mm.set("DOT", t, 0, true);
                    }
                } else if (dot != null && dot.getDocument() != null) {
                    // For a pure text revert, SELECTED is removed so the selection does not stay
                    // on a node unrelated to the caret.
                    mm.set("DOT", dot, index, true);
                    mm.remove("SELECTED");
                }

                mm.endMark();
            }

            // Closing the edit only after the marks are set makes mark updates and tree changes
            // arrive in the same edit.
            doc.endEdit();
        }

        public String toString()
        {
            StringBuilder buf = new StringBuilder();
            buf.append(getClass().getName());
            buf.append('[');

            if (description == null) {
                buf.append(description);
            } else {
                buf.append("description=\"");
                buf.append(description);
                buf.append('"');
            }

            for (int i = 0; i < events.length; ++i) {
                buf.append(",\nevents[");
                buf.append(i);
                buf.append("]=");
                buf.append(events[i]);
            }

            buf.append("\n]");
            return buf.toString();
        }
    }

    /**
    Stores {@code UndoAction}'s: bounded and LIFO.
    */
    private static final class UndoActionStack
    {
        private UndoAction[] actions;
        private int count;

        public UndoActionStack(int capacity)
        {
            actions = new UndoAction[capacity];
        }

        public UndoAction top()
        {
            // Returns null, not an exception, on an empty stack; undo and redo rely on this to
            // return false.
            return (count > 0) ? actions[count-1] : null;
        }

        public int size()
        {
            return count;
        }

        public UndoAction get(int i)
        {
            // An index at or past the top yields null; undo and redo use this to see whether
            // perform recorded anything.
            return (i >= 0 && i < count) ? actions[i] : null;
        }

        public UndoAction[] getAll()
        {
            UndoAction[] a = new UndoAction[count];
            System.arraycopy(actions, 0, a, 0, count);
            return a;
        }

        public UndoAction pop()
        {
            if (count > 0) {
                UndoAction a = actions[count-1];
                // The slot is cleared so the popped action is not held by the stack.
                actions[--count] = null; // For the sake of GC.
                return a;
            } else {
                return null;
            }
        }

        public void popAll()
        {
            if (count > 0) {
                for (int i = 0; i < count; ++i) {
                    actions[i] = null; // For the sake of GC.
                }
                count = 0;
            }
        }

        // NOTE: bottom element removed when stack full.

        public void push(UndoAction a)
        {
            // When full, the oldest action is dropped to make room: with capacity 3 holding A,B,C,
            // pushing D leaves B,C,D.
            if (count == actions.length) {
                System.arraycopy(actions, 1, actions, 0, --count);
            }
            actions[count++] = a;
        }

        /**
         * Searches from the top for the action whose restored state is the one the document had
         * when merging began; -1 when no such action is left, e.g. pushed out by the capacity.
         */
        public int findFirstMerged(int restoredDocState)
        {
            for (int i = count-1; i >= 0; --i) {
                if (actions[i].restoredDocState == restoredDocState) {
                    return i;
                }
            }
            return -1;
        }

        public boolean mergeFrom(int from, String description)
        {
            // A single action needs no merging, only the new description, and that also holds when
            // it has properties.
            if (from == count-1) {
                actions[from].description = description;
                return true;
            }

            // First make sure that we don't have any {@code UndoAction}'s
            // with properties to be merged.

            for (int i = count-1; i >= from; --i) {
                // Properties belong to individual actions and cannot be combined, so the merge is
                // refused and the stack left as it was.
                if (actions[i].getPropertyCount() > 0) {
                    return false;
                }
            }

            // The merged action undoes back to the state of the oldest action merged.
            int restoredDocState = actions[from].restoredDocState;
            ArrayList<DocumentEvent> evs = new ArrayList<DocumentEvent>();

            for (int i = from; i < count; ++i) {
                UndoAction a = actions[i];
                actions[i] = null;

                DocumentEvent[] events = a.events;
                for (int j = 0; j < events.length; ++j) {
                    evs.add(events[j]);
                }
            }

            DocumentEvent[] events = new DocumentEvent[evs.size()];
            evs.toArray(events);

            UndoAction a = new UndoAction(events);
            a.description = description;
            a.restoredDocState = restoredDocState;
            actions[from] = a;

            // Only the merged action remains from index from upward.
            while (count > from+1) {
                actions[--count] = null;
            }

            return true;
        }

        // *** Used when the read-only state of a node changes. ***

        public boolean checkReadOnlyChanged(Node node)
        {
            for (int i = 0; i < count; ++i) {
                if (!actions[i].checkReadOnlyChanged(node)) {
                    return false;
                }
            }
            return true;
        }
    }

    // Maximum number of remembered undo/redo actions.
    private int capacity;

    private UndoActionStack undoStack;

    // Emptied whenever a new edit is pushed onto {@link #undoStack}.
    private UndoActionStack redoStack;

    private Document doc;

    // Identifies the current state of the document. -1 when there is
    // no document.
    private int currentDocState;

    // Next document state identifier to be allocated.
    private int nextDocState;

    // Non-zero when merging {@code UndoAction}'s.
    private int mergeNesting;

    // Document state when the outermost merge began, -1 if none.
    private int firstMerged;

    // Receives the action recorded while undoing or redoing.
    private UndoActionStack targetStack;
    // Collects the events of the current edit.
    private UndoAction targetAction;

    // Used in order to handle two special cases: inclusion updates
    // and read-only changes made during an edit.
    private boolean autoReset;
    private ArrayList<Node> readOnlyNodeList;

    /**
    Creates an {@code UndoManager} not yet attached to a document and
    remembering at most {@link #DEFAULT_UNDO_MAX_COUNT} actions.
    */
    public UndoManager()
    {
        this(null, DEFAULT_UNDO_MAX_COUNT);
    }

    public UndoManager(Document doc)
    {
        this(doc, DEFAULT_UNDO_MAX_COUNT);
    }

    public UndoManager(Document doc, int undoMaxCount)
    {
        setUndoMaxCount(undoMaxCount);
        setDocument(doc);
    }

    /**
    Specifies the document whose changes are recorded.
    <p>
    If a document was previously attached, the undo/redo history is
    reset and this {@code UndoManager} stops listening to it.
    */
    public void setDocument(Document doc)
    {
        if (this.doc != null) {
            reset();
            this.doc.removeDocumentListener(this);
            this.doc = null;

            // -1 marks "no document" for getDocumentState until another document is attached.
            this.nextDocState = -1;
            this.currentDocState = -1;
        }

        if (doc != null) {
            this.doc = doc;

            // State 0 is the unedited document; identifiers handed out later start at 1.
            currentDocState = 0;
            nextDocState = 1;

            doc.addDocumentListener(this, false);
        }
    }

    /**
    Returns the document for which this {@code UndoManager} keeps track of
    {@code DocumentEvent}'s.
    */
    public Document getDocument()
    {
        return doc;
    }

    /**
    Provides a identifier of the current state of the <i>associated</i>
    document.

    @return An integer greater than or equal to {@code 0}, or {@code -1}
            after a document has been detached.
    */
    public int getDocumentState()
    {
        return currentDocState;
    }

    /**
    Sets the maximum number of remembered undo/redo actions. A value
    less than {@code 1} is replaced by {@code 1}.
    <p>
    If this undo list already contains undo/redo actions, they
    are <i>all</i> discarded.
    */
    public void setUndoMaxCount(int undoMaxCount)
    {
        // At least one slot is kept so push always has room.
        if (undoMaxCount < 1) undoMaxCount = 1;
        this.capacity = undoMaxCount;
        // The stacks are recreated at the new capacity, so the existing history is lost.
        reset();
    }

    /**
    Returns the maximum number of remembered undo/redo actions.

    @return An integer greater than or equal to {@code 1}.
    */
    public int getUndoMaxCount()
    {
        return capacity;
    }

    /**
    Empties the undo history --- and the redo history as well.
    */
    public void reset()
    {
        reset(false);
    }

    /**
    Empties the undo history --- and the redo history as well --- but
    optionally keeps the top undo {@code Action}.

    @param keepTopUndoAction {@code true} if the top undo {@code Action}
                             must be kept, {@code false} otherwise.
    */
    public void reset(boolean keepTopUndoAction)
    {
        // The top action has to be read before the stacks are replaced.
        UndoAction a = keepTopUndoAction ? undoStack.top() : null;

        undoStack = new UndoActionStack(capacity);
        redoStack = new UndoActionStack(capacity);

        mergeNesting = 0;
        firstMerged = -1;

        targetStack = null;
        targetAction = null;

        autoReset = false;
        readOnlyNodeList = new ArrayList<Node>();

        if (a != null) {
            undoStack.push(a);
        }

        notifyUndoManagerListeners(UndoManagerEvent.Cause.RESET);
    }

    /**
    Returns the top element of the undo list (the element that
    {@link #undo} would undoes).

    @return An {@code Action} object, or {@code null} if there
            is currently no action to undo.
    */
    public Action getTopUndoAction()
    {
        return undoStack.top();
    }

    /**
    Returns the top element of the redo list (the element that
    {@link #redo} would redoes).

    @return An {@code Action} object, or {@code null} if there is currently
            no action to redo.
    */
    public Action getTopRedoAction()
    {
        return redoStack.top();
    }

    /**
    Tells if a undo operation is possible.

    @return {@code true} if a undo operation is possible, {@code false}
            otherwise.
    */
    public boolean canUndo()
    {
        // Also false when the document is read-only; this needs a document to be attached.
        return undoStack.size() > 0 && doc.isEditable();
    }

    /**
    Tells if a redo operation is possible.

    @return {@code true} if a redo operation is possible, {@code false}
            otherwise.
    */
    public boolean canRedo()
    {
        return redoStack.size() > 0 && doc.isEditable();
    }

    /**
    Undoes the top undo action. This is no-op if there is currently no
    action to undo.
    <p>
    {@code UndoListener} objects are notified before and after the undo
    action is performed. {@code UndoManagerListener} objects are notified
    afterwards.

    @return {@code true} if a undo action has been performed, {@code false}
            if it has not been performed.
    */
    public boolean undo()
    {
        UndoAction a = undoStack.pop();

        if (a == null) {
            return false;
        }

        notifyUndoListeners(true, a, false);

        targetStack = redoStack;

        // perform pushes the inverse action onto the redo stack at this index, via editCompleted
        // or pushEvent with targetStack set.
        int redoCount1 = targetStack.size();
        // The state before the undo is what the inverse action must restore when it is redone.
        int state1 = currentDocState;

        a.perform(doc, this); // updates currentDocState

        notifyUndoListeners(false, a, false);

        UndoAction a2 = redoStack.get(redoCount1);
        if (a2 != null) {
            // The inverse action takes over the undone action's description and properties, so the
            // redo menu item shows the same text.
            a2.restoredDocState = state1;
            a2.description = a.description;
            a2.putProperties(a);
        }

        notifyUndoManagerListeners(UndoManagerEvent.Cause.UNDO);

        return true;
    }

    /**
    Redoes the top redo action. This is no-op if there is currently no
    action to redo.
    <p>
    {@code UndoListener} objects are notified before and after the redo
    action is performed. {@code UndoManagerListener} objects are notified
    afterwards.

    @return {@code true} if a redo action has been performed, {@code false}
            if it has not been performed.
    */
    public boolean redo()
    {
        UndoAction a = redoStack.pop();

        if (a == null) {
            return false;
        }

        notifyUndoListeners(true, a, true);

        targetStack = undoStack;

        int undoCount1 = targetStack.size();
        int state1 = currentDocState;

        a.perform(doc, this); // updates currentDocState

        notifyUndoListeners(false, a, true);

        // Same as in undo, with the stacks swapped.
        UndoAction a2 = undoStack.get(undoCount1);
        if (a2 != null) {
            a2.restoredDocState = state1;
            a2.description = a.description;
            a2.putProperties(a);
        }

        notifyUndoManagerListeners(UndoManagerEvent.Cause.REDO);

        return true;
    }

    /**
    Merges all {@code UndoAction}'s generated by subsequent edit operations
    into a single action.

    @see #endMerge
    */
    public void beginMerge()
    {
        // Only the outermost begin records the state; nested begin/end pairs just count.
        if (mergeNesting == 0) {
            firstMerged = currentDocState;
        }

        ++mergeNesting;
    }

    /**
    Ends (possible) merging of {@code UndoAction}'s generated by
    subsequent edit operations.

    @param description The description of the merged action.

    @see #beginMerge
    */
    public void endMerge(String description)
    {
        // An endMerge without a matching beginMerge is rejected.
        if (mergeNesting <= 0) {
            throw new IllegalStateException();
        }

        --mergeNesting;

        if (mergeNesting == 0) {
            // If nothing was recorded since beginMerge, or the start action was pushed out, the
            // merge does nothing.
            int first = undoStack.findFirstMerged(firstMerged);
            firstMerged = -1;

            if (first < 0) {
                return;
            }

            undoStack.mergeFrom(first, description);
        }
    }

    /**
    Adds the specified {@code UndoManagerListener} to the list of listeners
    to be notified when this {@code UndoManager}'s action stacks change.
    <p>
    If the listener is already registered, this method does nothing.
    */
    public void addUndoManagerListener(UndoManagerListener l)
    {
        if (indexOfUndoManagerListener(l) >= 0) {
            return;
        }

        // Listener arrays are replaced, not changed in place, so a notification loop keeps going
        // over the array it started with even if listeners are added or removed meanwhile.
        int len = managerListeners.length;
        UndoManagerListener[] a = new UndoManagerListener[len+1];
        if (len > 0) {
            System.arraycopy(managerListeners, 0, a, 0, len);
        }
        a[len] = l;
        managerListeners = a;
    }

    /**
    Removes the specified {@code UndoManagerListener} from the list of
    listeners to be notified when this {@code UndoManager}'s action
    stacks change.
    <p>
    If the listener isn't already registered, this method does nothing.
    */
    public void removeUndoManagerListener(UndoManagerListener l)
    {
        int i = indexOfUndoManagerListener(l);
        if (i < 0) {
            return;
        }

        int len = managerListeners.length;
        UndoManagerListener[] a = new UndoManagerListener[len-1];

        if (i > 0) {
            System.arraycopy(managerListeners, 0, a, 0, i);
        }

        int rest = (len-1) - i;
        if (rest > 0) {
            System.arraycopy(managerListeners, i+1, a, i, rest);
        }

        managerListeners = a;
    }

    private int indexOfUndoManagerListener(UndoManagerListener l)
    {
        UndoManagerListener[] a = managerListeners;
        for (int i = 0, len = a.length; i < len; ++i) {
            if (a[i] == l) {
                return i;
            }
        }
        return -1;
    }

    private void notifyUndoManagerListeners(UndoManagerEvent.Cause cause)
    {
        UndoManagerListener[] listeners = managerListeners;
        int count = listeners.length;

        if (count > 0) {
            // The same event object is reused for every notification.

            undoManagerEvent.initialize(this, cause);

            for (int i = 0; i < count; ++i) {
                listeners[i].undoManagerChange(undoManagerEvent);
            }
        }
    }

    /**
    Adds the specified {@code UndoListener} to the list of listeners
    to be notified when this {@code UndoManager}'s {@code undo} and
    {@code redo} actions are performed.
    <p>
    If the listener is already registered, this method does nothing.
    */
    public void addUndoListener(UndoListener l)
    {
        if (indexOfUndoListener(l) >= 0) {
            return;
        }

        int len = actionListeners.length;
        UndoListener[] a = new UndoListener[len+1];
        if (len > 0) {
            System.arraycopy(actionListeners, 0, a, 0, len);
        }
        a[len] = l;
        actionListeners = a;
    }

    /**
    Removes the specified {@code UndoListener} from the list of
    listeners to be notified when this {@code UndoManager}'s {@code
    undo} and {@code redo} actions are performed.
    <p>
    If the listener isn't already registered, this method does nothing.
    */
    public void removeUndoListener(UndoListener l)
    {
        int i = indexOfUndoListener(l);
        if (i < 0) {
            return;
        }

        int len = actionListeners.length;
        UndoListener[] a = new UndoListener[len-1];

        if (i > 0) {
            System.arraycopy(actionListeners, 0, a, 0, i);
        }

        int rest = (len-1) - i;
        if (rest > 0) {
            System.arraycopy(actionListeners, i+1, a, i, rest);
        }

        actionListeners = a;
    }

    private int indexOfUndoListener(UndoListener l)
    {
        UndoListener[] a = actionListeners;
        for (int i = 0, len = a.length; i < len; ++i) {
            if (a[i] == l) {
                return i;
            }
        }
        return -1;
    }

    private void notifyUndoListeners(boolean starting,
                                     UndoAction action, boolean redo)
    {
        UndoListener[] listeners = actionListeners;
        int count = listeners.length;

        if (count > 0) {
            // The same event object is reused for every notification.

            undoEvent.initialize(this, action, redo);

            if (starting) {
                for (int i = 0; i < count; ++i) {
                    listeners[i].performingUndoAction(undoEvent);
                }
            } else {
                for (int i = 0; i < count; ++i) {
                    listeners[i].undoActionPerformed(undoEvent);
                }
            }
        }
    }

    /**
    Associates a <i>human readable</i> description with a {@code Document}'s
    top-undo event.

    @param doc A {@code Document} object.
    @param description A {@code String} object. Should be localized.
    */
    public static void describeUndo(Document doc, String description)
    {
        // Does nothing when the document has no undo manager, and never overwrites a description
        // already set.
        UndoManager undoManager = (UndoManager)
            doc.getProperty(Constants.UNDO_MANAGER_PROPERTY);

        if (undoManager != null) {
            Action a = undoManager.getTopUndoAction();
            if (a != null && a.getDescription() == null) {
                a.setDescription(description);
            }
        }
    }

    private UndoManagerListener[] managerListeners = new UndoManagerListener[0];
    private UndoManagerEvent undoManagerEvent = new UndoManagerEvent(this, UndoManagerEvent.Cause.EDIT);

    private UndoListener[] actionListeners = new UndoListener[0];
    private UndoEvent undoEvent = new UndoEvent(this, null, /* redo */ false);

    // *** DocumentListener overriding ***

    /**
    Starts collecting the events of a new edit.
    */
    public void editStarted(EditEvent ev, int listenerIndex)
    {
        // A new collecting action replaces any earlier one; the edit's events go here instead of
        // directly onto a stack.
        targetAction = new UndoAction();
        autoReset = false;
        readOnlyNodeList.clear();
    }

    /**
    Records the events collected during the edit as a single action.
    */
    public void editCompleted(EditEvent ev, int listenerIndex)
    {
        // A null targetStack means an ordinary edit, not one replaying an undo or redo.
        if (targetStack == null) {
            if (!processInclusionUpdates(targetAction)) {
                if (!targetAction.isEmpty()) {
                    // The action remembers the current state so undoing it restores that
                    // identifier; the document then gets a fresh one.
                    targetAction.restoredDocState = currentDocState;
                    currentDocState = nextDocState();

                    undoStack.push(targetAction);
                    // A new edit makes the redo history invalid.
                    redoStack.popAll();

                    notifyUndoManagerListeners(UndoManagerEvent.Cause.EDIT);
                }

                processReadOnlyNodes();
            }
        } else {
            // Action recorded while undoing or redoing.

            targetStack.push(targetAction);
            targetStack = null;
        }

        targetAction = null;

        // The reset is delayed until here so the history is not emptied while this edit is being
        // recorded.
        if (autoReset) {
            reset();
        }
    }

    private boolean processInclusionUpdates(UndoAction newAction)
    {
        DocumentEvent[] events = newAction.events;
        int n = events.length;
        int nIncl = 0;
        int nOther = 0;

        for (int i = 0; i < n; ++i) {
            if (events[i].getType() ==  DocumentEvent.Type.INCLUSION_UPDATED) {
                ++nIncl;
            } else {
                ++nOther;
            }
        }

        // Edits with no inclusion update take the normal path in editCompleted.
        if (nIncl == 0) {
            return false;
        } else if (nOther > 0) {
            // Inclusion updates mixed with other changes: the history is
            // reset once the edit is completed.
            autoReset = true;
            return true;
        }

        // Pure inclusion updates do not count as a user step: they join the top undo action and
        // keep the document state. With an empty undo stack they are not recorded.
        UndoAction topUndo = undoStack.top();
        if (topUndo != null) {
            for (int i = 0; i < n; ++i) {
                topUndo.add(events[i]);
            }
        }

        // Listeners hear about this only when the redo stack actually changed.
        if (redoStack.size() > 0) {
            redoStack.popAll();
            notifyUndoManagerListeners(UndoManagerEvent.Cause.INCLUSION_UPDATED);
        }

        return true;
    }

    private void processReadOnlyNodes()
    {
        int count = readOnlyNodeList.size();
        if (count > 0) {
            for (int i = 0; i < count; ++i) {
                // A node whose read-only state changed may not be touched by undo or redo, so any
                // recorded event on it discards the whole history.
                if (!checkReadOnlyChanged(readOnlyNodeList.get(i))) {
                    autoReset = true; // Reset once the edit is completed.
                    break;
                }
            }
            readOnlyNodeList.clear();
        }
    }

    /**
    Records the attribute change.
    */
    public void attributeChanged(AttributeEvent ev, int listenerIndex)
    {
        pushEvent(ev);
    }

    // Called by {@link #attributeChanged}, {@link #treeChanged},
    // {@link #elementNameChanged}, {@link #processingInstructionChanged}.
    // Outside an edit, the event becomes an action of its own.
    private void pushEvent(DocumentEvent ev)
    {
        // Outside an edit, each event is its own action.
        if (targetAction == null) {
            if (targetStack == null) {
                // targetStack == null thus no undo/redo.

                UndoAction a = new UndoAction(ev);
                a.restoredDocState = currentDocState;
                currentDocState = nextDocState();

                undoStack.push(a);
                redoStack.popAll();

                notifyUndoManagerListeners(UndoManagerEvent.Cause.EDIT);
            } else {
                // A lone event seen while undoing or redoing becomes the whole inverse action.
                targetStack.push(new UndoAction(ev));
                targetStack = null;
            }
        } else {
            targetAction.add(ev);
        }
    }

    private int nextDocState()
    {
        // Identifiers wrap around to 0 instead of overflowing to negative values, which would
        // clash with -1.
        if (nextDocState == Integer.MAX_VALUE) {
            nextDocState = 0;
        }

        return nextDocState++;
    }

    /**
    Records the inclusion update. Outside an edit, it is appended to the
    top undo action.
    */
    public void inclusionUpdated(InclusionUpdatedEvent ev,
                                 int listenerIndex)
    {
        if (targetAction == null) {
            if (targetStack == null) {
                // {@link #currentDocState} is left unchanged: the
                // inclusion update is appended to the top undo action.

                UndoAction topUndo = undoStack.top();
                if (topUndo != null) {
                    topUndo.add(ev);
                }

                if (redoStack.size() > 0) {
                    redoStack.popAll();
                    notifyUndoManagerListeners(UndoManagerEvent.Cause.INCLUSION_UPDATED);
                }
            } else {
                // An inclusion update cannot be the only inverse of an undo or redo, so the
                // history is discarded.
                System.err.println("Internal error: undoing or redoing an isolated InclusionUpdatedEvent");
                reset();
            }
        } else {
            targetAction.add(ev);
        }
    }

    /**
    Records the change of the child list.
    */
    public void treeChanged(TreeEvent ev, int listenerIndex)
    {
        pushEvent(ev);
    }

    /**
    Records the element name change.
    */
    public void elementNameChanged(ElementNameEvent ev, int listenerIndex)
    {
        pushEvent(ev);
    }

    /**
    Records the processing instruction change.
    */
    public void processingInstructionChanged(ProcessingInstructionEvent ev,
                                             int listenerIndex)
    {
        pushEvent(ev);
    }

    /**
    Records the text change. Outside an edit, single character changes
    are merged into the top action when possible.
    */
    public void textChanged(TextEvent ev, int listenerIndex)
    {
        if (targetAction == null) {
            if (targetStack == null) {
                // targetStack == null thus no undo/redo.
                UndoAction a = pushTextEvent(undoStack, ev);
                // The redo stack is cleared whether or not the event was merged.
                redoStack.popAll();

                if (a != null) {
                    a.restoredDocState = currentDocState;
                    currentDocState = nextDocState();
                    notifyUndoManagerListeners(UndoManagerEvent.Cause.EDIT);
                } else {
                    currentDocState = nextDocState();
                }
            } else {
                // While undoing or redoing, the event can merge into the top of the target stack;
                // that top is then the action undo or redo reads at its saved index.
                pushTextEvent(targetStack, ev);
                targetStack = null;
            }
        } else {
            targetAction.add(ev);
        }
    }

    // Called by {@link #textChanged} to push a {@code TextEvent}.
    // Returns the new undo action pushed onto {@code stack}, or null if
    // ev has been merged into the top action of {@code stack}.
    private UndoAction pushTextEvent(UndoActionStack stack, TextEvent ev)
    {
        UndoAction topAction = stack.top();

        if (topAction != null && topAction.mergeTextEvent(ev)) {
            return null;
        }

        UndoAction a = new UndoAction(ev);
        stack.push(a);
        return a;
    }

    /**
    If the read-only property of a node has actually changed, then if
    {@code targetAction} is {@code null} the change is checked at once,
    otherwise the node is checked when the edit is completed.
    */
    @Override
    public void eventHappened(DocumentEvent ev, int listenerIndex)
    {
        if (ev instanceof PropertyEvent) {
            PropertyEvent e = (PropertyEvent)ev;

            // Both the property name and the values are compared by reference.
            if (e.getName() == com.obdelio.xml.doc.Constants.READ_ONLY_PROPERTY &&
                e.getOldValue() != e.getNewValue()) {

                if (targetAction == null) {
                    if (!checkReadOnlyChanged(e.getNodeSource())) {
                        reset();
                    }
                } else {
                    // During an edit, the check waits until editCompleted, after the edit's own
                    // events are recorded.
                    addReadOnlyNode(e.getNodeSource());
                }
            }
        }
    }

    // Returns false if some recorded undo or redo action has an event
    // whose source is node.
    private boolean checkReadOnlyChanged(Node node)
    {
        return undoStack.checkReadOnlyChanged(node) &&
            redoStack.checkReadOnlyChanged(node);
    }

    private void addReadOnlyNode(Node node)
    {
        // Each node is listed once, however often its read-only state changes during the edit.
        int count = readOnlyNodeList.size();
        for (int i = 0; i < count; ++i) {
            if (readOnlyNodeList.get(i) == node) {
                return;
            }
        }
        readOnlyNodeList.add(node);
    }
}
