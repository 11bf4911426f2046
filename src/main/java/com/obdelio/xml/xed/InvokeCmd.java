/*
 * Runs another command chosen by class name at run time. The first argument is parsed as a class
 * name, and that class is loaded and instantiated through its no-argument constructor. The
 * remaining arguments are forwarded to its executeCommand with the same context, expression
 * context, prefix map and console.
 */
package com.obdelio.xml.xed;

import com.obdelio.toxml.process.xpscript.Command;
import com.obdelio.toxml.process.xpscript.Msg;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.Console;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.NamespacePrefixMap;
import com.obdelio.xml.xpath.ExprContext;

public final class InvokeCmd extends Command {
    private static final String ARG_SPEC[] = { 
        "class_name", "String", null
    };

    public void executeCommand(
        Object[] args, XNode context, ExprContext xcontext,
        NamespacePrefixMap prefixMap, Console console)
        throws Exception {

        Object[] fa; // "formal arguments" of this command.

        // Only the first argument is parsed here; the rest belong to the invoked command and are
        // passed on unparsed.
        if (args.length > 0) {
            fa = new Object[] { args[0] };
        } else {
            fa = new Object[0];
        }

        String classname = (String) parseArguments(
            fa, ARG_SPEC, "invoke", context, xcontext, prefixMap)
            [0];

        if (classname.length() == 0) {
            // Empty class name: nothing to do.
            return;
        }

        Command command;
        
        try {
            Class<?> clazz = Class.forName(classname);
            // A class that loads but isn't a Command fails this cast inside the try, so it gets
            // the same cannotCreateInstance message as a class that can't be found.
            command = (Command) clazz.newInstance();
        } catch (Exception ex) {
            throw new RuntimeException(
                Msg.msg(
                    "cannotCreateInstance", 
                    Command.class.getName(), 
                    classname));
        }

        // The remaining arguments are passed to the invoked command.
        args = ArrayUtil.removeAt(args, 0);
        command.executeCommand(args, context, xcontext, prefixMap, console);
    }
}
