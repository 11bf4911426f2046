/*
 * A small replacement for the DITA converter's util API (ConsoleHelper), written from this
 * project's callers, over the JDK's DOM.
 */
package com.obdelio.ditac.util;

import com.obdelio.util.Console;

/**
 * The console of the DITA preprocessor: filters messages by verbosity and prefixes the messages
 * about an element with its location (see the protected prependLocation, which subclasses may
 * override).
 */
public class ConsoleHelper extends com.obdelio.domutil.ConsoleHelper {
    public ConsoleHelper(Console console) {
        super(console);
    }
}
