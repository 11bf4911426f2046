/*
 * Shows an XML Document as a tree of gadgets and lets the user edit it. Each node's view comes
 * from a ViewFactory and is stored as that node's document-listener data. Document events detach
 * and re-attach the affected view subtrees and then refresh the smallest enclosing gadget; inside
 * an edit sequence these refreshes are merged into one `refreshRoot`, which is refreshed when the
 * edit completes. Mark changes from the shared MarkManager create, relayout or dispose Highlights,
 * repaint the damaged area and scroll to the selection or caret. Keyboard, mouse and application
 * events go first through the Bindings delegate, and typed characters become insertions that
 * command listeners may veto. Most model methods expect `setDocument` to have installed a document
 * and mark manager first. Scratch fields such as `rect`, `point` and `gadgetList` are shared, so a
 * returned Rectangle is only valid until the next call.
 */
package com.obdelio.xmledit.view;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.ObjectUtil;
import com.obdelio.util.SystemUtil;
import com.obdelio.xml.doc.AttributeEvent;
import com.obdelio.xml.doc.Comment;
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
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

/**
 * As a RootGadget this is the top of the gadget tree, and its single child is the outermost gadget
 * of the root element's view. Implementing MarkChangeListener keeps highlights in step with marks.
 * Implementing RectangleList lets a text gadget write one caret rectangle straight into
 * `appendRect`.
 */
public class DocumentView extends RootGadget 
    implements DocumentListener, MarkChangeListener, RectangleList {
    // Each displayed node of the document carries its NodeView as
    // document listener data, stored at the listener index of this view.

    public void setViewFactory(ViewFactory viewFactory) {
        // The factory must already be bound to this view; a mismatch throws before any state is
        // touched, so the current views stay intact.
        if (viewFactory.getDocumentView() != this) {
            throw new IllegalArgumentException(
                "viewFactory not attached to this DocumentView"
            );
        }

        // The current document is saved and unloaded, so every view built by the old factory is
        // detached. After the swap it is loaded again, so every node gets a view from the new
        // factory. Without this round trip, nodes would keep listener data from the old factory.
        Document document = this.document;
        if (document != null) {
            setDocument(null);
        }
        
        this.viewFactory = viewFactory;
        
        if (document != null) {
            setDocument(document);
        }
    }

    public ViewFactory getViewFactory() {
        return viewFactory;
    }

    public void setHighlightFactory(HighlightFactory highlightFactory) {
        if (highlightFactory.getDocumentView() != this) {
            throw new IllegalArgumentException(
                "highlightFactory not attached to this DocumentView"
            );
        }
        
        // Highlights made by the old factory are disposed at once. New ones are built only while a
        // document is loaded, because `markManager` is non-null only between `setDocument(doc)`
        // and `setDocument(null)`.
        removeAllHighlights();
        this.highlightFactory = highlightFactory;
        if (markManager != null) {
            addAllHighlights();
        }
    }
    
    /**
     * Disposes every highlight and resets both the array and the id index. When the array is
     * already empty, nothing is done and the map is left as it is.
     */
    protected void removeAllHighlights() {
        int size = highlights.length;
        if (size > 0) {
            for (int i = 0; i < size; ++i) {
                highlights[i].dispose();
            }
            
            highlights = NO_HIGHLIGHTS;
            idToHighlights.clear();
        }
    }
    
    /**
     * Builds one highlight per mark of the mark manager and skips marks for which the factory
     * returns null. A highlight with two marks, such as a text selection between MARK and DOT, is
     * indexed under both ids, so it can be found from either. `markManager` must be non-null.
     */
    protected void addAllHighlights() {
        idToHighlights.clear();

        ArrayList <Highlight> list = new ArrayList <Highlight> ();
        
        Mark[] marks = markManager.getAll();
        for (Mark mark : marks) {
            Highlight h = highlightFactory.createHighlight(mark);
            if (h == null) {
                continue;
            }
            
            list.add(h);
            putHighlight(h.getMark().getId(), h);
            
            Mark mark2 = h.getMark2();
            if (mark2 != null)
                putHighlight(mark2.getId(), h);
        }
        
        // A list that fits in the zero-length template is returned in that same array, so an empty
        // result leaves `highlights` equal to the shared `NO_HIGHLIGHTS`.
        highlights = list.toArray(NO_HIGHLIGHTS);
    }
    
    public HighlightFactory getHighlightFactory() {
        return highlightFactory;
    }

    public void addBindings(BindingSpec[] specs) 
        throws IllegalArgumentException {
        addBindings(specs, false);
    }

    public void replaceBindings(BindingSpec[] specs) 
        throws IllegalArgumentException {
        addBindings(specs, true);
    }

    /**
     * Merges specs into the current bindings, using each Binding as its own key, so two bindings
     * that are equal by `Binding.equals` occupy one entry. Without `replace`, an existing binding
     * keeps its entry. With `replace`, `put` stores the new binding as the value, and since the
     * result is built from `values()` the new binding is the one installed.
     */
    protected void addBindings(BindingSpec[] specs, boolean replace) 
        throws IllegalArgumentException {

        HashMap <Binding, Binding> map = new HashMap <Binding, Binding> ();

        Binding[] bindings = getBindings();
        for (Binding binding : bindings) {
            map.put(binding, binding);
        }
        
        // An unknown command throws before `setBindings` runs, so a failing call leaves the
        // current bindings unchanged even if earlier specs converted fine.
        for (BindingSpec spec : specs) {
            Binding b = spec.toBinding();
            if (b == null) {
                throw new IllegalArgumentException(
                    "command triggered by '" + spec.triggerToString() + 
                    "' is unknown"
                );
            }

            if (replace || !map.containsKey(b)) {
                map.put(b, b);
            }
        }
        
        // The array comes from a HashMap, so its order is not the order in which bindings were
        // added.
        setBindings(map.values().toArray(NO_BINDINGS));
    }
    
    /**
     * Keeps every binding whose trigger matches none of the specs. Unlike `addBindings`, specs
     * here are never converted, so a spec naming an unknown command is not an error.
     */
    public void removeBindings(BindingSpec[] specs) {
        ArrayList <Binding> bindings = new ArrayList <Binding> ();
        Binding[] old = getBindings();
        
        for (Binding b : old) {
            boolean remove = false;
            
            for (BindingSpec s : specs) {
                if (b.hasSameTrigger(s)) {
                    remove = true;
                    break;
                }
            }
            
            if (!remove) {
                bindings.add(b);
            }
        }

        setBindings(bindings.toArray(NO_BINDINGS));
    }
    
    public void removeAllBindings() {
        setBindings(NO_BINDINGS);
    }

    /**
     * Always replaces the delegate. While editable, the new set is also remembered, so
     * `setEditable(true)` can restore it after read-only bindings were in force. A call made while
     * read-only changes only the current delegate.
     */
    public void setBindings(Binding[] bindings) {
        this.bindings = new Bindings(this, bindings);
        if (editable) {
            bindingsWhenEditable = this.bindings;
        }
    }

    public Binding[] getBindings() {
        return bindings.getAll();
    }
    
    public Binding findBinding(Command command, String parameter) {
        return findBinding(bindings.getAll(), command, parameter);
    }
    
    /**
     * Returns the first binding whose command is the same object and whose parameter is equal,
     * where two null parameters also match; returns null when none matches.
     */
    public static final Binding findBinding(
        Binding[] bindings, Command command, String parameter) {

        for (Binding binding : bindings) {
            if (binding.getCommand() == command) {
                String s = binding.getParameter();
                if ((s == null && parameter == null) || 
                    (s != null && s.equals(parameter))) {
                    return binding;
                }
            }
        }
        
        return null;
    }

    public Bindings getBindingsDelegate() {
        return bindings;
    }

    // Public methods.

    public boolean executeCommand(
        String commandName, String parameter, int x, int y) {

        // The command runs only after `prepareCommand` accepts it. An unknown name or a refused
        // preparation returns false and executes nothing.
        Command command = Commands.getCommand(commandName);
        if (command != null && command.prepareCommand(this, parameter, x, y)) {
            command.executeCommand(this, parameter, x, y);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Teardown disposes highlights first and detaches the view tree while this view is still a
     * registered listener, because the detacher finds each node's view slot through
     * `indexOfDocumentListener`. The listener is removed only near the end, after the editors and
     * factories have let go of the document.
     */
    public void setDocument(Document document) {
        if (this.document != null) {
            removeAllHighlights();
            
            detachViewTree.run(this.document.getRootElement());
            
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
            
            markManager.removeMarkChangeListener(this);
            markManager = null;
            undoManager = null;
            commandHistory = null;

            this.document.removeDocumentListener(this);
            this.document = null;
            
            // Clean more stuff.
            
            editSequence = false;
            // Edit-sequence state is cleared, so a refresh pending from the old document cannot
            // run against the new one.
            refreshRoot = null; 
            magicX = -1;

            gadgetList.removeAll();
        }

        if (document != null) {
            this.document = document;
            // Registering comes before any view is built, because the attacher and every lookup
            // afterwards store views at the slot this registration defines.
            this.document.addDocumentListener(this, true, true);
            
            // The mark manager is shared with other views through a document property. When none
            // is set, this view makes its own, which it does not store as a property here.
            markManager = (MarkManager)
                this.document.getProperty(Constants.MARK_MANAGER_PROPERTY);
            if (markManager == null) {
                markManager = new MarkManager(this.document);
            }
            markManager.addMarkChangeListener(this);

            // Either value may be null; `describeUndo`, `addToCommandHistory` and the getters let
            // that null through.
            undoManager = (UndoManager)
                this.document.getProperty(Constants.UNDO_MANAGER_PROPERTY);
            commandHistory = (CommandHistory)
                this.document.getProperty(Constants.COMMAND_HISTORY_PROPERTY);
            
            DocumentType docType = (DocumentType)
                document.getProperty(com.obdelio.xml.doc.Constants.DOCUMENT_TYPE_PROPERTY);
            textEditor.setDocumentType(docType);
            elementEditor.setDocumentType(docType);

            viewFactory.setDocument(this.document);
            highlightFactory.setDocument(this.document);
            if (composeArea != null) {
                composeArea.setDocument(this.document);
            }

            // The whole build runs between `beginRebuildView` and `endRebuildView`, and the
            // `finally` makes sure the end call is made even if attaching throws.
            Element root = this.document.getRootElement();
            viewFactory.beginRebuildView(root);
            try {
                attachViewTree.run(root);
            } finally {
                viewFactory.endRebuildView(root);
            }
            
            int listenerIndex = this.document.indexOfDocumentListener(this, true);
            
            // The cast assumes the factory created a view for the root element; the last gadget of
            // that view becomes this view's only child.
            ElementView rootView =
                (ElementView) root.getDocumentListenerData(listenerIndex);
            gadgetList.removeAll();
            rootView.getGadgets(gadgetList, listenerIndex);
            
            if (gadgetList.size > 0) {
                addChild(gadgetList.list[gadgetList.size-1]);
            }
            
            // Highlights are built after the view tree exists, since they are laid out against the
            // gadgets that now show the text.
            addAllHighlights();
        }
    }

    public Document getDocument() {
        return document;
    }

    public void setEditable(boolean editable) {
        setEditable(editable, null, false);
    }

    /**
     * Does nothing when the mode is unchanged, so in that case `specs` and `showingMarks` are
     * ignored. Going editable restores the saved editable bindings and always shows marks. Going
     * read-only installs `specs`, or the static read-only defaults when `specs` is null.
     */
    public void setEditable(boolean editable, BindingSpec[] specs, boolean showingMarks) {
        if (editable != this.editable) {
            this.editable = editable;

            if (editable) {
                bindings = bindingsWhenEditable;
                this.showingMarks = true;
            } else {
                if (specs == null) {
                    specs = bindingSpecsWhenNotEditable;
                }

                // `this.editable` is already false at this point, so `setBindings` leaves
                // `bindingsWhenEditable` holding the editable set that is restored later.
                removeAllBindings();
                addBindings(specs);

                this.showingMarks = showingMarks;
            }

            repaint(false);
        }
    }
    
    public final boolean isEditable() {
        return editable;
    }
    
    // This method is meaningful only when DocumentView is not editable.
    public void setShowingMarks(boolean showingMarks) {
        // While editable, marks are always shown, so the call is ignored.
        if (editable) {
            return;
        }

        if (showingMarks != this.showingMarks) {
            this.showingMarks = showingMarks;
            repaint(false);
        }
    }

    public final boolean isShowingMarks() {
        return showingMarks;
    }
    
    /**
     * The caret is drawn differently in each mode, so only the caret highlight is relaid out, and
     * its old and new bounds are repainted together. Without a document, a caret or a caret
     * highlight, the mode just changes.
     */
    public void setOverwriteMode(boolean overwriteMode) {
        if (overwriteMode != this.overwriteMode) {
            this.overwriteMode = overwriteMode;

            if (markManager == null) {
                return;
            }

            TextLocation dot = markManager.getDot();
            if (dot == null) {
                return;
            }

            Highlight caret = caretHighlight(dot);
            if (caret == null) {
                return;
            }

            // `rect` is shared scratch space; it is emptied so the union collects only the caret's
            // old and new bounds.
            rect.height = rect.width = rect.y = rect.x = 0;
            
            Rectangle r = caret.getBounds();
            AWTUtil.union(rect, r);
            
            r = caret.relayout();
            AWTUtil.union(rect, r);
            
            if (rect.width > 0 && rect.height > 0) {
                repaintDamaged(rect.x, rect.y, rect.width, rect.height);
            }
        }
    }
    
    protected void repaintDamaged(int x, int y, int width, int height) {
        // Enlarge the damaged area when drawThinRect() paints outside it.
        if (AWTUtil.hasDrawThinRectBug()) {
            // For example, a damaged area (10, 20, 5, 8) grows to (9, 19, 7, 10), one pixel on
            // every side.
            --x;
            --y;
            width += 2;
            height += 2;
        }
        
        repaint(x, y, width, height, false);
    }

    /**
     * The DOT id also indexes the text-selection highlight that pairs MARK with DOT. The caret is
     * the highlight whose only mark is the dot, so the pair is skipped. Returns null when there is
     * no such highlight.
     */
    protected Highlight caretHighlight(TextLocation dot) {
        Highlight[] array = idToHighlights.get("DOT");
        if (array != null) {
            for (int i = 0; i < array.length; ++i) {
                Highlight h = array[i];
                
                Mark mark = h.getMark();
                Mark mark2 = h.getMark2();
                
                if (mark == dot && mark2 == null) {
                    return h;
                }
            }
        }
        
        return null;
    }
    
    public boolean getOverwriteMode() {
        return overwriteMode;
    }

    public Node getSelectedNode() {
        if (markManager != null) {
            NodeMark a = markManager.getSelected();
            return (a == null) ? null : a.getNode();
        } else {
            return null;
        }
    }

    public Node getSelectedNode2() {
        if (markManager != null) {
            NodeMark a = markManager.getSelected2();
            return (a == null) ? null : a.getNode();
        } else {
            return null;
        }
    }

    /**
     * A text selection exists only when there is no node selection and both dot and mark exist at
     * different positions. Equal node and offset means an empty selection, and the answer is
     * false.
     */
    public boolean hasTextSelection() {
        if (markManager != null && markManager.getSelected() == null) {
            TextLocation dot = markManager.getDot();
            if (dot == null) {
                return false;
            }

            TextLocation mark = markManager.getMark();
            if (mark == null) {
                return false;
            }

            TextNode markTN = mark.getTextNode();
            int markOffset = mark.getOffset();
            TextNode dotTN = dot.getTextNode();
            int dotOffset = dot.getOffset();
            
            return markTN != dotTN || markOffset != dotOffset;
        } else {
            return false;
        }
    }
    
    /**
     * Passes mark first and dot second, in selection order, which may run backwards in the
     * document; the ordering is left to `copyChars`. Returns an empty string when nothing is
     * selected.
     */
    public String getSelectedChars() {
        if (!hasTextSelection()) {
            return "";
        }
        
        TextLocation dot = markManager.getDot();
        TextLocation mark = markManager.getMark();

        return textEditor.copyChars(
            mark.getTextNode(), mark.getOffset(), 
            dot.getTextNode(), dot.getOffset()
        );
    }
        
    /**
     * Collects every gadget of the view and reduces them pairwise to a common ancestor. One gadget
     * is returned as is; no gadgets, or two with no shared ancestor, give null. This fills the
     * shared `gadgetList`.
     */
    public Gadget getGadgetContainingView(NodeView nodeView) {
        gadgetList.removeAll();

        int listenerIndex = document.indexOfDocumentListener(this, true);
        nodeView.getGadgets(gadgetList, listenerIndex);
        
        if (gadgetList.size == 0) {
            return null;
        } 
        
        Gadget g = gadgetList.list[0];
        
        for (int i = 1; i < gadgetList.size; ++i) {
            g = findCommonAncestor(g, gadgetList.list[i]);
            if (g == null)
                return null;
        }

        return g;
    }

    /**
     * Rejects nodes when no document is loaded or when the node belongs to another document, and
     * maps the Document node to its root element, since only elements and leaf nodes carry views.
     * Returns true even when the node has no view and nothing is refreshed.
     */
    public boolean refreshView(Node node) {
        if (document == null || node.getDocument() != document) {
            return false;
        }

        if (node == document) {
            node = document.getRootElement();
        }

	int listenerIndex = document.indexOfDocumentListener(this, true);
        refreshNodeView(node, listenerIndex);
        
        return true;
    }

    /**
     * Refreshes the node in every DocumentView that listens to the node's document, not only in
     * this one.
     */
    public static void refreshAllViews(Node node) {
        Document doc = node.getDocument();
        if (doc == null) {
            return;
        }

        DocumentListener[] listeners = doc.getDocumentListeners(true);
        if (listeners != null) {
            for (DocumentListener listener : listeners) {
                if (listener instanceof DocumentView) {
                    DocumentView view = (DocumentView) listener;
                    view.refreshView(node);
                }
            }
        }
    }

    /**
     * Like `refreshView`, but detaches and re-creates the node's views. The factory's begin and
     * end calls bracket the work even if it throws.
     */
    public boolean rebuildView(Node node) {
        if (document == null || node.getDocument() != document) {
            return false;
        }

        if (node == document) {
            node = document.getRootElement();
        }

	int listenerIndex = document.indexOfDocumentListener(this, true);

        viewFactory.beginRebuildView(node);
        try {
            rebuildNodeView(node, listenerIndex);
        } finally {
            viewFactory.endRebuildView(node);
        }
        
        return true;
    }

    /**
     * Rebuilds the node in every DocumentView listening to its document; a node outside any
     * document is ignored.
     */
    public static void rebuildAllViews(Node node) {
        Document doc = node.getDocument();
        if (doc == null) {
            return;
        }

        DocumentListener[] listeners = doc.getDocumentListeners(true);
        if (listeners != null) {
            for (DocumentListener listener : listeners) {
                if (listener instanceof DocumentView) {
                    DocumentView view = (DocumentView) listener;
                    view.rebuildView(node);
                }
            }
        }
    }

    /**
     * Returns the union of the node's on-screen gadget rectangles in root coordinates, or null.
     * The result is the shared `rect`, so the next call overwrites it.
     */
    public Rectangle modelToView(Node node) {
        modelToView(node, rectList);
        
        return rectListToRect(rectList, rect);
    }
    
    /**
     * Only rectangles with positive height are merged. A zero-width one is widened to one pixel,
     * so (5, 5, 0, 10) counts as (5, 5, 1, 10), a caret-like strip. The input list is emptied so
     * it can be reused, and an empty or degenerate union gives null.
     */
    protected static final Rectangle rectListToRect(
        RectangleListImpl in, Rectangle out) {

        int n = in.size;
        if (n == 0)
            return null;
        
        Rectangle[] list = in.list;

        out.height = out.width = out.y = out.x = 0;

        for (int i = 0; i < n; ++i) {
            Rectangle r = list[i];
            if (r.height > 0) {
                // Safety.
                if (r.width <= 0)
                    r.width = 1;

                AWTUtil.union(out, r);
            }
        }

        in.removeAll();
        
        if (out.width > 0 && out.height > 0) {
            return out;
        } else {
            return null;
        }
    }
    
    /**
     * When the node has no gadget on screen, for example because it sits inside a collapsed
     * element, the bounds of the nearest ancestor that does are returned.
     */
    public Rectangle modelToVisibleView(Node node) {
        modelToVisibleView(node, rectList);
        
        return rectListToRect(rectList, rect);
    }

    public Rectangle modelToView(TextLocation location) {
        return modelToView(location.getTextNode(), location.getOffset());
    }
    
    /**
     * A height of zero means the offset could not be mapped. Otherwise the width is forced to one
     * pixel whatever the gadget reported.
     */
    public Rectangle modelToView(TextNode text, int offset) {
        modelToView(text, offset, rect);
        if (rect.height <= 0) {
            return null;
        } else {
            // Give the caller a caret bounds.
            rect.width = 1;
            return rect;
        }
    }

    public Rectangle modelToView(TextLocation l1, TextLocation l2) {
        return modelToView(l1.getTextNode(), l1.getOffset(), l2.getTextNode(), l2.getOffset());
    }
    
    public Rectangle modelToView(
        TextNode text, int offset, TextNode eotext, int eoffset) {
        
        // An empty range is a caret, so it takes the single-offset path and gets a one-pixel-wide
        // rectangle.
        if (text == eotext && offset == eoffset) {
            return modelToView(text, offset);
        }

        // Fills the shared `rectList` with one or more rectangles per text gadget covering the
        // range, then merges them as `rectListToRect` does but into `rect`.
        modelToView(text, offset, eotext, eoffset, rectList);

        int n = rectList.size;
        if (n == 0)
            return null;
        
        Rectangle[] list = rectList.list;

        rect.height = rect.width = rect.y = rect.x = 0;

        for (int i = 0; i < n; ++i) {
            Rectangle r = list[i];
            if (r.height > 0) {
                // Safety.
                if (r.width <= 0)
                    r.width = 1;

                AWTUtil.union(rect, r);
            }
        }

        rectList.removeAll();
        
        if (rect.width > 0 && rect.height > 0) {
            return rect;
        } else {
            return null;
        }
    }

    /**
     * Returns true without moving anything when the relaid-out caret already touches the visible
     * area. Otherwise it moves the dot, not the view, to text found on the vertical centre line of
     * the visible area. `markManager` must be set whenever a document is loaded.
     */
    public boolean ensureDotIsVisible() {
        if (document == null) {
            return false;
        }

        Rectangle visibleRect = getVisibleRectangle();
        if (visibleRect.height <= 0) {
            return false;
        }

        TextLocation dot = markManager.getDot();
        if (dot == null) {
            return false;
        }

        Highlight caret = caretHighlight(dot);
        if (caret == null) {
            return false;
        }

        // Relayout the caret and check whether it is inside visibleRect.

        intersection(caret.relayout(), visibleRect, rect);
        if (rect.height > 0) {
            return true;
        }
        
        // Try to pick some text inside the visible rect.

        int x = visibleRect.x + visibleRect.width / 2;
        int maxY = visibleRect.y + visibleRect.height;

        // For a visible height of 100 starting at y = 0, `step` is 10 and `substep` is 5. The
        // first pass probes y = 0, 10, …, 90 and the second probes y = 5, 15, …, 95. Tiny heights
        // fall back to steps of 1.
        int step = visibleRect.height / 10;
        if (step == 0) {
            step = 1;
        }
        
        int substep = step / 2;
        if (substep == 0) {
            substep = 1;
        }

        for (int d = 0; d < 2; ++d) {
            for (int y = visibleRect.y + d * substep; y < maxY; y += step) {
                if (pickText(x, y, textOffset)) {
                    dot.moveTo(textOffset.text, textOffset.offset);
                    return true;
                }
            }
        }
        
        return false;
    }
    
    /**
     * Null when no document, dot or caret highlight exists; otherwise the caret's current bounds,
     * without a new layout.
     */
    public Rectangle getCaretBounds() {
        if (document == null) {
            return null;
        }

        TextLocation dot = markManager.getDot();
        if (dot == null) {
            return null;
        }

        Highlight caret = caretHighlight(dot);
        if (caret == null) {
            return null;
        }

        return caret.getBounds();
    }

    public Rectangle getTextSelectionBounds() {
        Highlight highlight = getTextSelectionHighlight();
        if (highlight == null)
	    return null;

	return highlight.getBounds();
    }
    
    /**
     * The selection highlight is stored under MARK with MARK as its first mark and DOT as its
     * second; an empty selection or a missing mark gives null.
     */
    public Highlight getTextSelectionHighlight() {
        if (document == null) {
            return null;
        }

        TextLocation dot = markManager.getDot();
        if (dot == null) {
            return null;
        }

        TextLocation mark = markManager.getMark();
	
	if ((mark != null) && 
            (mark.getTextNode() != dot.getTextNode() || 
             mark.getOffset() != dot.getOffset())) {
	    Highlight[] array = idToHighlights.get("MARK");
	    if (array != null) {
                for (Highlight highlight : array) {
		    Mark m = highlight.getMark();
		    Mark d = highlight.getMark2();
		    if (m == mark && d == dot) {
			return highlight;
		    }
		}
	    }
	}

        return null;
    }
    
    public Rectangle getNodeSelectionBounds() {
        Highlight highlight = getNodeSelectionHighlight();
        if (highlight == null)
            return null;
 
        return highlight.getBounds();
    }

    /**
     * When SELECTED2 names a different node, the range highlight is indexed under SELECTED2 and
     * pairs SELECTED with SELECTED2. Otherwise the single-node highlight under SELECTED, which has
     * no second mark, is used.
     */
    public Highlight getNodeSelectionHighlight() {
        if (document == null) {
            return null;
        }

        NodeMark selected = markManager.getSelected();
        if (selected == null) {
            return null;
        }

        NodeMark selected2 = markManager.getSelected2();

        if (selected2 != null && selected2.getNode() != selected.getNode()) {
            Highlight[] array = idToHighlights.get("SELECTED2");
            if (array != null) {
                for (Highlight highlight : array) {
                    Mark m = highlight.getMark();
                    Mark d = highlight.getMark2();

                    if (m == selected && d == selected2) {
                        return highlight;
                    }
                }
            }
        } else {
            Highlight[] array = idToHighlights.get("SELECTED");
            if (array != null) {
                for (Highlight highlight : array) {
                    Mark m = highlight.getMark();
                    Mark d = highlight.getMark2();

                    if (m == selected && d == null) {
                        return highlight;
                    }
                }
            }
        }
        
        return null;
    }
    
    /**
     * A text selection takes precedence; the node selection is tested only when there is none, and
     * no selection at all gives false.
     */
    public boolean selectionContains(int x, int y) {
        Highlight h = getTextSelectionHighlight();
        if (h == null) {
            h = getNodeSelectionHighlight();
            if (h == null) {
                return false;
            }
        }

        return h.contains(x, y);
    }

    /**
     * Expands every collapsed ancestor of the gadget that holds all of the node's gadgets; returns
     * false when the node has no view or those gadgets have no common ancestor.
     */
    public boolean ensureViewIsExpanded(Node node) {
        if (document == null) {
            return false;
        }
        
        NodeView nodeView = getNodeView(node);
        if (nodeView == null)
            return false;
        
        Gadget g = getGadgetContainingView(nodeView);
        if (g == null)
            return false;
        
        ensureGadgetIsExpanded(g);
        return true;
    }

    public MarkManager getMarkManager() {
        return markManager;
    }

    /**
     * Walks outward from `g` and expands every collapsed ancestor, so `c` ends up as the outermost
     * one that was collapsed.
     */
    protected void ensureGadgetIsExpanded(Gadget g) {
        CollapsibleGadget c = null;

        for (Gadget a = g; a != null; a = a.parent) {
            if (a instanceof CollapsibleGadget) {
                CollapsibleGadget b = (CollapsibleGadget) a;

                if (b.isCollapsed()) {
                    c = b;
                    c.setCollapsed(false);
                }
            }
        }

        // Refresh the outermost expanded gadget.

        if (c != null) {
            ((Gadget) c).refresh();
        }
    }

    /**
     * A node selection counts only when it is a single element, either without SELECTED2 or with
     * SELECTED2 on the same node. With `includeDot`, an empty text selection yields the element
     * around the caret's text node. A non-empty text selection yields null.
     */
    public Element getSelectedElement(boolean includeDot) {
        if (markManager == null) {
            return null;
        }

        NodeMark selected = markManager.getSelected();
        
        if (selected != null) {
             Node node = selected.getNode();
             if (node.getType() != Node.Type.ELEMENT) {
                 return null;
             }

             NodeMark selected2 = markManager.getSelected2();
             if (selected2 != null && 
                 selected2.getNode() != node) {
                 return null;
             }

             return (Element) node;
        }
        
        if (!includeDot) {
            return null;
        }

        TextLocation dot = markManager.getDot();
        if (dot == null) {
            return null;
        }
            
        TextLocation mark = markManager.getMark();
        if (mark != null &&
            (mark.getTextNode() != dot.getTextNode() || 
             mark.getOffset() != dot.getOffset())) {
            return null;
        }
            
        return dot.getTextNode().getParentElement();
    }

    /**
     * Same rules as `getSelectedElement`, except that the selected node may be of any type and the
     * caret case returns the text node itself.
     */
    public Node getSelectedNode(boolean includeDot) {
        if (markManager == null) {
            return null;
        }

        NodeMark selected = markManager.getSelected();
        
        if (selected != null) {
             Node node = selected.getNode();

             NodeMark selected2 = markManager.getSelected2();
             if (selected2 != null && 
                 selected2.getNode() != node) {
                 return null;
             }

             return node;
        }
        
        if (!includeDot) {
            return null;
        }

        TextLocation dot = markManager.getDot();
        if (dot == null) {
            return null;
        }
            
        TextLocation mark = markManager.getMark();
        if (mark != null &&
            (mark.getTextNode() != dot.getTextNode() || 
             mark.getOffset() != dot.getOffset())) {
            return null;
        }
            
        return dot.getTextNode();
    }

    public UndoManager getUndoManager() {
        return undoManager;
    }
    
    /**
     * Labels the newest undo action only if it has no description yet, so the first description
     * given wins and later calls leave it alone.
     */
    public void describeUndo(String description) {
        if (undoManager != null) {
            UndoManager.Action action = undoManager.getTopUndoAction();
            if (action != null &&
                action.getDescription() == null) {
                action.setDescription(description);
            }
        }
    }
    
    public CommandHistory getCommandHistory() {
        return commandHistory;
    }
    
    /**
     * Without a command history the command is not recorded.
     */
    public void addToCommandHistory(Command command, String parameter, String cookie) {
        if (commandHistory != null) {
            commandHistory.addCommand(command, parameter, cookie);
        }
    }
    
    /**
     * Does nothing until a document and its mark manager are installed.
     */
    public void notifyContextChangeListeners() {
        if (markManager != null) {
            markManager.notifyContextChangeListeners();
        }
    }
    
    public TextEditor getTextEditor() {
        return textEditor;
    }
    
    public ElementEditor getElementEditor() {
        return elementEditor;
    }
    
    public Node viewToModel(int viewX, int viewY) {
        point.x = viewX;
        point.y = viewY;
        
        // `point` is shared scratch space. Only gadgets that belong to a node view map back to a
        // model node; any other hit gives null.
        Gadget g = findGadgetAt(point);
        if (g == null || !(g instanceof NodeViewPart)) {
            return null;
        }
        
        return ((NodeViewPart) g).getView().getModel();
    }

    /**
     * Succeeds only when the point falls exactly on a text gadget. The point, as left by
     * `findGadgetAt`, is then handed to `gadgetToModel`. On failure, `textOffset` is reset to
     * (null, 0).
     */
    public boolean viewToModel(
        int viewX, int viewY, TextOffset textOffset) {
        
        point.x = viewX;
        point.y = viewY;

        Gadget g = findGadgetAt(point);
        if (g != null && (g instanceof TextNodeViewText)) {
            TextNodeViewText text = (TextNodeViewText) g;
            textOffset.text = text.getTextNodeView().getTextNode();
            textOffset.offset = text.gadgetToModel(point.x, point.y);
            return true;
        } else {
            textOffset.text = null;
            textOffset.offset = 0;
            return false;
        }
    }

    /**
     * More lenient than `viewToModel`: a hit on a container (other than a TreeView) descends to
     * the nearest text gadget in the same row, and the x position is then clamped into the gadget.
     * For a text gadget 40 pixels wide, x = -3 becomes 0 and x = 55 becomes 39.
     */
    public boolean pickText(int viewX, int viewY, TextOffset textOffset) {
        TextNodeViewText text = null;
        
        point.x = viewX;
        point.y = viewY;
        
        Gadget g = findGadgetAt(point);
        
        // The `do … while (false)` block is run once only so that `break` can leave the search
        // early.
        do {
            if (g == null) {
                break;
            }
            
            if (g instanceof TextNodeViewText) {
                text = (TextNodeViewText) g;
                break;
            }

            // Recursive search for a TextNodeViewText which is "close"
            // to the point (x, y).
            
            if (!(g instanceof GadgetContainer) || g instanceof TreeView) {
                break;
            }

            int px = point.x;
            int py = point.y;
            
            GadgetContainer gc = (GadgetContainer) g;
            
            for (;;) {
                Gadget[] children = gc.getChildren();
                Gadget best = null;
                int distX = Integer.MAX_VALUE;

                int k, n;
                for (k = 0, n = children.length; k < n; ++k) {
                    Gadget child = children[k];
                    // Only children whose vertical span contains `py` are candidates. For a child
                    // with x = 10 and width 20, px = 4 gives dx = 6, px = 35 gives dx = 5 and px =
                    // 15 gives dx = 0. A tie keeps the earlier child because the comparison is
                    // strict.
                    if (py >= child.y && py < (child.y+child.height) && 
                        ((child instanceof TextNodeViewText) || 
                         (child instanceof GadgetContainer))) {
                        int dx;
                        if (px < child.x) {
                            // point on left of this child
                            dx = child.x - px;
                        } else if (px >= (child.x + child.width)) {
                            // point on right of this child
                            dx = px - (child.x + child.width);
                        } else {
                            // point on this child
                            dx = 0;
                        }
                        
                        if (best == null || dx < distX) {
                            // best value so far
                            best = child;
                            distX = dx;
                        }
                    }
                }
                
                if (best == null) {
                    // Nothing found at (px, py).
                    break;
                }
                
                // The point is moved into the chosen child's coordinates before descending or
                // mapping to text.
                px -= best.x;
                py -= best.y;
                
                if (best instanceof TextNodeViewText) {
                    // Found a TextNodeViewText "close" to px, py.
                    point.x = px;
                    point.y = py;
                    text = (TextNodeViewText) best;
                    break;
                }
                
                gc = (GadgetContainer) best;
            }
        } while (false);
        
        if (text != null) {
            Gadget textGadget = (Gadget) text;
            int x = point.x;

            if (x < 0) {
                x = 0;
            } else if (x >= textGadget.width) {
                x = textGadget.width - 1;
            }
            
            // This kind of text gadget may refuse some positions; the caller then gets (null, 0)
            // and false, as if nothing had been hit.
            if ((text instanceof TextNodeViewText2) && 
                !((TextNodeViewText2) text).canMapGadgetToModel(x, point.y)) {
                textOffset.text = null;
                textOffset.offset = 0;
                return false;
            }
            
            textOffset.text = text.getTextNodeView().getTextNode();
            textOffset.offset = text.gadgetToModel(x, point.y);
            return true;
        } else {
            textOffset.text = null;
            textOffset.offset = 0;
            return false;
        }
    }

    /**
     * Selecting the same node twice becomes a plain node selection. Otherwise `n2` must be a
     * sibling of `n1` in this document. The changes are made between `beginMark` and `endMark`, so
     * `markChanged` receives them as one batch; clearing MARK removes any text selection.
     */
    public boolean selectNodeRange(Node n1, Node n2) {
        if (n1 == n2) {
            return selectNode(n1);
        }
        
        if (document == null || n1.getDocument() != document || !n2.isSiblingOf(n1)) {
            return false;
        }
        
        markManager.beginMark();
        
        markManager.remove("MARK");
        markManager.set("SELECTED", n1);
        markManager.set("SELECTED2", n2);
        ensureDotIsInside(n2);
        
        markManager.endMark();

        return true;
    }
    
    /**
     * Clears any text selection and the range end, selects the node and puts the dot inside it if
     * it is not there yet, all in one mark batch.
     */
    public boolean selectNode(Node node) {
        if (document == null || node.getDocument() != document) {
            return false;
        }
        
        markManager.beginMark();
        
        markManager.remove("MARK");
        markManager.remove("SELECTED2");
        
        markManager.set("SELECTED", node);
        ensureDotIsInside(node);
        
        markManager.endMark();

        return true;
    }

    /**
     * Leaves the dot where it is when it already lies in a text node under `node`; otherwise it
     * moves the dot to the first text node found inside.
     */
    public boolean ensureDotIsInside(Node node) {
        if (document == null || node.getDocument() != document) {
            return false;
        }

        TextLocation dot = markManager.getDot();
        if (dot != null && node.isAncestorOf(dot.getTextNode())) {
            return true;
        }

        return moveDotInto(node, false);
    }

    public boolean moveDotInto(Node node) {
        return moveDotInto(node, false);
    }

    /**
     * The dot goes to offset 0 of the first text node found by traversing `node`. When none
     * exists, the node is selected instead if the flag allows it, and false is returned otherwise.
     */
    public boolean moveDotInto(Node node, boolean selectNodeIfNoTextNodeIsFound) {
        if (document == null || node.getDocument() != document) {
            return false;
        }

        TextNode text = (TextNode)
            Traversal.traverse(node, Traversal.textNodeFinder);

        if (text == null && !selectNodeIfNoTextNodeIsFound) {
            return false;
        }
        
        markManager.beginMark();
        markManager.remove("MARK");

        if (text == null) {
            markManager.remove("SELECTED2");
            markManager.set("SELECTED", node);
        } else {
            markManager.set("DOT", text, 0, true);
        }
        
        markManager.endMark();

        return true;
    }

    /**
     * Expanding comes before mapping, so `modelToView` finds gadgets that a collapsed ancestor
     * would otherwise hide. The view scrolls only when the node has a visible rectangle.
     */
    public boolean selectShowNode(Node node) {
        boolean selected = selectNode(node);
        if (selected) {
            ensureViewIsExpanded(node);
            Rectangle viewRect = modelToView(node);
            if (viewRect != null) {
                makeRectangleVisible(viewRect);
            }
        }
        
        return selected;
    }

    /**
     * `text1`/`offset1` become the anchor (MARK) and `text2`/`offset2` the caret (DOT); any node
     * selection is cleared in the same mark batch.
     */
    public boolean selectText(
        TextNode text1, int offset1, TextNode text2, int offset2) {

        if (document == null || 
            text1.getDocument() != document || 
            text2.getDocument() != document) {
            return false;
        }
        
        markManager.beginMark();
        
        markManager.remove("SELECTED");
        markManager.remove("SELECTED2");

        markManager.set("MARK", text1, offset1);
        markManager.set("DOT", text2, offset2, true);
        
        markManager.endMark();

        return true;
    }
    
    /**
     * Both ends are expanded, but the view scrolls only to the caret end at `text2`/`offset2`.
     */
    public boolean selectShowText(
        TextNode text1, int offset1, TextNode text2, int offset2) {
        
        boolean selected = selectText(text1, offset1, text2, offset2);
        if (selected) {
            ensureViewIsExpanded(text2);
            if (text1 != text2) {
                ensureViewIsExpanded(text1);
            }
            
            Rectangle viewRect = modelToView(text2, offset2);
            if (viewRect != null) {
                makeRectangleVisible(viewRect);
            }
        }
        
        return selected;
    }
    
    /**
     * A node selection shows its first visible node or ancestor; otherwise the caret is shown.
     * `markManager` must be set.
     */
    public void makeSelectionVisible() {
        Rectangle r = null;

        NodeMark selected = markManager.getSelected();
        if (selected != null) {
            r = modelToVisibleView(selected.getNode());
        } else {
            TextLocation dot = markManager.getDot();
            if (dot != null) {
                // When the dot cannot be mapped, fall back to the
                // visible view of its text node or of an ancestor.

                r = modelToView(dot);
                if (r == null) {
                    r = modelToVisibleView(dot.getTextNode());
                }
            }
        }

        if (r != null) {
            makeRectangleVisible(r);
        }
    }

    public boolean canInsertString() {
        return canInsertString(false);
    }
    
    /**
     * With a non-empty text selection, typing replaces it, so the answer is whether that range can
     * be deleted. Otherwise it is whether the caret's text node is editable.
     */
    public boolean canInsertString(boolean overwrite) {
        if (document == null) {
            return false;
        }

        TextLocation dot = markManager.getDot();
        if (dot == null) {
            return false;
        }

        TextLocation mark = markManager.getMark();
        
        if (mark != null) {
            TextNode markText = mark.getTextNode();
            int markOffset = mark.getOffset();
            TextNode dotText = dot.getTextNode();
            int dotOffset = dot.getOffset();

            if (markText != dotText || markOffset != dotOffset) {
                return textEditor.canDelete(
                    markText, markOffset, dotText, dotOffset
                );
            }
        }
            
        return dot.getTextNode().isEditable();
    }

    public boolean insertString(String string) {
        return insertString(string, false);
    }

    /**
     * A non-empty selection is deleted and the string inserted in its place, within one document
     * edit and one mark batch, so views refresh once and listeners see a single change. If the
     * selection cannot be deleted, nothing happens and false is returned.
     */
    public boolean insertString(String string, boolean overwrite) {
        if (document == null) {
            return false;
        }

        TextLocation dot = markManager.getDot();
        if (dot == null) {
            return false;
        }

	TextLocation mark = markManager.getMark();

        if (mark != null) {
            TextNode markText = mark.getTextNode();
            int markOffset = mark.getOffset();
            TextNode dotText = dot.getTextNode();
            int dotOffset = dot.getOffset();

            if (markText != dotText || markOffset != dotOffset) {
                if (!textEditor.canDelete(markText, markOffset, dotText, dotOffset)) {
                    return false;
                }
                
                markManager.beginMark();
                document.beginEdit();
                
                // The swap puts the earlier location first, the order in which both locations are
                // passed to `delete`.
                if (mark.isAfter(dot)) {
                    mark.swapWith(dot);
                }
                
                textEditor.delete(mark, dot);

                boolean inserted = false;
                
                // The dot is read again after the deletion, since the delete can leave the caret
                // elsewhere or remove it; without a dot nothing is inserted.
                dot = markManager.getDot();
                if (dot != null) {
                    inserted = insertString(string, overwrite, dot, markManager, document, true);
                }
                document.endEdit();
                
                markManager.endMark();
                return inserted;
            }
        }
            
        return insertString(string, overwrite, dot, markManager, document, false);
    }

    /**
     * With `inEdit` true, the caller already holds a mark batch and a document edit, so none are
     * opened here. Returns false, doing nothing, when the caret's text node is not editable.
     */
    protected static final boolean insertString(
        String string, boolean overwrite, 
        TextLocation dot, MarkManager markManager, Document document, boolean inEdit) {

        TextNode text = dot.getTextNode();
        if (!text.isEditable()) {
            return false;
        }
        
        if (overwrite) {
            int textLength = text.getTextLength();
            int dotOffset = dot.getOffset();
            int add = string.length();
            
            if (!inEdit) {
                markManager.beginMark();
            }
            
            // For text "abcd": dot 4 with "xy" inserts, giving "abcdxy". Dot 1 with "xy" replaces
            // two characters, giving "axyd". Dot 3 with "xyz" is the hybrid case: "d" becomes "x",
            // then "yz" is appended, giving "abcxyz". The dot then moves to 3 + 3 = 6.
            if (dotOffset == textLength) {
                // Really an insert (EOText).
                text.insertText(dotOffset, string);
            } else if (dotOffset + add <= textLength) {
                // Really an overwrite.
                text.replaceText(dotOffset, add, string);
            } else {
                // Hybrid.
                if (!inEdit) {
                    document.beginEdit();
                }
                
                int overwriteLength = textLength - dotOffset;
                text.replaceText(
                    dotOffset, overwriteLength,
                    string.substring(0, overwriteLength)
                );
                text.insertText(
                    textLength,
                    string.substring(overwriteLength)
                );
                
                if (!inEdit) {
                    document.endEdit();
                }
            }
            
            // Typing ends any node or text selection, so the new text is not shown as selected.
            markManager.remove("SELECTED");
            markManager.remove("SELECTED2");
            markManager.remove("MARK");

            dot.moveTo(text, dotOffset + add);

            if (!inEdit) {
                markManager.endMark();
            }
        } else {
            markManager.remove("SELECTED");
            markManager.remove("SELECTED2");
            markManager.remove("MARK");
            
            text.insertText(dot.getOffset(), string);
        }
        
        return true;
    }
    
    // Highlights.
    
    public Highlight[] getAllHighlights() {
        return highlights;
    }
    
    /**
     * Repaints every highlight using any of the given marks, covering both its old bounds and its
     * new bounds after relayout, in one repaint.
     */
    public void repaintHighlights(Mark[] marks) {
        rect.height = rect.width = rect.y = rect.x = 0;
        
        for (Highlight h : highlights) {
            Mark mark = h.getMark();
            Mark mark2 = h.getMark2();
            
            boolean update = false;
            for (Mark m : marks) {
                if (mark == m || mark2 == m) {
                    update = true;
                    break;
                }
            }
            
            if (update) {
                Rectangle r = h.getBounds();
                AWTUtil.union(rect, r);
                
                r = h.relayout();
                AWTUtil.union(rect, r);
            }
        }
        
        if (rect.width > 0 && rect.height > 0) {
            repaintDamaged(rect.x, rect.y, rect.width, rect.height);
        }
    }

    public void setMagicX(int x) {
        magicX = x;
    }

    public int getMagicX() {
        return magicX;
    }
    
    /**
     * Only gadgets that overlap this view's area (0..width, 0..height) are appended, in root
     * coordinates. In an 800×600 view, a gadget at x = 790 with width 20 is kept, while one at x =
     * -30 with width 20 ends at -10 and is dropped. The list is emptied first.
     */
    public void modelToView(Node node, RectangleListImpl rectList) {
        rectList.removeAll();
        
        int listenerIndex = document.indexOfDocumentListener(this, true);
        
        NodeView nodeView =
            (NodeView) node.getDocumentListenerData(listenerIndex);
        if (nodeView == null) {
            return;
        }
        
        gadgetList.removeAll();
        nodeView.getGadgets(gadgetList, listenerIndex);
        
        for (int i = 0; i < gadgetList.size; ++i) {
            Gadget g = gadgetList.list[i];
            point.x = point.y = 0;
            g.gadgetToRoot(point);

            // Do not check that the node has at least a width or a height.
            // Non-displayed nodes may have zero width and/or zero height.

            if (point.x < this.width && point.y < this.height &&
                (point.x + g.width > 0) && (point.y + g.height > 0)) {
                rectList.appendRectangle(point.x, point.y, g.width, g.height);
            }
        }
    }
    
    public void modelToVisibleView(Node node, RectangleListImpl rectList) {
        rectList.removeAll();
        
        int listenerIndex = document.indexOfDocumentListener(this, true);

        // Walks from the node up through its parent elements and stops at the first one that has
        // at least one gadget on screen.
        for (Node n = node; n != null; n = n.getParentElement()) {
            NodeView nodeView =
                (NodeView) n.getDocumentListenerData(listenerIndex);
            if (nodeView == null) {
                continue;
            }
            
            gadgetList.removeAll();
            nodeView.getGadgets(gadgetList, listenerIndex);
            
            for (int i = 0; i < gadgetList.size; ++i) {
                Gadget g = gadgetList.list[i];
                point.x = point.y = 0;
                g.gadgetToRoot(point);
                
                // Do not check that the node has at least a width or a height.
                // Non-displayed nodes may have zero width and/or zero height.
                
                if (point.x < this.width && point.y < this.height &&
                    (point.x + g.width > 0) && (point.y + g.height > 0)) {
                    rectList.appendRectangle(point.x, point.y, g.width, g.height);
                }
            }
            
            if (rectList.size > 0) {
                // Found first visible ancestor/self.
                return;
            }
        }
    }

    /**
     * Returns null for nodes with no view; a document must be loaded.
     */
    public NodeView getNodeView(Node node) {
        return (NodeView) 
            node.getDocumentListenerData(document.indexOfDocumentListener(this, true));
    }

    public void modelToView(
        TextNode text, int offset, Rectangle out) {

        // `out` becomes the target of `appendRectangle`, so the text gadget's single caret
        // rectangle lands in it. It is zero-sized when no gadget maps the offset.
        out.height = out.width = out.y = out.x = 0;
        appendRect = out;
        
        int listenerIndex = document.indexOfDocumentListener(this, true);
        
        TextNodeView textNodeView = (TextNodeView) 
            text.getDocumentListenerData(listenerIndex);
        if (textNodeView == null) {
            return;
        }
        
        gadgetList.removeAll();
        textNodeView.getTextGadgets(gadgetList, listenerIndex);
        
        for (int i = 0; i < gadgetList.size; ++i) {
            Gadget g = gadgetList.list[i];
            
            if (g instanceof TextNodeViewText) {
                point.x = point.y = 0;
                g.gadgetToRoot(point);
                
                // Do not check that the node has at least a width or a height.
                // Non-displayed nodes may have zero width and/or zero height.
                
                if (point.x < this.width && point.y < this.height &&
                    (point.x + g.width > 0) && (point.y + g.height > 0)) {
                    // The first on-screen text gadget that reports a rectangle wins, and its
                    // gadget-relative position is moved into root coordinates.
                    int n = ((TextNodeViewText) g).modelToGadget(offset, 0, this);
                    if (n > 0) {
                        out.x += point.x;
                        out.y += point.y;
                        return;
                    }
                }
            }
        }
    }
    
    // Implementation of RectangleList.

    public void appendRectangle(int x, int y, int width, int height) {
        // Holds only one rectangle: each call overwrites `appendRect`, which the caller must set
        // first, as the single-offset `modelToView` does.
        appendRect.x = x;
        appendRect.y = y;
        appendRect.width = width;
        appendRect.height = height;
    }
    
    public void modelToView(
        TextNode text, int offset, TextNode eotext, int eoffset, 
        RectangleListImpl rectList) {
        
        rectList.removeAll();
        
        int listenerIndex = document.indexOfDocumentListener(this, true);
        
        // The collector splits the range into one `TextRange` per text node, so ranges spanning
        // several nodes are mapped piece by piece.
        textCollector.collect(text, offset, eotext, eoffset, rangeList);

        TextRange[] ranges = rangeList.list;
        int n = rangeList.size;

        for (int k = 0; k < n; ++k) {
            TextRange range = ranges[k];

            TextNodeView textNodeView = (TextNodeView) 
                range.text.getDocumentListenerData(listenerIndex);
            if (textNodeView == null) {
                continue;
            }

            gadgetList.removeAll();
            textNodeView.getTextGadgets(gadgetList, listenerIndex);
            
            for (int i = 0; i < gadgetList.size; ++i) {
                Gadget g = gadgetList.list[i];
                
                if (g instanceof TextNodeViewText) {
                    point.x = point.y = 0;
                    g.gadgetToRoot(point);

                    if (point.x < this.width && point.y < this.height && 
                        (point.x + g.width > 0) && (point.y + g.height > 0)) {

                        int m = ((TextNodeViewText) g).modelToGadget(
                            range.offset, range.count, rectList);

                        if (m > 0) {
                            Rectangle[] list2 = rectList.list;
                            int size2 = rectList.size;
                            
                            // Each gadget appended `m` rectangles relative to itself; only those
                            // newest `m` are shifted. For example, with 2 entries before and 3
                            // added, indexes 2 to 4 are moved into root coordinates.
                            for (int j = size2 - m; j < size2; ++j) {
                                Rectangle r = list2[j];
                                r.x += point.x;
                                r.y += point.y;
                            }
                        }
                    }
                }
            }
        }
    }
    
    // Public DocumentListener interface.
    
    public void editStarted(EditEvent event, int listenerIndex) {
        // From here until `editCompleted`, refreshes are merged into `refreshRoot` instead of
        // running one by one.
        editSequence = true;
    }
    
    public void editCompleted(EditEvent event, int listenerIndex) {
        editSequence = false;
        
        if (refreshRoot != null) {
            // Safety: if the gadget to be refreshed has been removed,
            // then refresh the whole DocumentView.
            
            if (refreshRoot.getRoot() == null) {
                refreshRoot = this;
            }
            
            refreshRoot.refresh();
            
            refreshRoot = null;
        }
        
        // The element editor is released once per completed edit; outside a sequence, each change
        // handler releases it itself.
        elementEditor.setEditedElement(null);
    }
    
    public void processingInstructionChanged(
        ProcessingInstructionEvent event, int listenerIndex) {
        
        // A changed processing instruction is not patched in place: its views are detached and
        // built again.
        rebuildNodeView(event.getProcessingInstructionSource(), listenerIndex);
    }
    
    public void elementNameChanged(ElementNameEvent event, int listenerIndex) {
        rebuildNodeView(event.getElementSource(), listenerIndex);
        
        if (!editSequence) {
            elementEditor.setEditedElement(null);
        }
    }
    
    public void attributeChanged(AttributeEvent event, int listenerIndex) {
        // The factory decides whether an attribute change needs a repaint of the existing view, a
        // full rebuild, or nothing.
        switch (viewFactory.attributeChanged(event, listenerIndex)) {
        case REFRESH:
            refreshNodeView(event.getElementSource(), listenerIndex);
            break;
        case REBUILD:
            rebuildNodeView(event.getElementSource(), listenerIndex);
            break;
        default:
            break;
        }
        
        if (!editSequence) {
            elementEditor.setEditedElement(null);
        }
    }
    
    /**
     * Refreshes the smallest gadget holding all of the node's gadgets; nodes without a view are
     * ignored.
     */
    protected void refreshNodeView(Node node, int listenerIndex) {
        NodeView nodeView = (NodeView)
            node.getDocumentListenerData(listenerIndex);
        if (nodeView != null) {
            Gadget g = findRefreshedGadget(nodeView, listenerIndex);
            if (g != null) {
                refreshGadget(g);
            }
        }
    }

    /**
     * For the root element, the whole child gadget is removed and the whole view marked for
     * refresh. For any other node, only its gadgets are taken out of the parent view. The refresh
     * then covers both where the old gadgets were and where the new ones went.
     */
    protected void rebuildNodeView(Node node, int listenerIndex) {
        Gadget beforeRemove = null;
        Element parent = node.getParentElement();
        
        if (parent == null) {
            if (getChildCount() > 0) {
                removeChild(0);
            }
            beforeRemove = this;
        } else {
            beforeRemove = removeChildViewGadgets(parent, node, listenerIndex);
        }

        detachViewTree.run(node);
        Gadget afterRemove = attachViewTree.run(node);

        refreshGadget(beforeRemove, afterRemove);
    } 

    /**
     * Returns null when the child has no view, this view when the parent has none, and otherwise
     * the gadget the parent view reports as needing a refresh.
     */
    protected Gadget removeChildViewGadgets(
        Element parent, Node child, int listenerIndex) {
        
        NodeView childView = (NodeView)
            child.getDocumentListenerData(listenerIndex);
        if (childView == null) {
            return null;
        }
        
        ElementView parentView = (ElementView)
            parent.getDocumentListenerData(listenerIndex);
        if (parentView == null) {
            return this;
        } else {
            return parentView.removeChildViewGadgets(
                childView, listenerIndex
            );
        }
    }

    /**
     * One side null means only the other is refreshed. Otherwise their common ancestor is
     * refreshed, or the whole view when they share none.
     */
    protected void refreshGadget(Gadget beforeRemove, Gadget afterRemove) {
        if (beforeRemove == null) {
            if (afterRemove != null) {
                refreshGadget(afterRemove);
            }
            return;
        }

        if (afterRemove == null) {
            refreshGadget(beforeRemove);
            return;
        }

        Gadget g = findCommonAncestor(beforeRemove, afterRemove);
        if (g == null) {
            refreshGadget(this);
        } else {
            refreshGadget(g);
        }
    }

    /**
     * The factory is offered a CHILD_REPLACED event for the first pair of nodes, and then for the
     * last pair when the first was not handled and more than one node changed on either side. Both
     * arrays must be non-empty, since index 0 is read. `treeEvent` is reused scratch space.
     */
    public void inclusionUpdated(InclusionUpdatedEvent event, int listenerIndex) {
        Element element = event.getElementSource();
        if (element == null) {
            return;
        }

        Node[] oldNodes = event.getOldChildren();
        int nOldNodes = oldNodes.length;
        
        Node[] newNodes = event.getNewChildren();
        int nNewNodes = newNodes.length;
        
        Node after = newNodes[0].getNextSibling();
        treeEvent.initialize(
            element, DocumentEvent.Type.CHILD_REPLACED, 
            after, oldNodes[0], newNodes[0]
        );
        boolean handled = viewFactory.treeChanged(treeEvent, listenerIndex);

        if (!handled && (nOldNodes > 1 || nNewNodes > 1)) {
            after = newNodes[nNewNodes-1].getNextSibling();
            treeEvent.initialize(
                element, DocumentEvent.Type.CHILD_REPLACED, 
                after, oldNodes[nOldNodes-1], newNodes[nNewNodes-1]
            );
            handled = viewFactory.treeChanged(treeEvent, listenerIndex);
        }
        
        // The factory wants the whole element rebuilt, but the old nodes are no longer children of
        // it, so a rebuild would never reach them; they are detached here first.
        if (handled) {
            for (int i = 0; i < nOldNodes; ++i) {
                Node old = oldNodes[i];
                removeChildViewGadgets(element, old, listenerIndex);
                detachViewTree.run(old);
            }
            
            rebuildNodeView(element, listenerIndex);
        } else {
            if (nOldNodes == 1 && nNewNodes == 1) {
                Gadget beforeRemove =
                    removeChildViewGadgets(element, oldNodes[0], listenerIndex);
                detachViewTree.run(oldNodes[0]);
                
                Gadget afterRemove = attachViewTree.run(newNodes[0]);
                
                refreshGadget(beforeRemove, afterRemove);
            } else {
                // Refresh targets from every removed and every added node are merged, so one
                // gadget is refreshed at the end.
                Gadget toRefresh = null;
                
                for (int i = 0; i < nOldNodes; ++i) {
                    Node old = oldNodes[i];
                    Gadget g = removeChildViewGadgets(element, old, listenerIndex);
                    detachViewTree.run(old);
                    toRefresh = composeRefreshGadget(toRefresh, g);
                }

                for (int i = 0; i < nNewNodes; ++i) {
                    Node _new = newNodes[i];
                    Gadget g = attachViewTree.run(_new);
                    toRefresh = composeRefreshGadget(toRefresh, g);
                }
                
                if (toRefresh != null) {
                    refreshGadget(toRefresh);
                }
            }
        }

        if (!editSequence) {
            elementEditor.setEditedElement(null);
        }
    }
    
    /**
     * Merges two refresh targets. For example, siblings A and B under C merge into C. Once either
     * side is this view, or when no shared ancestor exists, the result is this view.
     */
    protected Gadget composeRefreshGadget(Gadget g1, Gadget g2) {
        if (g2 == null) {            
            return g1;
        } 
        if (g1 == null) {
            return g2;
        }
        if (g1 == g2 || g1 == this) {
            return g1;
        }
        
        Gadget ca = findCommonAncestor(g1, g2);
        return (ca == null) ? this : ca;
    }
    
    public void treeChanged(TreeEvent event, int listenerIndex) {
        Element element = event.getElementSource();
        if (element == null) {
            return;
        }

        // When the factory asks for a rebuild, a replaced or removed child is detached first
        // because it is no longer under `element` and the rebuild's traversal would not reach it.
        if (viewFactory.treeChanged(event, listenerIndex)) {
            switch (event.getType()) {
            case CHILD_REPLACED:
            case CHILD_REMOVED:
                Node old = event.getOldChild();
                removeChildViewGadgets(element, old, listenerIndex);
                detachViewTree.run(old);
                break;
            default:
                break;
            }
            
            rebuildNodeView(element, listenerIndex);
        } else {
            // Without a rebuild, only the changed child's gadgets are removed or added, and the
            // gadgets that report a change are refreshed.
            switch (event.getType()) {
            case CHILD_REPLACED:
                Node old = event.getOldChild();
                Gadget beforeRemove =
                    removeChildViewGadgets(element, old, listenerIndex);
                detachViewTree.run(old);
                
                Gadget afterRemove = attachViewTree.run(event.getNewChild());
                
                refreshGadget(beforeRemove, afterRemove);
                break;
            case CHILD_REMOVED:
                old = event.getOldChild();
                Gadget g = removeChildViewGadgets(element, old, listenerIndex);
                detachViewTree.run(old);
                if (g != null) {
                    refreshGadget(g);
                }
                break;
            case CHILD_ADDED:
                g = attachViewTree.run(event.getNewChild());
                if (g != null) {
                    refreshGadget(g);
                }
                break;
            default:
                break;
            }
        }

        if (!editSequence) {
            elementEditor.setEditedElement(null);
        }
    }
    
    public void eventHappened(DocumentEvent event, int listenerIndex) {
        if (!(event instanceof PropertyEvent)) {
            return;
        }

        PropertyEvent event2 = (PropertyEvent) event;
        // Only a change of the document's own source URL matters, and only when old and new values
        // differ; it rebuilds the whole view.
        if (event2.getName() == com.obdelio.xml.doc.Constants.SOURCE_URL_PROPERTY && 
            event2.getSource() == document) {
            
            Object basePath1 = event2.getOldValue();
            Object basePath2 = event2.getNewValue();
            if (!ObjectUtil.equals(basePath1, basePath2)) {
                // The source URL has changed: rebuild the whole view.

                rebuildView(document.getRootElement());
            }
        }
    }

    public void textChanged(TextEvent event, int listenerIndex) {
        TextNodeView textView = (TextNodeView)
            event.getTextSource().getDocumentListenerData(listenerIndex);
        if (textView == null) {
            return;
        }

        // Inside an edit sequence, the change is merged into the pending refresh instead of being
        // applied now.
        if (editSequence) {
            Gadget g = findRefreshedGadget(textView, listenerIndex);
            if (g != null) {
                refreshGadget(g);
            }
            return;
        }

        switch (event.getType()) {
        case TEXT_INSERTED:
            String string = event.getNewString();
            // A one-character insertion or deletion is passed to the view to update incrementally;
            // longer changes refresh the enclosing gadget right away.
            if (string.length() == 1) {
                textView.charInserted(string.charAt(0), event.getOffset());
            } else {
                Gadget g = findRefreshedGadget(textView, listenerIndex);
                if (g != null) {
                    g.refresh();
                }
            }
            break;
        case TEXT_DELETED:
            string = event.getOldString();
            if (string.length() == 1) {
                textView.charDeleted(string.charAt(0), event.getOffset());
            } else {
                Gadget g = findRefreshedGadget(textView, listenerIndex);
                if (g != null) {
                    g.refresh();
                }
            }
            break;
        default:
            {
                Gadget g = findRefreshedGadget(textView, listenerIndex);
                if (g != null) {
                    g.refresh();
                }
            }
            break;
        }
    }

    /**
     * No gadgets gives null and one gives itself. With several gadgets that all share one parent,
     * that parent is returned. Otherwise their common ancestor is returned, falling back to this
     * view when none exists or the shared parent is null.
     */
    protected Gadget findRefreshedGadget(NodeView nodeView, int listenerIndex) {
        // Discover the refreshed gadget(s).

        gadgetList.removeAll();
        nodeView.getGadgets(gadgetList, listenerIndex);

        int size = gadgetList.size;
        Gadget[] list = gadgetList.list;

        Gadget g;
        
        switch (size) {
        case 0:
            return null;
        case 1:
            return list[0];
        default:
            g = list[0].parent;
            
            for (int i = 1; i < size; ++i) {
                if (list[i].parent == g) {
                    continue;
                }
                
                g = list[0];
                
                for (i = 1; i < size; ++i) {
                    g = findCommonAncestor(g, list[i]);
                    if (g == null) {
                        // Should not occur.
                        break;
                    }
                }
                
                break;
            }
            
            if (g == null) {
                g = this;
            }
            
            break;
        }

        return g;
    }

    /**
     * Outside an edit sequence the gadget refreshes at once. Inside, `refreshRoot` grows to cover
     * it: A then B under C makes C the target, and once the target is this view, further calls
     * change nothing.
     */
    protected void refreshGadget(Gadget g) {
        if (!editSequence) {
            g.refresh();
            return;
        }

        // Accumulate all gadgets which must be refreshed
        // during this EditEvent sequence.

        if (refreshRoot == null) {
            refreshRoot = g;
            return;
        }

        if (refreshRoot == g || refreshRoot == this) {
            return;
        }

        Gadget ca = findCommonAncestor(refreshRoot, g);
        refreshRoot = (ca == null) ? this : ca;
    }

    /**
     * First checks whether `g1` is `g2` or one of its ancestors; otherwise it walks up from `g2`
     * and returns the first gadget that also appears in `g1`'s ancestor list. Null means the two
     * are in unrelated trees.
     */
    protected static final Gadget findCommonAncestor(Gadget g1, Gadget g2) {
        for (Gadget g = g2; g != null; g = g.parent) {
            if (g == g1) {
                return g1;
            }
        }

        Gadget[] g1Ancestors = g1.getAncestors();

        for (Gadget g = g2; g != null; g = g.parent) {
            for (int i = g1Ancestors.length-1; i >= 0; --i) {
                if (g == g1Ancestors[i]) {
                    return g;
                }
            }
        }

        return null;
    }

    // Public MarkChangeListener interface.
    
    public void markChanged(MarkChangeEvent event) {
        // `damaged` collects every bounds touched by this batch, so one repaint covers all of
        // them. The per-role bounds below let the scroll step reuse layouts computed here.
        damaged.height = damaged.width = damaged.y = damaged.x = 0;
        
        boolean textSelectionMarkChanged = false;
        Rectangle dotCaretBounds = null;
        Rectangle dotMarkBounds = null;
        Rectangle selected1Bounds = null;
        Rectangle selected2Bounds = null;
        
        for (MarkChangeEvent.Change change : event.getChanges()) {
            Object markId = change.mark.getId();
            
            switch (change.type) {
            case TEXT_LOCATION_ADDED:
            case NODE_MARK_ADDED:
                {
                    // The new highlight is laid out immediately, so its bounds can join the
                    // damaged area and be reused for scrolling. Any change to DOT resets `magicX`
                    // to -1, the same value `setDocument` gives it.
                    Highlight h = highlightFactory.createHighlight(change.mark);
                    if (h != null) {
                        addHighlight(h);
                        
                        Mark mark = h.getMark();
                        
                        // A two-Mark highlight is registered under the
                        // ids of both of its marks.
                        
                        putHighlight(mark.getId(), h);
                        
                        Mark mark2 = h.getMark2();
                        if (mark2 != null) {
                            putHighlight(mark2.getId(), h);
                        }
                        
                        Rectangle deviceBounds = h.relayout();
                        AWTUtil.union(damaged, deviceBounds);
                        
                        if (markId == "DOT") {
                            if (mark2 == null) {
                                dotCaretBounds = deviceBounds;
                            } else {
                                dotMarkBounds = deviceBounds;
                            }
                            textSelectionMarkChanged = true;
                            magicX = -1;
                        } else if (markId == "MARK") {
                            dotMarkBounds = deviceBounds;
                            textSelectionMarkChanged = true;
                        } else if (markId == "SELECTED") {
                            if (mark2 == null) {
                                selected1Bounds = deviceBounds;
                            } else {
                                selected2Bounds = deviceBounds;
                            }
                            textSelectionMarkChanged = true;
                        } else if (markId == "SELECTED2") {
                            selected2Bounds = deviceBounds;
                            textSelectionMarkChanged = true;
                        }
                    }
                }
                break;
        
            case TEXT_LOCATION_MOVED:
            case NODE_MARK_MOVED:
                {
                    Highlight[] array = idToHighlights.get(markId);
                    if (array != null) {
                        for (Highlight h : array) {
                            // A moved mark damages both where its highlights were and where they
                            // are after relayout.
                            Rectangle deviceBounds = h.getBounds(); // old
                            AWTUtil.union(damaged, deviceBounds);
                            
                            deviceBounds = h.relayout(); // new
                            AWTUtil.union(damaged, deviceBounds);
                            
                            if (markId == "DOT") {
                                if (h.getMark2() == null) {
                                    dotCaretBounds = deviceBounds;
                                } else {
                                    dotMarkBounds = deviceBounds;
                                }
                                textSelectionMarkChanged = true;
                                magicX = -1;
                            } else if (markId == "MARK") {
                                dotMarkBounds = deviceBounds;
                                textSelectionMarkChanged = true;
                            } else if (markId == "SELECTED") {
                                if (h.getMark2() == null) {
                                    selected1Bounds = deviceBounds;
                                } else {
                                    selected2Bounds = deviceBounds;
                                }
                                textSelectionMarkChanged = true;
                            } else if (markId == "SELECTED2") {
                                selected2Bounds = deviceBounds;
                                textSelectionMarkChanged = true;
                            }
                        }
                    }
                }
                break;
        
            case TEXT_LOCATION_REMOVED:
            case NODE_MARK_REMOVED:
                {
                    // A two-Mark highlight is unregistered from the
                    // ids of both of its marks.
                    
                    Highlight[] array = idToHighlights.remove(markId);
                    if (array != null) {
                        for (Highlight h : array) {
                            Rectangle deviceBounds = h.getBounds();
                            AWTUtil.union(damaged, deviceBounds);

                            Mark mark = h.getMark();
                            unputHighlight(mark.getId(), h);

                            Mark mark2 = h.getMark2();
                            if (mark2 != null) {
                                unputHighlight(mark2.getId(), h);
                            }
                            
                            removeHighlight(h);
                            h.dispose();
                            
                            if (markId == "DOT") {
                                dotCaretBounds = dotMarkBounds = null;
                                textSelectionMarkChanged = true;
                                magicX = -1;
                            } else if (markId == "MARK") {
                                dotMarkBounds = null;
                                textSelectionMarkChanged = true;
                            } else if (markId == "SELECTED") {
                                selected1Bounds = selected2Bounds = null;
                                textSelectionMarkChanged = true;
                            } else if (markId == "SELECTED2") {
                                selected2Bounds = null;
                                textSelectionMarkChanged = true;
                            }
                        }
                    }
                }
                break;
            }
        }
        
        if (damaged.width > 0 && damaged.height > 0) {
            repaintDamaged(damaged.x, damaged.y, damaged.width, damaged.height);
        }
        
        if (!textSelectionMarkChanged) {
            return;
        }
        
        // Selection changed, make an approximative "interest spot" visible.

        if (masterView) {
            Rectangle r = null;

            NodeMark selected2 = markManager.getSelected2();
            if (selected2 != null) {
                r = modelToView(selected2.getNode());
            } else {
                NodeMark selected = markManager.getSelected();
                if (selected != null) {
                    if (selected1Bounds != null) {
                        r = selected1Bounds;
                    } else {
                        r = modelToView(selected.getNode());
                    }
                }
            }
            
            if (r != null && (r.width <= 0 || r.height <=0)) {
                r = null;
            }
            
            if (markManager.getDot() != null && dotCaretBounds == null) {
                dotCaretBounds = getCaretBounds();
            }
            if (dotCaretBounds != null && 
                (dotCaretBounds.width <= 0 || dotCaretBounds.height <=0)) {
                dotCaretBounds = null;
            }

            if (r == null || (dotCaretBounds != null && r.intersects(dotCaretBounds))) {
                r = dotCaretBounds;
            }

            if (r != null) {
                makeRectangleVisible(
                    r.x, r.y, r.width, r.height
                );
            }
        } else {
            // A non-master view centres on the current selection: the text selection, then a node
            // range, then a single node. It falls back to the caret when nothing visible is
            // selected.
            Rectangle r = null;
            TextLocation dot = null;
            
            dot = markManager.getDot();
            TextLocation mark = markManager.getMark();
            if (mark != null && dot != null &&
                (mark.getTextNode() != dot.getTextNode() || 
                 mark.getOffset() != dot.getOffset())) {
                // Text selection
                if (dotMarkBounds != null) {
                    r = dotMarkBounds;
                } else {
                    r = getTextSelectionBounds();
                }
            } else {
                NodeMark selected = markManager.getSelected();
                if (selected != null) {
                    NodeMark selected2 = markManager.getSelected2();
                    if (selected2 != null && 
                        selected2.getNode() != selected.getNode()) {
                        // Hybrid node selection
                        if (selected2Bounds != null) {
                            r = selected2Bounds;
                        } else {
                            r = getNodeSelectionBounds();
                        }
                    } else {
                        // Single node selection
                        if (selected1Bounds != null) {
                            r = selected1Bounds;
                        } else {
                            r = getNodeSelectionBounds();
                        }
                    }
                }
            }

            if (r == null || r.width <= 0 || r.height <= 0) {
                if (dot != null) {
                    // Nothing (more) is selected, make caret visible.
                    if (dotCaretBounds != null) {
                        r = dotCaretBounds;
                    } else {
                        r = getCaretBounds();
                    }
                }
            }
            
            if (r != null && r.width > 0 && r.height > 0) {
                centerRectangle(r, true, true, true);
            }
        }
    }
    
    /**
     * Builds a new array instead of changing the old one, so an array already handed out by
     * `getAllHighlights` keeps its contents.
     */
    protected void addHighlight(Highlight h) {
        int size = highlights.length;
        Highlight[] newHighlights = new Highlight[size + 1];
        System.arraycopy(highlights, 0, newHighlights, 0, size);
        newHighlights[size] = h;

        highlights = newHighlights;
    }
    
    /**
     * Compares by identity; a highlight not present is ignored. Removing b from [a, b, c] copies
     * [a] and then [c], giving [a, c].
     */
    protected void removeHighlight(Highlight h) {
        int removedAt = -1;

        int size = highlights.length;
        for (int i = 0; i < size; ++i) {
            if (highlights[i] == h) {
                removedAt = i;
                break;
            }
        }
        
        if (removedAt >= 0) {
            Highlight[] newHighlights = new Highlight[size - 1];
            
            if (removedAt > 0) {
                System.arraycopy(highlights, 0, newHighlights, 0, removedAt);
            }
            
            if (removedAt + 1 < size) {
                System.arraycopy(
                    highlights, removedAt+1, 
                    newHighlights, removedAt, 
                    size - removedAt - 1
                );
            }

            highlights = newHighlights;
        }
    }
    
    /**
     * Appends to the id's array by copying it, creating a one-element array for a new id.
     */
    protected void putHighlight(Object markId, Highlight h) {
        Highlight[] array = idToHighlights.get(markId);
        if (array == null) {
            array = new Highlight[] { h };
        } else {
            int size = array.length;
            Highlight[] newArray = new Highlight[size + 1];
            System.arraycopy(array, 0, newArray, 0, size);
            newArray[size] = h;

            array = newArray;
        }

        idToHighlights.put(markId, array);
    }

    /**
     * Removing the last highlight of an id drops the key, so lookups for ids without highlights
     * return null, as the callers expect.
     */
    protected void unputHighlight(Object markId, Highlight h) {
        Highlight[] array = idToHighlights.get(markId);
        if (array == null) {
            return;
        }

        int removedAt = -1;

        int size = array.length;
        for (int i = 0; i < size; ++i) {
            if (array[i] == h) {
                removedAt = i;
                break;
            }
        }
        
        if (removedAt < 0) {
            return;
        }
        
        if (size == 1) {
            idToHighlights.remove(markId);
            return;
        }

        Highlight[] newArray = new Highlight[size - 1];

        if (removedAt > 0) {
            System.arraycopy(array, 0, newArray, 0, removedAt);
        }
        
        if (removedAt + 1 < size) {
            System.arraycopy(
                array, removedAt+1, 
                newArray, removedAt, 
                size - removedAt - 1
            );
        }

        idToHighlights.put(markId, newArray);
    }

    public void setMasterView(boolean masterView) {
        this.masterView = masterView;
    }

    public boolean isMasterView() {
        return masterView;
    }

    // Printed and painted public API.

    public void print(Graphics g) {
        // Printing paints gadgets, then highlights below the text, then the text, then highlights
        // above it. Highlights that are not printable are filtered into a trimmed copy, and layout
        // is forced.
        super.print(g);

        boolean someNonPrintable = false;
        for (Highlight h : highlights) {
            if (!h.isPrintable()) {
                someNonPrintable = true;
                break;
            }
        }

        Highlight[] array;
        if (!someNonPrintable) {
            array = highlights;
        } else {
            array = new Highlight[highlights.length];
            
            int n = 0;
            for (Highlight h : highlights) {
                if (h.isPrintable()) {
                    array[n++] = h;
                }
            }
            
            if (n != array.length) {
                array = ArrayUtil.trimToSize(array, n);
            }
        }
        
        Rectangle clip = g.getClipBounds();
        paintHighlights(array, false, true, g, clip);

        paintText(this, g);

        paintHighlights(array, true, true, g, clip);
    }

    public void repaint(int x, int y, int width, int height, boolean layout) {
        if (layout) {
            // The layout request is remembered until the next paint, which then relays out every
            // highlight.
            newLayout = true;
        }

        super.repaint(x, y, width, height, layout);
    }

    public void paint(Graphics g) {
        // Layering goes gadgets, highlights below text, text, highlights above text, then the
        // compose area on top. `newLayout` is cleared only after both highlight passes used it.
        super.paint(g);

        Rectangle clip = g.getClipBounds();
        paintHighlights(highlights, false, newLayout, g, clip);

        paintText(this, g);

        paintHighlights(highlights, true, newLayout, g, clip);
        newLayout = false;

        if (composeArea != null) {
            composeArea.paint(g);
        }
    }

    /**
     * Each highlight is drawn in one pass only, according to `isAboveText`. Highlights whose
     * bounds do not overlap the clip are skipped; with no clip, all are painted.
     */
    protected static final void paintHighlights(
        Highlight[] highlights, 
        boolean aboveText, boolean layout,
        Graphics g, Rectangle clip) {

        for (Highlight h : highlights) {
            if (h.isAboveText() != aboveText) {
                continue;
            }

            Rectangle bounds;

            if (layout) {
                bounds = h.relayout();
            } else {
                bounds = h.getBounds();
            }

            if (clip != null) {
                if (!(bounds.x < clip.x + clip.width && 
                      bounds.y < clip.y + clip.height &&
                      bounds.x + bounds.width > clip.x && 
                      bounds.y + bounds.height > clip.y)) {
                    continue;
                }
            }

            h.paint(g);
        }
    }

    /**
     * Walks containers recursively, translating and clipping through `Graphics.create`. Each
     * graphics copy is disposed in `finally`, even when painting throws.
     */
    protected static final void paintText(GadgetContainer gc, Graphics g) {
        Rectangle clip = g.getClipBounds();
        final int width = gc.width;

        for (Gadget child : gc.getChildren()) {
            if (child instanceof TextNodeViewText) {
                if (clip != null) {
                    if (!(child.x < clip.x + clip.width && 
                          child.y < clip.y + clip.height &&
                          child.x + child.width > clip.x && 
                          child.y + child.height > clip.y)) {
                        continue;
                    }
                }

                // Text may be painted up to the right edge of the container.
                Graphics gg = g.create(
                    child.x, child.y, width - child.x, child.height
                );
                try {
                    ((TextNodeViewText) child).paintText(gg);
                } finally {
                    gg.dispose();
                }
            } else if (child instanceof GadgetContainer) {
                if (clip == null || (
                        child.x < clip.x + clip.width && 
                        child.y < clip.y + clip.height &&
                        child.x + child.width > clip.x && 
                        child.y + child.height > clip.y)) {
                    Graphics gg = g.create(
                        child.x, child.y, child.width, child.height
                    );
                    try {
                        paintText((GadgetContainer) child, gg);
                    } finally {
                        gg.dispose();
                    }
                }
            }
        }
    }

    // Event handling.

    public boolean grabsMouseButton(MouseEvent e) {
        return bindings.grabsMouseButton(e);
    }

    public void handleMouseEvent(MouseEvent e) {
        bindings.handleMouseEvent(e);
    }

    public boolean handleKeyEvent(KeyEvent e) {
        // Bindings get the first chance; only typed characters while editable fall through to
        // insertion.
        if (bindings.handleKeyEvent(e)) {
            return true;
        }
        
        if (e.getID() != KeyEvent.KEY_TYPED || !editable) {
            return false;
        }

        int modifiers = e.getModifiers();
        
        // Filter out control and accelerator keys.
        boolean ok;
	// Outside macOS a character is accepted when Ctrl and Alt are both pressed or both released,
	// so Ctrl alone or Alt alone is rejected. On macOS, any Ctrl or Meta rejects it.
	if (!SystemUtil.IS_MAC_OS) {
	    ok = ((modifiers & InputEvent.ALT_MASK) != 0) == 
                 ((modifiers & InputEvent.CTRL_MASK) != 0);
        } else {
	    ok = (modifiers & 
                  (InputEvent.CTRL_MASK|InputEvent.META_MASK)) == 0;
        }
        
        if (ok) {
            char keyChar = e.getKeyChar();
            // Codes 32 to 126 and 160 to 255 reuse the cached one-character strings. Codes 127 to
            // 159 fall through and return false.
            if ((keyChar >= FIRST_KEY_CHAR1 && keyChar <= LAST_KEY_CHAR1) || 
                (keyChar >= FIRST_KEY_CHAR2 && keyChar <= LAST_KEY_CHAR2)) {
                
                String commandName = null;
                
                // Listeners are asked before inserting, with status UNKNOWN; a veto returns false
                // without inserting. After the insertion they hear EXECUTED under the same command
                // name.
                if (commandListeners != null) {
                    commandName = overwriteMode ? "overwriteString" : "insertString";

                    if (!notifyCommandListeners(
                            commandName, Character.toString(keyChar), 
                            -1, -1, CommandEvent.Status.UNKNOWN, null)) {
                        return false;
                    }
                }

                insertString(charStrings[keyChar], overwriteMode);

                if (commandListeners != null) {
                    notifyCommandListeners(
                        commandName, Character.toString(keyChar), 
                        -1, -1, CommandEvent.Status.EXECUTED, null);
                }
                
                return true;
            } else if ((keyChar > LAST_KEY_CHAR2 && 
                        keyChar <= '\ud7ff') || 
                       (keyChar >= '\ue000' && 
                        keyChar <= '\ufffd')) {
                // High/low surrogates are not supported.
                
                String commandName = null;
                
                if (commandListeners != null) {
                    commandName = overwriteMode ? "overwriteString" : "insertString";

                    if (!notifyCommandListeners(
                            commandName, Character.toString(keyChar), 
                            -1, -1, CommandEvent.Status.UNKNOWN, null)) {
                        return false;
                    }
                }

                // Characters above 255 are wrapped in the reused one-element buffer. For example,
                // U+20AC takes this path while U+00E9 uses the cache.
                chars1[0] = keyChar;
                insertString(new String(chars1, 0, 1), overwriteMode);

                if (commandListeners != null) {
                    notifyCommandListeners(
                        commandName, Character.toString(keyChar), 
                        -1, -1, CommandEvent.Status.EXECUTED, null);
                }
                
                return true;
            }
        }
        
        return false;
    }

    public boolean isAppEventHandler(AppEvent e) {
        return bindings.isAppEventHandler(e);
    }

    public Object handleAppEvent(AppEvent e) {
        return bindings.handleAppEvent(e);
    }
    
    // Notification of command execution.
    
    public void addCommandListener(CommandListener l) {
        // Registering the same listener twice does nothing. A new array is built on each change,
        // so a notification loop holding the old array is unaffected.
        if (commandListeners == null) {
            commandListeners = new CommandListener[] { l };
        } else {
            if (indexOfCommandListener(l) >= 0) {
                return;
            }

            // Append to commandListeners.
            CommandListener[] newListeners = new CommandListener[commandListeners.length + 1];
            System.arraycopy(commandListeners, 0, newListeners, 0, commandListeners.length);
            newListeners[commandListeners.length] = l;

            commandListeners = newListeners;
        }
    }

    /**
     * Identity search from the end; -1 when absent. `commandListeners` must be non-null here.
     */
    protected int indexOfCommandListener(CommandListener l) {
        for (int i = commandListeners.length-1; i >= 0; --i) {
            if (commandListeners[i] == l) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Removing the last listener sets the array back to null, which the notify methods and
     * `hasCommandListeners` treat as having no listeners.
     */
    public void removeCommandListener(CommandListener l) {
        if (commandListeners == null) {
            // Nothing to remove.
            return;
        }
        
        int removedAt = indexOfCommandListener(l);
        if (removedAt < 0) {
            // No such listener.
            return;
        }

        if (commandListeners.length == 1) {
            commandListeners = null;
            return;
        }

        CommandListener[] newListeners = 
            new CommandListener[commandListeners.length - 1];
        
        if (removedAt > 0) {
            System.arraycopy(
                commandListeners, 0, 
                newListeners, 0, 
                removedAt
            );
        }
        
        if (removedAt + 1 < commandListeners.length) {
            System.arraycopy(
                commandListeners, removedAt+1, 
                newListeners, removedAt, 
                commandListeners.length - removedAt - 1
            );
        }

        commandListeners = newListeners;
    }
    
    /**
     * Never returns null: with no listeners it returns the shared empty array.
     */
    public CommandListener[] getCommandListeners() {
        if (commandListeners == null) {
            return NO_COMMAND_LISTENERS;
        } else {
            return commandListeners;
        }
    }
    
    public boolean hasCommandListeners() {
        return commandListeners != null;
    }
    
    public void notifyCommandListeners(
        String commandName, String parameter, int x, int y) {
        
        // Nothing to do when there are no registered listeners.

        if (commandListeners == null) {
            // Unknown command names and an empty listener set are silently ignored.
            return;
        }

        Command command = Commands.getCommand(commandName);
        if (command == null) {
            return;
        }
        
        notifyCommandListeners(command, parameter, x, y);
    }
    
    public void notifyCommandListeners(
        Command command, String parameter, int x, int y) {
        
        // The EXECUTED notice follows only when no listener vetoed; a veto has already sent VETOED
        // to every `commandExecuted`.
        if (notifyCommandListeners(command, parameter, x, y, 
                                   CommandEvent.Status.UNKNOWN, null)) {
            notifyCommandListeners(command, parameter, x, y, 
                                   CommandEvent.Status.EXECUTED, null);
        }
    }
    
    public boolean notifyCommandListeners(
        String commandName, String parameter, int x, int y,
        CommandEvent.Status status, Object result) {
        
        // With no listeners or an unknown command there is nothing to veto, so true is returned.
        if (commandListeners == null) {
            return true;
        }

        Command command = Commands.getCommand(commandName);
        if (command == null) {
            return true;
        }
        
        return notifyCommandListeners(command, parameter, x, y, 
                                      status, result);
    }
    
    public boolean notifyCommandListeners(
        Command command, String parameter, int x, int y,
        CommandEvent.Status status, Object result) {
        
        if (commandListeners == null) {
            return true;
        }

        // A single event object is reused for every notification, so listeners must not keep it
        // once they return.
        commandEvent.command = command;
        commandEvent.parameter = parameter;
        commandEvent.x = x;
        commandEvent.y = y;
        commandEvent.status = status;
        commandEvent.result = result;
        
        return notifyCommandListeners(commandEvent);
    }
    
    /**
     * Before execution every listener is asked, even after one has vetoed, in reverse order of
     * registration. A veto turns the event into VETOED and reports it to all `commandExecuted`.
     * Returns false exactly when a listener vetoed.
     */
    public boolean notifyCommandListeners(CommandEvent e) {
        CommandListener[] l = commandListeners;
        if (l == null) {
            return true;
        }
        
        boolean executed = (e.status != CommandEvent.Status.UNKNOWN);

        boolean veto = false;

        if (!executed) {
            // Before execution, ask every listener whether it vetoes
            // the command.

            for (int i = l.length-1; i >= 0; --i) {
                if (!l[i].executingCommand(e)) {
                    veto = true;
                }
            }
            
            if (veto) {
                e.status = CommandEvent.Status.VETOED;
                executed = true; // Simulate execution
            }
        }

        if (executed) {
            for (int i = l.length-1; i >= 0; --i) {
                l[i].commandExecuted(e);
            }
        }

        return !veto;
    }
    
    public DocumentView(Container peer) {
        // Field initializers run after `super(peer)` returns, so `editable` is already true here
        // and `replaceBindings` also stores the editor defaults as the bindings to restore. The
        // factories come from overridable methods so a subclass can supply others.
        super(peer);

        viewFactory = createViewFactory();
        highlightFactory = createHighlightFactory();
        bindings = new Bindings(this, NO_BINDINGS);
        
        replaceBindings(DefaultBindingSpecs.EDITOR);
        
        commandEvent = new CommandEvent(
            this, null, null, -1, -1, 
            CommandEvent.Status.UNKNOWN, null
        );
    }
    
    protected EventDispatcher createEventDispatcher() {
        return new DocumentViewEventDispatcher(this);
    }
    
    protected ViewFactory createViewFactory() {
        return new TreeViewFactory(this);
    }
    
    protected HighlightFactory createHighlightFactory() {
        return new BasicHighlightFactory(this);
    }
    
    /**
     * Created on first use; after that `setDocument` and `paint` include it.
     */
    protected ComposeArea getComposeArea() {
        if (composeArea == null) {
            composeArea = new ComposeArea(this);
        }
        
        return composeArea;
    }

    // Internal helpers coded as nested classes.
    
    protected final class ViewTreeAttacher
        extends Traversal.HandlerBase {

        public Gadget run(Node node) {
            viewIndex = document.indexOfDocumentListener(DocumentView.this, true);

            Element parent = node.getParentElement();
            if (parent != null) {
                ElementView parentView = (ElementView)
                    parent.getDocumentListenerData(viewIndex);
                // A node whose parent element has no view gets no views either.
                if (parentView == null) {
                    // Parent of node is not displayed. Nothing to attach.
                    return null;
                }
                
                stack.push(parentView);
            }
            
            // The stack is emptied in `finally`, so an exception cannot leave stale element views
            // for the next run.
            refreshed = null;
            try {
                Traversal.traverse(node, this);
            } finally {
                while (!stack.empty()) {
                    stack.pop();
                }
            }
            
            Gadget g = refreshed;
            refreshed = null;
            return g;
        }
        
        /**
         * When the factory returns null, the traversal is told to leave the element, so its
         * subtree gets no views.
         */
        public Object enterElement(Element element) {
            ElementView parentView = stack.empty() ? null : stack.peek();
            ElementView elementView = viewFactory.createElementView(element, parentView);
            if (elementView == null) {
                return Traversal.LEAVE_ELEMENT;
            }
            
            stack.push(elementView);
            return null;
        }
        
        /**
         * The view is stored in the node's listener slot before its gadgets join the enclosing
         * element's view, whose reported gadget becomes the refresh candidate.
         */
        public Object processText(Text text) {
            ElementView elementView = stack.empty() ? null : stack.peek();
            TextNodeView textView = viewFactory.createTextView(text, elementView);
            if (textView != null) {
                text.setDocumentListenerData(viewIndex, textView);
                
                refreshed = elementView.addChildViewGadgets(textView, viewIndex);
            }
            
            return null;
        }
        
        public Object processComment(Comment comment) {
            ElementView elementView = stack.empty() ? null : stack.peek();
            TextNodeView textView = viewFactory.createCommentView(comment, elementView);
            if (textView != null) {
                comment.setDocumentListenerData(viewIndex, textView);
                
                refreshed = elementView.addChildViewGadgets(textView, viewIndex);
            }
            
            return null;
        }
        
        public Object processPI(ProcessingInstruction pi) {
            ElementView elementView = stack.empty() ? null : stack.peek();
            TextNodeView textView = viewFactory.createProcessingInstructionView(pi, elementView);
            if (textView != null) {
                pi.setDocumentListenerData(viewIndex, textView);
                
                refreshed = elementView.addChildViewGadgets(textView, viewIndex);
            }
            
            return null;
        }
        
        /**
         * An element's view is stored and added to its parent only on leave, once all its children
         * have been attached.
         */
        public Object leaveElement(Element element) {
            ElementView elementView = stack.peek();
            stack.pop();
            
            ElementView parentView = stack.empty() ? null : stack.peek();
            
            element.setDocumentListenerData(viewIndex, elementView);
            
            if (parentView == null) {
                // Root element: its view becomes the content of this view.
                gadgetList.removeAll();
                elementView.getGadgets(gadgetList, viewIndex);
                
                if (getChildCount() > 0) {
                    removeChild(0);
                }
                
                if (gadgetList.size > 0) {
                    addChild(gadgetList.list[gadgetList.size-1]);
                }
                
                refreshed = DocumentView.this;
            } else {
                refreshed = parentView.addChildViewGadgets(elementView, viewIndex);
            }
            
            return null;
        }
        
        private Stack <ElementView> stack = new Stack <ElementView> ();
        private int viewIndex;
        private Gadget refreshed;
    }
    
    /**
     * Tells every view in the subtree that it is being detached and clears each node's listener
     * slot. Subtrees below an element without a view are skipped.
     */
    protected final class ViewTreeDetacher
        extends Traversal.HandlerBase {

        public void run(Node node) {
            viewIndex = document.indexOfDocumentListener(DocumentView.this, true);
            
            NodeView nodeView = (NodeView)
                node.getDocumentListenerData(viewIndex);
            if (nodeView == null) {
                return;
            }
            
            Traversal.traverse(node, this);
        }
        
        public Object enterElement(Element element) {
            ElementView elementView = (ElementView)
                element.getDocumentListenerData(viewIndex);
            if (elementView == null) {
                return Traversal.LEAVE_ELEMENT;
            }
            
            elementView.detachingFromModel(document, viewIndex);
            return null;
        }
        
        public Object processText(Text text) {
            NodeView textView = (NodeView) 
                text.getDocumentListenerData(viewIndex);
            if (textView != null) {
                textView.detachingFromModel(document, viewIndex);
                text.setDocumentListenerData(viewIndex, null);
            }
            return null;
        }
        
        public Object processComment(Comment comment) {
            NodeView textView = (NodeView) 
                comment.getDocumentListenerData(viewIndex);
            if (textView != null) {
                textView.detachingFromModel(document, viewIndex);
                comment.setDocumentListenerData(viewIndex, null);
            }
            return null;
        }
        
        public Object processPI(ProcessingInstruction pi) {
            NodeView textView = (NodeView) 
                pi.getDocumentListenerData(viewIndex);
            if (textView != null) {
                textView.detachingFromModel(document, viewIndex);
                pi.setDocumentListenerData(viewIndex, null);
            }
            return null;
        }
        
        public Object leaveElement(Element element) {
            // The element's slot is cleared on leave, after its children were detached.
            element.setDocumentListenerData(viewIndex, null);
            return null;
        }

        private int viewIndex;
    }

    /**
     * Typed characters in [32, 126] and [160, 255] use the cached strings in `charStrings`.
     */
    protected static final int SPACE_CHAR = 32;
    protected static final int FIRST_KEY_CHAR1 = SPACE_CHAR;
    protected static final int LAST_KEY_CHAR1 = 126;
    protected static final int NBSP_CHAR = 160;
    protected static final int FIRST_KEY_CHAR2 = NBSP_CHAR;
    protected static final int LAST_KEY_CHAR2 = 255;

    /**
     * Static, so it applies to every view the next time it turns read-only; null restores the
     * browser defaults.
     */
    public static void setBindingSpecsWhenNotEditable(BindingSpec[] specs) {
        if (specs == null) {
            specs = DefaultBindingSpecs.BROWSER;
        }
        
        bindingSpecsWhenNotEditable = specs;
    }
    
    public static BindingSpec[] getBindingSpecsWhenNotEditable() {
        return bindingSpecsWhenNotEditable;
    }
    
    // *Attributes*.
    
    protected ViewFactory viewFactory;
    protected HighlightFactory highlightFactory;
    
    /**
     * `bindings` is the active delegate, and `bindingsWhenEditable` is the set restored when
     * editing is switched back on.
     */
    protected Bindings bindings;
    protected Bindings bindingsWhenEditable;
    protected boolean editable = true;
    protected boolean showingMarks = true;
    protected boolean overwriteMode = false;
    
    /**
     * Null rather than empty when there are no listeners; the notify methods use this as a fast
     * check.
     */
    protected CommandListener[] commandListeners = null;
    static protected final CommandListener[] NO_COMMAND_LISTENERS = 
        new CommandListener[0];
    
    protected Document document = null;
    protected MarkManager markManager = null;
    protected UndoManager undoManager = null;
    protected CommandHistory commandHistory = null;
    
    protected static final Highlight[] NO_HIGHLIGHTS = new Highlight[0];
    /**
     * Replaced, never changed in place, on every add or remove. `idToHighlights` maps each mark id
     * to the highlights that use that mark.
     */
    protected Highlight[] highlights = NO_HIGHLIGHTS;
    protected HashMap <Object, Highlight[]> idToHighlights = new HashMap <Object, Highlight[]> ();
    
    /**
     * Chooses the scrolling strategy in `markChanged`: scroll into view when true, centre when
     * false.
     */
    protected boolean masterView = true;
    
    /**
     * `editSequence` is true between `editStarted` and `editCompleted`; `refreshRoot` is the
     * merged gadget to refresh when the sequence ends.
     */
    protected boolean editSequence = false;
    protected Gadget refreshRoot = null;
    
    protected int magicX = -1;
    
    /**
     * Set by a layout repaint; tells the next `paint` to relay out highlights instead of reusing
     * their bounds.
     */
    protected boolean newLayout = false;
    
    protected TextEditor textEditor = new TextEditor();
    protected ElementEditor elementEditor = new ElementEditor();
    
    protected ViewTreeAttacher attachViewTree = new ViewTreeAttacher();
    protected ViewTreeDetacher detachViewTree = new ViewTreeDetacher();
    
    protected ComposeArea composeArea;
    
    static protected final Binding[] NO_BINDINGS = new Binding[0];

    /**
     * Scratch objects shared by many methods. A rectangle returned from `rect` or a list filled in
     * `rectList` is valid only until the next call that uses them.
     */
    protected GadgetListImpl gadgetList = new GadgetListImpl();
    protected Point point = new Point();
    /**
     * Target of `appendRectangle`; set by the single-offset `modelToView` before it asks a text
     * gadget for a caret rectangle.
     */
    protected Rectangle appendRect = null;
    protected TextRangeList rangeList = new TextRangeList();
    protected TextCollector textCollector = new TextCollector();
    protected Rectangle rect = new Rectangle();
    protected RectangleListImpl rectList = new RectangleListImpl();
    protected TextOffset textOffset = new TextOffset();
    protected Rectangle damaged = new Rectangle();
    /**
     * Created once in the constructor and refilled for every notification.
     */
    protected CommandEvent commandEvent = null;
    protected TreeEvent treeEvent = new TreeEvent();
    
    protected static BindingSpec[] bindingSpecsWhenNotEditable = 
        DefaultBindingSpecs.BROWSER;

    protected char[] chars1 = new char[1];
    /**
     * Holds 1 + 255 = 256 one-character strings, one for each code from 0 to 255, built once when
     * the class loads.
     */
    static protected String[] charStrings = new String[1+LAST_KEY_CHAR2];
    static {
        char[] k = new char[1];
        for (int i = 0; i < charStrings.length; ++i) {
            k[0] = (char) i;
            charStrings[i] = new String(k, 0, 1);
        }
    }
}
