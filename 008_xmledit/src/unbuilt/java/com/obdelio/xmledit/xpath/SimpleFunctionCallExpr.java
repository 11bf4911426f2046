/*
 * Calls an extension function through reflection. The target method receives the argument
 * expressions, the context node and the expression context as three parameters, and must return a
 * Variant. Reflection failures and exceptions thrown by the method become EvalException messages
 * that name the declaring class and method. An EvalException thrown by the method itself is passed
 * through unchanged.
 */
package com.obdelio.xmledit.xpath;

import com.obdelio.xmledit.doc.XNode;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * @exclude
 */
class SimpleFunctionCallExpr extends ConvertibleVariantExpr {
    private Object object;
    private Method method;
    private Object[] methodArgs;

    SimpleFunctionCallExpr(Object object, Method method,
                           VariantExpr[] args) {
        this.object = object;
        this.method = method;

        // One array is allocated here and reused by every eval call; slot 0 holds the argument
        // expressions, and slots 1 and 2 are overwritten on each evaluation.
        methodArgs = new Object[3];
        methodArgs[0] = args;
    }

    public Variant eval(XNode context, ExprContext exprContext) 
                        throws EvalException {
        methodArgs[1] = context;
        methodArgs[2] = exprContext;

        try {
            return (Variant) method.invoke(object, methodArgs);
        } catch (IllegalAccessException e) {
            throw new EvalException("cannot invoke '"+ methodName() + "': illegal access");
        } catch (IllegalArgumentException e) {
            throw new EvalException("cannot invoke '"+ methodName() + "': illegal arguments");
        } catch (InvocationTargetException e) {
            Throwable t = e.getCause();

            // Unwraps the reflection wrapper so the method's own evaluation errors reach the
            // caller unchanged.
            if (t instanceof EvalException) {
                throw (EvalException) t;
            } else {
                String msg = t.getMessage();
                if (msg == null) {
                    // Some exceptions have no message, so the exception's class name is used to
                    // keep the error readable.
                    msg = t.getClass().getName();
                }

                throw new EvalException("cannot invoke '"+ methodName() + "': " + msg);
            }
        } catch (ClassCastException e) {
            // Thrown by the cast when the method returns a non-Variant object.
            throw new EvalException("cannot invoke '"+ methodName() + "': does not return a Variant");
        }
    }

    private String methodName() {
        return method.getDeclaringClass().getName() + "." + method.getName();
    }
}
