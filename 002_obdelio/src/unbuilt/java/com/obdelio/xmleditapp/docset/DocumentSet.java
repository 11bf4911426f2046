package com.obdelio.xmleditapp.docset;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;

import java.awt.Component;
import java.net.URL;

/**
 * A set of documents which are part of the same logical document.
 * <p>
 * A DocumentSet contains members (sub-documents). Each member is identified by
 * a URL.
 * 
 * <h4>Outline</h4>
 * 
 * An outline is an overview of the structure of a DocumentSet instance which
 * makes navigation easier. See
 * {@link #getMemberURL(com.obdelio.xml.doc.Element)}.
 */
public interface DocumentSet extends Constants
{
    /**
     * The URL of the specification if there was one; null otherwise.
     */
    URL getSpecificationURL();

    /**
     * The members of the DocumentSet as a list of URLs (sorted).
     * 
     * @see #update(java.awt.Component)
     */
    URL[] getMemberURLs();

    /**
     * Updates the list of members.
     * <p>
     * Should be a no-op when no update is needed.
     */
    void update(Component parent) throws Exception;

    /**
     * Creates the outline Document or returns null.
     * <p>
     * The style-sheet to be used with the <code>outline</code> Document may be
     * obtained by calling {@link #getOutlineStyleSheetURL()}.
     * 
     * @return the "outline" or null
     */
    Document createOutline();

    /**
     * Updates the <code>outline</code> Document.
     * 
     * @return the changed <code>outline</code> or the <code>outline</code>
     *         object itself (if it was not changed).
     */
    Document updateOutline(Document outline, Document[] changedMembers);

    /**
     * Returns the URL of an optional style-sheet which will be used to render
     * <code>outline</code>.
     */
    URL getOutlineStyleSheetURL();

    /**
     * Retrieves the member corresponding to an element of the outline Document.
     * 
     * @param elem
     *            an element of the outline document.
     * @return the URL of the member or null
     */
    URL getMemberURL(Element elem);

    /**
     * Indicates whether options may be edited.
     * 
     * @see #editOptions(Component) 
     */
    boolean hasOptions();

    /**
     * Edits options.
     * <p>
     * Should be a no-op when {@linkplain #hasOptions()} is false.
     */
    boolean editOptions(Component parent);
}
