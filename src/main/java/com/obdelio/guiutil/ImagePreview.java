package com.obdelio.guiutil;

import com.obdelio.util.FileUtil;
import com.obdelio.util.URLUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFileChooser;

/**
 * A simple implementation of a picture preview
 * for {@link javax.swing.JFileChooser}. The picture thumbnail is displayed in
 * a {@link javax.swing.border.TitledBorder}.
 */
public class ImagePreview extends JComponent
		implements PropertyChangeListener {
	/******************************** Creation **********************************/

    /**
     * A simple interface used to create thumbnails for JFileChooser preview
     * support.
     */
    public static interface PreviewFactory {
        /**
         * Returns a non-null cookie when the URL can be previewed, and null otherwise; preview
         * passes that cookie back unchanged to createPreview.
         */
        public Object canCreatePreview(URL url);

		public Image createPreview(Object previewCookie, URL url,
				int requestedWidth, int requestedHeight);
    }

	protected static final class PreviewFactoryImpl 
			implements PreviewFactory {
		/**
		 * The cookie is the first ImageIO reader registered for the URL's lowercased extension. A
		 * URL with no extension, or with no matching reader, gets null.
		 */
		public Object canCreatePreview(URL url) {
			String ext = URLUtil.getExtension(url);
			if (ext == null)
				return null;

			ext = ext.toLowerCase();
			ImageReader canRead = null;

			Iterator<ImageReader> iter = ImageIO.getImageReadersBySuffix(ext);
			if (iter.hasNext())
				canRead = iter.next();

			return canRead;
		}

		public Image createPreview(Object previewCookie, URL url,
				int requestedWidth, int requestedHeight) {
			Image image = null;
			// Any failure while reading, including a cookie that is not an ImageReader, gives a
			// null preview instead of an exception.
			try {
				ImageReader canRead = (ImageReader) previewCookie;
				image = loadImage(canRead, url);
			} catch (Throwable t) {}

			if (image != null) {
				int w = image.getWidth(null);
				int h = image.getHeight(null);

				if (w > 0 && h > 0) {
					// Scales down only: images smaller than the requested size are never enlarged,
					// and the aspect ratio is kept. For example, 400x200 into 128x128 gives
					// min(0.32, 0.64) = 0.32, so the result is 128x64.
					double scale = Math.min(
						Math.min(w, requestedWidth) / (double) w,
						Math.min(h, requestedHeight) / (double) h);
					w = (int) Math.rint(w * scale);
					// Rounding can reach 0 for very thin images, so each side is kept at 1 pixel
					// or more. For example, 1000x2 at scale 0.128 gives a height of rint(0.256) =
					// 0, which becomes 1.
					if (w <= 0)
						w = 1;
					h = (int) Math.rint(h * scale);
					if (h <= 0)
						h = 1;

					if (w != image.getWidth(null) ||
					    h != image.getHeight(null)) { //YES. Actual scaling needed.
						image = AWTUtil.getScaledImage(
							image, w, h, true);
					}
				}
			}

			return image;
		}

		/**
		 * Reads only the first image (index 0). The reader is disposed on every path, so a cookie
		 * serves a single load.
		 */
		private Image loadImage(ImageReader canRead, URL url) 
				throws Exception {
			BufferedImage result = null;

			try {
				InputStream in = URLUtil.openStreamNoCache(url);
				try {
					ImageInputStream input = ImageIO.createImageInputStream(in);
					// ImageIO returns null when no ImageInputStream can wrap a plain InputStream.
					if (input == null) {
						throw new RuntimeException(
							"cannot create an ImageInputStream out of a java.io.InputStream");
					}

					try {
						ImageReadParam param = canRead.getDefaultReadParam();

						// Avoid useless reading when only interested
						// in the image thumbnail.
						canRead.setInput(input,
							/*seekForwardOnly*/true, /*ignoreMetadata*/true);
						
						result = canRead.read(0, param);
					} finally {
						input.close();
					}
				} finally {
					in.close();
				}
			} finally {
				canRead.dispose();
			}

			return result;
		}
	}

	protected static PreviewFactory previewFactory = new PreviewFactoryImpl();

    public static void setPreviewFactory(PreviewFactory factory) {
		// A null factory restores the default implementation.
		if (factory == null) {
			factory = new PreviewFactoryImpl();
		}
		previewFactory = factory;
    }

    public static PreviewFactory getPreviewFactory() {
        return previewFactory;
    }

	/************************* Cache management *********************************/

	protected static final class Cached 
			implements Comparable<Cached> {
		public final Image image;

		/**
		 * Last-modified date of image when Cached object was created.
		 */
		public final long imageDate;

		private long fetchDate;
		
		public Cached(Image image, long imageDate) {
			this.image = image;
			this.imageDate = imageDate;
			touch();
		}

		public void touch() {
			fetchDate = System.currentTimeMillis();
		}

		/**
		 * Orders entries oldest fetch first, so sorting puts least-recently-used entries at the
		 * start. Using the sign of the long difference avoids losing the sign when narrowing it to
		 * an int.
		 */
		public int compareTo(Cached that) {
			long diff = this.fetchDate - that.fetchDate;
			
			if (diff < 0)
				return -1;
			else if (diff > 0)
				return 1;
			else
				return 0;
		}
	}

	/**
	 * Entries also vanish on their own once a URL key is no longer strongly referenced elsewhere,
	 * so the size may stay below capacity.
	 */
	protected static WeakHashMap<URL, Cached> cache = new WeakHashMap<URL, Cached>();
	public static final int DEFAULT_CACHE_CAPACITY = 100;
	protected static int cacheCapacity = DEFAULT_CACHE_CAPACITY;

	/**
     * Set the preview cache capacity. Changing the capacity clears the cache.
	 *
	 * @param capacity minimum value is 1.
	 */
	public static void setCacheCapacity(int capacity) {
		if (capacity < 1) {
			capacity = 1;
		}
		if (capacity != cacheCapacity) {
			cacheCapacity = capacity;
			cache.clear();
		}
	}
	
	/**
	 * Get the preview cache capacity.
	 */
	public static int getCacheCapacity() {
		return cacheCapacity;
	}

	protected static Image fetchPreview(URL url) {
		Cached cached = null;
		Image image = null;

		cached = cache.get(url);
		if (cached != null) {
			// A recorded date of 0 or less is never reused, so a URL without a known date is
			// reloaded on every selection. A changed date also discards the entry.
			if (cached.imageDate <= 0 ||
			    cached.imageDate != URLUtil.lastModified(url)) {
				cache.remove(url);
				cached = null;
			}

			if (cached != null) {
				image = cached.image;
				cached.touch();
			}
		}

		return image;
	}

	protected static void cachePreview(URL url, Image image) {
		// Evicts enough entries that the size is at most the capacity after the put. For example,
		// capacity 100 with 100 entries evicts 1.
		int removeMe = cache.size() + 1 - cacheCapacity;
		if (removeMe > 0) {
			// Remove <removeMe> least-recently used entries from cache.
 
			Object[] entries = cache.entrySet().toArray();
			Arrays.sort(entries, new Comparator() {
				public int compare(Object o1, Object o2) {
					Map.Entry e1 = (Map.Entry) o1;
					Map.Entry e2 = (Map.Entry) o2;
					Cached a = (Cached) e1.getValue();
					Cached b = (Cached) e2.getValue();
					return a.compareTo(b);
				}
			});
 
			for (int i = 0; i < removeMe; ++i) {
				Map.Entry entry = (Map.Entry) entries[i];
				URL unwanted = (URL) entry.getKey();
				cache.remove(unwanted);
			}
		}
		
		cache.put(url, new Cached(image, URLUtil.lastModified(url)));
	}

	/************************** Preview properties ******************************/

	public static final int DEFAULT_PREVIEW_SIZE = 128;
	protected static int previewSize = DEFAULT_PREVIEW_SIZE;

	/**
     * Set the preview size (measured in pixels). All <em>thumbnails</em> are
     * such that neither their width nor their height exceeds this.
	 * Changing the size clears the cache.
	 *
	 * @param size minimum value is 16.
	 */
	public static void setPreviewSize(int size) {
		if (size < 16) {
			size = 16;
		}
		// Cached thumbnails were scaled for the old size, hence the clear.
		if (size != previewSize) {
			previewSize = size;
			cache.clear();
		}
	}
	
	/**
	 * Get the preview size.
	 */
	public static int getPreviewSize() {
		return previewSize;
	}

	/******************************** Properties ********************************/

	/**
	 * The file chooser which is being monitored.
	 */
	protected Component fileChooser;

	/**
	 * The currently previewed image (can be null!).
	 */
	protected URL previewImageURL;
	protected Image previewImage;

	/**
     * Create an image preview. The preview automatically monitors
     * selection changes in the associated file chooser: whenever a
     * new file is selected, the preview is automatically updated.
	 *
	 * @see #setFileChooser(Component).
	 */
	public ImagePreview() {
		setBorder(BorderFactory.createCompoundBorder(
				      BorderFactory.createEmptyBorder(0, 2, 0, 0),
				      BorderFactory.createCompoundBorder(
					      BorderFactory.createTitledBorder((String) null),
					      BorderFactory.createEmptyBorder(3, 3, 3, 3))));

		// The preferred size is the preview square plus the border insets, using the preview size
		// current at construction time.
		Dimension size = new Dimension(previewSize, previewSize);
		Insets insets = getInsets();
		size.width += insets.left + insets.right;
		size.height += insets.top + insets.bottom;
		setPreferredSize(size);
	}

	/**
	 * Associate the specified file chooser with this preview. This preview
	 * handles <i>both</i> "SelectedFileChangedProperty" and
	 * "directoryChanged" property changes.
	 *
	 * @param chooser can be null (in which case the preview is disabled).
     *
     * @see #getFileChooser().
	 */
	public void setFileChooser(Component chooser) {
		// The old preview is cleared before listeners move to the new chooser.
		preview(null);

		if (fileChooser != null) {
			fileChooser.removePropertyChangeListener(this);
			fileChooser = null;
		}

		if (chooser != null) {
			fileChooser = chooser;
			fileChooser.addPropertyChangeListener(this);
		}		
	}

    /**
     * Get the file chooser previously set with setFileChooser().
     *
     * @return the file chooser set with setFileChooser(); null if not yet set.
     *
     * @see #setFileChooser(Component).
     */
    public Component getFileChooser() {
        return fileChooser;
    }

	/************************************ Event listeners ***********************/

	public void propertyChange(PropertyChangeEvent event) {
		String name = event.getPropertyName();

		if (JFileChooser.SELECTED_FILE_CHANGED_PROPERTY.equals(name)) {
			Object newValue = event.getNewValue();
			if (newValue == null) {
				preview(null);
			}

			else {
				URL url = null;

				if (newValue instanceof File) {
					File file = (File) newValue;
					// Directories and non-existent files do not call preview, so the previous
					// thumbnail stays displayed.
					if (file.isFile()) {
						url = FileUtil.fileToURL(file);
					}
				}

				else if (newValue instanceof URL) {
					url = (URL) newValue;
					String ext = URLUtil.getRawExtension(url);
					// A URL denoting a folder seems to have no extension.
					if (ext == null || ext.length() == 0) {
						url = null;
					}
				}
		
				if (url != null) {
					preview(url);
				}
			}
		}

		else if (JFileChooser.DIRECTORY_CHANGED_PROPERTY.equals(name)) {
			preview(null);
		}
    }

	/**
	 * The cache is consulted first. Only non-null thumbnails are cached, so a failed load is
	 * retried on the next selection.
	 */
	protected void preview(URL url) {
		previewImageURL = url;
		previewImage = null;

		if (url != null) {
			previewImage = fetchPreview(url);

			if (previewImage == null) {
				Object previewCookie = previewFactory.canCreatePreview(url);
				if (previewCookie != null) {
					previewImage = previewFactory.createPreview(previewCookie, 
						url, previewSize, previewSize);
					if (previewImage != null) {
						cachePreview(url, previewImage);
					}
				}
			}
		}

		repaint();
	}

	protected void paintComponent(Graphics g) {
		Image image = previewImage;
		if (image != null) {
			Insets insets = getInsets();
			// Centers the image inside the insets. For example, width 140, insets 5+5 and image
			// width 100 give x = 5 + (130 - 100) / 2 = 20. An image larger than the area gets a
			// negative offset and is clipped.
			g.drawImage(image,  //x, y
				insets.left + 
				((getWidth() - (insets.left + insets.right) - 
				  image.getWidth(null))/2), //xRemainder
				insets.top +
				((getHeight() - (insets.top + insets.bottom) - 
				  image.getHeight(null))/2), //yRemainder
				null); //observer
		}
	}
}
