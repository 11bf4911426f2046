package com.obdelio.xmleditapp.cmd.link;

import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.name.Name;

import java.net.URL;

/**
 * Object attached to a Document as its {@link #LINK_CONTEXT_PROPERTY}
 * property.
 */
public final class LinkContext
{
    /**
     * To be used with document properties to store/retrieve a LinkContext:
     *
     * <pre>
     * Document doc = ...;
     * LinkContext linkContext = (LinkContext) doc.getProperty(LinkContext.LINK_CONTEXT_PROPERTY);
     * </pre>
     */
    public static final Name LINK_CONTEXT_PROPERTY = Name.get(
        Constants.PROPERTY_NAMESPACE, "linkContext");

    /**
     * Shared by every context created for this scheme; toString dereferences it, so it must not be
     * null.
     */
    public final LinkScheme linkScheme;

    /** The LinkType associated with this context.

        Default: null. */
    public LinkType linkType;

    /** URL of the document whose AnchorSet is selected.

        Default: null.

        If both anchorSetURL and document.getSourceURL() are defined and
        are equal, only local anchors defined in document are considered. */
    public URL anchorSetURL;

    public LinkContext(LinkScheme linkScheme)
    {
        this.linkScheme = linkScheme;
    }

    /**
     * Returns an AnchorSet representing local Anchors defined in document.
     *
     * @see #getSelectedAnchorSet(Document,boolean)
     */
    public AnchorSet getLocalAnchorSet(Document document)
    {
        return new AnchorSet(document, true, linkScheme);
    }

    /**
     * Returns the AnchorSet registered for {@link #anchorSetURL} combined
     * with the anchors of document, provided that this AnchorSet references
     * the URL of document.
     * <p>
     * If anchorSetURL is null or equals the URL of document, returns the
     * local AnchorSet.
     *
     * @param useLocalIfUnavailable if true, returns the local AnchorSet when
     * no suitable AnchorSet is registered for anchorSetURL; if false,
     * returns null in that case.
     */
    public AnchorSet getSelectedAnchorSet(Document document,
                                          boolean useLocalIfUnavailable)
    {
        URL linkedURL = document.getSourceURL();

        AnchorSet set;

        // A null anchorSetURL, or one naming the edited document itself, means only the local
        // anchors of document are used.
        if (anchorSetURL == null || anchorSetURL.equals(linkedURL)) {
            // Use local anchors only.

            set = getLocalAnchorSet(document);
        } else {
            AnchorSet anchors = AnchorSets.get(anchorSetURL);

            // A registered set that does not reference this document's URL cannot be combined with
            // it, so it is treated as unavailable.
            if (anchors != null && anchors.referencesURL(linkedURL)) {
                // The document's anchors are collected with a false flag here, unlike the local
                // set, before being merged into the registered set.
                set = anchors.combineWith(
                    new AnchorSet(document, false, linkScheme));
           } else if (useLocalIfUnavailable) {
                set = getLocalAnchorSet(document);
           } else {
                // The caller must handle null: only this branch returns it.
                set = null;
           }
        }

        return set;
    }

    public String toString()
    {
        StringBuilder buf = new StringBuilder();

        buf.append("LinkContext[linkScheme=");
        // Throws NullPointerException if the context was built with a null scheme.
        buf.append(linkScheme.getName());
        buf.append(", linkType=");
        buf.append(linkType);

        buf.append(", anchorSetURL=");
        buf.append(anchorSetURL);
        buf.append(']');

        return buf.toString();
    }
}
