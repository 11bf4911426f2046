/*
 * Holds the global element, attribute, type and notation declarations of an XML Schema in
 * name-keyed tables filled through the add methods, and validates documents against them.
 * Validation first resolves the type of the document element and hands structure checking to that
 * Type. Only if that succeeds does it check ID/IDREF consistency through IdCollector, and only
 * then identity constraints. Element and attribute lookups find an element's type by walking from
 * the topmost ancestor, or from the nearest one carrying xsi:type, down through each complex
 * type's content model. At each level they use the local declaration first and the global tables
 * as fallback. The same walk serves the DocumentType methods that report element types and
 * attribute defaults.
 */
package com.obdelio.xmledit.xsd.validate;

import com.obdelio.xmledit.doc.AttributeDefaultValue;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.InclusionInfo;
import com.obdelio.xmledit.doc.Tree;
import com.obdelio.xmledit.doctype.Diagnostic;
import com.obdelio.xmledit.doctype.DocumentType;
import com.obdelio.xmledit.doctype.ElementType;
import com.obdelio.xmledit.doctype.IdEntry;
import com.obdelio.xmledit.doctype.IdRefItem;
import com.obdelio.xmledit.util.URLUtil;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.PrefixEntry;
import com.obdelio.xmledit.xsd.datatype.Value;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * An internal representation of an XML Schema document.
 * <p>
 * This class is public because it implements interface
 * com.obdelio.xmledit.doctype.DocumentType.
 */
public class Schema
    implements Serializable, DocumentType
{
    // Symbol table mapping document element type Names to
    // ElementDeclarations.
    private Hashtable elementDeclarations;

    // Symbol table mapping document attribute Names to
    // AttributeDeclarations.
    private Hashtable attributeDeclarations;

    // Symbol table mapping type Names to Types.
    // Those Types are instances of SimpleType, ComplexType, as well as
    // (for validation purpose) instances of AnySimpleType and AnyType.
    private Hashtable types;

    // Symbol table mapping notation Names to Notations.
    private Hashtable notations;

    // Preferred prefixes specified at design time. May be null.
    private PrefixEntry[] preferredPrefixes;

    // This Schema is composed of these XML filesets. Not null. Archive
    // entries and internal subsets are referenced with "file:" absolute
    // URLs.
    private transient URL[] sourceURLs;

    /**
     * Starts with empty tables, no preferred prefixes and an empty, non-null source URL array.
     */
    public Schema()
    {
        elementDeclarations = new Hashtable();
        attributeDeclarations = new Hashtable();
        types = new Hashtable();
        notations = new Hashtable();

        preferredPrefixes = null;
        sourceURLs = new URL[0];
    }

    public void addElementDeclaration(ElementDeclaration d)
    {
        // Keyed by the declaration's own Name, so a later declaration with an equal Name replaces
        // the earlier one; a null name fails because Hashtable rejects null keys.
        elementDeclarations.put(d.getName(), d);
    }

    public void addAttributeDeclaration(AttributeDeclaration d)
    {
        attributeDeclarations.put(d.getName(), d);
    }

    public void addType(Type t)
    {
        // Same keying rule as declarations: one Type per Name, the last added wins.
        types.put(t.getName(), t);
    }

    public void addNotation(Notation n)
    {
        notations.put(n.getName(), n);
    }

    public void setPreferredPrefixes(PrefixEntry[] prefixes)
    {
        preferredPrefixes = prefixes;
    }

    public void setSourceURLs(URL[] urls)
    {
        // A null argument is stored as an empty array, so after this setter getSourceURLs returns
        // an array.
        sourceURLs = (urls != null) ? urls : new URL[0];
    }

    public ElementDeclaration getElementDeclaration(final Name name)
    {
        return (ElementDeclaration) elementDeclarations.get(name);
    }

    public int getElementDeclarationCount()
    {
        return elementDeclarations.size();
    }

    public Enumeration getElementDeclarations()
    {
        return elementDeclarations.elements();
    }

    public AttributeDeclaration getAttributeDeclaration(final Name name)
    {
        return (AttributeDeclaration) attributeDeclarations.get(name);
    }

    public int getAttributeDeclarationCount()
    {
        return attributeDeclarations.size();
    }

    public Enumeration getAttributeDeclarations()
    {
        return attributeDeclarations.elements();
    }

    /**
     * Built-in types are looked up first and shadow any schema type with the same Name, whereas
     * getType searches only the types added to this schema.
     */
    public Type findType(final Name name)
    {
        Type type = BuiltInType.get(name);
        if (type != null) {
            return type;
        }

        return (Type) types.get(name);
    }

    public Type getType(final Name name)
    {
        return (Type) types.get(name);
    }

    public int getTypeCount()
    {
        return types.size();
    }

    public Enumeration getTypes()
    {
        return types.elements();
    }

    public Notation getNotation(final Name name)
    {
        return (Notation) notations.get(name);
    }

    public int getNotationCount()
    {
        return notations.size();
    }

    public Enumeration getNotations()
    {
        return notations.elements();
    }

    public ValidationError[] validate(Document doc)
    {
        ValidationErrors errors = new ValidationErrors();
        validate(doc, errors);
        return errors.toArray();
    }

    /**
     * Returns the object produced by the document element's Type, or null when any stage fails;
     * errors are appended to errors in either case.
     */
    public Object validate(Document doc, ValidationErrors errors)
    {
        Element documentElement = doc.getRootElement();

        Object info = validate(documentElement, true, errors);
        // ID checks run only when structural validation produced a result, and identity
        // constraints only when the ID checks also passed, so a broken tree reports only up to its
        // first failing stage.
        if (info != null) {
            // The following IDREF checks belong to validation.

            // "Each IDREF in an XML document must match the ID of
            // some element in that document." This constraint is
            // implied by the following constraints:

            if (!checkIds(documentElement, errors)) {
                info = null;
            }

            if (info != null &&
                !checkIdentityConstraints(documentElement, errors)) {
                info = null;
            }
        }

        return info;
    }

    /**
     * Collects every ID with the elements bearing it and every IDREF occurrence in one pass, then
     * reports duplicated IDs (cvc-id.2) and dangling references (cvc-id.1); returns false if
     * either is found.
     */
    protected boolean checkIds(Element root, ValidationErrors errors)
    {
        HashMap idMap = new HashMap();
        ArrayList idRefs = new ArrayList();

        IdCollector idc = new IdCollector(this);
        idc.collect(root, idMap, idRefs);

        boolean noError = true;

        Iterator values = idMap.values().iterator();

        while (values.hasNext()) {
            IdEntry e = (IdEntry) values.next();

            // An ID is reported once per extra bearer: with three elements sharing an ID, the
            // second and third each get an error and the first gets none.
            if (e.elements.length > 1) {
                // cvc-id.2 : No element information item has an ID
                // which is equal to the value of more than one ID
                // [attribute].

                final Element[] elements = e.elements;

                Element e1 = elements[0];
                InclusionInfo ii1 = findInclusionInfo(e1);
                String location;
                location = null;

                for (int i = 1; i < elements.length; ++i) {
                    Element e2 = elements[i];

                    String rule = "cvc-id.2";
                    String message = Msg.msg("multiplyDefinedID", e.id);

                    // When the first and the current bearer come from the same included document
                    // and XPointer, the ID is duplicated because the same content was included
                    // twice, so the message names that inclusion; location is computed once and
                    // reused for later bearers.
                    if (ii1 != null) {
                        InclusionInfo ii2 = findInclusionInfo(e2);
                        if (ii2 != null &&
                            sameIncludedElement(ii1, e1, ii2, e2)) {
                            // e2 is a duplicated included element.

                            if (location == null) {
                                location = URLUtil.toDisplayForm
                                               (ii1.getDocumentLocation(e1));

                                String xpointer = ii1.getXIncludeXPointer();
                                if (xpointer != null) {
                                    location = location + "#" + xpointer;
                                }
                            }

                            message += " (" +
                                       Msg.msg("sameIncludedElement", location) +
                                       ")";
                        }
                    }

                    errors.append(e2, rule, message);

                    noError = false;
                }
            }
        }

        int n = idRefs.size();
        if (n > 0) {
            for (int i = 0; i < n; ++i) {
                IdRefItem idRef = (IdRefItem) idRefs.get(i);

                String[] ids = idRef.idRefs;
                for (int j = 0; j < ids.length; ++j) {
                    // Each token of an IDREF(S) value is checked on its own against the collected
                    // IDs, so one attribute can yield several errors.
                    if (!idMap.containsKey(ids[j])) {
                        // cvc-id.1 : There must be an element whose ID
                        // value matches the IDREF [attribute] itself.
                        errors.append(idRef.element,
                                      "cvc-id.1",
                                      Msg.msg("referenceToUndefinedID", ids[j]));

                        noError = false;
                    }
                }
            }
        }

        return noError;
    }

    /**
     * Returns the inclusion record of the nearest ancestor-or-self element carrying the
     * INCLUSION_INFO property, or null when neither the element nor any ancestor has one.
     */
    private static final InclusionInfo findInclusionInfo(Element e)
    {
        while (e != null) {
            InclusionInfo ii =
                (InclusionInfo) e.getProperty("INCLUSION_INFO");
            if (ii != null) {
                return ii;
            }

            e = e.getParentElement();
        }

        return null;
    }

    /**
     * Two elements count as the same included element when both resolve to equal document URLs and
     * either neither inclusion has an XPointer or both have equal ones; a null URL on either side
     * gives false.
     */
    private static final boolean sameIncludedElement(InclusionInfo ii1,
                                                     Element e1,
                                                     InclusionInfo ii2,
                                                     Element e2)
    {
        URL loc1 = ii1.getDocumentLocation(e1);
        URL loc2 = ii2.getDocumentLocation(e2);

        if (loc1 != null && loc2 != null &&
            loc1.equals(loc2)) {
            // Same document.
            final String xpointer1 = ii1.getXIncludeXPointer();
            final String xpointer2 = ii2.getXIncludeXPointer();

            return ((xpointer1 == null && xpointer2 == null) ||
                    (xpointer1 != null && xpointer1.equals(xpointer2)));
        }

        return false;
    }

    protected boolean checkIdentityConstraints(Element root,
                                               ValidationErrors errors)
    {
        IdentityConstraintChecker icc = new IdentityConstraintChecker(this);
        return icc.check(root, errors);
    }

    public ValidationError[] validate(Element root, boolean checkName)
    {
        ValidationErrors errors = new ValidationErrors();
        validate(root, checkName, errors);
        return errors.toArray();
    }

    /**
     * Without a resolvable type the element is reported under cvc-type.1 and null is returned
     * without descending into it.
     */
    public Object validate(Element root, boolean checkName,
                           ValidationErrors errors)
    {
        Type type = findElementType(root);
        if (type == null) {
            // cvc-type.1 : Every element information item has an {type
            // definition}.

            final String rule = "cvc-type.1";
            final String message = Msg.msg("elementTypeNotFound");
            errors.append(root, rule, message);

            return null;
        }

        return type.validate(root, checkName, this, errors);
    }

    public Type findElementType(Element element)
    {
        // For finding the Type of a given element:
        //
        // 1. Find the Types of all its ancestors, starting with the
        // document element i.e., the highest element.
        //
        // 2. For finding the Type of an ancestor, find its
        // ElementDeclaration. This declaration which could have been
        // assigned by element type substitution contains the Type
        // of the ancestor.

        // Pass #1:
        int nancestors = 0;
        // Counts every Tree node up to the root, the Document included, so the array has room for
        // all element ancestors.
        for (Tree t = element; t != null; t = t.getParent()) {
             ++nancestors;
        }

        Element[] ancestors = new Element[nancestors];
        int n = 0;

        Type type = null;

        // Walks up recording ancestors, element first, and stops at the nearest one with a
        // resolvable xsi:type; ancestors[n-1] is then that element or, when none has one, the
        // topmost element.
        for (Tree t = element; t instanceof Element; t = t.getParent()) {
            Element e = (Element) t;
            ancestors[n++] = e;

            // An xsi:type attribute overrides the declared type.
            type = getElementLocalType(e);
            if (type != null) {
                break;
            }
        }

        // Without xsi:type the topmost element needs a global declaration. Example: for c in a/b/c
        // with no xsi:type, ancestors is [c,b,a], n is 3, and type starts as the declared type of
        // a.
        if (type == null) {
            Name name = ancestors[n-1].getName();
            ElementDeclaration decl = getElementDeclaration(name);
            if (decl == null) {
                return null;
            }
            type = decl.getType();
        }

        // Pass #2:
        for (int i = n-1; i >= 1; --i) {
            ElementDeclaration decl = null;

            if (type instanceof ComplexType) {
                ComplexType ct = (ComplexType) type;

                Name name = ancestors[i-1].getName();
                if (ct.containsElementField(name)) {
                    decl = ct.getElementDeclaration(name);

                    if (decl == null) {
                        decl = getElementDeclaration(name);
                    }
                }
            }

            if (decl == null) {
                return null;
            }

            type = decl.getType();
        }

        return type;
    }

    /**
     * Returns null when the attribute is absent or its value does not parse as a qualified name in
     * e's namespace context; otherwise it returns the named type, built-ins first, or null if the
     * name is unknown.
     */
    public Type getElementLocalType(Element e)
    {
        String value = e.getAttribute(Name.XSI_TYPE);
        if (value == null) {
            return null;
        }

        Name typeName = Name.parse(value, false, e);
        if (typeName == null) {
            // A validation error elsewhere
            return null;
        }

        return findType(typeName);
    }

    /**
     * Children of the Document are global elements; any other element is looked up in the content
     * model of its parent's resolved type, falling back to the global table when the field exists
     * but has no local declaration.
     */
    public ElementDeclaration findElementDeclaration(Element e)
    {
        Name name = e.getName();
        Tree parent = e.getParent();

        if (parent instanceof Document) {
            // A global element.
            return getElementDeclaration(name);
        }

        Type type = findElementType((Element)parent);
        if (type == null || type instanceof SimpleType) {
            return null;
        }

        ComplexType ct = (ComplexType) type;

        if (ct.containsElementField(name)) {
            ElementDeclaration decl = ct.getElementDeclaration(name);

            if (decl == null) {
                decl = getElementDeclaration(name);
            }

            return decl;
        }

        return null;
    }

    /**
     * Applies the child-element lookup rule to the attribute fields of e's complex type; elements
     * of simple or unresolved type yield no attribute declaration.
     */
    public AttributeDeclaration findAttributeDeclaration
        (Element e, Name attrName)
    {
        Type type = findElementType(e);
        if (type == null || type instanceof SimpleType) {
            return null;
        }

        ComplexType ct = (ComplexType) type;

        if (ct.containsAttributeField(attrName)) {
            AttributeDeclaration decl =
                ct.getAttributeDeclaration(attrName);

            if (decl == null) {
                decl = getAttributeDeclaration(attrName);
            }

            return decl;
        }

        return null;
    }

    public URL[] getSourceURLs()
    {
        return sourceURLs;
    }

    public PrefixEntry[] getPreferredPrefixes()
    {
        return preferredPrefixes;
    }

    //--------------------------------------------------------------------
    // Implementation of DocumentType interface.
    //--------------------------------------------------------------------

    public boolean isDTD()
    {
        return false;
    }

    public Diagnostic[] checkDocument(Document doc)
    {
        return validate(doc);
    }

    public ElementType getElementType(Element e)
    {
        ElementDeclaration eltDecl = findElementDeclaration(e);
        if (eltDecl == null) {
            return null;
        }

        // The xsi:type override, which may be null, is passed along with the declaration.
        return new ElementTypeImpl(this, eltDecl, getElementLocalType(e));
    }

    public String getElementAttribute(Element e, Name attrName,
                                      AttributeDefaultValue attrDefVal)
    {
        String value = e.getAttribute(attrName, attrDefVal);

        // Schema defaults are consulted only when getAttribute with attrDefVal yields no value for
        // the element.
        if (value == null) {
            AttributeDeclaration attrDecl =
                findAttributeDeclaration(e, attrName);

            if (attrDecl != null) {
                Value defVal = attrDecl.getDefaultValue();
                if (defVal != null) {
                    value = defVal.toString(e);
                }
            }
        }

        return value;
    }

    /**
     * Like getElementAttribute but inherited: if e lacks the attribute, the value set or defaulted
     * on the nearest ancestor is returned. Unlike findElementType this walk never gives up,
     * because missing declarations and simple types fall back to ComplexType.ANY, and xsi:type is
     * honoured on each element on the way down.
     */
    public String lookupElementAttribute(Element e, Name attrName,
                                         AttributeDefaultValue attrDefVal)
    {
        String value = e.getAttribute(attrName, attrDefVal);
        if (value != null) {
            return value;
        }

        // See findElementType (above).

        // Pass #1:
        int nancestors = 0;
        for (Tree t = e; t != null; t = t.getParent()) {
             ++nancestors;
        }

        Element[] ancestors = new Element[nancestors];
        int n = 0;

        for (Tree t = e; t instanceof Element; t = t.getParent()) {
            ancestors[n++] = (Element) t;
        }

        // Here ancestors holds every element ancestor, so ancestors[n-1] is the topmost element
        // and ancestors[0] is e.
        Type type = getElementLocalType(ancestors[n-1]);
        if (type == null) {
            Name name = ancestors[n-1].getName();
            ElementDeclaration decl = getElementDeclaration(name);
            type = (decl == null) ? ComplexType.ANY : decl.getType();
        }

        // Pass #2:
        for (int i = n-1; i >= 1; --i) {
            Type newType;

            // Going from the document element down, so the nearest
            // ancestor having a value wins.
            String defaulted = getAttributeDefaulted(ancestors[i], attrName,
                                                     attrDefVal, type);
            // Example: if a sets the attribute and b declares a default for it, looking it up on c
            // yields b's default, because b is visited after a.
            if (defaulted != null) {
                value = defaulted;
            }

            newType = getElementLocalType(ancestors[i-1]);
            if (newType == null) {
                // A simple-typed element is treated as the any type so that the child lookup below
                // can still proceed.
                if (type instanceof SimpleType) {
                    type = ComplexType.ANY;
                }

                ComplexType ct = (ComplexType) type;
                ElementDeclaration decl = null;

                Name name = ancestors[i-1].getName();
                if (ct.containsElementField(name)) {
                    decl = ct.getElementDeclaration(name);

                    if (decl == null) {
                        decl = getElementDeclaration(name);
                    }
                }

                // An undeclared child also continues under ComplexType.ANY instead of stopping the
                // walk.
                newType = (decl == null) ? ComplexType.ANY : decl.getType();
            }

            type = newType;
        }

        // e itself is checked last with its fully resolved type, so its own declared default
        // overrides anything inherited.
        String defaulted = getAttributeDefaulted(e, attrName, attrDefVal,
                                                 type);
        if (defaulted != null) {
            value = defaulted;
        }

        return value;
    }

    /**
     * Returns e's own value or, when the complex type has an attribute use of that name, the
     * declared default rendered for e; for other types only the explicit value is returned.
     */
    private final String getAttributeDefaulted(
        Element e, Name attrName, AttributeDefaultValue attrDefVal, Type type)
    {
        String value = e.getAttribute(attrName, attrDefVal);

        if (value == null && type instanceof ComplexType) {
            ComplexType ct = (ComplexType) type;
            AttributeDeclaration attrDecl = null;

            if (ct.getAttributeUse(attrName) != null) {
                attrDecl = ct.getAttributeDeclaration(attrName);

                if (attrDecl == null) {
                    attrDecl = getAttributeDeclaration(attrName);
                }
            }

            if (attrDecl != null) {
                Value defVal = attrDecl.getDefaultValue();
                if (defVal != null) {
                    value = defVal.toString(e);
                }
            }
        }

        return value;
    }

    //--------------------------------------------------------------------
    // Related to ID/IDREF(S)
    //--------------------------------------------------------------------

    public Element findElementById(Element context, String id,
                                   boolean searchDescendant)
    {
        IdFinder f = new IdFinder(this);
        return f.find(context, id, searchDescendant);
    }

    public void collectIds(Element root, Map map)
    {
        if (!map.isEmpty()) {
            // The map is emptied first and then filled with IDs only; the null list tells the
            // collector to skip IDREFs.
            map.clear();
        }

        IdCollector idc = new IdCollector(this);
        idc.collect(root, map, null);
    }

    public void collectIdRefs(Element root, List list)
    {
        if (!list.isEmpty()) {
            // The list is emptied first and then filled with IDREF occurrences only; the null map
            // skips ID collection.
            list.clear();
        }

        IdCollector idc = new IdCollector(this);
        idc.collect(root, null, list);
    }
}
