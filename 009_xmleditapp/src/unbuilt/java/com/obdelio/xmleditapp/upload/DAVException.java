/*
 * Carries an HTTP status code and reason line from a WebDAV request; the exception message reads
 * like "Not Found [404]".
 */
package com.obdelio.xmleditapp.upload;

public class DAVException extends Exception {
    private int statusCode;
    private String reasonLine;

    public DAVException(int statusCode, String reasonLine) {
        super(reasonLine + " [" + statusCode + "]");

        this.statusCode = statusCode;
        this.reasonLine = reasonLine;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getReasonLine() {
        return reasonLine;
    }
}
