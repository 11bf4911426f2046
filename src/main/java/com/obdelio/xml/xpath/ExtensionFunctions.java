/*
 * Resolves and invokes public Java members as XPath extension functions. The namespace URI of the
 * function name gives the class after a "java:" prefix. Its hyphenated local part, converted to
 * camelCase, gives the method, or "new" for a constructor. Overloads are chosen in two passes:
 * first by parameter count, then, if several remain, by testing each argument's runtime class
 * against the boxed parameter types. A single survivor is invoked, and reflective failures come
 * back as EvalException. Instance methods are considered only when the first argument is an
 * instance of the class, and that argument becomes the receiver.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.name.Name;

import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public final class ExtensionFunctions {
    /**
     * Loads the class before converting the name, so a bad namespace or unloadable class fails
     * before any member lookup.
     */
    static Object call(Name name, Object[] args) throws EvalException {
        Class c = loadClass(name);
        String memberName = camelCase(name.localPart);

        try {
            if (memberName.equals("new")) {
                return callConstructor(c, args);
            } else {
                return callMethod(c, memberName, args);
            }
        } catch (IllegalAccessException e) {
            throw new EvalException("cannot invoke '" +
                                    methodName(c, memberName) +
                                    "': illegal access");
        } catch (IllegalArgumentException e) {
            throw new EvalException("cannot invoke '" +
                                    methodName(c, memberName) +
                                    "': illegal arguments");
        } catch (InstantiationException e) {
            throw new EvalException("cannot instantiate class '" +
                                    c.getName() + "'");
        } catch (InvocationTargetException e) {
            // An EvalException thrown by the invoked Java code passes through unchanged. Any other
            // cause is wrapped, using its message, or its class name when the message is null, and
            // is kept as the cause.
            Throwable t = e.getCause();

            if (t instanceof EvalException) {
                throw (EvalException) t;
            }

            String msg = t.getMessage();
            if (msg == null) {
                msg = t.getClass().getName();
            }
            throw new EvalException("cannot invoke '" +
                                    methodName(c, memberName) +
                                    "': " + msg, t);
        }
    }

    // ---------------------------------------------------------------------

    private static Class<?> loadClass(Name name) throws EvalException {
        String cx = name.namespace.uri;
        // For example, "java:java.lang.Math" passes and leaves "java.lang.Math" after the prefix
        // is cut.
        if (!cx.startsWith("java:")) {
            throw new EvalException("'" + cx + "' invalid namespace" +
                                    " for an extension function:" +
                                    " should start with 'java:'");
        }
        cx = cx.substring("java:".length());

        Object result;
        try {
            result = Class.forName(cx);
        } catch (Throwable t) {
            String msg = t.getClass().getName();
            if (t.getMessage() != null) {
                msg += ": " + t.getMessage();
            }
            throw new EvalException("cannot load class '" + cx + "': " + msg);
        }
        return (Class<?>) result;
    }

    // -----------------------------------------------------------------------
    // Converting "sub-class-of-Object" to "subClassOfObject".
    // -----------------------------------------------------------------------

    public static String camelCase(String hyphened) {
        // A name with no hyphen, or whose only hyphen is the last character, comes back unchanged,
        // for example "a-".
        int i = hyphened.indexOf('-');
        if (i < 0 || i + 1 == hyphened.length()) {
            // Nothing to be done.
            return hyphened;
        }

        StringBuilder sb = new StringBuilder();
        sb.append(hyphened.substring(0, i));
        sb.append(Character.toUpperCase(hyphened.charAt(i + 1)));
        // Each call handles the first hyphen and recurses on the rest. For "sub-class-of-object",
        // "sub" plus 'C' is joined to the result for "lass-of-object", which gives "lass" plus 'O'
        // plus the result for "f-object", ending in "subClassOfObject".
        sb.append(camelCase(hyphened.substring(i + 2)));
        return sb.toString();
    }

    /**
     * Produces the label used in error messages, such as "new java.util.ArrayList" or
     * "java.lang.Math.max".
     */
    private static String methodName(Class<?> c, String memberName) {
        StringBuilder sb = new StringBuilder();

        if ("new".equals(memberName)) {
            sb.append("new ");
            sb.append(c.getName());
        } else {
            sb.append(c.getName());
            sb.append('.');
            sb.append(memberName);
        }

        return sb.toString();
    }

    // Arguments are always objects (a number is a Double), which reflection
    // unboxes when the parameter type is primitive.
    private static Class<?> boxed(Class<?> type) {
        // Wrapping a one-type MethodType maps a primitive to its wrapper, so int becomes Integer
        // and double becomes Double. An int parameter therefore accepts only an Integer argument
        // in the type pass.
        return (type.isPrimitive())
            ? MethodType.methodType(type).wrap().returnType() : type;
    }

    // -----------------------------------------------------------------------
    // Calling constructor.
    // -----------------------------------------------------------------------

    private static Object
    callConstructor(Class<?> c, Object[] args)
        throws EvalException,
               InstantiationException,
               IllegalAccessException,
               IllegalArgumentException,
               InvocationTargetException {
        // Only public constructors are returned. A rejected candidate is marked by setting its
        // array slot to null, so the second pass skips it.
        Constructor[] cs = c.getConstructors();

        int n = 0;
        int ii = -1; // Index of unique match.

        for (int i = 0; i < cs.length; ++i) {
            if (cs[i].getParameterTypes().length != args.length) {
                cs[i] = null;
            } else {
                ++n;
                if (ii < 0) {
                    ii = i;
                }
            }
        }

        Constructor result = null;

        // A single constructor with the right arity is taken without a type check. If the argument
        // types do not fit, newInstance throws IllegalArgumentException, which call reports.
        if (n == 1) {
            result = cs[ii];
        } else if (n > 1) {
            // Counters restart so that n and ii describe only the candidates that survive the type
            // test.
            n = 0;
            ii = -1;

            for (int i = 0; i < cs.length; ++i) {
                Constructor m = cs[i];
                if (m == null) {
                    continue;
                }
                boolean match = true;

                Class[] parameterTypes = m.getParameterTypes();
                for (int j = 0; j < parameterTypes.length; ++j) {
                    // Arguments and parameters line up one to one here, because every surviving
                    // constructor has exactly args.length parameters.
                    if (!boxed(parameterTypes[j]).isAssignableFrom(args[j].getClass())) {
                        match = false;
                        break;
                    }
                }

                if (!match) {
                    cs[i] = null;
                } else {
                    ++n;
                    if (ii < 0) {
                        ii = i;
                    }
                }
            }

            if (n == 1) {
                result = cs[ii];
            } else if (n > 1) {
                throw new EvalException("ambiguous overloaded constructor of '" +
                                        c.getName() + "'");
            } else {
                throw new EvalException("no constructor of '" +
                                        c.getName() + "' having proper parameters");
            }
        } else {
            throw new EvalException("no constructor of '" + c.getName() + "' having " +
                                    args.length + " parameters");
        }

        return result.newInstance(args);
    }

    // -----------------------------------------------------------------------
    // Calling method.
    // -----------------------------------------------------------------------

    private static Object
    callMethod(Class<?> c, String methodName, Object[] args)
        throws EvalException,
               IllegalAccessException,
               IllegalArgumentException,
               InvocationTargetException {
        /*
         Static methods must have exactly args.length parameters.
         If the first argument is an instance of c, instance methods
         having exactly (args.length - 1) parameters are also considered;
         they are invoked on that first argument.
        */

        boolean staticCall = true;
        // An empty argument list, or a first argument that is not an instance of c, leaves only
        // static methods as candidates.
        if (args.length > 0) {
            Object arg0 = args[0];
            if (c.isInstance(arg0)) {
                staticCall = false;
            }
        }
        int shift = (staticCall) ? 0 : 1;

        // getMethods includes inherited public methods, so an overload declared in a superclass
        // competes too.
        Method[] ms = c.getMethods();

        int n = 0;
        int ii = -1; // Index of unique match.

        for (int i = 0; i < ms.length; ++i) {
            Method m = ms[i];

            if (!m.getName().equals(methodName)) {
                ms[i] = null;
                continue;
            }

            // Static candidates need one parameter per argument. Instance candidates need one
            // fewer, because the first argument is the receiver.
            if (Modifier.isStatic(m.getModifiers())) {
                if (m.getParameterTypes().length != args.length) {
                    ms[i] = null;
                    continue;
                }
            } else if (shift == 0 ||
                       m.getParameterTypes().length != args.length - shift) {
                ms[i] = null;
                continue;
            }

            ++n;
            if (ii < 0) {
                ii = i;
            }
        }

        Method result = null;

        if (n == 1) {
            result = ms[ii];
        } else if (n > 1) {
            n = 0;
            ii = -1;

            for (int i = 0; i < ms.length; ++i) {
                Method m = ms[i];
                if (m == null) {
                    continue;
                }
                boolean match = true;

                Class[] parameterTypes = m.getParameterTypes();
                // For an instance method, the comparison starts at args[1], skipping the receiver.
                int argsIndex = (Modifier.isStatic(m.getModifiers())) ? 0 : 1;

                for (int j = 0; j < parameterTypes.length; ++j) {
                    int k = argsIndex + j;
                    if (!boxed(parameterTypes[j]).isAssignableFrom(args[k].getClass())) {
                        match = false;
                        break;
                    }
                }

                if (!match) {
                    ms[i] = null;
                } else {
                    ++n;
                    if (ii < 0) {
                        ii = i;
                    }
                }
            }

            if (n == 1) {
                result = ms[ii];
            } else if (n > 1) {
                throw new EvalException("ambiguous overloaded method '" +
                                        methodName(c, methodName) + "'");
            } else {
                throw new EvalException("no method '" +
                                        methodName(c, methodName) + "' having proper parameters");
            }
        } else {
            throw new EvalException("no method '" + methodName(c, methodName) +
                                    "' having " + args.length + " parameters");
        }

        Object result2;
        Method m = result;

        // For example, with class java.lang.String and the single argument "abc", length() is
        // chosen as an instance method with zero parameters and is invoked on "abc" with an empty
        // array.
        if (Modifier.isStatic(m.getModifiers())) {
            result2 = m.invoke(null, args);
        } else {
            Object arg0 = args[0];
            // The receiver is dropped from the argument array, because invoke takes it separately.
            Object[] rest = new Object[args.length - 1];
            System.arraycopy(args, 1, rest, 0, rest.length);

            result2 = m.invoke(arg0, rest);
        }

        return result2;
    }
}
