/*
 * Pairs a print service with the document flavor and request attributes it prints with, and
 * identifies it by MIME type plus service name. Its creation time orders printers of the same
 * format so the most recently created comes first. print sends a file or an input stream to a new
 * job on the service.
 */
package com.obdelio.xmleditapp.cmd.helper;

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

public final class Printer implements Comparable<Printer>
{
    private DocFlavor flavor;

    private PrintService service;

    private PrintRequestAttributeSet attributes;

    /**
     * Set only here at construction, so a printer created after a dialog choice sorts ahead of
     * older ones.
     */
    private long lastAccessed;

    public Printer(DocFlavor flavor, PrintService service,
        PrintRequestAttributeSet attributes)
    {
        this.flavor = flavor;
        this.service = service;
        this.attributes = attributes;

        lastAccessed = System.currentTimeMillis();
    }

    public String getFormat()
    {
        return flavor.getMimeType();
    }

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

    public void print(File file)
        throws IOException, PrintException
    {
        InputStream in = new FileInputStream(file);
        try
        {
            print(in);
        }
        finally
        {
            in.close();
        }
    }

    public void print(InputStream in)
        throws PrintException
    {
        // Passes no document attributes; the request attributes go to the job instead. The stream
        // must match the flavor's representation class.
        SimpleDoc doc = new SimpleDoc(in, flavor, null);
        DocPrintJob job = service.createPrintJob();
        job.print(doc, attributes);
    }

    public int hashCode()
    {
        // Uses the same two keys as equals, so equal printers hash alike.
        return getFormat().hashCode() ^ getName().hashCode();
    }

    public boolean equals(Object obj)
    {
        if (obj != null && obj instanceof Printer)
        {
            Printer that = (Printer) obj;
            return (this.getFormat().equals(that.getFormat()) && 
                    this.getName().equals(that.getName()));
        }
        else
        {
            return false;
        }
    }

    public int compareTo(Printer that)
    {
        String format = this.getFormat();
        String format2 = that.getFormat();
        if (format.equals(format2))
        {
            // Same format and name compare as equal; otherwise the newer printer comes first. If
            // this was created 500 ms after that, the result is -500, so this sorts first.
            if (this.getName().equals(that.getName()))
                return 0;

            // Sort by decreasing lastAccessed.
            return (int) (that.lastAccessed - this.lastAccessed);
        }
        else
        {
            return format.compareTo(format2);
        }
    }
}
