/*
 * Implements DocumentType on top of exactly one SubDocumentType by delegation. The schema kind,
 * URLs and declared prefixes are forwarded unchanged. Each element-level call first climbs to the
 * topmost ancestor with getRootElement and passes that as the validation root, so the whole tree
 * is treated as one grammar. Nothing is cached, so each call walks the parent chain again.
 */
package com.obdelio.xml.validate;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.PrefixEntry;

import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * A DocumentType made of a single SubDocumentType, the validation root of
 * any element being the root of its tree (normally the root element of 
 * its document).
 */
public final class SingleDocumentType
    implements DocumentType
{
    /**
     * The grammar of the whole document.
     */
    public final SubDocumentType subDocumentType;

    public SingleDocumentType(SubDocumentType subDocumentType)
    {
        this.subDocumentType = subDocumentType;
    }

    /**
     * Returns the topmost element ancestor-or-self of specified element.
     */
    static Element getRootElement(Element element)
    {
        // Follows parent links until one is null. For a tree a/b/c started at c, root becomes b,
        // then a; a has no parent, so a is returned. An element with no parent is its own root.
        Element root = element;
        Element parent;
        while ((parent = root.getParentElement()) != null) {
            root = parent;
        }
        return root;
    }

    public SchemaKind getSchemaKind()
    {
        return subDocumentType.getSchemaKind();
    }

    public URL[] getSchemaURLs()
    {
        return subDocumentType.getSchemaURLs();
    }

    public PrefixEntry[] getSchemaDeclaredPrefixes()
    {
        return subDocumentType.getSchemaDeclaredPrefixes();
    }

    public Diagnostic[] checkDocument(Document document)
    {
        // The document's root element is its own validation root, so the whole document is checked
        // in one call.
        return subDocumentType.checkDocument(document.getRootElement());
    }

    public ElementType getElementType(Element element)
    {
        return subDocumentType.getElementType(element, 
                                              getRootElement(element));
    }

    public String getElementAttribute(Element element, Name name,
                                      AttributeDefaultValue defaultValue)
    {
        return subDocumentType.getElementAttribute(
            element, getRootElement(element), name, defaultValue);
    }

    public String lookupElementAttribute(Element element, Name name,
                                         AttributeDefaultValue defaultValue)
    {
        return subDocumentType.lookupElementAttribute(
            element, getRootElement(element), name, defaultValue);
    }

    public Element[] findElementById(Element element, String id, 
                                     boolean first)
    {
        // The root is passed first here, unlike getElementType, because this interface method
        // takes the validation root before the element whose subtree is searched.
        return subDocumentType.findElementById(getRootElement(element), 
                                               element, id, first);
    }

    public void collectIds(Element element, Map<String, IdEntry> ids)
    {
        // IDs come only from the subtree rooted at element, but it is interpreted with the tree
        // root as its validation root.
        subDocumentType.collectIds(getRootElement(element), element, ids);
    }

    public void collectIdRefs(Element element, List<IdRefItem> idRefs)
    {
        subDocumentType.collectIdRefs(getRootElement(element), element, 
                                      idRefs);
    }
}
