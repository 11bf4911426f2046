package com.obdelio.xmleditapp.command;

import com.obdelio.xmledit.guiutil.AWTUtil;
import com.obdelio.xmledit.util.LinearHashtable;

import java.awt.Component;
import java.awt.GraphicsConfiguration;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Arrays;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.ServiceUI;
import javax.print.attribute.HashPrintRequestAttributeSet;

/**
 * Holds Printers known to the application.
 * Printers can be found three ways:
 * <ul>
 * <li>{@link #getPrinters(String)};</li>
 * <li>{@link #getPrinter(String,String)};</li>
 * <li>{@link #choosePrinter(Component,String,String)}.</li>
 * </ul>
 * Content is printed by calling one of the <code>print</code> methods
 * of the Printer objects returned by {@link #getPrinters(String)}.
 *
 * @see Printer
 */
public final class Printers
{
    public static final String POSTSCRIPT = "application/postscript";
    public static final String PDF = "application/pdf";
    public static final String PCL = "application/vnd.hp-PCL";

    /**
     * Maps a canonical MIME format to a LinearHashtable of printer name to Printer, filled lazily
     * by doGetPrinters.
     */
    private static LinearHashtable formatToPrinters = new LinearHashtable();

    /**
     * Returns an array containing all known printers able to receive
     * content coded in the specified format.
     *
     * <p> When appropriate the returned array is ordered
     * "most recently used printer" first.
     *
     * @param format the name of the content type (&quot;pdf&quot;,
     *        &quot;ps&quot;,  POSTSCRIPT, PDF, etc.)
     */
    public static Printer[] getPrinters(String format)
    {
        // Canonicalizing first makes "ps", "PS" and POSTSCRIPT share one cache entry.
        format = toCanonicalFormat(format);
        LinearHashtable printers = doGetPrinters(format);

        Printer[] result = new Printer[printers.size()];
        printers.copyElementsInto(result);

        if (result.length > 1) {
            // Within one format this puts the newest Printer first, so choosePrinter can fall back
            // to result[0].
            Arrays.sort(result);
        }

        return result;
    }

    /**
     * Returns the name of the content type (coded in MIME content type format)
     * related to the specified abbreviation.
     */
    public static String toCanonicalFormat(String abbreviation)
    {
        // Matching ignores case; any other value, null included, is returned unchanged and used as
        // a MIME type.
        if ("ps".equalsIgnoreCase(abbreviation)) {
            return POSTSCRIPT;
        } else if ("pdf".equalsIgnoreCase(abbreviation)) {
            return PDF;
        } else if ("pcl".equalsIgnoreCase(abbreviation)) {
            return PCL;
        } else {
            return abbreviation;
        }
    }

    /**
     * The print service lookup runs at most once per format. Later calls reuse the cached table,
     * so services installed afterwards are never seen.
     */
    private static LinearHashtable doGetPrinters(String format)
    {
        LinearHashtable printers =
            (LinearHashtable)formatToPrinters.get(format);
        if (printers == null) {
            printers = new LinearHashtable();
            // Cached before the lookup, so a format with no services stays cached as an empty
            // table.
            formatToPrinters.put(format, printers);

            // InputStream is the representation class because Printer.print builds its SimpleDoc
            // from an InputStream.
            DocFlavor flavor =
                new DocFlavor(format, "java.io.InputStream");

            PrintService[] services =
                PrintServiceLookup.lookupPrintServices(flavor, null /*asset*/);

            // Services are registered in reverse order.
            for (int i = services.length - 1; i >= 0; --i) {
                PrintService service = services[i];


                // Each printer gets its own attribute set, so settings chosen for one never leak
                // to another.
                Printer printer = new Printer(
                    flavor, service, new HashPrintRequestAttributeSet());

                // Keyed by service name, the key that getPrinter and putPrinter use.
                printers.put(service.getName(), printer);
            }
        }

        return printers;
    }

    /**
     * Returns the printerName specific Printer able to
     * print content coded in the specified format.
     *
     * @param format the name of the content type (&quot;pdf&quot;,
     *        &quot;ps&quot;,  POSTSCRIPT, PDF, etc.)
     */
    public static Printer getPrinter(String format, String printerName)
    {
        format = toCanonicalFormat(format);
        LinearHashtable printers = doGetPrinters(format);

        // Yields null when no printer of that name handles the format.
        return (Printer)printers.get(printerName);
    }

    /**
     * Registers printer, replacing any known printer having the same
     * format and name.
     */
    public static void putPrinter(Printer printer)
    {
        // A Printer's format is already a MIME type, so no canonicalizing is needed. The name key
        // replaces any existing entry.
        LinearHashtable printers = doGetPrinters(printer.getFormat());
        printers.put(printer.getName(), printer);
    }

    /**
     * Displays a printer choice dialog.
     * When canceled, this dialog returns null.
     * Otherwise returns a new Printer object (which is also registered,
     * see {@link #putPrinter}).
     * <p> Suggested printerName or one of the "most recently used"
     * printers appears as the default (highlighted) selection in the
     * displayed list.
     *
     * @param parent
     *      the component that anchors the dialog.
     * @param format the name of the content type (&quot;pdf&quot;,
     *        &quot;ps&quot;, POSTSCRIPT, PDF, etc.)
     */
    public static Printer choosePrinter(
        Component parent, String format, String printerName)
    {
        format = toCanonicalFormat(format);
        Printer[] printers = getPrinters(format);

        if (printers.length == 0) {
            com.obdelio.xmledit.guiutil.Alert.showInfo(
                parent, Msg.msg("P.formatNotSupported", format));
            return null;
        } else {
            PrintService[] services = new PrintService[printers.length];

            Printer defaultPrinter = null;

            for (int i = 0; i < printers.length; ++i) {
                Printer p = printers[i];
		services[i] = p.getService();

		// A null or unknown printerName never matches, so the default becomes printers[0], the
		// newest.
		if (p.getName().equals(printerName)) {
		    defaultPrinter = p;
		}
            }

            if (defaultPrinter == null) {
                defaultPrinter = printers[0];
            }

            Component anchor = AWTUtil.getDialogAnchor(parent);
            GraphicsConfiguration g = anchor.getGraphicsConfiguration();
            Rectangle bounds = g.getBounds();
            Point p = anchor.getLocationOnScreen();
            int w = anchor.getWidth();
            int h = anchor.getHeight();

            // Centres a 500 by 400 dialog on the anchor, then clamps it to the screen. With anchor
            // x 100 and width 300, x = 100 + (300 - 500) / 2 = 0. With anchor x 1000 and width 300
            // on a 1280 wide screen, x is 900, and 900 + 500 > 1280 gives x = 780.
            int x = p.x + ((w - 500) / 2);
            if ((x + 500) > bounds.width) {
                x = bounds.width - 500;
            }
            if (x < 0) {
                x = 0;
            }

            int y = p.y + ((h - 400) / 2);
            if ((y + 400) > bounds.height) {
                y = bounds.height - 400;
            }
            if (y < 0) {
                y = 0;
            }

            DocFlavor flavor = defaultPrinter.getFlavor();
            // A copy, so changes made in the dialog reach only the new Printer, and a cancelled
            // dialog leaves the default printer's settings untouched.
            HashPrintRequestAttributeSet attrs =
                new HashPrintRequestAttributeSet(defaultPrinter.getAttributes());

            PrintService service = ServiceUI.printDialog(
                g, x, y, services, defaultPrinter.getService(), flavor, attrs);

            if (service == null) {
                // Dialog was canceled.
                return null;
            } else {
                // A new Printer gets a fresh timestamp, so once registered it sorts first next
                // time. The flavor is the same for every listed service, since they all share one
                // format.
                Printer printer = new Printer(flavor, service, attrs);
                putPrinter(printer);

                return printer;
            }
        }
    }

    private static final int UI_WIDTH = 500;
    private static final int UI_HEIGHT = 400;
}
