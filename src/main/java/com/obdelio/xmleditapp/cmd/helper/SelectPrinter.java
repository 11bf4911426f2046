/*
 * Asks the user to choose a printer for a MIME type and an optional format, and returns the choice
 * as "name->format". prepare only requires an open document.
 */
package com.obdelio.xmleditapp.cmd.helper;

import com.obdelio.util.StringUtil;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.view.DocumentView;

public class SelectPrinter extends RecordableCommand
{
    public SelectPrinter()
    {
    }
    
    public boolean prepare(DocumentView view, String parameter,
	int x, int y)
    {
	return (view.getDocument() != null);
    }

    protected Object doExecute(DocumentView view, String parameter,
	int x, int y)
    {
	String mimeType = null;
	String format = null;

	// The first argument is the MIME type and the second, optional one is the format. With no
	// arguments the default is "application/postscript" with no format.
	if(parameter != null) {
	    String[] args = StringUtil.splitArguments(parameter);
	    if(args.length >= 1) {
		mimeType = args[0];
		if(args.length >= 2) {
		    format = args[1];
		}
	    }
	}

	if(mimeType == null) {
	    mimeType = "application/postscript";
	    format = null;
	}

	Printer printer = Printers.choosePrinter(
	    view.getPanel(), mimeType, format);

	if(printer == null) {
	    return EXECUTION_FAILED;
	}

	// Example: a printer named "office" with format "ps" yields "office->ps".
	StringBuilder buf = new StringBuilder();
	buf.append(printer.getName());
	buf.append("->");
	buf.append(printer.getFormat());
	return buf.toString();
    }
}
