/*
 * Runs the editor application without a GUI, as a command-line tool with two operations. convert
 * runs a named process command on one document. compare either turns change detection on or off in
 * documents, or diffs two documents or two directory trees. doInitialize drives the whole run: the
 * inherited initialization steps come first, then parseArgs fills the option fields, and exactly
 * one of showHelp, detectChanges, compare or run is picked according to which field parsing set.
 * Parsing hands operands to the operations only through those fields and the rewritten
 * commandLineArguments array. Exit status is 1 for usage errors, 2 for fatal errors and unknown
 * help names, 3 when -diff finds differences, and 0 otherwise.
 */
package com.obdelio.xmleditapp.tool;

import com.obdelio.foprocessor.FOProcessors;
import com.obdelio.guiutil.Alert;
import com.obdelio.netutil.AuthenticatorList;
import com.obdelio.netutil.AuthenticatorModuleImpl;
import com.obdelio.netutil.DataURLStreamHandlerFactory;
import com.obdelio.netutil.NetDefaults;
import com.obdelio.netutil.SimpleAuthenticatorModule;
import com.obdelio.netutil.URLStreamHandlerFactoryList;
import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.util.Preferences;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmleditapp.cmd.diff.Diff;
import com.obdelio.xmleditapp.cmd.diff.DiffException;
import com.obdelio.xmleditapp.cmd.diff.DiffSupport;
import com.obdelio.xmleditapp.cmd.process.ProcessCommand;
import com.obdelio.xmleditapp.cmd.process.ProcessCommandItem;
import com.obdelio.xmleditapp.cmd.process.SubProcessItem;
import com.obdelio.xmleditapp.cmd.process.TransformItem;
import com.obdelio.xmleditapp.config.CommandInfo;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppDocumentLoader;
import com.obdelio.xmleditapp.kit.ConfigCustomizations;
import com.obdelio.xmleditapp.kit.Editor;
import com.obdelio.xmleditapp.kit.OpenedDocument;
import com.obdelio.xmleditapp.kit.SavedDocument;
import com.obdelio.xmleditapp.kit.part.HelperApplicationsOptionsPart;
import com.obdelio.xmleditapp.vdrive.URLStreamHandlerFactoryImpl;

import java.awt.Component;
import java.io.File;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implements the App document and editor callbacks as no-ops or empty results, because the tool
 * tracks no open documents or editors. Status and messages are reported on the console instead.
 */
public class Tool extends App implements Console {
    /**
     * @exclude
     */
    public Tool(Map<String, Object> args) {
	super(args);

	// The optional "guiSpecLocation" entry of args is read after super(args) has run. It is then
	// passed to initGUISpecLocation, which accepts it only if initStep is still 0 at that point.
	guiSpecLocation = (String) args.get("guiSpecLocation");
	if (guiSpecLocation != null) {
	    initGUISpecLocation(guiSpecLocation);
	}
    }

    /**
     * @exclude
     */
    public Tool() {
    }

    /**
     * @exclude
     */
    public void initGUISpecLocation(String guiSpecLocation) {
	// The location may only be set before initialization has advanced; once initStep is nonzero,
	// every call throws IllegalStateException.
	if (initStep != 0) {
	    throw new IllegalStateException();
	}
	this.guiSpecLocation = guiSpecLocation;
    }

    /**
     * @exclude
     */
    public String getGUISpecLocation() {
	return guiSpecLocation;
    }

    /**
     * @exclude
     */
    protected void doInitialize() {
	Alert.setConsoleApp(true);
	// Makes Locale.US the JVM default, so locale-sensitive formatting does not depend on the host
	// settings.
	Locale.setDefault(Locale.US);

	// Both maps go to both initialization steps; matching doInitialize1's parameters, the first
	// collects configuration options and the second configuration errors.
	LinkedHashMap options = new LinkedHashMap();
	LinkedHashMap options2 = new LinkedHashMap();
	doInitialize1(options, options2);
	doInitialize2(options, options2);
	// Parsing runs only after both initialization steps have finished, and it may itself end the
	// process with status 1 on bad usage.
	parseArgs();

	// Parsing done. The -auth modules follow the stored passwords, in command-line order.
	for (SimpleAuthenticatorModule module : authenticatorModules) {
	    authenticatorList.add(module);
	}

	// Which field parsing set picks the branch. showHelp is set by convert when the command or the
	// document is missing, detectChanges by -acd or -rcd, and compare by -cmp or -diff. Anything
	// else is a full convert request.
	if (showHelp != null) {
	    showHelp(showHelp);
	} else if (detectChanges != null) {
	    detectChanges(detectChanges.booleanValue());
	} else if (compare != null) {
	    compare(compare.booleanValue());
	} else {
	    // Code that loads classes through the thread context class loader will now resolve them
	    // with the loader that loaded this class.
	    Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
	    run();
	}

	// Status 0 also follows non-fatal problems, such as skipped operands in detectChanges,
	// documents that fail to load during compare, and -cmp output that lists differences.
	System.exit(0);
    }

    /**
     * @exclude
     */
    protected void doInitialize1(Map<Object, List<String>> configurationOptions,
				 Map<Object, List<String>> configurationErrors) {
	doInitialize1a(configurationOptions, configurationErrors);
	
	// Networking is set up between steps 1a and 1b. The returned stored-password module is kept so
	// it can be made non-interactive once steps 1b to 1e are done.
	AuthenticatorModuleImpl passwords = initNetworking();

	doInitialize1b(configurationOptions, configurationErrors);
	doInitialize1c(configurationOptions, configurationErrors);
	doInitialize1d(configurationOptions, configurationErrors);
	doInitialize1e(configurationOptions, configurationErrors);

	// The stored-password module gets no dialog parent and is switched to non-interactive use,
	// matching getDialogParent, which returns null.
	passwords.setDialogParent(null);
	passwords.setInteractive(false);

	// Sets the JVM-wide default allowUserInteraction flag, which applies to URLConnection objects
	// created from now on.
	URLConnection.setDefaultAllowUserInteraction(true);
    }

    private AuthenticatorModuleImpl initNetworking() {
	URLStreamHandlerFactoryList factories = new URLStreamHandlerFactoryList();
	// The data-URL factory is added ahead of the application's own handler factory, and the
	// combined list is installed as the network default.
	factories.add(new DataURLStreamHandlerFactory());
	factories.add(new URLStreamHandlerFactoryImpl());
	NetDefaults.setURLStreamHandlerFactory(factories);

	AuthenticatorModuleImpl passwords = new AuthenticatorModuleImpl();
	// Stored passwords come from the "passwords" preference, with null passed as the default.
	passwords.setPasswords(preferences.getString("passwords", null));

	authenticatorList = new AuthenticatorList();
	// The stored-password module is the first entry of the chain.
	authenticatorList.add(passwords);

	// Any modules already in authenticatorModules are appended after it. In doInitialize's order,
	// parseArgs runs later, so this loop finds nothing there; the parsed modules are added in
	// doInitialize instead.
	int n = authenticatorModules.size();

	for (int i = 0; i < n; ++i) {
	    SimpleAuthenticatorModule module = 
		(SimpleAuthenticatorModule)authenticatorModules.get(i);

	    authenticatorList.add(module);
	}

	NetDefaults.setAuthenticator(authenticatorList);
	return passwords;
    }

    /**
     * @exclude
     */
    protected Preferences loadPreferences() {
	File f = null;

	// The preferences file is used only when it exists as a regular file; otherwise Preferences
	// receives null.
	if (userPreferencesDirectory != null) {
	    f = new File(userPreferencesDirectory, "preferences.properties");
	}

	Preferences result = 
	    new Preferences(f != null && f.isFile() ? f : null, "");

	// These values are put after loading, so whatever the file holds for these keys is replaced in
	// every run.
	result.putBoolean("singleInstance", false);
	result.putBoolean("infoAboutReadOnlyInclusions", false);
	result.putString("autoSpellCheck", "never");
	result.putBoolean("lockLocalDocuments", false);
	result.putString("lockMode", "none");
	result.putBoolean("autoDiffSupport", false);
	result.putBoolean("warnAboutCorruptedEditSession", false);

	return result;
    }

    /**
     * @exclude
     */
    protected ConfigCustomizations createConfigCustomizations() {
	ConfigCustomizations result = null;

	// Customizations are used only when a "custom" directory exists under the preferences
	// directory and is both readable and writable; otherwise the result is null.
	if (userPreferencesDirectory != null) {
	    File d = new File(userPreferencesDirectory, "custom");

	    if (d.isDirectory() &&
		d.canRead() && d.canWrite()) {
		result = new ConfigCustomizations(d);
	    }
	}

	return result;
    }

    /**
     * @exclude
     */
    protected void createGUI(Map<Object, List<String>> errors) {
	// Only the helper-applications options part is registered, and the errors map is not touched.
	HelperApplicationsOptionsPart helper = 
	    new HelperApplicationsOptionsPart();

	addPart(helper, "helperApplicationsOptionsPart");
    }

    /**
     * @exclude
     */
    protected void showConfigErrors(String[] startErrors,
				    Map<Object, List<String>> guiErrors,
				    Map<Object, List<String>> pluginErrors,
				    Map<Object, List<String>> configErrors) {
	// Sections appear in the fixed order start, GUI, plug-in, configuration. Each is written only
	// when it has entries.
	StringBuilder buf = new StringBuilder();

	if (startErrors != null && startErrors.length > 0) {
	    buf.append("Start Errors:\n");

	    for (int i = 0; i < startErrors.length; ++i) {
		buf.append("- ");
		buf.append(startErrors[i]);
		buf.append('\n');
	    }

	    buf.append('\n');
	}

	if (guiErrors != null && guiErrors.size() > 0) {
	    buf.append("GUI Errors:\n");
	    appendErrors(guiErrors, buf);
	    buf.append('\n');
	}

	if (pluginErrors != null && pluginErrors.size() > 0) {
	    buf.append("Plug-in Errors:\n");
	    appendErrors(pluginErrors, buf);
	    buf.append('\n');
	}

	if (configErrors != null && configErrors.size() > 0) {
	    buf.append("Configuration Errors:\n");
	    appendErrors(configErrors, buf);
	    buf.append('\n');
	}

	// Every call ends the process with status 2, even when all sections were empty and the message
	// is blank.
	fatalError(buf.toString());
    }

    private static final void appendErrors(Map<Object, List<String>> errors,
					   StringBuilder buf) {
	// Each entry becomes a "- key" line followed by one "-- message" line per message. For
	// example, key a.xml with messages m1 and m2 gives three lines.
	Iterator iter = errors.entrySet().iterator();

	while (iter.hasNext()) {
	    Map.Entry binding = (Map.Entry)iter.next();

	    Object key = binding.getKey();
	    List messages = (List)binding.getValue();

	    buf.append("- ");
	    buf.append(key.toString());
	    buf.append('\n');

	    int n = messages.size();

	    for (int i = 0; i < n; ++i) {
		buf.append("-- ");
		buf.append((String)messages.get(i));
		buf.append('\n');
	    }
	}
    }

    /**
     * @exclude
     */
    public void addOpenedDocument(OpenedDocument openedDoc, Object creator) {
	// Nope.
    }

    /**
     * @exclude
     */
    public Object getOpenedDocumentSettings(OpenedDocument openedDoc) {
	// Nope.
	return null;
    }

    /**
     * @exclude
     */
    public void removeOpenedDocument(OpenedDocument openedDoc) {
	// Nope.
    }

    /**
     * @exclude
     */
    public OpenedDocument[] getOpenedDocuments() {
	// Nope.
	return new OpenedDocument[0];
    }

    /**
     * @exclude
     */
    public void addEditor(Editor editor, Object creator) {
    }

    /**
     * @exclude
     */
    public void removeEditor(Editor editor) {
    }

    /**
     * @exclude
     */
    public Editor[] getEditors() {
	return new Editor[0];
    }

    /**
     * @exclude
     */
    public void setActiveEditor(Editor editor) {
    }

    /**
     * @exclude
     */
    public Editor getActiveEditor() {
	return null;
    }

    /**
     * @exclude
     */
    public Component getDialogParent() {
	return null;
    }

    /**
     * @exclude
     */
    public void waitCursor(boolean set) {
	// Nop.
    }

    /**
     * @exclude
     */
    protected void doShowStatus(String message) {
	// Status text is printed only at verbosity 3 (-vvv); null or empty messages are dropped.
	if (message != null && message.length() > 0) {
	    info(message, 3);
        }
    }

    //////////
    
    private String guiSpecLocation;
    /**
     * Credentials from -auth options, kept in command-line order. doInitialize appends them to
     * authenticatorList once parsing is done.
     */
    private ArrayList<SimpleAuthenticatorModule> authenticatorModules =
	new ArrayList<SimpleAuthenticatorModule>();
    /**
     * The authenticator chain installed as the network default.
     */
    private AuthenticatorList authenticatorList;
    /**
     * 0 when no -v option is given, otherwise 1, 2 or 3 for -v, -vv or -vvv. The last such option
     * wins.
     */
    private int verbosity;
    /**
     * Set only by convert: "" to list every documented process command, or a name to show that
     * command's usage. Null means no help was requested.
     */
    private String showHelp;
    /**
     * Flat list of name/value pairs from -r and -ru, so its size is always even.
     */
    private ArrayList<String> processResources = new ArrayList<String>();
    /**
     * Alternate style sheet from -t. Null keeps the one in the process command.
     */
    private URL styleSheetURL;
    /**
     * Flat list of name/value pairs from -p and -pu, two entries per option.
     */
    private ArrayList<String> parameters = new ArrayList<String>();
    private String commandName;
    private URL docURL;
    /**
     * Values from -s and -u, in command-line order. The array is empty when none are given.
     */
    private String[] arguments;
    private boolean debug;
    private boolean useFOP;
    /**
     * Null unless -acd (TRUE) or -rcd (FALSE) was parsed.
     */
    private Boolean detectChanges;
    /**
     * Null unless -cmp (TRUE, detailed output) or -diff (FALSE) was parsed.
     */
    private Boolean compare;

    private void parseArgs() {
	// With no operation word, the usage line is printed and the process exits with status 1.
	if (commandLineArguments.length < 1) {
	    opUsage();
	    return;
	}

	String operation = commandLineArguments[0];

	if ("convert".equals(operation)) {
	    parseConvertArgs();
	} else if ("compare".equals(operation)) {
	    parseCompareArgs();
	} else {
	    opUsage();
	}
    }

    private static void opUsage() {
	System.err.println("usage: xxetool convert|compare Options");
	System.exit(1);
    }

    private void parseCompareArgs() {
	int n = commandLineArguments.length;
	int i = 1;

	for (; i < n; ++i) {
	    String arg = commandLineArguments[i];

	    // These options need at least one following operand. The loop stops with i still on the
	    // option, so every later word is kept as an operand.
	    if ("-acd".equals(arg) || "-rcd".equals(arg)) {
		if (i + 1 >= n) {
		    compareUsage("too few arguments");
		    return;
		}

		detectChanges = "-acd".equals(arg) ? Boolean.TRUE : Boolean.FALSE;

		// No more arguments.
		break;
	    } else if ("-cmp".equals(arg) || "-diff".equals(arg)) {
		// These options need two following operands. Extra words are kept too, but compare reads
		// only the first two.
		if (i + 2 >= n) {
		    compareUsage("too few arguments");
		    return;
		}

		compare = "-cmp".equals(arg) ? Boolean.TRUE : Boolean.FALSE;

		// No more arguments.
		break;
	    } else if ("-v".equals(arg) || "-vv".equals(arg) || "-vvv".equals(arg)) {
		// The level is the option's length minus the dash: -v gives 1 and -vvv gives 3.
		verbosity = arg.length() - 1;
	    } else if ("-auth".equals(arg)) {
		if (i + 1 >= n) {
		    compareUsage("too few arguments");
		    return;
		} else {
		    String auth = commandLineArguments[i + 1];

		    try {
			// Unparseable credentials surface as IllegalArgumentException and are turned into a
			// usage error.
			authenticatorModules.add(new SimpleAuthenticatorModule(auth));
		    } catch (IllegalArgumentException e) {
			compareUsage("cannot decode and parse credentials '" + auth + "'");
			return;
		    }

		    // Skips the credentials word just consumed.
		    ++i;
		}
	    } else if (arg.startsWith("-")) {
		compareUsage("'" + arg + "' unknown option");
		return;
	    } else {
		break;
	    }
	}

	// Reached after a break or when the words run out; fewer than one operand after index i prints
	// only the usage. Example: compare -v -cmp a.xml b.xml gives n=5 and breaks at i=2, so the
	// array becomes [a.xml, b.xml] and the operations read their operands from index 0.
	if (i + 1 >= n) {
	    compareUsage(null);
	    return;
	}

	String[] args = new String[n - (i + 1)];
	System.arraycopy(commandLineArguments, i + 1, args, 0, args.length);
	commandLineArguments = args;
    }

    private static void compareUsage(String message) {
	if (message != null) {
	    // An error line is printed only for a non-null message; the full usage text then goes to
	    // stderr and the exit status is 1.
	    error(message);
	}

	final String usage = 
	    "usage: xxetool compare [Advanced Option]* Options\n" +
	    "Options\n" +
	    "-------\n" +
	    "-acd [ file_or_URL ]+\n" +
	    "    Activate change detection in specified XML documents.\n" +
	    "    file_or_URL may specify a local directory, in which case\n" +
	    "    this directory is recursively traversed.\n" +
	    "-rcd [ file_or_URL ]+\n" +
	    "    Deactivate change detection in specified XML documents.\n" +
	    "    file_or_URL may specify a local directory, in which case\n" +
	    "    this directory is recursively traversed.\n" +
	    "\n" +
	    "-cmp file_or_URL1 file_or_URL2\n" +
	    "    Compare specified XML documents.\n" +
	    "    The arguments may specify two local directories, in which case\n" +
	    "    these directories are recursively traversed in parallel.\n" +
	    "-diff file_or_URL1 file_or_URL2\n" +
	    "    Same as -cmp except that compare are not detailed.\n" +
	    "\n" +
	    "Advanced options\n" +
	    "----------------\n" +
	    COMMON_OPTIONS;

	System.err.println(usage);
	System.exit(1);
    }

    private void parseConvertArgs() {
	int n = commandLineArguments.length;
	int i = 1;

	for (; i < n; ++i) {
	    String arg = commandLineArguments[i];

	    if ("-p".equals(arg) || "-pu".equals(arg)) {
		// -p takes a name and a value, so two more words are required. With -pu, the value is
		// first resolved to a URL or an existing file and stored in external form.
		if (i + 2 >= n) {
		    convertUsage("too few arguments");
		    return;
		}

		String value = commandLineArguments[i + 2];

		if ("-pu".equals(arg)) {
		    URL url = toURL(value, true);

		    if (url == null) {
			convertUsage("'" + value + "' not a file or URL");
			return;
		    }

		    value = url.toExternalForm();
		}

		// Name and value are stored as adjacent entries.
		parameters.add(commandLineArguments[i + 1]);
		parameters.add(value);

		i += 2;
	    } else if ("-t".equals(arg)) {
		if (i + 1 >= n) {
		    convertUsage("too few arguments");
		    return;
		}

		// The style sheet must resolve to a URL or an existing file. A repeated -t replaces the
		// earlier one.
		styleSheetURL = toURL(commandLineArguments[i + 1], true);

		if (styleSheetURL == null) {
		    convertUsage("'" + commandLineArguments[i + 1] + 
				"' not a file or URL");
		    return;
		}

		++i;
	    } else if ("-v".equals(arg) || "-vv".equals(arg) || "-vvv".equals(arg)) {
		verbosity = arg.length() - 1;
	    } else if ("-r".equals(arg) || "-ru".equals(arg)) {
		if (i + 2 >= n) {
		    convertUsage("too few arguments");
		    return;
		}

		String name = commandLineArguments[i + 1];

		// Resource names must be XML name tokens. Values are trimmed and must not end up empty.
		if (!XMLText.isNmtoken(name)) {
		    convertUsage("'" + name + "' not a resource name");
		    return;
		}

		String value = commandLineArguments[i + 2].trim();

		if (value.length() == 0) {
		    convertUsage("resource value cannot be empty");
		    return;
		}

		if ("-ru".equals(arg)) {
		    URL url = toURL(value, true);

		    if (url == null) {
			convertUsage("'" + value + "' not a file or URL");
			return;
		    }

		    value = url.toExternalForm();
		}

		processResources.add(name);
		processResources.add(value);

		i += 2;
	    } else if ("-d".equals(arg)) {
		debug = true;
	    } else if ("-fop".equals(arg)) {
		useFOP = true;
	    } else if ("-auth".equals(arg)) {
	       if (i + 1 >= n) {
		    convertUsage("too few arguments");
		    return;
		} else {
		    String auth = commandLineArguments[i + 1];

		    try {
			authenticatorModules.add(new SimpleAuthenticatorModule(auth));
		    } catch (IllegalArgumentException e) {
			convertUsage("cannot decode and parse credentials '" + auth + "'");
			return;
		    }

		    ++i;
		}
	    } else if (arg.startsWith("-")) {
		convertUsage("'" + arg + "' unknown option");
		return;
	    } else {
		break;
	    }
	}

	// No command name asks for the full command list; a name with no document after it asks for
	// that command's usage.
	if (i == n) {
	    showHelp = "";
	    return;
	}

	if (i + 1 == n) {
	    showHelp = commandLineArguments[i];
	    return;
	}

	commandName = commandLineArguments[i];
	String docName = commandLineArguments[i + 1];
	i += 2;

	if (n > i) {
	    // The array is sized for option/value pairs; for example, the trailing words -s a -u dir
	    // give n - i = 4 and two arguments. A final option without a value is rejected below
	    // before anything is stored for it.
	    arguments = new String[(n - i) / 2];
	    int j = 0;

	    for (; i < n; ++i) {
		String arg = commandLineArguments[i];
		String value;

		if ("-s".equals(arg) || "-u".equals(arg)) {
		    if (i + 1 >= n) {
			convertUsage("too few arguments");
			return;
		    }

		    if ("-u".equals(arg)) {
			// Unlike the document and the style sheet, -u values need not exist; a word that is
			// not a URL becomes a file URL.
			URL url = toURL(commandLineArguments[i + 1], false);

			if (url == null) {
			    convertUsage("'" + commandLineArguments[i + 1] + 
					"' not a file or URL");
			    return;
			}

			value = url.toExternalForm();
		    } else {
			value = commandLineArguments[i + 1];
		    }

		    arguments[j++] = value;

		    ++i;
		} else {
		    convertUsage("'" + arg + "' unknown option");
		    return;
		}
	    }
	} else {
	    arguments = new String[0];
	}

	// The document is resolved last and must be a URL or an existing file.
	docURL = toURL(docName, true);

	if (docURL == null) {
	    convertUsage("'" + docName + "' not a file or URL");
	    return;
	}
    }

    /**
     * Tries the text as a URL first and treats it as a file name only when that fails or yields
     * null. mustExist checks for a regular file on the file-name path only. A well-formed URL is
     * therefore returned unchecked, while a directory name fails when mustExist is true.
     */
    private static final URL toURL(String name, boolean mustExist) {
	URL url = null;

	try {
	    url = URLUtil.createURL(name);
	} catch (MalformedURLException e) {	    
	}

	if (url == null) {
	    File file = new File(name);

	    if (mustExist && !file.isFile()) {
		url = null;
	    } else {
		url = FileUtil.fileToURL(file);
	    }
	}

	return url;
    }

    private static void convertUsage(String message) {
	if (message != null) {
	    // Prints the optional message as an error, then the usage text on stderr, and exits with
	    // status 1.
	    error(message);
	}

	final String usage =
	    "usage: xxetool convert [Advanced Option]*\n" +
	    "   [-t XSLT_stylesheet_file_or_URL]?\n" +
	    "   [-r|-ru resource_name resource_value]*\n" +
	    "   [-p XSLT_stylesheet_param_name XSLT_stylesheet_param_value]*\n" +
	    "   process_command_name doc_file_or_URL\n" +
	    "   [-s|-u process_command_arg]*\n" +
	    "\n" +
	    "Converts XML document doc_file_or_URL using process command\n" +
	    "called process_command_name, found in any of the XXE\n" +
	    "configuration files scanned during the startup of xxetool.\n" +
	    "\n" +
	    "Options\n" +
	    "-------\n" +
	    "-t XSLT_stylesheet_file_or_URL\n" +
	    "    Use this alternate XSLT style sheet instead of the one\n" +
	    "    specified in the first the first <transform>\n" +
	    "    child element of the process command.\n" +
	    "-r|-ru resource_name resource_value\n" +
	    "    Copy specified resource rather than the one specified\n" +
	    "    in the <copyProcessResources name=\"resource_name\"> child\n" +
	    "    element of the process command.\n" +
	    "    -ru is useful when the resource value is a relative filename\n" +
	    "    that needs to be converted to an absolute \"file:\" URL.\n" +
	    "-p|-pu XSLT_stylesheet_param_name XSLT_stylesheet_param_value\n" +
	    "    Add/replace corresponding XSLT style sheet parameter in\n" +
	    "    the first <transform> child element of the process command.\n" +
	    "    -pu is useful when the parameter value is a relative filename\n" +
	    "    that needs to be converted to an absolute \"file:\" URL.\n" +
	    "-s|-u process_command_arg ... -s|-u process_command_arg\n" +
	    "    Pass these arguments to the process command as the values of\n" +
	    "    process variables %0, %1, ..., %9.\n" +
	    "    If -s (String) is specified, the argument is passed as is.\n" +
	    "    If -u (URL) is specified, the argument, a file or directory\n" +
	    "    name, is first converted to an URL.\n" +
	    "\n" +
	    "Advanced options\n" +
	    "----------------\n" +
	    "-d\n" +
	    "    Debug process command. That is, do not delete\n" +
	    "    the temporary xxeNNNN directory created by the process\n" +
	    "    command when processing is finished.\n" +
	    COMMON_OPTIONS;

	System.err.println(usage);
	System.exit(1);
    }

    private void detectChanges(boolean activate) {
	// Unresolvable operands are skipped with a warning. Directories given as file URLs are walked
	// recursively, and every other operand is processed as a user-specified document.
	int n = commandLineArguments.length;

	for (int i = 0; i < n; ++i) {
	    String file_or_URL = commandLineArguments[i];

	    URL url = URLUtil.urlOrFile(file_or_URL, false, true, null);

	    if (url == null) {
		warning("skipping '" + file_or_URL + "'");
	    } else {
		if (URLUtil.isFileURL(url)) {
		    File file = URLUtil.urlToFile(url);

		    if (file != null && file.isDirectory()) {
			detectChanges(activate, file);
			continue;
		    }
		}

		detectChanges(activate, url, true);
	    }
	}
    }

    private void detectChanges(boolean activate, File dirFile) {
	// Children are handled in the order listFiles returns them. Load failures below this level
	// produce no warning, because userSpecified is false.
	File[] children = listFiles(dirFile);

	if (children == null) {
	    return;
	}

	for (int i = 0; i < children.length; ++i) {
	    File file = children[i];

	    if (file.isDirectory()) {
		detectChanges(activate, file);
	    } else {
		detectChanges(activate, FileUtil.fileToURL(file), false);
	    }
	}
    }

    private static File[] listFiles(File dirFile) {
	// Returns null after a warning when the directory cannot be listed; the caller then skips it.
	File[] result = dirFile.listFiles();

	if (result == null) {
	    warning("cannot list '" + dirFile + "'");
	}

	return result;
    }

    private void detectChanges(boolean activate, URL url, boolean userSpecified) {
	// Uses a plain OpenedDocument rather than createOpenedDocument, so it keeps the inherited
	// createSavedDocument. The document is written back only when an edit session was actually
	// added or removed.
	OpenedDocument openedDoc = new OpenedDocument(this);

	if (!openedDoc.opening(url, null, false) ||
	    !openedDoc.open(url, null, false)) {
	    // If document doesn't load do not issue a warning if it has been
	    // encountered during recursion.
	    if (userSpecified) {
		warning("cannot load '" + url + "'");
	    }
	    return;
	}

	Document doc = openedDoc.getDocument();
	boolean processed = false;

	if (activate) {
	    // A session is added only when none exists, with the serial number reset just before.
	    // Running -acd on an already activated document changes nothing.
	    if (DiffSupport.getEditSession(doc) == null) {
		DiffSupport.resetSerialNumber();
		DiffSupport.addEditSession(doc);

		processed = true;
	    }
	} else {
	    // A non-null result means a session was present and has been removed.
	    if (DiffSupport.removeEditSession(doc) != null) {
		processed = true;
	    }
	}

	// Unchanged documents are not saved; this note appears only at verbosity 2 or above.
	if (!processed) {
	    info("nothing to do for '" + url + "'", 2);
	    return;
	}

	// saving() must succeed before save() is tried. Either failure gives one warning and does not
	// stop the remaining operands.
	if (!openedDoc.saving() || !openedDoc.save()) {
	    warning("cannot save '" + url + "'");
	} else {
	    info("processed and saved '" + url + "'", 1);
	}
    }

    private void compare(boolean detailed) {
	// detailed is true for -cmp and false for -diff. An operand that cannot be resolved ends the
	// process with status 2 inside urlOrFile.
	URL url1 = urlOrFile(commandLineArguments[0]);
	URL url2 = urlOrFile(commandLineArguments[1]);

	// Are we comparing two directories?
	File dirFile1 = null;
	File dirFile2 = null;

	// Directory mode needs both operands to be file URLs naming directories. A directory paired
	// with a file is fatal, and any other pairing is compared as two documents.
	if (URLUtil.isFileURL(url1) && URLUtil.isFileURL(url2)) {
	    File file1 = URLUtil.urlToFile(url1);
	    File file2 = URLUtil.urlToFile(url2);

	    if (file1 != null && file2 != null) {
		boolean isDir1 = file1.isDirectory();
		boolean isDir2 = file2.isDirectory();

		if (isDir1 != isDir2) {
		    fatalError("cannot compare a file to a directory");
		    return;
		}

		if (isDir1) {
		    dirFile1 = file1;
		    dirFile2 = file2;
		}
	    }
	}

	// Number of differences found; null when detailed output is wanted.
	int[] interesting = (detailed) ? null : new int[1];

	if (dirFile1 != null) {
	    compare(dirFile1, dirFile2, interesting);
	} else {
	    compare(url1, url2, interesting);
	}

	// In -diff mode, the status is 3 when any difference was counted, including entries present on
	// one side only, and 0 otherwise. In -cmp mode, control returns and doInitialize exits with 0.
	if (interesting != null) {
	    System.exit((interesting[0] > 0) ? 3 : 0);
	}
    }

    private static URL urlOrFile(String file_or_URL) {
	URL url = URLUtil.urlOrFile(file_or_URL, false, true, null);

	// fatalError ends the process with status 2 before the null could be returned.
	if (url == null) {
	    fatalError("'" + file_or_URL + "', not a file or URL");
	    return null;
	}

	return url;
    }

    //////////

    private void compare(File dirFile1, File dirFile2, int[] interesting) {
	String[] files1 = listDirectory(dirFile1);
	String[] files2 = listDirectory(dirFile2);

	// When either directory cannot be listed, the warning has already been printed and the pair is
	// skipped without being counted.
	if (files1 == null || files2 == null) {
	    return;
	}

	int n1 = files1.length;
	int n2 = files2.length;
	int j = 0;

	// A merge walk over two sorted name lists. Example: files1 [a, c] and files2 [b, c, d]. For a,
	// the search from j=0 finds nothing, so a is only in dirFile1. For c, the match is at k=1, so
	// b is reported only in dirFile2 and j becomes 2. After the loop, d is only in dirFile2. That
	// makes three counted differences.
	for (int i = 0; i < n1; ++i) {
	    String name = files1[i];
	    boolean found = false;

	    int k = j;
	    for (; k < n2; ++k) {
		if (name.equals(files2[k])) {
		    found = true;
		    break;
		}
	    }

	    if (found) {
		for (; j < k; ++j) {
		    System.out.println("'" + files2[j] + "' only in '" + dirFile2 + "'");

		    if (interesting != null) {
			interesting[0]++;
		    }
		}
		// Moving j past the match means each name in files2 is reported or compared at most once.
		++j;
	    }

	    File file1 = new File(dirFile1, name);
	    File file2 = new File(dirFile2, name);

	    // Same-named entries are recursed into when both are directories and compared as documents
	    // when both are files. A file paired with a directory is reported as a single difference.
	    if (found) {
		if (file1.isDirectory()) {
		    if (file2.isDirectory()) {
			compare(file1, file2, interesting);
		    } else {
			System.out.println("'" + name + 
					   "' is a directory in '" + dirFile1 +
					   "' and a file in '" + dirFile2 + "'");

			if (interesting != null) {
			    interesting[0]++;
			}
		    }
		} else {
		    if (file2.isDirectory()) {
			System.out.println("'" + name + 
					   "' is a file in '" + dirFile1 +
					   "' and a directory in '" + dirFile2 + "'");

			if (interesting != null) {
			    interesting[0]++;
			}
		    } else {
			compare(FileUtil.fileToURL(file1), FileUtil.fileToURL(file2),
				interesting);
		    }
		}
	    } else {
		System.out.println("'" + name + "' only in '" + dirFile1 + "'");

		if (interesting != null) {
		    interesting[0]++;
		}
	    }
	}

	// Entries of files2 that no match ever reached exist only in dirFile2.
	for (; j < n2; ++j) {
	    System.out.println("'" + files2[j] + "' only in '" + dirFile2 + "'");

	    if (interesting != null) {
		interesting[0]++;
	    }
	}
    }
    
    private static String[] listDirectory(File dirFile) {
	String[] result = dirFile.list();

	if (result == null) {
	    warning("cannot list '" + dirFile + "'");
	    return null;
	}

	// Both listings are sorted in natural String order, which lets the directory comparison match
	// names in one forward pass.
	if (result.length > 1) {
	    Arrays.sort(result);
	}

	return result;
    }

    private void compare(URL url1, URL url2, int[] interesting) {
	// A load failure prints an error and returns without counting a difference. The second
	// document is not opened when the first fails.
	Document doc1 = openDocument(url1, false);
	if (doc1 == null) {
	    return;
	}

	Document doc2 = openDocument(url2, false);
	if (doc2 == null) {
	    return;
	}

	info("comparing '" + URLUtil.toLabel(url1) + "' to '" + URLUtil.toLabel(url2) + "'...", 1);
	long startTime = System.currentTimeMillis();

	ArrayList changes = new ArrayList();

	try {
	    // Diff appends what it finds to changes; an empty list means nothing is reported for this
	    // pair.
	    new Diff().diff(doc1, doc2, changes);
	} catch (DiffException e) {
	    error("cannot compare '" + URLUtil.toLabel(url1) + "' to '" + URLUtil.toLabel(url2) + "': " + ThrowableUtil.reason(e));
	    return;
	}
 	
	long endTime = System.currentTimeMillis();
	// Elapsed time is reported only at verbosity 2 or above.
	info("compared '" + URLUtil.toLabel(url1) + "' to '" + URLUtil.toLabel(url2) + "' in " + Long.toString(endTime - startTime) + "ms.", 2);

	if (changes.size() > 0) {
	    System.out.print("'" + URLUtil.toLabel(url1) + "' and '" + URLUtil.toLabel(url2) + "' differ");

	    // Detailed mode prints the change list itself. -diff prints only the "differ" line and
	    // counts it.
	    if (interesting == null) {
		System.out.println(":");
		Diff.printChanges(System.out, changes);
		System.out.println();
	    } else {
		System.out.println();
		interesting[0]++;
	    }
	}
    }

    private Document openDocument(URL url, boolean fatal) {
	// Documents opened here have no SavedDocument, and true is passed as the third argument of
	// opening and open, unlike in detectChanges. fatal chooses between exiting with status 2 and
	// printing an error and returning null.
	OpenedDocument openedDoc = createOpenedDocument();

	if (openedDoc.opening(url, null, true) &&
	    openedDoc.open(url, null, true)) {
	    return openedDoc.getDocument();
	}

	String message = "cannot load '" + url + "'";

	if (fatal) {
	    fatalError(message);
	} else {
	    error(message);
	}

	return null;
    }

    /**
     * @exclude 
     */
    protected AppDocumentLoader createDocumentLoader() {
	return new DocLoader(this);
    }

    /**
     * @exclude 
     */
    public OpenedDocument createOpenedDocument() {
	return new OpenedDocument(this) {
		// Returns no SavedDocument for any URL.
		protected SavedDocument createSavedDocument(URL url) {
		    return null;
		}
	    };
    }

    private static final class DocLoader extends AppDocumentLoader {
	public DocLoader(App app) {
	    super(app);
	    loadOptions |= 2;
	}
    }

    /**
     * @exclude 
     */
    public void showMessage(String message, MessageType type) {
	// The outer check passes at verbosity 1, but info prints level 2 only from -vv upward. With
	// just -v, the message is therefore dropped. Warnings and errors get a prefix; other types get
	// none.
	if (verbosity >= 1) {
	    String prefix = "";

	    switch (type) {
	    case WARNING:
		prefix = "warning: ";
		break;
	    case ERROR:
		prefix = "error: ";
		break;
	    default:
		break;
	    }

	    info(prefix + message, 2);
	}
    }

    //////////

    private void showHelp(String command) {
	ArrayList problems = new ArrayList();
	// Each configuration's commands are registered by removing its "command" entry, and any
	// problems are printed as errors. The same list is then reused to collect the names of
	// documented process commands.
	Configuration[] configs = getConfigurations();

	for (int i = 0; i < configs.length; ++i) {
	    Configuration config = configs[i];
	    CommandInfo ci = (CommandInfo) config.remove("command");

	    if (ci != null) {
		problems.clear();
		ci.registerCommands(problems);

		for (Iterator iter = problems.iterator(); iter.hasNext();) {
		    error((String)iter.next());
		}
	    }
	}

	// An empty name, as set when convert has no command word, means list every documented command.
	if (command != null && command.length() == 0) {
	    command = null;
	}

	problems.clear();
	String reqResult = null;

	String[] names = Commands.getAllNames();

	for (int i = 0; i < names.length; ++i) {
	    String name = names[i];

	    Command cmd = Commands.getCommand(name);

	    if (!(cmd instanceof ProcessCommand)) {
		continue;
	    }

	    ProcessCommand.Info info = ((ProcessCommand)cmd).getInfo();

	    // Only process commands with usage text count as documented. Others are neither listed nor
	    // found by name.
	    if (info != null && info.usage != null) {
		if (command != null && command.equals(name)) {
		    reqResult = info.usage;
		}

		problems.add(name);
	    }
	}

	int exitCode = 0;
	PrintStream out = System.out;

	// A documented name prints its usage on stdout and exits 0. An unknown name prints an error,
	// then the sorted list on stderr, and exits 2. No name prints the sorted list on stdout.
	if (command != null) {
	    if (reqResult == null) {
		error("'" + command + "', not a documented " +
		      " process command; should be one of:");
		exitCode = 2;
		out = System.err;
	    } else {
		System.out.println(reqResult);
	    }
	}

	if (reqResult == null) {
	    if (problems.size() > 1) {
		Collections.sort(problems);
	    }

	    for (int i = 0, n = problems.size(); i < n; ++i) {
		out.println((String)problems.get(i));
	    }
	}
	
	System.exit(exitCode);
    }

    //////////

    private void run() {
	// Here a document that cannot be loaded is fatal.
	Document doc = openDocument(docURL, true);

	if (useFOP) {
	    // -fop leaves registered only the FO processor whose name is "FOP" in any letter case,
	    // before the command runs.
	    unregisterAllButFOP();
	}

	Command command = Commands.getCommand(commandName);
	// fatalError exits with status 2, so the cast below is reached only for a registered process
	// command.
	if (command == null) {
	    fatalError("command '" + commandName + "' not found");
	}
	if (!(command instanceof ProcessCommand)) {
	    fatalError("command '" + commandName + "' is not a process command");
	}

	ProcessCommand pcmd = (ProcessCommand)command;

	if (debug) {
	    pcmd.setDebug(true);
	}
	
	useCustomProcessResources(commandName);

	// ntransform counts list entries, two per -p or -pu option.
	int ntransform = parameters.size();
	if (ntransform > 0 || styleSheetURL != null) {
	    // -t and -p target the first transform item found, searching nested subprocess commands
	    // when the command itself has none.
	    TransformItem t = findTransformItem(pcmd);

	    if (t == null) {
		fatalError("cannot apply -t and/or -p options: process command '" + commandName + "' (and, recursively, all its <subProcess> children) has no <transform> child element");
	    }

	    if (styleSheetURL != null) {
		t.setStyleSheet(styleSheetURL.toExternalForm());
	    }

	    if (ntransform > 0) {
		String[] p = t.getParameters();

		// Existing parameter pairs are kept in their order and the new pairs are appended after
		// them. For example, existing [a, 1] plus -p b 2 gives [a, 1, b, 2].
		if (p != null && p.length > 0) {
		    // Append new parameters.

		    String[] nparams = new String[p.length + ntransform];

		    int k = 0;
		    for (int i = 0; i < p.length; i += 2) {
			nparams[k++] = p[i];
			nparams[k++] = p[i + 1];
		    }

		    for (int i = 0; i < ntransform; i += 2) {
			nparams[k++] = (String)parameters.get(i);
			nparams[k++] = (String)parameters.get(i + 1);
		    }

		    t.setParameters(nparams);
		} else {
		    String[] nparams = new String[ntransform];
		    parameters.toArray(nparams);
		    t.setParameters(nparams);
		}
	    }
	}

	// A null result means success; any message is reported as fatal with status 2.
	String message = pcmd.execute(doc, arguments, null, this);

	if (message != null) {
	    fatalError(message);
	}
    }

    private static void unregisterAllButFOP() {
	String[] names = FOProcessors.getAllNames();

	for (int i = 0; i < names.length; ++i) {
	    String name = names[i];

	    if (!name.equalsIgnoreCase("FOP")) {
		FOProcessors.unregister(name);
	    }
	}
    }

    private void useCustomProcessResources(String processCommand) {
	// Each -r or -ru pair becomes a JVM system property named command.resource.name. For example,
	// -r css s.css for command html sets html.resource.css to s.css.
	for (int i = 0, n = processResources.size(); i < n; i += 2) {
	    String name = (String)processResources.get(i);
	    String value = (String)processResources.get(i + 1);

	    StringBuilder buf = new StringBuilder(processCommand);
	    buf.append(".resource.");
	    buf.append(name);
	    System.setProperty(buf.toString(), value);
	}
    }

    private static final TransformItem findTransformItem(ProcessCommand pcmd) {
	TransformItem result = null;

	// Direct items are searched first. Only when none is a transform item are subprocess items
	// followed, depth-first in item order, and the first match found in any of them is returned.
	// Subprocess names that do not resolve to a process command are skipped, and the result is
	// null when nothing matches.
	ProcessCommandItem[] items = pcmd.getItems();

	for (int i = 0; i < items.length; ++i) {
	    if (items[i] instanceof TransformItem) {
		result = (TransformItem)items[i];
		break;
	    }
	}

	if (result == null) {
	    for (int i = 0; i < items.length; ++i) {
		if (items[i] instanceof SubProcessItem) {
		    SubProcessItem si = (SubProcessItem)items[i];

		    String commandName = si.getCommandName();
		    ProcessCommand spcmd = null;

		    Command command = Commands.getCommand(commandName);
		    if (command != null && command instanceof ProcessCommand) {
			spcmd = (ProcessCommand)command;
		    }

		    if (spcmd != null) {
			result = findTransformItem(spcmd);

			if (result != null) {
			    return result;
			}
		    }
		}
	    }
	}
	
	return result;
    }

    //////////

    private static final String COMMON_OPTIONS =
	"-v|-vv|-vvv\n" +
	"    Turn verbosity on. The more Vs, the more verbose.\n" +
	"-auth credentials\n" +
	"    Specify non-interactive authentication credentials.\n" +
	"    Please refer to the documentation for more info.";

    private void info(String message, int level) {
	// Output goes to stdout with the tool prefix only when level is at most verbosity. At the
	// default verbosity of 0, nothing at level 1 or above is shown.
	if (level <= verbosity) {
	    System.out.println("xxetool: " + message);
	}
    }

    private static void warning(String message) {
	// Warnings and errors go to stderr whatever the verbosity.
	System.err.println("xxetool: warning: " + message);
    }

    private static void error(String message) {
	System.err.println("xxetool: *** error: " + message);
    }

    private static void fatalError(String message) {
	// After printing, the process exits with status 2, which keeps fatal failures apart from usage
	// errors (1) and -diff differences (3).
	error(message);
	System.exit(2);
    }
}
