package com.obdelio.xml.validate;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.PrefixEntry;

import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Acts as an unconstrained document type.
 */
public class UnconstrainedDocumentType implements DocumentType {

    public static final UnconstrainedDocumentType INSTANCE = 
        new UnconstrainedDocumentType();

    /**
     * One shared empty array avoids allocating on every checkDocument call.
     */
    private static final Diagnostic[] NO_DIAGNOSTICS = new Diagnostic[0];

    /**
     * Always returns null.
     */
    public URL[] getSourceURLs() {
        return null;
    }

    /**
     * Always returns null.
     *
     * @return null
     */
    public PrefixEntry[] getPreferredPrefixes() {
        return null;
    }

    /**
     * Always returns false.
     *
     * @return false
     */
    public boolean isDTD() {
        return false;
    }

    /**
     * Always returns an empty array of Diagnostics.
     */
    public Diagnostic[] checkDocument(Document document) {
        // Reports no diagnostics whatever the document contains.
        return NO_DIAGNOSTICS;
    }

    /**
     * Always returns null.
     */
    public ElementType getElementType(Element element) {
        // Callers must handle null, since no element type is defined here.
        return null;
    }

    /**
     * Returns element.getAttribute(attributeName, defaultValue).
     */
    public String getElementAttribute(
        Element element, Name attributeName, 
        AttributeDefaultValue defaultValue
    ) {
        return element.getAttribute(attributeName, defaultValue);
    }

    /**
     * Returns element.lookupAttribute(attributeName, defaultValue).
     */
    public String lookupElementAttribute(
        Element element, Name attributeName, 
        AttributeDefaultValue defaultValue
    ) {
        return element.lookupAttribute(attributeName, defaultValue);
    }

    /**
     * Always returns null.
     */
    public Element findElementById(Element root, String id, boolean deep) {
        // With no declared ID attributes, no element can be found by ID.
        return null;
    }

    /**
     * Collects no IDs: simply clears argument ids.
     */
    public void collectIds(Element root, Map ids) {
        // Checking emptiness first skips clear() on an already-empty map.
        if (!ids.isEmpty()) {
            ids.clear();
        }
    }

    /**
     * Collects no ID references: simply clears argument idRefs.
     */
    public void collectIdRefs(Element root, List idRefs) {
        // Checking emptiness first skips clear() on an already-empty list.
        if (!idRefs.isEmpty()) {
            idRefs.clear();
        }
    }
}
