/*
 * Collects an image source (URL, element or bytes) with its sizing options, then build turns them
 * into the ImageContent shown by an image viewport. Callers set one source field, and optionally
 * mode, cache and fallback, after construction and before calling build. Sources are checked in
 * the order URL, element, bytes. In BOX and THUMBNAIL modes, large images become a labelled box
 * instead of being rendered. Failures become fallback, placeholder or error content instead of
 * exceptions.
 */
package com.obdelio.xmledit.form;

import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xmledit.imagetoolkit.ImageToolkitUtil;
import com.obdelio.xmledit.imagetoolkit.ImageToolkits;
import com.obdelio.xmledit.imagetoolkit.SizeType;
import com.obdelio.xmledit.styledgadget.ImageContent;
import com.obdelio.xmledit.styledgadget.ImageContentImpl;

import java.io.FileNotFoundException;
import java.net.URL;

final class ImageContentBuilder {
    public final ImageViewportVP imageViewport;
    public final URL baseURL;

    // The constructor's arguments.

    public final double width;
    public final SizeType widthType;
    public final double height;
    public final SizeType heightType;
    public final boolean preserveAspect;
    public final boolean smooth;

    // Only one of these:

    public URL imageURL;
    public String imageLocation;
    public Element imageElement;
    public byte[] imageBytes;
    // Is positive if imageBytes are compressed. 
    public int gzipImageByteCount;

    public ImageViewportMode mode;

    // Fallback when image cannot be loaded or generated.
    public ImageContent fallbackImageContent;

    public AsyncImageCache imageCache;

    public ImageContentBuilder(ImageViewportVP imageViewport,
			       double width, SizeType widthType, 
			       double height, SizeType heightType,
			       boolean preserveAspect, boolean smooth) {
	this.imageViewport = imageViewport;
	// Captured once here; it resolves references when an image is created from bytes.
	this.baseURL = imageViewport.getElementView().getElement().getBaseURL();

	this.width = width;
	this.widthType = widthType;
	this.height = height;
	this.heightType = heightType;
	this.preserveAspect = preserveAspect;
	this.smooth = smooth;

	// Any mode other than THUMBNAIL or BOX renders the image directly.
	this.mode = ImageViewportMode.IMAGE;
    }

    public ImageContent build() {
	// imageLocation alone does not count as a source, and this placeholder is returned even when a
	// fallback is set.
	if (imageURL == null && imageElement == null && imageBytes == null) {
	    return ImageContentImpl.PLACEHOLDER_CONTENT;
	}

	ImageContent content = null;

        String error = null;

	try {
	    // The image is measured first: images up to SMALL_IMAGE_SIZE on both sides are rendered
	    // directly, larger ones become a BoxedImageContent. If no size is found, content stays
	    // null and the fallback logic below applies.
	    switch (mode) {
	    case THUMBNAIL:
	    case BOX:
		{
		    BoxedImageContent.Info info = new BoxedImageContent.Info();

		    // May throw FileNotFoundException.
		    int[] imageSize = getImageInfo(info);

		    if (imageSize != null) {
			info.width = imageSize[0];
			info.height = imageSize[1];

			if (info.width <= SMALL_IMAGE_SIZE &&
			    info.height <= SMALL_IMAGE_SIZE) {
			    java.awt.Image image = 
				createImage(width, widthType, 
					    height, heightType, 
					    preserveAspect, smooth);
			    if (image != null) {
				content = 
				    new ImageContentImpl(image, 
                                                         ImageContent.Role.VIEW);
			    }
			} else {
			    if (mode == ImageViewportMode.THUMBNAIL) {
				// No matter whether this has succeeded or not.
				info.thumbnail = 
				    createImage(128, SizeType.MAX, 128, SizeType.MAX, 
						true, true);
			    }

			    double[] scaledSize = 
				ImageToolkitUtil.computeScaledSize(
				    info.width, info.height, 
				    this.width, widthType, 
				    this.height, heightType, preserveAspect);
                            int width;
                            int height;

                            // Without a scaled size the box takes the image's natural size;
                            // otherwise each side is rounded and kept at least 1 pixel, so 0.4
                            // becomes 1.
                            if (scaledSize == null) {
                                width = info.width;
                                height = info.height;
                            } else {
                                width = (int) Math.rint(scaledSize[0]);
                                if (width <= 0) {
                                    width = 1;
                                }

                                height = (int) Math.rint(scaledSize[1]);
                                if (height <= 0) {
                                    height = 1;
                                }
                            }

			    content = 
				new BoxedImageContent(width, height, 
                                                      info, imageViewport);
			}
		    }	
		}
		break;
	    default:
		{
		    java.awt.Image image = 
			createImage(width, widthType, height, heightType, 
				    preserveAspect, smooth);
		    if (image != null) {
			content = new ImageContentImpl(image, 
						       ImageContent.Role.VIEW);
		    }
		}
		break;
	    }
            // To handle FileNotFoundException and other errors.
	} catch (FileNotFoundException e) { 
	    error = ThrowableUtil.reason(e);
	} catch (Throwable t) {
            error = detailedReason(t);
	}

	// A fallback wins over both placeholder and error content. The placeholder, labelled with the
	// image format, is used only when nothing was built and no error occurred.
	if (content == null) {
	    if (fallbackImageContent != null) {
		content = fallbackImageContent;
	    } else {
                if (error == null) {
                    content = 
                        new PlaceholderImageContent(getImageExtension(), 
                                                    imageViewport);
                } else {
                    content = new ErrorImageContent(error, imageViewport);
                }
	    }
	}

	return content;
    }

    /**
     * Sets the box label and link for the source and returns its width and height. A URL is
     * labelled by imageLocation if set, else by a short form of at most 40 characters. An element
     * is labelled "<name>" and bytes "[...]" with their count, the gzipped count when positive.
     * The cache is consulted only for URLs.
     */
    private int[] getImageInfo(BoxedImageContent.Info info) throws Exception {
	if (imageURL != null) {
	    if (imageLocation != null) {
		info.label = imageLocation;
	    } else {
		info.label = URLUtil.toShortLabel(imageURL, 40);
	    }

	    info.url = imageURL;

	    if (imageCache != null) {
		return imageCache.getImageSize(imageURL); 
	    } else {
		return ImageToolkits.getImageSize(imageURL, -1);
	    }
	} else if (imageElement != null) {
	    StringBuilder buf = new StringBuilder();
	    buf.append('<');
	    buf.append(imageElement.getName().format(false, imageElement));
	    buf.append('>');
	    info.label = buf.toString();

	    return ImageToolkits.getImageSize(imageElement, -1);
	} else if (imageBytes != null) {
	    StringBuilder buf = new StringBuilder();
	    buf.append('[');

	    if (gzipImageByteCount > 0) {
		buf.append(Msg.msg("IV.gzippedBytes", gzipImageByteCount)); 
	    } else {
		buf.append(Msg.msg("IV.bytes", Integer.toString(imageBytes.length))); 
	    }

	    buf.append(']');
	    info.label = buf.toString();

	    return ImageToolkits.getImageSize(imageBytes, baseURL, -1);
	}

	return null;
    }

    /**
     * Uses the same source order as getImageInfo; only URL images go through the cache.
     */
    private java.awt.Image createImage(double width, SizeType widthType, 
				       double height, SizeType heightType,
				       boolean preserveAspect, boolean smooth)
	throws Exception {
	if (imageURL != null) {
	    if (imageCache != null) {
		return imageCache.getImage(imageURL, width, widthType, 
					   height, heightType, 
					   preserveAspect, smooth);
	    } else {
		return ImageToolkits.createImage(imageURL, width, widthType, 
						 height, heightType, 
						 preserveAspect, smooth, -1);
	    }
	} else if (imageElement != null) {
	    return ImageToolkits.createImage(imageElement, width, widthType,
					     height, heightType, 
					     preserveAspect, smooth, -1);
	} else if (imageBytes != null) {
	    return ImageToolkits.createImage(imageBytes, baseURL, 
				             width, widthType, height, heightType, 
                                             preserveAspect, smooth, -1);
	}

	return null;
    }

    private static String detailedReason(Throwable t) {
        StringBuilder buf = new StringBuilder();

        buf.append(t.getClass().getName());
        if (t.getMessage() != null) {
            buf.append(": ");
            buf.append(t.getMessage());
        }

        StackTraceElement[] trace = t.getStackTrace();
        int count = Math.min(20, trace.length);
        for (int i = 0; i < count; ++i) {
            buf.append('\n');
            buf.append(trace[i]);
        }

        return buf.toString();
    }

    /**
     * Takes the extension from the URL or, for an element, from its namespace, and upper-cases it,
     * so "photo.png" gives "PNG". Byte sources and empty results get the localised unknown-format
     * text.
     */
    private String getImageExtension() {
        String extension = null;

        if (imageURL != null) {
            extension = URIComponent.getExtension(imageURL.toExternalForm());
        } else if (imageElement != null) {
            extension = guessExtensionFromNamespace(imageElement);
        }
 
        if (extension == null || extension.length() == 0) {
            extension = Msg.msg("IV.unknownFormat");
        } else {
            extension = extension.toUpperCase();
        }

        return extension;
    }

    /**
     * Only the SVG and MathML namespaces are recognised.
     */
    private static final String guessExtensionFromNamespace(Element element) {
        Namespace namespace = element.getNamespace();
        if (namespace == Namespace.SVG) {
            return "svg";
        } else if (namespace == Namespace.MATHML) {
            return "mathml";
        }

        return null; 
    }

    /**
     * Side length in pixels up to which BOX and THUMBNAIL modes render the image itself.
     */
    private static final int SMALL_IMAGE_SIZE = 32;
}
