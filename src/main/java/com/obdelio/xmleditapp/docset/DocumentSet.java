package com.obdelio.xmleditapp.docset;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;

import java.awt.Component;
import java.net.URL;

import javax.swing.Icon;

/**
 * A set of documents described by one specification URL. Member URLs come back sorted and without
 * fragments, so callers can compare and search them directly.
 */
public interface DocumentSet extends Constants
{
    URL getSpecificationURL(); // normalized URL with "#fragment".

    String getSpecificationName(); // Summary for open doc dialog.
    String getSpecificationLabel(); // Summary for doc set editing dialog.

    // "http://host/path/name.xsd#fragment" ->
    // "name.xsd#fragment"

    String getSpecificationShortLabel(int maxLength); // Summary for Window menu.

    URL[] getMemberURLs(); // normalized "#fragment"-free URLs. Sorted!

    /**
     * Reloads the specification and recomputes the members; a failure is thrown rather than
     * leaving the set half updated.
     */
    void update(Component parent) throws Exception;

    Document createOutline();
    /**
     * Gives a chance to refresh the outline after the given member documents changed; may return
     * the same outline.
     */
    Document updateOutline(Document outline, Document[] members);

    URL getOutlineStyleSheetURL();

    // ----------------------------------------------------------------------
    // Properties
    // ----------------------------------------------------------------------

    boolean hasOptions();
    String getEditOptionsLabel(); // Add "...".
    Icon getEditOptionsIcon();
    boolean editOptions(Component parent); // Return true if changed.

    // ----------------------------------------------------------------------
    // Miscellanea
    // ----------------------------------------------------------------------

    URL getMemberURL(Element outlineElement);
    /**
     * Returns null when no element of the outline maps to the URL.
     */
    Element findOutlineElement(Document outline, URL url);
}
