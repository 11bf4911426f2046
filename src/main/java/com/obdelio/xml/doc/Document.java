package com.obdelio.xml.doc;

import com.obdelio.util.IdentityLinearHashtable;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespacePrefixMap;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.name.PrefixPreferences;

import java.util.Iterator;

/**
 * Document as a tree of Nodes. Changes are reported to the registered
 * DocumentListeners by means of DocumentEvents.
 */
public final class Document extends Tree implements NamespacePrefixMap
{
    /**
     * When true, documentTypeDeclaration and rootElement are stale and must be recomputed by
     * setTopChildren before use.
     */
    private boolean topChildrenUnset;

    // Top-level children.
    private DocumentTypeDeclaration documentTypeDeclaration;
    private Element rootElement;
    
    private transient int editSequenceNesting;
    private transient Object editSequenceArgument;

    /**
     * Listeners added with hasData false; they are always notified with index -1.
     */
    private transient DocumentListener[] listenersNoData = new DocumentListener[0]; 
    /**
     * Listeners added with hasData true; they are notified with their array index.
     * These arrays are replaced on each change and never modified in place, so a notification loop
     * holding the old array is not disturbed.
     */
    private transient DocumentListener[] listeners = new DocumentListener[0];
    private transient boolean notifyDisabled;

    /**
     * One event instance of each kind is reused for every notification, so a listener must not
     * keep an event after its callback returns.
     */
    private transient PropertyEvent propertyEvent = new PropertyEvent();
    private transient TextEvent textEvent = new TextEvent();
    private transient ProcessingInstructionEvent processingInstructionEvent =
	new ProcessingInstructionEvent();
    private transient PITargetEvent piTargetEvent = new PITargetEvent();
    private transient InclusionUpdatedEvent inclusionUpdatedEvent =
	new InclusionUpdatedEvent();
    private transient TreeEvent treeEvent = new TreeEvent();
    private transient AttributeEvent attributeEvent = new AttributeEvent();
    private transient ElementNameEvent elementNameEvent = new ElementNameEvent();
    private transient EditEvent editEvent = new EditEvent();

    /**
     * Default constructor.
     */
    public Document()
    {
    }

    //
    // Basic node methods etc.
    //

    /**
     * Creates a deep copy of this Document.
     */
    public Node copy()
    {
	Document copy = new Document();
	// Properties are copied before the children are appended. Each appended child is a copy, so
	// the two Documents share no nodes.
	copyProperties(copy);

	for (Node child = first; child != null; child = child.next) {
	    copy.appendChild(child.copy());
	}

	return copy;
    }

    /**
     * Returns DOCUMENT.
     */
    public Node.Type getType()
    {
	return Node.Type.DOCUMENT;
    }

    /**
     * Returns this Document.
     */
    public Document getDocument()
    {
	return this;
    }

    /**
     * Returns the document type declaration, or null if there is none.
     * A document may contain at most one document type declaration.
     */
    public DocumentTypeDeclaration getDocumentTypeDeclaration()
    {
	if (topChildrenUnset) {
	    setTopChildren();
	}

	return documentTypeDeclaration;
    }

    /**
     * The root element. A document may contain at most one root
     * element.
     */
    public Element getRootElement()
    {
	if (topChildrenUnset) {
	    setTopChildren();
	}

	return rootElement;
    }

    // 
    // Keep documentTypeDeclaration and rootElement in sync.
    // 

    private void setTopChildren()
    {
	// Both fields are reset first, so an exception thrown below leaves them null with the flag
	// cleared.
	topChildrenUnset = false;
	documentTypeDeclaration = null;
	rootElement = null;

	for (Node child = first; child != null; child = child.next) {
	    switch (child.getType()) {
	    case DOCUMENT_TYPE_DECLARATION:
		if (documentTypeDeclaration == null) {
		    documentTypeDeclaration = (DocumentTypeDeclaration)child;
		}
		else {
		    // A second document type declaration or root element is only detected here, when the
		    // cache is rebuilt, not when it is inserted.
		    throw new RuntimeException(
			"document contains several document type declarations");
		}
		break;
	    case ELEMENT:		
		if (rootElement == null) {
		    rootElement = (Element)child;
		}
		else {
		    throw new RuntimeException(
			"document contains several root elements");
		}
		break;
	    default:
		break;
	    }
	}
    }

    /**
     * Any structural change may add or remove the doctype or root, so the cached top children are
     * invalidated and recomputed lazily on next access.
     */
    public void insertChild(Node at, Node newChild)
    {
	super.insertChild(at, newChild);
	if (!topChildrenUnset) {
	    unsetTopChildren();
	}
    }

    public void replaceChild(Node oldChild, Node newChild)
    {
	super.replaceChild(oldChild, newChild);
	if (!topChildrenUnset) {
	    unsetTopChildren();
	}
    }

    public void updateInclusion(Node firstChild, Node lastChild, 
		Node[] nodes)
    {
	super.updateInclusion(firstChild, lastChild, nodes);
	if (!topChildrenUnset) {
	    unsetTopChildren();
	}
    }

    private void unsetTopChildren()
    {
	topChildrenUnset = true;
	documentTypeDeclaration = null;
	rootElement = null;
	}

    //
    // Command dispatching.
    //

    /**
     * Appends a DocumentListener to this Document.
     *
     * @param listener a non-null DocumentListener.
     * @param hasData if true, the listener is notified with
     * its index in the listeners array; otherwise it is notified with -1.
     */
    public void addDocumentListener(DocumentListener listener,
	boolean hasData)
    {
	addDocumentListener(listener, hasData, false);
    }

    /**
     * Adds a DocumentListener to this Document. Adding a listener which has
     * already been added does nothing.
     *
     * @param listener a non-null DocumentListener.
     * @param hasData if true, the listener is notified with
     * its index in the listeners array and the nodes of this Document are
     * informed of its addition; otherwise it is notified with -1.
     * @param prepend if true, listener is inserted before the listeners
     * already added; otherwise it is appended after them.
     */
    public void addDocumentListener(DocumentListener listener,
	boolean hasData, boolean prepend)
    {
	// Both arrays are searched, so a listener cannot be registered in both lists at once.
	if (indexOfDocumentListener(listener, true) >= 0 ||
	    indexOfDocumentListener(listener, false) >= 0) {
	    // Already added.
	    return;
	}

	if (hasData) {
	    DocumentListener[] n = 
		new DocumentListener[listeners.length + 1];

	    if (prepend) {
		n[0] = listener;
		if (listeners.length > 0) {
		    System.arraycopy(listeners, 0, n, 1, listeners.length);
		}
	    }
	    else {
		if (listeners.length > 0) {
		    System.arraycopy(listeners, 0, n, 0, listeners.length);
		}
		n[listeners.length] = listener;
	    }

	    listeners = n;

	    // Only listeners with data trigger listenerAdded on nodes. Nodes appear to keep data indexed
	    // by listener position, so prepend matters to them.
	    listenerAdded(this, prepend);
	}
	else {
	    DocumentListener[] n =
		new DocumentListener[listenersNoData.length + 1];

	    if (prepend) {
		n[0] = listener;
		if (listenersNoData.length > 0) {
		    System.arraycopy(listenersNoData, 0, n, 1, 
			listenersNoData.length);
		}
	    }
	    else {
		if (listenersNoData.length > 0) {
		    System.arraycopy(listenersNoData, 0, n, 0, 
			listenersNoData.length);
		}
		n[listenersNoData.length] = listener;
	    }

	    listenersNoData = n;
	}
    }

    /**
     * Walks the whole tree so that every node learns of the new listener with data; Elements recurse
     * into their own children.
     */
    private static final void listenerAdded(Tree tree, boolean prepend)
    {
	tree.listenerAdded(prepend);

	for (Node child = tree.first; child != null; 
		child = child.next) {
	    if (child.getType() == Node.Type.ELEMENT) {
		listenerAdded((Element) child, prepend);
	    }
	    else {
		child.listenerAdded(prepend);
	    }
	}
    }

    /**
     * Removes a DocumentListener from this Document.
     *
     * @param listener a non-null DocumentListener.
     */
    public void removeDocumentListener(DocumentListener listener)
    {
	int i = indexOfDocumentListener(listener, true);
	if (i >= 0) {
	    DocumentListener[] n = 
		new DocumentListener[listeners.length - 1];

	    if (i > 0) {
		System.arraycopy(listeners, 0, n, 0, i);
	    }

	    int j = i + 1;
	    int size = listeners.length - j;
	    if (size > 0) {
		System.arraycopy(listeners, j, n, i, size);
	    }

	    listeners = n;

	    // Nodes are told the removed index so they can shift any per-listener data they keep.
	    // Removing a listener without data needs no node notification.
	    listenerRemoved(this, i);
	}
	else {
	    i = indexOfDocumentListener(listener, false);
	    if (i >= 0) {
		DocumentListener[] n = 
		    new DocumentListener[listenersNoData.length - 1];

		if (i > 0) {
		    System.arraycopy(listenersNoData, 0, n, 0, i);
		}

		int j = i + 1;
		int size = listenersNoData.length - j;
		if (size > 0) {
		    System.arraycopy(listenersNoData, j, n, i, size);
		}

		listenersNoData = n;
	    }
	}
    }

    /**
     * Mirrors listenerAdded: visits every node of the tree, recursing into Elements.
     */
    private static final void listenerRemoved(Tree tree, int index)
    {
	tree.listenerRemoved(index);

	for (Node child = tree.first; child != null; 
		child = child.next) {
	    if (child.getType() == Node.Type.ELEMENT) {
		listenerRemoved((Element) child, index);
	    }
	    else {
		child.listenerRemoved(index);
	    }
	}
    }

    /**
     * Returns index into the listeners array of the given DocumentListener.
     *
     * @param listener a DocumentListener.
     * @param hasData whether to search the listeners added
     * with <code>hasData</code> set to true or those added
     * with it set to false.
     * @return the listener's array index, or -1 if listener is not found
     * in the searched array.
     */
    public int indexOfDocumentListener(DocumentListener listener,
	boolean hasData)
    {
	if (hasData) {
	    for (int i = 0; i < listeners.length; i++) {
		if (listeners[i] == listener) {
		    return i;
		}		
	    }
	    return -1;
	}

	for (int i = 0; i < listenersNoData.length; i++) {
	    if (listenersNoData[i] == listener) {
		return i;
	    }
	}
	return -1;
    }

    /**
     * Returns the number of installed DocumentListener.
     * @param hasData whether or not return the number of
     * listeners installed using addDocumentListener(listener, true).
     * @return number of listeners.
     */
    public int getDocumentListenerCount(boolean hasData)
    {
	// The two counts are independent; the total is their sum.
	return (hasData ?
	    listeners.length :
	    listenersNoData.length);
    }

    /**
     * Returns the DocumentListener installed at the given index.
     * @param i index into the listeners array.
     * @param hasData whether or not return a listener
     * installed using addDocumentListener(listener, true).
     * @return the listener at the given index.
     */
    public DocumentListener getDocumentListener(int i, 
	boolean hasData)
    {
	return (hasData ?
	    listeners[i] :
	    listenersNoData[i]);
    }

    /**
     * Returns the array of installed DocumentListeners.
     * @param hasData whether or not return listeners installed
     * using addDocumentListener(listener, true).
     * @return an array of listeners (DocumentListener[0] if there are no
     * listeners).
     */
    public DocumentListener[] getDocumentListeners(boolean hasData)
    {
	if (hasData) {
	    // Returns the internal array itself, not a copy; callers must not modify it.
	    return listeners;
	}
	else {
	    return listenersNoData;
	}
    }

    //
    // Namespace prefix preferences.
    //

    /**
     * Returns the PrefixEntrys of the PrefixPreferences stored into this
     * Document as property NAMESPACE_PREFIX_MAP_PROPERTY.
     *
     * @param withDefault if true, includes PrefixEntry for the default 
     * namespace if any.
     * @return an array of PrefixEntry or null if this Document has no
     * PrefixPreferences.
     */
    public PrefixEntry[] getPrefixPreferences(boolean withDefault)
    {
	Object value = getProperty(Constants.NAMESPACE_PREFIX_MAP_PROPERTY);
	// The property may hold another NamespacePrefixMap; only a PrefixPreferences is used here.
	if (value == null || !(value instanceof PrefixPreferences)) {
	    return null;
	}

	PrefixPreferences prefixPrefs = (PrefixPreferences)value;
	PrefixEntry entry[] = prefixPrefs.getAll();

	if (withDefault) {
	    Namespace ns = prefixPrefs.getDefaultNamespace();

	    if (ns != null) {
		// The default namespace is appended last, with the empty prefix.
		PrefixEntry allEntries[] = new PrefixEntry[entry.length + 1];
		System.arraycopy(entry, 0, allEntries, 0, entry.length);
		allEntries[entry.length] = 
		    new PrefixEntry("", ns);

		entry = allEntries;
	    }
	}

	return entry;
    }

    /**
     * Gathers namespace prefix declarations starting from a given Element
     * and adds them to the PrefixPreferences stored into this Document as
     * property NAMESPACE_PREFIX_MAP_PROPERTY. Does nothing if this Document
     * has no such PrefixPreferences.
     *
     * @param element an Element.
     * @param setDefaultNS if true, the first namespace declared with an
     * empty prefix (other than no namespace and the XML namespace) becomes
     * the default namespace.
     * @param undeclarePrefixes whether to remove the declared prefixes
     * from the given Element and its descendants.
     */
    public void addPrefixPreferences(Element element, boolean setDefaultNS,
	boolean undeclarePrefixes)
    {
	Object value = getProperty(Constants.NAMESPACE_PREFIX_MAP_PROPERTY);
	if (value == null || !(value instanceof PrefixPreferences)) {
	    return;
	}

	PrefixPreferences prefixPrefs = (PrefixPreferences)value;

	collectPrefixPreferences(element, setDefaultNS, undeclarePrefixes,
	    prefixPrefs);
    }

    /**
     * Adds to <code>prefixPrefs</code> the prefixes declared on
     * <code>element</code> and its descendants. Namespaces whose declared
     * prefix was rejected are added with prefix "ns".
     */
    public static void collectPrefixPreferences(Element element, 
	final boolean setDefaultNS, final boolean undeclarePrefixes,
	final PrefixPreferences prefixPrefs)
    {
	// Namespaces whose prefix was rejected, keyed by identity so each is re-added only once.
	final IdentityLinearHashtable rejecteds = new IdentityLinearHashtable();

	// A one-element array so the anonymous handler can set the value.
	final Namespace[] defaultNS = new Namespace[1];

	Traversal.traverse(element, new Traversal.HandlerBase() {
	    public Object enterElement(Element element)
	    {
		PrefixEntry[] entry =
		    (PrefixEntry[]) element.getProperty(
			Constants.DECLARED_PREFIXES_PROPERTY);

		if (entry != null) {
		    for (int i = 0; i < entry.length; i++) {
			PrefixEntry e = entry[i];
			Namespace ns = e.namespace;
			String prefix = e.prefix;

			if (prefixPrefs.add(ns, prefix) == null) {
			    rejecteds.put(ns, ns);
			}

			// Only the first default namespace met in traversal order is kept; later ones are
			// ignored. No namespace and the XML namespace never qualify.
			if (setDefaultNS && defaultNS[0] == null &&
			    prefix.length() == 0 && 
			    ns != Namespace.NONE &&
			    ns != Namespace.XML) {
			    // Default namespace.
			    defaultNS[0] = ns;
			}
		    }

		    // The property is removed only from elements that declared prefixes, after their
		    // entries have been read.
		    if (undeclarePrefixes) {
			element.removeProperty(
			    Constants.DECLARED_PREFIXES_PROPERTY);
		    }
		}

		return null;
	    }
	});

	// Rejected namespaces are given prefix "ns" only after the whole traversal, so prefixes
	// declared anywhere in the subtree take precedence.
	if (rejecteds.size() > 0) {
	    for (Iterator it = rejecteds.elements(); it.hasNext(); ) {
		Namespace rejected = (Namespace) it.next();
		prefixPrefs.add(rejected, "ns");
	    }
	}

	if (setDefaultNS && defaultNS[0] != null) {
	    prefixPrefs.setDefaultNamespace(defaultNS[0]);
	}
    }

    //
    // Edit sequences.
    //

    /**
     * Starts an edit sequence without argument.
     */
    public void beginEdit()
    {
	beginEdit(null);
    }

    /**
     * Starts an edit sequence. Calls may be nested; only the outermost
     * call fires an EDIT_STARTED event.
     *
     * @param argument optional argument
     */
    public void beginEdit(Object argument)
    {
	// The argument passed to the outermost call is kept; arguments passed to nested calls are
	// ignored. Example: beginEdit(a), beginEdit(b), endEdit(), endEdit() fires EDIT_STARTED and
	// EDIT_COMPLETED once, both with a.
	if (editSequenceNesting == 0) {
	    this.editSequenceArgument = argument;
	    fireEditSequence(this, DocumentEvent.Type.EDIT_STARTED, 
		this.editSequenceArgument);
	}
	++editSequenceNesting;
    }

    /**
     * Ends an edit sequence started by beginEdit. When the outermost
     * sequence ends, an EDIT_COMPLETED event is fired. Does nothing if no
     * edit sequence has been started.
     */
    public void endEdit()
    {
	// Unbalanced endEdit calls are ignored, so the nesting count never goes negative.
	if (editSequenceNesting > 0) {
	    --editSequenceNesting;
	    if (editSequenceNesting == 0) {	    
		fireEditSequence(this, DocumentEvent.Type.EDIT_COMPLETED, 
		    this.editSequenceArgument);

		// Cleared so the next outermost sequence starts without the old argument.
		this.editSequenceArgument = null;
	    }
	}
    }

    /**
     * Controls the dispatch of DocumentEvents. Any change brought to a
     * Document occurs whether notification occurs or not.
     *
     * @param disabled if true, DocumentEvents are not dispatched to the
     * Document's DocumentListeners.
     */
    public void setNotifyDisabled(boolean disabled)
    {
	// Changes still apply while disabled; events fired meanwhile are lost, not queued.
	notifyDisabled = disabled;
    }

    /**
     * Whether this Document does NOT notify its DocumentListeners about
     * changes brought to its Nodes.
     *
     * @return the current notification mode.
     */
    public boolean isNotifyDisabled()
    {
	return notifyDisabled;
    }

    /**
     * Offers an event to the registered DocumentListeners, unless
     * notification is disabled. This method is <em>synchronisation
     * free</em>.
     *
     * @param event DocumentEvent being processed.
     */
    public void notifyDocumentListeners(DocumentEvent event)
    {
	if (notifyDisabled) {
	    return;
	}

	// Local copies of the arrays keep the loops consistent if a listener adds or removes listeners
	// during dispatch, since those methods replace the arrays.
	DocumentListener[] notifiedListeners = listeners;
	DocumentListener[] notifiedListenersNoData = listenersNoData;

	// Listeners with data are always notified before the others. The cast in each case depends on the
	// event type matching the event class, as the fire methods below ensure.
	switch (event.getType()) {
	case TEXT_INSERTED:
	case TEXT_REPLACED:
	case TEXT_DELETED:
	    for (int i = 0; i < notifiedListeners.length; i++) {
		notifiedListeners[i].textChanged((TextEvent) event, i);
	    }

	    for (int i = 0; i < notifiedListenersNoData.length; i++) {
		notifiedListenersNoData[i].textChanged((TextEvent) event, -1);
	    }

	    break;

	case CHILD_ADDED:
	case CHILD_REPLACED:
	case CHILD_REMOVED:
	    for (int i = 0; i < notifiedListeners.length; i++) {
		notifiedListeners[i].treeChanged((TreeEvent) event, i);
	    }

	    for (int i = 0; i < notifiedListenersNoData.length; i++) {
		notifiedListenersNoData[i].treeChanged((TreeEvent) event, -1);
	    }

	    break;

	case INCLUSION_UPDATED:
	    for (int i = 0; i < notifiedListeners.length; i++) {
		notifiedListeners[i].inclusionUpdated(
		    (InclusionUpdatedEvent) event, i);
	    }

	    for (int i = 0; i < notifiedListenersNoData.length; i++) {
		notifiedListenersNoData[i].inclusionUpdated(
		    (InclusionUpdatedEvent) event, -1);
	    }

	    break;

	case ATTRIBUTE_ADDED:
	case ATTRIBUTE_CHANGED:
	case ATTRIBUTE_REMOVED:
	    for (int i = 0; i < notifiedListeners.length; i++) {
		notifiedListeners[i].attributeChanged(
		    (AttributeEvent) event, i);
	    }

	    for (int i = 0; i < notifiedListenersNoData.length; i++) {
		notifiedListenersNoData[i].attributeChanged(
		    (AttributeEvent) event, -1);
	    }

	    break;

	case ELEMENT_NAME_CHANGED:
	    for (int i = 0; i < notifiedListeners.length; i++) {
		notifiedListeners[i].elementNameChanged(
		    (ElementNameEvent) event, i);
	    }

	    for (int i = 0; i < notifiedListenersNoData.length; i++) {
		notifiedListenersNoData[i].elementNameChanged(
		    (ElementNameEvent) event, -1);
	    }

	    break;

	// Only TARGET_CHANGED goes to processingInstructionChanged; other events, property and PI
	// target events included, fall to eventHappened.
	case TARGET_CHANGED:
	    for (int i = 0; i < notifiedListeners.length; i++) {
		notifiedListeners[i].processingInstructionChanged(
		    (ProcessingInstructionEvent) event, i);
	    }

	    for (int i = 0; i < notifiedListenersNoData.length; i++) {
		notifiedListenersNoData[i].processingInstructionChanged(
		    (ProcessingInstructionEvent) event, -1);
	    }

	    break;

	case EDIT_STARTED:
	    for (int i = 0; i < notifiedListeners.length; i++) {
		notifiedListeners[i].editStarted((EditEvent) event, i);
	    }

	    for (int i = 0; i < notifiedListenersNoData.length; i++) {
		notifiedListenersNoData[i].editStarted((EditEvent) event, -1);
	    }

	    break;

	case EDIT_COMPLETED:
	    for (int i = 0; i < notifiedListeners.length; i++) {
		notifiedListeners[i].editCompleted((EditEvent) event, i);
	    }

	    for (int i = 0; i < notifiedListenersNoData.length; i++) {
		notifiedListenersNoData[i].editCompleted((EditEvent) event, -1);
	    }

	    break;

	default:
	    for (int i = 0; i < notifiedListeners.length; i++) {
		notifiedListeners[i].eventHappened(event, i);
	    }

	    for (int i = 0; i < notifiedListenersNoData.length; i++) {
		notifiedListenersNoData[i].eventHappened(event, -1);
	    }

	    break;
	}
    }

    // Event instances are reused.

    void firePropertyChanged(Node source, Name name, 
	Object oldValue, Object newValue) 
    {
	// Reusing the instance means a listener that fires a new change from its callback overwrites
	// this event before later listeners see it.
	PropertyEvent event = propertyEvent;
	event.initialize(source, name, oldValue, newValue);
	notifyDocumentListeners(event);
    }

    void fireTextChanged(Object source, DocumentEvent.Type type, int offset, 
	String oldText, String newText)
    {
	TextEvent event = textEvent;
	event.initialize(source, type, offset, oldText, newText);
	notifyDocumentListeners(event);
    }

    void fireInclusionUpdated(Object source, Inclusion inclusion, 
	Node[] previous, Node[] current) 
    {
	InclusionUpdatedEvent event = inclusionUpdatedEvent;
	event.initialize(source, inclusion, previous, current);
	notifyDocumentListeners(event);
    }

    void fireTreeChanged(Object source, DocumentEvent.Type type, 
	Node beforeChild, Node oldChild, Node newChild)
    {
	TreeEvent event = treeEvent;
	event.initialize(source, type, beforeChild, oldChild, newChild);
	notifyDocumentListeners(event);
    }

    void fireAttributeChanged(Object source, DocumentEvent.Type type,
	Name name, String oldValue, String newValue)
    {
	AttributeEvent event = attributeEvent;
	event.initialize(source, type, name, oldValue, newValue);
	notifyDocumentListeners(event);
    }

    void fireElementNameChanged(Element source, Name oldName)
    {
	ElementNameEvent event = elementNameEvent;
	event.initialize(source, oldName);
	notifyDocumentListeners(event);
    }

    void fireProcessingInstructionChanged(Object source, DocumentEvent.Type type,
	String oldTarget) 
    {
	ProcessingInstructionEvent event = processingInstructionEvent;
	event.initialize(source, type, oldTarget);
	notifyDocumentListeners(event);
    }

    void firePITargetDetected(ProcessingInstruction source) 
    {
	PITargetEvent event = piTargetEvent;
	event.initialize(source);
	notifyDocumentListeners(event);
    }

    private void fireEditSequence(Object source, DocumentEvent.Type type,
	Object data)
    {
	EditEvent event = editEvent;
	event.initialize(source, type, data);
	notifyDocumentListeners(event);
    }

    //
    // NamespacePrefixMap
    //

    /**
     * Returns this Document.
     */
    public NamespacePrefixMap namespacePrefixMap()
    {
	return this;
    }

    /**
     * Returns the Namespace corresponding to a given prefix.
     *
     * <p> Uses the NamespacePrefixMap stored into this Document as
     * property NAMESPACE_PREFIX_MAP_PROPERTY or, in case there is none,
     * PrefixPreferences.INSTANCE.
     *
     * @param prefix the prefix for which to find the corresponding
     * Namespace.
     * @return the corresponding Namespace.
     */
    public Namespace prefixToNamespace(String prefix) 
    {
	// The cast throws ClassCastException if the property holds something other than a
	// NamespacePrefixMap.
	NamespacePrefixMap prefixMap = (NamespacePrefixMap)
	    getProperty(Constants.NAMESPACE_PREFIX_MAP_PROPERTY);
	if (prefixMap == null) {
	    prefixMap = PrefixPreferences.INSTANCE;
	}
	return prefixMap.prefixToNamespace(prefix);
    }

    /**
     * Returns the prefixes to which is mapped a given Namespace.
     *
     * <p> Uses the NamespacePrefixMap stored into this Document as
     * property NAMESPACE_PREFIX_MAP_PROPERTY or, in case there is none,
     * PrefixPreferences.INSTANCE.
     *
     * @param namespace the namespace for which to find the corresponding
     * prefixes.
     * @return the corresponding prefixes.
     */
    public String[] namespaceToPrefixes(Namespace namespace)
    {
	NamespacePrefixMap prefixMap = (NamespacePrefixMap)
	    getProperty(Constants.NAMESPACE_PREFIX_MAP_PROPERTY);
	if (prefixMap == null) {
	    prefixMap = PrefixPreferences.INSTANCE;
	}
	return prefixMap.namespaceToPrefixes(namespace);
    }
}
