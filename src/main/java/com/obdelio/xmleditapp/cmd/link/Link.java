package com.obdelio.xmleditapp.cmd.link;

import java.net.URL;

/**
 * A link, as parsed by a {@link LinkScheme} from a link element.
 */
public interface Link
{
    /**
     * Returns the LinkType of this link.
     */
    LinkType getType();

    /**
     * Returns the URL of the document containing this link.
     */
    URL getLocation();

    /**
     * Returns the Anchor targeted by this link.
     */
    Anchor getTarget();
}
