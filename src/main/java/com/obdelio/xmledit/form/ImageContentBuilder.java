/*
 * Builds the ImageContent an image viewport displays from one of three sources: a URL, an XML
 * element, or raw bytes, checked in that order. Callers set the public source, mode, cache and
 * fallback fields after construction and then call build. IMAGE mode renders the image directly.
 * BOX and THUMBNAIL modes first read only the image size, render images within SMALL_IMAGE_SIZE
 * directly, and otherwise wrap a scaled size, a label and an optional thumbnail in a
 * BoxedImageContent. When nothing is built, the fallback, a placeholder naming the format, or an
 * error content is returned.
 */
package com.obdelio.xmledit.form;

import com.obdelio.guiutil.AWTUtil;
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

import java.awt.Image;
import java.io.FileNotFoundException;
import java.net.URL;

final class ImageContentBuilder 
{
    public ImageContentBuilder(ImageViewportVP imageViewport,
                               double width, SizeType widthType,
                               double height, SizeType heightType,
                               boolean preserveAspect, boolean smooth)
    {
        // The two static sizes are computed on first construction through AWTUtil.px, and a zero
        // THUMBNAIL_SIZE marks them as not yet set.
        if (THUMBNAIL_SIZE == 0) {
            THUMBNAIL_SIZE = AWTUtil.px(128);
            SMALL_IMAGE_SIZE = AWTUtil.px(32);
        }

        // -----------------------------------------------------------------

        this.imageViewport = imageViewport;
        // Passed along with imageBytes when reading their size or decoding them.
        this.baseURL = imageViewport.getElementView().getElement().getBaseURL();
        
        this.width = width;
        this.widthType = widthType;
        this.height = height;
        this.heightType = heightType;
        this.preserveAspect = preserveAspect;
        this.smooth = smooth;

        // IMAGE is the default, and callers may change the public mode field before build.
        this.mode = ImageViewportMode.IMAGE;
    }

    public ImageContent build() {
        // With no source at all, the shared placeholder is returned without any loading or error
        // handling.
        if (this.imageURL == null 
                && this.imageElement == null 
                && this.imageBytes == null) 
        {
            return ImageContentImpl.getPlaceholderContent();
        }

        // -----------------------------------------------------------------
        
        ImageContent imageContent = null;
        String errorMessage = null;
        
        try {
            switch (this.mode) {
            case THUMBNAIL:
            case BOX: {
                BoxedImageContent.Info info = new BoxedImageContent.Info();
                
                // getImageInfo also fills info.label and, for URLs, info.url. A null size leaves
                // imageContent null, so the fallback logic after the switch applies.
                int[] size = getImageInfo(info);
                
                if (size != null) {
                    info.width = size[0];
                    info.height = size[1];
                    
                    // Both sides must fit. For example, if SMALL_IMAGE_SIZE is 32, a 32x20 image
                    // is rendered directly while a 33x20 image is boxed.
                    if (info.width <= SMALL_IMAGE_SIZE &&
                        info.height <= SMALL_IMAGE_SIZE) 
                    {
                        // Make a smallish image directly displayable.
                        //
                        Image image = createImage(this.width, this.widthType,
                                                  this.height, this.heightType,
                                                  this.preserveAspect, 
                                                  this.smooth);
                        if (image != null) {
                            imageContent = new ImageContentImpl(
                                                image, ImageContent.Role.VIEW);
                        }
                        // Leaves the switch, skipping the boxed path.
                        break;
                    }
                    
                    // -------------------------------------------------------
                    
                    if (this.mode == ImageViewportMode.THUMBNAIL) {
                        // The thumbnail is bounded by THUMBNAIL_SIZE on each side and always keeps
                        // the aspect ratio and smoothing, whatever the builder's own settings are.
                        info.thumbnail = createImage(
                            THUMBNAIL_SIZE, SizeType.MAX, 
                            THUMBNAIL_SIZE, SizeType.MAX,
                            true, true);
                    }
                    
                    // Applies the requested width and height constraints to the natural size. When
                    // this returns null, the natural size is used unchanged.
                    double[] dim = 
                        ImageToolkitUtil.computeScaledSize(
                            info.width, info.height, 
                            this.width, this.widthType, 
                            this.height, this.heightType, 
                            this.preserveAspect);
                    
                    int w, h;
                    if (dim == null) {
                        w = info.width;
                        h = info.height;
                    } else {
                        // Each side is rounded to nearest and clamped to at least 1, so 0.4 rounds
                        // to 0 and becomes 1.
                        w = (int) Math.rint(dim[0]);
                        if (w <= 0) {
                            w = 1;
                        }

                        h = (int) Math.rint(dim[1]);
                        if (h <= 0) {
                            h = 1;
                        }
                    }
                    
                    imageContent = new BoxedImageContent(w, h, 
                                                         info, this.imageViewport);
                }
                
                break;
            }
                
            // IMAGE, and any mode not listed above, decodes and scales the whole image.
            case IMAGE:
            default: {
                Image image = 
                    createImage(this.width, this.widthType, 
                                this.height, this.heightType,
                                this.preserveAspect, this.smooth);
                if (image != null) {
                    imageContent = new ImageContentImpl(
                                            image, ImageContent.Role.VIEW);
                }

                break;
            }
            }
        } catch (FileNotFoundException e) {
            errorMessage = ThrowableUtil.reason(e);
        } catch (Throwable e) {
            errorMessage = detailedReason(e);
        }
        
        // Precedence when nothing was built is the caller's fallback first, then a placeholder if
        // no exception occurred (for example a null size or image), otherwise error content.
        if (imageContent == null) {
            if (this.fallbackImageContent != null) {
                imageContent = this.fallbackImageContent;
            } else {
                if (errorMessage == null) {
                    imageContent = new PlaceholderImageContent(
                                                getImageExtension(), 
                                                this.imageViewport);
                } else {
                    imageContent = new ErrorImageContent(
                                                errorMessage, this.imageViewport);
                }
            }
        }
        
        return imageContent;
    }
    
    /**
     * Returns the width and height, read as size[0] and size[1], from the first non-null source in
     * the order imageURL, imageElement, imageBytes, and sets info.label to describe that source.
     * Returns null when no source is set.
     */
    private int[] getImageInfo(BoxedImageContent.Info info) throws Exception {
        if (this.imageURL != null) {
            // An explicit imageLocation wins over a label shortened by URLUtil.toShortLabel with a
            // limit of 40.
            if (this.imageLocation != null) {
                info.label = this.imageLocation;
            } else {
                info.label = URLUtil.toShortLabel(this.imageURL, 40);
            }
            
            info.url = this.imageURL;
                
            // The cache is consulted only for URL sources.
            if (this.imageCache != null) {
                return this.imageCache.getImageSize(this.imageURL);
            } else {
                return ImageToolkits.getImageSize(this.imageURL, -1.0);
            }
        } else if (this.imageElement != null) {
            // The label is the element's formatted name in angle brackets.
            StringBuilder sb = new StringBuilder();
            
            sb.append('<');
            sb.append(this.imageElement.getName().format(
                                        false, this.imageElement));
            sb.append('>');
                
            info.label = sb.toString();
            
            return ImageToolkits.getImageSize(this.imageElement, -1.0);
        } else if (this.imageBytes != null) {
            StringBuilder sb = new StringBuilder();
            sb.append('[');
                
            // A positive gzipImageByteCount labels the bytes with that gzipped count. Otherwise
            // the label gives the length of imageBytes.
            if (this.gzipImageByteCount > 0) {
                sb.append(Msg.msg("IV.gzippedBytes", 
                                  this.gzipImageByteCount));
            } else {
                sb.append(Msg.msg("IV.bytes", 
                                  Integer.toString(this.imageBytes.length)));
            }
                
            sb.append(']');
                
            info.label = sb.toString();
            
            return ImageToolkits.getImageSize(this.imageBytes, this.baseURL, 
                                              -1.0);
        } else {
            return null;
        }
    }    
    
    /**
     * Uses the same source precedence as getImageInfo, and only URL sources go through imageCache.
     * Returns null when no source is set.
     */
    private Image createImage(double width, SizeType widthType, 
                              double height, SizeType heightType,
                              boolean preserveAspect, boolean smooth)
        throws Exception
    {        
        if (this.imageURL != null) {     
            if (this.imageCache != null) {
                return this.imageCache.getImage(
                                this.imageURL, 
                                width, widthType, height, heightType, 
                                preserveAspect, smooth);
            } else {
                return ImageToolkits.createImage(
                                this.imageURL, 
                                width, widthType, height, heightType, 
                                preserveAspect, smooth, 
                                -1.0);
            }
        } else if (this.imageElement != null) {
            return ImageToolkits.createImage(
                                this.imageElement, 
                                width, widthType, height, heightType, 
                                preserveAspect, smooth, 
                                -1.0);
        } else if (this.imageBytes != null) {
            return ImageToolkits.createImage(
                                this.imageBytes, this.baseURL, 
                                width, widthType, height, heightType, 
                                preserveAspect, smooth, 
                                -1.0);
        } else {
            return null;
        }
    }
    
    /**
     * Keeps at most the first 20 stack frames, one per line, after the class name and the optional
     * message.
     */
    private static String detailedReason(Throwable t) {
        StringBuilder sb = new StringBuilder();
        
        sb.append(t.getClass().getName());
        
        String msg = t.getMessage();
        if (msg != null) {
            sb.append(": ");
            sb.append(msg);
        }

        StackTraceElement[] trace = t.getStackTrace();
        
        int max = 20;
        int n = Math.min(max, trace.length);
        for (int i=0; i<n; ++i) {
            sb.append('\n');
            sb.append(trace[i]);
        }
        
        return sb.toString();
    }
    
    /**
     * Yields an upper-case extension, such as "PNG" from a URL path or "SVG" and "MATHML" for
     * known element namespaces. Byte sources, and URLs or elements with no extension, get the
     * localized unknown-format text.
     */
    private String getImageExtension() {
        String ext = null;
        
        if (this.imageURL != null) {
            ext = URIComponent.getExtension(this.imageURL.toExternalForm());
        } else if (this.imageElement != null) {            
            ext = guessExtensionFromNamespace(this.imageElement);
        }
        
        // .................................................................
        
        String imageType = null;
        
        if (ext == null || ext.length() == 0) {
            imageType = Msg.msg("IV.unknownFormat");
        } else {
            imageType = ext.toUpperCase();
        }
        
        return imageType;
    }
    
    /**
     * Compares namespaces by identity, so only the shared SVG and MATHML constants match.
     */
    private static final String guessExtensionFromNamespace(Element element) {
        Namespace ns = element.getNamespace();
        
        if (ns == Namespace.SVG) {
            return "svg";
        } else if (ns == Namespace.MATHML) {
            return "mathml";
        } else {
            return null;
        }
    }
    
    // -----------------------------------------------------------------------
    
    public final ImageViewportVP imageViewport;    
    public final URL baseURL;
    
    public final double width;
    public final SizeType widthType;
    public final double height;
    public final SizeType heightType;
    public final boolean preserveAspect;
    public final boolean smooth;
    
    /**
     * Set by the caller. build checks the sources in this order and uses the first non-null one.
     */
    public URL imageURL;
    public String imageLocation;
    public Element imageElement;
    public byte[] imageBytes;
    /**
     * Only affects the label of a byte source.
     */
    public int gzipImageByteCount;
    
    public ImageViewportMode mode;
    
    /**
     * Returned by build whenever no content was produced, taking precedence over placeholder and
     * error content.
     */
    public ImageContent fallbackImageContent;
    
    public AsyncImageCache imageCache;
    
    /**
     * Shared across instances and filled on first construction. Both stay zero until then.
     */
    private static int THUMBNAIL_SIZE;
    private static int SMALL_IMAGE_SIZE;
}
