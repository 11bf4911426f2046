/*
 * Runs a headless batch conversion: it parses the command line, starts the application framework
 * with GUI and interactive features turned off, opens one XML document and runs a named process
 * command on it, or with -l prints the configuration and class path instead. initialize calls
 * parseArgs before super.initialize, and the framework then calls back into the overridden hooks
 * for preferences, networking, authentication, GUI parts and error reporting before
 * processCommandLine dispatches to listEnv or run. The fields filled by parseArgs are the state
 * shared across this sequence: authenticatorModules is read during networking setup, and the
 * command name, document URL, arguments, resources, style sheet and parameters are read by run.
 * The process ends through System.exit, with 1 for usage errors, 2 for fatal errors and 0 after a
 * normal run.
 */
package com.obdelio.xmleditapp.convert;

import com.obdelio.netutil.AuthenticatorList;
import com.obdelio.netutil.AuthenticatorModuleImpl;
import com.obdelio.netutil.NetDefaults;
import com.obdelio.netutil.SimpleAuthenticatorModule;
import com.obdelio.netutil.URLStreamHandlerFactoryList;
import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.util.Preferences;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmleditapp.cmd.process.ProcessCommand;
import com.obdelio.xmleditapp.cmd.process.ProcessCommandItem;
import com.obdelio.xmleditapp.cmd.process.SubProcessItem;
import com.obdelio.xmleditapp.cmd.process.TransformItem;
import com.obdelio.xmleditapp.edition.Edition;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.ConfigCustomizations;
import com.obdelio.xmleditapp.kit.Editor;
import com.obdelio.xmleditapp.kit.InitErrors;
import com.obdelio.xmleditapp.kit.OpenedDocument;
import com.obdelio.xmleditapp.kit.SavedDocument;
import com.obdelio.xmleditapp.kit.part.HelperApplicationsOptionsPart;
import com.obdelio.xmleditapp.vdrive.URLStreamHandlerFactoryImpl;

import java.awt.Component;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implements Console, so the instance itself is handed to ProcessCommand.execute in run and
 * receives the command's messages through showMessage.
 */
public class ConvertDoc extends App implements Console {
    /**
     * Reads two optional entries from the startup parameter map; either may be absent, which
     * leaves the matching field null.
     */
    public ConvertDoc(Map<String, Object> params) {
        super(params);

        guiSpecLocation = (String) params.get("guiSpecLocation");
        if (guiSpecLocation != null)
            initGUISpecLocation(guiSpecLocation);

        // When this is null, there is no customizations directory, and no preferences file is
        // loaded unless the user preferences system property is set.
        userPreferencesDirectory = (File) params.get("userPreferencesDirectory");
    }

    /**
     * May only be called before initialization has started (state CREATED). Otherwise it throws
     * IllegalStateException, because the location is read during startup.
     */
    public void initGUISpecLocation(String guiSpecLocation) {
        if (state != State.CREATED)
            throw new IllegalStateException();

        this.guiSpecLocation = guiSpecLocation;
    }

    public String getGUISpecLocation() {
        return guiSpecLocation;
    }

    /**
     * The order is fixed: the arguments must be parsed before networking is set up, since -auth
     * modules are added to the authenticator list in doInitNetworking. The initialization ends in
     * processCommandLine, which lists the configuration or runs the process command, then exits.
     */
    @Override
    public void initialize(boolean synchronous) {
        // Restricted editions stop here with exit code 2, before any argument is parsed.
        if (Edition.IS_RESTRICTED_EDITION) {
            fatalError("convertdoc has been deactivated in\n" +
                       "Acme Editor Personal Edition.\n" +
                       "Please get an evaluation key from\n" +
                       "http://www.acme.example/editor/evaluate.html\n" +
                       "and install it in Personal Edition if you want\n" +
                       "to give this command-line utility a try.");
        }

        // Use the US locale for all message formatting, including the
        // messages output by third-party libraries.
        Locale.setDefault(Locale.US);

        // Bad arguments end the program here with exit code 1, before any configuration is loaded.
        parseArgs();

        // The caller's synchronous flag is ignored; startup always runs with true.
        super.initialize(true);
    }

    /**
     * Reached only when no configuration error was found: showConfigErrors exits otherwise. The
     * exit code is 0 only if no step has already called System.exit.
     */
    @Override
    protected void processCommandLine(boolean hasConfigErrors) {
        // With -l, parseArgs returns before reading a command and a document, so docURL and
        // commandName stay null and run must not be reached.
        if (listEnv)
            listEnv();
        else {
            // Code that loads classes through the thread's context class loader while the process
            // command runs then sees the same class path as this class.
            Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
            run();
        }

        // Reached only if listEnv or run returned normally; run leaves through fatalError on any
        // failure it detects.
        System.exit(0);
    }

    /**
     * Set by -l; selects listEnv instead of run.
     */
    private boolean listEnv;
    /**
     * The document to convert; null when -l was given.
     */
    private URL docURL;
    /**
     * Process command arguments in command-line order, one slot per -s or -u pair, passed to
     * execute as the values of %0, %1 and so on.
     */
    private String[] arguments;
    /**
     * Flat list of name/value pairs from -r and -ru: even indexes hold names and odd indexes hold
     * values.
     */
    private ArrayList<String> processResources = new ArrayList<String>();
    /**
     * Set by -t; replaces the style sheet of the first transform item that findTransformItem
     * finds.
     */
    private URL styleSheetURL;
    /**
     * Flat name/value pairs from -p and -pu, in the same even/odd layout as processResources, so
     * its size is always even.
     */
    private ArrayList<String> parameters = new ArrayList<String>();
    private String commandName;
    /**
     * Set by -v; when false, info and showMessage print nothing.
     */
    private boolean verbose;
    /**
     * Set by -d; switches on the process command's debug mode in run.
     */
    private boolean debug;

    private String guiSpecLocation;
    private File userPreferencesDirectory;

    /**
     * Modules built from -auth credentials; parseArgs fills this list and doInitNetworking appends
     * them after the preference-based module.
     */
    private ArrayList<SimpleAuthenticatorModule> authenticatorModules = new ArrayList<>();
    private AuthenticatorList authenticatorList;

    /**
     * Runs after the GUI parts and bindings are set up, before plug-ins and configurations load.
     */
    @Override
    protected void initAuthentication() {
        // The framework's interactive authenticator is reconfigured here rather than replaced.
        AuthenticatorModuleImpl m = getInteractiveAuthenticator();

        // From now on, disable interactive authentication.
        m.setDialogParent(null);
        // A batch run has no window in which to show a login dialog, so the dialog parent is
        // cleared and prompting is turned off.
        m.setInteractive(false);
        // But still allow user interaction by default on URL connections.
        URLConnection.setDefaultAllowUserInteraction(true);
    }

    /**
     * Networking is set up after the preferences and before configurations and plug-ins load, so
     * remote configuration URLs can use virtual drive handlers and -auth credentials.
     */
    @Override
    protected void doInitNetworking() {
        // A list of factories is installed even though only one factory is added here.
        URLStreamHandlerFactoryList streamHandlers =
            new URLStreamHandlerFactoryList();

        // convertdoc supports virtual drive URLs.
        streamHandlers.add(new URLStreamHandlerFactoryImpl());
        NetDefaults.setURLStreamHandlerFactory(streamHandlers);

        // First module: the passwords stored in the passwords preference, or null when that
        // preference is absent.
        AuthenticatorModuleImpl m = new AuthenticatorModuleImpl();
        m.setPasswords(preferences.getString("passwords", null));

        authenticatorList = new AuthenticatorList();
        authenticatorList.add(m);

        // Appends the -auth modules in command-line order, so the list holds one module more than
        // the number of -auth options; two -auth options, for example, give three modules.
        for (int i = 0, size = authenticatorModules.size(); i < size; ++i) {
            authenticatorList.add(authenticatorModules.get(i));
        }

        NetDefaults.setAuthenticator(authenticatorList);
    }

    @Override
    protected Preferences createPreferences() {
        File file = null;

        // The system property takes precedence over the directory given at startup; an empty
        // property value counts as unset.
        String loc = System.getProperty("XXE_USER_PREFERENCES");
        if (loc != null && loc.length() > 0)
            file = new File(loc);
        else if (userPreferencesDirectory != null)
            file = new File(userPreferencesDirectory, "preferences.properties");

        Preferences p = new Preferences();
        // A missing file, or a path that is not a regular file, leaves the preferences empty apart
        // from the overrides below.
        if (file != null && file.isFile())
            p.load(file);

        // convertdoc is a batch program: turn off interactive features.
        p.putBoolean("singleInstance", false);
        // These puts come after the load, so they override the user's file; a saved lockMode, for
        // example, is always replaced by none.
        p.putBoolean("infoAboutReadOnlyInclusions", false);
        p.putString("autoSpellCheck", "never");
        p.putBoolean("lockLocalDocuments", false);
        p.putString("lockMode", "none");

        return p;
    }

    /**
     * Customizations are used only when the custom subdirectory exists and is both readable and
     * writable; otherwise null is returned, as it is when no preferences directory was given.
     */
    protected ConfigCustomizations createConfigCustomizations() {
        if (userPreferencesDirectory != null) {
            final File dir = new File(userPreferencesDirectory, "custom");
            if (dir.isDirectory() && dir.canRead() && dir.canWrite())
                return new ConfigCustomizations(dir);
        }
        return null;
    }

    @Override
    protected void initGUI(InitErrors guiErrors) {
        // Only this options part is registered; no window or other GUI part is created.
        addPart(new HelperApplicationsOptionsPart(),
                "helperApplicationsOptionsPart");
    }

    @Override
    protected void showConfigErrors(InitErrors... sections) {
        // Concatenates every non-empty section and then exits with code 2; empty sections add
        // nothing, so if all of them are empty the message is empty but the program still exits.
        StringBuilder b = new StringBuilder();

        for (InitErrors errors : sections) {
            if (!errors.isEmpty()) {
                b.append(errors.title);
                b.append(":\n");
                // Each section prints as a title line, then one '- key' line per source and one
                // '-- message' line per error, followed by a blank line.
                appendErrors(errors.errors, b);
                b.append('\n');
            }
        }

        fatalError(b.toString());
    }

    /**
     * Walks the map in its own iteration order; an entry with an empty list still prints its key
     * line.
     */
    private final static void appendErrors(Map<Object,List<String>> rawErrors,
                                           StringBuilder b) {
        for (Map.Entry<Object,List<String>> entry : rawErrors.entrySet()) {
            Object key = entry.getKey();
            List<String> errors = entry.getValue();

            b.append("- ");
            b.append(key.toString());
            b.append('\n');

            for (int i = 0, size = errors.size(); i < size; ++i) {
                String e = errors.get(i);
                b.append("-- ");
                b.append(e);
                b.append('\n');
            }
        }
    }

    /**
     * The document and editor registry below tracks nothing: adders and removers are empty, and
     * getters return empty arrays or null.
     */
    @Override
    public void addOpenedDocument(OpenedDocument d, Object settings) {
    }

    @Override
    public Object getOpenedDocumentSettings(OpenedDocument d) {
        return null;
    }

    @Override
    public void removeOpenedDocument(OpenedDocument d) {
    }

    @Override
    public OpenedDocument [] getOpenedDocuments() {
        return new OpenedDocument[0];
    }

    @Override
    public void addEditor(Editor editor, Object settings) {
    }

    @Override
    public void removeEditor(Editor editor) {
    }

    @Override
    public Editor [] getEditors() {
        return new Editor[0];
    }

    @Override
    public void setActiveEditor(Editor editor) {
    }

    @Override
    public Editor getActiveEditor() {
        return null;
    }

    @Override
    public Component getDialogParent() {
        return null; // Non-interactive authentication only.
    }

    /**
     * There is no status window: status messages are printed by doShowStatus.
     */
    @Override
    public Component getStatusComponent() {
        return null;
    }

    /**
     * There is no cursor to change in batch mode.
     */
    @Override
    public void waitCursor(boolean wait) {
    }

    @Override
    protected void doShowStatus(String msg) {
        // Null or empty messages are dropped; the others are printed only in verbose mode, through
        // info.
        if (msg != null && msg.length() > 0)
            info(msg);
    }

    // ---------------------------------------------------------------------
    // Command-line arguments
    // ---------------------------------------------------------------------

    private void parseArgs() {
        // Parsing runs in two phases: options before the command name, then the command name, the
        // document and its -s/-u arguments.
        String[] commandLineArguments = (String[]) appSpecs.get("commandLineArguments");
        int n = commandLineArguments.length;

        int i = 0;
        // Phase one consumes options until it reaches the first argument that does not start with
        // '-', which is left at index i as the command name.
        while (i < n) {
            String arg = commandLineArguments[i];

            if ("-p".equals(arg) || "-pu".equals(arg)) {
                // Needs both a name and a value: with -p at index i, i+1 holds the name and i+2
                // the value.
                if (i+2 >= n)
                    usage("too few arguments");

                String value = commandLineArguments[i+2];

                if ("-pu".equals(arg)) {
                    // -pu converts the value with toURL, which requires a non-URL value to name an
                    // existing file; usage exits when it does not.
                    URL url = toURL(value, true);
                    if (url == null)
                        usage("'" + value + "' not a file or URL");

                    value = url.toExternalForm();
                }

                parameters.add(commandLineArguments[i+1]);
                parameters.add(value);

                // Skips the name and the value; the ++i at the end of the loop skips the option
                // itself, so -p at index 0 moves i to 3.
                i += 2;
            } else if ("-t".equals(arg)) {
                if (i+1 >= n)
                    usage("too few arguments");

                styleSheetURL = toURL(commandLineArguments[i+1], true);
                if (styleSheetURL == null)
                    usage("'" + commandLineArguments[i+1] + "' not a file or URL");

                ++i;
            } else if ("-r".equals(arg) || "-ru".equals(arg)) {
                if (i+2 >= n)
                    usage("too few arguments");

                String name = commandLineArguments[i+1];
                // Names must be XML name tokens; the value is trimmed and must not be empty.
                if (! XMLText.isNmtoken(name))
                    usage("'" + name + "' not a resource name");

                String value = commandLineArguments[i+2].trim();
                if (value.length() == 0)
                    usage("resource value cannot be empty");

                if ("-ru".equals(arg)) {
                    URL url = toURL(value, true);
                    if (url == null)
                        usage("'" + value + "' not a file or URL");

                    value = url.toExternalForm();
                }

                processResources.add(name);
                processResources.add(value);

                i += 2;
            } else if ("-v".equals(arg))
                verbose = true;
            else if ("-d".equals(arg))
                debug = true;
            else if ("-l".equals(arg))
                listEnv = true;
            else if ("-auth".equals(arg)) {
                if (i+1 >= n)
                    usage("too few arguments");

                // The constructor of the module parses the credentials string; a parse failure is
                // reported as a usage error.
                try {
                    authenticatorModules.add(
                        new SimpleAuthenticatorModule(commandLineArguments[i+1]));
                } catch (IllegalArgumentException e) {
                    usage("cannot decode and parse credentials '" +
                          commandLineArguments[i+1] + "'");
                }

                ++i;
            } else {
                // A leading '-' here marks an unrecognised option; any other argument ends option
                // parsing.
                if (arg.startsWith("-"))
                    usage("'" + arg + "' unknown option");

                break;
            }

            ++i;
        }

        // -l needs no command or document, so parsing stops here and any remaining arguments are
        // ignored.
        if (listEnv)
            return;

        // A command name and a document location must both follow the options.
        if (i+1 >= n)
            usage("too few arguments");

        commandName = commandLineArguments[i];

        String docLocation = commandLineArguments[i+1];

        // Phase two: everything after the document must be -s or -u option/value pairs.
        i += 2;
        if (n > i) {
            // One slot per pair; four remaining arguments, for example, give two slots.
            arguments = new String[(n-i)/2];

            int k = 0;
            while (i < n) {
                String option = commandLineArguments[i];

                if ("-s".equals(option) || "-u".equals(option)) {
                    if (i+1 >= n)
                        usage("too few arguments");

                    String arg;
                    if ("-u".equals(option)) {
                        // Unlike the other URL options, -u passes false, so a non-URL argument is
                        // converted even when no such file exists, and a directory name is
                        // accepted as well.
                        URL url = toURL(commandLineArguments[i+1], false);
                        if (url == null)
                            usage("'" + commandLineArguments[i+1] + "' not a file or URL");

                        arg = url.toExternalForm();
                    } else // "-s"
                        arg = commandLineArguments[i+1];

                    arguments[k++] = arg;

                    i += 2;
                } else {
                    // usage exits, so the loop never comes back to the same index without
                    // advancing.
                    usage("'" + option + "' unknown option");
                }
            }
        } else
            arguments = new String[0];

        // The document location is converted last, after all other arguments are validated; it
        // must be a URL or an existing regular file.
        docURL = toURL(docLocation, true);
        if (docURL == null)
            usage("'" + docLocation + "' not a file or URL");
    }

    /**
     * Tries the string as a URL first and treats it as a file path only on MalformedURLException:
     * a string with a protocol prefix is used as is, while a plain name such as doc.xml goes
     * through FileUtil.fileToURL, or gives null when checkExists is set and no such regular file
     * exists.
     */
    private final static URL toURL(String location, boolean checkExists) {
        URL url = null;
        try {
            url = new URL(location);
        } catch (MalformedURLException e) {
            // Ok, not an URL (drive letter under Windows, UNIX-style
            // absolute filename, etc).
        }

        if (url == null) {
            File file = new File(location);
            // Directories fail the isFile check, so with checkExists a directory also yields null.
            if (checkExists && ! file.isFile())
                url = null;
            else
                url = FileUtil.fileToURL(file);
        }

        return url;
    }

    /**
     * Prints the optional message, then the full usage text to standard error, and exits with
     * status 1; it never returns, and callers rely on that to skip their remaining checks.
     */
    private static void usage(String msg) {
        if (msg != null)
            error(msg);

        System.err.println(
"usage: convertdoc -l |\n"+
"convertdoc [-t XSLT_stylesheet_file_or_URL]?\n" +
"   [-r|-ru resource_name resource_value]*\n" +
"   [-p XSLT_stylesheet_param_name XSLT_stylesheet_param_value]*\n" +
"   [-auth credentials]* [-v]? [-d]?\n" +
"   process_command_name doc_file_or_URL\n" +
"   [-s|-u process_command_arg]*\n" +
"\n" +
"Converts XML document doc_file_or_URL using process command\n" +
"called process_command_name, found in any of the XXE\n" +
"configuration files scanned during the startup of convertdoc.\n" +
"\n" +
"Options:\n" +
"-l\n" +
"    Print XXE configuration and exit.\n" +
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
"Advanced options:\n" +
"-auth credentials\n" +
"    Specify non-interactive authentication credentials.\n" +
"    Please refer to the documentation for more info.\n" +
"-v\n" +
"    Turn verbosity on.\n" +
"-d\n" +
"    Debug process command. That is, do not delete\n" +
"    the temporary xxeNNNN directory created by the process\n" +
"    command when processing is finished.");

        System.exit(1);
    }

    // ---------------------------------------------------------------------
    // convertdoc -l
    // ---------------------------------------------------------------------

    private void listEnv() {
        // The startup specification must supply all six arrays, which may be empty, since none of
        // them is checked for null.
        URL[] configurationURLs = (URL[]) appSpecs.get("configurationURLs");
        URL[] xmlCatalogURLs = (URL[]) appSpecs.get("xmlCatalogURLs");
        String[] drivePluginClassNames = (String[]) appSpecs.get("drivePluginClassNames");
        String[] foProcessorPluginClassNames = (String[]) appSpecs.get("foProcessorPluginClassNames");
        String[] imageToolkitPluginClassNames = (String[]) appSpecs.get("imageToolkitPluginClassNames");
        // The spell checker plug-ins find their dictionaries themselves.
        String[] spellCheckerPluginClassNames = (String[]) appSpecs.get("spellCheckerPluginClassNames");

        // Each section is printed only when it is non-empty, and sections after this one start
        // with a blank line.
        if (configurationURLs.length > 0) {
            System.out.println("Configurations:");
            for (int i = 0; i < configurationURLs.length; ++i) {
                System.out.print("  ");
                System.out.println(configurationURLs[i]);
            }
        }

        if (xmlCatalogURLs.length > 0) {
            System.out.println("\nXML catalogs:");
            for (int i = 0; i < xmlCatalogURLs.length; ++i) {
                System.out.print("  ");
                System.out.println(xmlCatalogURLs[i]);
            }
        }

        if (drivePluginClassNames.length > 0) {
            System.out.println("\nVirtual drive plug-ins:");
            for (int i = 0; i < drivePluginClassNames.length; ++i) {
                System.out.print("  ");
                System.out.println(drivePluginClassNames[i]);
            }
        }

        if (foProcessorPluginClassNames.length > 0) {
            System.out.println("\nFO processor plug-ins:");
            for (int i = 0; i < foProcessorPluginClassNames.length; ++i) {
                System.out.print("  ");
                System.out.println(foProcessorPluginClassNames[i]);
            }
        }

        if (imageToolkitPluginClassNames.length > 0) {
            System.out.println("\nImage toolkit plug-ins:");
            for (int i = 0; i < imageToolkitPluginClassNames.length; ++i) {
                System.out.print("  ");
                System.out.println(imageToolkitPluginClassNames[i]);
            }
        }

        if (spellCheckerPluginClassNames.length > 0) {
            System.out.println("\nSpell checker plug-ins:");
            for (int i = 0; i < spellCheckerPluginClassNames.length; ++i) {
                System.out.print("  ");
                System.out.println(spellCheckerPluginClassNames[i]);
            }
        }

        if (guiSpecLocation != null)
            System.out.println("\nGUI specification: " + guiSpecLocation);

        ClassLoader cl = getClass().getClassLoader();
        // The class path is listed only when this class was loaded by a URLClassLoader.
        if (cl instanceof URLClassLoader) {
            URL [] urls = ((URLClassLoader) cl).getURLs();
            if (urls != null && urls.length > 0) {
                System.out.println("\nClass path:");
                for (int i = 0; i < urls.length; ++i) {
                    System.out.print("  ");
                    System.out.println(urls[i]);
                }
            }
        }
    }

    // ---------------------------------------------------------------------
    // convertdoc process_command doc
    // ---------------------------------------------------------------------

    private void run() {
        // Both steps must return true; open is skipped when opening fails, and either failure
        // exits with code 2.
        OpenedDocument d = createOpenedDocument();
        if (! (d.opening(docURL, true) &&
               d.open(docURL, true)))
            fatalError("cannot open '" + docURL + "'");

        Document doc = d.getDocument();

        // The command must exist under that name and must be a ProcessCommand; both checks exit
        // with code 2.
        Command command = Commands.getCommand(commandName);
        if (command == null)
            fatalError("command '" + commandName + "' not found");
        if (! (command instanceof ProcessCommand))
            fatalError("command '" + commandName + "' is not a process command");

        ProcessCommand processCommand = (ProcessCommand) command;
        // Debug mode is only ever switched on here; without -d the command keeps its own setting.
        if (debug)
            processCommand.setDebug(true);

        // The resources are published as system properties before execute runs.
        useCustomProcessResources(commandName);

        int np = parameters.size();
        // The transform item is looked up only when -t or -p options were given.
        if (np > 0 || styleSheetURL != null) {
            TransformItem item = findTransformItem(processCommand);
            if (item == null) {
                fatalError("cannot apply -t and/or -p options: process command '" +
                           commandName + "' (and, recursively, all its <subProcess> children)" +
                           " has no <transform> child element");
            }

            if (styleSheetURL != null)
                item.setStyleSheet(styleSheetURL.toExternalForm());

            if (np > 0) {
                String [] newParams;

                // Existing parameters come first and command-line ones after them, so old [a,1]
                // plus -p b 2 gives [a,1,b,2]; a repeated name is appended, not merged.
                String [] oldParams = item.getParameters();
                if (oldParams != null && oldParams.length > 0) {
                    newParams = new String[oldParams.length + np];

                    int k = 0;
                    for (int i = 0; i < oldParams.length; i += 2) {
                        newParams[k++] = oldParams[i];
                        newParams[k++] = oldParams[i+1];
                    }

                    for (int i = 0; i < np; i += 2) {
                        newParams[k++] = parameters.get(i);
                        newParams[k++] = parameters.get(i+1);
                    }
                } else {
                    newParams = new String[np];
                    parameters.toArray(newParams);
                }

                item.setParameters(newParams);
            }
        }

        // A non-null return is an error message, and it ends the program with code 2.
        String error = processCommand.execute(doc, arguments, null, this);
        if (error != null)
            fatalError(error);
    }

    @Override
    public OpenedDocument createOpenedDocument() {
        return new OpenedDocument(this) {
            @Override
            protected SavedDocument createSavedDocument(URL url) {
                return null;
            }
        };
    }

    /**
     * Each pair becomes the system property command.resource.name; for example, command convert
     * with -r css style.css sets convert.resource.css to style.css.
     */
    private void useCustomProcessResources(String command) {
        for (int i = 0, n = processResources.size(); i < n; i += 2) {
            String name = processResources.get(i);
            String value = processResources.get(i+1);

            StringBuilder b = new StringBuilder(command);
            b.append(".resource.");
            b.append(name);

            System.setProperty(b.toString(), value);
        }
    }

    /**
     * Depth-first search: a direct transform item wins, and only when there is none are
     * sub-process commands searched, in item order and recursively, returning the first hit.
     */
    private final static TransformItem findTransformItem(ProcessCommand command) {
        TransformItem transformItem = null;

        ProcessCommandItem [] items = command.getItems();
        for (int i = 0; i < items.length; ++i) {
            if (items[i] instanceof TransformItem) {
                transformItem = (TransformItem) items[i];
                break;
            }
        }

        if (transformItem == null) {
            // No <transform> child element in this process command.
            // Look into the commands of its <subProcess> child elements.

            for (int i = 0; i < items.length; ++i) {
                if (items[i] instanceof SubProcessItem) {
                    SubProcessItem subProcessItem = (SubProcessItem) items[i];
                    ProcessCommand subProcessCommand = null;

                    Command cmd =
                        Commands.getCommand(subProcessItem.getCommandName());
                    // Sub-process names that resolve to no command, or to a command that is not a
                    // process command, are skipped.
                    if (cmd != null && cmd instanceof ProcessCommand)
                        subProcessCommand = (ProcessCommand) cmd;

                    if (subProcessCommand != null) {
                        transformItem = findTransformItem(subProcessCommand);
                        if (transformItem != null)
                            break;
                    }
                }
            }
        }

        return transformItem;
    }

    @Override
    public void showMessage(String msg, MessageType type) {
        // Without -v every message is dropped; with it, warnings and errors get a prefix and other
        // message types get none.
        if (verbose) {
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

            info(prefix + msg);
        }
    }

    /**
     * Verbose output goes to standard output with a program prefix, while errors and warnings go
     * to standard error regardless of -v.
     */
    private void info(String msg) {
        if (verbose)
            System.out.println("convertdoc: " + msg);
    }

    private static void warning(String msg) {
        System.err.println("convertdoc: warning: " + msg);
    }

    private static void error(String msg) {
        System.err.println("convertdoc: *** error: " + msg);
    }

    /**
     * Exit status 2 marks runtime failures, as distinct from 1 for usage errors and 0 for success.
     */
    private static void fatalError(String msg) {
        error(msg);
        System.exit(2);
    }
}
