/*
 * Calls a public static method, named as fully qualified class name plus method name, as one step
 * of a process command. The constructor loads the class and tries the two-, three- and
 * four-parameter signatures in that order. It keeps the first match with an argument array of
 * matching length, and throws NoSuchMethodException when none fits or the match is not static.
 * execute fills that array with the substituted arguments, the working directory and, as the
 * signature needs, the console and document, then invokes the method. addOptions is a separate
 * static helper that expands "-options NAME" pairs from system properties.
 */
package com.obdelio.xmleditapp.cmd.process;

import com.obdelio.util.Console;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;

/**
 *
 * The method must be public static and conform to either of the following
 * signatures:
 * <br><pre>
 * public static Object foo(String[] args, File workingDir)
 * </pre>
 * or:
 * <br><pre>
 * public static Object foo(String[] args, File workingDir, Console console)
 * </pre>
 * or:
 * <br><pre>
 * public static Object foo(String[] args, File workingDir, Console console,
 *                          Document document)
 * </pre>
 * If this method returns a non-null value, its string form is returned
 * by {@link #execute}.
 */
public final class InvokeItem extends ProcessCommandItem
{
    private String methodName;
    private String[] arguments;

    private Method method;
    /**
     * Allocated once with the length of the matched signature; execute overwrites its slots on
     * every call.
     */
    private Object[] methodArgs;

    public InvokeItem(String methodName, String[] arguments)
        throws NoSuchMethodException
    {
        this.methodName = methodName;
        this.arguments = arguments;

        String reason = null;

        // Splits at the last dot, e.g. pkg.Tools.run gives class pkg.Tools and method run. With no
        // dot, method stays null and the constructor throws without a reason.
        int i = methodName.lastIndexOf('.');
        if(i >= 0) {
            String className = methodName.substring(0, i);
            String name = methodName.substring(i + 1);

            Class target = null;

            try {
                // Any Throwable is caught here, including linkage errors, and turned into the
                // reason text.
                target = Class.forName(className);
            } catch(Throwable e) {
                reason = ThrowableUtil.reason(e);
            }

            if(target != null) {
                try {
                    method = target.getMethod(
                        name, String[].class, File.class);
                    // Set only after getMethod succeeds, so the array length always matches the
                    // method found.
                    methodArgs = new Object[2];
                } catch(Throwable e) {
                }

                if(method == null) {
                    try {
                        method = target.getMethod(
                            name, String[].class, File.class, Console.class);
                        methodArgs = new Object[3];
                    } catch(Throwable e) {
                    }
                }

                if(method == null) {
                    try {
                        method = target.getMethod(
                            name, String[].class, File.class, Console.class,
                            Document.class);
                        methodArgs = new Object[4];
                    } catch(Throwable e) {
                        // Only this last lookup's failure is kept as the reason; failures of the
                        // first two lookups are dropped.
                        reason = ThrowableUtil.reason(e);
                    }
                }
            }
        }

        // getMethod returns only public methods, but they may be instance methods. Those are
        // refused, since execute invokes with a null target.
        if(method != null &&
           (method.getModifiers() & Modifier.STATIC) == 0) {
            method = null;
            reason = "not a static method";
        }

        if(method == null) {
            String message = "invalid method '" + methodName + "'";
            if(reason != null) {
                message += ": " + reason;
            }

            throw new NoSuchMethodException(message);
        }
    }

    public String getMethodName()
    {
        return methodName;
    }

    public String[] getArguments()
    {
        return arguments;
    }

    /**
     * Replaces "-options" by the contents of system properties specified
     * by that option.
     */
    public static void addOptions(
        String[] options, Document document, List<String> globalOptions)
    {
        // Copies options into globalOptions, but replaces each "-options NAME" pair with the
        // tokens of system property NAME, followed by those of <configuration name>.NAME; either
        // property may be missing. E.g. -a -options x.opts, with x.opts set to "-b -c", gives -a
        // -b -c. A trailing "-options" with no name is dropped.
        int nbOptions = options.length;

        for(int i = 0; i < nbOptions; ++i) {
            String option = options[i];

            if(!"-options".equals(option)) {
                globalOptions.add(option);
                continue;
            }

            // Look for a property whose name is specified by this option.

            if(i+1 >= nbOptions) {
                break;
            }

            ++i;
            String optionName = options[i];

            String propValue = System.getProperty(optionName);
            if(propValue != null) {
                addOptions(propValue, globalOptions);
            }

            String configName = (String) document.getProperty(
                Constants.CONFIGURATION_NAME_PROPERTY);
            if(configName != null) {
                propValue = System.getProperty(configName + "." + optionName);
                if(propValue != null) {
                    addOptions(propValue, globalOptions);
                }
            }
        }
    }

    private static void addOptions(String options, List<String> globalOptions)
    {
        // Tokens come from StringUtil.splitArguments, the same splitter ProcessCommand uses for
        // its argument string.
        String[] tokens = StringUtil.splitArguments(options);
        for(int j = 0; j < tokens.length; ++j) {
            globalOptions.add(tokens[j]);
        }
    }

    public String execute(
        Document document,
        File workingDir, String[] args, String allArgs, String[] vars,
        Console console)
        throws ProcessCommandItemException
    {
        // With no arguments, the original empty array is passed on unchanged.
        String[] substitutedArguments = arguments;

        int nbArgs = arguments.length;
        if(nbArgs > 0) {
            // Substitute variables in each argument.

            substitutedArguments = arguments.clone();
            for(int i = 0; i < nbArgs; ++i) {
                substitutedArguments[i] = substitute(
                    arguments[i], args, allArgs, vars);
            }
        }

        console.showMessage(
            Msg.msg("invokingMethod",
                    methodName, StringUtil.joinArguments(substitutedArguments)),
            Console.MessageType.INFO);

        String substitutedNextValue = null;

        // Slots 0 and 1 exist for every signature; the length set by the constructor decides
        // whether console and document are passed too.
        methodArgs[0] = substitutedArguments;
        methodArgs[1] = workingDir;
        if(methodArgs.length >= 3) {
            methodArgs[2] = console;
        }

        if(methodArgs.length == 4) {
            methodArgs[3] = document;
        }

        try {
            Object value = method.invoke(null, methodArgs);
            if(value != null) {
                substitutedNextValue = value.toString();
            }
        } catch(Throwable e) {
            // Reflection wraps exceptions thrown by the method. Unwrapping lets a
            // ProcessCommandItemException from the method pass through unchanged, while any other
            // error is reported with its class name and detailed reason.
            if(e instanceof InvocationTargetException) {
                e = ((InvocationTargetException) e).getTargetException();
            }

            if(e instanceof ProcessCommandItemException) {
                throw (ProcessCommandItemException) e;
            }

            throw new ProcessCommandItemException(
                Msg.msg("methodInvocationFailed",
                        methodName,
                        StringUtil.joinArguments(substitutedArguments),
                        e.getClass().getName() + ":\n" +
                        ThrowableUtil.detailedReason(e)));
        }

        // Null when the method returned null; otherwise its toString, which ProcessCommand keeps
        // as the command result unless a later item returns another.
        return substitutedNextValue;
    }
}
