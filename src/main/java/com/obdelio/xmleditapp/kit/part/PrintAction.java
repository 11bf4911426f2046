/*
 * A cancelable action that prints the active editor's document view or, in the selection variant,
 * the view holding the selected node. init shows the print dialog, picks and validates the page
 * format, and may swap in the style sheet's print rules. It also builds headers and footers from
 * preferences and starts the GadgetPrinter. exec runs the print job and records cancellation or
 * failure instead of throwing. finish undoes the view changes from init, reports the outcome and
 * clears the per-run fields. The printer calls printingPage for each page to show progress and to
 * stop when the user cancels.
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

public class PrintAction 
    extends CancelableAction
    implements PrintInvoker
{
    /**
     * Fixed at construction; only the protected constructor can set it to true.
     */
    private boolean printSelection;
    // transient:
    private Editor editor;
    private PrinterJob printJob;
    private GadgetPrinter printer;
    private PageFormat pageFormat;
    /**
     * Holds the view's previous style sheet, and is non-null only when init replaced it with print
     * rules; finish puts it back.
     */
    private StyleSheet savedStyleSheet;
    private boolean printCanceled;
    private String printError;
    
    public PrintAction()
    {
        this(false);
    }
    
    protected PrintAction(boolean printSelection)
    {
        this.printSelection = printSelection;
    }

    /**
     * Returns false when the user closes the print dialog, before the status, cursor, style sheet
     * or viewport tracking have been changed, so nothing needs restoring in that case.
     */
    protected boolean init() 
    {
        Preferences prefs = app.getPreferences();
        
        editor = app.getActiveEditor();
        
        printJob = PrinterJob.getPrinterJob();
        printer = new GadgetPrinter();
        
        PageSetupAction psa = (PageSetupAction)
            app.getPart("pageSetupAction");
        
        if (psa != null) {
            pageFormat = psa.getPageFormat();
        } else {
            pageFormat = new PageFormat();
        }

        // validatePage adjusts the chosen format to what the selected printer supports.
        pageFormat = printJob.validatePage(pageFormat);
        
        savedStyleSheet = null;
        
        printError = null;
        printCanceled = false;
        
        printJob.setPrintable(printer, pageFormat);

        if (!printJob.printDialog()) {
            return false;
        }
        
        DocumentView docView = editor.getDocumentView();
        OpenedDocument openedDocument = editor.getOpenedDocument();
        
        Node selection = null;

        if (printSelection) {
            selection = docView.getSelectedNode();
            
            if (selection != null) {
                Node selection2 = docView.getSelectedNode2();
                
                // When two different nodes are selected, the parent element of the first one is
                // printed instead.
                if (selection2 != null && selection2 != selection) {
                    selection = selection.getParentElement();
                }
            }
        }

        String msg;

        if (selection != null) {
            msg = Msg.msg("printingSelection", selection);
        } else {
            msg = Msg.msg("printingDocument", openedDocument.getLabel());
        }
        
        app.showStatus(msg, false);
        app.waitCursor(true);
        
        StyleSheetInfo styleSheetInfo = editor.getStyleSheetInfo();
        
        Font bigFont;

        if (styleSheetInfo != null) {
            StyledViewFactory factory = (StyledViewFactory) docView.getViewFactory();
            
            bigFont = factory.getDefaultStyle().fontSpec.font;

            savedStyleSheet = setPrintStyleSheet(factory, styleSheetInfo);
        } else {
            bigFont = editor.getFont();
        }

        // Headers and footers use the same family in plain style, two points smaller but never
        // below 10; for example 14 gives 12 and 11 gives 10.
        Font smallFont = new Font(
            bigFont.getFamily(), 
            Font.PLAIN, Math.max(10, bigFont.getSize()-2));

        printer.setInvoker(this);
        printer.setScreenResolution(prefs.getDouble(
            "screenResolutionWhenPrinting", 50.0, 150.0, 100.0));
        
        Date date = new Date();
        
        // The order matches VAR_NAMES: %F label, %f short label, %B name, %D date, %T time and %P
        // the page message.
        Object[] values = new Object[] {
            openedDocument.getLabel(), 
            openedDocument.getShortLabel(), 
            openedDocument.getName(),
            DateFormat.getDateInstance(DateFormat.SHORT).format(date),
            DateFormat.getTimeInstance(DateFormat.SHORT).format(date),
            Msg.msg("pageIndex")
        };

        // header ---

        boolean vars = false;
        
        // A header part is set only when its preference is non-empty, and font, color and
        // underline are applied only if at least one part was set.
        String headerBegin = prefs.getString("headerBegin", "");
        
        if (headerBegin.length() > 0) {
            headerBegin = substituteHeaderVariables(headerBegin, values);
            printer.setHeaderBegin(headerBegin);
            vars = true;
        }
        
        String headerMiddle = prefs.getString("headerMiddle", "");
        
        if (headerMiddle.length() > 0) {
            headerMiddle = substituteHeaderVariables(headerMiddle, values);
            printer.setHeaderMiddle(headerMiddle);
            vars = true;
        }
        
        String headerEnd = prefs.getString("headerEnd", "");

        if (headerEnd.length() > 0) {
            headerEnd = substituteHeaderVariables(headerEnd, values);
            printer.setHeaderEnd(headerEnd);
            vars = true;
        }
        
        if (vars) {
            printer.setHeaderFont(smallFont);
            printer.setHeaderColor(prefs.getColor("headerColor", Color.gray));
            
            printer.setHeaderUnderlined(prefs.getBoolean("underlineHeader", true));
        }
        
        // footer ---

        vars = false;
        
        // By default the footer shows the short label on the left (%f) and the page message on the
        // right (%P).
        String footerBegin = prefs.getString("footerBegin", "%f");
        
        if (footerBegin.length() > 0) {
            footerBegin = substituteHeaderVariables(footerBegin, values);
            printer.setFooterBegin(footerBegin);
            vars = true;
        }
        
        String footerMiddle = prefs.getString("footerMiddle", "");
        
        if (footerMiddle.length() > 0) {
            footerMiddle = substituteHeaderVariables(footerMiddle, values);
            printer.setFooterMiddle(footerMiddle);
            vars = true;
        }
        
        String footerEnd = prefs.getString("footerEnd", "%P");

        if (footerEnd.length() > 0) {
            footerEnd = substituteHeaderVariables(footerEnd, values);
            printer.setFooterEnd(footerEnd);
            vars = true;
        }
        
        if (vars) {
            printer.setFooterFont(smallFont);
            printer.setFooterColor(prefs.getColor("footerColor", Color.gray));
            
            printer.setFooterOverlined(prefs.getBoolean("overlineFooter", true));
        }

        // The whole document view is printed unless the selection has a node view with a
        // containing gadget.
        Gadget printedGadget = docView;
        
        if (selection != null) {
            NodeView nodeView = docView.getNodeView(selection);
            
            if (nodeView != null) {
                // printedGadget is maybe the block-level on-screen view
                // of selection...

                Gadget containingGadget = 
                    docView.getGadgetContainingView(nodeView);
                if (containingGadget != null) {
                    printedGadget = containingGadget;
                }
            }
        }
        
        // Viewport width tracking stays off while printing; finish turns it back on.
        editor.setViewportWidthTracked(false);
        printer.begin(printedGadget, pageFormat);

        return true;
    }
                
    protected void exec() 
    {
        // A cancellation or a printer error is only recorded here, so that finish can restore the
        // view and report the outcome.
        try {
            printJob.print();
        } catch (PrintCanceledException ex) {
            printCanceled = true;
        } catch (PrinterException ex) {
            printError = ThrowableUtil.reason(ex);
        }
    }
                
    protected void finish() 
    {
        // These steps undo the viewport and style sheet changes that init made before printing.
        editor.setViewportWidthTracked(true);
        printer.end();
                
        if (savedStyleSheet != null) {
            ((StyledViewFactory) editor.getDocumentView().getViewFactory()).
                setStyleSheet(savedStyleSheet);
        }
                
        app.waitCursor(false);

        // An error takes precedence over cancellation when choosing the final status.
        if (printError != null) { 
            app.showStatus("");
            Alert.showError(
                app.getDialogParent(), Msg.msg("cannotPrint", printError));
        } else if (printCanceled) {
            app.showStatus(Msg.msg("printingCanceled"));
        } else {
            app.showStatus(Msg.msg("printingCompleted"));
        }
                
        // The per-run references are dropped so the action does not keep the editor or printer
        // alive between runs.
        editor = null;
        printJob = null;
        printer = null;
        pageFormat = null;
        savedStyleSheet = null;
        printError = null;
        printCanceled = false;
    }

    // PrintInvoker.

    public boolean printingPage(GadgetPrinter printer, int pageIndex, int pageCount)
    {
        // Page numbers are shown 1-based; for example pageIndex 0 of 3 reports "1" of "3".
        // Returning false tells the printer to stop.
        String msg = Msg.msg("printingPage", 
            new Integer(1 + pageIndex), new Integer(pageCount));
        
        if (pageIndex < pageCount) {
            progress(getDialogTitle(), msg, 1 + pageIndex, pageCount);
        }
        
        return !isCanceled();
    }

    // Part

    public void updateEnabled()
    {
        // The action is enabled only while an editor is active.
        setEnabled(app.getActiveEditor() != null);
    }
    
    // private

    private static final StyleSheet setPrintStyleSheet(
        StyledViewFactory factory, StyleSheetInfo styleSheetInfo)
    {
        // Returns the replaced style sheet only when a swap happened. It returns null when there
        // is no style sheet, the sheet lists no "print" medium, or the print rules fail to load,
        // so finish restores nothing.
        StyleSheet old = factory.getStyleSheet();
                
        if (old == null) {
            return null;
        }
        
        String[] otherMedia = old.getOtherMedia();
                
        if (otherMedia == null || 
            !StringList.contains(otherMedia, "print")) {
            return null;
        }

        StyleSheet print = loadPrintStyleSheet(styleSheetInfo);

        if (print != null) {
            factory.setStyleSheet(print);
        } else {
            // No printer rules.
            old = null;
        }
        
        return old;
    }

    private static final StyleSheet loadPrintStyleSheet(StyleSheetInfo styleSheetInfo)
    {
        StyleSheetLoader loader = new StyleSheetLoader();
        // The loader is limited to print media, so the result holds only the print rules.
        loader.setHandledMedia(StyleSheetLoader.PRINT);
                
        StyleSheet css;

        try {
            // A null content means the style sheet is loaded from its URL; otherwise the embedded
            // text is parsed and the URL is passed along with it.
            if (styleSheetInfo.content == null) {
                css = loader.load(styleSheetInfo.url, null);
            } else { // embedded
                css = loader.load(styleSheetInfo.content, styleSheetInfo.url, null);
            }
        } catch (Exception ex) {
            // Any load failure gives null, which setPrintStyleSheet treats as having no print
            // rules.
            css = null;
        }

        return css;
    }

    /**
     * Each letter's index selects the value at the same index in the array built in init.
     */
    private static final char[] VAR_NAMES = {
        'F', // document label
        'f', // short document label
        'B', // document name
        'D', // date
        'T', // time
        'P'  // page 
    };
                
    private static final String substituteHeaderVariables(String s, Object[] values)
    {
        // Strings with no '%' are returned as they are, without substitution.
        if (s.indexOf('%') < 0) {
            return s;
        } else {
            return StringUtil.substituteVars(s, VAR_NAMES, values);
        }
    }
}
