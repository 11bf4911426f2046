/*
 * Reads images with the Jimi library, scales them for display and converts them between file
 * formats, with all format support decided by file extension or detected type. Each factory method
 * first asks the nested registry whether Jimi has a decoder, or an encoder, for the extension.
 * Only then does it open a Jimi reader, and a writer too for conversion. Any failure along the way
 * yields null instead of an exception. The returned renderer or converter keeps the reader and
 * writer it was built with and does its decoding and writing only when called.
 */
package com.obdelio.xmleditapp.jimi;

import com.sun.jimi.core.Jimi;
import com.sun.jimi.core.JimiControl;
import com.sun.jimi.core.JimiException;
import com.sun.jimi.core.JimiReader;
import com.sun.jimi.core.JimiWriter;
import com.sun.jimi.core.options.FormatOptionSet;
import com.sun.jimi.core.options.JPGOptions;
import com.sun.jimi.core.options.OptionException;
import com.sun.jimi.core.options.PNGOptions;
import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.imagetoolkit.ImageConverter;
import com.obdelio.xmledit.imagetoolkit.ImageRenderer;
import com.obdelio.xmledit.imagetoolkit.ImageRendererAdapter;
import com.obdelio.xmledit.imagetoolkit.ImageToolkit;
import com.obdelio.xmledit.imagetoolkit.ImageToolkitUtil;
import com.obdelio.xmledit.imagetoolkit.SizeType;
import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.util.URLUtil;

import java.awt.Image;
import java.awt.image.ImageProducer;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;

public class JimiImageToolkit implements ImageToolkit {
    /**
     * Both lookups take a bare file extension, and a null from Jimi, meaning no codec is
     * registered for it, becomes false.
     */
    static private class JimiRegistry extends JimiControl {
	// NOTE
	// getDecoderByFileExtension() and getEncoderByFileExtension() are
	// used through a subclass of JimiControl.

	static public boolean canRead(String ext) {
	    return getDecoderByFileExtension(ext) != null;
	}

	static public boolean canWrite(String ext) {
	    return getEncoderByFileExtension(ext) != null;
	}
    }

    /**
     * Created once in the constructor and consulted by every factory method before any reader or
     * writer is opened.
     */
    private JimiRegistry registry;

    public JimiImageToolkit() {
	Jimi.getDecoderTypes();
	Jimi.getEncoderTypes();
	registry = new JimiRegistry();
    }

    public String getName() {
	return "Jimi";
    }

    public String getDescription() {
	return 
	    "Jimi 1.0 is a class library for managing images. Its primary " +
	    "function is in image I/O.\n" +
	    "See http://java.sun.com/products/jimi/.\n" +
	    "Can read: TIFF, GIF, BMP, JPEG, PICT, PNG, PSD, "+
	    "Sun Raster, TGA,  XBM, XPM, ICO, CUR, PCX.\n" +
	    "Can write: BMP, JPEG, PICT, PNG, PSD, " +
	    "Sun Raster, TGA, XBM, XPM, ICO, CUR, PCX.";
    }

    public ImageRenderer getImageRenderer(URL url) {
	String ext = URLUtil.getExtension(url);

	// A URL with no extension, or one Jimi cannot decode, gets null before any reader is opened.
	if (ext != null && registry.canRead(ext)) {
	    JimiReader reader = null;
	    try {
		// A failure to make the reader is turned into a null result, not an exception.
		reader = Jimi.createJimiReader(url, 4);
	    } catch (JimiException ignored) {
	    }
	    if (reader == null) {
		return null;
	    }

	    // The reader is made once, here, and each renderer keeps that same reader; the URL is read
	    // on the first createImage and never again.
	    final JimiReader finalReader = reader;

	    return new ImageRendererAdapter() {
		    public Image createImage(
			    URL sourceUrl, 
			    double width, SizeType widthUnit,
			    double height, SizeType heightUnit, 
			    boolean keepAspectRatio, boolean smooth, 
			    double resolution)
			throws Exception
		    {
			// Blocking mode makes getImage wait for decoding to finish, so scaleImage gets a
			// complete image rather than one still loading.
			finalReader.setBlocking(true);
			Image originalImage = finalReader.getImage();
			
			// Scale.

			return ImageToolkitUtil.scaleImage(
			    originalImage, width, widthUnit, height, heightUnit,
			    keepAspectRatio, smooth);
		    }
		};
	}

	return null;
    }

    public ImageRenderer getImageRenderer(byte[] bytes) {
	String[] imageTypes = ImageToolkitUtil.detectImageFormat(bytes);

	// The first detected type picks both the codec check and the MIME type, so a first entry of
	// png is read as image/png.
	if (imageTypes != null && registry.canRead(imageTypes[0])) {
	    JimiReader reader = null;
	    try {
		reader = Jimi.createTypedJimiReader(
		    new ByteArrayInputStream(bytes), 
		    "image/" + imageTypes[0],
		    4);
	    } catch (JimiException ignored) {
		// ignored
	    }
	    if (reader == null) {
		return null;
	    }
	    
	    final JimiReader finalReader = reader;

	    return new ImageRendererAdapter() {
		    public Image createImage(
			    byte[] data, URL sourceUrl,
			    double width, SizeType widthUnit,
			    double height, SizeType heightUnit, 
			    boolean keepAspectRatio, boolean smooth, 
			    double resolution)
			throws Exception
		    {
			// The bytes were bound to the reader when this renderer was made, so this call only
			// decodes and scales them.
			finalReader.setBlocking(true);
			Image originalImage = finalReader.getImage();
			
			// Scale.

			return ImageToolkitUtil.scaleImage(
			    originalImage, width, widthUnit, height, heightUnit,
			    keepAspectRatio, smooth);
		    }
		};
	}

	return null;
    }

    public ImageRenderer getImageRenderer(Element graphicsElement) {
	// Element-based graphics are not handled here; callers always get null.
	return null;
    }

    public ImageConverter getImageConverter(
	File inputFile, File outputFile)
    {
	String ext = FileUtil.getExtension(inputFile.getPath());
	// Both extensions are checked before anything is opened, so an unsupported input or output
	// format returns null without touching either file.
	if (ext == null || !registry.canRead(ext)) {
	    return null;
	}

	final String outExtension = 
	    FileUtil.getExtension(outputFile.getPath());
	if (outExtension == null || 
	    !registry.canWrite(outExtension))
	{
	    return null;
	}

	// The reader and writer are opened at factory time and captured below, so convertImage only
	// moves pixels from one to the other.
	JimiReader imageReader = null;
	try {
	    imageReader = Jimi.createJimiReader(
		inputFile.getPath(), 4);
	} catch (JimiException ignored) {
	    // ignored
	}
	if (imageReader == null) {
	    return null;
	}

	JimiWriter imageWriter = null;
	try {
	    imageWriter = Jimi.createJimiWriter(outputFile.getPath());
	} catch (JimiException ignored) {
	    // ignored
	}
	if (imageWriter == null) {
	    return null;
	}

	final JimiReader finalImageReader = imageReader;
	final JimiWriter finalImageWriter = imageWriter;

	return new ImageConverter() {
		public void convertImage(
		    File inputFile, File outputFile,
		    final String[] options, Console console)
		    throws Exception
		{
		    FormatOptionSet formatOptions = null;
		    
		    // Null or empty options skip all parsing and leave formatOptions null, so the writer
		    // keeps its own defaults.
		    if (options != null && options.length > 0) {
			// The format test uses the extension captured when the converter was made and ignores
			// case, so JPG, jpeg and jpg all pick the JPEG branch.
			if ("jpeg".equalsIgnoreCase(outExtension) ||
			    "jpg".equalsIgnoreCase(outExtension)) {
			    JPGOptions jpgOptions = new JPGOptions();

			    // Options come as flat name/value pairs; for example {"quality", "85"} sets
			    // quality 85. Names are matched with case, unlike the extension.
			    for (int i = 0; i < options.length; i += 2) {
				String name = options[i];
				String value = options[i + 1];

				if ("quality".equals(name)) {
				    // The -1 stays when parsing fails, so text like "high" fails the same range
				    // check as 101 and gets the same message.
				    int quality = -1;
				    try {
					quality = Integer.parseInt(value);
				    } catch (NumberFormatException ignored) {
				    }

				    if (quality < 0 || quality > 100) {
					throw new OptionException(
					    "invalid JPEG quality '" + value +
					    "': should be an integer" +
					    " between 0 and 100");
				    }

				    jpgOptions.setQuality(quality);
				} else {
				    throw new OptionException(
					"unknown JPEG option '" + name +
					"': should be quality");
				}
			    }

			    formatOptions = jpgOptions;
			} else if ("png".equalsIgnoreCase(outExtension)) {
			    PNGOptions pngOptions = new PNGOptions();

			    for (int i = 0; i < options.length; i += 2) {
				String name = options[i];
				String value = options[i + 1];

				if ("compression".equals(name)) {
				    int compression;

				    // Each word maps to a Jimi compression constant: none 0, default 1, fast 2,
				    // max 3. Any other word, including a different case, throws.
				    if ("none".equals(value)) {
					compression = 0;
				    } else if ("default".equals(value)) {
					compression = 1;
				    } else if ("fast".equals(value)) {
					compression = 2;
				    } else if ("max".equals(value)) {
					compression = 3;
				    } else {
					throw new OptionException(
					    "invalid PNG compression '" + value + 
					    "': should be none, default," +
					    " fast, max");
				    }

				    pngOptions.setCompressionType(compression);
				} else {
				    throw new OptionException(
					"unknown PNG option '" + name +
					"': should be compression");
				}
			    }

			    formatOptions = pngOptions;
			} else {
			    // Formats other than JPEG and PNG take no options, so asking for any, for example
			    // when writing a bmp file, throws with the name upper-cased as BMP.
			    throw new OptionException(
				"options are not supported when writing " + 
				outExtension.toUpperCase() + " images");
			}
		    }

		    // Every option has been checked by this point, so a bad option throws before any
		    // output is written.
		    ImageProducer imageProducer = 
			finalImageReader.getImageProducer();

		    finalImageWriter.setSource(imageProducer);

		    if (formatOptions != null) {
			finalImageWriter.setOptions(formatOptions);
		    }

		    // The image is written to the outputFile passed to this call, with options only if
		    // some were parsed.
		    finalImageWriter.putImage(outputFile.getPath());
		}
	    };
    }
}
