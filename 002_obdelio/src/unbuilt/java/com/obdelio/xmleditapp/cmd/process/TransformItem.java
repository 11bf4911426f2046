/*
 * Runs an XSLT step of a process command: it substitutes arguments into the style sheet, input and
 * output specifications, compiles the style sheet through the shared cache or afresh, and applies
 * the resulting Transformer to one file or to each file a pattern matches. doExecute may replace
 * the configured style sheet with a URL read from a system property whose name comes from the
 * command name and this item's position among the command's transform items, which
 * setProcessCommand computes. The console passed to execute is held in a field only while it runs,
 * so the ErrorListener callbacks can report to it. Cancellation is checked between phases and
 * before each file.
 */
package com.obdelio.xmleditapp.cmd.process;

import com.obdelio.util.Console;
import com.obdelio.util.Console.MessageType;
import com.obdelio.util.FileUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLUtil;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xmledit.edit.Commands;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.parsers.SAXParser;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * ProcessCommandItem which transforms XML files using an XSLT style sheet.
 */
public final class TransformItem extends ProcessCommandItem implements
        ErrorListener {
    private String styleSheet;

    private String xsltVersion;

    /**
     * Becomes true once setStyleSheet changes the style sheet; doExecute then skips the
     * system-property lookup, so the explicitly set value wins.
     */
    private boolean isCustomStyleSheet;

    private boolean cacheStyleSheet;

    private String input;

    private boolean inputIsPattern;

    private String output;

    private String[] parameters;

    private String label;

    private String documentation;

    /**
     * 0-based position among the command's TransformItems, or -1 while this item has not been
     * found in its command.
     */
    private int styleSheetIndex;

    /**
     * System property name built lazily by the first getCustomStyleSheet call and reused
     * afterwards; stays null when the command has no name.
     */
    private String styleSheetProperty;

    /**
     * Console for the duration of execute().
     */
    private Console console = null;

    public TransformItem(String styleSheet, String xsltVersion,
            boolean cacheStyleSheet, String input, boolean inputIsPattern,
            String output, String[] parameters, String label,
            String documentation) {
        this.styleSheet = styleSheet;
        this.xsltVersion = xsltVersion;
        this.isCustomStyleSheet = false;
        this.cacheStyleSheet = cacheStyleSheet;
        this.input = input;
        this.inputIsPattern = inputIsPattern;
        this.output = output;
        this.parameters = parameters;
        this.label = label;
        this.documentation = documentation;

        // With -1 and no property name, getCustomStyleSheet returns null and the configured style
        // sheet is used.
        styleSheetIndex = -1;
        styleSheetProperty = null;
    }

    void setProcessCommand(ProcessCommand processCommand) {
        super.setProcessCommand(processCommand);

        // styleSheetIndex is the 0-based index of this TransformItem among all
        // TransformItems within our ProcessCommand.

        int index = 0;
        ProcessCommandItem[] items = processCommand.getItems();

        // Only TransformItems before this one are counted: for items [upload, transform A,
        // transform B], B gets 1. If this item is not in the array, the index keeps its previous
        // value.
        for (int i = 0; i < items.length; ++i) {
            ProcessCommandItem item = items[i];

            if (item == this) {
                styleSheetIndex = index;
                break;
            }

            if (item instanceof TransformItem) {
                ++index;
            }
        }
    }

    // --------------------------------------------------------------------
    // Public
    // --------------------------------------------------------------------

    public String getStyleSheet() {
        return styleSheet;
    }

    public void setStyleSheet(String styleSheet) {
        // A null argument throws NullPointerException; setting the current value again does not
        // mark the style sheet as custom.
        if (!styleSheet.equals(this.styleSheet)) {
            this.styleSheet = styleSheet;
            isCustomStyleSheet = true;
        }
    }

    public String getXSLTVersion() {
        return xsltVersion;
    }

    public boolean isStyleSheetCached() {
        return cacheStyleSheet;
    }

    public String getInput() {
        return input;
    }

    public boolean inputIsPattern() {
        return inputIsPattern;
    }

    public String getOutput() {
        return output;
    }

    public String[] getParameters() {
        return parameters;
    }

    public void setParameters(String[] parameters) {
        this.parameters = parameters;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDocumentation() {
        return documentation;
    }

    // --------------------------------------------------------------------
    // ProcessCommandItem
    // --------------------------------------------------------------------

    public String execute(Document doc, File workingDir, String[] strings,
            String message, String[] replacements, Console console)
            throws Exception {
        // The ErrorListener methods take no console argument, so it is parked here and cleared in
        // finally even when the transformation throws.
        this.console = console;

        try {
            doExecute(doc, workingDir, strings, message, replacements);
        } finally {
            this.console = null;
        }

        return null;
    }

    private void doExecute(Document doc, File workingDir, String[] strings,
            String message, String[] replacements) throws Exception {
        URL customStyleSheetURL = null;
        String styleSheetPath = null;

        // A style sheet changed through setStyleSheet is never overridden by a system property.
        if (!isCustomStyleSheet) {
            customStyleSheetURL = getCustomStyleSheet(doc);
        }

        // The progress message then shows a placeholder naming the property rather than a path,
        // and the catalog lookup below is skipped.
        if (customStyleSheetURL != null) {
            StringBuilder buf = new StringBuilder();
            buf.append("<property name=\"");
            buf.append(styleSheetProperty);
            buf.append("\">");

            styleSheetPath = buf.toString();
        } else {
            styleSheetPath = substitute(styleSheet, strings, message,
                    replacements);
        }

        String inputPattern = substitute(input, strings, message, replacements);
        String outputPath = substitute(output, strings, message, replacements);

        console.showMessage(
                Msg.msg("transformingXML", inputPattern, outputPath,
                        styleSheetPath), MessageType.INFO);

        if (ProcessThread.canceled()) {
            return;
        }

        // Otherwise the substituted path is resolved through the XML catalogs, relative to the
        // configuration's URL.
        if (customStyleSheetURL == null) {
            customStyleSheetURL = XMLCatalogs.resolveURI(styleSheetPath,
                    processCommand.getConfigurationURL());
        }

        console.showMessage(Msg.msg("compilingStyleSheet",
                URLUtil.toDisplayForm(customStyleSheetURL)), MessageType.INFO);

        URIResolver uriResolver = XMLCatalogs.getURIResolver();
        Transformer tr = createTransformer(customStyleSheetURL, uriResolver);

        // The listener and resolver are set on the Transformer as well as on the factory, so they
        // also apply while the transformation runs, not only while compiling.
        tr.setErrorListener(this);
        tr.setURIResolver(uriResolver);

        if (parameters != null) {
            // The result alternates names and values, e.g. {"a", "1", "b", "2"} sets a=1 and b=2;
            // the loop steps by two and expects an even length.
            String[] keyAndValues = substituteParameters(parameters, strings,
                    message, replacements, doc);

            for (int i = 0; i < keyAndValues.length; i += 2) {
                tr.setParameter(keyAndValues[i], keyAndValues[i + 1]);
            }
        }

        if (ProcessThread.canceled()) {
            return;
        }

        File input = resolve(inputPattern, workingDir);
        File output = resolve(outputPath, workingDir);
        File[] sourceFiles = null;
        File[] targetFiles = null;

        if (inputIsPattern) {
            // The pattern is expanded once; an empty match only warns and writes nothing.
            sourceFiles = glob(input);

            if (sourceFiles.length == 0) {
                console.showMessage(Msg.msg("noInputFiles", input),
                        MessageType.WARNING);
                return;
            }

            targetFiles = new File[sourceFiles.length];

            // An existing output directory receives each result under its source name; otherwise
            // output supplies a directory and an extension, e.g. pattern *.xml with output
            // out/r.html turns a.xml into out/a.html.
            if (output.isDirectory()) {
                for (int i = 0; i < sourceFiles.length; ++i) {
                    targetFiles[i] = new File(output, sourceFiles[i].getName());
                }
            } else {
                File outputDir = output.getParentFile();
                String outputExtension = FileUtil.getExtension(output);

                for (int i = 0; i < sourceFiles.length; ++i) {
                    String name = FileUtil.setExtension(sourceFiles[i]
                            .getName(), outputExtension);
                    targetFiles[i] = new File(outputDir, name);
                }
            }
        } else {
            sourceFiles = new File[] { input };

            targetFiles = new File[1];
            // In single-file mode an existing output directory receives the result under the
            // input's name; any other output path is the target file itself.
            targetFiles[0] = output.isDirectory() ? new File(output, input
                    .getName()) : output;
        }

        for (int i = 0; i < sourceFiles.length; ++i) {
            if (ProcessThread.canceled()) {
                return;
            }

            File sourceFile = sourceFiles[i];

            // A non-file aborts the remaining files with an exception; files already transformed
            // stay written.
            if (!sourceFile.isFile()) {
                throw new ProcessCommandItemException(Msg.msg("notAFile",
                        sourceFile));
            }

            transform(tr, sourceFile, targetFiles[i]);
        }
    }

    private void transform(Transformer tr, File inputFile, File outputFile)
            throws Exception {
        console.showMessage(Msg.msg("processingXML", inputFile),
                MessageType.INFO);

        // A new parser per file, with the catalog entity resolver, so external entities and DTDs
        // in the input are resolved through the catalogs.
        SAXParser saxParser = XMLUtil.newSAXParser();
        XMLReader xmlReader = saxParser.getXMLReader();
        xmlReader.setEntityResolver(XMLCatalogs.getEntityResolver());

        Source source = new SAXSource(xmlReader, new InputSource(
                FileUtil.fileToURL(inputFile).toExternalForm()));

        OutputStream out = new BufferedOutputStream(new FileOutputStream(
                outputFile));
        StreamResult result = new StreamResult(out);
        // Giving the result a system ID lets the transformer know where the output file lives.
        result.setSystemId(FileUtil.fileToURL(outputFile).toExternalForm());

        try {
            tr.transform(source, result);
        } finally {
            // The stream is closed even when the transformation fails, leaving any partially
            // written output file.
            out.close();
        }
    }

    // -----------------------------------------------------------------
    // Custom style sheet
    // -----------------------------------------------------------------

    private URL getCustomStyleSheet(Document doc) {
        // The name is command name plus ".transform", with ".N" (N = index + 1) for transform
        // items after the first: in command "html", the second one reads "html.transform.2".
        if (styleSheetProperty == null && styleSheetIndex >= 0) {
            String name = Commands.getName(processCommand);

            if (name != null) {
                StringBuilder buf = new StringBuilder(name);
                buf.append(".transform");

                if (styleSheetIndex > 0) {
                    buf.append('.');
                    buf.append(styleSheetIndex + 1);
                }

                styleSheetProperty = buf.toString();
            }
        }

        if (styleSheetProperty == null) {
            return null;
        }

        URL url = null;
        // The plain name is tried first, then the same name prefixed by the document's
        // configuration name, e.g. "cfg.html.transform".
        String path = System.getProperty(styleSheetProperty);

        if (path == null) {
            String configurationName = (String) doc
                    .getProperty(Constants.CONFIGURATION_NAME_PROPERTY);

            if (configurationName != null) {
                String key = configurationName + '.' + styleSheetProperty;
                path = System.getProperty(key);
            }
        }

        if (path != null) {
            try {
                // A value that is not a valid URL is ignored, so the configured style sheet is
                // used instead.
                url = new URL(path);
            } catch (MalformedURLException ignored) {
            }
        }

        return url;
    }

    // -----------------------------------------------------------------
    // StyleSheetCache
    // -----------------------------------------------------------------

    private Transformer createTransformer(URL styleSheetURL, URIResolver ur)
            throws Exception {
        Transformer tr = null;

        // Cached compilation is keyed on XSLT version and style sheet URL by StyleSheetCache;
        // otherwise a fresh factory compiles the style sheet for this run only.
        if (cacheStyleSheet) {
            tr = StyleSheetCache.newTransformer(xsltVersion, styleSheetURL, ur,
                    this);
        } else {
            TransformerFactory trf = StyleSheetCache.createTransformerFactory(
                    xsltVersion, ur, this);
            StreamSource styleSheet = new StreamSource(styleSheetURL
                    .toExternalForm());
            tr = trf.newTransformer(styleSheet);
        }

        return tr;
    }

    // --------------------------------------------------------------------
    // ErrorListener
    // --------------------------------------------------------------------

    public void warning(TransformerException e) throws TransformerException {
        // Warnings are only reported; the transformation goes on.
        console.showMessage(Msg.msg("transformWarning", e.getMessage()),
                MessageType.WARNING);
    }

    public void error(TransformerException e) throws TransformerException {
        // Recoverable errors are reported without throwing, so the transformation continues.
        console.showMessage(Msg.msg("transformError", e.getMessage()),
                MessageType.ERROR);
    }

    public void fatalError(TransformerException e) throws TransformerException {
        console.showMessage(Msg.msg("transformFatalError", e.getMessage()),
                MessageType.ERROR);
        // Rethrowing makes fatal errors abort the transformation and propagate out of execute.
        throw e;
    }
}
