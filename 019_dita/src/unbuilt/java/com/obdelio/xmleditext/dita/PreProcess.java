/*
 * Runs DITA preprocessing on the document open in the editor as a process command. It builds the
 * argument list from the command arguments plus the document's DITAVAL filter, then passes it to
 * doProcess together with the ResourceConvert class name. A false result from doProcess becomes a
 * ProcessCommandItemException that names the input.
 */
package com.obdelio.xmleditext.dita;

import com.obdelio.util.Console;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xmleditapp.cmd.process.InvokeItem;
import com.obdelio.xmleditapp.cmd.process.ProcessCommandItemException;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;

public final class PreProcess extends DoPreProcess
{
    private PreProcess()
    {
	// Nothing.
    }

    public static void process(String[] args, File commandDirectory,
	Console console, Document document)
	throws ProcessCommandItemException
    {
	Ditac.initResolve();

	URL inputURL = document.getSourceURL();

	// Both the input URL and the -filter value come from the same document, so preprocessing
	// filters exactly the source shown in the editor.
	boolean success = doProcess(inputURL, commandDirectory,
				    addOptions(args, document), null,
				    "com.obdelio.xmleditext.dita.ResourceConvert",
				    console);

	if (!success) {
	    throw new ProcessCommandItemException(
		Msg.msg("PP.preProcessingHasFailed",
			URLUtil.toLabel(inputURL)));
	}
    }

    private static String[] addOptions(String[] args, Document document)
    {
	ArrayList<String> argList = new ArrayList<>();
	// InvokeItem fills the list first, so any -filter pair is placed after the options it
	// produced.
	InvokeItem.addOptions(args, document, argList);

	// Add DITAvalURL.

	FilterInfo filterInfo = FilterInfo.get(document);
	// -filter is added only when the document has filter info with a DITAVAL URL; otherwise the
	// arguments are just what InvokeItem produced.
	if (filterInfo != null && filterInfo.ditavalURL != null) {
	    argList.add("-filter");
	    argList.add(filterInfo.ditavalURL.toExternalForm());
	}

	// "Unmarshall".

	String[] newArgs = new String[argList.size()];
	argList.toArray(newArgs);
	return newArgs;
    }
}
