/*
 * Runs one XSLT transformation step of a process command: it picks a style sheet, substitutes the
 * arguments and variables of the invocation into the style sheet, input, output and parameter
 * strings, compiles or fetches a cached Transformer, and applies it to one or more input files.
 * execute is the entry point; it holds the caller's Console only for the duration of the call, so
 * that both the progress messages and the ErrorListener callbacks raised by the transformer reach
 * it. A Java system property derived from the owning command's name and this item's position can
 * override the configured style sheet, unless setStyleSheet has replaced it.
 */
package com.obdelio.xmleditapp.cmd.process;

import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmleditapp.edition.Edition;
import com.obdelio.xmleditapp.profiling.ProfileManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Registers itself as the ErrorListener of both the TransformerFactory and the Transformer, so
 * compile-time and run-time diagnostics go to the same console.
 */
public final class TransformItem extends ProcessCommandItem
    implements ErrorListener
{
    private String styleSheet;
    private String xsltVersion;
    /**
     * Becomes true only when setStyleSheet is given a different value, and from then on the
     * system-property override in doExecute is skipped.
     */
    private boolean isCustomStyleSheet;
    private boolean cacheStyleSheet;

    private String input;
    private boolean inputIsPattern;
    private String output;
    private String[] parameters;

    private Info info;
    /**
     * Zero-based rank of this item among the TransformItems of its command, or -1 until
     * setProcessCommand runs; getCustomStyleSheet uses it to build the property name.
     */
    private int transformIndex;
    /**
     * Lazily built system property name, computed once by getCustomStyleSheet and reused
     * afterwards.
     */
    private String styleSheetProperty;
    /**
     * Flat name/value array (even index = name, odd = value) of the parameters passed on the last
     * run; null if none or if that run failed before step 4.
     */
    private String[] lastSubstitutedParams;

    /**
     * Non-null only while execute runs; the ErrorListener methods dereference it, so the
     * transformer must not report outside execute.
     */
    private Console console;

    public static final class Info
    {
        public String label;
        public String[] documentationList;
        public AlternateResource[] alternateStyleSheetList;
        public String alternateStyleSheetsProperty;
    }

    public TransformItem(
        String styleSheet,
        String xsltVersion,
        boolean cacheStyleSheet,
        String input,
        boolean inputIsPattern,
        String output,
        String[] parameters,
        Info info)
    {
        this.styleSheet = styleSheet;
        this.xsltVersion = xsltVersion;
        this.isCustomStyleSheet = false;
        this.cacheStyleSheet = cacheStyleSheet;
        this.input = input;
        this.inputIsPattern = inputIsPattern;
        this.output = output;
        this.parameters = parameters;
        this.info = info;
        this.transformIndex = -1;
    }

    /**
     * Counts the TransformItems that precede this one in the command's item list; for items [A,
     * T1, B, T2], T1 gets 0 and T2 gets 1.
     */
    void setProcessCommand(ProcessCommand processCommand)
    {
        super.setProcessCommand(processCommand);

        int index = 0;

        for (ProcessCommandItem item : processCommand.getItems())
        {
            if (item == this)
            {
                transformIndex = index;
                break;
            }
            else if (item instanceof TransformItem)
                ++index;
        }
    }

    public String getStyleSheet()
    {
        return styleSheet;
    }

    /**
     * The argument must be non-null because equals is called on it; passing the current value
     * changes nothing and keeps the override enabled.
     */
    public void setStyleSheet(String styleSheet)
    {
        if (!styleSheet.equals(this.styleSheet))
        {
            this.styleSheet = styleSheet;
            this.isCustomStyleSheet = true;
        }
    }

    public String getXSLTVersion()
    {
        return xsltVersion;
    }

    public boolean isStyleSheetCached()
    {
        return cacheStyleSheet;
    }

    public String getInput()
    {
        return input;
    }

    public boolean inputIsPattern()
    {
        return inputIsPattern;
    }

    public String getOutput()
    {
        return output;
    }

    public String[] getParameters()
    {
        return parameters;
    }

    public void setParameters(String[] parameters)
    {
        this.parameters = parameters;
    }

    // ---

    public int getTransformIndex()
    {
        return transformIndex;
    }

    public Info getInfo()
    {
        return info;
    }

    // ---
    // Implementation
    // ---

    public String execute(
        Document document, File baseDirectory,
        String[] args, String allArgs, String[] vars,
        Console console)
        throws Exception
    {
        // Cleared up front so that a failed run never leaves the previous run's parameters visible
        // through getLastSubstitutedParameters.
        lastSubstitutedParams = null;
        this.console = console;

        try
        {
            doExecute(document, baseDirectory,
                args, allArgs, vars);
        }
        finally
        {
            // Dropped in a finally block so a thrown exception also releases the console
            // reference.
            this.console = null;
        }

        // Always returns null; results go to the output files and the console.
        return null;
    }

    private void doExecute(
        Document document, File baseDirectory,
        String[] args, String allArgs, String[] vars)
        throws Exception
    {
        // 1. Get the URL of the style-sheet.

        URL styleSheetURL = null;
        String substitutedStyleSheet = null;

        // The system-property override is consulted only when the style sheet has not been
        // replaced programmatically.
        if (!isCustomStyleSheet)
        {
            styleSheetURL = getCustomStyleSheet();

            if (styleSheetURL != null)
            {
                // When the override applies, the message shows a property label instead of a
                // substituted path; styleSheetURL is already set, so the resolution in step 3 is
                // skipped.
                StringBuilder b = new StringBuilder("<property name=\"");
                b.append(styleSheetProperty);
                b.append("\">");

                substitutedStyleSheet = b.toString();
            }
        }

        if (substitutedStyleSheet == null)
        {
            substitutedStyleSheet = substitute(
                this.styleSheet, args, allArgs, vars);
        }

        // 2. Substitute input and output.

        String substitutedInput = substitute(
            this.input, args, allArgs, vars);
        String substitutedOutput = substitute(
            this.output, args, allArgs, vars);

        console.showMessage(
            Msg.msg("transformingXML",
                substitutedInput, substitutedOutput, substitutedStyleSheet),
            Console.MessageType.INFO);

        // Cancellation is polled between phases and before each file; returning early leaves files
        // already written in place.
        if (ProcessThread.canceled())
            return;

        // 3. Create transformer.

        if (styleSheetURL == null)
        {
            // A relative style sheet reference is resolved through the XML catalogs against the
            // configuration URL of the command, or with no base when the item has no command.
            styleSheetURL = XMLCatalogs.resolveURI(substitutedStyleSheet,
                (processCommand != null ? processCommand.getConfigurationURL() : null));
        }

        console.showMessage(Msg.msg("compilingStyleSheet",
            URLUtil.toDisplayForm(styleSheetURL)), Console.MessageType.INFO);

        URIResolver uriResolver = XMLCatalogs.getURIResolver();
        Transformer transformer = createTransformer(styleSheetURL, uriResolver);

        transformer.setErrorListener(this);
        transformer.setURIResolver(uriResolver);

        // 4. Only the parameters specified by this item, plus the profiling
        // parameters of the document, are passed to the transformer.

        lastSubstitutedParams = null;

        if (parameters != null)
        {
            lastSubstitutedParams = substituteParameters(
                parameters, args, allArgs, vars, document);
        }

        // Profiling parameters of the document are merged in even when the item defines no
        // parameters of its own, so the result may be non-null while parameters is null.
        lastSubstitutedParams = ProfileManager.mergeProfilingParameters(
            document, lastSubstitutedParams);

        if (lastSubstitutedParams != null)
        {
            StringBuilder msgParams = new StringBuilder();

            // Steps by two over name/value pairs, so the array is expected to have even length;
            // each pair is both logged and set on the transformer.
            for (int i = 0; i < lastSubstitutedParams.length; i += 2)
            {
                if (i > 0)
                    msgParams.append('\n');

                msgParams.append(lastSubstitutedParams[i]);
                msgParams.append('=');
                msgParams.append(lastSubstitutedParams[i+1]);

                transformer.setParameter(
                    lastSubstitutedParams[i], lastSubstitutedParams[i+1]);
            }

            if (msgParams.length() > 0)
            {
                console.showMessage(Msg.msg("usingStyleSheetParameters",
                    msgParams.toString()), Console.MessageType.VERBOSE);
            }
        }

        // 5. Transform.

        if (ProcessThread.canceled())
            return;

        File substitutedInputFile = resolve(substitutedInput, baseDirectory);
        File substitutedOutputFile = resolve(substitutedOutput, baseDirectory);

        File inputFiles[], outputFiles[];

        // With a pattern, each matched input gets its own output: in an existing output directory
        // it keeps its name (out/a.xml), otherwise it takes the output's extension inside the
        // output's parent directory.
        if (inputIsPattern)
        {
            inputFiles = glob(substitutedInputFile);

            if (inputFiles.length == 0)
            {
                console.showMessage(
                    Msg.msg("noInputFiles", substitutedInputFile),
                    Console.MessageType.WARNING);
                // No match is only a warning and ends the step without error.
                return;
            }

            outputFiles = new File[ inputFiles.length ];
            File destDirectory;

            if (substitutedOutputFile.isDirectory())
            {
                destDirectory = substitutedOutputFile;

                for (int i = 0; i < inputFiles.length; ++i)
                {
                    outputFiles[i] = new File(destDirectory, inputFiles[i].getName());
                }
            }
            else
            {
                destDirectory = substitutedOutputFile.getParentFile();

                String extension = FileUtil.getExtension(substitutedOutputFile);

                for (int i = 0; i < inputFiles.length; ++i)
                {
                    String outputName = FileUtil.setExtension(
                        inputFiles[i].getName(), extension);
                    outputFiles[i] = new File(destDirectory, outputName);
                }
            }
        }
        else
        {
            inputFiles = new File[ 1 ];
            inputFiles[0] = substitutedInputFile;

            outputFiles = new File[ 1 ];

            // A single input transformed into an existing directory keeps its own file name there.
            if (substitutedOutputFile.isDirectory())
                outputFiles[0] = new File(substitutedOutputFile, substitutedInputFile.getName());
            else
                outputFiles[0] = substitutedOutputFile;
        }

        for (int i = 0; i < inputFiles.length; ++i)
        {
            if (ProcessThread.canceled())
                return;

            File file = inputFiles[i];

            // A missing or non-regular input aborts the loop with an exception; outputs of earlier
            // files in the list remain.
            if (!file.isFile())
                throw new ProcessCommandItemException(Msg.msg("notAFile", file));

            // One Transformer, with parameters set once, is reused for every file in sequence.
            transform(transformer, file, outputFiles[i]);
        }
    }

    private void transform(Transformer transformer, File input, File output)
        throws Exception
    {
        console.showMessage(
            Msg.msg("processingXML", input), Console.MessageType.INFO);

        // 1. Input source.

        XMLReader sourceReader = XMLUtil.newSAXParser().getXMLReader();

        // In the evaluation edition the parsed text passes through ManglingFilter before reaching
        // the transformer.
        if (Edition.IS_EVALUATION_EDITION)
        {
            // content mangling filter.
            sourceReader = new ManglingFilter(sourceReader);
        }

        // External entities of the input are resolved through the same catalogs as the style
        // sheet.
        sourceReader.setEntityResolver(XMLCatalogs.getEntityResolver());

        // The input is given as a URL system ID so relative references inside it resolve against
        // its location.
        SAXSource source = new SAXSource(
            sourceReader, new InputSource(
            FileUtil.fileToURL(input).toExternalForm()));

        // 2. Output.

        OutputStream outputStream =
            new BufferedOutputStream(new FileOutputStream(output));
        StreamResult result = new StreamResult(outputStream);
        // The output system ID lets the transformer resolve references relative to the output
        // file.
        result.setSystemId(FileUtil.fileToURL(output).toExternalForm());

        try
        {
            transformer.transform(source, result);
        }
        finally
        {
            // Closing in finally flushes the buffer and releases the file even when the
            // transformation throws.
            outputStream.close();
        }
    }

    /**
     * SAX filter that alters character data in place before passing it on, leaving elements and
     * attributes untouched.
     */
    private static final class ManglingFilter extends XMLFilterImpl
    {
        public ManglingFilter(XMLReader reader)
        {
            super(reader);
        }

        // ---
        // XMLFilterImpl's
        // ---

        public void characters(char[] ch, int start, int length)
            throws SAXException
        {
            ContentHandler handler = getContentHandler();

            if (handler != null)
            {
                int last = start + length;

                // Visits every tenth character of the chunk starting at start; for length 25 it
                // checks start, start+10 and start+20.
                for (int i = start; i < last; i += 10)
                {
                    char c = ch[i];

                    if (Character.isLetter(c))
                    {
                        // A letter overwrites its following letter, or failing that its preceding
                        // one, within this chunk only; the caller's array is modified directly.
                        if ((i+1 < last) && Character.isLetter(ch[i+1]))
                            ch[i+1] = c;
                        else if ((i-1 >= start) && Character.isLetter(ch[i-1]))
                            ch[i-1] = c;
                    }
                }

                handler.characters(ch, start, length);
            }
        }
    }

    private URL getCustomStyleSheet()
    {
        // Builds the property name "<command>.transform" for the first transform and
        // "<command>.transform.N" (N = index + 1) for later ones; e.g. the second transform of
        // command "x" reads "x.transform.2".
        if (styleSheetProperty == null && transformIndex >= 0)
        {
            String commandName = Commands.getName(processCommand);

            if (commandName != null)
            {
                StringBuilder b = new StringBuilder(commandName);

                b.append(".transform");

                if (transformIndex > 0)
                {
                    b.append('.');
                    b.append(transformIndex+1);
                }

                styleSheetProperty = b.toString();
            }
        }

        // Without a command name or a known index there is no override.
        if (styleSheetProperty == null)
            return null;

        String styleSheetURI = System.getProperty(styleSheetProperty);
        URL styleSheetURL = null;

        if (styleSheetURI != null)
        {
            try
            {
                // An unparsable property value is ignored, which makes doExecute fall back to the
                // configured style sheet.
                styleSheetURL = XMLCatalogs.resolveURI(styleSheetURI, null);
            }
            catch (MalformedURLException ignored)
            {}
        }

        return styleSheetURL;
    }

    private Transformer createTransformer(URL styleSheetURL, URIResolver uriResolver)
        throws Exception
    {
        Transformer transformer;

        // Cached transformers come from StyleSheetCache keyed by its own rules; otherwise the
        // sheet is compiled anew on every execute.
        if (cacheStyleSheet)
        {
            transformer = StyleSheetCache.newTransformer(
                xsltVersion, styleSheetURL, uriResolver, this);
        }
        else
        {
            // Not cached: compile the style sheet each time.

            TransformerFactory factory =
                StyleSheetCache.createTransformerFactory(xsltVersion, uriResolver, this);
            Source source = new StreamSource(styleSheetURL.toExternalForm());
            transformer = factory.newTransformer(source);
        }

        return transformer;
    }

    // ---

    public String[] getLastSubstitutedParameters()
    {
        return lastSubstitutedParams;
    }

    // ---
    // ErrorListener
    // ---

    public void warning(TransformerException exception)
        throws TransformerException
    {
        console.showMessage(
            Msg.msg("transformWarning", exception.getMessageAndLocation()),
            Console.MessageType.WARNING);
    }

    /**
     * Recoverable errors are reported but not rethrown, so processing goes on.
     */
    public void error(TransformerException exception)
        throws TransformerException
    {
        console.showMessage(
            Msg.msg("transformError", exception.getMessageAndLocation()),
            Console.MessageType.ERROR);
    }

    /**
     * Rethrowing makes the transform or compile call fail, which propagates out of execute.
     */
    public void fatalError(TransformerException exception)
        throws TransformerException
    {
        console.showMessage(
            Msg.msg("transformFatalError", exception.getMessageAndLocation()),
            Console.MessageType.ERROR);
        throw exception;
    }
}
