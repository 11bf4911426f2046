package com.obdelio.xmledit.gadget;

import java.awt.print.PrinterException;

/**
   An exception thrown whenever printing is canceled.
*/
public class PrintCanceledException extends PrinterException
{
    /** 
	Creates a PrintCanceledException.

	@param printer GadgetPrinter associated with the printing which
	was canceled.
    */    
    public PrintCanceledException(GadgetPrinter printer)
    {
	// Kept so a handler can tell which printing was canceled.
	this.printer = printer;
    }
    
    /**
       Gets the GadgetPrinter associated with the printing which
       was canceled.
    */
    public GadgetPrinter getGadgetPrinter()
    {
	return printer;
    }
    
    private GadgetPrinter printer;
}
