/*
 * Offers a fixed URI array as text/uri-list, as a plain string and, when every URI maps to a local
 * file, as a Java file list. getTransferDataFlavors builds the flavor list and the file array on
 * its first call and reuses them after. getTransferData calls it first, so files is set before
 * being read. Both text flavors return the same CRLF-joined text from URIListDataFlavor.
 */
package com.obdelio.guiutil;

import com.obdelio.util.ArrayUtil;
import com.obdelio.util.URLUtil;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public final class URIListTransferable implements Transferable
{
    /**
     * Null until getTransferDataFlavors runs, and stays null if any URI has no file form.
     */
    private File[] files;

    /**
     * The array given to the constructor, stored as is.
     */
    public final URI[] uris;

    private DataFlavor[] dataFlavors;

    public URIListTransferable(URL url)
    {
        this(new URI[] {URLUtil.urlToURI(url)});
    }

    public URIListTransferable(URI[] uris)
    {
        this.uris = uris;
    }

    // ---------------------------------------------------------------------
    // Implementation of Transferable
    // ---------------------------------------------------------------------

    public boolean isDataFlavorSupported(DataFlavor flavor)
    {
        DataFlavor[] supported = getTransferDataFlavors();
        for (int i = 0; i < supported.length; ++i) {
            if (supported[i].match(flavor)) {
                return true;
            }
        }

        return false;
    }

    public DataFlavor[] getTransferDataFlavors()
    {
        if (dataFlavors == null) {
            dataFlavors = new DataFlavor[] {
                URIListDataFlavor.INSTANCE,
                DataFlavor.stringFlavor };

            int n = uris.length;
            files = new File[n];

            for (int i = 0; i < n; ++i) {
                URI uri = uris[i];
                files[i] = null;

                try {
                    // java.io.File(URI) rejects URIs with a fragment, so those go through a URL
                    // conversion instead.
                    if (uri.getRawFragment() != null) {
                        files[i] = URLUtil.urlToFile(uri.toURL());
                    } else {
                        files[i] = new File(uri);
                    }
                } catch (Exception e) {
                }

                // One URI without a file form drops the file-list flavor for the whole transfer.
                if (files[i] == null) {
                    files = null;
                    break;
                }
            }

            if (files != null) {
                dataFlavors = ArrayUtil.append(
                    dataFlavors, DataFlavor.javaFileListFlavor);
            }
        }

        return dataFlavors;
    }

    public Object getTransferData(DataFlavor flavor)
        throws UnsupportedFlavorException, IOException
    {
        // Initializes files.
        getTransferDataFlavors();

        Object retval = null;

        // URI-list and string requests both get the same text.
        if (flavor.equals(URIListDataFlavor.INSTANCE) ||
            flavor.equals(DataFlavor.stringFlavor)
        ) {
            retval = URIListDataFlavor.uriListToString(uris);
        } else if (flavor.isFlavorJavaFileListType() && files != null) {
            // A new list each call, so changes made by a receiver do not reach files.
            List<File> list = new ArrayList<File>();
            for (File file : files) {
                list.add(file);
            }
            retval = list;
        }

        if (retval == null) {
            // Any flavor not handled above, including a file list when files is null, is refused.
            throw new UnsupportedFlavorException(flavor);
        }

        return retval;
    }
}
