/*
 * Draws an eight-frame spinner that advances one frame per progress call and is hidden after
 * reset. Frames and their size are loaded once into static fields shared by all instances, sized
 * from the first image. Painting is done synchronously on the event dispatch thread, so a worker
 * thread calling progress waits until the frame is drawn.
 */
package com.obdelio.xmleditapp.app.part;

import com.obdelio.guiutil.ImageResource;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

final class ProgressIndicator extends JComponent implements Runnable {
    /**
     * -1 means no frame is drawn; 0 to 7 selects the frame.
     */
    private int imageIndex;
    private static Image[] images;
    private static Dimension imageSize;

    public ProgressIndicator() {
        // Frames load only on first construction; later instances reuse the static arrays.
        if (images == null) {
            images = new Image[8];
            for (int i = 0; i < images.length; ++i) {
                images[i] = ImageResource.get(
                    ProgressIndicator.class, "progress" + (1 + i) + ".png");
            }

            imageSize = new Dimension(
                images[0].getWidth(null), images[0].getHeight(null));
        }

        imageIndex = -1;
    }

    public void reset() {
        imageIndex = -1;
        paintImmediately(0, 0, getWidth(), getHeight());
    }

    public void progress() {
        // Run "repaint" in the Swing event dispatch thread.
        try {
            if (SwingUtilities.isEventDispatchThread()) {
                run();
            } else {
                // invokeAndWait blocks the caller until the frame is painted, and any exception
                // from it is ignored.
                SwingUtilities.invokeAndWait(this);
            }
        } catch (Exception e) {
            // Ignore.
        }
    }

    public void run() {
        // Wraps after the last frame: index 7 goes back to 0.
        ++imageIndex;
        if (imageIndex == images.length) {
            imageIndex = 0;
        }
        paintImmediately(0, 0, getWidth(), getHeight());
    }

    public Dimension getMinimumSize() {
        return imageSize;
    }

    public Dimension getPreferredSize() {
        return imageSize;
    }

    public void paintComponent(Graphics g) {
        if (imageIndex >= 0) {
            int w = getWidth();
            int h = getHeight();
            // Centers the frame; for example, a 40-pixel-wide component with a 16-pixel image
            // draws at x = 12.
            g.drawImage(images[imageIndex], (w-imageSize.width)/2,
                        (h-imageSize.height)/2, null);
        }
    }
}
