/*
 * A startup entry whose edition check reports in an error dialog that Web Start is unavailable,
 * then returns. Past that check, main reads three semicolon-separated lists of plugin class names
 * and two lists of configuration and catalog URLs from system properties. It then builds an App
 * from these and the command-line arguments. URL entries that cannot be resolved are collected as
 * error messages and handed to App rather than stopping startup.
 */
package com.obdelio.xmleditapp.app;

import com.obdelio.xmledit.dialog.CommonDialog;
import com.obdelio.xmledit.util.StringUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public final class WebStart
{
    public static void main(String[] args) {
        if ("Standard".equals("Standard")) {
            // Web Start is not available in this edition.
            CommonDialog.showError(null, Msg.msg("noWebStart"));
            return;
        }

        String formatPluginClassNamesStr = System.getProperty(
            "XXE_WEB_START.formatPluginClassNames");

        String[] formatPluginClassNames;

        // A missing property gives an empty array rather than null.
        if (formatPluginClassNamesStr == null) {
            formatPluginClassNames = new String[0];
        } else {
            formatPluginClassNames = StringUtil.split(formatPluginClassNamesStr,
                                                      ';');
        }

        String foProcessorPluginClassNamesStr = System.getProperty(
            "XXE_WEB_START.foProcessorPluginClassNames");

        String[] foProcessorPluginClassNames;

        if (foProcessorPluginClassNamesStr == null) {
            foProcessorPluginClassNames = new String[0];
        } else {
            foProcessorPluginClassNames = StringUtil.split(
                foProcessorPluginClassNamesStr, ';');
        }

        String imageToolkitPluginClassNamesStr = System.getProperty(
            "XXE_WEB_START.imageToolkitPluginClassNames");

        String[] imageToolkitPluginClassNames;

        if (imageToolkitPluginClassNamesStr == null) {
            imageToolkitPluginClassNames = new String[0];
        } else {
            imageToolkitPluginClassNames = StringUtil.split(
                imageToolkitPluginClassNamesStr, ';');
        }

        // The base for config: entries. getResource returns null when no /config/ resource is on
        // the class path, and then every such entry is reported as an error.
        URL webStartConfigURL = WebStart.class.getResource("/config/");

        ArrayList errors = new ArrayList();
        URL[] appConfigURLs = toURLs("XXE_WEB_START.configurations",
                                     webStartConfigURL, errors);
        URL[] appCatalogURLs = toURLs("XXE_WEB_START.catalogs",
                                      webStartConfigURL, errors);

        // Errors from both URL lists are copied into one array so they reach App together.
        final String[] fatalErrors = new String[errors.size()];
        errors.toArray(fatalErrors);

        new App(args,
                formatPluginClassNames,
                foProcessorPluginClassNames,
                imageToolkitPluginClassNames,
                appConfigURLs,
                appCatalogURLs,
                null,
                fatalErrors);
    }

    /**
     * Turns a semicolon-separated URL list from the named system property into URLs. An entry
     * starting with config: is resolved relative to baseURL, so config:a/b.xml against a base
     * ending in /config/ becomes that base followed by a/b.xml. Any other entry must be an
     * absolute URL. Each entry that cannot become a URL adds a badSystemProperty1 message naming
     * the property and the entry, and is left out.
     */
    private static final URL[] toURLs(String sysProp, URL baseURL,
                                      ArrayList errors) {
        String values = System.getProperty(sysProp);

        URL[] result;

        if (values != null) {
            ArrayList urls = new ArrayList();

            String[] kv = StringUtil.split(values, ';');

            for (int i = 0; i < kv.length; ++i) {
                String s = kv[i];
                URL url = null;

                if (s.startsWith("config:")) {
                    // A bare config: with nothing after the seven-character prefix, or a null
                    // base, leaves url null, so the entry is reported.
                    if (s.length() > 7 && baseURL != null) {
                        try {
                            url = new URL(baseURL, s.substring(7));
                        } catch (MalformedURLException e) {
                            url = null;
                        }
                    }
                } else {
                    try {
                        url = new URL(s);
                    } catch (MalformedURLException e) {
                        url = null;
                    }
                }

                if (url == null) {
                    errors.add(Msg.msg("badSystemProperty1", sysProp, s));
                } else {
                    urls.add(url);
                }
            }

            result = new URL[urls.size()];
            urls.toArray(result);
        } else {
            result = new URL[0];
        }

        return result;
    }
}
