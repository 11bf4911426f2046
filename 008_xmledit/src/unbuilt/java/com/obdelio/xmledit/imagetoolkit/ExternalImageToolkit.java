/*
 * Renders or converts images by running an external command taken from a list of converters, each
 * pairing an input Format with an output Format and a command template. The three getImageRenderer
 * variants each pick the first converter whose input matches by extension, by leading bytes or by
 * root element name, and whose output is png, jpg, jpeg or gif. They return a wrapper that runs
 * the command into a temporary file and lets the built-in toolkit render that file.
 * getImageConverter instead needs both file extensions to match, and returns a converter that runs
 * the same command. executeCommand builds every command line and throws when the command cannot
 * start or exits with a nonzero status.
 */
package com.obdelio.xmledit.imagetoolkit;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.util.Console;
import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.xmledit.util.PlatformUtil;
import com.obdelio.xmledit.util.StringUtil;
import com.obdelio.xmledit.util.URLPathUtil;
import com.obdelio.xmledit.util.URLUtil;
import com.obdelio.xmledit.xmlutil.Name;

import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * An image toolkit which knows how to delegate to external converter
 * commands.
 * 
 */
public class ExternalImageToolkit implements ImageToolkit
{
    private String name;
    private String description;
    /**
     * Searched in array order by every lookup, so when several converters match, the earliest one
     * wins.
     */
    private Converter[] converters;
    /**
     * Used only by executeCommand to fill the config folder variables; when null, those variables
     * are empty strings.
     */
    private URL configURL;

    /** 
     * Supported file formats. Used to specify
     * the input/output formats of a converter.
     */
    public static final class Format
    {
        /**
         * Compared case-insensitively with a URL or file extension. Element 0 also becomes the
         * temp file suffix when the input was matched by bytes or by element.
         */
        private String[] extensions;
        /**
         * Each entry is a prefix tested against the start of image data through
         * ImageToolkitUtil.match.
         */
        private byte[][] magicNumbers;
        /**
         * Compared by identity (==) with an element's Name in getImageRenderer(Element).
         */
        private Name[] rootNames;

        public Format(String[] extensions, byte[][] magicNumbers, 
            Name[] rootNames)
        {
            // At least one extension is required because lookups read extensions[0] without
            // checking the length.
            if (extensions == null || extensions.length == 0) {
                throw new IllegalArgumentException(
                    "at least one extension must be specified");
            }

            // Null is replaced by empty arrays so the lookup loops need no null checks; a format
            // without magic numbers or root names then never matches bytes or elements.
            if (magicNumbers == null) {
                magicNumbers = new byte[0][];
            }

            if (rootNames == null) {
                rootNames = new Name[0];
            }

            // The arrays are stored as given and the getters return these same arrays.
            this.extensions = extensions;
            this.magicNumbers = magicNumbers;
            this.rootNames = rootNames;
        }

        /** Returns the file extensions a given file format uses. */
        public String[] getExtensions()
        {
            return extensions;
        }

        /** Returns the magic numbers a given file format uses. */
        public byte[][] getMagicNumbers()
        {
            return magicNumbers;
        }

        /** Returns the names of the document root elements a given file format uses. */
        public Name[] getRootNames()
        {
            return rootNames;
        }
    }

    /** A "format to format" converter. */
    public static final class Converter
    {
        /** The input format of this format to format converter. */
        private Format inputFormat;
        /** The output format of this format to format converter. */
        private Format outputFormat;
        /** The command line to execute in order to perform the conversion. */
        private String commandTemplate;

        /**
         * No argument is checked here; commandTemplate is later expanded by executeCommand.
         */
        public Converter(Format inputFormat, Format outputFormat,
            String commandTemplate)
        {
            this.inputFormat = inputFormat;
            this.outputFormat = outputFormat;
            this.commandTemplate = commandTemplate;
        }

        /** Returns the input format of this format to format converter. */
        public Format getInputFormat()
        {
            return inputFormat;
        }

        /** Returns the output format of this format to format converter. */
        public Format getOutputFormat()
        {
            return outputFormat;
        }

        /** 
         * Returns the command line to execute in order to perform the conversion.
         */
        public String getCommandTemplate()
        {
            return commandTemplate;
        }
    }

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

    /** Returns the list of converters associated with this image toolkit. */
    public Converter[] getConverters()
    {
        return converters;
    }

    /** 
     * Returns the URL of the configuration file in which this
     * image toolkit was declared.
     */
    public URL getConfigurationURL()
    {
        return configURL;
    }

    /** Implementation of ImageToolkit. */
    public ImageRenderer getImageRenderer(URL url)
    {
        // The extension is read from the URL's external form. A URL without one cannot match any
        // converter, so null is returned at once.
        String inExtension = URLPathUtil.extension(url.toExternalForm());

        if (inExtension.length() == 0) {
            return null;
        }

        Converter converter = null;
        String outExtension = null;

        // Finds the first converter whose input extensions contain the URL's extension and whose
        // output is a format the built-in toolkit renders. For example, a converter from svg to
        // png matches "a.SVG", and outExtension becomes "png".
        outerLoop:
        for (int i = 0; i < converters.length; ++i) {
            String[] inputExtensions = converters[i].inputFormat.extensions;

            for (int j = 0; j < inputExtensions.length; ++j) {
                if (inputExtensions[j].equalsIgnoreCase(inExtension)) {
                    String[] outputExtensions =
                        converters[i].outputFormat.extensions;

                    for (int k = 0; k < outputExtensions.length; ++k) {
                        // Output formats rendered by the built-in toolkit.
                        if ("png".equalsIgnoreCase(outputExtensions[k]) ||
                            "jpg".equalsIgnoreCase(outputExtensions[k]) ||
                            "jpeg".equalsIgnoreCase(outputExtensions[k]) ||
                            "gif".equalsIgnoreCase(outputExtensions[k])) {
                            converter = converters[i];
                            outExtension = outputExtensions[k];

                            // The labelled break leaves all three loops at the first match, which
                            // keeps converter order meaningful.
                            break outerLoop;
                        }
                    }
                }
            }
        }

        if (converter == null) {
            return null;
        }

        // A new wrapper is made on each call, so its per-call fields are not shared between
        // renderers.
        return new ImageRendererWrapper(
            converter.commandTemplate, configURL, inExtension, outExtension);
    }

    /** A temporary ImageRenderer. */
    private static final class ImageRendererWrapper 
        extends ImageRendererAdapter
    {
        private String commandTemplate;
        private URL configURL;

        private String inExtension;
        private String outExtension;
        /**
         * True when inFile was created here and must be deleted afterwards; false when the
         * caller's own file is read in place.
         */
        private boolean inFileIsTemp;
        private File inFile;
        private File outFile;
        private URL outURL;
        /**
         * Built-in renderer for outURL, set by createOutFile before the command runs.
         */
        private ImageRenderer renderer;

        public ImageRendererWrapper(String commandTemplate, URL configURL,
            String inExtension, String outExtension)
        {
            this.commandTemplate = commandTemplate;
            this.configURL = configURL;
            // Lowercased once because both values become temp file suffixes.
            this.inExtension = inExtension.toLowerCase();
            this.outExtension = outExtension.toLowerCase();
        }

        /** Overridden. */
        public Image createImage(URL url, double widthValue, int widthType, 
            double heightValue, int heightType,
            boolean keepAspectRatio, boolean smooth, double dpi) throws Exception 
        {
            // First, we must create outFile.
            createOutFile();

            // Reset on each call because the wrapper's fields keep the values of any earlier call.
            inFileIsTemp = false;
            inFile = FileUtil.urlToFile(url);

            if (inFile == null) {
                // url is not a "file:" URL.
                inFile = File.createTempFile("tmp", '.'+inExtension);
                inFileIsTemp = true;
 
                try {
                    FileUtil.copyFile(url, inFile);
                } catch (Exception ex) {
                    // Both temp files are removed here because the private createImage, which
                    // normally deletes them, is never reached.
                    inFile.delete();
                    outFile.delete();
                    throw ex;
                }
            }

            return createImage(widthValue, widthType, heightValue, heightType, 
                        keepAspectRatio, smooth, dpi);
        }

        /**
         * Creates the temp output file and gets a built-in renderer for its extension. If the
         * built-in toolkit has none, the file is deleted before throwing. Each public createImage
         * calls this first, so outFile exists before the input is prepared.
         */
        private void createOutFile()
            throws java.io.IOException, RuntimeException
        {
            outFile = File.createTempFile("tmp", '.'+outExtension);
            outURL = FileUtil.fileToURL(outFile);

            renderer = ImageToolkits.getBuiltin().getImageRenderer(outURL);
            if (renderer == null) {
                outFile.delete();
                throw new RuntimeException(
                    "internal error: built-in image toolkit"+
                    " does not have an ImageRenderer for '"+
                    URLUtil.toDisplayForm(outURL)+"'");
            }
        }

        // Used by all the createImage(XXX) methods.
        private Image createImage(double widthValue, int widthType, 
            double heightValue, int heightType,
            boolean keepAspectRatio, boolean smooth, double dpi) throws Exception 
        {
            // The command must finish writing outFile before the built-in renderer reads it
            // through outURL.
            try {
                executeCommand(commandTemplate, configURL, inFile, outFile,
                    null, null);
                return renderer.createImage(outURL, widthValue, widthType, 
                            heightValue, heightType, keepAspectRatio, smooth, 
                            dpi);
            } finally {
                // Runs whether the command or the rendering fails. The caller's own input file is
                // kept, while the temp output is always deleted.
                if (inFileIsTemp) {
                    inFile.delete();
                }
                outFile.delete();
            }
        }

        /** Overridden. */
        public Image createImage(byte[] bytes, URL baseURL, double widthValue, 
            int widthType, double heightValue, int heightType,
            boolean keepAspectRatio, boolean smooth, double dpi) throws Exception 
        {
            // First, we must create outFile.
            createOutFile();

            // Byte input always goes through a temp file, since the external command reads files
            // by path.
            inFile = File.createTempFile("tmp", '.'+inExtension);
            inFileIsTemp = true;

            try {
                FileUtil.saveBytes(bytes, inFile);
            } catch (Exception ex) {
                inFile.delete();
                outFile.delete();
                throw ex;
            }

            return createImage(widthValue, widthType, heightValue, heightType, 
                        keepAspectRatio, smooth, dpi);
        }

        /** Overridden. */
        public Image createImage(Element element, double widthValue, 
            int widthType, double heightValue, int heightType,
            boolean keepAspectRatio, boolean smooth, double dpi) throws Exception 
        {
            // First, we must create outFile.
            createOutFile();

            inFile = File.createTempFile("tmp", '.'+inExtension);
            inFileIsTemp = true;

            try {
                // The element is turned into a standalone document, processed against its own
                // location and saved to inFile for the command to read.
                Document imageDoc = XMLImageUtil.createImageDocument(element);
                XMLImageUtil.processImageDocument(imageDoc, 
                    imageDoc.getLocation());
                XMLImageUtil.saveImageDocument(imageDoc, inFile, false);
            } catch (Exception ex) {
                inFile.delete();
                outFile.delete();
                throw ex;
            }

            return createImage(widthValue, widthType, heightValue, heightType, 
                        keepAspectRatio, smooth, dpi);
        }
    }

    /**
     * Shortcut for the implementation of ImageRenderer and ImageConverter. 
     */
    private static final void executeCommand(String commandTemplate, 
        URL configURL, File inFile, File outFile, String[] options,
        Console console)
        throws RuntimeException
    {
        // Expands commandTemplate into a command line, runs it in a shell, reports its messages,
        // and throws RuntimeException on any failure. options is read as name/value pairs, two
        // entries per option.
        String commandLineOptions = "";

        if (options != null && options.length > 0) {
            StringBuffer buffer = new StringBuffer();

            // Example: {"-density","150","-flip",""} becomes -density "150" -flip.
            for (int i = 0; i < options.length; i += 2) {
                String optionName = options[i];
                String optionValue = options[i+1];

                if (i > 0) {
                    buffer.append(' ');
                }
                buffer.append(optionName);

                // An empty value adds only the option name, with no quoted value.
                if (optionValue.length() > 0) {
                    buffer.append(' ');
                    buffer.append('"');
                    buffer.append(optionValue);
                    buffer.append('"');
                }
            }

            commandLineOptions = buffer.toString();
        }

        String configFileFolder = "";
        String configFileFolderURL = "";

        // configFileFolder is the config file's parent directory and is set only for a file URL.
        // configFileFolderURL is the URL of the directory that holds the config file, without a
        // trailing slash.
        if (configURL != null) {
            File configFile = FileUtil.urlToFile(configURL);
            if (configFile != null) {
                configFileFolder = configFile.getParent();
            }

            configURL = URLUtil.getDirectory(configURL);
            if (configURL != null) {
                configFileFolderURL = dirToExternalForm(configURL);
            }
        }

        // The variables I, O, A, S, C and c become the input path, output path, joined options,
        // file separator, config folder and config folder URL, in that order.
        String command = StringUtil.substituteVars(
            commandTemplate, 
            new char[] {'I','O','A','S','C', 'c'},
            new String[] {inFile.getPath(), outFile.getPath(), 
                commandLineOptions, File.separator,
                configFileFolder, configFileFolderURL});

        // Filled by shellExec; either entry may stay null or empty.
        String[] messages = new String[2];

        int status;

        try {
            // Any failure to launch is wrapped with the full command text.
            status = PlatformUtil.shellExec(command, messages);
        } catch (Exception ex) {
            throw new RuntimeException(
                "cannot execute command \""+command+"\": "+
                MiscUtil.reason(ex));
        }
        
        // With a console, the messages are shown there; without one, they go into the failure text
        // below instead.
        if (console != null) {
            if (messages[0] != null && messages[0].length() > 0) {
                console.showMessage(messages[0], 0);
            }
            if (messages[1] != null && messages[1].length() > 0) {
                console.showMessage(messages[1], 2);
            }
        }

        // A nonzero exit status is an error even if the command wrote the output file.
        if (status != 0) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("command \"");
            buffer.append(command);
            buffer.append("\" exited abnormally (status = ");
            buffer.append(status);
            buffer.append(')');

            if (console == null) {
                if (messages[0] != null && messages[0].length() > 0) {
                    buffer.append('\n');
                    buffer.append(messages[0]);
                }
                if (messages[1] != null && messages[1].length() > 0) {
                    buffer.append('\n');
                    buffer.append(messages[1]);
                }
            }

            throw new RuntimeException(buffer.toString());
        }
    }

    /**
     * Drops a single trailing slash from a directory URL: "file:/opt/conf/" becomes
     * "file:/opt/conf". A URL whose path is just "/" keeps its slash.
     */
    private static final String dirToExternalForm(URL dirURL)
    {
        String externalForm = dirURL.toExternalForm();

        if (externalForm.endsWith("/")
            && !"/".equals(dirURL.getPath())) {
            externalForm = externalForm.substring(0, externalForm.length()-1);
        }

        return externalForm;
    }

    /** Implementation of ImageToolkit. */
    public ImageRenderer getImageRenderer(byte[] imageBytes)
    {
        // Same search as the URL variant, but matched on leading magic numbers, since bytes carry
        // no extension.
        Converter converter = null;
        String inExtension = null;
        String outExtension = null;

        outerLoop:
        for (int i = 0; i < converters.length; ++i) {
            byte[][] magicNumbers = converters[i].inputFormat.magicNumbers;

            for (int j = 0; j < magicNumbers.length; ++j) {
                if (ImageToolkitUtil.match(magicNumbers[j], imageBytes)) {
                    String[] outputExtensions =
                        converters[i].outputFormat.extensions;

                    for (int k = 0; k < outputExtensions.length; ++k) {
                        if ("png".equalsIgnoreCase(outputExtensions[k]) ||
                            "jpg".equalsIgnoreCase(outputExtensions[k]) ||
                            "jpeg".equalsIgnoreCase(outputExtensions[k]) ||
                            "gif".equalsIgnoreCase(outputExtensions[k])) {
                            converter = converters[i];
                            // Safe to index because the Format constructor rejects empty extension
                            // arrays; this extension becomes the temp input file's suffix.
                            inExtension = converter.inputFormat.extensions[0];
                            outExtension = outputExtensions[k];

                            break outerLoop;
                        }
                    }
                }
            }
        }

        if (converter == null) {
            return null;
        }

        return new ImageRendererWrapper(
            converter.commandTemplate, configURL, inExtension, outExtension);
    }

    /** Implementation of ImageToolkit. */
    public ImageRenderer getImageRenderer(Element imageElem)
    {
        // Same search again, matched on the element's root name.
        Name rootName = imageElem.getName();

        Converter converter = null;
        String inExtension = null;
        String outExtension = null;

        outerLoop:
        for (int i = 0; i < converters.length; ++i) {
            Name[] rootNames = converters[i].inputFormat.rootNames;

            for (int j = 0; j < rootNames.length; ++j) {
                // Identity comparison, so a match needs the very same Name instance.
                if (rootNames[j] == rootName) {
                    String[] outputExtensions =
                        converters[i].outputFormat.extensions;

                    for (int k = 0; k < outputExtensions.length; ++k) {
                        if ("png".equalsIgnoreCase(outputExtensions[k]) ||
                            "jpg".equalsIgnoreCase(outputExtensions[k]) ||
                            "jpeg".equalsIgnoreCase(outputExtensions[k]) ||
                            "gif".equalsIgnoreCase(outputExtensions[k])) {
                            converter = converters[i];
                            inExtension = converter.inputFormat.extensions[0];
                            outExtension = outputExtensions[k];

                            break outerLoop;
                        }
                    }
                }
            }
        }

        if (converter == null) {
            return null;
        }

        return new ImageRendererWrapper(
            converter.commandTemplate, configURL, inExtension, outExtension);
    }

    /** Implementation of ImageToolkit. */
    public ImageConverter getImageConverter(File inFile, File outFile)
    {
        // Both paths need an extension, because the converter is chosen from the input and output
        // extensions alone.
        String inExtension = FileUtil.fileExtension(inFile.getPath());
        if (inExtension.length() == 0) {
            return null;
        }

        String outExtension = FileUtil.fileExtension(outFile.getPath());
        if (outExtension.length() == 0) {
            return null;
        }

        Converter converter = null;

        outerLoop:
        for (int i = 0; i < converters.length; ++i) {
            String[] inputExtensions = converters[i].inputFormat.extensions;

            for (int j = 0; j < inputExtensions.length; ++j) {
                if (inputExtensions[j].equalsIgnoreCase(inExtension)) {
                    String[] outputExtensions =
                        converters[i].outputFormat.extensions;

                    for (int k = 0; k < outputExtensions.length; ++k) {
                        // Unlike the renderer lookups, the output must match outFile's own
                        // extension rather than the built-in list.
                        if (outputExtensions[k].equalsIgnoreCase(outExtension)) {
                            converter = converters[i];
                            break outerLoop;
                        }
                    }
                }
            }
        }

        if (converter == null) {
            return null;
        }

        // Only the template is captured; configURL is read from the enclosing toolkit when the
        // conversion runs.
        final String finalCommandTemplate = converter.commandTemplate;

        return new ImageConverter() {
            public void convertImage(File inFile, File outFile,
                String[] options, Console console)
                throws Exception
            {
                // Uses the files passed to convertImage, not those given to getImageConverter,
                // which only chose the converter.
                executeCommand(finalCommandTemplate, configURL, inFile, outFile,
                    options, console);
            }
        };
    }
}
