/*
 * A small replacement for the DITA converter's domutil API (Resolver), written from this
 * project's callers.
 */
package com.obdelio.domutil;

import javax.xml.transform.URIResolver;

import org.xml.sax.EntityResolver;

/**
 * Resolves entities (DTDs), URIs (style sheets) and plain hrefs, typically through XML catalogs.
 */
public interface Resolver {
    EntityResolver getEntityResolver();

    URIResolver getURIResolver();

    /**
     * Returns the URI <code>href</code> is mapped to, or null when it is not mapped.
     */
    String resolveURI(String href);
}
