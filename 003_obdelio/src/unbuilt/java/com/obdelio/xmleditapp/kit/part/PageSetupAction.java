/*
 * Keeps the page format used for printing, created on first use from the paperSize preference or a
 * built-in default paper and changed through the standard page dialog, with each change written
 * back to the preferences.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.util.Preferences;
import com.obdelio.xmleditapp.kit.AppAction;

import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterJob;

/**
 * The pageSetup action as handled by the predefined App.
 */
public final class PageSetupAction extends AppAction
{
    private PageFormat pageFormat;

    private static final Paper DEFAULT_PAPER =
	Preferences.newPaper(595, 842, 70, 70, 455, 702);

    public PageSetupAction()
    {
    }

    public void doIt()
    {
	PageFormat pageFormat0 = getPageFormat();
	PageFormat pageFormat1 =
	    PrinterJob.getPrinterJob().pageDialog(pageFormat0);
	// pageDialog returns the format it was given when the user cancels, so a cancel only writes
	// the same paper back.
	setPageFormat(pageFormat1);
    }

    public void updateEnabled()
    {
    }

    public PageFormat getPageFormat()
    {
	// Created on first request, so the preference is read at most once while a format is held.
	if (pageFormat == null) {
	    pageFormat = new PageFormat();
	    pageFormat.setPaper(
		app.getPreferences().getPaper("paperSize", DEFAULT_PAPER));
	}

	return pageFormat;
    }

    public void setPageFormat(PageFormat pageFormat)
    {
	this.pageFormat = pageFormat;
	app.getPreferences().putPaper("paperSize", pageFormat.getPaper());
    }
}
