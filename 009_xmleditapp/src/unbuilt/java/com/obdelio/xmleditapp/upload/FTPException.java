/*
 * Wraps an exception, using its class name when it has no message.
 */
package com.obdelio.xmleditapp.upload;

public class FTPException extends Exception {
    public FTPException(Exception e) {
        super((e.getMessage() == null) ? e.getClass().getName() :
              e.getMessage());
    }
}
