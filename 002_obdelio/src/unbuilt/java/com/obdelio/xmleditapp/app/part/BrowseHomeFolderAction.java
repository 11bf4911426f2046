package com.obdelio.xmleditapp.app.part;

import com.obdelio.util.FileUtil;
import com.obdelio.util.SystemUtil;
import com.obdelio.xmleditapp.app.ApplicationBase;
import com.obdelio.xmleditapp.kit.LengthyAction;

import java.io.File;
import java.net.URL;

/**
 * I handle the Browse Home Folder menu item.
 * 
 * <p>
 * This folder is opened in the folder browser (the file manager).
 **/
public class BrowseHomeFolderAction extends LengthyAction
{
    public BrowseHomeFolderAction()
    {
        // Resolved once at construction; without a home directory the action remains permanently
        // disabled.
        File homeFolder = SystemUtil.homeDir();
        homeFolderURL = (homeFolder == null) ? 
            null : FileUtil.fileToURL(homeFolder);
    }

    // From LengthyAction.

    protected boolean init()
    {
        return true;
    }

    protected void exec()
    {
        if (homeFolderURL != null) {
            BrowseFilesAction.openFolder((ApplicationBase) app, homeFolderURL);
        }
    }

    public void updateEnabled()
    {
        setEnabled(homeFolderURL != null);
    }

    //-----------------------------------------------------------------

    private final URL homeFolderURL;
}
