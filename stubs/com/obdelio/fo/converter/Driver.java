/*
 * A PLAIN STAND-IN for Driver of the XSL-FO converter com.obdelio.fo (a whole renderer of XSL-FO
 * to RTF, WordprocessingML, Office Open XML and OpenDocument, which no registry serves), written
 * from this project's callers. It converts nothing: convert() reports through the error handler
 * that XSL-FO conversion is not available in this build and writes nothing to the output.
 */
package com.obdelio.fo.converter;

import java.io.OutputStream;

import org.xml.sax.InputSource;

public class Driver {
    private ErrorHandler errorHandler;
    private InputSource input;

    public void setErrorHandler(ErrorHandler errorHandler) {
        this.errorHandler = errorHandler;
    }

    /** Nothing to configure: converting is not available. */
    public void setProperty(String name, String value) {
    }

    public void setInput(InputSource input) {
        this.input = input;
    }

    /** Nothing is ever written to output. */
    public void setOutput(OutputStream output) {
    }

    /**
     * Reports the error "not available" to the error handler, or throws it when there is no
     * handler.
     */
    public void convert() throws Exception {
        Exception e = new UnsupportedOperationException(
            "XSL-FO conversion of '" + ((input == null) ? "?" : input.getSystemId())
            + "' is not available: this build has no XSL-FO converter");
        if (errorHandler == null) {
            throw e;
        }
        errorHandler.error(e);
    }
}
