/*
 * Parses a preprocessing command line into settings on a PreProcessor, then runs that processor on
 * a single map URL and reports success as a boolean. doProcess creates the processor and hands the
 * arguments to parseOptions, which walks them left to right. Most options are applied straight to
 * the processor, but the output name and medium are collected in an Options holder so that
 * doProcess can check them afterwards. It then requires an output name, rejects reserved
 * extensions, guesses the medium from the extension when none was given, and calls process. Each
 * failure path prints an error through the processor's ConsoleHelper, usually via usage, and
 * returns false instead of throwing.
 */
package com.obdelio.xmleditext.dita;

import com.obdelio.ditac.convert.Format;
import com.obdelio.ditac.preprocess.Chunking;
import com.obdelio.ditac.preprocess.Filter;
import com.obdelio.ditac.preprocess.Media;
import com.obdelio.ditac.preprocess.PreProcessor;
import com.obdelio.ditac.preprocess.ResourceHandler;
import com.obdelio.ditac.util.ConsoleHelper;
import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.util.ThrowableUtil;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;

class DoPreProcess {

    /**
     * Shared by the help text and by the error for an unparsable -frontmatter or -backmatter
     * value, so both show the same syntax.
     */
    private static final String FRONT_BACK_MATTER_SPEC = 
        "spec -> same_page [ ',' same_page ]*\n" + 
        "same_page -> section [ '+' section ]*\n" + 
        "section -> toc|figurelist|tablelist|examplelist|indexlist";

    /**
     * Used as a MessageFormat pattern: usage fills {0} with the chunking forms and {1} with the
     * media forms, each joined by '|'.
     */
    private static final String USAGE = 
        "Options are:\n" + 
        "\n" + 
        "-out basename Specifies a basename for the output files.\n" + 
        "No default. Examples: \"-out manual.pdf\", \"-out _.htm\".\n" + 
        "\n" +
        "-chunk {0}\n" + 
        "The \"none\" and \"single\" values may be used\n" + 
        "to force the generation of a single output file.\n" + 
        "For some formats (ps, pdf, rtf, etc), \"-chunk none\" is implicit.\n" + 
        "\"-chunk single\" allows to reuse a map designed to output multiple\n" + 
        "HTML pages in order to generate a single HTML file or a PDF file.\n" +
        "\n" + 
        "-media {1}\n" + 
        "Explicitly specifies the output medium.\n" + 
        "By default, the output medium is guessed using the extension\n" + 
        "of the output file.\n" + 
        "\n" + 
        "-resources|-images resource_path\n" + 
        "Copy the resource files (e.g. images) referenced in the topics\n" + 
        "to specified directory.\n" + 
        "If specified path is relative, it's relative to the output directory.\n" +
        "\n" + 
        "-resourcehandler class_name parameters\n" + 
        "Pass the resource files referenced in the topics to specified\n" + 
        "com.obdelio.ditac.preprocess.ResourceHandler.\n" + 
        "String parameters is used to configure the specified ResourceHandler.\n" + 
        "For example, \"-resources res\" is equivalent to\n" + 
        "\"-resourcehandler com.obdelio.ditac.convert.ResourceCopier res\".\n" +
        "\n" + 
        "-filter ditaval_URL Apply specified conditional processing\n" +
        "profile to the topics.\n" +
        "\n" + 
        "-toc Equivalent to \"-frontmatter toc\".\n" +
        "\n" + 
        "-index Equivalent to \"-backmatter indexlist\".\n" +
        "\n" + 
        "-frontmatter spec Automatically generate specified sections: toc,\n" + 
        "list of tables, etc, before the other pages.\n" + 
        "Syntax:\n" + 
        "------------------------------------------------------------------\n" + 
        FRONT_BACK_MATTER_SPEC + "\n" +
        "------------------------------------------------------------------\n" + 
        "Sections generated in the same page are separated by \"+\".\n" + 
        "Different pages are separated by \",\".\n" +
        "\n" + 
        "-backmatter spec Automatically generate specified sections: toc,\n" + 
        "list of tables, etc, after the other pages.\n" + 
        "See -frontmatter for more information.\n" + 
        "\n" + 
        "-lang language_code Specifies the main language of the document.\n" +
        "Examples: \"fr\", \"fr-CA\". Needed to sort the index entries.\n" + 
        "By default, this information is taken from the \"xml:lang\" attribute\n" + 
        "of the root element of the topic map (if any, \"en\" otherwise).\n" +
        "\n" + 
        "-v quiet|info|verbose|debug Specifies the level of verbosity.";

    /**
     * Nothing here holds state; all the work is done by the static methods.
     */
    protected DoPreProcess() {
    }

    /**
     * Holds only the two settings that doProcess must check or complete after parsing; both stay
     * null until their option is seen.
     */
    private static final class Options {
        public String outName;
        public Media media;
    }

    /**
     * Returns true only when process returns a non-null array of output files. A bad option, a
     * missing -out, a reserved extension, an unguessable format or an IOException each yields
     * false after an error message. baseUrl is used only to resolve a relative -filter value, and
     * cmdResourceHandler names the class that -resources and -images instantiate.
     */
    public static boolean doProcess(URL mapUrl, 
                                    File outDir, 
                                    String[] args, 
                                    URL baseUrl, 
                                    String cmdResourceHandler, 
                                    Console console) {

        PreProcessor processor = new PreProcessor(console);
        // This helper comes from the processor itself, so a -v option changes the verbosity of
        // this same helper object.
        ConsoleHelper consoleHelper = processor.getConsole();

        if(cmdResourceHandler == null) {
            // The default handler class, used whenever the caller passes null.
            cmdResourceHandler = "com.obdelio.ditac.convert.ResourceCopier";
        }

        Options options = new Options();

        // Options take effect as they are read; the first failing option stops parsing and has
        // already printed its own message.
        if(! parseOptions(args, baseUrl, cmdResourceHandler, options, 
                          processor, consoleHelper)) {
            return false;
        }

        // ----------------------------------------------------------------
        // Do some last minute work and verifications *after* parsing options
        // ----------------------------------------------------------------

        if(options.outName == null) {
            // There is no default output name, so -out is mandatory.
            usage(consoleHelper, Msg.msg("DPP.missingOutOption"));
            return false;
        }
        
        String outExt = FileUtil.getExtension(options.outName);
        // An empty extension counts as no extension.
        if(outExt != null) {
            outExt = outExt.trim();
            if(outExt.length() == 0) {
                outExt = null;
            }
        }
        // The comparison ignores case, so "-out x.DITAC" is rejected just like "x.ditac".
        if(outExt != null && 
           ("ditac".equalsIgnoreCase(outExt) || 
            "ditac_lists".equalsIgnoreCase(outExt))) {

            usage(consoleHelper, Msg.msg("DPP.reservedExtension", outExt));
            return false;
        }

        // An explicit -media always wins; "-media" with an empty value leaves this null, so the
        // medium is guessed.
        if(options.media == null) {
            // Guess media from file's extension.
            Format format = Format.fromExtension(options.outName);
            // A name with no extension, or with one that Format does not recognise, leaves nothing
            // to guess from.
            if(format == null) {
                // We give up.
                usage(consoleHelper, Msg.msg("DPP.cannotGuessFormat",
                                             options.outName));
                return false;
            }
            options.media = format.toMedia();
        }
        // The medium is set only here, after parsing, so when -media occurs several times only the
        // last value counts.
        processor.setMedia(options.media);
        
        URL[] urls = new URL[] {
            mapUrl
        };
        // The output name is resolved against outDir, so "-out manual.pdf" writes
        // outDir/manual.pdf.
        File out = new File(outDir, options.outName);

        File[] outs = null;
        // Only IOException is caught; outs then stays null and the method returns false. Other
        // exceptions propagate to the caller.
        try {
            outs = processor.process(urls, out);
        } catch(IOException ignored) {
            consoleHelper.error(ThrowableUtil.reason(ignored));
        }

        if(outs == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Each option that takes a value first checks that the value exists, and prints the bare help
     * if the option is the last argument. Each option sets rather than adds, so a later occurrence
     * overrides an earlier one. For most options an empty value resets the setting: AUTO chunking,
     * a guessed medium, no resource handler, no filter, no front or back matter, no language, or
     * WARNING verbosity. Parsing stops at the first argument that does not start with '-', returns
     * true and leaves the rest unread.
     */
    private static boolean parseOptions(String[] args, URL baseUrl, 
                                        String cmdResourceHandler, 
                                        Options options, 
                                        PreProcessor processor, 
                                        ConsoleHelper consoleHelper) {

        for(int i = 0; i < args.length; ++i) {
            String name = args[i];

            if("-out".equals(name)) {
                // For example, with args {"-out"}, i is 0 and i+1 is 1, which is not below the
                // length 1, so the value is missing.
                if((i + 1) >= args.length) {
                    usage(consoleHelper, null);
                    return false;
                }

                options.outName = 
                    PreProcessUtil.parseOutName(args[++i]);
            } else if("-chunk".equals(name)) {
                if((i + 1) >= args.length) {
                    usage(consoleHelper, null);
                    return false;
                }

                // An empty value keeps AUTO.
                Chunking chunking = Chunking.AUTO;

                String chunkingName = args[++i];
                if(chunkingName.length() > 0) {
                    chunking = Chunking.fromString(chunkingName);
                    if(chunking == null) { 
                        // The message lists the accepted forms separated by spaces, whereas the
                        // help text separates them with '|'.
                        usage(consoleHelper, Msg.msg("DPP.unknownChunking",
                                                     chunkingName,
                                                     Chunking.joinStringForms(" ")));
                        return false;
                    }
                }

                processor.setChunking(chunking);
            } else if("-media".equals(name)) {
                if((i + 1) >= args.length) {
                    usage(consoleHelper, null);
                    return false;
                }

                // Null here means doProcess will guess the medium from the output extension.
                Media media = null;

                String mediaName = args[++i];
                if(mediaName.length() > 0) {
                    media = Media.fromString(mediaName);
                    if(media == null) { 
                        usage(consoleHelper, Msg.msg("DPP.unknownMedia",
                                                     mediaName,
                                                     Media.joinStringForms(" ")));
                        return false;
                    }
                }

                options.media = media;
            } else if("-resources".equals(name) || "-images".equals(name)) {
                // Use the default resource handler.

                if((i + 1) >= args.length) {
                    usage(consoleHelper, null);
                    return false;
                }
                
                String parameters = args[++i];
                // An empty path turns resource handling off instead of creating a handler.
                if(parameters.length() == 0) {
                    processor.setResourceHandler(null);
                } else if(!setResourceHandler(cmdResourceHandler, parameters, 
                                              processor, consoleHelper)) {
                    return false;
                }
            } else if("-resourcehandler".equals(name)) {
                // This option needs two values: with args {"-resourcehandler", "C"}, i+2 is 2,
                // which is not below 2, so it fails; with three arguments it passes.
                if((i + 2) >= args.length) {
                    usage(consoleHelper, null);
                    return false;
                }
                
                String resourceHandler = args[i + 1];
                String parameters = args[i + 2];
                // Both values are read without ++i, so i is advanced by 2 here, and the loop's own
                // ++i then moves past them.
                i += 2;

                // An empty class name turns resource handling off even when the parameters are
                // non-empty.
                if(resourceHandler.length() == 0) {
                    processor.setResourceHandler(null);
                } else if(! setResourceHandler(resourceHandler, 
                                               parameters,
                                               processor, consoleHelper)) {
                    return false;
                }
            } else if("-filter".equals(name)) {
                if((i + 1) >= args.length) {
                    usage(consoleHelper, null);
                    return false;
                }

                String filterName = args[++i];

                // An empty value removes any filter set earlier.
                if(filterName.length() == 0) {
                    processor.setFilter(null);
                } else if(!setFilter(filterName, baseUrl, 
                                     processor, consoleHelper)) {
                    return false;
                }
            } else if("-toc".equals(name)) {
                // Table of contents.
                processor.setFrontMatter(new int[] { 
                        1 
                    });
            } else if("-index".equals(name)) {
                // Index list.
                processor.setBackMatter(new int[] { 
                        32
                    });
            } else if("-frontmatter".equals(name)) {
                if((i + 1) >= args.length) {
                    usage(consoleHelper, null);
                    return false;
                }

                // Stays null for an empty value, which clears the front matter.
                int[] spec = null;

                String specString = args[++i];
                if(specString.length() > 0) {
                    spec = PreProcessUtil.parseFrontBackMatter(specString);
                    if(spec == null) {
                        usage(consoleHelper,
                              Msg.msg("DPP.invalidFrontBackMatterSpec",
                                      specString, FRONT_BACK_MATTER_SPEC));
                        return false;
                    }
                }

                processor.setFrontMatter(spec);
            } else if("-backmatter".equals(name)) {
                if((i + 1) >= args.length) {
                    usage(consoleHelper, null);
                    return false;
                }

                int[] spec = null;

                String specString = args[++i];
                if(specString.length() > 0) {
                    spec = PreProcessUtil.parseFrontBackMatter(specString);
                    if(spec == null) {
                        usage(consoleHelper,
                              Msg.msg("DPP.invalidFrontBackMatterSpec",
                                      specString, FRONT_BACK_MATTER_SPEC));
                        return false;
                    }
                }

                processor.setBackMatter(spec);
            } else if("-lang".equals(name)) {
                if((i + 1) >= args.length) {
                    usage(consoleHelper, null);
                    return false;
                }

                String lang = args[++i];
                if(lang.length() == 0) {
                    lang = null;
                }

                processor.setLang(lang);
            } else if("-v".equals(name)) {
                if((i + 1) >= args.length) {
                    usage(consoleHelper, null);
                    return false;
                }

                // WARNING is used when the value is empty; an unrecognised level prints the help
                // with no specific message.
                Console.MessageType verbosity =
                    Console.MessageType.WARNING;

                String verbositySpec = args[++i];
                if(verbositySpec.length() > 0) {
                    verbosity = PreProcessUtil.parseVerbosity(verbositySpec);
                    if(verbosity == null) {
                        usage(consoleHelper, null);
                        return false;
                    }
                }

                consoleHelper.setVerbosity(verbosity);
            } else if(name.startsWith("-")) {
                // We don't know what to do!
                usage(consoleHelper, Msg.msg("DPP.unknownOption", name));
                return false;
            } else {
                // First argument which is not an option:
                return true;
            }
        }

        // Reached when every argument was an option.
        return true;
    }

    /**
     * Instantiates className by reflection through its no-argument constructor, casts it to
     * ResourceHandler and lets it parse its parameters. The handler is installed only after
     * parseParameters succeeds. Any Exception is caught: an unknown class, a class that is not a
     * ResourceHandler, a failing constructor, or rejected parameters. In that case the class name,
     * the parameters and the reason are reported, false is returned, and the processor keeps its
     * previous handler.
     */
    private static boolean setResourceHandler(String className, 
                                              String parameters, 
                                              PreProcessor processor, 
                                              ConsoleHelper consoleHelper) {

        try {
            ResourceHandler resourceHandler = 
                (ResourceHandler)Class.forName(className).
                getDeclaredConstructor().
                newInstance();

            resourceHandler.parseParameters(parameters);
            processor.setResourceHandler(resourceHandler);

            return true;
        } catch(Exception ignored) {
            usage(consoleHelper, Msg.msg("DPP.cannotCreateResourceHandler",
                                         className, parameters,
                                         ThrowableUtil.reason(ignored)));
            return false;
        }
    }
    
    /**
     * filterName is resolved against baseUrl; a null result from createURL is reported as neither
     * a URL nor a file. Any exception thrown while building the Filter is also reported, and false
     * is returned without changing the processor's current filter.
     */
    private static boolean setFilter(String filterName, URL baseUrl, 
                                     PreProcessor processor, 
                                     ConsoleHelper consoleHelper) {

        URL url = PreProcessUtil.createURL(baseUrl, filterName);
        if(url == null) {
            usage(consoleHelper, Msg.msg("DPP.notAnURLOrFile", filterName));
            return false;
        }

        try {
            processor.setFilter(new Filter(url, false, null));
            return true;
        } catch(Exception ignored) {
            usage(consoleHelper, Msg.msg("DPP.cannotCreateFilter", filterName,
                                         ThrowableUtil.reason(ignored)));
            return false;
        }
    }

    /**
     * When msg is non-null, it is printed on its own line above the formatted help text; the whole
     * text is printed as a single error.
     */
    private static void usage(ConsoleHelper consoleHelper, String msg) {
        String text = MessageFormat.format(USAGE, 
                                           Chunking.joinStringForms("|"), 
                                           Media.joinStringForms("|"));

        if(msg != null) {
            text = msg + '\n' + text;
        }

        consoleHelper.error(text);
    }
}
