/*
 * Converts an XSL-FO file into an output file in a chosen format using the FOP library's Driver,
 * as an FOProcessor. processFO builds a Driver with a namespace-aware SAX reader whose entities go
 * through the XML catalogs, and sends FOP's log events to the given Console. It then applies the
 * caller's options: a renderer type, a configuration file, or other key/value settings. If no
 * renderer is named, it picks one from the output file's extension, then streams input to output.
 * FOP's Configuration and the default log Hierarchy are shared across the process, so each call
 * replaces settings left by earlier calls.
 */
package com.obdelio.xmleditapp.fop;

import com.obdelio.xmledit.util.Console;
import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.xmledit.util.URLUtil;
import com.obdelio.xmledit.xmlutil.XMLCatalogs;
import com.obdelio.xmleditapp.process.FOProcessor;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.avalon.framework.logger.LogKitLogger;
import org.apache.fop.apps.Driver;
import org.apache.fop.apps.Options;
import org.apache.fop.configuration.Configuration;
import org.apache.fop.image.FopImageFactory;
import org.apache.fop.messaging.MessageHandler;
import org.apache.log.Hierarchy;
import org.apache.log.LogEvent;
import org.apache.log.LogTarget;
import org.apache.log.Logger;
import org.apache.log.Priority;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class FOP implements FOProcessor
{
    /**
     * Constructs a FOP object.
     */
    public FOP()
    {
    }

    // Implementation of FOProcessor

    public String getName()
    {
        return "FOP";
    }

    public String getDescription()
    {
        return
            "FOP 0.20.5, converts XSL-FO to PDF, PostScript[tm], etc.\n" +
            "See http://xmlgraphics.apache.org/fop/.";
    }

    public void processFO(File inputFile, File outputFile, String[] options, 
                          final Console console) throws Exception
    {
        Driver driver = new Driver();
        // The reader comes from newXMLReader so that entity references in the input resolve
        // through the XML catalogs.
        driver.setXMLReader(newXMLReader());

        Hierarchy hierarchy = Hierarchy.getDefaultHierarchy();
        // This changes the shared default hierarchy on every call, so loggers that use the default
        // target write to this call's console.
        hierarchy.setDefaultLogTarget(
            new LogTarget() {
                public void processEvent(LogEvent event)
                {
                    // For example, category "FOP", priority INFO and message "x" give the line
                    // "FOP: INFO: x", shown at level 0.
                    StringBuffer buf = new StringBuffer();
                    buf.append(event.getCategory());
                    buf.append(": ");
                    buf.append(event.getPriority().getName());
                    buf.append(": ");
                    buf.append(event.getMessage()); 
                    console.showMessage(buf.toString(), 0);
                }
            }
        );

        Logger logger = hierarchy.getLoggerFor("FOP");
        // Events below INFO, such as DEBUG, are dropped.
        logger.setPriority(Priority.INFO);
        LogKitLogger kitLogger = new LogKitLogger(logger);

        // Both MessageHandler and the Driver get the same logger, so both reach the console.
        MessageHandler.setScreenLogger(kitLogger);
        driver.setLogger(kitLogger);

        final URL inputURL = FileUtil.fileToURL(inputFile);

        // Relative references in the input are resolved against its directory.
        Configuration.put("baseDir", 
                          URLUtil.getDirectory(inputURL).toExternalForm());

        // -1 means no renderer has been chosen yet. The check after the option loop relies on it.
        int rendererType = -1;

        if (options != null) {
            // Options form a flat array of pairs: the key is at an even index and its value
            // follows it. For example, {"renderer","ps","configuration","c.xml"} holds two pairs.
            // An odd-length array fails with ArrayIndexOutOfBoundsException on its last key.
            for (int i = 0; i < options.length; i += 2) {
                String key = options[i];
                String value = options[i + 1];

                // Keys and values are compared ignoring case, so "PDF" matches. An unknown
                // renderer throws before any output file is opened.
                if (key.equalsIgnoreCase("renderer")) {
                    if (value.equalsIgnoreCase("pdf"))
                        rendererType = Driver.RENDER_PDF;
                    else if (value.equalsIgnoreCase("ps"))
                        rendererType = Driver.RENDER_PS;
                    else if (value.equalsIgnoreCase("pcl"))
                        rendererType = Driver.RENDER_PCL;
                    else if (value.equalsIgnoreCase("svg"))
                        rendererType = Driver.RENDER_SVG;
                    else if (value.equalsIgnoreCase("xml"))
                        rendererType = Driver.RENDER_XML;
                    else if (value.equalsIgnoreCase("mif"))
                        rendererType = Driver.RENDER_MIF;
                    else if (value.equalsIgnoreCase("txt"))
                        rendererType = Driver.RENDER_TXT;
                    else
                        throw new IllegalArgumentException(
                            "'" + value + "' unknown renderer type");
                } else if (key.equalsIgnoreCase("configuration")) {
                    URL url = null;

                    String path = value.trim();

                    // A blank value is skipped without error.
                    if (path.length() > 0) {
                        try {
                            // The value is tried as a URL first, for example "file:/conf/fop.xml".
                            // A plain path such as "conf/fop.xml" throws MalformedURLException and
                            // is then treated as a file.
                            url = new URL(path);
                        } catch (MalformedURLException ignored) {
                        }

                        if (url == null) {
                            // 'path' is a file path: only use it if it
                            // denotes an existing file.

                            File file = new File(path);

                            // A path that names no existing file is ignored, and no configuration
                            // is loaded.
                            if (file.isFile())
                                url = FileUtil.fileToURL(file);
                        }

                        if (url != null) {
                            // Passing FOP an InputSource whose systemId is 
                            // the external form of 'url' from which the 
                            // config file was obtained.

                            InputSource in = 
                                new InputSource(url.toExternalForm());
                            // Only the constructor's effect is used. The Options object is not
                            // kept.
                            new Options(in);
                        }
                    }
                } else {
                    // Any other key goes straight into FOP's global Configuration. Because pairs
                    // are applied in order, a later pair overrides an earlier one, and a "baseDir"
                    // key overrides the directory set above.
                    Configuration.put(key, value);
                }
            }
        }

        if (rendererType < 0) {
            // This branch runs only when no renderer option was given. For example,
            // "out/report.PDF" has the extension "PDF", which selects RENDER_PDF. An unrecognised
            // extension throws before the input is opened.
            String ext = FileUtil.fileExtension(outputFile.getPath());

            if (ext.equalsIgnoreCase("pdf"))
                rendererType = Driver.RENDER_PDF;
            else if (ext.equalsIgnoreCase("ps"))
                rendererType = Driver.RENDER_PS;
            else if (ext.equalsIgnoreCase("pcl")) // Printer Command Language
                rendererType = Driver.RENDER_PCL;
            else if (ext.equalsIgnoreCase("svg")) // Scalable Vector Graphics
                rendererType = Driver.RENDER_SVG;
            else if (ext.equalsIgnoreCase("xml"))
                rendererType = Driver.RENDER_XML;
            else if (ext.equalsIgnoreCase("mif")) // FrameMaker Interchange Format
                rendererType = Driver.RENDER_MIF;
            else if (ext.equalsIgnoreCase("txt"))
                rendererType = Driver.RENDER_TXT;
            else
                throw new IllegalArgumentException(
                    "cannot guess renderer type from extension '" + 
                    ext + "'");
        }

        driver.setRenderer(rendererType);

        InputStream in = null;
        OutputStream out = null;

        try {
            in = new FileInputStream(inputFile);

            // Passing FOP an InputSource whose systemId is the external
            // form of inputURL (the URL of the input XSL-FO file).

            InputSource input = new InputSource(in);
            // The system id lets relative references in the FO document resolve against the input
            // file's location.
            input.setSystemId(inputURL.toExternalForm());
            driver.setInputSource(input);

            // Use a BufferedOutputStream to improve performance.
            out = new BufferedOutputStream(new FileOutputStream(outputFile));
            driver.setOutputStream(out);

            driver.run();
            // Buffered bytes are pushed to the file before the streams are closed in finally.
            out.flush();
        } finally {
            if (in != null) {
                in.close();
            }
            
            if (out != null) {
                out.close();
            }

            // Clear FOP's image cache.
            FopImageFactory.resetCache();
        }
    }
    
    /**
     * Each call creates a fresh reader. Namespace awareness is needed so that elements in the FO
     * namespace are recognised. Failures to configure the parser propagate to processFO's caller.
     */
    private static final XMLReader newXMLReader() 
        throws ParserConfigurationException, SAXException 
    {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        SAXParser parser = factory.newSAXParser();
        XMLReader reader = parser.getXMLReader();

        // Resolve entities through the XML catalogs.
        EntityResolver resolver = XMLCatalogs.getEntityResolver();
        reader.setEntityResolver(resolver);

        return reader;
    }
}
