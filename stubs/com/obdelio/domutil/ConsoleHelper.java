/*
 * A small replacement for the DITA converter's domutil API (ConsoleHelper), written from this
 * project's callers, over the JDK's DOM.
 */
package com.obdelio.domutil;

import com.obdelio.util.Console;

import org.w3c.dom.Element;

/**
 * A Console which forwards to another console the messages at or above its verbosity, and which
 * can prefix a message with the location of the element it is about.
 */
public class ConsoleHelper implements Console {
    protected final Console console;
    protected MessageType verbosity = MessageType.WARNING;

    public ConsoleHelper(Console console) {
        this.console = console;
    }

    /**
     * Messages less severe than <code>verbosity</code> are dropped.
     */
    public void setVerbosity(MessageType verbosity) {
        this.verbosity = verbosity;
    }

    public void showMessage(String message, MessageType type) {
        if (console != null && type.ordinal() <= verbosity.ordinal()) {
            console.showMessage(message, type);
        }
    }

    public void error(String message) {
        showMessage(message, MessageType.ERROR);
    }

    public void error(Element elem, String message) {
        showMessage(prependLocation(elem, message), MessageType.ERROR);
    }

    public void warning(String message) {
        showMessage(message, MessageType.WARNING);
    }

    public void warning(Element elem, String message) {
        showMessage(prependLocation(elem, message), MessageType.WARNING);
    }

    public void verbose(String message) {
        showMessage(message, MessageType.VERBOSE);
    }

    /**
     * Returns <code>message</code> prefixed with "systemId:line:column: " taken from the
     * NODE_LOCATION of <code>elem</code>; unchanged when no location is known.
     */
    protected String prependLocation(Element elem, String message) {
        NodeLocation loc = (elem == null) ? null
            : (NodeLocation) elem.getUserData("NODE_LOCATION");
        if (loc == null || loc.systemId == null) {
            return message;
        }

        StringBuilder buf = new StringBuilder(loc.systemId);
        if (loc.lineNumber > 0) {
            buf.append(':').append(loc.lineNumber);
            if (loc.columnNumber > 0) {
                buf.append(':').append(loc.columnNumber);
            }
        }
        buf.append(": ").append(message);
        return buf.toString();
    }
}
