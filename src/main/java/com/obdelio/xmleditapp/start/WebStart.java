/*
 * Builds the startup environment for a Web Start launch and opens the application with it. main
 * hands off to start on the Swing event thread, and start fills a map through initAppEnvironment,
 * adds the Web Start flag, then creates a WebStartedApp hosted in a new JFrame and initializes it.
 * initAppEnvironment reads /XXE.WebStart.properties from the classpath, splits the plugin class
 * lists on ';', and resolves the location lists against the /addon/ resource base through toURLs
 * and resolveURL. Problems found while decoding are collected into a startErrors array rather than
 * stopping the launch.
 */
package com.obdelio.xmleditapp.start;

import com.obdelio.util.StringUtil;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xmleditapp.app.WebStartedApp;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * This class is responsible for starting ObdeLio XML Editor using Java
 * Web Start. XXE started like this is called: XXE WebStart.
 */
public final class WebStart {
    public static void main(final String[] args) {
        // start creates a JFrame and initializes the GUI, so it is queued to run on the event
        // dispatch thread instead of the main thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                start(args);
            }
        });
    }

    /**
     * Builds the environment from the bundled properties, flags it as a Web Start launch, then
     * creates and initializes the application in a frame. The flag is put after
     * initAppEnvironment so nothing read from the properties can override it.
     */
    public static WebStartedApp start(String[] args) {
        HashMap<String, Object> environment = new HashMap<String, Object>();
        initAppEnvironment(args, environment);
        environment.put("startedUsingWebStart", Boolean.TRUE);

        WebStartedApp app = new WebStartedApp(environment);
        app.setHostComponent(new JFrame());
        app.initialize();
        return app;
    }

    public static final void initAppEnvironment(
        String[] args, Map<String, Object> environment)
    {
        // This flag is a JVM-wide system property, visible to any code in the process, separate
        // from the startedUsingWebStart entry that start puts in the environment map.
        System.setProperty("XXE.WebStart", "true");
        // Use the proxy settings of the system.
        System.setProperty("java.net.useSystemProxies", "true");

        // -----------------------------------------------------------
        // Errors that may occur while decoding XXE.WebStart.properties.

        ArrayList<String> startErrors = new ArrayList<String>();

        // -----------------------------------------------------------
        // Add-on files MUST be installed within the JAR.

        final String resourceName = "/XXE.WebStart.properties";
        Properties properties = new Properties();

        // When loading fails, properties stays empty and every lookup below returns null. The
        // plugin lists and URL lists become empty arrays, guiSpecLocation stays null, and startup
        // goes on with the message recorded.
        try {
            loadProperties(resourceName, properties);
        } catch(Exception e) {
            String message = Msg.msg(
                "cannotLoadProperties", resourceName, ThrowableUtil.reason(e));
            System.err.println(message);
            startErrors.add(message);
        }

        // -----------------------------------------------------------

        File userPreferencesDir = SystemUtil.userPreferencesDir();

        String str;
        String[] drivePluginClassNames;
        // A missing key gives a zero-length array rather than null, so consumers can iterate
        // without checks; for example "a.B;c.D" yields two class names.
        str = properties.getProperty("drivePluginClassNames");
        if(str == null) {
            drivePluginClassNames = new String[0];
        } else {
            drivePluginClassNames = StringUtil.split(str, ';');
        }

        String[] foProcessorPluginClassNames;
        str = properties.getProperty("foProcessorPluginClassNames");
        if(str == null) {
            foProcessorPluginClassNames = new String[0];
        } else {
            foProcessorPluginClassNames = StringUtil.split(str, ';');
        }

        String[] imageToolkitPluginClassNames;
        str = properties.getProperty("imageToolkitPluginClassNames");
        if(str == null) {
            imageToolkitPluginClassNames = new String[0];
        } else {
            imageToolkitPluginClassNames = StringUtil.split(str, ';');
        }

        String[] spellCheckerPluginClassNames;
        str = properties.getProperty("spellCheckerPluginClassNames");
        if(str == null) {
            spellCheckerPluginClassNames = new String[0];
        } else {
            spellCheckerPluginClassNames = StringUtil.split(str, ';');
        }

        // -----------------------------------------------------------

        final URL addonBase = WebStart.class.getResource("/addon/");

        // Each key holds a ';'-separated location list. Entries that cannot be resolved are
        // dropped and reported in startErrors. If /addon/ is not on the classpath, addonBase is
        // null, so every "addon:" entry fails to resolve.
        URL[] configurationURLs = toURLs(
            properties, "configurations", addonBase, startErrors);

        URL[] xmlCatalogURLs = toURLs(
            properties, "catalogs", addonBase, startErrors);

        URL[] guiCustomizationURLs = toURLs(
            properties, "guiCustomizations", addonBase, startErrors);

        String guiSpecLocation = properties.getProperty("guiSpecification");
        // Values starting with "xxe-gui:" are passed through unchanged. Other values are resolved
        // and stored as a URL string, or replaced by null with an error recorded.
        if(guiSpecLocation != null && !guiSpecLocation.startsWith("xxe-gui:")) {
            URL url = resolveURL(guiSpecLocation, addonBase);
            if(url == null) {
                startErrors.add(Msg.msg(
                    "badSystemProperty3",
                    "guiSpecification", guiSpecLocation, addonBase));
                guiSpecLocation = null;
            } else {
                guiSpecLocation = url.toExternalForm();
            }
        }

        // -----------------------------------------------------------

        String[] _startErrors = new String[startErrors.size()];
        // The errors are handed over as a String[], which has zero length when nothing went wrong.
        startErrors.toArray(_startErrors);

        // Every key is put whatever happened above, so consumers always find each entry, though
        // guiSpecLocation may be null.
        environment.put("commandLineArguments", args);
        environment.put("userPreferencesDirectory", userPreferencesDir);
        environment.put("drivePluginClassNames", drivePluginClassNames);
        environment.put(
            "foProcessorPluginClassNames", foProcessorPluginClassNames);
        environment.put(
            "imageToolkitPluginClassNames", imageToolkitPluginClassNames);
        environment.put(
            "spellCheckerPluginClassNames", spellCheckerPluginClassNames);
        environment.put("configurationURLs", configurationURLs);
        environment.put("xmlCatalogURLs", xmlCatalogURLs);
        environment.put("guiCustomizationURLs", guiCustomizationURLs);
        environment.put("guiSpecLocation", guiSpecLocation);
        environment.put("startErrors", _startErrors);
    }

  // -----------------------------------------------------------------
  // Private
  // -----------------------------------------------------------------

    private static void loadProperties(String resourceName, Properties props)
        throws IOException
    {
        InputStream ins = WebStart.class.getResourceAsStream(resourceName);
        // getResourceAsStream returns null for a missing resource, so it is turned into an
        // IOException that the caller's catch reports as a start error.
        if(ins == null) {
            throw new IOException(
                "resource \"" + resourceName + "\" not found");
        }

        BufferedInputStream bins = new BufferedInputStream(ins);

        try {
            props.load(bins);
        } finally {
            // Closing the buffered wrapper also closes the resource stream, and the finally block
            // does this even when load throws.
            bins.close();
        }
    }

    private static URL[] toURLs(
        Properties props, String key, URL base, ArrayList<String> errors)
    {
        URL[] urls;

        String value = props.getProperty(key);
        if(value == null) {
            urls = new URL[0];
        } else {
            ArrayList<URL> list = new ArrayList<URL>();
            String[] locations = StringUtil.split(value, ';');
            for(String location : locations) {
                URL url = resolveURL(location, base);
                // For example, configurations="addon:a.xml;bogus" keeps the resolved a.xml URL and
                // records one badSystemProperty3 error for "bogus", because that entry has no
                // protocol.
                if(url == null) {
                    errors.add(Msg.msg("badSystemProperty3", key, location, base));
                } else {
                    list.add(url);
                }
            }

            urls = new URL[list.size()];
            list.toArray(urls);
        }

        return urls;
    }

    private static URL resolveURL(String specification, URL base) {
        URL url;

        url = null;

        // The "addon:" prefix is 6 characters long, so "addon:docbook/x.xml" with base
        // ".../addon/" resolves to ".../addon/docbook/x.xml". A bare "addon:" or a null base
        // returns null without printing anything, but the caller still records the error.
        if(specification.startsWith("addon:")) {
            if(specification.length() > 6 && base != null) {
                try {
                    url = new URL(base, specification.substring(6));
                } catch(MalformedURLException e) {
                    System.err.println(
                        "Cannot resolve URL '" + specification + "' " +
                        "(addonBase='" + base + "'): " +
                        ThrowableUtil.reason(e));
                }
            }
        } else {
            // Any other specification must be a complete URL with a protocol; a relative path
            // throws MalformedURLException and yields null.
            try {
                url = new URL(specification);
            } catch(MalformedURLException e) {
                System.err.println( "Cannot parse URL '" +
                    specification + "': " + ThrowableUtil.reason(e));
            }
        }

        return url;
    }

}
