/*
 * A small replacement for JimiException of Sun's Jimi image library (com.sun.jimi.core), written
 * from this project's callers: an image could not be read or written.
 */
package com.sun.jimi.core;

public class JimiException extends Exception {
    public JimiException(String message) {
        super(message);
    }
}
