package com.obdelio.xml.validate;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.PrefixEntry;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Acts as an unconstrained document type.
 */
public class AnyDocumentType implements DocumentType {

    /**
     * Stateless shared instance; AutoDocumentType forwards most of its methods to it.
     */
    public static final AnyDocumentType INSTANCE = 
        new AnyDocumentType();

    /**
     * Always returns SchemaKind.NONE.
     */
    public SchemaKind getSchemaKind() {
        return SchemaKind.NONE;
    }

    /**
     * Always returns null.
     */
    public URL[] getSchemaURLs() {
        return null;
    }

    /**
     * Always returns null.
     *
     * @return null
     */
    public PrefixEntry[] getSchemaDeclaredPrefixes() {
        return null;
    }

    /**
     * Always returns an empty array of Diagnostics.
     */
    public Diagnostic[] checkDocument(Document document) {
        // Reports no diagnostics whatever the document contains.
        return DiagnosticImpl.NO_DIAGNOSTICS;
    }

    /**
     * Always returns null.
     */
    public ElementType getElementType(Element element) {
        // Callers must handle null, since no element type is defined here.
        return null;
    }

    /**
     * Returns AttributeUtil.getAttribute(element, attributeName, 
     * defaultValue).
     */
    public String getElementAttribute(
        Element element, Name attributeName, 
        AttributeDefaultValue defaultValue
    ) {
        return AttributeUtil.getAttribute(element, attributeName, 
                                          defaultValue);
    }

    /**
     * Returns AttributeUtil.lookupAttribute(element, attributeName, 
     * defaultValue).
     */
    public String lookupElementAttribute(
        Element element, Name attributeName, 
        AttributeDefaultValue defaultValue
    ) {
        return AttributeUtil.lookupAttribute(element, attributeName, 
                                             defaultValue);
    }

    /**
     * Finds the elements having specified <tt>xml:id</tt>: with no declared
     * ID attributes, <tt>xml:id</tt> is the only attribute known to
     * contain an ID.
     */
    public Element[] findElementById(Element root, String id, boolean first) {
        ArrayList<Element> found = new ArrayList<Element>();
        // Walks depth-first in document order, root included, so matches come back in that order.
        findXMLId(root, id, first, found);
        if (found.size() == 0) {
            // No match gives null, not an empty array.
            return null;
        }
        return found.toArray(new Element[found.size()]);
    }

    private static boolean findXMLId(Element element, String id, 
                                     boolean first, List<Element> found) {
        String value = element.getAttribute(Name.XML_ID);
        // Only the attribute value is trimmed, so " a1 " matches "a1" but the id " a1 " matches
        // nothing.
        if (value != null && value.trim().equals(id)) {
            found.add(element);
            // Returning true here stops the whole walk at the first match.
            if (first) {
                return true;
            }
        }

        for (Element child = element.getFirstChildElement(); child != null;
             child = child.getNextElement()) {
            // A true result from a descendant ends the search at every level above it.
            if (findXMLId(child, id, first, found)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears argument ids, then collects the <tt>xml:id</tt> attributes:
     * with no declared ID attributes, <tt>xml:id</tt> is the only 
     * attribute known to contain an ID.
     */
    public void collectIds(Element root, Map<String, IdEntry> ids) {
        // Checking emptiness first skips clear() on an already-empty map.
        if (!ids.isEmpty()) {
            ids.clear();
        }
        collectXMLIds(root, ids);
    }

    private static void collectXMLIds(Element element, 
                                      Map<String, IdEntry> ids) {
        String value = element.getAttribute(Name.XML_ID);
        if (value != null) {
            // Trimmed so " a1 " and "a1" share one entry.
            value = value.trim();
            IdEntry entry = ids.get(value);
            if (entry == null) {
                ids.put(value, new IdEntry(value, element));
            } else {
                // Duplicate IDs are not rejected; later elements join the existing entry in
                // document order.
                entry.addElement(element);
            }
        }

        for (Element child = element.getFirstChildElement(); child != null;
             child = child.getNextElement()) {
            collectXMLIds(child, ids);
        }
    }

    /**
     * Collects no ID references: simply clears argument idRefs.
     */
    public void collectIdRefs(Element root, List<IdRefItem> idRefs) {
        // Checking emptiness first skips clear() on an already-empty list.
        if (!idRefs.isEmpty()) {
            idRefs.clear();
        }
    }
}
