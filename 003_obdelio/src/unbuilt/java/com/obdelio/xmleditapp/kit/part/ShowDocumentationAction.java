/*
 * Opens a documentation page, given as a location string, in the default viewer. The location is
 * first resolved through the XML catalogs; failing that, it is looked up as a file under the
 * installation's doc directory, and if no such file exists it is appended to a fixed web address.
 * The resulting URL is kept in url, so later calls reuse it without resolving again.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.helperapps.HelperApplications;
import com.obdelio.util.FileUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppAction;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public final class ShowDocumentationAction extends AppAction
{
    private String location;
    private URL url;

    public ShowDocumentationAction()
    {}

    public void setLocation(String location)
    {
        this.location = location;
    }

    public String getLocation()
    {
        return location;
    }

    public void doIt()
    {
        // Resolution runs only while no URL is stored; a null location leaves url null and nothing
        // is shown.
        if (url == null && location != null) {
            try {
                // If location is XML catalog ID or system ID, then url
                // becomes non-null.
                url = XMLCatalogs.resolveURI(location, null);
            } catch (MalformedURLException x) {
                // Ignore.
            }
            if (url == null) {
                url = toDocumentationURL(location, app);
            }
        }
        if (url != null) {
            HelperApplications.invokeDefaultViewer(url, app.getDialogParent());
        }
    }
    
    public void updateEnabled()
    {}

    public static URL toDocumentationURL(String location, App app)
    {
        File file = null;

        File dir = app.getInstallSubdirectory("doc");
        if (dir != null) {
            String path = location;
            // Locations use '/' separators and are converted on platforms with another separator,
            // so a/b.html becomes a\b.html where the separator is a backslash.
            if (File.separatorChar != '/') {
                path = path.replace('/', File.separatorChar);
            }            
            file = new File(dir, path);
            // Only an existing regular file counts; otherwise the web address is built instead.
            if (!file.isFile()) {
                file = null;
            }
        }

        URL url = null;

        if (file == null) {
            try {
                url = URLUtil.createURL("http://www.vendor.example/xmleditor/_distrib/doc/" + location);
            } catch (MalformedURLException x) {
                // Ignore.
            }
        } else {
            url = FileUtil.fileToURL(file);
        }
        
        return url;
    }
}
