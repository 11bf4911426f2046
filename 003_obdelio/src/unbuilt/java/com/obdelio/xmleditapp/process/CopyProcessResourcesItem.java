/*
 * Copies resources located relative to the process configuration URL into a file or directory
 * resolved against the document directory. listResources turns the substituted source path into
 * URLs, either by globbing a local file path or by reading a whitespace-separated list named by a
 * leading '@'. execute then takes each destination name from the decoded raw base name of the URL
 * and copies it with copyFile.
 */
package com.obdelio.xmleditapp.process;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.util.Console;
import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.xmledit.util.URLPathUtil;
import com.obdelio.xmledit.util.URLUtil;
import com.obdelio.xmledit.xmlutil.XMLCatalogs;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Implements "<tt>copy-process-resources</tt>" command item.
 *
 * @see ProcessCommandConstants
 */
public final class CopyProcessResourcesItem extends ProcessCommandItem {
    private String srcPath;
    private String dstPath;

    /**
     * Creates a new copy-process-resources command item.
     */
    public CopyProcessResourcesItem(String srcPath, String dstPath) {
        this.srcPath = srcPath;
        this.dstPath = dstPath;
    }

    /**
     * Returns the value of the <tt>srcPath</tt> attribute.
     */
    public String getSourcePath() {
        return srcPath;
    }

    /**
     * Returns the value of the <tt>dstPath</tt> attribute.
     */
    public String getDestinationPath() {
        return dstPath;
    }

    @Override
    public String execute(Document doc, File docDir,
            String[] keys, String[] values, Console console)
            throws Exception {

        String s = substitute(srcPath, keys, values);
        String dst1 = substitute(dstPath, keys, values);
        console.showMessage(Msg.msg("copyingProcessRessources", s,
                dst1), 0);
        // Sources are resolved against the configuration's URL rather than against docDir, unlike
        // the destination.
        URL[] input = listResources(processCommand.getConfigurationURL(),
                                    s);

        File output = resolve(dst1, docDir);
        boolean isDirectory = output.isDirectory();

        // Several resources need a directory destination. Each keeps its own decoded base name, so
        // a URL ending in my%20logo.png becomes "my logo.png" inside output.
        if (input.length > 1) {
            if (!isDirectory) {
                throw new ProcessCommandItemException(
                    Msg.msg("cannotCopyToNonDir", output));
            }

            for (int i = 0; i < input.length; ++i) {
                URL srcURL = input[i];
                String name = URLUtil.getRawBaseName(srcURL);
                // A URL without a base name falls back to an empty child name.
                if (name != null) {
                    name = URIComponent.decode(name);
                } else {
                    name = "";
                }
                File dst = new File(output, name);

                copyFile(srcURL, dst, console);
            }
        } else if (input.length == 1) {
            URL srcURL = input[0];

            if (isDirectory) {
                String name = URLUtil.getRawBaseName(srcURL);
                if (name != null) {
                    name = URIComponent.decode(name);
                } else {
                    name = "";
                }
                File dst = new File(output, name);

                copyFile(srcURL, dst, console);
            } else {
                // A single resource with a destination that is not a directory is copied to that
                // exact path; zero resources copy nothing.
                copyFile(srcURL, output, console);
            }
        }

        return null;
    }

    /**
     * Returns the URLs named by path relative to configURL: as many as the glob matches for a
     * local file, one for any other URL, or one per token of a list file.
     */
    private final static URL[] listResources(URL configURL, String path)
            throws Exception {
        URL base = configURL;

        // A leading '@' means that path points to a list of resources.
        boolean follow = false;

        // A lone "@" is too short to count as a list reference and is taken as an ordinary path.
        if (path.startsWith("@") && path.length() > 1) {
            follow = true;
            path = path.substring(1);
        }

        URL abs = XMLCatalogs.resolveURI(path, base);

        if (!follow) {
            File absFile = FileUtil.urlToFile(abs);
            if (absFile != null) {
                String absDir = absFile.getParent();
                String baseName = URLPathUtil.baseName(path);
                baseName = URIComponent.decode(baseName);

                // The parent comes from the resolved file, but the base name comes from the
                // original path, decoded, so the pattern written in path is what glob receives.
                absFile = new File(absDir, baseName);
                File[] absFiles = glob(absFile);

                URL[] urls = new URL[absFiles.length];
                for (int i = 0; i < absFiles.length; ++i) {
                    urls[i] = FileUtil.fileToURL(absFiles[i]);
                }
                return urls;
            } else {
                // A URL that does not map to a local file is not globbed, so the resolved URL is
                // returned as the only resource.
                return new URL[] { abs };
            }
        }

        String text = FileUtil.loadString(abs);
        ArrayList list = new ArrayList();

        // The list file is split on whitespace, and each token is resolved against the list's own
        // URL. So "@res/list.txt" containing "a.css img/b.png" yields res/a.css and res/img/b.png.
        StringTokenizer st = new StringTokenizer(text);

        while (st.hasMoreTokens()) {
            path = st.nextToken();
            // XXX IS THIS CORRECT?
            URL url = new URL(abs, path);
            list.add(url);
        }

        URL[] urls = new URL[list.size()];
        list.toArray(urls);

        return urls;
    }
}
