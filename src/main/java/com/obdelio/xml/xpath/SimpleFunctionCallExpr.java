/*
 * Evaluates a call to a simple function through reflection. The constructor stores the target
 * object, the Method and the argument expressions. Each eval fills in the context node and
 * expression context and invokes the method. Reflection failures and exceptions thrown inside the
 * method come back as EvalException.
 */
package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class SimpleFunctionCallExpr extends ConvertibleVariantExpr
{
    private Object object;
    private Method method;
    private Object[] methodArgs;

    SimpleFunctionCallExpr(Object object, Method method, 
                           VariantExpr[] args) 
    {
        this.object = object;
        this.method = method;

        // The argument slots follow SimpleFunction.METHOD_PARAMETER_TYPES: argument expressions,
        // context node, expression context. Only slot 0 is fixed at construction.
        methodArgs = new Object[3];
        methodArgs[0] = args;
    }

    public Variant eval(XNode context, ExprContext exprContext) 
        throws EvalException
    {
        // The same array is reused by every evaluation, and these two slots are overwritten on
        // each call.
        methodArgs[1] = context;
        methodArgs[2] = exprContext;

        try {
            // object = null if method is static
            return (Variant) method.invoke(object, methodArgs);
        } catch (IllegalAccessException e) {
            throw new EvalException(
                "cannot invoke '" + methodName() + "': illegal access");
        } catch (IllegalArgumentException e) {
            throw new EvalException(
                "cannot invoke '" + methodName() + "': illegal arguments");
        } catch (InvocationTargetException e) {
            // An EvalException thrown by the function passes through unchanged; any other cause is
            // wrapped so that the function's name appears in the message.
            Throwable targetException = e.getCause();
            if (targetException instanceof EvalException) {
                throw (EvalException) targetException;
            } else {
                // A cause without a message is described by its class name, so the error text is
                // never "null".
                String msg = targetException.getMessage();
                if (msg == null) {
                    msg = targetException.getClass().getName();
                }

                throw new EvalException(
                    "cannot invoke '" + methodName() + "': " + msg,
                    targetException);
            }
        } catch (ClassCastException e) {
            // The cast to Variant above fails here when the method returns some other type.
            throw new EvalException(
                "cannot invoke '" + methodName() + "': does not return a Variant");
        }
    }

    private String methodName() {
        return method.getDeclaringClass().getName() + "." + 
            method.getName();
    }
}
