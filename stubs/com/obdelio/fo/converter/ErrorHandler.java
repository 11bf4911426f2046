/*
 * A PLAIN STAND-IN for ErrorHandler of the XSL-FO converter com.obdelio.fo (a whole renderer that
 * no registry serves), written from this project's callers: receives the converter's errors and
 * warnings.
 */
package com.obdelio.fo.converter;

public interface ErrorHandler {
    void error(Exception e) throws Exception;

    void warning(Exception e) throws Exception;
}
