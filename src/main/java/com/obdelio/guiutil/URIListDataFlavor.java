/*
 * Provides a DataFlavor for the text/uri-list MIME type carried as a String, plus conversions
 * between URI arrays and that text. uriListToString writes CRLF-separated ASCII URIs with file
 * URIs in triple-slash form. uriListFromString reads such text back, skipping blank and '#' lines.
 * uriListFromFileList turns files into URIs. Both readers return null instead of an empty array
 * when nothing converts.
 */
package com.obdelio.guiutil;

import com.obdelio.util.ArrayUtil;
import com.obdelio.util.FileUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.URLUtil;

import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.net.URI;
import java.net.URL;
import java.util.List;

public final class URIListDataFlavor extends DataFlavor
{
    /**
     * Shared instance that URIListTransferable offers and compares against.
     */
    public static final URIListDataFlavor INSTANCE = new URIListDataFlavor();

    public URIListDataFlavor()
    {
        // No human-readable name is given.
        super("text/uri-list; class=java.lang.String", null);
    }

    public static String uriListToString(URI[] uris)
    {
        StringBuilder sb = new StringBuilder();
        final String CRLF = "\r\n";

        for (int i = 0, n = uris.length; i < n; ++i) {
            // The separator goes only between entries, so no CRLF follows the last URI.
            if (i > 0) {
                sb.append(CRLF);
            }

            // toASCIIString percent-encodes any non-ASCII characters.
            String s = uris[i].toASCIIString();

            // "file:/dir" -> "file:///dir"

            if (s.length() > 6 &&
                s.startsWith("file:/") &&
                s.charAt(6) != '/'
            ) {
                s = "file:///" + s.substring(6);
            }

            sb.append(s);
        }

        return sb.toString();
    }

    public static URI[] uriListFromString(String s)
    {
        // Convert to lines.
        String[] lines = StringUtil.split(s, '\n');

        // Parse.
        URI[] buffer = new URI[lines.length];
        int n = 0;

        for (String line : lines) {
            // trim also drops the '\r' left by splitting CRLF lines on '\n'.
            line = line.trim();

            if (line.length() == 0 ||
                line.charAt(0) == '#'
            ) {
                continue;
            }

            // Does line start with "file://"?
            if (line.startsWith("file://")) {
                if (line.regionMatches(7, "/", 0, 1)) {
                    // "file:///dir" -> "file:/dir"
                    line = "file:/" + line.substring(8);
                } else if (line.regionMatches(7, "localhost/", 0, 10)) {
                    // "file://localhost/" -> "file:/"
                    line = "file:/" + line.substring(17);
                }
            }

            URI uri = null;
            // Lines that cannot become a URL or a URI are dropped without error.
            URL url = URLUtil.urlOrFile(line, true, true, null);
            if (url != null) {
                uri = URLUtil.urlToURI(url);
            }

            if (uri != null) {
                buffer[n++] = uri;
            }
        }

        if (n == 0) {
            return null;
        }

        URI[] retval = buffer;
        if (n != retval.length) {
            // Trims the unused tail when some lines were skipped.
            retval = ArrayUtil.trimToSize(retval, n);
        }

        return retval;
    }

    public static URI[] uriListFromFileList(List<File> files)
    {
        // Parse.
        URI[] buffer = new URI[files.size()];
        int n = 0;

        for (int i = 0, len = buffer.length; i < len; ++i) {
            // Files that FileUtil cannot turn into a URI are skipped.
            URI uri = FileUtil.fileToURI(files.get(i));

            if (uri != null) {
                buffer[n++] = uri;
            }
        }

        if (n == 0) {
            return null;
        }

        URI[] retval = buffer;
        if (n != retval.length) {
            retval = ArrayUtil.trimToSize(retval, n);
        }

        return retval;
    }
}
