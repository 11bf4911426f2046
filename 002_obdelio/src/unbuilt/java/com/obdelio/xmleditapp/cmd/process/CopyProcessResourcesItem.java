/*
 * Copies one or more resources, located relative to the process command's configuration URL, to a
 * file or directory resolved against the base directory. execute picks the source path, taking a
 * non-blank system property when one is set for this resource and srcPath otherwise, and
 * substitutes arguments into both paths. listResources then turns the source into URLs: a glob
 * over a local file path, a single non-file URL, or, with a leading "@", the lines of a list file.
 * Several sources need an existing destination directory. A single source goes into a directory
 * under its base name, or is written to the destination path itself. The property name is computed
 * once and then cached in resourceProperty.
 */
package com.obdelio.xmleditapp.cmd.process;

import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xmledit.edit.Commands;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;

/**
 * <code>copyProcessResources</code>.
 * <p>
 * The source path may be an URL (relative to the configuration URL of
 * the process command).
 * <p>
 * If system property "CMDNAME.resource.RESNAME" exists and is not empty,
 * its value is used instead of srcPath.
 */
public final class CopyProcessResourcesItem extends ProcessCommandItem {
    private String srcPath;
    private String dstPath;
    private String resourceName = null;
    /**
     * Name of the overriding system property, built on the first call of getCustomResource. It
     * stays null while Commands.getName returns null, so the build is tried again on each call.
     */
    private String resourceProperty = null;

    public CopyProcessResourcesItem(String srcPath, String dstPath, 
                                    String resourceName) {
        this.srcPath = srcPath;
        this.dstPath = dstPath;
        this.resourceName = resourceName;
    }

    public String getSourcePath() { return srcPath; }

    public String getDestinationPath() { return dstPath; }

    public String getResourceName() { return resourceName; }

    public String execute(Document doc, File baseDir,
                          String[] args, String argDelimiter, 
                          String[] argIndexDelimiters, Console console)
        throws Exception {
        // The property value replaces srcPath, but it still goes through the same argument
        // substitution below.
        String srcPath0 = getCustomResource();
        if (srcPath0 == null) { srcPath0 = srcPath; }
        srcPath0 = substitute(srcPath0, args, argDelimiter,
                              argIndexDelimiters);
        String dstPath0 = substitute(dstPath, args, argDelimiter,
                                     argIndexDelimiters);
        console.showMessage(Msg.msg("copyingProcessRessources", srcPath0, dstPath0),
                            Console.MessageType.INFO);

        // The array may be empty, for example when the glob matches nothing or the list file has
        // only comments. Neither branch below then runs, and the command succeeds without copying.
        URL[] srcFile = listResources(processCommand.getConfigurationURL(), srcPath0);
        File dstFile = resolve(dstPath0, baseDir);
        // isDirectory is also false when the destination does not exist yet, so a single source is
        // then copied to that path as a file.
        boolean dstIsDir = dstFile.isDirectory();

        // Several sources cannot share one destination file name, so they need a directory to land
        // in.
        if (srcFile.length > 1) {
            if (!dstIsDir) {
                throw new ProcessCommandItemException(Msg.msg("cannotCopyToNonDir", dstFile));
            }

            for (int i = 0; i < srcFile.length; ++i) {
                URL src = srcFile[i];
                String base = URLUtil.getBaseName(src);
                // Falls back to an empty name so that new File never receives a null child.
                if (base == null) { base = ""; }
                File dst = new File(dstFile, base);

                copyFile(src, dst, console);
            }
        } else if (srcFile.length == 1) {
            URL src = srcFile[0];

            if (dstIsDir) {
                String base = URLUtil.getBaseName(src);
                if (base == null) { base = ""; }
                File dst = new File(dstFile, base);

                copyFile(src, dst, console);
            } else {
                copyFile(src, dstFile, console);
            }
        }

        return null;
    }

    /**
     * Returns the trimmed value of the property "<command name>.resource.<resourceName>", or null
     * when there is no resource name, no command name, or no usable value. For example, command
     * "pub" with resource "css" reads "pub.resource.css".
     */
    private String getCustomResource() {
        if (resourceName == null) { return null; }

        if (resourceProperty == null) {
            String prefix = Commands.getName(processCommand);
            if (prefix != null) {
                StringBuilder buf = new StringBuilder(prefix);
                buf.append(".resource.");
                buf.append(resourceName);
                resourceProperty = buf.toString();
            }
        }
        
        if (resourceProperty == null) { return null; }

        String value = System.getProperty(resourceProperty);

        if (value != null) {
            value = value.trim();
            // A blank or whitespace-only value counts as unset, so srcPath is used.
            if (value.length() == 0) { value = null; }
        }

        return value;
    }

    /**
     * Without "@", the resolved path is treated as a glob when it is a local file, or returned as
     * a single URL when it is not. With "@", the path names a list of resources, one per line.
     */
    private static final URL[] listResources(URL baseURL, String resourcePath) 
        throws Exception {
        boolean expand = false;

        // A lone "@" is not taken as the list marker and stays a literal path.
        if (resourcePath.startsWith("@") && resourcePath.length() > 1) {
            expand = true;
            resourcePath = resourcePath.substring(1);
        }

        URL url = XMLCatalogs.resolveURI(resourcePath, baseURL);

        if (!expand) {
            // For local files the last segment of resourcePath, as written, is globbed inside the
            // parent directory of the resolved file.
            File file = URLUtil.urlToFile(url);
            if (file != null) {
                String baseName = URIComponent.getBaseName(resourcePath);

                String parent = file.getParent();
                File[] fileList = glob(new File(parent, baseName));
                URL[] urlList = new URL[fileList.length];
                for (int i = 0; i < fileList.length; ++i) {
                    urlList[i] = FileUtil.fileToURL(fileList[i]);
                }

                return urlList;
            } else {
                // Non-file URLs are not expanded and are copied as a single resource.
                return new URL[] { url };
            }
        }

        // The list file is read as UTF-8. Each remaining line is resolved against the list file's
        // own URL, so "img/a.png" in ".../res/list.txt" becomes ".../res/img/a.png".
        String s = URLUtil.loadString(url, "UTF-8");
        ArrayList list = new ArrayList();

        String[] lines = StringUtil.split(s, '\n');

        for (int i = 0; i < lines.length; ++i) {
            // trim also strips the '\r' left by CRLF line ends after splitting on '\n'.
            String line = lines[i].trim();
            if (line.length() == 0 || line.startsWith("#")) { continue; }

            list.add(new URL(url, line));
        }

        URL[] urls = new URL[list.size()];
        list.toArray(urls);

        return urls;
    }
}
