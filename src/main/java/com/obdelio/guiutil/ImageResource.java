/*
 * Loads image resources, caches them per URL, and picks or rescales a variant to suit the value
 * from AWTUtil.getDisplayScaling. get(URL) is the central path. At high scaling it tries an "@x2"
 * file first and otherwise falls back to the plain file, then may rescale the image and stores it
 * in imageCache. Some images are instead kept at twice their drawing size and recorded in
 * doubleSizeImages. The size, drawing, tiling and disabled-image helpers check that record so such
 * images are measured and painted at half size. Colorized images and the HTML img helper build on
 * get(URL), and every access to either map locks imageCache.
 */
package com.obdelio.guiutil;

import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.IdentityHashMap;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.UIManager;

public final class ImageResource {
    private ImageResource() {
    }

    /**
     * A MediaTracker needs a component to be built, and an empty anonymous one serves because it
     * is only used to wait for image data.
     */
    private static final MediaTracker tracker = new MediaTracker(new Component() {});

    /**
     * Waits until the data of the specified image is fully loaded. Returns
     * the image, or null if loading it failed.
     */
    public static Image loadImage(Image image) {
        boolean error;
        // One shared tracker and ID: the lock keeps a single image tracked
        // at a time.
        synchronized (tracker) {
            tracker.addImage(image, 0);
            try {
                tracker.waitForID(0);
            } catch (InterruptedException ignored) {
            }
            error = tracker.isErrorID(0);
            // Removing the image frees ID 0, so the next caller waits on and reads the error state
            // of its own image only.
            tracker.removeImage(image, 0);
        }

        return error ? null : image;
    }

    //--------------------------------------------------------------------
    // Basics
    //--------------------------------------------------------------------

    // Loaded images keyed by URL. Also used as the lock guarding
    // doubleSizeImages.
    private static final HashMap<URL, BufferedImage> imageCache =
        new HashMap<URL, BufferedImage>();

    // Images which are twice the size they are meant to be drawn at.
    private static final IdentityHashMap<Image, Image> doubleSizeImages =
	new IdentityHashMap<Image, Image>();

    /**
     * Resolves name relative to klass; a missing resource yields null, and nothing is loaded.
     */
    public static BufferedImage get(Class<?> klass, String name) {
	BufferedImage image = null;

	URL url = klass.getResource(name);
	if (url != null)
	    image = get(url);

	return image;
    }

    // 200% => 2x;
    // 240% => 2x scaled by 1.2;
    // 300% => 3x.
    public static BufferedImage get(URL url) {
	// Returns the cached image for url, or loads and caches it once; an image that cannot be read
	// is not cached, so a later call tries again.
	BufferedImage image = null;
	synchronized (imageCache) {
	    image = imageCache.get(url);

	    if (image == null) {
		int scaling = AWTUtil.getDisplayScaling();

		boolean isDoubleSize = false;
		double scaleFactor = 0.0;
		// At a scaling of magnitude 145 or more the "@x2" file is tried first. For positive
		// scaling other than exactly 200 it is rescaled by 1 + (scaling - 200) / 200: 1.2 at 240,
		// or 1.5 at 300, which gives 3x overall. At -145 or below it is kept unscaled and flagged
		// as double size.
		if (scaling <= -145 || scaling >= 145) {
		    BufferedImage imgx2 = read(insertAtX2(url));
		    if (imgx2 != null) {
			image = imgx2;
			if (scaling <= -145) {
			    isDoubleSize = true;
			} else if (scaling != 200) {
			    scaleFactor = 1.0 + (scaling - 200) / 200.0;
			}
		    }
		}

		// Plain-file fallback, also taken when no @x2 file exists: above 100 the factor is scaling
		// / 100, e.g. 1.5 at 150; at 100 or below, negative values included, it stays 0 and
		// nothing is rescaled.
		if (image == null) {
		    image = read(url);
		    if (scaling > 100)
			scaleFactor = scaling / 100.0;
		}

		if (image != null) {
		    if (scaleFactor > 0.0) {
			image = rescaleImage(image, scaleFactor);
		    }

		    // The key is the requested URL, not the @x2 URL actually read, so later lookups by the
		    // plain name find this entry.
		    imageCache.put(url, image);

		    if (isDoubleSize) {
			// Flagged after rescaling, so the identity key is the very instance that is cached and
			// returned.
			doubleSizeImages.put(image, image);
		    }
		}
	    }
	}

	return image;
    }

    /**
     * If the rewritten spec is not a valid URL, the url is returned unchanged.
     */
    private static URL insertAtX2(URL url) {
	try {
	    url = new URL(insertAtX2(url.toExternalForm()));
	} catch (MalformedURLException ignored) {
	}

	return url;
    }

    private static String insertAtX2(String url) {
	// '.png' => '@x2.png'
	int index = url.lastIndexOf('.');
	if(index >= 0) {
	    StringBuilder buf = new StringBuilder();
	    buf.append(url.substring(0, index));
	    buf.append("@x2");
	    buf.append(url.substring(index));

	    url = buf.toString();
	}

	return url;
    }

    /*package*/ static BufferedImage read(URL url) {
        // Any I/O failure yields null, and ImageIO.read also returns null when no installed reader
        // can decode the stream.
        BufferedImage image = null;

        try {
            InputStream in = url.openStream();
            try {
                image = ImageIO.read(in);
            } finally {
                in.close();
            }
        } catch (IOException ignored) {
        }

        return image;
    }

    /*package*/ static BufferedImage rescaleImage(BufferedImage src, double scaleFactor) {
	// The target size is the source size times scaleFactor, rounded half to even by Math.rint: 16
	// x 1.5 = 24, and 15 x 1.5 = 22.5 becomes 22.
	int width = (int) Math.rint(src.getWidth() * scaleFactor);
	int height = (int) Math.rint(src.getHeight() * scaleFactor);
	BufferedImage dest =
	    new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

	AffineTransform t =
	    AffineTransform.getScaleInstance(scaleFactor, scaleFactor);

	Graphics2D g = dest.createGraphics();
	try {
            // _Not_ nearest neighbor. Not fast. But better.
	    Object hint = (scaleFactor >= 1.0) ?
                RenderingHints.VALUE_INTERPOLATION_BICUBIC :
                RenderingHints.VALUE_INTERPOLATION_BILINEAR;
                
	    // Bicubic interpolation when enlarging, bilinear when shrinking.
	    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, hint);
	    g.drawRenderedImage(src, t);
	} finally {
	    g.dispose();
	}

	return dest;
    }

    //--------------------------------------------------------------------
    // Colorized images
    //--------------------------------------------------------------------

    public static BufferedImage get(Class<?> klass, String name,
				    Color textColor, Color backColor) {
	BufferedImage image = null;

	URL baseUrl = klass.getResource(name);
	if (baseUrl != null)
	    image = get(baseUrl, textColor, backColor);

	return image;
    }

    public static BufferedImage get(URL baseUrl,
				    Color textColor, Color backColor) {
	// With neither color given, this is simply the plain cached image.
	if (textColor == null && backColor == null) {
	    return get(baseUrl);
	}

	URL plainUrl = baseUrl;
	URL url = baseUrl;
	{
	    // Getting rid of query part. If any.
	    String spec = baseUrl.toExternalForm();

	    // The cache key is the URL with any query replaced by fg and bg parameters holding the
	    // AWTUtil.toHexString of each given color. The image is loaded from plainUrl, the URL with
	    // the query removed.
	    int index = spec.lastIndexOf('?');
	    if (index >= 0) {
		spec = spec.substring(0, index);

		try {
		    plainUrl = new URL(spec);
		} catch (MalformedURLException ignored) {
		}
	    }

	    StringBuilder buf = new StringBuilder(spec);
	    buf.append('?');

	    if (textColor != null) {
		buf.append("fg=");
		buf.append(AWTUtil.toHexString(textColor));
	    }

	    if (backColor != null) {
		if (textColor != null) {
		    buf.append('&');
		}

		buf.append("bg=");
		buf.append(AWTUtil.toHexString(backColor));
	    }

	    try {
		url = new URL(buf.toString());
	    } catch (MalformedURLException ignored) {
	    }
	}

	BufferedImage image = null;
	// The lookup runs under the imageCache lock; the nested get(plainUrl) takes the same lock
	// again, which Java's reentrant monitors allow.
	synchronized (imageCache) {
	    image = imageCache.get(url);
	    if (image == null) {
		BufferedImage baseImage = get(plainUrl);
		if (baseImage != null) {
		    image = colorizeImage(baseImage, textColor, backColor);

		    imageCache.put(url, image);

		    // A colorized copy of a double-size base image is itself double size, so it inherits
		    // the flag.
		    if (doubleSizeImages.containsKey(baseImage)) {
			doubleSizeImages.put(image, image);
		    }
		}
	    }
	}

	return image;
    }

    private static BufferedImage colorizeImage(BufferedImage baseImage,
					       Color textColor,
					       Color backColor) {
	BufferedImage image = AWTUtil.toBufferedImage(baseImage,
		BufferedImage.TYPE_INT_ARGB);

	int width = baseImage.getWidth();
	int height = baseImage.getHeight();

	if (textColor != null) {
	    // The text color packed as 0xRRGGBB with no alpha bits.
	    int rgbTextColor = (textColor.getRed() << 16) |
		(textColor.getGreen() << 8) |
		textColor.getBlue();

	    int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
	    int size = pixels.length;
	    assert size == width * height;

	    for (int i = 0; i < size; ++i) {
		int pixel = pixels[i];

		// Each pixel that is not fully transparent keeps its alpha and takes the text color's RGB,
		// e.g. 0x80123456 with pure red becomes 0x80FF0000; fully transparent pixels stay as they
		// are.
		int alpha = pixel & 0xFF000000;
		if (alpha != 0) {
		    pixels[i] = alpha | rgbTextColor;
		}
	    }

	    image.setRGB(0, 0, width, height, pixels, 0, width);
	}

	if (backColor != null) {
	    // The background fills the whole area first and the image is drawn over it, so its
	    // transparent parts show backColor.
	    BufferedImage back =
		new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
	    Graphics g = back.createGraphics();
	    try {
		g.setColor(backColor);
		g.fillRect(0, 0, width, height);
		g.drawImage(image, 0, 0, null);
	    } finally {
		g.dispose();
	    }

	    image = back;
	}

	return image;
    }

    //--------------------------------------------------------------------
    // HTML
    //--------------------------------------------------------------------

    public static void appendHTMLImg(Class<?> klass, String resName,
	    StringBuilder buf) {
	// A missing resource gives a null url, for which the other overload appends nothing.
	URL url = klass.getResource(resName);
	appendHTMLImg(url, buf);
    }

    public static void appendHTMLImg(URL url, StringBuilder buf) {
	if (url != null) {
	    buf.append("<img src=");
	    
            URL u = url;
            int scaling = AWTUtil.getDisplayScaling();
            boolean imgx2 = false;
            
	    // At 145% or more, src names the @x2 file when URLUtil.exists confirms it and the plain
	    // file otherwise.
	    if (scaling >= 145) {
                u = insertAtX2(url);
                if(URLUtil.exists(u)) {
                    imgx2 = true;
                } else {
                    u = url;
                }
	    }

	    XMLText.quoteXML(u.toExternalForm(), buf);

            // Specify the size unless the @x2 image is used as is at 200%.
	    if (scaling > 100) {
                // Width and height come from get(url), which is already rescaled for the display.
                // At 150% a 16-pixel icon's 32-pixel @x2 file is scaled by 0.75 and declared 24
                // wide. At exactly 200% the @x2 file already has the right size, so no size is
                // written.
                if (scaling != 200 || !imgx2) {
                    BufferedImage image = get(url);
                    if (image != null) {
                        buf.append(" width=\"");
                        buf.append(image.getWidth(null));
                        buf.append("\" height=\"");
                        buf.append(image.getHeight(null));
                        buf.append('\"');
                    }
                }
	    }

	    buf.append(" >");
	}
    }

    //--------------------------------------------------------------------
    // Double-size images
    //--------------------------------------------------------------------

    public static int getImageWidth(Image image) {
	// A double-size image reports half its pixel width, e.g. 64 becomes 32, and odd sizes round
	// down.
	int width = image.getWidth(null);
	if (isDoubleSizeImage(image)) {
	    width /= 2;
	}

	return width;
    }

    public static int getImageHeight(Image image) {
	int height = image.getHeight(null);
	if (isDoubleSizeImage(image)) {
	    height /= 2;
	}

	return height;
    }

    public static void drawImage(Graphics g, Image image, int x, int y) {
	if (isDoubleSizeImage(image)) {
	    drawDoubleSizeImage(g, image, x, y);
	} else {
	    g.drawImage(image, x, y, null);
	}
    }

    public static boolean isDoubleSizeImage(Image image) {
	// Locks imageCache because that lock guards doubleSizeImages.
	synchronized (imageCache) {
	    return doubleSizeImages.containsKey(image);
	}
    }

    public static Image downscaleDoubleSizeImage(Image image) {
	assert isDoubleSizeImage(image);

	BufferedImage src;
	// A non-buffered Image is first waited for through loadImage and then painted into a new ARGB
	// image of its size, so rescaleImage gets a BufferedImage.
	if (image instanceof BufferedImage) {
	    src = (BufferedImage) image;
	} else {
	    loadImage(image);
	    src = new BufferedImage(image.getWidth(null), image.getHeight(null),
				    BufferedImage.TYPE_INT_ARGB);
	    Graphics g = src.createGraphics();
	    try {
		g.drawImage(image, 0, 0, null);
	    } finally {
		g.dispose();
	    }
	}
	// Halves each dimension, e.g. 48x32 becomes 24x16.
	return rescaleImage(src, 0.5);
    }

    public static void drawDoubleSizeImage(Graphics g, Image image,
	    int x, int y) {
	assert isDoubleSizeImage(image);

	// Draws on a copy of g, so the hint, translation and scale never reach the caller's context;
	// dispose releases the copy.
	Graphics2D g2 = (Graphics2D) g.create();

	Object hint = RenderingHints.VALUE_INTERPOLATION_BILINEAR;
	g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, hint);

	// Translating before scaling keeps (x, y) in the caller's unscaled coordinates while the image
	// itself is drawn at half size.
	g2.translate(x, y);
	g2.scale(0.5, 0.5);
	g2.drawImage(image, 0, 0, null);

	g2.dispose();
    }

    public static void drawPattern(Graphics g, Image image,
				   int x, int y, int width, int height) {
	// Tiles are copied pixel for pixel, so a double-size image is halved up front.
	if (isDoubleSizeImage(image)) {
	    image = downscaleDoubleSizeImage(image);
	}

	int imgWidth = image.getWidth(null);
	int imgHeight = image.getHeight(null);

	// Tiles row by row from (x, y), clipping the last row and column: a width of 10 with 4-pixel
	// tiles draws 4, then 4, then the first 2 columns.
	for (int yOffset = 0; yOffset < height; yOffset += imgHeight) {
	    int h = Math.min(imgHeight, height - yOffset);
	    for (int xOffset = 0; xOffset < width; xOffset += imgWidth) {
		int w = Math.min(imgWidth, width - xOffset);
		g.drawImage(image, x + xOffset, y + yOffset,
			    x + xOffset + w, y + yOffset + h,
			    0, 0, w, h, null);
	    }
	}
    }

    public static Image createDisabledImage(Image image) {
	Image disabledImage = image;

	synchronized (imageCache) {
	    // The look and feel's disabled icon for a JButton supplies the grayed image; when it is
	    // not an ImageIcon, the original image is returned.
	    ImageIcon icon = new ImageIcon(image);

	    Icon disabledIcon =
		UIManager.getLookAndFeel().getDisabledIcon(new JButton(), icon);
	    if (disabledIcon != null && disabledIcon instanceof ImageIcon) {
		disabledImage = ((ImageIcon) disabledIcon).getImage();
	    }

	    // The disabled image inherits the double-size flag so it is drawn at the same size as the
	    // original.
	    if (doubleSizeImages.containsKey(image)) {
		doubleSizeImages.put(disabledImage, disabledImage);
	    }
	}

	return disabledImage;
    }
}
