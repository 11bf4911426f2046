/*
 * Copies process resources, located relative to the process command's configuration URL, to a
 * destination resolved against the work directory. The source is normally srcPath, but a system
 * property named from the command name and resourceName can replace it; in that case the srcPath
 * resources are also copied, beside the destination, under a "__stock_" prefixed name.
 * listResources turns a source string into URLs, either as files matched by glob next to the
 * resolved location or, with a leading "@", as the lines of a list file, and copyFiles maps those
 * URLs onto a file or a directory.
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

public final class CopyProcessResourcesItem extends ProcessCommandItem
{
    /**
     * Holds alternate resources and a property name; execute does not read it, and only getInfo
     * exposes it.
     */
    public final static class Info
    {
        public AlternateResource alternateResourceList[];
        public String alternateResourcesProperty;
    };

    private String srcPath;
    private String dstPath;
    private String resourceName;
    private Info info;

    // Name of the system property which may specify a custom resource.
    // Computed lazily.
    private String resourceProperty;

    public CopyProcessResourcesItem(String srcPath, String dstPath,
        String resourceName, Info info)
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

    // override
    public String execute(
        Document doc, File workDir,
        String[] args,
        String allArgs,
        String[] vars,
        Console console) throws Exception
    {
        // A non-null custom value replaces srcPath as the source, and stock keeps the substituted
        // srcPath so those resources are copied as well.
        String custom = getCustomResource();
        String stock = null;
        if (custom == null) {
            custom = srcPath;
        } else {
            stock = substitute(srcPath, args,
                allArgs, vars);
        }
        custom = substitute(custom, args,
            allArgs, vars);
        String dst = substitute(dstPath, args,
            allArgs, vars);

        console.showMessage(Msg.msg("copyingProcessRessources",
            custom, dst), Console.MessageType.INFO);

        // Sources resolve against the configuration URL, not workDir; only the destination is
        // resolved against workDir.
        URL src[] = listResources(processCommand.getConfigurationURL(),
            custom); 
        File dstFile = resolve(dst, workDir);

        copyFiles(src, dstFile, console);

        if (stock != null) {
            src = listResources(processCommand.getConfigurationURL(), stock);

            // Made absolute so a bare name still has a parent; e.g. dst "out/style.css" gets its
            // stock copy at "out/__stock_style.css".
            dstFile = dstFile.getAbsoluteFile();
            File parent = dstFile.getParentFile();
            String name = dstFile.getName();
            dstFile = new File(parent, "__stock_" + name);
            copyFiles(src, dstFile, console);
        }

        return null;
    }

    private void copyFiles(URL src[], File dstFile, Console console)
        throws Exception
    {
        // Several sources need an existing directory and are copied under their URL base names. A
        // single source goes into a directory under its base name, or otherwise to dstFile itself.
        // An empty list copies nothing and raises no error.
        boolean dir = dstFile.isDirectory();
        if (src.length > 1) {
            if (dir) {
                String baseName;
                for (int i = 0; i < src.length; ++i) {
                    baseName = URLUtil.getBaseName(src[i]);
                    // With an empty base name, new File(dstFile, "") names the directory itself.
                    if (baseName == null) {
                        baseName = "";
                    }
                    copyFile(src[i], new File(dstFile, baseName), console);
                }
            } else {
                throw new ProcessCommandItemException(
                    Msg.msg("cannotCopyToNonDir", dstFile));
            }
        } else if (src.length == 1) {
            if (dir) {
                String baseName = URLUtil.getBaseName(src[0]);
                if (baseName == null) {
                    baseName = "";
                }
                copyFile(src[0], new File(dstFile, baseName), console);
            } else {
                copyFile(src[0], dstFile, console);
            }
        }
    }

    /**
     * Returns the trimmed property value, or null when resourceName is null, the command has no
     * name, or the property is unset or blank; e.g. command "xslt" and resource "css" read the
     * property "xslt.resource.css".
     */
    private String getCustomResource()
    {
        if (resourceName == null) {
            return null;
        }

        // The property name is built once and cached; if the command has no name it stays null and
        // is retried on the next call.
        if (resourceProperty == null) {
            String name = Commands.getName(processCommand);
            if (name != null) {
                StringBuilder buffer = new StringBuilder(name);
                buffer.append(".resource.");
                buffer.append(resourceName);
                resourceProperty = buffer.toString();
            }
        }

        if (resourceProperty == null) {
            return null;
        }

        String value = System.getProperty(resourceProperty);
        if (value != null) {
            value = value.trim();
            if (value.length() == 0) {
                value = null;
            }
        }

        return value;
    }

    private static final URL[] listResources(URL baseURL, String resource)
        throws Exception
    {
        boolean listResourceValues = false;
        // A lone "@" is not taken as the list prefix, so it is resolved as a plain location.
        if (resource.startsWith("@") && resource.length() > 1) {
            listResourceValues = true;
            resource = resource.substring(1);
        }

        URL url = XMLCatalogs.resolveURI(resource, baseURL);

        if (!listResourceValues) {
            // For a local file, the base name of the original resource string is joined to the
            // resolved file's parent and passed to glob, so one pattern may match several files; a
            // non-file URL is returned as the only entry.
            File file = URLUtil.urlToFile(url);
            if (file != null) {
                // list matching files
                File dir = new File(file.getParent(),
                    URIComponent.getBaseName(resource));
                File files[] = glob(dir);
                URL files_url[] = new URL[files.length];
                for (int i = 0; i < files.length; ++i) {
                    files_url[i] = FileUtil.fileToURL(files[i]);
                }
                return files_url;
            } else {
                return new URL[] { url };
            }
        } else {
            // The list is read as UTF-8; each trimmed line that is not blank and does not start
            // with # becomes a URL resolved against the list file, e.g. line "a.css" in
            // "@res/list.txt" gives res/a.css.
            String string = URLUtil.loadString(url, "UTF-8");

            ArrayList list = new ArrayList();
            String lines[] = StringUtil.split(string, '\n');
            for (int i = 0; i < lines.length; ++i) {
                String line = lines[i].trim();
                if (line.length() != 0 && !line.startsWith("#")) {
                    list.add(URLUtil.createURL(url, line));
                }
            }
            URL files_url[] = new URL[list.size()];
            list.toArray(files_url);
            return files_url;
        }
    }
}
