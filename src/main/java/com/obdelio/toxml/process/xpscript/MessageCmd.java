/*
 * Script command message: concatenates every parsed argument into one string and shows it on the
 * console with the type set at construction, INFO by default. Subclasses pick another type through
 * the protected constructor.
 */
package com.obdelio.toxml.process.xpscript;

import com.obdelio.util.Console;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.NamespacePrefixMap;
import com.obdelio.xml.xpath.ExprContext;

class MessageCmd extends Command {
    protected Console.MessageType messageType;
    private static final String[] ARG_SPEC = new String[] {
        "message_part", "String", "..."
    };

    public MessageCmd() {
        this(Console.MessageType.INFO);
    }

    protected MessageCmd(Console.MessageType messageType) {
        this.messageType = messageType;
    }

    public void executeCommand(Object[] args,
                               XNode contextNode, ExprContext contextEnv,
                               NamespacePrefixMap nspmap, Console console)
        throws IllegalArgumentException, RuntimeException {

        Object[] a = parseArguments(args, ARG_SPEC, "message",
                                    contextNode, contextEnv, nspmap);

        StringBuilder buf = new StringBuilder();
        for (Object o : a) {
            // StringBuilder.append(Object) goes through String.valueOf, so a null part is written
            // as "null".
            buf.append(o);
        }
        String msg = buf.toString();

        console.showMessage(msg, messageType);

        // An error message aborts execution.
        if (messageType == Console.MessageType.ERROR) {
            // Thrown only after showMessage, so the console receives the text before execution
            // stops.
            throw new RuntimeException(msg);
        }
    }
}
