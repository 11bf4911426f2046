/*
 * Runs DITA preprocessing for a document. After Ditac.initResolve, the command-line arguments are
 * expanded and extended. doProcess is then called with the ResourceConvert class name. If it
 * returns false, a ProcessCommandItemException naming the document is thrown.
 */
package com.obdelio.xmleditext.dita;

import com.obdelio.util.Console;
import com.obdelio.util.StringUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xmleditapp.cmd.process.ProcessCommandItemException;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;

public final class PreProcess extends DoPreProcess
{
    private PreProcess()
    {
    }

    public static void process(String[] args, File xsltDirectory,
	Console console, Document doc)
	throws ProcessCommandItemException
    {
	Ditac.initResolve();

	URL docURL = doc.getSourceURL();

	{
	    args = addArguments(args, doc, docURL);

	    if (doProcess(docURL, xsltDirectory, args, null,
		    "com.obdelio.xmleditext.dita.ResourceConvert",
		    console)) {
		return;
	    }
	}

	throw new ProcessCommandItemException(
	    Msg.msg("PP.preProcessingHasFailed", URLUtil.toLabel(docURL)));
    }

    private static String[] addArguments(String[] args, Document doc, URL docURL)
    {
	ArrayList list = new ArrayList();

	for (int i=0; i<args.length; ++i) {
	    String arg = args[i];
	    
	    // "-options kind" is replaced by the tokens of system property kind, then by those of
	    // "config.kind" when the document has a configuration name. With kind "x" and
	    // configuration "C", properties "x" and then "C.x" are read. A trailing "-options" without
	    // a kind ends argument processing.
	    if ("-options".equals(arg)) {
		if (i+1 >= args.length) {
		    break;
		}

		String optionsKind = args[++i];
		String options;

		if ((options=System.getProperty(optionsKind)) != null) {
		    addOptions(list, options);
		}

		String configurationName = (String)
		    doc.getProperty(com.obdelio.xml.doc.Constants.CONFIGURATION_NAME_PROPERTY);

		if (configurationName != null) {
		    if ((options=System.getProperty(configurationName+
				    '.'+optionsKind)) != null) {
			addOptions(list, options);
		    }
		}
	    } else {
		list.add(arg);
	    }
	}

	// When filter information with a ditaval URL exists for the document, "-filter" and that URL
	// are appended after all other arguments.
	FilterInfo fi = FilterInfo.get(docURL);

	if (fi != null && fi.ditavalURL != null) {
	    list.add("-filter");
	    list.add(fi.ditavalURL.toExternalForm());
	}

	args = new String[list.size()];
	list.toArray(args);
	return args;
    }

    private static void addOptions(ArrayList list, String options)
    {
	String[] tokens = StringUtil.splitArguments(options);
	
	for (int i=0; i<tokens.length; ++i) {
	    list.add(tokens[i]);
	}
    }
}
