package com.obdelio.xmleditapp.command;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.SimpleDoc;
import javax.print.attribute.PrintRequestAttributeSet;

/**
 * A Printer.
 * Content may be printed by simply calling {@link #print(File)} or
 * {@link #print(InputStream)} on one of the Printer objects returned by
 * {@link Printers#getPrinters(String)}.
 *
 * @see Printers
 */

public final class Printer implements Comparable
{
    private DocFlavor flavor = null;
    private PrintService service = null;
    private PrintRequestAttributeSet attributes = null;
    /**
     * Set only by the constructor in this class, so "most recently used" ordering in compareTo
     * really means most recently constructed.
     */
    private long lastAccessed;

    public Printer(DocFlavor flavor, PrintService service,
                   PrintRequestAttributeSet attributes)
    {
        this.flavor = flavor;
        this.service = service;
        this.attributes = attributes;
        this.lastAccessed = System.currentTimeMillis();
    }

    /**
     * Returns the name of the content type (coded in MIME content type format).
     */
    public String getFormat()
    {
        return flavor.getMimeType();
    }

    /**
     * Returns the name of this printer.
     */
    public String getName()
    {
        return service.getName();
    }

    public DocFlavor getFlavor()
    {
        return flavor;
    }

    public PrintService getService()
    {
        return service;
    }

    public PrintRequestAttributeSet getAttributes()
    {
        return attributes;
    }

    /**
     * Prints the specified file.
     * The file's content is supposed to be coded in the format whose name
     * is returned by {@link #getFormat}.
     */
    public void print(File file)
        throws IOException, PrintException
    {
        // Opened here and closed here, so this overload owns the stream, unlike
        // print(InputStream), which leaves closing to the caller.
        InputStream in = new FileInputStream(file);

        // The finally block closes the file even when print throws PrintException.
        try {
            print(in);
        } finally {
            in.close();
        }
    }

    /**
     * Prints content from the specified InputStream.
     * Content is supposed to be coded in the format whose name is returned
     * by {@link #getFormat}.
     */
    public void print(InputStream in)
        throws PrintException
    {
        // No per-document attributes; job settings come only from this printer's attribute set,
        // passed with every job.
        SimpleDoc doc = new SimpleDoc(in, flavor, null /*attrs*/);
        DocPrintJob printJob = service.createPrintJob();

        printJob.print(doc, attributes);
    }

    /**
     * Uses the same two fields as equals, so equal printers hash alike; lastAccessed is left out.
     */
    public int hashCode()
    {
        return getFormat().hashCode() ^ getName().hashCode();
    }

    public boolean equals(Object obj)
    {
        if (obj != null && obj instanceof Printer) {
            Printer p = (Printer)obj;
            return getFormat().equals(p.getFormat()) &&
                   getName().equals(p.getName());
        }

        return false;
    }

    // Implements Comparable.

    public int compareTo(Object obj)
    {
        // A non-Printer argument throws ClassCastException.
        Printer p = (Printer)obj;
        String thisName = getFormat();
        String thatName = p.getFormat();

        if (thisName.equals(thatName)) {
            thisName = this.getName();
            thatName = p.getName();

            // Only equal format and equal name give 0, which keeps compareTo consistent with
            // equals.
            if (thisName.equals(thatName)) {
                return 0;
            } else {
                // More recently accessed comes FIRST.
                return (int)(p.lastAccessed - this.lastAccessed);
            }
        } else { // !thisName.equals(thatName)
            // Different formats sort by MIME type string.
            return thisName.compareTo(thatName);
        }
    }
}
