/*
 * Keeps registries of custom views attached to an XML document (counters, element and attribute
 * editors, name-pattern observers and XPath labels) and routes the document's change events to the
 * views each change concerns. Each registration is wrapped in an Info record, held in a per-kind
 * array with a has-flag. Views tied to a model element are also indexed by that element, so
 * deleting the element from the tree removes them. Between editStarted and editCompleted,
 * additions, removals and notifications are queued in pendingAdd, mustSweep and pendingNotify and
 * applied in one batch when the edit completes; outside an edit they take effect at once. Counter
 * actions per element live in an inner map, and XPath labels share one evaluation context through
 * an inner manager that also listens for context changes.
 */
package com.obdelio.xmledit.styledview;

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
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.TextEvent;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.doc.Traversal;
import com.obdelio.xml.doc.Tree;
import com.obdelio.xml.doc.TreeEvent;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.xpath.ExprContext;
import com.obdelio.xml.xpath.ExprContextImpl;
import com.obdelio.xmledit.edit.CommitChangesEvent;
import com.obdelio.xmledit.edit.ContextChangeEvent;
import com.obdelio.xmledit.edit.ContextChangeListener;
import com.obdelio.xmledit.edit.MarkManager;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Manages custom views: counters, element editors, xpath labels,...
 * 
 */
public final class CustomViewManager implements DocumentListener,
        Traversal.Handler {
    //--------------------------------------------------------------------
    // Inner classes
    //--------------------------------------------------------------------

    /**
     * Name pattern.
     */
    public static final class NamePattern {
        /**
         * Compared by identity against an element's namespace in match; null matches any
         * namespace.
         */
        public final Namespace namespace;
        /**
         * Compared with equals against an element's local name; null matches any local part.
         * Example: a pattern with a null namespace and local part "para" matches every element
         * named para, whatever its namespace.
         */
        public final String localPart;

        /**
         * Constructs a name pattern. null values are wildcards, i. e. a null
         * value matches any other value.
         */
        public NamePattern(Namespace namespace, String localPart) {
            this.namespace = namespace;
            this.localPart = localPart;
        }
    }

    /**
     * Lifecycle shared by every registered view: doAdd calls customViewAdded once the record is
     * built, and sweep or setDocument call customViewRemoved when the registration is dropped.
     */
    public interface CustomView {
        /**
         * Notifies the view that it has recently been added to this view
         * manager.
         */
        void customViewAdded();

        /**
         * Notifies the view that it has recently been removed from this view
         * manager.
         */
        void customViewRemoved();
    }

    /**
     * Counter identified by its name, updated when elements or attributes
     * change.
     */
    public static interface Counter extends CustomView {
        /**
         * Initializes element-to-counter actions. This method is called just
         * before customViewAdded(). Note that <em>map</em> values can be
         * manipulated (that is, modified) by this method.
         */
        void initElementToCounterActions(
                Map<Element, CounterAction[]> elementToCounterActions);

        /**
         * Updates this counter. Called by CustomViewManager when the counter
         * actions of its counter name may have changed.
         */
        void updateCounter();
    }

    /**
     * Counter tied to a model element. treeChanged calls counterChanged when element children of
     * the model's parent change, or, if the counter was added as hierarchical, when element
     * children of any element that isAncestorOf that parent change.
     */
    public static interface SimpleCounter extends CustomView {
        /**
         * Notifies this counter that document has changed. Called by
         * CustomViewManager only.
         */
        void counterChanged();
    }

    /**
     * The editor kinds under this interface are the ones eventHappened asks to commit when a
     * CommitChangesEvent arrives.
     */
    public static interface CustomEditor extends CustomView {
        /**
         * Commits the pending changes of this editor. Called by
         * CustomViewManager when a CommitChangesEvent is received.
         */
        void commitChanges();
    }

    /**
     * Receives element-structure and attribute changes under its element; text changes are not
     * delivered to this kind, only to SimpleElementEditor.
     */
    public static interface BasicElementEditor extends CustomEditor {
        /**
         * Notifies this editor that its element or one of its descendants
         * has changed.
         */
        void elementChanged(DocumentEvent[] changes);
    }

    /**
     * Same callback as BasicElementEditor, but also fed text changes: treeChanged notifies it when
     * text children change, and textChanged when a Text node under its element changes.
     * Registering one makes noTextListeners false.
     */
    public static interface SimpleElementEditor extends BasicElementEditor {
    }

    /**
     * Full document listener scoped to an element: the manager forwards each raw event whose
     * source lies under the element, and forwards editStarted, editCompleted and eventHappened to
     * every such editor without filtering.
     */
    public static interface ElementEditor extends CustomView, DocumentListener {
    }

    /**
     * Not tied to a model element: it is matched by the name of the changed element against its
     * patterns and receives element-structure and attribute changes. Apart from setDocument, it is
     * removed only through remove(CustomView).
     */
    public static interface BasicElementObserver extends CustomView {
        /**
         * Notifies this observer that an element matching one of its name
         * patterns has changed.
         */
        void elementChanged(DocumentEvent[] changes);
    }

    /**
     * Observer that also receives text changes of elements whose names match, as
     * SimpleElementEditor does for its subtree.
     */
    public static interface SimpleElementObserver extends BasicElementObserver {
    }

    /**
     * Editor of one attribute of a single element, or of all its attributes when the name is null;
     * attributeChanged passes it the matching AttributeEvents.
     */
    public static interface AttributeValueEditor extends CustomEditor {
        /**
         * Receives one event immediately, or all events queued during an edit sequence at
         * editCompleted.
         */
        void attributeValueChanged(DocumentEvent[] changes);
    }

    /**
     * Editor of a value built from an element's direct children: notified when element or text
     * children of that exact element change.
     */
    public static interface ElementValueEditor extends CustomEditor {
        /**
         * Takes no events, so the editor must recompute its value itself; inside an edit sequence
         * the call is made once, at editCompleted.
         */
        void elementValueChanged();
    }

    /**
     * Label whose text comes from an XPath expression; XPathLabelManager reevaluates all labels
     * together.
     */
    public static interface XPathLabel extends CustomView {
        /**
         * Receives the shared ExprContextImpl just after it has been reset.
         */
        void documentChanged(ExprContext exprContext);
    }

    //--------------------------------------------------------------------

    private StyledViewFactory styledViewFactory;

    /**
     * Document being watched; null until setDocument is given a document.
     */
    private Document doc;
    /**
     * Whether this manager is registered as a listener of doc. Registration happens lazily in
     * doAdd or in setDocument and is undone when the document is replaced.
     */
    private boolean isDocListener;

    /**
     * Each kind of view has its own array of Info records plus a has-flag that equals length > 0.
     * The flags let event handlers skip a kind without touching its array. doAdd and sweep replace
     * these arrays with new ones.
     */
    private SimpleCounterInfo[] simpleCounters;
    private boolean hasSimpleCounters;
    private CounterInfo[] counters;
    private boolean hasCounters;
    private BasicElementEditorInfo[] basicElementEditors;
    private boolean hasBasicElementEditors;
    private SimpleElementEditorInfo[] simpleElementEditors;
    private boolean hasSimpleElementEditors;
    private ElementEditorInfo[] elementEditors;
    private boolean hasElementEditors;
    private BasicElementObserverInfo[] basicElementObservers;
    private boolean hasBasicElementObservers;
    private SimpleElementObserverInfo[] simpleElementObservers;
    private boolean hasSimpleElementObservers;
    private AttributeValueEditorInfo[] attributeValueEditors;
    private boolean hasAttributeValueEditors;
    private ElementValueEditorInfo[] elementValueEditors;
    private boolean hasElementValueEditors;
    private XPathLabelInfo[] xpathLabels;
    /**
     * Created with the first XPath label and disposed when the last one is swept, so its being
     * non-null serves as the has-flag for xpathLabels.
     */
    private XPathLabelManager xpathLabelManager;

    /**
     * True when none of the text-interested kinds is registered: simple element editors, element
     * editors, element value editors, simple element observers and XPath labels. textChanged
     * returns at once while it is set.
     */
    private boolean noTextListeners;
    /**
     * Per-element counter actions, plus the names of counters that still need an update.
     */
    private CounterActionMap counterActionMap;
    /**
     * Maps each model element, by identity, to the Info records registered for it. When the
     * element leaves the tree, enterElement marks these records removed. Observers have no model
     * and never appear here.
     */
    private IdentityHashMap<Element, Info[]> elementDependents;
    /**
     * True between editStarted and editCompleted. While it is set, add queues into pendingAdd,
     * remove only marks records, and notifications are queued in pendingNotify.
     */
    private boolean editSequence;
    /**
     * Indexed by the type byte of Info; a true entry means that kind's array holds records marked
     * removed, which finishRemove must sweep.
     */
    private boolean[] mustSweep;
    /**
     * Records added during an edit sequence; editCompleted registers them in order at its end.
     */
    private ArrayList<Info> pendingAdd;
    /**
     * Notifications queued during an edit sequence, keyed by record identity. Each view is
     * therefore called at most once per sequence, with all its events in arrival order. Kinds that
     * take no events store the shared empty list.
     */
    private IdentityHashMap<Info, ArrayList<DocumentEvent>> pendingNotify;
    //--------------------------------------------------------------------

    public CustomViewManager(StyledViewFactory styledViewFactory) {
        doc = null;
        isDocListener = false;

        // Empty typed arrays, not null, so doAdd and sweep can take the element type from
        // infos.getClass() when they build a new array.
        simpleCounters = new SimpleCounterInfo[0];
        hasSimpleCounters = false;
        counters = new CounterInfo[0];
        hasCounters = false;
        basicElementEditors = new BasicElementEditorInfo[0];
        hasBasicElementEditors = false;
        simpleElementEditors = new SimpleElementEditorInfo[0];
        hasSimpleElementEditors = false;
        elementEditors = new ElementEditorInfo[0];
        hasElementEditors = false;
        basicElementObservers = new BasicElementObserverInfo[0];
        hasBasicElementObservers = false;
        simpleElementObservers = new SimpleElementObserverInfo[0];
        hasSimpleElementObservers = false;
        attributeValueEditors = new AttributeValueEditorInfo[0];
        hasAttributeValueEditors = false;
        elementValueEditors = new ElementValueEditorInfo[0];
        hasElementValueEditors = false;

        xpathLabels = new XPathLabelInfo[0];
        xpathLabelManager = null;

        noTextListeners = true;
        counterActionMap = new CounterActionMap();
        elementDependents = new IdentityHashMap<Element, Info[]>();
        editSequence = false;
        // One flag per view kind, indexed by the type constants 0 to TYPE_COUNT - 1.
        mustSweep = new boolean[TYPE_COUNT];
        pendingAdd = new ArrayList<Info>();
        pendingNotify = new IdentityHashMap<Info, ArrayList<DocumentEvent>>();

        this.styledViewFactory = styledViewFactory;
    }

    public StyledViewFactory getStyledViewFactory() {
        return styledViewFactory;
    }

    //--------------------------------------------------------------------

    /**
     * Adds a custom view to this manager. Calls
     * <code>counter.customViewAdded()</code>.
     */
    public void add(SimpleCounter counter, boolean hierarchical, Element model) {
        SimpleCounterInfo info =
                new SimpleCounterInfo(counter, hierarchical, model);

        // Inside an edit sequence the record is only queued; registration, customViewAdded and
        // listener setup happen in editCompleted.
        if (editSequence) {
            pendingAdd.add(info);
        } else {
            simpleCounters = (SimpleCounterInfo[]) doAdd(simpleCounters,
                    info);
            hasSimpleCounters = true;
        }
    }

    /**
     * Adds a custom view to this manager. Calls
     * <code>counter.customViewAdded()</code>.
     */
    public void add(Counter counter, String counterName, Element model) {
        CounterInfo info = new CounterInfo(counter, counterName, model);

        if (editSequence) {
            pendingAdd.add(info);
        } else {
            // The counter seeds the shared element-to-actions map before it is registered, so its
            // actions exist before customViewAdded runs inside doAdd.
            counter.initElementToCounterActions(counterActionMap.map);

            counters = (CounterInfo[]) doAdd(counters, info);
            hasCounters = true;
        }
    }

    /**
     * Adds a custom view to this manager. Calls
     * <code>editor.customViewAdded()</code>.
     */
    public void add(BasicElementEditor editor, Element model) {
        BasicElementEditorInfo info =
                new BasicElementEditorInfo(editor, model);

        if (editSequence) {
            pendingAdd.add(info);
        } else {
            basicElementEditors =
                    (BasicElementEditorInfo[]) doAdd(basicElementEditors,
                            info);
            hasBasicElementEditors = true;
        }
    }

    /**
     * Adds a custom view to this manager. Calls
     * <code>editor.customViewAdded()</code>.
     */
    public void add(SimpleElementEditor editor, Element model) {
        SimpleElementEditorInfo info =
                new SimpleElementEditorInfo(editor, model);

        if (editSequence) {
            pendingAdd.add(info);
        } else {
            simpleElementEditors =
                    (SimpleElementEditorInfo[]) doAdd(simpleElementEditors,
                            info);
            hasSimpleElementEditors = true;

            // Simple element editors need text events, so textChanged may no longer return early.
            noTextListeners = false;
        }
    }

    /**
     * Adds a custom view to this manager. Calls
     * <code>editor.customViewAdded()</code>.
     */
    public void add(ElementEditor editor, Element model) {
        ElementEditorInfo info = new ElementEditorInfo(editor, model);

        if (editSequence) {
            pendingAdd.add(info);
        } else {
            elementEditors = (ElementEditorInfo[]) doAdd(elementEditors,
                    info);
            hasElementEditors = true;

            // Element editors receive text events as well.
            noTextListeners = false;
        }
    }

    /**
     * Convenience method. The same as <code>add(observer, new
     * NamePattern[]{ pattern })</code>.
     * <p>
     * Calls <code>observer.customViewAdded()</code>.
     */
    public void add(BasicElementObserver observer, NamePattern pattern) {
        add(observer, new NamePattern[] { pattern });
    }

    /**
     * Adds a custom view to this manager. Multiple NamePattern objects make up
     * an OR: <code>observer</code> is notified if <em>any of</em> these name
     * patterns matches the name of a changed element. Calls
     * <code>observer.customViewAdded()</code>.
     */
    public void add(BasicElementObserver observer, NamePattern[] patterns) {
        BasicElementObserverInfo info =
                new BasicElementObserverInfo(observer, patterns);

        if (editSequence) {
            pendingAdd.add(info);
        } else {
            basicElementObservers =
                    (BasicElementObserverInfo[]) doAdd(basicElementObservers,
                            info);
            hasBasicElementObservers = true;
        }
    }

    /**
     * Convenience method. The same as <code>add(observer, new
     * NamePattern[]{ pattern })</code>. Calls
     * <code>observer.customViewAdded()</code>.
     */
    public void add(SimpleElementObserver observer, NamePattern pattern) {
        add(observer, new NamePattern[] { pattern });
    }

    /**
     * Adds a custom view to this manager. Multiple NamePattern objects make up
     * an OR: <code>observer</code> is notified if <em>any of</em> these name
     * patterns matches the name of a changed element. Calls
     * <code>observer.customViewAdded()</code>.
     */
    public void add(SimpleElementObserver observer, NamePattern[] patterns) {
        SimpleElementObserverInfo info =
                new SimpleElementObserverInfo(observer, patterns);

        if (editSequence) {
            pendingAdd.add(info);
        } else {
            simpleElementObservers =
                    (SimpleElementObserverInfo[]) doAdd(simpleElementObservers,
                            info);
            hasSimpleElementObservers = true;

            // Text under matching elements is delivered to these observers.
            noTextListeners = false;
        }
    }

    /**
     * Adds a view which represents the value of attribute
     * <code>attributeName</code> of element <code>element</code>. If
     * <code>attributeName</code> is null, all attributes are represented by
     * <code>editor</code>. Calls <code>editor.customViewAdded()</code>.
     */
    public void add(AttributeValueEditor editor, Element element,
            Name attributeName) {
        AttributeValueEditorInfo info =
                new AttributeValueEditorInfo(editor, element, attributeName);

        if (editSequence) {
            pendingAdd.add(info);
        } else {
            attributeValueEditors =
                    (AttributeValueEditorInfo[]) doAdd(attributeValueEditors,
                            info);
            hasAttributeValueEditors = true;
        }
    }

    /**
     * Adds a view which represents the value of element <code>element</code>
     * computed from its child element and text nodes.
     * <p>
     * Calls <code>editor.customViewAdded()</code>.
     */
    public void add(ElementValueEditor editor, Element element) {
        ElementValueEditorInfo info =
                new ElementValueEditorInfo(editor, element);

        if (editSequence) {
            pendingAdd.add(info);
        } else {
            elementValueEditors =
                    (ElementValueEditorInfo[]) doAdd(elementValueEditors,
                            info);
            hasElementValueEditors = true;

            // An element's value depends on its text children, so text events are needed.
            noTextListeners = false;
        }
    }

    /**
     * Adds a view which represents an XPath expression.
     * <p>
     * Calls <code>label.customViewAdded()</code>.
     */
    public void add(XPathLabel label, Element element) {
        XPathLabelInfo info = new XPathLabelInfo(label, element);

        if (editSequence) {
            pendingAdd.add(info);
        } else {
            xpathLabels = (XPathLabelInfo[]) doAdd(xpathLabels, info);

            // The manager and its MarkManager listener are created only with the first label;
            // later labels reuse them.
            if (xpathLabelManager == null) {
                xpathLabelManager = new XPathLabelManager();
                noTextListeners = false;
            }

            // Gives the new label its first evaluation right away.
            xpathLabelManager.xpathLabelAdded(label);
        }
    }

    /**
     * Returns a copy of infos one slot longer with info at the end. The copy has the same runtime
     * element type as infos, so callers can cast it back to their own array type. Example: adding
     * to a CounterInfo[2] yields a CounterInfo[3] whose last slot is info. It also indexes info
     * under its model, calls customViewAdded and starts listening to the document if needed.
     */
    private Info[] doAdd(Info[] infos, Info info) {
        final int infoCount = infos.length;
        Info[] newInfos = (Info[]) Array.newInstance(
                infos.getClass().getComponentType(), infoCount + 1);
        System.arraycopy(infos, 0, newInfos, 0, infoCount);
        newInfos[infoCount] = info;

        // Records with a model are indexed so that deleting the model from the tree, or
        // remove(view, model), can find them. A model that already has dependents gets a new array
        // one slot longer.
        Element model = info.getModel();
        if (model != null) {
            Info[] dependents = elementDependents.get(model);
            if (dependents == null) {
                dependents = new Info[] { info };
            } else {
                Info[] tmp = new Info[dependents.length + 1];
                System.arraycopy(dependents, 0, tmp, 0, dependents.length);
                tmp[dependents.length] = info;
                dependents = tmp;
            }

            elementDependents.put(model, dependents);
        }

        // Called after the record is built but before the caller stores the returned array, so
        // during this callback the view is not yet in its kind's array.
        info.getCustomView().customViewAdded();

        // Listening starts lazily with the first view added while a document is set.
        if ((!isDocListener) && (doc != null)) {
            doc.addDocumentListener(this, false);
            isDocListener = true;
        }

        return newInfos;
    }

    /**
     * Removes a custom view from this manager.
     */
    public void remove(CustomView view, Element model) {
        // During an edit, a view still waiting in pendingAdd is simply dropped from the queue;
        // otherwise its records are marked and swept at editCompleted. Outside an edit the sweep
        // flags are cleared first, and the sweep runs at the end of this call.
        if (editSequence) {
            if (cancelAdd(view)) {
                return;
            }
        } else {
            initRemove();
        }

        // Only records registered under this model are searched; observers have no model and are
        // not found here.
        Info[] dependents = elementDependents.get(model);
        if (dependents != null) {
            ArrayList<Info> list = new ArrayList<Info>();

            for (int i = 0; i < dependents.length; ++i) {
                Info info = dependents[i];

                if (info.getCustomView() == view) {
                    // Marked records are skipped by editCompleted and notifyXPathLabels, and
                    // dropped by sweep, which also calls customViewRemoved.
                    info.removed = true;
                    mustSweep[info.type] = true;
                } else {
                    list.add(info);
                }
            }

            // Other views on the same model keep their entry; the key is deleted once none is
            // left.
            if (list.size() > 0) {
                elementDependents.put(model, list.toArray(NO_INFO));
            } else {
                elementDependents.remove(model);
            }
        }

        if (!editSequence) {
            finishRemove();
        }
    }

    /**
     * Removes a custom view from this manager.
     */
    public void remove(CustomView view) {
        // Searches only the two observer arrays, which hold the records without a model. A view
        // found in several records is marked in each.
        if (editSequence) {
            if (cancelAdd(view)) {
                return;
            }
        } else {
            initRemove();
        }

        if (hasBasicElementObservers) {
            for (int i = 0; i < basicElementObservers.length; ++i) {
                BasicElementObserverInfo info = basicElementObservers[i];

                if (info.observer == view) {
                    info.removed = true;
                    mustSweep[info.type] = true;
                }
            }
        }

        if (hasSimpleElementObservers) {
            for (int i = 0; i < simpleElementObservers.length; ++i) {
                SimpleElementObserverInfo info = simpleElementObservers[i];

                if (info.observer == view) {
                    info.removed = true;
                    mustSweep[info.type] = true;
                }
            }
        }

        if (!editSequence) {
            finishRemove();
        }
    }

    /**
     * Removes the first queued record for view and reports whether one was found; if the view was
     * queued several times, only one record is removed.
     */
    private boolean cancelAdd(CustomView view) {
        final int count = pendingAdd.size();
        if (count > 0) {
            for (int i = 0; i < count; ++i) {
                if (pendingAdd.get(i).getCustomView() == view) {
                    pendingAdd.remove(i);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Clears every sweep flag, so that finishRemove sweeps only the kinds touched by the current
     * removal.
     */
    private void initRemove() {
        for (int i = 0; i < TYPE_COUNT; ++i) {
            mustSweep[i] = false;
        }
    }

    /**
     * Sweeps each kind whose flag is set, refreshes its has-flag and clears the flag.
     */
    private void finishRemove() {
        if (mustSweep[SIMPLE_COUNTER]) {
            mustSweep[SIMPLE_COUNTER] = false;

            simpleCounters =
                    (SimpleCounterInfo[]) sweep(simpleCounters);
            hasSimpleCounters = simpleCounters.length > 0;
        }

        if (mustSweep[COUNTER]) {
            mustSweep[COUNTER] = false;

            counters = (CounterInfo[]) sweep(counters);
            hasCounters = counters.length > 0;
        }

        if (mustSweep[BASIC_ELEMENT_EDITOR]) {
            mustSweep[BASIC_ELEMENT_EDITOR] = false;

            basicElementEditors =
                    (BasicElementEditorInfo[]) sweep(basicElementEditors);
            hasBasicElementEditors =
                    basicElementEditors.length > 0;
        }

        if (mustSweep[SIMPLE_ELEMENT_EDITOR]) {
            mustSweep[SIMPLE_ELEMENT_EDITOR] = false;

            simpleElementEditors =
                    (SimpleElementEditorInfo[]) sweep(simpleElementEditors);
            hasSimpleElementEditors =
                    simpleElementEditors.length > 0;
        }

        if (mustSweep[ELEMENT_EDITOR]) {
            mustSweep[ELEMENT_EDITOR] = false;

            elementEditors = (ElementEditorInfo[]) sweep(elementEditors);
            hasElementEditors = elementEditors.length > 0;
        }

        if (mustSweep[BASIC_ELEMENT_OBSERVER]) {
            mustSweep[BASIC_ELEMENT_OBSERVER] = false;

            basicElementObservers =
                    (BasicElementObserverInfo[]) sweep(basicElementObservers);
            hasBasicElementObservers = basicElementObservers.length > 0;
        }

        if (mustSweep[SIMPLE_ELEMENT_OBSERVER]) {
            mustSweep[SIMPLE_ELEMENT_OBSERVER] = false;

            simpleElementObservers =
                    (SimpleElementObserverInfo[]) sweep(simpleElementObservers);
            hasSimpleElementObservers = simpleElementObservers.length > 0;
        }

        if (mustSweep[ATTRIBUTE_VALUE_EDITOR]) {
            mustSweep[ATTRIBUTE_VALUE_EDITOR] = false;

            attributeValueEditors =
                    (AttributeValueEditorInfo[]) sweep(attributeValueEditors);
            hasAttributeValueEditors = attributeValueEditors.length > 0;
        }

        if (mustSweep[ELEMENT_VALUE_EDITOR]) {
            mustSweep[ELEMENT_VALUE_EDITOR] = false;

            elementValueEditors =
                    (ElementValueEditorInfo[]) sweep(elementValueEditors);
            hasElementValueEditors = elementValueEditors.length > 0;
        }

        if (mustSweep[XPATH_LABEL]) {
            mustSweep[XPATH_LABEL] = false;

            xpathLabels = (XPathLabelInfo[]) sweep(xpathLabels);

            // The manager is disposed with the last label, which also detaches its MarkManager
            // listener.
            if (xpathLabels.length == 0 && xpathLabelManager != null) {
                xpathLabelManager.dispose();
                xpathLabelManager = null;
            }
        }

        // Recomputed after every sweep, since removing the last text-interested view lets
        // textChanged return early again.
        noTextListeners = (!hasSimpleElementEditors) && (!hasElementEditors)
                && (!hasElementValueEditors) && (!hasSimpleElementObservers)
                && (xpathLabelManager == null);
    }

    /**
     * Builds a new array of the same runtime type holding the records not marked removed, in their
     * original order, and calls customViewRemoved on each dropped record. A first pass counts
     * survivors to size the array. Example: [a, b (removed), c] becomes [a, c], and b's view is
     * told it was removed.
     */
    private static final Info[] sweep(Info[] infos) {
        int count = 0;

        for (int i = 0; i < infos.length; ++i) {
            if (!infos[i].removed) {
                ++count;
            }
        }

        Info[] newInfos = (Info[]) Array.newInstance(
                infos.getClass().getComponentType(), count);
        int j = 0;

        for (int i = 0; i < infos.length; ++i) {
            Info info = infos[i];

            if (info.removed) {
                info.getCustomView().customViewRemoved();
            } else {
                newInfos[j++] = info;
            }
        }

        return newInfos;
    }

    /**
     * Removes all custom views and sets the same document again. Calls
     * <code>customViewRemoved()</code> on each removed view.
     */
    public void reset() {
        // With no document set, setDocument(null) does nothing and views stay registered.
        setDocument(doc);
    }

    /**
     * Tells this manager which document to manage. Calls
     * <code>counter.customViewRemoved()</code> or
     * <code>editor.customViewRemoved()</code>.
     */
    public void setDocument(Document doc) {
        // Replacing a document drops every registration: both maps are cleared, each kind's views
        // receive customViewRemoved, and all queued edit state is discarded. Nothing is torn down
        // if no document was set before, so views added earlier are kept.
        if (this.doc != null) {
            counterActionMap.clear();
            elementDependents.clear();

            if (hasSimpleCounters) {
                for (int i = 0; i < simpleCounters.length; ++i) {
                    simpleCounters[i].getCustomView().customViewRemoved();
                }
                simpleCounters = new SimpleCounterInfo[0];
                hasSimpleCounters = false;
            }

            if (hasCounters) {
                for (int i = 0; i < counters.length; ++i) {
                    counters[i].getCustomView().customViewRemoved();
                }
                counters = new CounterInfo[0];
                hasCounters = false;
            }

            if (hasBasicElementEditors) {
                for (int i = 0; i < basicElementEditors.length; ++i) {
                    basicElementEditors[i].getCustomView()
                            .customViewRemoved();
                }
                basicElementEditors = new BasicElementEditorInfo[0];
                hasBasicElementEditors = false;
            }

            if (hasSimpleElementEditors) {
                for (int i = 0; i < simpleElementEditors.length; ++i) {
                    simpleElementEditors[i].getCustomView()
                            .customViewRemoved();
                }
                simpleElementEditors = new SimpleElementEditorInfo[0];
                hasSimpleElementEditors = false;
            }

            if (hasElementEditors) {
                for (int i = 0; i < elementEditors.length; ++i) {
                    elementEditors[i].getCustomView().customViewRemoved();
                }
                elementEditors = new ElementEditorInfo[0];
                hasElementEditors = false;
            }

            if (hasBasicElementObservers) {
                for (int i = 0; i < basicElementObservers.length; ++i) {
                    basicElementObservers[i].getCustomView()
                            .customViewRemoved();
                }
                basicElementObservers = new BasicElementObserverInfo[0];
                hasBasicElementObservers = false;
            }

            if (hasSimpleElementObservers) {
                for (int i = 0; i < simpleElementObservers.length; ++i) {
                    simpleElementObservers[i].getCustomView()
                            .customViewRemoved();
                }
                simpleElementObservers =
                        new SimpleElementObserverInfo[0];
                hasSimpleElementObservers = false;
            }

            if (hasAttributeValueEditors) {
                for (int i = 0; i < attributeValueEditors.length; ++i) {
                    attributeValueEditors[i].getCustomView()
                            .customViewRemoved();
                }
                attributeValueEditors =
                        new AttributeValueEditorInfo[0];
                hasAttributeValueEditors = false;
            }

            if (hasElementValueEditors) {
                for (int i = 0; i < elementValueEditors.length; ++i) {
                    elementValueEditors[i].getCustomView()
                            .customViewRemoved();
                }
                elementValueEditors =
                        new ElementValueEditorInfo[0];
                hasElementValueEditors = false;
            }

            // Labels use the manager as their has-flag.
            if (xpathLabelManager != null) {
                for (int i = 0; i < xpathLabels.length; ++i) {
                    xpathLabels[i].getCustomView().customViewRemoved();
                }
                xpathLabels = new XPathLabelInfo[0];
                xpathLabelManager.dispose();
                xpathLabelManager = null;
            }

            // Any open edit sequence is abandoned together with its queued adds and notifications.
            noTextListeners = true;
            editSequence = false;
            pendingAdd.clear();
            pendingNotify.clear();
            initRemove();

            this.doc.removeDocumentListener(this);
            this.doc = null;
            isDocListener = false;
        }

        if (doc != null) {
            this.doc = doc;

            // Here only existing observers start listening; other kinds start it through doAdd
            // when they are added after the document is set.
            if (hasBasicElementObservers || hasSimpleElementObservers) {
                this.doc.addDocumentListener(this, false);
                isDocListener = true;
            }
        }
    }

    public Document getDocument() {
        return doc;
    }

    //--------------------------------------------------------------------
    // Listens to typed events fired by Document
    //--------------------------------------------------------------------

    public void editStarted(EditEvent event, int options) {
        // Begins queuing; pending state from any earlier sequence is cleared before events of this
        // one arrive.
        editSequence = true;

        pendingAdd.clear();
        pendingNotify.clear();
        counterActionMap.pendingUpdateCounters = false;
        initRemove();

        // Element editors are full DocumentListeners, so they receive editStarted themselves.
        if (hasElementEditors) {
            for (int i = 0; i < elementEditors.length; ++i) {
                elementEditors[i].editor.editStarted(event, options);
            }
        }
    }

    /**
     * Delivers the queued work in a fixed order: view notifications, counter updates, element
     * editors' editCompleted, XPath label refresh, the sweep of views removed during the sequence,
     * and finally registration of views added during it. editSequence is cleared first, so views
     * that call add or remove from these callbacks act immediately.
     */
    public void editCompleted(EditEvent event, int options) {
        editSequence = false;
        // A remove called from a callback below would run initRemove and wipe the flags collected
        // during the sequence; this snapshot is merged back before finishRemove.
        boolean[] editSweep = mustSweep.clone();

        // IdentityHashMap iteration order is unspecified, so views are notified in no particular
        // order; records marked removed get nothing.
        if (pendingNotify.size() > 0) {
            Set<Map.Entry<Info, ArrayList<DocumentEvent>>> entries =
                    pendingNotify.entrySet();
            for (Map.Entry<Info, ArrayList<DocumentEvent>> e : entries) {
                Info info = e.getKey();

                if (!info.removed) {
                    switch (info.type) {
                    case SIMPLE_COUNTER:
                        ((SimpleCounterInfo) info).counter.counterChanged();
                        break;

                    // SimpleElementEditorInfo extends BasicElementEditorInfo, so one cast serves
                    // both kinds; the observers below work the same way.
                    case BASIC_ELEMENT_EDITOR:
                    case SIMPLE_ELEMENT_EDITOR:
                        ((BasicElementEditorInfo) info).editor
                                .elementChanged(e.getValue().toArray(
                                        NO_EVENTS));
                        break;

                    case BASIC_ELEMENT_OBSERVER:
                    case SIMPLE_ELEMENT_OBSERVER:
                        ((BasicElementObserverInfo) info).observer
                                .elementChanged(e.getValue().toArray(
                                        NO_EVENTS));
                        break;

                    case ATTRIBUTE_VALUE_EDITOR:
                        ((AttributeValueEditorInfo) info).editor
                                .attributeValueChanged(e.getValue().toArray(
                                        NO_EVENTS));
                        break;

                    // Element value editors and simple counters were queued with the empty list
                    // and take no events.
                    case ELEMENT_VALUE_EDITOR:
                        ((ElementValueEditorInfo) info).editor
                                .elementValueChanged();
                        break;
                    }
                }
            }
            pendingNotify.clear();
        }

        // Each counter whose name was touched during the sequence is updated once, here.
        if (counterActionMap.pendingUpdateCounters) {
            counterActionMap.updateCounters();
            counterActionMap.pendingUpdateCounters = false;
        }

        if (hasElementEditors) {
            for (int i = 0; i < elementEditors.length; ++i) {
                elementEditors[i].editor.editCompleted(event, options);
            }
        }

        if (xpathLabelManager != null) {
            xpathLabelManager.checkMustNotify();
        }

        // Union of the flags collected during the sequence and any set since, so one finishRemove
        // sweeps everything.
        for (int i = 0; i < TYPE_COUNT; ++i) {
            mustSweep[i] = mustSweep[i] || editSweep[i];
        }
        finishRemove();

        // Queued views are registered only after the sweep, in the order they were added, each
        // through doAdd, so they get customViewAdded and the document listener.
        final int count = pendingAdd.size();
        if (count > 0) {
            for (int i = 0; i < count; ++i) {
                Info info = pendingAdd.get(i);

                switch (info.type) {
                case SIMPLE_COUNTER:
                    simpleCounters = (SimpleCounterInfo[]) doAdd(
                            simpleCounters, info);
                    hasSimpleCounters = true;
                    break;

                case COUNTER:
                    ((CounterInfo) info).counter
                            .initElementToCounterActions(counterActionMap.map);

                    counters = (CounterInfo[]) doAdd(counters, info);
                    hasCounters = true;
                    break;

                case BASIC_ELEMENT_EDITOR:
                    basicElementEditors = (BasicElementEditorInfo[]) doAdd(
                            basicElementEditors, info);
                    hasBasicElementEditors = true;
                    break;

                case SIMPLE_ELEMENT_EDITOR:
                    simpleElementEditors = (SimpleElementEditorInfo[]) doAdd(
                            simpleElementEditors, info);
                    hasSimpleElementEditors = true;
                    break;

                case ELEMENT_EDITOR:
                    elementEditors = (ElementEditorInfo[]) doAdd(
                            elementEditors, info);
                    hasElementEditors = true;
                    break;

                case BASIC_ELEMENT_OBSERVER:
                    basicElementObservers = (BasicElementObserverInfo[]) doAdd(
                            basicElementObservers, info);
                    hasBasicElementObservers = true;
                    break;

                case SIMPLE_ELEMENT_OBSERVER:
                    simpleElementObservers = (SimpleElementObserverInfo[]) doAdd(
                            simpleElementObservers, info);
                    hasSimpleElementObservers = true;
                    break;

                case ATTRIBUTE_VALUE_EDITOR:
                    attributeValueEditors = (AttributeValueEditorInfo[]) doAdd(
                            attributeValueEditors, info);
                    hasAttributeValueEditors = true;
                    break;

                case ELEMENT_VALUE_EDITOR:
                    elementValueEditors = (ElementValueEditorInfo[]) doAdd(
                            elementValueEditors, info);
                    hasElementValueEditors = true;
                    break;

                case XPATH_LABEL:
                    xpathLabels = (XPathLabelInfo[]) doAdd(xpathLabels, info);
                    // Unlike the immediate add, noTextListeners is not set here; it is recomputed
                    // for all kinds after the loop.
                    if (xpathLabelManager == null) {
                        xpathLabelManager = new XPathLabelManager();
                    }
                    xpathLabelManager
                            .xpathLabelAdded(((XPathLabelInfo) info).xpathLabel);
                    break;
                }
            }
            pendingAdd.clear();

            noTextListeners = (!hasSimpleElementEditors)
                    && (!hasElementEditors) && (!hasElementValueEditors)
                    && (!hasSimpleElementObservers)
                    && (xpathLabelManager == null);
        }
    }

    /**
     * Handles one child replacement under elemSource: a removed element child first has the views
     * and counter actions of its subtree removed, then the change is dispatched by kind. Events
     * without an element source are ignored.
     */
    public void treeChanged(TreeEvent event, int options) {
        Element elemSource = event.getElementSource();
        if (elemSource == null) {
            return;
        }

        Node oldChild = event.getOldChild();
        Node.Type oldType;

        if (oldChild == null) {
            oldType = null;
        } else {
            oldType = oldChild.getType();
        }

        // Removal runs before dispatch, so views tied to the deleted subtree are swept (outside an
        // edit) or skipped at editCompleted (inside one) and are not notified about it.
        if (oldType == Node.Type.ELEMENT) {
            elementRemoved((Element) oldChild);
        }

        Node newChild = event.getNewChild();
        Node.Type newType;

        if (newChild == null) {
            newType = null;
        } else {
            newType = newChild.getType();
        }

        // Only element and text children matter to the dispatch; any other node type sets neither
        // flag. Example: replacing a Text child with an Element sets both.
        boolean hasElements = (oldType == Node.Type.ELEMENT)
                || (newType == Node.Type.ELEMENT);
        boolean hasTexts = (oldType == Node.Type.TEXT)
                || (newType == Node.Type.TEXT);

        treeChanged(elemSource, hasElements, hasTexts, event);

        // Element editors get the raw event when their element isAncestorOf the source; these
        // calls are not queued during an edit sequence.
        if (hasElementEditors) {
            for (int i = 0; i < elementEditors.length; ++i) {
                ElementEditorInfo info = elementEditors[i];

                if (info.element.isAncestorOf(elemSource)) {
                    info.editor.treeChanged(event, options);
                }
            }
        }
    }

    /**
     * Walks the removed subtree with this object as the Traversal.Handler, and enterElement marks
     * the dependents. Outside an edit the flags are reset before the walk and swept after it;
     * inside an edit the marks accumulate until editCompleted.
     */
    private void elementRemoved(Element elem) {
        if (!editSequence) {
            initRemove();
        }

        Traversal.traverse(elem, this);

        if (!editSequence) {
            finishRemove();
        }
    }

    /**
     * Called for elements visited by Traversal.traverse: it drops the element's counter actions
     * and marks every view registered under it as removed. Because the map entry is removed, a
     * later remove(view, model) for this element finds nothing.
     */
    public Object enterElement(Element elem) {
        if (!counterActionMap.isEmpty) {
            counterActionMap.remove(elem);
        }

        Info[] dependents = elementDependents.remove(elem);
        if (dependents != null) {
            for (int i = 0; i < dependents.length; ++i) {
                Info info = dependents[i];

                info.removed = true;
                mustSweep[info.type] = true;
            }
        }

        return null;
    }

    /**
     * Other node kinds carry no registrations, so their callbacks do nothing.
     */
    public Object leaveElement(Element elem) {
        return null;
    }

    public Object processText(Text text) {
        return null;
    }

    public Object processPI(ProcessingInstruction pi) {
        return null;
    }

    public Object processComment(Comment comment) {
        return null;
    }

    /**
     * Dispatches a structural change of elemSource's children to each interested kind. Element
     * value editors, simple element editors and simple observers also react to text children;
     * counters, basic editors and basic observers react only to element children. In an edit
     * sequence, notifications are queued instead of delivered.
     */
    private void treeChanged(Element elemSource, boolean hasElements,
            boolean hasTexts, DocumentEvent event) {
        if (hasElementValueEditors && (hasElements || hasTexts)) {
            for (int i = 0; i < elementValueEditors.length; ++i) {
                ElementValueEditorInfo info = elementValueEditors[i];

                // Only the exact element is matched, by identity, since its value comes from its
                // direct children.
                if (info.element == elemSource) {
                    if (editSequence) {
                        pendingNotify.put(info, EMPTY_EVENT_LIST);
                    } else {
                        info.editor.elementValueChanged();
                    }
                }
            }
        }

        if (hasSimpleCounters && hasElements) {
            for (int i = 0; i < simpleCounters.length; ++i) {
                SimpleCounterInfo info = simpleCounters[i];
                // The test looks at the model's parent, not the model. Example: with model e under
                // parent p, inserting an element into p notifies the counter; inserting one into
                // p's parent notifies it only when it is hierarchical.
                Tree parent = info.element.getParent();

                if ((elemSource == parent)
                        || (info.hierarchical && elemSource
                                .isAncestorOf(parent))) {
                    if (editSequence) {
                        pendingNotify.put(info, EMPTY_EVENT_LIST);
                    } else {
                        info.counter.counterChanged();
                    }
                }
            }
        }

        // Counters are updated by name through counterActionMap rather than matched per element;
        // during an edit only a flag is set.
        if (hasCounters && hasElements) {
            if (editSequence) {
                counterActionMap.pendingUpdateCounters = true;
            } else {
                counterActionMap.updateCounters();
            }
        }

        if (hasBasicElementEditors && hasElements) {
            for (int i = 0; i < basicElementEditors.length; ++i) {
                BasicElementEditorInfo info = basicElementEditors[i];

                // Editors whose element isAncestorOf the changed element are notified.
                if (info.element.isAncestorOf(elemSource)) {
                    if (editSequence) {
                        pendingNotifyAdd(info, event);
                    } else {
                        // eventArray is refilled for every immediate call, so a receiver that
                        // keeps the array will see it overwritten by the next event.
                        eventArray[0] = event;
                        info.editor.elementChanged(eventArray);
                    }
                }
            }
        }

        if (hasSimpleElementEditors && (hasElements || hasTexts)) {
            for (int i = 0; i < simpleElementEditors.length; ++i) {
                SimpleElementEditorInfo info = simpleElementEditors[i];

                if (info.element.isAncestorOf(elemSource)) {
                    if (editSequence) {
                        pendingNotifyAdd(info, event);
                    } else {
                        eventArray[0] = event;
                        info.editor.elementChanged(eventArray);
                    }
                }
            }
        }

        if (hasBasicElementObservers && hasElements) {
            // Observers are matched by the name of the element whose children changed, not by the
            // names of the children.
            Name name = elemSource.getName();
            final Namespace namespace = name.namespace;
            final String localPart = name.localPart;

            for (int i = 0; i < basicElementObservers.length; ++i) {
                BasicElementObserverInfo info = basicElementObservers[i];

                if (match(namespace, localPart, info.patterns)) {
                    if (editSequence) {
                        pendingNotifyAdd(info, event);
                    } else {
                        eventArray[0] = event;
                        info.observer.elementChanged(eventArray);
                    }
                }
            }
        }

        if (hasSimpleElementObservers && (hasElements || hasTexts)) {
            Name name = elemSource.getName();
            final Namespace namespace = name.namespace;
            final String localPart = name.localPart;

            for (int i = 0; i < simpleElementObservers.length; ++i) {
                SimpleElementObserverInfo info = simpleElementObservers[i];

                if (match(namespace, localPart, info.patterns)) {
                    if (editSequence) {
                        pendingNotifyAdd(info, event);
                    } else {
                        eventArray[0] = event;
                        info.observer.elementChanged(eventArray);
                    }
                }
            }
        }

        // XPath labels are refreshed on any structural change, immediately or at editCompleted.
        if (xpathLabelManager != null) {
            xpathLabelManager.setMustNotify();
        }
    }

    /**
     * Appends a copy of event to the queue of info, creating the list on first use; editCompleted
     * later delivers the copies.
     */
    private void pendingNotifyAdd(Info info, DocumentEvent event) {
        ArrayList<DocumentEvent> list = pendingNotify.get(info);
        if (list == null) {
            list = new ArrayList<DocumentEvent>();
        }

        list.add(event.copy());
        pendingNotify.put(info, list);
    }

    /**
     * True when any pattern matches: a null field matches anything, namespaces compare by identity
     * and local parts by equals. Example: a single pattern with namespace ns and a null local part
     * matches every element in ns; an empty array matches nothing.
     */
    private static final boolean match(Namespace namespace, String localPart,
            NamePattern[] patterns) {
        for (int i = 0; i < patterns.length; ++i) {
            NamePattern pattern = patterns[i];

            if (((pattern.namespace == null) || (pattern.namespace == namespace))
                    && ((pattern.localPart == null) || pattern.localPart
                            .equals(localPart))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Handles the replacement of a set of children at once. Old element children are removed as in
     * treeChanged, but outside an edit they are collected and traversed in one
     * initRemove/finishRemove batch, so each kind is swept once. The text and element flags come
     * from both the old and the new children.
     */
    public void inclusionUpdated(InclusionUpdatedEvent event, int options) {
        Element elemSource = event.getElementSource();
        if (elemSource == null) {
            return;
        }

        boolean hasElements = false;
        boolean hasTexts = false;

        Element[] oldChildren = null;
        int oldChildCount = 0;

        Node[] oldNodes = event.getOldChildren();
        for (int i = 0; i < oldNodes.length; ++i) {
            Node old = oldNodes[i];

            switch (old.getType()) {
            case TEXT:
                hasTexts = true;
                break;

            case ELEMENT:
                hasElements = true;

                // Inside an edit, elementRemoved only marks records, so each element can be
                // traversed at once.
                if (editSequence) {
                    elementRemoved((Element) old);
                } else {
                    if (oldChildren == null) {
                        // Sized for the case where every old child is an element; only the first
                        // oldChildCount slots are used.
                        oldChildren = new Element[oldNodes.length];
                    }
                    oldChildren[oldChildCount++] = (Element) old;
                }
                break;

            default:
                // NOP.
                break;
            }
        }

        Node[] newNodes = event.getNewChildren();
        for (int i = 0; i < newNodes.length; ++i) {
            Node new_ = newNodes[i];

            switch (new_.getType()) {
            case TEXT:
                hasTexts = true;
                break;

            case ELEMENT:
                hasElements = true;
                break;

            default:
                // NOP.
                break;
            }
        }

        if (oldChildCount > 0) {
            initRemove();

            for (int i = 0; i < oldChildCount; ++i) {
                Traversal.traverse(oldChildren[i], this);
            }

            finishRemove();
        }

        treeChanged(elemSource, hasElements, hasTexts, event);

        if (hasElementEditors) {
            for (int i = 0; i < elementEditors.length; ++i) {
                ElementEditorInfo info = elementEditors[i];

                if (info.element.isAncestorOf(elemSource)) {
                    info.editor.inclusionUpdated(event, options);
                }
            }
        }
    }

    /**
     * Routes an attribute change of elemSource. Any attribute change triggers
     * counterActionMap.updateCounters, which updates only counters whose names were touched by put
     * or remove since the last update. Value editors match by element and attribute name, element
     * editors by ancestry, and observers by element name.
     */
    public void attributeChanged(AttributeEvent event, int options) {
        Element elemSource = event.getElementSource();

        if (hasCounters) {
            if (editSequence) {
                counterActionMap.pendingUpdateCounters = true;
            } else {
                counterActionMap.updateCounters();
            }
        }

        if (hasAttributeValueEditors) {
            Name name = event.getName();

            for (int i = 0; i < attributeValueEditors.length; ++i) {
                AttributeValueEditorInfo info = attributeValueEditors[i];

                // Attribute names compare by identity; a null attributeName accepts every
                // attribute of the element.
                if ((info.element == elemSource)
                        && ((info.attributeName == null) || (info.attributeName == name))) {
                    if (editSequence) {
                        pendingNotifyAdd(info, event);
                    } else {
                        eventArray[0] = event;
                        info.editor.attributeValueChanged(eventArray);
                    }
                }
            }
        }

        if (hasBasicElementEditors) {
            for (int i = 0; i < basicElementEditors.length; ++i) {
                BasicElementEditorInfo info = basicElementEditors[i];

                if (info.element.isAncestorOf(elemSource)) {
                    if (editSequence) {
                        pendingNotifyAdd(info, event);
                    } else {
                        eventArray[0] = event;
                        info.editor.elementChanged(eventArray);
                    }
                }
            }
        }

        if (hasSimpleElementEditors) {
            for (int i = 0; i < simpleElementEditors.length; ++i) {
                SimpleElementEditorInfo info = simpleElementEditors[i];

                if (info.element.isAncestorOf(elemSource)) {
                    if (editSequence) {
                        pendingNotifyAdd(info, event);
                    } else {
                        eventArray[0] = event;
                        info.editor.elementChanged(eventArray);
                    }
                }
            }
        }

        if (hasElementEditors) {
            for (int i = 0; i < elementEditors.length; ++i) {
                ElementEditorInfo info = elementEditors[i];

                if (info.element.isAncestorOf(elemSource)) {
                    info.editor.attributeChanged(event, options);
                }
            }
        }

        if (hasBasicElementObservers) {
            Name name = elemSource.getName();
            final Namespace namespace = name.namespace;
            final String localPart = name.localPart;

            for (int i = 0; i < basicElementObservers.length; ++i) {
                BasicElementObserverInfo info = basicElementObservers[i];

                if (match(namespace, localPart, info.patterns)) {
                    if (editSequence) {
                        pendingNotifyAdd(info, event);
                    } else {
                        eventArray[0] = event;
                        info.observer.elementChanged(eventArray);
                    }
                }
            }
        }

        if (hasSimpleElementObservers) {
            Name name = elemSource.getName();
            final Namespace namespace = name.namespace;
            final String localPart = name.localPart;

            for (int i = 0; i < simpleElementObservers.length; ++i) {
                SimpleElementObserverInfo info = simpleElementObservers[i];

                if (match(namespace, localPart, info.patterns)) {
                    if (editSequence) {
                        pendingNotifyAdd(info, event);
                    } else {
                        eventArray[0] = event;
                        info.observer.elementChanged(eventArray);
                    }
                }
            }
        }

        if (xpathLabelManager != null) {
            xpathLabelManager.setMustNotify();
        }
    }

    /**
     * Text changes reach only the text-interested kinds, and the early return skips all work when
     * none is registered.
     */
    public void textChanged(TextEvent event, int options) {
        if (noTextListeners) {
            return;
        }

        if (xpathLabelManager != null) {
            // Unlike setMustNotify, this only raises the flag, so labels are refreshed later by
            // checkMustNotify, from editCompleted or contextChanged, rather than at once.
            xpathLabelManager.mustNotify = true;
        }

        if (hasElementValueEditors) {
            TextNode textSource = event.getTextSource();
            Element parentElem = textSource.getParentElement();

            // Only Text nodes count toward an element's value; other TextNode implementations are
            // ignored here.
            if ((textSource instanceof Text)) {
                for (int i = 0; i < elementValueEditors.length; ++i) {
                    ElementValueEditorInfo info = elementValueEditors[i];

                    if (info.element == parentElem) {
                        if (editSequence) {
                            pendingNotify.put(info, EMPTY_EVENT_LIST);
                        } else {
                            info.editor.elementValueChanged();
                        }
                    }
                }
            }
        }

        if (hasSimpleElementEditors) {
            TextNode textSource = event.getTextSource();
            Element parentElem = textSource.getParentElement();

            if ((textSource instanceof Text)) {
                for (int i = 0; i < simpleElementEditors.length; ++i) {
                    SimpleElementEditorInfo info = simpleElementEditors[i];

                    // The ancestry test uses the text's parent element, so text anywhere under the
                    // editor's element qualifies.
                    if (info.element.isAncestorOf(parentElem)) {
                        if (editSequence) {
                            pendingNotifyAdd(info, event);
                        } else {
                            eventArray[0] = event;
                            info.editor.elementChanged(eventArray);
                        }
                    }
                }
            }
        }

        if (hasElementEditors) {
            // Element editors get every text event under their element, whether or not its source
            // is a Text.
            Element parentElem = event.getTextSource().getParentElement();

            for (int i = 0; i < elementEditors.length; ++i) {
                ElementEditorInfo info = elementEditors[i];

                if (info.element.isAncestorOf(parentElem)) {
                    info.editor.textChanged(event, options);
                }
            }
        }

        if (hasSimpleElementObservers) {
            TextNode textSource = event.getTextSource();
            Element parentElem = textSource.getParentElement();

            if (textSource instanceof Text) {
                // Matched by the name of the element that contains the text.
                Name name = parentElem.getName();
                final Namespace namespace = name.namespace;
                final String localPart = name.localPart;

                for (int i = 0; i < simpleElementObservers.length; ++i) {
                    SimpleElementObserverInfo info = simpleElementObservers[i];

                    if (match(namespace, localPart, info.patterns)) {
                        if (editSequence) {
                            pendingNotifyAdd(info, event);
                        } else {
                            eventArray[0] = event;
                            info.observer.elementChanged(eventArray);
                        }
                    }
                }
            }
        }
    }

    /**
     * Processing instructions concern only element editors, matched by ancestry of the
     * instruction's parent element, and XPath labels.
     */
    public void processingInstructionChanged(ProcessingInstructionEvent event,
            int options) {
        if (hasElementEditors) {
            ProcessingInstruction piSource = event
                    .getProcessingInstructionSource();
            Element parentElem = piSource.getParentElement();

            for (int i = 0; i < elementEditors.length; ++i) {
                ElementEditorInfo info = elementEditors[i];

                if (info.element.isAncestorOf(parentElem)) {
                    info.editor.processingInstructionChanged(event, options);
                }
            }
        }

        if (xpathLabelManager != null) {
            xpathLabelManager.setMustNotify();
        }
    }

    /**
     * A CommitChangesEvent asks every committing editor kind to commit, then refreshes the XPath
     * labels. Element editors then receive every generic event, that one included, through
     * eventHappened.
     */
    public void eventHappened(DocumentEvent event, int options) {
        if (event instanceof CommitChangesEvent) {
            if (hasAttributeValueEditors) {
                for (int i = 0; i < attributeValueEditors.length; ++i) {
                    attributeValueEditors[i].editor.commitChanges();
                }
            }

            if (hasElementValueEditors) {
                for (int i = 0; i < elementValueEditors.length; ++i) {
                    elementValueEditors[i].editor.commitChanges();
                }
            }

            if (hasBasicElementEditors) {
                for (int i = 0; i < basicElementEditors.length; ++i) {
                    basicElementEditors[i].editor.commitChanges();
                }
            }

            if (hasSimpleElementEditors) {
                for (int i = 0; i < simpleElementEditors.length; ++i) {
                    simpleElementEditors[i].editor.commitChanges();
                }
            }

            if (xpathLabelManager != null) {
                xpathLabelManager.setMustNotify();
            }
        }

        if (hasElementEditors) {
            for (int i = 0; i < elementEditors.length; ++i) {
                elementEditors[i].editor.eventHappened(event, options);
            }
        }
    }

    //--------------------------------------------------------------------

    private static abstract class Info {
        /**
         * Selects the kind for dispatch and serves as the index into mustSweep.
         */
        public final byte type;
        /**
         * Set when the view is to be dropped; the record stays in its array until sweep.
         */
        public boolean removed;

        protected Info(byte type) {
            this.type = type;
            removed = false;
        }

        public abstract CustomView getCustomView();

        /**
         * Key into elementDependents; null for records not tied to an element.
         */
        public abstract Element getModel();
    }

    /**
     * Type codes also index mustSweep, so they must stay consecutive from 0 up to XPATH_LABEL.
     */
    private static final byte SIMPLE_COUNTER = 0;

    private static final class SimpleCounterInfo extends Info {
        public final SimpleCounter counter;
        /**
         * When true, changes under any ancestor of the model's parent also notify the counter; see
         * treeChanged.
         */
        public final boolean hierarchical;
        public final Element element;

        public SimpleCounterInfo(SimpleCounter counter, boolean hierarchical,
                Element element) {
            super(SIMPLE_COUNTER);
            this.counter = counter;
            this.hierarchical = hierarchical;
            this.element = element;
        }

        public CustomView getCustomView() {
            return counter;
        }

        public Element getModel() {
            return element;
        }
    }

    private static final byte COUNTER = 1;

    private static final class CounterInfo extends Info {
        public final Counter counter;
        /**
         * updateCounters calls this counter only when this name is in counterActionMap's
         * updateSet.
         */
        public final String counterName;
        public final Element element;

        public CounterInfo(Counter counter, String counterName, Element element) {
            super(COUNTER);
            this.counter = counter;
            this.counterName = counterName;
            this.element = element;
        }

        public CustomView getCustomView() {
            return counter;
        }

        public Element getModel() {
            return element;
        }
    }

    private static final byte BASIC_ELEMENT_EDITOR = 2;

    private static class BasicElementEditorInfo extends Info {
        public final BasicElementEditor editor;
        public final Element element;

        public BasicElementEditorInfo(BasicElementEditor editor, Element element) {
            this(BASIC_ELEMENT_EDITOR, editor, element);
        }

        /**
         * Lets SimpleElementEditorInfo reuse this class with its own type code, so dispatch can
         * cast either kind to BasicElementEditorInfo.
         */
        protected BasicElementEditorInfo(byte type,
                BasicElementEditor editor, Element element) {
            super(type);
            this.editor = editor;
            this.element = element;
        }

        public CustomView getCustomView() {
            return editor;
        }

        public Element getModel() {
            return element;
        }
    }

    private static final byte SIMPLE_ELEMENT_EDITOR = 3;

    private static final class SimpleElementEditorInfo extends
            BasicElementEditorInfo {
        public SimpleElementEditorInfo(SimpleElementEditor editor,
                Element element) {
            super(SIMPLE_ELEMENT_EDITOR, editor, element);
        }
    }

    private static final byte ELEMENT_EDITOR = 4;

    private static final class ElementEditorInfo extends Info {
        public final ElementEditor editor;
        public final Element element;

        public ElementEditorInfo(ElementEditor editor, Element element) {
            super(ELEMENT_EDITOR);
            this.editor = editor;
            this.element = element;
        }

        public CustomView getCustomView() {
            return editor;
        }

        public Element getModel() {
            return element;
        }
    }

    private static final byte BASIC_ELEMENT_OBSERVER = 5;

    private static class BasicElementObserverInfo extends Info {
        public final BasicElementObserver observer;
        public final NamePattern[] patterns;

        public BasicElementObserverInfo(BasicElementObserver observer,
                NamePattern[] patterns) {
            this(BASIC_ELEMENT_OBSERVER, observer, patterns);
        }

        /**
         * Lets SimpleElementObserverInfo reuse this class with its own type code.
         */
        protected BasicElementObserverInfo(byte type,
                BasicElementObserver observer, NamePattern[] patterns) {
            super(type);
            this.observer = observer;
            this.patterns = patterns;
        }

        public CustomView getCustomView() {
            return observer;
        }

        /**
         * Observers are not tied to an element, so they never enter elementDependents and are not
         * removed when an element is deleted.
         */
        public Element getModel() {
            return null;
        }
    }

    private static final byte SIMPLE_ELEMENT_OBSERVER = 6;

    private static class SimpleElementObserverInfo extends
            BasicElementObserverInfo {
        public SimpleElementObserverInfo(SimpleElementObserver observer,
                NamePattern[] patterns) {
            super(SIMPLE_ELEMENT_OBSERVER, observer, patterns);
        }
    }

    private static final byte ATTRIBUTE_VALUE_EDITOR = 7;

    private static class AttributeValueEditorInfo extends Info {
        public final AttributeValueEditor editor;
        public final Element element;
        /**
         * Null means all attributes of element; compared by identity in attributeChanged.
         */
        public final Name attributeName;

        public AttributeValueEditorInfo(AttributeValueEditor editor,
                Element element, Name attributeName) {
            super(ATTRIBUTE_VALUE_EDITOR);
            this.editor = editor;
            this.element = element;
            this.attributeName = attributeName;
        }

        public CustomView getCustomView() {
            return editor;
        }

        public Element getModel() {
            return element;
        }
    }

    private static final byte ELEMENT_VALUE_EDITOR = 8;

    private static class ElementValueEditorInfo extends Info {
        public final ElementValueEditor editor;
        public final Element element;

        public ElementValueEditorInfo(ElementValueEditor editor,
                Element element) {
            super(ELEMENT_VALUE_EDITOR);
            this.editor = editor;
            this.element = element;
        }

        public CustomView getCustomView() {
            return editor;
        }

        public Element getModel() {
            return element;
        }
    }

    private static final byte XPATH_LABEL = 9;

    private static class XPathLabelInfo extends Info {
        public final XPathLabel xpathLabel;
        /**
         * Used only as the model, so deleting that element from the tree removes the label.
         */
        public final Element element;

        public XPathLabelInfo(XPathLabel xpathLabel, Element element) {
            super(XPATH_LABEL);
            this.xpathLabel = xpathLabel;
            this.element = element;
        }

        public CustomView getCustomView() {
            return xpathLabel;
        }

        public Element getModel() {
            return element;
        }
    }

    /**
     * Ten kinds, codes 0 through 9.
     */
    private static final int TYPE_COUNT = XPATH_LABEL + 1;

    //--------------------------------------------------------------------

    private final class XPathLabelManager implements ContextChangeListener {
        /**
         * Shared by all labels and reset before each round of evaluation.
         */
        private ExprContextImpl exprContext;
        /**
         * Fetched lazily from the document view of styledViewFactory when a label is added; it may
         * stay null, in which case no context listener is registered.
         */
        private MarkManager markManager;
        /**
         * Set when labels need reevaluation but delivery was deferred; cleared after each
         * delivery.
         */
        public boolean mustNotify;

        public XPathLabelManager() {
            exprContext = new ExprContextImpl();
            markManager = null;
            mustNotify = false;
        }

        /**
         * Detaches from the MarkManager; the outer class drops its reference to this manager right
         * after.
         */
        public void dispose() {
            if (markManager != null) {
                markManager.removeContextChangeListener(this);
            }
        }

        /**
         * While markManager is still null, each newly added label repeats the lookup.
         */
        public void xpathLabelAdded(XPathLabel xpathLabel) {
            if (markManager == null) {
                markManager = styledViewFactory.getDocumentView()
                        .getMarkManager();
                if (markManager != null) {
                    markManager.addContextChangeListener(this);
                }
            }

            // Each delivery starts from a freshly reset context.
            exprContext.reset();
            xpathLabel.documentChanged(exprContext);
        }

        public void checkMustNotify() {
            if (mustNotify) {
                notifyXPathLabels();
                mustNotify = false;
            }
        }

        /**
         * Reads the current xpathLabels array and skips records that are marked removed but not
         * yet swept.
         */
        private void notifyXPathLabels() {
            exprContext.reset();

            XPathLabelInfo[] infos = xpathLabels;
            for (int i = 0; i < infos.length; ++i) {
                XPathLabelInfo info = infos[i];

                if (!info.removed) {
                    info.xpathLabel.documentChanged(exprContext);
                }
            }
        }

        /**
         * Outside an edit the labels are evaluated at once; inside one, the flag waits for
         * editCompleted.
         */
        public void setMustNotify() {
            mustNotify = true;

            if (!editSequence) {
                notifyXPathLabels();
                mustNotify = false;
            }
        }

        // ContextChangeListener
        //------------------------------------------------------------

        public void contextChanged(ContextChangeEvent event) {
            // A context change only flushes a pending refresh; it never starts one while
            // mustNotify is false.
            if (!editSequence) {
                checkMustNotify();
            }
        }
    }

    /**
     * Typed empty arrays for the toArray calls.
     */
    private static final Info[] NO_INFO = new Info[0];
    private static final DocumentEvent[] NO_EVENTS = new DocumentEvent[0];
    /**
     * Shared placeholder queued only for kinds that never go through pendingNotifyAdd, so nothing
     * is added to it.
     */
    private static final ArrayList<DocumentEvent> EMPTY_EVENT_LIST = new ArrayList<DocumentEvent>();
    /**
     * One-slot array refilled for each immediate dispatch.
     */
    private DocumentEvent[] eventArray = new DocumentEvent[1];

    //--------------------------------------------------------------------

    public CounterAction[] getCounterActions(Element elem) {
        return counterActionMap.get(elem);
    }

    /**
     * Merges each action into the element's entry through CounterActionMap.put, so the given array
     * itself is not stored and Integer.MIN_VALUE keeps its put meaning.
     */
    public void putCounterActions(Element elem, CounterAction[] actions) {
        for (int i = 0; i < actions.length; ++i) {
            CounterAction a = actions[i];

            counterActionMap.put(elem, a.counterName, a.resetValue,
                    a.incrementValue);
        }
    }

    public void putCounterAction(Element elem, String counterName,
            int resetValue, int incrementValue) {
        counterActionMap.put(elem, counterName, resetValue, incrementValue);
    }

    /**
     * The isEmpty check skips the lookup when no action has been put.
     */
    public void removeCounterActions(Element elem) {
        if (!counterActionMap.isEmpty) {
            counterActionMap.remove(elem);
        }
    }

    private final class CounterActionMap {
        /**
         * Actions per element, by identity; Counter.initElementToCounterActions receives this map
         * directly and may fill it.
         */
        public IdentityHashMap<Element, CounterAction[]> map;
        /**
         * Becomes false once put stores an action; remove sets it again from map.isEmpty().
         */
        public boolean isEmpty;
        /**
         * Set during an edit sequence when counters must be updated at editCompleted.
         */
        public boolean pendingUpdateCounters;
        /**
         * Used as a set of counter names touched by put or remove since the last updateCounters;
         * keys and values are the same string.
         */
        private HashMap<String, String> updateSet;

        public CounterActionMap() {
            clear();
        }

        /**
         * Builds new containers rather than clearing the old ones, so a map handed to
         * initElementToCounterActions earlier is no longer this object's map.
         */
        public void clear() {
            map = new IdentityHashMap<Element, CounterAction[]>();
            isEmpty = true;
            pendingUpdateCounters = false;
            updateSet = new HashMap<String, String>();
        }

        public CounterAction[] get(Element elem) {
            return map.get(elem);
        }

        /**
         * Integer.MIN_VALUE in resetValue or incrementValue means leave that value unchanged, and
         * a call with both set to it does nothing. An existing action with the same counter name
         * is updated in place; otherwise a new action is appended. Example: with action (chapter,
         * reset 0, increment 1), put(e, "chapter", MIN_VALUE, 2) keeps reset 0 and sets increment
         * 2.
         */
        public void put(Element elem, String counterName, int resetValue,
                int incrementValue) {
            if ((resetValue == Integer.MIN_VALUE)
                    && (incrementValue == Integer.MIN_VALUE)) {
                return;
            }

            CounterAction[] actions = map.get(elem);

            if (actions != null) {
                boolean found = false;

                for (int i = 0; i < actions.length; ++i) {
                    CounterAction a = actions[i];

                    if (a.counterName.equals(counterName)) {
                        if (resetValue != Integer.MIN_VALUE) {
                            a.resetValue = resetValue;
                        }
                        if (incrementValue != Integer.MIN_VALUE) {
                            a.incrementValue = incrementValue;
                        }

                        found = true;
                        break;
                    }
                }

                if (!found) {
                    CounterAction a = new CounterAction(counterName,
                            resetValue, incrementValue);

                    // The element gets a new array one slot longer; the old array is left as it
                    // was.
                    int count = actions.length;
                    CounterAction[] newActions = new CounterAction[count + 1];
                    System.arraycopy(actions, 0, newActions, 0, count);
                    newActions[count] = a;

                    map.put(elem, newActions);
                }
            } else {
                CounterAction a = new CounterAction(counterName, resetValue,
                        incrementValue);
                map.put(elem, new CounterAction[] { a });
            }

            // Records the name, so the next updateCounters calls the counters with this name.
            updateSet.put(counterName, counterName);
            isEmpty = false;
        }

        /**
         * Deletes all actions of the element and marks each of their counter names for update.
         */
        public void remove(Element elem) {
            CounterAction[] actions = map.remove(elem);
            if (actions != null) {
                for (int i = 0; i < actions.length; ++i) {
                    String counterName = actions[i].counterName;

                    updateSet.put(counterName, counterName);
                }

                isEmpty = map.isEmpty();
            }
        }

        /**
         * Calls updateCounter on every counter not marked removed whose name was touched, then
         * forgets the names; nothing happens when no name was touched. Example: after puts for
         * chapter and figure, only counters named chapter or figure are updated.
         */
        public void updateCounters() {
            if (!updateSet.isEmpty()) {
                for (int i = 0; i < counters.length; ++i) {
                    CounterInfo info = counters[i];

                    if ((!info.removed)
                            && updateSet.containsKey(info.counterName)) {
                        info.counter.updateCounter();
                    }
                }

                updateSet.clear();
            }
        }
    }
}
