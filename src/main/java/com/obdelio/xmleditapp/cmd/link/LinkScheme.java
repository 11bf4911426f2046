package com.obdelio.xmleditapp.cmd.link;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.validate.Diagnostic;

import java.io.IOException;

/**
 * An interface defining a linking scheme. Several LinkSchemes may exist.
 */
public interface LinkScheme
{
    /**
     * Returns the name of this LinkScheme.
     */
    String getName();

    /** 
     * Returns supported LinkTypes.
     */
    LinkType[] getLinkTypes();

    /** 
     * Returns the LinkType corresponding to specified element.
     */
    LinkType parseLinkType(Element element);

    /**
     * Collects the Anchors declared in a Document.
     */
    Anchor[] collectAnchors(Document document, boolean complete)
        throws IOException;

    /**
     * Checks the links of a Document against specified anchors.
     */
    Diagnostic[] checkLinks(Document document, Anchor[] anchors);

    /**
     * Converts a link Element into a Link.
     */
    Link parseLink(Element element);

    /**
     * Converts an Element into an Anchor.
     *
     * @see Anchor
     */
    Anchor parseAnchor(Element element);

    /**
     * Returns the Element representing the given anchor in the given
     * document.
     */
    Element findAnchor(Document document, Anchor anchor);

    /**
     * Returns all Elements representing links to the given anchor in the
     * given doc.
     */
    Element[] findLinks(Document doc, Anchor anchor);

    /**
     * Assigns a host to this LinkScheme.
     */
    void setHost(LinkSchemeHost host);

    /**
     * Returns the host assigned to this LinkScheme.
     */
    LinkSchemeHost getHost();
}
