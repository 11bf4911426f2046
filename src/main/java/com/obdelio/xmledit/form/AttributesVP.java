/*
 * Lays out one form field per shown attribute of an element, choosing fields and their contents
 * from the stylesheet's attribute rules, and keeps them in step with later attribute edits. The
 * constructor runs addAttributes once. That merges generic and per-attribute rules into StyleSpecs
 * and hands each shown attribute to addAttribute. addAttribute turns the left, middle and right
 * content values into view parts and inserts a field kept in Name order by fieldCompare.
 * Afterwards attributeValueChanged adds, updates or removes fields as events arrive and refreshes
 * once. commitChanges and event forwarding reach the value editor gadgets inside each field's
 * child ranges.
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
 * Custom view of form:attributes.
 */
public class AttributesVP extends Form 
    implements StyledElementViewPart, CustomViewManager.AttributeValueEditor
{
    /**
     * Fields are built from the stylesheet only here; later attribute changes arrive through
     * attributeValueChanged.
     */
    public AttributesVP(Style style, StyledElementView view, Role role,
                        StyledViewFactory vf)
    {
        super(style);

        this.view = view;
        this.role = role;

        addAttributes(view.getElement(), vf);
    }

   /**
    * Adds attributes of specified element. Applies "show-attribute" and
    * "attribute-content-left|middle|right" style properties.
    */
    private void addAttributes(Element element, StyledViewFactory vf)
    {
        // Index 5 holds the attribute rules.
        Rule[] rules = vf.getStyleSheet().findRules(element.getName())[5];
            
        // ---

        boolean someMatch = false;
        // spec collects every matching rule that names no attribute, merged in rule array order;
        // it becomes the base for every attribute.
        StyleSpec spec = new StyleSpec();

        for(int i = 0; i < rules.length; ++i)
        {
            Rule rule = rules[i];
            Selector selector = rule.getSelector();
            if(selector.getPseudoElementParameter() != null)
                // Handled below.
                continue;

            if(selector.match(element))
            {
                spec.put(rule.getStyleSpec());
                someMatch = true;
            }
        }

        // ---

        IdentityHashMap styleSpecs = new IdentityHashMap();

        // Each matching rule bound to one attribute adds to that attribute's own StyleSpec.
        // styleSpecs is an IdentityHashMap, so keys match only when they are the very same Name
        // object; this also holds for the containsKey check further down.
        for(int i = 0; i < rules.length; ++i)
        {
            Rule rule = rules[i];
            Selector selector = rule.getSelector();

            Name attributeName = (Name) selector.getPseudoElementParameter();
            if(attributeName == null)
            {
                // Handled above.
                continue;
            }

            if(selector.match(element))
            {
                StyleSpec styleSpec = (StyleSpec) styleSpecs.get(attributeName);
                if(styleSpec == null)
                {
                    styleSpec = new StyleSpec();
                    styleSpecs.put(attributeName, styleSpec);

                    // A new per-attribute spec starts from the generic spec, and the attribute's
                    // own rules are merged after it.
                    if(someMatch)
                        styleSpec.put(spec);
                        // Else spec is empty.
                }

                styleSpec.put(rule.getStyleSpec());
            }
        }

        // ---

        Iterator iter = styleSpecs.entrySet().iterator();
        // show-attribute decides for attributes that have specific rules. NEVER hides the
        // attribute, ALWAYS shows it even when the element lacks it, and any other keyword, or
        // none, shows it only if the element has it.
        while(iter.hasNext())
        {
            Map.Entry entry = (Map.Entry) iter.next();

            Name attributeName = (Name) entry.getKey();
            StyleSpec styleSpec = (StyleSpec) entry.getValue();

            boolean add;

            if(styleSpec.showAttribute == null)
                add = element.hasAttribute(attributeName);
            else 
            {
                switch(styleSpec.showAttribute.keyword)
                {
                case NEVER:
                    add = false;
                    break;
                case ALWAYS:
                    add = true;
                    break;
                default:
                    add = element.hasAttribute(attributeName);
                    break;
                }
            }

            if(add)
                addAttribute(element, attributeName, styleSpec, vf);
        }

        // ---

        if(someMatch)
        {
            // Attributes present on the element that have no specific rule get the generic spec
            // unless its show-attribute is NEVER. When no generic rule matched, such attributes
            // get no field.
            if((spec.showAttribute == null) ||
               (spec.showAttribute.keyword != StyleValue.Keyword.NEVER))
            {
                for(Iterator attrs = element.getAttributes(); attrs.hasNext(); )  
                {
                    Attribute attr = (Attribute) attrs.next();
                    if(styleSpecs.containsKey(attr.name))
                        // Most specific rule has won.
                        continue;

                    addAttribute(element, attr.name, spec, vf);
                }
            }
        }
    }

    /**
     * Returns true only when a new field was inserted. A spec that sets style properties gets its
     * own shared Style derived from this form's style; otherwise the form's style is used.
     */
    private boolean addAttribute(Element element, Name attributeName,
                                 StyleSpec styleSpec, StyledViewFactory vf)
    {
        Style style = this.style;
        if(styleSpec.specifiesStyle())
        {
            ViewParameters vp = new ViewParameters();
            style = vf.shareStyle(vf.specToStyle(
                styleSpec, style, StyleValue.Keyword.INLINE, element, vp));
        }
            
        // Each side stays null when the spec gives no content for it.
        StyledElementViewPart[] left = null, middle = null, right = null;

        if(styleSpec.attributeContentLeft != null)
        {
            StyleValue content = substituteAttributeName(
                styleSpec.attributeContentLeft, attributeName, element);

            // Value editor registration is turned off while these view
            // parts are created.
            ValueEditorFactory.setValueEditorRegistered(false);
            // The finally block turns registration back on even if contentToViewParts throws, so
            // it is not left off after this call.
            try
            {
                left = vf.contentToViewParts(content, style, view, role);
            }
            finally
            {
                ValueEditorFactory.setValueEditorRegistered(true);
            }
        }

        if(styleSpec.attributeContentMiddle != null)
        {
            StyleValue content = substituteAttributeName(
                styleSpec.attributeContentMiddle, attributeName, element);

            // Value editor registration is turned off while these view
            // parts are created.
            ValueEditorFactory.setValueEditorRegistered(false);
            try
            {
                middle = vf.contentToViewParts(content, style, view, role);
            }
            finally
            {
                ValueEditorFactory.setValueEditorRegistered(true);
            }
        }

        if(styleSpec.attributeContentRight != null)
        {
            StyleValue content = substituteAttributeName(
                styleSpec.attributeContentRight, attributeName, element);

            // Value editor registration is turned off while these view
            // parts are created.
            ValueEditorFactory.setValueEditorRegistered(false);
            try
            {
                right = vf.contentToViewParts(content, style, view, role);
            }
            finally
            {
                ValueEditorFactory.setValueEditorRegistered(true);
            }
        }

        if(left == null && middle == null && right == null)
            // No visual content for this attribute. Ignore it.
            return false;

        // fields is searched with fieldCompare, so it has to stay sorted by attribute Name. A
        // negative result encodes the insertion point: -3 means insert at index 2, which keeps
        // that order.
        Field seek = new Field(attributeName);
        int index = Arrays.binarySearch(fields, seek, fieldCompare);
        if(index >= 0)
            // A field already exists for this attribute.
            return false;

        doInsertField(-(index + 1), attributeName, left, middle, right);
        return true;
    }
    
    /**
     * Walks a content value recursively and replaces the attribute-related functions with values
     * for attributeName. For example, attribute-local-name() for a name whose local part is href
     * becomes the string "href". Other functions and lists are rebuilt over a cloned argument
     * array, so the stylesheet's own value array is left unchanged; every other type is returned
     * as is.
     */
    private static final StyleValue substituteAttributeName(
        StyleValue content, Name attributeName, Element element)
    {
        switch(content.type)
        {
        case FUNCTION: 
            {
                if("attribute".equals(content.string))
                    return StyleValue.createName(attributeName);
                else if("attribute-name".equals(content.string))
                    return StyleValue.createString(
                        attributeName.format(true, element));
                else if("attribute-local-name".equals(content.string))
                    return StyleValue.createString(attributeName.localPart);
                else if("attribute-namespace-uri".equals(content.string))
                    return StyleValue.createString(attributeName.namespace.uri);
                else if("attribute-label".equals(content.string))
                    return StyleValue.createString(
                        StyleValue.nameToLabel(attributeName.localPart));
                else
                {
                    // Arguments are substituted too, so an attribute() call nested inside another
                    // function is replaced as well.
                    StyleValue[] copy = content.list.clone();
                    StyleValue result = StyleValue.createFunction(
                        content.string, copy);
                    
                    for(int i = 0; i < copy.length; ++i)
                    {
                        copy[i] = substituteAttributeName(
                            copy[i], attributeName, element);
                    }

                    return result;
                }
            }
            
        case LIST:
            {
                StyleValue[] copy = content.list.clone();
                StyleValue result = StyleValue.createList(copy);
                
                for(int i = 0; i < copy.length; ++i)
                {
                    copy[i] = substituteAttributeName(
                        copy[i], attributeName, element);
                }
                
                return result;
            }
            
        default:
            return content;
        }
    }

    // StyledElementViewPart

    public NodeView getView()
    {
        return view;
    }

    public ElementView getElementView()
    {
        return view;
    }

    public StyledElementView getStyledElementView()
    {
        return view;
    }

    public Role getRole()
    {
        return role;
    }

    /**
     * Undoes the registration made when the Attributes factory created this view. The factory is
     * reached through the DocumentView registered as the document listener at listenerIndex.
     */
    public void detachingViewFromModel(Document doc, int listenerIndex)
    {
        StyledViewFactory vf = (StyledViewFactory)
            ((DocumentView) doc.getDocumentListener(listenerIndex, true)).
            getViewFactory();
        CustomViewManager cvm = vf.getCustomViewManager();
        cvm.remove(this, view.getElement());
    }

    // CustomViewManager.Item

    public void customViewAdded()
    {}

    public void customViewRemoved()
    {}

    // CustomViewManager.AttributeValueEditor

    public void commitChanges()
    {
        // Forwards the commit to each value editor gadget in every field. A field's left, middle
        // and right parts each cover an inclusive range of children, and a negative first index
        // means that side has no parts.
        for(int i = 0; i < fields.length; ++i)
        {
            Field field = fields[i];

            int leftFirst = field.getLeftFirst();
            int leftLast = field.getLeftLast();
            if(leftFirst >= 0)
            {
                for(int j = leftFirst; j <= leftLast; ++j)
                {
                    Gadget gadget = children[j];
                    if(gadget instanceof CustomViewManager.AttributeValueEditor)
                    {
                        ((CustomViewManager.AttributeValueEditor) gadget).
                            commitChanges();
                    }
                }
            }

            int middleFirst = field.getMiddleFirst();
            int middleLast = field.getMiddleLast();
            if(middleFirst >= 0)
            {
                for(int j = middleFirst; j <= middleLast; ++j)
                {
                    Gadget gadget = children[j];
                    if(gadget instanceof CustomViewManager.AttributeValueEditor)
                    {
                        ((CustomViewManager.AttributeValueEditor) gadget).
                            commitChanges();
                    }
                }
            }

            int rightFirst = field.getRightFirst();
            int rightLast = field.getRightLast();
            if(rightFirst >= 0)
            {
                for(int j = rightFirst; j <= rightLast; ++j)
                {
                    Gadget gadget = children[j];
                    if(gadget instanceof CustomViewManager.AttributeValueEditor)
                    {
                        ((CustomViewManager.AttributeValueEditor) gadget).
                            commitChanges();
                    }
                }
            }
        }
    }

    /**
     * Every event is cast to AttributeEvent, so only attribute events may be passed in. Fields are
     * added or removed per event, but the form is refreshed at most once, after the whole batch.
     */
    public void attributeValueChanged(DocumentEvent[] events)
    {
        // ATTRIBUTE_ADDED, CHANGED or REMOVED

        boolean refresh = false;

        for(int i = 0; i < events.length; ++i)
        {
            AttributeEvent ev = (AttributeEvent) events[i];
            Name attributeName = ev.getName();

            Field field = getField(attributeName);

            switch(ev.getType())
            {
            case ATTRIBUTE_ADDED: 
                // An added attribute can already have a field, for example one shown through
                // show-attribute ALWAYS; then that field is only updated.
                if(field != null)
                    updateField(field, events);
                else
                {
                    if(addAttribute(attributeName))
                        refresh = true;
                }
                break;

            case ATTRIBUTE_CHANGED: 
                // A changed attribute without a field stays without one; no field is created here.
                if(field != null)
                    updateField(field, events);
                break;

            case ATTRIBUTE_REMOVED:
                if(field != null)
                {
                    // When removeAttribute keeps the field (no matching rule, ALWAYS, or no field
                    // removed), the field's editors are told about the removal instead.
                    if(removeAttribute(attributeName))
                        refresh = true;
                    else
                        updateField(field, events);
                }
                break;

            default:
                break;
            }
        }

        // ---

        if(refresh)
            refresh();
    }

    /**
     * Handles attributes added after construction. Unlike addAttributes it asks the stylesheet for
     * one merged spec, and returns false when no rule applies or the attribute is set to NEVER.
     */
    private boolean addAttribute(Name attributeName)
    {
        Element element = view.getElement();

        StyledDocumentView dv = (StyledDocumentView) getRoot();
        StyledViewFactory vf = dv.getStyledViewFactory();

        StyleSpec styleSpec = findStyleSpec(vf, element, attributeName);
        if(styleSpec == null)
            return false;

        if((styleSpec.showAttribute != null) &&
           (styleSpec.showAttribute.keyword == StyleValue.Keyword.NEVER))
            return false;

        return addAttribute(element, attributeName, styleSpec, vf);
    }

    /**
     * Returns null rather than an empty spec when the stylesheet reports no rule for the
     * attribute.
     */
    private static final StyleSpec findStyleSpec(StyledViewFactory vf,
                                                 Element element,
                                                 Name attributeName)
    {
        StyleSpec styleSpec = new StyleSpec();
        if(!vf.getStyleSheet().findStyleSpec(element, attributeName, styleSpec))
            return null;

        return styleSpec;
    }

    /**
     * Passes the whole event batch, not only this field's event, to each value editor gadget in
     * the field's three child ranges.
     */
    private void updateField(Field field, DocumentEvent[] events)
    {
        int leftFirst = field.getLeftFirst();
        int leftLast = field.getLeftLast();
        if(leftFirst >= 0)
        {
            for(int j = leftFirst; j <= leftLast; ++j)
            {
                Gadget gadget = children[j];
                if(gadget instanceof CustomViewManager.AttributeValueEditor)
                {
                    ((CustomViewManager.AttributeValueEditor) gadget).
                        attributeValueChanged(events);
                }
            }
        }

        int middleFirst = field.getMiddleFirst();
        int middleLast = field.getMiddleLast();
        if(middleFirst >= 0)
        {
            for(int j = middleFirst; j <= middleLast; ++j)
            {
                Gadget gadget = children[j];
                if(gadget instanceof CustomViewManager.AttributeValueEditor)
                {
                    ((CustomViewManager.AttributeValueEditor) gadget).
                        attributeValueChanged(events);
                }
            }
        }

        int rightFirst = field.getRightFirst();
        int rightLast = field.getRightLast();
        if(rightFirst >= 0)
        {
            for(int j = rightFirst; j <= rightLast; ++j)
            {
                Gadget gadget = children[j];
                if(gadget instanceof CustomViewManager.AttributeValueEditor)
                {
                    ((CustomViewManager.AttributeValueEditor) gadget).
                        attributeValueChanged(events);
                }
            }
        }
    }

    /**
     * Returns true only when a field was removed. With no matching rule the field stays, and
     * ALWAYS keeps it even though the attribute is gone.
     */
    private boolean removeAttribute(Name attributeName)
    {
        StyledDocumentView dv = (StyledDocumentView) getRoot();
        StyledViewFactory vf = dv.getStyledViewFactory();

        StyleSpec styleSpec = findStyleSpec(
            vf, view.getElement(), attributeName);
        if(styleSpec == null)
            return false;

        if((styleSpec.showAttribute != null) &&
           (styleSpec.showAttribute.keyword == StyleValue.Keyword.ALWAYS))
            return false;

        // Remove corresponding field (if one exists).
        return removeField(attributeName);
    }

    // private

    public static final class FieldComparator implements Comparator<Field>
    {
        public int compare(Field o1, Field o2)
        {
            // Orders fields by the Name held as their id; the binary search in addAttribute
            // depends on fields being sorted by this same order.
            return ((Name) o1.getId()).compareTo((Name) o2.getId());
        }
    }

    public static final FieldComparator fieldCompare = new FieldComparator();

    /**
     * The element's view; its element is read through view at each use rather than stored.
     */
    private StyledElementView view;
    private StyledElementViewPart.Role role;
}
