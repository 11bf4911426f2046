package com.obdelio.xmleditapp.command;

import com.obdelio.xmledit.awtutil.AWTUtil;
import com.obdelio.xmledit.dialog.CommonDialog;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.form.ImageDataTypes;
import com.obdelio.xmledit.form.ImageViewportVP;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.imagetoolkit.ImageToolkits;
import com.obdelio.xmledit.imagetoolkit.XMLImageUtil;
import com.obdelio.xmledit.util.Console;
import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.xmledit.util.Log;
import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.xmledit.util.StringUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.xmledit.util.URLPathUtil;
import com.obdelio.xmledit.util.URLUtil;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xsd.datatype.Base16;
import com.obdelio.xmledit.xsd.datatype.Base64;
import com.obdelio.xmledit.xsd.datatype.InvalidDataException;
import com.obdelio.xmleditapp.upload.FileUpload;
import com.obdelio.xmleditapp.upload.Upload;
import com.obdelio.xmleditapp.upload.UploadInvoker;
import com.obdelio.xmleditapp.urlchooser.FileFilterImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import javax.swing.JFileChooser;

/**
 * Process a command:extractImage.
 */
public class ExtractImage implements ImageDataTypes, Command
{
	/**
	 * One shared instance; the command state fields below are overwritten by each prepareCommand,
	 * so prepare and execute must run as a pair.
	 */
	private static ExtractImage instance = null;

	public static ExtractImage getInstance() {
		if (instance == null)
			instance = new ExtractImage();

		return instance;
	}

	/**
	 * Arguments are "attribute [type [file]]"; "-" means unspecified for attribute and type, but
	 * is rejected as a file name. Returns false when the selection has no location or nothing can
	 * be extracted.
	 */
	public boolean prepareCommand(Gadget gadget, String arg, 
		int start, int lim)
	{
		element = ((DocumentView) gadget).getSelectedElement(false);
		if (element == null || element.getLocation() == null)
			return false;

		// Decode arguments.

		attributeName = null;
		// -1: data type not specified, to be detected.
		dataType = -1;
		imageFileName = null;

		if (arg != null) {
			String[] args = StringUtil.splitArguments(arg);

			switch (args.length) {
			// A third argument sets the output file, then the type is still parsed.
			case 3:
				imageFileName = args[2];
				if ("-".equals(imageFileName))
					return false;
				// and fall through

			case 2:
				String type = args[1];
				if (! "-".equals(type)) {
					if ("base64Binary".equalsIgnoreCase(type)) {
						dataType = 3;
					} else if ("hexBinary".equalsIgnoreCase(type)) {
						dataType = 2;
					} else if ("XML".equalsIgnoreCase(type)) {
						dataType = 4;
					} else if ("anyURI".equalsIgnoreCase(type)) {
						dataType = 1;
					} else {
						return false;
					}
				}
				break;

			case 1:
				break;

			default:
				return false;
			}

			String a = args[0];
			if (! "-".equals(a)) {
				attributeName = Name.fromString(a);
				if (attributeName == null)
					return false;
			}
		}

		// A -1 type is detected here; 0 means the element holds no extractable image.
		dataType = canExtractImage(element, attributeName, dataType);

		return (dataType != 0);
	}

	/**
	 * Without a file name from the arguments, asks the user; a cancelled dialog fails the command.
	 */
	public Object executeCommand(Gadget gadget, String arg, 
		int start, int lim)
	{
		DocumentView view = (DocumentView) gadget;

		if (imageFileName == null) {
			imageFileName = chooseSaveFileName(element, view);
			if (imageFileName == null)
				return Command.EXECUTION_FAILED;
		}

		CommonDialog.showStatus(Msg.msg(msgPrefix() + "extractingImage"));

		// Wrapped in an array because extractImage may rewrite the name, and the status message
		// shows the rewritten one.
		String[] fileName = new String[] { imageFileName };

		String error = extractImage(element, attributeName, dataType,
			fileName, null);
		if (error == null) {
			CommonDialog.showStatus(Msg.msg(msgPrefix() + "imageExtracted", 
				fileName[0]));
			// Returns fileName[0], the actual written path after "%T" or ".%X" expansion.
			return fileName[0];
		} else {
			CommonDialog.showError(AWTUtil.getFrame(view.getPanel()), error);
			CommonDialog.showStatus("");
			return Command.EXECUTION_FAILED;
		}
	}

	protected String msgPrefix() { 
		return "EI."; 
	}

	/**
	 * Starts in the last chosen directory, or else in the directory of the element's document when
	 * it is a local file.
	 */
	private static String chooseSaveFileName(Element element, 
		DocumentView view)
	{
		File dir = null;

		if (lastSelectedFile == null) {
			File refFile = FileUtil.urlToFile(element.getLocation());
			if (refFile != null)
				dir = refFile.getParentFile();
		} else {
			dir = lastSelectedFile.getParentFile();
		}

		JFileChooser chooser = new JFileChooser(dir);
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		chooser.setDialogTitle(CommonDialog.getChooserTitle(false, true));

		final String[][] fileExts = {
			{ "png" },
			{ "gif" },
			{ "jpg", "jpeg" },
			{ "bmp" },
			{ "tif", "tiff" },
			{ "svg", "svgz" }
		};

		for (int i = 0; i < fileExts.length; ++i) {
			chooser.addChoosableFileFilter(new FileFilterImpl(fileExts[i]));
		}
		chooser.setAcceptAllFileFilterUsed(true);

		int retVal = chooser.showSaveDialog(AWTUtil.getFrame(view.getPanel()));

		if (retVal == JFileChooser.APPROVE_OPTION) {
			lastSelectedFile = chooser.getSelectedFile();
			return lastSelectedFile.getPath();
		} else {
			return null;
		}
	}

	/**
	 * Check whether the image data contained in an element's attribute
	 * can be extracted to a file.
	 *
	 * @param element element which may contain image data.
	 * @param attributeName name of attribute which may contain image data. 
	 *	If null then it is assumed that the image data, if any, 
	 * 	is stored in the element's text content.
	 * @param dataType one of IMAGE_<i>x</i>_TYPE constants in 
	 *	com.obdelio.xmledit.form.ImageDataTypes.
	 *
	 * @return 0 if image data cannot be extracted to a
	 *	file. Or returns a <code>dataType</code> that can be used with
	 *	{@link #extractImage extractImage()}.
	 */
	public int canExtractImage(Element element, Name attributeName, 
		int dataType)
	{
		// Out-of-range values, including -1, are replaced by the detected type.
		if (dataType < 1 || dataType > 4)
			dataType = ImageViewportVP.checkImageDataType(dataType,
				element, attributeName);

		switch (dataType) {
		// XML image data is only ever element content, never an attribute value.
		case 4:
			if (attributeName == null)
				return dataType;
			break;

		case 1:
		case 2:
		case 3:
			// With no attribute named, text content is used, which may be empty.
			if (attributeName == null || element.hasAttribute(attributeName))
				return dataType;
			break;
		}

		return 0;
	}

	/**
	 * Extracts image data to a file.
	 *
	 * @param element element which may contain image data.
	 * @param attributeName name of attribute which may contain image data. 
	 *	If null then it is assumed that the image data, if any, 
	 * 	is stored in the element's text content.
	 * @param dataType one of IMAGE_<i>x</i>_TYPE constants in 
	 *	com.obdelio.xmledit.form.ImageDataTypes. Most of the time, you
	 *	should use the return value of {@link #canExtractImage 
	 *	canExtractImage()} here. 0 is allowed but,
	 *	obviously, image data cannot be extracted.
	 * @param fileName name of the file where image data should be extracted.
	 *	<code>fileName[0]</code> may be a temporary file generated by
	 *	this method. <code>fileName[0]</code> cannot be null. If
	 *	<code>fileName[0]</code> equals "%T" then this method generates a
	 *	temporary file and overwrites <code>fileName[0]</code>. If
	 *	<code>fileName[0]</code> ends with ".%X" then ".%X" is replaced
	 *	by an extension which depends on the actual format of the image
	 *	data and this new file name overwrites <code>fileName[0]</code>.
	 * @param console on which output/error messages should be written. May be
	 *	null (messages are logged in this case).
	 *
	 * @return An error message or null.
	 */
	public String extractImage(Element element, Name attributeName, 
		int dataType, String[] fileName, Console console)
	{
		String errorMsg;

		switch (dataType) {
		case 1:
			errorMsg = copyImage(element, attributeName, dataType, 
				fileName, console);
			break;

		case 2:
		case 3:
			errorMsg = extractBinaryImage(element, attributeName, dataType, 
				fileName, console);
			break;

		case 4:
			errorMsg = extractXMLImage(element, attributeName, dataType, 
				fileName, console);
			break;

		default:
			errorMsg = "internal error: unknown dataType " + dataType;
			break;
		}

		return errorMsg;
	}

	/**
	 * Decodes base64Binary (type 3) or hexBinary (type 2) text, gunzips it if it is gzipped, then
	 * writes the bytes.
	 */
	private String extractBinaryImage(Element element, Name attributeName, 
		int dataType, String[] fileName, Console console)
	{
		String attrValue;
		if (attributeName == null)
			attrValue = element.getText();
		else 
			attrValue = element.getAttribute(attributeName);

		// Only a missing attribute is null here; empty text decodes to an empty file.
		if (attrValue == null) {
			return Msg.msg(msgPrefix() + "noBinaryData");
		}

		// Base64Binary/hexBinary decoding.

		byte[] imageData;

		try {
			if (dataType == 3)
				imageData = Base64.decode(attrValue);
			else
				imageData = Base16.decode(attrValue);
		} catch (InvalidDataException ex) {
			return Msg.msg(msgPrefix() + "cannotDecodeBinaryData", 
				MiscUtil.reason(ex));
		}

		// Decompress gzipped data.

		if (FileUtil.isGzipped(imageData)) {
			try {
				GZIPInputStream gzipStream = 
					new GZIPInputStream(new ByteArrayInputStream(imageData));

				ByteArrayOutputStream out = new ByteArrayOutputStream();
				FileUtil.copy(gzipStream, out);

				imageData = out.toByteArray();
			} catch (IOException ex) {
				return Msg.msg(msgPrefix() + "cannotUngzipDecodedData", 
					MiscUtil.reason(ex));
			}
		}

		// Save to binary file.

		if (fileName[0].equals("%T")) {
			File file;

			try {
				file = File.createTempFile(tempFileBaseName(element),
					imageSuffix(imageData));
			} catch (IOException ex) {
				return Msg.msg("EIEO.cannotCreateTempFile", MiscUtil.reason(ex));
			}

			file.deleteOnExit();
			fileName[0] = file.getPath();
		} else if (fileName[0].endsWith(".%X")) {
			// Drops the 3 chars ".%X": "out.%X" becomes "out.png".
			fileName[0] = fileName[0].substring(0,
				fileName[0].length() - 3) +
				imageSuffix(imageData);
		}

		try {
			FileUtil.saveBytes(imageData, fileName[0]);
		} catch (IOException ex) {
			return Msg.msg("EIEO.cannotSaveFile", fileName[0], 
				MiscUtil.reason(ex));
		}

		return null;
	}

	public String tempFileBaseName(Element element) {
		String base = URLUtil.getRawBaseName(element.getLocation());
		base = URLPathUtil.trimExtension(base);
		base = URIComponent.decode(base) + tempFileBaseNameSuffix();

		return base;
	}

	protected String tempFileBaseNameSuffix() {
		return "_image";
	}

	private String imageSuffix(byte[] imageData) {
		String[] imgType = ImageToolkits.detectImageFormat(imageData);

		return (imgType == null) ? defaultSuffix() : "." + imgType[0];
	}

	protected String defaultSuffix() {
		return ".img";
	}

	private String extractXMLImage(Element element, Name attributeName, 
		int dataType, String[] fileName, Console console)
	{
		// The file name is fixed before the image document is built because saveXMLImage resolves
		// resources against it.
		if (fileName[0].equals("%T")) {
			File file;

			try {
				file = File.createTempFile(tempFileBaseName(element),
					imageSuffix(element));
			} catch (IOException ex) {
				return Msg.msg("EIEO.cannotCreateTempFile", MiscUtil.reason(ex));
			}

			file.deleteOnExit();
			fileName[0] = file.getPath();
		} else if (fileName[0].endsWith(".%X")) {
			fileName[0] = fileName[0].substring(0,
				fileName[0].length() - 3) +
				imageSuffix(element);
		}

		Document imageDoc;

		try {
			imageDoc = XMLImageUtil.createImageDocument(element);
		} catch (Exception ex) {
			return Msg.msg(msgPrefix() + "cannotCreateImageDocument", 
				MiscUtil.reason(ex));
		}

		return saveXMLImage(imageDoc, imageDoc.getLocation(), 
			fileName[0], console);
	}

	private String imageSuffix(Element element) {
		// Any local name ending in "svg" gets ".svg"; everything else ".xml".
		return element.getLocalName().endsWith("svg") ? 
			".svg" : ".xml"; 
	}

	/**
	 * Relative resources referenced by the image are collected against the target file URL and
	 * copied beside it after saving.
	 */
	private String saveXMLImage(Document imageDoc, URL imageDocURL, 
		String fileName, Console console)
	{
		File imageFile = new File(fileName);

		ArrayList resources = new ArrayList();

		XMLImageUtil.processImageDocument(imageDoc, imageDocURL,
			FileUtil.fileToURL(imageFile), resources);

		// A ".svgz" target is written compressed.
		boolean gzipped = FileUtil.fileExtension(fileName).equalsIgnoreCase("svgz");

		try {
			XMLImageUtil.saveImageDocument(imageDoc, imageFile, gzipped); 
		} catch (IOException ex) {
			return Msg.msg("EIEO.cannotSaveFile", fileName, MiscUtil.reason(ex));
		}

		if (resources.size() > 0) {
			URL[] resourceURLs = new URL[resources.size()];
			resources.toArray(resourceURLs);

			FileUpload upload = new FileUpload();

			upload.setInvoker(new UploadInvoker() {
				public void beginUpload() {}
				public void endUpload() {}

				public boolean uploading(URL dstURL, URL srcURL, 
					int numUploaded, int numToUpload)
				{
					String text = Upload.uploadingMessage(dstURL, srcURL, 
						numUploaded, numToUpload);

					if (console == null)
						Log.log(CommonDialog.LOG_STATUS, text);
					else
						console.showMessage(text, 0);
					return true;
				}

				public boolean missingSource(URL dstURL) {
					String text = Upload.missingSourceMessage(dstURL);

					if (console == null)
						Log.log(CommonDialog.LOG_STATUS, text);
					else
						console.showMessage(text, 2);
					return true;
				}
			});

			String error = upload.upload(resourceURLs);
			if (error != null) {
				String errorMsg =  Msg.msg(msgPrefix() + "cannotCopyResources", error);
				// A failed resource copy also removes the already saved image file.
				imageFile.delete();
				return errorMsg;
			}
		}

		return null;
	}

	/**
	 * Type 1 holds a URL, resolved against the element's document; the target is copied rather
	 * than decoded.
	 */
	private String copyImage(Element element, Name attributeName, 
		int dataType, String[] fileName, Console console)
	{
		String attrValue;
		if (attributeName == null)
			attrValue = element.getText();
		else 
			attrValue = element.getAttribute(attributeName);

		URL imageURL = null;

		if (attrValue != null) {
			attrValue = attrValue.trim();

			// "???" and blank values count as no location.
			if (attrValue.length() > 0 && ! "???".equals(attrValue)) {
				try {
					imageURL = new URL(element.getLocation(), attrValue);
				} catch (MalformedURLException ex) {
					// Ok
				}
			}
		}

		if (imageURL == null) {
			return Msg.msg("EIEO.missingOrInvalidLocation", attrValue);
		}

		// Save to binary file.

		if (fileName[0].equals("%T")) {
			File file;

			try {
				file = File.createTempFile(tempFileBaseName(element),
					imageSuffix(imageURL));
			} catch (IOException ex) {
				return Msg.msg("EIEO.cannotCreateTempFile", MiscUtil.reason(ex));
			}

			file.deleteOnExit();
			fileName[0] = file.getPath();
		} else if (fileName[0].endsWith(".%X")) {
			fileName[0] = fileName[0].substring(0,
				fileName[0].length() - 3) +
				imageSuffix(imageURL);
		}

		// XML images are loaded and re-saved so their own resources follow them; other files are
		// copied as bytes.
		if (XMLImageUtil.isXMLImage(imageURL)) {
			Document imageDoc;

			try {
				imageDoc = XMLImageUtil.loadImageDocument(imageURL);
			} catch (Exception ex) {
				return Msg.msg("EIEO.cannotLoadImageDocument", 
					MiscUtil.reason(ex));
			}

			return saveXMLImage(imageDoc, imageURL, fileName[0], console);
		} else { 
			try {
				FileUtil.copyFile(imageURL, new File(fileName[0]), true);
			} catch (IOException ex) {
				return Msg.msg("EIEO.cannotSaveFile", fileName[0], 
					MiscUtil.reason(ex));
			}
		}

		return null;
	}

	private String imageSuffix(URL imageURL) {
		// The suffix is taken from the URL, not from the content; "%41" style escapes are
		// unescaped.
		String suffix = URLUtil.getRawExtension(imageURL);

		return (suffix == null || suffix.length() == 0) ? 
			defaultSuffix() : "." + URIComponent.decode(suffix); 
	}

	/*----------------------------------------------------------------------
	 | Variables
	 +---------------------------------------------------------------------*/

	private Element element; 
	private Name attributeName; 
	private int dataType;
	private String imageFileName;

	// The last file selected from the file chooser dialog.
	private static File lastSelectedFile;
}
