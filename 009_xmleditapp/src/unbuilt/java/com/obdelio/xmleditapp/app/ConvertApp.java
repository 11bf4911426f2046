/*
 * Runs a one-shot command-line conversion: the constructor parses options, then either lists the
 * setup and exits, or configures, loads the document and runs a named process command, ending the
 * process with System.exit. Configuration happens in a fixed order: XML catalogs, then user
 * customization files, then FO processor and image toolkit plug-ins, then the remaining
 * configuration files. loadDocument must come after this because it hands the filtered
 * configurations to the type detector. State flows through fields: parsing fills the style sheet,
 * parameters, command name, document URL and arguments that run consumes, and loadDocument sets
 * docConfig for run. The object also serves as the Console for the loader and the command, and
 * exit code 1 marks a usage error while 2 marks a configuration, load or command failure.
 */
package com.obdelio.xmleditapp.app;

import com.jclark.xml.parse.NotWellFormedException;
import com.obdelio.xmledit.dialog.LoaderUtil;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.DocumentLoader;
import com.obdelio.xmledit.doctype.DocumentTypeError;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.edit.XIncludeError;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.imagetoolkit.ImageToolkit;
import com.obdelio.xmledit.imagetoolkit.ImageToolkits;
import com.obdelio.xmledit.util.Console;
import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.xmledit.util.URLUtil;
import com.obdelio.xmledit.xmlutil.Namespace;
import com.obdelio.xmledit.xmlutil.PreferredPrefix;
import com.obdelio.xmledit.xmlutil.XMLCatalogs;
import com.obdelio.xmleditapp.command.FOProcessor;
import com.obdelio.xmleditapp.command.FOProcessors;
import com.obdelio.xmleditapp.command.ProcessCommand;
import com.obdelio.xmleditapp.command.ProcessCommandItem;
import com.obdelio.xmleditapp.command.TransformItem;
import com.obdelio.xmleditapp.config.CommandInfo;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.DocumentResourcesInfo;
import com.obdelio.xmleditapp.config.ImageToolkitInfo;
import com.obdelio.xmleditapp.config.LoadError;
import com.obdelio.xmleditapp.config.Loader;
import com.obdelio.xmleditapp.config.ParameterGroupInfo;
import com.obdelio.xmleditapp.config.PropertyInfo;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ConvertApp implements Console
{
    /**
     * Alternate style sheet from -t; when set, it replaces the style sheet of the command's first
     * transform item.
     */
    private URL styleSheetURL;
    /**
     * Flat list of -p pairs, with the name at an even index and its value right after it; "-p a 1
     * -p b 2" gives [a, 1, b, 2].
     */
    private ArrayList parameters = new ArrayList();
    private String commandName;
    private URL docURL;
    /**
     * Values of the -s and -u options in command-line order, passed to the process command; an
     * empty array when none are given.
     */
    private String[] arguments;

    private boolean verbose;
    /**
     * Named configurations that have a detect section, in their original URL order with same-name
     * duplicates removed; filled by loadConfigurations.
     */
    private Configuration[] configurations;
    /**
     * Configuration matched to the document; loadDocument takes it from the type detector, and run
     * falls back to explicit detection when that leaves it null.
     */
    private Configuration docConfig;

    /**
     * Base name that marks a user customization file; such files are merged and applied directly
     * instead of taking part in document type detection.
     */
    private static final String USER_CONFIGURATION_NAME = "customize.xxe";

    public ConvertApp(String[] args,
                      String[] formatPlugins,
                      String[] foProcessorPlugins,
                      String[] imageToolkitPlugins,
                      URL[] configurationURLs,
                      URL[] xmlCatalogURLs,
                      URL[] spellDictionaryURLs,
                      String[] configurationErrors)
    {
        // Any configuration error reported by the caller stops the program with exit code 2 before
        // the arguments are even parsed.
        if (configurationErrors.length > 0)
        {
            System.err.println("convertdoc: configuration errors:");

            for (int i = 0; i < configurationErrors.length; ++i)
            {
                System.err.println(configurationErrors[i]);
                System.err.println();
            }

            System.exit(2);
        }

        boolean doListConfiguration = false;

        int i;

        // Options are scanned until the first argument that does not start with a dash, leaving i
        // at the process command name.
        for (i = 0; i < args.length; ++i)
        {
            String arg = args[i];

            if ("-p".equals(arg))
            {
                // -p needs two following values; usage exits, so the reads below run only when
                // both exist.
                if (i + 2 >= args.length)
                {
                    usage("too few arguments");
                }

                parameters.add(args[i+1]);
                parameters.add(args[i+2]);
                i += 2;
            }

            else if ("-t".equals(arg))
            {
                if (i + 1 >= args.length)
                {
                    usage("too few arguments");
                }

                // When the value is not a valid URL, it must name an existing regular file, so a
                // mistyped path fails here rather than at transform time.
                styleSheetURL = toURL(args[i+1], true);

                if (styleSheetURL == null)
                {
                    usage("'" + args[i+1] + "' not a file or URL");
                }

                ++i;
            }

            else if ("-v".equals(arg))
            {
                verbose = true;
            }

            else if ("-l".equals(arg))
            {
                doListConfiguration = true;
            }

            else if (arg.startsWith("-"))
            {
                usage("'" + arg + "' unknown option");
            }

            else
            {
                // The break keeps i pointing at this argument, which is taken as the command name.
                break;
            }
        }

        // -l wins once options are parsed: it prints the setup and exits with 0 even if a command
        // and document were also given.
        if (doListConfiguration)
        {
            listConfigurations(formatPlugins,
                               foProcessorPlugins,
                               imageToolkitPlugins,
                               configurationURLs,
                               xmlCatalogURLs,
                               spellDictionaryURLs);
            System.exit(0);
        }


        // Both the command name and the document path are required, so at least two arguments must
        // remain.
        if (i + 1 >= args.length)
        {
            usage("too few arguments");
        }

        commandName = args[i];
        ++i;

        String docPathname = args[i];
        ++i;

        if (args.length > i)
        {
            // Each process argument comes with its -s or -u flag, so the array holds half the
            // remaining count; "-s a -u dir" gives four arguments and two slots. An odd count such
            // as "-s a -s" gives one slot, and the trailing flag then fails the length check.
            arguments = new String[(args.length - i)/2];

            int k = 0;

            while (i < args.length)
            {
                String arg = args[i];

                if ("-s".equals(arg) || "-u".equals(arg))
                {
                    if (i + 1 >= args.length)
                    {
                        usage("too few arguments");
                    }

                    String value;

                    if ("-u".equals(arg))
                    {
                        // Unlike -t, -u does not require the path to exist, so directories and not
                        // yet existing files are accepted.
                        URL url = toURL(args[i+1], false);
                        if (url == null)
                        {
                            usage("'" + args[i+1] + "' not a file or URL");
                        }
                        value = url.toExternalForm();
                    }
                    else
                    {
                        value = args[i+1];
                    }

                    arguments[k++] = value;

                    // Skips the value; the ++i below skips the flag.
                    ++i;
                }
                else
                {
                    usage("'" + arg + "' unknown option");
                }

                ++i;
            }
        }
        else
        {
            arguments = new String[0];
        }

        // The document URL is resolved only after all arguments are checked, and when given as a
        // path it must name an existing file.
        docURL = toURL(docPathname, true);
        if (docURL == null)
        {
            usage("'" + docPathname + "' not a file or URL");
        }

        // run comes only after configure, since it needs the registered commands and the filtered
        // configurations.
        configure(foProcessorPlugins,
                  imageToolkitPlugins,
                  configurationURLs,
                  xmlCatalogURLs);
        run();

        System.exit(0);
    }

    /**
     * Returns pathOrURL as a URL when it parses as one, and otherwise treats it as a file path.
     * With mustExist, a path that is not an existing regular file, including a directory, yields
     * null; without it, any path is converted.
     */
    private static final URL toURL(String pathOrURL,
                                   boolean mustExist)
    {
        URL url = null;

        try
        {
            url = new URL(pathOrURL);
        }
        catch (MalformedURLException ignored)
        {
        }

        if (url == null)
        {
            File file = new File(pathOrURL);

            if (mustExist && !file.isFile())
            {
                url = null;
            }
            else
            {
                url = FileUtil.fileToURL(file);
            }
        }

        return url;
    }

    /**
     * Prints the optional message and the full usage text to standard error, then exits with code
     * 1, so callers never resume after it.
     */
    private static void usage(String message)
    {
        if (message != null)
        {
            error(message);
        }

        System.err.println("usage: convertdoc -l |\n" +

              "convertdoc ?-v? ?-t XSLT_stylesheet_file_or_URL?\n" +
              "   ?-p XSLT_stylesheet_param_name XSLT_stylesheet_param_value? ...\n" +
              "   ?-p XSLT_stylesheet_param_name XSLT_stylesheet_param_value?\n" +
              "   process_command_name doc_file_or_URL\n" +
              "   ?-s|-u process_command_arg? ... ?-s|-u process_command_arg?\n" +

              "\n" +

              "Converts XML document doc_file_or_URL using process command\n" +
              "called process_command_name, found in any of the XXE\n" +
              "configuration files scanned during the startup of convertdoc.\n" +

              "\n" +

              "Options:\n" +
              "-l\n" +
              "    Print XXE configuration and exit.\n" +

              "-v\n" +
              "    Turn verbosity on.\n" +

              "-t XSLT_stylesheet_file_or_URL\n" +
              "    Use this alternate XSLT style sheet instead of the one\n" +
              "    specified in the first the first <transform>\n" +
              "    child element of the process command.\n" +

              "-p XSLT_stylesheet_param_name XSLT_stylesheet_param_value\n" +
              "    Add/replace corresponding XSLT style sheet parameter in\n" +
              "    the first <transform> child element of the process command.\n" +

              "-s|-u process_command_arg ... -s|-u process_command_arg\n" +
              "    Pass these arguments to the process command as the values of\n" +
              "    process variables %0, %1, ..., %9.\n" +
              "    If -s (String) is specified, the argument is passed as is.\n" +
              "    If -u (URL) is specified, the argument, a file or directory\n" +
              "    name, is first converted to an URL.");

        System.exit(1);
    }

    /**
     * Progress goes to standard output only in verbose mode, while warnings and errors go to
     * standard error regardless of verbosity.
     */
    private void info(String message)
    {
        if (verbose)
        {
            System.out.println("convertdoc: " + message);
        }
    }

    private static void warning(String message)
    {
        System.err.println("convertdoc: warning: " + message);
    }

    private static void error(String message)
    {
        System.err.println("convertdoc: *** error: " + message);
    }

    /**
     * Exits with code 2 after printing, so code after a fatalError call runs only when there was
     * no error.
     */
    private static void fatalError(String message)
    {
        error(message);
        System.exit(2);
    }

    /**
     * Prints each non-empty group under its own heading; empty groups print nothing. The class
     * path is added only when the class loader is a URLClassLoader that exposes its URLs.
     */
    private void listConfigurations(String[] formatPlugins,
                                    String[] foProcessorPlugins,
                                    String[] imageToolkitPlugins,
                                    URL[] configurationURLs,
                                    URL[] xmlCatalogURLs,
                                    URL[] spellDictionaryURLs)
    {
        if (configurationURLs.length > 0)
        {
            System.out.println("Configurations:");

            for (int i = 0; i < configurationURLs.length; ++i)
            {
                System.out.print("  ");
                System.out.println(configurationURLs[i]);
            }
        }

        if (xmlCatalogURLs.length > 0)
        {
            System.out.println("\nXML catalogs:");

            for (int i = 0; i < xmlCatalogURLs.length; ++i)
            {
                System.out.print("  ");
                System.out.println(xmlCatalogURLs[i]);
            }
        }

        if (formatPlugins.length > 0)
        {
            System.out.println("\nFormat plug-ins:");

            for (int i = 0; i < formatPlugins.length; ++i)
            {
                System.out.print("  ");
                System.out.println(formatPlugins[i]);
            }
        }

        if (foProcessorPlugins.length > 0)
        {
            System.out.println("\nFO processor plug-ins:");

            for (int i = 0; i < foProcessorPlugins.length; ++i)
            {
                System.out.print("  ");
                System.out.println(foProcessorPlugins[i]);
            }
        }

        if (imageToolkitPlugins.length > 0)
        {
            System.out.println("\nImage toolkit plug-ins:");

            for (int i = 0; i < imageToolkitPlugins.length; ++i)
            {
                System.out.print("  ");
                System.out.println(imageToolkitPlugins[i]);
            }
        }

        if (spellDictionaryURLs.length > 0)
        {
            System.out.println("\nSpell checker dictionaries:");

            for (int i = 0; i < spellDictionaryURLs.length; ++i)
            {
                System.out.print("  ");
                System.out.println(spellDictionaryURLs[i]);
            }
        }

        ClassLoader classLoader = getClass().getClassLoader();

        if (classLoader instanceof URLClassLoader)
        {
            URL[] classPathURLs = ((URLClassLoader) classLoader).getURLs();

            if (classPathURLs != null && classPathURLs.length > 0)
            {
                System.out.println("\nClass path:");

                for (int i = 0; i < classPathURLs.length; ++i)
                {
                    System.out.print("  ");
                    System.out.println(classPathURLs[i]);
                }
            }
        }
    }

    /**
     * Catalogs are installed before any configuration file is loaded. User customizations are
     * applied before the plug-in classes are instantiated, and the other configurations are loaded
     * last.
     */
    private void configure(String[] foProcessorPlugins,
                           String[] imageToolkitPlugins,
                           URL[] configurationURLs,
                           URL[] xmlCatalogURLs)
    {
        // With no catalog URLs, XMLCatalogs.set is not called at all.
        if (xmlCatalogURLs != null && xmlCatalogURLs.length > 0)
        {
            XMLCatalogs.set(xmlCatalogURLs);
        }

        loadUserConfigurations(configurationURLs);
        registerPlugins(foProcessorPlugins, imageToolkitPlugins);
        loadConfigurations(configurationURLs);
    }

    /**
     * Merges every file with the USER_CONFIGURATION_NAME base name into one Configuration, reading
     * URLs from last to first, and applies the result once; when no such file is present nothing
     * is applied.
     */
    private void loadUserConfigurations(URL[] configurationURLs)
    {
        Configuration userConfig = null;

        PreferredPrefix preferredPrefix = null;
        ArrayList errors = null;
        DocumentLoader loader = null;

        for (int i = configurationURLs.length - 1; i >= 0; i--)
        {
            URL url = configurationURLs[i];

            if (USER_CONFIGURATION_NAME.equals(URLUtil.getRawBaseName(url)))
            {
                info("loading configuration file '" +
                     URLUtil.toLabel(url) + "'");

                // The configuration, loader, prefix table and error list are created on the first
                // matching file and then shared by all later ones.
                if (userConfig == null)
                {
                    userConfig = new Configuration();
                    loader = Loader.createDocumentLoader();
                    preferredPrefix = new PreferredPrefix();
                    errors = new ArrayList();
                }

                try
                {
                    userConfig.load(loader.load(url),
                                    preferredPrefix, errors);
                }
                catch (IOException ex)
                {
                    fatalError("cannot load configuration file '" +
                               URLUtil.toLabel(url) + "': " +
                               MiscUtil.reason(ex));
                }

                // errors accumulates across files, but the program exits as soon as any load adds
                // one, so a non-zero count always belongs to the current file.
                int nerrors = errors.size();

                if (nerrors > 0)
                {
                    for (int j = 0; j < nerrors; ++j)
                    {
                        LoadError error = (LoadError) errors.get(j);

                        error("invalid configuration file '" +
                              URLUtil.toLabel(url) + "': " +
                              error.getMessageWithLocation());
                    }

                    System.exit(2);
                }
            }
        }

        if (userConfig != null)
        {
            applyConfiguration(userConfig);
        }
    }

    /**
     * Applies the four optional sections a configuration may carry, each looked up by key; a
     * missing section is skipped. System properties are set before commands, parameter groups and
     * image toolkits are registered.
     */
    private static final void applyConfiguration(Configuration config)
    {
        PropertyInfo property = (PropertyInfo) config.get("property");
        if (property != null)
        {
            property.setSystemProperties();
        }

        CommandInfo command = (CommandInfo) config.get("command");
        if (command != null)
        {
            command.registerCommands();
        }

        ParameterGroupInfo parameterGroup =
            (ParameterGroupInfo) config.get("parameterGroup");
        if (parameterGroup != null)
        {
            parameterGroup.registerGroups();
        }

        ImageToolkitInfo imageToolkit =
            (ImageToolkitInfo) config.get("imageToolkit");
        if (imageToolkit != null)
        {
            imageToolkit.registerToolkits();
        }
    }

    /**
     * Each class name is loaded and instantiated through its no-argument constructor. Any failure
     * ends the program with code 2, including a class of the wrong type that makes the cast throw.
     */
    private void registerPlugins(String[] foProcessorPlugins,
                                 String[] imageToolkitPlugins)
    {
        for (int i = 0; i < foProcessorPlugins.length; ++i)
        {
            String className = foProcessorPlugins[i];

            info("registering FO processor plug-in '" + className + "'");

            try
            {
                FOProcessor foProcessor = (FOProcessor)
                    Class.forName(className).newInstance();
                FOProcessors.register(foProcessor);
            }
            catch (Throwable ex)
            {
                fatalError("cannot create FO processor plug-in '" +
                           className + "': " + MiscUtil.reason(ex));
            }
        }

        for (int i = 0; i < imageToolkitPlugins.length; ++i)
        {
            String className = imageToolkitPlugins[i];

            info("registering image toolkit plug-in '" + className + "'");

            try
            {
                ImageToolkit toolkit = (ImageToolkit)
                    Class.forName(className).newInstance();
                ImageToolkits.register(toolkit);
            }
            catch (Throwable ex)
            {
                fatalError("cannot create image toolkit plug-in '" +
                           className + "': " + MiscUtil.reason(ex));
            }
        }
    }

    /**
     * Loads every configuration file not named as a user customization, from the last URL to the
     * first, and keeps only those with both a name and a detect section.
     */
    private void loadConfigurations(URL[] configurationURLs)
    {
        Configuration[] configs =
            new Configuration[configurationURLs.length];

        Loader loader = new Loader();

        // Reverse order combined with the duplicate check below makes the lowest-index URL win.
        // With A and B both named X at indexes 0 and 1, B is stored first, then A clears it and
        // takes slot 0.
        for (int i = configurationURLs.length - 1; i >= 0; i--)
        {
            URL url = configurationURLs[i];

            if (USER_CONFIGURATION_NAME.equals(URLUtil.getRawBaseName(url)) == false)
            {
                info("loading configuration file '" +
                     URLUtil.toLabel(url) + "'");

                Configuration config = null;

                try
                {
                    config = loader.load(url);
                }
                catch (IOException ex)
                {
                    fatalError("cannot load configuration file '" +
                               URLUtil.toLabel(url) + "': " +
                               MiscUtil.reason(ex));
                }

                // Errors are read from the shared loader after each load and all printed before
                // deciding to exit.
                LoadError[] errors = loader.getErrors();

                for (int j = 0; j < errors.length; ++j)
                {
                    error("invalid configuration file '" +
                          URLUtil.toLabel(url) + "': " +
                          errors[j].getMessageWithLocation());
                }

                // A null result or any reported error stops the program with code 2, so config is
                // non-null below.
                if (config == null || errors.length > 0)
                {
                    System.exit(2);
                }

                String name;

                // Files without a name or without a detect section are loaded and validated but
                // not kept.
                if ((name = config.getName()) != null &&
                    config.get("detect") != null)
                {
                    // A configuration loaded earlier with the same name
                    // is discarded.
                    for (int j = configs.length - 1; j > i; j--)
                    {
                        Configuration config2 = configs[j];

                        // config2.getName() is non-null here because only named configurations are
                        // ever stored in configs.
                        if (config2 != null &&
                            config2.getName().equals(name))
                        {
                            configs[j] = null;
                            break;
                        }
                    }

                    configs[i] = config;
                }
            }
        }

        // Compacts the sparse array into configurations, keeping the survivors in their original
        // URL order.
        int count = 0;

        for (int i = 0; i < configs.length; ++i)
        {
            if (configs[i] != null)
            {
                ++count;
            }
        }

        this.configurations = new Configuration[count];

        int k = 0;

        for (int i = 0; i < configs.length; ++i)
        {
            if (configs[i] != null)
            {
                this.configurations[k++] = configs[i];
            }
        }
    }

    /**
     * Loads the document, resolves and applies its configuration, and adjusts the process
     * command's first transform from -t and -p. It then executes the command, and any failure ends
     * the program through fatalError.
     */
    private void run()
    {
        Document doc = loadDocument();

        // Standard Edition restriction on the namespace of the root element.
        if ("Standard".equals("Standard"))
        {
            // A non-null namespace returned for the root element means the document is rejected
            // with the message below.
            Namespace namespace = XMLLoader.checkRootElementNS(doc);

            if (namespace != null)
            {
                fatalError("sorry but\n" +
                           "\"" + URLUtil.toLabel(docURL) + "\"\n" +
                           "the document you are trying to convert is conforming to\n" +
                           "a W3C XML Schema or to a RELAX NG Schema.\n" +
                           "ObdeLio XML Editor Standard Edition supports schema\n" +
                           "languages other than DTDs only if the namespace of\n" +
                           "the root element is\n" +
                           XMLLoader.joinUnrestrictedNamespaces() + "\n" +
                           "or if this namespace starts with\n" +
                           "\"" + "http://schema-vendor.example/xmleditor/schema/" + "\".\n" +
                           "This is not the case of your document where the namespace\n" +
                           "of the root element is\n" +
                           "\"" + namespace.getURI() + "\"\n" +
                           "This restriction does not exist in ObdeLio XML Editor" +
                           " Professional Edition.");
            }
        }

        // When the loader's detector found nothing, detection is tried again from the root element
        // and document URL among the filtered configurations.
        if (docConfig == null)
        {
            docConfig = DocumentTypeDetectorImpl.detectConfiguration(
                doc.getRootElement(), docURL, null, configurations);
        }

        if (docConfig != null)
        {
            // Applying the document's configuration registers its commands, which is why
            // commandName is looked up only afterwards.
            applyConfiguration(docConfig);

            DocumentResourcesInfo docResourcesInfo =
                (DocumentResourcesInfo) docConfig.get("documentResources");
            if (docResourcesInfo != null)
            {
                doc.putProperty("DOCUMENT_RESOURCES",
                                docResourcesInfo.getDocumentResources());
            }
        }

        // commandName must name a registered command that is a ProcessCommand; anything else is
        // fatal.
        Command command = Commands.getCommand(commandName);

        if (command == null)
        {
            fatalError("command '" + commandName + "' not found");
        }

        if (! (command instanceof ProcessCommand))
        {
            fatalError("command '" + commandName + "' is not a process command");
        }

        ProcessCommand cmd = (ProcessCommand) command;

        int plen = parameters.size();

        // Transform options are applied only when -t or -p was given; otherwise the command runs
        // unchanged.
        if (plen > 0 || styleSheetURL != null)
        {
            TransformItem transformItem = null;

            ProcessCommandItem[] items = cmd.getItems();

            // Only the first TransformItem among the command's items is changed; later ones keep
            // their settings.
            for (int i = 0; i < items.length; ++i)
            {
                if (items[i] instanceof TransformItem)
                {
                    transformItem = (TransformItem) items[i];
                    break;
                }
            }

            if (transformItem == null)
            {
                fatalError("cannot apply -t and/or -p options:" +
                           "process command '" + commandName + "'" +
                           " has no <transform> child element");
            }

            if (styleSheetURL != null)
            {
                transformItem.setStyleSheet(styleSheetURL.toExternalForm());
            }

            if (plen > 0)
            {
                String[] existingParameters =
                    transformItem.getParameters();

                String[] newParameters;

                // Existing parameters form a flat name/value array like the parameters field, and
                // they are merged through a map where command-line values override. Existing [a,
                // 1, b, 2] with -p b 3 -p c 4 gives {a=1, b=3, c=4} and a six-element array.
                if (existingParameters != null &&
                    existingParameters.length > 0)
                {
                    HashMap pairs = new HashMap();

                    for (int i = 0; i < existingParameters.length; i += 2)
                    {
                        pairs.put(existingParameters[i], existingParameters[i+1]);
                    }

                    // Do not warn even if XSLT style sheet parameter
                    // named "parameters[i]" already exists or if
                    // "parameters[i]" occurs twice (in this case the last
                    // occurence wins).

                    for (int i = 0; i < plen; i += 2)
                    {
                        pairs.put((String) parameters.get(i), (String) parameters.get(i+1));
                    }

                    // The merged array follows HashMap iteration order, not the order of the
                    // original or command-line parameters.
                    newParameters = new String[pairs.size()*2];
                    int j = 0;

                    Iterator _enum = pairs.entrySet().iterator();
                    while (_enum.hasNext())
                    {
                        Map.Entry pair = (Map.Entry) _enum.next();

                        newParameters[j++] = (String) pair.getKey();
                        newParameters[j++] = (String) pair.getValue();
                    }
                }
                else
                {
                    // With no existing parameters, the command-line list is copied as is, so a
                    // name given twice keeps both pairs.
                    newParameters = new String[plen];
                    parameters.toArray(newParameters);
                }

                transformItem.setParameters(newParameters);
            }
        }

        // The command receives the document, the -s/-u values and this object as its console; a
        // non-null return is an error message.
        String error = cmd.execute(doc, arguments, this);
        if (error != null)
        {
            fatalError(error);
        }
    }

    /**
     * Loads docURL with XInclude processing and a type detector over the filtered configurations,
     * reports problems, and records the detected configuration in docConfig. It exits with code 2
     * on a load failure, any document type error or any XInclude error, while type warnings are
     * only printed.
     */
    private Document loadDocument()
    {
        com.obdelio.xmledit.edit.Loader loader =
            new com.obdelio.xmledit.edit.Loader();
        loader.setConsole(this);

        // Use DocumentTypeDetectorImpl to associate the document
        // with a DocumentType.
        DocumentTypeDetectorImpl detector =
            new DocumentTypeDetectorImpl(configurations);

        loader.setDocumentTypeDetector(detector);

        // The same detector is also installed as the loader class's default detector.
        com.obdelio.xmledit.edit.Loader.setDefaultDocumentTypeDetector(detector);

        loader.setXIncludeAware(true);
        loader.setCacheIncludedDocuments(Integer.MAX_VALUE);

        info("loading document '" + URLUtil.toLabel(docURL) + "'");

        Document doc = null;
        String loadError = null;

        // Cleared before loading; it is set from the detector only after every check below has
        // passed.
        docConfig = null;

        try
        {
            // Parse errors are reported with their file, line and column, I/O errors with a short
            // reason, and any other exception with a detailed reason; all of them lead to the
            // fatal error below.
            doc = LoaderUtil. doLoadDocument(docURL, loader);
        }
        catch (NotWellFormedException ex)
        {
            loadError = "parse error in file " + ex.getEntityLocation() +
                " at line " + ex.getLineNumber() +
                ", column " +
                ex.getColumnNumber() + ": " + ex.getMessageWithoutLocation();
        }
        catch (IOException ex)
        {
            loadError = MiscUtil.reason(ex);
        }
        catch (Exception ex)
        {
            loadError = MiscUtil.detailedReason(ex);
        }

        if (loadError != null)
        {
            fatalError("cannot load '" + URLUtil.toLabel(docURL) +
                       "': " + loadError);
        }

        DocumentTypeError[] typeErrors = loader.getDocumentTypeErrors();
        DocumentTypeError[] typeWarnings = loader.getDocumentTypeWarnings();

        // All errors are printed before the warnings, and only errors stop the program.
        if (typeErrors.length > 0 || typeWarnings.length > 0)
        {
            for (int i = 0; i < typeErrors.length; i++)
            {
                DocumentTypeError error = typeErrors[i];

                URL url = error.getErrorLocation();
                int line = error.getErrorLineNumber();
                int col = error.getErrorColumnNumber();

                error("in file '" + URLUtil.toLabel(url) +
                      "' at line " + line + ", column " + col +
                      ": " + error.getErrorMessage());
            }

            for (int i = 0; i < typeWarnings.length; i++)
            {
                DocumentTypeError error = typeWarnings[i];

                URL url = error.getErrorLocation();
                int line = error.getErrorLineNumber();
                int col = error.getErrorColumnNumber();

                warning("in file '" + URLUtil.toLabel(url) +
                        "' at line " + line + ", column " + col +
                        ": " + error.getErrorMessage());
            }

            if (typeErrors.length > 0)
            {
                System.exit(2);
            }
        }

        XIncludeError[] xIncludeErrors = loader.getXIncludeErrors();

        if (xIncludeErrors.length > 0)
        {
            for (int i = 0; i < xIncludeErrors.length; i++)
            {
                XIncludeError error = xIncludeErrors[i];

                error("XInclude error at '" + error.getElement().toString() +
                      "': " + error.getMessage());
            }

            System.exit(2);
        }

        // Whatever the detector matched while loading becomes docConfig; run detects again only
        // when this is null.
        docConfig = detector.getDetectedConfiguration();

        return doc;
    }

    /**
     * Console callback that is handed to the loader and the process command. Messages appear only
     * in verbose mode, on standard output, prefixed "warning: " for type 1, "error: " for type 2
     * and nothing for any other type.
     */
    public void showMessage(String message, int type)
    {
        if (verbose)
        {
            String prefix = "";

            switch (type)
            {
                case 1:
                    prefix = "warning: ";
                    break;

                case 2:
                    prefix = "error: ";
                    break;
            }

            info(prefix + message);
        }
    }
}
