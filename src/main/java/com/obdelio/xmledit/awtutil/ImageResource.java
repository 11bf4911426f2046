package com.obdelio.xmledit.awtutil;

import java.awt.Component;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.net.URL;

/**
 * <p>
 * Image loader.
 */
public class ImageResource {

    /**
     * Dummy component that exists only because MediaTracker requires one.
     */
    private static Component component = new Component() {
    };
    private static MediaTracker tracker = newMediaTracker();

    static private MediaTracker newMediaTracker() {
        return new MediaTracker(component);
    }

    /**
     * Loads a Image using the Class's class loader. Returns
     * <code>null</code> if resource not found or if image not fully loaded.
     */
    static public Image get(Class theClass, String name) {
        Image image = null;
        // Class.getResource resolves the name relative to the class's package unless it starts
        // with '/'.
        URL url = theClass.getResource(name);
        if (url != null) {
            image = Toolkit.getDefaultToolkit().getImage(url);
        }

        return image == null ? null : loadImage(image);
    }

    /**
     * Forces to load an Image from its source. Returns
     * <code>null</code> if image not fully loaded.
     */
    static public Image loadImage(Image image) {
        int state;

        // All loads share one tracker and ID 0. The lock serializes them so the status read
        // belongs to this image alone.
        synchronized (tracker) {
            tracker.addImage(image, 0);
            try {
                tracker.waitForID(0);
            } catch (InterruptedException exception) {
                // ignorable.
                exception.printStackTrace();
            }
            state = tracker.statusID(0, false);
            // Removed so the tracker holds no reference to the image afterwards.
            tracker.removeImage(image, 0);
        }

        // An error, abort or interrupted wait gives null.
        return state != MediaTracker.COMPLETE ? null : image;
    }
}
