/*
 * A small replacement for the DITA converter's util API (Resolve), written from this project's
 * callers.
 */
package com.obdelio.ditac.util;

import org.xml.sax.EntityResolver;

/**
 * Holds the ResolverFactory used by the DITA converter when it parses documents.
 */
public final class Resolve {
    private Resolve() {}

    private static volatile ResolverFactory resolverFactory;

    public static void setResolverFactory(ResolverFactory factory) {
        resolverFactory = factory;
    }

    /**
     * Returns the entity resolver for loading documents (the catalog resolver of the factory), or
     * null when no factory is installed.
     */
    public static EntityResolver createEntityResolver() {
        ResolverFactory factory = resolverFactory;
        return (factory == null) ? null : factory.getCatalogResolver();
    }
}
