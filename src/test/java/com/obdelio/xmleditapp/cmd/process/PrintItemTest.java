/*
 * Covers the print item of a process command: loading it from a configuration, running it and
 * saving it back. load wraps the item in a one-command configuration and returns the
 * ProcessCommand of its first command entry. The printer names used do not exist, so execute
 * returns an error string. A console lambda collects messages to show what was attempted before
 * the failure.
 */
package com.obdelio.xmleditapp.cmd.process;

import static org.junit.Assert.*;

import com.obdelio.util.Console;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.load.LoadDocument;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xmleditapp.config.CommandInfo;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.Loader;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

/**
 * The print element of a configuration's process command: loaded as a PrintItem and saved back;
 * run, it prints a file on a printer named by the configuration (this machine has none).
 */
public class PrintItemTest
{
    private static final String NS = "http://www.obdelio.com/xmleditor/schema/configuration";

    /**
     * Returns null when the loader rejects the configuration; the errors are then read from the
     * same Loader.
     */
    private static ProcessCommand load(Loader loader, String process)
        throws Exception
    {
        Configuration conf = loader.load(
            "<configuration name='Print' xmlns='" + NS + "'>" +
            "<command name='print'><process>" + process + "</process></command>" +
            "</configuration>");
        if (conf == null)
            return null;
        // The print command is the first and only entry of the configuration's command info.
        return ((CommandInfo) conf.get("command")).getEntries()[0].processCommand;
    }

    @Test
    public void printElementLoadedRunAndSaved()
        throws Exception
    {
        Loader loader = new Loader();
        ProcessCommand command = load(
            loader, "<print printer='NoSuchPrinter-&gt;ps' file='%P/%0' />");
        assertEquals(0, loader.getErrors().length);
        PrintItem item = (PrintItem) command.getItems()[0];
        assertEquals("NoSuchPrinter->ps", item.getPrinter());
        assertEquals("%P/%0", item.getFile());

        // Gets a unique name by creating a temporary file, deleting it and making a directory in
        // its place.
        File dir = File.createTempFile("print", "");
        dir.delete();
        dir.mkdirs();
        File docFile = new File(dir, "doc.xml");
        try (FileOutputStream out = new FileOutputStream(docFile)) {
            out.write("<doc/>".getBytes("UTF-8"));
        }
        Document doc = LoadDocument.load(docFile);
        StringBuilder messages = new StringBuilder();
        Console console = (message, type) -> messages.append(message).append('\n');

        // %P is the document's folder and %0 the first argument, so dir/doc.xml is printed. The
        // printer value is split at ->, and the error names printer NoSuchPrinter and format ps.
        String error = command.execute(doc, new String[] { "doc.xml" }, "doc.xml", console);
        assertEquals("Command execution failed: Unknown printer: NoSuchPrinter, ps", error);
        // The Printing message is written before the printer lookup fails.
        assertTrue(messages.toString(), messages.toString().startsWith(
            "Printing: " + new File(dir, "doc.xml").getPath() + ", NoSuchPrinter->ps"));

        // %0 names a file that does not exist, which is reported instead of a printer error.
        error = command.execute(doc, new String[] { "none.ps" }, "none.ps", console);
        assertTrue(error, error.contains("Not a file"));
        docFile.delete();
        dir.delete();

        // Save target in the configuration namespace; the print element ends up three child levels
        // below it.
        Element saved = new Element(Name.get(Namespace.CONFIGURATION, "configuration"));
        new CommandInfo(new CommandInfo.Entry[] {
            new CommandInfo.Entry("print", command) }).save(null, saved);
        Element print = saved.getChildElement(0).getChildElement(0).getChildElement(0);
        assertEquals("print", print.getLocalName());
        assertEquals("NoSuchPrinter->ps", print.getAttribute(Name.get("printer")));
        assertEquals("%P/%0", print.getAttribute(Name.get("file")));
    }

    @Test
    public void fileExtensionThatIsNoPrintFormatHasNoPrinter()
        throws Exception
    {
        // The printer value has no ->, so the format comes from the printed file's extension, here
        // xml.
        ProcessCommand command = load(new Loader(),
                                      "<print printer='NoSuchPrinter' file='%P/%0' />");
        File docFile = File.createTempFile("print", ".xml");
        try (FileOutputStream out = new FileOutputStream(docFile)) {
            out.write("<doc/>".getBytes("UTF-8"));
        }
        Console console = (message, type) -> {};
        String error = command.execute(LoadDocument.load(docFile),
                                       new String[] { docFile.getName() }, docFile.getName(),
                                       console);
        docFile.delete();
        assertEquals("Command execution failed: Unknown printer: NoSuchPrinter, xml", error);
    }

    @Test
    public void printNeedsAPrinterAndAFile()
        throws Exception
    {
        Loader loader = new Loader();
        // Without a printer attribute the configuration does not load, and the first loader error
        // mentions print.
        assertNull(load(loader, "<print file='%P/%0' />"));
        assertTrue(loader.getErrors()[0].message,
                   loader.getErrors()[0].message.contains("print"));
    }
}
