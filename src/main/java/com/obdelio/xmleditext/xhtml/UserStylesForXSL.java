/*
 * Command-line driver that converts an XHTML file through CSSToXSL. process reads the options,
 * resolves the input and the optional output against the working directory, and passes them with
 * the chosen flags to CSSToXSL. Each argument error raises IllegalArgumentException carrying the
 * usage line.
 */
package com.obdelio.xmleditext.xhtml;

import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xmleditext.xhtml.csstoxsl.CSSToXSL;

import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * Utility class which processes an XHTML file using CSS "author"
 * style sheets &ndash; and also "inline style" specified by the
 * <A HREF="http://www.w3.org/TR/CSS2/cascade.html"
 * TARGET="_blank">author style sheet, inline style</A> mecanism of
 * CSS &ndash; by the means of {@link CSSToXSL}.
 * <P>
 * Arguments: <CODE>[-base] [-css url_or_file] in_xhtml_url_or_file
 * [out_xhtml_file]</CODE>.
 */
public final class UserStylesForXSL
{
    private UserStylesForXSL()
    {
    }

    static public void process(String[] args, File workingDirectory,
                               Console console)
        throws IllegalArgumentException, IOException
    {
        // Relative input and style sheet arguments resolve against this URL of the working
        // directory.
        URL baseURL = FileUtil.fileToURL(workingDirectory);

        boolean base = false;
        URL cssURL = null;

        int i = 0;
        int n = args.length;

        for (; i < n; ++i) {
            String arg = args[i];

            if ("-base".equals(arg)) {
                base = true;
            } else if ("-css".equals(arg)) {
                if (i+1 < n) {
                    // -css consumes the next argument. A missing value, or one that urlOrFile
                    // cannot turn into a URL, is a usage error.
                    cssURL = URLUtil.urlOrFile(args[++i], false, false, baseURL);
                    if (cssURL == null) {
                        usage();
                    }
                } else {
                    usage();
                }
            } else {
                // The first argument that is not an option ends option parsing, so options must
                // come before the input. An unknown argument starting with "-" is rejected.
                if (arg.startsWith("-")) {
                    usage();
                }

                break;
            }
        }

        // No input argument is left after the options.
        if (i >= n) {
            usage();
        }

        URL inXHTML = URLUtil.urlOrFile(args[i], false, false, baseURL);
        if (inXHTML == null) {
            usage();
        }

        File outXHTML = null;

        // Only the single argument after the input is read, and any further ones are ignored. For
        // example, {"-css", "a.css", "in.xhtml", "out.xhtml"} stops with i = 2, and a relative
        // "out.xhtml" is placed under the working directory.
        if (i+1 < args.length) {
            outXHTML = new File(args[i+1]).isAbsolute() ? new File(args[i+1])
                                                         : new File(workingDirectory, args[i+1]);
        }

        // cssURL stays null without -css, and outXHTML stays null without an output argument.
        CSSToXSL styles = new CSSToXSL(base, cssURL, console);
        styles.process(inXHTML, outXHTML);
    }

    static private void usage()
        throws IllegalArgumentException
    {
        throw new IllegalArgumentException
            ("usage: com.obdelio.xmleditext.xhtml.UserStylesForXSL [-base] [-css url_or_file] in_xhtml_url_or_file [out_xhtml_file]");
    }
}
