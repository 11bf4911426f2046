/*
 * Records every change a Document reports to its listener as an undoable action, and replays those
 * actions in reverse to undo or redo them. Each reported event is copied into an UndoAction; a
 * batch of edits is collected into one action, and successive single-character typing or deletion
 * in one text node is folded into the top action. Actions sit on two bounded stacks, undo and
 * redo. While an undo or redo runs, targetStack redirects the changes it causes onto the opposite
 * stack, and the redo stack is not cleared. beginMerge and endMerge use serial numbers to fold
 * every action recorded between them into one.
 */
package com.obdelio.xmledit.edit;

import com.obdelio.xmledit.doc.BatchEditingEvent;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.DocumentEvent;
import com.obdelio.xmledit.doc.DocumentListener;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.ElementAttributeEvent;
import com.obdelio.xmledit.doc.ElementStructureEvent;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.ProcessingInstruction;
import com.obdelio.xmledit.doc.ProcessingInstructionEvent;
import com.obdelio.xmledit.doc.TextEvent;
import com.obdelio.xmledit.doc.TextNode;
import com.obdelio.xmledit.doc.Traversal;
import com.obdelio.xmledit.doctype.DocumentType;
import com.obdelio.xmledit.doctype.ElementType;
import com.obdelio.xmledit.doctype.UnconstrainedDocumentType;
import com.obdelio.xmledit.doctype.UnconstrainedElementType;

import java.util.ArrayList;

/**
 Manages undoable actions performed on a Document.
 @see Action
 @see UndoListener
 @see UndoManagerListener
 @see com.obdelio.xmledit.doc.Document#getProperty
 */
public class UndoManager implements DocumentListener {
	/**
	 Default undo max count.
	 */
	public static final int DEFAULT_UNDO_MAX_COUNT = 10;

	private Document doc;
	/**
	 * Never null while a document is attached: setDocument substitutes UnconstrainedDocumentType
	 * when the document has no DOCUMENT_TYPE property.
	 */
	private DocumentType docType;

	/**
	 * Maximum number of actions kept on each stack; setUndoMaxCount keeps it at 1 or more.
	 */
	private int capacity;
	private UndoActionStack undoStack; // Holds UndoAction's.
	private UndoActionStack redoStack; // Holds UndoAction's.

	// serial number given to the next UndoAction
	private int nextSerialNumber;
	/**
	 * Depth of nested beginMerge calls; firstMerged is captured only on the outermost one and used
	 * only when the depth returns to 0.
	 */
	private int mergeNesting;
	// = serialNumber of 1st UndoAction to merge or -1
	private int firstMerged;

	/**
	 An undoable action.
	 */
	public static abstract class Action {
		/**
		 Sets user-friendly description of this undo action.
		 */
		public void setDescription(String description) {
			this.description = description;
		}

		/**
		 Returns user-friendly description of this undo action.
		 @return Action description or null if this Action doesn't
		 have description.
		 */
		public String getDescription() {
			return description;
		}

		/**
		 Assigns arbitrary data to this undo action.
		 */
		public void setClientData(Object clientData) {
			this.clientData = clientData;
		}

		/**
		 Returns arbitrary data assigned to this undo action.
		 @return Related arbitrary data or null.
		 */
		public Object getClientData() {
			return clientData;
		}

		/**
		 Returns default action description.
		 <p>Default action description is one of:</p>
		 <ul>
		  <li>the message UM.textChanges</li>
		  <li>the message UM.attributeChanges</li>
		  <li>the message UM.piTargetChanges</li>
		  <li>null</li>
		 </ul>
		 */
		public String getDefaultDescription() {
			// Each flag starts true and is cleared by any event of another kind, so a flag that is
			// still true means every event was of that kind.
			DocumentEvent[] events = getDocumentEvents();

			boolean onlyTextChanges = true;
			boolean onlyAttributeChanges = true;
			boolean onlyPiTargetChanges = true;

			// Ids outside the listed cases clear no flag, so they do not affect the result.
			for (int i = events.length - 1; i >= 0; --i) {
				switch (events[i].getId()) {
				case 0: // text inserted
				case 1: // text replaced
				case 2: // text deleted
					onlyAttributeChanges = false;
					onlyPiTargetChanges = false;
					break;
				case 10: // child inserted
				case 11: // child replaced
				case 12: // child removed
					onlyTextChanges = false;
					onlyAttributeChanges = false;
					onlyPiTargetChanges = false;
					break;
				case 20: // attribute changes
				case 21:
				case 22:
					onlyTextChanges = false;
					onlyPiTargetChanges = false;
					break;
				case 30: // processing instruction target changed
					onlyTextChanges = false;
					onlyAttributeChanges = false;
					break;
				default:
					break;
				}
			}

			// With no events all three flags stay true, so an empty action gets the text message;
			// mixing text and attribute events clears all three and yields null.
			if (onlyTextChanges) {
				return Msg.msg("UM.textChanges");
			} else if (onlyAttributeChanges) {
				return Msg.msg("UM.attributeChanges");
			} else if (onlyPiTargetChanges) {
				return Msg.msg("UM.piTargetChanges");
			} else {
				return null;
			}
		}

		public abstract DocumentEvent[] getDocumentEvents();

		//--

		protected String description;
		protected Object clientData;
	}

	/**
	 * Concrete action holding copies of the recorded events in the order they happened; the stack
	 * methods below rely on its serial number.
	 */
	private static final class UndoAction extends Action {

		/**
		 * Stays -1 unless createUndoAction assigns one; actions built by mergeFrom keep -1, and
		 * findFirstMerged skips them.
		 */
		private int serialNumber;
		private DocumentEvent[] events;

		public UndoAction() {
			this(new DocumentEvent[0]);
		}

		/**
		 * Keeps a copy of the event, so mergeTextEvent can later rewrite the stored event in place
		 * without touching the document's own event object.
		 */
		public UndoAction(DocumentEvent event) {
			this(new DocumentEvent[] {
				event.copy()
			});
		}

		public UndoAction(DocumentEvent[] events) {
			this.events = events;
			this.serialNumber = -1;
		}

		public void setSerialNumber(int serialNumber) {
			this.serialNumber = serialNumber;
		}

		public int getSerialNumber() {
			return serialNumber;
		}

		public boolean isEmpty() {
			return (events.length == 0);
		}

		public DocumentEvent[] getDocumentEvents() {
			return events;
		}

		/**
		 * Grows the array by one slot on each call and stores a copy of the event at the end.
		 */
		public void add(DocumentEvent event) {
			final int length = events.length;

			DocumentEvent[] newEvents = new DocumentEvent[length+1];
			System.arraycopy(events, 0, newEvents, 0, length);

			events = newEvents;
			events[length] = event.copy();
		}

		/**
		 * Folds a one-character insertion or deletion into this action's last event when that
		 * event has the same id and the same text node; returns false when the event must become a
		 * new action.
		 */
		public boolean mergeTextEvent(TextEvent textEvent) {
			final int textEventId = textEvent.getId();
			final TextNode textNode = textEvent.getTextSource();
			
			DocumentEvent lastEvent = null;
			
			// The assignment inside the condition loads lastEvent only when the array is not
			// empty, so the index is never -1.
			if (events.length == 0 ||
			    (lastEvent=events[events.length-1]).getId() !=
			    textEventId || lastEvent.getSource() != textNode) {
				return false;
			}

			switch (textEventId) {
			case 0: // text inserted
				{
					String s2 = textEvent.getNewString();

					// Only single-character insertions are joined, so a paste of several
					// characters always starts its own action.
					if (s2.length() > 1) {
						return false;
					} else {
						TextEvent textEvent0 = (TextEvent)lastEvent;
						int offset0 = textEvent0.getOffset();
						String s1 = textEvent0.getNewString();

						// Example: a stored insert of "a" at 5 followed by an insert of "b" at 6
						// passes 5+1 == 6 and becomes one insert of "ab" at 5.
						if (offset0+s1.length() == textEvent.getOffset()) {
							textEvent0.initialize(textNode, textEventId,
							    offset0, null, s1+s2);
							return true;
						} else {
							return false;
						}
					}
				}
			case 2: // text deleted
				{
					String s2 = textEvent.getOldString();
					int n = s2.length();

					if (n > 1) {
						return false;
					} else {
						TextEvent textEvent0 = (TextEvent)lastEvent;
						int offset0 = textEvent0.getOffset();
						String s1 = textEvent0.getOldString();

						int offset = textEvent.getOffset();

						// Example: a stored deletion of "c" at 5 followed by a deletion of "b" at
						// 4 passes 4+1 == 5 and becomes "bc" at 4; a second deletion at 5 instead
						// becomes "cd" at 5.
						if(offset + n == offset0) {
							// BACKSPACE key. Delete backwards.
							textEvent0.initialize(textNode, textEventId,
							    offset, s2+s1, null);
							return true;
						} else if (offset == offset0) {
							// DEL key. Delete forwards.
							textEvent0.initialize(textNode, textEventId,
							    offset0, s1+s2, null);
							return true;
						} else {
							return false;
						}
					}
				}
			default:
				return false;
			}
		}

		/**
		 * True only if the node named by each event is editable; the first non-editable one makes
		 * the action unusable, and ids not listed are ignored.
		 */
		public boolean canPerform() {
			for (int i = events.length-1; i >= 0; --i) {
				DocumentEvent e = events[i];

				switch (e.getId()) {
				case 20:
				case 21:
				case 22:
					if (((ElementAttributeEvent)e).getElementSource().
					    isEditable()) {
						continue;
					} else {
						return false;
					}
				case 30:
					if (((ProcessingInstructionEvent)e).
					    getProcessingInstructionSource().
					    isEditable()) {
						continue;
					} else {
						return false;
					}
				case 10:
					if (((ElementStructureEvent)e).getElementSource().
					    isEditable()) {
						continue;
					} else {
						return false;
					}
				case 12:
					if (((ElementStructureEvent)e).getElementSource().
					    isEditable()) {
						continue;
					} else {
						return false;
					}
				case 11:
					if (((ElementStructureEvent)e).getElementSource().
					    isEditable()) {
						continue;
					} else {
						return false;
					}
				case 0:
					if (((TextEvent)e).getTextSource().
					    isEditable()) {
						continue;
					} else {
						return false;
					}
				case 2:
					if (((TextEvent)e).getTextSource().
					    isEditable()) {
						continue;
					} else {
						return false;
					}
				case 1:
					if (((TextEvent)e).getTextSource().
					    isEditable()) {
						continue;
					} else {
						return false;
					}
				}
			}

			return true;
		}

		/**
		 * Applies the inverse of each stored event, from the newest to the oldest, inside one
		 * batch edit, then tidies text under changed elements and moves the selection and caret to
		 * what was restored.
		 */
		public void perform(Document doc, DocumentType docType) {
			doc.beginBatchEditing();

			// Counts structural reversals; text cleanup runs only when this is above 0.
			int nElements = 0;
			int e;

			// Go backwards i.e. start with most recent changes.

			for (e = events.length-1; e >= 0; --e) {
				DocumentEvent de = events[e];

				// Inverse of each id: an attribute set is removed, a changed or removed attribute
				// gets its old value back, an inserted child is removed, a removed child is put
				// back before its recorded sibling, and text edits are undone with the old string.
				switch (de.getId()) {
				case 20: // attribute set
					((ElementAttributeEvent)de).getElementSource().
					    removeAttribute(((ElementAttributeEvent)de).
					    getName());
					break;
				case 21:
				case 22:
					((ElementAttributeEvent)de).getElementSource().
					    putAttribute(((ElementAttributeEvent)de).getName(),
					    ((ElementAttributeEvent)de).getOldValue());
					break;
				case 30: // processing instruction target changed
					((ProcessingInstructionEvent)de).
					    getProcessingInstructionSource().
					    setTarget(((ProcessingInstructionEvent)de).
					    getOldTarget());
					break;
				case 10: // child inserted
					((ElementStructureEvent)de).getElementSource().
					    removeChild(((ElementStructureEvent)de).
					    getNewChild());
					++nElements;
					break;
				case 12: // child removed
					((ElementStructureEvent)de).getElementSource().
					    insertChild(((ElementStructureEvent)de).
					    getBeforeChild(), ((ElementStructureEvent)de).
					    getOldChild());
					++nElements;
					break;
				case 11: // child replaced
					((ElementStructureEvent)de).getElementSource().
					    replaceChild(((ElementStructureEvent)de).
					    getNewChild(), ((ElementStructureEvent)de).
					    getOldChild());
					++nElements;
					break;
				case 0: // text inserted
					((TextEvent)de).getTextSource().
					    deleteText(((TextEvent)de).getOffset(),
					    ((TextEvent)de).getNewString().length());
					break;
				case 2: // text deleted
					((TextEvent)de).getTextSource().
					    insertText(((TextEvent)de).getOffset(),
					    ((TextEvent)de).getOldString());
					break;
				case 1: // text replaced
					((TextEvent)de).getTextSource().
					    replaceText(((TextEvent)de).getOffset(),
					    ((TextEvent)de).getNewString().length(),
					    ((TextEvent)de).getOldString());
					break;
				}
			}
			
			// Putting children back can leave adjacent text nodes; they are joined, and elements
			// whose type asks for it are normalized instead.
			if (nElements > 0) {
				// Clean up the text nodes of the elements whose
				// children were changed.
				for (e = events.length-1; e >= 0; --e) {
					DocumentEvent de = events[e];

					switch (de.getId()) {
					case 11:
					case 12:
						EditUtil.
						    mergeContiguousText(((ElementStructureEvent)de).
						    getElementSource());
						break;
					case 10:
						Element element = ((ElementStructureEvent)de).
						    getElementSource();

						// An element with no type in the document type is handled as
						// unconstrained.
						ElementType elementType =
						    docType.getElementType(element);
						if (elementType == null) {
							elementType =
							    UnconstrainedElementType.INSTANCE;
						}

						if (EditUtil.needNormalizeText(elementType)) {
							EditUtil.normalizeText(element);
						} else {
							EditUtil.mergeContiguousText(element);
						}
						break;
					}
				}
			}

			// Mark placement is skipped when the document has no MARK_MANAGER property.
			MarkManager markManager =
			    (MarkManager)doc.getProperty("MARK_MANAGER");
			if (markManager != null) {
				Node selected = null;
				TextNode dotTextNode = null;
				int focusAt = -1;

				// The loop runs from newest to oldest and each match overwrites the last, so the
				// oldest event that still refers to an attached node decides the selection or
				// caret.
				for (e = events.length-1; e >= 0; --e) {
					DocumentEvent de = events[e];

					switch (de.getId()) {
					case 10:
						{
							Element element = ((ElementStructureEvent)de).
							    getElementSource();
							Node child = ((ElementStructureEvent)de).
							    getBeforeChild();
							Node previousChild = null;

							// With no before-child the inserted child was the last one, so its old
							// previous sibling is now the element's last child; with no previous
							// sibling the before-child itself is used.
							if (child == null) {
								previousChild = element.getLastChild();
							} else {
								previousChild = child.getPreviousSibling();

								if (previousChild == null) {
									previousChild = child;
								}
							}

							if (previousChild != null &&
							    previousChild.getDocument() != null) {
								selected = previousChild;
							} else if (element.getDocument() != null) {
								selected = element;
							}
						}
						break;
					case 11:
					case 12:
						{
							Element element = ((ElementStructureEvent)de).
							    getElementSource();
							Node child = ((ElementStructureEvent)de).
							    getOldChild();
							
							if (child.getDocument() != null) {
								selected = child;
							} else if (element.getDocument() != null) {
								selected = element;
							}
						}
						break;
					case 20:
					case 21:
					case 22:
						{
							Element element = ((ElementAttributeEvent)de).
							    getElementSource();

							if (element.getDocument() != null) {
								selected = element;
							}
						}
						break;
					case 30:
						{
							ProcessingInstruction pi =
							    ((ProcessingInstructionEvent)de).
							    getProcessingInstructionSource();

							if (pi.getDocument() != null) {
								selected = pi;
							}
						}
						break;
					case 0:
						{
							TextEvent te = (TextEvent)de;
							TextNode text = te.getTextSource();
							
							if (text.getDocument() != null) {
								dotTextNode = text;
								focusAt = te.getOffset();
							}
						}
						break;
					case 1:
					case 2:
						{
							TextEvent te = (TextEvent)de;
							TextNode text = te.getTextSource();
							
							if (text.getDocument() != null) {
								dotTextNode = text;
								// The caret goes after the restored text, e.g. old text "xyz" put
								// back at offset 4 puts the caret at 7.
								focusAt = te.getOffset() +
								    te.getOldString().length();
							}
						}
						break;
					}
				}

				markManager.beginBatchMarking();
				
				markManager.remove("MARK");
				markManager.remove("SELECTED2");
				
				// A selected node that has since left the document counts as no selection, so only
				// the caret is placed.
				if (selected == null || selected.getDocument() == null) {
					// Only text was changed: place the caret.

					if (dotTextNode != null &&
					    dotTextNode.getDocument() != null) {
						markManager.set("DOT", dotTextNode, focusAt, true);
						markManager.remove("SELECTED");
					}
				} else {
					// Select the restored node.

					markManager.set("SELECTED", selected);
					// The caret goes to offset 0 of the first text node the traversal finds from
					// the selected node, if there is one.
					TextNode textNode = (TextNode)Traversal.traverse
					    (selected, Traversal.textNodeFinder);
					
					if (textNode != null) {
						markManager.set("DOT", textNode, 0, true);
					}
				}
				
				markManager.endBatchMarking();
			}
			
			doc.endBatchEditing();
		}

		/**
		 * When there is no description, buf.append of the null String writes "null" in its place.
		 */
		public String toString() {
			StringBuffer buf = new StringBuffer();
			buf.append(getClass().getName());
			buf.append('[');

			if (description == null) {
				buf.append(description);
			} else {
				buf.append("description=\"");
				buf.append(description);
				buf.append('"');
			}

			final int length = events.length;
			for (int i = 0; i < length; ++i) {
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
	 * Bounded stack: once full, pushing drops the oldest action, so at most capacity actions are
	 * kept.
	 */
	private static final class UndoActionStack {
		private UndoAction[] actions;
		private int count = 0;

		public UndoActionStack(int capacity) {
			this.actions = new UndoAction[capacity];
		}

		public UndoAction top() {
			return ((count > 0) ? actions[count-1] : null);
		}

		public int size() {
			return count;
		}

		public UndoAction get(int index) {
			return ((index >= 0 && index < count) ?
			    actions[index] : null);
		}

		public UndoAction pop() {
			if (count > 0) {
				UndoAction action = actions[count-1];

				// Help the garbage collector.
				actions[--count] = null;

				return action;
			} else {
				return null;
			}
		}

		public void popAll() {
			if (count > 0) {
				int i;
				for (i = 0; i < count; ++i) {
					// Help the garbage collector.
					actions[i] = null;
				}
				count = 0;
			}
		}

		public void push(UndoAction action) {
			// Example with capacity 3 holding A,B,C: the copy shifts in B,C, count drops to 2, and
			// D is stored at index 2, giving B,C,D.
			if (count == actions.length) {
				// The stack is full. Remove the oldest action.
				System.arraycopy(actions, 1, actions, 0, --count);
			}

			actions[count++] = action;
		}

		/**
		 * Scans down from the top and returns the lowest index whose serial is at or above
		 * firstMerged, stopping at the first lower serial; -1 means no action was recorded since
		 * beginMerge.
		 */
		public int findFirstMerged(int firstMerged) {
			int index = -1;
			
			for (int i = count-1; i >= 0; --i) {
				int serialNumber = actions[i].getSerialNumber();
				if (serialNumber < 0) {
					// Actions without a serial number are skipped.
					continue;
				}

				if (serialNumber < firstMerged) {
					break;
				}

				index = i;
			}
			
			return index;
		}

		/**
		 * Replaces the actions from firstAction to the top with one action that carries all their
		 * events in order; returns false without changing anything if any of them has client data.
		 */
		public boolean mergeFrom(int firstAction, String description) {
			for (int i = count-1; i >= firstAction; --i) {
				if (actions[i].getClientData() != null) {
					// Don't merge.
					return false;
				}
			}
			
			// A single action in the range is only relabeled, so it keeps its serial number and
			// client data.
			if (firstAction == count-1) {
				// Well there is one and only one undo action in this range.
				// No need to merge. Just change its description.
				actions[firstAction].setDescription(description);
				return true;
			} else {
				// Merge the range [ firstAction .. count-1 ] into a
				// single UndoAction. Set its description.

				ArrayList events = new ArrayList();

				for (int i = firstAction; i < count; ++i) {
					DocumentEvent[] pointer = actions[i].getDocumentEvents();

					actions[i] = null; // Help the GC.

					for (int j = 0; j < pointer.length; ++j) {
						events.add(pointer[j]);
					}
				}

				DocumentEvent[] pointer = new DocumentEvent[events.size()];
				events.toArray(pointer);

				actions[firstAction] = new UndoAction(pointer);
				actions[firstAction].setDescription(description);

				// The merged action was built with serial -1 and now sits at the top of the stack.
				count = firstAction+1;

				return true;
			}
		}
	}

	//--

	public UndoManager() {
		this(null, DEFAULT_UNDO_MAX_COUNT);
	}

	public UndoManager(Document doc) {
		this(doc, DEFAULT_UNDO_MAX_COUNT);
	}

	/**
	 * The capacity must be set first, because setUndoMaxCount calls reset, which creates the
	 * stacks that setDocument and the listener methods use.
	 */
	public UndoManager(Document doc, int undoMaxCount) {
		setUndoMaxCount(undoMaxCount);
		setDocument(doc);
	}

	/**
	 * Detaching clears all history and stops listening before the new document is attached;
	 * passing null just leaves the manager detached.
	 */
	public void setDocument(Document doc) {
		if (this.doc != null) {
			reset();

			this.doc.removeDocumentListener(this);
			this.doc = null;
			this.docType = null;
		}
		
		if (doc != null) {
			this.doc = doc;
			doc.addDocumentListener(this, false);

			docType = (DocumentType)doc.getProperty("DOCUMENT_TYPE");
			if (docType == null) {
				docType = UnconstrainedDocumentType.INSTANCE;
			}
		}
	}

	public Document getDocument() {
		return doc;
	}

	/**
	 * Values below 1 become 1; changing the limit discards both stacks through reset.
	 */
	public void setUndoMaxCount(int capacity) {
		if (capacity < 1) {
			capacity = 1;
		}

		this.capacity = capacity;
		reset();
	}

	public int getUndoMaxCount() {
		return capacity;
	}

	/**
	 * Clears both stacks, the merge depth and the serial counter, then tells manager listeners.
	 */
	public void reset() {
		undoStack = new UndoActionStack(capacity);
		redoStack = new UndoActionStack(capacity);

		nextSerialNumber = 0;
		mergeNesting = 0;
		firstMerged = -1;

		notifyUndoManagerListeners();
	}

	public Action getTopUndoAction() {
		return undoStack.top();
	}

	public Action getTopRedoAction() {
		return redoStack.top();
	}

	/**
	 * False when the stack is empty or when the top action touches a node that is no longer
	 * editable.
	 */
	public boolean canUndo() {
		UndoAction undoAction = undoStack.top();
		return (undoAction != null && undoAction.canPerform());
	}

	public boolean canRedo() {
		UndoAction redoAction = redoStack.top();
		return (redoAction != null && redoAction.canPerform());
	}

	/**
	 * Pops the top action, reverses it, and links the action recorded on the redo stack to it;
	 * returns false only when there is nothing to undo.
	 */
	public boolean undo() {
		UndoAction undoAction = undoStack.pop();
		if (undoAction == null) {
			return false;
		}

		notifyUndoListeners(true, undoAction, false);

		// Set before perform so the change events caused by the undo are pushed onto the redo
		// stack instead of the undo stack; the listener methods clear it after one push.
		targetStack = redoStack;
		int sizeBefore = targetStack.size();

		undoAction.perform(doc, docType);

		// The action pushed onto the redo stack while performing takes
		// over the description and client data of the undone action.
		
		notifyUndoListeners(false, undoAction, false);

		// The new redo action is expected at the old size of the redo stack; if none was pushed
		// there, get returns null and nothing is copied.
		UndoAction redoAction = redoStack.get(sizeBefore);
		if (redoAction != null) {
			redoAction.description = undoAction.description;
			redoAction.clientData = undoAction.clientData;
		}

		notifyUndoManagerListeners();

		return true;
	}

	public boolean redo() {
		UndoAction redoAction = redoStack.pop();
		if (redoAction == null) {
			return false;
		}

		notifyUndoListeners(true, redoAction, true);

		targetStack = undoStack;
		int sizeBefore = targetStack.size();

		redoAction.perform(doc, docType);

		notifyUndoListeners(false, redoAction, true);

		UndoAction undoAction = undoStack.get(sizeBefore);
		if (undoAction != null) {
			undoAction.description = redoAction.description;
			undoAction.clientData = redoAction.clientData;
		}

		notifyUndoManagerListeners();

		return true;
	}

	/**
	 * Only the outermost call records the serial number the next new action will get.
	 */
	public void beginMerge() {
		if (mergeNesting == 0) {
			firstMerged = nextSerialNumber;
		}
		
		++mergeNesting;
	}

	/**
	 * Throws if there is no matching beginMerge; merging happens only when the outermost merge
	 * ends.
	 */
	public void endMerge(String description) {
		if (mergeNesting <= 0) {
			throw new IllegalStateException();
		}
		
		--mergeNesting;
		if (mergeNesting == 0) {
			int index = undoStack.findFirstMerged(firstMerged);
			firstMerged = -1;
			
			// Nothing was recorded during the merge, so the stack is left as it was.
			if (index < 0) {
				return;
			}
			
			undoStack.mergeFrom(index, description);
		}
	}

	//--

	private UndoAction createUndoAction() {
		return createUndoAction(null);
	}
	
	private UndoAction createUndoAction(DocumentEvent event) {
		UndoAction action;
		
		if (event == null) {
			action = new UndoAction();
		} else {
			action = new UndoAction(event);
		}
		
		// Serial numbers restart at 0 instead of overflowing past Integer.MAX_VALUE.
		if (nextSerialNumber == Integer.MAX_VALUE) {
			nextSerialNumber = 0;
		}
		action.setSerialNumber(nextSerialNumber++);
		
		return action;
	}
	
	//--

	private UndoManagerListener[] listeners = new UndoManagerListener[0];
	private UndoManagerEvent undoManagerEvent = new UndoManagerEvent(this);

	/**
	 * The array is replaced, never changed in place, and a listener already present by identity is
	 * not added twice.
	 */
	public void addUndoManagerListener(UndoManagerListener listener) {
		if (indexOfUndoManagerListener(listener) >= 0) {
			return;
		}

		UndoManagerListener[] newListeners = new UndoManagerListener[
		    listeners.length+1];
		
		if (listeners.length > 0) {
			System.arraycopy(listeners, 0, newListeners, 0, listeners.length);
		}

		newListeners[listeners.length] = listener;
		listeners = newListeners;
	}

	public void removeUndoManagerListener(UndoManagerListener listener) {
		int index = indexOfUndoManagerListener(listener);
		if (index < 0) {
			return;
		}

		UndoManagerListener[] newListeners = new UndoManagerListener[
		    listeners.length-1];

		if (index > 0) {
			System.arraycopy(listeners, 0, newListeners, 0, index);
		}

		final int end = index+1;
		final int length = listeners.length - end;

		if (length > 0) {
			System.arraycopy(listeners, end, newListeners, index, length);
		}

		listeners = newListeners;
	}

	private int indexOfUndoManagerListener(UndoManagerListener listener) {
		for (int i = 0; i < listeners.length; ++i) {
			if (listeners[i] == listener) {
				return i;
			}
		}

		return -1;
	}

	private void notifyUndoManagerListeners() {
		for (int i = 0; i < listeners.length; ++i) {
			(listeners[i]).undoManagerChange(undoManagerEvent);
		}
	}

	//--

	private UndoListener[] actionListeners = new UndoListener[0];
	/**
	 * One event object is reinitialized for every notification, so listeners see new contents on
	 * each call.
	 */
	private UndoEvent undoEvent = new UndoEvent(this, null, false);

	public void addUndoListener(UndoListener listener) {
		if (indexOfUndoListener(listener) >= 0) {
			return;
		}

		UndoListener[] newListeners = new UndoListener[
		    actionListeners.length+1];
		
		if (actionListeners.length > 0) {
			System.arraycopy(actionListeners, 0, newListeners, 0,
			    actionListeners.length);
		}

		newListeners[actionListeners.length] = listener;
		actionListeners = newListeners;
	}

	public void removeUndoListener(UndoListener listener) {
		int index = indexOfUndoListener(listener);
		if (index < 0) {
			return;
		}

		UndoListener[] newListeners = new UndoListener[
		    actionListeners.length-1];

		if (index > 0) {
			System.arraycopy(actionListeners, 0, newListeners, 0, index);
		}

		final int end = index+1;
		final int length = actionListeners.length - end;

		if (length > 0) {
			System.arraycopy(actionListeners, end, newListeners, index, length);
		}

		actionListeners = newListeners;
	}

	private int indexOfUndoListener(UndoListener listener) {
		for (int i = 0; i < actionListeners.length; ++i) {
			if (actionListeners[i] == listener) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * The first call (performing true) runs before an action is applied, the second after.
	 */
	private void notifyUndoListeners(boolean performing, UndoAction action,
	    boolean isRedo) {
		undoEvent.initialize(this, action, isRedo);

		if (performing) {
			for (int i = 0; i < actionListeners.length; ++i) {
				(actionListeners[i]).performingUndoAction(undoEvent);
			}
		} else {
			for (int i = 0; i < actionListeners.length; ++i) {
				(actionListeners[i]).undoActionPerformed(undoEvent);
			}
		}
	}

	//--

	public void customEventHappened(DocumentEvent event, int theEvent) {
		// Custom events are not recorded.
	}

	/**
	 * targetAction is non-null only between batchEditingStarted and batchEditingCompleted;
	 * targetStack is set only while undo or redo is running.
	 */
	private UndoAction targetAction = null;
	private UndoActionStack targetStack = null;

	/**
	 * Each batch gets a fresh action with its own serial number, so every event in it is added to
	 * that action.
	 */
	public void batchEditingStarted(BatchEditingEvent event, int theEvent) {
		// Collects the events of the batch into a single UndoAction.
		targetAction = createUndoAction();
	}

	public void batchEditingCompleted(BatchEditingEvent event, int theEvent) {
		// A normal edit batch that produced no events is dropped; a non-empty one starts new
		// history, so the redo stack is emptied.
		if (targetStack == null) {
			if (!targetAction.isEmpty()) {
				undoStack.push(targetAction);
				redoStack.popAll();

				notifyUndoManagerListeners();
			}
		} else {
			// During undo or redo the batch goes to the opposite stack even when empty, and the
			// redirection is used up.
			targetStack.push(targetAction);
			targetStack = null;
		}

		targetAction = null;
	}

	public void elementAttributeChanged(ElementAttributeEvent event, int theEvent) {
		pushEvent(event);
	}

	/**
	 * Outside a batch each event becomes its own action; inside one it is appended to the batch's
	 * action.
	 */
	private void pushEvent(DocumentEvent event) {
		if (targetAction == null) {
			if (targetStack == null) {
				undoStack.push(createUndoAction(event));
				redoStack.popAll();

				notifyUndoManagerListeners();
			} else {
				targetStack.push(createUndoAction(event));

				// Use once.
				targetStack = null;
			}
		} else {
			targetAction.add(event);
		}
	}

	public void elementStructureChanged(ElementStructureEvent event, int theEvent) {
		pushEvent(event);
	}

	public void processingInstructionChanged(ProcessingInstructionEvent event,
	    int theEvent) {
		pushEvent(event);
	}

	public void textChanged(TextEvent event, int theEvent) {
		// Same routing as pushEvent, except that text events outside a batch may be folded into
		// the top action.
		if (targetAction == null) {
			if (targetStack == null) {
				boolean notify = pushTextEvent(undoStack, event);
				// Redo history is cleared even when the event was merged; listeners are told only
				// when a new action was pushed.
				redoStack.popAll();

				if (notify) {
					notifyUndoManagerListeners();
				}
			} else {
				pushTextEvent(targetStack, event);
				
				// Use once.
				targetStack = null;
			}
		} else {
			targetAction.add(event);
		}
	}

	/**
	 * Returns false when the event was joined to the top action, and true when a new action was
	 * pushed.
	 */
	private boolean pushTextEvent(UndoActionStack stack, TextEvent textEvent) {
		UndoAction top = stack.top();

		if (top != null) {
			if (top.mergeTextEvent(textEvent))  {
				return false;
			}
		}

		stack.push(createUndoAction(textEvent));

		return true;
	}
}
