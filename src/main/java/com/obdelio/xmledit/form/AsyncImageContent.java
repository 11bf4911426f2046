/*
 * Stands in for an image that is built later: until initContent runs, every ImageContent call is
 * answered by the content carried over from a previous AsyncImageContent or by a shared "working"
 * placeholder. initContent builds the real content from the ImageContentBuilder, swaps it in under
 * this object's lock and posts a refresh of the image viewport to the Swing event thread. The
 * synchronized accessors read content under the same lock, so each call sees either the earlier
 * content or the finished one.
 */
package com.obdelio.xmledit.form;

import com.obdelio.guiutil.ImageResource;
import com.obdelio.util.URLUtil;
import com.obdelio.xmledit.styledgadget.ImageContent;
import com.obdelio.xmledit.styledgadget.ImageContentImpl;

import java.awt.Graphics;

import javax.swing.SwingUtilities;

final class AsyncImageContent implements ImageContent
{
    public AsyncImageContent(ImageContentBuilder builder, ImageContent content)
    {
        this.builder = builder;
        this.content = null;

        // Taking over the content of a previous AsyncImageContent keeps showing what that instance
        // showed until this one has been built.
        if (content != null && content instanceof AsyncImageContent) {
            this.content = ((AsyncImageContent) content).content;
        }

        if (this.content == null) {
            // The placeholder image is loaded on first need and then shared by every instance.
            if (workingPlaceholder == null) {
                workingPlaceholder = new ImageContentImpl(
                    ImageResource.get(AsyncImageContent.class, "working.png"), 
                    Role.PLACEHOLDER);                
            }
            
            this.content = workingPlaceholder;
        }
    }

    /**
     * Runs once per instance: it consumes the builder and then sets it to null.
     */
    void initContent(AsyncImageCache imageCache)
    {
        this.builder.imageCache = imageCache;
        
        ImageContent content = this.builder.build();
        // The viewport is read before the builder is cleared, because the Runnable still needs it
        // afterwards.
        final ImageViewportVP imageViewport = this.builder.imageViewport;
        // With the builder gone, toString no longer shows the URL and mode.
        this.builder = null;
        
        synchronized(this) {
            this.content = content;
            // The refresh is posted to the Swing event thread, and skipped there if the viewport
            // no longer has a root by then.
            SwingUtilities.invokeLater(new Runnable() { 
                    public void run() {
                        // Ask ImageViewportVP to repaint or re-layout itself. 
                        if (imageViewport.getRoot() != null) {
                            imageViewport.refresh();
                        }
                    }
                });
        }    
    }

    //--------------------------------------------------------------------------
    // ImageContent
    //--------------------------------------------------------------------------

    public synchronized Role getRole()
    {
        return this.content.getRole();
    }

    public synchronized java.awt.Image getImageView()
    {
        return this.content.getImageView();
    }

    public synchronized int getContentWidth() 
    { 
        return this.content.getContentWidth();
    }
    
    public synchronized int getContentHeight() 
    { 
        return this.content.getContentHeight();
    }
    
    public synchronized void paintContent(Graphics g, int x, int y)
    {
        this.content.paintContent(g, x, y);
    }
    
    public void dispose() 
    { 
        // Removes this instance through AsyncImageLoader rather than disposing the wrapped
        // content.
        AsyncImageLoader.remove(this); 
    }

    //--------------------------------------------------------------------------
    
    @Override
    public String toString() 
    {
        StringBuilder buf = new StringBuilder("AsyncImageContent.");
        buf.append(Integer.toHexString(System.identityHashCode(this)));
        
        // Builder details exist only until initContent has run.
        if (this.builder != null) {
            buf.append("[imageURL=");
            buf.append(URLUtil.toLabel(this.builder.imageURL));
            buf.append(", mode=");
            buf.append(this.builder.mode);
            buf.append(']');
        }

        return buf.toString();
    }

    //--------------------------------------------------------------------------

    private ImageContentBuilder builder;
    private ImageContent content;

    private static ImageContentImpl workingPlaceholder;
}
