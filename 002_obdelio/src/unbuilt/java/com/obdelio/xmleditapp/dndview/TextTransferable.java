/*
 * Wraps a dropped or pasted string as an AWT Transferable that always offers it as plain text,
 * adds a URI-list flavor when URLUtil.createURL accepts the string, and adds a one-file list
 * flavor when that URL also maps to a File. The constructor fixes url and file once.
 * getTransferDataFlavors builds the flavor list from those fields, isDataFlavorSupported scans
 * that list, and getTransferData answers each flavor from the same fields.
 */
package com.obdelio.xmleditapp.dndview;

import com.obdelio.util.ArrayUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xmledit.cmd.select.URIListDataFlavor;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

// Transferable for text (Strings). A text may contain a URL.
final class TextTransferable implements Transferable
{
    public final String text;

    // If `text` contains a URL, `url` is this URL; otherwise `url` is `null`.
    //
    // If `text` contains a file URL, `file` is the corresponding File
    // instance; otherwise `file` is `null`.

    public final URL url;
    public final File file;

    public TextTransferable(String text)
    {
        this.text = text;
        // The string flavor always exists.

        URL url = null;
        File file = null;
        // Both calls share one try, so if urlToFile throws after createURL succeeded, url keeps
        // its value and only file stays null; the swallowed exception leaves a plain text
        // transfer.
        try {
            url = URLUtil.createURL(text);
            // May throw a MalformedURLException.

            file = URLUtil.urlToFile(url);
            // May throw a MalformedURLException.

        } catch (MalformedURLException e) {
        }

        this.url = url;
        this.file = file;
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor)
    {
        DataFlavor[] flavors = getTransferDataFlavors();
        for (int i = 0; i < flavors.length; ++i) {
            // Compares with DataFlavor.match rather than by reference, so an equivalent flavor
            // object from the caller is accepted.
            if (flavors[i].match(flavor)) {
                return true;
            }
        }

        return false;
    }

    private DataFlavor[] dataFlavors;

    @Override
    public DataFlavor[] getTransferDataFlavors()
    {
        // The array is built once and cached, which works because url and file are final. Its
        // order is string, then URI list, then file list, giving one to three flavors.
        if (dataFlavors == null) {
            dataFlavors =
                new DataFlavor[] {DataFlavor.stringFlavor};

            if (url != null) {
                dataFlavors = ArrayUtil.append(
                    dataFlavors, URIListDataFlavor.INSTANCE);
            }

            if (file != null) {
                dataFlavors = ArrayUtil.append(
                    dataFlavors, DataFlavor.javaFileListFlavor);
            }
        }

        return dataFlavors;
    }

    @Override
    public Object getTransferData(DataFlavor flavor)
        throws UnsupportedFlavorException, IOException
    {
        Object data = null;
        // The file list is recognised by type, while the other two flavors must be equal to the
        // exact instances offered.
        if (flavor.isFlavorJavaFileListType()) {
            if (file != null) {
                ArrayList<File> files = new ArrayList<File>();
                files.add(file);
                data = files;
            }
        } else if (flavor.equals(URIListDataFlavor.INSTANCE)) {
            if (url != null) {
                data = url.toExternalForm();
            }
        } else if (flavor.equals(DataFlavor.stringFlavor)) {
            data = text;
        }

        // Reached both for unknown flavors and for a known flavor whose backing field is null.
        if (data == null) {
            throw new UnsupportedFlavorException(flavor);
        }

        return data;
    }
}
