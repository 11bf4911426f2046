package com.obdelio.guiutil;

import com.obdelio.util.ArrayUtil;

import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Copies/Pastes data from/to clipboards.
 */
public final class ClipboardUtil
{
    /**
     * The clipboard is fetched on first use and cached, so every later call returns the same
     * Clipboard.
     */
    private static Clipboard systemClipboard;

    /**
     * Gets system clipboard.
     */
    public static Clipboard getSystemClipboard()
    {
	if (systemClipboard == null)
	{
	    // Without a display (a test laying out the GUI), there is no system clipboard: a
	    // local one stands for it.
	    systemClipboard = GraphicsEnvironment.isHeadless() ?
		new Clipboard("system") : Toolkit.getDefaultToolkit().getSystemClipboard();
	}

	return systemClipboard;
    }

    /**
     * Copies a String to system clipboard.
     *
     * @return <code>true</code> on success, <code>false</code> otherwise.
     */
    public static boolean setString(String str)
    {
	return setString(getSystemClipboard(), str);
    }

    /**
     * Returns true if system clipboard holds a String.
     */
    public static boolean hasString()
    {
	return hasText(getSystemClipboard(), DataFlavor.stringFlavor);
    }

    /**
     * Returns the String held by system clipboard, null if
     * system clipboard does not hold a String.
     */
    public static String getString()
    {
	return getText(getSystemClipboard(), DataFlavor.stringFlavor);
    }

    ////////////////////////////////////////////////////////////////////////

    public static final DataFlavor HTML_FLAVOR;
    static
    {
	// The representation class is String, so getText can cast the transfer data for this flavor
	// just as it does for stringFlavor. The HTML that other applications put on the clipboard
	// comes as whole documents, "document=all", the part of text/html that a flavor must match.
	HTML_FLAVOR = new DataFlavor("text/html; document=all; class=java.lang.String", null);
    }

    /**
     * Returns <code>true</code> if system clipboard holds HTML.
     */
    public static boolean hasHTML()
    {
	return hasText(getSystemClipboard(), HTML_FLAVOR);
    }

    /**
     * Returns HTML held by system clipboard, <code>null</code> if
     * system does not hold HTML.
     */
    public static String getHTML()
    {
	return getText(getSystemClipboard(), HTML_FLAVOR);
    }

    ////////////////////////////////////////////////////////////////////////
    // X selection

    private static Clipboard systemSelection;

    /**
     * Gets system selection.
     */
    public static Clipboard getSystemSelection()
    {
	// When the toolkit has no system selection, a private Clipboard takes its place, so this never
	// returns null; text put there is then seen only inside this JVM.
	if (systemSelection == null)
	{
	    systemSelection = Toolkit.getDefaultToolkit().
		getSystemSelection();

	    // No system selection on this platform: use a local one.
	    if (systemSelection == null)
		systemSelection = new Clipboard("localSelection");
	}

	return systemSelection;
    }

    /**
     * Copies a String to system selection.
     *
     * @return true on success, false otherwise.
     */
    public static boolean setSelection(String str)
    {
	return setString(getSystemSelection(), str);
    }

    /**
     * Returns true if system selection holds a String.
     */
    public static boolean hasSelection()
    {
	return hasText(getSystemSelection(), DataFlavor.stringFlavor);
    }

    /**
     * Returns the String held by the system selection, null if
     * system selection does not hold a String.
     */
    public static String getSelection()
    {
	return getText(getSystemSelection(), DataFlavor.stringFlavor);
    }

    ////////////////////////////////////////////////////////////////////////

    private static boolean setString(Clipboard clipboard,
	String str)
    {
	boolean result = false;

	// A null string copies nothing and returns false.
	if (str != null)
	{
	    StringSelection data = new StringSelection(str);

	    try
	    {
		// The StringSelection is also the ClipboardOwner. IllegalStateException means the
		// clipboard is unavailable at the moment.
		clipboard.setContents(data, data);
		result = true;
	    }
	    catch (IllegalStateException ex)
	    {
		reportError("cannot copy String to clipboard \"" +
		    clipboard.getName() + "\"", ex);
	    }
	}

	return result;
    }

    private static boolean hasText(Clipboard clipboard, DataFlavor flavor)
    {
	Transferable data = null;
	try
	{
	    // If the clipboard is unavailable, data stays null and the result is false.
	    data = clipboard.getContents(ClipboardUtil.class);
	}
	catch (IllegalStateException ex)
	{
	    reportError("cannot get data from clipboard \"" +
		clipboard.getName() + "\"", ex);
	}

	return (data != null && data.isDataFlavorSupported(flavor));
    }

    private static String getText(Clipboard clipboard, DataFlavor flavor)
    {
	Transferable data = null;
	try
	{
	    data = clipboard.getContents(ClipboardUtil.class);
	}
	catch (IllegalStateException ex)
	{
	    reportError("cannot get data from clipboard \"" +
		clipboard.getName() + "\"", ex);
	}

	String text = null;

	if (data != null)
	{
	    try
	    {
		// The cast holds only for flavors whose representation class is String. Any failure,
		// including an unsupported flavor, yields null.
		text = (String) data.getTransferData(flavor);
	    }
	    catch (Exception ex)
	    {
		reportError("cannot get \"" + flavor + "\" from clipboard \"" +
		    clipboard.getName() + "\"", ex);
	    }
	}

	return text;
    }

    ////////////////////////////////////////////////////////////////////////

    public static boolean setImage(Image image)
    {
	boolean result = false;

	if (image != null)
	{
	    ImageTransferable data = new ImageTransferable(image);

	    try
	    {
		getSystemClipboard().setContents(data, data);
		result = true;
	    }
	    catch (IllegalStateException ex)
	    {
		reportError("cannot copy Image to system clipboard", ex);
	    }
	}

	return result;
    }
    
    public static boolean hasImage()
    {
	Transferable data = null;
	try
	{
	    data = getSystemClipboard().getContents(ClipboardUtil.class);
	}
	catch (IllegalStateException ex)
	{
	    reportError("cannot get data from system clipboard", ex);
	}

	if (data != null)
	{
	    // The order of ImageTransferable.DATA_FLAVORS is the order of preference; the first one
	    // offered wins.
	    DataFlavor[] availableTypes = data.getTransferDataFlavors();
	    DataFlavor[] compatibleFlavors = ImageTransferable.DATA_FLAVORS;

	    for (DataFlavor flavor : compatibleFlavors)
	    {
		if (ArrayUtil.indexOf(availableTypes, flavor) >= 0) 
		{
		    return true;
		}
	    } 
	}

	return false;
    }

    public static Image getImage()
    {
	Transferable data = null;
	try
	{
	    data = getSystemClipboard().getContents(ClipboardUtil.class);
	}
	catch (IllegalStateException ex)
	{
	    reportError("cannot get data from system clipboard", ex);
	}

	Image image = null;

	if (data == null)
	    return image; // null
	
	DataFlavor[] availableTypes = data.getTransferDataFlavors();
	DataFlavor[] compatibleFlavors = ImageTransferable.DATA_FLAVORS;

	for (DataFlavor flavor : compatibleFlavors) 
	{
	    if (ArrayUtil.indexOf(availableTypes, flavor) >= 0) 
	    {
		try
                {		    
		    // imageFlavor delivers an Image directly; every other compatible flavor is read as an
		    // InputStream of encoded bytes.
		    if (flavor.equals(DataFlavor.imageFlavor))
			image = (Image) data.getTransferData(flavor);
		    else
		    {
			InputStream stream = 
			    (InputStream)data.getTransferData(flavor);
			// The stream is closed even when decoding throws; errors from close are ignored.
			try {
			    image = loadImage(stream, flavor);
			} finally {
			    try {
				stream.close();
			    } catch (IOException ignored) { }
			}
		    }
                }
		catch (Throwable ex)
		{
		    // Throwable is caught so that a flavor that fails to decode only moves the loop on to
		    // the next flavor.
		    reportError("cannot get Image from system clipboard", ex);
		}

		// A flavor that is offered but decodes to null also moves on to the next one.
		if (image != null)
		    return image;
	    }
	}
	
	return image; // null
    }

    private static final Image loadImage(InputStream stream, DataFlavor flavor)
	throws IOException
    {
	// Guess the format used from the MIME type.

	String format;
	// Known flavors map to ImageIO format names. Any other flavor uses its MIME type as the format
	// name; with no reader under that name the result is null.
	if (flavor.equals(ImageTransferable.IMAGE_PNG_FLAVOR))
	    format = "png";
	else if (flavor.equals(ImageTransferable.IMAGE_JPEG_FLAVOR))
	    format = "jpeg";
	else if (flavor.equals(ImageTransferable.IMAGE_BMP_FLAVOR))
	    format = "bmp";
	else
	{
	    format = flavor.getMimeType();
	}

	ImageReader reader = null;

	Iterator<ImageReader> readers =
	    ImageIO.getImageReadersByFormatName(format);
	// Only the first registered reader is tried.
	if (readers.hasNext())
	    reader = readers.next();

	BufferedImage image = null;

	if (reader != null)
	{
	    try
	    {
		ImageInputStream input = ImageIO.createImageInputStream(stream);
		// createImageInputStream can return null; that becomes an IOException, which getImage
		// reports and skips.
		if (input == null)
		{
		    throw new IOException(
			"cannot create an ImageInputStream out of a " +
			"java.io.InputStream");
		}

		try
		{
		    ImageReadParam param = reader.getDefaultReadParam();
		    // Seek-forward-only, metadata ignored; only image 0 is read.
		    reader.setInput(input, true, true);
		    image = reader.read(0, param);
		}
		finally
		{
		    input.close();
		}
	    }
	    finally
	    {
		// The reader is disposed even when the input stream cannot be created or the read fails.
		reader.dispose();
	    }
	}

	return image;
    }

    ////////////////////////////////////////////////////////////////////////

    public static void reportError(String msg, Throwable exception)
    {
	// Errors are silently ignored.
    }
}
