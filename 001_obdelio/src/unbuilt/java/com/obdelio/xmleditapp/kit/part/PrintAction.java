/*
 * Prints the active editor's document, or the element around the current selection, through a
 * GadgetPrinter set as the Printable of a java.awt.print PrinterJob. init, exec and finish share
 * the editor, job, printer, page format, saved style sheet and outcome fields. init gathers
 * settings, shows the print dialog and starts the printer. exec runs the job and records a cancel
 * or an error. finish undoes init's changes, reports the outcome and clears every field, and
 * printingPage is called back per page to drive the progress display.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.guiutil.Alert;
import com.obdelio.util.Preferences;
import com.obdelio.util.StringList;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.doc.Node;
import com.obdelio.xmledit.edit.StyleSheetInfo;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetPrinter;
import com.obdelio.xmledit.gadget.PrintCanceledException;
import com.obdelio.xmledit.gadget.PrintInvoker;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleSheet;
import com.obdelio.xmledit.stylesheet.StyleSheetLoader;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.NodeView;
import com.obdelio.xmleditapp.kit.CancelableAction;
import com.obdelio.xmleditapp.kit.Editor;
import com.obdelio.xmleditapp.kit.OpenedDocument;

import java.awt.Color;
import java.awt.Font;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.text.DateFormat;
import java.util.Date;

public class PrintAction extends CancelableAction
    implements PrintInvoker
{
    /**
     * Fixed at construction: when true and a node is selected, only that part is printed;
     * otherwise the whole document is.
     */
    private final boolean printSelection;

    /**
     * Per-run state set by init, read by exec and finish, and cleared at the end of finish.
     */
    private Editor editor;
    private PrinterJob printJob;
    private GadgetPrinter printer;
    private PageFormat pageFormat;
    private StyleSheet savedStyleSheet;
    private boolean printCanceled;
    private String printError;

    public PrintAction()
    {
	this(false);
    }

    /**
     * Subclasses pass true to print the selection instead of the whole document.
     */
    protected PrintAction(boolean printSelection)
    {
	this.printSelection = printSelection;
    }

    protected boolean init()
    {
	// With no active editor there is nothing to print, so the action stops before any printer
	// work.
	editor = app.checkActiveEditor();
	if (editor == null)
	   return false;

	printJob = PrinterJob.getPrinterJob();
	printer = new GadgetPrinter();

	// Reuses the format chosen through the page setup action when that part exists; otherwise
	// starts from a default page format.
	PageSetupAction pageSetupAction = (PageSetupAction)
	    app.getPart("pageSetupAction");

	if (pageSetupAction != null)
	{
	    pageFormat = pageSetupAction.getPageFormat();
	}
	else
	{
	    pageFormat = new PageFormat();
	}

	// The format is adjusted to what the current printer can handle before it is used.
	pageFormat = printJob.validatePage(pageFormat);

	// Reset before the dialog, so a dismissed dialog leaves no outcome from an earlier run.
	savedStyleSheet = null;
	printError = null;
	printCanceled = false;
	
	printJob.setPrintable(printer, pageFormat);

	// A dismissed dialog returns false before the status, cursor, style sheet or viewport are
	// touched, so nothing needs undoing.
	if (!printJob.printDialog())
	    return false;

	DocumentView documentView = editor.getDocumentView();
	OpenedDocument openedDocument = editor.getOpenedDocument();
	Node selectedNode = null;
	
	// When a second, different node is also selected, the parent element of the first one is
	// printed instead; a single selected node is printed as is.
	if (printSelection)
	{
	    selectedNode = documentView.getSelectedNode();
	    
	    if (selectedNode != null)
	    {
		Node selectedNode2 = documentView.getSelectedNode2();
	    
		if (selectedNode2 != null && selectedNode2 != selectedNode)
		    selectedNode = selectedNode.getParentElement();
	    }
	}

	String status;
	
	if (selectedNode != null)
	    status = Msg.msg("printingSelection", selectedNode);
	else
	    status = Msg.msg("printingDocument", openedDocument.getLabel());
      
	app.showStatus(status, false);
	app.waitCursor(true);

	// Headers and footers use a plain font two points smaller than the text font, so a 12-point
	// default font gives them 10 points.
	Font smallFont;
	StyleSheetInfo styleSheetInfo = editor.getStyleSheetInfo();

	// With style sheet info, the font comes from the styled view's default style, and a print
	// style sheet may replace the screen one; savedStyleSheet keeps the replaced sheet for finish.
	if (styleSheetInfo != null)
	{
	    StyledViewFactory factory = (StyledViewFactory)
		documentView.getViewFactory();
	    
	    Font gibi = factory.getDefaultStyle().fontSpec.font;	 
	    smallFont = new Font(gibi.getFamily(), Font.PLAIN, gibi.getSize()-2);

	    savedStyleSheet = setPrintStyleSheet(factory, styleSheetInfo);
	}
	else
	{
	    Font gibi = editor.getFont();
	    smallFont = new Font(gibi.getFamily(), Font.PLAIN, gibi.getSize()-2);
	}

	printer.setInvoker(this);
	
	Preferences prefs = app.getPreferences();
	Date date = new Date();
	
	// Positions line up with VAR_NAMES: F the label, f the short label, B the name, D the short
	// date, T the short time and P the page-index message.
	Object[] variables = {
	    openedDocument.getLabel(),
	    openedDocument.getShortLabel(),
	    openedDocument.getName(),
	    DateFormat.getDateInstance(DateFormat.SHORT).format(date),
	    DateFormat.getTimeInstance(DateFormat.SHORT).format(date),
	    Msg.msg("pageIndex")
	};

	// Each header part is set only when its preference is non-empty; font, colour and underline
	// are applied only if at least one part was set.
	boolean hasHeader = false;
	String value;
	
	if ((value = prefs.getString("headerBegin", "")).length() > 0)
	{
	    value = substituteHeaderVariables(value, variables);
	    printer.setHeaderBegin(value);
	    hasHeader = true;
	}

	if ((value = prefs.getString("headerMiddle", "")).length() > 0)
	{
	    value = substituteHeaderVariables(value, variables);
	    printer.setHeaderMiddle(value);
	    hasHeader = true;
	}

	if ((value = prefs.getString("headerEnd", "")).length() > 0)
	{
	    value = substituteHeaderVariables(value, variables);
	    printer.setHeaderEnd(value);
	    hasHeader = true;
	}

	if (hasHeader)
	{
	    printer.setHeaderFont(smallFont);
	    printer.setHeaderColor(prefs.getColor("headerColor", Color.gray));
	    printer.setHeaderUnderlined(prefs.getBoolean("underlineHeader", true));
	}

	// Footers follow the same rule, but begin and end default to %f and %P, so with no preferences
	// the footer shows the short label and the page index.
	boolean hasFooter = false;

	if ((value = prefs.getString("footerBegin", "%f")).length() > 0)
	{
	    value = substituteHeaderVariables(value, variables);
	    printer.setFooterBegin(value);
	    hasFooter = true;
	}

	if ((value = prefs.getString("footerMiddle", "")).length() > 0)
	{
	    value = substituteHeaderVariables(value, variables);
	    printer.setFooterMiddle(value);
	    hasFooter = true;
	}

	if ((value = prefs.getString("footerEnd", "%P")).length() > 0)
	{
	    value = substituteHeaderVariables(value, variables);
	    printer.setFooterEnd(value);
	    hasFooter = true;
	}

	if (hasFooter)
	{
	    printer.setFooterFont(smallFont);
	    printer.setFooterColor(prefs.getColor("footerColor", Color.gray));
	    printer.setFooterOverlined(prefs.getBoolean("overlineFooter", true));
	}

	// The whole document view is printed unless the selected node has a view inside a container
	// gadget; then only that container is printed.
	Gadget gadget = documentView;

	if (selectedNode != null)
	{
	    NodeView nodeView = documentView.getNodeView(selectedNode);
	    
	    if (nodeView != null)
	    {
		Gadget container = documentView.getGadgetContainingView(nodeView);
		
		if (container != null)
		    gadget = container;
	    }
	}

	// Viewport width tracking stays off while printing and is turned back on in finish.
	editor.setViewportWidthTracked(false);
	printer.begin(gadget, pageFormat);
	return true;
    }

    protected void exec()
    {
	try
	{
	    printJob.print();
	}
	catch (PrintCanceledException ex)
	{
	    // A cancel and a printer failure are kept apart so finish can show the matching message; a
	    // failure keeps its reason text.
	    printCanceled = true;
	}
	catch (PrinterException ex)
	{
	    printError = ThrowableUtil.reason(ex);
	}
    }

    protected void finish()
    {
	// Undoes init's changes: viewport tracking, the printer, then the screen style sheet, which is
	// restored only if a print sheet replaced it.
	editor.setViewportWidthTracked(true);
	printer.end();

	if (savedStyleSheet != null)
	{
	    ((StyledViewFactory) editor.getDocumentView().getViewFactory()).
		setStyleSheet(savedStyleSheet);
	}

	app.waitCursor(false);

	// An error takes precedence over a cancel; completion is reported only when neither occurred.
	if (printError != null)
	{
	    app.showStatus("");
	    Alert.showError(app.getHostComponent(), Msg.msg("cannotPrint", printError));
	}
	else if (printCanceled)
	{
	    app.showStatus(Msg.msg("printingCanceled"));
	}
	else
	{
	    app.showStatus(Msg.msg("printingCompleted"));
	}

	// Clearing every field drops the editor and printer references and readies the action for its
	// next run.
	editor = null;
	printJob = null;
	printer = null;
	pageFormat = null;
	savedStyleSheet = null;
	printError = null;
	printCanceled = false;
    }

    /**
     * pageIndex is zero-based and shown one-based: index 0 of 5 pages reports page 1 of 5.
     * Progress is updated only while pageIndex is below pageCount, and the result turns false once
     * the action is canceled.
     */
    public boolean printingPage(GadgetPrinter printer, int pageIndex, 
	int pageCount)
    {
	String message = Msg.msg("printingPage", 
	    new Integer(1+pageIndex), new Integer(pageCount));

	if (pageIndex < pageCount)
	    progress(getDialogTitle(), message, (1+pageIndex), pageCount);

	return !isCanceled();
    }

    public void updateEnabled()
    {
	setEnabled(app.checkActiveEditor() != null);
    }

    /**
     * Returns the replaced screen style sheet, or null when nothing changed: there is no current
     * sheet, "print" is not among its other media, or the print sheet fails to load. Only when the
     * result is non-null does the factory hold the print sheet.
     */
    private static final StyleSheet setPrintStyleSheet(StyledViewFactory factory,
	StyleSheetInfo info)
    {
	StyleSheet res = factory.getStyleSheet();

	if (res == null)
	    return null;

	String[] otherMedia = res.getOtherMedia();

	if (otherMedia == null || !StringList.contains(otherMedia, "print"))
	{
	    res = null;
	}
	else
	{
	    StyleSheet printStyleSheet = loadPrintStyleSheet(info);

	    if (printStyleSheet == null)
	    {
		res = null;
	    }
	    else
	    {
		factory.setStyleSheet(printStyleSheet);
	    }
	}

	return res;
    }

    /**
     * Loads for print media only: from inline content with url as its base when content is
     * present, else from url. Any exception yields null, so printing keeps the screen style.
     */
    private static final StyleSheet loadPrintStyleSheet(StyleSheetInfo info)
    {
	StyleSheetLoader loader = new StyleSheetLoader();
	loader.setHandledMedia(StyleSheetLoader.PRINT);

	StyleSheet res;

	try
	{
	    if (info.content == null)
	    { 
		res = loader.load(info.url, null);
	    } 
	    else
	    {
		res = loader.load(info.content, info.url, null);
	    }
	}
	catch (Exception ex)
	{
	    res = null;
	}

	return res;
    }

    private static final char VAR_NAMES[] = { 'F', 'f', 'B', 'D', 'T', 'P' };

    /**
     * Strings with no percent sign are returned as they are, without calling the substitution.
     */
    private static final String substituteHeaderVariables(String s, Object[] vars)
    {
	if (s.indexOf('%') < 0)
	    return s;

	return StringUtil.substituteVars(s, VAR_NAMES, vars);
    }
}
