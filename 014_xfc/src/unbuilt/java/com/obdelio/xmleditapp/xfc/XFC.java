/*
 * Adapts a formatting-objects converter Driver to the FOProcessor interface, along with a fixed
 * display name and description. processFO builds a Driver, sends its errors and warnings to the
 * caller's Console, and applies any property pairs. It then streams the input file through the
 * driver into the output file, closing both streams in a finally block.
 */
package com.obdelio.xmleditapp.xfc;

import com.obdelio.fo.converter.Driver;
import com.obdelio.fo.converter.ErrorHandler;
import com.obdelio.xmledit.util.Console;
import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.xmleditapp.process.FOProcessor;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.xml.sax.InputSource;

/**
 * The XFC FOProcessor.<br>
 *
 * XFC (ObdeLio FO Converter) is an XSL Formatting Objects Converter.
 */
public class XFC
    implements FOProcessor
{
    public XFC()
    {}

    public String
    getName()
    {
        return "XFC";
    }

    public String 
    getDescription()
    {
        return
            "ObdeLio FO Converter Personal Edition v2.2p1, " +
            "converts XSL-FO to RTF and WordprocessingML (MS-Word 2003).\n" +
            "See http://www.foconverter.example/.";
    }

    public void
    processFO(File inputFile, File outputFile, String[] properties, 
              final Console console)
        throws Exception
    {
        Driver driver = new Driver();

        // The anonymous handler captures the final console parameter; errors are shown at level 1
        // and warnings at level 2.
        driver.setErrorHandler(
            new ErrorHandler() {
                public void 
                error(Exception e)
                    throws Exception
                {
                    console.showMessage(
                        "XFC error: " + reason(e), 1);
                }

                public void
                warning(Exception e)
                    throws Exception
                {
                    console.showMessage(
                        "XFC warning: " + reason(e), 2);
                }
                
                private String
                reason(Exception e)
                {
                    String message = e.getMessage();

                    // Falls back to the class name, so a NullPointerException with no message is
                    // shown as "java.lang.NullPointerException".
                    if (message == null) {
                        // No information.
                        message = e.getClass().getName();
                    }

                    return message;
                }
            }
        );

        // The array must hold an even count: {"a","1","b"} sets a=1, then fails at i=2 reading
        // properties[3].
        if (properties != null) {
            // Properties are given as name/value pairs.
            for (int i = 0; i < properties.length; i += 2) {
                driver.setProperty(properties[i], properties[i + 1]);
            }
        }

        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            inputStream = new FileInputStream(inputFile);
                
            InputSource input = new InputSource(inputStream);
            // The system id lets the parser resolve relative references in the document against
            // the input file's location.
            input.setSystemId(FileUtil.fileToURL(inputFile).toExternalForm());

            driver.setInput(input);

            outputStream = new BufferedOutputStream(
                new FileOutputStream(outputFile));
            driver.setOutput(outputStream);

            driver.convert();

            // Flushing inside the try lets a write failure propagate as the method's exception.
            outputStream.flush();
        } finally {
            // The null checks cover a stream whose constructor threw before assignment.
            if (inputStream != null) {
                inputStream.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
        }
    }
}
