/*
 * Starts the editor from a Java Web Start launch. main refuses to run in the restricted edition.
 * Otherwise it fills a property map through initAppEnvironment and hands it to a new Application,
 * which it then initializes. initAppEnvironment reads javaws.XXE.* system properties and splits
 * each on ';'. URL-valued entries are resolved by toURLs and resolveURL against the /addon/
 * resource base. Every resolution failure becomes a message in the "startErrors" entry instead of
 * stopping the launch.
 */
package com.obdelio.xmleditapp.start;

import com.obdelio.guiutil.Alert;
import com.obdelio.util.StringUtil;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xmleditapp.app.Application;
import com.obdelio.xmleditapp.edition.Edition;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class WebStart {
    public static void main(String[] args) {
        // In the restricted edition an error alert is shown and main returns before any
        // Application is created.
        if (Edition.IS_RESTRICTED_EDITION) {
            Alert.showError(
                null,  
                Msg.msg("webStartDisabled", Edition.EDITION_NAME + " Edition"));

            return;	
        }

        HashMap<String, Object> props = new HashMap<String, Object>();
        props.put("startedUsingWebStart", Boolean.TRUE);
        // Must run before the Application constructor, because the constructor receives the
        // already-filled map.
        initAppEnvironment(args, props);

        Application app = new Application(props);
        app.initialize();
    }

    public static final void initAppEnvironment(
        String[] args, Map<String, Object> props)
    {
        // ----------------------------------------------------------------

        File userPrefDir = SystemUtil.userPreferencesDir();

        // ----------------------------------------------------------------

        System.setProperty("java.net.useSystemProxies", "true");

        String drivePluginProperty = System.getProperty(
            "javaws.XXE.drivePluginClassNames");
        String[] drivePluginClassNames;
        // An absent property yields an empty array rather than null, so every list entry put into
        // props is non-null; the same pattern repeats for the next three properties.
        if (drivePluginProperty == null) {
            drivePluginClassNames = new String[0];
        } else {
            drivePluginClassNames = StringUtil.split(drivePluginProperty, ';');
        }

        String foProcessorProperty = System.getProperty(
            "javaws.XXE.foProcessorPluginClassNames");
        String[] foProcessorPluginClassNames;
        if (foProcessorProperty == null) {
            foProcessorPluginClassNames = new String[0];
        } else {
            foProcessorPluginClassNames = StringUtil.split(
                foProcessorProperty, ';');
        }

        String imageToolkitProperty = System.getProperty(
            "javaws.XXE.imageToolkitPluginClassNames");
        String[] imageToolkitPluginClassNames;
        if (imageToolkitProperty == null) {
            imageToolkitPluginClassNames = new String[0];
        } else {
            imageToolkitPluginClassNames = StringUtil.split(
                imageToolkitProperty, ';');
        }

        String dictionaryProperty = System.getProperty(
            "javaws.XXE.dictionaryNames");
        String[] dictionaryNames;
        if (dictionaryProperty == null) {
            dictionaryNames = new String[0];
        } else {
            dictionaryNames = StringUtil.split(dictionaryProperty, ';');
        }

        // ----------------------------------------------------------------

        URL addonBase = WebStart.class.getResource("/addon/");
        // addonBase is null when no /addon/ resource is found; every addon: entry then fails to
        // resolve and is reported here.
        ArrayList<String> startErrors = new ArrayList<String>();

        // Each list keeps its resolvable entries in order; each unresolvable entry is dropped and
        // reported in startErrors.
        URL[] configurationURLs = toURLs(
            "javaws.XXE.configurations", addonBase, startErrors);
        URL[] xmlCatalogURLs = toURLs(
            "javaws.XXE.catalogs", addonBase, startErrors);

        // GUI specification and customization

        URL[] guiCustomizationURLs = toURLs(
            "javaws.XXE.guiCustomizations", addonBase, startErrors);

        String guiSpecLocation = System.getProperty("javaws.XXE.guiSpecification");
        // Locations beginning with "xxe-gui:" pass through unchanged. Any other location is
        // resolved and stored as its external-form string.
        if (guiSpecLocation != null && !guiSpecLocation.startsWith("xxe-gui:")) {
            URL tem = resolveURL(guiSpecLocation, addonBase);
            if (tem == null) {
                startErrors.add(Msg.msg(
                    "badSystemProperty3", "javaws.XXE.guiSpecification", 
                    guiSpecLocation, addonBase));
                // Cleared so that an unresolvable location is stored as null instead of the raw
                // text.
                guiSpecLocation = null;
            } else {
                guiSpecLocation = tem.toExternalForm();
            }
        }

        // ----------------------------------------------------------------

        String[] temArray = new String[startErrors.size()];
        startErrors.toArray(temArray);

        // ----------------------------------------------------------------

        // Pass all these things onto Application.

        props.put(
            "commandLineArguments", args);
        props.put(
            "userPreferencesDirectory", userPrefDir);

        props.put(
            "drivePluginClassNames", drivePluginClassNames);
        props.put(
            "foProcessorPluginClassNames", foProcessorPluginClassNames);
        props.put(
            "imageToolkitPluginClassNames", imageToolkitPluginClassNames);
        props.put(
            "dictionaryNames", dictionaryNames);

        props.put(
            "configurationURLs", configurationURLs);
        props.put(
            "xmlCatalogURLs", xmlCatalogURLs);
        props.put(
            "guiCustomizationURLs", guiCustomizationURLs);
        // May be null, either because the property is absent or because it could not be resolved.
        props.put(
            "guiSpecLocation", guiSpecLocation);

        // Empty array when nothing failed.
        props.put(
            "startErrors", temArray);
    }

    /**
     * Reads one property and returns its resolved URLs. For example, "addon:a.xml;oops" with a
     * non-null addonBase gives one URL and adds one badSystemProperty3 message. An absent property
     * gives an empty array.
     */
    private static final URL[] toURLs(
        String nmProp, URL addonBase, ArrayList<String> startErrors)
    {
        String nmList = System.getProperty(nmProp);

        URL[] urls;

        if (nmList == null) {
            urls = new URL[0];
        } else {
            ArrayList<URL> v = new ArrayList<URL>();
            String[] tokens = StringUtil.split(nmList, ';');

            for (int i = 0; i < tokens.length; ++i) {
                String s = tokens[i];

                URL tem = resolveURL(s, addonBase);
                if (tem == null) {
                    startErrors.add(Msg.msg(
                        "badSystemProperty3", nmProp, s, addonBase));
                } else {
                    v.add(tem);
                }
            }

            urls = new URL[v.size()];
            v.toArray(urls);
        }

        return urls;
    }

    private static final URL resolveURL(String s, URL addonBase) {
        URL url = null;

        if (s.startsWith("addon:")) {
            // A bare "addon:" of length 6, or a missing base, returns null without printing
            // anything; the caller still records the error.
            if (s.length() > 6 && addonBase != null) {
                try {
                    // For "addon:cfg/x.xxe", substring(6) is "cfg/x.xxe", resolved relative to
                    // addonBase.
                    url = new URL(addonBase, s.substring(6));
                } catch (MalformedURLException ignored) {
                    System.err.println(
                        "Cannot resolve URL '" + s + 
                        "' (addonBase='" + addonBase + "'): " + 
                        ThrowableUtil.reason(ignored));
                }
            }
        } else {
            try {
                // Non-addon entries must be absolute. A relative string such as "x.xml" has no
                // protocol and throws, so null is returned.
                url = new URL(s);
            } catch (MalformedURLException ignored) {
                System.err.println(
                    "Cannot parse URL '" + s + "': " + 
                    ThrowableUtil.reason(ignored));
            }
        }

        return url;
    }
}
