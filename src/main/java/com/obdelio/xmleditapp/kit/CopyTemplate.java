/*
 * Copies a document template, either a single file or a zip holding a master file plus resources,
 * to a destination URL, and shows an error alert and returns false on any refusal or failure. It
 * first refuses to overwrite the template itself and refuses unwritable or unsupported
 * destinations. A zipped template is unpacked into a temporary directory and walked to build a
 * flat list of alternating source and destination URLs, with the master pair first. That list goes
 * to Upload in one call, and the temporary directory is deleted on both the success and the
 * failure path.
 */
package com.obdelio.xmleditapp.kit;

import com.obdelio.guiutil.Alert;
import com.obdelio.util.FileUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.util.Zip;
import com.obdelio.xmleditapp.vdrive.DriveFactories;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.zip.ZipInputStream;

public final class CopyTemplate 
{
    private CopyTemplate()
    {
    }

    /**
     * Treats the template as zipped only when its extension is zip in any case, e.g. Letter.ZIP;
     * any other extension is copied as one file.
     */
    public static boolean
    copy(App app, URL templateURL, URL destURL)
    {
        boolean zipped = "zip".equalsIgnoreCase(
            URLUtil.getExtension(templateURL));
        return copy(app, templateURL, zipped, destURL);
    }

    public static boolean
    copy(
        App app, URL templateURL, boolean zipped, URL destURL)
    {
        // Checked before anything else, so the template can never be its own copy target.
        if(destURL.equals(templateURL)) {
            Alert.showError(app.getHostComponent(), 
                Msg.msg("willNotOverwriteTemplate", 
                    URLUtil.toLabel(templateURL)));
            return false;
        }

        // Check that we can write at destURL.

        String protocol = destURL.getProtocol();

        // For local files only an existing read-only target is refused: a target that does not
        // exist yet passes, and a null from urlToFile skips the check.
        if("file".equals(protocol)) {
            File dest = URLUtil.urlToFile(destURL);

            if(dest != null && dest.exists() && !dest.canWrite()) {
                Alert.showError(app.getHostComponent(), 
                    Msg.msg("templateCopyNotWriteable", dest));
                return false;
            }

        } else {
            // Other protocols: OK only if registered...

            if(!DriveFactories.isRegisteredProtocol(protocol)) {
                Alert.showError(app.getHostComponent(), 
                    Msg.msg("templateCopyNotPossible", 
                        URLUtil.toLabel(destURL)));
                return false;
            }
        }

        // Filled in pairs: each even index holds a source and the odd index after it holds that
        // source's destination.
        ArrayList<URL> listOfURLs = new ArrayList<URL>();

        File tempDir = null;

        if(zipped) {
            try {
                tempDir = unzipTemplate(templateURL);

                listCompositeTemplate(tempDir, templateURL, 
                    destURL, listOfURLs);
            } catch(Exception e) {
                Alert.showError(app.getHostComponent(), 
                    Msg.msg("cannotCopyCompositeTemplate", 
                        URLUtil.toLabel(templateURL), 
                        ThrowableUtil.reason(e)));
                // unzipTemplate may already have created the directory before listing failed, so
                // it is removed here too.
                if(tempDir != null) {
                    FileUtil.doDeleteFileOrDir(tempDir);
                }
                return false;
            }
        } else {
            listOfURLs.add(templateURL);
            listOfURLs.add(destURL);
        }

        boolean ok = false;
        
        if(listOfURLs.size() >= 2) {
            URL[] listOfTransfers = new URL[listOfURLs.size()];
            listOfURLs.toArray(listOfTransfers);

            // There is one media type slot per pair. Only the first slot, which covers the single
            // file or the master document, is set to XML; the rest stay null. For example, a
            // master plus two resources gives six URLs and three slots.
            String[] xmlMediaTypes = new String[listOfTransfers.length/2];
            xmlMediaTypes[0] = "application/xml";

            ok = Upload.upload(app, 
                listOfTransfers, xmlMediaTypes, false, true, true);
        }

        // Runs whatever Upload returned, so the unpacked files do not outlive this call.
        if(tempDir != null) {
            FileUtil.doDeleteFileOrDir(tempDir);
        }

        return ok;    
    }

    /**
     * createTempFile reserves a unique name by creating an empty file; deleting that file and
     * making a directory with the same name reuses the name. The stream is closed in finally even
     * if unzipping fails, and the half-filled directory is left for the caller to delete.
     */
    private static File
    unzipTemplate(URL templateURL)
        throws IOException
    {
        // Create a temporary directory.
        //
        File dir = File.createTempFile("template", "");
        dir.delete();
        FileUtil.checkedMkdir(dir);

        // Unzip templateURL in dir.
        ZipInputStream in = new ZipInputStream(templateURL.openStream());
        try {
            Zip.unzip(in, dir);
        } finally {
            in.close();
        }

        return dir;
    }

    /**
     * The master is a top-level file whose name without extension matches the zip's, and exactly
     * one must exist; it is copied onto destURL itself. Every other top-level file, and every file
     * in subdirectories, becomes a pair placed relative to the destination's parent. Throws when
     * there is no master or more than one.
     */
    private static void
    listCompositeTemplate(
        File templateDir, URL templateURL, URL destURL, 
        ArrayList<URL> listOfURLs)
        throws IllegalArgumentException, IOException, MalformedURLException
    {
        String templateBaseName = URLUtil.getBaseName(templateURL);
        if(templateBaseName == null) {
            throw new IllegalArgumentException(templateURL.toString());
        }
        // templateBaseName: <something>.zip
        String templateName = URIComponent.setExtension(templateBaseName, null);
        // templateName: <something>

        File master = null; // null -> error
        
        String templateDirPath = templateDir.getPath();
        
        // The trailing separator makes length include the separator, so substring(length) gives a
        // path with no leading separator. For example, /tmp/template7/ is 15 characters, and
        // /tmp/template7/img/a.png becomes img/a.png.
        if(!templateDirPath.endsWith(File.separator)) {
            templateDirPath += File.separator;
        }
        
        int length = templateDirPath.length();
        
        URL destDirURL = URLUtil.getParent(destURL);
        if(destDirURL == null) {
            throw new IllegalArgumentException(destURL.toString());
        }

        File[] files = FileUtil.checkedListFiles(templateDir);

        for(int i = 0; i < files.length; ++i) {
            File file = files[i];

            if(file.isDirectory()) {
                // Subdirectories go through the overload that has no master detection, so a
                // matching name inside one is copied as a plain resource.
                listCompositeTemplate(
                    file, length, destDirURL, listOfURLs);
            } else {
                String baseName = file.getName();

                // setExtension with null strips the extension, so for report.zip both report.xml
                // and report.css count as a master.
                if(FileUtil.setExtension(baseName, null).equals(templateName)) {
                    if(master != null) {
                        // If the template directory contain two or more
                        // <templateName>.<mediaType-specific-extension> files
                        // assume that the template is not a composite 
                        // template.
                        master = null;
                        break;
                    } else {
                        master = file;
                    }
                } else {
                    URL sourceURL = FileUtil.fileToURL(file);
                    listOfURLs.add(sourceURL);

                    String relativePath = file.getPath().substring(length);
                    // URL paths use forward slashes, so the platform separator must be turned into
                    // slashes before resolving.
                    if(File.separatorChar != '/') {
                        // @WindowsOnly
                        relativePath = relativePath.replace(
                            File.separatorChar, '/');
                    }

                    // Resolved against the destination's parent, e.g. parent file:/home/u/ and
                    // img/a.png give file:/home/u/img/a.png.
                    URL destURL2 = new URL(destDirURL, relativePath);
                    listOfURLs.add(destURL2);
                }
            }
        }

        if(master == null) {
            throw new IOException(Msg.msg("badCompositeTemplate",
                    URLUtil.toLabel(templateURL), templateName));
        }

        // Copy master template file to destURL first.
        listOfURLs.add(0, destURL);
        listOfURLs.add(0, FileUtil.fileToURL(master));
    }

    /**
     * Recursive walk that adds a pair for each regular file at any depth. length stays the prefix
     * of the top template directory, so nested files keep their full relative path, such as
     * img/icons/b.png.
     */
    private static void
    listCompositeTemplate(
        File templateDir, int length, 
        URL destDirURL, ArrayList<URL> listOfURLs)
        throws IOException, MalformedURLException
    {
        File[] files = FileUtil.checkedListFiles(templateDir);

        for(int i = 0; i < files.length; ++i) {
            File file = files[i];

            if(file.isDirectory()) {
                listCompositeTemplate(
                    file, length, destDirURL, listOfURLs);
            } else {
                URL sourceURL = FileUtil.fileToURL(file);
                listOfURLs.add(sourceURL);

                String relativePath = file.getPath().substring(length);
                if(File.separatorChar != '/') {
                    // @WindowsOnly
                    relativePath = relativePath.replace(
                        File.separatorChar, '/');
                }

                URL destURL = new URL(destDirURL, relativePath);
                listOfURLs.add(destURL);
            }
        }
    }
}
