/*
 * Recognizes helper commands beginning with "(xxe)" and carries them out inside the running
 * application. It parses an optional -ro flag and exactly one URL or file, drops any fragment, and
 * then activates the document if it is already open or asks the open-document service to open it.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.guiutil.IconResource;
import com.obdelio.helperapps.InternalHelper;
import com.obdelio.util.StringUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.OpenDocumentService;
import com.obdelio.xmleditapp.kit.OpenedDocument;

import java.net.URL;

import javax.swing.Icon;

/**
 * Implementation of an {@link com.obdelio.helperapps.InternalHelper
 * InternalHelper} that supports command <code>(xxe)</code> which
 * allows to open another document in this XXE.
 */
public class InternalHelperImpl implements InternalHelper
{
    public InternalHelperImpl(App app)
    {
        this.app = app;
    }

    public Icon getIcon()
    {
        // The icon is created on first request and cached in the field.
        if(icon == null)
            icon = new IconResource(InternalHelperImpl.class, "openInXXE.png");
        return icon;
    }

    public String getToolTip()
    {
        return Msg.msg("IHI.openInXXE");
    }

    public String getCommandTemplate()
    {
        return "(xxe) \"%U\"";
    }

    public boolean detectCommand(String command)
    {
        return command.startsWith("(xxe)");
    }

    public void executeCommand(String command) throws Exception
    {
        boolean error = false, readOnly = false;
        URL url = null;

        // Options are read until the first argument that is not "-ro"; an unknown dash option is
        // an error. For (xxe) -ro "a.xml", readOnly is true and i = 2 with n = 3, so i + 1 == n
        // and exactly one location follows. A missing or extra argument, or an unresolvable
        // location, produces the usage error.
        String[] args = StringUtil.splitArguments(command);
        if("(xxe)".equals(args[0]))
        {
            int n = args.length, i = 1;
            while(i < n)
            {
                String arg = args[i];
                if("-ro".equals(arg)) {
                    readOnly = true;
                    ++i;
                }
                else {
                    if(arg.startsWith("-"))
                        error = true;
                    break;
                }
            }

            if(!error)
            {
                if(i + 1 != n)
                    error = true;
                else {
                    url = URLUtil.urlOrFile(args[i]);
                    if(url == null)
                        error = true;
                }
            }
        }
        else
            error = true;

        if(error)
            throw new IllegalArgumentException("usage: (xxe) [-ro] URL_or_file");

        // Remove fragment.
        url = URLUtil.setFragment(url, null);

        // The fragment was removed before this lookup, so a URL with an anchor still finds the
        // open document. That document is only activated, and the -ro flag applies only when a new
        // document is opened.
        OpenedDocument odoc = app.getOpenedDocument(url);
        if(odoc != null)
            app.setActiveOpenedDocument(odoc);
        else {
            OpenDocumentService ods = app.getOpenDocumentService();
            if(ods != null)
                ods.openDocument(url, readOnly);
            else
                throw new RuntimeException("internal error: no OpenDocumentService");
        }
    }

    protected App app;
    protected Icon icon;
}
