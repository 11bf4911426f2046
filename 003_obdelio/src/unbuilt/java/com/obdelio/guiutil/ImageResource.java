package com.obdelio.guiutil;

import java.awt.Component;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.net.URL;

/**
 * Resource loader for images.
 */
public final class ImageResource {
	private ImageResource() {}
	
	/**
	 * MediaTracker needs a Component, so an empty anonymous one serves.
	 */
	private static Component component = new Component() {};
	private static MediaTracker tracker = new MediaTracker(component);

    /**
     * Get an AWT image given the name of a resource relative to a given Java
     * class.
     *
     * @param klass the Java class used to search for the resource.
     * @param name the name of the resource.
     *
     * @return the resource or null if not found.
     *
     * @see java.lang.Class#getResource(String)
     */
	public static Image get(Class<?> klass, String name) {
		Image image = null;
		URL url = klass.getResource(name);
		if (url != null) {
			image = Toolkit.getDefaultToolkit().getImage(url);
		}
		return (image == null) ? null : loadImage(image);
	}

	/**
     * Load the data for an image before continuing.
     *
     * @param image The image to fully load.
     *
     * @return The fully loaded image or null if error.
     */
	public static Image loadImage(Image image) {
		boolean error = false;
		final int id = 0;
		
		// Every call shares one tracker and ID 0. The lock keeps a single image tracked at a time,
		// so waitForID waits only for this image. An interrupt ends the wait without being
		// rethrown.
		synchronized (tracker) {
			tracker.addImage(image, id);
			try {
				tracker.waitForID(id);
			} catch (InterruptedException e) {
			}
			
			error = tracker.isErrorID(id);
			tracker.removeImage(image, id);
		}
		
		if (error) {
			image = null;
		}

		return image;
	}
}
