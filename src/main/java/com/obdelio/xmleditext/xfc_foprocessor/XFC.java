/*
 * Turns an XSL-FO document into a word-processor file by driving the converter's Driver as a
 * pluggable FO processor. processFO routes the driver's errors and warnings to the caller's
 * console and copies name/value properties onto it. It then streams the document at the URL into
 * the driver and writes the result to the output file. Both streams are closed in finally, even
 * when conversion throws.
 */
package com.obdelio.xmleditext.xfc_foprocessor;

import com.obdelio.fo.converter.Driver;
import com.obdelio.fo.converter.ErrorHandler;
import com.obdelio.foprocessor.FOProcessorBase;
import com.obdelio.util.Console;
import com.obdelio.util.ThrowableUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.xml.sax.InputSource;

public class XFC extends FOProcessorBase
{
    public String getName()
    {
        return "XFC";
    }

    public String getDescription()
    {
        return "ObdeLio XSL-FO Converter v5.4.6, converts XSL-FO to RTF (Word 2000+), WordprocessingML (Word 2003+), Office Open XML (Word 2007+) and OpenDocument (OpenOffice/LibreOffice 2+).\n" +
            "See http://www.fo-converter.example/.";
    }

    public void processFO(URL url, File outputFile, 
                          String[] properties,
                          final Console console) 
        throws Exception
    {
        Driver driver = new Driver();

        // Errors and warnings become console messages of the matching type; console is final so
        // this anonymous class can capture it.
        driver.setErrorHandler(new ErrorHandler() {
                public void error(Exception e)
                    throws Exception
                {
                    console.showMessage(
                        "XFC error: " + reason(e), 
                        Console.MessageType.ERROR);
                }
                
                public void warning(Exception e)
                    throws Exception
                {
                    console.showMessage(
                        "XFC warning: " + reason(e),
                        Console.MessageType.WARNING);
                }
                
                private String reason(Exception e)
                {
                    return (e instanceof NullPointerException ||
                            e instanceof IndexOutOfBoundsException) ?
                        ThrowableUtil.detailedReason(e) : ThrowableUtil.reason(e);
                }
            });

        // Properties are given as name/value pairs.
        if (properties != null)
        {
            // The array must hold an even number of entries; with {"a","1","b","2"}, i takes 0
            // then 2, setting a=1 then b=2.
            for (int i = 0; i < properties.length; i += 2)
                driver.setProperty(properties[i], properties[i+1]);
        }

        InputStream in = null;
        OutputStream out = null;

        try {
            in = url.openStream();
            InputSource inputSource = new InputSource(in);

            // Lets relative URLs in the document be resolved.
            inputSource.setSystemId(url.toExternalForm());
            driver.setInput(inputSource);

            // FileOutputStream creates the file or truncates an existing one before conversion
            // starts.
            out = new BufferedOutputStream(new FileOutputStream(outputFile));
            driver.setOutput(out);

            driver.convert();
            out.flush();
        } finally {
            // The null checks cover a failure in openStream or in opening the file, before that
            // stream was assigned.
            if (in != null)
                in.close();
            if (out != null)
                out.close();
        }
    }
}
