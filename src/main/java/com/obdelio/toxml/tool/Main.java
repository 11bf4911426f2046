/*
 * Command-line entry point that converts one input document into an output file. main strips a
 * leading verbosity flag, and run reads the arguments in two passes. First ConfigureProcessor.run
 * without a wrapper skips the process options, then the format options and exactly two file
 * operands are read. Missing formats are inferred from file extensions and a stylesheet is picked
 * from the two formats. The arguments are then parsed again by a real ConfigureProcessor, and any
 * failure is printed to standard error with exit status 2.
 */
package com.obdelio.toxml.tool;

import static com.obdelio.toxml.tool.Msg.msg;

import com.obdelio.toxml.process.Processor;
import com.obdelio.toxml.process.SaveDocument;
import com.obdelio.util.SimpleProgressMonitor;
import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.util.ProgressMonitor;
import com.obdelio.util.StringList;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.resolve.XMLCatalogs;

import java.io.File;
import java.io.IOException;
import java.net.URL;

public final class Main {
    private static final String USAGE = 
        "Usage: java com.obdelio.toxml.tool.Main [-v|-vv] [Process options]\n" +
        "    [Format options] in_file out_file\n\n" +
        
        ConfigureProcessor.USAGE + "\n\n" + 
        
        "Format options:\n" +
        "-in format\n" +
        "    Specifies the input format in case it cannot be determined\n" +
        "    using the extension of the input file.\n" +
        "    Formats: mswordhtml.\n" +
        "-out format\n" +
        "    Specifies the output format in case it cannot be determined\n" +
        "    using the extension of the output file.\n" +
        "    Formats: docbook, docbook5, topic, xhtml_strict, xhtml_loose,\n" +
        "    xhtml1_1, xhtml5, xhtml (default).\n\n" + 
        
        "Other options:\n" +
        "-v|-vv\n" +
        "    Verbose.";

    public static void main(String[] args) {
        // Registered before parsing so toxml-resource: names in options and the chosen stylesheet
        // resolve against the install directory.
        declareResourceDirectory();

        Console.MessageType verboseLevel = Console.MessageType.INFO;
        String flag;
        
        // Any first argument starting with -v is removed, but only -v and -vv change the level;
        // something like -verbose leaves INFO.
        if (args.length > 0 && 
            (flag = args[0]).startsWith("-v")) {
            if ("-vv".equals(flag)) {
                verboseLevel = Console.MessageType.DEBUG;
            } else if ("-v".equals(flag)) {
                verboseLevel = Console.MessageType.VERBOSE;
            }
            
            args = StringList.removeAt(args, 0);
        }

        try {
            run(args, new SimpleProgressMonitor(verboseLevel));
        } catch (Exception e) {
            System.err.println(errorReason(e));
            System.exit(2);
        }
    }

    private static void run(String[] args, ProgressMonitor pm) 
        throws RuntimeException
    {
        // Dry pass that changes nothing and returns the index of the first non-process argument,
        // so process options must come before -in and -out.
        int i = ConfigureProcessor.run(null, args, USAGE);

        String inFormat = null;
        String outFormat = null;
        
        for (; i < args.length; ++i) {
            String s = args[i];
            
            if ("-in".equals(s)) {
                if (i + 1 >= args.length) {
                    throw new IllegalArgumentException(USAGE);
                }
                inFormat = args[++i];
            } else if ("-out".equals(s)) {
                if (i + 1 >= args.length) {
                    throw new IllegalArgumentException(USAGE);
                }
                outFormat = args[++i];
            } else if (s.startsWith("-")) {
                throw new IllegalArgumentException(USAGE);
            } else {
                break;
            }
        }
        
        if (i+2 != args.length) {
            throw new IllegalArgumentException(USAGE);
        }
        
        URL url = URLUtil.urlOrFile(args[i]);
        if (url == null) {
            throw new RuntimeException(msg("notAnURLOrFile", args[i]));
        }
        
        // An input extension starting with htm in any case, such as html or HTM, is the only one
        // that gives mswordhtml.
        if (inFormat == null) {
            String ext = URLUtil.getExtension(url);
            if (ext != null && ext.toLowerCase().startsWith("htm")) {
                inFormat = "mswordhtml";
            }
            
            if (inFormat == null) {
                throw new RuntimeException(
                    msg("cannotDetermineInputFormat", args[i])
                );
            }
        }

        File file = new File(args[i+1]);
        // dita gives topic, xml gives docbook5, dbk or docb gives docbook, and any htm extension
        // gives xhtml.
        if (outFormat == null) {
            String ext = FileUtil.getExtension(file);
            if (ext != null) {
                ext = ext.toLowerCase();
                if ("dita".equals(ext)) {
                    outFormat = "topic";
                } else if ("xml".equals(ext)) {
                    outFormat = "docbook5";
                } else if ("dbk".equals(ext) || ext.equals("docb")) {
                    outFormat = "docbook";
                } else if (ext.startsWith("htm")) {
                    outFormat = "xhtml";
                }
            }
            
            if (outFormat == null) {
                throw new RuntimeException(
                    msg("cannotDetermineOutputFormat", args[i+1])
                );
            }
        }

        // For example, mswordhtml to docbook5 yields toxml-resource:xslt/mswordhtml/docbook5.xslt.
        // It goes first as -t, so a -t given by the user is applied later and replaces it.
        if (!"xhtml".equals(outFormat)) {
            StringBuilder buf = new StringBuilder();
            
            buf.append("toxml-resource:xslt/");
            buf.append(inFormat);
            buf.append('/');
            buf.append(outFormat);
            buf.append(".xslt");

            args = StringList.prepend(args, buf.toString());
            args = StringList.prepend(args, "-t");
        }

        ConfigureProcessor cp = new ConfigureProcessor(inFormat);
        // The full arguments are parsed again, now editing the processor; parsing stops at -in,
        // -out or the input operand.
        Processor proc = cp.configure(args);
        
        boolean parseOnly = cp.isParseOnly();

        try {
            // With -parse the processor gets no output file and its result is saved here, while
            // otherwise process writes the file itself.
            if (parseOnly) {
                SaveDocument.save(proc.process(url, null, pm), parseOnly, file);
            } else {
                proc.process(url, file, pm);
            }
        } catch (Exception e) {
            throw new RuntimeException(
                msg("cannotImport", url, file, errorReason(e))
            );
        }
    }
    
    /**
     * Null-pointer and index errors get ThrowableUtil's detailed reason, and all others the short
     * one.
     */
    private static String errorReason(Exception e) {
        String reason;
        
        if (e instanceof NullPointerException ||
            e instanceof IndexOutOfBoundsException) {
            reason = ThrowableUtil.detailedReason(e);
        } else {
            reason = ThrowableUtil.reason(e);
        }
        
        return reason;
    }
    
    /**
     * Adds a catalog rewrite from the toxml-resource: prefix to the install directory, so
     * toxml-resource:xslt/... names files under its xslt folder. Returns whether the directory was
     * found.
     */
    public static boolean declareResourceDirectory() {
        File dir = findInstallDirectory();
        if (dir != null) {
            URL url = FileUtil.fileToURL(dir);
            XMLCatalogs.addRewriteURIEntry("toxml-resource:", url.toExternalForm());
            return true;
        }
        
        return false;
    }

    /**
     * Uses the first class path entry ending in toxml.jar that is an existing file and returns the
     * directory two levels above it, so install/lib/toxml.jar gives install. Returns null if no
     * entry qualifies or if canonicalization fails, which also ends the search.
     */
    private static File findInstallDirectory() {
        File dir = null;
        
        String path = System.getProperty("java.class.path");
        String[] paths = null;

        if (path != null) {
            paths = StringUtil.split(path, File.pathSeparatorChar);
        }

        for (int i = 0; paths != null && i < paths.length; ++i) {
            path = paths[i].trim();
            if (path.length() == 0 || !path.endsWith("toxml.jar")) {
                continue;
            }

            File file = new File(path);
            if (!file.isFile()) {
                continue;
            }
            
            try {
                file = file.getCanonicalFile();
            } catch (IOException e) {
                break;
            }

            dir = file.getParentFile();
            if (dir != null)  {
                dir = dir.getParentFile();
            }

            break;
        }
        
        return dir;
    }
}
