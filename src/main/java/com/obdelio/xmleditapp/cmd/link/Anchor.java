package com.obdelio.xmleditapp.cmd.link;

import java.net.URL;

/**
 * An anchor: something that a {@link Link link} may target, as collected by
 * a {@link LinkScheme}.
 */
public interface Anchor
{
    /**
     * Returns the URL of the document containing this anchor.
     */
    URL getLocation();

    /**
     * Returns the label of this anchor (for example, its ID).
     */
    String getLabel();

    /**
     * Returns a short description of this anchor. May return null.
     */
    String getDescription();
}
