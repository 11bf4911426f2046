/*
 * Calls a public static method named by a qualified "class.method" string. The method is looked up
 * once in the constructor and invoked on each execute. The constructor tries three signatures in
 * order, (String[], File), then (String[], File, Console), then (String[], File, Console,
 * Document), and sizes methodArgs to the one found. execute fills that array with the substituted
 * arguments, the base directory and, depending on its length, the console and document. A non-null
 * return value becomes the status string. Lookup problems raise NoSuchMethodException, and
 * failures during the call become ProcessCommandItemException.
 */
package com.obdelio.xmleditapp.cmd.process;

import com.obdelio.util.Console;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.doc.Document;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * <code>invoke</code>.
 */
public final class InvokeItem extends ProcessCommandItem {
    private String methodName;
    private String[] arguments;
    private Method method;
    /**
     * A single array reused by every execute. Its length of 2, 3 or 4 records which signature
     * matched.
     */
    private Object[] methodArgs;

    public InvokeItem(String methodName, String[] arguments)
        throws NoSuchMethodException {
        this.methodName = methodName;
        this.arguments = arguments;

        String reason = null;
        String className = null;
        String simpleName = null;

        // "com.x.Tools.run" splits into class "com.x.Tools" and method "run". A name without a dot
        // leaves method null, so the constructor throws without a reason.
        int lastDot = methodName.lastIndexOf('.');
        if (lastDot >= 0) {
            className = methodName.substring(0, lastDot);
            simpleName = methodName.substring(lastDot + 1);

            Class clazz = null;

            try {
                clazz = Class.forName(className);
            } catch (Throwable e) {
                // The failure text is kept for the exception message thrown at the end of the
                // constructor.
                reason = ThrowableUtil.reason(e);
            }

            if (clazz != null) {
                try {
                    method = clazz.getMethod(simpleName,
                                             new Class[] { String[].class, File.class });
                    methodArgs = new Object[2];
                } catch (Throwable e) {
                    // Ignore.
                }

                // The first signature that exists wins, so a class with both the two- and
                // three-parameter forms is called with two arguments.
                if (method == null) {
                    try {
                        method = clazz.getMethod(simpleName,
                                                 new Class[] { String[].class, File.class, 
                                                               Console.class });
                        methodArgs = new Object[3];
                    } catch (Throwable e) {
                        // Ignore.
                    }
                }

                if (method == null) {
                    try {
                        method = clazz.getMethod(simpleName,
                                                 new Class[] { String[].class, File.class, 
                                                               Console.class, Document.class });
                        methodArgs = new Object[4];
                    } catch (Throwable e) {
                        // Only this last lookup failure supplies the reason, since the earlier
                        // ones are ignored.
                        reason = ThrowableUtil.reason(e);
                    }
                }
            }
        }

        if (method != null) {
            int modifiers = method.getModifiers();

            // invoke is called with a null target, so instance methods are rejected here rather
            // than failing at run time.
            if ((modifiers & Modifier.STATIC) == 0) {
                method = null;
                reason = "not a static method";
            }
        }

        if (method == null) {
            String s = "invalid method '" + methodName + "'";

            if (reason != null) {
                s += ": " + reason;
            }

            throw new NoSuchMethodException(s);
        }
    }

    public String getMethodName() { return methodName; }

    public String[] getArguments() { return arguments; }

    public String execute(Document doc, File baseDir,
                          String[] args, String argDelimiter, 
                          String[] argIndexDelimiters, Console console)
        throws ProcessCommandItemException {
        String[] args0 = arguments;
        int len = arguments.length;

        if (len > 0) {
            // Works on a clone so the stored arguments keep their placeholders for later runs.
            args0 = (String[])arguments.clone();

            for (int i = 0; i < len; ++i) {
                args0[i] = substitute(arguments[i], args, argDelimiter,
                                      argIndexDelimiters);
            }
        }

        console.showMessage(Msg.msg("invokingMethod", methodName, StringUtil.joinArguments(args0)),
                            Console.MessageType.INFO);

        String status = null;

        // Slots 0 and 1 exist for every signature, while slots 2 and 3 are filled only when the
        // matched signature has them.
        methodArgs[0] = args0;
        methodArgs[1] = baseDir;
        if (methodArgs.length >= 3) { methodArgs[2] = console; }
        if (methodArgs.length == 4) { methodArgs[3] = doc; }

        try {
            Object ret = method.invoke(null, methodArgs);
            if (ret != null) { status = ret.toString(); }
        } catch (Throwable e) {
            Throwable cause = e;
            // Unwraps the reflection wrapper so the exception thrown by the called method itself
            // is examined.
            if (e instanceof InvocationTargetException) {
                cause = ((InvocationTargetException)e).getTargetException();
            }

            // A ProcessCommandItemException thrown by the method passes through unchanged.
            // Anything else is wrapped with the method name, its arguments and the cause's class
            // and details.
            if (cause instanceof ProcessCommandItemException) { // expected
                throw (ProcessCommandItemException)cause;
            } else { // not quite expected
                throw new ProcessCommandItemException(Msg.msg("methodInvocationFailed",
                                                              methodName, StringUtil.joinArguments(args0),
                                                              cause.getClass().getName() + ":\n" +
                                                              ThrowableUtil.detailedReason(cause)));
            }
        }

        return status;
    }
}
