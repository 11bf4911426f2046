package com.obdelio.xmleditapp.kit.part;

import com.obdelio.helperapps.HelperApplications;
import com.obdelio.util.FileUtil;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xmleditapp.app.ScanFiles;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppAction;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Opens documentation in the default viewer, resolving its location once and caching the URL.
 */
public class ShowDocumentationAction extends AppAction
{
    /**
     * Specifies the location of the documentation to show.
     *
     * <pre>
     * <b>var&nbsp;location_t:</b>
     *   String
     *
     * <b>default:</b>
     *   null
     *
     * <b>description:</b>
     *
     * Specifies the location of the documentation to show. This can be
     * either:
     * <ul>
     *   <li>an absolute URL,
     *   </li>
     *   <li>or a URL relative to the installation directory's doc
     *     sub-directory (e.g. <tt>ug_users/toc.html</tt>),
     *   </li>
     *   <li>or a resource URI found in XML catalogs.
     *   </li>
     * </ul>
     * </pre>
     *
     * @see #getLocation
     */
    private String location;

    private URL url;

    public ShowDocumentationAction()
    {}

    /**
     * Specifies the location of the documentation to show.
     *
     * @see #location
     * @see #getLocation
     */
    public void setLocation(String location)
    {
        this.location = location;
    }

    /**
     * Returns the location of the documentation to show.
     *
     * @see #location
     * @see #setLocation
     */
    public String getLocation()
    {
        return location;
    }

    public void doIt()
    {
        // The resolved URL is cached, so a later setLocation has no effect once doIt has
        // succeeded.
        if (url == null && location != null) {
            try {
                // XML catalogs are tried first; a malformed location just falls through to the
                // install-directory lookup.
                url = XMLCatalogs.resolveURI(location, null);
            } catch (MalformedURLException ignored) {
                // Ignored.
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

    // -------------------------------------------------------------------------
    // Documentation URL utilities
    // -------------------------------------------------------------------------

    public static URL toDocumentationURL(String location, App app)
    {
        String slash = "/";
        String relative = "doc" + slash + location;

        File f = null;

        String path = relative;
        // The URL-style slash is kept in relative for the online URL; only the file path uses the
        // platform separator.
        if (File.separatorChar != slash.charAt(0)) {
            path = relative.replace(slash.charAt(0), File.separatorChar);
        }

        File dir = ScanFiles.installDir();

        if (dir != null && dir.isDirectory()) {
            if (SystemUtil.IS_MAC_OS) {
                // On macOS, look for the doc directory in the install
                // directory and then in each of its ancestors.
                while (dir != null) {
                    f = new File(dir, path);
                    if (f.isFile()) {
                        break;
                    }

                    dir = dir.getParentFile();
                }
            } else {
                f = new File(dir, path);
            }

            // Also covers macOS when no ancestor contains the file: f then holds the last path
            // tried, which is not a file.
            if (!f.isFile()) {
                f = null;
            }
        }

        URL url = null;

        if (f == null) {
            // Not installed locally: fall back to the online documentation.
            try {
                url = URLUtil.createURL(
                    "http://downloads.example/editor/_distrib/" + relative);
            } catch (MalformedURLException ignored) {
                // Ignored.
            }
        } else {
            url = FileUtil.fileToURL(f);
        }

        return url;
    }
}
