/*
 * Displays an image for an element view part and decides where that image comes from. Each setting
 * (source URL, source element, edited attribute, resource type, gzip flag, fallback image, mode)
 * calls discardImageContent after it changes, and createImageContent reads the settings to fill an
 * ImageContentBuilder. The source is chosen in this order: an explicit URL, else a non-empty
 * descendant element, else the view's own element, read according to the resource type as a URI,
 * as Base64 or hex text, or as XML content. URL sources that AsyncImageLoading prefers are queued
 * on AsyncImageLoader; all others are built at once.
 */
package com.obdelio.xmledit.form;

import com.obdelio.util.Base16;
import com.obdelio.util.Base64;
import com.obdelio.util.FileUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.imagetoolkit.SizeType;
import com.obdelio.xmledit.styledgadget.AbstractImageViewport;
import com.obdelio.xmledit.styledgadget.ImageContent;
import com.obdelio.xmledit.styledgadget.ImageContentImpl;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledDocumentView;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.view.ElementView;
import com.obdelio.xmledit.view.NodeView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.GZIPInputStream;

public class ImageViewportVP 
    extends AbstractImageViewport implements StyledElementViewPart
{
    /**
     * view and role are fixed at construction and returned by the StyledElementViewPart accessors.
     */
    protected StyledElementView view;
    protected Role role;

    protected ImageViewportMode mode;
    protected URL sourceURL;
    protected Element sourceElement;
    protected Name attributeName;
    /**
     * Starts as UNSPECIFIED and is resolved lazily by resourceType(), which caches what FormUtil
     * reports.
     */
    protected ResourceType resourceType;

    /**
     * Placeholder content handed to every builder; it is kept as ImageContent so that
     * getFallbackImage can unwrap it.
     */
    protected ImageContent fallbackImageContent;

    public ImageViewportVP(Style style, StyledElementView view, Role role)
    {
	super(style);

	this.view = view;
	this.role = role;
        this.resourceType = ResourceType.UNSPECIFIED; // Not yet known.
    }

    public NodeView getView() 
    { 
        return view;
    }

    //--------------------------------------------------------------------
    // StyledElementViewPart interface
    //--------------------------------------------------------------------

    public ElementView getElementView()
    {
        return view;
    }

    public StyledElementView getStyledElementView()
    {
        return view;
    }

    public Role getRole()
    {
        return role;
    }

    //--------------------------------------------------------------------
    // Image vs Document/AttributeValue
    //--------------------------------------------------------------------

    public void detachingViewFromModel(Document document, int index)
    {
	// Detaching from the model drops the current image content; the document and index arguments
	// are not used.
	discardImageContent();
    }

    //--------------------------------------------------------------------
    // Settings
    //--------------------------------------------------------------------

    public void setSourceURL(URL url)
    {
	sourceURL = url;
	discardImageContent();
    }

    public URL getSourceURL()
    {
	return sourceURL;
    }

    public void setSourceElement(Element element)
    {
        // The element must be a strict descendant of this view's element: the view's own element,
        // or any element outside it, is rejected with IllegalArgumentException, and a null element
        // fails with NullPointerException on the isDescendantOf call.
        Element myElement = view.getElement();

        if (!(element.isDescendantOf(myElement) && 
                    (element != myElement))) {
            throw new IllegalArgumentException(
                "element " + element + 
                " should be a descendant of element " + myElement);
        }

	sourceElement = element;
	discardImageContent();
    }

    public Element getSourceElement()
    {
	return sourceElement;
    }

    public void setEditedAttribute(Name name)
    {
	attributeName = name;
	discardImageContent();
    }

    public Name getEditedAttribute()
    {
	return attributeName;
    }

    public void setResourceType(ResourceType resourceType)
    {
	this.resourceType = resourceType;
	discardImageContent();
    }

    public ResourceType getResourceType()
    {
	return resourceType;
    }

    public void setGzip(boolean gzip)
    {
	// FLAG_GZIP is one bit of the inherited flags field; setting or clearing it leaves the other
	// bits untouched.
	if (gzip) {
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
	if (image == null) {
	    // A null image clears the fallback; any other image is wrapped with the PLACEHOLDER role.
	    fallbackImageContent = null;
	} else {
	    // Note that we're _not_ creating an AsyncImageContent here.
	    fallbackImageContent = new ImageContentImpl(
		image, ImageContent.Role.PLACEHOLDER);
	}

	discardImageContent();
    }

    public java.awt.Image getFallbackImage()
    {
	// The raw image is returned only when the fallback is the ImageContentImpl that
	// setFallbackImage created; any other kind of ImageContent yields null.
	if (fallbackImageContent != null &&
	    (fallbackImageContent instanceof ImageContentImpl)) {

	    return ((ImageContentImpl) fallbackImageContent).image;
	} else {
	    return null;
	}
    }

    protected ImageContent fallbackImageContent()
    {
	return fallbackImageContent;
    }

    // Editing

    public void setMode(ImageViewportMode mode)
    {
        // changeMode only assigns the field, and setMode adds discardImageContent afterwards.
        changeMode(mode);
	discardImageContent();
    }

    protected void changeMode(ImageViewportMode mode)
    {
        this.mode = mode;
    }

    public ImageViewportMode getMode()
    {
	return mode;
    }

    public ImageViewportMode getModeDefaulted()
    {
        // A null mode falls back to the document-wide default, which requires the root to be a
        // StyledDocumentView.
        return (mode != null) ? mode :
            ImageViewportMode.getViewModeDefaulted(
                (StyledDocumentView) getRoot());
    }

    //--------------------------------------------------------------------
    // Implementation
    //--------------------------------------------------------------------

    protected boolean isInline()
    {
        // Only standard and custom views ask the element view whether it displays inline; every
        // other role is treated as inline.
        switch (role) {
        case STANDARD_VIEW:
        case CUSTOM_VIEW:
            return view.isInlineDisplay();
        default:
            return true; 
        }
    }

    protected ImageContent createImageContent(
        double hintWidth, SizeType hintWidthType, 
        double hintHeight, SizeType hintHeightType,
        boolean preserveAspectRatio, boolean smooth, ImageContent pendingImageContent)
        throws Exception
    {
        ImageContentBuilder builder = new ImageContentBuilder(
            this, hintWidth, hintWidthType, hintHeight, hintHeightType,
            preserveAspectRatio, smooth);

        // Mode and fallback are copied onto every builder whatever the source, so the builder has
        // them even when no image data is found.
        builder.mode = getModeDefaulted();
        builder.fallbackImageContent = fallbackImageContent;

        // sourceURL wins over sourceElement, which wins over the view element's own data. An empty
        // sourceElement gives the builder no element rather than falling through to the next case.
        if (sourceURL != null) {
            builder.imageURL = sourceURL;            
        } else if (sourceElement != null) {
            if (notEmpty(sourceElement)) {
                builder.imageElement = sourceElement;
            }
        } else {
            Element myElement = view.getElement();

            // resourceType() resolves and caches the type, so the later test of the resourceType
            // field sees the resolved value.
            switch (resourceType()) {            
            case ANY_URI:
                {
                    URL imageURL = null;

                    String uriString;
                    // With an edited attribute the value comes from that attribute; otherwise the
                    // element's text is used.
                    if (attributeName != null) {
                        uriString = myElement.getAttribute(attributeName);
                        // If null, imageURL remains null.
                    } else {
                        uriString = myElement.getText();
                    }

                    if (uriString != null) {
                        uriString = uriString.trim();

                        // Blank text, or exactly "???", leaves imageURL null. Any other trimmed
                        // string is resolved against the element's base URL, and a malformed
                        // result becomes a RuntimeException that carries the string.
                        if ((uriString.length() > 0) && 
                            !"???".equals(uriString)) {
                            try {
                                imageURL = URLUtil.createURL(
                                    myElement.getBaseURL(), uriString);
                            } catch (MalformedURLException e) {
                                throw new RuntimeException(
                                    Msg.msg("IV.notAnURL", uriString));
                            }
                        }
                    }

                    if (imageURL != null) {
                        builder.imageURL = imageURL;
                        // imageLocation keeps the trimmed string as written, while imageURL holds
                        // the resolved form.
                        builder.imageLocation = uriString;
                    }
                }
                break;

            case HEX_BINARY:
            case BASE64_BINARY:
                {
                    byte[] imageBytes = null;
                    int gzipImageByteCount = -1;

                    String base16or64;
                    if (attributeName != null) {
                        base16or64 = myElement.getAttribute(attributeName);
                        // If null, imageBytes remains null.
                    } else {
                        base16or64 = myElement.getText();
                    }

                    if (base16or64 != null) {
                        // The choice between Base64 and Base16 decoding depends only on the cached
                        // type; a null result from either decoder is treated as undecodable input.
                        if (resourceType == ResourceType.BASE64_BINARY) {
                            imageBytes =
                                Base64.decode(base16or64);
                        } else {
                            imageBytes =
                                Base16.decode(base16or64);
                        }

                        if (imageBytes == null) {
                            throw new RuntimeException(
                                Msg.msg("IV.cannotDecodeBinary"));
                        }

                        // Decoded bytes that test as gzipped are inflated, and gzipImageByteCount
                        // records their compressed size; for a 1200-byte gzip payload it becomes
                        // 1200, and it stays -1 for plain bytes.
                        if (FileUtil.isGzipped(imageBytes)) {
                            gzipImageByteCount = imageBytes.length;

                            try {
                                imageBytes = unzipBytes(imageBytes);
                            } catch (IOException e) {
                                throw new RuntimeException(
                                    Msg.msg("IV.cannotUngzip", 
                                        ThrowableUtil.reason(e)));
                            }
                        }
                    }

                    // A missing value, or an empty decode result, leaves the builder without
                    // bytes.
                    if (imageBytes != null && imageBytes.length > 0) {
                        builder.imageBytes = imageBytes;
                        builder.gzipImageByteCount = gzipImageByteCount;
                    }
                }
                break;

            case XML:
                {
                    if (attributeName != null) {
                        // XML content cannot be taken from an attribute.
                        throw new RuntimeException(
                            Msg.msg("IV.inconsistentSpec"));
                    }

                    // An element with neither content nor attributes supplies no image element.
                    if (notEmpty(myElement)) {
                        builder.imageElement = myElement;
                    }
                }
                break;

            default:
                // Reached for UNSPECIFIED and for any type without a case here, including when
                // FormUtil could not resolve a type.
                throw new RuntimeException(Msg.msg("IV.noDataType"));
            }
        }

        ImageContent imageContent;

        // Only URL sources can load asynchronously. The AsyncImageContent receives the builder and
        // pendingImageContent, is registered with AsyncImageLoader and is returned right away,
        // while bytes and elements are built synchronously.
        if ((builder.imageURL != null) && 
            AsyncImageLoading.isPreferredFor(builder.imageURL)) {
            AsyncImageContent asyncImageContent = new AsyncImageContent(
                builder, pendingImageContent);
            AsyncImageLoader.add(asyncImageContent);

            imageContent = asyncImageContent;
        } else {
            imageContent = builder.build();
        }

        return imageContent;
    }

    protected static final boolean notEmpty(Element element)
    {
        // Empty means no content and zero attributes, so a single attribute is enough for the
        // element to count as non-empty.
        return !(element.hasNoContent() && 
            (element.getAttributeCount() == 0));
    }

    protected ResourceType resourceType()
    {
        // If FormUtil also reports UNSPECIFIED, the lookup runs again on the next call, because
        // the cached value is unchanged.
        if (resourceType == ResourceType.UNSPECIFIED) {
            resourceType = FormUtil.getResourceType(
                view.getElement(), attributeName);
        }

        return resourceType;
    }

    protected static final int FLAG_GZIP = 4;

    protected static final byte[] unzipBytes(byte[] bytes)
        throws IOException
    {
	// The whole inflated stream is collected in memory; a corrupt stream raises IOException, which
	// createImageContent rewraps with its reason.
	GZIPInputStream in = 
	    new GZIPInputStream(new ByteArrayInputStream(bytes));
        ByteArrayOutputStream out = new ByteArrayOutputStream();

	FileUtil.copyBytes(in, out);
	return out.toByteArray();
    }
}
