/*
 * Copies resources to a destination resolved against the working directory. execute takes a custom
 * source from a system property, named from the command name, ".resource." and resourceName, when
 * it is set, and otherwise uses srcPath. It substitutes %-variables in source and destination,
 * lists the matching resource URLs and hands them to copyFiles. Sources resolve against the owning
 * ProcessCommand's configuration URL, so setProcessCommand must have run before execute. When a
 * custom source was used, the stock resources are also copied beside the destination under a
 * "__stock_" prefix.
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
 * Copies a file or a set of files, retrieved from a "custom" location
 * specified by a system property, or else from the "stock" location, to
 * either a file or a directory. When a custom location is used, the stock
 * files are also copied, next to the destination, with a "__stock_" prefix.
 */
public final class CopyProcessResourcesItem extends ProcessCommandItem
{
    /**
     * Additional (optional) information about this item.
     */
    public static final class Info
    {
        /**
         * Alternate resource files.
         */
        public String[] alternateResourceList;

        /**
         * Name of a system property related to alternate resource files.
         */
        public String alternateResourcesProperty;
    }

    /**
     * Stock source spec: it may contain %-variables and glob characters, and it names a list file
     * when it starts with "@".
     */
    private String srcPath;
    private String dstPath;
    private String resourceName;
    private Info info;

    /**
     * Property name built on first use and cached; while the command has no name it stays null and
     * is rebuilt on each call.
     */
    private String resourceProperty;

    public CopyProcessResourcesItem(
        String srcPath, String dstPath, String resourceName, Info info)
    {
        this.srcPath = srcPath;
        this.dstPath = dstPath;
        this.resourceName = resourceName;
        this.info = info;
    }

    public String getSourcePath()
    {
        return srcPath;
    }

    public String getDestinationPath()
    {
        return dstPath;
    }

    public String getResourceName()
    {
        return resourceName;
    }

    public Info getInfo()
    {
        return info;
    }

    public String execute(
        Document document,
        File workingDir, String[] args, String allArgs, String[] vars,
        Console console)
        throws Exception
    {
        // Non-null only when a custom source is configured; srcPath then becomes the stock source
        // copied in a second pass.
        String customResource = getCustomResource();
        String stockResource = null;
        if(customResource != null) {
            stockResource = substitute(srcPath, args, allArgs, vars);
        } else {
            // With no custom source, srcPath takes the custom role and stockResource stays null,
            // so only one copy pass runs.
            customResource = srcPath;
        }

        // A custom value read from the property is substituted as well, so it may use the same
        // %-variables as srcPath.
        customResource = substitute(customResource, args, allArgs, vars);
        String dst = substitute(dstPath, args, allArgs, vars);

        console.showMessage(
            Msg.msg("copyingProcessRessources", customResource, dst),
            Console.MessageType.INFO);

        URL[] customResources =
            listResources(processCommand.getConfigurationURL(), customResource); 
        File dstFile = resolve(dst, workingDir);
        copyFiles(customResources, dstFile, console);

        if(stockResource != null) {
            URL[] stockResources = 
                listResources(processCommand.getConfigurationURL(), stockResource);
            // Made absolute first so getParentFile is not null for a bare name; e.g. destination
            // out/style.css gives out/__stock_style.css.
            dstFile = dstFile.getAbsoluteFile();
            dstFile = new File(dstFile.getParentFile(), "__stock_" + dstFile.getName());
            copyFiles(stockResources, dstFile, console);
        }

        return null;
    }

    /**
     * Picks target names by source count and by whether dst is already a directory. Several
     * sources need an existing directory and keep their base names. One source goes into dst if
     * dst is a directory, and otherwise becomes dst itself. An empty list copies nothing.
     */
    private void copyFiles(URL[] files, File dst, Console console)
        throws Exception
    {
        boolean dstIsDir = dst.isDirectory();

        if(files.length > 1) {
            // Copy to destination directory.

            if(!dstIsDir) {
                throw new ProcessCommandItemException(
                    Msg.msg("cannotCopyToNonDir", dst));
            }

            for(int i = 0; i < files.length; ++i) {
                URL url = files[i];
                String name = URLUtil.getBaseName(url);
                // A URL with no base name falls back to an empty child name rather than null.
                if(name == null) {
                    name = "";
                }

                copyFile(url, new File(dst, name), console);
            }
        } else if(files.length == 1) {
            URL url = files[0];

            if(dstIsDir) {
                // Copy to destination directory.

                String name = URLUtil.getBaseName(url);
                if(name == null) {
                    name = "";
                }

                copyFile(url, new File(dst, name), console);
            } else {
                // Copy to destination file.
                copyFile(url, dst, console);
            }
        }
    }

    /**
     * Returns the trimmed value of property <command name>.resource.<resourceName>, e.g.
     * pdf.resource.css. It returns null when resourceName is unset, the command has no name, or
     * the property is missing or blank.
     */
    private String getCustomResource()
    {
        if(resourceName == null) {
            return null;
        }

        if(resourceProperty == null) {
            String name = Commands.getName(processCommand);
            if(name != null) {
                StringBuilder buf = new StringBuilder(name);
                buf.append(".resource.");
                buf.append(resourceName);

                resourceProperty = buf.toString();
            }
        }
        if(resourceProperty == null) {
            return null;
        }

        String value = System.getProperty(resourceProperty);
        if(value != null) {
            value = value.trim();
            if(value.length() == 0) {
                value = null;
            }
        }

        return value;
    }

    /**
     * Turns a source spec into URLs resolved through XML catalogs against configURL. A lone "@" is
     * not a list marker, because the length must exceed one.
     */
    private static final URL[] listResources(URL configURL, String file)
        throws Exception
    {
        boolean isListed = false;
        if(file.startsWith("@") && file.length() > 1) {
            isListed = true;
            file = file.substring(1);
        }

        URL fileURL = XMLCatalogs.resolveURI(file, configURL);

        if(!isListed) {
            // A spec that maps to a local file is globbed in that file's parent directory. Any
            // other URL is returned alone, unglobbed.
            File f = URLUtil.urlToFile(fileURL);
            if(f != null) {
                // Apply file name globbing.

                String dir = f.getParent();
                // The directory comes from the catalog-resolved file, but the pattern comes from
                // the spec as written.
                String pattern = URIComponent.getBaseName(file);
                File[] files = glob(new File(dir, pattern));

                URL[] result = new URL[files.length];
                for(int i = 0; i < files.length; ++i) {
                    result[i] = FileUtil.fileToURL(files[i]);
                }

                return result;
            } else {
                return new URL[] { fileURL };
            }
        } else {
            // fileURL is resource file containing the list of resource
            // files to process.

            String text = URLUtil.loadString(fileURL, "UTF-8");

            ArrayList<URL> list = new ArrayList<URL>();
            // Lines are split on '\n' only, but trim also drops a trailing '\r', so CRLF list
            // files give the same entries.
            String[] lines = StringUtil.split(text, '\n');
            for(int i = 0; i < lines.length; ++i) {
                file = lines[i].trim();

                // Ignore blank lines and comments.
                if(file.length() != 0 && !file.startsWith("#")) {
                    // Each entry resolves relative to the list file's own URL, not configURL, and
                    // is never globbed.
                    list.add(URLUtil.createURL(fileURL, file));
                }
            }

            URL[] result = new URL[list.size()];
            list.toArray(result);

            return result;
        }
    }
}
