/*
 * Runs the ebook processor from a list of command arguments. The arguments become processor
 * options, the ebook's profiling attributes are looked up through reflection, and the ebook at its
 * source URL is processed into destDir. An argument error or a processing failure ends in
 * ProcessCommandItemException after the console has shown the cause. When requested, the name of
 * the first page is stored in a Java system property.
 */
package com.obdelio.xmleditext.ebook;

import com.obdelio.util.Console;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xmleditapp.cmd.process.ProcessCommandItemException;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;

public final class ProcessEbook
{
    private ProcessEbook()
    {
    }

    public static void process(String[] args, File destDir,
                               Console console, Document ebook)
        throws ProcessCommandItemException
    {
        AppProcessor processor = new AppProcessor(console);
        processor.setProfile(getProfile(ebook));

        URL ebookURL = ebook.getSourceURL();
        org.w3c.dom.Document ebookImage = null;
        // A one-element array, so that parseArgs can hand back the property name given with
        // -firstpagenameprop.
        String[] reservedProps = {null};

        // When argument parsing fails, processing is skipped and the null image leads to the
        // exception below.
        if (parseArgs(args, console, processor, reservedProps)) {
            try {
                ebookImage = processor.process(ebookURL, destDir);
            } catch (Exception e) {
                console.showMessage(Msg.msg("cannotProcess",
                                            URLUtil.toLabel(ebookURL),
                                            destDir, ThrowableUtil.reason(e)),
                                    Console.MessageType.ERROR);
            }
        }

        if (ebookImage == null) {
            // Note: We're in such a situation when processing fails.
            throw new ProcessCommandItemException(Msg.msg("processingFailure", URLUtil.toLabel(ebookURL)));
        }

        if (reservedProps[0] != null) {
            // The first page name is read from the processed document, which is reached only after
            // processing succeeded.
            System.setProperty(reservedProps[0], AppProcessor.getFirstPageName(ebookImage));
        }
    }

    /**
     * Calls the static ProfileHelp.getProfilingAttributes through reflection and returns null when
     * the class or method cannot be found or the call fails.
     */
    static String[] getProfile(Document ebook)
    {
        String[] profile = null;

        try {
            Class profileHelpClass = Class.forName("com.obdelio.xmleditext.profiling.ProfileHelp");
            Method method = profileHelpClass.getMethod("getProfilingAttributes",
                                                       Document.class);

            Object tmp = method.invoke(null, ebook);
            profile = (String[]) tmp;
        } catch (Exception ingored) {
            // Profiling is not available, for example because
            // ProfileHelp is missing.
        }

        return profile;
    }

    /**
     * Consumes arguments in pairs: -firstpagenameprop takes a property name, and any other -opt
     * passes its value to processor.setOption. A bare word, a missing value, a blank property name
     * or an option the processor rejects shows usage and returns false. For example {"-debug",
     * "true", "-firstpagenameprop", "first"} sets option debug to true and stores the name first.
     */
    private static boolean parseArgs(String[] args, Console console,
                                     AppProcessor processor, String[] reservedProps)
    {
        int i=0, n=args.length;

        while (i < n) {
            String arg = args[i++];

            if ("-firstpagenameprop".equals(arg)) {
                if (i < n) {
                    // Note: reservedProps is an array containing a single
                    // element so that we can return this property name to
                    // the caller.
                    reservedProps[0] = args[i++].trim();
                    if (reservedProps[0].length() == 0) {
                        usage(console, null);
                        return false;
                    }

                } else {
                    usage(console, null);
                    return false;
                }

            } else if (!arg.startsWith("-")) {
                usage(console, null);
                return false;

            } else if (i < n) {
                String opt = arg.substring(1);
                String val = args[i++];

                try {
                    processor.setOption(opt, val);
                } catch (Exception e) {
                    usage(console, ThrowableUtil.reason(e));
                    return false;
                }

            } else {
                usage(console, null);
                return false;
            }
        }

        return true;
    }

    /**
     * Shows the usage text as an error, preceded by s on its own line when s is given.
     */
    private static void usage(Console console, String s)
    {
        String usages =
            "Usage: invoke com.obdelio.xmleditext.ebook.Process.process [Options]\n" +
            "Options are:\n" +
            "  Any option of the ebook processor, for example: -debug true\n" +
            "  -firstpagenameprop prop_name Specifies the name of\n" +
            "      the Java System property into which the name of\n" +
            "      the first page of the book is to be stored.";

        if (s != null) {
            s += "\n" + usages;
        } else {
            s = usages;
        }

        console.showMessage(s, Console.MessageType.ERROR);
    }
}
