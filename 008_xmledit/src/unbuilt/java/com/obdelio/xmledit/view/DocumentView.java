/*
 * Shows a Document as a tree of gadgets and keeps that tree in step with edits and selection
 * changes. When a document is set, ViewTreeAttacher walks it and asks the ViewFactory for a view
 * per node, storing each view in the node's listener data at this view's listener index;
 * ViewTreeDetacher undoes this when a subtree is replaced, removed or rebuilt. Mark changes from
 * the MarkManager turn into Highlight objects made by the HighlightFactory, which are painted
 * below or above the text. During batch editing every refresh is merged into one pending gadget
 * that is refreshed when the batch completes. Many methods share scratch objects (rect, rectList,
 * point, gadgetList), so a returned Rectangle is overwritten by the next such call and must be
 * copied if it is kept.
 */
package com.obdelio.xmledit.view;

import com.obdelio.xmledit.awtutil.AWTUtil;
import com.obdelio.xmledit.doc.BatchEditingEvent;
import com.obdelio.xmledit.doc.Comment;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.DocumentEvent;
import com.obdelio.xmledit.doc.DocumentListener;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.ElementAttributeEvent;
import com.obdelio.xmledit.doc.ElementStructureEvent;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.ProcessingInstruction;
import com.obdelio.xmledit.doc.ProcessingInstructionEvent;
import com.obdelio.xmledit.doc.Text;
import com.obdelio.xmledit.doc.TextEvent;
import com.obdelio.xmledit.doc.TextNode;
import com.obdelio.xmledit.doc.Traversal;
import com.obdelio.xmledit.doctype.DocumentType;
import com.obdelio.xmledit.edit.CommandHistory;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.Mark;
import com.obdelio.xmledit.edit.MarkChangeEvent;
import com.obdelio.xmledit.edit.MarkChangeListener;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextCollector;
import com.obdelio.xmledit.edit.TextEditor;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.edit.TextOffset;
import com.obdelio.xmledit.edit.TextRange;
import com.obdelio.xmledit.edit.TextRangeList;
import com.obdelio.xmledit.edit.UndoManager;
import com.obdelio.xmledit.gadget.AppEvent;
import com.obdelio.xmledit.gadget.Binding;
import com.obdelio.xmledit.gadget.Bindings;
import com.obdelio.xmledit.gadget.CollapsibleGadget;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.EventDispatcher;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetContainer;
import com.obdelio.xmledit.gadget.RootGadget;
import com.obdelio.xmledit.util.PlatformUtil;

import java.awt.Container;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

/**
 * Implements RectangleList so that it can be handed to TextNodeViewText.modelToGadget, which then
 * writes one caret rectangle straight into appendRect through appendRectangle.
 */
public class DocumentView
	extends RootGadget
	implements DocumentListener, MarkChangeListener, RectangleList
{
	// Associated model.
	private Document document = null;

	/**
	 * Null while no document is set; most public methods check this and return false or null, but
	 * getNodeView and the list-based modelToView methods require a document.
	 */
	public Document getDocument()
	{
		return document;
	}

	/**
	 * Taken from the document's MARK_MANAGER property or created for this view in setDocument;
	 * null exactly when no document is set, and the editing methods assume it is non-null once
	 * document is.
	 */
	private MarkManager markManager = null;

	/**
	 * Read from the document's UNDO_MANAGER property and may stay null when the document has none,
	 * which is why describeUndo checks it.
	 */
	private UndoManager undoManager = null;

	public UndoManager getUndoManager()
	{
		return undoManager;
	}

	// Describes the top undo action, unless it already has a description.
	public void describeUndo(String description)
	{
		// Does nothing without an undo manager or when the undo stack is empty; an existing
		// description is never overwritten, so the first caller after an edit names it.
		if (undoManager != null) {
			UndoManager.Action action = undoManager.getTopUndoAction();
			if (action != null && action.getDescription() == null) {
				action.setDescription(description);
			}
		}
	}

	/**
	 * Read from the document's COMMAND_HISTORY property; may be null.
	 */
	private CommandHistory commandHistory = null;

	public CommandHistory getCommandHistory()
	{
		return commandHistory;
	}

	/**
	 * Silently drops the command when the document carries no command history.
	 */
	public void addToCommandHistory(Command command, String name,
		String parameter)
	{
		if (commandHistory != null) {
			commandHistory.addCommand(command, name, parameter);
		}
	}

	// -----------------------------------------------------------------------
	// document
	// -----------------------------------------------------------------------

	public DocumentView(Container container)
	{
		// The factories are built through overridable methods, so a subclass can supply its own;
		// both must exist before setDocument is ever called.
		super(container);

		viewFactory = createViewFactory();
		highlightFactory = createHighlightFactory();

		// bindings has to be non-null before replaceBindings runs, because addBindings starts from
		// the current set returned by getBindings.
		bindings = new Bindings(this, NO_BINDINGS);

		// Set all "default" bindings.
		replaceBindings(DefaultBindingSpecs.ALL);
	}

	protected EventDispatcher createEventDispatcher()
	{
		// Use our own dispatcher.
		return new DocumentViewEventDispatcher(this);
	}

	// -----------------------------------------------------------------------
	// view factory
	// -----------------------------------------------------------------------

	private ViewFactory viewFactory;

	/**
	 * Subclasses override this to build a different view tree; the default uses TreeViewFactory.
	 */
	protected ViewFactory createViewFactory()
	{
		return new TreeViewFactory(this);
	}

	public void setViewFactory(ViewFactory viewFactory)
	{
		// The factory must have been created for this view, otherwise IllegalArgumentException.
		// Swapping factories tears the whole view down by clearing the document and then sets the
		// same document again, so the view tree, highlights and managers are all rebuilt with the
		// new factory.
		if (viewFactory.getDocumentView() != this) {
			throw new IllegalArgumentException("viewFactory not attached " +
				"to this DocumentView");
		}

		Document tmp = this.document;
		if (tmp != null) {
			setDocument(null);
		}

		this.viewFactory = viewFactory;

		if (tmp != null) {
			setDocument(tmp);
		}
	}

	public ViewFactory getViewFactory()
	{
		return viewFactory;
	}

	// -----------------------------------------------------------------------
	// highlight factory
	// -----------------------------------------------------------------------

	private HighlightFactory highlightFactory;

	protected HighlightFactory createHighlightFactory()
	{
		return new BasicHighlightFactory(this);
	}

	public void setHighlightFactory(HighlightFactory highlightFactory)
	{
		// The factory must belong to this view. Old highlights are disposed first; new ones are
		// built only when a document is loaded, since markManager is non-null only then.
		if (highlightFactory.getDocumentView() != this) {
			throw new IllegalArgumentException("highlightFactory not " +
				"attached to this DocumentView");
		}

		removeAllHighlights();
		this.highlightFactory = highlightFactory;

		if (markManager != null) {
			addAllHighlights();
		}
	}

	private void removeAllHighlights()
	{
		// Disposes every highlight and resets the array to the shared empty one; an already empty
		// array is left untouched.
		int n = highlights.length;
		if (n > 0) {
			for (int i = 0; i < n; ++i) {
				highlights[i].dispose();
			}

			highlights = NO_HIGHLIGHTS;
		}
	}

	private void addAllHighlights()
	{
		// Requires markManager. Builds one highlight per mark, skipping marks for which the
		// factory returns null, and replaces the array rather than appending, so it must follow
		// removeAllHighlights or run on an empty array.
		Mark[] marks = markManager.getAll();
		ArrayList _highlights = new ArrayList();

		for (int i = 0; i < marks.length; ++i) {
			Highlight highlight = highlightFactory.createHighlight(marks[i]);
			if (highlight != null) {
				_highlights.add(highlight);
			}
		}

		// Some mark may have no associated highlight.
		highlights = (Highlight[]) _highlights.toArray(NO_HIGHLIGHTS);
	}

	public HighlightFactory getHighlightFactory()
	{
		return highlightFactory;
	}

	// -----------------------------------------------------------------------
	// bindings (keyboard, mouse, commands, etc.)
	// -----------------------------------------------------------------------

	private static final Binding[] NO_BINDINGS = new Binding[0];

	/**
	 * Never null: the constructor sets it and setBindings replaces it with a new Bindings object
	 * on every change.
	 */
	private Bindings bindings;

	public void addBindings(BindingSpec[] bindingSpecs)
	{
		addBindings(bindingSpecs, false);
	}

	public void replaceBindings(BindingSpec[] bindingSpecs)
	{
		addBindings(bindingSpecs, true);
	}

	private void addBindings(BindingSpec[] bindingSpecs, boolean replace)
	{
		// Merges the current bindings and the specs in a map keyed by the Binding objects
		// themselves, so Binding.equals decides what counts as the same binding. The order of the
		// result follows HashMap iteration, not the order of the specs.
		HashMap table = new HashMap();
		Binding[] bindings = getBindings();

		for (int i = 0; i < bindings.length; ++i) {
			table.put(bindings[i], bindings[i]);
		}

		for (int i = 0; i < bindingSpecs.length; ++i) {
			Binding binding = bindingSpecs[i].toBinding();
			// A spec whose command cannot be resolved aborts the whole call with
			// IllegalArgumentException before setBindings, so no spec of the batch is applied.
			if (binding == null) {
				throw new IllegalArgumentException("command triggered by '" +
					bindingSpecs[i].triggerToString() + "' is unknown");
			}

			// Without replace an equal binding already present wins; with replace the spec's
			// binding overwrites it.
			if (replace == false && table.containsKey(binding)) {
				continue;
			}
			table.put(binding, binding);
		}

		setBindings((Binding[]) table.values().toArray(NO_BINDINGS));
	}

	public void removeBindings(BindingSpec[] bindingSpecs)
	{
		// Keeps each current binding whose trigger matches none of the specs; matching uses
		// hasSameTrigger, so a spec removes a binding whatever command that binding runs.
		ArrayList _bindings = new ArrayList();

		Binding[] bindings = getBindings();
		for (int i = 0; i < bindings.length; ++i) {
			boolean remove = false;
			for (int j = 0; j < bindingSpecs.length; ++j) {
				if (bindings[i].hasSameTrigger(bindingSpecs[j])) {
					remove = true;
					break;
				}
			}

			if (remove == false) {
				_bindings.add(bindings[i]);
			}
		}

		setBindings((Binding[]) _bindings.toArray(NO_BINDINGS));
	}

	public void removeAllBindings()
	{
		setBindings(NO_BINDINGS);
	}

	public void setBindings(Binding[] bindings)
	{
		// A fresh Bindings object is made on every change, so every add, replace or remove goes
		// through here.
		this.bindings = new Bindings(this, bindings);
	}

	public Binding[] getBindings()
	{
		return bindings.getAll();
	}

	public Binding findBinding(Command command, String parameter)
	{
		return findBinding(bindings.getAll(), command, parameter);
	}

	/**
	 * Linear search for the first binding whose command is the same object and whose parameter
	 * equals the given one, two nulls counting as equal. Example: command C with parameter null
	 * matches a binding (C, null) but not (C, "1").
	 */
	public static final Binding findBinding(Binding[] allBindings,
		Command command, String parameter)
	{
		for (int i = 0; i < allBindings.length; ++i) {
			Binding binding = allBindings[i];

			if (binding.getCommand() == command) {
				String str = binding.getParameter();
				if ((str == null && parameter == null) ||
				    (str != null && str.equals(parameter))) {
					return binding;
				}
			}
		}

		return null;
	}

	// -----------------------------------------------------------------------
	// commands
	// -----------------------------------------------------------------------

	public boolean executeCommand(String name, String parameter,
		int repeat, int modifiers)
	{
		// Returns false for an unknown name and when prepareCommand declines; executeCommand runs
		// only after a successful prepare, so prepare can veto a command.
		Command command = Commands.getCommand(name);
		if (command != null &&
		    command.prepareCommand(this, parameter, repeat, modifiers)) {
			command.executeCommand(this, parameter, repeat, modifiers);
			return true;
		} else {
			return false;
		}
	}

	// -----------------------------------------------------------------------
	// model
	// -----------------------------------------------------------------------

	public void setDocument(Document document)
	{
		// Tear-down releases everything tied to the old document: highlights are disposed while
		// the mark manager still exists, the root gadget is removed, factories and editors forget
		// the document and its type, and this view stops listening. Batch state and the pending
		// refreshRoot are cleared so an unfinished batch of the old document cannot affect the
		// next one.
		if (this.document != null) {
			// Lose every references to the doc.
			removeAllHighlights();

			if (getChildCount() > 0) {
				removeChild(0);
			}

			viewFactory.setDocument(null);
			highlightFactory.setDocument(null);

			textEditor.setDocumentType(null);
			elementEditor.setDocumentType(null);

			markManager.removeMarkChangeListener(this);
			markManager = null;

			undoManager = null;
			commandHistory = null;

			this.document.removeDocumentListener(this);
			this.document = null;

			batchEditing = false;
			refreshRoot = null;

			magicX = -1;
		}

		if (document != null) {
			this.document = document;
			// Registration comes before the view tree is built, since the attacher and every later
			// lookup use the index returned by documentListenerIndex(this).
			this.document.addDocumentListener(this, true, true);

			// A mark manager stored in the document's properties is reused; otherwise a new one is
			// made here and not stored back.
			markManager = (MarkManager)
				document.getProperty("MARK_MANAGER");
			if (markManager == null) {
				markManager = new MarkManager(document);
			}
			markManager.addMarkChangeListener(this);

			undoManager = (UndoManager)
				document.getProperty("UNDO_MANAGER");
			commandHistory = (CommandHistory)
				document.getProperty("COMMAND_HISTORY");

			// The same document type, possibly null, drives both the text editor and the element
			// editor.
			DocumentType doctype = (DocumentType)
				document.getProperty("DOCUMENT_TYPE");
			textEditor.setDocumentType(doctype);
			elementEditor.setDocumentType(doctype);

			viewFactory.setDocument(this.document);
			highlightFactory.setDocument(this.document);

			Element rootElement = this.document.getRootElement();
			// Builds views for the whole tree from the root element; its return value is not
			// needed because the whole view is shown afresh.
			attachViewTree.run(rootElement);

			int listenerIndex = this.document.documentListenerIndex(this);
			ElementView rootView = (ElementView)
				rootElement.getDocumentListenerData(listenerIndex);

			// The last gadget of the root view becomes the view's child, the same choice
			// ViewTreeAttacher.leaveElement makes for a root view.
			gadgetList.removeAll();
			rootView.getGadgets(gadgetList, listenerIndex);

			if (gadgetList.size > 0) {
				addChild(gadgetList.list[gadgetList.size - 1]);
			}

			// Highlights are created only after the gadget tree exists.
			addAllHighlights();
		}
	}

	// -----------------------------------------------------------------------
	// miscellaneous
	// -----------------------------------------------------------------------

	private boolean editable = true;

	/**
	 * In this class it only gates typed-character insertion and taking focus on click;
	 * insertString itself does not check it.
	 */
	public void setEditable(boolean editable)
	{
		this.editable = editable;
	}

	public boolean isEditable()
	{
		return editable;
	}

	/**
	 * Node of the SELECTED mark, or null when nothing is node-selected or no document is loaded.
	 */
	public Node getSelectedNode()
	{
		if (markManager != null) {
			NodeMark mark = markManager.getSelected();
			return mark == null ? null : mark.getNode();
		} else {
			return null;
		}
	}

	/**
	 * Node of the SELECTED2 mark, which ends a range of sibling nodes set by selectNodeRange.
	 */
	public Node getSelectedNode2()
	{
		if (markManager != null) {
			NodeMark mark = markManager.getSelected2();
			return mark == null ? null : mark.getNode();
		} else {
			return null;
		}
	}

	/**
	 * Returns characters only for a text selection: empty when a node is selected, when dot or
	 * mark is missing, or when both sit at the same node and offset. The copy is requested from
	 * mark to dot in that argument order, whichever comes first in the document.
	 */
	public String getSelectedChars()
	{
		if (markManager == null ||  markManager.getSelected() != null) {
			return "";
		}

		TextLocation dot = markManager.getDot();
		if (dot == null) {
			return "";
		}
		TextLocation mark = markManager.getMark();
		if (mark == null) {
			return "";
		}

		TextNode textNode1 = mark.getTextNode();
		int offset1 = mark.getOffset();
		TextNode textNode2 = dot.getTextNode();
		int offset2 = dot.getOffset();

		if (textNode1 == textNode2 && offset1 == offset2) {
			return "";
		}

		return textEditor.copyChars(textNode1, offset1, textNode2, offset2);
	}

	// -----------------------------------------------------------------------
	// gadgets
	// -----------------------------------------------------------------------

	// Returns the common ancestor of all the gadgets of view.

	public Gadget getGadgetContainingView(NodeView view)
	{
		// Folds findCommonAncestor over the view's gadgets; one gadget is returned as is, and null
		// comes back when the view has none or two gadgets share no ancestor. Uses the shared
		// gadgetList, so it must not be called while another method is iterating that list.
		gadgetList.removeAll();

		int listenerIndex = document.documentListenerIndex(this);
		view.getGadgets(gadgetList, listenerIndex);

		if (gadgetList.size == 0) {
			return null;
		}

		Gadget result = gadgetList.list[0];
		for (int i = 1; i < gadgetList.size; ++i) {
			result = findCommonAncestor(result, gadgetList.list[i]);
			if (result == null) {
				return null;
			}
		}

		return result;
	}

	/**
	 * Refreshes the node's gadgets without recreating views; returns false without a document or
	 * for a node of another document. Inside a batch the refresh is deferred to
	 * batchEditingCompleted.
	 */
	public boolean refreshView(Node node)
	{
		if (document == null ||
		    node.getDocument() != document) {
			return false;
		}

		int listenerIndex = document.documentListenerIndex(this);
		refreshNodeView(node, listenerIndex);
		return true;
	}

	/**
	 * Throws away the views of the node's subtree and asks the factory for new ones, so factory
	 * decisions are re-evaluated, which a plain refresh does not do.
	 */
	public boolean rebuildView(Node node)
	{
		if (document == null ||
		    node.getDocument() != document) {
			return false;
		}

		int listenerIndex = document.documentListenerIndex(this);
		rebuildNodeView(node, listenerIndex);
		return true;
	}

	// -----------------------------------------------------------------------
	// mapping of (document) model to and from view.
	// Reminder: Rectangles are always expressed in this (DocumentView)
	// coordinate space. Use gadgetToRoot or rootToGadget to transform them.
	// -----------------------------------------------------------------------

	// Same as modelToView(Node, RectangleListImpl), but returns a Rectangle
	// instead of a RectangleListImpl.
	public Rectangle modelToView(Node node)
	{
		// Returns the shared rect field, which the next modelToView, modelToVisibleView or
		// repaintHighlights call overwrites; copy it before keeping it.
		modelToView(node, rectList);
		return rectListToRect(rectList, rect);
	}

	private static final Rectangle rectListToRect(RectangleListImpl rectList,
		Rectangle rect)
	{
		// Unions the usable rectangles of the list into rect. Rectangles with zero height are
		// skipped; a zero or negative width is widened to 1 in place, so a caret rectangle (10, 5,
		// 0, 12) counts as (10, 5, 1, 12). Null comes back when the list is empty or the union is
		// empty.
		int n = rectList.size;
		if (n == 0) {
			return null;
		}

		Rectangle[] rects = rectList.list;

		rect.x = rect.y = rect.width = rect.height = 0;

		for (int i = 0; i < n; ++i) {
			Rectangle r = rects[i];

			// Skip empty rectangles.
			if (r.height > 0) {
				// Treat a zero width as a width of 1.
				if (r.width <= 0) {
					r.width = 1;
				}

				AWTUtil.union(rect, r);
			}
		}

		// The list is emptied before returning so the shared rectList is ready for the next
		// caller.
		rectList.removeAll();
		return (rect.width > 0 && rect.height > 0) ? rect : null;
	}

	// Same as modelToVisibleView(Node, RectangleListImpl), but returns
	// a Rectangle instead a RectangleListImpl.
	public Rectangle modelToVisibleView(Node node)
	{
		// Like modelToView(Node), the result is the shared rect.
		modelToVisibleView(node, rectList);
		return rectListToRect(rectList, rect);
	}

	// Same as modelToView(TextNode, int).
	public Rectangle modelToView(TextLocation loc)
	{
		return modelToView(loc.getTextNode(), loc.getOffset());
	}

	// Same as modelToView(TextNode, int, Rectangle), but returns null
	// for an empty rectangle and forces a width of 1.
	public Rectangle modelToView(TextNode text, int offset)
	{
		// The result is the shared rect; a zero height means the offset has no on-screen text
		// gadget, and the width is forced to 1 so the caret still has a paintable area.
		modelToView(text, offset, rect);
		if (rect.height <= 0) {
			// Empty rectangles yield a null rectangle.
			return null;
		} else {
			rect.width = 1;
			return rect;
		}
	}

	// Same as modelToView(TextNode, int, TextNode, int).
	public Rectangle modelToView(TextLocation loc1, TextLocation loc2)
	{
		return modelToView(loc1.getTextNode(), loc1.getOffset(),
			loc2.getTextNode(), loc2.getOffset());
	}

	/**
	 * A collapsed range (same node and offset) is measured as a caret; otherwise the range's
	 * rectangles are merged with the same rules as rectListToRect and the shared rect is returned.
	 */
	public Rectangle modelToView(TextNode text1, int offset1,
		TextNode text2, int offset2)
	{
		if (text1 == text2 && offset1 == offset2) {
			return modelToView(text1, offset1);
		}

		modelToView(text1, offset1, text2, offset2, rectList);

		int n = rectList.size;
		if (n == 0) {
			return null;
		}

		Rectangle[] rects = rectList.list;

		rect.x = rect.y = rect.width = rect.height = 0;

		for (int i = 0; i < n; ++i) {
			Rectangle r = rects[i];

			// Skip empty rectangles.
			if (r.height > 0) {
				// Treat a zero width as a width of 1.
				if (r.width <= 0) {
					r.width = 1;
				}

				AWTUtil.union(rect, r);
			}
		}

		rectList.removeAll();
		return (rect.width > 0 && rect.height > 0) ? rect : null;
	}

	// -----------------------------------------------------------------------
	// scrolling
	// -----------------------------------------------------------------------

	// If the dot is not visible, moves it to some visible text.
	// Returns false if something went wrong.
	public boolean ensureDotIsVisible()
	{
		// Returns false without a document, when nothing of the view is visible, when there is no
		// dot, or when the dot has no highlight of its own.
		if (document == null) {
			return false;
		}

		Rectangle visible = getVisibleRectangle();
		if (visible.height <= 0) {
			return false;
		}

		TextLocation dot = markManager.getDot();
		if (dot == null) {
			return false;
		}

		Highlight dotHighlight = null;

		// The dot's own highlight is the one whose first mark is the dot and which has no second
		// mark; a selection highlight that also uses the dot is skipped.
		for (int i = 0; i < highlights.length; ++i) {
			Highlight h = highlights[i];
			Mark m1 = h.getMark();
			Mark m2 = h.getMark2();

			if (m1 == dot && m2 == null) {
				dotHighlight = h;
				break;
			}
		}

		if (dotHighlight == null) {
			return false;
		}

		// Relayout gives the dot's current rectangle; the intersection with the visible area is
		// written into the shared rect.
		Rectangle dotRect = dotHighlight.relayout();

		intersection(dotRect, visible, rect);
		if (rect.height > 0) {
			// Rect is already visible.

			return true;
		}

		// Try to find another *visible* TextLocation around dot.

		int xCenter = visible.x + visible.width / 2;
		int yBottom = visible.y + visible.height;
		// Probes the vertical line through the middle of the visible area from top to bottom in
		// steps of a tenth of its height, in two passes offset by half a step. Example: visible y
		// 0 and height 200 give offset 20 and delta 10, so pass 0 tries y 0, 20, ..., 180 and pass
		// 1 tries 10, 30, ..., 190.
		int offset = visible.height / 10;
		// A height below 10 pixels would give a zero step and the loop below would never advance,
		// so the step is at least 1.
		if (offset == 0) {
			offset = 1;
		}

		int n = 2;
		int delta = offset / n;
		if (delta == 0) {
			delta = 1;
		}
		for (int pass = 0; pass < n; ++pass) {
			for (int yCenter = visible.y + pass * delta;
			     yCenter < yBottom;
			     yCenter += offset) {
				// pickText reuses the shared point and writes into the shared textOffset; the dot
				// moves to the first text found, even if it is far from its old place.
				if (pickText(xCenter, yCenter, textOffset)) {
					dot.moveTo(textOffset.text, textOffset.offset);
					return true;
				}
			}
		}

		return false;
	}

	// Expands the collapsed gadgets containing the view of node.
	// Returns false if something went wrong.
	public boolean ensureViewIsExpanded(Node node)
	{
		// Returns false without a document, when the node has no view, or when its gadgets share
		// no ancestor.
		if (document == null) {
			return false;
		}

		NodeView view = getNodeView(node);
		if (view == null) {
			return false;
		}

		Gadget gadget = getGadgetContainingView(view);
		if (gadget == null) {
			return false;
		}

		ensureGadgetIsExpanded(gadget);
		return true;
	}

	/**
	 * Walks from the gadget up to the root, expanding every collapsed CollapsibleGadget. Because
	 * the walk goes upward, refreshRoot ends as the outermost gadget that was expanded, and one
	 * refresh of it covers all the inner ones; nothing is refreshed when nothing was collapsed.
	 */
	private void ensureGadgetIsExpanded(Gadget gadget)
	{
		Gadget refreshRoot = null;

		for (Gadget g = gadget; g != null; g = g.parent) {
			if (g instanceof CollapsibleGadget) {
				CollapsibleGadget cg = (CollapsibleGadget) g;
				if (cg.isCollapsed()) {
					cg.setCollapsed(false);
					refreshRoot = g;
				}
			}
		}

		if (refreshRoot != null) {
			refreshRoot.refresh();
		}
	}

	// -----------------------------------------------------------------------
	// API provided for commands
	// -----------------------------------------------------------------------

	public MarkManager getMarkManager()
	{
		return markManager;
	}

	/**
	 * With a node selection, returns that node only if it is an Element and SELECTED2 is absent or
	 * the same node, so a range of siblings gives null. Without one, and only when fromDotFlag is
	 * set, returns the parent element of the dot's text node, provided no text is selected (mark
	 * absent or equal to dot).
	 */
	public Element getSelectedElement(boolean fromDotFlag)
	{
		if (markManager == null) {
			return null;
		}

		NodeMark selection1 = markManager.getSelected();
		if (selection1 == null) {
			if (! fromDotFlag) {
				return null;
			}

			TextLocation dot = markManager.getDot();
			if (dot == null) {
				return null;
			}

			TextLocation mark = markManager.getMark();
			if (mark != null && (mark.getTextNode() != dot.getTextNode() ||
				    mark.getOffset() != dot.getOffset())) {
				return null;
			}

			return dot.getTextNode().getParentElement();
		}

		Node node = selection1.getNode();
		if (! (node instanceof Element)) {
			return null;
		}

		NodeMark selection2 = markManager.getSelected2();
		if (selection2 != null && selection2.getNode() != node) {
			return null;
		}

		return (Element) node;
	}

	/**
	 * Same rules as getSelectedElement but accepts any node type, and returns the dot's text node
	 * itself rather than its parent.
	 */
	public Node getSelectedNode(boolean fromDotFlag)
	{
		if (markManager == null) {
			return null;
		}

		NodeMark selection1 = markManager.getSelected();
		if (selection1 == null) {
			if (! fromDotFlag) {
				return null;
			}

			TextLocation dot = markManager.getDot();
			if (dot == null) {
				return null;
			}

			TextLocation mark = markManager.getMark();
			if (mark != null && (mark.getTextNode() != dot.getTextNode() ||
				    mark.getOffset() != dot.getOffset())) {
				return null;
			}

			return dot.getTextNode();
		}

		Node node = selection1.getNode();

		NodeMark selection2 = markManager.getSelected2();
		if (selection2 != null && selection2.getNode() != node) {
			return null;
		}

		return node;
	}

	/**
	 * Created once per view and kept across documents; setDocument only swaps the document type of
	 * this editor and of the element editor.
	 */
	private TextEditor textEditor = new TextEditor();

	public TextEditor getTextEditor()
	{
		return textEditor;
	}

	private ElementEditor elementEditor = new ElementEditor();

	public ElementEditor getElementEditor()
	{
		return elementEditor;
	}

	// View coordinate -> model coordinate.

	// May be also used for just finding which node is hovered by the mouse
	// pointer.
	public Node viewToModel(int x, int y)
	{
		// Hit-tests with findGadgetAt using the shared point; only NodeViewPart gadgets map back
		// to a node, so hits on other gadgets or on empty space give null.
		point.x = x;
		point.y = y;

		Gadget gadget = findGadgetAt(point);
		if (gadget == null || ! (gadget instanceof NodeViewPart)) {
			return null;
		}

		NodeViewPart part = (NodeViewPart) gadget;
		return part.getView().getModel();
	}

	public boolean viewToModel(int x, int y, TextOffset result)
	{
		point.x = x;
		point.y = y;

		// findGadgetAt leaves point in the found gadget's own coordinates, which gadgetToModel
		// below reads.
		Gadget gadget = findGadgetAt(point);
		if (gadget == null || ! (gadget instanceof TextNodeViewText)) {
			// On a miss result is cleared to (null, 0) so a caller cannot reuse a stale position.
			result.text = null;
			result.offset = 0;
			return false;
		}

		TextNodeViewText gadget1 = (TextNodeViewText) gadget;

		result.text = gadget1.getTextNodeView().getTextNode();
		result.offset = gadget1.gadgetToModel(point.x, point.y);
		return true;
	}

	// Same as viewToModel, but fails only if there is no text
	// in vicinity of x, y.

	public boolean pickText(int x, int y, TextOffset result)
	{
		// When the hit is a container rather than text, descends level by level: among the
		// children whose vertical span holds yc and that are text or containers, takes the one
		// with the smallest horizontal distance to xc (zero when xc lies inside), shifts xc and yc
		// into that child and repeats. Example: children spanning x 0–50 and 80–120 with xc 70
		// have distances 20 and 10, so the second wins; on a tie the earlier child is kept.
		TextNodeViewText gadget = null;

		point.x = x;
		point.y = y;

		Gadget found = findGadgetAt(point);
		if (found != null) {
			if (found instanceof TextNodeViewText) {
				gadget = (TextNodeViewText) found;
			} else if (found instanceof GadgetContainer) {
				int xc = point.x;
				int yc = point.y;

				GadgetContainer container = (GadgetContainer) found;

				for (;;) {
					found = null;

					// Find my children with shortest
					// distance to xc.

					Gadget[] gadgets = container.getChildren();
					int min = Integer.MAX_VALUE;

					for (int i = 0; i < gadgets.length; ++i) {
						Gadget g = gadgets[i];
						if (yc < g.y ||
						    yc >= (g.y + g.height)) {
							// Not in the same line.
							continue;
						}

						if (! (g instanceof
						       TextNodeViewText ||
						       g instanceof
						       GadgetContainer)) {
							// g not interesting.
							continue;
						}

						int distX = 0;
						if (xc < g.x) {
							distX = g.x - xc;
						} else if (xc >= (g.x + g.width)) {
							distX = xc - (g.x + g.width);
						}

						if (found == null || distX < min) {
							found = g;
							min = distX;
						}
					}

					// No child on this line means no text near the point; gadget stays null and
					// the method fails.
					if (found == null) {
						break;
					}

					xc -= found.x;
					yc -= found.y;

					if (found instanceof TextNodeViewText) {
						// Found.
						point.x = xc;
						point.y = yc;
						gadget = (TextNodeViewText) found;
						break;
					} else {
						// Recurse.
						container = (GadgetContainer) found;
					}
				}
			}
		}

		if (gadget == null) {
			result.text = null;
			result.offset = 0;
			return false;
		}

		// point is relative to (gadget as TextNodeViewText)

		int xc = point.x;
		// The x is clamped into the gadget's width, so a point left or right of the text maps to
		// its left or right edge. Example: width 100 and xc 130 become 99.
		if (xc < 0) {
			xc = 0;
		} else if (xc >= ((Gadget) gadget).width) {
			xc = ((Gadget) gadget).width - 1;
		}

		result.text = gadget.getTextNodeView().getTextNode();
		result.offset = gadget.gadgetToModel(xc, point.y);
		return true;
	}

	/**
	 * node2 must be a sibling of node1, otherwise false. SELECTED marks node1 and SELECTED2 node2,
	 * the text MARK is removed, and the dot is moved into node2 unless already there, all between
	 * begin and end of batch marking so the changes are grouped.
	 */
	public boolean selectNodeRange(Node node1, Node node2)
	{
		if (node1 == node2) {
			return selectNode(node1);
		}

		if (document == null ||
		    node1.getDocument() != document ||
		    ! node2.isSiblingOf(node1)) {
			return false;
		}

		markManager.beginBatchMarking();

		markManager.remove("MARK");

		markManager.set("SELECTED", node1);
		markManager.set("SELECTED2", node2);
		ensureDotIsInside(node2);

		markManager.endBatchMarking();
		return true;
	}

	/**
	 * Selects a single node: MARK and SELECTED2 are removed, SELECTED is set, and the dot is kept
	 * inside the node when possible, grouped as one batch of mark changes.
	 */
	public boolean selectNode(Node node)
	{
		if (document == null ||
		    node.getDocument() != document) {
			return false;
		}

		markManager.beginBatchMarking();

		markManager.remove("MARK");

		markManager.remove("SELECTED2");
		markManager.set("SELECTED", node);
		ensureDotIsInside(node);

		markManager.endBatchMarking();
		return true;
	}

	/**
	 * Leaves the dot alone when it already sits in a text node below node; otherwise moves it with
	 * fromFirst false, which fails when node holds no text.
	 */
	public boolean ensureDotIsInside(Node node)
	{
		if (document == null ||
		    node.getDocument() != document) {
			return false;
		}

		TextLocation dot = markManager.getDot();
		if (dot != null && node.isAncestorOf(dot.getTextNode())) {
			return true;
		}

		return moveDotInto(node, false);
	}

	public boolean moveDotInto(Node node)
	{
		return moveDotInto(node, false);
	}

	/**
	 * Puts the dot at offset 0 of the first text node the traversal finds inside node and removes
	 * MARK. When node holds no text, false is returned unless fromFirst is set, in which case node
	 * itself is selected instead.
	 */
	public boolean moveDotInto(Node node, boolean fromFirst)
	{
		if (document == null ||
		    node.getDocument() != document) {
			return false;
		}

		TextNode text = (TextNode)
			Traversal.traverse(node, Traversal.textNodeFinder);
		if (text == null && ! fromFirst) {
			return false;
		}

		markManager.beginBatchMarking();

		markManager.remove("MARK");

		if (text == null) {
			// No text inside node: select node itself.
			markManager.remove("SELECTED2");
			markManager.set("SELECTED", node);
		} else {
			markManager.set("DOT", text, 0, true);
		}

		markManager.endBatchMarking();
		return true;
	}

	/**
	 * Replaces any node selection with a text selection: MARK at the first position and DOT at the
	 * second, which may lie before or after MARK.
	 */
	public boolean selectText(TextNode text1, int offset1,
		TextNode text2, int offset2)
	{
		if (document == null ||
		    text1.getDocument() != document ||
		    text2.getDocument() != document) {
			return false;
		}

		markManager.beginBatchMarking();

		markManager.remove("SELECTED");
		markManager.remove("SELECTED2");

		markManager.set("MARK", text1, offset1);
		markManager.set("DOT", text2, offset2, true);

		markManager.endBatchMarking();
		return true;
	}

	// Returns true if a string can be inserted at dot (or can replace
	// the text selection).

	public boolean canInsertString()
	{
		// Runs the same checks as insertString without changing anything: with a text selection
		// TextEditor.canPasteString decides, otherwise the dot's text node must be editable.
		if (document == null) {
			return false;
		}

		TextLocation dot = markManager.getDot();
		if (dot == null) {
			return false;
		}

		TextLocation mark = markManager.getMark();
		boolean selected =
			(mark != null  && (mark.getTextNode() != dot.getTextNode() ||
				mark.getOffset() != dot.getOffset()));

		if (selected) {
			if (! textEditor.canPasteString(mark, dot)) {
				return false;
			}
		} else {
			TextNode text = dot.getTextNode();
			if (! text.isEditable()) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Replaces the selected text, or inserts at the dot when nothing is selected; the editable
	 * flag is not consulted here, only the text node's own isEditable.
	 */
	public boolean insertString(String string)
	{
		if (document == null) {
			return false;
		}

		TextLocation dot = markManager.getDot();
		if (dot == null) {
			return false;
		}

		TextLocation mark = markManager.getMark();
		boolean selected =
			(mark != null  && (mark.getTextNode() != dot.getTextNode() ||
				mark.getOffset() != dot.getOffset()));

		if (selected) {
			if (! textEditor.canPasteString(mark, dot)) {
				return false;
			}

			// pasteString is always given mark before dot. When the mark is after the dot the two
			// are swapped first, inside a batch, so the swap and the marks moved by the edit are
			// grouped.
			if (mark.isAfter(dot)) {
				// Mark must precede dot.

				markManager.beginBatchMarking();

				mark.swapWith(dot); // swap dot with mark

				TextNode result =
					textEditor.pasteString(mark, dot,
						string);
				boolean status = (result != null);

				markManager.endBatchMarking();
				return status;
			} else {
				TextNode result =
					textEditor.pasteString(mark, dot,
						string);
				return result != null;
			}
		} else {
			TextNode text = dot.getTextNode();
			if (! text.isEditable()) {
				return false;
			}

			// A plain insertion drops any node selection before editing the text node; the dot's
			// position after the insertion is not set here.
			markManager.remove("SELECTED");
			markManager.remove("SELECTED2");

			text.insertText(dot.getOffset(), string);
			return true;
		}
	}

	// -----------------------------------------------------------------------
	// highlights
	// -----------------------------------------------------------------------

	private static final Highlight[] NO_HIGHLIGHTS = new Highlight[0];

	/**
	 * Between calls it holds no null entries and has exactly one slot per highlight: markChanged
	 * nulls entries during removal and trimHighlights compacts them, while addHighlight grows the
	 * array by one.
	 */
	private Highlight[] highlights = NO_HIGHLIGHTS;

	/**
	 * For each highlight bound to any of the given marks, unions its old bounds and its bounds
	 * after relayout, then repaints that area once, so both where it was and where it now is are
	 * redrawn. Uses the shared rect.
	 */
	public void repaintHighlights(Mark[] marks)
	{
		Rectangle rect = this.rect;
		rect.x = rect.y = rect.width = rect.height = 0;

		for (int i = 0; i < highlights.length; ++i) {
			Highlight h = highlights[i];

			Mark m = h.getMark();
			Mark m2 = h.getMark2();

			boolean found = false;
			for (int j = 0; j < marks.length; ++j) {
				Mark m1 = marks[j];

				if (m == m1 || m2 == m1) {
					found = true;
					break;
				}
			}

			if (found) {
				Rectangle rh = h.getBounds();
				AWTUtil.union(rect, rh);

				rh = h.relayout();
				AWTUtil.union(rect, rh);
			}
		}

		if (rect.width > 0 && rect.height > 0) {
			repaint(rect.x, rect.y, rect.width, rect.height);
		}
	}

	private void addHighlight(Highlight highlight)
	{
		// Appends at the end, so later highlights paint after earlier ones within their layer.
		Highlight[] tmp = new Highlight[highlights.length + 1];
		System.arraycopy(highlights, 0, tmp, 0, highlights.length);
		tmp[highlights.length] = highlight;
		highlights = tmp;
	}

	private void trimHighlights()
	{
		// Two passes: count the non-null entries, then copy them in order into an array of exactly
		// that size.
		int n = 0;
		for (int i = 0; i < highlights.length; ++i) {
			if (highlights[i] != null) {
				++n;
			}
		}

		Highlight[] tmp = new Highlight[n];
		n = 0;
		for (int i = 0; i < highlights.length; ++i) {
			if (highlights[i] != null) {
				tmp[n++] = highlights[i];
			}
		}

		highlights = tmp;
	}

    // -----------------------------------------------------------------------
	//
	// Implementation
	//
	// -----------------------------------------------------------------------

	// Reset to -1 each time the dot changes.
	private int magicX = -1;

	/**
	 * Stored here for commands; this class itself only resets it, in markChanged when the dot
	 * changes and in setDocument.
	 */
	public void setMagicX(int x)
	{
		this.magicX = x;
	}

	public int getMagicX()
	{
		return magicX;
	}

	/**
	 * Requires a document. Appends one rectangle per gadget of the node's view, in this view's
	 * coordinates, keeping only gadgets that overlap (0, 0, width, height). Example: a gadget at
	 * root x -30 with width 20 ends at -10 and is dropped. A node without a view leaves the list
	 * empty.
	 */
	public void modelToView(Node modelNode, RectangleListImpl rectangles)
	{
		rectangles.removeAll();

		int listenerIndex = document.documentListenerIndex(this);
		NodeView view = (NodeView)
			modelNode.getDocumentListenerData(listenerIndex);
		if (view == null) {
			return;
		}

		gadgetList.removeAll();
		view.getGadgets(gadgetList, listenerIndex);

		for (int i = 0; i < gadgetList.size; ++i) {
			Gadget g = gadgetList.list[i];

			// point is reset to the origin and gadgetToRoot turns it into the gadget's top-left
			// corner in this view's coordinates.
			Point p = point;
			p.x = p.y = 0;

			g.gadgetToRoot(p);
			if (p.x < width && p.y < height &&
			    p.x + g.width > 0 && p.y + g.height > 0) {
				rectangles.appendRectangle(p.x, p.y,
					g.width, g.height);
			}
		}
	}

	// Same as modelToView(Node, RectangleListImpl), but falls back to
	// the nearest ancestor having visible gadgets.

	public void modelToVisibleView(Node modelNode, RectangleListImpl rectangles)
	{
		// A node with no view, for example inside an element for which the factory made none, goes
		// straight to its parent element; the list stays empty when no ancestor has an on-screen
		// gadget.
		rectangles.removeAll();

		int listenerIndex = document.documentListenerIndex(this);

		while (modelNode != null) {
			NodeView view = (NodeView)
				modelNode.getDocumentListenerData(listenerIndex);
			if (view == null) {
				modelNode = modelNode.getParentElement();
				continue;
			}

			gadgetList.removeAll();
			view.getGadgets(gadgetList, listenerIndex);

			for (int i = 0; i < gadgetList.size; ++i) {
				Gadget g = gadgetList.list[i];

				Point p = point;
				p.x = p.y = 0;

				g.gadgetToRoot(p);
				if (p.x < width && p.y < height &&
				    p.x + g.width > 0 && p.y + g.height > 0) {
					rectangles.appendRectangle(p.x, p.y,
						g.width, g.height);
				}
			}

			if (rectangles.size > 0) {
				// OK
				break;
			}

			modelNode = modelNode.getParentElement();
		}
	}

	/**
	 * Views live in each node's listener data at this view's listener index; null when the factory
	 * made no view for the node. Requires a document.
	 */
	public NodeView getNodeView(Node node)
	{
		return (NodeView)
			node.getDocumentListenerData(document.documentListenerIndex(this));
	}

	// Stores in rect the location of offset in modelTextNode.

	public void modelToView(TextNode modelTextNode, int offset,
		Rectangle rect) // result
	{
		// appendRect points at the caller's rectangle so that modelToGadget, given this view as
		// its RectangleList, writes the caret rectangle into it in gadget coordinates. The first
		// on-screen text gadget reporting at least one rectangle wins and its root offset is
		// added; if none does, rect stays all zero, which callers read as empty.
		rect.x = rect.y = rect.width = rect.height = 0;

		appendRect = rect;

		int listenerIndex = document.documentListenerIndex(this);
		TextNodeView view = (TextNodeView)
			modelTextNode.getDocumentListenerData(listenerIndex);
		if (view == null) {
			return;
		}

		gadgetList.removeAll();
		view.getTextGadgets(gadgetList, listenerIndex);

		for (int i = 0; i < gadgetList.size; ++i) {
			Gadget g = gadgetList.list[i];

			if (! (g instanceof TextNodeViewText)) {
				continue;
			}

			Point p = point;
			p.x = p.y = 0;

			g.gadgetToRoot(p);
			if (p.x < width && p.y < height &&
			    p.x + g.width > 0 && p.y + g.height > 0 &&
			    ((TextNodeViewText) g).modelToGadget(offset, 0, this) > 0) {
				// OK
				appendRect.x += p.x;
				appendRect.y += p.y;
				break;
			}
		}
	}

	// Implementation of the RectangleList interface.

	public void appendRectangle(int x, int y, int width, int height)
	{
		// Each call overwrites appendRect, so only the latest rectangle survives; appendRect must
		// have been set by modelToView(TextNode, int, Rectangle) first.
		appendRect.x = x;
		appendRect.y = y;
		appendRect.width = width;
		appendRect.height = height;
	}

	/**
	 * TextCollector splits the range into TextRanges of node, offset and count. For each on-screen
	 * text gadget of each range's view, modelToGadget appends rectangles in gadget coordinates and
	 * returns how many; exactly those last entries are then shifted to view coordinates. Example:
	 * with 3 rectangles already listed and howMany 2, entries 3 and 4 are translated.
	 */
	public void modelToView(TextNode modelTextNode1, int offset1,
		TextNode modelTextNode2, int offset2,
		RectangleListImpl rectangles)
	{
		rectangles.removeAll();

		int listenerIndex = document.documentListenerIndex(this);

		TextCollector collector = textCollector;
		collector.collect(modelTextNode1, offset1, modelTextNode2, offset2,
			rangeList);

		TextRange[] ranges = rangeList.list;
		int n = rangeList.size;

		for (int k = 0; k < n; ++k) {
			TextRange range = ranges[k];
			TextNodeView view = (TextNodeView)
				range.text.getDocumentListenerData(listenerIndex);
			if (view == null) {
				continue;
			}

			gadgetList.removeAll();
			view.getTextGadgets(gadgetList, listenerIndex);

			for (int i = 0; i < gadgetList.size; ++i) {
				Gadget g = gadgetList.list[i];

				if (! (g instanceof TextNodeViewText)) {
					continue;
				}

				Point p = point;
				p.x = p.y = 0;

				g.gadgetToRoot(p);
				if (p.x < width && p.y < height &&
				    p.x + g.width > 0 && p.y + g.height > 0) {
					int howMany =
						((TextNodeViewText) g).modelToGadget(range.offset,
							range.count, rectangles);
					if (howMany > 0) {
						// Translate the rectangles just appended.

						Rectangle[] tmp = rectangles.list;
						int size = rectangles.size;

						for (int j = size - howMany; j < size; ++j) {
							Rectangle r = tmp[j];
							r.x += p.x;
							r.y += p.y;
						}
					}
				}
			}
		}
	}

    // -----------------------------------------------------------------------
	//
	// ElementView tree construction/destruction.
	//
	// -----------------------------------------------------------------------

	private ViewTreeAttacher attachViewTree = new ViewTreeAttacher();

	/**
	 * Builds views over a subtree: an element's view is pushed on enter and, on leave, stored in
	 * the element and added to its parent view, so each view receives its children's gadgets
	 * before it is attached itself. Text, comment and PI views are created and attached at once.
	 * refreshed records the gadget returned by the latest attachment, which run hands to its
	 * caller to refresh.
	 */
	private final class ViewTreeAttacher extends Traversal.HandlerBase
	{
		public Gadget run(Node root)
		{
			// For a subtree below an existing element, the parent's view is pushed first so
			// children attach to it; when that parent has no view, no views are built and null is
			// returned.
			viewIndex = document.documentListenerIndex(DocumentView.this);

			Element parentElement = root.getParentElement();
			if (parentElement != null) {
				ElementView parentView = (ElementView)
					parentElement.getDocumentListenerData(viewIndex);
				if (parentView == null) {
					// Parent has no view.
					return null;
				}
				stack.push(parentView);
			}

			refreshed = null;
			// On any failure the stack is emptied before rethrowing, because this one attacher
			// object is reused for every run.
			try {
				Traversal.traverse(root, this);
			} catch (Throwable e) {
				// Leave the stack empty for the next run.
				while (! stack.empty()) {
					stack.pop();
				}
				throw e;
			}

			// Pop the parent view, if any.
			while (! stack.empty()) {
				stack.pop();
			}

			// Only the last recorded gadget is returned; for a subtree rooted at an element that
			// is the attachment of the root element, which comes last in the traversal.
			Gadget result = refreshed;
			refreshed = null;
			return result;
		}

		// State.
		private int viewIndex;
		private Stack stack = new Stack();
		// Gadget to be refreshed once the traversal is done.
		private Gadget refreshed;

		public Object enterElement(Element element)
		{
			ElementView parentView = stack.empty() ? null :
				(ElementView) stack.peek();

			// A null view from the factory makes the handler return Traversal.LEAVE_ELEMENT
			// without pushing anything, and the detacher answers an element without a view the
			// same way.
			ElementView elementView = viewFactory.createElementView(
				element, parentView);
			if (elementView == null) {
				return Traversal.LEAVE_ELEMENT;
			}

			stack.push(elementView);
			return null;
		}

		public Object processText(Text text)
		{
			ElementView parentView = stack.empty() ? null :
				(ElementView) stack.peek();

			TextNodeView textNodeView = viewFactory.createTextView(
				text, parentView);
			if (textNodeView != null) {
				// The view is stored in the node's listener data at viewIndex, where getNodeView
				// and the detacher find it.
				text.setDocumentListenerData(viewIndex, textNodeView);
				refreshed = parentView.addChildViewGadgets(
					textNodeView, viewIndex);
			}

			return null;
		}

		public Object processComment(Comment comment)
		{
			ElementView parentView = stack.empty() ? null :
				(ElementView) stack.peek();

			TextNodeView textNodeView = viewFactory.createCommentView(
				comment, parentView);
			if (textNodeView != null) {
				comment.setDocumentListenerData(viewIndex, textNodeView);
				refreshed = parentView.addChildViewGadgets(
					textNodeView, viewIndex);
			}

			return null;
		}

		public Object processPI(ProcessingInstruction pi)
		{
			ElementView parentView = stack.empty() ? null :
				(ElementView) stack.peek();

			TextNodeView textNodeView =
				viewFactory.createProcessingInstructionView(pi, parentView);
			if (textNodeView != null) {
				pi.setDocumentListenerData(viewIndex, textNodeView);
				refreshed = parentView.addChildViewGadgets(
					textNodeView, viewIndex);
			}

			return null;
		}

		/**
		 * The element's view is stored only now, after all its children have been attached to it.
		 */
		public Object leaveElement(Element element)
		{
			ElementView elementView = (ElementView) stack.peek();
			stack.pop();

			ElementView parentView = stack.empty() ? null :
				(ElementView) stack.peek();
			element.setDocumentListenerData(viewIndex, elementView);

			if (parentView == null) {
				// Root view: its last gadget becomes our only child.

				GadgetListImpl gadgets = gadgetList;

				gadgets.removeAll();
				elementView.getGadgets(gadgets, viewIndex);

				if (getChildCount() > 0) {
					removeChild(0);
				}
				if (gadgets.size > 0) {
					addChild(gadgets.list[gadgets.size - 1]);
				}

				// A view without a parent view is the root here, so the whole document view is the
				// gadget to refresh.
				refreshed = DocumentView.this;
			} else {
				refreshed = parentView.addChildViewGadgets(
					elementView, viewIndex);
			}

			return null;
		}
	}

	private ViewTreeDetacher detachViewTree = new ViewTreeDetacher();

	/**
	 * Lets each view in a subtree release itself through detachingFromModel and clears the node's
	 * listener data. Elements are notified on enter, before their children, and cleared on leave;
	 * nothing happens when the subtree root has no view.
	 */
	private final class ViewTreeDetacher extends Traversal.HandlerBase
	{
		public void run(Node root)
		{
			viewIndex = document.documentListenerIndex(DocumentView.this);

			NodeView view = (NodeView) root.getDocumentListenerData(viewIndex);
			if (view == null) {
				return;
			}

			Traversal.traverse(root, this);
		}

		// State.
		private int viewIndex;

		public Object enterElement(Element element)
		{
			ElementView elementView = (ElementView)
				element.getDocumentListenerData(viewIndex);
			if (elementView == null) {
				return Traversal.LEAVE_ELEMENT;
			}

			elementView.detachingFromModel(document, viewIndex);
			return null;
		}

		public Object processText(Text text)
		{
			NodeView textView = (NodeView)
				text.getDocumentListenerData(viewIndex);
			if (textView != null) {
				textView.detachingFromModel(document, viewIndex);
				text.setDocumentListenerData(viewIndex, null);
			}

			return null;
		}

		public Object processComment(Comment comment)
		{
			NodeView commentView = (NodeView)
				comment.getDocumentListenerData(viewIndex);
			if (commentView != null) {
				commentView.detachingFromModel(document, viewIndex);
				comment.setDocumentListenerData(viewIndex, null);
			}

			return null;
		}

		public Object processPI(ProcessingInstruction pi)
		{
			NodeView piView = (NodeView)
				pi.getDocumentListenerData(viewIndex);
			if (piView != null) {
				piView.detachingFromModel(document, viewIndex);
				pi.setDocumentListenerData(viewIndex, null);
			}

			return null;
		}

		public Object leaveElement(Element element)
		{
			element.setDocumentListenerData(viewIndex, null);
			return null;
		}
	}

    // -----------------------------------------------------------------------
	//
	// DocumentListener
	//
	// -----------------------------------------------------------------------

	public void batchEditingStarted(BatchEditingEvent event, int listenerIndex)
	{
		// While set, refreshGadget only records what to refresh; batchEditingCompleted performs
		// one refresh at the end.
		batchEditing = true;
	}

	public void batchEditingCompleted(BatchEditingEvent event, int listenerIndex)
	{
		batchEditing = false;

		if (refreshRoot != null) {
			// A pending gadget that no longer reaches a root was taken out of the gadget tree
			// during the batch, so the whole view is refreshed instead.
			if (refreshRoot.getRoot() == null) {
				refreshRoot = this;
			}
			refreshRoot.refresh();
			refreshRoot = null;
		}

		// The element editor's edited element is reset after each batch, and after each attribute
		// or structure change outside a batch.
		elementEditor.setEditedElement(null);
	}

	public void customEventHappened(DocumentEvent event, int listenerIndex)
	{
	}

	public void processingInstructionChanged(ProcessingInstructionEvent event,
		int listenerIndex)
	{
		rebuildNodeView(event.getProcessingInstructionSource(), listenerIndex);
	}

	public void elementAttributeChanged(ElementAttributeEvent event,
		int listenerIndex)
	{
		Element element = event.getElementSource();
		// The view factory rates the change: 1 refreshes the element's view, 2 rebuilds it, any
		// other value leaves the view as is.
		int how_much = viewFactory.elementAttributeChanged(event, listenerIndex);

		switch (how_much) {
		case 1:
			// Refresh.
			refreshNodeView(element, listenerIndex);
			break;

		case 2:
			// Rebuild.
			rebuildNodeView(element, listenerIndex);
			break;

		default:
			break;
		}

		if (! batchEditing) {
			elementEditor.setEditedElement(null);
		}
	}

	/**
	 * Nothing happens for a node without a view; otherwise the smallest gadget covering its
	 * gadgets is refreshed, or recorded when inside a batch.
	 */
	private void refreshNodeView(Node node, int listenerIndex)
	{
		NodeView nodeView = (NodeView)
			node.getDocumentListenerData(listenerIndex);
		if (nodeView == null) {
			return;
		}

		Gadget gadget = findRefreshedGadget(nodeView, listenerIndex);
		if (gadget != null) {
			refreshGadget(gadget);
		}
	}

	/**
	 * Order matters: the node's gadgets are unlinked from the parent view while the node still
	 * holds its view, then the detacher clears the old views, then the attacher builds new ones.
	 * The refresh covers the common ancestor of what lost and what gained gadgets; for the root
	 * element the view's only child is removed and the whole view is refreshed.
	 */
	private void rebuildNodeView(Node node, int listenerIndex)
	{
		Element parentElement = node.getParentElement();

		Gadget removeViewGadget;
		if (parentElement == null) {
			if (getChildCount() > 0) {
				removeChild(0);
			}
			removeViewGadget = this;
		} else {
			removeViewGadget =
				removeChildViewGadgets(parentElement, node, listenerIndex);
		}

		detachViewTree.run(node);
		Gadget addViewGadget = attachViewTree.run(node);

		refreshGadget(removeViewGadget, addViewGadget);
	}

	// Returns the gadget to be refreshed, if any.
	private Gadget removeChildViewGadgets(Element parentElement,
		Node child, int listenerIndex)
	{
		// Returns null when the child had no view, so there was nothing to remove, this view when
		// the parent element has none, and otherwise whatever the parent view reports after
		// removing the child's gadgets.
		NodeView childView = (NodeView)
			child.getDocumentListenerData(listenerIndex);
		if (childView == null) {
			return null;
		}

		ElementView parentView = (ElementView)
			parentElement.getDocumentListenerData(listenerIndex);
		if (parentView == null) {
			return this;
		} else {
			Gadget refreshed =
				parentView.removeChildViewGadgets(childView, listenerIndex);
			return refreshed;
		}
	}

	/**
	 * Refreshes whichever gadget is non-null; with both, their nearest common ancestor, or the
	 * whole view when they share none.
	 */
	private void refreshGadget(Gadget refresh1, Gadget refresh2)
	{
		if (refresh1 == null) {
			if (refresh2 != null) {
				refreshGadget(refresh2);
			}
		} else if (refresh2 == null) {
			refreshGadget(refresh1);
		} else {
			Gadget refresh = findCommonAncestor(refresh1, refresh2);
			if (refresh == null) {
				refreshGadget(this);
			} else {
				refreshGadget(refresh);
			}
		}
	}

	public void elementStructureChanged(ElementStructureEvent event,
		int listenerIndex)
	{
		Element element = event.getElementSource();

		switch (event.getId()) {
		case 10:
		{
			// Child inserted.
			Gadget refresh = attachViewTree.run(event.getNewChild());
			if (refresh != null) {
				refreshGadget(refresh);
			}

			break;
		}

		case 11:
		{
			// Child replaced.
			Node oldChild = event.getOldChild();
			// As in rebuildNodeView, the old child's gadgets are removed while it still holds its
			// view, before the detacher clears that data.
			Gadget refresh1 = removeChildViewGadgets(element, oldChild, listenerIndex);

			detachViewTree.run(oldChild);
			Gadget refresh2 = attachViewTree.run(event.getNewChild());

			refreshGadget(refresh1, refresh2);
			break;
		}

		case 12:
		{
			// Child deleted.
			Node oldChild = event.getOldChild();
			Gadget refresh = removeChildViewGadgets(element, oldChild, listenerIndex);

			detachViewTree.run(oldChild);

			if (refresh != null) {
				refreshGadget(refresh);
			}

			break;
		}
		}

		if (! batchEditing) {
			elementEditor.setEditedElement(null);
		}
	}

	/**
	 * Inside a batch any text change is deferred through refreshGadget. Outside one, a single
	 * inserted or deleted character goes to charInserted or charDeleted, which update the view
	 * incrementally, while longer strings and other event ids refresh the smallest gadget covering
	 * the text at once. Example: one typed key takes the incremental path; pasting "ab" refreshes.
	 */
	public void textChanged(TextEvent event, int listenerIndex)
	{
		TextNodeView textView = (TextNodeView)
			event.getTextSource().getDocumentListenerData(listenerIndex);
		if (textView == null) {
			return;
		}

		if (batchEditing) {
			Gadget refresh = findRefreshedGadget(textView, listenerIndex);
			if (refresh != null) {
				refreshGadget(refresh);
			}
		} else {
			// Single characters are handled incrementally by the view.

			switch (event.getId()) {
			case 0:
			{
				// Characters inserted.
				String newString = event.getNewString();
				if (newString.length() == 1) {
					textView.charInserted(
						newString.charAt(0),
						event.getOffset());
				} else {
					Gadget refresh =
						findRefreshedGadget(textView, listenerIndex);
					if (refresh != null) {
						refresh.refresh();
					}
				}

				break;
			}

			case 2:
			{
				// Characters deleted.
				String oldString = event.getOldString();
				if (oldString.length() == 1) {
					textView.charDeleted(
						oldString.charAt(0),
						event.getOffset());
				} else {
					Gadget refresh =
						findRefreshedGadget(textView, listenerIndex);
					if (refresh != null) {
						refresh.refresh();
					}
				}

				break;
			}

			default:
			{
				Gadget refresh = findRefreshedGadget(textView, listenerIndex);
				if (refresh != null) {
					refresh.refresh();
				}

				break;
			}
			}
		}
	}

	/**
	 * One gadget is returned as is; several gadgets with one common parent give that parent;
	 * otherwise the common ancestor of all of them, or this view when they share none. Uses the
	 * shared gadgetList.
	 */
	private Gadget findRefreshedGadget(NodeView view, int listenerIndex)
	{
		gadgetList.removeAll();
		view.getGadgets(gadgetList, listenerIndex);

		final int size = gadgetList.size;
		final Gadget[] gadgets = gadgetList.list;

		switch (size) {
		case 0:
			return null;

		case 1:
			return gadgets[0];

		default:
		{
			Gadget refreshRoot = gadgets[0].parent;

			int i = 1;
			for (i = 1; i < size; ++i) {
				if (gadgets[i].parent != refreshRoot) {
					break;
				}
			}

			if (i < size) {
				refreshRoot = gadgets[0];

				for (i = 1; i < size; ++i) {
					refreshRoot = findCommonAncestor(
						refreshRoot, gadgets[i]);
					if (refreshRoot == null) {
						// No choice.
						break;
					}
				}
			}

			return refreshRoot == null ? this : refreshRoot;
		}
		}
	}

	/**
	 * Outside a batch the gadget is refreshed at once. Inside one, the first gadget is recorded
	 * and later ones widen refreshRoot to a common ancestor, falling back to this view, which then
	 * absorbs every later request.
	 */
	private void refreshGadget(Gadget g)
	{
		if (! batchEditing) {
			g.refresh();
		} else if (refreshRoot == null) {
			refreshRoot = g;
		} else if (refreshRoot != g && refreshRoot != this) {
			Gadget a = findCommonAncestor(refreshRoot, g);
			if (a == null) {
				refreshRoot = this;
			} else {
				refreshRoot = a;
			}
		}
	}

	private boolean batchEditing = false;

	// Gadget to be refreshed when batch editing completes.
	private Gadget refreshRoot = null;

	/**
	 * Returns g1 when it is g2 or one of g2's ancestors. Otherwise climbs from g2 and returns the
	 * first gadget that appears among g1's ancestors, which is the nearest shared one; null when
	 * the two belong to separate trees.
	 */
	private static final Gadget findCommonAncestor(Gadget g1, Gadget g2)
	{
		for (Gadget g = g2; g != null; g = g.parent) {
			if (g == g1) {
				return g1;
			}
		}

		Gadget[] a = g1.getAncestors();

		for (Gadget g2_ = g2; g2_ != null; g2_ = g2_.parent) {
			for (int i = a.length - 1; i >= 0; --i) {
				if (g2_ == a[i]) {
					return g2_;
				}
			}
		}

		return null;
	}

    // -----------------------------------------------------------------------
	//
	// MarkChangeListener
	//
	// -----------------------------------------------------------------------

	public void markChanged(MarkChangeEvent event)
	{
		// Collects one damaged area over all changes and repaints it once at the end. Types 0 and
		// 3 create and lay out a new highlight; types 1 and 4 relayout every highlight using a
		// mark with that id, damaging both old and new bounds; types 2 and 5 dispose those
		// highlights and remove them. Only the DOT and SELECTED rectangles are kept for scrolling.
		Rectangle damaged = this.damaged;
		damaged.x = damaged.y = damaged.width = damaged.height = 0;

		Rectangle makeVisible1 = null;
		Rectangle makeVisible2 = null;

		MarkChangeEvent.Change[] changes = event.getChanges();
		for (int i = 0; i < changes.length; ++i) {
			MarkChangeEvent.Change change = changes[i];

			Object id = change.mark.getId();

			if (id == "DOT") {
				magicX = -1;
			}

			switch (change.type) {
			case 0:
			case 3:
			{
				Highlight newHighlight =
					highlightFactory.createHighlight(change.mark);
				if (newHighlight != null) {
					addHighlight(newHighlight);

					Rectangle r = newHighlight.relayout();
					AWTUtil.union(damaged, r);

					if (id == "DOT") {
						makeVisible1 = r;
					} else if (id == "SELECTED") {
						makeVisible2 = r;
					}
				}

				break;
			}

			case 1:
			case 4:
			{
				for (int j = 0; j < highlights.length; ++j) {
					Highlight h = highlights[j];

					Mark m1 = h.getMark();
					Mark m2 = h.getMark2();

					if (m1.getId().equals(id) ||
					    (m2 != null && m2.getId().equals(id))) {
						AWTUtil.union(damaged, h.getBounds());

						Rectangle r = h.relayout();
						AWTUtil.union(damaged, r);

						if (id == "DOT") {
							makeVisible1 = r;
						} else if (id == "SELECTED") {
							makeVisible2 = r;
						}
					}
				}

				break;
			}

			case 2:
			case 5:
			{
				// Dispose the highlights of the mark and remove them.

				boolean deletion = false;
				// Entries are nulled during the loop so indexes stay valid; trimHighlights
				// compacts the array afterwards.
				for (int j = 0; j < highlights.length; ++j) {
					Highlight h = highlights[j];

					Mark m1 = h.getMark();
					Mark m2 = h.getMark2();

					if (m1.getId().equals(id) ||
					    (m2 != null && m2.getId().equals(id))) {
						AWTUtil.union(damaged, h.getBounds());

						highlights[j].dispose();
						highlights[j] = null;
						deletion = true;
					}
				}

				if (deletion) {
					trimHighlights();
				}

				break;
			}
			}
		}

		if (damaged.width > 0 && damaged.height > 0) {
			repaint(damaged.x, damaged.y, damaged.width, damaged.height);
		}

		// Scrolling prefers the dot; the SELECTED rectangle is scrolled to only when there is no
		// dot at all, and empty rectangles are never scrolled to.
		if (makeVisible1 != null) {
			Rectangle r = makeVisible1;
			if (r.width > 0 && r.height > 0) {
				makeRectangleVisible(r.x, r.y, r.width, r.height);
			}
		} else if (makeVisible2 != null &&
			   markManager.getDot() == null) {
			Rectangle r = makeVisible2;
			if (r.width > 0 && r.height > 0) {
				makeRectangleVisible(r.x, r.y, r.width, r.height);
			}
		}
	}

	// Shared by the modelToView methods and repaintHighlights.

	private Rectangle rect = new Rectangle();

	/**
	 * Scratch objects reused by the modelToView family and others; none of these methods may be
	 * nested inside another that uses the same object, and results held in them are invalid after
	 * the next call.
	 */
	private RectangleListImpl rectList = new RectangleListImpl();

	private Point point = new Point();

	/**
	 * Target of appendRectangle; set only by modelToView(TextNode, int, Rectangle).
	 */
	private Rectangle appendRect = null;

	/**
	 * Scratch holders for modelToView over a text range: the collector fills rangeList with one
	 * TextRange per piece of text.
	 */
	private TextRangeList rangeList = new TextRangeList();
	private TextCollector textCollector = new TextCollector();

	// -----------------------------------------------------------------------
	//
	// Typed characters
	//
	// -----------------------------------------------------------------------

	private static final int SPACE_CHAR = 32;

	/**
	 * Typed characters accepted for insertion: printable ASCII 32–126 and Latin-1 160–255, served
	 * from charStrings, and higher codes up to 0xFFFD except the surrogate block 0xD800–0xDFFF;
	 * control characters are never inserted.
	 */
	private static final int FIRST_KEY_CHAR1 = 32;
	private static final int LAST_KEY_CHAR1 = 126;

	private static final int NBSP_CHAR = 160;

	private static final int FIRST_KEY_CHAR2 = 160;
	private static final int LAST_KEY_CHAR2 = 255;

	/**
	 * Scratch buffer for building one-character strings above 255.
	 */
	private char[] chars1 = new char[1];

	// One-character strings for the chars 0 to 255.
	private static String[] charStrings = new String[LAST_KEY_CHAR2 + 1];

	static {
		// Builds the 256 one-character strings once, so typed Latin-1 characters insert without
		// allocating a string.
		char[] chars = new char[1];
		for (int i = 0; i < charStrings.length; ++i) {
			chars[0] = (char) i;
			charStrings[i] = new String(chars, 0, 1);
		}
	}

    // -----------------------------------------------------------------------
	//
	// Painting
	//
	// -----------------------------------------------------------------------

	// Used by modelToView(Node, RectangleListImpl) and other methods.
	private GadgetListImpl gadgetList = new GadgetListImpl();

	/**
	 * Scratch union of the areas touched by one mark change event.
	 */
	private Rectangle damaged = new Rectangle();

	/**
	 * Result holder for pickText when ensureDotIsVisible searches for visible text.
	 */
	private TextOffset textOffset = new TextOffset();

	public void print(Graphics g)
	{
		// Printing paints the gadgets and the text but no highlights.
		super.print(g);

		paintText(this, g);
	}

	// Highlights not above text are painted first, then text, then
	// highlights above text.
	public void paint(Graphics g)
	{
		super.paint(g);

		// Every highlight is relaid out on each paint and skipped when its rectangle misses the
		// clip; a null clip paints all of them.
		Rectangle clip = g.getClipBounds();

		for (int i = 0; i < highlights.length; ++i) {
			Highlight highlight = highlights[i];

			if (highlight.isAboveText()) {
				continue;
			}

			Rectangle r = highlight.relayout();
			if (clip == null ||
			    (r.x < clip.x + clip.width &&
			     r.y < clip.y + clip.height &&
			     r.x + r.width > clip.x &&
			     r.y + r.height > clip.y)) {
				highlight.paint(g);
			}
		}

		paintText(this, g);

		for (int i = 0; i < highlights.length; ++i) {
			Highlight highlight = highlights[i];

			if (! highlight.isAboveText()) {
				continue;
			}

			Rectangle r = highlight.relayout();
			if (clip == null ||
			    (r.x < clip.x + clip.width &&
			     r.y < clip.y + clip.height &&
			     r.x + r.width > clip.x &&
			     r.y + r.height > clip.y)) {
				highlight.paint(g);
			}
		}
	}

	/**
	 * Recurses through containers, translating the Graphics into each child's coordinates with
	 * create, and paints each text gadget that overlaps the clip. A text gadget's area reaches its
	 * container's right edge rather than its own width: with container width 500 and gadget x 40
	 * it is 460 wide. Each created Graphics is disposed in a finally block.
	 */
	private static final void paintText(GadgetContainer container, Graphics g)
	{
		Rectangle clip = g.getClipBounds();

		Gadget[] gadgets = container.getChildren();
		int n = gadgets.length;
		int maxWidth = container.width;

		for (int i = 0; i < n; ++i) {
			Gadget gadget = gadgets[i];

			if (gadget instanceof TextNodeViewText) {
				if (clip != null &&
				    (gadget.x >= clip.x + clip.width ||
				     gadget.y >= clip.y + clip.height ||
				     gadget.x + gadget.width <= clip.x ||
				     gadget.y + gadget.height <= clip.y)) {
					// Gadget invisible.
				} else {
					// Text may extend up to the right edge of container.
					Graphics g2 = g.create(gadget.x, gadget.y,
						maxWidth - gadget.x,
						gadget.height);
					try {
						((TextNodeViewText) gadget).paintText(g2);
					} finally {
						g2.dispose();
					}
				}
			} else if (gadget instanceof GadgetContainer) {
				if (clip != null &&
				    (gadget.x >= clip.x + clip.width ||
				     gadget.y >= clip.y + clip.height ||
				     gadget.x + gadget.width <= clip.x ||
				     gadget.y + gadget.height <= clip.y)) {
					// Gadget invisible.

					continue;
				}

				Graphics g2 = g.create(gadget.x, gadget.y,
					gadget.width, gadget.height);
				try {
					paintText((GadgetContainer) gadget, g2);
				} finally {
					g2.dispose();
				}
			}
		}
	}

	// -------------------------------------------------------------------
	//
	// Events
	//
	// -------------------------------------------------------------------

	public boolean grabsMouseButton(MouseEvent event)
	{
		return bindings.grabsMouseButton(event);
	}

	public void handleMouseEvent(MouseEvent event)
	{
		// Bindings see the event first; afterwards a single press on an editable view takes
		// keyboard focus, so a read-only view never takes focus by click.
		bindings.handleMouseEvent(event);

		if (event.getID() == MouseEvent.MOUSE_PRESSED &&
		    event.getClickCount() == 1 &&
		    editable) {
			requestFocus();
		}
	}

	// Key events not handled by the bindings insert the typed character.

	public boolean handleKeyEvent(KeyEvent event)
	{
		// Bindings get the first chance; only unhandled KEY_TYPED events on an editable view
		// insert text, and any other unhandled event returns false.
		if (bindings.handleKeyEvent(event)) {
			return true;
		}

		if (event.getID() == KeyEvent.KEY_TYPED && editable) {
			int mod = event.getModifiers();

			// Outside macOS a character is inserted when Ctrl and Alt are both up or both down,
			// since Ctrl+Alt together is how AltGr is reported on Windows; on macOS only when
			// neither Command (META) nor Ctrl is down, so Option combinations still type.
			if ((! PlatformUtil.IS_MAC_OS && ((mod & KeyEvent.CTRL_MASK) != 0) ==
				    ((mod & KeyEvent.ALT_MASK) != 0)) ||
			    (PlatformUtil.IS_MAC_OS && (mod & (KeyEvent.META_MASK |
				    KeyEvent.CTRL_MASK)) == 0)) {
				char keyChar = event.getKeyChar();

				if ((keyChar >= FIRST_KEY_CHAR1 && keyChar <= LAST_KEY_CHAR1) ||
				    (keyChar >= FIRST_KEY_CHAR2 && keyChar <= LAST_KEY_CHAR2)) {
					// insert string
					insertString(charStrings[keyChar]);
					return true;
				} else if ((keyChar > LAST_KEY_CHAR2 &&
					    keyChar <= 0xD7FF) ||
					   (keyChar >= 0xE000 && keyChar <= 0xFFFD)) {
					// insert a char.
					chars1[0] = keyChar;
					insertString(new String(chars1, 0, 1));
					return true;
				}
			}
		}

		return false;
	}

	// -----------------------------------------------------------------------
	//
	// AppEvent
	//
	// -----------------------------------------------------------------------

	public boolean isAppEventHandler(AppEvent event)
	{
		// Bindings decide which application events this view handles and perform them.
		return bindings.isAppEventHandler(event);
	}

	public void handleAppEvent(AppEvent event)
	{
		bindings.handleAppEvent(event);
	}
}
