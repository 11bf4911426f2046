package com.obdelio.xmleditext.paste_from_word.engine;

import com.obdelio.util.Console;
import com.obdelio.util.Console.MessageType;
import com.obdelio.util.FileUtil;
import com.obdelio.util.NoProgressMonitor;
import com.obdelio.util.ProgressMonitor;
import com.obdelio.util.ProgressMonitorConsole;
import com.obdelio.util.SimpleProgressMonitor;
import com.obdelio.util.StringList;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.toxml.process.SaveDocument;
import com.obdelio.toxml.process.TransformStep;
import com.obdelio.toxml.process.xpscript.ScriptCache;
import com.obdelio.xml.xpath.ExprParser;
import com.obdelio.xml.xpath.StringVariant;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Imports Microsoft Word HTML into XML documents (XHTML, DITA or DocBook).
 * The parsed document is modified by a <code>.xed</code> script, then
 * optionally transformed by an XSLT 1.0 stylesheet.
 */
public final class Engine {
  /**
   * Creates an <code>Engine</code> and initializes its
   * <code>scriptURL</code> to the resolved form of
   * "paste-from-word:xed/main.xed" (see {@link XMLCatalogs}).
   */
  public Engine() {
    try {
      // If the URI is malformed, scriptURL stays null and processing runs with no .xed script.
      // main registers the paste-from-word: rewrite before it creates an Engine, so this
      // resolution sees the installation directory.
      scriptURL = XMLCatalogs.resolveURI(STANDARD_SCRIPT, null);
    } catch (MalformedURLException e) {}

    // HashMap iteration order is unspecified, so getParameters and the order in which parameters
    // reach the script or stylesheet follow no fixed order.
    parameters = new HashMap<String,String>();
  }

  /**
   * Sets the <code>.xed</code> script used to modify the parsed document.
   *
   * @param scriptURL the <code>.xed</code> script.
   * <code>null</code> means: do not use any <code>.xed</code> script.
   */
  public void setScriptURL(URL scriptURL) {
    this.scriptURL = scriptURL;
  }

  /**
   * Returns the <code>.xed</code> script used to modify the parsed document.
   *
   * @return the <code>.xed</code> script; may be <code>null</code>.
   */
  public URL getScriptURL() {
    return scriptURL;
  }


  /**
   * Sets the XSLT 1.0 stylesheet used to transform the document.
   *
   * @param transformURL the XSLT 1.0 stylesheet.
   * <code>null</code> means: do not use any XSLT 1.0 stylesheet.
   */
  public void setTransformURL(URL transformURL) {
    this.transformURL = transformURL;
  }

  /**
   * Returns the XSLT 1.0 stylesheet used to transform the document.
   *
   * @return the XSLT 1.0 stylesheet; <code>null</code> by default.
   */
  public URL getTransformURL() {
    return transformURL;
  }


  /**
   * Sets a parameter. Parameters whose names start with "transform." are
   * passed to the XSLT 1.0 stylesheet, if any, after removing this prefix.
   * All the other parameters are passed as is to the <code>.xed</code>
   * script, if any.
   *
   * @param name name of parameter.
   * @param value new value of parameter <code>name</code>.
   * <code>null</code> removes parameter <code>name</code>.
   */
  public void setParameter(String name, String value) {
    if (value == null)
      parameters.remove(name);
    else
      parameters.put(name, value);
  }

  /**
   * Returns a parameter's value.
   *
   * @param name name of parameter.
   * @return parameter's value, if any; <code>null</code> if the parameter
   * does not exist.
   * @see #setParameter(java.lang.String, java.lang.String)
   */
  public String getParameter(String name) {
    return parameters.get(name);
  }

  /**
   * Returns the number of parameters.
   *
   * @return the number of parameters.
   */
  public int getParameterCount() {
    return parameters.size();
  }

  /**
   * Returns all parameter names and values.
   *
   * @return a list of name/value pairs; an empty array if there is no
   * parameter.
   * @see #setParameter(java.lang.String, java.lang.String)
   */
  public String[] getParameters() {
    // The result is a flat array of pairs: name at even indexes, value at the following odd index.
    // For example, 3 parameters give a length of 6.
    String[] result = new String[2 * parameters.size()];

    int i = 0;
    for (Map.Entry<String,String> entry : parameters.entrySet()) {
      result[i++] = entry.getKey();
      result[i++] = entry.getValue();
    }

    return result;
  }


  /**
   * Imports a Microsoft HTML file.
   *
   * @param inputFile the input HTML file.
   *
   * @param outputFile the output file. May be <code>null</code>.
   *
   * @param progressMonitor a progress monitor. May be <code>null</code>.
   *
   * @return the result of the transform, if a stylesheet has been
   * specified; the edited document, if <code>outputFile</code> is
   * <code>null</code>; <code>null</code> otherwise or if processing
   * has been canceled.
   *
   * @exception Exception if the document cannot be parsed, edited,
   * transformed or saved.
   */
  public Document process(File inputFile,
			  File outputFile,
			  ProgressMonitor progressMonitor)
    throws Exception
  {
    return process(FileUtil.fileToURL(inputFile), outputFile,
		   progressMonitor);
  }

  /**
   * Imports a Microsoft HTML resource.
   *
   * @param inputURL the URL of the input HTML resource.
   *
   * @param outputFile the output file. May be <code>null</code>.
   *
   * @param progressMonitor a progress monitor. May be <code>null</code>.
   *
   * @return the result of the transform, if a stylesheet has been
   * specified; the edited document, if <code>outputFile</code> is
   * <code>null</code>; <code>null</code> otherwise or if processing
   * has been canceled.
   *
   * @exception Exception if the document cannot be read, parsed, edited,
   * transformed or saved.
   */
  public Document process(URL inputURL,
 			  File outputFile,
 			  ProgressMonitor progressMonitor)
    throws Exception
  {
    InputStream in = URLUtil.openStreamNoCache(inputURL);

    try {
      InputSource is = new InputSource(in);
      // The system ID is the base against which relative references in the HTML resolve.
      is.setSystemId(inputURL.toExternalForm());

      return process(is, outputFile, progressMonitor);
    } finally {
      // The stream is closed even when parsing, editing or saving throws.
      in.close();
    }
  }


  /**
   * Imports a Microsoft HTML string.
   *
   * @param htmlString the Microsoft HTML string.
   *
   * @param baseURL base URL used as the system ID of the string.
   * May be <code>null</code>.
   *
   * @param outputFile the output file. May be <code>null</code>.
   *
   * @param progressMonitor a progress monitor. May be <code>null</code>.
   *
   * @return the result of the transform, if a stylesheet has been
   * specified; the edited document, if <code>outputFile</code> is
   * <code>null</code>; <code>null</code> otherwise or if processing
   * has been canceled.
   *
   * @exception Exception if the document cannot be parsed, edited,
   * transformed or saved.
   */
  public Document process(String htmlString,
			  URL baseURL,
			  File outputFile,
			  ProgressMonitor progressMonitor)
    throws Exception
  {
    InputSource is = new InputSource(new StringReader(htmlString));

    // Default system ID when no base URL is given.
    if (baseURL == null)
      baseURL = FileUtil.fileToURL(new File("(string)"));

    is.setSystemId(baseURL.toExternalForm());

    return process(is, outputFile, progressMonitor);
  }

  private Document process(InputSource source,
			   File outputFile,
			   ProgressMonitor monitor)
    throws Exception
  {
    if (monitor == null)
      monitor = new NoProgressMonitor();

    Console console = new ProgressMonitorConsole(monitor);

    monitor.start();

    // Parsing is always one step. The script adds one, and a transform or a save adds one more.
    // For example, script plus stylesheet gives 3, while no script and no output file gives 1.
    int stepCount = 1;

    if (scriptURL != null)
      ++stepCount;
    if (transformURL != null || outputFile != null)
      ++stepCount;

    // A false answer from the monitor means the user canceled, so the method returns null.
    if (! monitor.stepCount(stepCount))
      return null;

    try {
      int currentStep = 0;

      String label = source.getSystemId();
      String message;
 
      // A label ending in "(string)" matches the default system ID given to strings without a base
      // URL, so no meaningless location is shown.
      if (label == null || label.endsWith("(string)"))
	message = Msg.msg("parseStep");
      else
	message = Msg.msg("parseStep2", label);
 
      if (! monitor.step(currentStep++) ||
	  ! monitor.message(message, MessageType.VERBOSE))
	return null;

      Document doc = parse(source, console);

      if (scriptURL != null) {
	if (! monitor.step(currentStep++) ||
	    ! monitor.message(Msg.msg("editStep", URLUtil.toLabel(scriptURL)),
			      MessageType.VERBOSE))
	  return null;

	edit(doc, console);
      }

      if (transformURL != null) {
	if (outputFile == null)
	  message = Msg.msg("transformStep", URLUtil.toLabel(transformURL));
	else {
	  message = Msg.msg("transformStep2", URLUtil.toLabel(transformURL),
			    outputFile);
	}

	if (! monitor.step(currentStep++) ||
	    ! monitor.message(message, MessageType.VERBOSE))
	  return null;

	// The output file goes to the transform itself, so no separate save step follows.
	return transform(doc, outputFile, console);
      } else if (outputFile == null) {
	return doc;
      } else {
	if (! monitor.step(currentStep++) ||
	    ! monitor.message(Msg.msg("saveStep", outputFile),
			      MessageType.VERBOSE))
	  return null;

	SaveDocument.save(doc, false, outputFile);
	return null;
      }
    } finally {
      // stop() runs on every exit from the try block: normal return, cancel or exception.
      monitor.stop();
    }
  }

  private static Document parse(InputSource source, Console console)
    throws IOException, SAXException
  {
    MSWordHTMLParser parser = new MSWordHTMLParser();
    return parser.parse(source);
  }

  private void edit(Document doc, Console console)
    throws Exception
  {
    ScriptExprContext context = new ScriptExprContext(doc);

    // Pass all parameters not prefixed with "transform." to .xed script.
    for (Map.Entry<String,String> entry : parameters.entrySet()) {
      String key = entry.getKey();
      // Parameters prefixed with "transform." go only to the stylesheet (see transform), never to
      // the script.
      if (! key.startsWith("transform."))
	context.setGlobalVariable(Name.get(Namespace.NONE, key),
				  new StringVariant(entry.getValue()));
    }

    ScriptCache.load(scriptURL, console).run(context, console);
  }

  private Document transform(Document doc, File outputFile, Console console)
    throws Exception
  {
    // Pass parameters prefixed with "transform." only.
    TransformStep step = new TransformStep(transformURL);

    for (Map.Entry<String,String> entry : parameters.entrySet()) {
      String key = entry.getKey();
      if (key.startsWith("transform.")) {
	// The number 10 is the length of "transform.", so "transform.foo" becomes "foo".
	String param = key.substring(10);
	step.setParameter(param, entry.getValue());
      }
    }

    return step.transform(doc, outputFile, console);
  }


  public void configure(String[] args, URL baseURL)
    throws IllegalArgumentException
  {
    boolean[] parseOnly = new boolean[1];
    // Only process options are accepted here. The index of the first unrecognized argument and the
    // -parse flag are discarded.
    configure(this, args, baseURL, PROCESS_OPTIONS_USAGE, parseOnly);
  }

  /**
   * With a null engine, the arguments are only validated. The return value is the index of the
   * first argument that is not a process option.
   */
  private static int configure(Engine eng,
			       String[] args,
			       URL baseURL,
			       String usage,
			       boolean[] parseOnly)
    throws IllegalArgumentException
  {
    parseOnly[0] = false;
    int i = 0;
    int n = args.length;

    for (; i < n; ++i) {
      String opt = args[i];

      if ("-p".equals(opt) || "-pu".equals(opt)) {
	// Two more arguments, a name and a value, must follow.
	if (i+2 >= n)
	  throw new IllegalArgumentException(usage);

	i += 1; String nam = args[i];
	i += 1; String val = args[i];

	if (eng != null) {
	  // An empty -pu value is kept as the empty string rather than converted to a URL.
	  if ("-pu".equals(opt) && val.length() > 0) {
	    URL tmp = urlOrFile(val, baseURL);
	    val = tmp.toExternalForm();
	  }

	  eng.setParameter(nam, val);
	}
      } else if ("-s".equals(opt)) {
	if (i+1 >= n)
	  throw new IllegalArgumentException(usage);

	i += 1;
	String xedFile = args[i];

	// An empty argument means no .xed script.
	if (eng != null)
	  eng.setScriptURL(xedFile.length() == 0 ?
			   null : urlOrFile(xedFile, baseURL));
      } else if ("-t".equals(opt)) {
	if (i+1 >= n)
	  throw new IllegalArgumentException(usage);

	i += 1;
	String xsltFile = args[i];

	if (eng != null)
	  eng.setTransformURL(xsltFile.length() == 0 ?
			      null : urlOrFile(xsltFile, baseURL));
      } else if ("-parse".equals(opt)) {
	parseOnly[0] = true;
	// This deletes every step from "prune" to the last one, so only "after-parse" and "styles"
	// run.
	replaceSteps(eng, "prune..", null, null, usage);
      } else if ("-i".equals(opt) || "-a".equals(opt)) {
	if (i+2 >= n)
	  throw new IllegalArgumentException(usage);

	// A true value means insert before (-i); false means add after (-a).
	boolean before_after = "-i".equals(opt);

	i += 1; String step = args[i];
	i += 1; String xedFile = args[i];

	addStep(eng, before_after, step, xedFile, baseURL, usage);
      } else if ("-r".equals(opt)) {
	if (i+2 >= n)
	  throw new IllegalArgumentException(usage);

	i += 1; String steps = args[i];
	i += 1; String xedFile = args[i];

	replaceSteps(eng, steps, xedFile, baseURL, usage);
      } else if ("-d".equals(opt)) {
	if (i+1 >= n)
	  throw new IllegalArgumentException(usage);

	i += 1; String steps = args[i];

	replaceSteps(eng, steps, null, null, usage);
      } else {
	break;
      }
    }

    return i;
  }

  /**
   * The argument is tried first as a URL or catalog URI, then as a file name relative to the
   * current directory. A file is accepted only if it exists as a regular file. Otherwise an
   * IllegalArgumentException is thrown.
   */
  private static URL urlOrFile(String urlOrFile, URL baseURL)
    throws IllegalArgumentException
  {
    URL url = null;

    // Try as a URL first. If this fails, try as a filename.
    try {
      url = XMLCatalogs.resolveURI(urlOrFile, baseURL);
    } catch (MalformedURLException ignored) {
    }

    if (url == null) {
      File file = new File(urlOrFile);

      if (file.isFile())
	url = FileUtil.fileToURL(file);
    }

    if (url == null)
      throw new IllegalArgumentException(Msg.msg("notAnURLOrFile", urlOrFile));

    return url;
  }

  private static void addStep(Engine eng,
			      boolean before_after,
			      String step,
			      String xedFile,
			      URL baseURL,
			      String usage)
    throws IllegalArgumentException
  {
    // The step must be one of STANDARD_STEPS.
    if (StringList.indexOf(STANDARD_STEPS, step) < 0)
      throw new IllegalArgumentException(usage);

    String val = "";
    if (xedFile != null)
      val = urlOrFile(xedFile, baseURL).toExternalForm();

    if (eng != null)
      eng.setParameter((before_after ? "before." : "after.") + step, val);
  }

  private static void replaceSteps(Engine eng,
				   String steps,
				   String xedFile,
				   URL baseURL,
				   String usage)
    throws IllegalArgumentException
  {
    int from = -1, to = -1;
 
    // The steps string is either a single name or a range, with either end of the range optional.
    // For example, "lists" gives 12..12, "..title" gives 0..4, "ids.." gives 15..17, and "prune.."
    // gives 2..17.
    int i = steps.indexOf("..");

    if (i < 0) {
      from = to = StringList.indexOf(STANDARD_STEPS, steps);
    } else {
      String step1 = steps.substring(0, i);
      String step2 = steps.substring(i + 2);
      if (step1.length() > 0)
	from = StringList.indexOf(STANDARD_STEPS, step1);
      else
	from = 0;
      if (step2.length() > 0)
	to = StringList.indexOf(STANDARD_STEPS, step2);
      else
	to = STANDARD_STEPS.length - 1;
    }

    // An unknown name gives -1, and a reversed range is rejected.
    if (from < 0 || to < 0 || from > to)
      throw new IllegalArgumentException(usage);

    for (i = from; i <= to; ++i) {
      if (eng != null)
	eng.setParameter("do." + STANDARD_STEPS[i], "");
    }

    // The replacement script runs after the last replaced step.
    if (xedFile != null) {
      String val = urlOrFile(xedFile, baseURL).toExternalForm();
      if (eng != null) 
	eng.setParameter("after." + STANDARD_STEPS[to], val);
    }
  }


  public static void main(String[] args) {
    declareInstallDirectory();

    MessageType level = MessageType.INFO;

    if (args.length > 0) {
      String opt = args[0];

      // Verbosity is only recognized as the first argument. Any other argument starting with "-v"
      // is still removed, and the level stays INFO.
      if (opt.startsWith("-v")) {
	if ("-vv".equals(opt))
	  level = MessageType.DEBUG;
	else if ("-v".equals(opt))
	  level = MessageType.VERBOSE;

	args = StringList.removeAt(args, 0);
      }
    }

    try {
      run(args, new SimpleProgressMonitor(level));
    } catch (Exception e) {
      System.err.println(errorReason(e));
      // Exit status 2 is used for any failure, including usage errors.
      System.exit(2);
    }
  }

  private static void run(String[] args, ProgressMonitor monitor)
    throws RuntimeException
  {
    boolean[] parseOnly = new boolean[1];
    // This first pass only finds where the process options end. The options are applied later, at
    // the second configure call.
    int i = configure(null, args, null, USAGE, parseOnly);
    String outFormat = null;

    for (int n = args.length; i < n; ++i) {
      String opt = args[i];

      if  ("-out".equals(opt)) {
	if (i+1 >= n)
	  throw new IllegalArgumentException(USAGE);

	i += 1; outFormat = args[i];
      } else if (opt.startsWith("-")) {
	throw new IllegalArgumentException(USAGE);
      } else {
	break;
      }
    }

    // Exactly two positional arguments must remain: the input and the output.
    if (i+2 != args.length)
      throw new IllegalArgumentException(USAGE);

    URL inputFile = URLUtil.urlOrFile(args[i]);
    if (inputFile == null)
      throw new RuntimeException(Msg.msg("notAnURLOrFile", args[i]));

    File outputFile = new File(args[i + 1]);

    // In parse-only mode no format is chosen and no stylesheet is added.
    if (! parseOnly[0]) {
      if (outFormat == null) {
	String ext = FileUtil.getExtension(outputFile); 
	if (ext != null) {
	  ext = ext.toLowerCase();

	  // The extension is compared in lowercase. For example, "dita" gives topic, "xml" gives
	  // docbook5, "dbk" or "docb" gives docbook, and any extension containing "htm" gives xhtml.
	  if ("dita".equals(ext)) {
	    outFormat = "topic";
	  } else if ("xml".equals(ext)) {
	    outFormat = "docbook5";
	  } else if ("dbk".equals(ext) || "docb".equals(ext)) {
	    outFormat = "docbook";
	  } else if (ext.indexOf("htm") >= 0) {
	    outFormat = "xhtml";
	  }
	}

	if (outFormat == null)
	  throw new RuntimeException(Msg.msg("cannotDetermineOutputFormat",
					     args[i + 1]));
      }

      // XHTML output needs no stylesheet. Other formats get "-t
      // paste-from-word:xslt/<format>.xslt" prepended. The URI goes in first and "-t" is then put
      // before it. A -t given by the user replaces it, so it is not even resolved then.
      if (! "xhtml".equals(outFormat) && StringList.indexOf(args, "-t") < 0) {
	// Declares the -t <stylesheet-uri> option.
	args = StringList.prepend(args,
				  "paste-from-word:xslt/" + outFormat + ".xslt");
	args = StringList.prepend(args, "-t");
      }
    }

    Engine eng = new Engine();
    // The returned index is not used, because the two prepended arguments shift it and the
    // positional arguments were already read.
    configure(eng, args, null, USAGE, parseOnly);

    try {
      if (parseOnly[0]) {
	// With no output file, process returns the edited document, or the transform result if -t was
	// given explicitly. That result is then saved here.
	Document doc = eng.process(inputFile, null, monitor);
	SaveDocument.save(doc, true, outputFile);
      } else {
	eng.process(inputFile, outputFile, monitor);
      }
    } catch (Exception e) {
      throw new RuntimeException(Msg.msg("cannotImport", inputFile, outputFile,
 					 errorReason(e)));
    }
  }

  private static String errorReason(Exception e) {
    String reason;

    // Only NullPointerException and IndexOutOfBoundsException get the detailed reason. All other
    // exceptions get the short one.
    if (e instanceof NullPointerException ||
	e instanceof IndexOutOfBoundsException)
      reason = ThrowableUtil.detailedReason(e);
    else
      reason = ThrowableUtil.reason(e);

    return reason;
  }

  /**
   * Maps URIs starting with "paste-from-word:" to the installation
   * directory, if found.
   *
   * @return <code>true</code> if the installation directory has been
   * found; <code>false</code> otherwise.
   */
  private static boolean declareInstallDirectory() {
    File dir = findInstallDirectory();

    if (dir != null) {
      URL url = FileUtil.fileToURL(dir);
      // This rewrite is what makes STANDARD_SCRIPT and the "paste-from-word:xslt/..." stylesheets
      // resolvable.
      XMLCatalogs.addRewriteURIEntry("paste-from-word:",
				     url.toExternalForm());
      return true;
    } else {
      return false;
    }
  }

  // -----------------------------------------------------------------------

  // Current <code>.xed</code> script.
  private URL scriptURL;

  // Current XSLT 1.0 stylesheet.
  private URL transformURL;

  // Parameters. Passed to the <code>.xed</code> script or to the
  // XSLT 1.0 stylesheet.
  private HashMap<String,String> parameters;

  // The default .xed script.
  private static final String STANDARD_SCRIPT = "paste-from-word:xed/main.xed";

  /**
   * The order matters: ranges given to -r, -d and -parse are index intervals in this array.
   */
  private static final String[] STANDARD_STEPS = {
    "after-parse",
    "styles",
    "prune",
    "lang",
    "title",
    "biblio",
    "index",
    "xrefs",
    "inlines",
    "tables",
    "captions",
    "headings",
    "lists",
    "footnotes",
    "sections",
    "ids",
    "finish",
    "before-save"
  };

  private static final String PROCESS_OPTIONS_USAGE =
    "Process options:\n"+
    "-p name value\n" +
    "    Set parameter name to value.\n" +
    "    Parameters starting with 'transform.' are passed to the\n" +
    "    XSLT stylesheet, if any, after removing the 'transform.' prefix.\n" +
    "    All the other parameters are passed as is to the main .xed script,\n" +
    "    if any.\n" +
    "-pu name URL_or_file\n"+
    "    Same as '-p', except that parameter value URL_or_file is first\n" +
    "    converted to an URL.\n" +
    "    URL_or_file is an URL or an absolute or relative (to current\n" +
    "    working directory) filename.\n" +
    "-s xed_URL_or_file\n" +
    "    Specifies which main .xed script to use to modify the document.\n" +
    "-t xslt_URL_or_file\n" +
    "    Specifies which XSLT 1.0 stylesheet to use to transform the document.\n" +
    "\n" +
    "Process options modifying default script \"" + STANDARD_SCRIPT + "\"\n" +
    "-parse\n" +
    "    Save XHTML without fully processing it.\n" +
    "    (Stop processing after edit step \"styles\".)\n" +
    "-i step xed_URL_or_file\n" +
    "    Insert .xed script before step.\n" +
    "-a step xed_URL_or_file\n" +
    "    Add .xed script after step.\n" +
    "-r step xed_URL_or_file\n" +
    "    Replace step by .xed script.\n" +
    "    Step may be a single step name or a range:\n" +
    "    first..last or ..last or first..\n" +
    "-d step\n" +
    "    Delete step.\n" +
    "    Step may be a single step name or a range.\n" +
    "\n" +
    "The steps of default script are:\n" +
    StringUtil.join(',', STANDARD_STEPS);

  private static final String USAGE = 
    "Usage: toxml [-v|-vv] [Process options] [Format options] in_html_file out_xml_file\n" +
    "\n" +
    PROCESS_OPTIONS_USAGE +
    "\n" +
    "\n" +
    "Format options:\n" +
    "-out format\n" +
    "    Specifies the output format in case it cannot be determined\n" +
    "    using the extension of the output file.\n" +
    "    Formats: docbook, docbook5, topic, xhtml_strict, xhtml_loose,\n" +
    "    xhtml1_1, xhtml5, xhtml (default).\n" +
    "\n" +
    "Other options:\n" +
    "-v|-vv\n" +
    "    Verbose.";

  static {
    // Registers the extension XPath functions.
    ExprParser.setSimpleFunctionTable(Constants.FUNCTION_NAMESPACE,
				      new XPathFunctions());
  }

  // Returns the directory containing paste_from_word.jar, as found in the
  // class path, or null.
  private static File findInstallDirectory() {
    // The first class path entry that ends with paste_from_word.jar and exists as a file wins. If
    // canonicalizing it fails, the search stops and null is returned.
    File installDir = null;

    String classpath =
      System.getProperty("java.class.path");

    if (classpath != null) {
      String[] elements = StringUtil.split(classpath, File.pathSeparatorChar);

      for (int i = 0; i < elements.length; ++i) {
	String path = elements[i].trim();

	if (path.length() == 0)
	  continue;

	if (! path.endsWith("paste_from_word.jar"))
	  continue;

	File file = new File(path);
	if (! file.isFile())
	  continue;

	try {
	  file = file.getCanonicalFile();
	} catch (IOException e) {
	  break;
	}

	// File -> directory
	installDir = file.getParentFile();
	break;
      }
    }

    return installDir;
  }
}
