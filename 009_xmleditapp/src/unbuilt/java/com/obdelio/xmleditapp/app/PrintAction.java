/*
 * Prints the active editor's document, or the element around the current selection, through the
 * platform printer job. init shows the print dialog and builds a GadgetPrinter with header and
 * footer texts from the preferences. It may swap in a print style sheet, then starts the printer
 * on the chosen gadget. exec runs the job and records a cancel or an error. finish undoes the view
 * changes, reports the outcome and clears every field. During the job the printer calls
 * printingPage, which reports progress and returns false once the action is canceled.
 */
package com.obdelio.xmleditapp.app;

import com.obdelio.xmledit.dialog.CommonDialog;
import com.obdelio.xmledit.dialog.DialogUtil;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.edit.StyleSheetInfo;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetPrinter;
import com.obdelio.xmledit.gadget.PrintCanceledException;
import com.obdelio.xmledit.gadget.PrintInvoker;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleSheet;
import com.obdelio.xmledit.stylesheet.StyleSheetLoader;
import com.obdelio.xmledit.util.StringUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.xmledit.util.URLUtil;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.NodeView;

import java.awt.Color;
import java.awt.Font;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.net.URL;
import java.text.DateFormat;
import java.util.Date;

public class PrintAction
    extends CancelableAction
    implements PrintInvoker
{
    private Editor editor;
    private PrinterJob printJob;
    private GadgetPrinter printer;
    private PageFormat pageFormat;
    private StyleSheet savedStyleSheet;
    /**
     * Outcomes recorded by exec and read by finish.
     */
    private boolean printCanceled;
    private String printError;

    public PrintAction(App app)
    {
        super(app);
    }

    // Protected.

    protected boolean init()
    {
        AppPreferences preferences = app.getPreferences();

	editor = app.getActiveEditor();
	
	printJob = PrinterJob.getPrinterJob();
	printer = new GadgetPrinter();
	
	pageFormat = preferences.getPageFormat();
	// validatePage adjusts the stored format to what the printer job supports.
	pageFormat = printJob.validatePage(pageFormat);

	savedStyleSheet = null;

	printError = null;
	printCanceled = false;

	printJob.setPrintable(printer, pageFormat);
	// Returns false when the print dialog is dismissed; no status or cursor has been changed yet.
	if( !printJob.printDialog() )
	    return false;
	
	DocumentView documentView = editor.getDocumentView();

	URL url = editor.getOpenedDocument().getURL();
    
	// With one node selected, or both ends on the same node, that node is printed. Two different
	// ends print their parent element, and no selection prints the whole document.
	Node node1 = documentView.getSelectedNode();
	if( node1 != null ) {
	    Node node2 = documentView.getSelectedNode2();
	    if( node2 == null || node2 == node1 ) {
		// Leave node1 unchanged.
	    } else {
		// Several nodes are selected: print their parent element.
		node1 = node1.getParentElement();
	    }
	}

	String msg;
	if( node1 != null )
	    msg = Msg.msg("printingSelection", node1);
	else
	    msg = Msg.msg("printingDocument", URLUtil.toLabel(url));

	app.showStatus(msg, false);
	app.waitCursor(true);

	Font printFont;
	StyleSheetInfo styleSheetInfo = editor.getStyleSheetInfo();
	if( styleSheetInfo != null ) {
	    StyledViewFactory viewFactory = (StyledViewFactory)
		documentView.getViewFactory();
	    printFont = viewFactory.getDefaultStyle().font;

	    // Non-null only when a print sheet replaced the screen sheet; finish puts it back.
	    savedStyleSheet = setPrintStyleSheet(viewFactory, styleSheetInfo);
	} else {
	    printFont = editor.getFont();
	}
	
	// The header and footer font is two points below the body font but at least 10. Example: 12
	// gives 10, 16 gives 14, 8 gives 10.
	Font headerFont = new Font(printFont.getFamily(), Font.PLAIN, Math.max(10, printFont.getSize() - 2));
	
	printer.setInvoker(this);

	// Read with bounds 50 and 150 and a fallback of 100.
	printer.setScreenResolution(
	    preferences.getDouble(
		"screenResolutionWhenPrinting", 50.0, 150.0, 100.0));
	
	Date today = new Date();
	// The entries line up by position with VAR_NAMES: %F full label, %f label shortened to 32, %B
	// decoded base name, %D short date, %T short time, %P the page placeholder.
	Object[] subst = new Object[6];
	subst[0] = URLUtil.toLabel(url);
	subst[1] = URLUtil.toShortLabel(url, 32);
	subst[2] = URIComponent.decode(URLUtil.getRawBaseName(url));
	subst[3] = DateFormat.getDateInstance(DateFormat.SHORT).format(today);
	subst[4] = DateFormat.getTimeInstance(DateFormat.SHORT).format(today);
	subst[5] = Msg.msg("pageIndex"); // just a place holder
    
	boolean needHeader = false;
	// An empty preference leaves that header part unset; font, color and underline are set only if
	// some part is non-empty.
	String header = preferences.getString("headerBegin", "");
	if( header.length() > 0 ) {
	    header = substituteHeaderVariables(header, subst);
	    printer.setHeaderBegin(header);
	    needHeader = true;
	}

	header = preferences.getString("headerMiddle", "");
	if( header.length() > 0 ) {
	    header = substituteHeaderVariables(header, subst);
	    printer.setHeaderMiddle(header);
	    needHeader = true;
	}
	
	header = preferences.getString("headerEnd", "");
	if( header.length() > 0 ) {
	    header = substituteHeaderVariables(header, subst);
	    printer.setHeaderEnd(header);
	    needHeader = true;
	}
    
	if( needHeader ) {
	    printer.setHeaderFont(headerFont);
	    printer.setHeaderColor(preferences.getColor("headerColor", Color.gray));
	    printer.setHeaderUnderlined(preferences.getBoolean("underlineHeader", true));
	}

	boolean needFooter = false;
	// Unlike headers, footers default to "%f" at the start and "%P" at the end, so a footer prints
	// unless all three footer preferences are empty.
	String footer = preferences.getString("footerBegin", "%f");
	if( footer.length() > 0 ) {
	    footer = substituteHeaderVariables(footer, subst);
	    printer.setFooterBegin(footer);
	    needFooter = true;
	}

	footer = preferences.getString("footerMiddle", "");
	if( footer.length() > 0 ) {
	    footer = substituteHeaderVariables(footer, subst);
	    printer.setFooterMiddle(footer);
	    needFooter = true;
	}
	
	footer = preferences.getString("footerEnd", "%P");
	if( footer.length() > 0 ) {
	    footer = substituteHeaderVariables(footer, subst);
	    printer.setFooterEnd(footer);
	    needFooter = true;
	}
    
	if( needFooter ) {
	    printer.setFooterFont(headerFont);
	    printer.setFooterColor(preferences.getColor("footerColor", Color.gray));
	    printer.setFooterOverlined(preferences.getBoolean("overlineFooter", true));
	}

	// Falls back to the whole document view when the selected node has no view or no containing
	// gadget.
	Gadget gadget = documentView;
	if( node1 != null ) {
	    NodeView view = documentView.getNodeView(node1);
	    if( view != null ) {
		Gadget containedGadget = documentView.getGadgetContainingView(view);
		if( containedGadget != null )
		    gadget = containedGadget;
	    }
	}

	// Viewport width tracking stays off for the whole job and is switched back on in finish.
	editor.setViewportWidthTracked(false);
	printer.begin(gadget, pageFormat);
	
	return true;
    }

    protected void exec()
    {
	// Cancellation and printer errors are recorded instead of thrown; an exception with no message
	// is reported by its class name.
	try {
	    printJob.print();
        } catch( PrintCanceledException e ) {
            printCanceled = true;
        } catch( PrinterException e ) {
	    printError = e.getMessage();
	    if( printError == null )
		printError = e.getClass().getName();
	}
    }

    protected void finish()
    {
	// Restores what init changed, even after an error or a cancel.
	editor.setViewportWidthTracked(true);
	printer.end();

	if( savedStyleSheet != null ) {
	    StyledViewFactory viewFactory = (StyledViewFactory)
		editor.getDocumentView().getViewFactory();
	    viewFactory.setStyleSheet(savedStyleSheet);
	}

	app.waitCursor(false);
	
	// An error takes precedence over a cancel; the status bar is cleared and a dialog shows the
	// message.
	if( printError != null ) {
	    app.showStatus("");

	    CommonDialog.showError(
		app.getFrame(), Msg.msg("cannotPrint", printError));
	} else if( printCanceled ) {
	    app.showStatus(Msg.msg("printingCanceled"));
	} else {
	    app.showStatus(Msg.msg("printingCompleted"));
	}
	
	// Clearing the fields leaves the action ready for a fresh init and drops the editor reference.
	editor = null;
	printJob = null;
	printer = null;
	pageFormat = null;
	savedStyleSheet = null;
	printError = null;
	printCanceled = false;
    }
    
    public boolean printingPage(GadgetPrinter printer, int pageIndex, int pageCount)
    {
	// The progress title is the Print label without a trailing ellipsis.
	String title = DialogUtil.buttonLabel(Msg.msg("print"));
	if( title.endsWith("...") )
	    title = title.substring(0, title.length() - 3);

	// No progress is shown once pageIndex reaches pageCount. Example: pageIndex 0 of 3 shows page
	// 1 of 3 at step 1.
	if( pageIndex < pageCount ) {
	    progress(title,
		     Msg.msg("printingPage", 
			     new Integer(1 + pageIndex), new Integer(pageCount)),
		     pageIndex + 1, pageCount);
	}
	
	return !isCanceled(); // continue with pageIndex+1-th page as long as
                              // isCanceled() returns false.
    }

    public void updateEnabled()
    {
        // Enabled only while an editor is active.
        setEnabled(app.getActiveEditor() != null);
    }

    // Private.

    // Returns the screen style sheet to be restored after printing, or null
    // if it has not been replaced by a print style sheet.
    private static final StyleSheet setPrintStyleSheet(StyledViewFactory viewFactory,
						       StyleSheetInfo styleSheetInfo)
    {
	// Returns null with the view unchanged when there is no screen sheet, when its other media
	// lack "print", or when the print sheet cannot be loaded.
	StyleSheet screenSheet = viewFactory.getStyleSheet();
	if( screenSheet == null )
	    return null;

	StyleSheet saved = screenSheet;

	String[] media = saved.getOtherMedia();
	if( media != null &&
	    StringUtil.contains(media, "print") ) {
	    // Try "printing" styleSheetInfo.url.

	    StyleSheet printSheet = loadPrintStyleSheet(styleSheetInfo);
	
	    if( printSheet == null ) {
		// Nothing to restore.
		saved = null;
	    } else {
		// Switch to print sheet.
		viewFactory.setStyleSheet(printSheet);
	    }
	} else {
	    // Nothing to restore.
	    saved = null;
	}

	return saved;
    }

    private static final StyleSheet loadPrintStyleSheet(StyleSheetInfo styleSheetInfo)
    {
	StyleSheetLoader styleLoader = new StyleSheetLoader();

	styleLoader.setHandledMedia(StyleSheetLoader.PRINT);

	StyleSheet printSheet;

	try {
	    // Inline content is parsed together with the URL when present; otherwise the sheet is read
	    // from the URL. Any exception yields null, and printing keeps the screen sheet.
	    if( styleSheetInfo.content == null ) {
		printSheet = styleLoader.load(styleSheetInfo.url, null);
	    } else {
		printSheet = styleLoader.load(
		    styleSheetInfo.content, styleSheetInfo.url, null);
	    }
	} catch( Exception e ) {
	    printSheet = null;
	}

	return printSheet;
    }

    /**
     * Header variable letters; each letter's index is the index of its substitute in the array
     * init builds.
     */
    private static final char[] VAR_NAMES = 
    {
	'F',
	'f',
	'B',
	'D',
	'T',
        'P',
    };
    
    private static final String substituteHeaderVariables(
    	String text, Object[] substitutes)
    {
	// Text without '%' is returned as is, skipping substitution.
	int i = text.indexOf('%');
	if( i < 0 ) {
	    return text;
	} else {
	    return StringUtil.substituteVars(text, VAR_NAMES, substitutes);
	}
    }
}
