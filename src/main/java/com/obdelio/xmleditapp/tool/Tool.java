/*
 * Runs the XML editor's application core without a GUI, as a command-line tool with two
 * operations. "convert" executes a configured process command on a document. "compare" turns
 * revision or serial-number support on or off in documents, compares documents or directory trees,
 * or merges several revisions into one file. initialize runs the inherited setup steps, with
 * editor and window hooks reduced to no-ops, then calls processCommandLine. processCommandLine
 * strips the Advanced Options, and parseArgs hands the rest to parseConvertArgs or
 * parseCompareArgs, which fill option fields and shorten commandLineArguments to the operands.
 * Exactly one of showHelp, diffSupport, compare, addRevisions or run is then chosen by which field
 * was set. Usage errors exit with 1, fatal errors with 2, -diff with 3 when documents differ, and
 * success with 0.
 */
package com.obdelio.xmleditapp.tool;

import com.obdelio.foprocessor.FOProcessors;
import com.obdelio.guiutil.Alert;
import com.obdelio.netutil.AuthenticatorModuleImpl;
import com.obdelio.util.Base64;
import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.util.Preferences;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.save.SaveDocument;
import com.obdelio.xmledit.cmd.RegisterAll;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.gadget.Binding;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.view.BindingSpec;
import com.obdelio.xmleditapp.app.StandAloneApp;
import com.obdelio.xmleditapp.cmd.diff.Diff;
import com.obdelio.xmleditapp.cmd.diff.DiffException;
import com.obdelio.xmleditapp.cmd.diff.DiffSupport;
import com.obdelio.xmleditapp.cmd.diff.RemarkInfo;
import com.obdelio.xmleditapp.cmd.diff.Revisions;
import com.obdelio.xmleditapp.cmd.diff.SerialNumber;
import com.obdelio.xmleditapp.cmd.diff.vcdiff.ByteAccess;
import com.obdelio.xmleditapp.cmd.diff.vcdiff.VcdiffEncoder;
import com.obdelio.xmleditapp.cmd.process.ProcessCommand;
import com.obdelio.xmleditapp.cmd.process.ProcessCommandItem;
import com.obdelio.xmleditapp.cmd.process.SubProcessItem;
import com.obdelio.xmleditapp.cmd.process.TransformItem;
import com.obdelio.xmleditapp.config.CommandInfo;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppDocumentLoader;
import com.obdelio.xmleditapp.kit.Editor;
import com.obdelio.xmleditapp.kit.InitErrors;
import com.obdelio.xmleditapp.kit.OpenedDocument;
import com.obdelio.xmleditapp.kit.SavedDocument;
import com.obdelio.xmleditapp.kit.part.HelperApplicationsOptionsPart;

import java.awt.Component;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Class implementing xxetool.
 */
public final class Tool extends StandAloneApp implements Console
{    
    // Command-line arguments left after skipping the Advanced Options.
    // Shortened again after parsing the operation options.
    private String[] commandLineArguments;

    // 0: quiet, 1: -v, 2: -vv, 3: -vvv.
    private int verbosity;

    // Set when "convert" is given no process command and document:
    // "" lists the documented process commands, otherwise the name of
    // the process command whose usage is to be shown.
    private String showHelp;

    // Set via one of -r and -ru options.
    private ArrayList<String> processResources = new ArrayList<String>();

    // Set via -t option.
    private URL styleSheetURL;

    // Set via one or more -p or -pu options. The even (0, 2, ...) entries are 
    // parameter names and the odd (1, 3, ...) entries are parameter values.
    // For -pu, values are converted to absolute URLs.
    private ArrayList<String> parameters = new ArrayList<String>();

    // Set via -profile option. 
    private URL profilingURL;
    
    /**
     * Filled by parseConvertArgs: the process command name, the document it converts, and the
     * values passed to it as %0, %1, ... from the -s and -u options.
     */
    private String commandName;
    private URL docURL;
    private String[] arguments;

    // Set via -d option.
    private boolean debug;

    // Set via -fop option.    
    private boolean useFOP;

    // Set via one of -on, -off, -revon and -revoff options.    
    private String diffSupport;

    // Set via one of -cmp, -cmpx and -diff options.    
    private String compare; 

    // Set via -addrev option.
    private boolean addRevisions;

    private static final String COMMON_OPTIONS = 
        "-v|-vv|-vvv\n    Turn verbosity on. The more Vs, the more verbose.";
    
    
    /**
     * Fixes the US default locale and makes this class's loader the context class loader before
     * any other setup runs, then marks Alert as running in a console application.
     */
    public Tool(Map<String, Object> appSpecs)
    {
        super(appSpecs);

        // Force the default locale to US.
        Locale.setDefault(Locale.US);
        // Force the context classloader (just in case).
        Thread.currentThread().setContextClassLoader(Tool.class.getClassLoader());

        Alert.setConsoleApp(true);
    }

    /**
     * Supplies the DocLoader below in place of the inherited loader.
     */
    @Override protected AppDocumentLoader createDocumentLoader()
    {
        return new DocLoader(this);
    }
    
    private static final class DocLoader extends AppDocumentLoader
    {
        public DocLoader(App app)
        {
            super(app);
            // ORs the value 2 into the loadOptions inherited from AppDocumentLoader, keeping
            // whatever bits the base constructor set.
            loadOptions |= 2;
        }
    }

    @Override public void initialize(boolean synchronous)
    {
        // Runs only once: any state other than CREATED returns at once, so a second call neither
        // repeats setup nor parses the command line again.
        if (state != State.CREATED) {
            return;
        }

        initSystemProperties();
        initPreferences();
        applyGUIPreferences();
        initNetworking();
        initXMLCatalogs();
        initLoadDocument();
        initCommands();

        // Each of the three InitErrors collects its own titled section; configErrors is shared by
        // user configurations, bindings and configurations.
        InitErrors configErrors = 
            new InitErrors(InitErrors.sectionTitle("configErrors"));
        initUserConfigurations(configErrors);
        
        initBindingSpecs();

        InitErrors guiErrors = 
            new InitErrors(InitErrors.sectionTitle("guiErrors"));
        initGUI(guiErrors);
        initParts();

        initBindings(configErrors);
        initAuthentication();

        InitErrors pluginErrors = 
            new InitErrors(InitErrors.sectionTitle("pluginErrors"));
        initPlugins(pluginErrors);
        initConfigurations(configErrors);
        
        applyPreferences();

        // The returned flag makes processCommandLine exit with status 1 before any argument is
        // parsed.
        boolean hasConfigErrors = reportConfigErrors(configErrors, 
            guiErrors, pluginErrors);

        // Set before processCommandLine because that call ends the process through System.exit and
        // never returns here.
        state = State.INITIALIZED;

        processCommandLine(hasConfigErrors);
    }

    @Override protected void showConfigErrors(InitErrors... errors)
    {
        // Prints every error section on standard error rather than in a dialog.
        System.err.println(InitErrors.toString(errors));
    }
    
    // Preferences:
    
    @Override protected Preferences createPreferences()
    {
        // Starts from the inherited defaults, then overrides keys for unattended runs: no
        // automatic spell checking, no locking of local documents, no automatic diff support and
        // no warning about corrupted edit sessions.
        Preferences prefs = super.createPreferences();

        prefs.putBoolean("infoAboutReadOnlyInclusions", false);
        prefs.putString("autoSpellCheck", "never");
        prefs.putBoolean("lockLocalDocuments", false);
        prefs.putString("lockMode", "none");
        prefs.putString("autoDiffSupport", "false");
        prefs.putBoolean("warnAboutCorruptedEditSession", false);

        return prefs;
    }
    
    // Do nothing.
    @Override protected void applyLocalePreferences(Preferences prefs)
    {
        ;
    }
    
    @Override protected void applyGUIPreferences()
    {
        // Apply only the features preferences.
        applyFeaturesPreferences();
    }
        
    protected void initCommands()
    {
        // Registers two command sets, the xmledit one and the xmleditapp one; run and showHelp
        // later look commands up by name through Commands.
        RegisterAll.registerAll();
	com.obdelio.xmleditapp.cmd.RegisterAll.registerAll();
    }
    
    // Initialize Editor's binding specs.
    protected void initBindingSpecs()
    {
        // Empty specs and empty maps, so no key or mouse binding is defined for a tool without
        // editors.
        defaultBindingSpecs = new BindingSpec[0];
        reservedUserInput = new HashMap<>();
        commandToUserInput = new HashMap<>();
    }
    
    protected void initGUI(InitErrors errors)
    {
        // The entry is optional in appSpecs; each listed URL is used only to load opened-document
        // hooks, and failures are recorded in errors instead of being thrown.
        URL[] guiCustomizationURLs = (URL[])
            appSpecs.get("guiCustomizationURLs");

        if (guiCustomizationURLs != null) {
            for (URL url : guiCustomizationURLs) {
                addOpenedDocumentHooks(url, errors);
            }
        }

        // The only part this tool adds.
        addPart(new HelperApplicationsOptionsPart(), "helperApplicationsOptionsPart");
    }    

    // End of GUI.
    
    private void addOpenedDocumentHooks(URL url, InitErrors errors)
    {
        // Any exception from HookLoader.load, not just an I/O error, becomes an entry in errors
        // tied to the URL, so one bad URL does not stop the others from loading.
        try {
            HookLoader.load(url, this);
        } catch (Exception e) {
            errors.add(url, "cannot load openedDocumentHooks from \"" +
                URLUtil.toLabel(url) + "\": " + ThrowableUtil.reason(e));
        }
    }
    
    protected void initBindings(InitErrors errors)
    {
        // dummy
        defaultBindings = new Binding[0];
    }
    
    protected void initAuthentication()
    {
        // Null means there is no interactive authenticator and nothing changes; otherwise it loses
        // its dialog parent and is switched to non-interactive mode.
        AuthenticatorModuleImpl impl = getInteractiveAuthenticator();

        if (impl != null) {
            impl.setDialogParent(null);
            impl.setInteractive(false);
            // Static default that applies to every URLConnection created afterwards in this
            // process.
            URLConnection.setDefaultAllowUserInteraction(true);
        }
    }
    
    @Override protected void initSpellCheckerPlugins(InitErrors errors)
    {
        ; // do nothing
    }

    protected void processCommandLine(boolean hasConfigErrors)
    {
	// Configuration errors were already printed by reportConfigErrors; the tool refuses to run
	// with them and exits with 1.
	if (hasConfigErrors) {
	    System.exit(1);
	    return;
	}

        String[] args = (String[]) appSpecs.get("commandLineArguments");

        // Stays -1 when there are no arguments; otherwise skipAdvancedOptions returns how many
        // leading entries it consumed, and a negative count is treated as a usage error.
        int advancedOptionCount = -1;

        if (args != null && args.length > 0) {
            advancedOptionCount = skipAdvancedOptions(args);
            
            if (advancedOptionCount < 0) {
                opUsage();
                return;
            }
        }

        // When the Advanced Options take up every argument, the empty array makes parseArgs print
        // the usage; otherwise the array keeps what follows them, e.g. a count of 3 out of 6
        // arguments keeps the last 3, starting at the operation name.
        if (args == null || args.length == 0 ||
            (advancedOptionCount >= args.length)) // "xxetool [Advanced Options]"
        {
            commandLineArguments = new String[0];
        } else {
            // In any case allocate a new array since Advanced Options
            // may have been skipped.
            commandLineArguments = new String[args.length-advancedOptionCount];
            System.arraycopy(args, advancedOptionCount,
                commandLineArguments, 0, commandLineArguments.length);
        }

        parseArgs();

        // Only one action runs, chosen in this order of priority from the fields parseArgs set.
        if (showHelp != null) {
            showHelp(showHelp);
        } else if (diffSupport != null) {
            diffSupport(diffSupport);
        } else if (compare != null) {
            compare(compare); // no problem if this doesn't return
        } else if (addRevisions) {
            addRevisions();
        } else {
            run();
        }

	// Reached only when the chosen action returns normally, as run, diffSupport, and compare with
	// -cmp or -cmpx do on success.
	System.exit(0);
    }

    // Modal/AppDocument management:

    public OpenedDocument createOpenedDocument()
    {
        // Anonymous subclass with no saved-document support; openDocument uses it for documents
        // that are only read.
        return new OpenedDocument(this) {
            @Override protected SavedDocument createSavedDocument(URL url)
            { return null; }
        };
    }

    /**
     * The document and editor registry stays empty: nothing is recorded, the getters return empty
     * arrays or null, and activating an editor does nothing.
     */
    public void addOpenedDocument(OpenedDocument od, Object desc)
    {
        ; // do nothing
    }

    public Object getOpenedDocumentSettings(OpenedDocument od)
    {
        return null;
    }

    public void removeOpenedDocument(OpenedDocument od)
    {
        ; // do nothing
    }
    
    public OpenedDocument[] getOpenedDocuments()
    {
        return new OpenedDocument[0];
    }

    public void addEditor(Editor editor, Object desc)
    {
        ; // do nothing
    }

    public void removeEditor(Editor editor)
    {
        ; // do nothing
    }

    public Editor[] getEditors()
    {
        return new Editor[0];
    }

    public void setActiveEditor(Editor editor)
    {
        ; // dummy
    }

    // There is never an active Editor.
    public Editor getActiveEditor()
    {
        return null;
    }
    
    // Main Window:

    // Display the specified status message on the standard output
    // when verbosity is at its highest.
    protected void doShowStatus(String message)
    {
        // Null and empty messages are dropped; level 3 means only -vvv prints status messages.
        if (message != null && message.length() > 0) {
            info(message, 3);
        }
    }
    
    // Not useful in our case.
    public void setHelpId(Component component, String helpId)
    {
        ; // do nothing
    }
    
    public void waitCursor(boolean enabled)
    {
        ; // do nothing
    }
    
    // Not useful in our case.
    protected void showTitle(String title)
    {
        ; // do nothing
    }
    
    // Do nothing.
    public void storePreferences(Preferences prefs)
    {
        ; // do nothing
    }

    // Never store anything.
    public boolean storeCustomizedConfiguration(Configuration config)
    {
        return true; // success
    }
    
    // Do nothing.
    public void flushPreferences()
    {
        ; // do nothing
    }

    // xxetool usage:

    private void parseArgs()
    {
        // No operation word after the Advanced Options prints the general usage and exits with 1.
        if (commandLineArguments.length < 1) {
            opUsage();
        } else {
            String cmd = commandLineArguments[0];

            if ("convert".equals(cmd)) {
                parseConvertArgs();
            } else if ("compare".equals(cmd)) {
                parseCompareArgs();
            } else {
                opUsage(); // unknown operation
            }
        }
    }

    private static void opUsage()
    {
        // The usage text lists only the Advanced Options; every usage method ends the process, so
        // the statements that follow its calls are never reached.
        System.err.println("usage: xxetool [Advanced Option]* convert|compare Options\n" +
"----------------\n" +
"Advanced options\n" +
"----------------\n" +
"-putprefs property_file\n" +
"-putpref key value\n" +
"-delpref key\n" +
"\n" +
"-auth credentials");
        System.exit(1);
    }

    private void parseCompareArgs()
    {
        // Scans the options after "compare" until the first operation option or the first
        // non-option; an operation option breaks the loop so that its operands are never read as
        // options.
        final int nCommandLineArguments = commandLineArguments.length;
        int i;
        
        for (i = 1; i < nCommandLineArguments; ++i) {
            String arg = commandLineArguments[i];
            
            if ("-on".equals(arg) || "-off".equals(arg) ||
                "-revon".equals(arg) || "-revoff".equals(arg)) 
            {
                // -on and friends need at least one operand after them; compareUsage exits, so a
                // missing operand never falls through.
                if (i+1 >= nCommandLineArguments) {
                    compareUsage("too few arguments");
                }
                
                diffSupport = arg;
                break;
            }

            if ("-cmp".equals(arg) || "-cmpx".equals(arg) || "-diff".equals(arg)) {
                // -cmp, -cmpx and -diff need two operands, so index i+2 must exist.
                if (i+2 >= nCommandLineArguments) {
                    compareUsage("too few arguments");
                }
                
                compare = arg;
                break;
            }

            if ("-addrev".equals(arg)) {
                // -addrev needs the output file plus at least two revisions, so index i+3 must
                // exist; addRevisions asserts this count.
                if (i+3 >= nCommandLineArguments) {
                    compareUsage("too few arguments");
                }
                
                addRevisions = true;
                break;
            }

            if ("-v".equals(arg) || "-vv".equals(arg) || 
                "-vvv".equals(arg)) 
            {
                // The length minus one maps "-v" to 1, "-vv" to 2 and "-vvv" to 3.
                verbosity = arg.length() - 1;
                continue;
            }
            
            if (arg.startsWith("-")) {
                compareUsage("'" + arg + "', unknown option");
            }

            break; // arg = file_or_URL
        }

        // Steps over the operation option so that only its operands remain. Example:
        // {"compare","-v","-cmp","a.xml","b.xml"} breaks at i=2, i becomes 3, and
        // commandLineArguments becomes {"a.xml","b.xml"}.
        i += 1; // skip the operation option
        if (i >= nCommandLineArguments) {
            // A null message prints only the usage before exiting with 1.
            compareUsage(null);
        }

	String[] args = new String[nCommandLineArguments - i];
        System.arraycopy(commandLineArguments, i, args, 0, args.length);
        commandLineArguments = args;
    }

    private static void compareUsage(String msg)
    {
        // The optional message is printed as an error above the full usage; the method always
        // exits with 1.
        if (msg != null) {
            error(msg);
        }

        System.err.println("usage: xxetool [Advanced Option]* compare [Other Option]* Options\n" +
"-------\n" +
"Options\n" +
"-------\n" +
"-on [ file_or_URL ]+\n" +
"    Enable the comparison of revisions in all specified documents.\n" +
"    file_or_URL may specify a local directory, in which case\n" +
"    this directory is recursively traversed.\n" +
"-off [ file_or_URL ]+\n" +
"    Do not keep any information about revisions\n" +
"    in all specified documents.\n" +
"    Option -off implies option -revoff; no need to specify both.\n" +
"-revon [ file_or_URL ]+\n" +
"    Start storing all revisions in all specified documents.\n" +
"    Option -revon implies option -on; no need to specify both.\n" +
"-revoff [ file_or_URL ]+\n" +
"    Stop storing all revisions in all specified documents.\n" +
"\n" +
"-addrev out_file file_or_URL [ file_or_URL ]+\n" +
"    All specified file_or_URL files being revisions of the same\n" +
"    document, store in out_file all these revisions.\n" +
"    Specified file_or_URL files are automatically sorted by\n" +
"    their date.\n" +
"    File out_file is basically a copy of the most recent revision.\n" +
"\n" +
"-cmp file_or_URL1 file_or_URL2\n" +
"    Compare specified documents.\n" +
"    The arguments may specify two local directories, in which case\n" +
"    these directories are recursively traversed in parallel.\n" +
"-diff file_or_URL1 file_or_URL2\n" +
"    Same as -cmp except that changes are not detailed.\n" +
"    If one or more documents differ, xxetool simply exits\n" +
"    with a non-zero exit code.\n" +
"-------------\n" +
"Other options\n" +
"-------------\n" +
"-v|-vv|-vvv\n" +
"    Turn verbosity on. The more Vs, the more verbose.");
        System.exit(1);
    }

    private void parseConvertArgs()
    {
        // The option loop consumes -p/-pu and -r/-ru with two operands, -t and -profile with one,
        // and flags with none; it stops at the first non-option, which is taken as the process
        // command name.
        final int nCommandLineArguments = commandLineArguments.length;
        int i;
        
        for (i = 1; i < nCommandLineArguments; ++i) {
            String arg = commandLineArguments[i];

            if ("-p".equals(arg) || "-pu".equals(arg)) {
                if (i+2 >= nCommandLineArguments) {
                    convertUsage("too few arguments");
                }

                // The value, at i+2, is read before the name so that -pu can convert it; the name
                // at i+1 is added first, which keeps parameters in name/value order.
                String value = commandLineArguments[i+2];
                
                if ("-pu".equals(arg)) {
                    // For -pu, a value that is not a URL must name an existing file and is
                    // replaced by its absolute URL form.
                    URL url = toURL(value, true);
                    if (url == null) {
                        convertUsage("'" + value + "' not a file or URL");
                    }
                    value = url.toExternalForm();                    
                }

                parameters.add(commandLineArguments[i+1]); // name
                parameters.add(value);
                // Skips the name and the value; the loop's ++i then moves past the next option.
                i += 2;
            } else if ("-t".equals(arg)) {
                if (i+1 >= nCommandLineArguments) {
                    convertUsage("too few arguments");
                }

                styleSheetURL = toURL(commandLineArguments[i+1], true);
                if (styleSheetURL == null) {
                    convertUsage("'" + commandLineArguments[i+1] + 
                        "' not a file or URL");
                }
                i += 1;
            } else if ("-r".equals(arg) || "-ru".equals(arg)) {
                if (i+2 >= nCommandLineArguments) {
                    convertUsage("too few arguments");
                }
                
                String name = commandLineArguments[i+1];
                // The resource name must be an XML name token; useCustomProcessResources later
                // uses it inside a system property key.
                if (!XMLText.isNmtoken(name)) {
                    convertUsage("'" + name + "' not a resource name");
                }
                
                String value = commandLineArguments[i+2];
                // Surrounding whitespace is trimmed, so a value made only of blanks is rejected as
                // empty.
                value = value.trim();
                if (value.length() == 0) {
                    convertUsage("resource value cannot be empty");
                }
                
                if ("-ru".equals(arg)) {
                    URL url = toURL(value, true);
                    if (url == null) {
                        convertUsage("'" + value + "' not a file or URL");
                    }
                    value = url.toExternalForm();                    
                }

                processResources.add(name);
                processResources.add(value);

                i += 2;
            } else if ("-profile".equals(arg)) {
                if (i+1 >= nCommandLineArguments) {
                    convertUsage("too few arguments");
                }

                // The pre-increment consumes the operand here, so the loop's ++i moves on to the
                // next option.
                String str = commandLineArguments[++i];
                
                // "-" selects the sentinel URL, which run recognises by identity and turns into an
                // empty profile selection.
                if ("-".equals(str)) {
                    profilingURL = NOT_A_PROFILING_URL;
                } else {
                    String profile = null;

                    // The last '#' splits off the profile ID. Example: "p.profiles#draft" gives
                    // profile "draft" and str "p.profiles"; a trailing "#" leaves profile null, so
                    // no fragment is added.
                    int sharp = str.lastIndexOf('#');

                    if (sharp >= 0) {
                        profile = URIComponent.decode(
                            str.substring(sharp+1)).trim();
                        if (profile.length() == 0) {
                            profile = null;
                        }

                        // The fragment is added back to the URL below.
                        str = str.substring(0, sharp);
                    }

                    // The part before the fragment must resolve to a URL or an existing file; the
                    // fragment is then set on the resulting URL.
                    profilingURL = toURL(str, true);
                    if (profilingURL == null) {
                        convertUsage("'" + str + "' not a file or URL");
                    }
                    
                    if (profile != null) {
                        profilingURL = URLUtil.setFragment(profilingURL, profile);
                    }
                }
            } else if ("-d".equals(arg)) {
                debug = true;
            } else if ("-fop".equals(arg)) {
                useFOP = true;
            } else if ("-v".equals(arg) || "-vv".equals(arg) || 
                "-vvv".equals(arg))
            {
                verbosity = arg.length() - 1;
            } else if (arg.startsWith("-")) {
                convertUsage("'" + arg + "', unknown option");
            } else {
                break;
            }
        }
        
        // Only options were given, so showHelp is set to "" to list all documented process
        // commands.
        if (i == nCommandLineArguments) {
            // There were only Options.
            showHelp = "";
            return;
        }
        
        // A single word after the options is taken as a command name whose usage is wanted.
        if (i+1 == nCommandLineArguments) {
            // There were only Other Options followed by what seems to be
            // a command-name.
            showHelp = commandLineArguments[i];
            return;
        }

        // The name and the document operand are taken here; the document is resolved only after
        // the trailing process arguments have been checked.
        commandName = commandLineArguments[i];
        String str = commandLineArguments[i+1];

        i += 2;

        if (nCommandLineArguments > i) {
            // Each -s or -u takes two entries, so half of what remains is the number of slots.
            // Example: "-s a -u dir" is 4 entries, giving 2 slots, %0 = "a" and %1 = the URL of
            // dir.
            arguments = new String[(nCommandLineArguments-i) / 2];
            int j = 0;

            while (i < nCommandLineArguments) {
                String arg = commandLineArguments[i];
                
                if ("-s".equals(arg) || "-u".equals(arg)) {
                    if (i+1 >= nCommandLineArguments) {
                        convertUsage("too few arguments");
                    }

                    String value;
                    if ("-u".equals(arg)) {
                        // mustExist is false, so directories and files that do not exist yet are
                        // accepted as -u values.
                        URL url = toURL(commandLineArguments[i+1], false);
                        if (url == null) {
                            convertUsage("'" + commandLineArguments[i+1] + 
                                "' not a file or URL");
                        }
                        value = url.toExternalForm();
                    } else {
                        value = commandLineArguments[i+1];
                    }

                    arguments[j++] = value;
                    // Together with the i += 1 below, this skips both the option and its value.
                    i += 1;
                } else {
                    convertUsage("\"" + arg + "\", unknown option");
                }
                
                i += 1;
            }
        } else {
            // An empty array rather than null when the command gets no arguments.
            arguments = new String[0];
        }

        // A document operand that is not a URL must name an existing regular file.
        docURL = toURL(str, true);
        if (docURL == null) {
            convertUsage("'" + str + "' not a file or URL");
        }
    }

    // If arg is not a URL, it is taken as a file name. When 'mustExist' is
    // true, this file name is accepted only if it names an existing file.
    private static final URL toURL(String arg, boolean mustExist)
    {
        // Tries the argument as a URL first; when that fails or yields null, it is taken as a file
        // name.
        URL url = null;
        
        try {
            url =  URLUtil.createURL(arg);
        } catch (MalformedURLException e) {
            ;
        }

        if (url == null) {
            File file = new File(arg);

            // With mustExist, only regular files are accepted, so directories and missing files
            // give null.
            if (mustExist &&
                !file.isFile()) // false on e.g. UNIX "/dev/null"
            {
                url = null;
            } else {
                url = FileUtil.fileToURL(file);
            }
        }

        return url;
    }
    
    private static void convertUsage(String msg)
    {
        // The optional message is printed as an error above the full usage; the method always
        // exits with 1.
        if (msg != null) {
            error(msg);
        }

        System.err.println("usage: xxetool [Advanced Option]*  convert [Other Option]*\n" +
"   [-t XSLT_stylesheet_file_or_URL]?\n" +
"   [-r|-ru resource_name resource_value]*\n" +
"   [-p XSLT_stylesheet_param_name XSLT_stylesheet_param_value]*\n" +
"   process_command_name doc_file_or_URL\n" +
"   [-s|-u process_command_arg]*\n" +
"\n" +
"Converts XML document doc_file_or_URL using process command\n" +
"called process_command_name, found in any of the XXE\n" +
"configuration files scanned during the startup of xxetool.\n" +
"-------\n" +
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
"-------------\n" +
"Other options\n" +
"-------------\n" +
"-profile -|file_or_URL\n" +
"    Use this conditional processing (profiling) file.\n" +
"    This file may be a \".ditaval\" file or a \".profiles\" file\n" +
"    ending with a fragment (e.g. \"#my_profile\") specifying\n" +
"    the ID of the selected profile.\n" +
"    Specify \"-\" to suppress profiling.\n" +
"\n" +
"-d\n" +
"    Debug process command. That is, do not delete\n" +
"    the temporary xxeNNNN directory created by the process\n" +
"    command when processing is finished.\n" +
"\n" +
"-v|-vv|-vvv\n" +
"    Turn verbosity on. The more Vs, the more verbose.");
        System.exit(1);
    }

    // Diff support ('xxetool compare -on|-off|-revon|-revoff url1 url2 ...').

    private void diffSupport(String operation)
    {
	// Each operand is handled on its own: an unresolvable one is warned about and skipped, a local
	// directory is walked recursively, and anything else is processed as a document.
	int n = commandLineArguments.length;

        for (int i = 0; i < n; ++i) {
            String str = commandLineArguments[i];
            
            URL url = URLUtil.urlOrFile(str, false, true, null);
            if (url == null) {
                warning("skipping '" + str + "'");
                continue;
            }
            
            // Only file: URLs are checked for being directories; other URLs are always treated as
            // documents.
            if (URLUtil.isFileURL(url)) {
                File file = URLUtil.urlToFile(url);
                if (file != null && file.isDirectory()) {
                    diffSupport(operation, file);
                    continue;
                }
            }            
            
            // Operands named explicitly warn when their document cannot be loaded.
            diffSupport(operation, url, true);
        }
    }
    
    private void diffSupport(String operation, File dir)
    {
        // A null listing has already been warned about by listFiles, so that subtree is skipped.
        File[] docs = listFiles(dir);
	if (docs == null) {
            return;
        }

	for (File docFile : docs) {
            if (docFile.isDirectory()) {
                diffSupport(operation, docFile);
            } else {
                // Files found while walking a directory pass false, so those that fail to load are
                // skipped without a warning.
                diffSupport(operation, FileUtil.fileToURL(docFile), false);
            }
        }
    }

    private static File[] listFiles(File dir)
    {
        // File.listFiles returns null when the path is not a directory or cannot be read.
        File[] docs = dir.listFiles();

        if (docs == null) {
            warning("cannot list '" + dir + "'");    
        }

        return docs;
    }

    private void diffSupport(String operation, URL url, boolean warnIfFails)
    {
        // Built directly rather than through createOpenedDocument, whose override returns null
        // from createSavedDocument; this document is saved below.
        OpenedDocument od = new OpenedDocument(this);

        // opening must succeed before open is tried; if either returns false, nothing is changed
        // or saved.
        if (!od.opening(url, false) || !od.open(url, false)) {
            if (warnIfFails) {
                warning("cannot load '" + url + "'");
            }
            return;
        }

	Document doc = od.getDocument();
            
        boolean modified;

        // Each operation maps to one DiffSupport method that returns whether the document changed;
        // an unknown operation leaves it unchanged.
        if ("-on".equals(operation)) {
            modified = DiffSupport.doAddSerialNumbers(doc);
        } else if ("-off".equals(operation)) {
            modified = DiffSupport.doRemoveSerialNumbers(doc);
        } else if ("-revon".equals(operation)) {
            modified = DiffSupport.doAddRevisions(doc);
        } else if ("-revoff".equals(operation)) {
            modified = DiffSupport.doRemoveRevisions(doc);
        } else {
            modified = false;
        }

	// An unchanged document is not saved; the note is shown only from -vv.
	if (!modified) {
	    info("nothing to do for '" + url + "'", 2);
	    return;
        }

        // saving must succeed before save is attempted; a failure of either gives a warning, not
        // an exit.
        if (od.saving() && od.save()) {
            info("processed and saved '" + url + "'", 1);
        } else {
            warning("cannot save '" + url + "'");
        }
    }

    // Compare.

    private void compare(String operation)
    {
	// urlOrFile exits with status 2 on an operand that is neither a URL nor a file.
	URL url1 = urlOrFile(commandLineArguments[0]);
	URL url2 = urlOrFile(commandLineArguments[1]); // exits if invalid
        
        boolean directories = false;
        File dir1 = null, dir2 = null;

        // Directory mode needs two file URLs naming two directories; a file paired with a
        // directory is fatal, and a URL that cannot become a File makes both be treated as
        // documents.
        if (URLUtil.isFileURL(url1) && URLUtil.isFileURL(url2)) {
            boolean isDir1, isDir2;
            
            File fil1 = URLUtil.urlToFile(url1);
            File fil2 = URLUtil.urlToFile(url2);

            if (fil1 == null || fil2 == null) {
                isDir1 = isDir2 = false;
            } else {
                isDir1 = fil1.isDirectory();
                isDir2 = fil2.isDirectory();
                if (isDir1 != isDir2) {
                    fatalError("cannot compare a file to a directory");
                    return;
                }
            }
            
            if (isDir1) {
                directories = true; // isDir1 == isDir2
                dir1 = fil1;
                dir2 = fil2;
            }
        }
	
	// A null counter selects detailed output for -cmp and -cmpx; -diff gets a one-element array
	// used as a counter that the recursive calls all share.
	int[] differenceCount = 
            ("-cmp".equals(operation) || "-cmpx".equals(operation)) ? 
                null : new int[1];
        
        if (directories) {
            compare(dir1, dir2, "-cmpx".equals(operation), differenceCount);
        } else {
            compare(url1, url2, "-cmpx".equals(operation), differenceCount);
        }

        if (differenceCount != null) {
            // -diff ends here with 3 when any difference was counted and 0 otherwise; -cmp and
            // -cmpx return, and processCommandLine exits with 0 whatever they found.
            System.exit(differenceCount[0] > 0 ? 3 : 0);
        }
    }

    private static URL urlOrFile(String arg)
    {
	URL url = URLUtil.urlOrFile(arg, false, true, null);
        
        if (url == null) {
            fatalError("'" + arg + "', not a file or URL");
            return null;
        }
        
        return url;	
    }
    
    private void compare(File dir1, File dir2, boolean detailed, int[] differenceCount)
    {
	// Both listings are sorted, which allows a single merge-like pass; i2 is the first entry of
	// list2 not yet matched or reported.
	String[] list1 = listDirectory(dir1);
	String[] list2 = listDirectory(dir2);
        if (list1 == null || list2 == null) {
            return;
        }

        final int n1 = list1.length;
        final int n2 = list2.length;
	int i2 = 0;

        for (int i1 = 0; i1 < n1; ++i1) {
	    String name1 = list1[i1];
	    
	    boolean found = false;
	    int j;
	    
	    // search String name1 in list2
	    for (j = i2; j < n2; ++j) {
		if (name1.equals(list2[j])) {
		    found = true;
                    
                    // process entries located between i2 and j
                    for ( ; i2 < j; ++i2) {
                        System.out.println("'" + list2[i2] + "' only in '" + dir2 + "'");
                        if (differenceCount != null) {
                            differenceCount[0] += 1;
                        }
                    }
                    // process list2[j]
                    i2 += 1;
                    break;
		}
	    }
	    
	    File fil1 = new File(dir1, name1);
	    File fil2 = new File(dir2, name1);
	    if (!found) {
		System.out.println("'" + name1 + "' only in '" + dir1 + "'");
                if (differenceCount != null) {
                    differenceCount[0] += 1;
                }
	    } else if (fil1.isDirectory()) {
		// A name that is a directory on both sides is compared recursively with the same detail
		// flag and counter; a mismatch of kinds counts as one difference.
		if (fil2.isDirectory()) {
		    compare(fil1, fil2, detailed, differenceCount);
		} else {
		    System.out.println("'" + name1 + "' is a directory in '" + dir1 + "' and a file in '" + dir2 + "'");
                    if (differenceCount != null) {
                        differenceCount[0] += 1;
                    }
		}
	    } else {
		if (fil2.isDirectory()) {
		    System.out.println("'" + name1 + "' is a file in '" + dir1 + "' and a directory in '" + dir2 + "'");
                    if (differenceCount != null) {
                        differenceCount[0] += 1;
                    }
		} else {
                    // Two files are compared as documents; a file that cannot be loaded is
                    // reported by openDocument as an error and is not counted as a difference.
                    compare(FileUtil.fileToURL(fil1),
                            FileUtil.fileToURL(fil2), 
                            detailed,
                            differenceCount);
		}
	    }
	}
	
	// Entries of list2 after the last match exist only in dir2.
	while (i2 < n2) {
	    System.out.println("'" + list2[i2] + "' only in '" + dir2 + "'");
            if (differenceCount != null) {
                differenceCount[0] += 1;
            }
            i2 += 1;
        }
    }

    private static String[] listDirectory(File dir)
    {
	// File.list returns null when the path is not a directory or cannot be read.
	String[] list = dir.list();
	
	if (list == null) {
	    warning("cannot list '" + dir + "'");
	    return null;
	}
	
	// The sort is what the merge in compare(File, File, ...) relies on.
	if (list.length > 1) {
	    Arrays.sort(list);
        }
	
	return list;
    }
    
    private void compare(URL url1, URL url2, boolean detailed, int[] differenceCount)
    {
	// Non-fatal: a document that fails to load prints an error and skips this pair, so a directory
	// comparison goes on with the next entry.
	Document doc1 = openDocument(url1, false);
	if (doc1 == null) {
	    return;
	}
	
	Document doc2 = openDocument(url2, false);
	if (doc2 == null) {
	    return;
	}
	
	info("comparing '" + URLUtil.toLabel(url1) + "' to '" + 
            URLUtil.toLabel(url2) + "'...", 1); 

	long tstart = System.currentTimeMillis();
	
	ArrayList changes = new ArrayList();
	try {
	    // Diff fills changes; a DiffException is reported as an error and the pair is neither
	    // printed as differing nor counted.
	    new Diff().diff(doc1, doc2, changes);
	} catch (DiffException e) {
	    error("cannot compare '" + URLUtil.toLabel(url1) + "' to '" + 
                URLUtil.toLabel(url2) + "': " + ThrowableUtil.reason(e));
	    return;
	}
	
	long tend = System.currentTimeMillis();
	
	info("compared '" + URLUtil.toLabel(url1) + "' to '" + 
            URLUtil.toLabel(url2) + "' in " + Long.toString(tend-tstart) + 
            "ms.", 2); 
	
	// An empty change list means the documents are equal and nothing is printed.
	if (changes.size() > 0) {
	    System.out.print("'" + URLUtil.toLabel(url1) + "' and '" + 
                URLUtil.toLabel(url2) + "' differ");
            
            // Without a counter, -cmp and -cmpx print the changes themselves; with one, -diff
            // prints only the "differ" line and adds one to the count.
            if (differenceCount == null) {
                System.out.println(":");
                Diff.printChanges(System.out, changes);
                System.out.println();
            } else {
                System.out.println();
                differenceCount[0] += 1;
            }
	}
    }

    private Document openDocument(URL url, boolean fatal)
    {
	// fatal chooses between exiting with status 2 and printing an error then returning null.
	OpenedDocument od = createOpenedDocument();
        
        if (!od.opening(url, true) ||
            !od.open(url, true)) 
        {
            String errorMessage = "cannot load '" + url + "'";
            
            if (fatal) {
                fatalError(errorMessage);
            } else {
                error(errorMessage);
            }
            
            return null;
        }
        
        return od.getDocument();
    }

    // Add revisions (-addrev).

    private static final class Revision implements Comparable<Revision>
    {
        /**
         * Filled by addRevisions: where the revision was read from, its last-modified time, and
         * its loaded document.
         */
        public URL url;
        public long date;
        public Document doc;

        /**
         * Orders by descending date so that Arrays.sort puts the most recent revision first; the
         * other revision's date is read again through URLUtil.lastModified. Example: this date 200
         * and the other 100 give -1, so this one sorts first.
         */
        public int compareTo(Revision rev)
        {
            long d = URLUtil.lastModified(rev.url);

            if (date > d) {
                return -1;
            } else if (date < d) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    private void addRevisions()
    {
        // The first operand is the output file and the rest are revisions; parseCompareArgs has
        // already ensured there are at least two.
        int n = commandLineArguments.length - 1;
        assert(n >= 2);

	File output = new File(commandLineArguments[0]);

        Revision[] revisions = new Revision[n];

        SerialNumber number = null;
        String revisionURL = null;

        for (int i = 0; i < n; ++i) {
            String str = commandLineArguments[1+i];

            info("loading '" + str + "'...", 1); 

            Revision revision = new Revision();
            revisions[i] = revision;

            revision.url = urlOrFile(str);
            revision.date = URLUtil.lastModified(revision.url);
            // The date must be positive because it orders the revisions and dates each delta.
            if (revision.date <= 0) {
                fatalError("cannot determine the date of '" + str + "'");
            }

            revision.doc = openDocument(revision.url, true); // fatal

            // Every revision must carry the same serial number as the one loaded before it; the
            // first revision sets the reference, and a missing number is fatal.
            SerialNumber num = DiffSupport.getSerialNumber(
                    revision.doc.getRootElement());

            if (num == null) {
                fatalError("'" + str + "' has no serial numbers");
            }
            
            if (number != null && !number.equals(num)) {
                fatalError("'" + str + "' is not a revision of '" +
                    revisionURL + "'");
            }

            // Revisions already stored in each document are removed, so every document contributes
            // only its own content.
            DiffSupport.removeRevisions(revision.doc);

            number = num;
            revisionURL = str;
        }

        Arrays.sort(revisions); // most recent first

        // buf accumulates the text of the xxe-revisions processing instruction: a newline, then
        // one delta entry per revision, starting with the most recent one, numbered n and carrying
        // no data.
        StringBuilder buf = new StringBuilder();
        buf.append('\n');
        Revisions.Delta delta;

        String editorId = RemarkInfo.getCurrentEditorId();

        delta = new Revisions.Delta(n,
            new Date(revisions[0].date), // date of most recent document
            editorId, 
            null);
        buf.append(delta.toString());

        // old holds the bytes of the next more recent revision. With n = 3: revisions[0] is number
        // 3, revisions[1] is number 2 with a delta against revisions[0], and revisions[2] is
        // number 1 with a delta against revisions[1].
        byte[] old = Revisions.toBytes(revisions[0].doc); // most recent document
        for (int i = 1; i < n; ++i) {
            info("computing the binary delta between '" + 
                URLUtil.toLabel(revisions[i-1].url) + "' (revision " + 
                (n - (i-1)) + ") and '" +
                URLUtil.toLabel(revisions[i].url) + "' (revision " + 
                (n - i) + ")...", 1); 

            ByteAccess oldByteAccess = new ByteAccess(old, false);
            byte[] curr = Revisions.toBytes(revisions[i].doc);
            ByteAccess currByteAccess = new ByteAccess(curr, false);

            ByteArrayOutputStream os = new ByteArrayOutputStream();
            // The VCDIFF output goes through Base64 into an in-memory buffer, so it can be read
            // back as US-ASCII text for the delta.
            OutputStream os64 = new Base64.OutputStream(os);
            VcdiffEncoder encoder = new VcdiffEncoder();
            try {
                try {
                    encoder.encode(oldByteAccess, currByteAccess, os64);
                    os64.flush();
                } finally {
                    // Closing in finally releases the Base64 stream even when encoding throws;
                    // flush comes first so that all encoded bytes reach os before toString.
                    os64.close();
                }

                delta = new Revisions.Delta(n - i, 
                    new Date(revisions[i].date), 
                    editorId,
                    os.toString("US-ASCII"));

            } catch (IOException ignored) {
            }

            buf.append(delta.toString());
            // The deltas form a chain: the next older revision is compared with this one, not with
            // the most recent one.
            old = curr;
        }

	info("saving '" + output + "'...", 1);

        // The most recent document, already stripped of old revisions, becomes the output, with
        // the processing instruction appended at document level.
        Document doc = revisions[0].doc; // most recent document
        ProcessingInstruction pi = new ProcessingInstruction(
            "xxe-revisions", buf.toString());
        doc.appendChild(pi);

        // The configuration named on the document, if any, supplies its save options; config stays
        // null when the document has no such property.
        Configuration config = null;
        String configurationName = (String)
            doc.getProperty(Constants.CONFIGURATION_NAME_PROPERTY);
        if (configurationName != null) {
            config = getConfiguration(configurationName);
        }

	try {
	    // A save failure is fatal and exits with status 2.
	    SaveDocument.save(doc, output, 
                SavedDocument.getSaveOptions(getPreferences(), config));
	} catch (IOException e) {
            fatalError("cannot save '" + output + "': " + 
                ThrowableUtil.reason(e));
	}
    }

    // Show... help.

    private void showHelp(String command)
    {
	// Register the <command> elements of all configurations,
        // reporting the errors found while doing so.
        ArrayList<String> cmdLines = new ArrayList<String>();
        
        // remove takes each configuration's CommandInfo out of it, so its commands are registered
        // once here, and every line it reports is printed as an error.
        Configuration[] configs = getConfigurations();
        for (Configuration config : configs) {
            CommandInfo cmdInfo = (CommandInfo) config.remove("command");
            if (cmdInfo != null) {
                cmdLines.clear();
                cmdInfo.registerCommands(cmdLines);
                for (String line : cmdLines) {
                    error(line);
                }
            }
        }
        
        // An empty name means "list all", the same as null.
        if (command != null && command.length() == 0) {
            command = null;
        }
        
        cmdLines.clear();
        String usage = null;

        // Only process commands with non-null info and usage count as documented and are listed;
        // the usage is kept when the name matches the requested one.
        String[] commandNames = Commands.getAllNames();
	for (String commandName : commandNames) {
            Command cmd = Commands.getCommand(commandName);

	    if (cmd instanceof ProcessCommand) {
                ProcessCommand.Info info = 
                    ((ProcessCommand) cmd).getInfo();

                if (info != null && info.usage != null) {
                    if (command != null && command.equals(commandName)) {
                        usage = info.usage;
                    }

                    cmdLines.add(commandName);
                }
	    }
	}

	int exitCode = 0;
        PrintStream out = System.out;
        
        // An unknown name prints an error, sets exit status 2, and sends the list of valid names
        // to standard error instead of standard output.
        if (command != null) {
            if (usage == null) {
                error("'" + command + "', not a documented " + 
                    " process command; should be one of:");
                exitCode = 2;
                out = System.err; // bad
            } else {
                System.out.println(usage);
            }
        }

	// The sorted list is printed both when all commands were requested and when the requested name
	// is unknown.
	if (usage == null) {
            final int n = cmdLines.size();
            if (n > 1) {
	        Collections.sort(cmdLines);
            }
            for (String cmdName : cmdLines) {
                out.println(cmdName);
            }
	}

	// Always exits: 0 after printing a usage or the full list, 2 for an unknown name.
	System.exit(exitCode);
    }

    // Run.

    private static URL NOT_A_PROFILING_URL = null;

    static {
        try {
            NOT_A_PROFILING_URL = new URL("file:/");
        } catch (MalformedURLException ignored) {
        }
    }

    private void run() 
    { 
        // Null means no -profile was given and the stored selection is left alone; otherwise an
        // entry keyed by the document URL is written before the document is opened, holding null
        // for the sentinel.
        if (profilingURL != null) {
            getPreferences().putURLEntry("selectedProfiles", 
                docURL,
                (profilingURL == NOT_A_PROFILING_URL) ? null : profilingURL, 
                100);
        }

	// Fatal on failure, so doc is never null past this line.
	Document doc = openDocument(docURL, true); // fatal error, if any
        
	// With -fop, every registered FO processor whose name is not "FOP", compared
	// case-insensitively, is unregistered.
	if (useFOP) {
            // Keep only the FOP processor.
            unregisterAllButFOP();
        }

	// A missing command or one that is not a process command exits with status 2, so the cast
	// below always succeeds.
	Command cmd = Commands.getCommand(commandName);
	if (cmd == null) {
            fatalError("command '" + commandName + "' not found");
        }
	if (!(cmd instanceof ProcessCommand)) {
            fatalError("command '" + commandName + "' is not a process command");
        }
	ProcessCommand pcmd = (ProcessCommand) cmd;

        if (debug) {
            pcmd.setDebug(true);
        }

        // The -r and -ru resources are published as system properties before execute.
        useCustomProcessResources(commandName);

	int n = parameters.size();
	if (n > 0 || styleSheetURL != null) {
            // -t and -p need a transform item, which is searched for in the command and then
            // recursively in its sub-processes; none found is fatal.
            TransformItem titem = findTransformItem(pcmd);
            if (titem == null) {
                fatalError("cannot apply -t and/or -p options: process " +
                    "command '" + commandName + "' (and, recursively, all " +
                    "its <subProcess> children) has no <transform> child " +
                    "element");
            }
            
            if (styleSheetURL != null) {
		titem.setStyleSheet(styleSheetURL.toExternalForm());
            }

            if (n > 0) {
                String[] oldParams = titem.getParameters();
                String[] newParams;

                // Existing pairs are copied first and the new ones appended, so a name given again
                // appears twice. Example: old {"a","1"} and parameters {"b","2"} give
                // {"a","1","b","2"}.
                if (oldParams != null && oldParams.length > 0) {
                    int i;
                    // newly read parameters are appended after existing ones
                    newParams = new String[oldParams.length + n];
                    int j = 0;
                    for (i = 0; i < oldParams.length; i += 2) {
                        newParams[j++] = oldParams[i]; // name
                        newParams[j++] = oldParams[i+1]; // value
                    }
                    for (i = 0; i < n; i += 2) {
                        newParams[j++] = parameters.get(i); // name
                        newParams[j++] = parameters.get(i+1); // value
                    }
                } else {
                    // With no existing parameters, the collected name/value pairs become the whole
                    // list.
                    newParams = new String[n];
                    parameters.toArray(newParams);
                }

		titem.setParameters(newParams);
            }
	}

	// This tool is passed as the console that receives showMessage calls; a non-null result is an
	// error message and exits with status 2.
	String msg = pcmd.execute(doc, arguments, null, this);
	if (msg != null) {
            fatalError(msg);
        }
    }

    private static void unregisterAllButFOP()
    {
        String[] names = FOProcessors.getAllNames();
	for (String name : names) {
            if (!name.equalsIgnoreCase("FOP")) {
                FOProcessors.unregister(name);
            }
        }
    }

    private void useCustomProcessResources(String commandName)
    { 
        // processResources holds name/value pairs. Example: command "toPS" with -r css my.css sets
        // the system property "toPS.resource.css" to "my.css".
        final int n = processResources.size();

        for (int i = 0; i < n; i += 2) {
            String name = processResources.get(i);
            String value = processResources.get(i+1);

            StringBuilder buf = new StringBuilder(commandName);
            buf.append(".resource.");
            buf.append(name);

            System.setProperty(buf.toString(), value);
        }
    }

    private static final TransformItem findTransformItem(ProcessCommand pcmd)
    {
	// A transform item directly in the command wins; only when there is none are sub-process items
	// searched depth-first in order, and the first hit is returned.
	TransformItem titem = null;

	ProcessCommandItem[] items = pcmd.getItems();
	for (int i = 0; i < items.length; ++i) {
	    if (items[i] instanceof TransformItem) {
		titem = (TransformItem) items[i];
		break;
	    }
	}

	if (titem == null) {
	    for (int i = 0; i < items.length; ++i) {
		if (items[i] instanceof SubProcessItem) {
		    SubProcessItem sitem = (SubProcessItem) items[i];
                    
                    ProcessCommand subpcmd = null;
                    Command subcmd = Commands.getCommand(sitem.getCommandName());
                    // A sub-process naming a missing command or one that is not a process command
                    // is skipped.
                    if (subcmd != null && subcmd instanceof ProcessCommand) {
                        subpcmd = (ProcessCommand) subcmd;
                    }

                    if (subpcmd != null) {
                        titem = findTransformItem(subpcmd);
                        if (titem != null) {
                            break;
                        }
                    }
		}
	    }
	}

	return titem;
    }
    

    // Called during a process command execution.
    public void showMessage(String message, MessageType type)
    {
        // Effectively shown only from -vv: this test lets -v through, but info drops level-2
        // messages below verbosity 2; warnings and errors get a prefix, other types none.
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

    // Messages.

    private void info(String str, int level)
    { 
	// Level 1 is printed from -v up, level 3 only with -vvv, always on standard output with the
	// "xxetool: " prefix.
	if (level <= verbosity) {
            System.out.println("xxetool: " + str);
        }
    }

    private static void warning(String str)
    { 
        // Warnings and errors go to standard error whatever the verbosity.
        System.err.println("xxetool: warning: " + str);
    }

    private static void error(String str) 
    {
        System.err.println("xxetool: *** error: " + str);
    }

    private static void fatalError(String str)
    {
        error(str);
        // Status 2 sets fatal errors apart from usage errors, which exit with 1, and from -diff
        // differences, which exit with 3.
        System.exit(2);
    }
}
