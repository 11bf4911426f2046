/*
 * Keeps the page format for printing, built on first use from the "paperSize" preference. doIt
 * lets the user change it with the standard page dialog, and setPageFormat writes the chosen paper
 * back to the preferences.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.util.Preferences;
import com.obdelio.xmleditapp.kit.AppAction;

import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterJob;

/**
 * "Page Setup...".
 **/
public class PageSetupAction extends AppAction
{
    private PageFormat pageFormat;

    /**
     * Used when the "paperSize" preference is missing.
     */
    private static final Paper DEFAULT_PAPER =
        Preferences.newPaper(595, 842, 70, 70, 455, 702);

    public void doIt()
    {
        PageFormat format = getPageFormat();

        PrinterJob job = PrinterJob.getPrinterJob();
        // pageDialog returns the format it was given if cancelled, so setPageFormat still runs and
        // stores the same paper again.
        format = job.pageDialog(format);
        setPageFormat(format);
    }

    public void updateEnabled()
    {
    }

    public PageFormat getPageFormat()
    {
        if (pageFormat == null) {
            pageFormat = new PageFormat();
            Paper paper = app.getPreferences().getPaper("paperSize", DEFAULT_PAPER);
            pageFormat.setPaper(paper);
        }

        return pageFormat;
    }

    public void setPageFormat(PageFormat pageFormat)
    {
        this.pageFormat = pageFormat;
        app.getPreferences().putPaper("paperSize", pageFormat.getPaper());
    }
}
