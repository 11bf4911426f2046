/*
 * Declares, under part id browseFilesAction, checking and performing file browsing at a URL.
 */
package com.obdelio.xmleditapp.kit;

import java.net.URL;

public interface BrowseFilesService
{
    public static final String PART_ID = "browseFilesAction";

    boolean canBrowseFiles(URL url);

    boolean browseFiles(URL url);
}
