/*
 * Renders SVG and gzip-compressed SVGZ into in-memory images, and converts SVG files to PNG, JPEG
 * or TIFF files, through the Batik transcoders. Each getImageRenderer variant checks its source
 * (URL extension, leading bytes or root element name) and returns an adapter or null. Each adapter
 * builds an ImageScalingTranscoder that sizes the raster from the requested dimensions and keeps
 * the painted image in memory. The converter configures a stock transcoder from key/value hints
 * and streams the result to the destination file. While a conversion runs, the console field
 * routes transcoder warnings and errors to the caller's console; otherwise they go to standard
 * error.
 */
package com.obdelio.xmleditapp.batik;

import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xmledit.imagetoolkit.ImageConverter;
import com.obdelio.xmledit.imagetoolkit.ImageRenderer;
import com.obdelio.xmledit.imagetoolkit.ImageRendererAdapter;
import com.obdelio.xmledit.imagetoolkit.ImageToolkitUtil;
import com.obdelio.xmledit.imagetoolkit.SizeType;
import com.obdelio.xmledit.imagetoolkit.VectorImage;
import com.obdelio.xmledit.imagetoolkit.VectorImageToolkit;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.awt.Color;
import java.awt.Image;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.zip.GZIPInputStream;

import org.apache.batik.anim.dom.SVGDOMImplementation;
import org.apache.batik.anim.dom.SVGOMDocument;
import org.apache.batik.gvt.CanvasGraphicsNode;
import org.apache.batik.gvt.GraphicsNode;
import org.apache.batik.transcoder.ErrorHandler;
import org.apache.batik.transcoder.SVGAbstractTranscoder;
import org.apache.batik.transcoder.Transcoder;
import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.XMLAbstractTranscoder;
import org.apache.batik.transcoder.image.ImageTranscoder;
import org.apache.batik.transcoder.image.JPEGTranscoder;
import org.apache.batik.transcoder.image.PNGTranscoder;
import org.apache.batik.transcoder.image.TIFFTranscoder;
import org.apache.batik.util.XMLResourceDescriptor;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;

/**
 * Serves both as the image toolkit and as the error handler that every transcoder built here
 * reports to.
 */
public class BatikImageToolkit
    implements VectorImageToolkit, ErrorHandler
{
    // Set only during image conversion.
    private Console console = null;

    public BatikImageToolkit() {
	// The setter is static, so this parser choice applies to every later Batik document load in
	// the process, not only to this instance.
	XMLResourceDescriptor.setXMLParserClassName("com.jclark.xml.sax.SAX2Driver");
    }

    public String getName() {return "Batik";}

    public String getDescription() {
	return 
	    "Batik 1.19 is a toolkit for Java[tm] applications " +
	    "or applets that want to use images in the Scalable Vector " +
	    "Graphics (SVG) format for various purposes, such as " +
	    "viewing, generation or manipulation.\n" +
	    "See http://xml.apache.org/batik/.\n" +
	    "Can read: SVG, SVGZ (SVG compressed using gzip).\n" +
	    "Can write: JPEG, PNG, TIFF.";
    }

    /**
     * Pixels per inch assumed when no resolution is given.
     */
    public double getDefaultResolution() {return 96;}

    public String getDefaultFontFamily() {return "SansSerif";}
    public int getDefaultFontSize() {return 12;}

    public int getDefaultImageWidth() {return 400;}
    public int getDefaultImageHeight() {return 400;}
    
    public ImageRenderer getImageRenderer(URL url) {
	// Chooses the renderer from the URL extension alone: "svg" reads plain text, "svgz" is
	// gunzipped first, and a missing or other extension yields null.
	String ext = URLUtil.getExtension(url);

	if (ext != null) {
	    final boolean _gunzip;

	    if (ext.equalsIgnoreCase("svg")) {
		_gunzip = false;
	    } else if (ext.equalsIgnoreCase("svgz")) {
		_gunzip = true;
	    } else {
		return null;
	    }

	    return new ImageRendererAdapter() {
		    public Image createImage(
			URL url, double specWidth, SizeType specWidthType,
                        double specHeight, SizeType specHeightType, 
                        boolean specPreserveAspect, boolean smooth, 
                        double dpi)
			throws Exception
		    {
			ImageScalingTranscoder transcoder = 
			    new ImageScalingTranscoder(BatikImageToolkit.this,
			        specWidth, specWidthType,
                                specHeight, specHeightType,
                                specPreserveAspect, dpi);

			// Caching is turned off and the modification time reset so each render fetches the
			// resource again and sees its current content.
			URLConnection conn = url.openConnection();
			conn.setUseCaches(false); // CAUTION
			conn.setIfModifiedSince(0); // CAUTION

			InputStream in = conn.getInputStream();

			if (_gunzip) {
			    in = new GZIPInputStream(in);
			}

			try {
			    TranscoderInput input = new TranscoderInput(in);
			    // Setting the URI lets relative references inside the SVG resolve against the
			    // document's own location.
			    input.setURI(url.toExternalForm());

			    // The output stream is never written, because ImageScalingTranscoder.writeImage
			    // keeps the image in memory; it exists only because transcode requires an output.
			    TranscoderOutput output = 
				new TranscoderOutput(
				    new ByteArrayOutputStream());

			    transcoder.transcode(input, output);
			} finally {
			    // Closes the gzip wrapper as well, when present, which also closes the connection
			    // stream beneath it.
			    in.close();
			}

			// Null if transcoding ended without writeImage being called.
			return transcoder.getScaledImage();
		    }
		};
	}
	
	return null;
    }
    
    // ImageScalingTranscoder

    static final class ImageScalingTranscoder extends ImageTranscoder
    {
        private double specWidth;
	private double specHeight;
	private SizeType specWidthType;
	private SizeType specHeightType;
        private boolean specPreserveAspect;

	/**
	 * Primitive bounds of the canvas node, captured in getCanvasGraphicsNode; stays null if that
	 * node is null or createImage runs before it.
	 */
	private Rectangle2D boundingBox;

	private BufferedImage scaledImage;

	private final BatikImageToolkit toolkit;

        public ImageScalingTranscoder(
	    BatikImageToolkit toolkit,
	    double specWidth, SizeType specWidthType,
	    double specHeight, SizeType specHeightType, 
	    boolean specPreserveAspect, double dpi)
	{
	    this.toolkit = toolkit;

	    this.specWidth = specWidth;
	    this.specHeight = specHeight;
	    this.specWidthType = specWidthType;
	    this.specHeightType = specHeightType;
	    this.specPreserveAspect = specPreserveAspect;

	    // Routes warnings and errors to the owning toolkit, so a renderer's messages reach
	    // standard error or the active conversion console.
	    setErrorHandler(toolkit);

	    addTranscodingHint(XMLAbstractTranscoder.KEY_XML_PARSER_CLASSNAME, 
			       "com.jclark.xml.sax.SAX2Driver");
	    // Validation is turned off so documents whose DTD is unavailable can still render.
	    addTranscodingHint(XMLAbstractTranscoder.KEY_XML_PARSER_VALIDATING, 
			       Boolean.FALSE);
	    
	    // A zero or negative dpi sets no hint, leaving Batik's default pixel size; at 96 dpi the
	    // hint is 25.4 / 96, about 0.2646 mm per pixel.
	    if (dpi > 0) {
		// Size of a pixel in millimeters at the given resolution.
		addTranscodingHint(SVGAbstractTranscoder.KEY_PIXEL_UNIT_TO_MILLIMETER,
				   Float.valueOf((float) (25.4/dpi)));
	    }
        }

        /**
         * Batik calls this with the document's intrinsic size; the width and height fields set
         * here decide the raster dimensions.
         */
        protected void setImageSize(float defaultWidth, float defaultHeight)
        {
	    // Scale the default size according to the specified size, if any.
	    double[] dim = 
		ImageToolkitUtil.computeScaledSize(defaultWidth, defaultHeight, 
                                                specWidth, specWidthType,
                                                specHeight, specHeightType,
                                                specPreserveAspect);

	    // A null result from computeScaledSize means no size was requested, so the intrinsic size
	    // is kept.
	    if (dim == null) {
                width = defaultWidth;
                height = defaultHeight;
	    } else {
		width = (float) dim[0];
		height = (float) dim[1];
	    }
	}

	protected CanvasGraphicsNode getCanvasGraphicsNode(
	    GraphicsNode gn)
	{
	    // Overridden only to note the bounds as a side effect; the node itself is returned
	    // unchanged.
	    CanvasGraphicsNode result = super.getCanvasGraphicsNode(gn);

	    if (result != null) {
		boundingBox = result.getPrimitiveBounds();
	    }

	    return result;
	}

        public BufferedImage createImage(int w, int h)
        {
	    // Allocates the raster Batik paints into, tagging it with the bounding box already
	    // recorded.
	    return new AnnotatedBufferedImage(w, h, boundingBox);
        }

        public void writeImage(BufferedImage image, TranscoderOutput output)
	    throws TranscoderException
        {
	    // Keeps the painted image rather than encoding it, so the TranscoderOutput stays empty.
	    scaledImage = image;
        }
        
        public BufferedImage getScaledImage() {return scaledImage;}
    }

    /**
     * ARGB raster that also exposes the drawing's bounding box through VectorImage; the box may be
     * null.
     */
    private static final class AnnotatedBufferedImage
	extends BufferedImage 
	implements VectorImage
    {
	private Rectangle2D boundingBox;

	public AnnotatedBufferedImage(int width, int height, Rectangle2D bbox) {
	    // ARGB keeps an alpha channel, so areas the SVG leaves unpainted stay transparent.
	    super(width, height, BufferedImage.TYPE_INT_ARGB);

	    boundingBox = bbox;
	}

	public Rectangle2D getBoundingBox() {return boundingBox;}
    }

    public ImageRenderer getImageRenderer(byte[] bytes) {
	// Accepts only content starting with the six bytes of an XML declaration followed by a space;
	// gzip data and documents without a declaration are refused, and the root element is not
	// checked.
	if (bytes.length >= 6 &&
            bytes[0] == '<' && bytes[1] == '?' &&
	    bytes[2] == 'x' && bytes[3] == 'm' &&
	    bytes[4] == 'l' && bytes[5] == ' ')
	{
	    return new ImageRendererAdapter() {
		public Image createImage(
		    byte[] bytes, URL documentURL,
		    double specWidth, SizeType specWidthType,
                    double specHeight, SizeType specHeightType,
                    boolean specPreserveAspect, boolean smooth, 
                    double dpi)
		    throws Exception
		{
		    ImageScalingTranscoder transcoder = 
			new ImageScalingTranscoder(BatikImageToolkit.this,
			    specWidth, specWidthType,
                            specHeight, specHeightType, 
                            specPreserveAspect, dpi);

		    ByteArrayInputStream in = new ByteArrayInputStream(bytes);

		    TranscoderInput input = new TranscoderInput(in);

		    // Without a document URL the input has no URI, so relative references in the SVG have
		    // no base to resolve against.
		    if (documentURL != null) {
			input.setURI(documentURL.toExternalForm());
		    }

		    TranscoderOutput output = 
			new TranscoderOutput(new ByteArrayOutputStream());

		    transcoder.transcode(input, output);

		    return transcoder.getScaledImage();
		}
	    };
	}

	return null;
    }

    public ImageRenderer getImageRenderer(Element element) {
	// Matches any element whose local name ends in "svg", regardless of namespace.
	if (element.getLocalName().endsWith("svg")) {
	    return new ImageRendererAdapter() {
		public Image createImage(
		    Element element, 
		    double specWidth, SizeType specWidthType,
                    double specHeight, SizeType specHeightType, 
                    boolean specPreserveAspect, boolean smooth,
                    double dpi)
		    throws Exception
		{
		    ImageScalingTranscoder transcoder = 
			new ImageScalingTranscoder(BatikImageToolkit.this,
			    specWidth, specWidthType,
		            specHeight, specHeightType, 
			    specPreserveAspect, dpi);

		    // Batik cannot read the editor's own tree, so it is copied into a new W3C DOM document
		    // first.
		    Document document = toW3CDOMDocument(element);

		    TranscoderInput input = new TranscoderInput(document);

		    TranscoderOutput output = 
			new TranscoderOutput(new ByteArrayOutputStream());

		    transcoder.transcode(input, output);

		    return transcoder.getScaledImage();
		}
	    };
	}

	return null;
    }
    
    // Conversion of DOM documents XMLedit -> W3C. Elements and attributes
    // carry their namespaces, resolved when the document was loaded.

    static final Document toW3CDOMDocument(Element element) {
	DOMImplementation domImpl = SVGDOMImplementation.getDOMImplementation();
	Document doc = domImpl.createDocument(
	    nsURI(element.getNamespace()), element.getName().format(false, element), null);

	URL location = element.getBaseURL();
	
	// The cast relies on the SVG DOM implementation returning an SVGOMDocument; the base URL lets
	// relative references resolve during rendering.
	if (location != null) {
	    ((SVGOMDocument) doc).setURLObject(location);
	}
	
	toW3CDOM(doc, element, doc.getDocumentElement());
	return doc;
    }

    /**
     * Recursive depth-first copy: attributes first, then children in document order, so each copy
     * keeps its source's sibling order.
     */
    private static final void toW3CDOM(
	Document doc, Element src, org.w3c.dom.Element dst)
    {
	// First, attributes.
	for (Iterator<Attribute> it = src.getAttributes(); it.hasNext(); )
	{
	    Attribute attribute = it.next();
	    Name name = attribute.name;

	    // Values are copied verbatim, each attribute under its own namespace URI and its name as
	    // formatted by Name.
	    dst.setAttributeNS(nsURI(name.namespace), name.format(true, src),
			       attribute.value);
	}

	// Then, children.
	for (Node child = src.getFirstChild(); child != null;
	     child = child.getNextSibling())
	{
	    switch (child.getType()) {
	    case ELEMENT:
		Element srcChild = (Element) child;
		org.w3c.dom.Element dstChild = 
		    doc.createElementNS(nsURI(srcChild.getNamespace()),
					srcChild.getName().format(false, srcChild));
	    
		dst.appendChild(dstChild);
		toW3CDOM(doc, srcChild, dstChild);
		break;
		
	    case PROCESSING_INSTRUCTION:
		ProcessingInstruction pi = (ProcessingInstruction) child;
		dst.appendChild(
		    doc.createProcessingInstruction(pi.getTarget(),
						    pi.getText()));
		break;
		
	    case TEXT:
		dst.appendChild(
		    doc.createTextNode(((TextNode) child).getText()));
		break;

	    // Comment nodes are read through TextNode, as are text nodes.
	    case COMMENT:
		dst.appendChild(
		    doc.createComment(((TextNode) child).getText()));
		break;

	    // Node types other than element, processing instruction, text and comment are dropped from
	    // the copy.
	    default:
		break;
	    }
	}
    }

    /**
     * Maps the no-namespace constant to null, which the DOM namespace-aware create and set methods
     * take as "no namespace".
     */
    private static final String nsURI(Namespace ns)
    {
	return (ns == Namespace.NONE) ? null : ns.uri;
    }

    // ImageConverter

    public ImageConverter getImageConverter(File src, File dst) {
	// Supported only when the source is svg or svgz and the destination is png, jpg/jpeg or
	// tif/tiff, ignoring case; any other pair returns null.
	String ext = FileUtil.getExtension(src.getPath());

	if (ext != null) {
	    final boolean _gunzip;

	    if (ext.equalsIgnoreCase("svg")) {
		_gunzip = false;
	    } else if (ext.equalsIgnoreCase("svgz")) {
		_gunzip = true;
	    } else {
		return null;
	    }

	    String dstExt = FileUtil.getExtension(dst.getPath());

	    if (dstExt != null) {
		final Transcoder _transcoder;

		if (dstExt.equalsIgnoreCase("png")) {
		    _transcoder = new PNGTranscoder();
		} else if (dstExt.equalsIgnoreCase("jpg") ||
			   dstExt.equalsIgnoreCase("jpeg"))
		{
		    _transcoder = new JPEGTranscoder();
		} else if (dstExt.equalsIgnoreCase("tiff") ||
			   dstExt.equalsIgnoreCase("tif"))
		{
		    _transcoder = new TIFFTranscoder();
		} else {
		    return null;
		}

		// The transcoder is built once per converter, so its error handler and parser hints are
		// shared by every convertImage call on that converter.
		_transcoder.setErrorHandler(this);
		
		_transcoder.addTranscodingHint(XMLAbstractTranscoder.KEY_XML_PARSER_CLASSNAME, 
		    "com.jclark.xml.sax.SAX2Driver");
	    
		_transcoder.addTranscodingHint(XMLAbstractTranscoder.KEY_XML_PARSER_VALIDATING, 
		    Boolean.FALSE);

		return new ImageConverter()
		    {
			public void convertImage(File src, File dst, 
			    String[] transcoderHints, Console console)
			    throws Exception
			{
			    Transcoder transcoder = _transcoder;

			    // Default JPEG quality of 0.8, set before the hint loop so a "quality" hint can
			    // override it.
			    if (transcoder instanceof JPEGTranscoder) {
				transcoder.addTranscodingHint(JPEGTranscoder.KEY_QUALITY,
                                    Float.valueOf(0.8F));
			    }

			    if (transcoderHints != null &&
				transcoderHints.length > 0)
			    {
				// Hints come as flat key/value pairs: even indexes hold keys and the following odd
				// index holds each value.
				for (int n = 0; n < transcoderHints.length; n += 2) {
				    String key = transcoderHints[n];
				    String value = transcoderHints[n + 1];

				    if ("pxtomm".equals(key) ||
					"dpi".equals(key))
				    {
					float fvalue = -1F;
					
					try {
					    fvalue = Float.parseFloat(value);
					} catch (NumberFormatException ignored) {
					}
    
					// Zero, negatives and unparseable text (left at -1) are all rejected, which
					// also keeps the dpi division below from dividing by zero.
					if (fvalue <= 0) {
					    throw new RuntimeException("'" + value + "'" +
                                                " invalid value for parameter '" + key + "':" + 
                                                " should be a positive" +
                                                " float.");
					}

					if ("dpi".equals(key)) {
					    // dpi becomes millimeters per pixel; for example dpi 300 gives 25.4 / 300,
					    // about 0.0847, while pxtomm is used as given.
					    fvalue = 25.4F / fvalue;
					}

                                        transcoder.addTranscodingHint(
                                            ImageTranscoder.KEY_PIXEL_UNIT_TO_MILLIMETER,
					    Float.valueOf(fvalue));

				    } else if ("background".equals(key)) {
				        Color c;
					
					// The color is parsed with the stylesheet's CSS color syntax; null means the
					// text could not be read as a color.
					if ((c = StyleValue.parseColor(value)) != null)
					{
                                            transcoder.addTranscodingHint(
					        ImageTranscoder.KEY_BACKGROUND_COLOR, c);
					} else {
					    throw new RuntimeException("'" + value + "'" +
                                                " invalid value for parameter" +
					        " 'background': should be a" +
					        " color" +
                                                " specified using" +
					        " CSS syntax");
					}
				    } else if (
					"quality".equals(key) &&
					transcoder instanceof JPEGTranscoder)
				    {
					float fvalue = -1F;
					
					try {
					    fvalue = Float.parseFloat(value);
					} catch (NumberFormatException ignored) {
					}
    
					// Inclusive range check: 0 and 1 are allowed, and unparseable text stays -1
					// and fails.
					if (fvalue < 0 || fvalue > 1) {
					    throw new RuntimeException("'" + value + "'" +
                                                " invalid value for parameter 'quality':" +
                                                " should be a float between 0" +
                                                " and 1");
					}

                                        transcoder.addTranscodingHint(JPEGTranscoder.KEY_QUALITY,
					    Float.valueOf(fvalue));

				    } else if (
					"indexed".equals(key) &&
					transcoder instanceof PNGTranscoder)
				    {
					int ivalue = -1;

					try {
					    ivalue = Integer.parseInt(value);
					} catch (NumberFormatException ignored) {
					}
    
					// Only bit depths 1, 2, 4 and 8 are accepted for indexed PNG output.
					if (ivalue != 1 && ivalue != 2 &&
					    ivalue != 4 && ivalue != 8)
					{
					    throw new RuntimeException("'" + value + "'" +
                                                " invalid value for parameter 'indexed':" +
                                                " should be 1, 2, 4, or" +
                                                " 8");
					}

                                        transcoder.addTranscodingHint(PNGTranscoder.KEY_INDEXED,
					    Integer.valueOf(ivalue));
				    } else {
					// Also reached for "quality" on a non-JPEG target or "indexed" on a non-PNG
					// target, since those branches test the transcoder type too.
					throw new RuntimeException("unknown" +
					    " parameter '" + key + "':" +
					    " should be pxtomm, dpi," +
					    " background, " +
					    " quality (JPEG only) or" +
					    " indexed (PNG only)");
				    }
				}
			    }

			    // The hints are all checked before this point, so an invalid hint fails before any
			    // file is opened or created.
			    InputStream in = new FileInputStream(src);

			    if (_gunzip) {
				in = new GZIPInputStream(in);
			    }

			    try {
				TranscoderInput input = new TranscoderInput(in);
				// Gives the SVG its own file location as base, so relative references resolve next
				// to the source file.
				input.setURI(FileUtil.fileToURL(src).toExternalForm());

				OutputStream out = new FileOutputStream(dst);

				// Set just before transcoding so warning and error report to this call's console;
				// the outer finally clears it even when transcoding throws.
				BatikImageToolkit.this.console = console;
				
				try {
				    TranscoderOutput output = 
					new TranscoderOutput(out);

				    transcoder.transcode(input, output);
				    out.flush();
				} finally {
				    // The destination is closed even on failure, so a partly written file can
				    // remain.
				    out.close();
				}
			    } finally {
				in.close();
				BatikImageToolkit.this.console = null;
			    }
			}
		    };
	    }
	}

	return null;
    }

    // ErrorHandler

    public void warning(TranscoderException e) throws TranscoderException {
	// Reported and otherwise ignored: returning normally lets transcoding go on.
	String msg = "SVG transcoder warning: " + ThrowableUtil.reason(e);
	
	if (console == null) {
	    System.err.println(msg);
	} else {
	    console.showMessage(msg, Console.MessageType.WARNING);
	}
    }

    public void error(TranscoderException e) throws TranscoderException {
	String msg = "SVG transcoder error: " + ThrowableUtil.reason(e);
	
	if (console == null) {
	    System.err.println(msg);
	} else {
	    console.showMessage(msg, Console.MessageType.ERROR);
	}
    }

    /**
     * Rethrowing ends the transcode, and the exception reaches the createImage or convertImage
     * caller.
     */
    public void fatalError(TranscoderException e) throws TranscoderException {
	throw e;
    }
}
