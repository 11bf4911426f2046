/*
 * Shows an image preview, using fetchPreview's result when it has one and otherwise starting a
 * SwingWorker that builds the preview off the event thread. The worker first publishes a shared
 * working icon, then caches and shows the finished preview. Both steps display an image only if
 * the panel's current URL still equals the worker's URL, so an older job cannot replace a newer
 * preview. Each preview call cancels the previous worker.
 */
package com.obdelio.guiutil;

import java.awt.Image;
import java.net.URL;
import java.util.List;

import javax.swing.SwingWorker;

/**
 * Replacement for ImagePreview providing asynchronous preview retrieval.
 * Useful (a) when there are many images to be displayed in the preview panel
 * and (b) when creating the preview may be slow.
 */
public final class AsyncImagePreview extends ImagePreview {
    private PreviewLoader previewLoader;
    /**
     * Shared by all instances and loaded once, by the first constructor call.
     */
    private static Image workingIcon;
    
    private final class PreviewLoader extends SwingWorker<Image, Image> {
        // The passed URL.
        public final URL url;
        
        private final PreviewFactory factory;
        private final int size;
        
        public PreviewLoader(URL url) {
            this.url = url;
            
            // The factory and size are captured when the worker is created, so it works with the
            // values current at that moment.
            this.factory = ImagePreview.previewFactory;
            this.size = ImagePreview.previewSize;
        }
        
        //--------------------------------------------------------------------
        // SwingWorker
        
        public Image doInBackground() {
            Image preview = null;
            
            // A null result means the factory cannot preview this URL: no working icon is
            // published and the result is null.
            Object obj = factory.canCreatePreview(url);
            if (obj != null) {
                publish(workingIcon);
                preview = factory.createPreview(obj, url, size, size);
            }
            
            return preview;
        }
        
        protected void process(List<Image> images) {
            // Only the first image is used; doInBackground publishes at most once.
            if (images.size() > 0)
                showPreview(url, images.get(0));
        }
        
        private void showPreview(URL url, Image preview) {
            // If not equal, do not alter the *current* image preview!
            if (previewImageURL != null && previewImageURL.equals(url)) {
                previewImage = preview;
                repaint();
            }
        }
        
        protected void done() {
            Image preview = null;
            
            try {
                // get() throws if the task was cancelled or failed. Preview then stays null and is
                // not cached.
                preview = get();
            } catch (Exception e) {
            }
            
            // The preview is cached only if the preview size has not changed since this worker
            // started.
            if (preview != null && size == ImagePreview.previewSize)
                ImagePreview.cachePreview(url, preview);
            
            showPreview(url, preview);
        }
    };
    
    public AsyncImagePreview() {
        if (workingIcon == null)
            workingIcon = ImageResource.get(AsyncImagePreview.class,
                                            "working.png");
    }
    
    // Override
    protected void preview(URL previewImageURL) {
        this.previewImageURL = previewImageURL;
        this.previewImage = null;
        
        if (previewLoader != null) {
            // cancel(false) does not interrupt a running createPreview; the URL check in
            // showPreview discards its late result.
            previewLoader.cancel(false);
            previewLoader = null;
        }
        
        if (previewImageURL != null) {
            previewImage = fetchPreview(previewImageURL);
            
            if (previewImage == null) {
                previewLoader = new PreviewLoader(previewImageURL);
                previewLoader.execute();
            }
        }
        
        // This repaint shows the fetched preview, or an empty preview until the worker publishes
        // the working icon.
        repaint();        
    }
}
