/*
 * A small replacement for the DITA converter's util API (ResolverFactory), written from this
 * project's callers.
 */
package com.obdelio.ditac.util;

import org.apache.xml.resolver.tools.CatalogResolver;

/**
 * Supplies the catalog resolver through which the DITA converter resolves DTDs and URIs.
 */
public interface ResolverFactory {
    CatalogResolver getCatalogResolver();
}
