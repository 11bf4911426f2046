package com.obdelio.xmleditapp.cmd.link;

import com.obdelio.xml.doc.Element;

import java.net.URL;

/**
 * An interface defining information about a linking type supported by a
 * given LinkScheme.
 */
public interface LinkType
{
    /**
     * Returns the label for this LinkType.
     */
    String getLabel();

    /**
     * Returns the element used as a template for links of this LinkType.
     */
    Element getElementTemplate();

    /**
     * Returns true if a Link of this LinkType can target specified Anchor
     * and anchorURL.
     *
     * @see LinkScheme#parseLinkType(Element)
     */
    boolean canTarget(Anchor anchor, URL anchorURL);

    /**
     * Sets up an Element so that it targets the specified Anchor.
     *
     * @see #canTarget
     */
    void setTarget(Element elem, Anchor anchor);
}
