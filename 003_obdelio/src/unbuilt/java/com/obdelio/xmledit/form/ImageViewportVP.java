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

/**
 * A view part that shows an image taken from a URL, from an element inside the edited element, or
 * from the edited element's text or attribute. Every setter that changes the source discards the
 * current image content, so the next layout rebuilds it.
 */
public class ImageViewportVP
	extends AbstractImageViewport
	implements StyledElementViewPart
{
	protected StyledElementView view;

	protected StyledElementViewPart.Role role;

	protected ImageViewportMode mode;

	protected URL sourceURL;

	protected Element sourceElement;

	protected Name attributeName;

	protected ResourceType resourceType;

	protected ImageContent fallbackImageContent;

	/**
	 * Bit in the inherited flags word. It only permits gunzipping; it does not assert that the
	 * data is gzipped.
	 */
	protected static final int FLAG_GZIP = 1<<2;

	// ---------------------------------------------------------------------

	public ImageViewportVP(Style style, StyledElementView view,
		StyledElementViewPart.Role role)
	{
		super(style);

		this.view = view;
		this.role = role;
		this.resourceType = ResourceType.UNSPECIFIED;
	}

	// Gadget ----------------------------------------------------------------

	@Override
	public NodeView getView()
	{
		return view;
	}

	// ElementViewPart -------------------------------------------------------

	@Override
	public ElementView getElementView()
	{
		return view;
	}

	// StyledElementViewPart -------------------------------------------------

	@Override
	public StyledElementView getStyledElementView()
	{
		return view;
	}

	@Override
	public StyledElementViewPart.Role getRole()
	{
		return role;
	}

	@Override
	public void detachingViewFromModel(Document document, int nth)
	{
		// Releases the loaded image once the view is detached, so no image content outlives the
		// model it came from.
		discardImageContent();
	}

	// -----------------------------------------------------------------------

	/**
	Sets URL from which the image to view should be loaded.
	@param url URL of the image to view or <b>null</b> if no image 
	should be viewed.
	*/
	public void setSourceURL(URL url)
	{
		sourceURL = url;
		discardImageContent();
	}

	/**
	Returns URL from which the image to view should be loaded.
	@return URL of the image to view or <b>null</b> if no image should be 
	viewed or if the image data lies in the XML document itself.
	*/
	public URL getSourceURL()
	{
		return sourceURL;
	}

	/**
	Sets source of the image to view.
	<p>
	Setting {@link #setResourceType resourceType} is mandatory when using this 
	method.
	@param element XML element from which image data should be read.
	This element must be a descendant of the element edited 
	by this view part.
	@see #setResourceType
	*/
	public void setSourceElement(Element element)
	{
		Element viewPartElement = view.getElement();

		// The edited element itself is rejected as well as non-descendants; to view the edited
		// element's own content, leave the source element null.
		if (element == viewPartElement ||
			!element.isDescendantOf(viewPartElement))
		{
			throw new IllegalArgumentException(
				"element " + element + 
				" should be a descendant of element " + viewPartElement);
		}

		sourceElement = element;
		discardImageContent();
	}

	/**
	Returns source of the image to view.
	@return element from which image data should be read (or which contains 
	this data) or <b>null</b> if no element has been set explicitly (in this 
	case the image view part directly views the contents of the edited 
	element).
	@see #setSourceElement
	*/
	public Element getSourceElement()
	{
		return sourceElement;
	}

	/**
	Sets the name of the attribute which contains image data.
	<p>
	Setting {@link #setResourceType resourceType} is mandatory when using this 
	method.
	@param name attribute name or <b>null</b> if image data does not lie 
	inside an attribute.
	@see #setResourceType
	*/
	public void setEditedAttribute(Name name)
	{
		attributeName = name;
		discardImageContent();
	}

	/**
	Returns the name of the attribute which contains image data. 
	@return attribute name or <b>null</b> if data does not lie in an attribute.
	@see #setEditedAttribute
	*/
	public Name getEditedAttribute()
	{
		return attributeName;
	}

	/**
	Sets the type of the resource the image viewport is viewing.
	<p>
	The default is: <code>UNSPECIFIED</code>.
	@param resourceType resource type. <code>UNSPECIFIED</code> means 
	unspecified.
	*/
	public void setResourceType(ResourceType resourceType)
	{
		this.resourceType = resourceType;
		discardImageContent();
	}

	/**
	Returns the type of resource the image viewport is viewing.
	@return resource type.
	@see #setResourceType
	*/
	public ResourceType getResourceType()
	{
		return resourceType;
	}

	/**
	Specifies whether image may be gzipped.
	@param mayBe true if image may (!) be gzipped.
	*/
	public void setGzip(boolean mayBe)
	{
		// Only this bit is touched, so the other bits of flags set by the superclass are kept.
		if (mayBe)
			flags |= FLAG_GZIP;
		else
			flags &= ~FLAG_GZIP;

		discardImageContent();
	}

	/**
	Tells if image may be (not: it is sure to be) gzipped.
	@return true if image may be gzipped.
	@see #setGzip
	*/
	public boolean isGzip()
	{
		return ((flags & FLAG_GZIP) != 0);
	}

	/**
	Sets the image to display until the actual image content of this viewport 
	get loaded.
	<p>
	The default is: no fallback image.
	</p>
	@param image fallback or placeholder image. 
	<b>null</b> means: no fallback image.
	*/
	public void setFallbackImage(java.awt.Image image)
	{
		if (image == null)
		{
			fallbackImageContent = null;
		}
		else
		{
			fallbackImageContent =
				new ImageContentImpl(image, ImageContent.Role.PLACEHOLDER);
		}

		discardImageContent();
	}

	/**
	Returns the image to display until the actual image content of this 
	viewport get loaded.
	@return fallback or placeholder image or <b>null</b> if there's no 
	placeholder. 
	@see #setFallbackImage
	*/
	public java.awt.Image getFallbackImage()
	{
		// Only an ImageContentImpl holds a java.awt.Image, so any other kind of fallback content
		// is reported as null.
		return (fallbackImageContent != null && 
			fallbackImageContent instanceof ImageContentImpl) ?
			((ImageContentImpl) fallbackImageContent).image : null;
	}

	@Override
	protected ImageContent fallbackImageContent()
	{
		return fallbackImageContent;
	}

	/**
	Sets the view mode of this view part.
	@param mode view mode.
	*/
	public void setMode(ImageViewportMode mode)
	{
		changeMode(mode);
		discardImageContent();
	}

	protected void changeMode(ImageViewportMode mode)
	{
		this.mode = mode;
	}

	/**
	Returns the view mode of this view part.
	@return view mode or <b>null</b> if not specified.
	@see #setMode
	@see #getModeDefaulted
	*/
	public ImageViewportMode getMode()
	{
		return mode;
	}

	/**
	Returns the view mode of this view part, defaulting to the view mode 
	of the document view.
	@return view mode.
	@see #setMode
	@see #getMode
	*/
	public ImageViewportMode getModeDefaulted()
	{
	    // A null mode means that the document view's mode applies. getRoot() is cast, so this part
	    // must be attached under a StyledDocumentView.
	    return (mode != null) ? 
            mode : ImageViewportMode.getViewModeDefaulted(
                (StyledDocumentView) getRoot());
	}

	// AbstractImageViewport -------------------------------------------------

	/**
	Tells whether this image viewport is an inline image.
	@return true if this viewport is an inline image.
	@see StyledElementView#isInlineDisplay
	*/
	@Override
	protected boolean isInline()
	{
		// Standard and custom views follow the element's display. Every other role is always laid
		// out inline.
		switch (role)
		{
		case STANDARD_VIEW:
		case CUSTOM_VIEW:
			return view.isInlineDisplay();

		default:
			return true;
		}
	}

	/**
	Creates the image content displayed by this viewport.
	@return image content.
	*/
	@Override
	protected ImageContent createImageContent(
		double wMagnification, SizeType wType, 
		double hMagnification, SizeType hType, 
		boolean preserveAspectRatio, 
		boolean acceptSmaller) throws Exception
	{
		// Sources are tried in order: sourceURL, then sourceElement, then the edited element. An
		// earlier source hides the later ones.
		ImageContentBuilder builder = 
			new ImageContentBuilder(this, wMagnification, wType, hMagnification, 
				hType, preserveAspectRatio, acceptSmaller);

		builder.mode = getModeDefaulted();
		builder.fallbackImageContent = fallbackImageContent;

		// Read image definition from model (from the edited element or an element
		// inside of it or a URL) and prepare an image content builder.

		if (sourceURL != null)
		{
			builder.imageURL = sourceURL;
		}
		else if (sourceElement != null)
		{
			// An empty source element having no attribute yields no image.
			if (notEmpty(sourceElement))
				builder.imageElement = sourceElement;
		}
		else
		{
			Element element = view.getElement();

			// resourceType() may guess the type and store it here on its first call.
			switch (resourceType())
			{
			case ANY_URI:
				{
					URL url = null;

					String value = (attributeName != null) ?
						element.getAttribute(attributeName) : element.getText();

					if (value != null)
					{
						value = value.trim();
						// A blank value or "???" yields no URL. No error is raised, and the
						// builder is left without an image.
						if (value.length() > 0 && !"???".equals(value))
						{
							try
							{
								url = URLUtil.createURL(element.getBaseURL(), value);
							}
							catch (MalformedURLException e)
							{
								// The message carries the trimmed value.
								throw new RuntimeException(Msg.msg("IV.notAnURL", value));
							}
						}
					}

					if (url != null)
					{
						builder.imageURL = url;
						builder.imageLocation = value;
					}
				}
				break;

			case HEX_BINARY:
			case BASE64_BINARY:
				{
					byte[] bites = null;
					// Stays -1 unless the decoded bytes were gzipped. Otherwise it records the
					// compressed size, e.g. 1200 gzipped bytes inflating to 5000 keeps 1200 here.
					int gzippedLength = -1;

					String value = (attributeName != null) ?
						element.getAttribute(attributeName) : element.getText();

					if (value != null)
					{
						// resourceType is read here rather than resourceType(). This is fine
						// because the switch call above has already resolved any UNSPECIFIED
						// value.
						if (resourceType == ResourceType.BASE64_BINARY)
							bites = Base64.decode(value);
						else
							bites = Base16.decode(value);

						if (bites == null)
							throw new RuntimeException(Msg.msg("IV.cannotDecodeBinary"));

						// Decoded bytes are gunzipped whenever they look gzipped, whether or not
						// FLAG_GZIP is set.
						if (FileUtil.isGzipped(bites))
						{
							gzippedLength = bites.length;

							try
							{
								bites = unzipBytes(bites);
							}
							catch (IOException e)
							{
								throw new RuntimeException(
									Msg.msg("IV.cannotUngzip", ThrowableUtil.reason(e)));
							}
						}
					}

					// Zero decoded bytes are treated like a missing value: no image, and no error.
					if (bites != null && bites.length > 0)
					{
						builder.imageBytes = bites;
						builder.gzipImageByteCount = gzippedLength;
					}
				}
				break;

			case XML:
				// XML image data is the element's content, so combining it with an attribute is
				// rejected.
				if (attributeName != null)
					throw new RuntimeException(Msg.msg("IV.inconsistentSpec"));

				if (notEmpty(element))
					builder.imageElement = element;
				break;

			default:
				throw new RuntimeException(Msg.msg("IV.noDataType"));
			}
		}

		// Images preferably loaded asynchronously are returned unbuilt.

		if (builder.imageURL != null && AsyncImageLoading.isPreferredFor(builder.imageURL))
		{
			// An async content is registered with the loader and returned before the image is
			// built. The loader builds it later.
			AsyncImageContent ic = new AsyncImageContent(builder);
			AsyncImageLoader.add(ic);
			// Ok. This one has actually not been built.
			return ic;
		}

		return builder.build();
	}

	// -----------------------------------------------------------------------

	protected static final boolean notEmpty(Element element)
	{
		// An element counts as non-empty if it has content or at least one attribute.
		return (!element.hasNoContent() || element.getAttributeCount() != 0);
	}

	protected ResourceType resourceType()
	{
		if (resourceType == ResourceType.UNSPECIFIED)
		{
			// Guess resource type from edited element and edited attribute.
			// Such guessing will be done only once.

			Element element = view.getElement();
			// The guessed type is cached in the field, so the guess runs once. Later changes to
			// the element do not re-guess unless setResourceType resets it to UNSPECIFIED.
			resourceType = FormUtil.getResourceType(element, attributeName);
		}

		return resourceType;
	}

	/**
	 * Reads the whole inflated stream into memory. A corrupt stream throws IOException.
	 */
	protected static final byte[] unzipBytes(byte[] compressed)
		throws IOException
	{
		GZIPInputStream in = 
			new GZIPInputStream(new ByteArrayInputStream(compressed));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		FileUtil.copyBytes(in, out);
		return out.toByteArray();
	}
}
