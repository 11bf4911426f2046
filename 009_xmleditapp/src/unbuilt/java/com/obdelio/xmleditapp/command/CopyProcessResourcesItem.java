/*
 * Copies one or more resources found relative to the process configuration into a file or folder
 * under the output folder. execute substitutes the parameters into both paths and expands the
 * source into a URL array with listResources. With several sources, the destination must be an
 * existing folder. A single source goes inside the destination when that is a folder, otherwise to
 * the destination file itself. A source path prefixed with "@" names a text file whose
 * whitespace-separated tokens are the resources, each resolved against that file's URL.
 */
package com.obdelio.xmleditapp.command;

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

public final class CopyProcessResourcesItem extends ProcessCommandItem
{
    private String srcPath;
    private String dstPath;

    public CopyProcessResourcesItem(String srcPath, String dstPath)
    {
        this.srcPath = srcPath;
        this.dstPath = dstPath;
    }

    public String getSourcePath()
    {
        return srcPath;
    }

    public String getDestinationPath()
    {
        return dstPath;
    }

    public String execute(
        Document document, File outFolder,
        String[] paramNames, String[] paramValues,
        Console console)
        throws Exception
    {
        String resSrcPath = 
            ProcessCommandItem.substitute(srcPath, paramNames, paramValues);
        String resDstPath = 
            ProcessCommandItem.substitute(dstPath, paramNames, paramValues);

        console.showMessage(
            Msg.msg("copyingProcessRessources",
                resSrcPath, resDstPath), 0);

        // Sources are resolved against the configuration URL, not the output folder, so relative
        // source paths point at files next to the configuration.
        URL[] srcURLs = 
            listResources(processCommand.getConfigurationURL(), resSrcPath);

        File dstFile = ProcessCommandItem.resolve(resDstPath, outFolder);
        boolean dstIsFolder = dstFile.isDirectory();

        // An empty array falls through both branches, so a pattern that matches nothing copies
        // nothing and raises no error.
        if(srcURLs.length > 1)
        {
            if(!dstIsFolder)
            {
                throw new ProcessCommandItemException(
                    Msg.msg("cannotCopyToNonDir", dstFile));
            }
        
            for(int i = 0; i < srcURLs.length; ++i)
            {
                URL srcURL = srcURLs[i];
                // Each copy keeps the decoded base name of its source URL inside the destination
                // folder.
                File dstChild = new File(dstFile,
                    URIComponent.decode(URLUtil.getRawBaseName(srcURL)));
                ProcessCommandItem.copyFile(srcURL, dstChild, console);
            }
        }
        else if(srcURLs.length == 1)
        {
            URL srcURL = srcURLs[0];

            // With one source, an existing directory receives the file under its source base name;
            // otherwise dstFile itself is the target.
            if(dstIsFolder)
            {
                dstFile = new File(dstFile,
                    URIComponent.decode(URLUtil.getRawBaseName(srcURL)));
            }
            
            ProcessCommandItem.copyFile(srcURL, dstFile, console);
        }

        return null;
    }

    private static final URL[] listResources(URL baseURL, String path)
        throws Exception
    {
        boolean isList = false;

        // A lone "@" is not taken as a list prefix, because the length check requires at least one
        // character after it.
        if(path.startsWith("@") && path.length() > 1)
        {
            path = path.substring(1);
            isList = true;
        }

        URL url = XMLCatalogs.resolveURI(path, baseURL);

        if(!isList)
        {
            // When the resolved URL maps to a local file, the base name of the path is treated as
            // a glob pattern within the parent directory. A URL with no file (null) is returned
            // unexpanded as the only element.
            File f = FileUtil.urlToFile(url);
            if(f != null)
            {
                File[] files = ProcessCommandItem.glob(new File(f.getParent(),
                        URIComponent.decode(URLPathUtil.baseName(path))));

                URL[] urls = new URL[files.length];
                for(int i = 0; i < files.length; ++i)
                {
                    urls[i] = FileUtil.fileToURL(files[i]);
                }
                
                return urls;
            }
            else
            {
                return new URL[] {url};
            }
        }
        else
        {
            // Each whitespace-separated token is resolved relative to the list file's URL, so an
            // entry like images/a.png is looked up beside the list.
            String content = FileUtil.loadString(url, true);
            ArrayList list = new ArrayList();

            StringTokenizer st = new StringTokenizer(content);
            while(st.hasMoreTokens())
            {
                String tok = st.nextToken();
                list.add(new URL(url, tok));
            }

            URL[] urls = new URL[list.size()];
            list.toArray(urls);

            return urls;
        }
    }
}
