/*
 * Builds a form for one element view with a field for each shown attribute, styled by stylesheet
 * rules of the attributes pseudo-element. At construction, rules that name no attribute are merged
 * into a common spec. Rules that name an attribute get a spec of their own, seeded with the common
 * one. Each chosen attribute becomes a field whose left, middle and right view parts are built
 * from the spec's content, and fields are kept sorted by attribute name. Later attribute events
 * add, remove or update fields through the same spec lookup, and commits are forwarded to the
 * value editors among the field gadgets.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.AttributeEvent;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.DocumentEvent;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.Form;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.CustomViewManager;
import com.obdelio.xmledit.styledview.StyledDocumentView;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.styledview.ViewParameters;
import com.obdelio.xmledit.stylesheet.Rule;
import com.obdelio.xmledit.stylesheet.Selector;
import com.obdelio.xmledit.stylesheet.StyleSpec;
import com.obdelio.xmledit.stylesheet.StyleValue;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.ElementView;
import com.obdelio.xmledit.view.NodeView;

import java.util.Arrays;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Helper for the <em>attributes</em>
 * {@link StyledElementViewPart} of
 * {@link StyledDocumentView}.

 * You might be interested in this class if you wish to create a
 * customized <em>Attributes</em>
 * {@link StyledElementViewPart} for StyledDocumentView.
 * <p>
 * Roughly speaking, this class builds a {@link Form}
 * which consist of as many Form.Field as there are attributes in
 * the underlying element.
 */
public class
AttributesVP extends Form implements StyledElementViewPart,
				     CustomViewManager.AttributeValueEditor
{
    /**
     * Element view this part belongs to; the three view getters return it, its element supplies
     * the attributes, and it is passed to every contentToViewParts call.
     */
    private StyledElementView view;
    private StyledElementViewPart.Role role;

    public
    AttributesVP(Style style, StyledElementView view,
		 StyledElementViewPart.Role role,
		 StyledViewFactory viewFactory)
    {
	super(style);

	this.view = view;
	this.role = role;

	// Must run after view and role are assigned, because addAttribute passes both to
	// contentToViewParts.
	addAttributes(view.getElement(), viewFactory);
    }

    private void
    addAttributes(Element element, StyledViewFactory viewFactory)
    {
	// Index 5: the rules of the attributes pseudo-element.
	Rule[] rules = viewFactory.getStyleSheet().findRules(
	    element.getName())[5];

	// Build a general StyleSpec for 'element'.
	StyleSpec commonStyleSpec = new StyleSpec();
	boolean hasCommonStyleSpec = false;

	// First pass: merges into commonStyleSpec, in rule order, every matching rule that names no
	// attribute.
	for (Rule rule : rules) {
	    Selector s = rule.getSelector();

	    // If nonnull, then rule is specific to an attribute
	    // owned by "element".
	    Name pe = (Name) s.pseudoElementParameter;
	    if (pe != null) continue;

	    if (s.match(element)) {
		commonStyleSpec.put(rule.getStyleSpec());
		hasCommonStyleSpec = true;
	    }
	}

	// Build different StyleSpecs for different attributes of
	// 'element'.
	Map<Name,StyleSpec> styleSpecs =
	    new IdentityHashMap<Name,StyleSpec>();

	// Second pass: builds one spec per attribute named by a matching rule, keyed by that Name.
	for (Rule rule : rules) {
	    Selector s = rule.getSelector();

	    Name pe = (Name) s.pseudoElementParameter;
	    if (pe == null) continue;

	    if (s.match(element)) {
		StyleSpec sp = (StyleSpec) styleSpecs.get(pe);

		// The common properties go in before the first attribute rule, so properties from the
		// attribute-specific rules are put over them.
		if (sp == null) {
		    sp = new StyleSpec();

		    // Add the properties of commonStyleSpec to the
		    // StyleSpec associated with this attribute.
		    if (hasCommonStyleSpec) sp.put(commonStyleSpec);

		    styleSpecs.put(pe, sp);
		}

		sp.put(rule.getStyleSpec());
	    }
	}

	// Now actually add the attributes which should be displayed
	// (show-attribute).

	for (Map.Entry<Name,StyleSpec> e : styleSpecs.entrySet()) {
	    Name name = (Name) e.getKey();
	    StyleSpec sp = (StyleSpec) e.getValue();

	    boolean addAttribute;
	    // With no show-attribute value, the attribute is shown only if the element has it. NEVER
	    // hides it even when present, and ALWAYS shows it even when absent.
	    if (sp.showAttribute == null) {
		addAttribute = element.hasAttribute(name);
	    } else {
		switch (sp.showAttribute.keyword) {
		case NEVER:
		    addAttribute = false;
		    break;

		case ALWAYS:
		    addAttribute = true;
		    break;

		default:
		    addAttribute = element.hasAttribute(name);
		    break;
		}
	    }

	    if (addAttribute) {
		addAttribute(element, name, sp, viewFactory);
	    }
	}

	// Attributes that the element has but no rule names get the common spec. This happens only
	// when some common rule matched and it does not say NEVER.
	if (hasCommonStyleSpec &&
	    (commonStyleSpec.showAttribute == null ||
	     commonStyleSpec.showAttribute.keyword != StyleValue.Keyword.NEVER)) {
	    // Add the remaining attributes (if any)
	    // using commonStyleSpec.

	    Iterator it = element.getAttributes();

	    while (it.hasNext()) {
		Attribute a = (Attribute) it.next();

		// The map compares keys by reference, so this check matches only the same Name object that
		// a rule's selector carried.
		if (!styleSpecs.containsKey(a.name))
		    addAttribute(element, a.name, commonStyleSpec,
				 viewFactory);
	    }
	}
    }

    private boolean
    addAttribute(Element element, Name name, StyleSpec spec,
		 StyledViewFactory viewFactory)
    {
	Style style = this.style;

	// A derived, shared style is built only when the spec has style properties; otherwise the
	// field reuses the form's own style.
	if (spec.specifiesStyle()) {
	    ViewParameters tempVP = new ViewParameters();

	    style = viewFactory.shareStyle(
		viewFactory.specToStyle(
		    spec, this.style,
		    StyleValue.Keyword.INLINE, element, tempVP));
	}

	StyledElementViewPart[] left = null;
	StyledElementViewPart[] middle = null;
	StyledElementViewPart[] right = null;

	if (spec.attributeContentLeft != null) {
	    StyleValue content =
		substituteAttributeName(spec.attributeContentLeft,
					name, element);

	    // Value editor registration is off while content is turned into view parts, and the
	    // finally block turns it back on even if building throws.
	    ValueEditorFactory.setValueEditorRegistered(false);

	    try {
		left = viewFactory.contentToViewParts(
		    content, style, view, role);
	    } finally {
		ValueEditorFactory.setValueEditorRegistered(true);
	    }
	}

	if (spec.attributeContentMiddle != null) {
	    StyleValue content =
		substituteAttributeName(spec.attributeContentMiddle,
					name, element);

	    ValueEditorFactory.setValueEditorRegistered(false);

	    try {
		middle = viewFactory.contentToViewParts(
		    content, style, view, role);
	    } finally {
		ValueEditorFactory.setValueEditorRegistered(true);
	    }
	}

	if (spec.attributeContentRight != null) {
	    StyleValue content =
		substituteAttributeName(spec.attributeContentRight,
					name, element);

	    ValueEditorFactory.setValueEditorRegistered(false);

	    try {
		right = viewFactory.contentToViewParts(
		    content, style, view, role);
	    } finally {
		ValueEditorFactory.setValueEditorRegistered(true);
	    }
	}

	// A spec with no left, middle or right content yields no field, and the caller sees false.
	if (left == null && middle == null && right == null) {
	    return false;
	}

	Field field = new Field(name);

	// fields stay sorted by name under fieldCompare, so one binary search either finds a duplicate
	// or gives the insertion point.
	int index = Arrays.binarySearch(fields, field, fieldCompare);

	if (index >= 0) {
	    // Attribute has already been added.
	    return false;
	}

	// Turns the negative search result into the insertion point; for example, -3 gives index 2.
	index = -(index+1);

	doInsertField(index, name, left, middle, right);

	return true;
    }

    private static final StyleValue
    substituteAttributeName(StyleValue value, Name name, Element element)
    {
	// Replaces the attribute functions with values for this attribute, recursing through lists and
	// function parameters.
	switch (value.type) {
	case LIST:
	    {
		// The array is cloned so that the rule's own list is left as it was.
		StyleValue[] list = (StyleValue[]) value.list.clone();
		StyleValue value2 = StyleValue.createList(list);

		for (int i = 0; i < list.length; ++i)
		    list[i] = substituteAttributeName(list[i], name, element);

		return value2;
	    }

	case FUNCTION:
	    // For example, attribute-local-name applied to a name whose local part is "href" yields
	    // the string "href"; attribute gives the name itself.
	    if ("attribute".equals(value.string)) {
		return StyleValue.createName(name);
	    } else if ("attribute-name".equals(value.string)) {
		return StyleValue.createString(name.format(true, element));
	    } else if ("attribute-local-name".equals(value.string)) {
		return StyleValue.createString(name.localPart);
	    } else if ("attribute-namespace-uri".equals(value.string)) {
		return StyleValue.createString(name.namespace.uri);
	    } else if ("attribute-label".equals(value.string)) {
		return StyleValue.createString(
		    StyleValue.nameToLabel(name.localPart));
	    } else {
		// Any other function keeps its name, and its cloned parameters are substituted
		// recursively.
		StyleValue[] parameters = (StyleValue[]) value.list.clone();
		StyleValue value2 =
		    StyleValue.createFunction(value.string, parameters);

		for (int i = 0; i < parameters.length; ++i) {
		    parameters[i] =
			substituteAttributeName(parameters[i], name, element);
		}

		return value2;
	    }

	// Other value types contain no attribute functions and are returned unchanged.
	default:
	    return value;
	}
    }

    @Override
    public NodeView
    getView()
    {
	return view;
    }

    @Override
    public ElementView
    getElementView()
    {
	return view;
    }

    @Override
    public StyledElementView
    getStyledElementView()
    {
	return view;
    }

    @Override
    public StyledElementViewPart.Role
    getRole()
    {
	return role;
    }

    @Override
    public void
    detachingViewFromModel(Document doc, int att)
    {
	// The document view is the listener registered at index att. Its factory's custom view manager
	// then drops this part for the element.
	DocumentView docView = (DocumentView)
	    doc.getDocumentListener(att, true);
	StyledViewFactory viewFactory = (StyledViewFactory)
	    docView.getViewFactory();

	viewFactory.getCustomViewManager().remove(this, view.getElement());
    }

    public void
    customViewAdded()
    {
    }

    public void
    customViewRemoved()
    {
    }

    @Override
    public void
    commitChanges()
    {
	// A negative first index means that side of the field has no gadgets. Otherwise each index
	// from first to last inclusive is a position in children.
	Field[] ffields = this.fields;

	for (int f = 0; f < ffields.length; ++f) {
	    Field field = ffields[f];
	    int first, last;
	    Gadget el;

	    if ((first = field.getLeftFirst()) >= 0) {
		for (last = field.getLeftLast(); first <= last; ++first) {
		    el = children[first];

		    if (el instanceof CustomViewManager.AttributeValueEditor) {
			((CustomViewManager.AttributeValueEditor) el).commitChanges();
		    }
		}
	    }

	    if ((first = field.getMiddleFirst()) >= 0) {
		for (last = field.getMiddleLast(); first <= last; ++first) {
		    el = children[first];

		    if (el instanceof CustomViewManager.AttributeValueEditor) {
			((CustomViewManager.AttributeValueEditor) el).commitChanges();
		    }
		}
	    }
	    
	    if ((first = field.getRightFirst()) >= 0) {
		for (last = field.getRightLast(); first <= last; ++first) {
		    el = children[first];

		    if (el instanceof CustomViewManager.AttributeValueEditor) {
			((CustomViewManager.AttributeValueEditor) el).commitChanges();
		    }
		}
	    }
	}
    }

    /**
     * The attributes of the underlying element have changed.
     * The argument <code>events</code> describes the changes.

     * If any event is of type ATTRIBUTE_CHANGED then this method
     * forwards the events to each
     * {@link CustomViewManager.AttributeValueEditor}
     * implementor found in the children of the field
     * corresponding to the changed attribute.

     * If any event is of type ATTRIBUTE_ADDED and if the new
     * attribute does not already belong to the field array, then
     * a new field is created for this attribute. Otherwise the
     * events are forwarded to the existing field.

     * If any event is of type ATTRIBUTE_REMOVED and if the field
     * corresponding to the removed attribute exists, then this
     * field is removed unless the attribute is always shown, in
     * which case the events are forwarded to the field.
     * 
     * @param events changes applied to the underlying document.
     */
    public void
    attributeValueChanged(final DocumentEvent[] events)
    {
	// A refresh is needed only when a field is added or removed; forwarding events to an existing
	// field does not set it.
	boolean needsRefresh = false;

	for (int i = 0; i < events.length; ++i) {
	    AttributeEvent event = (AttributeEvent) events[i];
	    Name name = event.getName();
	    // null when no field exists yet for this attribute name.
	    Field field = getField(name);

	    switch (event.getType()) {
	    case ATTRIBUTE_ADDED:
		if (field == null) {
		    // The field may still not be created, for instance when no spec is found or the spec
		    // says NEVER.
		    if (addAttribute(name)) needsRefresh = true;
		} else {
		    updateField(field, events);
		}
		break;

	    case ATTRIBUTE_CHANGED:
		if (field != null) {
		    updateField(field, events);
		}
		break;
		
	    case ATTRIBUTE_REMOVED:
		if (field != null) {
		    // removeAttribute returns false when no spec is found or the spec says ALWAYS; the
		    // field is then kept and updated instead.
		    if (removeAttribute(name)) needsRefresh = true;
		    else updateField(field, events);
		}
		break;

	    default:
		// Do nothing.
	    }
	}

	if (needsRefresh) {
	    refresh();
	}
    }

    private boolean
    addAttribute(Name name)
    {
	// Requires the form to be attached under a StyledDocumentView root; the cast fails otherwise.
	StyledViewFactory viewFactory =
	    ((StyledDocumentView) getRoot()).getStyledViewFactory();
	Element el = this.view.getElement();
	StyleSpec sp = findStyleSpec(viewFactory, el, name);
	
	// A null spec means the stylesheet gave nothing for this attribute, so no field is added.
	if (sp == null) return false;

	if (sp.showAttribute != null && 
	    sp.showAttribute.keyword==StyleValue.Keyword.NEVER) return false;

	return addAttribute(el, name, sp, viewFactory);
    }

    private static final StyleSpec
    findStyleSpec(StyledViewFactory viewFactory, Element el, Name name)
    {
	StyleSpec sp = new StyleSpec();

        // The stylesheet fills sp and reports whether any spec was found; on false, the partly
        // filled object is discarded.
        if (!viewFactory.getStyleSheet().findStyleSpec(el, name, sp)) {
	    return null;
        }

	return sp;
    }

    private void
    updateField(Field field, DocumentEvent[] events)
    {
	// Uses the same side-by-side child ranges as commitChanges, but forwards the event array
	// instead of committing.
	int first, last;
	Gadget el;

	if ((first = field.getLeftFirst()) >= 0) {
	    for (last = field.getLeftLast(); first <= last; ++first) {
		el = children[first];

		if (el instanceof CustomViewManager.AttributeValueEditor) {
		    ((CustomViewManager.AttributeValueEditor) el).attributeValueChanged(events);
		}
	    }
	}

	if ((first = field.getMiddleFirst()) >= 0) {
	    for (last = field.getMiddleLast(); first <= last; ++first) {
		el = children[first];

		if (el instanceof CustomViewManager.AttributeValueEditor) {
		    ((CustomViewManager.AttributeValueEditor) el).attributeValueChanged(events);
		}
	    }
	}
	
	if ((first = field.getRightFirst()) >= 0) {
	    for (last = field.getRightLast(); first <= last; ++first) {
		el = children[first];

		if (el instanceof CustomViewManager.AttributeValueEditor) {
		    ((CustomViewManager.AttributeValueEditor) el).attributeValueChanged(events);
		}
	    }
	}
    }

    private boolean
    removeAttribute(Name name)
    {
	StyledViewFactory viewFactory =
	    ((StyledDocumentView) getRoot()).getStyledViewFactory();
	Element el = this.view.getElement();
	StyleSpec sp = findStyleSpec(viewFactory, el, name);

	if (sp == null) return false;

	// ALWAYS keeps the field in place even after the attribute is removed from the element.
	if (sp.showAttribute != null && 
	    sp.showAttribute.keyword==StyleValue.Keyword.ALWAYS) return false;

	return removeField(name);
    }

    public static final class
    FieldComparator implements Comparator<Field>
    {
	public
	FieldComparator()
	{
	}

	@Override
	public int
	compare(Field fld1, Field fld2)
	{
	    // Every field is created with its attribute Name as id, so these casts hold.
	    Name name1 = (Name) fld1.getId();
	    Name name2 = (Name) fld2.getId();

	    return name1.compareTo(name2);
	}
    }

    /**
     * Shared by the binary search in addAttribute; any insertion into fields must keep this order.
     */
    public static final FieldComparator fieldCompare = new FieldComparator();
}
