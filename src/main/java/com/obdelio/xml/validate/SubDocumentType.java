package com.obdelio.xml.validate;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixEntry;

import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * A grammar built from a single schema (DTD, W3C XML Schema, RELAX NG)
 * which constrains a whole document or only the subtrees of a document 
 * rooted at its <i>validation roots</i>.
 * <p>
 * Most methods are passed an element and its validation root (named
 * <tt>ancestor</tt>), that is, the ancestor-or-self of the element which is
 * validated as if it were the root element of a document.
 *
 * @see DocumentType
 */
public interface SubDocumentType
{
    /**
     * Returns the kind of schema on which this grammar is built.
     */
    SchemaKind getSchemaKind();

    /**
     * Returns the URLs of the schema file(s) of this grammar. 
     * May return an empty array but not null.
     */
    URL[] getSchemaURLs();

    /**
     * Returns the namespace prefixes declared in the schema, if any,
     * otherwise null.
     */
    PrefixEntry[] getSchemaDeclaredPrefixes();

    /**
     * Returns the namespaces of the elements constrained by this grammar.
     * The no namespace is represented by <code>Namespace.NONE</code>.
     */
    Namespace[] getTargetNamespaces();

    /**
     * Validates the subtree rooted at specified element, this element 
     * being its own validation root.
     *
     * @return detected problems; an empty array if the subtree is valid
     */
    Diagnostic[] checkDocument(Element root);

    /**
     * Returns the type of specified element contained in the subtree
     * rooted at specified validation root (an ancestor-or-self of 
     * <tt>elem</tt>). Returns null if the type cannot be found.
     */
    ElementType getElementType(Element elem, Element ancestor);

    /**
     * Returns the value of specified attribute of specified element, 
     * taking into account <tt>defaultValue</tt>, then the default values
     * specified in the schema.
     */
    String getElementAttribute(Element elem, Element ancestor, Name name,
                               AttributeDefaultValue defaultValue);

    /**
     * Same as {@link #getElementAttribute} but, if specified element has
     * no such attribute, its ancestors (up to <tt>ancestor</tt>) are
     * searched too.
     */
    String lookupElementAttribute(Element elem, Element ancestor, Name name,
                                  AttributeDefaultValue defaultValue);

    /**
     * Finds the elements having specified ID in the subtree rooted at
     * <tt>elem</tt> (validation root <tt>ancestor</tt>).
     *
     * @param first if true, stop searching after the first element found
     * @return the elements found, in document order; null if none
     */
    Element[] findElementById(Element ancestor, Element elem, String id,
                              boolean first);

    /**
     * Clears <tt>table</tt> then fills it with the IDs (keys) found in the
     * subtree rooted at <tt>elem</tt> and with their {@link IdEntry}s
     * (values).
     */
    void collectIds(Element ancestor, Element elem, 
                    Map<String, IdEntry> table);

    /**
     * Clears <tt>list</tt> then fills it with the {@link IdRefItem}s 
     * of the elements of the subtree rooted at <tt>elem</tt> which 
     * reference IDs.
     */
    void collectIdRefs(Element ancestor, Element elem, List<IdRefItem> list);
}
