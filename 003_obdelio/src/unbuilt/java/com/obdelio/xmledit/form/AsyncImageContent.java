/*
 * Stands in for an image while a background thread builds it. Each instance starts out delegating
 * to one shared working placeholder. Later, initContent runs with the loader's cache, builds the
 * real content, swaps it in under the instance lock and asks the Swing event thread to refresh the
 * viewport. Every ImageContent method locks the instance and forwards to whichever content is
 * current, so callers see either the placeholder or the finished image.
 */
package com.obdelio.xmledit.form;

import com.obdelio.guiutil.ImageResource;
import com.obdelio.util.URLUtil;
import com.obdelio.xmledit.styledgadget.ImageContent;
import com.obdelio.xmledit.styledgadget.ImageContentImpl;

import java.awt.Graphics;
import java.awt.Image;

import javax.swing.SwingUtilities;

final
class AsyncImageContent
    implements ImageContent
{
    private ImageContentBuilder builder;
    private ImageContent content;
    private static ImageContentImpl workingPlaceholder;

    public AsyncImageContent(ImageContentBuilder builder)
    {
        this.builder = builder;

        // The placeholder is loaded on first construction and is then shared by every instance.
        if (workingPlaceholder == null) {
            Image placeholder = ImageResource.get(AsyncImageContent.class,
                                                  "working.png");

            workingPlaceholder = new ImageContentImpl
                (placeholder,
                 ImageContent.Role.PLACEHOLDER);
        }

        //Shown until the actual content has been built.
        content = workingPlaceholder;
    }

    void initContent(AsyncImageCache imageCache)
    {
        builder.imageCache = imageCache;
        // The build runs before the lock is taken, so painting and size queries keep answering
        // with the placeholder while it works.
        final ImageContent content = builder.build();
        // This is read before the builder is dropped, because the posted refresh still needs it.
        final ImageViewportVP imageViewport = builder.imageViewport;

        // From here on, toString reports the content instead of the URL and mode.
        builder = null; //not needed anymore.

        synchronized (this) {
            this.content = content;
            
            // The refresh is posted only after the new content is visible to the synchronized
            // getters, and it runs later on the event thread.
            SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        //The viewport may have lost its root in the meantime.
                        if (imageViewport.getRoot() != null) {
                            imageViewport.refresh();
                        }                        
                    }
                });
        }
    }

    //--------------------------------------------------------------------------
    //ImageContent

    public synchronized Role getRole()
    {
        return content.getRole();
    }

    public synchronized Image getImageView()
    {
        return content.getImageView();
    }

    public synchronized int getContentWidth()
    {
        return content.getContentWidth();
    }

    public synchronized int getContentHeight()
    {
        return content.getContentHeight();
    }

    public synchronized void paintContent(Graphics g, int width, int height)
    {
        content.paintContent(g, width, height);
    }

    public void dispose()
    {
        // This only drops the instance from the pending queue. Once the loader thread has taken
        // it, the queue no longer holds it and initContent still runs.
        AsyncImageLoader.remove(this);
    }

    //--------------------------------------------------------------------------
    //Object

    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        sb.append("AsyncImageContent[");

        // The field is copied to a local because initContent can null it on the loader thread
        // between the check and its use.
        ImageContentBuilder builder = this.builder;
        if (builder != null) {
            sb.append("imageURL=");
            sb.append(URLUtil.toLabel(builder.imageURL));

            sb.append(", mode=");
            sb.append(builder.mode);
        } else {
            sb.append("content=");
            sb.append(content);
        }

        sb.append(']');

        return sb.toString();
    }
}
