/*
 * Holds DITA preprocessing options that can be read from, and written back to, a
 * command-line-style string. fromString splits the text into arguments and parse fills the public
 * fields from them. toString writes one "-option value" line per field, and equals compares every
 * field. copy returns an instance whose frontmatter and backmatter arrays are cloned rather than
 * shared.
 */
package com.obdelio.xmleditext.dita;

import com.obdelio.ditac.convert.Format;
import com.obdelio.ditac.preprocess.Chunking;
import com.obdelio.ditac.preprocess.Media;
import com.obdelio.util.Console;
import com.obdelio.util.ObjectUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.URLUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

final class PreProcessOptions implements Cloneable
{
    // "-lang".
    public String lang = null;
    // "-filter".
    public URL filter = null;
    // "-frontmatter".
    public int[] frontmatter = null;
    // "-backmatter".
    public int[] backmatter = null;
    // "-resources".
    public String resourcePath = null;
    // "-chunk".
    public Chunking chunking = Chunking.AUTO;
    // "-media".
    public Media media = Media.SCREEN;
    // "-v".
    public Console.MessageType verbosity = Console.MessageType.WARNING;

    public PreProcessOptions()
    {
	// Nothing.
    }

    public PreProcessOptions copy()
    {
	PreProcessOptions copy = null;
	try {
	    copy = (PreProcessOptions) clone();
	    if (copy.frontmatter != null) {
		// clone() is shallow, so without these calls both objects would share, and jointly mutate,
		// the same arrays.
		copy.frontmatter = copy.frontmatter.clone();
	    }
	    if (copy.backmatter != null) {
		copy.backmatter = copy.backmatter.clone();
	    }
	} catch (CloneNotSupportedException e) {
	    // Cannot happen because this class is Cloneable.
	}

	return copy;
    }

    public static PreProcessOptions fromString(String str, URL commandURL)
    {
	PreProcessOptions options = new PreProcessOptions();
	String[] args = StringUtil.splitArguments(str);

	// Ignore invalid options.
	if (!options.parse(args, commandURL)) {
	    // Returns null when parsing fails, so options that were only partly parsed are thrown
	    // away.
	    options = null;
	}

	return options;
    }

    /**
     * Parses options up to the first argument not starting with "-", taken as the input URL.
     * Options this class does not store ("-resourcehandler" with two values, "-options") are
     * still skipped with their values so parsing stays aligned. Returns false on
     * an unknown option or a missing value; fields set before that point stay changed.
     */
    public boolean parse(String[] args, URL commandURL)
    {
	// Cleared by -media, so an explicit media always beats the guess from -out's extension,
	// whatever their order.
	boolean guessMedia = true;
	String outputFile = null;

	int i = 0;
	while (i < args.length) {
	    String arg = args[i];

	    if ("-out".equals(arg)) {
		if (i+1 >= args.length) {
		    return false;
		}
		// -out is never stored; it only feeds the media guess at the end.
		outputFile = args[++i].trim();
		if (outputFile.length() == 0) {
		    outputFile = null;
		}
		++i;
	    } else if ("-chunk".equals(arg)) {
		if (i+1 >= args.length) {
		    return false;
		}
		Chunking c = Chunking.AUTO;
		String s = args[++i];
		// An empty value resets the option to its default, e.g. "-chunk ''" gives AUTO and "-v ''"
		// gives WARNING.
		if (s.length() > 0) {
		    c = Chunking.fromString(s);
		}
		chunking = c;
		++i;
	    } else if ("-media".equals(arg)) {
		if (i+1 >= args.length) {
		    return false;
		}
		Media m = Media.SCREEN;
		String s = args[++i];
		if (s.length() > 0) {
		    m = Media.fromString(s);
		}
		media = m;
		guessMedia = false;
		++i;
	    } else if ("-resources".equals(arg)) {
		if (i+1 >= args.length) {
		    return false;
		}
		resourcePath = args[++i].trim();
		if (resourcePath.length() == 0) {
		    resourcePath = null;
		}
		++i;
	    } else if ("-images".equals(arg)) {
		if (i+1 >= args.length) {
		    return false;
		}
		// Same effect as -resources; when both appear, the later one wins.
		resourcePath = args[++i].trim();
		if (resourcePath.length() == 0) {
		    resourcePath = null;
		}
		++i;
	    } else if ("-resourcehandler".equals(arg)) {
		// Two values are needed: with -resourcehandler at index 0, args must have at least 3
		// entries, and parsing resumes at index 3.
		if (i+2 >= args.length) {
		    return false;
		}
		i += 2;
		++i;
	    } else if ("-filter".equals(arg)) {
		if (i+1 >= args.length) {
		    return false;
		}
		URL filter2 = null;
		String s = args[++i].trim();
		if (s.length() > 0) {
		    try {
			// A relative filter is resolved against commandURL when there is one. A malformed URL
			// fails the whole parse.
			filter2 = (commandURL == null) ?
			    URLUtil.createURL(s) : URLUtil.createURL(commandURL, s);
		    } catch (MalformedURLException e) {
			return false;
		    }
		}
		filter = filter2;
		++i;
	    } else if ("-toc".equals(arg)) {
		// -toc and -index take no value; each replaces the whole array with a single fixed code (1
		// and 32).
		frontmatter = new int[] { 1 };
		++i;
	    } else if ("-index".equals(arg)) {
		backmatter = new int[] { 32 };
		++i;
	    } else if ("-frontmatter".equals(arg)) {
		if (i+1 >= args.length) {
		    return false;
		}
		int[] frontmatter2 = null;
		String s = args[++i];
		if (s.length() > 0) {
		    frontmatter2 = PreProcessUtil.parseFrontBackMatter(s);
		}
		frontmatter = frontmatter2;
		++i;
	    } else if ("-backmatter".equals(arg)) {
		if (i+1 >= args.length) {
		    return false;
		}
		int[] backmatter2 = null;
		String s = args[++i];
		if (s.length() > 0) {
		    backmatter2 = PreProcessUtil.parseFrontBackMatter(s);
		}
		backmatter = backmatter2;
		++i;
	    } else if ("-lang".equals(arg)) {
		if (i+1 >= args.length) {
		    return false;
		}
		lang = args[++i].trim();
		if (lang.length() == 0) {
		    lang = null;
		}
		++i;
	    } else if ("-v".equals(arg)) {
		if (i+1 >= args.length) {
		    return false;
		}
		Console.MessageType t = Console.MessageType.WARNING;
		String s = args[++i];
		if (s.length() > 0) {
		    t = PreProcessUtil.parseVerbosity(s);
		}
		verbosity = t;
		++i;
	    } else if ("-options".equals(arg)) {
		if (i+1 >= args.length) {
		    return false;
		}
		++i;
		++i;
	    } else if (arg.startsWith("-")) {
		// Any other token starting with "-" is an unknown option, and parsing fails.
		return false;
	    } else {
		// Must be an input URL.

		break;
	    }
	}

	// The guess applies only when -media was absent, an -out value was given, and Format
	// recognizes its extension; otherwise media keeps its current value.
	if (guessMedia && outputFile != null) {
	    Format imageFormat = Format.fromExtension(outputFile);
	    if (imageFormat != null) {
		this.media = imageFormat.toMedia();
	    }
	}

	return true;
    }

    // ------------------------------------------------------------------------

    @Override
    public String toString()
    {
	// Null strings and a null filter print as empty quoted values, which parse reads back as null.
	// Null enums print the same defaults that parse uses for an empty value.
	String lang2 = (lang == null) ? "" : lang;
        int[] frontmatter2 = (frontmatter == null) ? new int[0] : frontmatter;
        int[] backmatter2 = (backmatter == null) ? new int[0] : backmatter;
        String resourcePath2 = (resourcePath == null) ? "" : resourcePath;

        Chunking chunking2 = (chunking == null) ? Chunking.AUTO : chunking;
        Media media2 = (media == null) ? Media.SCREEN : media;

        Console.MessageType verbosity2 = (verbosity == null) ?
            Console.MessageType.WARNING : verbosity;

        StringBuilder sb = new StringBuilder();

	sb.append("-lang"); sb.append(' ');
	sb.append(StringUtil.quoteArgument(lang2));
	sb.append('\n');

	sb.append("-filter"); sb.append(' ');
	sb.append(StringUtil.quoteArgument(
                      (filter == null) ? "" : filter.toExternalForm()));
	sb.append('\n');

	sb.append("-frontmatter"); sb.append(' ');
	sb.append(StringUtil.quoteArgument(
                      PreProcessUtil.formatFrontBackMatter(frontmatter2)));
	sb.append('\n');

	sb.append("-backmatter"); sb.append(' ');
	sb.append(StringUtil.quoteArgument(
                      PreProcessUtil.formatFrontBackMatter(backmatter2)));
	sb.append('\n');

	sb.append("-resources"); sb.append(' ');
	sb.append(StringUtil.quoteArgument(resourcePath2));
	sb.append('\n');

	sb.append("-chunk"); sb.append(' ');
	sb.append(StringUtil.quoteArgument(chunking2.toString()));
	sb.append('\n');

	sb.append("-media"); sb.append(' ');
	sb.append(StringUtil.quoteArgument(media2.toString()));
	sb.append('\n');

	sb.append("-v"); sb.append(' ');
	sb.append(StringUtil.quoteArgument(
                      PreProcessUtil.formatVerbosity(verbosity2)));
	sb.append('\n');

	return sb.toString();
    }

    @Override
    public boolean equals(Object obj)
    {
	if (obj == null || !(obj instanceof PreProcessOptions)) {
	    return false;
	}

	PreProcessOptions that = (PreProcessOptions) obj;

	// Arrays are compared by content, including null equal to null, and the enums by identity.
	return ObjectUtil.equals(lang, that.lang) &&
	    ObjectUtil.equals(filter, that.filter) &&
	    Arrays.equals(frontmatter, that.frontmatter) &&
	    Arrays.equals(backmatter, that.backmatter) &&
	    ObjectUtil.equals(resourcePath, that.resourcePath) &&
	    chunking == that.chunking &&
	    media == that.media &&
	    verbosity == that.verbosity;
    }
}
