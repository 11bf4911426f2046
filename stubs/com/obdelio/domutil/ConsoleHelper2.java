/*
 * A small replacement for the DITA converter's domutil API (ConsoleHelper2), written from this
 * project's callers, over the JDK's DOM.
 */
package com.obdelio.domutil;

import com.obdelio.util.Console;

import org.w3c.dom.Element;

/**
 * A ConsoleHelper whose located messages have the form the application's message panes parse:
 * "systemId#element(pointer)\ueeeeLINE:COLUMN: message".
 */
public class ConsoleHelper2 extends ConsoleHelper {
    public ConsoleHelper2(Console console) {
        super(console);
    }

    protected String prependLocation(Element elem, String message) {
        if (elem == null) {
            return message;
        }

        NodeLocation loc = (NodeLocation) elem.getUserData("NODE_LOCATION");
        if (loc == null) {
            loc = NodeLocation.UNKNOWN_LOCATION;
        }

        StringBuilder buf = new StringBuilder();
        if (loc.systemId != null) {
            buf.append(loc.systemId);
            if (loc.elementPointer != null) {
                buf.append("#element(").append(loc.elementPointer).append(')');
            }
        }
        buf.append('\ueeee');
        if (loc.lineNumber > 0) {
            buf.append(loc.lineNumber);
        }
        buf.append(':');
        if (loc.columnNumber > 0) {
            buf.append(loc.columnNumber);
        }
        buf.append(": ").append(message);
        return buf.toString();
    }
}
