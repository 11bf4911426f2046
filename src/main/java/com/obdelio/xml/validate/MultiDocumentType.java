package com.obdelio.xml.validate;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixEntry;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A compound DocumentType (e.g. DocBook 5 + MathML): a main 
 * SubDocumentType constraining the document and auxiliary 
 * SubDocumentTypes constraining the subtrees whose root element 
 * belongs to one of their target namespaces.
 * <p>
 * A <i>validation root</i> is the root element of the document or an
 * element which does not belong to the same SubDocumentType as its 
 * parent element. An element belongs to the SubDocumentType targeting its
 * namespace, the main one being tried first; the main SubDocumentType
 * if no SubDocumentType targets its namespace.
 */
public final class MultiDocumentType
    implements DocumentType
{
    /**
     * The grammar of the document as a whole.
     */
    public final SubDocumentType mainDocumentType;

    /**
     * The grammars of the "foreign" subtrees.
     */
    public final SubDocumentType[] auxDocumentTypes;

    /**
     * A validation root and the SubDocumentType it belongs to.
     */
    public static final class ValidationRoot
    {
        public final SubDocumentType subDocumentType;
        public final Element validationRoot;

        public ValidationRoot(SubDocumentType subDocumentType,
                              Element validationRoot)
        {
            this.subDocumentType = subDocumentType;
            this.validationRoot = validationRoot;
        }
    }

    /**
     * Both arguments are stored as given. auxDocumentTypes must not be null because every lookup
     * iterates over it. It may be empty, and then every element belongs to the main grammar.
     */
    public MultiDocumentType(SubDocumentType mainDocumentType,
                             SubDocumentType[] auxDocumentTypes)
    {
        this.mainDocumentType = mainDocumentType;
        this.auxDocumentTypes = auxDocumentTypes;
    }

    /**
     * Returns the SubDocumentType to which specified element belongs.
     */
    private SubDocumentType getSubDocumentType(Element element)
    {
        Namespace ns = element.getNamespace();

        // The main grammar is tried first, so a namespace targeted by both the main and an
        // auxiliary grammar belongs to the main one.
        if (Arrays.asList(mainDocumentType.getTargetNamespaces()).contains(ns))
            return mainDocumentType;

        // Among the auxiliary grammars, the first in array order wins.
        for (SubDocumentType aux : auxDocumentTypes) {
            if (Arrays.asList(aux.getTargetNamespaces()).contains(ns))
                return aux;
        }

        // Elements whose namespace no grammar targets stay with the main grammar.
        return mainDocumentType;
    }

    /**
     * Returns the validation root of specified element (an 
     * ancestor-or-self of this element) and the SubDocumentType to 
     * which the element belongs.
     */
    public ValidationRoot getValidationRoot(Element element)
    {
        Element root = element;
        SubDocumentType type = getSubDocumentType(root);

        // Climbs while the parent belongs to the same grammar. For example, with DocBook as main
        // and MathML as auxiliary, an mi inside math inside para stops the walk at math and yields
        // the MathML grammar with math as root.
        while (true) {
            Element parent = root.getParentElement();
            // The main grammar is returned even when the root's namespace is targeted by an
            // auxiliary grammar. This also holds when the walk started at a deeper element of that
            // grammar.
            if (parent == null) {
                // The root element is validated against the main grammar.
                return new ValidationRoot(mainDocumentType, root);
            }

            if (getSubDocumentType(parent) != type) {
                return new ValidationRoot(type, root);
            }
            root = parent;
        }
    }

    /**
     * Adds the validation roots found in the subtree rooted at specified 
     * element (which excluded) to <tt>list</tt>.
     */
    private void collectValidationRoots(Element element, 
                                        SubDocumentType type, 
                                        List<ValidationRoot> list)
    {
        // Recursion depth follows the element depth of the subtree. Every change of grammar
        // between parent and child adds a root, so nested roots are listed too, including a return
        // to the main grammar inside a foreign subtree.
        for (Element child = element.getFirstChildElement(); child != null;
             child = child.getNextElement()) {
            SubDocumentType childType = getSubDocumentType(child);
            if (childType != type) {
                list.add(new ValidationRoot(childType, child));
            }
            // Descends with the child's grammar, so a root is recorded only where the grammar
            // changes.
            collectValidationRoots(child, childType, list);
        }
    }

    public SchemaKind getSchemaKind()
    {
        return mainDocumentType.getSchemaKind();
    }

    /**
     * Returns the URLs of the main schema followed by those of the 
     * auxiliary schemas.
     */
    public URL[] getSchemaURLs()
    {
        ArrayList<URL> list = new ArrayList<URL>();
        list.addAll(Arrays.asList(mainDocumentType.getSchemaURLs()));
        for (SubDocumentType aux : auxDocumentTypes) {
            list.addAll(Arrays.asList(aux.getSchemaURLs()));
        }
        return list.toArray(new URL[list.size()]);
    }

    /**
     * Returns the prefixes declared in the main schema followed by those 
     * declared in the auxiliary schemas; null if none.
     */
    public PrefixEntry[] getSchemaDeclaredPrefixes()
    {
        ArrayList<PrefixEntry> list = new ArrayList<PrefixEntry>();
        PrefixEntry[] prefixes = mainDocumentType.getSchemaDeclaredPrefixes();
        if (prefixes != null) {
            list.addAll(Arrays.asList(prefixes));
        }
        for (SubDocumentType aux : auxDocumentTypes) {
            prefixes = aux.getSchemaDeclaredPrefixes();
            if (prefixes != null) {
                list.addAll(Arrays.asList(prefixes));
            }
        }
        // Returns null rather than an empty array when no grammar declares prefixes.
        return (list.size() == 0) ? null :
            list.toArray(new PrefixEntry[list.size()]);
    }

    /**
     * Checks the whole document against the main grammar, then each
     * validation root other than the root element against the grammar it
     * belongs to.
     */
    public Diagnostic[] checkDocument(Document document)
    {
        Element rootElement = document.getRootElement();

        ArrayList<Diagnostic> diagnostics = new ArrayList<Diagnostic>();
        // The main grammar sees the whole tree, foreign subtrees included. Their own diagnostics
        // are added after these.
        diagnostics.addAll(
            Arrays.asList(mainDocumentType.checkDocument(rootElement)));

        ArrayList<ValidationRoot> roots = new ArrayList<ValidationRoot>();
        // The root element itself is not collected, so it is not checked twice.
        collectValidationRoots(rootElement, mainDocumentType, roots);
        for (ValidationRoot root : roots) {
            diagnostics.addAll(Arrays.asList(
                root.subDocumentType.checkDocument(root.validationRoot)));
        }

        return diagnostics.toArray(new Diagnostic[diagnostics.size()]);
    }

    public ElementType getElementType(Element element)
    {
        ValidationRoot root = getValidationRoot(element);
        return root.subDocumentType.getElementType(element, 
                                                   root.validationRoot);
    }

    public String getElementAttribute(Element element, Name name,
                                      AttributeDefaultValue defaultValue)
    {
        ValidationRoot root = getValidationRoot(element);
        return root.subDocumentType.getElementAttribute(
            element, root.validationRoot, name, defaultValue);
    }

    public String lookupElementAttribute(Element element, Name name,
                                         AttributeDefaultValue defaultValue)
    {
        ValidationRoot root = getValidationRoot(element);
        return root.subDocumentType.lookupElementAttribute(
            element, root.validationRoot, name, defaultValue);
    }

    public Element[] findElementById(Element element, String id, 
                                     boolean first)
    {
        // Built afresh on each call from the subtree of element.
        HashMap<String, IdEntry> ids = new HashMap<String, IdEntry>();
        collectIds(element, ids);

        IdEntry entry = ids.get(id);
        if (entry == null) {
            return null;
        }
        // With first set, only the first element collected for the ID is returned. This assumes
        // the entry holds at least one element.
        return first ? new Element[] { entry.elements[0] } : entry.elements;
    }

    /**
     * Collects the IDs of the part of the subtree rooted at specified 
     * element belonging to the grammar of this element, then those of
     * each validation root found in this subtree.
     */
    public void collectIds(Element element, Map<String, IdEntry> ids)
    {
        ValidationRoot root = getValidationRoot(element);
        // IDs of the element's own grammar come first, collected from element downward within its
        // validation root.
        root.subDocumentType.collectIds(root.validationRoot, element, ids);

        ArrayList<ValidationRoot> roots = new ArrayList<ValidationRoot>();
        collectValidationRoots(element, root.subDocumentType, roots);

        HashMap<String, IdEntry> ids2 = new HashMap<String, IdEntry>();
        for (ValidationRoot r : roots) {
            r.subDocumentType.collectIds(r.validationRoot, r.validationRoot,
                                         ids2);

            for (IdEntry entry2 : ids2.values()) {
                IdEntry entry = ids.get(entry2.id);
                if (entry == null) {
                    ids.put(entry2.id, entry2);
                } else {
                    for (Element e : entry2.elements) {
                        // An element already listed under the ID is not added again.
                        if (!Arrays.asList(entry.elements).contains(e)) {
                            entry.addElement(e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Same as {@link #collectIds collectIds}, for ID references.
     */
    public void collectIdRefs(Element element, List<IdRefItem> idRefs)
    {
        // References of the element's own grammar come first, then those of each nested validation
        // root.
        ValidationRoot root = getValidationRoot(element);
        root.subDocumentType.collectIdRefs(root.validationRoot, element, 
                                           idRefs);

        ArrayList<ValidationRoot> roots = new ArrayList<ValidationRoot>();
        collectValidationRoots(element, root.subDocumentType, roots);

        ArrayList<IdRefItem> idRefs2 = new ArrayList<IdRefItem>();
        for (ValidationRoot r : roots) {
            r.subDocumentType.collectIdRefs(r.validationRoot, 
                                            r.validationRoot, idRefs2);
            idRefs.addAll(idRefs2);
        }
    }
}
