/*
 * Renders a Document as a tree of gadgets built by a ViewFactory, draws caret and selection
 * highlights that a HighlightFactory makes from the marks of a MarkManager, and maps between model
 * positions and view rectangles in both directions. Each node's view is stored on the node itself
 * as document listener data, at the index that indexOfDocumentListener(this, true) returns, so
 * every lookup needs a document attached through setDocument. Document callbacks rebuild or
 * refresh the affected subtree; between editStarted and editCompleted these refreshes are merged
 * into one pending gadget that is refreshed once at the end. Mark changes relayout the affected
 * highlights, repaint the damaged area and then scroll to the caret or selection. Key, mouse and
 * application events go first to the current Bindings; typed characters they do not handle are
 * inserted at the caret after CommandListeners get a chance to veto.
 */
package com.obdelio.xmledit.view;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.util.ObjectUtil;
import com.obdelio.util.SystemUtil;
import com.obdelio.xml.doc.AttributeEvent;
import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.DocumentEvent;
import com.obdelio.xml.doc.DocumentListener;
import com.obdelio.xml.doc.EditEvent;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.InclusionUpdatedEvent;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.ProcessingInstructionEvent;
import com.obdelio.xml.doc.PropertyEvent;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.TextEvent;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.doc.Traversal;
import com.obdelio.xml.doc.TreeEvent;
import com.obdelio.xml.validate.DocumentType;
import com.obdelio.xmledit.edit.CommandHistory;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.edit.Constants;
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
import com.obdelio.xmledit.gadget.GadgetListImpl;
import com.obdelio.xmledit.gadget.RootGadget;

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
 * A view in a MVC implementation where the model is a Document.
 */
public class DocumentView
    extends RootGadget
    implements DocumentListener, MarkChangeListener, RectangleList
{
    /**
     * Creates the NodeView for each node; setViewFactory swaps it only with the document detached,
     * so all views on the nodes come from one factory.
     */
    private ViewFactory viewFactory;
    private HighlightFactory highlightFactory;
    /**
     * Active bindings consulted by the key, mouse and app event handlers; non-null from the
     * constructor on.
     */
    private Bindings bindings;
    /**
     * Bindings to restore when the view becomes editable again; setBindings refreshes it only
     * while editable is true, so bindings installed for read-only mode never end up here.
     */
    private Bindings bindingsWhenEditable;
    private boolean editable = true;
    private boolean showingMarks = true;
    private boolean overwriteMode = false;
    /**
     * Null when no listener is registered, never an empty array: removeCommandListener sets it
     * back to null when the last one leaves, and hasCommandListeners and the notify methods test
     * for null.
     */
    private CommandListener[] commandListeners = null;

    /**
     * Set together with markManager by setDocument and cleared together on detach, so markManager
     * is non-null exactly while a document is set; undoManager and commandHistory may stay null
     * when the document carries no such property.
     */
    private Document document = null;
    private MarkManager markManager = null;
    private UndoManager undoManager = null;
    private CommandHistory commandHistory = null;

    private static final Highlight[] NO_HIGHLIGHTS = new Highlight[0];
    /**
     * Every live highlight; add and remove build a new array instead of changing this one, so
     * paint can keep drawing from the array it read.
     */
    private Highlight[] highlights = NO_HIGHLIGHTS;
    /**
     * Maps a mark id to the highlights using a mark with that id as first or second mark; a
     * two-mark highlight such as a text selection is listed under both ids.
     */
    private HashMap<Object, Highlight[]> idToHighlights =
	new HashMap<Object, Highlight[]>();

    /**
     * Chooses the scrolling rule in markChanged: true keeps the selected node or caret in view,
     * false centers the text or node selection.
     */
    private boolean masterView = true;
    /**
     * True between editStarted and editCompleted; while set, refreshGadget only widens refreshRoot
     * instead of refreshing, and the callbacks leave the edited element alone.
     */
    private boolean editSequence = false;
    /**
     * Smallest known gadget covering every refresh requested during the current edit sequence;
     * null when none is pending, this view once requests come from unrelated subtrees.
     */
    private Gadget refreshRoot = null;
    /**
     * -1 means unset; markChanged resets it on every addition, move or removal of the DOT mark,
     * and detaching a document resets it too.
     */
    private int magicX = -1;
    /**
     * Set when a repaint asked for relayout; the next paint relayouts every highlight instead of
     * using its cached bounds, then clears it.
     */
    private boolean newLayout = false;

    private TextEditor textEditor = new TextEditor();
    private ElementEditor elementEditor = new ElementEditor();

    /**
     * Reusable traversal handlers: one builds the views of a subtree, the other tears them down;
     * rebuilds always run the teardown on a node before building it again.
     */
    private ViewTreeAttacher attachViewTree = new ViewTreeAttacher();
    private ViewTreeDetacher detachViewTree = new ViewTreeDetacher();
    /**
     * Created on first use by getComposeArea; setDocument and paint skip it while it is null.
     */
    private ComposeArea composeArea;

    private static final Binding[] NO_BINDINGS = new Binding[0];
    private static final CommandListener[] NO_COMMAND_LISTENERS =
	new CommandListener[0];

    public DocumentView(Container window)
    {
	super(window);

	viewFactory = createViewFactory();
	highlightFactory = createHighlightFactory();

	// An empty Bindings must exist before replaceBindings, because addBindings starts by reading
	// the current bindings through getBindings.
	bindings = new Bindings(this, NO_BINDINGS);
	replaceBindings(DefaultBindingSpecs.EDITOR);

	// The single event object reused by notifyCommandListeners; its fields are overwritten on
	// every notification.
	commandEvent = new CommandEvent(this, null, null,
	    -1, -1, CommandEvent.Status.UNKNOWN, null);
    }

    protected EventDispatcher createEventDispatcher()
    {
	return new DocumentViewEventDispatcher(this);
    }

    protected ViewFactory createViewFactory()
    {
	return new TreeViewFactory(this);
    }

    protected HighlightFactory createHighlightFactory()
    {
	return new BasicHighlightFactory(this);
    }

    protected ComposeArea getComposeArea()
    {
	// Created once and then kept for the life of the view.
	if (composeArea == null) {
	    composeArea = new ComposeArea(this);
	}

	return composeArea;
    }

    public void setViewFactory(ViewFactory viewFactory)
    {
	// A factory belongs to one DocumentView; one made for another view is rejected before any
	// state changes.
	if (viewFactory.getDocumentView() != this) {
	    throw new IllegalArgumentException(
		"viewFactory not attached to this DocumentView");
	}

	// Detaching through setDocument(null) clears the view, highlights and managers under the old
	// factory; reattaching afterwards rebuilds the whole view tree and every highlight with the
	// new one.
	Document document = this.document;

	if (document != null) {
	    setDocument(null);
	}

	this.viewFactory = viewFactory;

	if (document != null) {
	    setDocument(document);
	}
    }

    public ViewFactory getViewFactory()
    {
	return viewFactory;
    }

    /**
     * Change my HighlightFactory and update my view accordingly.
     * @param highlightFactory the HighlightFactory to use
     */
    public void setHighlightFactory(HighlightFactory highlightFactory)
    {
	if (highlightFactory.getDocumentView() != this) {
	    throw new IllegalArgumentException(
		"highlightFactory not attached to this DocumentView");
	}

	// Old highlights are disposed even without a document; new ones are created only while a
	// MarkManager exists, that is while a document is attached.
	removeAllHighlights();
	this.highlightFactory = highlightFactory;

	if (markManager != null) {
	    addAllHighlights();
	}
    }

    private void removeAllHighlights()
    {
	int i;
	// Nothing happens when there is no highlight to dispose.
	int N = highlights.length;

	if (N > 0) {
	    for (i = 0; i < N; i++) {
		highlights[i].dispose();
	    }

	    highlights = NO_HIGHLIGHTS;
	    idToHighlights.clear();
	}
    }

    private void addAllHighlights()
    {
	// Rebuilds both indexes from scratch: one highlight per mark for which the factory returns
	// non-null, registered under its first mark's id and, for two-mark highlights, under the
	// second mark's id too.
	idToHighlights.clear();

	ArrayList<Highlight> array = new ArrayList<Highlight>();

	for (Mark mark : markManager.getAll()) {
	    Highlight highlight = highlightFactory.createHighlight(mark);

	    if (highlight != null) {
		array.add(highlight);

		putHighlight(highlight.getMark().getId(), highlight);

		Mark mark2 = highlight.getMark2();

		if (mark2 != null) {
		    putHighlight(mark2.getId(), highlight);
		}
	    }
	}

	this.highlights = array.toArray(NO_HIGHLIGHTS);
    }

    /**
     * Get my HighlightFactory.
     * @return my HighlightFactory
     */
    public HighlightFactory getHighlightFactory()
    {
	return highlightFactory;
    }

    /**
     * Add the specified bindings to the current list of bindings.
     * @param specs the bindings to add
     * @exception IllegalArgumentException if a binding refers to an unregistered
     * Command
     */
    public void addBindings(BindingSpec[] specs)
    {
	addBindings(specs, false);
    }

    /**
     * Replace my current list of bindings by the specified bindings.
     * @param specs the replacing bindings
     * @exception IllegalArgumentException if a binding refers to an unregistered
     * Command
     */
    public void replaceBindings(BindingSpec[] specs)
    {
	addBindings(specs, true);
    }

    private void addBindings(BindingSpec[] specs, boolean replace)
    {
	// Keys and values are the same Binding, so which bindings collide depends on Binding.equals
	// and hashCode; a later put with an equal key swaps in the new value, and values() then yields
	// the new binding.
	HashMap<Binding,Binding> map = new HashMap<Binding,Binding>();

	// Existing bindings.
	Binding[] bindings = getBindings();

	for (int i = 0; i < bindings.length; i++) {
	    map.put(bindings[i], bindings[i]);
	}

	for (int i = 0; i < specs.length; i++) {
	    // An unknown command aborts the whole call before setBindings, so the current bindings
	    // stay unchanged and no spec of the array is applied.
	    Binding binding = specs[i].toBinding();

	    if (binding == null) {
		throw new IllegalArgumentException(
		    "command triggered by '" + specs[i].triggerToString() +
		    "' is unknown");
	    }

	    // Without replace an existing equal binding wins and the spec is dropped; with replace the
	    // spec wins. Duplicates inside specs follow the same rule: last one wins when replacing,
	    // first one otherwise.
	    if (replace || !map.containsKey(binding)) {
		map.put(binding, binding);
	    }
	}

	// The new array follows HashMap iteration order, not the order of the specs.
	setBindings(map.values().toArray(NO_BINDINGS));
    }

    /**
     * Remove the bindings having the same trigger as a bindings specified in
     * the specified list from the current list of bindings.
     * @param specs the list of bindings to remove
     */
    public void removeBindings(BindingSpec[] specs)
    {
	// Keeps every binding whose trigger matches none of the specs; a spec needs only a matching
	// trigger, not a matching command.
	ArrayList<Binding> array = new ArrayList<Binding>();
	Binding[] bindings = getBindings();

	for (int i = 0; i < bindings.length; i++) {
	    Binding binding = bindings[i];
	    boolean found = false;

	    for (int j = 0; j < specs.length; j++) {
		if (binding.hasSameTrigger(specs[j])) {
		    found = true;
		    break;
		}
	    }

	    if (!found) {
		array.add(bindings[i]);
	    }
	}

	setBindings(array.toArray(NO_BINDINGS));
    }

    /**
     * Remove all my bindings.
     */
    public void removeAllBindings()
    {
	setBindings(NO_BINDINGS);
    }

    /**
     * Set/replace my current list of bindings.
     * @param bindings the new list of bindings
     */
    public void setBindings(Binding[] bindings)
    {
	// A new Bindings wraps the array each time. While not editable the new set is active, but
	// bindingsWhenEditable keeps the editable set that setEditable(true) restores.
	this.bindings = new Bindings(this, bindings);

	// Auto-sync bindingsWhenEditable...
	if (editable) {
	    bindingsWhenEditable = this.bindings;
	}
    }

    /**
     * Get my current list of bindings.
     * @return my current list of bindings
     */
    public Binding[] getBindings()
    {
	return bindings.getAll();
    }

    public Binding findBinding(Command command, String parameter)
    {
	return findBinding(bindings.getAll(), command, parameter);
    }

    public static final Binding findBinding(Binding[] bindings,
	Command command, String parameter)
    {
	// Returns the first binding in array order whose command is the same object and whose
	// parameter equals the given one; a null parameter matches only a null one.
	for (int i = 0; i < bindings.length; i++) {
	    Binding binding = bindings[i];

	    if (binding.getCommand() == command) {
		String bindingParameter = binding.getParameter();

		if (((bindingParameter == null) && (parameter == null)) ||
		    ((bindingParameter != null) &&
		     bindingParameter.equals(parameter))) {
		    return binding;
		}
	    }
	}

	return null;
    }

    public Bindings getBindingsDelegate()
    {
	return bindings;
    }

    public boolean executeCommand(String name, String parameter, int x, int y)
    {
	// False when the name is unknown or prepareCommand declines; true only says executeCommand was
	// called, not what it achieved.
	Command command = Commands.getCommand(name);

	if (command != null) {
	    // Abort command if pre-condition not satisfied...
	    if (command.prepareCommand(this, parameter, x, y)) {
		command.executeCommand(this, parameter, x, y);
		return true;
	    }
	}

	return false;
    }

    /**
     * Set/change my Document.
     * @param document the Document to view or null
     */
    public void setDocument(Document document)
    {
	// Teardown runs before setup, so switching documents first detaches the old one completely;
	// passing the current document detaches and reattaches it.
	if (this.document != null) {
	    // Highlights go first because they hold marks of the MarkManager dropped below.
	    removeAllHighlights();

	    if (getChildCount() > 0) {
		removeChild(0);
	    }
	    viewFactory.setDocument(null);
	    highlightFactory.setDocument(null);

	    if (composeArea != null) {
		composeArea.setDocument(null);
	    }

	    textEditor.setDocumentType(null);
	    elementEditor.setEditedElement(null);
	    elementEditor.setDocumentType(null);

	    // The managers are read from the document's properties, so they are only unhooked and
	    // forgotten here, not disposed.
	    markManager.removeMarkChangeListener(this);
	    markManager = null;

	    undoManager = null;
	    commandHistory = null;

	    this.document.removeDocumentListener(this);
	    this.document = null;

	    editSequence = false;
	    refreshRoot = null;
	    magicX = -1;
	    // Clears the shared scratch list so it holds no gadget of the old tree.
	    gadgetList.removeAll();
	}

	if (document != null) {
	    this.document = document;
	    // Registration comes first: every view lookup below, and inside the attacher, asks the
	    // document for this listener's index.
	    document.addDocumentListener(this, true, true);

	    markManager = (MarkManager)
		document.getProperty(Constants.MARK_MANAGER_PROPERTY);

	    // A document without a stored MarkManager gets a new one here, which the view then listens
	    // to like a stored one.
	    if (markManager == null) {
		markManager = new MarkManager(document);
	    }

	    markManager.addMarkChangeListener(this);
	    // Both may be null; getUndoManager and getCommandHistory then return null, and
	    // describeUndo and addToCommandHistory do nothing.
	    undoManager = (UndoManager)
		document.getProperty(Constants.UNDO_MANAGER_PROPERTY);
	    commandHistory = (CommandHistory)
		document.getProperty(Constants.COMMAND_HISTORY_PROPERTY);

	    DocumentType dt = (DocumentType)
		document.getProperty(
		    com.obdelio.xml.doc.Constants.DOCUMENT_TYPE_PROPERTY);
	    textEditor.setDocumentType(dt);
	    elementEditor.setDocumentType(dt);

	    viewFactory.setDocument(this.document);
	    highlightFactory.setDocument(this.document);

	    if (composeArea != null) {
		composeArea.setDocument(this.document);
	    }

	    Element rootElement = this.document.getRootElement();
	    // beginRebuildView and endRebuildView bracket the build; the finally block calls
	    // endRebuildView even when building throws.
	    viewFactory.beginRebuildView(rootElement);

	    try {
		attachViewTree.run(rootElement);
	    }
	    finally {
		viewFactory.endRebuildView(rootElement);
	    }

	    // The attacher stored the root element's ElementView on the element at this index in
	    // leaveElement; its last gadget becomes this view's child.
	    int viewIndex = this.document.indexOfDocumentListener(this, true);
	    ElementView rootElementView = (ElementView)
		rootElement.getDocumentListenerData(viewIndex);

	    gadgetList.removeAll();
	    rootElementView.getGadgets(gadgetList, viewIndex);

	    if (gadgetList.size > 0) {
		addChild(gadgetList.list[gadgetList.size - 1]);
	    }

	    // Highlights are created last, once the view tree exists.
	    addAllHighlights();
	}
    }

    /**
     * Get my Document.
     * @return my Document or null
     */
    public Document getDocument()
    {
	return document;
    }

    /**
     * Set whether my Document can be edited or not.
     * @param editable whether my Document can be edited or not
     */
    public void setEditable(boolean editable)
    {
	setEditable(editable, null, false);
    }

    /**
     * Set whether my Document can be edited or not.
     * @param editable whether my Document can be edited or not
     * @param specs list of key bindings to use if <code>editable</code> is
     * false; if null, the bindings returned by
     * getBindingSpecsWhenNotEditable are used
     * @param showingMarks whether markup characters should be displayed or
     * not; has no effect if <code>editable</code> is true
     */
    public void setEditable(boolean editable,
	BindingSpec[] specs, boolean showingMarks)
    {
	// A call that does not change editable also ignores specs and showingMarks.
	if (editable != this.editable) {
	    // Set before the bindings change below, so setBindings sees editable false and leaves
	    // bindingsWhenEditable holding the editable set.
	    this.editable = editable;

	    if (editable) {
		// The saved editable bindings object is put back as it was; the single repaint at the end
		// covers the marks change too.
		bindings = bindingsWhenEditable;
		// This needs setShowingMarks(true) that does not cause a
		// repaint...
		this.showingMarks = true;
	    }
	    else {
		// Without specs the class-wide read-only specs are used, which default to
		// DefaultBindingSpecs.BROWSER.
		if (specs == null) {
		    specs = bindingSpecsWhenNotEditable;
		}

		removeAllBindings();
		addBindings(specs);

		this.showingMarks = showingMarks;
	    }

	    repaint(false);
	}
    }

    /**
     * Is my Document editable?
     * @return whether my Document can be edited or not
     */
    public final boolean isEditable()
    {
	return editable;
    }

    /**
     * Change whether markup characters should be displayed or not.
     */
    public void setShowingMarks(boolean showingMarks)
    {
	// Has no effect if editable...
	if (!editable) {
	    // Repaints only on an actual change; while editable, marks stay shown whatever is asked.
	    if (showingMarks != this.showingMarks) {
		this.showingMarks = showingMarks;
		repaint(false);
	    }
	}
    }

    /**
     * Are markup characters displayed or not?
     * @return whether markup characters are displayed or not
     */
    public final boolean isShowingMarks()
    {
	return showingMarks;
    }

    public void setOverwriteMode(boolean overwriteMode)
    {
	// The flag changes even without a document; only the caret highlight update below needs a mark
	// manager and a caret.
	if (overwriteMode != this.overwriteMode) {
	    this.overwriteMode = overwriteMode;

	    if (markManager == null) {
		return;
	    }

	    // Change the current caret highlight...
	    TextLocation caretLoc = markManager.getDot();

	    if (caretLoc == null) {
		return;
	    }

	    // The caret highlight is relaid out, and the union of its bounds before and after is
	    // repainted, so both the area it left and the area it now covers are redrawn.
	    Highlight caretHigh = caretHighlight(caretLoc);

	    if (caretHigh == null) {
		return;
	    }

	    // rect is a shared scratch rectangle, zeroed before the two unions.
	    rect.y = rect.x = rect.width = rect.height = 0;
	    Rectangle bounds = caretHigh.getBounds();
	    AWTUtil.union(rect, bounds);

	    Rectangle newBounds = caretHigh.relayout();
	    AWTUtil.union(rect, newBounds);

	    if ((rect.width > 0) && (rect.height > 0)) {
		repaint(rect.x, rect.y, rect.width, rect.height, false);
	    }
	}
    }

    private Highlight caretHighlight(TextLocation caretLoc)
    {
	// Candidates are the highlights registered under DOT; the caret highlight is the one built on
	// this caret location alone, since a DOT highlight with a second mark is a text selection.
	Highlight[] caretHighs = idToHighlights.get("DOT");

	if (caretHighs != null) {
	    for (int i = 0; i < caretHighs.length; i++) {
		Highlight h = caretHighs[i];
		Mark mark = h.getMark();
		Mark mark2 = h.getMark2();

		if ((mark == caretLoc) && (mark2 == null)) {
		    return h;
		}
	    }
	}

	return null;
    }

    public boolean getOverwriteMode()
    {
	return overwriteMode;
    }

    /**
     * Get the selected node if any.
     * @return the selected node or null
     */
    public Node getSelectedNode()
    {
	if (markManager != null) {
	    NodeMark nodeMark = markManager.getSelected();
	    return (nodeMark == null ? null : nodeMark.getNode());
	}

	return null;
    }

    /**
     * Get the second NodeMark if any.
     * @return the second node of a node selection or null
     * @see #getSelectedNode
     */
    public Node getSelectedNode2()
    {
	if (markManager != null) {
	    NodeMark nodeMark = markManager.getSelected2();
	    return (nodeMark == null ? null : nodeMark.getNode());
	}

	return null;
    }

    public String getSelectedChars()
    {
	// Text is copied only for a text selection: a node selection, a missing caret or mark, or a
	// collapsed range all give an empty string, never null.
	if (markManager != null) {
	    NodeMark nodeMark = markManager.getSelected();

	    if (nodeMark == null) {
		TextLocation loc1 = markManager.getDot();

		if (loc1 == null) {
		    return "";
		}

		TextLocation loc0 = markManager.getMark();

		if (loc0 == null) {
		    return "";
		}

		TextNode text0 = loc0.getTextNode();
		int offset0 = loc0.getOffset();

		TextNode text1 = loc1.getTextNode();
		int offset1 = loc1.getOffset();

		if ((text0 == text1) && (offset0 == offset1)) {
		    return "";
		}

		// Mark first and caret second, as stored; they are not reordered, so copyChars receives
		// them in whichever direction the selection was made.
		return textEditor.copyChars(text0, offset0, text1, offset1);
	    }
	}

	return "";
    }

    /**
     * Shared scratch list: each user clears it, fills it through getGadgets or getTextGadgets and
     * reads it before anything else refills it.
     */
    private GadgetListImpl gadgetList = new GadgetListImpl();

    public Gadget getGadgetContainingView(NodeView nodeView)
    {
	gadgetList.removeAll();

	int viewIndex = document.indexOfDocumentListener(this, true);
	nodeView.getGadgets(gadgetList, viewIndex);

	if (gadgetList.size == 0) {
	    return null;
	}

	Gadget gadget = gadgetList.list[0];

	// Folds findCommonAncestor over all of the view's gadgets; with gadgets A, B and C it returns
	// the lowest gadget containing all three, or null as soon as two share no ancestor.
	for (int i = 1; i < gadgetList.size; i++) {
	    gadget = findCommonAncestor(gadget, gadgetList.list[i]);

	    if (gadget == null) {
		return null;
	    }
	}

	return gadget;
    }

    /**
     * Refresh the view (subtree).
     * @return whether operation succeeded or not
     */
    public boolean refreshView(Node modelTree)
    {
	boolean rc = false;

	// Only nodes of the attached document qualify; without a document, or for a foreign node,
	// false is returned and the view is untouched.
	if ((document != null) && (modelTree.getDocument() == document)) {
	    // The Document node is mapped to its root element, whose view is the top of the view tree.
	    if (modelTree == document) {
		modelTree = document.getRootElement();
	    }

	    refreshNodeView(modelTree, document.indexOfDocumentListener(this, true));
	    rc = true;
	}

	return rc;
    }

    /**
     * Rebuild (and refresh) the view (subtree).
     * @return whether operation succeeded or not
     */
    public boolean rebuildView(Node modelTree)
    {
	boolean rc = false;

	if ((document != null) && (modelTree.getDocument() == document)) {
	    if (modelTree == document) {
		modelTree = document.getRootElement();
	    }

	    // The same begin/end bracket as in setDocument, closed by finally even if rebuilding
	    // throws.
	    viewFactory.beginRebuildView(modelTree);

	    try {
		rebuildNodeView(modelTree, document.indexOfDocumentListener(this, true));
	    }
	    finally {
		viewFactory.endRebuildView(modelTree);
	    }

	    rc = true;
	}

	return rc;
    }

    /**
     * Shared result rectangle: the modelToView variants that return a Rectangle return this
     * object, so a caller keeping the value must copy it before the next such call.
     */
    private Rectangle rect = new Rectangle();

    /**
     * Shared scratch list for the rectangle-returning modelToView variants.
     */
    private RectangleListImpl rectList = new RectangleListImpl();

    public Rectangle modelToView(Node node)
    {
	modelToView(node, rectList);

	return rectListToRect(rectList, rect);
    }

    private static final Rectangle rectListToRect(
	RectangleListImpl rectList, Rectangle rect)
    {
	// An empty list means the node has no gadget on this view's area, and null is returned.
	int N = rectList.size;

	if (N == 0)
	    return null;

	Rectangle[] list = rectList.list;
	Rectangle r;

	// r.x, r.y, r.width, r.height
	rect.y = rect.x = rect.width = rect.height = 0;

	for (int i = 0; i < N; i++) {
	    r = list[i];

	    // Zero-height rectangles are ignored; a zero-width one with height counts as 1 pixel wide,
	    // so (10, 5, 0, 12) becomes (10, 5, 1, 12) before the union. The list entries are changed
	    // in place.
	    if (r.height > 0) {
		if (r.width <= 0) {
		    r.width = 1;
		}

		AWTUtil.union(rect, r);
	    }
	}

	// The list is cleared here, so its rectangles are gone after the call.
	rectList.removeAll();

	return (((rect.width > 0) && (rect.height > 0)) ? rect : null);
    }

    public Rectangle modelToVisibleView(Node node)
    {
	modelToVisibleView(node, rectList);

	return rectListToRect(rectList, rect);
    }

    public Rectangle modelToView(TextLocation loc)
    {
	return modelToView(loc.getTextNode(), loc.getOffset());
    }

    public Rectangle modelToView(TextNode text, int offset)
    {
	// The shared rect is filled through appendRectangle by the text gadget; height 0 means no
	// visible gadget mapped the offset.
	modelToView(text, offset, rect);

	if (rect.height <= 0) {
	    return null;
	}

	// A caret position is reported as a 1-pixel-wide rectangle whatever width the gadget gave.
	rect.width = 1;
	return rect;
    }

    public Rectangle modelToView(TextLocation loc0, TextLocation loc1)
    {
	return modelToView(loc0.getTextNode(), loc0.getOffset(),
			   loc1.getTextNode(), loc1.getOffset());
    }

    public Rectangle modelToView(TextNode text0, int offset0,
				 TextNode text1, int offset1)
    {
	// Equal end points are a caret position, handled as a single 1-pixel-wide rectangle.
	if ((text0 == text1) && (offset0 == offset1)) {
	    return modelToView(text0, offset0);
	}

	// The per-character rectangles of the range are merged with the same rule as rectListToRect:
	// zero height dropped, zero width widened to 1.
	modelToView(text0, offset0, text1, offset1, rectList);
	int N = rectList.size;

	if (N == 0)
	    return null;

	Rectangle[] list = rectList.list;
	Rectangle r;

	// rect.x, rect.y, rect.width, rect.height
	rect.y = rect.x = rect.width = rect.height = 0;

	for (int i = 0; i < N; i++) {
	    r = list[i];

	    if (r.height > 0) {
		if (r.width <= 0) {
		    r.width = 1;
		}

		AWTUtil.union(rect, r);
	    }
	}

	rectList.removeAll();

	return (((rect.width > 0) && (rect.height > 0)) ? rect : null);
    }

    /**
     * Scratch result for pickText in ensureDotIsVisible.
     */
    private TextOffset textOffset = new TextOffset();

    public boolean ensureDotIsVisible()
    {
	if (document == null) {
	    return false;
	}

	// A view with no visible height has nothing to show the caret in.
	Rectangle visible = getVisibleRectangle();

	if (visible.height <= 0) {
	    return false;
	}

	// markManager is non-null here because a document is set.
	TextLocation caretLoc = markManager.getDot();

	if (caretLoc == null) {
	    return false;
	}

	Highlight caretHigh = caretHighlight(caretLoc);

	if (caretHigh == null) {
	    return false;
	}

	// bounds to intersect with 'visible'...
	Rectangle caretBounds = caretHigh.relayout();
	// The caret is relaid out first so the test uses current bounds; any overlap with the visible
	// area counts as visible.
	intersection(caretBounds, visible, rect);

	if (rect.height > 0) {
	    return true;
	}

	// Scan 'visible' to find a suitable replacement for 'caretLoc'...

	int x = visible.x + (visible.width / 2);
	// Samples a vertical column at the middle of the visible area in two interleaved passes, each
	// stepping a tenth of the height. Example: visible y 100 and height 400 give step 40 and
	// spacing 20; pass one tries y 100, 140 up to 460, pass two y 120, 160 up to 480.
	int ymax = visible.y + visible.height;
	// A height under 10 would give step 0 and the inner loop would never advance, so the step is
	// at least 1.
	int step = visible.height / 10;

	if (step == 0) {
	    step = 1;
	}

	int n = 2;

	int spacing = step / n;

	if (spacing == 0) {
	    spacing = 1;
	}

	int y;
	int i;

	// The caret itself is moved to the first text position found; the view is not scrolled. False
	// means no text was found anywhere in the column.
	for (i = 0; i < n; i++) {
	    y = visible.y + (i * spacing);

	    for (; y < ymax; y += step) {
		if (pickText(x, y, textOffset)) {
		    caretLoc.moveTo(textOffset.text, textOffset.offset);
		    return true;
		}
	    }
	}

	return false;
    }

    public Rectangle getCaretBounds()
    {
	if (document == null) {
	    return null;
	}

	TextLocation caretLoc = markManager.getDot();

	if (caretLoc == null) {
	    return null;
	}

	Highlight caretHigh = caretHighlight(caretLoc);

	if (caretHigh == null) {
	    return null;
	}

	// Bounds from the last layout; the highlight is not relaid out here.
	return caretHigh.getBounds();
    }

    public Rectangle getTextSelectionBounds()
    {
	Highlight textSel = getTextSelectionHighlight();

	return ((textSel == null) ? null : textSel.getBounds());
    }

    public Highlight getTextSelectionHighlight()
    {
	if (document == null) {
	    return null;
	}

	TextLocation caretLoc = markManager.getDot();

	if (caretLoc == null) {
	    return null;
	}

	TextLocation markLoc = markManager.getMark();

	if (markLoc == null) {
	    return null;
	}

	// A collapsed selection, mark and caret at the same place, has no selection highlight.
	if ((markLoc.getTextNode() == caretLoc.getTextNode()) &&
	    (markLoc.getOffset() == caretLoc.getOffset())) {
	    return null;
	}

	// Under MARK, only a highlight with the mark location first and the caret location second
	// matches.
	Highlight[] textSels = idToHighlights.get("MARK");

	if (textSels != null) {
	    for (int i = 0; i < textSels.length; i++) {
		Highlight h = textSels[i];
		Mark mark = h.getMark();
		Mark mark2 = h.getMark2();

		if ((mark == markLoc) && (mark2 == caretLoc)) {
		    return h;
		}
	    }
	}

	return null;
    }

    public Rectangle getNodeSelectionBounds()
    {
	Highlight nodeSel = getNodeSelectionHighlight();

	return ((nodeSel == null) ? null : nodeSel.getBounds());
    }

    public Highlight getNodeSelectionHighlight()
    {
	if (document == null) {
	    return null;
	}

	NodeMark nodeMark1 = markManager.getSelected();

	if (nodeMark1 == null) {
	    return null;
	}

	NodeMark nodeMark2 = markManager.getSelected2();

	// One node, or a range whose two ends are the same node, uses the SELECTED highlight without a
	// second mark; a real range uses the two-mark highlight found under SELECTED2.
	if ((nodeMark2 == null) ||
	    (nodeMark2.getNode() == nodeMark1.getNode())) {
	    // Node mark selected.
	    Highlight[] nodeSels = idToHighlights.get("SELECTED");

	    if (nodeSels != null) {
		for (int i = 0; i < nodeSels.length; i++) {
		    Highlight h = nodeSels[i];
		    Mark mark1 = h.getMark();
		    Mark mark2 = h.getMark2();

		    if ((mark1 == nodeMark1) && (mark2 == null)) {
			return h;
		    }
		}
	    }
	}
	else {
	    // Node range selected.
	    Highlight[] nodeSels = idToHighlights.get("SELECTED2");

	    if (nodeSels != null) {
		for (int i = 0; i < nodeSels.length; i++) {
		    Highlight h = nodeSels[i];
		    Mark mark1 = h.getMark();
		    Mark mark2 = h.getMark2();

		    if ((mark1 == nodeMark1) && (mark2 == nodeMark2)) {
			return h;
		    }
		}
	    }
	}

	return null;
    }

    public boolean ensureViewIsExpanded(Node node)
    {
	if (document == null) {
	    return false;
	}

	NodeView nodeView = getNodeView(node);

	if (nodeView == null) {
	    return false;
	}

	// The node's gadgets must share an ancestor; otherwise nothing is expanded and false is
	// returned.
	Gadget nodeGadget = getGadgetContainingView(nodeView);

	if (nodeGadget == null) {
	    return false;
	}

	ensureGadgetIsExpanded(nodeGadget);

	return true;
    }

    private void ensureGadgetIsExpanded(Gadget nodeGadget)
    {
	Gadget refreshGadget = null;
	Gadget gadget;

	// Walks from the gadget up to the root, expanding every collapsed CollapsibleGadget on the
	// way; refreshGadget ends up as the outermost one expanded, and one refresh of it covers all
	// inner ones.
	for (gadget = nodeGadget; gadget != null; gadget = gadget.parent) {
	    if (gadget instanceof CollapsibleGadget) {
		CollapsibleGadget markupGadget = (CollapsibleGadget) gadget;

		if (markupGadget.isCollapsed()) {
		    markupGadget.setCollapsed(false);
		    refreshGadget = gadget;
		}
	    }
	}

	if (refreshGadget != null) {
	    refreshGadget.refresh();
	}
    }

    public MarkManager getMarkManager()
    {
	return markManager;
    }

    public Element getSelectedElement(boolean aliasDotRange)
    {
	if (markManager == null) {
	    return null;
	}

	// A node selection takes precedence over the caret; it yields a result only if it is a single
	// Element, not a range over two different nodes.
	NodeMark nodeMark = markManager.getSelected();

	if (nodeMark != null) {
	    Node node = nodeMark.getNode();

	    if (!(node instanceof Element)) {
		return null;
	    }

	    NodeMark selected2 = markManager.getSelected2();

	    if ((selected2 != null) && (selected2.getNode() != node)) {
		return null;
	    }

	    return (Element) node;
	}

	// Only with aliasDotRange does a caret stand for the element around it.
	if (!aliasDotRange) {
	    return null;
	}

	TextLocation caretLoc = markManager.getDot();

	if (caretLoc == null) {
	    return null;
	}

	TextLocation markLoc = markManager.getMark();

	// A caret with no mark, or a mark at the caret itself, is collapsed; any real text selection
	// gives null.
	if (markLoc != null) {
	    if ((markLoc.getTextNode() != caretLoc.getTextNode()) ||
		(markLoc.getOffset() != caretLoc.getOffset())) {
		return null;
	    }
	}

	// The parent element of the caret's text node.
	return caretLoc.getTextNode().getParentElement();
    }

    public Node getSelectedNode(boolean aliasDotRange)
    {
	if (markManager == null) {
	    return null;
	}

	NodeMark nodeMark = markManager.getSelected();

	if (nodeMark != null) {
	    Node node = nodeMark.getNode();
	    NodeMark selected2 = markManager.getSelected2();

	    if ((selected2 != null) && (selected2.getNode() != node)) {
		return null;
	    }

	    return node;
	}

	if (!aliasDotRange) {
	    return null;
	}

	TextLocation caretLoc = markManager.getDot();

	if (caretLoc == null) {
	    return null;
	}

	TextLocation markLoc = markManager.getMark();

	if (markLoc != null) {
	    if ((markLoc.getTextNode() != caretLoc.getTextNode()) ||
		(markLoc.getOffset() != caretLoc.getOffset())) {
		return null;
	    }
	}

	// Unlike getSelectedElement, a selected node of any kind qualifies, and a collapsed caret
	// gives its text node itself.
	return (Node) caretLoc.getTextNode();
    }

    public UndoManager getUndoManager()
    {
	return undoManager;
    }

    public void describeUndo(String desc)
    {
	if (undoManager != null) {
	    UndoManager.Action undoAction = undoManager.getTopUndoAction();
	    
	    // Only a description-less top action is labeled, so when several callers describe the same
	    // action the first description stays.
	    if ((undoAction != null) && (undoAction.getDescription() == null)) {
		undoAction.setDescription(desc);
	    }
	}
    }

    public CommandHistory getCommandHistory()
    {
	return commandHistory;
    }

    public void addToCommandHistory(Command command,
	String parameter, String arguments)
    {
	if (commandHistory != null) {
	    commandHistory.addCommand(command, parameter, arguments);
	}
    }

    public void notifyContextChangeListeners()
    {
	if (markManager != null) {
	    markManager.notifyContextChangeListeners();
	}
    }

    public TextEditor getTextEditor()
    {
	return textEditor;
    }

    public ElementEditor getElementEditor()
    {
	return elementEditor;
    }

    private Point point = new Point();

    /**
     * Inverse mapping: View -&gt; Model.
     * @param x horizontal position in the view
     * @param y vertical position in the view
     * @return the node that is at x,y
     */
    public Node viewToModel(int x, int y)
    {
	point.x = x;
	point.y = y;
	// After findGadgetAt, point is used as coordinates local to the returned gadget.
	Gadget gadget = findGadgetAt(point);

	if ((gadget != null) && (gadget instanceof NodeViewPart)) {
	    NodeView nodeView = ((NodeViewPart) gadget).getView();

	    return nodeView.getModel();
	}
	else {
	    return null;
	}
    }

    /**
     * Inverse mapping: View -&gt; Model.
     * @param x horizontal position in the view
     * @param y vertical position in the view
     * @param offset if x, y belongs to a TextGadget then offset is set to the
     * corresponding TextNode and offset in that TextNode
     * @return true if x, y belongs to a TextGadget; false otherwise
     */
    public boolean viewToModel(int x, int y, TextOffset offset)
    {
	point.x = x;
	point.y = y;
	Gadget gadget = findGadgetAt(point);

	if ((gadget != null) && (gadget instanceof TextNodeViewText)) {
	    TextNodeViewText textGadget = (TextNodeViewText) gadget;

	    offset.text = textGadget.getTextNodeView().getTextNode();
	    // Gadget-local coordinates are mapped to a character offset within the text node.
	    offset.offset = textGadget.gadgetToModel(point.x, point.y);

	    return true;
	}
	else {
	    // A miss resets the output so values from an earlier call are not reported.
	    offset.text = null;
	    offset.offset = 0;

	    return false;
	}
    }

    /**
     * Like viewToModel but x, y may be located anywhere in the view, not
     * just a TextGadget.
     *
     * @param x horizontal position in the view
     * @param y vertical position in the view
     * @param offset set to the TextNode and offset of the TextGadget found
     * nearest to x, y
     * @return true if a TextGadget could be found near or at x, y
     */
    public boolean pickText(int x, int y, TextOffset offset)
    {
	TextNodeViewText textGadget = null;

	point.x = x;
	point.y = y;
	// A direct hit on text is used as is; a hit on a container other than a TreeView starts a
	// descent toward the nearest text gadget.
	Gadget gadget = findGadgetAt(point);

	if (gadget != null) {
	    if (gadget instanceof TextNodeViewText) {
		textGadget = (TextNodeViewText) gadget;
	    }
	    else if ((gadget instanceof GadgetContainer) &&
		     !(gadget instanceof TreeView)) {
		// px and py track the point in the current container's coordinates and are shifted by each
		// chosen child's origin.
		int px = point.x;
		int py = point.y;
		GadgetContainer container = (GadgetContainer) gadget;

		for (;;) {
		    Gadget[] children = container.getChildren();
		    Gadget closest = null;
		    int closestD = Integer.MAX_VALUE;
		    int d, i;

		    for (i = 0; i < children.length; ++i) {
			Gadget child = children[i];

			// Only text gadgets and containers whose vertical span contains py compete; horizontal
			// distance is 0 inside the child. Example: px 50, child A spans x 0 to 30 (d 20),
			// child B starts at x 80 (d 30): A wins; equal distances keep the earlier child.
			if ((py >= child.y) && (py < child.y + child.height)) {
			    if ((child instanceof TextNodeViewText) ||
				(child instanceof GadgetContainer)) {
				if (px < child.x) {
				    d = child.x - px;
				}
				else if (px >= child.x + child.width) {
				    d = px - (child.x + child.width);
				}
				else {
				    d = 0;
				}

				if ((closest == null) || (d < closestD)) {
				    closest = child;
				    closestD = d;
				}
			    }
			}
		    }

		    if (closest == null) {
			break;
		    }

		    // Moves into the winner's coordinates; the loop ends on a text gadget or when no child
		    // on this row qualifies.
		    px -= closest.x;
		    py -= closest.y;

		    if (closest instanceof TextNodeViewText) {
			point.x = px;
			point.y = py;
			textGadget = (TextNodeViewText) closest;
			break;
		    }

		    container = (GadgetContainer) closest;
		}
	    }
	}

	if (textGadget == null) {
	    offset.text = null;
	    offset.offset = 0;

	    return false;
	}
	else {
	    Gadget gadget2 = (Gadget) textGadget;

	    // Clamps x into the gadget: with width 120, x -8 becomes 0 and x 300 becomes 119, so
	    // points beside a line map as its first or last column.
	    int px = point.x;

	    if (px < 0) {
		px = 0;
	    }
	    else if (px >= gadget2.width) {
		px = gadget2.width - 1;
	    }

	    // A TextNodeViewText2 may refuse the position, which then counts as no text found.
	    if ((textGadget instanceof TextNodeViewText2) &&
		!((TextNodeViewText2) textGadget).
		  canMapGadgetToModel(px, point.y)) {
		offset.text = null;
		offset.offset = 0;

		return false;
	    }

	    offset.text = textGadget.getTextNodeView().getTextNode();
	    offset.offset = textGadget.gadgetToModel(px, point.y);

	    return true;
	}
    }

    public boolean selectNodeRange(Node node1, Node node2)
    {
	// Selecting a node with itself is a single node selection.
	if (node1 == node2) {
	    return selectNode(node1);
	}

	// Both nodes must be siblings in the attached document; otherwise nothing changes and false is
	// returned.
	if ((document != null) && (node1.getDocument() == document) &&
	    node2.isSiblingOf(node1)) {
	    // All mark updates are grouped between beginMark and endMark; the text selection mark is
	    // dropped and the caret placed inside the end node when it has text.
	    markManager.beginMark();

	    markManager.remove("MARK");
	    markManager.set("SELECTED", node1);
	    markManager.set("SELECTED2", node2);
	    ensureDotIsInside(node2);

	    markManager.endMark();

	    return true;
	}

	return false;
    }

    public boolean selectNode(Node node)
    {
	if ((document != null) &&
	    (node.getDocument() == document)) {
	    markManager.beginMark();

	    markManager.remove("MARK");
	    markManager.remove("SELECTED2");
	    markManager.set("SELECTED", node);
	    ensureDotIsInside(node);

	    markManager.endMark();

	    return true;
	}

	return false;
    }

    public boolean ensureDotIsInside(Node node)
    {
	if ((document != null) &&
	    (node.getDocument() == document)) {
	    TextLocation caretLoc = markManager.getDot();

	    // A caret already inside the node's subtree stays where it is.
	    if ((caretLoc != null) &&
		(node.isAncestorOf(caretLoc.getTextNode()))) {
		return true;
	    }

	    // allowSelectedCaret false: a node without text leaves the marks unchanged and returns
	    // false.
	    return moveDotInto(node, false);
	}

	return false;
    }

    public boolean moveDotInto(Node node)
    {
	return moveDotInto(node, false);
    }

    public boolean moveDotInto(Node node, boolean allowSelectedCaret)
    {
	if ((document != null) &&
	    (node.getDocument() == document)) {
	    // The first text node the traversal finds, or null when the subtree has none.
	    TextNode firstTextNode = (TextNode)
		Traversal.traverse(node, Traversal.textNodeFinder);

	    if ((firstTextNode == null) && !allowSelectedCaret) {
		return false;
	    }

	    markManager.beginMark();
	    markManager.remove("MARK");

	    // With no text to hold the caret, the node itself is selected instead; otherwise the caret
	    // goes to offset 0 of the first text node.
	    if (firstTextNode == null) {
		markManager.remove("SELECTED2");
		markManager.set("SELECTED", node);
	    }
	    else {
		markManager.set("DOT", firstTextNode, 0, true);
	    }

	    markManager.endMark();

	    return true;
	}

	return false;
    }

    public boolean selectShowNode(Node node)
    {
	boolean rc = selectNode(node);

	if (rc) {
	    // Collapsed ancestors are expanded before the bounds are measured and scrolled to; a
	    // failed expansion is not reported.
	    ensureViewIsExpanded(node);

	    Rectangle bounds = modelToView(node);

	    if (bounds != null) {
		makeRectangleVisible(bounds);
	    }
	}

	return rc;
    }

    public boolean selectText(TextNode text0, int offset0,
				    TextNode text1, int offset1)
    {
	if ((document != null) &&
	    (text0.getDocument() == document) &&
	    (text1.getDocument() == document)) {
	    markManager.beginMark();

	    markManager.remove("SELECTED");
	    markManager.remove("SELECTED2");
	    // MARK holds the start and DOT the end, so the caret shows at text1, offset1, which is
	    // where selectShowText scrolls.
	    markManager.set("MARK", text0, offset0);
	    markManager.set("DOT", text1, offset1, true);

	    markManager.endMark();

	    return true;
	}

	return false;
    }

    public boolean selectShowText(TextNode text0, int offset0,
				  TextNode text1, int offset1)
    {
	boolean rc = selectText(text0, offset0, text1, offset1);

	if (rc) {
	    ensureViewIsExpanded(text1);

	    if (text0 != text1) {
		ensureViewIsExpanded(text0);
	    }

	    // Scrolls to the caret end of the selection, not to the whole range.
	    Rectangle bounds = modelToView(text1, offset1);

	    if (bounds != null) {
		makeRectangleVisible(bounds);
	    }
	}

	return rc;
    }

    public boolean canInsertString()
    {
	return canInsertString(false);
    }

    public boolean canInsertString(boolean overwrite)
    {
	if (document == null) {
	    return false;
	}

	TextLocation caretLoc = markManager.getDot();

	if (caretLoc == null) {
	    return false;
	}

	TextLocation markLoc = markManager.getMark();

	// A non-empty selection would be replaced by the string, so the test is whether that range can
	// be deleted; otherwise the caret's text node must be editable.
	if (markLoc != null) {
	    TextNode text0 = markLoc.getTextNode();
	    int offset0 = markLoc.getOffset();

	    TextNode text1 = caretLoc.getTextNode();
	    int offset1 = caretLoc.getOffset();

	    if ((text0 != text1) || (offset0 != offset1)) {
		return textEditor.canDelete(text0, offset0, text1, offset1);
	    }
	}

	return caretLoc.getTextNode().isEditable();
    }

    public boolean insertString(String string)
    {
	return insertString(string, false);
    }

    public boolean insertString(String string, boolean overwrite)
    {
	if (document == null) {
	    return false;
	}

	TextLocation caretLoc = markManager.getDot();

	if (caretLoc == null) {
	    return false;
	}

	TextLocation markLoc = markManager.getMark();

	if (markLoc != null) {
	    TextNode text0 = markLoc.getTextNode();
	    int offset0 = markLoc.getOffset();

	    TextNode text1 = caretLoc.getTextNode();
	    int offset1 = caretLoc.getOffset();

	    // A non-empty selection is deleted and the string inserted within one document edit and
	    // one mark batch.
	    if ((text0 != text1) || (offset0 != offset1)) {
		if (!textEditor.canDelete(text0, offset0, text1, offset1)) {
		    return false;
		}

		boolean rc = false;

		// beginMark and beginEdit open here and close in reverse order below.
		markManager.beginMark();
		document.beginEdit();

		// delete is given the earlier location first, so mark and caret are swapped when the mark
		// lies after the caret.
		if (markLoc.isAfter(caretLoc)) {
		    markLoc.swapWith(caretLoc);
		}

		textEditor.delete(markLoc, caretLoc);

		// After having deleted.
		caretLoc = markManager.getDot();

		// The caret is read again after delete; if none remains, nothing is inserted and false is
		// returned, while the deletion stands.
		if (caretLoc != null) {
		    rc = insertString(string, overwrite, caretLoc,
				      markManager, document, true);
		}

		document.endEdit();
		markManager.endMark();

		return rc;
	    }
	}

	// No selection: insertion at the caret, with the helper opening its own mark batch when it
	// needs one.
	return insertString(string, overwrite, caretLoc,
			    markManager, document, false);
    }

    private static final boolean insertString(String string,
	boolean overwrite, TextLocation loc,
	MarkManager markManager, Document document, boolean inEdit)
    {
	TextNode text = loc.getTextNode();

	if (!text.isEditable()) {
	    return false;
	}

	// Overwrite replaces characters from the caret on and appends whatever runs past the end of
	// the node.
	if (overwrite) {
	    int N = text.getTextLength();
	    int offset = loc.getOffset();
	    int length = string.length();

	    if (!inEdit) {
		markManager.beginMark();
	    }

	    // Example with text abcd (N 4): at offset 4 the string is appended; at offset 1, xy
	    // replaces bc giving axyd; at offset 2, xyz runs past N, so cd becomes xy and z is
	    // appended, giving abxyz. The caret then moves to offset + length.
	    if (offset == N) {
		// Just append...
		text.insertText(offset, string);
	    }
	    else if (offset + length <= N) {
		// Just replace...
		text.replaceText(offset, length, string);
	    }
	    else {
		// Have to compose.

		if (!inEdit) {
		    // The two text changes of the compose case form one edit unless the caller already
		    // opened one.
		    document.beginEdit();
		}

		int slen = N - offset;

		text.replaceText(offset, slen, string.substring(0, slen));
		text.insertText(N, string.substring(slen));

		if (!inEdit) {
		    document.endEdit();
		}
	    }

	    // Any selection is cleared before the caret moves, within the same mark batch.
	    markManager.remove("SELECTED");
	    markManager.remove("SELECTED2");
	    markManager.remove("MARK");
	    loc.moveTo(text, offset + length);

	    if (!inEdit) {
		markManager.endMark();
	    }

	    return true;
	}
	else {
	    // Plain insertion clears selections and inserts at the caret offset; the caret is not
	    // moved explicitly here.
	    markManager.remove("SELECTED");
	    markManager.remove("SELECTED2");
	    markManager.remove("MARK");
	    text.insertText(loc.getOffset(), string);
	    return true;
	}
    }

    public Highlight[] getAllHighlights()
    {
	return highlights;
    }

    public void repaintHighlights(Mark[] marks)
    {
	// rect.x, rect.y, rect.width, rect.height
	rect.y = rect.x = rect.width = rect.height = 0;

	int i, j;
	// Only highlights that use one of the given marks, as first or second mark, are relaid out.
	int N = highlights.length;
	int M = marks.length;

	// First go thru all dirty highlights and then repaint them all.

	for (i = 0; i < N; i++) {
	    Highlight h = highlights[i];
	    Mark mark = h.getMark();
	    Mark mark2 = h.getMark2();
	    boolean changed = false;

	    for (j = 0; j < M; j++) {
		Mark m = marks[j];

		if ((mark == m) || (mark2 == m)) {
		    changed = true;
		    break;
		}
	    }

	    // The repaint covers old and new bounds of every changed highlight, so both vacated and
	    // newly covered areas are redrawn.
	    if (changed) {
		Rectangle bounds = h.getBounds();
		AWTUtil.union(rect, bounds);

		Rectangle newBounds = h.relayout();
		AWTUtil.union(rect, newBounds);
	    }
	}

	if ((rect.width > 0) && (rect.height > 0)) {
	    repaint(rect.x, rect.y, rect.width, rect.height, false);
	}
    }

    public void setMagicX(int magicX)
    {
	this.magicX = magicX;
    }

    public int getMagicX()
    {
	return magicX;
    }

    public void modelToView(Node node, RectangleListImpl rects)
    {
	// rects receives one rectangle per gadget of the node's view, in root coordinates.
	rects.removeAll();

	int viewIndex = document.indexOfDocumentListener(this, true);
	NodeView view = (NodeView) node.getDocumentListenerData(viewIndex);

	if (view != null) {
	    gadgetList.removeAll();
	    view.getGadgets(gadgetList, viewIndex);

	    for (int i = 0; i < gadgetList.size; i++) {
		Gadget gadget = gadgetList.list[i];

		// gadgetToRoot converts the gadget's local origin (0, 0) to root coordinates.
		point.y = point.x = 0;
		gadget.gadgetToRoot(point);

		// Only the gadgets intersecting this view.
		if ((point.x < width) && (point.y < height) &&
		    (point.x + gadget.width > 0) &&
		    (point.y + gadget.height > 0)) {
		    // Only gadgets overlapping this view's area are kept. Example: root origin (-20, 5)
		    // with width 15 gives -20 + 15 = -5, so the gadget is skipped.
		    rects.appendRectangle(point.x, point.y,
					  gadget.width, gadget.height);
		}
	    }
	}
    }

    public void modelToVisibleView(Node node, RectangleListImpl rects)
    {
	rects.removeAll();

	int viewIndex = document.indexOfDocumentListener(this, true);

	// Walk up the ancestors until one of them has a visible view.
	for (; node != null; node = node.getParentElement()) {
	    // A node without a view, or whose gadgets lie outside the area, falls back to its nearest
	    // ancestor element that yields a rectangle.
	    NodeView view = (NodeView) node.getDocumentListenerData(viewIndex);

	    if (view != null) {
		gadgetList.removeAll();
		view.getGadgets(gadgetList, viewIndex);

		for (int i = 0; i < gadgetList.size; i++) {
		    Gadget gadget = gadgetList.list[i];

		    point.y = point.x = 0;
		    gadget.gadgetToRoot(point);

		    if ((point.x < width) && (point.y < height) &&
			(point.x + gadget.width > 0) &&
			(point.y + gadget.height > 0)) {
			rects.appendRectangle(point.x, point.y,
					      gadget.width, gadget.height);
		    }
		}

		// Stops at the first node that produced a rectangle; rects stays empty if no ancestor did.
		if (rects.size > 0) {
		    return;
		}
	    }
	}
    }

    public NodeView getNodeView(Node node)
    {
	return (NodeView) node.getDocumentListenerData(
	    document.indexOfDocumentListener(this, true));
    }

    /**
     * Target of appendRectangle while modelToView(TextNode, int, Rectangle) runs; this view passes
     * itself as the rectangle list.
     */
    private Rectangle appendRect = null;

    public void modelToView(TextNode text, int offset, Rectangle appendRect)
    {
	// Zeroed first, so an offset no gadget maps leaves height 0.
	appendRect.y = appendRect.x = appendRect.width = appendRect.height = 0;
	this.appendRect = appendRect;

	int viewIndex = document.indexOfDocumentListener(this, true);
	TextNodeView view = (TextNodeView)
	    text.getDocumentListenerData(viewIndex);

	if (view != null) {
	    gadgetList.removeAll();
	    view.getTextGadgets(gadgetList, viewIndex);

	    for (int i = 0; i < gadgetList.size; i++) {
		Gadget gadget = gadgetList.list[i];

		// The first text gadget that overlaps the view and reports at least one rectangle for the
		// offset wins; its gadget-local result is shifted to root coordinates.
		if (gadget instanceof TextNodeViewText) {
		    point.y = point.x = 0;
		    gadget.gadgetToRoot(point);

		    // modelToGadget fills appendRect thru appendRectangle.
		    if ((point.x < width) && (point.y < height) &&
			(point.x + gadget.width > 0) &&
			(point.y + gadget.height > 0) &&
			((TextNodeViewText) gadget).modelToGadget(offset, 0,
								  this) > 0) {
			appendRect.x += point.x;
			appendRect.y += point.y;
			return;
		    }
		}
	    }
	}
    }

    /**
     * Each call overwrites appendRect instead of adding, so only the last rectangle passed is
     * kept.
     */
    public void appendRectangle(int x, int y, int width, int height)
    {
	appendRect.x = x;
	appendRect.y = y;
	appendRect.width = width;
	appendRect.height = height;
    }

    private TextRangeList rangeList = new TextRangeList();
    private TextCollector textCollector = new TextCollector();

    public void modelToView(TextNode text0, int offset0,
			    TextNode text1, int offset1,
			    RectangleListImpl rects)
    {
	rects.removeAll();

	int viewIndex = document.indexOfDocumentListener(this, true);
	// Splits the range into per-text-node pieces; each visible text gadget of each piece's node
	// appends rectangles for its part.
	textCollector.collect(text0, offset0, text1, offset1, rangeList);

	TextRange[] ranges = rangeList.list;
	int N = rangeList.size;

	for (int i = 0; i < N; i++) {
	    TextRange range = ranges[i];
	    TextNodeView view = (TextNodeView)
		range.text.getDocumentListenerData(viewIndex);

	    if (view != null) {
		gadgetList.removeAll();
		view.getTextGadgets(gadgetList, viewIndex);

		for (int j = 0; j < gadgetList.size; j++) {
		    Gadget gadget = gadgetList.list[j];

		    if (gadget instanceof TextNodeViewText) {
			point.y = point.x = 0;
			gadget.gadgetToRoot(point);

			if ((point.x < width) && (point.y < height) &&
			    (point.x + gadget.width > 0) &&
			    (point.y + gadget.height > 0)) {
			    int count = ((TextNodeViewText) gadget).
				modelToGadget(range.offset, range.count, rects);

			    if (count > 0) {
				// Translate the rectangles just appended to
				// root coordinates.
				Rectangle[] list = rects.list;
				int M = rects.size;

				// Only the count rectangles just appended are shifted. Example: 3 already listed
				// and 2 appended give M 5, so indexes 3 and 4 are translated.
				for (int k = M - count; k < M; k++) {
				    Rectangle r = list[k];
				    r.x += point.x;
				    r.y += point.y;
				}
			    }
			}
		    }
		}
	    }
	}
    }

    /**
     * Builds views for a subtree in document order, keeping ancestor ElementViews on a stack; leaf
     * views are stored on their node at once, element views only when the element is left, after
     * its content.
     */
    private final class ViewTreeAttacher
	extends Traversal.HandlerBase
    {
	private Stack<ElementView> stack = new Stack<ElementView>();
	private int viewIndex;
	/**
	 * Last gadget returned by attaching a view to its parent; since a view is attached after its
	 * content, the final value comes from attaching the subtree's top node.
	 */
	private Gadget refreshed;

	public Gadget run(Node node)
	{
	    viewIndex = document.indexOfDocumentListener(DocumentView.this, true);

	    // For a subtree below the root, the existing parent view starts the stack so the new top
	    // view attaches to it.
	    Element parent = node.getParentElement();

	    if (parent != null) {
		ElementView parentView = (ElementView)
		    parent.getDocumentListenerData(viewIndex);

		// A parent without a view means the subtree is not shown, so nothing is built and null is
		// returned.
		if (parentView == null) {
		    return null;
		}
		
		stack.push(parentView);
	    }

	    refreshed = null;

	    try {
		Traversal.traverse(node, this);
	    }
	    finally {
		// The stack is emptied even if the traversal throws, so the next run starts with an empty
		// stack.
		while (!stack.empty()) {
		    stack.pop();
		}
	    }

	    Gadget rc = refreshed;
	    refreshed = null;
	    return rc;
	}

	public Object enterElement(Element element)
	{
	    ElementView parentView = (stack.empty() ? null : stack.peek());
	    ElementView elementView =
		viewFactory.createElementView(element, parentView);

	    // The factory may decline an element; LEAVE_ELEMENT then keeps the traversal out of its
	    // content, which gets no views.
	    if (elementView == null) {
		// Partial viewing...
		return Traversal.LEAVE_ELEMENT;
	    }

	    stack.push(elementView);
	    return null;
	}

	public Object processText(Text text)
	{
	    ElementView parentView = (stack.empty() ? null : stack.peek());
	    TextNodeView textView =
		viewFactory.createTextView(text, parentView);

	    if (textView != null) {
		text.setDocumentListenerData(viewIndex, textView);

		// The parent view adds the new view's gadgets and returns the gadget to refresh.
		refreshed = parentView.addChildViewGadgets(textView, viewIndex);
	    }

	    return null;
	}

	public Object processComment(Comment comment)
	{
	    ElementView parentView = (stack.empty() ? null : stack.peek());
	    TextNodeView commentView =
		viewFactory.createCommentView(comment, parentView);

	    if (commentView != null) {
		comment.setDocumentListenerData(viewIndex, commentView);

		refreshed = parentView.addChildViewGadgets(commentView, viewIndex);
	    }

	    return null;
	}

	public Object processPI(ProcessingInstruction pi)
	{
	    ElementView parentView = (stack.empty() ? null : stack.peek());
	    TextNodeView piView = viewFactory.
		createProcessingInstructionView(pi, parentView);

	    if (piView != null) {
		pi.setDocumentListenerData(viewIndex, piView);

		refreshed = parentView.addChildViewGadgets(piView, viewIndex);
	    }

	    return null;
	}

	public Object leaveElement(Element element)
	{
	    // Pops this element's own view; what remains on top belongs to its parent.
	    ElementView elementView = stack.peek();
	    stack.pop();

	    ElementView parentView = (stack.empty() ? null : stack.peek());

	    element.setDocumentListenerData(viewIndex, elementView);

	    // No parent view means the document root: the element view's last gadget replaces this
	    // view's child, and the whole view is to be refreshed.
	    if (parentView == null) {
		GadgetListImpl gadgetList0 = gadgetList;
		gadgetList0.removeAll();
		elementView.getGadgets(gadgetList0, viewIndex);

		// Append to this DocumentView...
		if (getChildCount() > 0) {
		    removeChild(0);
		}

		if (gadgetList0.size > 0) {
		    addChild(gadgetList0.list[gadgetList0.size - 1]);
		}

		refreshed = DocumentView.this;
	    }
	    else {
		refreshed = parentView.addChildViewGadgets(elementView, viewIndex);
	    }

	    return null;
	}
    }

    /**
     * Calls detachingFromModel on every view of a subtree and clears the listener data on each
     * node; element data is cleared on leaving, after its content.
     */
    private final class ViewTreeDetacher
	extends Traversal.HandlerBase
    {
	private int viewIndex;

	public void run(Node node)
	{
	    viewIndex = document.indexOfDocumentListener(DocumentView.this, true);

	    // A node without a view was never built, so there is nothing below to detach.
	    NodeView view = (NodeView) node.getDocumentListenerData(viewIndex);

	    if (view == null) {
		// Partial viewing...
		return;
	    }

	    Traversal.traverse(node, this);
	}

	public Object enterElement(Element element)
	{
	    ElementView view = (ElementView)
		element.getDocumentListenerData(viewIndex);

	    if (view == null) {
		// Partial viewing...
		return Traversal.LEAVE_ELEMENT;
	    }

	    // The element's listener data is cleared only in leaveElement, after its content has been
	    // detached.
	    view.detachingFromModel(document, viewIndex);
	    return null;
	}

	public Object processText(Text text)
	{
	    NodeView view = (NodeView) text.getDocumentListenerData(viewIndex);

	    if (view != null) {
		view.detachingFromModel(document, viewIndex);
		text.setDocumentListenerData(viewIndex, null);
	    }

	    return null;
	}

	public Object processComment(Comment comment)
	{
	    NodeView view = (NodeView) comment.getDocumentListenerData(viewIndex);

	    if (view != null) {
		view.detachingFromModel(document, viewIndex);
		comment.setDocumentListenerData(viewIndex, null);
	    }

	    return null;
	}

	public Object processPI(ProcessingInstruction pi)
	{
	    NodeView view = (NodeView) pi.getDocumentListenerData(viewIndex);

	    if (view != null) {
		view.detachingFromModel(document, viewIndex);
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

    public void editStarted(EditEvent evt, int viewIndex)
    {
	editSequence = true;
    }

    public void editCompleted(EditEvent evt, int viewIndex)
    {
	editSequence = false;
	
	if (refreshRoot != null) {
	    // The pending gadget may have left the tree during the edit; getRoot null then means the
	    // whole view is refreshed.
	    if (refreshRoot.getRoot() == null) {
		refreshRoot = this;
	    }

	    refreshRoot.refresh();
	    refreshRoot = null;
	}

	// The edited element is reset after every edit sequence; the other callbacks reset it only
	// outside one.
	elementEditor.setEditedElement(null);
    }

    public void processingInstructionChanged(
	ProcessingInstructionEvent evt, int viewIndex)
    {
	// Any change to a processing instruction rebuilds its view completely.
	rebuildNodeView(evt.getProcessingInstructionSource(), viewIndex);
    }

    public void attributeChanged(AttributeEvent evt, int viewIndex)
    {
	// The factory decides whether an attribute change needs a refresh, a rebuild of the element's
	// views, or nothing.
	switch (viewFactory.attributeChanged(evt, viewIndex)) {
	case REFRESH:
	    refreshNodeView(evt.getElementSource(), viewIndex);
	    break;
	case REBUILD:
	    rebuildNodeView(evt.getElementSource(), viewIndex);
	    break;
	default:
	    break;
	}

	if (!editSequence){
	    elementEditor.setEditedElement(null);
	}
    }

    private void refreshNodeView(Node node, int viewIndex)
    {
	NodeView view = (NodeView) node.getDocumentListenerData(viewIndex);

	if (view != null) {
	    // Refreshes the smallest gadget holding all of the node's gadgets; a node without a view
	    // or gadgets is skipped.
	    Gadget refreshRoot = findRefreshedGadget(view, viewIndex);

	    if (refreshRoot != null) {
		refreshGadget(refreshRoot);
	    }
	}
    }

    private void rebuildNodeView(Node node, int viewIndex)
    {
	// Order matters: gadgets leave the parent view first, the old views are detached, new ones are
	// built, and one refresh finally covers both the removal and the addition.
	Element parent = node.getParentElement();
	Gadget refreshRoot0;

	// The root element's gadget is this view's only child, so it is removed and the whole view
	// refreshed.
	if (parent == null) {
	    if (getChildCount() > 0) {
		removeChild(0);
	    }

	    refreshRoot0 = this;
	}
	else {
	    // Detach from its parent view...
	    refreshRoot0 = removeChildViewGadgets(parent, node, viewIndex);
	}

	// No more views attached to node...
	detachViewTree.run(node);

	// Rebuild views attached to node.

	Gadget refreshRoot1 = attachViewTree.run(node);

	refreshGadget(refreshRoot0, refreshRoot1);
    }

    private Gadget removeChildViewGadgets(Element parent,
	Node child, int viewIndex)
    {
	NodeView childView = (NodeView)
	    child.getDocumentListenerData(viewIndex);

	// Null means nothing to remove or refresh; this, returned when only the parent lacks a view,
	// makes the whole view refresh.
	if (childView == null) {
	    // Partial viewing...
	    return null;
	}

	ElementView parentView = (ElementView)
	    parent.getDocumentListenerData(viewIndex);

	if (parentView == null) {
	    // Partial viewing...
	    return this;
	}

	return parentView.removeChildViewGadgets(childView, viewIndex);
    }

    private void refreshGadget(Gadget root0, Gadget root1)
    {
	if (root0 == null) {
	    if (root1 != null) {
		refreshGadget(root1);
	    }
	}
	else if (root1 == null) {
	    refreshGadget(root0);
	}
	else {
	    // Roots with no common ancestor fall back to refreshing the whole view.
	    Gadget root = findCommonAncestor(root0, root1);

	    if (root == null) {
		refreshGadget(this);
	    }
	    else {
		refreshGadget(root);
	    }
	}
    }

    public void inclusionUpdated(InclusionUpdatedEvent evt, int viewIndex)
    {
	Element parent = evt.getElementSource();

	if (parent == null) {
	    // Irrelevant...
	    return;
	}

	Node[] oldChildren = evt.getOldChildren();
	int oldN = oldChildren.length;

	Node[] newChildren = evt.getNewChildren();
	int newN = newChildren.length;

	// The factory is asked about the first old/new pair as a synthetic CHILD_REPLACED event, with
	// the node after the first new child as reference; treeEvent is reused for this.
	Node offset = newChildren[0].getNextSibling();
	treeEvent.initialize(parent, DocumentEvent.Type.CHILD_REPLACED,
	    offset, oldChildren[0], newChildren[0]);
	boolean rebuild = viewFactory.treeChanged(treeEvent, viewIndex);

	// A multi-node inclusion also asks about the last pair; either answer may require a rebuild.
	if (!rebuild && ((oldN > 1) || (newN > 1))) {
	    offset = newChildren[newN - 1].getNextSibling();
	    treeEvent.initialize(parent, DocumentEvent.Type.CHILD_REPLACED,
		offset, oldChildren[oldN - 1], newChildren[newN - 1]);

	    rebuild = viewFactory.treeChanged(treeEvent, viewIndex);
	}

	// Rebuild: every old child leaves the parent view and is detached, then rebuilding the parent
	// builds the new children.
	if (rebuild) {
	    for (int i = 0; i < oldN; i++) {
		Node oldChild = oldChildren[i];
		removeChildViewGadgets(parent, oldChild, viewIndex);
		detachViewTree.run(oldChild);
	    }

	    rebuildNodeView(parent, viewIndex);
	}
	else if ((oldN == 1) && (newN == 1)) {
	    // One child replaced by one child...
	    Gadget refreshRoot0 = removeChildViewGadgets(parent, oldChildren[0],
		viewIndex);
	    detachViewTree.run(oldChildren[0]);

	    // A one-for-one replacement refreshes the common ancestor of the removal and insertion
	    // points.
	    refreshGadget(refreshRoot0, attachViewTree.run(newChildren[0]));
	}
	else {
	    // General case: remove every old child, attach every new one, and merge all refresh roots
	    // into one.
	    Gadget refreshRoot = null;

	    for (int i = 0; i < oldN; i++) {
		Node oldChild = oldChildren[i];
		Gadget refreshRoot1 = removeChildViewGadgets(parent, oldChild,
		    viewIndex);
		detachViewTree.run(oldChild);

		refreshRoot = composeRefreshGadget(refreshRoot, refreshRoot1);
	    }

	    for (int i = 0; i < newN; i++) {
		Node newChild = newChildren[i];
		Gadget refreshRoot1 = attachViewTree.run(newChild);

		refreshRoot = composeRefreshGadget(refreshRoot, refreshRoot1);
	    }

	    if (refreshRoot != null) {
		refreshGadget(refreshRoot);
	    }
	}

	if (!editSequence){
	    elementEditor.setEditedElement(null);
	}
    }

    private Gadget composeRefreshGadget(Gadget refreshRoot0, Gadget refreshRoot1)
    {
	// Merging rule: null adds nothing, equal roots stay, this absorbs anything, otherwise their
	// lowest common ancestor, or this when there is none.
	if (refreshRoot1 == null) {
	    return refreshRoot0;
	}
	else if (refreshRoot0 == null) {
	    return refreshRoot1;
	}
	else if ((refreshRoot0 == refreshRoot1) || (refreshRoot0 == this)) {
	    return refreshRoot0;
	}
	else {
	    Gadget root = findCommonAncestor(refreshRoot0, refreshRoot1);

	    return ((root == null) ? this : root);
	}
    }

    /**
     * Reused event for the synthetic notifications of inclusionUpdated.
     */
    private TreeEvent treeEvent = new TreeEvent();

    public void treeChanged(TreeEvent evt, int viewIndex)
    {
	Element parent = evt.getElementSource();

	if (parent == null) {
	    // Irrelevant...
	    return;
	}

	boolean rebuild = viewFactory.treeChanged(evt, viewIndex);

	if (rebuild) {
	    // For replaced or removed children the old child is detached first and control falls
	    // through; an added child needs nothing before the parent rebuild.
	    switch (evt.getType()) {
	    case CHILD_REPLACED:
	    case CHILD_REMOVED:
		Node oldChild = evt.getOldChild();
		removeChildViewGadgets(parent, oldChild, viewIndex);
		detachViewTree.run(oldChild);
	    case CHILD_ADDED:
	        break;
	    default:
		break;
	    }

	    rebuildNodeView(parent, viewIndex);
	}
	else {
	    // Without a rebuild only the changed child is handled: detached, attached or both, then
	    // refreshed.
	    switch (evt.getType()) {
	    case CHILD_REPLACED:
		Node oldChild = evt.getOldChild();
		Gadget refreshRoot0 =
		    removeChildViewGadgets(parent, oldChild, viewIndex);
		detachViewTree.run(oldChild);

		Gadget refreshRoot1 = attachViewTree.run(evt.getNewChild());
		refreshGadget(refreshRoot0, refreshRoot1);
		break;
	    case CHILD_REMOVED:
		oldChild = evt.getOldChild();
		refreshRoot0 =
		    removeChildViewGadgets(parent, oldChild, viewIndex);
		detachViewTree.run(oldChild);

		if (refreshRoot0 != null) {
		    refreshGadget(refreshRoot0);
		}
		break;
	    case CHILD_ADDED:
		refreshRoot0 = attachViewTree.run(evt.getNewChild());

		if (refreshRoot0 != null) {
		    refreshGadget(refreshRoot0);
		}
		break;
	    default:
		break;
	    }
	}

	if (!editSequence){
	    elementEditor.setEditedElement(null);
	}
    }

    public void eventHappened(DocumentEvent evt, int viewIndex)
    {
	if (evt instanceof PropertyEvent) {
	    PropertyEvent pe = (PropertyEvent) evt;

	    // Only a change of this document's source URL matters; the property name is compared by
	    // reference to the constant.
	    if ((pe.getName() ==
		 com.obdelio.xml.doc.Constants.SOURCE_URL_PROPERTY) &&
		(pe.getSource() == document)) {
		// Setting the same value again does not rebuild.
		if (!ObjectUtil.equals(pe.getOldValue(), pe.getNewValue())) {
		    rebuildView(document.getRootElement());
		}
	    }
	}
    }

    public void textChanged(TextEvent evt, int viewIndex)
    {
	TextNodeView textView = (TextNodeView)
	    evt.getTextSource().getDocumentListenerData(viewIndex);

	// Text that was never given a view is not shown here.
	if (textView == null) {
	    // Partial viewing...
	    return;
	}

	// Inside an edit sequence every text change joins the deferred refresh.
	if (editSequence) {
	    Gadget refreshRoot = findRefreshedGadget(textView, viewIndex);

	    if (refreshRoot != null) {
		refreshGadget(refreshRoot);
	    }
	}
	else {
	    switch (evt.getType()) {
	    case TEXT_INSERTED:
		String s = evt.getNewString();

		// Single-character insertions and deletions outside an edit go to the view's incremental
		// methods; longer changes refresh at once.
		if (s.length() == 1) {
		    textView.charInserted(s.charAt(0), evt.getOffset());
		}
		else {
	            Gadget refreshRoot = findRefreshedGadget(textView, viewIndex);

	            if (refreshRoot != null) {
			refreshRoot.refresh();
		    }
		}
		break;
	    case TEXT_DELETED:
		s = evt.getOldString();

		if (s.length() == 1) {
		    textView.charDeleted(s.charAt(0), evt.getOffset());
		}
		else {
	            Gadget refreshRoot = findRefreshedGadget(textView, viewIndex);

	            if (refreshRoot != null) {
			refreshRoot.refresh();
		    }
		}
		break;
	    default:
		Gadget refreshRoot = findRefreshedGadget(textView, viewIndex);

		if (refreshRoot != null) {
		    refreshRoot.refresh();
		}
		break;
	    }
	}
    }

    private Gadget findRefreshedGadget(NodeView view, int viewIndex)
    {
	gadgetList.removeAll();
	view.getGadgets(gadgetList, viewIndex);

	int N = gadgetList.size;
	Gadget[] list = gadgetList.list;
	Gadget refreshRoot = null;
	int i, j;

	// 0 gadgets: no refresh root; 1: that gadget; several siblings: their parent, or this view
	// when they have none; otherwise their lowest common ancestor, or this view.
	switch (N) {
	case 0:
	    // Partial viewing...
	    break;
	case 1:
	    refreshRoot = list[0];
	    break;
	default:
	    // Generalize findCommonAncestor(list). Could implement a much better
	    // algorithm but let's KISS and attempt to get rid of the most
	    // frequent trivial cases...

	    Gadget parent0 = list[0].parent;

	    for (i = 1; i < N; i++) {
		if (list[i].parent != parent0) {
		    break;
		}
	    }

	    if (i == N) {
		// All children of same parent.
		refreshRoot = ((parent0 == null) ? this : parent0);
	    }
	    else {
		// Generic case.
		refreshRoot = list[0];

		for (j = 1; j < N; j++) {
		    refreshRoot = findCommonAncestor(refreshRoot, list[j]);

		    if (refreshRoot == null) {
			refreshRoot = this;
			break;
		    }
		}
	    }
	    break;
	}

	return refreshRoot;
    }

    private void refreshGadget(Gadget refreshRoot)
    {
	// Outside an edit sequence the refresh happens immediately.
	if (!editSequence) {
	    refreshRoot.refresh();
	    return;
	}

	if (this.refreshRoot == null) {
	    this.refreshRoot = refreshRoot;
	}
	else if ((this.refreshRoot != refreshRoot) &&
		 (this.refreshRoot != this)) {
	    // The pending root only grows, to the lowest common ancestor of both; once it is this view
	    // it stays there until editCompleted.
	    Gadget root = findCommonAncestor(this.refreshRoot, refreshRoot);

	    if (root == null) {
		this.refreshRoot = this;
	    }
	    else {
		this.refreshRoot = root;
	    }
	}
    }

    private static final Gadget findCommonAncestor(Gadget root, Gadget node)
    {
	Gadget ancestor;

	// TO BE OPTIMIZED: implement Tarjan's algorithm ?

	for (ancestor = node;
	     ancestor != null;
	     ancestor = ancestor.parent) {
	    // Root contains node or is node, so root is the answer.
	    if (ancestor == root) {
		return root;
	    }
	}

	Gadget[] rootAncestors = root.getAncestors();

	// Walking up from node, the first gadget also found among root's ancestors is the lowest
	// common ancestor; null means the two lie in different trees.
	for (ancestor = node;
	     ancestor != null;
	     ancestor = ancestor.parent) {
	    for (int i = rootAncestors.length - 1; i >= 0; --i) {
		if (ancestor == rootAncestors[i]) {
		    return ancestor;
		}
	    }
	}

	return null;
    }

    /**
     * Area dirtied by the mark change being processed.
     */
    private Rectangle damaged = new Rectangle();

    public void markChanged(MarkChangeEvent evt)
    {
	// this.damaged.x, this.damaged.y, this.damaged.width, this.damaged.height
	this.damaged.y = this.damaged.x =
	    this.damaged.width = this.damaged.height = 0;
	// Set when a DOT, MARK, SELECTED or SELECTED2 mark changes; only then may scrolling follow.
	boolean relayout = false;

	Rectangle caretBounds = null;
	Rectangle textSelBounds = null;
	Rectangle nodeSelBounds = null;
	Rectangle nodeSel2Bounds = null;

	// The four bounds variables record fresh layout bounds per role, letting the scroll step below
	// reuse them instead of asking again.
	MarkChangeEvent.Change[] changes = evt.getChanges();

	for (int i = 0; i < changes.length; ++i) {
	    MarkChangeEvent.Change change = changes[i];
	    Mark mark = change.mark;
	    Object markId = mark.getId();
	    Highlight[] highlights;

	    switch (change.type) {
	    case NODE_MARK_ADDED:
	    case TEXT_LOCATION_ADDED:
		// A new mark gets a highlight only if the factory makes one; it is laid out at once and
		// its area damaged.
		Highlight h = highlightFactory.createHighlight(mark);

		if (h != null) {
		    addHighlight(h);

		    putHighlight(h.getMark().getId(), h);
		    Mark mark2 = h.getMark2();

		    if (mark2 != null) {
			putHighlight(mark2.getId(), h);
		    }

		    Rectangle bounds = h.relayout();
		    AWTUtil.union(this.damaged, bounds);

		    // Ids are compared by reference; the ids set through markManager in this class are
		    // these same string literals.
		    if (markId == "DOT") {
			if (mark2 == null) {
			    caretBounds = bounds;
			}
			else {
			    textSelBounds = bounds;
			}

			relayout = true;

			// Change in caret location forces magicX to be
			// forgotten...
			magicX = -1;
		    }
		    else if (markId == "MARK") {
			textSelBounds = bounds;
			relayout = true;
		    }
		    else if (markId == "SELECTED") {
			if (mark2 == null) {
			    nodeSelBounds = bounds;
			}
			else {
			    nodeSel2Bounds = bounds;
			}

			relayout = true;
		    }
		    else if (markId == "SELECTED2") {
			nodeSel2Bounds = bounds;
			relayout = true;
		    }
		}

		break;
	    case NODE_MARK_MOVED:
	    case TEXT_LOCATION_MOVED:
                // A moved mark relayouts each highlight registered under its id, damaging both its
                // old and new bounds.
                highlights = idToHighlights.get(markId);

		if (highlights != null) {
		    for (Highlight hh : highlights) {
			AWTUtil.union(this.damaged, hh.getBounds());
			Rectangle bounds = hh.relayout();
			AWTUtil.union(this.damaged, bounds);

			if (markId == "DOT") {
			    if (hh.getMark2() == null) {
				caretBounds = bounds;
			    }
			    else {
				textSelBounds = bounds;
			    }

			    relayout = true;

			    // Change in caret location forces magicX to be
			    // forgotten...
			    magicX = -1;
			}
			else if (markId == "MARK") {
			    textSelBounds = bounds;
			    relayout = true;
			}
			else if (markId == "SELECTED") {
			    if (hh.getMark2() == null) {
				nodeSelBounds = bounds;
			    }
			    else {
				nodeSel2Bounds = bounds;
			    }

			    relayout = true;
			}
			else if (markId == "SELECTED2") {
			    nodeSel2Bounds = bounds;
			    relayout = true;
			}
		    }
		}

		break;
	    case NODE_MARK_REMOVED:
	    case TEXT_LOCATION_REMOVED:
                // The id's entry is removed before the loop; unputHighlight then drops each
                // highlight from its other mark's entry too, and the highlight is disposed.
                highlights = idToHighlights.remove(markId);

		if (highlights != null) {
		    for (Highlight hh : highlights) {
			AWTUtil.union(this.damaged, hh.getBounds());

			unputHighlight(hh.getMark().getId(), hh);
			Mark mark2 = hh.getMark2();

			if (mark2 != null) {
			    unputHighlight(mark2.getId(), hh);
			}

			removeHighlight(hh);
			hh.dispose();

			if (markId == "DOT") {
			    caretBounds = null;
			    textSelBounds = null;
			    relayout = true;

			    // Change in caret location forces magicX to be
			    // forgotten...
			    magicX = -1;
			}
			else if (markId == "MARK") {
			    textSelBounds = null;
			    relayout = true;
			}
			else if (markId == "SELECTED") {
			    nodeSelBounds = null;
			    nodeSel2Bounds = null;
			    relayout = true;
			}
			else if (markId == "SELECTED2") {
			    nodeSel2Bounds = null;
			    relayout = true;
			}
		    }
		}

		break;
	    default:
		break;
	    }
	}

	// One repaint for all changes, only if the union has area.
	if ((this.damaged.width > 0) && (this.damaged.height > 0)) {
	    repaint(this.damaged.x, this.damaged.y,
		    this.damaged.width, this.damaged.height, false);
	}

	if (!relayout) {
	    return;
	}

	// Did the modification of my marks caused a need for re-scrolling ?

	if (masterView) {
	    // Master view target: the second node of a range, else the selected node, preferring its
	    // fresh highlight bounds.
	    Rectangle improved = null;
	    NodeMark nodeMark = markManager.getSelected2();

	    if (nodeMark != null) {
		improved = modelToView(nodeMark.getNode());
	    }
	    else {
		nodeMark = markManager.getSelected();

		if (nodeMark != null) {
		    improved = (((nodeSelBounds != null) ? nodeSelBounds :
			modelToView(nodeMark.getNode())));
		}
	    }

	    if ((improved != null) &&
		((improved.width <= 0) || (improved.height <= 0))) {
		improved = null;
	    }

	    // The caret's current bounds are fetched when no caret highlight changed in this event.
	    if (markManager.getDot() != null) {
		if (caretBounds == null) {
		    caretBounds = getCaretBounds();
		}
	    }

	    if ((caretBounds != null) &&
		((caretBounds.width <= 0) || (caretBounds.height <= 0))) {
		caretBounds = null;
	    }

	    // The caret replaces the node target when there is none or the two overlap. Example: node
	    // bounds y 100 to 300 and a caret at y 150 overlap, so the caret is scrolled to; a caret
	    // at y 500 leaves the node target.
	    if ((improved == null) ||
		((caretBounds != null) && improved.intersects(caretBounds))) {
		improved = caretBounds;
	    }

	    if (improved != null) {
		makeRectangleVisible(improved.x, improved.y,
				     improved.width, improved.height);
	    }
	}
	else {
	    // Non-master view: the text selection, or else the node selection, is centered, with the
	    // caret as fallback.
	    Rectangle improved = null;
	    TextLocation caretLoc = markManager.getDot();
	    TextLocation markLoc = markManager.getMark();

	    if ((markLoc == null) || (caretLoc == null) ||
		((markLoc.getTextNode() == caretLoc.getTextNode()) &&
		 (markLoc.getOffset() == caretLoc.getOffset()))) {
		NodeMark nodeMark = markManager.getSelected();

		if (nodeMark != null) {
		    NodeMark nodeMark2 = markManager.getSelected2();

		    if ((nodeMark2 == null) ||
			(nodeMark2.getNode() == nodeMark.getNode())) {
			improved =
			    (((nodeSelBounds != null) ? nodeSelBounds :
			      getNodeSelectionBounds()));
		    }
		    else {
			improved =
			    (((nodeSel2Bounds != null) ? nodeSel2Bounds :
			      getNodeSelectionBounds()));
		    }
		}
	    }
	    else {
		improved = ((textSelBounds != null) ? textSelBounds :
			    getTextSelectionBounds());
	    }

	    if ((improved != null) &&
		(improved.width > 0) && (improved.height > 0)) {
		Rectangle visible = getVisibleRectangle();

		// A target larger than the visible area in either direction cannot be shown whole, so the
		// caret is used instead.
		if ((improved.width > visible.width) ||
		    (improved.height > visible.height)) {
		    improved = null;
		}
	    }

	    if (((improved == null) || (improved.width <= 0) ||
		 (improved.height <= 0)) && (caretLoc != null)) {
		improved =
		    (((caretBounds != null) ? caretBounds : getCaretBounds()));
	    }

	    if ((improved != null) &&
		(improved.width > 0) && (improved.height > 0)) {
		centerRectangle(improved, false, true);
	    }
	}
    }

    private void addHighlight(Highlight highlight)
    {
	// Copy-on-write append; arrays already handed out by getAllHighlights or held by paint stay
	// unchanged.
	int oldN = highlights.length;
	Highlight[] newHighlights = new Highlight[oldN + 1];
	System.arraycopy(highlights, 0, newHighlights, 0, oldN);
	newHighlights[oldN] = highlight;

	highlights = newHighlights;
    }

    private void removeHighlight(Highlight highlight)
    {
	// Removal is by identity; an absent highlight leaves the array as is. Example: removing index
	// 1 of 4 copies element 0, then elements 2 and 3 into slots 1 and 2.
	int index = -1;

	for (int i = 0; i < highlights.length; ++i) {
	    if (highlights[i] == highlight) {
		index = i;
		break;
	    }
	}

	if (index >= 0) {
	    int oldN = highlights.length;

	    Highlight[] newHighlights = new Highlight[oldN - 1];
	    int count = index;

	    if (count > 0) {
		System.arraycopy(highlights, 0, newHighlights, 0, count);
	    }

	    int next = index + 1;
	    count = oldN - next;

	    if (count > 0) {
		System.arraycopy(highlights, next, newHighlights, index, count);
	    }

	    highlights = newHighlights;
	}
    }

    private void putHighlight(Object id, Highlight highlight)
    {
	// Appends to the id's array, creating a one-element array for a new id; there is no duplicate
	// check, so a highlight put twice is listed twice.
	Highlight[] hs = idToHighlights.get(id);

	if (hs == null) {
	    hs = new Highlight[] {highlight};
	}
	else {
	    int oldN = hs.length;
	    Highlight[] newHs = new Highlight[oldN + 1];
	    System.arraycopy(hs, 0, newHs, 0, oldN);
	    newHs[oldN] = highlight;

	    hs = newHs;
	}

	idToHighlights.put(id, hs);
    }

    private void unputHighlight(Object id, Highlight highlight)
    {
	Highlight[] hs = idToHighlights.get(id);

	if (hs == null) {
	    return;
	}

	int index = -1;

	for (int i = 0; i < hs.length; ++i) {
	    if (hs[i] == highlight) {
		index = i;
		break;
	    }
	}

	if (index < 0) {
	    return;
	}

	int oldN = hs.length;

	// Removing an id's last highlight deletes the entry, so the map holds no empty arrays.
	if (oldN == 1) {
	    idToHighlights.remove(id);
	    return;
	}

	Highlight[] newHighlights = new Highlight[oldN - 1];
	int count = index;

	if (count > 0) {
	    System.arraycopy(hs, 0, newHighlights, 0, count);
	}

	int next = index + 1;
	count = oldN - next;

	if (count > 0) {
	    System.arraycopy(hs, next, newHighlights, index, count);
	}

	idToHighlights.put(id, newHighlights);
    }

    public void setMasterView(boolean masterView)
    {
	if (masterView != this.masterView) {
	    this.masterView = masterView;
	}
    }

    public boolean isMasterView()
    {
	return masterView;
    }

    public void print(Graphics g)
    {
	// Printing draws gadgets and text only; highlights such as the caret are not printed.
	super.print(g);
	paintText(this, g);
    }

    public void repaint(int x, int y, int width, int height, boolean relayout)
    {
	// A relayout request is remembered so the next paint relayouts the highlights.
	if (relayout) {
	    newLayout = true;
	}

	super.repaint(x, y, width, height, relayout);
    }

    public void paint(Graphics g)
    {
	// Paint order: gadgets, highlights under the text, the text, highlights over it, then the
	// compose area on top.
	super.paint(g);

	// Draw all the highlights thru a local array reference...
	Highlight[] localHighlights = highlights;
	Rectangle clip = g.getClipBounds();

	// Under the text...
	paintHighlights(localHighlights, false, newLayout, g, clip);

	// The text...
	paintText(this, g);

	// Over the text...
	paintHighlights(localHighlights, true, newLayout, g, clip);

	newLayout = false;

	if (composeArea != null) {
	    composeArea.paint(g);
	}
    }

    private static final void paintHighlights(Highlight[] highlights,
	boolean aboveText, boolean relayout, Graphics g, Rectangle clip)
    {
	for (Highlight h : highlights) {
	    // Each highlight is drawn in the pass matching isAboveText and skipped when its bounds
	    // miss the clip.
	    if (h.isAboveText() == aboveText) {
		Rectangle bounds =
		    ((relayout ? h.relayout() : h.getBounds()));

		if ((clip == null) ||
		    ((bounds.x < clip.x + clip.width) &&
		     (bounds.y < clip.y + clip.height) &&
		     (bounds.x + bounds.width > clip.x) &&
		     (bounds.y + bounds.height > clip.y))) {
		    h.paint(g);
		}
	    }
	}
    }

    private static final void paintText(
	GadgetContainer container, Graphics g)
    {
	Rectangle clip = g.getClipBounds();
	Gadget[] children = container.getChildren();
	int N = children.length;
	int w = container.width;
	Gadget child;

	for (int i = 0; i < N; i++) {
	    child = children[i];

	    if (child instanceof TextNodeViewText) {
		if ((clip == null) ||
		    ((child.x < clip.x + clip.width) &&
		     (child.y < clip.y + clip.height) &&
		     (child.x + child.width > clip.x) &&
		     (child.y + child.height > clip.y))) {
		    // A text gadget's graphics extends from its left edge to the container's right edge,
		    // not just its own width, so its text may paint past that width.
		    Graphics g2 = g.create(child.x, child.y,
					   w - child.x, child.height);
		    try {
			((TextNodeViewText) child).paintText(g2);
		    }
		    finally {
			g2.dispose();
		    }
		}
	    }
	    else if (child instanceof GadgetContainer) {
		if ((clip == null) ||
		    ((child.x < clip.x + clip.width) &&
		     (child.y < clip.y + clip.height) &&
		     (child.x + child.width > clip.x) &&
		     (child.y + child.height > clip.y))) {
		    // A nested container gets graphics clipped to its own bounds and is walked
		    // recursively.
		    Graphics g2 = g.create(child.x, child.y,
					   child.width, child.height);
		    try {
			paintText((GadgetContainer) child, g2);
		    }
		    finally {
			g2.dispose();
		    }
		}
	    }
	}
    }

    public boolean grabsMouseButton(MouseEvent evt)
    {
	return bindings.grabsMouseButton(evt);
    }

    public void handleMouseEvent(MouseEvent evt)
    {
	bindings.handleMouseEvent(evt);
    }

    public boolean handleKeyEvent(KeyEvent evt)
    {
	// Bindings see every key event first; only unhandled KEY_TYPED events may insert text, and
	// only while editable.
	if (bindings.handleKeyEvent(evt)) {
	    return true;
	}

	if ((evt.getID() == KeyEvent.KEY_TYPED) && editable) {
	    int modifiers = evt.getModifiers();

	    // Non-Mac: Alt and Ctrl must be both down or both up; Mac: neither Meta nor Ctrl may be
	    // down. Other combinations insert nothing.
	    if ((!SystemUtil.IS_MAC_OS &&
		 (((modifiers & KeyEvent.ALT_MASK) != 0) ==
		  ((modifiers & KeyEvent.CTRL_MASK) != 0)))
		||
		(SystemUtil.IS_MAC_OS &&
		 ((modifiers &
		   (KeyEvent.META_MASK | KeyEvent.CTRL_MASK)) == 0))) {
		char ch = evt.getKeyChar();

		// Codes 32 to 126 and 160 to 255 reuse cached one-character strings; 256 to 0xD7FF and
		// 0xE000 to 0xFFFD build a string; control codes, 127 to 159, surrogates, 0xFFFE and
		// 0xFFFF return false.
		if (((ch >= FIRST_KEY_CHAR1) && (ch <= LAST_KEY_CHAR1)) ||
		    ((ch >= FIRST_KEY_CHAR2) && (ch <= LAST_KEY_CHAR2))) {
		    String commandName = null;
		    
		    // With listeners present, a veto returns false before anything is inserted.
		    if (commandListeners != null) {
			commandName = (overwriteMode ? "overwriteString" : "insertString");

			if (!notifyCommandListeners(
				 commandName, Character.toString(ch), -1, -1,
				 CommandEvent.Status.UNKNOWN, null)) {
			    return false;
			}
		    }

		    // The event counts as handled and EXECUTED is reported whatever insertString returns.
		    insertString(charStrings[ch], overwriteMode);

		    if (commandListeners != null) {
			notifyCommandListeners(
			    commandName, Character.toString(ch), -1, -1,
			    CommandEvent.Status.EXECUTED, null);
		    }

		    return true;
		}
		else if (((ch > LAST_KEY_CHAR2) && (ch <= 0xD7FF)) ||
			 ((ch >= 0xE000) && (ch <= 0xFFFD))) {
		    String commandName = null;
		    
		    if (commandListeners != null) {
			commandName = (overwriteMode ? "overwriteString" : "insertString");

			if (!notifyCommandListeners(
				 commandName, Character.toString(ch), -1, -1,
				 CommandEvent.Status.UNKNOWN, null)) {
			    return false;
			}
		    }

		    // A one-slot buffer reused for each character above 255.
		    keyChars[0] = ch;
		    insertString(new String(keyChars, 0, 1), overwriteMode);

		    if (commandListeners != null) {
			notifyCommandListeners(
			    commandName, Character.toString(ch), -1, -1,
			    CommandEvent.Status.EXECUTED, null);
		    }

		    return true;
		}
	    }
	}

	return false;
    }

    public boolean isAppEventHandler(AppEvent appEvent)
    {
	return bindings.isAppEventHandler(appEvent);
    }

    public Object handleAppEvent(AppEvent appEvent)
    {
	return bindings.handleAppEvent(appEvent);
    }

    /**
     * Add the specified CommandListener as a listener to be notified of the
     * execution of commands related to this DocumentView.
     * @param listener the listener to add
     */
    public void addCommandListener(CommandListener listener)
    {
	// Duplicates, by identity, are ignored; each change makes a new array, so notification loops
	// keep the array they started with.
	if (commandListeners == null) {
	    commandListeners = new CommandListener[] {listener};
	}
	else {
	    if (indexOfCommandListener(listener) >= 0) {
		return;
	    }

	    CommandListener[] al =
		new CommandListener[commandListeners.length + 1];
	    System.arraycopy(commandListeners, 0, al, 0, commandListeners.length);
	    al[commandListeners.length] = listener;
	    commandListeners = al;
	}
    }

    private int indexOfCommandListener(CommandListener listener)
    {
        for (int i = commandListeners.length - 1; i >= 0; --i) {
            if (commandListeners[i] == listener) {
		return i;
            }
        }

        return -1;
    }

    /**
     * Remove the specified CommandListener as a listener to be notified of the
     * execution of commands related to this DocumentView.
     * @param listener the listener to remove
     */
    public void removeCommandListener(CommandListener listener)
    {
	if (commandListeners == null) {
	    return;
	}

	int index = indexOfCommandListener(listener);

	if (index < 0) {
	    return;
	}

	// Removing the last listener restores the null state.
	if (commandListeners.length == 1) {
	    commandListeners = null;
	}
	else {
	    CommandListener[] al =
		new CommandListener[commandListeners.length - 1];
	    int count = index;

	    if (count > 0) {
		System.arraycopy(commandListeners, 0, al, 0, count);
	    }

	    int next = index + 1;
	    count = commandListeners.length - next;
	    if (count > 0) {
		System.arraycopy(commandListeners, next, al, index, count);
	    }

	    commandListeners = al;
	}
    }

    /**
     * Get the list of CommandListener that have been added to this
     * DocumentView.
     * @return the list of CommandListener
     */
    public CommandListener[] getCommandListeners()
    {
	if (commandListeners == null) {
	    return NO_COMMAND_LISTENERS;
	}
	else {
	    return commandListeners;
	}
    }

    /**
     * Is at least one CommandListener registered with this DocumentView ?
     * @return whether at least one CommandListener is registered or not
     */
    public boolean hasCommandListeners()
    {
	return (commandListeners != null);
    }

    /**
     * Notify CommandListeners added to this DocumentView of the execution of
     * the specified command.
     *
     * @param name the name of the command just executed
     * @param parameter the parameter or arguments of the command just executed
     * @param x if defined, indicates the x coordinate of the event that
     * triggered the command; if undefined, x is -1
     * @param y if defined, indicates the y coordinate of the event that
     * triggered the command; if undefined, y is -1
     */
    public void notifyCommandListeners(
	String name, String parameter, int x, int y)
    {
	if (commandListeners == null) {
	    return;
	}

	// An unknown command name notifies no one.
	Command command = Commands.getCommand(name);

	if (command == null) {
	    return;
	}

	notifyCommandListeners(command, parameter, x, y);
    }

    /**
     * Notify CommandListeners added to this DocumentView of the execution of
     * the specified command.
     *
     * @param command the command just executed
     * @param parameter the parameter or arguments of the command just executed
     * @param x if defined, indicates the x coordinate of the event that
     * triggered the command; if undefined, x is -1
     * @param y if defined, indicates the y coordinate of the event that
     * triggered the command; if undefined, y is -1
     */
    public void notifyCommandListeners(
	Command command, String parameter, int x, int y)
    {
	// Asks first with UNKNOWN; EXECUTED follows only without a veto, and on a veto the listeners
	// have already received a VETOED notification.
	if (notifyCommandListeners(command,
	    parameter, x, y, CommandEvent.Status.UNKNOWN, null)) {
	    notifyCommandListeners(command,
		parameter, x, y, CommandEvent.Status.EXECUTED, null);
	}
    }

    /**
     * Notify CommandListeners added to this DocumentView of the execution of
     * the specified command.
     *
     * @param name the name of the command just executed
     * @param parameter the parameter or arguments of the command just executed
     * @param x if defined, indicates the x coordinate of the event that
     * triggered the command; if undefined, x is -1
     * @param y if defined, indicates the y coordinate of the event that
     * triggered the command; if undefined, y is -1
     * @param status if UNKNOWN then CommandListeners are asked whether the
     * command may be executed and, if at least one of them refuses, are
     * notified again with VETOED; if status has any other value then
     * CommandListeners are only notified once
     * @param result command-dependent result or null
     * @return if <code>status</code> is UNKNOWN, true if execution of command
     * is authorized by CommandListeners and false if at least one of the
     * CommandListeners refused execution of command; in any other case true
     * is always returned
     */
    public boolean notifyCommandListeners(
	String name, String parameter, int x, int y,
	CommandEvent.Status status, Object result)
    {
	if (commandListeners == null) {
	    return true;
	}

	Command command = Commands.getCommand(name);

	if (command == null) {
	    return true;
	}

	return notifyCommandListeners(command,
	    parameter, x, y, status, result);
    }

    /**
     * One mutable event reused for every notification; a listener keeping it sees it overwritten
     * by the next one.
     */
    private CommandEvent commandEvent = null;

    /**
     * Notify CommandListeners added to this DocumentView of the execution of
     * the specified command.
     *
     * @param command the command just executed
     * @param parameter the parameter or arguments of the command just executed
     * @param x if defined, indicates the x coordinate of the event that
     * triggered the command; if undefined, x is -1
     * @param y if defined, indicates the y coordinate of the event that
     * triggered the command; if undefined, y is -1
     * @param status if UNKNOWN then CommandListeners are asked whether the
     * command may be executed and, if at least one of them refuses, are
     * notified again with VETOED; if status has any other value then
     * CommandListeners are only notified once
     * @param result command-dependent result or null
     * @return if <code>status</code> is UNKNOWN, true if execution of command
     * is authorized by CommandListeners and false if at least one of the
     * CommandListeners refused execution of command; in any other case true
     * is always returned
     */
    public boolean notifyCommandListeners(
	Command command, String parameter, int x, int y,
	CommandEvent.Status status, Object result)
    {
	if (commandListeners == null) {
	    return true;
	}

	commandEvent.command = command;
	commandEvent.parameter = parameter;
	commandEvent.x = x;
	commandEvent.y = y;
	commandEvent.status = status;
	commandEvent.result = result;

	return notifyCommandListeners(commandEvent);
    }

    public boolean notifyCommandListeners(CommandEvent evt)
    {
	// Iterates a local copy of the reference, so listeners added or removed during notification
	// take effect next time.
	CommandListener[] al = commandListeners;

	if (al == null) {
	    return true;
	}

	// A status other than UNKNOWN is simply broadcast, and true is returned.
	boolean rc = (evt.status != CommandEvent.Status.UNKNOWN);
	boolean abort = false;

	if (!rc) {
	    // Ask permission from all listeners...

	    for (int i = al.length - 1; i >= 0; --i) {
		// Every listener is asked, newest first, even after one refuses; a refusal turns the
		// status into VETOED, which is then broadcast through commandExecuted.
		if (!al[i].executingCommand(evt)) {
		    abort = true;
		}
	    }

	    if (abort) {
		evt.status = CommandEvent.Status.VETOED;
		rc = true;
	    }
	}

	if (rc) {
	    // Notify all listeners...

	    for (int i = al.length - 1; i >= 0; --i) {
		al[i].commandExecuted(evt);
	    }
	}

	// False only after a veto.
	return !abort;
    }

    // Key handling
    //-----------------------------------------------------------------

    private static BindingSpec[] bindingSpecsWhenNotEditable =
	DefaultBindingSpecs.BROWSER;

    /**
     * Set the key bindings to use for handling keystrokes when the view
     * is not editable. If null, DefaultBindingSpecs.BROWSER is used.
     */
    public static void setBindingSpecsWhenNotEditable(BindingSpec[] bindingSpecs)
    {
	// Null restores the browser default; the setting is static and shared by every DocumentView.
	if (bindingSpecs == null) {
	    bindingSpecs = DefaultBindingSpecs.BROWSER;
	}

	bindingSpecsWhenNotEditable = bindingSpecs;
    }

    /**
     * Get the key bindings to use for handling keystrokes when the view
     * is not editable.
     */
    public static BindingSpec[] getBindingSpecsWhenNotEditable()
    {
	return bindingSpecsWhenNotEditable;
    }

    // ASCII/latin printable characters.
    private static final int SPACE_CHAR = ' ';
    /**
     * First directly typed range: printable ASCII, space to tilde.
     */
    private static final int FIRST_KEY_CHAR1 = SPACE_CHAR;
    private static final int LAST_KEY_CHAR1  = '~';
    /**
     * Second range: no-break space (160) to 255.
     */
    private static final int NBSP_CHAR = 160;
    private static final int FIRST_KEY_CHAR2 = NBSP_CHAR;
    private static final int LAST_KEY_CHAR2  = 255;

    private char[] keyChars = new char[1]; // for unicode

    // Used for regular ASCII + Latin-* chars.
    private static String[] charStrings = new String[256];

    static {
	// Fills charStrings with the one-character strings for codes 0 to 255, indexed by the char
	// itself in handleKeyEvent.
	char[] string = new char[1];

	for (int i = 0; i < charStrings.length; ++i) {
	    string[0] = (char) i;
	    charStrings[i] = new String(string, 0, 1);
	}
    }
}
