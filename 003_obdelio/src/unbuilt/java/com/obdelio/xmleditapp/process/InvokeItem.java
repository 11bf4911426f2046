/*
 * Wraps a public static Java method, named by a class-plus-method string, as a process command
 * item. The constructor resolves the method once by reflection, trying three parameter lists in a
 * fixed order. It records which list matched in the length of methodArgs. execute then fills that
 * array from its own parameters and invokes the method. The lazily filled static Class fields are
 * shared by every instance and are filled through loadClass.
 */
package com.obdelio.xmleditapp.process;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.util.Console;
import com.obdelio.xmledit.util.MiscUtil;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * A command item which calls a static Java method.
 */
public final class InvokeItem extends ProcessCommandItem
{
    // Fully qualified method name (class name and method name).
    
    private String methodName;

    // Unsubstituted.

    private String arguments;

    // All supported signatures:
    //   {String, File }
    //   {String, File, Console}
    //   {String, File, Console, Document}

    private Method	method;
    /**
     * Reused on every execute call. Its length (2, 3 or 4), set by the constructor, tells execute
     * how many of string, directory, console and document to pass.
     */
    private Object[]	methodArgs;

    public InvokeItem(String methodName, String arguments)
        throws NoSuchMethodException
    {
        this.methodName = methodName;
        this.arguments = arguments;

        String msg_ = null;

        // The split is at the last dot, so "pkg.Tools.run" gives class "pkg.Tools" and method
        // "run". A name with no dot skips the lookup and ends in NoSuchMethodException.
        int i = methodName.lastIndexOf('.');

        if (i >= 0) {
            String className = methodName.substring(0, i);
            String shortName = methodName.substring(i+1);

            Class cls = null;

            try {
                // A class that cannot be loaded leaves cls null and keeps the reason for the final
                // message.
                cls = Class.forName(className);
            } catch (Exception e) {
                msg_ = MiscUtil.reason(e);
            }

            if (cls != null) {
                try {
                    // The shortest signature is tried first. A failure here is swallowed so the
                    // next form can be tried, and only the last attempt's reason is kept in msg_.
                    // loadClass throws NoClassDefFoundError, which these catch (Exception) blocks
                    // do not catch.
                    method = cls.getMethod(shortName,
                                   (stringClass == null ?
                                    (stringClass = loadClass("java.lang.String")) :
                                    stringClass),
                                   (fileClass == null ?
                                    (fileClass = loadClass("java.io.File")) :
                                    fileClass));
                    methodArgs = new Object[2];
                } catch (Exception ee) {
                }

                if (method == null) {
                    try {
                        method = cls.getMethod(
                                   shortName,
                                   (stringClass == null ?
                                    (stringClass = loadClass("java.lang.String")) :
                                    stringClass),
                                   (fileClass == null ?
                                    (fileClass = loadClass("java.io.File")) :
                                    fileClass),
                                   (consoleClass == null ?
                                    (consoleClass = loadClass("com.obdelio.xmledit.util.Console")) :
                                    consoleClass));
                        methodArgs = new Object[3];
                    } catch (Exception ee) {
                    }
                }

                if (method == null) {
                    try {
                        method = cls.getMethod(
                                   shortName,
                                   (stringClass == null ?
                                    (stringClass = loadClass("java.lang.String")) :
                                    stringClass),
                                   (fileClass == null ?
                                    (fileClass = loadClass("java.io.File")) :
                                    fileClass),
                                   (consoleClass == null ?
                                    (consoleClass = loadClass("com.obdelio.xmledit.util.Console")) :
                                    consoleClass),
                                   (documentClass == null ?
                                    (documentClass = loadClass("com.obdelio.xmledit.doc.Document")) :
                                    documentClass));
                        methodArgs = new Object[4];
                    } catch (Exception e) {
                        msg_ = MiscUtil.reason(e);
                    }
                }
            }
        }

        if (method != null) {
            // getMethod finds only public methods. An instance method is rejected here because
            // execute invokes with a null receiver.
            if ((method.getModifiers() & Modifier.STATIC) == 0) {
                method = null;
                msg_ = "not a static method";
            }
        }

        if (method == null) {
            String msg = "invalid method '" + methodName + "'";

            if (msg_ != null)
                msg += ": " + msg_;

            // Checked exception, so an item naming an unusable method is never constructed.
            throw new NoSuchMethodException(msg);
        }
    }

    public String getMethodName()
    {
        return methodName;
    }
            
    public String getArguments()
    {
        return arguments;
    }
    
    public String execute(Document document, File directory, 
                          String[] name, String[] value, 
                          Console console)
        throws ProcessCommandItemException
    {
        // Substitution happens on each call, so the stored arguments stay unsubstituted and can be
        // reused with other names and values.
        String string = substitute(arguments, name, value);

        console.showMessage(
                Msg.msg("invokingMethod", methodName, string),
                0);

        String result = null;
        
        methodArgs[0] = string;
        methodArgs[1] = directory;

        if (methodArgs.length >= 3)
            methodArgs[2] = console;
        if (methodArgs.length == 4)
            methodArgs[3] = document;

        try {
            // A null receiver is valid only for static methods, which the constructor ensured. A
            // null return leaves the result null.
            Object obj = method.invoke(null, methodArgs);
            if (obj != null)
                result = obj.toString();               
        } catch (Throwable t) {
            // Unwrapping makes the message report the exception thrown by the invoked method
            // itself rather than the reflection wrapper. Any other throwable, such as
            // IllegalAccessException, is reported as is.
            if (t instanceof InvocationTargetException)
                t = ((InvocationTargetException)t).getTargetException();

            throw new ProcessCommandItemException(
                    Msg.msg(
                            "methodInvocationFailed",
                            methodName, string,
                            t.getClass().getName() + ":\n" +
                            MiscUtil.detailedReason(t)));
        }

        return result;
    }

    //////////////////////////////////////////////////////////////////////

    static Class stringClass;
    static Class fileClass;
    static Class consoleClass;
    static Class documentClass;

    /**
     * Turns a missing class into NoClassDefFoundError, an Error rather than a checked exception.
     */
    static Class loadClass(String name)
    {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            NoClassDefFoundError err = new NoClassDefFoundError(e.getMessage());
            throw err;
        }
    }
}
