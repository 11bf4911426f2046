/*
 * Keeps registries of custom views by kind and routes document changes to the views each change
 * concerns. Each registration is an Info record held in a per-kind array. Records tied to a model
 * element are also listed in elementDependents under that element, so removing an element can find
 * them. As the document listener, the manager filters structure, attribute, text,
 * processing-instruction and custom events for each kind and calls the views at once. During a
 * batch edit it queues the calls in pendingNotify, queues new registrations in pendingAdd, and
 * flushes both in batchEditingCompleted. Removal is two-phase: records are marked removed and
 * flagged in mustSweep, and finishRemove later rebuilds the flagged arrays. The manager listens to
 * a document only after setDocument has been given one.
 */
package com.obdelio.xmledit.styledview;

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
import com.obdelio.xmledit.doc.Tree;
import com.obdelio.xmledit.edit.ContextChangeEvent;
import com.obdelio.xmledit.edit.ContextChangeListener;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.SimpleDocumentCache;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.Namespace;
import com.obdelio.xmledit.xpath.ExprContext;
import com.obdelio.xmledit.xpath.SimpleExprContext;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Maintains a set of {@link CustomView}s and notifies them of the
 * relevant changes they should know about.
 */
public
final class CustomViewManager implements DocumentListener, Traversal.Handler
{
    /**
     * Base of every view kind. customViewAdded is called by doAdd once the record is registered.
     * customViewRemoved is called by sweep or by setDocument when the record is dropped.
     */
    public interface CustomView
    {
        void customViewAdded();
        void customViewRemoved();
    }

    /**
     * commitChanges is called from customEventHappened when the event id is 102, for attribute
     * value, element value, basic and simple element editors. It is called whatever element the
     * editor is bound to.
     */
    public interface CustomEditor extends CustomView
    {
        void commitChanges();
    }

    /**
     * Receives elementChanged whenever its element isAncestorOf the element where an element child
     * was inserted or removed, or whose attribute changed. Outside a batch each call carries one
     * event; during a batch all events are delivered together at the batch's end.
     */
    public interface BasicElementEditor extends CustomEditor
    {
        /**
         * Outside a batch the array is the manager's single reused events1 slot, so a receiver
         * that keeps the event must copy it out before returning.
         */
        void elementChanged(DocumentEvent[] events/*changes that occurred*/);
    }

    /**
     * Beyond what a basic editor gets, it is also told of structure changes involving node type 0
     * and of Text changes below its element. Registering one also turns text notifications on.
     */
    public interface SimpleElementEditor extends BasicElementEditor
    {
    }

    /**
     * Gets the document listener calls themselves, forwarded unqueued, including batch start and
     * completion. They are filtered only by isAncestorOf on the source's element, not by node
     * type.
     */
    public interface ElementEditor extends CustomView, DocumentListener
    {
    }

    // No editXXX() callback.

    public interface BasicElementObserver extends CustomView
    {
        /**
         * Selected by the name of the changed element through NamePattern matching, not by a bound
         * element.
         */
        void elementChanged(DocumentEvent[] events/*changes that occurred*/);
    }

    /**
     * Name filter used by match. The namespace is compared by identity, so a non-null namespace
     * must be the interned instance. The local part is compared with equals.
     */
    public static
    final class NamePattern
    {
        private Namespace namespace; // null="any namespace". Non-null = interned.
        private String localPart; // null="any local part".

        /**
         * A pattern whose namespace and local part are both null matches every element name.
         */
        public NamePattern(Namespace namespace, String localPart)
        {
            this.namespace = namespace;
            this.localPart = localPart;
        }

        public Namespace getNamespace()
        {
            return namespace;
        }

        public String getLocalPart()
        {
            return localPart;
        }
    }

    /**
     * Notified only for the exact element it is bound to, and only for the named attribute
     * (compared by identity), or for any attribute when the name is null.
     */
    public interface AttributeValueEditor extends CustomEditor
    {
        void attributeValueChanged(DocumentEvent[] events/*changes that occurred*/);
    }

    /**
     * Told, without events, that the content directly under its element changed: an element or
     * type-0 child was inserted or removed, or a Text child changed. During a batch, several
     * changes collapse into one call.
     */
    public interface ElementValueEditor extends CustomEditor
    {
        void elementValueChanged();
    }

    /**
     * Notified when the parent of its element gains or loses an element child; when registered as
     * hierarchical, also when any element the source isAncestorOf is that parent.
     */
    public interface Counter extends CustomView
    {
        void counterChanged();
    }

    /**
     * Handed the shared ExprContext, reset just before, when the label is added and each time
     * labels are refreshed after a document or mark-context change.
     */
    public interface XPathLabel extends CustomView
    {
        void documentChanged(ExprContext ctx/*for evaluation of XPath expressions*/);
    }

    // ---------------------------------------------------------------------

    private abstract static class Info
    {
        /**
         * Holds one of the kind constants and indexes mustSweep. Kept as a byte; the values 0 to 7
         * fit.
         */
        public byte type;
        /**
         * Set when the record is scheduled for removal. sweep then drops it and calls
         * customViewRemoved, and batch delivery and XPath label refresh skip it meanwhile.
         */
        public boolean removed = false;

        protected Info(int theType)
        {
            type = (byte) theType;
        }

        /**
         * The view object compared by identity in remove(CustomView, Element).
         */
        public abstract CustomView getCustomView();
        /**
         * Key under which doAdd lists the record in elementDependents; records that return null
         * are never listed there.
         */
        public abstract Element getModel(); // null="document".
    }

    /**
     * Kind constants double as indices into mustSweep, so TYPE_COUNT must stay larger than the
     * largest of them.
     */
    private static final int COUNTER = 0;

    private static final class CounterInfo extends Info
    {
        public Counter counter;
        public boolean hierarchical; // True="notified also when an ancestor of the parent of element changes".
        /**
         * The element whose parent's child list is watched, not the element itself.
         */
        public Element element;

        public CounterInfo(Counter counter, boolean hierarchical, Element element)
        {
            super(COUNTER);
            this.counter = counter;
            this.hierarchical = hierarchical;
            this.element = element;
        }

        @Override
        public CustomView getCustomView()
        {
            return counter;
        }

        @Override
        public Element getModel()
        {
            return element;
        }
    }

    // ---------------------------------------------------------------------

    private static final int BASIC_ELEMENT_EDITOR = 1;

    /**
     * Not final because SimpleElementEditorInfo extends it, which lets batch delivery handle both
     * editor kinds through one cast to this class.
     */
    private static class BasicElementEditorInfo extends Info
    {
        public BasicElementEditor editor;
        public Element element;

        public BasicElementEditorInfo(BasicElementEditor editor, Element element)
        {
            super(BASIC_ELEMENT_EDITOR);
            this.editor = editor;
            this.element = element;
        }

        @Override
        public CustomView getCustomView()
        {
            return editor;
        }

        @Override
        public Element getModel()
        {
            return element;
        }
    }

    private static final int SIMPLE_ELEMENT_EDITOR = 2;

    /**
     * Resets type after the super constructor, so that sweeps and pending adds treat it as its own
     * kind while the shared editor field still works for delivery.
     */
    private static final class SimpleElementEditorInfo extends BasicElementEditorInfo
    {
        public SimpleElementEditorInfo(SimpleElementEditor editor, Element element)
        {
            super(editor, element);
            type = SIMPLE_ELEMENT_EDITOR;
        }
    }

    // ---------------------------------------------------------------------

    private static final int ELEMENT_EDITOR = 3;

    /**
     * Record for editors that receive forwarded listener calls; these are never queued in
     * pendingNotify.
     */
    private static final class ElementEditorInfo extends Info
    {
        public ElementEditor editor;
        public Element element;

        public ElementEditorInfo(ElementEditor editor, Element element)
        {
            super(ELEMENT_EDITOR);
            this.editor = editor;
            this.element = element;
        }

        @Override
        public CustomView getCustomView()
        {
            return editor;
        }

        @Override
        public Element getModel()
        {
            return element;
        }
    }

    // ---------------------------------------------------------------------

    private static final int BASIC_ELEMENT_OBSERVER = 4;

    /**
     * Has no model element, so element removal never finds it. Only remove(CustomView) or
     * setDocument remove it.
     */
    private static class BasicElementObserverInfo extends Info
    {
        public BasicElementObserver observer;
        /**
         * Tried in order by match; the first pattern that fits is enough.
         */
        public NamePattern[] patterns;

        public BasicElementObserverInfo(BasicElementObserver observer,
            NamePattern[] patterns)
        {
            super(BASIC_ELEMENT_OBSERVER);
            this.observer = observer;
            this.patterns = patterns;
        }

        @Override
        public CustomView getCustomView()
        {
            return observer;
        }

        /**
         * Observers are not bound to an element, so they never enter elementDependents.
         */
        @Override
        public Element getModel()
        {
            return null;
        }
    }

    // ---------------------------------------------------------------------

    private static final int ATTRIBUTE_VALUE_EDITOR = 5;

    /**
     * Record for a per-element, per-attribute editor; attributeName null widens it to every
     * attribute of that element.
     */
    private static class AttributeValueEditorInfo extends Info
    {
        public AttributeValueEditor editor;
        public Element element;
        public Name attributeName; // Interned; null="any attribute".

        public AttributeValueEditorInfo(AttributeValueEditor editor,
            Element element, Name attributeName)
        {
            super(ATTRIBUTE_VALUE_EDITOR);
            this.editor = editor;
            this.element = element;
            this.attributeName = attributeName;
        }

        @Override
        public CustomView getCustomView()
        {
            return editor;
        }

        @Override
        public Element getModel()
        {
            return element;
        }
    }

    // ---------------------------------------------------------------------

    private static final int ELEMENT_VALUE_EDITOR = 6;

    /**
     * Record for an editor bound to one element; it never carries events, so its pendingNotify
     * value is the record itself.
     */
    private static class ElementValueEditorInfo extends Info
    {
        public ElementValueEditor editor;
        public Element element;

        public ElementValueEditorInfo(ElementValueEditor editor, Element element)
        {
            super(ELEMENT_VALUE_EDITOR);
            this.editor = editor;
            this.element = element;
        }

        @Override
        public CustomView getCustomView()
        {
            return editor;
        }

        @Override
        public Element getModel()
        {
            return element;
        }
    }

    // ---------------------------------------------------------------------

    private static final int XPATH_LABEL = 7;

    /**
     * Record for an XPath label. The element only serves as the elementDependents key, because
     * labels are refreshed as a whole.
     */
    private static class XPathLabelInfo extends Info
    {
        public XPathLabel xpathLabel;
        public Element element;

        public XPathLabelInfo(XPathLabel xpathLabel, Element element)
        {
            super(XPATH_LABEL);
            this.xpathLabel = xpathLabel;
            this.element = element;
        }

        @Override
        public CustomView getCustomView()
        {
            return xpathLabel;
        }

        @Override
        public Element getModel()
        {
            return element;
        }
    }

    // ---------------------------------------------------------------------
    // class CustomViewManager
    // ---------------------------------------------------------------------

    private static final int TYPE_COUNT = 8;

    /**
     * Document being listened to. It is null until setDocument is given one, and null again after
     * teardown.
     */
    private Document doc = null;
    /**
     * Guards against registering as listener twice. doAdd registers lazily on the first add after
     * a document is set.
     */
    private boolean isDocListener = false;

    /**
     * Per-kind arrays are never changed in place: doAdd and sweep build a new array and replace
     * the field. Loops that copied the old reference keep seeing the old contents.
     */
    private CounterInfo[] counters = new CounterInfo[0];
    /**
     * Each has-flag mirrors length > 0 of its array. add, finishRemove, setDocument and batch
     * completion keep them in step, so event handlers can skip a kind cheaply.
     */
    private boolean hasCounters = false;

    private BasicElementEditorInfo[] basicElementEditors = new BasicElementEditorInfo[0];
    private boolean hasBasicElementEditors = false;

    private SimpleElementEditorInfo[] simpleElementEditors = new SimpleElementEditorInfo[0];
    private boolean hasSimpleElementEditors = false;

    private ElementEditorInfo[] elementEditors = new ElementEditorInfo[0];
    private boolean hasElementEditors = false;

    private BasicElementObserverInfo[] basicElementObservers = new BasicElementObserverInfo[0];
    private boolean hasBasicElementObservers = false;

    private AttributeValueEditorInfo[] attributeValueEditors = new AttributeValueEditorInfo[0];
    private boolean hasAttributeValueEditors = false;

    private ElementValueEditorInfo[] elementValueEditors = new ElementValueEditorInfo[0];
    private boolean hasElementValueEditors = false;

    private XPathLabelInfo[] xpathLabels = new XPathLabelInfo[0];
    /**
     * Non-null exactly while at least one XPath label is registered. It is created on the first
     * add and disposed when a sweep empties xpathLabels, so it stands in for a has-flag for
     * labels.
     */
    private XPathLabelManager xpathLabelManager = null;
    /**
     * True only when no simple element editor, element editor, element value editor or XPath label
     * is registered. textChanged then returns at once.
     */
    private boolean noTextListeners = true;

    // Info.getModel() --> Info[].
    private IdentityHashMap elementDependents = new IdentityHashMap();

    /**
     * True between batchEditingStarted and batchEditingCompleted. While true, adds are queued,
     * notifications are deferred and removal marks accumulate.
     */
    private boolean batchEditing = false;

    /**
     * One flag per kind, set when a record of that kind is marked removed. finishRemove rebuilds
     * only the flagged arrays.
     */
    private boolean[] mustSweep = new boolean[TYPE_COUNT];
    /**
     * Records created during a batch, registered in arrival order once the batch's notifications
     * and sweeps are done.
     */
    private ArrayList pendingAdd = new ArrayList();

    // Contains one entry for each one of the following combinations:
    // info.type == COUNTER + info.counter
    // info.type == BASIC_ELEMENT_EDITOR or info.type == SIMPLE_ELEMENT_EDITOR +
    //     info.editor
    // info.type == BASIC_ELEMENT_OBSERVER + info.observer
    // info.type == ATTRIBUTE_VALUE_EDITOR + info.editor
    // info.type == ELEMENT_VALUE_EDITOR + info.editor
    private IdentityHashMap/*Info,EventList*/ pendingNotify = new IdentityHashMap();

    /**
     * Typed seed for toArray, so the resulting list comes back as an Info[].
     */
    private static final Info[] NO_INFO = new Info[0];
    /**
     * Typed seed for toArray when turning queued event lists into arrays.
     */
    private static final DocumentEvent[] NO_EVENTS = new DocumentEvent[0];

    /**
     * The factory supplies the document view whose MarkManager the XPath labels listen to.
     */
    public CustomViewManager(StyledViewFactory theStyledViewFactory)
    {
        styledViewFactory = theStyledViewFactory;
    }

    private StyledViewFactory styledViewFactory;

    public StyledViewFactory getStyledViewFactory()
    {
        return styledViewFactory;
    }

    /**
     * Outside a batch the record is registered at once and customViewAdded is called. Inside a
     * batch neither happens until batchEditingCompleted.
     */
    public void add(Counter counter, boolean hierarchical, Element element)
    {
        CounterInfo info = new CounterInfo(counter, hierarchical, element);

        if( batchEditing ) {
            pendingAdd.add(info);
        } else {
            counters = (CounterInfo[]) doAdd(counters,info);
            hasCounters = true;
        }
    }

    public void add(BasicElementEditor editor, Element element)
    {
        BasicElementEditorInfo info = new BasicElementEditorInfo(editor, element);

        if( batchEditing ) {
            pendingAdd.add(info);
        } else {
            basicElementEditors = (BasicElementEditorInfo[]) doAdd(basicElementEditors,info);
            hasBasicElementEditors = true;
        }
    }

    /**
     * Clears noTextListeners, so textChanged stops returning early.
     */
    public void add(SimpleElementEditor editor, Element element)
    {
        SimpleElementEditorInfo info = new SimpleElementEditorInfo(editor, element);

        if( batchEditing ) {
            pendingAdd.add(info);
        } else {
            simpleElementEditors = (SimpleElementEditorInfo[]) doAdd(simpleElementEditors,info);
            hasSimpleElementEditors = true;
            noTextListeners = false;
        }
    }

    public void add(ElementEditor editor, Element element)
    {
        ElementEditorInfo info = new ElementEditorInfo(editor, element);

        if( batchEditing ) {
            pendingAdd.add(info);
        } else {
            elementEditors = (ElementEditorInfo[]) doAdd(elementEditors,info);
            hasElementEditors = true;
            noTextListeners = false;
        }
    }

    /**
     * Convenience form that wraps a single pattern in a one-element array.
     */
    public void add(BasicElementObserver observer, NamePattern pattern)
    {
        add(observer, new NamePattern[]{pattern});
    }

    public void add(BasicElementObserver observer, NamePattern[] patterns)
    {
        BasicElementObserverInfo info = new BasicElementObserverInfo(observer, patterns);

        if( batchEditing ) {
            pendingAdd.add(info);
        } else {
            basicElementObservers = (BasicElementObserverInfo[]) doAdd(basicElementObservers,info);
            hasBasicElementObservers = true;
        }
    }

    public void add(AttributeValueEditor editor, Element element, Name attr)
    {
        AttributeValueEditorInfo info = new AttributeValueEditorInfo(editor, element, attr);

        if( batchEditing ) {
            pendingAdd.add(info);
        } else {
            attributeValueEditors = (AttributeValueEditorInfo[]) doAdd(attributeValueEditors,info);
            hasAttributeValueEditors = true;
        }
    }

    public void add(ElementValueEditor editor, Element element)
    {
        ElementValueEditorInfo info = new ElementValueEditorInfo(editor, element);

        if( batchEditing ) {
            pendingAdd.add(info);
        } else {
            elementValueEditors = (ElementValueEditorInfo[]) doAdd(elementValueEditors,info);
            hasElementValueEditors = true;
            noTextListeners = false;
        }
    }

    /**
     * Outside a batch the label is refreshed at once through xpathLabelAdded, which also creates
     * the manager on the first label.
     */
    public void add(XPathLabel xpathLabel, Element element)
    {
        XPathLabelInfo info = new XPathLabelInfo(xpathLabel, element);

        if( batchEditing ) {
            pendingAdd.add(info);
        } else {
            xpathLabels = (XPathLabelInfo[]) doAdd(xpathLabels,info);

            // The manager is created on the first label and clears noTextListeners, since text
            // edits also refresh labels.
            if( xpathLabelManager == null ) {
                xpathLabelManager = new XPathLabelManager();
                noTextListeners = false;
            }
            xpathLabelManager.xpathLabelAdded(xpathLabel);
        }
    }

    /**
     * Appends info to a copy of infos, adds it to the list its model element keeps in
     * elementDependents, tells the view, and starts document listening if needed. Example: with
     * two counters, a new CounterInfo[3] is made, the old two copied, and info placed at index 2.
     */
    private Info[] doAdd(Info[] infos, Info info)
    {
        int len = infos.length;
        // Created with the runtime component type of the old array, so the caller's cast back to,
        // say, CounterInfo[] succeeds.
        Info[] array = (Info[]) Array.newInstance(
            infos.getClass().getComponentType(),
            len+1);
        System.arraycopy(infos, 0, array, 0, len);
        array[len] = info;

        Element element = info.getModel();

        // Observers have no model element and are left out of elementDependents.
        if( element != null ) {
            Info[] othersArray = (Info[]) elementDependents.get(element);

            if( othersArray == null ) {
                othersArray = new Info[]{info};
            } else {
                len = othersArray.length;
                Info[] array2 = new Info[len+1];
                System.arraycopy(othersArray, 0, array2, 0, len);
                array2[len] = info;
                othersArray = array2;
            }

            // Several records of any kinds may share one element; they all sit in the same list.
            elementDependents.put(element, othersArray);
        }

        // Called only after the record is in both structures, so the view is already registered
        // when told.
        info.getCustomView().customViewAdded();

        // Lazy registration covers views added after setDocument left the manager unregistered.
        if( !isDocListener && doc != null ) {
            // Start listening for document changes.
            doc.addDocumentListener(this, false);
            isDocListener = true;
        }

        return array;
    }

    /**
     * Finds records only through the element's list in elementDependents. It marks every record
     * whose view is the same object, which may include several kinds. It rewrites or drops the
     * element's list, and outside a batch sweeps at once; inside one the sweep waits for batch
     * completion.
     */
    public void remove(CustomView customView, Element element)
    {
        Info[] othersArray = (Info[]) elementDependents.get(element);

        // Nothing registered under the element: no record is marked and customViewRemoved is not
        // called.
        if( othersArray == null ) {
            return;
        }

        // Clears earlier flags so that finishRemove sweeps only what this call marks; during a
        // batch, marks must accumulate, so the flags are left alone.
        if( !batchEditing ) {
            initRemove();
        }

        ArrayList tmpList = new ArrayList();

        for( int i = 0; i < othersArray.length; ++i ) {
            Info info = othersArray[i];

            if( info.getCustomView() == customView ) {
                info.removed = true; // Will be sweeped later.
                mustSweep[info.type] = true;
            } else {
                tmpList.add(info);
            }
        }

        // The list keeps only the other records; the element's entry is removed when none remain.
        if( tmpList.size() > 0 ) {
            othersArray = (Info[]) tmpList.toArray(NO_INFO);
            elementDependents.put(element, othersArray);
        } else { // Sweep element.
            elementDependents.remove(element);
        }

        if( !batchEditing ) {
            finishRemove();
        }
    }

    /**
     * Scans only basic element observers, which are unreachable through elementDependents because
     * they have no element. Other kinds are removed by element.
     */
    public void remove(CustomView customView)
    {
        if( !batchEditing ) {
            initRemove();
        }

        if( hasBasicElementObservers ) {
            for( int i = 0; i < basicElementObservers.length; ++i ) {
                BasicElementObserverInfo info = basicElementObservers[i];

                if( info.observer == customView ) {
                    info.removed = true; // Will be sweeped later.
                    mustSweep[info.type] = true;
                }
            }
        }

        if( !batchEditing ) {
            finishRemove();
        }
    }

    /**
     * Clears every mustSweep flag before a removal round.
     */
    private void initRemove()
    {
        for( int i = 0; i < TYPE_COUNT; ++i ) {
            mustSweep[i] = false;
        }
    }

    /**
     * Sweeps each flagged array (calling customViewRemoved for the dropped records), refreshes the
     * matching has-flag, disposes the XPath manager once no label is left, and recomputes
     * noTextListeners from what remains.
     */
    private void finishRemove()
    {
        if( mustSweep[COUNTER] ) {
            mustSweep[COUNTER] = false;

            counters = (CounterInfo[]) sweep(counters);
            hasCounters = (counters.length > 0);
        }

        if( mustSweep[BASIC_ELEMENT_EDITOR] ) {
            mustSweep[BASIC_ELEMENT_EDITOR] = false;

            basicElementEditors = (BasicElementEditorInfo[]) sweep(basicElementEditors);
            hasBasicElementEditors = (basicElementEditors.length > 0);
        }

        if( mustSweep[SIMPLE_ELEMENT_EDITOR] ) {
            mustSweep[SIMPLE_ELEMENT_EDITOR] = false;

            simpleElementEditors = (SimpleElementEditorInfo[]) sweep(simpleElementEditors);
            hasSimpleElementEditors = (simpleElementEditors.length > 0);
        }

        if( mustSweep[ELEMENT_EDITOR] ) {
            mustSweep[ELEMENT_EDITOR] = false;

            elementEditors = (ElementEditorInfo[]) sweep(elementEditors);
            hasElementEditors = (elementEditors.length > 0);
        }

        if( mustSweep[BASIC_ELEMENT_OBSERVER] ) {
            mustSweep[BASIC_ELEMENT_OBSERVER] = false;

            basicElementObservers = (BasicElementObserverInfo[]) sweep(basicElementObservers);
            hasBasicElementObservers = (basicElementObservers.length > 0);
        }

        if( mustSweep[ATTRIBUTE_VALUE_EDITOR] ) {
            mustSweep[ATTRIBUTE_VALUE_EDITOR] = false;

            attributeValueEditors = (AttributeValueEditorInfo[]) sweep(attributeValueEditors);
            hasAttributeValueEditors = (attributeValueEditors.length > 0);
        }

        if( mustSweep[ELEMENT_VALUE_EDITOR] ) {
            mustSweep[ELEMENT_VALUE_EDITOR] = false;

            elementValueEditors = (ElementValueEditorInfo[]) sweep(elementValueEditors);
            hasElementValueEditors = (elementValueEditors.length > 0);
        }

        if( mustSweep[XPATH_LABEL] ) {
            mustSweep[XPATH_LABEL] = false;

            xpathLabels = (XPathLabelInfo[]) sweep(xpathLabels);

            // With no labels left, the manager stops listening to mark-context changes and is
            // released.
            if( xpathLabels.length == 0 && xpathLabelManager != null ) {
                xpathLabelManager.dispose();
                xpathLabelManager = null;
            }
        }

        // Same rule as for noTextListeners above: text events matter only to these four kinds.
        noTextListeners = !hasSimpleElementEditors &&
                          !hasElementEditors &&
                          !hasElementValueEditors &&
                          xpathLabelManager == null; // No XPathLabels.
    }

    // T extends Info.
    private static final Info[] sweep(Info[] array)
    {
        // Two passes: the first counts survivors so the new array can be sized exactly; the second
        // copies them and notifies the removed. Example: four records with indices 1 and 3 removed
        // give n = 2 and a result holding records 0 and 2, after customViewRemoved for 1 then 3.
        int n = 0;

        for( int i = 0; i < array.length; ++i ) {
            if( !array[i].removed ) {
                ++n;
            }
        }

        // Reflection keeps the element type of the input array, so callers can cast the result
        // back.
        Info[] array2 = (Info[]) Array.newInstance(
            array.getClass().getComponentType(),
            n);

        int j = 0;

        for( int i = 0; i < array.length; ++i ) {
            Info info = array[i];

            if( info.removed ) {
                // The view is told only here, when the sweep actually drops it, not when it is
                // marked.
                info.getCustomView().customViewRemoved();
            } else {
                array2[j++] = info;
            }
        }

        return array2;
    }

    /**
     * Drops every registration, with customViewRemoved, and re-attaches the same document.
     */
    public void reset()
    {
        setDocument(doc); // Same document.
    }

    /**
     * When a document is set, every registration of every kind is dropped and its view told,
     * pending batch state is discarded, and the listener is detached. A new non-null document is
     * then stored. Listening starts here only if basic element observers are still registered,
     * which can only be true when no document was set before; otherwise doAdd starts it on the
     * next add.
     */
    public void setDocument(Document doc)
    {
        if( this.doc != null ) {
            // The element lists are cleared wholesale, so records are not marked removed one by
            // one.
            elementDependents.clear();

            // Each kind is guarded by its has-flag; XPath labels below are guarded by the
            // manager's presence instead.
            if( hasCounters ) {
                for( int i = 0; i < counters.length; ++i ) {
                    counters[i].getCustomView().customViewRemoved();
                }

                counters = new CounterInfo[0];
                hasCounters = false;
            }

            if( hasBasicElementEditors ) {
                for( int i = 0; i < basicElementEditors.length; ++i ) {
                    basicElementEditors[i].getCustomView().customViewRemoved();
                }

                basicElementEditors = new BasicElementEditorInfo[0];
                hasBasicElementEditors = false;
            }

            if( hasSimpleElementEditors ) {
                for( int i = 0; i < simpleElementEditors.length; ++i ) {
                    simpleElementEditors[i].getCustomView().customViewRemoved();
                }

                simpleElementEditors = new SimpleElementEditorInfo[0];
                hasSimpleElementEditors = false;
            }

            if( hasElementEditors ) {
                for( int i = 0; i < elementEditors.length; ++i ) {
                    elementEditors[i].getCustomView().customViewRemoved();
                }

                elementEditors = new ElementEditorInfo[0];
                hasElementEditors = false;
            }

            if( hasBasicElementObservers ) {
                for( int i = 0; i < basicElementObservers.length; ++i ) {
                    basicElementObservers[i].getCustomView().customViewRemoved();
                }

                basicElementObservers = new BasicElementObserverInfo[0];
                hasBasicElementObservers = false;
            }

            if( hasAttributeValueEditors ) {
                for( int i = 0; i < attributeValueEditors.length; ++i ) {
                    attributeValueEditors[i].getCustomView().customViewRemoved();
                }

                attributeValueEditors = new AttributeValueEditorInfo[0];
                hasAttributeValueEditors = false;
            }

            if( hasElementValueEditors ) {
                for( int i = 0; i < elementValueEditors.length; ++i ) {
                    elementValueEditors[i].getCustomView().customViewRemoved();
                }

                elementValueEditors = new ElementValueEditorInfo[0];
                hasElementValueEditors = false;
            }

            if( xpathLabelManager != null ) {
                for( int i = 0; i < xpathLabels.length; ++i ) {
                    xpathLabels[i].getCustomView().customViewRemoved();
                }

                xpathLabels = new XPathLabelInfo[0];
                xpathLabelManager.dispose();
                xpathLabelManager = null;
            }

            noTextListeners = true;

            // Leaves batch mode. Queued records are discarded without customViewAdded, and queued
            // notifications are lost.
            batchEditing = false;
            pendingAdd.clear();
            pendingNotify.clear();
            initRemove();

            // Detached before doc is cleared, while the reference to the old document is still at
            // hand.
            this.doc.removeDocumentListener(this);
            this.doc = null;
            isDocListener = false;
        }

        // A null argument leaves the manager detached and without a document.
        if( doc != null ) {
            this.doc = doc;

            if( hasBasicElementObservers ) {
                // Start listening for element changes.
                this.doc.addDocumentListener(this, false);
                isDocListener = true;
            }

        }
    }

    public Document getDocument()
    {
        return doc;
    }

    // ------------------------------------------------------------------

    public void batchEditingStarted(BatchEditingEvent e, int flags)
    {
        // Starts a fresh batch: queues and sweep flags are cleared, so removal marks made during
        // the batch pile up until completion.
        batchEditing = true;
        pendingAdd.clear();
        pendingNotify.clear();
        initRemove();

        // Element editors get the batch start directly, so they can run their own deferral.
        if( hasElementEditors ) {
            for( int i = 0; i < elementEditors.length; ++i ) {
                ElementEditor editor = elementEditors[i].editor;
                editor.batchEditingStarted(e, flags);
            }
        }
    }

    /**
     * Closes a batch in a fixed order. It delivers queued notifications, skipping removed records;
     * forwards completion to element editors; flushes pending XPath refreshes; sweeps everything
     * marked during and after the batch; and only then registers queued adds. New views therefore
     * receive nothing from the batch they were added in.
     */
    public void batchEditingCompleted(BatchEditingEvent e, int flags)
    {
        // Cleared first, so callbacks made from here act at once instead of being queued again.
        batchEditing = false;
        // A remove made by a callback now runs initRemove and finishRemove, which clear mustSweep.
        // The copy keeps the batch's marks so they can be merged back before the final sweep.
        boolean[] batchSweep = (boolean[]) mustSweep.clone();

        // Iteration order of an IdentityHashMap is unspecified, so views are not called in
        // registration order.
        if( pendingNotify.size() > 0 ) {
            Iterator itor = pendingNotify.entrySet().iterator();
            while( itor.hasNext() ) {
                Map.Entry entry = (Map.Entry) itor.next();
                Info info = (Info) entry.getKey();

                // Marked during the batch, for instance when its element was deleted, so it is not
                // called even though changes were queued for it.
                if( info.removed ) {
                    continue;
                }

                // Counters and element value editors take no events; each is called once however
                // many changes hit it. ELEMENT_EDITOR and XPATH_LABEL never enter pendingNotify.
                switch( info.type ) {
                case COUNTER:
                    ((CounterInfo) info).counter.counterChanged();
                    break;
                case BASIC_ELEMENT_EDITOR:
                case SIMPLE_ELEMENT_EDITOR:
                    BasicElementEditor editor = ((BasicElementEditorInfo) info).editor;

                    // The list holds copies of the queued events in arrival order, so several
                    // changes reach the editor in one call.
                    DocumentEvent[] events = (DocumentEvent[]) ((ArrayList) entry.getValue()).toArray(NO_EVENTS);
                    editor.elementChanged(events);
                    break;
                case BASIC_ELEMENT_OBSERVER:
                    BasicElementObserver observer = ((BasicElementObserverInfo) info).observer;

                    events = (DocumentEvent[]) ((ArrayList) entry.getValue()).toArray(NO_EVENTS);
                    observer.elementChanged(events);
                    break;
                case ATTRIBUTE_VALUE_EDITOR:
                    AttributeValueEditor editor2 = ((AttributeValueEditorInfo) info).editor;

                    events = (DocumentEvent[]) ((ArrayList) entry.getValue()).toArray(NO_EVENTS);
                    editor2.attributeValueChanged(events);
                    break;
                case ELEMENT_VALUE_EDITOR:
                    ElementValueEditor editor3 = ((ElementValueEditorInfo) info).editor;
                    editor3.elementValueChanged();
                    break;
                }
            }

            pendingNotify.clear();
        }

        // Forwarded after queued notifications, so element editors see completion last among the
        // document's listeners here.
        if( hasElementEditors ) {
            for( int i = 0; i < elementEditors.length; ++i ) {
                ElementEditor editor = elementEditors[i].editor;
                editor.batchEditingCompleted(e, flags);
            }
        }

        // Refreshes labels once if any change during the batch set mustNotify.
        if( xpathLabelManager != null ) {
            xpathLabelManager.checkMustNotify();
        }

        // OR-merges marks from callbacks with those saved from the batch, so finishRemove sweeps
        // both.
        for( int i = 0; i < TYPE_COUNT; ++i ) {
            mustSweep[i] = mustSweep[i] || batchSweep[i];
        }
        finishRemove();

        // Queued records are added in arrival order through doAdd, which calls customViewAdded and
        // lists them by element.
        int n = pendingAdd.size();

        if( n > 0 ) {
            for( int i = 0; i < n; ++i ) {
                Info info = (Info) pendingAdd.get(i);

                switch( info.type ) {
                case COUNTER:
                    counters = (CounterInfo[]) doAdd(counters,info);
                    hasCounters = true;
                    break;
                case BASIC_ELEMENT_EDITOR:
                    basicElementEditors = (BasicElementEditorInfo[]) doAdd(basicElementEditors,info);
                    hasBasicElementEditors = true;
                    break;
                case SIMPLE_ELEMENT_EDITOR:
                    simpleElementEditors = (SimpleElementEditorInfo[]) doAdd(simpleElementEditors,info);
                    hasSimpleElementEditors = true;
                    break;
                case ELEMENT_EDITOR:
                    elementEditors = (ElementEditorInfo[]) doAdd(elementEditors,info);
                    hasElementEditors = true;
                    break;
                case BASIC_ELEMENT_OBSERVER:
                    basicElementObservers = (BasicElementObserverInfo[]) doAdd(basicElementObservers,info);
                    hasBasicElementObservers = true;
                    break;
                case ATTRIBUTE_VALUE_EDITOR:
                    attributeValueEditors = (AttributeValueEditorInfo[]) doAdd(attributeValueEditors,info);
                    hasAttributeValueEditors = true;
                    break;
                case ELEMENT_VALUE_EDITOR:
                    elementValueEditors = (ElementValueEditorInfo[]) doAdd(elementValueEditors,info);
                    hasElementValueEditors = true;
                    break;
                // Goes through xpathLabelAdded, so the new label is refreshed immediately with a
                // reset context.
                case XPATH_LABEL:
                    xpathLabels = (XPathLabelInfo[]) doAdd(xpathLabels,info);

                    if( xpathLabelManager == null ) {
                        xpathLabelManager = new XPathLabelManager();
                    }

                    xpathLabelManager.xpathLabelAdded(((XPathLabelInfo) info).xpathLabel);
                    break;
                }
            }

            pendingAdd.clear();

            // Recomputed after the adds, since queued simple, element, element value or label
            // records may now want text events.
            noTextListeners = !hasSimpleElementEditors &&
                              !hasElementEditors &&
                              !hasElementValueEditors &&
                              xpathLabelManager == null; // No XPathLabels.
        }
    }

    /**
     * Handles the insertion, removal or replacement of a child of the source element. A removed
     * element subtree first has its dependents marked. Each kind is then notified when its filter
     * fits: element-child changes for counters, basic editors and observers; element or type-0
     * children for element value and simple editors; every change for element editors and XPath
     * labels.
     */
    public void elementStructureChanged(ElementStructureEvent e, int flags)
    {
        Node oldChild = e.getOldChild();
        // -1 stands for no old child, and it matches neither node-type test below.
        int type1 = oldChild == null ? -1 : oldChild.getNodeType();

        // Node type 4 is an element.
        if( type1 == 4 ) {
            // Outside a batch the subtree's records are swept before the loops below, so views
            // bound inside the removed subtree are not notified of its removal.
            elementRemoved((Element) oldChild);// Might schedule removal.
        }

        // The parent whose child list changed, used for every filter below.
        Element element = e.getElementSource();

        Node newChild = e.getNewChild();
        int type2 = newChild == null ? -1 : newChild.getNodeType();

        // The change involves an element child on either side.
        boolean relevant1 = (type1 == 4 || type2 == 4);
        // The change involves a type-0 node on either side; only element value and simple editors
        // also react to this.
        boolean relevant2 = (type1 == 0 || type2 == 0);

        // Matches only the exact bound element. During a batch the record is its own map value, so
        // repeated changes collapse into one call.
        if( hasElementValueEditors && (relevant1 || relevant2) ) {
            for( int i = 0; i < elementValueEditors.length; ++i ) {
                ElementValueEditorInfo info = elementValueEditors[i];

                if( info.element == element ) {
                    if( batchEditing ) {
                        pendingNotify.put(info, info);
                    } else {
                        info.editor.elementValueChanged();
                    }
                }
            }
        }

        // Watches the counter element's parent. Example: counter element E under P under A. A
        // child inserted under P notifies it; one inserted under A notifies it only if
        // hierarchical and A isAncestorOf P.
        if( hasCounters && relevant1 ) {
            for( int i = 0; i < counters.length; ++i ) {
                CounterInfo info = counters[i];

                Tree parent = info.element.getParent();

                if( element == parent ||
                    (info.hierarchical && element.isAncestorOf(parent)) ) {
                    if( batchEditing ) {
                        pendingNotify.put(info, info);
                    } else {
                        info.counter.counterChanged();
                    }
                }
            }
        }

        // Element-child changes only; type-0 children are ignored for basic editors.
        if( hasBasicElementEditors && relevant1 ) {
            for( int i = 0; i < basicElementEditors.length; ++i ) {
                BasicElementEditorInfo info = basicElementEditors[i];

                if( info.element.isAncestorOf(element) ) {
                    if( batchEditing ) {
                        pendingNotifyAdd(info, e);
                    } else {
                        // The shared one-slot array is refilled for each call.
                        events1[0] = e;
                        info.editor.elementChanged(events1);
                    }
                }
            }
        }

        // Simple editors also react to type-0 children, unlike basic ones.
        if( hasSimpleElementEditors && (relevant1 || relevant2) ) {
            for( int i = 0; i < simpleElementEditors.length; ++i ) {
                SimpleElementEditorInfo info = simpleElementEditors[i];

                if( info.element.isAncestorOf(element) ) {
                    if( batchEditing ) {
                        pendingNotifyAdd(info, e);
                    } else {
                        events1[0] = e;
                        info.editor.elementChanged(events1);
                    }
                }
            }
        }

        // Forwarded unfiltered by node type and even during a batch; element editors handle
        // batching themselves.
        if( hasElementEditors ) {
            for( int i = 0; i < elementEditors.length; ++i ) {
                ElementEditorInfo info = elementEditors[i];

                if( info.element.isAncestorOf(element) ) {
                    info.editor.elementStructureChanged(e, flags);
                    // Might schedule removal.
                }
            }
        }

        // Matches the patterns against the name of the parent whose children changed, not of the
        // inserted or removed child.
        if( hasBasicElementObservers && relevant1 ) {
            Name name = element.getName();
            Namespace namespace = name.getNamespace();
            String localPart = name.getLocalPart();

            for( int i = 0; i < basicElementObservers.length; ++i ) {
                BasicElementObserverInfo info = basicElementObservers[i];

                if( match(namespace, localPart, info.patterns) ) {
                    if( batchEditing ) {
                        pendingNotifyAdd(info, e);
                    } else {
                        events1[0] = e;
                        info.observer.elementChanged(events1);
                    }
                }
            }
        }

        // Any structure change refreshes labels, at once or at batch completion.
        if( xpathLabelManager != null ) {
            xpathLabelManager.setMustNotify();
        }
    }

    /**
     * Walks the removed subtree with this manager as Traversal handler, so enterElement marks
     * every record bound to any element in it. The sweep runs at once outside a batch and at batch
     * completion inside one.
     */
    private void elementRemoved(Element element)
    {
        if( !batchEditing ) {
            initRemove();
        }

        Traversal.traverse(element, this);

        if( !batchEditing ) {
            finishRemove();
        }
    }

    /**
     * Removes the element's entry from elementDependents and marks each of its records, whatever
     * their kind, while flagging that kind for sweeping.
     */
    public Object enterElement(Element element)
    {
        Info[] othersArray = (Info[]) elementDependents.remove(element);

        if( othersArray != null ) {
            for( int i = 0; i < othersArray.length; ++i ) {
                Info info = othersArray[i];
                info.removed = true; // Will be sweeped later.
                mustSweep[info.type] = true;
            }
        }

        return null;
    }

    /**
     * Only elements carry dependents, so the remaining traversal callbacks do nothing.
     */
    public Object leaveElement(Element element)
    {
        return null;
    }

    public Object processText(Text text)
    {
        return null;
    }

    public Object processPI(ProcessingInstruction pi)
    {
        return null;
    }

    public Object processComment(Comment comment)
    {
        return null;
    }

    /**
     * Appends a copy of e to the info's event list, creating the list on first use, so the queued
     * list holds its own event objects until the batch ends. Example: two attribute changes on one
     * element give one list of two copies, delivered in a single call with a two-element array.
     */
    private void pendingNotifyAdd(Info info, DocumentEvent e)
    {
        ArrayList eventList = (ArrayList) pendingNotify.get(info);

        if( eventList == null ) {
            eventList = new ArrayList();
        }

        eventList.add(e.copy());
        // Put again each time; when the list already exists this only rewrites the same mapping.
        pendingNotify.put(info, eventList);
    }

    /**
     * True when any pattern fits. Example: (null, "p") matches p in every namespace, and (ns,
     * null) matches every local part in ns. An empty pattern array never matches.
     */
    private static final boolean match(Namespace namespace,
        String localPart, NamePattern[] patterns)
    {
        for( int i = 0; i < patterns.length; ++i ) {
            NamePattern pattern = patterns[i];

            // Namespace identity requires interned instances, while the local part uses equals, so
            // equal strings need not be the same object.
            if( (pattern.namespace == null || pattern.namespace == namespace) &&
                (pattern.localPart == null || pattern.localPart.equals(localPart)) ) {
                return true;
            }
        }

        return false;
    }

    // ------------------------------------------------------------------

    public void elementAttributeChanged(ElementAttributeEvent e, int flags)
    {
        // The element that owns the changed attribute; every filter below uses it.
        Element element = e.getElementSource();

        // Exact element and identical attribute name, with a null name as wildcard. The event's
        // name is assumed to be the interned instance.
        if( hasAttributeValueEditors ) {
            Name name = e.getName();

            for( int i = 0; i < attributeValueEditors.length; ++i ) {
                AttributeValueEditorInfo info = attributeValueEditors[i];

                if( info.element == element &&
                    (info.attributeName == null || info.attributeName == name) ) {
                    if( batchEditing ) {
                        pendingNotifyAdd(info, e);
                    } else {
                        events1[0] = e;
                        info.editor.attributeValueChanged(events1);
                    }
                }
            }
        }

        // Attribute changes anywhere below the editor's element reach basic and simple editors
        // alike, without the node-type filtering used for structure events.
        if( hasBasicElementEditors ) {
            for( int i = 0; i < basicElementEditors.length; ++i ) {
                BasicElementEditorInfo info = basicElementEditors[i];

                if( info.element.isAncestorOf(element) ) {
                    if( batchEditing ) {
                        pendingNotifyAdd(info, e);
                    } else {
                        events1[0] = e;
                        info.editor.elementChanged(events1);
                    }
                }
            }
        }

        if( hasSimpleElementEditors ) {
            for( int i = 0; i < simpleElementEditors.length; ++i ) {
                SimpleElementEditorInfo info = simpleElementEditors[i];

                if( info.element.isAncestorOf(element) ) {
                    if( batchEditing ) {
                        pendingNotifyAdd(info, e);
                    } else {
                        events1[0] = e;
                        info.editor.elementChanged(events1);
                    }
                }
            }
        }

        // Forwarded directly even during a batch.
        if( hasElementEditors ) {
            for( int i = 0; i < elementEditors.length; ++i ) {
                ElementEditorInfo info = elementEditors[i];

                if( info.element.isAncestorOf(element) ) {
                    info.editor.elementAttributeChanged(e, flags);
                    // Might schedule removal.
                }
            }
        }

        // Matched on the name of the element whose attribute changed.
        if( hasBasicElementObservers ) {
            Name name = element.getName();
            Namespace namespace = name.getNamespace();
            String localPart = name.getLocalPart();

            for( int i = 0; i < basicElementObservers.length; ++i ) {
                BasicElementObserverInfo info = basicElementObservers[i];

                if( match(namespace, localPart, info.patterns) ) {
                    if( batchEditing ) {
                        pendingNotifyAdd(info, e);
                    } else {
                        events1[0] = e;
                        info.observer.elementChanged(events1);
                    }
                }
            }
        }

        // Attribute changes may alter XPath results, so labels are refreshed.
        if( xpathLabelManager != null ) {
            xpathLabelManager.setMustNotify();
        }
    }

    // ------------------------------------------------------------------

    private DocumentEvent[] events1;

    {
        // Instance initializer for the single-slot array reused for every immediate notification.
        // The slot keeps referring to the last event sent.
        events1 = new DocumentEvent[1];
    }

    /**
     * Returns at once when no text-interested view exists. It only sets the XPath flag, so labels
     * refresh at the next checkMustNotify, from batch completion or a mark-context change. Element
     * value and simple editors react only to Text nodes, while element editors get every TextNode
     * event.
     */
    public void textChanged(TextEvent e, int flags)
    {
        if( noTextListeners ) {
            return;
        }

        if( xpathLabelManager != null ) {
            xpathLabelManager.mustNotify = true;
        }

        if( hasElementValueEditors ) {
            // The element holding the changed text node decides which editors are concerned.
            TextNode textNode = e.getTextSource();
            Element element = textNode.getParentElement();

            // Other TextNode kinds do not count as element values here.
            if( textNode instanceof Text ) {
                for( int i = 0; i < elementValueEditors.length; ++i ) {
                    ElementValueEditorInfo info = elementValueEditors[i];

                    if( info.element == element ) {
                        if( batchEditing ) {
                            pendingNotify.put(info, info);
                        } else {
                            info.editor.elementValueChanged();
                        }
                    }
                }
            }
        }

        if( hasSimpleElementEditors ) {
            TextNode textNode = e.getTextSource();
            Element element = textNode.getParentElement();

            if( textNode instanceof Text ) {
                for( int i = 0; i < simpleElementEditors.length; ++i ) {
                    SimpleElementEditorInfo info = simpleElementEditors[i];

                    // Any Text below the simple editor's element counts, not only direct children.
                    if( info.element.isAncestorOf(element) ) {
                        if( batchEditing ) {
                            pendingNotifyAdd(info, e);
                        } else {
                            events1[0] = e;
                            info.editor.elementChanged(events1);
                        }
                    }
                }
            }
        }

        // Forwarded for every TextNode kind, and even during a batch.
        if( hasElementEditors ) {
            Element element = e.getTextSource().getParentElement();

            for( int i = 0; i < elementEditors.length; ++i ) {
                ElementEditorInfo info = elementEditors[i];

                if( info.element.isAncestorOf(element) ) {
                    info.editor.textChanged(e, flags);
                    // Might schedule removal.
                }
            }
        }
    }

    /**
     * Only element editors and XPath labels react to processing instruction changes.
     */
    public void processingInstructionChanged(ProcessingInstructionEvent e, int flags)
    {
        if( hasElementEditors ) {
            Element element = e.getProcessingInstructionSource().getParentElement();

            for( int i = 0; i < elementEditors.length; ++i ) {
                ElementEditorInfo info = elementEditors[i];

                if( info.element.isAncestorOf(element) ) {
                    info.editor.processingInstructionChanged(e, flags);
                    // Might schedule removal.
                }
            }
        }

        if( xpathLabelManager != null ) {
            xpathLabelManager.setMustNotify();
        }
    }

    /**
     * A custom event with id 102 makes every attribute value, element value, basic and simple
     * editor commit its pending changes. Every custom event is forwarded to element editors,
     * whatever its id.
     */
    public void customEventHappened(DocumentEvent e, int flags)
    {
        // Computed once and checked by each of the four commit loops below.
        boolean raisePropertyChange = (e.getId() == 102);

        if( raisePropertyChange && hasAttributeValueEditors ) {
            for( int i = 0; i < attributeValueEditors.length; ++i ) {
                attributeValueEditors[i].editor.commitChanges();
            }
        }

        if( raisePropertyChange && hasElementValueEditors ) {
            for( int i = 0; i < elementValueEditors.length; ++i ) {
                elementValueEditors[i].editor.commitChanges();
            }
        }

        if( raisePropertyChange && hasBasicElementEditors ) {
            for( int i = 0; i < basicElementEditors.length; ++i ) {
                basicElementEditors[i].editor.commitChanges();
            }
        }

        if( raisePropertyChange && hasSimpleElementEditors ) {
            for( int i = 0; i < simpleElementEditors.length; ++i ) {
                simpleElementEditors[i].editor.commitChanges();
            }
        }

        // Element editors get the raw event and decide for themselves.
        if( hasElementEditors ) {
            for( int i = 0; i < elementEditors.length; ++i ) {
                elementEditors[i].editor.customEventHappened(e, flags);
            }
        }
    }

    // ------------------------------------------------------------------

    private final class XPathLabelManager implements ContextChangeListener
    {
        /**
         * One context shared by all labels; it is reset before each round so every label evaluates
         * against the same fresh state.
         */
        private SimpleExprContext exprContext;
        /**
         * Obtained lazily from the factory's document view on the first label. While it is null,
         * the next xpathLabelAdded tries again.
         */
        private MarkManager markManager;

        // True when the XPath labels must be notified of a change.
        public boolean mustNotify = false;

        /**
         * Installs the default document manager before creating the expression context.
         */
        public XPathLabelManager()
        {
            SimpleDocumentCache.installDefaultDocumentManager();

            exprContext = new SimpleExprContext();
            // markManager gets defined later.
        }

        /**
         * Stops mark-context callbacks; nothing to undo if no MarkManager was ever found.
         */
        public void dispose()
        {
            if( markManager != null ) {
                markManager.removeContextChangeListener(this);
            }
        }

        /**
         * Attaches to the MarkManager if not done yet, then refreshes only the new label with a
         * freshly reset context.
         */
        public void xpathLabelAdded(XPathLabel xpathLabel)
        {
            if( markManager == null ) {
                markManager = styledViewFactory.getDocumentView().getMarkManager();

                if( markManager != null ) {
                    markManager.addContextChangeListener(this);
                }
            }

            exprContext.reset();
            xpathLabel.documentChanged(exprContext);
        }

        /**
         * Refreshes labels only if a change was recorded since the last refresh, then clears the
         * flag.
         */
        public void checkMustNotify()
        {
            if( mustNotify ) {
                notifyXPathLabels();
                mustNotify = false;
            }
        }

        /**
         * Iterates a local snapshot of xpathLabels. A callback that triggers a sweep replaces the
         * field, not this array, and records already marked removed are skipped.
         */
        private void notifyXPathLabels()
        {
            exprContext.reset();

            XPathLabelInfo[] array = xpathLabels;

            for( int i = 0; i < array.length; ++i ) {
                XPathLabelInfo info = array[i];

                if( !info.removed ) {
                    info.xpathLabel.documentChanged(exprContext);
                    // Might schedule removal.
                }
            }
        }

        /**
         * Outside a batch labels are refreshed immediately; during one the flag waits for
         * checkMustNotify at batch completion.
         */
        public void setMustNotify()
        {
            mustNotify = true;

            if( !batchEditing ) {
                notifyXPathLabels();
                mustNotify = false;
            }
        }

        /**
         * A mark-context change refreshes labels only when a document change is pending. During a
         * batch it is ignored, and batch completion flushes instead.
         */
        public void contextChanged(ContextChangeEvent e)
        {
            if( !batchEditing ) {
                checkMustNotify();
            }
        }
    }
}
