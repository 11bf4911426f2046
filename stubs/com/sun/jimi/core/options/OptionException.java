/*
 * A small replacement for OptionException of Sun's Jimi image library (com.sun.jimi.core.options),
 * written from this project's callers: an invalid image format option.
 */
package com.sun.jimi.core.options;

import com.sun.jimi.core.JimiException;

public class OptionException extends JimiException {
    public OptionException(String message) {
        super(message);
    }
}
