/*
 * Adapts the shared XML catalogs to the Resolver interface by delegating entity resolution, URI
 * resolution and href mapping to the matching XMLCatalogs static methods, keeping no state of its
 * own.
 */
package com.obdelio.xmleditext.ebook;

import com.obdelio.domutil.Resolver;
import com.obdelio.xml.resolve.XMLCatalogs;

import javax.xml.transform.URIResolver;

import org.xml.sax.EntityResolver;

final class AppResolver implements Resolver {
    public EntityResolver getEntityResolver() {
        return XMLCatalogs.getEntityResolver();
    }

    public URIResolver getURIResolver() {
        return XMLCatalogs.getURIResolver();
    }

    public String resolveURI(String href) {
        return XMLCatalogs.resolveURI(href);
    }
}
