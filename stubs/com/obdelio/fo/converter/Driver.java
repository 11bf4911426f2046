/*
 * A STAND-IN for Driver of the XSL-FO converter com.obdelio.fo (a whole renderer of XSL-FO to
 * RTF, WordprocessingML, Office Open XML and OpenDocument, which no registry serves), written
 * from this project's callers. convert() hands an outputFormat of rtf (the default) on to Apache
 * FOP's RTF renderer, writing to the output given, and reports FOP's errors and warnings through
 * the error handler; for the other formats it reports that they are not available in this build
 * and writes nothing to the output. FOP's base URI is the input's folder, not the input: FOP's
 * image loaders read the file that the base names in place of each image.
 */
package com.obdelio.fo.converter;

import java.io.File;
import java.io.OutputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;

import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.apps.MimeConstants;
import org.apache.fop.events.EventFormatter;
import org.apache.fop.events.model.EventSeverity;
import org.xml.sax.InputSource;

public class Driver {
    private ErrorHandler errorHandler;
    private InputSource input;
    private OutputStream output;
    private final Map<String, String> properties = new HashMap<String, String>();

    public void setErrorHandler(ErrorHandler errorHandler) {
        this.errorHandler = errorHandler;
    }

    /** Only outputFormat is used. */
    public void setProperty(String name, String value) {
        properties.put(name, value);
    }

    public void setInput(InputSource input) {
        this.input = input;
    }

    public void setOutput(OutputStream output) {
        this.output = output;
    }

    /**
     * Converts the input to RTF with FOP; its errors, and "not available" for another format,
     * go to the error handler, or are thrown when there is no handler.
     */
    public void convert() throws Exception {
        String format = properties.getOrDefault("outputFormat", "rtf");
        String systemId = (input == null) ? null : input.getSystemId();
        try {
            if (!"rtf".equalsIgnoreCase(format)) {
                throw new UnsupportedOperationException(
                    "XSL-FO conversion of '" + ((systemId == null) ? "?" : systemId) + "' to "
                    + format + " is not available: this build's XSL-FO converter writes RTF only");
            }
            FopFactory factory = FopFactory.newInstance(
                (systemId == null) ? new File(".").toURI() : new URI(systemId).resolve("."));
            FOUserAgent agent = factory.newFOUserAgent();
            // FOP's warnings and the errors it goes on after (a fatal one is thrown, below).
            agent.getEventBroadcaster().addEventListener(event -> {
                Exception e = new Exception(EventFormatter.format(event));
                try {
                    if (errorHandler != null && event.getSeverity() == EventSeverity.WARN) {
                        errorHandler.warning(e);
                    } else if (errorHandler != null
                               && event.getSeverity() == EventSeverity.ERROR) {
                        errorHandler.error(e);
                    }
                } catch (Exception ignored) {
                }
            });
            TransformerFactory.newInstance().newTransformer().transform(new SAXSource(input),
                new SAXResult(factory.newFop(MimeConstants.MIME_RTF, agent, output)
                              .getDefaultHandler()));
        } catch (Exception e) {
            if (errorHandler == null) {
                throw e;
            }
            errorHandler.error(e);
        }
    }
}
