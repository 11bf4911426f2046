/*
 * A process item that prints a file through a printer looked up by printer name and transformer
 * name. The printer spec has the form "printer->transformer". When the transformer part is missing
 * or empty, the file's extension is used instead. Failures to find the file, the printer name or a
 * matching printer are reported as ProcessCommandItemException.
 */
package com.obdelio.xmleditapp.cmd.process;

import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xmleditapp.cmd.helper.Printer;
import com.obdelio.xmleditapp.cmd.helper.Printers;

import java.io.File;
import java.io.IOException;

import javax.print.PrintException;

public final class PrintItem extends ProcessCommandItem {
    public PrintItem(String printer, String file) {
        this.printer = printer;
        this.file = file;
    }

    public String getPrinter() {
        return printer;
    }

    public String getFile() {
        return file;
    }

    public String execute(
        Document doc, File workingDir, String[] arguments, String rawArguments,
        String[] variables, Console console)
        throws IOException, PrintException, ProcessCommandItemException {

        // Both templates are substituted with the command's arguments and variables before
        // parsing.
        String printerspec =
            substitute(printer, arguments, rawArguments, variables);
        String filename = substitute(file, arguments, rawArguments, variables);

        console.showMessage(
            Msg.msg("printing", filename, printerspec),
            Console.MessageType.INFO);

        File f = resolve(filename, workingDir);

        // A missing path or a directory is rejected before any printer lookup.
        if (!f.isFile()) {
            throw new ProcessCommandItemException(
                Msg.msg("notAFile", filename));
        }

        String printerName = null;
        String transformerName = null;

        // The split is at the last "->". For example, "laser->fo" gives printer "laser" and
        // transformer "fo", while "a->b->c" gives printer "a->b" and transformer "c".
        int sep = printerspec.lastIndexOf("->");

        if (sep < 0) {
            printerName = printerspec;
        } else {
            printerName = printerspec.substring(0, sep);
            transformerName = printerspec.substring(sep + 2);
        }

        if (printerName == null || printerName.length() == 0) {
            throw new ProcessCommandItemException(Msg.msg("noPrinter"));
        }

        // For example, "out.ps" gives transformer "ps". A file without an extension gives the
        // empty string, so the lookup is made with "".
        if (transformerName == null || transformerName.length() == 0) {
            transformerName = FileUtil.getExtension(f.getPath());

            if (transformerName == null) {
                transformerName = "";
            }
        }

        Printer printer = Printers.getPrinter(transformerName, printerName);

        if (printer == null) {
            throw new ProcessCommandItemException(
                Msg.msg("unknownPrinter", printerName, transformerName));
        }

        printer.print(f);

        // Always null, so a print step never replaces the command's result.
        return null;
    }

    private String printer;
    private String file;
}
