/*
 * Points the ditac Resolve utility at the application's XML catalog resolver, once.
 */
package com.obdelio.xmleditext.dita;

import com.obdelio.ditac.util.Resolve;
import com.obdelio.ditac.util.ResolverFactory;
import com.obdelio.xml.resolve.XMLCatalogs;

import org.apache.xml.resolver.tools.CatalogResolver;

final class Ditac
{
    private Ditac() {}

    private static boolean initResolve = true;

    public static void initResolve()
    {
        // The flag is cleared on the first call, so later calls leave the installed factory alone.
        if(initResolve) {
            initResolve = false;
            Resolve.setResolverFactory(new ResolverFactory() {
                    @Override
					public CatalogResolver getCatalogResolver()
                    {
                        // The resolver is fetched from XMLCatalogs on each request rather than
                        // captured at setup.
                        return XMLCatalogs.getCatalogResolver();
                    }
                });
        }
    }
}
