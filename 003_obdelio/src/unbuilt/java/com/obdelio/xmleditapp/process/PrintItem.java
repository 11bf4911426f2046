/*
 * Prints a file through a printer looked up in Printers by file kind and printer name, both taken
 * from a substituted printer specification.
 */
package com.obdelio.xmleditapp.process;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.util.Console;
import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.xmleditapp.command.Printer;
import com.obdelio.xmleditapp.command.Printers;

import java.io.File;
import java.io.IOException;

import javax.print.PrintException;

/**
 * Command item which prints a file.
 */
public final class PrintItem extends ProcessCommandItem
{
    // Unsubstituted. Printer name, optionally followed by "->" and the
    // kind of file to be printed. By default, the kind is the extension
    // of the file.
    private String printer;
    
    private String file; // Unsubstituted. Relative to directory.

    public PrintItem(String printer, String file)
    {
        this.printer = printer;
        this.file = file;
    }

    public String getPrinter()
    {
        return printer;
    }
    
    public String getFile()
    {
        return file;
    }
    
    public String execute(Document document, File directory,
                String[] name, String[] value, Console console)
        throws IOException, PrintException, ProcessCommandItemException
    {
        String str=substitute(printer,name,value);
        String str_=substitute(file,name,value);

        console.showMessage(Msg.msg("printing",str_,str),
                            0);

        // The file is checked before the printer specification is parsed, so a missing file is
        // reported even if the printer is also invalid.
        File file=resolve(str_,directory);
        
        if (!file.isFile())
            throw new ProcessCommandItemException(Msg.msg("notAFile",str_));

        String kind=null;        
        // Split at the last "->": "laser->pdf" gives printer "laser" and kind "pdf", while "laser"
        // alone leaves kind null so the file extension is used. From here on, str_ holds the
        // printer name, not the file path.
        int i=str.lastIndexOf("->");

        if (i < 0) {
            str_=str;
        } else {
            str_=str.substring(0,i);
            kind=str.substring(i+2);          
        }

        // A specification such as "->pdf" leaves an empty printer name and fails here.
        if (str_ == null || str_.length() == 0)
            throw new ProcessCommandItemException(Msg.msg("noPrinter"));
        
        if (kind == null || kind.length() == 0)
            kind=FileUtil.fileExtension(file.getPath());
                            
        Printer printer_=Printers.getPrinter(kind,str_);

        if (printer_ == null)
            throw new ProcessCommandItemException(
                Msg.msg("unknownPrinter",str_,kind));

        printer_.print(file);
        return null;
    }
}
