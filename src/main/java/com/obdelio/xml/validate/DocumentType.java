package com.obdelio.xml.validate;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.PrefixEntry;

import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Represents a document-type: the grammar of a whole document, made of
 * one or more {@link SubDocumentType}s.
 *
 * @see SingleDocumentType
 * @see MultiDocumentType
 */
public interface DocumentType
{
    /**
     * Get the kind of schema on which this DocumentType is built
     * (the one of its main SubDocumentType).
     */
    public SchemaKind getSchemaKind();

    /**
     * Get the source URLs which have been used to built this DocumentType.
     * 
     * @return an array of URLs.
     */
    public URL[] getSchemaURLs();

    //

    /**
     * Get namespace prefixes declared in the schemas of this DocumentType.
     *
     * @return an array of prefix entries (may be null).
     */
    public PrefixEntry[] getSchemaDeclaredPrefixes();

    //

    /**
     * Check the specified Document against this DocumentType.
     *
     * @param document a Document.
     * @return an array of Diagnostic instances.
     */
    public Diagnostic[] checkDocument(Document document);

    /**
     * Get the ElementType corresponding to the specified Element.
     *
     * @param element an Element.
     * @return ElementType corresponding to the specified Element
     * (null, if there's no matching ElementType).
     */
    public ElementType getElementType(Element element);

    //

    /**
     * Get an (effective) attribute.
     *
     * @param element (source) Element.
     * @param name name of the attribute.
     * @param defaultValue AttributeDefaultValue instance used to compute
     * the value of the attribute.
     * @return value of the specified attribute.
     *
     * @see Element#getAttribute
     */
    public String getElementAttribute(
        Element element, Name name, AttributeDefaultValue defaultValue);

    /**
     * Lookup an (effective) attribute.
     *
     * @param element (source) Element.
     * @param name name of the attribute.
     * @param defaultValue AttributeDefaultValue instance used to compute
     * the value of the attribute.
     * @return value of the specified attribute.
     *
     * @see Element#lookupAttribute
     */
    public String lookupElementAttribute(
        Element element, Name name, AttributeDefaultValue defaultValue);

    //

    /**
     * Find an element by its id.
     *
     * @param element Element where to start searching (it and its 
     * descendants are searched).
     * @param id id of an Element.
     * @param first true if the search stops at the first Element found.
     * @return the Elements having this id, in document order (null if 
     * there's no Element for <tt>id</tt>).
     */
    public Element[] findElementById(Element element, String id, 
                                     boolean first);

    //

    /**
     * Collect all Element ID's in the specified Element.
     *
     * @param element target Element.
     * @param ids a Map where to collect the IdEntry instances found
     * in <tt>element</tt>.
     */
    public void collectIds(Element element, Map<String, IdEntry> ids);

    //

    /**
     * Collect all elements referencing an id in the specified Element.
     *
     * @param element target Element.
     * @param idRefs a List where to collect the IdRefItem
     * instances found in <tt>element</tt>.
     */
    public void collectIdRefs(Element element, List<IdRefItem> idRefs);
}
