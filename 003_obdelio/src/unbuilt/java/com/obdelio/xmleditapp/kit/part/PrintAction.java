/*
 * Prints the active editor's document view, or the gadget holding the selected node, through a
 * java.awt.print PrinterJob driven by a GadgetPrinter. init does the preparation: page format,
 * print dialog, an optional print-media style sheet, and header and footer texts from preferences,
 * and it ends by calling printer.begin. exec runs the print job and only records a cancel or an
 * error in fields. finish relies on the fields init filled: it undoes init's changes to the view,
 * reports the outcome in the status bar or an alert, and clears every field. While pages are
 * produced, GadgetPrinter calls back printingPage, which feeds the progress display and reports
 * cancellation.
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
    public PrintAction() {
        this(false);
    }

    /**
     * printSelection is fixed per instance; the public constructor prints the whole document,
     * while subclasses pass true to print only the selection.
     */
    protected PrintAction(boolean printSelection) {
        super();

        this.printSelection = printSelection;
    }

    // Override CancelableAction
    //--------------------------------------------------------------

    protected boolean init() {
        // Returning false here, or after a dismissed print dialog, ends init before any view,
        // status or cursor state has been changed.
        editor = app.checkActiveEditor();
        if (editor == null) {
            return false;
        }

        printJob = PrinterJob.getPrinterJob();
        printer = new GadgetPrinter();

        // The page format comes from the page setup part when one is registered, so page setup
        // choices carry over; otherwise a default PageFormat is used, and validatePage then
        // adjusts either one to what the printer supports.
        PageSetupAction a = (PageSetupAction)app.getPart("pageSetupAction");
        if (a != null) {
            pageFormat = a.getPageFormat();
        } else {
            pageFormat = new PageFormat();
        }

        pageFormat = printJob.validatePage(pageFormat);

        // These are reset on each run because finish reads them to decide what to restore and
        // which message to show.
        savedStyleSheet = null;
        printError = null;
        printCanceled = false;

        // Call setPrintable() before printDialog() (not before print()!)
        // because my interpretation of the Java Printing API doc is that
        // setPrintable() does only 2 things:
        // - associate a printable and a page format to the print job,
        // - determine the number of pages in the printable before showing
        //   the print dialog AND users are allowed to change this number of
        //   pages (e.g. by specifying a special "Page Range" option)
        //   on this print dialog.
        //
        // On the other hand, printDialog() does everything else. For instance
        // it is responsible for putting the print dialog on the screen,
        // changing the print job's page format, changing the number of pages
        // after setPrintable() was called [see above], etc.
        printJob.setPrintable(printer, pageFormat);

        if (! printJob.printDialog()) {
            // Cancel
            return false;
        }

        DocumentView docView = editor.getDocumentView();
        OpenedDocument doc = editor.getOpenedDocument();

        Node selectedFragment = null;
        // When two different nodes are selected, the parent element of the first one is printed
        // instead; a single selected node is used as is, and with no selection the whole document
        // is printed.
        if (printSelection) {
            selectedFragment = docView.getSelectedNode();
            if (selectedFragment != null) {
                Node node2 = docView.getSelectedNode2();
                if (node2 != null && node2 != selectedFragment) {
                    selectedFragment = selectedFragment.getParentElement();
                }
            }
        }

        String statusMessage;
        if (selectedFragment != null) {
            statusMessage = Msg.msg
                ("printingSelection", selectedFragment);
        } else {
            statusMessage = Msg.msg
                ("printingDocument", doc.getLabel());
        }
        app.showStatus(statusMessage, false);

        // Ready to print!
        app.waitCursor(true);

        Font baseFont;

        // With a style sheet, the base font is the styled view's default font, and the screen
        // style sheet may be swapped for its print-media rules; savedStyleSheet stays null unless
        // a swap actually happened.
        StyleSheetInfo info = editor.getStyleSheetInfo();
        if (info != null) {
            StyledViewFactory factory =
                (StyledViewFactory)docView.getViewFactory();

            baseFont = factory.getDefaultStyle().font;

            savedStyleSheet = setPrintStyleSheet(factory, info);
        } else {
            baseFont = editor.getFont();
        }

        // Header and footer use a plain font two points smaller than the base, but never below 10
        // points: a 12-point base gives 10, a 16-point base gives 14 and a 9-point base gives 10.
        Font headerFooterFont = new Font(
            baseFont.getFamily(), Font.PLAIN,
            Math.max(10, baseFont.getSize()-2));

        // Registering this action as invoker makes GadgetPrinter report each page to printingPage.
        printer.setInvoker(this);

        Preferences prefs = app.getPreferences();
        printer.setScreenResolution(prefs.getDouble(
            "screenResolutionWhenPrinting", 50, 150, 100));

        // Header/footer. ------------------------------------------------

        Date now = new Date();
        // The order of these six values must match VAR_NAMES, whose letters F, f, B, D, T and P
        // are paired with them by position: label, short label, name, short date, short time and
        // the page index text.
        Object[] values = new Object[] {
            doc.getLabel(),
            doc.getShortLabel(),
            doc.getName(),
            DateFormat.getDateInstance(DateFormat.SHORT).format(now),
            DateFormat.getTimeInstance(DateFormat.SHORT).format(now),
            Msg.msg("pageIndex")
        };

        boolean hasHeader = false;

        // Each header slot is set only when its preference is non-empty; font, color and underline
        // are applied only if at least one slot was set.
        String header = prefs.getString("headerBegin", "");
        if (header.length() > 0) {
            header = substituteHeaderVariables(header, values);
            printer.setHeaderBegin(header);
            hasHeader = true;
        }

        header = prefs.getString("headerMiddle", "");
        if (header.length() > 0) {
            header = substituteHeaderVariables(header, values);
            printer.setHeaderMiddle(header);
            hasHeader = true;
        }

        header = prefs.getString("headerEnd", "");
        if (header.length() > 0) {
            header = substituteHeaderVariables(header, values);
            printer.setHeaderEnd(header);
            hasHeader = true;
        }

        if (hasHeader) {
            printer.setHeaderFont(headerFooterFont);
            printer.setHeaderColor(prefs.getColor("headerColor", Color.gray));
            printer.setHeaderUnderlined(prefs.getBoolean("underlineHeader",
                true));
        }

        boolean hasFooter = false;

        // Unlike the header slots, two footer slots have defaults, so with no saved preferences
        // the footer shows the short label (%f) at its start and the page index text (%P) at its
        // end.
        String footer = prefs.getString("footerBegin", "%f");
        if (footer.length() > 0) {
            footer = substituteHeaderVariables(footer, values);
            printer.setFooterBegin(footer);
            hasFooter = true;
        }

        footer = prefs.getString("footerMiddle", "");
        if (footer.length() > 0) {
            footer = substituteHeaderVariables(footer, values);
            printer.setFooterMiddle(footer);
            hasFooter = true;
        }

        footer = prefs.getString("footerEnd", "%P");
        if (footer.length() > 0) {
            footer = substituteHeaderVariables(footer, values);
            printer.setFooterEnd(footer);
            hasFooter = true;
        }

        if (hasFooter) {
            printer.setFooterFont(headerFooterFont);
            printer.setFooterColor(prefs.getColor("footerColor", Color.gray));
            printer.setFooterOverlined(prefs.getBoolean("overlineFooter",
                true));
        }
        // -----------------------------------------------------------------

        // Default: print the entire document view. When printing the
        // selection, print the gadget containing the view of the selected
        // node, if any.
        Gadget toPrint = docView;

        if (selectedFragment != null) {
            NodeView v = docView.getNodeView(selectedFragment);
            if (v != null) {
                Gadget panel = docView.getGadgetContainingView(v);
                if (panel != null) {
                    toPrint = panel;
                }
            }
        }

        // Viewport width tracking stays off for the whole print run and is switched back on in
        // finish.
        editor.setViewportWidthTracked(false);
        printer.begin(toPrint, pageFormat);

        return true;
    }

    protected void exec() {
        try {
            // A cancel and a printer failure are only recorded here; finish turns them into a
            // status message or an error alert.
            printJob.print();
        } catch (PrintCanceledException ex) {
            printCanceled = true;
        } catch (PrinterException ex) {
            printError = ThrowableUtil.reason(ex);
        }
    }

    protected void finish() {
        // Restores what init changed: width tracking, the printer's state, and then the screen
        // style sheet, but only if a print style sheet replaced it.
        editor.setViewportWidthTracked(true);
        printer.end();

        if (savedStyleSheet != null) {
            StyledViewFactory factory =
                (StyledViewFactory)editor.getDocumentView().getViewFactory();

            factory.setStyleSheet(savedStyleSheet);
        }

        app.waitCursor(false);

        // An error takes precedence over a cancel; printing is reported as completed only when
        // neither was recorded.
        if (printError != null) {
            app.showStatus("");
            Alert.showError(
                app.getDialogParent(), Msg.msg("cannotPrint", printError));
        } else if (printCanceled) {
            app.showStatus(Msg.msg("printingCanceled"));
        } else {
            app.showStatus(Msg.msg("printingCompleted"));
        }

        // Clearing every field lets the same action instance run again and drops its references to
        // the editor and the print job.
        editor = null;
        printJob = null;
        printer = null;
        pageFormat = null;
        savedStyleSheet = null;
        printError = null;
        printCanceled = false;
    }

    // Implements PrintInvoker
    //--------------------------------------------------------------

    public boolean printingPage(
        GadgetPrinter printer, int pageIndex, int pageCount)
    {
        // Page numbers are shown one-based: pageIndex 0 with pageCount 5 displays as page 1 of 5
        // and advances progress to 1 of 5.
        String msg = Msg.msg("printingPage",
            new Integer(pageIndex+1), new Integer(pageCount));

        // GadgetPrinter may call printingPage(printer, pageCount, pageCount)
        // at the end.
        if (pageIndex < pageCount) {
            progress(getDialogTitle(), msg, pageIndex+1, pageCount);
        }

        // The return value tells GadgetPrinter whether to go on; false means the user has canceled
        // this action.
        return ! isCanceled();
    }

    // Override AppAction
    //--------------------------------------------------------------

    public void updateEnabled() {
        setEnabled(app.checkActiveEditor() != null);
    }

    /**
     * Set once by the constructor; true restricts printing to the selection.
     */
    private boolean printSelection;

    private Editor editor;
    private PrinterJob printJob;
    private GadgetPrinter printer;
    private PageFormat pageFormat;
    /**
     * Screen style sheet to put back in finish; null when no print style sheet was installed.
     */
    private StyleSheet savedStyleSheet;
    /**
     * printCanceled and printError are the outcome of exec, read by finish to choose the message.
     */
    private boolean printCanceled;
    private String printError;

    // Installs the print version of the style sheet, if any, and returns
    // the style sheet it replaced (null if nothing was replaced).
    private static final StyleSheet setPrintStyleSheet(
        StyledViewFactory factory, StyleSheetInfo info)
    {
        StyleSheet savedStyleSheet = factory.getStyleSheet();
        if (savedStyleSheet == null) {
            return null;
        }

        // Only a style sheet that lists print among its other media is replaced; otherwise, or
        // when loading fails, null is returned so finish leaves the factory as it is.
        String[] mediaList = savedStyleSheet.getOtherMedia();
        if (mediaList != null && StringList.contains(mediaList, "print")) {
            // This time we load only rules with "print" media.
            StyleSheet printStyleSheet = loadPrintStyleSheet(info);
            if (printStyleSheet == null) {
                savedStyleSheet = null;
            } else {
                factory.setStyleSheet(printStyleSheet);
            }
        } else {
            savedStyleSheet = null;
        }

        return savedStyleSheet;
    }

    private static final StyleSheet loadPrintStyleSheet(StyleSheetInfo info) {
        StyleSheet printStyleSheet;

        // The loader handles only PRINT media; it reads from the in-memory content when there is
        // some, otherwise from the URL.
        StyleSheetLoader loader = new StyleSheetLoader();
        loader.setHandledMedia(StyleSheetLoader.PRINT);

        try {
            if (info.content == null) {
                printStyleSheet = loader.load(info.url, null);
            } else {
                printStyleSheet = loader.load(info.content, info.url, null);
            }
        } catch (Exception ex) {
            printStyleSheet = null;
        }

        return printStyleSheet;
    }

    private static final char VAR_NAMES[] = {
        // Do not localize these.
        'F', 'f', 'B', 'D', 'T', 'P'
    };

    private static final String substituteHeaderVariables(
        String header, Object[] values)
    {
        // Text without any % is returned unchanged, without calling the substitution routine.
        if (header.indexOf('%') < 0) {
            return header;
        }

        return StringUtil.substituteVars(header, VAR_NAMES, values);
    }
}
