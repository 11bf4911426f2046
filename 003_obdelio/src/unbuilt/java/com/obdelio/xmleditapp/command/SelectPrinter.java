package com.obdelio.xmleditapp.command;

import com.obdelio.xmledit.command.RecordableCommand;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.util.StringUtil;
import com.obdelio.xmledit.view.DocumentView;

/** Select a printer.
 *
 * <p>The result is a <code>String</code> looking like
 * "<i>printerName</i>-&gt;<i>printFormat</i>" where <i>printerName</i>
 * is the value of {@link com.obdelio.xmleditapp.command.Printer#getName}
 * of the selected printer and <i>printFormat</i> is the value of
 * {@link com.obdelio.xmleditapp.command.Printer#getFormat getFormat()}.
 *
 * <p>The parameter is "<i>format</i> [<i>outputFile</i>]". Both are passed
 * to {@link com.obdelio.xmleditapp.command.Printers#choosePrinter}.
 * When no format is specified, "application/postscript" is used and
 * <i>outputFile</i> is ignored.
 */
public class SelectPrinter extends RecordableCommand {
    /** Construct a SelectPrinter command. */
    public SelectPrinter() {
    }

////////////////////////////////////////////////////////////////////////
// Overriding-RecordableCommand
////////////////////////////////////////////////////////////////////////
    
    public boolean prepareCommand(Gadget gadget, String param,
    int mask, int rank) {
        // Only checks that a document is open. The parameter is parsed at execution time.
        return ((DocumentView) gadget).getDocument() != null;
    }
    
    protected Object doExecuteCommand(DocumentView docView, String param,
    int mask, int rank) {
        String format = null;
        String outputFile = null;
        
        if (param != null) {
            String[] args = StringUtil.splitArguments(param);
            // Arguments beyond the second are ignored.
            if (args.length >= 1) {
                format = args[0];
                if (args.length >= 2) {
                    outputFile = args[1];
                }
            }
        }
        
        // outputFile is discarded when no format is given, even if a parameter string was present.
        if (format == null) {
            format = "application/postscript";
            outputFile = null;
        }
        
        Printer printer = Printers.choosePrinter(docView.getPanel(),
                                                 format, outputFile);
        if (printer == null)
            return Command.EXECUTION_FAILED;
        
        // For example, a printer named "lp" with format "application/postscript" yields
        // "lp->application/postscript".
        StringBuffer buf = new StringBuffer();
        buf.append(printer.getName());
        buf.append("->");
        buf.append(printer.getFormat());
        return buf.toString();
    }
}
