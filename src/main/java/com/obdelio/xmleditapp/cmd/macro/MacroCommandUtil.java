package com.obdelio.xmleditapp.cmd.macro;

import com.obdelio.util.FileUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;

import java.io.File;
import java.io.IOException;
import java.net.URL;

public class MacroCommandUtil {
    /**
     * The order of these letters matches the VAR_* indices below, so the letter at index i names
     * the value that setVariables stores at values[i].
     */
    public final static char[] VAR_NAMES =
        new char[] {
            'D', 'd', 'P', 'p', 'N', 'R', 'E', 'S', 'U', 'H', 'W', 'w',
            'C', 'c'
        };

    // ---

    private final static int VAR_DOCUMENT = 0; // $D
    private final static int VAR_DOCUMENT_URL = 1; // $d
    private final static int VAR_PARENT = 2; // $P
    private final static int VAR_PARENT_URL = 3; // $p
    private final static int VAR_NAME = 4; // $N
    private final static int VAR_NAME_NO_EXT = 5; // $R
    private final static int VAR_EXTENSION = 6; // $E
    private final static int VAR_SEPARATOR = 7; // $S
    private final static int VAR_USER_NAME = 8; // $U
    private final static int VAR_USER_HOME = 9; // $H
    private final static int VAR_WORKING_DIR = 10; // $W
    private final static int VAR_WORKING_DIR_URL = 11; // $w
    private final static int VAR_CONFIG_DIR = 12; // $C
    private final static int VAR_CONFIG_DIR_URL = 13; // $c

    // ---

    public final static void setVariables(URL theDocument, File workingDir,
            URL configURL, String[] values) {
        // Fills values in VAR_NAMES order, so values must hold at least 14 entries. Absent inputs
        // give empty strings, never null, except where noted.
        values[VAR_SEPARATOR] = File.separator; // $S

        String s = System.getProperty("user.name");
        values[VAR_USER_NAME] = (s == null)? "" : s; // $U
        s = System.getProperty("user.home");
        values[VAR_USER_HOME] = (s == null)? "" : s; // $H

        // Without a working directory the process's current directory is used. If canonicalization
        // fails, it stays null and $W and $w become empty.
        if (workingDir == null) {
            try {
                // XXX HOW RELIABLE IS THIS?
                workingDir = new File(".").getCanonicalFile();
            } catch (IOException ignored) {}
        }

        if (workingDir == null) {
            values[VAR_WORKING_DIR] = ""; // $W
            values[VAR_WORKING_DIR_URL] = ""; // $w
        } else {
            values[VAR_WORKING_DIR] = workingDir.getPath(); // $W
            values[VAR_WORKING_DIR_URL] =
                dirToExternalForm(FileUtil.fileToURL(workingDir)); // $w
        }

        // ---

        if (theDocument == null) {
            values[VAR_DOCUMENT] = ""; // $D
            values[VAR_DOCUMENT_URL] = ""; // $d
            values[VAR_PARENT] = ""; // $P
            values[VAR_PARENT_URL] = ""; // $p
            values[VAR_NAME] = ""; // $N
            values[VAR_NAME_NO_EXT] = ""; // $R
            values[VAR_EXTENSION] = ""; // $E
        } else {
            values[VAR_DOCUMENT_URL] = theDocument.toExternalForm(); // $d
            values[VAR_PARENT_URL] =
                dirToExternalForm(URLUtil.getParent(theDocument)); // $p

            // The raw base name is percent-decoded. When there is no base name, $N, $R and $E are
            // all empty.
            String s2 = URLUtil.getRawBaseName(theDocument);
            String name;
            if (s2 != null) {
                name = URIComponent.decode(s2);
            } else {
                name = "";
            }
            values[VAR_NAME] = name; // $N
            values[VAR_NAME_NO_EXT] =
                FileUtil.setExtension(name, null); // $R
            String ext = FileUtil.getExtension(name);
            values[VAR_EXTENSION] = (ext == null)? "" : ext; // $E

            File docFile = URLUtil.urlToFile(theDocument);
            if (docFile == null) {
                values[VAR_DOCUMENT] = ""; // $D
                values[VAR_PARENT] = ""; // $P
            } else {
                values[VAR_DOCUMENT] = docFile.getPath(); // $D
                values[VAR_PARENT] = docFile.getParent(); // $P
            }
        }

        // ---

        if (configURL == null) {
            values[VAR_CONFIG_DIR] = "";
            values[VAR_CONFIG_DIR_URL] = "";
        } else {
            File configFile = URLUtil.urlToFile(configURL);
            if (configFile == null) {
                values[VAR_CONFIG_DIR] = "";
            } else {
                values[VAR_CONFIG_DIR] = configFile.getParent(); // $C
            }

            if ("jar".equals(configURL.getProtocol())) {
                // "jar:" URLs: keep everything up to the last '/' found
                // after the "!/" separator.

                String s2 = configURL.toExternalForm();
                // A "jar:" URL without "!/" gives an empty $c.
                int pos = s2.lastIndexOf("!/");
                if (pos > 0) {
                    int lastSlash = s2.lastIndexOf('/');
                    // For example, "jar:file:/a/b.jar!/conf/x.xml" gives
                    // "jar:file:/a/b.jar!/conf". When the entry follows "!/" directly, everything
                    // up to and including "!/" is kept.
                    if (lastSlash == pos + 1) {
                        // likely path is ""
                        values[VAR_CONFIG_DIR_URL] = s2.substring(0, lastSlash + 1);
                    } else {
                        // likely path is "resource/"
                        values[VAR_CONFIG_DIR_URL] = s2.substring(0, lastSlash);
                    }
                } else {
                    values[VAR_CONFIG_DIR_URL] = "";
                }
            } else {
                URL configDirURL = URLUtil.getParent(configURL);
                if (configDirURL == null) {
                    values[VAR_CONFIG_DIR_URL] = ""; // $c
                } else {
                    values[VAR_CONFIG_DIR_URL] =
                        dirToExternalForm(configDirURL); // $c
                }
            }
        }
    }

    /**
     * Strips one trailing slash unless the path is "/". For example, "file:/tmp/dir/" gives
     * "file:/tmp/dir", while "file:/" stays as it is.
     */
    public final static String dirToExternalForm(URL theDirectory) {
        String urlStr = theDirectory.toExternalForm();

        // Do NOT emit a trailing '/', unless the path is the root.
        if (urlStr.endsWith("/") &&
                !"/".equals(theDirectory.getPath())) {
            return urlStr.substring(0, urlStr.length() - 1);
        } else {
            return urlStr;
        }
    }
}
