package com.obdelio.xml.xpath;

import java.lang.reflect.Method;

/**
 * A SimpleFunction made of a method and the object on which this method is
 * invoked.
 */
public class SimpleFunctionImpl implements SimpleFunction
{
    private final Object object;
    private final Method method;

    /**
     * @param object the target of <code>method</code>; <code>null</code> if
     * <code>method</code> is static
     * @param method a method having parameters
     * {@link SimpleFunction#METHOD_PARAMETER_TYPES} and returning a
     * Variant
     */
    public SimpleFunctionImpl(Object object, Method method)
    {
        // Neither argument is checked here: not the method's signature, and not whether object is
        // null exactly when method is static.
        this.object = object;
        this.method = method;
    }

    public Object getObject()
    {
        return object;
    }

    public Method getMethod()
    {
        return method;
    }
}
