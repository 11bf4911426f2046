/*
 * Busy indicator that draws one of eight images centred in the component. Each progress() call
 * advances one frame, wrapping back to the first. progress may be called from any thread; off the
 * event thread it blocks in invokeAndWait until run has advanced and painted. reset hides the
 * image until the next progress. The first constructed instance loads the images and their size,
 * and all instances share them.
 */
package com.obdelio.xmleditapp.xkit.part;

import com.obdelio.guiutil.ImageResource;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

final class ProgressIndicator extends JComponent implements Runnable
{
    private int imageIndex;

    /**
     * Static and shared, filled by the first constructor call.
     */
    private static Image[] images;
    private static Dimension imageSize;

    public ProgressIndicator()
    {
        if (images == null) {
            images = new Image[8];
            for (int i = 0; i < images.length; ++i) {
                images[i] = ImageResource.get(ProgressIndicator.class,
                                              "progress" + (1 + i) + ".png");
            }

            // Sizing and centring use the first frame's dimensions for every frame.
            imageSize = new Dimension(ImageResource.getImageWidth(images[0]),
                                      ImageResource.getImageHeight(images[0]));
        }

        // -1 means paintComponent draws nothing.
        imageIndex = -1;
    }

    public void reset()
    {
        // Nothing is drawn until the next progress().
        imageIndex = -1;

        // paintImmediately paints synchronously, so the change shows even while the event thread
        // is busy with lengthy work.
        paintImmediately(0, 0, getWidth(), getHeight());
    }

    public void progress()
    {
        try {
            if (SwingUtilities.isEventDispatchThread()) {
                run();
            } else {
                // Blocks the caller until the frame has been painted. Interruption and invocation
                // exceptions are swallowed.
                SwingUtilities.invokeAndWait(this);
            }
        } catch (Exception ignored) {
        }
    }

    // Invoked in the AWT event thread.
    @Override
    public void run()
    {
        imageIndex++;
        // Wraps around: with 8 images, index 7 becomes 8 and is reset to 0.
        if (imageIndex == images.length) {
            imageIndex = 0;
        }

        paintImmediately(0, 0, getWidth(), getHeight());
    }

    @Override
    public Dimension getMinimumSize()
    {
        return imageSize;
    }

    @Override
    public Dimension getPreferredSize()
    {
        return imageSize;
    }

    @Override
    public void paintComponent(Graphics g)
    {
        if (imageIndex >= 0) {
            int w = getWidth();
            int h = getHeight();
            // Centres the frame. For example, a 40-pixel-wide component and a 16-pixel image give
            // x = (40 - 16) / 2 = 12.
            ImageResource.drawImage(g,
                                    images[imageIndex],
                                    (w - imageSize.width) / 2,
                                    (h - imageSize.height) / 2);
        }
    }
}
