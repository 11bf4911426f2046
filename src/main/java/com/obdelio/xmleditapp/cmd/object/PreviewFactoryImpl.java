/*
 * Supplies image previews for ImagePreview by delegating to the image toolkit registered for a
 * URL's file extension. canCreatePreview looks up that toolkit's renderer and returns it as a
 * cookie, and createPreview casts the cookie back and asks the renderer for an image bounded by
 * the item size. Any failure while rendering is printed to standard error and produces a null
 * preview.
 */
package com.obdelio.xmleditapp.cmd.object;

import com.obdelio.guiutil.ImagePreview;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xmledit.imagetoolkit.ImageRenderer;
import com.obdelio.xmledit.imagetoolkit.ImageToolkit;
import com.obdelio.xmledit.imagetoolkit.ImageToolkits;
import com.obdelio.xmledit.imagetoolkit.SizeType;

import java.awt.Image;
import java.net.URL;

final class PreviewFactoryImpl implements ImagePreview.PreviewFactory
{
    public PreviewFactoryImpl() { }
    
    // Implementation of ImagePreview.PreviewFactory
    
    public Object canCreatePreview(URL url)
    {
        // The returned renderer is handed back as the cookie to createPreview. Null means there is
        // no extension or no toolkit.
        String ext = URLUtil.getExtension(url);
        if (ext != null) {
            // Lowercased so that "PNG" and "png" find the same toolkit.
            ext = ext.toLowerCase();

            ImageRenderer imageRenderer = null;
            ImageToolkit toolkit = ImageToolkits.getToolkitForExtension(ext);
            if (toolkit != null) {
                imageRenderer = toolkit.getImageRenderer(url);
            }

            // Still null when no toolkit handles the extension.
            return imageRenderer;
        } else {
            return null;
        }
    }
    
    public Image createPreview(Object previewCookie, URL url,
                               int itemWidth, int itemHeight)
    {
        // The cookie must be the renderer returned by canCreatePreview. A null cookie fails inside
        // the try below and is logged like any other failure.
        ImageRenderer imageRenderer = (ImageRenderer) previewCookie;

        Image preview = null;
        try {
            // Width and height are both passed as SizeType.MAX, so they act as upper bounds rather
            // than exact sizes.
            preview = imageRenderer.createImage(
                url, itemWidth, SizeType.MAX, itemHeight, SizeType.MAX, 
                true, true, 96.0);
        } catch (Throwable thr) {
            System.err.println("ImagePreview: ERROR: cannot load "+url+":\n"+
                               ThrowableUtil.detailedReason(thr));
        }
        
        return preview;
    }
}
//-----------------------------------------------------------------------------
