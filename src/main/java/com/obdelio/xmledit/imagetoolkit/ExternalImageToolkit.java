/*
 * Renders images by turning them into PNG, JPEG or GIF with an external shell command built from a
 * Converter's template, and converts files directly in the same way. Each lookup scans the
 * converters in array order and takes the first whose input format matches, by URL extension,
 * leading bytes or XML root name. Renderer lookups also need an output extension of PNG, JPG, JPEG
 * or GIF. The returned ImageRendererWrapper prepares temporary input and output files, runs
 * executeCommand, loads the output with the builtin toolkit's renderer and deletes the
 * temporaries.
 */
package com.obdelio.xmledit.imagetoolkit;

import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.save.SaveDocument;

import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * An image toolkit which delegates image conversions to external
 * commands. Each {@link Converter} specifies an input format, an output
 * format and a command template; the command reads an input file and
 * writes an output file.
 * <p>
 * ImageRenderers are returned only for converters whose output format
 * is PNG, JPEG (JPG) or GIF. Such an ImageRenderer runs the command,
 * using a temporary file as its output, then loads the resulting image
 * using the ImageRenderer of the builtin image toolkit
 * ({@link ImageToolkits#getBuiltin ImageToolkits.getBuiltin}()).
 * <p>
 * An ImageConverter is returned for the first converter whose input and
 * output formats match the extensions of the input and output files.
 */
public class ExternalImageToolkit
    implements ImageToolkit
{
    /**
     * Describes a file format by its extensions, optional magic numbers and optional XML root
     * names; null magic numbers or root names become empty arrays, so the lookup loops need no
     * null checks.
     */
    public static final class Format
    {
	private String[] extensions;
	private byte[][] magicNumbers;
	private Name[] rootNames;

	public Format(String[] extensions, byte[][] magicNumbers, 
		      Name[] rootNames)
	{
	    // The first extension becomes the temporary file suffix when a renderer is chosen by magic
	    // number or root name, so at least one is required.
	    if (extensions == null || extensions.length == 0) {
		throw new IllegalArgumentException(
		    "at least one extension must be specified");
	    }

	    if (magicNumbers == null) {
		magicNumbers = new byte[0][];
	    }

	    if (rootNames == null) {
		rootNames = new Name[0];
	    }

	    this.extensions = extensions;
	    this.magicNumbers = magicNumbers;
	    this.rootNames = rootNames;
	}

	public String[] getExtensions()
	{
	    return extensions;
	}

	public byte[][] getMagicNumbers()
	{
	    return magicNumbers;
	}

	public Name[] getRootNames()
	{
	    return rootNames;
	}
    }

    /**
     * Pairs an input and output Format with the template given to executeCommand; the enclosing
     * class reads its fields directly.
     */
    public static final class Converter
    {
	private Format inputFormat;
	private Format outputFormat;
	private String commandTemplate;

	public Converter(Format inputFormat, Format outputFormat, 
			 String commandTemplate)
	{
	    this.inputFormat = inputFormat;
	    this.outputFormat = outputFormat;
	    this.commandTemplate = commandTemplate;
	}

	public Format getInputFormat()
	{
	    return inputFormat;
	}

	public Format getOutputFormat()
	{
	    return outputFormat;
	}

	public String getCommandTemplate()
	{
	    return commandTemplate;
	}
    }

    private String name;
    private String description;
    private Converter[] converters;
    /**
     * May be null; executeCommand derives the C and c template variables from it.
     */
    private URL configURL;

    public ExternalImageToolkit(String name, String description,
				Converter[] converters, URL configURL)
    {
	this.name = name;
	this.description = description;
	this.converters = converters;
	this.configURL = configURL;
    }

    public String getName()
    {
	return name;
    }

    public String getDescription()
    {
	return description;
    }

    public Converter[] getConverters()
    {
	return converters;
    }

    public URL getConfigurationURL()
    {
	return configURL;
    }

    /**
     * Extensions are compared case-insensitively. Each converter is tried once, because the loop
     * breaks after the first matching input extension: if that converter has no PNG, JPG, JPEG or
     * GIF output, the search moves on. Example: converters [svg to pdf, svg to png] with a URL
     * ending in .SVG skip the first and pick the second, with outExt "png".
     */
    public ImageRenderer getImageRenderer(URL url)
    {
	String inExt = URLUtil.getExtension(url);
	if (inExt == null) {
	    return null;
	}

	Converter bestMatch = null;
	String outExt = null;
	for (int i = 0; i < converters.length; ++i) {
	    String[] inputExtensions = converters[i].inputFormat.extensions;

	    for (int j = 0; j < inputExtensions.length; ++j) {
		if (inputExtensions[j].equalsIgnoreCase(inExt)) {
		    String[] outputExtensions = 
			converters[i].outputFormat.extensions;

		    for (int k = 0; k < outputExtensions.length; ++k) {
			String ext = outputExtensions[k];
			
			if ("png".equalsIgnoreCase(ext) ||
			    "jpg".equalsIgnoreCase(ext) ||
			    "jpeg".equalsIgnoreCase(ext) ||
			    "gif".equalsIgnoreCase(ext)) {
			    bestMatch = converters[i];
			    outExt = ext;
			    break;
			}
		    }

		    // Stop checking this converter's other input extensions once one has matched, whether
		    // or not a usable output was found.
		    break;
		}
	    }

	    if (bestMatch != null) {
		break;
	    }
	}

	if (bestMatch == null) {
	    return null;
	}

	// inExt is the URL's own extension, so a downloaded copy of the input keeps the same suffix;
	// the wrapper lowercases both extensions.
	return new ImageRendererWrapper(
	    bestMatch.commandTemplate, configURL, inExt, outExt);
    }


    /**
     * The public createImage methods set inFile, outFile, outURL, renderer and inFileIsTemp, which
     * the private createImage then reads, so each of them must set all of these before calling it.
     */
    private final static class ImageRendererWrapper extends ImageRendererAdapter
    {
	private String commandTemplate;
	private URL configURL;
	private String inExtension;
	private String outExtension;

	private File inFile;
	private File outFile;
	private URL outURL;
	private ImageRenderer renderer;
	
	/**
	 * True when inFile was created here and must be deleted after conversion; false when the
	 * caller's own local file is used directly.
	 */
	private boolean inFileIsTemp;


	public ImageRendererWrapper(String commandTemplate, URL configURL,
				    String inExtension, String outExtension)
	{
	    this.commandTemplate = commandTemplate;
	    this.configURL = configURL;
	    this.inExtension = inExtension.toLowerCase();
	    this.outExtension = outExtension.toLowerCase();
	}

	public Image createImage(URL url, 
				 double width, SizeType widthType, 
				 double height, SizeType heightType,
				 boolean keepAspectRatio, 
				 boolean smooth, 
				 double screenRes) throws Exception
	{
	    // The output file and builtin renderer are set up first, so a missing renderer fails
	    // before any input copy is made.
	    createOutFile();

	    inFileIsTemp = false;
	    // A URL that maps to a local file is handed to the command as is; any other URL is first
	    // downloaded into a temporary file.
	    inFile = URLUtil.urlToFile(url);

	    if (inFile == null) {
		inFile = File.createTempFile("tmp", "." + inExtension);
		inFile = inFile.getCanonicalFile();
		inFileIsTemp = true;
		try {
		    copyFile(url, inFile);
		} catch (Exception e) {
		    // Both temporaries are removed here because the cleanup in the private createImage is
		    // not reached on this path.
		    inFile.delete();
		    outFile.delete();
		    throw e;
		}
	    }

	    return createImage(width, widthType, height, heightType,
			       keepAspectRatio, smooth, screenRes);
	}

	private void createOutFile()
	    throws IOException, RuntimeException
	{
	    // The suffix gives outURL the output extension, and the builtin toolkit is then asked for
	    // a renderer for that URL.
	    outFile = File.createTempFile("tmp", "." + outExtension);
	    outFile = outFile.getCanonicalFile();
	    outURL = FileUtil.fileToURL(outFile);

	    // The output extension was already limited to PNG, JPG, JPEG or GIF, so a missing builtin
	    // renderer is reported as an internal error; the new output file is deleted first.
	    renderer = ImageToolkits.getBuiltin().getImageRenderer(outURL);
	    if (renderer == null) {
		outFile.delete();
		throw new RuntimeException(
		    "internal error: built-in image toolkit does not have " +
		    "an ImageRenderer for '" + URLUtil.toDisplayForm(outURL) +
		    "'");
	    }
	}

	private void copyFile(URL src, File dst)
	    throws IOException
	{
	    // The stream is closed in finally even when copying fails.
	    InputStream in = URLUtil.openStreamNoCache(src);
	    try {
		FileUtil.copyFile(in, dst);
	    } finally {
		in.close();
	    }
	}

	private Image createImage(double width, SizeType widthType, 
				  double height, SizeType heightType,
				  boolean keepAspectRatio, 
				  boolean smooth, 
				  double screenRes)
	    throws Exception
	{
	    try {
		// No options and no console are passed, so a failing command surfaces only as the
		// RuntimeException, whose message then carries the command's output.
		executeCommand(
		    commandTemplate, configURL, inFile, outFile, null, null);

		return renderer.createImage(outURL, 
					    width, widthType, 
					    height, heightType,
					    keepAspectRatio, 
					    smooth, 
					    screenRes);
	    } finally {
		// Runs whether the command or the loading succeeds or throws; the caller's own input file
		// is kept.
		if (inFileIsTemp) {
		    inFile.delete();
		}
		outFile.delete();
	    }
	}

	public Image createImage(byte[] bytes, URL inUrl,
				 double width, SizeType widthType, 
				 double height, SizeType heightType,
				 boolean keepAspectRatio, 
				 boolean smooth, 
				 double screenRes) throws Exception
	{
	    createOutFile();

	    // Raw bytes always need a temporary input file, named with the input extension.
	    inFile = File.createTempFile("tmp", "." + inExtension);
	    inFile = inFile.getCanonicalFile();

	    inFileIsTemp = true;
	    try {
		FileUtil.saveBytes(bytes, inFile);
	    } catch (Exception e) {
		inFile.delete();
		outFile.delete();
		throw e;
	    }

	    return createImage(width, widthType, height, heightType,
			       keepAspectRatio, smooth, screenRes);
	}

	public Image createImage(Element root, 
				 double width, SizeType widthType, 
				 double height, SizeType heightType,
				 boolean keepAspectRatio, 
				 boolean smooth, 
				 double screenRes) throws Exception
	{
	    createOutFile();

	    inFile = File.createTempFile("tmp", "." + inExtension);
	    inFile = inFile.getCanonicalFile();

	    inFileIsTemp = true;
	    try {
		// The element is serialized to the temporary input file for the command to read.
		SaveDocument.save(root, inFile);
	    } catch (Exception e) {
		inFile.delete();
		outFile.delete();
		throw e;
	    }

	    return createImage(width, widthType, height, heightType,
			       keepAspectRatio, smooth, screenRes);
	}
    }


    /*
     * Variables substituted in the command template:
     * I = input file, O = output file, A = options, S = file separator,
     * C = directory of the configuration file,
     * c = URL of the parent of the configuration file.
     */
    private final static void executeCommand(
	String commandTemplate, URL configURL,
	File inFile, File outFile, String[] additionalVariables,
	Console console)
	throws RuntimeException
    {
	// Options are name/value pairs in a flat array of even length; an empty value produces just
	// the name. Example: {"-q", "", "-r", "300"} gives -q -r "300", with a space between
	// pairs.
	String optionsText = "";

	if (additionalVariables != null && additionalVariables.length > 0) {
	    StringBuilder buf = new StringBuilder();

	    for (int i = 0; i < additionalVariables.length; i += 2) {
		String name = additionalVariables[i];
		String value = additionalVariables[i+1];
		if (i > 0) {
		    buf.append(' ');
		}
		buf.append(name);

		// An empty value adds only the name; a non-empty one is wrapped in double quotes so it
		// stays one argument.
		if (value.length() > 0) {
		    buf.append(" \"");
		    buf.append(value);
		    buf.append('"');
		}
	    }

	    optionsText = buf.toString();
	}

	String configFileDir = "";
	String configFileParentURL = "";
	
	if (configURL != null) {
	    File cf = URLUtil.urlToFile(configURL);
	    if (cf != null) {
		// C stays empty when the configuration URL is not a local file; otherwise it is the path
		// of the file's directory.
		configFileDir = cf.getParent();
	    }
	    
	    URL parent = URLUtil.getParent(configURL);
	    if (parent != null) {
		configFileParentURL = dirToExternalForm(parent);
	    }
	}

	String command = StringUtil.substituteVars(
	    commandTemplate, 
	    new char[] {'I', 'O', 'A', 'S', 'C', 'c'},
	    new String[] {
		inFile.getPath(), 
		outFile.getPath(), 
		optionsText,
		File.separator,
		configFileDir,
		configFileParentURL});

	// shellExec fills the two slots; below, slot 0 is shown as an info message and slot 1 as an
	// error message.
	String[] outputs = new String[2];

	int exitStatus = 0;
	try {
	    exitStatus = SystemUtil.shellExec(command, outputs);
	} catch (Exception e) {
	    // A failure to start or run the command becomes a RuntimeException carrying the command
	    // text and the reason.
	    String message = "cannot execute command \"" + command + "\": " +
		ThrowableUtil.reason(e);
	    throw new RuntimeException(message);
	}

	if (console != null) {
	    if (outputs[0] != null && outputs[0].length() > 0) {
		console.showMessage(outputs[0], Console.MessageType.INFO); 
	    }

	    if (outputs[1] != null && outputs[1].length() > 0) {
		console.showMessage(outputs[1], Console.MessageType.ERROR); 
	    }
	}

	if (exitStatus != 0) {
	    StringBuilder msg = new StringBuilder();
	    msg.append("command \"");
	    msg.append(command);
	    msg.append("\" exited abnormally (status = ");
	    msg.append(exitStatus);
	    msg.append(')');

	    // Without a console the outputs were shown nowhere, so they are appended to the exception
	    // message.
	    if (console == null) {
		if (outputs[0] != null && outputs[0].length() > 0) {
		    msg.append('\n');
		    msg.append(outputs[0]);
		}

		if (outputs[1] != null && outputs[1].length() > 0) {
		    msg.append('\n');
		    msg.append(outputs[1]);
		}
	    }

	    throw new RuntimeException(msg.toString());
	}
    }

    /**
     * Drops one trailing slash unless the URL path is the root. Example: a parent URL ending in
     * /conf/ becomes one ending in /conf, while a URL whose path is "/" keeps its slash.
     */
    private final static String dirToExternalForm(URL url)
    {
	String externalForm = url.toExternalForm();
	int len = externalForm.length();

	if (externalForm.endsWith("/") && !"/".equals(url.getPath()))
	    return externalForm.substring(0, len - 1);
	else 
	    return externalForm;
    }

    /**
     * Follows the same first-match rules as the URL variant, but tests each input format's magic
     * numbers against the given leading bytes; with no file name, the input format's first
     * extension becomes the temporary file suffix.
     */
    public ImageRenderer getImageRenderer(byte[] magicNumber)
    {
	Converter bestMatch = null;
	String inExt = null;
	String outExt = null;

	for (int i = 0; i < converters.length; ++i) {
	    byte[][] magicNumbers = converters[i].inputFormat.magicNumbers;
	    for (int j = 0; j < magicNumbers.length; ++j) {
		if (ImageToolkitUtil.match(magicNumbers[j], magicNumber)) {
		    String[] outputExtensions = 
			converters[i].outputFormat.extensions;

		    for (int k = 0; k < outputExtensions.length; ++k) {
			String ext = outputExtensions[k];
			
			if ("png".equalsIgnoreCase(ext) ||
			    "jpg".equalsIgnoreCase(ext) ||
			    "jpeg".equalsIgnoreCase(ext) ||
			    "gif".equalsIgnoreCase(ext)) {
			    bestMatch = converters[i];
			    inExt = bestMatch.inputFormat.extensions[0];
			    outExt = ext;
			    break;
			}
		    }

		    break;
		}
	    }

	    if (bestMatch != null) {
		break;
	    }
	}

	if (bestMatch == null) {
	    return null;
	}

	return new ImageRendererWrapper(
	    bestMatch.commandTemplate, configURL, inExt, outExt);
    }

    /**
     * Root names are compared by reference with ==, not with equals; a match also takes the input
     * format's first extension as the suffix.
     */
    public ImageRenderer getImageRenderer(Element root)
    {
	Name rootName = root.getName();

	Converter bestMatch = null;
	String inExt = null;
	String outExt = null;

	for (int i = 0; i < converters.length; ++i) {
	    Name[] rootNames = converters[i].inputFormat.rootNames;
	    for (int j = 0; j < rootNames.length; ++j) {
		if (rootNames[j] == rootName) {
		    String[] outputExtensions = 
			converters[i].outputFormat.extensions;

		    for (int k = 0; k < outputExtensions.length; ++k) {
			String ext = outputExtensions[k];
			
			if ("png".equalsIgnoreCase(ext) ||
			    "jpg".equalsIgnoreCase(ext) ||
			    "jpeg".equalsIgnoreCase(ext) ||
			    "gif".equalsIgnoreCase(ext)) {
			    bestMatch = converters[i];
			    inExt = bestMatch.inputFormat.extensions[0];
			    outExt = ext;
			    break;
			}
		    }

		    break;
		}
	    }

	    if (bestMatch != null) {
		break;
	    }
	}

	if (bestMatch == null) {
	    return null;
	}

	return new ImageRendererWrapper(
	    bestMatch.commandTemplate, configURL, inExt, outExt);
    }	

    /**
     * Both files need an extension. The first converter whose input extensions include inExt and
     * whose output extensions include outExt is used, with no limit to PNG, JPEG or GIF; for
     * example, a.svg to b.pdf picks an svg to pdf converter.
     */
    public ImageConverter getImageConverter(File input, File output)
    {
	String inExt = FileUtil.getExtension(input.getPath());
	if (inExt == null) {
	    return null;
	}

	String outExt = FileUtil.getExtension(output.getPath());
	if (outExt == null) {
	    return null;
	}

	Converter best = null;
	for (int i = 0; i < converters.length; ++i) {
	    String[] inputExtensions = converters[i].inputFormat.extensions;

	    for (int j = 0; j < inputExtensions.length; ++j) {
		if (inputExtensions[j].equalsIgnoreCase(inExt)) {
		    String[] outputExtensions = 
			converters[i].outputFormat.extensions;

		    for (int k = 0; k < outputExtensions.length; ++k) {
			if (outputExtensions[k].equalsIgnoreCase(outExt)) {
			    best = converters[i];
			    break;
			}
		    }

		    break;
		}
	    }

	    if (best != null) {
		break;
	    }
	}

	if (best == null) {
	    return null;
	}

	final String cmd = best.commandTemplate;
	return new ImageConverter() {
		public void convertImage(
		    File input, File output, String[] options, Console console)
		    throws Exception
		{
		    // Unlike the renderer path, the caller's options and console are passed through, and
		    // the files are used in place with no temporary copies.
		    executeCommand(cmd, configURL, input, output, options, 
				   console);
		}
	    };
    }
}
