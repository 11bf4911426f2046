package com.obdelio.xmledit.gadget;

/**
   Invoked during printing.
   
   @see com.obdelio.xmledit.gadget.GadgetPrinter GadgetPrinter
*/
public interface PrintInvoker
{
    /** 
	Invoked each time a page is being printed.
    */
    public boolean printingPage(GadgetPrinter printer, 
	int pageIndex, int pageCount);
}
