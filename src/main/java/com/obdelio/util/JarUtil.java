package com.obdelio.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Utilities related to jar files.
 */
public final class JarUtil {
    private JarUtil() {}

    private static final String SERVICES_DIR = "META-INF/services/";

    /**
     * Returns the service providers declared by the jar at <code>jarURL</code>, that is, by its
     * <tt>META-INF/services/<i>service_name</i></tt> entries. Each such entry lists provider
     * class names, one per line; "#" starts a comment.
     *
     * @return a map whose keys are service names and whose values are the provider class names
     * in declaration order. Empty if the jar declares no services.
     * @throws IOException if the jar cannot be read
     */
    public static Map<String, String[]> getServiceProviders(URL jarURL) throws IOException {
        Map<String, String[]> providers = new HashMap<String, String[]>();

        ZipInputStream in = new ZipInputStream(jarURL.openStream());
        try {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                String name = entry.getName();
                // Only direct entries of META-INF/services count; e.g. META-INF/services/x/y is
                // skipped.
                if (entry.isDirectory() || !name.startsWith(SERVICES_DIR)
                    || name.indexOf('/', SERVICES_DIR.length()) >= 0) {
                    continue;
                }

                // Reads the current entry only, since the zip stream reports end of stream at the
                // end of each entry.
                String[] classNames = readProviders(in);
                // An entry holding only comments or blank lines is left out of the map.
                if (classNames.length > 0) {
                    // A later entry with the same name replaces the earlier providers.
                    providers.put(name.substring(SERVICES_DIR.length()), classNames);
                }
            }
        } finally {
            in.close();
        }

        return providers;
    }

    private static String[] readProviders(InputStream in) throws IOException {
        // Not closed: that would close the whole jar stream.
        BufferedReader reader = new BufferedReader(
            new InputStreamReader(in, StandardCharsets.UTF_8));
        List<String> list = new ArrayList<String>();

        String line;
        while ((line = reader.readLine()) != null) {
            // Text from "#" on is cut before trimming, so "a.B # c" gives "a.B".
            int pos = line.indexOf('#');
            if (pos >= 0) {
                line = line.substring(0, pos);
            }
            line = line.trim();
            // Duplicates are dropped, keeping the first occurrence and its position.
            if (line.length() > 0 && !list.contains(line)) {
                list.add(line);
            }
        }

        return list.toArray(new String[list.size()]);
    }
}
