/*
 * Shows an image inside an element view, taking its data from a source URL, else from a strict
 * descendant element, else from the view element's attribute or text read according to the
 * resource type (a URI, hexadecimal or base64 binary that may be gzipped, or the XML element
 * itself). createImageContent picks the rendering from the mode: BOX and THUMBNAIL build a
 * BoxedImageContent for images larger than SMALL_IMAGE_SIZE, and the other modes draw the image.
 * getImageInfo, createImage and getImageExtension follow the same source precedence. When no
 * content results, a placeholder or error fallback is built unless the user set a fallback image.
 * Each setter of a source property calls discardImageContent after storing its value.
 */
package com.obdelio.xmledit.form;

import com.obdelio.util.Base16;
import com.obdelio.util.Base64;
import com.obdelio.util.FileUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xmledit.imagetoolkit.ImageToolkitUtil;
import com.obdelio.xmledit.imagetoolkit.ImageToolkits;
import com.obdelio.xmledit.imagetoolkit.SizeType;
import com.obdelio.xmledit.styledgadget.AbstractImageViewport;
import com.obdelio.xmledit.styledgadget.ActualImageContent;
import com.obdelio.xmledit.styledgadget.ImageContent;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledDocumentView;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.view.ElementView;
import com.obdelio.xmledit.view.NodeView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.GZIPInputStream;

/**
 Image viewport which is part of an element view.

 <p>
 The image comes from a source URL, from a descendant element, or from
 the text or an attribute of the element, interpreted according to the
 resource type.
 */
public class ImageViewportVP
    extends AbstractImageViewport
    implements StyledElementViewPart
{
    /**
     * Owning element view; its element supplies the data when neither sourceURL nor sourceElement
     * is set, and it answers every view getter below.
     */
    protected StyledElementView view;
    protected Role role;

    /*
      Properties.
    */
    protected ImageViewportMode mode;
    /**
     * First choice of image source; when non-null, sourceElement and the element's own data are
     * ignored.
     */
    protected URL sourceURL;
    /**
     * Second choice of image source, used only while sourceURL is null; setSourceElement keeps it
     * a strict descendant of the view's element.
     */
    protected Element sourceElement;
    /**
     * Attribute holding the data when the view's element is the source; null means the element
     * text is used, and it must be null for the XML resource type.
     */
    protected Name attributeName;
    // [attributeName == null] ? view.getElement().getText() : [attributeName]
    protected ResourceType resourceType; 
    /**
     * Either the user-set fallback, marked by FLAG_FALLBACK_IMAGE, or placeholder or error content
     * built after createImageContent produced nothing, or null.
     */
    protected ImageContent fallbackImageContent;

    /**
     * Images whose natural width and height are both at most this many pixels are drawn as is,
     * even in BOX and THUMBNAIL modes.
     */
    protected static final int SMALL_IMAGE_SIZE = 32;

    /**
     * Bits kept in the inherited flags word; each setter below changes only its own bit.
     */
    protected static final int FLAG_GZIP = 0x0008;
    protected static final int FLAG_FALLBACK_IMAGE = 0x0010;

    /*------------------------------------------------------------
      Public.
      ------------------------------------------------------------*/

    public ImageViewportVP(Style style, StyledElementView view, 
                           Role role)
    {
        // The resource type starts as UNSPECIFIED so that resourceType() derives it from the
        // element on first use.
        super(style);
        
        this.view = view;
        this.role = role;
        
        // Defaults.
        this.resourceType = ResourceType.UNSPECIFIED;
    }

    /*------------------------------------------------------------
      Implements ElementViewPart.
      ------------------------------------------------------------*/

    @Override
    public NodeView getView()
    {
        return view;
    }
    
    @Override
    public ElementView getElementView()
    {
        return view;
    }

    @Override
    public Role getRole()
    {
        return role;
    }

    @Override
    public StyledElementView getStyledElementView()
    {
        return view;
    }

    /**
     * No cleanup is done here on detach, whereas IndicatorVP removes itself from its custom view
     * manager.
     */
    @Override
    public void detachingViewFromModel(Document doc, int pos)
    {
    }

    /*------------------------------------------------------------
      Image source.
      ------------------------------------------------------------*/

    /**
     Assigns an URL to this image viewport.

     @param url the URL.
     */
    public void setSourceURL(URL url)
    {
        // The URL is assigned before discardImageContent so that any rebuild sees the new source.
        this.sourceURL = url;
        discardImageContent();
    }

    /**
     Returns the URL of this image viewport.

     @return the URL.
     */
    public URL getSourceURL()
    {
        return sourceURL;
    }
    
    /**
     Assigns an XML element as source of this image viewport.

     @param el a strict descendant of the element of this view.
     */
    public void setSourceElement(Element el)
    {
        Element myEl = view.getElement();

        // The equality test rejects the view's own element even if isDescendantOf would accept it;
        // the element must lie strictly below.
        if (!el.isDescendantOf(myEl) || el == myEl) {
            throw new IllegalArgumentException("element " + el +
                                               " should be a descendant of element " + myEl);
        }

        this.sourceElement = el;
        discardImageContent();
    }
    
    /**
     Returns the XML element associated with this image viewport.

     @return a strict descendant of the element of this view or null.
     */
    public Element getSourceElement()
    {
        return sourceElement;
    }

    /*------------------------------------------------------------
      Other properties.
      ------------------------------------------------------------*/

    public void setEditedAttribute(Name attrName)
    {
        // Changing the attribute leaves an already resolved resourceType as it is, since
        // resourceType() resolves only while the field is UNSPECIFIED.
        this.attributeName = attrName;
        discardImageContent();
    }

    public Name getEditedAttribute()
    {
        return attributeName;
    }

    public void setResourceType(ResourceType resourceType)
    {
        // Passing UNSPECIFIED makes resourceType() derive the type from the element again on its
        // next use.
        this.resourceType = resourceType;
        discardImageContent();
    }
    
    public ResourceType getResourceType()
    {
        return resourceType;
    }
    
    public void setGzip(boolean flag)
    {
        if (flag) {
            // Setting ORs in the gzip bit, and clearing masks it out with the complement, so the
            // other flag bits stay intact.
            flags |= FLAG_GZIP;
        } else {
            flags &= ~FLAG_GZIP;
        }
        
        discardImageContent();
    }

    public boolean isGzip()
    {
        return (flags & FLAG_GZIP) != 0;
    }
    
    public void setFallbackImage(java.awt.Image image)
    {
        // A null image clears both the flag and the content, so later failures get placeholder or
        // error content again; a non-null image is wrapped and flagged so the dynamic fallback
        // methods leave it alone.
        if (image == null) {
            flags &= ~FLAG_FALLBACK_IMAGE;
            fallbackImageContent = null;
        } else {
            flags |= FLAG_FALLBACK_IMAGE;
            fallbackImageContent = new ActualImageContent(image);
        }
        
        discardImageContent();
    }

    public java.awt.Image getFallbackImage()
    {
        // Only a user-set fallback is returned; placeholder and error content built by
        // setDynamicFallbackImageContent gives null because the flag is off.
        return ((flags & FLAG_FALLBACK_IMAGE) != 0) ? 
            (fallbackImageContent instanceof ActualImageContent ?
             ((ActualImageContent) fallbackImageContent).image : null) : 
            null;
    }

    public void setMode(ImageViewportMode mode)
    {
        // setMode discards the current content after storing the mode, while changeMode only
        // stores it.
        changeMode(mode);
        discardImageContent();
    }
    
    public void changeMode(ImageViewportMode mode)
    {
        this.mode = mode;
    }

    public ImageViewportMode getMode()
    {
        return mode;
    }

    public ImageViewportMode getModeDefaulted()
    {
        // A null mode defers to the document view's default, which requires the root to be a
        // StyledDocumentView, or the cast throws.
        return this.mode != null ? this.mode :
            ImageViewportMode.getViewModeDefaulted((StyledDocumentView)
                                                   this.getRoot());
    }
    
    /*------------------------------------------------------------
      Implements GadgetPart.
      ------------------------------------------------------------*/

    @Override
    protected boolean isInline()
    {
        // Inline layout follows the owning element view's display.
        return this.view.isInlineDisplay();
    }

    /*------------------------------------------------------------
      Low-level things.
      ------------------------------------------------------------*/

    @Override
    protected ImageContent
        createImageContent(double maxWidth, SizeType widthType,
                           double maxHeight, SizeType heightType, 
                           boolean keepAspectRatio, boolean delayed)
        throws Exception
    {
        // Stays null when there is no data or on any failure, which decides between fallback and
        // real content below.
        ImageContent imageContent = null;
        String error = null;
        java.awt.Image image = null;

        try {
            ImageViewportMode mode = getModeDefaulted();

            // BOX and THUMBNAIL share one branch; THUMBNAIL differs only in also building a cached
            // thumbnail for large images.
            switch (mode) {
            case THUMBNAIL:
            case BOX:
            {
                BoxedImageContent.Info info = 
                    new BoxedImageContent.Info();
                int[] size = getImageInfo(info);
                // A null size means getImageInfo found no data, so imageContent stays null and a
                // placeholder is shown.
                if (size == null) {
                    // No image data.
                } else {
                    info.width = size[0];
                    info.height = size[1];
                    
                    // Both dimensions must be small: a 30 by 20 image is drawn as is, while a 40
                    // by 20 image gets a box.
                    if (info.width <= SMALL_IMAGE_SIZE && 
                        info.height <= SMALL_IMAGE_SIZE) {
                        // A small image shown as is.
                        image = createImage(maxWidth, widthType,
                                            maxHeight, heightType,
                                            keepAspectRatio, delayed);
                        if (image != null) {
                            imageContent = new ActualImageContent(image);
                        }
                    } else {
                        if (mode == ImageViewportMode.THUMBNAIL) {
                            // The thumbnail is bounded to 128 by 128, keeps its aspect ratio and
                            // loads delayed, whatever the caller's limits are, and is stored in
                            // info for the box to use.
                            image = createImage(128, SizeType.MAX,
                                                128, SizeType.MAX,
                                                true, true);
                            // Cache this image.
                            info.thumbnail = image;
                        }
                        
                        double[] scaledSize = 
                            ImageToolkitUtil.computeScaledSize
                            (info.width, info.height, 
                             maxWidth, widthType, maxHeight, heightType,
                             keepAspectRatio);
                        
                        int whitedWidth, whitedHeight;
                        
                        // A null scaled size keeps the natural size; otherwise each side is
                        // rounded to the nearest integer (halves go to even, so 2.5 gives 2) and
                        // raised to at least 1, so 0.4 becomes 1 rather than an empty box.
                        if (scaledSize == null) {
                            whitedWidth = info.width;
                            whitedHeight = info.height;
                        } else {
                            whitedWidth = (int) Math.rint(scaledSize[0]);
                            if (whitedWidth <= 0) {
                                whitedWidth = 1;
                            }
                            whitedHeight = (int) Math.rint(scaledSize[1]);
                            if (whitedHeight <= 0) {
                                whitedHeight = 1;
                            }
                        }
                        
                        imageContent = new BoxedImageContent
                            (whitedWidth, whitedHeight, info, this);
                    }
                }
                break;
            }
            default:
                // Every other mode draws the image itself within the requested limits.
                image = createImage(maxWidth, widthType,
                                    maxHeight, heightType,
                                    keepAspectRatio, delayed);
                if (image != null) {
                    imageContent = new ActualImageContent(image);
                }
                break;
            }
        } catch (FileNotFoundException e) {
            // A missing file reports only its short reason; any other throwable, errors included,
            // reports its class, message and up to 20 stack frames.
            error = ThrowableUtil.reason(e);
        } catch (Throwable e) {
            error = detailedReason(e);
        }
            
        // No content and no error means no data, which gives a placeholder; with an error, the
        // fallback shows it; success clears any dynamic fallback left by an earlier attempt.
        if (imageContent == null) {
            setDynamicFallbackImageContent(error);
        } else {
            unsetDynamicFallbackImageContent();
        }
        
        return imageContent;
    }

    /**
     * Builds the text for ErrorImageContent: the class name, then a colon and the message if the
     * message is non-null, then at most the first 20 stack frames, one per line.
     */
    protected static final String detailedReason(Throwable t)
    {
        StringBuilder buf = new StringBuilder();

        buf.append(t.getClass().getName());
        if (t.getMessage() != null) {
            buf.append(": ");
            buf.append(t.getMessage());
        }
        
        StackTraceElement[] trace = t.getStackTrace();
        
        for (int i = 0, max = Math.min(20, trace.length); i < max; ++i) {
            buf.append('\n');
            buf.append(trace[i]);
        }

        return buf.toString();
    }
    
    /**
     Returns the natural size of the image and fills the label and
     possibly the URL of specified info.

     @param info the Info object to be filled.
     @return the natural size of the image associated with this image
     viewport; null if there is no image data.
     */
    protected int[] getImageInfo(BoxedImageContent.Info info)
        throws Exception
    {
        // Source precedence matches createImage: URL first, then descendant element, then the view
        // element's own data.
        if (sourceURL != null) {
            info.label = URLUtil.toShortLabel(sourceURL, 40);
            info.url = sourceURL;
            
            return ImageToolkits.getImageSize
                (sourceURL, -1.0);
            
        } else if (sourceElement != null) {
            // The label is the element's formatted name in brackets.
            info.label = "[" +
                sourceElement.getName().format(false, sourceElement) + 
                "]";
            
            return ImageToolkits.getImageSize
                (sourceElement, -1.0);
                
        } else {
            Element el = view.getElement();

            // Calling resourceType() here also stores the resolved type in the field, which the
            // binary branch below reads directly.
            switch (resourceType()) {
            case ANY_URI:
            {
                URL url = null;
                
                // Data is trimmed and resolved against the element's base URL, so a relative value
                // is taken relative to that base; a missing attribute or text leaves url null and
                // ends with a null size.
                String data = (attributeName != null) ?
                    el.getAttribute(attributeName) : el.getText();
                if (data != null) {
                    data = data.trim();

                    try {
                        url = URLUtil.createURL(el.getBaseURL(), data);
                    } catch (MalformedURLException e) {
                        throw new RuntimeException(Msg.msg("IV.notAnURL", data));
                    }
                }

                if (url != null) {
                    info.label = data;
                    info.url = url;

                    return ImageToolkits.getImageSize
                        (url, -1.0);
                }
                break;
            }

            case HEX_BINARY:
            case BASE64_BINARY:
            {
                byte[] bytes = null;
                int gzippedLen = -1;
                
                String data = (attributeName != null) ?
                    el.getAttribute(attributeName) : el.getText();
                if (data != null) {
                    // The field is already resolved by the resourceType() call in the switch.
                    if (resourceType == ResourceType.BASE64_BINARY) {
                        bytes = Base64.decode(data);
                    } else {
                        bytes = Base16.decode(data);
                    }
                    // A null decode result counts as undecodable text and is raised as a failure,
                    // which createImageContent turns into error content.
                    if (bytes == null) {
                        throw new RuntimeException(Msg.msg("IV.cannotDecodeBinary"));
                    }
                    // Gzip is detected from the decoded bytes themselves; the label keeps the
                    // compressed length, so 1200 gzipped bytes are labelled with 1200 while the
                    // toolkit receives the inflated bytes.
                    if (FileUtil.isGzipped(bytes)) {
                        gzippedLen = bytes.length;
                        try {
                            bytes = unzipBytes(bytes);
                        } catch (IOException e) {
                            throw new RuntimeException(Msg.msg("IV.cannotUngzip", ThrowableUtil.reason(e)));
                        }
                    }
                }

                if (bytes != null) {
                    String tmp;
                    
                    if (gzippedLen > 0) {
                        tmp = Msg.msg("IV.gzippedBytes", 
                                      Integer.toString(gzippedLen));
                    } else {
                        tmp = Msg.msg("IV.bytes", 
                                      Integer.toString(bytes.length));
                    }

                    info.label = "[" + tmp + "]";
                    
                    return ImageToolkits.getImageSize
                        (bytes, el.getBaseURL(), -1.0);
                }
                break;
            }

            case XML:
                // XML data cannot come from an attribute, so an attribute name here is an
                // inconsistent specification; otherwise the view's element itself is the image.
                if (attributeName != null) {
                    throw new RuntimeException(Msg.msg("IV.inconsistentSpec"));
                } else {
                    info.label = "[" + 
                        el.getName().format(false, el) + "]";
                    
                    return ImageToolkits.getImageSize
                        (el, -1.0);
                }

            // A type still UNSPECIFIED after resolution, or any other type, is reported as a
            // missing data type.
            default:
                throw new RuntimeException(Msg.msg("IV.noDataType"));
            }
        }

        // Reached only when the URI or binary branch found no attribute or text.
        return null;
    }
    
    /**
     * Uses the same source choice and decoding as getImageInfo, but asks the toolkit for the image
     * within the given limits instead of its size; returns null when the element has no data.
     */
    protected java.awt.Image createImage(double maxWidth, SizeType widthType,
                                         double maxHeight, SizeType heightType,
                                         boolean keepAspectRatio, boolean delayed)
        throws Exception
    {
        if (sourceURL != null) {
            return ImageToolkits.createImage
                (sourceURL, maxWidth, widthType,
                 maxHeight, heightType, 
                 keepAspectRatio, delayed, -1.0);

        } else if (sourceElement != null) {
            return ImageToolkits.createImage
                (sourceElement, maxWidth, widthType, 
                 maxHeight, heightType,
                 keepAspectRatio, delayed, -1.0);

        } else {
            Element el = view.getElement();

            switch (resourceType()) {
            case ANY_URI:
            {
                URL url = null;
                
                String data = (attributeName != null) ?
                    el.getAttribute(attributeName) : el.getText();
                if (data != null) {
                    data = data.trim();

                    try {
                        url = URLUtil.createURL(el.getBaseURL(), data);
                    } catch (MalformedURLException e) {
                        throw new RuntimeException(Msg.msg("IV.notAnURL", data));
                    }
                }

                if (url != null) {
                    return ImageToolkits.createImage
                        (url, maxWidth, widthType, 
                         maxHeight, heightType,
                         keepAspectRatio, delayed, -1.0);
                }
                break;
            }

            case HEX_BINARY:
            case BASE64_BINARY:
            {
                byte[] bytes = null;
                
                String data = (attributeName != null) ?
                    el.getAttribute(attributeName) : el.getText();
                if (data != null) {
                    if (resourceType == ResourceType.BASE64_BINARY) {
                        bytes = Base64.decode(data);
                    } else {
                        bytes = Base16.decode(data);
                    }
                    if (bytes == null) {
                        throw new RuntimeException(Msg.msg("IV.cannotDecodeBinary"));
                    }
                    // Decoded bytes that are gzip data are inflated in memory before they reach
                    // the toolkit.
                    if (FileUtil.isGzipped(bytes)) {
                        try {
                            bytes = unzipBytes(bytes);
                        } catch (IOException e) {
                            throw new RuntimeException(Msg.msg("IV.cannotUngzip", ThrowableUtil.reason(e)));
                        }
                    }
                }

                if (bytes != null) {
                    return ImageToolkits.createImage
                        (bytes, el.getBaseURL(), 
                         maxWidth, widthType,
                         maxHeight, heightType,
                         keepAspectRatio, delayed, -1.0);
                }
                
                break;
            }

            case XML:
                if (attributeName != null) {
                    throw new RuntimeException(Msg.msg("IV.inconsistentSpec"));
                } else {
                    return ImageToolkits.createImage
                        (el, maxWidth, widthType, 
                         maxHeight, heightType,
                         keepAspectRatio, delayed, -1.0);
                }

            default:
                throw new RuntimeException(Msg.msg("IV.noDataType"));
            }
        }
        
        return null;
    }

    /**
     * Resolves UNSPECIFIED lazily from the element and the edited attribute through FormUtil and
     * stores the result, so later calls and direct reads of the field see it.
     */
    protected ResourceType resourceType()
    {
        if (resourceType == ResourceType.UNSPECIFIED) {
            resourceType = FormUtil.getResourceType
                (view.getElement(), attributeName);
        }
        
        return resourceType;
    }
    
    /**
     * Reads the whole gzip stream into memory; corrupt input surfaces as the IOException that
     * callers turn into an ungzip message.
     */
    protected static final byte[] unzipBytes(byte[] bytes)
        throws IOException
    {
        GZIPInputStream in = 
            new GZIPInputStream(new ByteArrayInputStream(bytes));
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        FileUtil.copyBytes(in, out);
        return out.toByteArray();
    }
    
    /**
     * A user-set fallback always wins; otherwise a null error, meaning no data, gives a
     * placeholder naming the format, and a non-null error gives error content with that text.
     */
    protected void setDynamicFallbackImageContent(String error)
    {
        if ((flags & FLAG_FALLBACK_IMAGE) != 0) {
            // Keep the user-specified fallback-image.
            return;
        }
       
        if (error == null) {
            fallbackImageContent = new PlaceholderImageContent
                (getImageExtension(), this);
        } else {
            fallbackImageContent = new ErrorImageContent(error, this);
        }
    }

    /**
     * Derives the format name shown by the placeholder using the same source precedence; binary
     * data has no extension, a null or empty result becomes the localized unknown-format text, and
     * an extension such as svg is shown as SVG.
     */
    protected String getImageExtension()
    {
        String extension = null;
        
        if (sourceURL != null) {
            extension = URIComponent.getExtension(sourceURL.toExternalForm());

        } else if (sourceElement != null) {
            extension = guessExtensionFromNamespace(sourceElement);

        } else {
            Element el = view.getElement();

            // Reads the field directly, so an UNSPECIFIED type falls to the default branch and
            // leaves the format unknown.
            switch (resourceType) {
            case ANY_URI:
            {
                String data = (attributeName != null) ?
                    el.getAttribute(attributeName) : el.getText();
                if (data != null) {
                    extension = URIComponent.getExtension(data.trim());
                }

                break;
            }

            case HEX_BINARY:
            case BASE64_BINARY:
                break;
                
            case XML:
                extension = guessExtensionFromNamespace(el);
                break;

            default:
                ;
            }
        }
        
        if (extension == null || extension.length() == 0) {
            extension = Msg.msg("IV.unknownFormat");
        } else {
            extension = extension.toUpperCase();
        }

        return extension;
    }

    /**
     * Only the SVG and MathML namespaces are recognized, compared by identity with the Namespace
     * constants; any other namespace gives null.
     */
    protected static final String guessExtensionFromNamespace(Element el)
    {
        // Guess the type of image from its XML namespace.
        Namespace ns = el.getNamespace();

        if (ns == Namespace.SVG) {
            return "svg";
        } else if (ns == Namespace.MATHML) {
            return "mathml";
        } else {
            return null;
        }
    }
        
    /**
     * Clears only dynamically built content and leaves a user-set fallback in place.
     */
    protected void unsetDynamicFallbackImageContent()
    {
        if ((flags & FLAG_FALLBACK_IMAGE) != 0) {
            // Keep the user-specified fallback-image.
            return;
        }
       
        fallbackImageContent = null;
    }

    /**
     * Gives the superclass whichever fallback is current, user-set or dynamic, possibly null.
     */
    @Override
    protected ImageContent fallbackImageContent()
    {
        return fallbackImageContent;
    }
}
