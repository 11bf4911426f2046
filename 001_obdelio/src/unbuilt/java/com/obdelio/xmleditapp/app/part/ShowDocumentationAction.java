package com.obdelio.xmleditapp.app.part;

import com.obdelio.helperapps.HelperApplications;
import com.obdelio.util.FileUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xmleditapp.app.StandAloneApp;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppAction;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public final class ShowDocumentationAction extends AppAction
{
    private String location;
    private URL url;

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
        if(url == null && location != null) {
            try {
                // A malformed catalog result is ignored; url stays null and the fallback below
                // takes over.
                url = XMLCatalogs.resolveURI(location, null);
            } catch(MalformedURLException ex) {
            }

            if(url == null)
                url = toDocumentationURL(location, (StandAloneApp) app);
        }

        if(url != null)
            HelperApplications.invokeDefaultViewer(url, app.getHostComponent());
    }

    public void updateEnabled()
    {
    }

    public static URL toDocumentationURL(String location, App app)
    {
        File docDir = null;

        if(app != null && app instanceof StandAloneApp) {
            File appDir = ((StandAloneApp) app).getInstallFile("doc");

            if(appDir != null) {
                String loc = location;
                // On a platform whose separator is not '/', "user/index.html" becomes
                // "user\index.html" so the File names the nested path.
                if(File.separatorChar != '/')
                    loc = loc.replace('/', File.separatorChar);

                docDir = new File(appDir, loc);
                // Only an existing regular file counts; a missing path or a directory falls back
                // to the online address.
                if(!docDir.isFile())
                    docDir = null;
            }
        }

        URL url = null;

        if(docDir == null) { // Use the online documentation.
            try {
                // The location is appended unencoded to the fixed base; if the result is
                // malformed, null is returned.
                url = URLUtil.createURL(
                    "http://www.vendor.example/editor/_distrib/doc/" +
                    location);
            } catch(MalformedURLException ex) {
            }
        } else { // Use the locally installed documentation.
            url = FileUtil.fileToURL(docDir);
        }

        return url;
    }
}
