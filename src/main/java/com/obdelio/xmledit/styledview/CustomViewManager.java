package com.obdelio.xmledit.styledview;

import com.obdelio.util.ArrayUtil;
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
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Manages various {@link CustomView}'s.
 */
public final class CustomViewManager implements DocumentListener, Traversal.Handler
{	
    /**
     * Only stores the factory; no document is attached until setDocument is called, so views added
     * before that are registered but no document listener is installed for them yet.
     */
    public CustomViewManager(StyledViewFactory styledViewFactory)
    {
	this.styledViewFactory = styledViewFactory;
    }
    
    public StyledViewFactory getStyledViewFactory()
    {
	return styledViewFactory;
    }

    ////
    
    /** 
     * Simple <code>counter</code> (see {@link SimpleCounter}).
     *
     * @param hierarchical true if the <code>counter</code> must also be
     * notified when children of an ancestor of the parent of its
     * <code>model</code> element change. Otherwise false.
     *
     * @param model Element, in document, which depends on
     * this <code>counter</code>. <code>model</code> will free the
     * <code>counter</code> when it is removed from the associated 
     * <code>Document</code>. 
     */
    public void add(SimpleCounter counter, boolean hierarchical, Element model)
    {
	// Inside an edit sequence the Info is only queued; editCompleted adds it after delivering the
	// pending notifications, so the counter hears nothing about the edit during which it was
	// registered.
	SimpleCounterInfo info =
	    new SimpleCounterInfo(counter, hierarchical, model);

	if(editSequence) {
	    pendingAdd.add(info);
	} else {
	    simpleCounters = (SimpleCounterInfo[]) doAdd(simpleCounters, info);
	    hasSimpleCounters = true;
	}
    }

    /** 
     * Advanced <code>counter</code> (see {@link Counter}).
     *
     * @param model Element, in document, which depends on
     * this <code>counter</code>. <code>model</code> will free the
     * <code>counter</code> when it is removed from the associated 
     * <code>Document</code>.
     */
    public void add(Counter counter, String counterName, Element model)
    {
	// On the immediate path initCounter runs before doAdd, so the counter is initialized with the
	// styles of enclosing same-named counters before it enters the counters array that
	// updateCounters walks.
	CounterInfo info = new CounterInfo(counter, counterName, model);

	if(editSequence) {
	    pendingAdd.add(info);
	} else {
	    initCounter(counter, counterName, model);

	    counters = (CounterInfo[]) doAdd(counters, info);
	    hasCounters = true;
	}
    }

    /**
     * Builds the style list for this counter and hands it, together with the manager's live
     * element-to-actions map, to the counter. A non-multiple counter receives only its own style.
     * For a multiple counter the walk goes from the parent of model up to the root; at each
     * ancestor only the first CounterInfo with the same counterName counts, and its style is
     * combined into the array with ArrayUtil.prepend, so at most one style is gathered per
     * ancestor.
     */
    private void initCounter(Counter counter, String counterName, 
	Element model)
    {
	StyleValue.Keyword[] enclosingCounterStyles = new StyleValue.Keyword[] {
	    counter.getCounterStyle() 
	};

	if(counter.isMultipleCounter()) {
	    // Find enclosing Counter's.
	    Element p = model.getParentElement();

	    while(p != null) {
		Info[] infos = (Info[]) elementDependents.get(p);

		if(infos != null) {
		    for(int i = 0; i < infos.length; ++i) {
			Info info = infos[i];

			if(info instanceof CounterInfo) {
			    CounterInfo ci = (CounterInfo) info;

			    if(ci.counterName.equals(counterName)) {
				enclosingCounterStyles =
				    ArrayUtil.prepend(enclosingCounterStyles,
					ci.counter.getCounterStyle());
				// Leaving the inner loop keeps one style per ancestor even when several same-named
				// counters depend on the same element.
				break;
			    }
			}
		    }
		}

		p = p.getParentElement();
	    }
	}

	// The map object is passed itself, not a copy, so later putCounterAction calls are visible
	// through it until CounterActionMap.clear() replaces it with a new map.
	counter.initCounter(counterActionMap.map, enclosingCounterStyles);
    }

    /** 
     * Basic <code>editor</code> (see {@link BasicElementEditor}).
     */
    public void add(BasicElementEditor editor, Element model)
    {
	BasicElementEditorInfo info =
	    new BasicElementEditorInfo(editor, model);
	
	if(editSequence) {
	    pendingAdd.add(info);
	} else {
	    basicElementEditors = (BasicElementEditorInfo[]) 
		doAdd(basicElementEditors, info);
	    // Basic element editors leave noTextListeners alone because textChanged never notifies
	    // them; they hear only element-structure and attribute changes.
	    hasBasicElementEditors = true;
	}
    }

    /** 
     * Simple <code>editor</code> (see {@link SimpleElementEditor}).
     */
    public void add(SimpleElementEditor editor, Element model)
    {
	SimpleElementEditorInfo info =
	    new SimpleElementEditorInfo(editor, model);

	if(editSequence) {
	    pendingAdd.add(info);
	} else {
	    simpleElementEditors = (SimpleElementEditorInfo[]) 
		doAdd(simpleElementEditors, info);
	    hasSimpleElementEditors = true;
	    // Simple element editors are notified of text changes, so the fast path in textChanged
	    // must be turned off.
	    noTextListeners = false;
	}
    }

    /** 
     * Advanced <code>editor</code> (see {@link ElementEditor}).
     */
    public void add(ElementEditor editor, Element model)
    {
	ElementEditorInfo info = new ElementEditorInfo(editor, model);

	if(editSequence) {
	    pendingAdd.add(info);
	} else {
	    elementEditors = (ElementEditorInfo[]) doAdd(elementEditors, info);
	    hasElementEditors = true;
	    // Element editors receive every text event through their own textChanged, hence the flag.
	    noTextListeners = false;
	}
    }

    /**
     * Basic <code>observer</code> (see 
     * {@link BasicElementObserver}).
     */
    public void add(BasicElementObserver observer, NamePattern pattern)
    {
	// Wraps the single pattern into an array; a null field in the pattern acts as a wildcard in
	// match.
	add(observer, new NamePattern[] { pattern });
    }

    /**
     * Basic <code>observer</code> (see 
     * {@link BasicElementObserver}).
     */
    public void add(BasicElementObserver observer, NamePattern[] patterns)
    {
	// Observers have no model element, so doAdd records them only in the working array and element
	// removal never reaches them; only remove(CustomView) unregisters them.
	BasicElementObserverInfo info =
	    new BasicElementObserverInfo(observer, patterns);

	if(editSequence) {
	    pendingAdd.add(info);
	} else {
	    basicElementObservers =
		(BasicElementObserverInfo[]) doAdd(basicElementObservers, info);
	    // No noTextListeners change: basic observers are skipped by textChanged.
	    hasBasicElementObservers = true;
	}
    }

    /**
     * Simple <code>observer</code> (see 
     * {@link SimpleElementObserver}).
     */
    public void add(SimpleElementObserver observer, NamePattern pattern)
    {
	add(observer, new NamePattern[] { pattern });
    }

    /**
     * Simple <code>observer</code> (see 
     * {@link SimpleElementObserver}).
     */
    public void add(SimpleElementObserver observer, NamePattern[] patterns)
    {
	SimpleElementObserverInfo info =
	    new SimpleElementObserverInfo(observer, patterns);

	if(editSequence) {
	    pendingAdd.add(info);
	} else {
	    simpleElementObservers =
		(SimpleElementObserverInfo[]) doAdd(simpleElementObservers, info);
	    hasSimpleElementObservers = true;
	    // Simple observers are matched against the parent of changed text, so text events must be
	    // delivered.
	    noTextListeners = false;
	}
    }

    /** 
     * <code>editor</code> (see {@link AttributeValueEditor}).
     *
     * @param name The name of attribute in element <code>model</code>
     * owned by this <code>editor</code>. Specify null, to add an attribute
     * value editor for all the attributes of <code>model</code> element.
     */
    public void add(AttributeValueEditor editor, Element model, Name name)
    {
	// A null name registers a catch-all editor, which attributeChanged and hasAttributeEditorFor
	// both treat as matching any attribute name.
	AttributeValueEditorInfo info = 
	    new AttributeValueEditorInfo(editor, model, name);

	if(editSequence) {
	    pendingAdd.add(info);
	} else {
	    attributeValueEditors = (AttributeValueEditorInfo[]) 
		doAdd(attributeValueEditors, info);
	    hasAttributeValueEditors = true;
	}
    }

    /** 
     * <code>editor</code> (see {@link ElementValueEditor}).
     */
    public void add(ElementValueEditor editor, Element model)
    {
	ElementValueEditorInfo info = new ElementValueEditorInfo(editor, model);

	if(editSequence) {
	    pendingAdd.add(info);
	} else {
	    elementValueEditors = (ElementValueEditorInfo[]) 
		doAdd(elementValueEditors, info);
	    hasElementValueEditors = true;
	    // Element value editors are notified when direct text children of their element change, so
	    // text events are needed.
	    noTextListeners = false;
	}
    }

    /** 
     * {@link XPathLabel} <code>label</code>.
     *
     * @param model Element, in document, which depends on
     * this <code>label</code>. <code>model</code> will free the
     * <code>label</code> when it is removed from the associated 
     * <code>Document</code>.
     */
    public void add(XPathLabel label, Element model)
    {
	// Labels are kept in xpathLabels, while xpathLabelManager does the evaluation and serves as
	// the has-flag for this kind.
	XPathLabelInfo info = new XPathLabelInfo(label, model);

	if(editSequence) {
	    pendingAdd.add(info);
	} else {
	    xpathLabels = (XPathLabelInfo[]) doAdd(xpathLabels, info);
	    
	    // The label manager is created with the first label; its existence alone turns text
	    // notifications on, since textChanged flags labels on any text change.
	    if(xpathLabelManager == null) {
		xpathLabelManager = new XPathLabelManager();
		noTextListeners = false;
	    }

	    // The new label is evaluated at once with a freshly reset context, so it shows a value
	    // before any document change.
	    xpathLabelManager.xpathLabelAdded(label);
	}
    }

    /**
     * Returns a copy of infos one element longer with newInfo appended; Array.newInstance keeps
     * the runtime component type so the caller's cast succeeds, e.g. a 2-element CounterInfo[]
     * becomes a new 3-element CounterInfo[]. Besides that it records the Info under its model in
     * elementDependents, calls customViewAdded and, once a document is known, registers the
     * manager as its listener.
     */
    private Info[] doAdd(Info[] infos, Info newInfo)
    {
	int n = infos.length;

	Info[] newInfos =
	    (Info[]) Array.newInstance(infos.getClass().getComponentType(),
		n + 1);
	System.arraycopy(infos, 0, newInfos, 0, n);
	newInfos[n] = newInfo;

	// Observer Infos return null here and are therefore never reached by element removal.
	Element model = newInfo.getModel();

	if(model != null) {
	    Info[] modelInfos = (Info[]) elementDependents.get(model);

	    if(modelInfos == null) {
		modelInfos = new Info[] { newInfo };
	    } else {
		n = modelInfos.length;
		Info[] newModelInfos = new Info[n + 1];
		System.arraycopy(modelInfos, 0, newModelInfos, 0, n);
		newModelInfos[n] = newInfo;
		modelInfos = newModelInfos;
	    }

	    // elementDependents is an IdentityHashMap, so two equal but distinct elements get separate
	    // entries.
	    elementDependents.put(model, modelInfos);
	}

	// customViewAdded runs only after the view is already in both structures.
	newInfo.getCustomView().customViewAdded();

	// isDocListener prevents a second registration; without a document the registration waits for
	// setDocument.
	if(!isDocListener && doc != null) {
	    doc.addDocumentListener(this, false);
	    isDocListener = true;
	}

	return newInfos;
    }

    /** 
     * To allow automatic (garbage collection kind of) disposal of
     * <code>CustomView</code>'s.
     *
     * @param model Element, in document, which was previously passed 
     * as a parameter to a <code>add()</code> method. Or, use 
     * {@link #remove(CustomView)} to get rid of event listeners and
     * counters which do not depend on a particular element of document.
     */
    public void remove(CustomView view, Element model)
    {
	// Inside an edit sequence a still-queued add of the same view is dropped and the call ends
	// there; otherwise the sweep flags are reset so finishRemove sweeps only the kinds touched by
	// this call. If nothing was queued during an edit, the marks below accumulate in mustSweep
	// until editCompleted.
	if(editSequence) {
	    if(cancelAdd(view)) {
		return;
	    }
	} else {
	    initRemove();
	}

	// Only Infos registered against this exact model element are affected; the same view added for
	// another element stays registered.
	Info[] infos = (Info[]) elementDependents.get(model);

	if(infos != null) {
	    ArrayList list = new ArrayList();

	    for(int i = 0; i < infos.length; ++i) {
		Info info = infos[i];
		
		if(info.getCustomView() == view) {
		    // The Info stays in its working array until swept; the removed flag makes
		    // editCompleted's notification phase, updateCounters and notifyXPathLabels skip it
		    // meanwhile.
		    info.removed = true;
		    mustSweep[info.type] = true;
		} else {
		    list.add(info);
		}
	    }

	    // The model keeps only the remaining Infos, and its entry is dropped when none remain, so
	    // elementDependents never maps to an empty array.
	    if(list.size() > 0) {
		Info[] newInfos = (Info[]) list.toArray(NO_INFO);
		elementDependents.put(model, newInfos);
	    } else {
		elementDependents.remove(model);
	    }
	}

	if(!editSequence) {
	    // Sweep obsolete Info's from working arrays.
	    finishRemove();
	}
    }

    /** 
     * To get rid of event listeners and counters which do not depend
     * on a particular element of document.
     *
     * @see #remove(CustomView,Element)
     */
    public void remove(CustomView view)
    {
	// Same deferral rules as remove(CustomView, Element): a queued add of the view is cancelled
	// first, and marks wait for editCompleted inside an edit sequence.
	if(editSequence) {
	    if(cancelAdd(view)) {
		return;
	    }
	} else {
	    initRemove();
	}

	// Only XML event listeners may be added without a model element.

	if(hasBasicElementObservers) {
	    // Views are matched by identity against the observer field, and every matching
	    // registration of the view is marked, not only the first.
	    for(int i = 0; i < basicElementObservers.length; ++i) {
		BasicElementObserverInfo info = basicElementObservers[i];

		if(info.observer == view) {
		    info.removed = true;
		    mustSweep[info.type] = true;
		}
	    }
	}

	if(hasSimpleElementObservers) {
	    for(int i = 0; i < simpleElementObservers.length; ++i) {
		SimpleElementObserverInfo info = simpleElementObservers[i];

		if(info.observer == view) {
		    info.removed = true;
		    mustSweep[info.type] = true;
		}
	    }
	}

	if(!editSequence) {
	    // Sweep obsolete Info's from working arrays.
	    finishRemove();
	}
    }

    /**
     * Searches the queued additions in order and drops the first whose view is identical to view,
     * returning true only then; a view queued twice needs two calls to cancel both.
     */
    private boolean cancelAdd(CustomView view)
    {
	int n = pendingAdd.size();

	if(n > 0) {
	    for(int i = 0; i < n; ++i) {
		Info info = (Info) pendingAdd.get(i);

		if(info.getCustomView() == view) {
		    pendingAdd.remove(i);
		    return true;
		}
	    }
	}

	return false;
    }

    
    /**
     * Clears every kind's sweep flag so that a standalone removal is swept on its own marks alone.
     */
    private void initRemove()
    {
	for(int i = 0; i < TYPE_COUNT; ++i) {
	    mustSweep[i] = false;
	}
    }

    /**
     * For each kind flagged in mustSweep, replaces the working array with one lacking the removed
     * Infos (whose views get customViewRemoved) and recomputes that kind's has-flag; each flag is
     * cleared as it is consumed. noTextListeners is recomputed at the end from the kinds that take
     * text events.
     */
    private void finishRemove()
    {
	if(mustSweep[SIMPLE_COUNTER]) {
	    mustSweep[SIMPLE_COUNTER] = false;

	    simpleCounters = (SimpleCounterInfo[]) sweep(simpleCounters);
	    hasSimpleCounters = (simpleCounters.length > 0);
	}

	if(mustSweep[COUNTER]) {
	    mustSweep[COUNTER] = false;
	    counters = (CounterInfo[]) sweep(counters);
	    hasCounters = (counters.length > 0);
	}

	if(mustSweep[BASIC_ELEMENT_EDITOR]) {
	    mustSweep[BASIC_ELEMENT_EDITOR] = false;
	    basicElementEditors = 
		(BasicElementEditorInfo[]) sweep(basicElementEditors);
	    hasBasicElementEditors = (basicElementEditors.length > 0);
	}

	if(mustSweep[SIMPLE_ELEMENT_EDITOR]) {
	    mustSweep[SIMPLE_ELEMENT_EDITOR] = false;
	    simpleElementEditors = 
		(SimpleElementEditorInfo[]) sweep(simpleElementEditors);
	    hasSimpleElementEditors = (simpleElementEditors.length > 0);
	}

	if(mustSweep[ELEMENT_EDITOR]) {
	    mustSweep[ELEMENT_EDITOR] = false;
	    elementEditors = (ElementEditorInfo[]) sweep(elementEditors);
	    hasElementEditors = (elementEditors.length > 0);
	}

	if(mustSweep[BASIC_ELEMENT_OBSERVER]) {
	    mustSweep[BASIC_ELEMENT_OBSERVER] = false;
	    basicElementObservers = 
		(BasicElementObserverInfo[]) sweep(basicElementObservers);
	    hasBasicElementObservers = (basicElementObservers.length > 0);
	}

	if(mustSweep[SIMPLE_ELEMENT_OBSERVER]) {
	    mustSweep[SIMPLE_ELEMENT_OBSERVER] = false;
	    simpleElementObservers = 
		(SimpleElementObserverInfo[]) sweep(simpleElementObservers);
	    hasSimpleElementObservers = (simpleElementObservers.length > 0);
	}

	if(mustSweep[ATTRIBUTE_VALUE_EDITOR]) {
	    mustSweep[ATTRIBUTE_VALUE_EDITOR] = false;
	    attributeValueEditors = 
		(AttributeValueEditorInfo[]) sweep(attributeValueEditors);
	    hasAttributeValueEditors = (attributeValueEditors.length > 0);
	}

	if(mustSweep[ELEMENT_VALUE_EDITOR]) {
	    mustSweep[ELEMENT_VALUE_EDITOR] = false;
	    elementValueEditors = 
		(ElementValueEditorInfo[]) sweep(elementValueEditors);
	    hasElementValueEditors = (elementValueEditors.length > 0);
	}

	if(mustSweep[XPATH_LABEL]) {
	    mustSweep[XPATH_LABEL] = false;
	    xpathLabels = (XPathLabelInfo[]) sweep(xpathLabels);
	    
	    // The label manager is disposed once no label remains, which also detaches it from the
	    // mark manager and turns its has-flag role off.
	    if(xpathLabels.length == 0 && xpathLabelManager != null) {
		xpathLabelManager.dispose();
		xpathLabelManager = null;
	    }
	}

	// Text events matter only to simple element editors, element editors, element value editors,
	// simple observers and XPath labels; with none of them textChanged returns at once.
	noTextListeners = !(hasSimpleElementEditors || hasElementEditors
	    || hasElementValueEditors || hasSimpleElementObservers
	    || xpathLabelManager != null);
    }

    /**
     * Works in two passes: the first counts survivors so the result has the exact length, the
     * second copies them in order and notifies each removed view. Example: removed flags [false,
     * true, false] yield a 2-element array holding entries 0 and 2, and entry 1's view gets
     * customViewRemoved. The component type is kept as in doAdd.
     */
    private static final Info[] sweep(Info[] infos)
    {
	int n = 0;

	for(int i = 0; i < infos.length; ++i) {
	    if(!infos[i].removed) {
		++n;
	    }
	}

	Info[] tmp = (Info[]) 
	    Array.newInstance(infos.getClass().getComponentType(), n);
	int k = 0;

	for(int i = 0; i < infos.length; ++i) {
	    Info info = infos[i];

	    if(info.removed) {
		(info.getCustomView()).customViewRemoved();
	    } else {
		tmp[k++] = info;
	    }
	}

	return tmp;
    }

    ////

    /** 
     * Return true, if element <code>element</code> has a 
     * {@link AttributeValueEditor} (or a default editor for all the 
     * attributes of this element) set on it.
     *
     * @param element Element.
     * @param name of attribute to check. Specify null, to check whether
     * a default attribute value editor has been set on <code>element</code>.
     * @return True, if <code>element</code> has a 
     * {@link AttributeValueEditor} (or a default editor for all the 
     * attributes of this element) set on it. Otherwise, false.
     */
    public boolean hasAttributeEditorFor(Element element, Name name)
    {
	// Only Infos registered for this element are examined, and attribute names are compared by
	// reference.
	Info[] infos = (Info[]) elementDependents.get(element);

	if(infos != null) {
	    for(int i = 0; i < infos.length; ++i) {
		Info info = infos[i];

		if(info instanceof AttributeValueEditorInfo) {
		    Name attributeName = 
			((AttributeValueEditorInfo) info).attributeName;
		    
		    // A catch-all editor (null attributeName) answers true for any name; passing null as
		    // name also matches only such a catch-all editor or none.
		    if(attributeName == null || attributeName == name) {
			return true;
		    }
		}
	    }
	}
	
	return false;
    }
    
    /** 
     * Return true, if element <code>element</code> has an element 
     * editor such as {@link ElementValueEditor}, 
     * {@link BasicElementEditor} or {@link ElementEditor} set on it.
     *
     * @param element Element.
     * @return True, if <code>element</code> has an element 
     * editor such as {@link ElementValueEditor}, 
     * {@link BasicElementEditor} or {@link ElementEditor} set on it.
     * Otherwise, false.
     */
    public boolean hasElementEditorFor(Element element)
    {
	// SimpleElementEditorInfo extends BasicElementEditorInfo, so simple element editors also pass
	// the instanceof test below; observers, counters and labels do not count.
	Info[] infos = (Info[]) elementDependents.get(element);

	if(infos != null) {
	    for(int i = 0; i < infos.length; ++i) {
		Info info = infos[i];

		if(info instanceof ElementValueEditorInfo ||
		   info instanceof BasicElementEditorInfo ||
		   info instanceof ElementEditorInfo) {
		    return true;
		}
	    }
	}
	
	return false;
    }

    ////

    /** 
     * for internal use
     */
    public void reset()
    {
	// Passing the current document makes setDocument tear down every registration and then
	// reattach the same document.
	setDocument(doc);
    }

    /**
     * When a document was set, every registered view of every kind gets customViewRemoved, all
     * arrays, maps and queued work are emptied and the listener is removed; only then is the new
     * document stored. Because observers are dropped in that teardown, the listener
     * re-registration at the end applies only when no document was set before and observers were
     * added while the manager had none.
     */
    public void setDocument(Document doc)
    {
	if(this.doc != null) {
	    // clear() installs a new map object, so counters initialized earlier still hold the
	    // previous map.
	    counterActionMap.clear();
	    elementDependents.clear();

	    if(hasSimpleCounters) {
		for(int i = 0; i < simpleCounters.length; ++i) {
		    simpleCounters[i].getCustomView().customViewRemoved();
		}

		simpleCounters = new SimpleCounterInfo[0];
		hasSimpleCounters = false;
	    }

	    if(hasCounters) {
		for(int i = 0; i < counters.length; ++i) {
		    counters[i].getCustomView().customViewRemoved();
		}

		counters = new CounterInfo[0];
		hasCounters = false;
	    }

	    if(hasBasicElementEditors) {
		for(int i = 0; i < basicElementEditors.length; ++i) {
		    basicElementEditors[i].getCustomView().customViewRemoved();
		}

		basicElementEditors = new BasicElementEditorInfo[0];
		hasBasicElementEditors = false;
	    }

	    if(hasSimpleElementEditors) {
		for(int i = 0; i < simpleElementEditors.length; ++i) {
		    simpleElementEditors[i].getCustomView().customViewRemoved();
		}
			
		simpleElementEditors = new SimpleElementEditorInfo[0];
		hasSimpleElementEditors = false;
	    }

	    if(hasElementEditors) {
		for(int i = 0; i < elementEditors.length; ++i) {
		    elementEditors[i].getCustomView().customViewRemoved();
		}

		elementEditors = new ElementEditorInfo[0];
		hasElementEditors = false;
	    }

	    if(hasBasicElementObservers) {
		for(int i = 0; i < basicElementObservers.length; ++i) {
		    basicElementObservers[i].getCustomView().customViewRemoved();
		}
			
		basicElementObservers = new BasicElementObserverInfo[0];
		hasBasicElementObservers = false;
	    }

	    if(hasSimpleElementObservers) {
		for(int i = 0; i < simpleElementObservers.length; ++i) {
		    simpleElementObservers[i].getCustomView().customViewRemoved();
		}
			
		simpleElementObservers = new SimpleElementObserverInfo[0];
		hasSimpleElementObservers = false;
	    }

	    if(hasAttributeValueEditors) {
		for(int i = 0; i < attributeValueEditors.length; ++i) {
		    attributeValueEditors[i].getCustomView().customViewRemoved();
		}
			
		attributeValueEditors = new AttributeValueEditorInfo[0];
		hasAttributeValueEditors = false;
	    }

	    if(hasElementValueEditors) {
		for(int i = 0; i < elementValueEditors.length; ++i) {
		    elementValueEditors[i].getCustomView().customViewRemoved();
		}

		elementValueEditors = new ElementValueEditorInfo[0];
		hasElementValueEditors = false;
	    }

	    // XPath labels have no has-flag; the manager is non-null exactly while labels are
	    // registered, so it stands for it.
	    if(xpathLabelManager != null) {
		for(int i = 0; i < xpathLabels.length; ++i) {
		    xpathLabels[i].getCustomView().customViewRemoved();
		}
			
		xpathLabels = new XPathLabelInfo[0];
		xpathLabelManager.dispose();
		xpathLabelManager = null;
	    }

	    // The edit state is reset too, so a document switch inside an edit sequence leaves no
	    // deferred work behind.
	    noTextListeners = true;
	    editSequence = false;
	    pendingAdd.clear();
	    pendingNotify.clear();
	    initRemove();
	    
	    this.doc.removeDocumentListener(this);
	    this.doc = null;
	    isDocListener = false;
	}

	if(doc != null) {
	    this.doc = doc;

	    if(hasBasicElementObservers || hasSimpleElementObservers) {
		this.doc.addDocumentListener(this, false);
		isDocListener = true;
	    }
	}
    }

    public Document getDocument()
    {
	return doc;
    }
    
    ////

    // DocumentListener
    
    public void editStarted(EditEvent event, int listenerIndex)
    {
	// Enters an edit sequence: queues and sweep flags left by a previous sequence are discarded,
	// and from now on additions, removals and most notifications are deferred to editCompleted.
	// Element editors get editStarted directly, being full document listeners.
	editSequence = true;
	pendingAdd.clear();
	pendingNotify.clear();

	counterActionMap.pendingUpdateCounters = false;
	initRemove();

	if(hasElementEditors) {
	    for(int i = 0; i < elementEditors.length; ++i) {
		elementEditors[i].editor.editStarted(event, listenerIndex);
	    }
	}
    }

    /**
     * Leaves the edit sequence first so callbacks made from here act immediately, then delivers in
     * a fixed order: collected notifications, counter updates, element editors' editCompleted,
     * XPath labels. Deferred removals are swept and queued additions applied last, so views added
     * during the edit receive nothing about it.
     */
    public void editCompleted(EditEvent event, int listenerIndex)
    {
	editSequence = false;
	// Callbacks below run outside the edit sequence; a remove() they make calls initRemove and
	// finishRemove, which would clear the flags marked during the edit, so a copy is kept and
	// merged back before the final sweep.
	boolean[] editSweep = mustSweep.clone();
	
	// 1/4 pendingNotify
	
	if(pendingNotify.size() > 0) {
	    // pendingNotify is an IdentityHashMap, whose iteration order is unspecified, so views are
	    // not necessarily notified in the order their events arrived.
	    Iterator it = pendingNotify.entrySet().iterator();

	    while(it.hasNext()) {
		Map.Entry entry = (Map.Entry) it.next();
		Info info = (Info) entry.getKey();

		if(info.removed)
		    continue;

		// Each Info is called once: simple counters and element value editors without events, the
		// other kinds with the copies collected by pendingNotifyAdd, in arrival order.
		switch(info.type) {
		case SIMPLE_COUNTER:
		    SimpleCounterInfo sci = (SimpleCounterInfo) info;
		    sci.counter.counterChanged();
		    break;

		case BASIC_ELEMENT_EDITOR:
		// SimpleElementEditorInfo and SimpleElementObserverInfo extend the basic Info classes, so
		// one cast serves both kinds.
		case SIMPLE_ELEMENT_EDITOR:
		    BasicElementEditorInfo bee = (BasicElementEditorInfo) info;
		    bee.editor.elementChanged(
			(DocumentEvent[]) 
			((ArrayList) entry.getValue()).toArray(NO_EVENTS));
		    break;

		case BASIC_ELEMENT_OBSERVER:
		case SIMPLE_ELEMENT_OBSERVER:
		    BasicElementObserverInfo beo = (BasicElementObserverInfo) info;
		    beo.observer.elementChanged(
			(DocumentEvent[]) 
			((ArrayList) entry.getValue()).toArray(NO_EVENTS));
		    break;
		    
		case ATTRIBUTE_VALUE_EDITOR:
		    AttributeValueEditorInfo ave = (AttributeValueEditorInfo) info;
		    ave.editor.attributeValueChanged(
			(DocumentEvent[]) 
			((ArrayList) entry.getValue()).toArray(NO_EVENTS));
		    break;

		case ELEMENT_VALUE_EDITOR:
		    ElementValueEditorInfo eve = (ElementValueEditorInfo) info;
		    eve.editor.elementValueChanged();
		    break;

		default:
		    // impossible
		    break;
		}
	    }

	    pendingNotify.clear();
	}

	// 2/4 updateCounters

	if(counterActionMap.pendingUpdateCounters) {
	    // pendingUpdateCounters was set by treeChanged or attributeChanged during the edit; one
	    // update here covers all of those changes.
	    counterActionMap.updateCounters();
	    counterActionMap.pendingUpdateCounters = false;
	}

	// 3/4 ElementEditor's

	if(hasElementEditors) {
	    for(int i = 0; i < elementEditors.length; ++i) {
		elementEditors[i].editor.editCompleted(event, listenerIndex);
	    }
	}

	// 4/4 XPathLabelManager
	
	if(xpathLabelManager != null) {
	    // Labels are re-evaluated once, and only if some change during the edit set mustNotify.
	    xpathLabelManager.checkMustNotify();
	}

	// Complete deferred remove and add operations.

	for(int i = 0; i < TYPE_COUNT; ++i) {
	    // Merges the marks made during the edit with any made by callbacks above, so one sweep
	    // handles both.
	    mustSweep[i] = mustSweep[i] || editSweep[i];
	}
	finishRemove();

	int n = pendingAdd.size();

	if(n > 0) {
	    for(int i = 0; i < n; ++i) {
		Info info = (Info) pendingAdd.get(i);

		switch(info.type) {
		case SIMPLE_COUNTER:
		    simpleCounters = (SimpleCounterInfo[]) 
			doAdd(simpleCounters, info);
		    hasSimpleCounters = true;
		    break;

		case COUNTER:
		{
		    CounterInfo ci = (CounterInfo) info;
		    // Deferred counters are initialized after the sweep, so enclosing counters removed by
		    // this edit are no longer in elementDependents and are not searched.
		    initCounter(ci.counter, ci.counterName, ci.element);

		    counters = (CounterInfo[]) doAdd(counters, info);
		    hasCounters = true;
		}
		break;

		case BASIC_ELEMENT_EDITOR:
		    basicElementEditors = (BasicElementEditorInfo[])
			doAdd(basicElementEditors, info);
		    hasBasicElementEditors = true;
		    break;

		case SIMPLE_ELEMENT_EDITOR:
		    simpleElementEditors = (SimpleElementEditorInfo[]) 
			doAdd(simpleElementEditors, info);
		    hasSimpleElementEditors = true;
		    break;

		case ELEMENT_EDITOR:
		    elementEditors = (ElementEditorInfo[]) 
			doAdd(elementEditors, info);
		    hasElementEditors = true;
		    break;

		case BASIC_ELEMENT_OBSERVER:
		    basicElementObservers =
			(BasicElementObserverInfo[]) 
			doAdd(basicElementObservers, info);
		    hasBasicElementObservers = true;
		    break;

		case SIMPLE_ELEMENT_OBSERVER:
		    simpleElementObservers =
			(SimpleElementObserverInfo[]) 
			doAdd(simpleElementObservers, info);
		    hasSimpleElementObservers = true;
		    break;

		case ATTRIBUTE_VALUE_EDITOR:
		    attributeValueEditors = (AttributeValueEditorInfo[]) 
			doAdd(attributeValueEditors, info);
		    hasAttributeValueEditors = true;
		    break;

		case ELEMENT_VALUE_EDITOR:
		    elementValueEditors = (ElementValueEditorInfo[]) 
			doAdd(elementValueEditors, info);
		    hasElementValueEditors = true;
		    break;

		case XPATH_LABEL:
		    xpathLabels = (XPathLabelInfo[]) doAdd(xpathLabels, info);
		    
		    if(xpathLabelManager == null) {
			xpathLabelManager = new XPathLabelManager();
		    }

		    // The manager may have been disposed by the sweep above when all earlier labels were
		    // removed, so it is recreated here if needed.
		    xpathLabelManager.xpathLabelAdded(((XPathLabelInfo) info).xpathLabel);
		    break;

		default:
		    break;
		}
	    }

	    pendingAdd.clear();
	    // Recomputed because queued additions of text-interested views did not update the flag
	    // when they were queued.
	    noTextListeners = !(hasSimpleElementEditors || hasElementEditors
		|| hasElementValueEditors || hasSimpleElementObservers
		|| xpathLabelManager != null);
	}
    }

    /**
     * Classifies the replaced and inserted child as element or text, drops every view depending on
     * a removed element subtree, notifies the remaining views through the private treeChanged,
     * then passes the raw event to element editors whose model is an ancestor of the source.
     * Events without an element source are ignored.
     */
    public void treeChanged(TreeEvent event, int listenerIndex)
    {
	Element eltSrc = event.getElementSource();
	
	if(eltSrc == null) {
	    return;
	}

	// Compute which of the two event children corresponds to text
	// and which corresponds to element.

	boolean oldChildElement;
	boolean oldChildText;
	boolean newChildElement;
	boolean newChildText;

	boolean childElement;
	boolean childText;

	// Example: replacing a text node with an element gives oldChildText and newChildElement true,
	// so both childElement and childText are true and every kind of view is considered.
	Node oldChild = event.getOldChild();
	Node.Type t = (oldChild == null) ? null : oldChild.getType();

	if(t == Node.Type.ELEMENT) {
	    oldChildElement = true;
	    oldChildText    = false;
	} else {	
	    // Note: oldChild and newChild may both be null.

	    oldChildElement = false;
	    oldChildText    = (t == Node.Type.TEXT);
	}

	Node newChild = event.getNewChild();
	t = (newChild == null) ? null : newChild.getType();

	if(t == Node.Type.ELEMENT) {
	    newChildElement = true;
	    newChildText    = false;
	} else {
	    newChildElement = false;
	    newChildText    = (t == Node.Type.TEXT);
	}

	childElement = (oldChildElement || newChildElement);
	childText    = (oldChildText || newChildText);

	// Removal runs before notification so views tied to the vanished subtree are flagged removed
	// and, outside an edit sequence, already swept from the arrays iterated below.
	if(oldChildElement) {
	    // Cleanup everything coming from element oldChild and its 
	    // descendants.
	    elementRemoved((Element) oldChild);
	}

	treeChanged(eltSrc, childElement, childText, event);

	// Propagate event to ElementEditors's explicitly listening
	// to this model element or to its descendants.

	if(hasElementEditors) {
	    for(int i = 0; i < elementEditors.length; ++i) {
		ElementEditorInfo info = elementEditors[i];

		// Element editors get the raw event at once, even inside an edit sequence; they are not
		// deferred.
		if(info.element.isAncestorOf(eltSrc)) {
		    info.editor.treeChanged(event, listenerIndex);
		}
	    }
	}
    }
    
    /**
     * Inside an edit sequence the marks accumulate in mustSweep for editCompleted; outside, fresh
     * flags are used and swept at once.
     */
    private void elementRemoved(Element elt)
    {
	if(!editSequence) {
	    initRemove();
	}

	// Calls enterElement for elt and for each element beneath it.
	Traversal.traverse(elt, this);

	// Sweep obsolete Info's.
	if(!editSequence) {
	    finishRemove();
	}
    }

    // Traversal.Handler
    
    // Let remove every Info which depends on descendants of elt.

    public Object enterElement(Element elt)
    {
	// Drops the element's counter actions, which records their counter names for the next update,
	// and unregisters every Info depending on it.
	if(!counterActionMap.isEmpty) {
	    counterActionMap.remove(elt);
	}

	// The entry is taken out of elementDependents right away, so later lookups on this element
	// find nothing even before the sweep.
	Info[] infos = (Info[]) elementDependents.remove(elt);

	if(infos != null) {
	    for(int i = 0; i < infos.length; ++i) {
		Info info = infos[i];

		info.removed = true;
		mustSweep[info.type] = true;
	    }
	}

	return null;
    }

    /**
     * Only element entry matters for cleanup; text, processing instructions and comments carry no
     * registrations.
     */
    public Object leaveElement(Element elt)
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

    ////
    
    private void treeChanged(Element eltSrc, 
	boolean childElement, boolean childText, DocumentEvent event)
    {
	// ElementValueEditor's

	if(hasElementValueEditors && (childElement || childText)) {
	    // Element value editors watch only their own element, hence equality with the source
	    // rather than ancestry; during an edit only the fact of a change is kept, so several
	    // changes lead to one elementValueChanged.
	    for(int j = 0; j < elementValueEditors.length; ++j) {
		ElementValueEditorInfo info = elementValueEditors[j];
		
		if(info.element == eltSrc) {
		    if(editSequence) {
			// Note: getting ready for an operation similar to a 
			// "last wins" in method editCompleted().

			pendingNotify.put(info, EMPTY_EVENT_LIST);
		    } else {
			info.editor.elementValueChanged();
		    }
		}
	    }
	}

	// SimpleCounter's

	if(hasSimpleCounters && childElement) {
	    for(int j = 0; j < simpleCounters.length; ++j) {
		SimpleCounterInfo info = simpleCounters[j];
		// Example: model m with parent p inside g; adding a child to p notifies the counter,
		// adding one to g does so only when hierarchical, since g is an ancestor of p. Text-only
		// changes are ignored here.
		Tree parent = info.element.getParent();

		// Issue counterChanged() if
		// event was issued by parent of model
		// or if (event was issued by an ancestor of parent
		//        and counter was said to be hierarchical).
		if(eltSrc == parent ||
		    (info.hierarchical && eltSrc.isAncestorOf(parent))) {
		    if(editSequence) {
			// Note: getting ready for an operation similar to a 
			// "last wins" in method editCompleted().

			pendingNotify.put(info, EMPTY_EVENT_LIST);
		    } else {
			info.counter.counterChanged();
		    }
		}
	    }
	}

	// Counters

	if(hasCounters && childElement) {
	    if(editSequence) {
		// Note: updateCounters() must wait for editCompleted()
		// to execute.
		counterActionMap.pendingUpdateCounters = true;
	    } else {
		// Outside an edit the update runs at once for counters whose names were touched in the
		// counter action map; an empty update set makes it a no-op.
		counterActionMap.updateCounters();
	    }
	}

	// BasicElementEditor's

	if(hasBasicElementEditors && childElement) {
	    for(int j = 0; j < basicElementEditors.length; ++j) {
		BasicElementEditorInfo info = basicElementEditors[j];

		// Basic editors react to element children only, while simple editors below also react to
		// text children.
		if(info.element.isAncestorOf(eltSrc)) {
		    if(editSequence) {
			pendingNotifyAdd(info, event);
		    } else {
			// singleEvent is one shared array refilled for each immediate call; a view that kept
			// the array would see its content replaced by the next call.
			singleEvent[0] = event;
			info.editor.elementChanged(singleEvent);
		    }
		}
	    }
	}

	// SimpleElementEditor's

	if(hasSimpleElementEditors && (childElement || childText)) {
	    for(int j = 0; j < simpleElementEditors.length; ++j) {
		SimpleElementEditorInfo info = simpleElementEditors[j];

		if(info.element.isAncestorOf(eltSrc)) {
		    if(editSequence) {
			pendingNotifyAdd(info, event);
		    } else {
			singleEvent[0] = event;
			info.editor.elementChanged(singleEvent);
		    }
		}
	    }
	}

	// BasicElementObserver's

	if(hasBasicElementObservers && childElement) {
	    // Observers match the name of the element whose children changed, not the child's name;
	    // namespaces are compared by identity in match.
	    Name name = eltSrc.getName();
	    Namespace ns = name.namespace;
	    String lp = name.localPart;

	    for(int j = 0; j < basicElementObservers.length; ++j) {
		BasicElementObserverInfo info = basicElementObservers[j];

		if(match(ns, lp, info.patterns)) {
		    if(editSequence) {
			pendingNotifyAdd(info, event);
		    } else {
			singleEvent[0] = event;
			info.observer.elementChanged(singleEvent);
		    }
		}
	    }
	}

	// SimpleElementObserver's

	if(hasSimpleElementObservers && (childElement || childText)) {
	    Name name = eltSrc.getName();
	    Namespace ns = name.namespace;
	    String lp = name.localPart;

	    for(int j = 0; j < simpleElementObservers.length; ++j) {
		SimpleElementObserverInfo info = simpleElementObservers[j];

		if(match(ns, lp, info.patterns)) {
		    if(editSequence) {
			pendingNotifyAdd(info, event);
		    } else {
			singleEvent[0] = event;
			info.observer.elementChanged(singleEvent);
		    }
		}
	    }
	}

	// XPathLabel's

	if(xpathLabelManager != null) {
	    // Outside an edit this re-evaluates every label at once; inside, it only sets the flag
	    // that editCompleted checks.
	    xpathLabelManager.setMustNotify();
	}
    }

    /**
     * Appends a copy of the event to this Info's list, creating the list on first use; storing the
     * copy, not the event itself, is what editCompleted later hands to the view.
     */
    private void pendingNotifyAdd(Info info, DocumentEvent event)
    {
	ArrayList list = (ArrayList) pendingNotify.get(info);
			
	if(list == null) {
	    list = new ArrayList();
	}

	list.add(event.copy());
	pendingNotify.put(info, list);
    }

    /**
     * True when any pattern matches; a null field in a pattern is a wildcard, namespaces compare
     * by identity and local parts by equals. Example: (null, "p") matches local part p in every
     * namespace, (ns, null) matches every element in ns; an empty pattern array matches nothing.
     */
    private static final boolean match(Namespace namespace, String localPart,
	NamePattern[] patterns)
    {
	for(int i = 0; i < patterns.length; ++i) {
	    NamePattern pattern = patterns[i];

	    if((pattern.namespace == null || pattern.namespace == namespace) &&
		(pattern.localPart == null || pattern.localPart.equals(localPart))) {
		return true;
	    }
	}

	return false;
    }

    ////

    public void elementNameChanged(ElementNameEvent event, int listenerIndex)
    {
	// A rename is routed through the private treeChanged as both an element and a text change on
	// the renamed element, so every kind of view interested in that element is notified.
	Element eltSrc = event.getElementSource();
	
	if(eltSrc == null) {
	    return;
	}

	// Note: it's the simplest way to do it.

	treeChanged(eltSrc, true, true, event);

	// Propagate event to ElementEditor's explicitly listening
	// to this model element or to its descendants.

	if(hasElementEditors) {
	    for(int i = 0; i < elementEditors.length; ++i) {
		ElementEditorInfo info = elementEditors[i];

		if(info.element.isAncestorOf(eltSrc)) {
		    info.editor.elementNameChanged(event, listenerIndex);
		}
	    }
	}
    }

    /**
     * Handles a replacement of several children at once: children of both arrays are classified as
     * element or text, views depending on removed element subtrees are dropped, then views are
     * notified as in treeChanged.
     */
    public void inclusionUpdated(InclusionUpdatedEvent event, int listenerIndex)
    {
	Element eltSrc = event.getElementSource();
	
	if(eltSrc == null) {
	    return;
	}

	// Elements found in oldChildren are removed like in treeChanged(),
	// then self's listeners are notified.

	boolean childText    = false;
	boolean childElement = false;

	Node[] oldChildren = event.getOldChildren();
	Element[] elementsToRemove = null;
	// elementsToRemove is sized for the case where every old child is an element, and njunk counts
	// how many slots are used.
	int njunk = 0;

	for(int i = 0; i < oldChildren.length; ++i) {
	    Node.Type t = oldChildren[i].getType();

	    if(t == Node.Type.ELEMENT) {
		childElement = true;

		if(editSequence) {
		    // During an edit, elementRemoved only marks, so handling each child as met is
		    // equivalent to the batch below.
		    elementRemoved((Element) oldChildren[i]);
		} else {
		    if(elementsToRemove == null) {
			elementsToRemove = new Element[oldChildren.length];
		    }

		    // Removal is delayed until all old children have
		    // been examined.
		    elementsToRemove[njunk++] = (Element) oldChildren[i];
		}
	    } else if(t == Node.Type.TEXT) {
		childText = true;
	    }
	}

	Node[] newChildren = event.getNewChildren();

	for(int i = 0; i < newChildren.length; ++i) {
	    Node.Type t = newChildren[i].getType();

	    if(t == Node.Type.ELEMENT) {
		childElement = true;
	    } else if(t == Node.Type.TEXT) {
		childText = true;
	    }
	}

	// elementRemoved(), but delayed
	if(njunk > 0) {
	    // One initRemove and one finishRemove cover all removed subtrees, so each working array is
	    // swept once rather than once per child.
	    initRemove();

	    for(int i = 0; i < njunk; ++i) {
		Traversal.traverse(elementsToRemove[i], this);
	    }

	    finishRemove();
	}

	treeChanged(eltSrc, childElement, childText, event);

	// Propagate event to ElementEditor's explicitly listening
	// to this model element or to its descendants.

	if(hasElementEditors) {
	    for(int i = 0; i < elementEditors.length; ++i) {
		ElementEditorInfo info = elementEditors[i];

		if(info.element.isAncestorOf(eltSrc)) {
		    info.editor.inclusionUpdated(event, listenerIndex);
		}
	    }
	}
    }

    public void attributeChanged(AttributeEvent event, int listenerIndex)
    {
	// Any attribute change on any element schedules or runs a counter update, whichever attribute
	// it is; the views below are then matched by element and attribute name.
	Element eltSrc = event.getElementSource();
	
	if(eltSrc == null) {
	    return;
	}

	// Counters

	if(hasCounters) {
	    if(editSequence) {
		// Note: updateCounters() must wait for editCompleted()
		// to execute.
		counterActionMap.pendingUpdateCounters = true;
	    } else {
		counterActionMap.updateCounters();
	    }
	}

	// AttributeValueEditor's

	if(hasAttributeValueEditors) {
	    // The event's name is compared by reference with each editor's registered name.
	    Name name = event.getName();
			
	    for(int i = 0; i < attributeValueEditors.length; ++i) {
		AttributeValueEditorInfo info = attributeValueEditors[i];

		if(info.element == eltSrc) {
		    // Issue attributeValueChanged() if
		    // event is about associated attribute
		    // or "about any old attribute" and
		    // a default AttributeValueEditor had been set.
		    if(info.attributeName == null || info.attributeName == name) {
			if(editSequence) {
			    pendingNotifyAdd(info, event);
			} else {
			    singleEvent[0] = event;
			    info.editor.attributeValueChanged(singleEvent);
			}
		    }
		}
	    }
	}

	// BasicElementEditor's

	if(hasBasicElementEditors) {
	    for(int i = 0; i < basicElementEditors.length; ++i) {
		BasicElementEditorInfo info = basicElementEditors[i];

		if(info.element.isAncestorOf(eltSrc)) {
		    if(editSequence) {
			pendingNotifyAdd(info, event);
		    } else {
			singleEvent[0] = event;
			info.editor.elementChanged(singleEvent);
		    }
		}
	    }
	}

	// SimpleElementEditor's

	if(hasSimpleElementEditors) {
	    for(int i = 0; i < simpleElementEditors.length; ++i) {
		SimpleElementEditorInfo info = simpleElementEditors[i];

		if(info.element.isAncestorOf(eltSrc)) {
		    if(editSequence) {
			pendingNotifyAdd(info, event);
		    } else {
			singleEvent[0] = event;
			info.editor.elementChanged(singleEvent);
		    }
		}
	    }
	}

	// ElementEditor's

	if(hasElementEditors) {
	    // Element editors get the raw attribute event at once, even inside an edit sequence.
	    for(int i = 0; i < elementEditors.length; ++i) {
		ElementEditorInfo info = elementEditors[i];

		if(info.element.isAncestorOf(eltSrc)) {
		    info.editor.attributeChanged(event, listenerIndex);
		}
	    }
	}

	// BasicElementObserver's

	if(hasBasicElementObservers) {
	    Name name = eltSrc.getName();
	    Namespace ns = name.namespace;
	    String lp = name.localPart;

	    for(int j = 0; j < basicElementObservers.length; ++j) {
		BasicElementObserverInfo info = basicElementObservers[j];

		if(match(ns, lp, info.patterns)) {
		    if(editSequence) {
			pendingNotifyAdd(info, event);
		    } else {
			singleEvent[0] = event;
			info.observer.elementChanged(singleEvent);
		    }
		}
	    }
	}

	// SimpleElementObserver's

	if(hasSimpleElementObservers) {
	    Name name = eltSrc.getName();
	    Namespace ns = name.namespace;
	    String lp = name.localPart;

	    for(int j = 0; j < simpleElementObservers.length; ++j) {
		SimpleElementObserverInfo info = simpleElementObservers[j];

		if(match(ns, lp, info.patterns)) {
		    if(editSequence) {
			pendingNotifyAdd(info, event);
		    } else {
			singleEvent[0] = event;
			info.observer.elementChanged(singleEvent);
		    }
		}
	    }
	}

	// XPathLabel's

	if(xpathLabelManager != null) {
	    xpathLabelManager.setMustNotify();
	}
    }

    public void textChanged(TextEvent event, int listenerIndex)
    {
	// Fast path: nobody is interested in text changes.
	if(noTextListeners) {
	    return;
	}

	// XPathLabel's
	
	if(xpathLabelManager != null) {
	    // Only flag; labels are refreshed later by checkMustNotify().
	    xpathLabelManager.mustNotify = true;
	}

	// ElementValueEditor's

	if(hasElementValueEditors) {
	    // Only plain TEXT sources reach value editors, simple editors and simple observers;
	    // element editors below receive every text event regardless of its source type.
	    TextNode source = event.getTextSource();
	    Element parent = source.getParentElement();

	    if(source.getType() == Node.Type.TEXT) {
		for(int j = 0; j < elementValueEditors.length; ++j) {
		    ElementValueEditorInfo info = elementValueEditors[j];

		    // Direct parent only: text inside a child element of the model does not count for an
		    // element value editor.
		    if(info.element == parent) {
			if(editSequence) {
			    // Note: getting ready for an operation similar to a 
			    // "last wins" in method editCompleted().

			    pendingNotify.put(info, EMPTY_EVENT_LIST);
			} else {
			    info.editor.elementValueChanged();
			}
		    }
		}		
	    }
	}

	// SimpleElementEditor's

	if(hasSimpleElementEditors) {
	    TextNode source = event.getTextSource();
	    Element parent = source.getParentElement();

	    if(source.getType() == Node.Type.TEXT) {
		for(int j = 0; j < simpleElementEditors.length; ++j) {
		    SimpleElementEditorInfo info = simpleElementEditors[j];

		    if(info.element.isAncestorOf(parent)) {
			if(editSequence) {
			    pendingNotifyAdd(info, event);
			} else {
			    singleEvent[0] = event;
			    info.editor.elementChanged(singleEvent);
			}
		    }
		}		
	    }
	}

	// ElementEditor's

	if(hasElementEditors) {
	    Element parent = (event.getTextSource()).getParentElement();

	    for(int i = 0; i < elementEditors.length; ++i) {
		ElementEditorInfo info = elementEditors[i];

		if(info.element.isAncestorOf(parent)) {
		    info.editor.textChanged(event, listenerIndex);
		}
	    }
	}

	// SimpleElementObserver's

	if(hasSimpleElementObservers) {
	    TextNode source = event.getTextSource();
	    Element parent = source.getParentElement();

	    if(source.getType() == Node.Type.TEXT) {
		// The observer is matched against the name of the element directly containing the text.
		Name name = parent.getName();
		Namespace ns = name.namespace;
		String lp = name.localPart;
		
		for(int j = 0; j < simpleElementObservers.length; ++j) {
		    SimpleElementObserverInfo info = simpleElementObservers[j];
			
		    if(match(ns, lp, info.patterns)) {
			if(editSequence) {
			    pendingNotifyAdd(info, event);
			} else {
			    singleEvent[0] = event;
			    info.observer.elementChanged(singleEvent);
			}
		    }
		}
	    }
	}
    }

    /**
     * Only element editors and XPath labels hear about processing instruction changes; no other
     * kind is told.
     */
    public void processingInstructionChanged(ProcessingInstructionEvent event, 
	int listenerIndex)
    {
	// ElementEditor's

	if(hasElementEditors) {
	    Element parent = 
		(event.getProcessingInstructionSource()).getParentElement();

	    for(int i = 0; i < elementEditors.length; ++i) {
		ElementEditorInfo info = elementEditors[i];
			    
		if(info.element.isAncestorOf(parent)) {
		    info.editor.processingInstructionChanged(event, listenerIndex);
		}
	    }
	}

	// XPathLabel's
	
	if(xpathLabelManager != null) {
	    xpathLabelManager.setMustNotify();
	}
    }

    /**
     * A commit request asks every editor kind implementing CustomEditor (attribute value, element
     * value, basic and simple element editors) to push its pending edits; element editors then
     * receive every generic event, commit or not.
     */
    public void eventHappened(DocumentEvent event, int listenerIndex)
    {
	if(event instanceof CommitChangesEvent) {
	    // Editors must commit changes themselves.

	    if(hasAttributeValueEditors) {
		for(int i = 0; i < attributeValueEditors.length; ++i) {
		    attributeValueEditors[i].editor.commitChanges();
		}
	    }

	    if(hasElementValueEditors) {
		for(int i = 0; i < elementValueEditors.length; ++i) {
		    elementValueEditors[i].editor.commitChanges();
		}
	    }

	    if(hasBasicElementEditors) {
		for(int i = 0; i < basicElementEditors.length; ++i) {
		    basicElementEditors[i].editor.commitChanges();
		}
	    }

	    if(hasSimpleElementEditors) {
		for(int i = 0; i < simpleElementEditors.length; ++i) {
		    simpleElementEditors[i].editor.commitChanges();
		}
	    }

	    if(xpathLabelManager != null) {
		// Labels are re-evaluated after the commits, or only flagged when inside an edit sequence.
		xpathLabelManager.setMustNotify();
	    }
	}

	if(hasElementEditors) {
	    for(int i = 0; i < elementEditors.length; ++i) {
		ElementEditorInfo info = elementEditors[i];
		info.editor.eventHappened(event, listenerIndex);
	    }
	}
    }
    
    ////

    private final class XPathLabelManager implements ContextChangeListener
    {
	/**
	 * Owns one reusable expression context, reset before each evaluation round, and listens to the
	 * mark manager's context changes; such a change only delivers evaluations already flagged by a
	 * document change through checkMustNotify.
	 */
	public XPathLabelManager()
	{
	    exprContext = new ExprContextImpl();
	}

	public void dispose()
	{
	    if(markManager != null) {
		markManager.removeContextChangeListener(this);
	    }
        }

	/**
	 * The mark manager is looked up on first use through the factory's document view; if there is
	 * none yet, the lookup is retried when the next label is added.
	 */
	public void xpathLabelAdded(XPathLabel xpathLabel)
	{
	    // Listen to context changes of the mark manager, if any.
	    if(markManager == null) {
		markManager = CustomViewManager.this.styledViewFactory
		    .getDocumentView().getMarkManager();

		if(markManager != null) {
		    markManager.addContextChangeListener(this);
		}
	    }

	    exprContext.reset();
	    xpathLabel.documentChanged(exprContext);
	}

	public void checkMustNotify()
	{
	    if(mustNotify) {
		notifyXPathLabels();
		mustNotify = false;
	    }
	}

	/**
	 * Skips labels flagged removed but not yet swept, which editCompleted's label phase can meet
	 * before its sweep.
	 */
	private void notifyXPathLabels()
	{
	    exprContext.reset();
	    
	    for(int i = 0; i < xpathLabels.length; ++i) {
		XPathLabelInfo info = xpathLabels[i];

		if(!info.removed) {
		    info.xpathLabel.documentChanged(exprContext);
		}
	    }
	}

	public void setMustNotify()
	{
	    mustNotify = true;
	    
	    if(!editSequence) {
		notifyXPathLabels();
		mustNotify = false;
	    }
	}

	// ContextChangeListener

	public void contextChanged(ContextChangeEvent event)
	{
	    // Inside an edit sequence editCompleted calls checkMustNotify itself.
	    if(!editSequence) {
		checkMustNotify();
	    }
	}
	
	////

        private ExprContextImpl exprContext;
	private MarkManager markManager;
	/**
	 * Public so textChanged can set it directly, which defers evaluation instead of running it at
	 * once as setMustNotify does outside an edit.
	 */
	public boolean mustNotify = false;
    }

    /**
     * Returns null in lieu of an empty array.
     */
    public CounterAction[] getCounterActions(Element element)
    {
	// Returns the array stored in the map itself, so changes made to it by put are visible to the
	// caller.
	return counterActionMap.get(element);
    }

    /**
     * Attaches a list of counter actions to element <code>element</code>.
     * If <code>actions</code> specifies a reset value (or increment value)
     * of {@link Integer#MIN_VALUE}, the previous reset value (or increment 
     * value) attached to each counter action (if any) will be retained.
     * If several counter actions refers to the same Counter, the latest 
     * in <code>actions</code> array takes precendence.
     *
     * @param actions List of counter actions to attach to element 
     * <code>element</code>. If actions is empty, nothing is done.
     */
    public void putCounterActions(Element element, CounterAction[] actions)
    {
	// Each action goes through CounterActionMap.put, so an action whose reset and increment are
	// both Integer.MIN_VALUE is ignored, and an empty array does nothing.
	for(int i = 0; i < actions.length; ++i) {
	    CounterAction ca = actions[i];

	    counterActionMap.put(element, ca.counterName,
		ca.resetValue, ca.incrementValue);
	}
    }

    /**
     * Attaches a counter action to element <code>element</code>.
     * If element <code>element</code> already had a counter action
     * attached for this counter, this older counter action is 
     * updated but the previous value of 
     * <code>resetValue</code> or <code>incrementValue</code>
     * is kept if the newer 
     * <code>resetValue</code> or <code>incrementValue</code>
     * is {@link Integer#MIN_VALUE}.
     *
     * @param counterName Name of the counter to reset and 
     * increment on element <code>element</code>.
     */
    public void putCounterAction(Element element, 
	String counterName, int resetValue, int incrementValue)
    {
	counterActionMap.put(element, counterName, resetValue, incrementValue);
    }

    public void removeCounterActions(Element element)
    {	
	// The isEmpty check skips the map lookup when no element carries actions.
	if(!counterActionMap.isEmpty) {
	    counterActionMap.remove(element);
	}
    }

    // Counter action map

    private final class CounterActionMap
    {
	/**
	 * Holds per element, by identity, the counter actions attached to it, plus the set of counter
	 * names changed since the last update; updateCounters refreshes only counters with those
	 * names.
	 */
	public CounterActionMap()
	{
	    clear();
	}
	
	public void clear()
	{
	    // A new map object is created rather than the old one emptied.
	    map = new IdentityHashMap();
	    pendingUpdateCounters = false;
	    isEmpty = true;
	    updateSet = new HashMap();
	}

	public CounterAction[] get(Element element)
	{
	    return (CounterAction[]) map.get(element);
        }

	public void put(Element element, String counterName, 
	    int resetValue, int incrementValue)
	{
	    // With both values Integer.MIN_VALUE there is nothing to set, so not even the update set
	    // is touched.
	    if(resetValue == Integer.MIN_VALUE && 
		incrementValue == Integer.MIN_VALUE) {
		return;
	    }

	    CounterAction[] actionsA = (CounterAction[]) map.get(element);

	    if(actionsA != null) {
		// Was there a previous action on counterName?
		boolean found = false;

		for(int i = 0; i < actionsA.length; ++i) {
		    CounterAction ca = actionsA[i];

		    // Example: existing action ("c", reset 0, increment 1) followed by put("c",
		    // Integer.MIN_VALUE, 2) leaves reset 0 and sets increment 2.
		    if(ca.counterName.equals(counterName)) {
			if(resetValue != Integer.MIN_VALUE) {
			    ca.resetValue = resetValue;
			}

			if(incrementValue != Integer.MIN_VALUE) {
			    ca.incrementValue = incrementValue;
			}

			found = true;
			break;
		    }
		}

		// A new action stores both values as given, so a field passed as Integer.MIN_VALUE keeps
		// that value; the keep-previous rule applies only to an existing action.
		if(!found) {
		    CounterAction newCa = 
			new CounterAction(counterName, resetValue, incrementValue);

		    int n = actionsA.length;
		    CounterAction[] newActionsA = new CounterAction[n + 1];
		    System.arraycopy(actionsA, 0, newActionsA, 0, n);
		    newActionsA[n] = newCa;
		    
		    map.put(element, newActionsA);
		}
	    } else {
		CounterAction ca =
		    new CounterAction(counterName, resetValue, incrementValue);
		map.put(element, new CounterAction[] { ca });
	    }

	    // HashMap used as a set of names; marks this counter name as needing updateCounter.
	    updateSet.put(counterName, counterName);
	    isEmpty = false;
	}

	public void remove(Element element)
	{
	    CounterAction[] actionsA = (CounterAction[]) map.remove(element);

	    if(actionsA != null) {
		for(int i = 0; i < actionsA.length; ++i) {
		    CounterAction ca = actionsA[i];
		    String counterName =  ca.counterName;
		    updateSet.put(counterName, counterName);
		}

		// isEmpty is recomputed only when an entry was actually removed.
		isEmpty = map.isEmpty();
	    }
	}

	public void updateCounters()
	{
	    // Iterates the working counters array directly, skipping Infos flagged removed but not yet
	    // swept; the set is cleared afterwards even when no counter matched.
	    if(!updateSet.isEmpty()) {
		for(int k = 0; k < counters.length; ++k) {
		    CounterInfo info = counters[k];
		    
		    if(!info.removed &&
			updateSet.containsKey(info.counterName)) {
			info.counter.updateCounter();
		    }
		}

		updateSet.clear();
	    }
	}

	/**
	 * The same object is shared with every Counter through initCounter until clear() replaces it.
	 */
	public IdentityHashMap map;
	/**
	 * Kept in step with map so callers can skip remove() cheaply.
	 */
	public boolean isEmpty;
	public boolean pendingUpdateCounters;

	private HashMap updateSet;
    }

    ////

    /**
     * Pattern matching element names. A null namespace or local part
     * matches any.
     */
    public static final class NamePattern
    {
	/**
	 * A null field is a wildcard in match; the namespace is compared by identity there.
	 */
	public NamePattern(Namespace namespace, String localPart)
	{
	    this.namespace = namespace;
	    this.localPart = localPart;
	}

	public final Namespace namespace;
	public final String localPart;
    }

    ////

    /** Structure holding all public data about a custom view */
    private static abstract class Info 
    {
	/**
	 * type indexes mustSweep and selects the branch in editCompleted; each subclass passes its own
	 * kind constant.
	 */
	protected Info(byte type) {
	    this.type = type;
	}
	
	public abstract CustomView getCustomView();

	/**
	 * Element whose removal from the document unregisters this view; null for observers.
	 */
	public abstract Element getModel();

	public final byte type;

	// Set when this Info is scheduled for removal; swept by
	// finishRemove().

	public boolean removed = false; 
    }
    
    ////

    // Used by CounterAction map
    private static final class CounterInfo extends Info
    {
	/**
	 * counterName is what initCounter and updateCounters match against.
	 */
	public CounterInfo(Counter counter, String counterName, Element element)
	{
	    super(COUNTER);
	    this.counter = counter;
	    this.counterName = counterName;
	    this.element = element;
	}

	public CustomView getCustomView()
	{
	    return counter;
	}

	public Element getModel()
	{
	    return element;
	}

	public final Counter counter;
	public final String counterName;
	public final Element element;
    }

    ////

    private static final class SimpleCounterInfo extends Info
    {
	/**
	 * hierarchical extends notification from changes in the model's parent to changes in any
	 * ancestor of that parent.
	 */
	public SimpleCounterInfo(SimpleCounter counter, boolean hierarchical, 
	    Element element)
	{
	    super(SIMPLE_COUNTER);
	    this.counter = counter;
	    this.hierarchical = hierarchical;
	    this.element = element;
	}

	public CustomView getCustomView()
	{
	    return counter;
	}

	public Element getModel()
	{
	    return element;
	}

	public final SimpleCounter counter;
	public final boolean hierarchical;
	public final Element element;
    }
    
    private static class BasicElementEditorInfo extends Info
    {
	public BasicElementEditorInfo(BasicElementEditor editor, Element model)
	{
	    this(BASIC_ELEMENT_EDITOR, editor, model);
	}

	/**
	 * The protected constructor lets SimpleElementEditorInfo reuse these fields with its own type
	 * constant, so both kinds share the notification code.
	 */
	protected BasicElementEditorInfo(byte type, BasicElementEditor editor,
	    Element model)
	{
	    super(type);
	    this.editor = editor;
	    this.element = model;
	}

	public CustomView getCustomView()
	{
	    return editor;
	}

	public Element getModel()
	{
	    return element;
	}

	public final BasicElementEditor editor;
	public final Element element;
    }
    
    private static final class SimpleElementEditorInfo extends BasicElementEditorInfo
    {
	public SimpleElementEditorInfo(SimpleElementEditor editor, Element model)
	{
	    super(SIMPLE_ELEMENT_EDITOR, editor, model);
	}
    }
    
    private static final class ElementEditorInfo extends Info
    {
	public ElementEditorInfo(ElementEditor editor, Element model)
	{
	    super(ELEMENT_EDITOR);
	    this.editor = editor;
	    this.element = model;
	}

	public CustomView getCustomView()
	{
	    return editor;
	}

	public Element getModel()
	{
	    return element;
	}

	public final ElementEditor editor;
	public final Element element;
    }
    
    private static class BasicElementObserverInfo extends Info
    {
        public BasicElementObserverInfo(BasicElementObserver observer,
	    NamePattern[] patterns)
	{
	    this(BASIC_ELEMENT_OBSERVER, observer, patterns);
	}

	/**
	 * The protected constructor lets SimpleElementObserverInfo reuse these fields with its own
	 * type constant.
	 */
	protected BasicElementObserverInfo(byte type,
	    BasicElementObserver observer, NamePattern[] patterns)
	{
	    super(type);
	    this.observer = observer;
	    this.patterns = patterns;
	}
	
	public CustomView getCustomView()
	{
	    return observer;
	}

	/**
	 * Observers are matched by name pattern, not tied to one element, so element removal does not
	 * reach them.
	 */
	public Element getModel()
	{
	    return null;
	}
	
	public final BasicElementObserver observer;
	public final NamePattern[] patterns;
    }
    
    private static class SimpleElementObserverInfo extends BasicElementObserverInfo
    {
        public SimpleElementObserverInfo(SimpleElementObserver observer,
	    NamePattern[] patterns)
	{
	    super(SIMPLE_ELEMENT_OBSERVER, observer, patterns);
	}
    }

    private static class AttributeValueEditorInfo extends Info 
    {
	public AttributeValueEditorInfo(AttributeValueEditor editor, 
	    Element model, Name name)
	{
	    super(ATTRIBUTE_VALUE_EDITOR);
	    this.editor = editor;
	    this.element = model;
	    // A null attributeName marks an editor for every attribute of the element.
	    this.attributeName = name;
	}

	public CustomView getCustomView()
	{
	    return editor;
	}

	public Element getModel()
	{
	    return element;
	}

	public final AttributeValueEditor editor;
	public final Element element;
	public final Name attributeName;
    }

    private static class ElementValueEditorInfo extends Info 
    {
        public ElementValueEditorInfo(ElementValueEditor editor, Element model)
	{
	    super(ELEMENT_VALUE_EDITOR);
	    this.editor = editor;
	    this.element = model;
	}

	public CustomView getCustomView()
	{
	    return editor;
	}

	public Element getModel()
	{
	    return element;
	}

	public final ElementValueEditor editor;
	public final Element element;
    }

    private static class XPathLabelInfo extends Info 
    {
        public XPathLabelInfo(XPathLabel label, Element model)
	{
	    super(XPATH_LABEL);
	    this.xpathLabel = label;
	    this.element = model;
	}

	public CustomView getCustomView()
	{
	    return xpathLabel;
	}

	public Element getModel()
	{
	    return element;
	}

	public final XPathLabel xpathLabel;
	public final Element element;
    }

    ////

    public interface CustomView
    {
	/**
	 * customViewAdded is called by doAdd after registration; customViewRemoved by sweep and by
	 * setDocument.
	 */
	void customViewAdded();

	void customViewRemoved();
    }

    public interface CustomEditor extends CustomView
    {
	void commitChanges();
    }

    public interface SimpleCounter extends CustomView
    {
	void counterChanged();
    }

    public interface Counter extends CustomView
    {
	boolean isMultipleCounter();

	StyleValue.Keyword getCounterStyle();

	/**
	 * counterActions is the manager's live map; counterStyles holds the styles gathered from
	 * enclosing same-named counters together with this counter's own.
	 */
	void initCounter(Map<Element, CounterAction[]> counterActions,
	    StyleValue.Keyword[] counterStyles);

	void updateCounter();
    }

    public interface BasicElementEditor extends CustomEditor
    {
	void elementChanged(DocumentEvent[] events);
    }

    public interface SimpleElementEditor extends BasicElementEditor {}

    /**
     * Receives raw document listener callbacks for changes whose source lies below its model
     * element, without deferral.
     */
    public interface ElementEditor extends CustomView, DocumentListener {}

    public interface BasicElementObserver extends CustomView
    {
	void elementChanged(DocumentEvent[] events);
    }

    public interface SimpleElementObserver extends BasicElementObserver {}

    public interface AttributeValueEditor extends CustomEditor
    {
	void attributeValueChanged(DocumentEvent[] events);
    }

    public interface ElementValueEditor extends CustomEditor
    {
	void elementValueChanged();
    }

    public interface XPathLabel extends CustomView
    {
	void documentChanged(ExprContext context);
    }

    ////
    
    // "Type" of custom view
    private static final byte
	SIMPLE_COUNTER           = 0;
    private static final byte
	COUNTER                  = 1;
    private static final byte
	BASIC_ELEMENT_EDITOR     = 2;
    private static final byte
	SIMPLE_ELEMENT_EDITOR    = 3;
    private static final byte
	ELEMENT_EDITOR           = 4;
    private static final byte
	BASIC_ELEMENT_OBSERVER   = 5;
    private static final byte
	SIMPLE_ELEMENT_OBSERVER  = 6;
    private static final byte
	ATTRIBUTE_VALUE_EDITOR   = 7;
    private static final byte
	ELEMENT_VALUE_EDITOR     = 8;
    private static final byte
	XPATH_LABEL              = 9;
    /**
     * Must equal the number of kind constants above, which serve as indices into mustSweep.
     */
    private final static int TYPE_COUNT = 10;

    /** StyledViewFactory of this manager. */
    private StyledViewFactory styledViewFactory;

    // Document of this manager.
    private Document doc = null;
    /**
     * True while this manager is registered as a listener on doc.
     */
    private boolean isDocListener = false;

    // Public Info's

    private SimpleCounterInfo[] simpleCounters = new SimpleCounterInfo[0];
    private boolean hasSimpleCounters = false;

    private CounterInfo[] counters = new CounterInfo[0];
    private boolean hasCounters = false;

    private BasicElementEditorInfo[] basicElementEditors =
	new BasicElementEditorInfo[0];
    private boolean hasBasicElementEditors = false;
    
    private SimpleElementEditorInfo[] simpleElementEditors =
	new SimpleElementEditorInfo[0];
    private boolean hasSimpleElementEditors = false;

    private ElementEditorInfo[] elementEditors = new ElementEditorInfo[0];
    private boolean hasElementEditors = false;

    private BasicElementObserverInfo[] basicElementObservers =
	new BasicElementObserverInfo[0];
    private boolean hasBasicElementObservers = false;

    private SimpleElementObserverInfo[] simpleElementObservers =
	new SimpleElementObserverInfo[0];
    private boolean hasSimpleElementObservers = false;

    private AttributeValueEditorInfo[] attributeValueEditors =
	new AttributeValueEditorInfo[0];
    private boolean hasAttributeValueEditors = false;

    private ElementValueEditorInfo[] elementValueEditors =
	new ElementValueEditorInfo[0];
    private boolean hasElementValueEditors = false;

    private XPathLabelInfo[] xpathLabels = new XPathLabelInfo[0];
    private XPathLabelManager xpathLabelManager = null;

    /**
     * True when no registered view needs text events, letting textChanged return immediately.
     */
    private boolean noTextListeners = true;

    ////

    // Counter context

    // Associates counter actions to the elements of document on which
    // counters must be reset and incremented.
    private CounterActionMap counterActionMap = new CounterActionMap();

    ////

    // Data structure holding all the public Info's which depend
    // on an element's existence in document.
    private IdentityHashMap /* of Info[] */ elementDependents = 
	new IdentityHashMap();

    ////

    // "Working" data

    private boolean editSequence = false;
    // Which type of Info must be removed when edit completes?
    private boolean[] mustSweep = new boolean[TYPE_COUNT];
    // Which new Info must be added when edit completes?
    private ArrayList pendingAdd = new ArrayList();
    // Map of Info --> ArrayList of DocumentEvent.
    private IdentityHashMap pendingNotify = new IdentityHashMap();

    ////

    private static final Info[] NO_INFO = new Info[0];
    /**
     * Typed empty array passed to toArray so the result is a DocumentEvent[].
     */
    private static final DocumentEvent[] NO_EVENTS = new DocumentEvent[0];
    /**
     * Shared list that is never filled; it marks simple counters and element value editors in
     * pendingNotify, which are notified without events.
     */
    private static final ArrayList EMPTY_EVENT_LIST = new ArrayList();
    /**
     * Reused for every immediate single-event call, so its content changes with each call.
     */
    private DocumentEvent[] singleEvent = new DocumentEvent[1];
}
