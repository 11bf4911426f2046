/*
 * Keeps a process-wide cache of printers per canonical MIME type, with each table keyed by service
 * name. A table is filled from PrintServiceLookup the first time its format is requested and is
 * reused after that. choosePrinter offers the cached services in the standard print dialog,
 * centred on the caller. It then stores the chosen service, with its edited attributes, as a new
 * Printer.
 */
package com.obdelio.xmleditapp.cmd.helper;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.util.LinearHashtable;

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

public final class Printers
{
    public static final String POSTSCRIPT = "application/postscript";
    public static final String PDF        = "application/pdf";
    public static final String PCL        = "application/vnd.hp-PCL";

    private static LinearHashtable<String,LinearHashtable<String,Printer>> formatToPrinters =
        new LinearHashtable<String,LinearHashtable<String,Printer>>();

    public static Printer[] getPrinters(String format)
    {
        format = toCanonicalFormat(format);

        LinearHashtable<String,Printer> table = doGetPrinters(format);

        Printer[] printers = new Printer[table.size()];
        // Copies the table into a new array and sorts it with Printer.compareTo, so within one
        // format the most recently created printer comes first.
        table.copyElementsInto(printers);
 
        if (printers.length > 1)
            Arrays.sort(printers);

        return printers;
    }

    public static String toCanonicalFormat(String format)
    {
        // "ps", "pdf" and "pcl" map to their MIME types, ignoring case; any other string,
        // including a full MIME type, is returned unchanged.
        if ("ps".equalsIgnoreCase(format))
            return POSTSCRIPT;
        else if ("pdf".equalsIgnoreCase(format))
            return PDF;
        else if ("pcl".equalsIgnoreCase(format))
            return PCL;
        else
            return format;
    }

    private static LinearHashtable<String,Printer> doGetPrinters(String format)
    {
        LinearHashtable<String,Printer> table = formatToPrinters.get(format);
        if (table == null)
        {
            table = new LinearHashtable<String,Printer>();
            // The table is registered before the flavor is built, so a format that is not a MIME
            // type is cached as empty and never looked up again.
            formatToPrinters.put(format, table);

            // Printers receive the document as a byte stream of the given MIME type. A format that
            // is no MIME type (the extension "xml" of a printed document) has no printer.
            DocFlavor flavor;
            try
            {
                flavor = new DocFlavor(format, "java.io.InputStream");
            }
            catch (IllegalArgumentException notAMimeType)
            {
                return table;
            }

            PrintService[] services = PrintServiceLookup.lookupPrintServices(
                flavor, null);

            // Services are added from last to first, so if two share a name, the one earlier in
            // the lookup result is kept.
            for (int i = services.length-1; i >= 0; --i)
            {
                PrintService service = services[i];
                Printer printer = new Printer(flavor, service, 
                    new HashPrintRequestAttributeSet());

                table.put(service.getName(), printer);
            }
        }

        return table;
    }

    public static Printer getPrinter(String format, String name)
    {
        format = toCanonicalFormat(format);

        LinearHashtable<String,Printer> table = 
            doGetPrinters(format);
 
        return table.get(name);
    }

    public static void putPrinter(Printer printer)
    {
        LinearHashtable<String,Printer> table = 
            doGetPrinters(printer.getFormat());
 
        table.put(printer.getName(), printer);
    }

    private static final int UI_WIDTH = 500;
    private static final int UI_HEIGHT = 400;

    public static Printer choosePrinter(Component component,
        String format, String name)
    {
        format = toCanonicalFormat(format);

        Printer[] printers = Printers.getPrinters(format);
        // When no service handles the format, the user is told and null is returned.
        if (printers.length == 0)
        {
            com.obdelio.guiutil.Alert.showInfo(component,
                Msg.msg("P.formatNotSupported", format));
            return null;
        }

        Printer matchingPrinter = null;
        PrintService[] services = new PrintService[printers.length];
        for (int i = 0; i < printers.length; ++i)
        {
            Printer printer = printers[i];
            services[i] = printer.getService();
            if (printer.getName().equals(name))
                matchingPrinter = printer;
        }

        // The printer called name is preselected; without a match, the first in sorted order is
        // used.
        Printer defaultPrinter = 
            (matchingPrinter != null) ? matchingPrinter : printers[0];

        Component realComponent = AWTUtil.getDialogAnchor(component);
        GraphicsConfiguration gc = 
            realComponent.getGraphicsConfiguration();
        Rectangle screenSize = gc.getBounds();

        Point location = realComponent.getLocationOnScreen();
        int width = realComponent.getWidth();
        int height = realComponent.getHeight();

        // Centres the 500x400 dialog on the component and clamps it to the screen. For example, a
        // component at x 1700 and width 400 gives 1650, which overflows a 1920-wide screen and
        // moves to 1420.
        int x = location.x + (width - UI_WIDTH) / 2;
        if (x + UI_WIDTH > screenSize.width)
            x = screenSize.width - UI_WIDTH;
        if (x < 0)
            x = 0;

        int y = location.y + (height - UI_HEIGHT) / 2;
        if (y + UI_HEIGHT > screenSize.height)
            y = screenSize.height - UI_HEIGHT;
        if (y < 0)
            y = 0;

        DocFlavor flavor = defaultPrinter.getFlavor();
        // Copies the attributes so changes made in the dialog affect only this copy, which the new
        // Printer then owns.
        HashPrintRequestAttributeSet attributes = new HashPrintRequestAttributeSet(
            defaultPrinter.getAttributes());

        PrintService selectedService = 
            ServiceUI.printDialog(gc, x, y, services, 
                defaultPrinter.getService(), flavor, attributes);

        if (selectedService == null)
            return null;

        Printer selectedPrinter = new Printer(flavor, selectedService, 
            attributes);

        // Replaces the cached entry of that name, so the next dialog starts from these attributes
        // with this printer sorted first.
        Printers.putPrinter(selectedPrinter);

        return selectedPrinter;
    }
}
