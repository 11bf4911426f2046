/*
 * Represents the top of an XML document tree: it finds its document type declaration and single
 * root element, dispatches change events to registered listeners, keeps fast copies of three
 * often-read properties, and answers namespace prefix lookups. The DOCTYPE and root element are
 * found by scanning the top-level children, and the result is cached until insertChild or
 * replaceChild marks it stale. Listeners are held in two arrays, those with per-node data and
 * those without; adding or removing a with-data listener also walks the root element's subtree so
 * each node is told. Each event kind has one event object, created in the constructor, which the
 * package-level notification methods refill and hand to notifyDocumentListeners. Prefix lookups go
 * to whatever map is stored under NAMESPACE_PREFIX_MAP, or to a shared default.
 */
package com.obdelio.xmledit.doc;

import com.obdelio.xmledit.util.LinearHashtable;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.Namespace;
import com.obdelio.xmledit.xmlutil.NamespacePrefixMap;
import com.obdelio.xmledit.xmlutil.PreferredPrefix;
import com.obdelio.xmledit.xmlutil.PrefixEntry;

import java.util.Enumeration;

public final class Document extends Tree implements NamespacePrefixMap {
    /**
     * True when the cached documentTypeDeclaration and rootElement may be stale; it starts false,
     * so until a child is inserted or replaced the getters return the fields as they are.
     */
    private boolean topChildrenUnset;
    private DocumentTypeDeclaration documentTypeDeclaration;
    private Element rootElement;

    /**
     * Depth of nested beginBatchEditing calls; only the step from 0 to 1 and back from 1 to 0
     * sends an event.
     */
    private int batchEditingNesting;

    /**
     * Listeners registered without per-node data; each callback gives them -1 as the listener
     * index.
     */
    private DocumentListener[] listenersNoData;
    /**
     * Listeners registered with per-node data; each callback gives them their position in this
     * array as the listener index.
     */
    private DocumentListener[] listeners;

    /**
     * Each of these objects is refilled for every notification of its kind, so a listener must
     * copy any values it needs, and a notification sent from inside a callback overwrites the
     * event still being dispatched.
     */
    private TextEvent textEvent;
    private ElementStructureEvent elementStructureEvent;
    private ElementAttributeEvent elementAttributeEvent;
    private ProcessingInstructionEvent processingInstructionEvent;
    private BatchEditingEvent batchEditingEvent;

    /**
     * This field and the two below mirror the NAMESPACE_PREFIX_MAP, DOCUMENT_TYPE and
     * PRESERVE_SPACE_ELEMENTS properties; putProperty, removeProperty and removeAllProperties keep
     * them in step so getProperty can answer those keys without a table lookup.
     */
    private Object cachedNamespacePrefixMap;

    private Object cachedDocumentType;

    private Object cachedPreserveSpaceMatcher;

    public Document()
    {
        batchEditingNesting = 0;

        // Empty arrays rather than null, so the dispatch loops and length checks need no null
        // test.
        listenersNoData = new DocumentListener[0];
        listeners = new DocumentListener[0];

        textEvent = new TextEvent();
        elementStructureEvent = new ElementStructureEvent();
        elementAttributeEvent = new ElementAttributeEvent();
        processingInstructionEvent = new ProcessingInstructionEvent();
        batchEditingEvent = new BatchEditingEvent();
    }

    /**
     * Clones the property table and deep-copies the children; listeners and batch nesting are not
     * carried over, so the copy starts with no listeners.
     */
    public Node copy()
    {
        Document c = new Document();

        // The mirrors are copied only with the table; with no table they stay null, which matches
        // the absent properties.
        if (properties != null) {
            c.properties = (LinearHashtable) properties.clone();
            c.cachedNamespacePrefixMap = cachedNamespacePrefixMap;
            c.cachedDocumentType = cachedDocumentType;
            c.cachedPreserveSpaceMatcher = cachedPreserveSpaceMatcher;
        }

        c.readOnly = readOnly;

        // Children are deep-copied one by one in sibling order.
        Node child = getFirstChild();

        while (child != null) {
            c.appendChild(child.copy());
            child = child.getNextSibling();
        }

        return c;
    }

    public int getNodeType()
    {
        return 5;
    }

    public Document getDocument()
    {
        return this;
    }

    public DocumentTypeDeclaration getDocumentTypeDeclaration()
    {
        // Rescan only when a structural change has marked the cache stale.
        if (topChildrenUnset) {
            setTopChildren();
        }
        return documentTypeDeclaration;
    }

    public Element getRootElement()
    {
        if (topChildrenUnset) {
            setTopChildren();
        }
        return rootElement;
    }

    /**
     * Scans the top-level children once, keeping the one DocumentTypeDeclaration and the one
     * Element; other node kinds are skipped, and a second node of either kind raises a
     * RuntimeException.
     */
    private void setTopChildren()
    {
        // The flag is cleared before the scan so later getters reuse this result.
        topChildrenUnset = false;
        documentTypeDeclaration = null;
        rootElement = null;

        Node node = first;

        while (node != null) {
            if (node instanceof DocumentTypeDeclaration) {
                if (documentTypeDeclaration != null) {
                    throw new RuntimeException("document contains " +
                                               "several document type " +
                                               "declarations");
                }

                documentTypeDeclaration = (DocumentTypeDeclaration)node;
            } else if (node instanceof Element) {
                if (rootElement != null) {
                    throw new RuntimeException("document contains " +
                                               "several root elements");
                }

                rootElement = (Element)node;
            }

            node = node.getNextSibling();
        }
    }

    // Overriden.
    public void insertChild(Node newChild, Node refChild)
    {
        // After the base class changes the child list, the cached top children are dropped so the
        // next getter rescans; an already stale cache needs no work.
        super.insertChild(newChild, refChild);

        if (! topChildrenUnset) {
            unsetTopChildren();
        }
    }

    // Overriden.
    public void replaceChild(Node newChild, Node oldChild)
    {
        super.replaceChild(newChild, oldChild);

        if (! topChildrenUnset) {
            unsetTopChildren();
        }
    }

    /**
     * The fields are nulled as well as flagged, so no removed node stays referenced here.
     */
    private void unsetTopChildren()
    {
        topChildrenUnset = true;
        documentTypeDeclaration = null;
        rootElement = null;
    }

    // --------------------------------------------------------------------
    // Document listeners
    // --------------------------------------------------------------------

    public void beginBatchEditing()
    {
        // Only the outermost call notifies: begin, begin, end, end sends 40 on the first call and
        // 41 on the last.
        if (batchEditingNesting == 0) {
            // 40: batch editing started.
            batchEditingNotification(this, 40);
        }
        ++batchEditingNesting;
    }

    public void endBatchEditing()
    {
        // An end without a matching begin is ignored, so the count never goes negative.
        if (batchEditingNesting > 0) {
            --batchEditingNesting;
            if (batchEditingNesting == 0) {
                // 41: batch editing completed.
                batchEditingNotification(this, 41);
            }
        }
    }

    /**
     * Appends the listener to the end of its array.
     */
    public void addDocumentListener(DocumentListener listener,
                                    final boolean withData)
    {
        addDocumentListener(listener, withData, false);
    }

    public void addDocumentListener(DocumentListener listener,
                                    final boolean withData,
                                    final boolean prepend)
    {
        // A listener already present in either array is silently ignored, so its data mode or
        // position can only change by removing it first.
        if (documentListenerIndex(listener) < 0 &&
            findListenerNoData(listener) < 0) {

            if (withData) {
                // Builds a new array one longer; with prepend the new listener takes index 0 and
                // every existing with-data listener moves up by one.
                final DocumentListener[] newListenersData =
                    new DocumentListener[listeners.length + 1];

                if (prepend) {
                    newListenersData[0] = listener;
                    if (listeners.length > 0) {
                        System.arraycopy(listeners, 0,
                                         newListenersData, 1, listeners.length);
                    }
                } else {
                    if (listeners.length > 0) {
                        System.arraycopy(listeners, 0,
                                         newListenersData,
                                         0, listeners.length);
                    }
                    newListenersData[listeners.length] = listener;
                }

                listeners = newListenersData;

                // Each text, processing instruction, comment and element reached from the root
                // element is told a listener was added and whether it went to the front.
                Element element = getRootElement();

                if (element != null) {
                    // Make listener aware of document data or of any data
                    // listener already initialized.

                    Traversal.traverse(element, new Traversal.HandlerBase() {
                            // Overriden
                            public Object processText(Text text)
                            {
                                text.listenerAdded(prepend);
                                return null;
                            }

                            // Overriden
                            public Object processPI(ProcessingInstruction pi)
                            {
                                pi.listenerAdded(prepend);
                                return null;
                            }

                            // Overriden
                            public Object processComment(Comment comment)
                            {
                                comment.listenerAdded(prepend);
                                return null;
                            }

                            // Overriden
                            public Object enterElement(Element element)
                            {
                                element.listenerAdded(prepend);
                                return null;
                            }
                        });
                }
            } else {
                // Listeners without data need no node updates, so only the array changes.
                final DocumentListener[] newListenersNoData =
                    new DocumentListener[listenersNoData.length + 1];

                if (prepend) {
                    newListenersNoData[0] = listener;
                    if (listenersNoData.length > 0) {
                        System.arraycopy(listenersNoData, 0,
                                         newListenersNoData,
                                         1, listenersNoData.length);
                    }
                } else {
                    if (listenersNoData.length > 0) {
                        System.arraycopy(listenersNoData, 0,
                                         newListenersNoData,
                                         0, listenersNoData.length);
                    }
                    newListenersNoData[listenersNoData.length] = listener;
                }

                listenersNoData = newListenersNoData;
            }
        }
    }

    /**
     * Looks in the with-data array first and only then in the no-data array; addDocumentListener
     * never puts one listener in both.
     */
    public void removeDocumentListener(DocumentListener listener)
    {
        int index = documentListenerIndex(listener);

        if (index >= 0) {
            // Example: removing B from [A, B, C] finds index 1; A is copied, then j = 2 and n = 1
            // copy C into position 1, giving [A, C].
            final DocumentListener[] newListeners =
                new DocumentListener[listeners.length - 1];

            if (index > 0) {
                System.arraycopy(listeners, 0, newListeners, 0, index);
            }
            int j = index + 1;
            int n = listeners.length - j;
            if (n > 0) {
                System.arraycopy(listeners, j, newListeners, index, n);
            }

            listeners = newListeners;

            // Final copy so the anonymous handler can capture the removed position; later
            // listeners have already moved down by one in the new array.
            final int listenerIndex = index;

            // Each text, processing instruction, comment and element under the root is given the
            // removed listener's old index.
            Element element = getRootElement();

            if (element != null) {
                // Data is not necessarily referenced by the document:
                // it's just that when this method is called, we know that
                // listener was not added without data.

                Traversal.traverse(element, new Traversal.HandlerBase() {
                        // Overriden
                        public Object processText(Text text)
                        {
                            text.listenerRemoved(listenerIndex);
                            return null;
                        }

                        // Overriden
                        public Object processPI(ProcessingInstruction pi)
                        {
                            pi.listenerRemoved(listenerIndex);
                            return null;
                        }

                        // Overriden
                        public Object processComment(Comment comment)
                        {
                            comment.listenerRemoved(listenerIndex);
                            return null;
                        }

                        // Overriden
                        public Object enterElement(Element element)
                        {
                            element.listenerRemoved(listenerIndex);
                            return null;
                        }
                    });
            }
        } else {
            index = findListenerNoData(listener);

            if (index >= 0) {
                final DocumentListener[] newListenersNoData =
                    new DocumentListener[listenersNoData.length - 1];

                if (index > 0) {
                    System.arraycopy(listenersNoData, 0, newListenersNoData,
                                     0, index);
                }
                int j = index + 1;
                int n = listenersNoData.length - j;
                if (n > 0) {
                    System.arraycopy(listenersNoData, j, newListenersNoData,
                                     index, n);
                }

                listenersNoData = newListenersNoData;
            }
        }
    }

    /**
     * Compares by identity, so an equal but distinct listener object is not found; returns -1 when
     * absent.
     */
    public int documentListenerIndex(DocumentListener listener)
    {
        for (int i = 0; i < listeners.length; ++i) {
            if (listeners[i] == listener) {
                return i;
            }
        }

        return -1;
    }

    /**
     * withData picks which array is counted; getDocumentListener indexes the same array.
     */
    public int getDocumentListenerCount(boolean withData)
    {
        return (withData ? listeners.length : listenersNoData.length);
    }

    public DocumentListener getDocumentListener(int index, boolean withData)
    {
        // No bounds check: an index outside the chosen array throws
        // ArrayIndexOutOfBoundsException.
        return (withData ? listeners[index] : listenersNoData[index]);
    }

    private int findListenerNoData(DocumentListener listener)
    {
        for (int i = 0; i < listenersNoData.length; ++i) {
            if (listenersNoData[i] == listener) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Routes by id range: up to 9 (negatives included) is text, 10 to 19 element structure, 20 to
     * 29 attributes, 30 to 39 processing instructions, 40 and 41 batch start and end, any other id
     * custom; id 25, for example, reaches elementAttributeChanged. With-data listeners are called
     * first with their index, then no-data listeners with -1. The event is cast to the class of
     * its range, so an id that disagrees with the event class raises ClassCastException.
     */
    public void notifyDocumentListeners(DocumentEvent e)
    {
        final int lastTextId = 9;
        final int lastElementStructureId = 19;
        final int lastElementAttributeId = 29;
        final int lastProcessingInstructionId = 39;

        int id = e.getId();

        if (id <= lastTextId) {
            for (int i = 0; i < listeners.length; ++i) {
                listeners[i].textChanged((TextEvent) e, i);
            }
            for (int i = 0; i < listenersNoData.length; ++i) {
                listenersNoData[i].textChanged((TextEvent) e, -1);
            }
        } else if (id <= lastElementStructureId) {
            for (int i = 0; i < listeners.length; ++i) {
                listeners[i].elementStructureChanged(
                    (ElementStructureEvent) e, i);
            }
            for (int i = 0; i < listenersNoData.length; ++i) {
                listenersNoData[i].elementStructureChanged(
                    (ElementStructureEvent) e, -1);
            }
        } else if (id <= lastElementAttributeId) {
            for (int i = 0; i < listeners.length; ++i) {
                listeners[i].elementAttributeChanged(
                    (ElementAttributeEvent) e, i);
            }
            for (int i = 0; i < listenersNoData.length; ++i) {
                listenersNoData[i].elementAttributeChanged(
                    (ElementAttributeEvent) e, -1);
            }
        } else if (id <= lastProcessingInstructionId) {
            for (int i = 0; i < listeners.length; ++i) {
                listeners[i].processingInstructionChanged(
                    (ProcessingInstructionEvent) e, i);
            }
            for (int i = 0; i < listenersNoData.length; ++i) {
                listenersNoData[i].processingInstructionChanged(
                    (ProcessingInstructionEvent) e, -1);
            }
        } else {
            switch (id) {
            case 40: {
                for (int i = 0; i < listeners.length; ++i) {
                    listeners[i].batchEditingStarted((BatchEditingEvent) e, i);
                }
                for (int i = 0; i < listenersNoData.length; ++i) {
                    listenersNoData[i].batchEditingStarted(
                        (BatchEditingEvent) e, -1);
                }
                break;
            }

            case 41: {
                for (int i = 0; i < listeners.length; ++i) {
                    listeners[i].batchEditingCompleted(
                        (BatchEditingEvent) e, i);
                }
                for (int i = 0; i < listenersNoData.length; ++i) {
                    listenersNoData[i].batchEditingCompleted(
                        (BatchEditingEvent) e, -1);
                }
                break;
            }

            default: {
                for (int i = 0; i < listeners.length; ++i) {
                    listeners[i].customEventHappened(e, i);
                }
                for (int i = 0; i < listenersNoData.length; ++i) {
                    listenersNoData[i].customEventHappened(e, -1);
                }
                break;
            }
            }
        }
    }

    /**
     * Each of these package-level methods refills the shared event of its kind and dispatches it
     * at once.
     */
    void textNotification(Object source, int id,
                          int offset, String data, String uriData)
    {
        textEvent.initialize(source, id,
                             offset, data, uriData);
        notifyDocumentListeners(textEvent);
    }

    void elementStructureNotification(Object source, int id,
                                      Node parent, Node child,
                                      Node refChild)
    {
        elementStructureEvent.initialize(source, id, parent, child, refChild);
        notifyDocumentListeners(elementStructureEvent);
    }

    void elementAttributeNotification(Object source, int id,
                                      Name attrName, String oldAttrValue,
                                      String newAttrValue)
    {
        elementAttributeEvent.initialize(source, id,
                                         attrName, oldAttrValue, newAttrValue);
        notifyDocumentListeners(elementAttributeEvent);
    }

    void processingInstructionNotification(Object source, int id, String data)
    {
        processingInstructionEvent.initialize(source, id, data);
        notifyDocumentListeners(processingInstructionEvent);
    }

    void batchEditingNotification(Object source, int id)
    {
        batchEditingEvent.initialize(source, id);
        notifyDocumentListeners(batchEditingEvent);
    }

    // --------------------------------------------------------------------
    // Document properties
    // --------------------------------------------------------------------

    // Overriden.
    public Object putProperty(Object key, Object data)
    {
        // The base table is updated first, then the matching mirror. Keys are compared by
        // reference, so only the identical String instance, such as the same literal, refreshes a
        // mirror; an equal but distinct string updates only the table.
        Object retval = super.putProperty(key, data);

        if (key == "NAMESPACE_PREFIX_MAP") {
            cachedNamespacePrefixMap = data;

        } else if (key == "DOCUMENT_TYPE") {
            cachedDocumentType = data;

        } else if (key == "PRESERVE_SPACE_ELEMENTS") {
            cachedPreserveSpaceMatcher = data;
        }

        return retval;
    }

    // Overriden.
    public Object removeProperty(Object key)
    {
        // As in putProperty, only the identical key instance clears a mirror.
        Object retval = super.removeProperty(key);

        if (key == "NAMESPACE_PREFIX_MAP") {
            cachedNamespacePrefixMap = null;

        } else if (key == "DOCUMENT_TYPE") {
            cachedDocumentType = null;

        } else if (key == "PRESERVE_SPACE_ELEMENTS") {
            cachedPreserveSpaceMatcher = null;
        }

        return retval;
    }

    // Overriden.
    public void removeAllProperties()
    {
        // Clearing the table also clears all three mirrors so getProperty cannot return stale
        // values.
        super.removeAllProperties();

        cachedNamespacePrefixMap = null;
        cachedDocumentType = null;
        cachedPreserveSpaceMatcher = null;
    }

    // Overriden
    public Object getProperty(Object key)
    {
        // The three mirrored keys are answered from the fields without consulting the table; other
        // keys go to the base class.
        if (key == "NAMESPACE_PREFIX_MAP") {
            return cachedNamespacePrefixMap;

        } else if (key == "DOCUMENT_TYPE") {
            return cachedDocumentType;

        } else if (key == "PRESERVE_SPACE_ELEMENTS") {
            return cachedPreserveSpaceMatcher;

        } else {
            return super.getProperty(key);
        }
    }

    public void addNamespacePrefixMapProperty(boolean setDefaultNamespace,
                                              boolean undeclarePrefixes)
    {
        // Replaces any stored prefix map with a new empty PreferredPrefix before filling it from
        // the root element's declarations.
        putProperty("NAMESPACE_PREFIX_MAP", new PreferredPrefix());
        addPreferredPrefixes(getRootElement(),
                             setDefaultNamespace, undeclarePrefixes);
    }

    public void addPreferredPrefixes(Element element,
                                     boolean setDefaultNamespace,
                                     boolean undeclarePrefixes)
    {
        Object value = getProperty("NAMESPACE_PREFIX_MAP");

        // Does nothing unless the stored map is a PreferredPrefix.
        if (value != null && (value instanceof PreferredPrefix)) {
            loadPreferredPrefixes(element, setDefaultNamespace,
                                  undeclarePrefixes,
                                  (PreferredPrefix) value);
        }
    }

    /**
     * Collects the DECLARED_PREFIXES of every element reached from element into pm.
     */
    public static final void loadPreferredPrefixes(Element element,
                                                   boolean setDefaultNamespace,
                                                   final boolean undeclarePrefixes,
                                                   final PreferredPrefix pm)
    {
        // Conflicts are keyed by namespace, so a namespace that fails to add several times is
        // queued once.
        final LinearHashtable conflicts = new LinearHashtable();
        // One-element array so the anonymous handler can record a value; a captured local would
        // have to be final.
        final Namespace[] defaultNS = new Namespace[1];

        Traversal.traverse(element, new Traversal.HandlerBase() {
                public Object enterElement(Element element)
                {
                    PrefixEntry[] prefixes =
                        (PrefixEntry[])element.getProperty("DECLARED_PREFIXES");
                    if (prefixes != null) {
                        for (int i = 0; i < prefixes.length; ++i) {
                            PrefixEntry p = prefixes[i];
                            Namespace ns = p.namespace;
                            String prefix = p.prefix;

                            // A null result from add counts as a conflict for that namespace.
                            if (pm.add(ns, prefix) == null) {
                                conflicts.put(ns, ns);
                            }

                            // The first empty-prefix declaration, in traversal order, whose
                            // namespace is neither NONE nor XML becomes the default candidate;
                            // later ones are ignored.
                            if (defaultNS[0] == null &&
                                prefix.length() == 0 &&
                                ns != Namespace.NONE &&
                                ns != Namespace.XML) {
                                defaultNS[0] = ns;
                            }
                        }

                        // The per-element declarations are dropped once they have been read into
                        // pm.
                        if (undeclarePrefixes) {
                            element.removeProperty("DECLARED_PREFIXES");
                        }
                    }

                    return null;
                }
            });

        // Add a prefix for each namespace that had a prefix conflict.

        if (conflicts.size() > 0) {
            Enumeration enumeration = conflicts.elements();
            while (enumeration.hasMoreElements()) {
                // Each conflicting namespace is offered to pm once more with the prefix ns.
                pm.add((Namespace) enumeration.nextElement(), "ns");
            }
        }

        // The default is set only when asked for and a candidate was found.
        if (setDefaultNamespace && defaultNS[0] != null) {
            pm.setDefaultNamespace(defaultNS[0]);
        }
    }

    /**
     * Returns null when no PreferredPrefix is stored or it has no entries, even if a default
     * namespace is set. With wantDefaultSet and a default namespace, a copy one longer is returned
     * whose last entry pairs the empty prefix with it: 2 entries become 3.
     */
    public PrefixEntry[] getPreferredPrefixes(boolean wantDefaultSet)
    {
        Object value = getProperty("NAMESPACE_PREFIX_MAP");
        if (! (value instanceof PreferredPrefix)) {
            return null;
        }

        PreferredPrefix pm = (PreferredPrefix) value;
        PrefixEntry[] entries = pm.getAll();

        if (entries.length == 0) {
            return null;
        }

        if (wantDefaultSet) {
            Namespace dns = pm.getDefaultNamespace();

            if (dns != null) {
                PrefixEntry[] newEntries = new PrefixEntry[entries.length + 1];

                System.arraycopy(entries, 0, newEntries, 0, entries.length);
                newEntries[entries.length] = new PrefixEntry("", dns);

                entries = newEntries;
            }
        }

        return entries;
    }

    /**
     * Each set bit removes one named property from this document; 0x11, for example, removes
     * LOCATION_INFO and NAMESPACE_PREFIX_MAP, and bits not tested here remove nothing at this
     * level.
     */
    public void removeProperties(int allProperties)
    {
        if ((allProperties & 1) != 0) {
            removeProperty("LOCATION_INFO");
        }
        if ((allProperties & 0x10) != 0) {
            removeProperty("NAMESPACE_PREFIX_MAP");
        }
        if ((allProperties & 0x20) != 0) {
            removeProperty("DTD");
        }
        if ((allProperties & 0x40) != 0) {
            removeProperty("DOCUMENT_TYPE");
        }
        if ((allProperties & 0x80) != 0) {
            removeProperty("MARK_MANAGER");
        }
        if ((allProperties & 0x100) != 0) {
            removeProperty("UNDO_MANAGER");
        }
        if ((allProperties & 0x200) != 0) {
            removeProperty("STYLE_SHEET_INFO");
        }
        if ((allProperties & 0x400) != 0) {
            removeProperty("ELEMENT_TEMPLATES");
        }
        if ((allProperties & 0x800) != 0) {
            removeProperty("COMMAND_HISTORY");
        }
        if ((allProperties & 0x1000) != 0) {
            removeProperty("DOCUMENT_RESOURCES");
        }
        if ((allProperties & 8) != 0) {
            removeProperty("INCLUSION_INFO");
        }
        if ((allProperties & 0x4000) != 0) {
            removeProperty("CHAR_ENTITIES");
        }
        if ((allProperties & 0x8000) != 0) {
            removeProperty("XXE_PROCESSING_INSTRUCTIONS");
        }
        if ((allProperties & 0x10000) != 0) {
            removeProperty("PRESERVE_SPACE_ELEMENTS");
        }

        // Because of the | 0x10000 the expression is never zero, so the root element, when there
        // is one, is always asked to remove properties.
        Element root = getRootElement();
        if ((allProperties & ~0xdff8 | 0x10000) != 0 && root != null) {

            // The mask is passed unchanged to the root element.
            root.removeProperties(allProperties);
        }
    }

    // --------------------------------------------------------------------
    // NamespacePrefixMap interface
    // --------------------------------------------------------------------

    // Implements NamespacePrefixMap.
    public Namespace prefixToNamespace(String prefix)
    {
        // The cast assumes the stored value implements NamespacePrefixMap, else ClassCastException
        // is raised; with no map stored, the shared PreferredPrefix.INSTANCE answers.
        NamespacePrefixMap map = (NamespacePrefixMap)
            getProperty("NAMESPACE_PREFIX_MAP");
        if (map == null) {
            map = PreferredPrefix.INSTANCE;
        }

        return map.prefixToNamespace(prefix);
    }

    // Implements NamespacePrefixMap
    public String[] namespaceToPrefixes(Namespace ns)
    {
        // Same fallback as prefixToNamespace.
        NamespacePrefixMap map = (NamespacePrefixMap)
            getProperty("NAMESPACE_PREFIX_MAP");
        if (map == null) {
            map = PreferredPrefix.INSTANCE;
        }

        return map.namespaceToPrefixes(ns);
    }

    // Implements NamespacePrefixMap
    public NamespacePrefixMap getNamespacePrefixMap()
    {
        // Returns the document itself, so callers keep going through the lookups above and see
        // later changes to the stored map.
        return this;
    }
}
