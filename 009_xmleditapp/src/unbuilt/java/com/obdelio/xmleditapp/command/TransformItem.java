package com.obdelio.xmleditapp.command;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.util.Console;
import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.xmledit.util.URLUtil;
import com.obdelio.xmledit.xmlutil.XMLCatalogs;

import java.io.File;
import java.io.FileOutputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * ProcessCommandItem that applies an XSL
 * stylesheet to an XML document and writes the result into a file.
 */
public final class TransformItem extends ProcessCommandItem
    implements ErrorListener
{
    private String styleSheet;
    private boolean cacheStyleSheet;
    private String input;
    private String output;
    private String[] parameters;

    private Console console;
    private int styleSheetIndex;
    private String styleSheetProperty;

    static {
	// Only fills in a parser factory when none was configured, so a factory chosen on the command
	// line or elsewhere always wins over this default.
	if (System.getProperty("javax.xml.parsers.SAXParserFactory") == null) {
	    System.setProperty("javax.xml.parsers.SAXParserFactory",
			       "com.jclark.xml.jaxp.SAXParserFactoryImpl");
	}
	// Same rule for the XSLT factory: an explicit system property set before this class loads is
	// left untouched.
	if (System.getProperty("javax.xml.transform.TransformerFactory") == null) {
	    System.setProperty("javax.xml.transform.TransformerFactory",
			       "com.icl.saxon.TransformerFactoryImpl");
	}
    }

    public TransformItem(String styleSheet, boolean cacheStyleSheet,
			 String input, String output,
			 String[] parameters)
    {
	this.styleSheet = styleSheet;
	this.cacheStyleSheet = cacheStyleSheet;
	this.input = input;
	this.output = output;
	this.parameters = parameters;

	console = null;
	styleSheetIndex = -1;
	styleSheetProperty = null;
    }

    /**
     * Implementation details.
     */
    void setProcessCommand(ProcessCommand command) 
    {
	super.setProcessCommand(command);

	// Index of this item among the TransformItems of the command.
	int id = 0;
	ProcessCommandItem[] items = command.getItems();

	// Counts only TransformItems that precede this one, so the first transform in a command gets
	// index 0, the second 1, and so on. If this item is not in the array, the index stays -1 and
	// no custom stylesheet is ever looked up.
	for (int i = 0; i < items.length; ++i) {
	    ProcessCommandItem item = items[i];

	    if (item == this) {
		styleSheetIndex = id;
		break;
	    } else if (item instanceof TransformItem) {
		++id;
	    }
	}
    }

    /**
     * @return The unresolved pathname or URL of the XSL stylesheet
     * to apply to file beinf processed.
     */
    public String getStyleSheet() 
    {
	return styleSheet;
    }

    /**
     * Changes the <code>styleSheet</code>
     * argument passed to the constructor.
     */
    public void setStyleSheet(String styleSheet)
    {
	this.styleSheet = styleSheet;
    }

    /**
     * @return <code>true</code> if compiled stylesheets should be
     * automatically cached in memory for improved performance.
     * @see StyleSheetCache
     */
    public boolean isStyleSheetCached()
    {
	return cacheStyleSheet;
    }

    /**
     * @return The unresolved pathname of the XML document to process.
     */
    public String getInput()
    {
	return input;
    }

    /**
     * @return The unresolved pathname of the output XML file obtained by
     * applying an XSL tranformation to the input file.
     */
    public String getOutput()
    {
	return output;
    }

    /**
     * @return The parameters supplied to the XSLT transformer as an array with
     * format name1,value1,name2,value2,..,nameN,valueN.
     */
    public String[] getParameters()
    {
	return parameters;
    }

    /**
     * Changes the <code>parameters</code> argument passed to the constructor.
     */
    public void setParameters(String[] parameters)
    {
	this.parameters = parameters;
    }

    /**
     * Implementation details.
     * Executes this TransformItem.
     * @return null.
     */
    public String execute(Document doc, File dir, 
			  String[] names, String[] values,
			  Console console)
	throws Exception
    {
	// The console is held only for the duration of one call so the ErrorListener methods can
	// report to it; it is cleared afterwards even on failure.
	this.console = console;
	try {
	    doExecute(dir, names, values);
	} finally {
	    this.console = null;
	}

	return null;
    }

    private void doExecute(File dir, String[] names, String[] values)
	throws Exception
    {
	String styleSheetName = null;

	// A stylesheet URL supplied through a system property replaces the configured stylesheet; the
	// message then shows the property name rather than a path.
	URL customStyleSheet = getCustomStyleSheet();
	if (customStyleSheet != null) {
	    // Display name of the custom stylesheet.
	    StringBuffer buf = new StringBuffer();
	    buf.append("<property name=\"");
	    buf.append(styleSheetProperty);
	    buf.append("\">");
	    styleSheetName = buf.toString();
	}

	if (styleSheetName == null) {
	    styleSheetName = substitute(styleSheet, names, values);
	}

	String inputName = substitute(input, names, values);
	String outputName = substitute(output, names, values);

	console.showMessage(Msg.msg("transformingXML",
				    inputName,
				    outputName,
				    styleSheetName),
			    0);

	// --

	File inputFile = resolve(inputName, dir);
	if (!inputFile.isFile()) {
	    throw new ProcessCommandItemException(Msg.msg("notAFile", 
							  inputFile));
	}

	File outputFile = resolve(outputName, dir);

	// When the output names an existing directory, the result is written there under the input
	// file's name.
	if (outputFile.isDirectory()) {
	    // output is the name of a directory.
	    outputFile = new File(outputFile, inputFile.getName());
	}

	// --

	if (customStyleSheet == null) {
	    // A plain stylesheet name is resolved through the XML catalogs, relative to the
	    // configuration URL, not relative to dir.
	    customStyleSheet = 
		XMLCatalogs.resolveURI(styleSheetName,
				       // Resolved relative to the
				       // configuration.
				       processCommand.
				       getConfigurationURL());
	}

	console.showMessage(Msg.msg("compilingStyleSheet",
				    URLUtil.toDisplayForm(customStyleSheet)),
			    0);

	TransformerFactory factory = 
	    TransformerFactory.newInstance();

	// Registered on the factory so that stylesheet compilation errors reach the console, and again
	// on the transformer for run-time errors.
	factory.setErrorListener(this);

	URIResolver resolver = XMLCatalogs.getURIResolver();
	factory.setURIResolver(resolver);

	// This is where all the action takes place.
	Transformer trans = null;
	
	if (cacheStyleSheet) {
	    trans = StyleSheetCache.newTransformer(factory, customStyleSheet);
	} else {
	    trans = factory.
		newTransformer(new StreamSource(customStyleSheet.
						toExternalForm()));
	}

	// --

	if (ProcessThread.canceled()) {
	    return;
	}

	console.showMessage(Msg.msg("processingXML", inputFile),
			    0);

	trans.setErrorListener(this);

	if (parameters != null) {
	    String[] substParams = 
		substituteParameters(parameters, names, values);

	    // Parameters come as name/value pairs; an odd-length array would index past the end on its
	    // last name.
	    for (int i = 0; i < substParams.length; i += 2) {
		trans.setParameter(substParams[i], substParams[i+1]);
	    }
	}

	XMLReader reader = newXMLReader();
	reader.setEntityResolver(XMLCatalogs.getEntityResolver());

	SAXSource source = 
	    new SAXSource(reader,
			  new InputSource(FileUtil.fileToURL(inputFile).
					  toExternalForm()));

	trans.setURIResolver(resolver);

	// The stream is opened only after all earlier steps succeed, and is closed even when the
	// transformation throws.
	FileOutputStream out = new FileOutputStream(outputFile);
	StreamResult result = new StreamResult(out);
	// Giving the result a system ID lets relative URIs produced by the stylesheet resolve against
	// the output file's location.
	result.setSystemId(FileUtil.fileToURL(outputFile).toExternalForm());

	try {
	    trans.transform(source, result);
	} finally {
	    out.close();
	}
    }

    /**
     * Implementation details.
     */
    private URL getCustomStyleSheet()
    {
	// The property name is computed once and kept; it stays null and is retried on each call while
	// the command has no name.
	if ((styleSheetProperty == null) &&
	    (styleSheetIndex >= 0)) {
	    String name = Commands.getName(processCommand);

	    if (name != null) {
		StringBuffer buf = new StringBuffer();

		buf.append(name);
		buf.append(".transform");

		// The first transform uses property "NAME.transform"; later ones append their 1-based
		// position, so index 1 gives "NAME.transform.2" and index 2 gives "NAME.transform.3".
		if (styleSheetIndex > 0) {
		    buf.append('.');
		    buf.append(styleSheetIndex+1);
		}

		styleSheetProperty = buf.toString();
	    }
	}

	if (styleSheetProperty == null) {
	    return null;
	}

	URL url = null;

	String s = System.getProperty(styleSheetProperty);

	// A value that is not a well-formed absolute URL is ignored, and the stylesheet given to the
	// constructor is used instead.
	if (s != null) {
	    try {
		url = new URL(s);
	    } catch (MalformedURLException ignored) {}
	}

	return url;
    }

    // Creates the parser used to read the input document.
    private static final XMLReader newXMLReader()
	throws ParserConfigurationException, SAXException
    {
	return SAXParserFactory.newInstance().newSAXParser().getXMLReader();
    }

    // --- Start of ErrorListener interface. ---

    public void warning(TransformerException e) 
	throws TransformerException
    {
	console.showMessage(Msg.msg("transformWarning", 
				    e.getMessage()),
			    1);
    }

    public void error(TransformerException e) 
	throws TransformerException
    {
	console.showMessage(Msg.msg("transformError", 
				    e.getMessage()),
			    2);
    }

    public void fatalError(TransformerException e) 
	throws TransformerException
    {
	console.showMessage(Msg.msg("transformFatalError", 
				    e.getMessage()),
			    2);
	// Rethrowing makes the transformation stop; warnings and recoverable errors are only reported,
	// so processing continues after them.
	throw e;
    }

    // --- End of ErrorListener interface. ---
}
