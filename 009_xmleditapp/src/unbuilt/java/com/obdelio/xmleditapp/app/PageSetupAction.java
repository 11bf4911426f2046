/*
 * Shows the platform page setup dialog, starting from the stored page format, and stores whatever
 * format it returns, which PrinterJob keeps as the original one on cancel; the action stays
 * enabled.
 */
package com.obdelio.xmleditapp.app;

import java.awt.print.PageFormat;
import java.awt.print.PrinterJob;

public class PageSetupAction extends AppAction
{
    public PageSetupAction(App app)
    {
        super(app);
    }

    public void doIt()
    {
	AppPreferences preferences = app.getPreferences();
	
        PageFormat pageFormat = preferences.getPageFormat();
	pageFormat = PrinterJob.getPrinterJob().pageDialog(pageFormat);
	preferences.setPageFormat(pageFormat);
    }
    
    public void updateEnabled()
    {
        // Always enabled.
    }
}
