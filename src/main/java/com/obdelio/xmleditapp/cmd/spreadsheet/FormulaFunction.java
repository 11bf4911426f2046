/*
 * Describes a function callable from formulas: its name, parameter names, category, description
 * and implementation. The implementation is a static Java method (native), a MacroFunction
 * (macro), or neither (intrinsic, possible only through the package-private method constructor).
 * The allowed argument count is derived lazily from suffixes on the parameter names. As a
 * SimpleFunction it exposes the method to invoke and, for macros, the object to invoke it on.
 */
package com.obdelio.xmleditapp.cmd.spreadsheet;

import com.obdelio.xml.xpath.SimpleFunction;

import java.lang.reflect.Method;

public final class FormulaFunction implements SimpleFunction
{
    private String name;
    private String[] parameters;
    private String category;
    private String description;
    private Method staticMethod; // not null iff native
    private MacroFunction macroFunction; // not null iff macro

    /**
     * Only the package-private constructors can set this; the public ones always leave it false.
     */
    private boolean predefined;

    // ( minParams, maxParams ).
    // MAX_VALUE means unlimited parameters. Lazily initialized.
    private int[] parameterCount;

    /**
     * The public method constructor rejects a null method, so functions built through it are
     * always native.
     */
    public FormulaFunction(Method method, String name,
                String[] parameters, String category, String description) 
        throws IllegalArgumentException
    {
        if (method == null || name == null || parameters == null || 
            category == null || description == null)
        {
            throw new IllegalArgumentException(
                Msg.msg("invalidFormulaFunction"));
        }

        this.name = name;
        this.parameters = parameters;
        this.category = category;
        this.description = description;
        this.staticMethod = method;
        this.macroFunction = null;
        this.predefined = false;
    }

    public FormulaFunction(MacroFunction macro, String category, 
                String description)
        throws IllegalArgumentException
    {
        this(macro, category, description, false);
    }

    /**
     * Unlike the public constructor, this accepts a null method, which gives an intrinsic
     * function.
     */
    FormulaFunction(Method staticMethod, String name,
                String[] parameters, String category, String description,
                boolean predefined) 
        throws IllegalArgumentException
    {
        if (name == null || parameters == null || 
            category == null || description == null)
        {
            throw new IllegalArgumentException(
                Msg.msg("invalidFormulaFunction"));
        }

        this.name = name;
        this.parameters = parameters;
        this.category = category;
        this.description = description;
        this.staticMethod = staticMethod;
        this.macroFunction = null;
        this.predefined = predefined;
    }

    FormulaFunction(MacroFunction macro, String category, 
                String description, boolean predefined)
        throws IllegalArgumentException
    {
        if (macro == null || category == null || description == null)
        {
            throw new IllegalArgumentException(
                Msg.msg("invalidFormulaFunction"));
        }

        // The name and parameter names are taken from the macro itself.
        this.name = macro.getFunctionName();
        this.parameters = macro.getParameterNames();
        this.category = category;
        this.description = description;
        this.staticMethod = null;
        this.macroFunction = macro;
        this.predefined = predefined;
    }

    public boolean isPredefined() {
        return predefined;
    }

    public boolean isIntrinsic()
    {
        // Intrinsic means neither a method nor a macro is attached.
        return staticMethod == null && macroFunction == null;
    }

    public boolean isNative()
    {
        return staticMethod != null;
    }

    public boolean isMacro()
    {
        return macroFunction != null;
    }

    public Method getStaticMethod() {
        return staticMethod;
    }

    public MacroFunction getMacroFunction() {
        return macroFunction;
    }

    public String getName() {
        return name;
    }

    // Parameter names. Each parameter name may be suffixed with any of
    // "?", "+", "*".
    public String[] getParameters() {
        return parameters;
    }

    /**
     * Computes the minimum and maximum argument counts once. For {"a", "b?", "c*"}, "a" gives
     * (1,1), "b?" gives (1,2) and "c*" gives (1, MAX_VALUE); {"x+"} gives (1, MAX_VALUE). Once the
     * maximum is unlimited, later parameters no longer raise it.
     */
    public int[] getParameterCount()
    {
        if (parameterCount == null)
        {
            // Callers receive this cached array itself, so changing it changes the counts returned
            // later.
            parameterCount = new int[] { 0, 0 };

            for (int j = 0; j < parameters.length; ++j)
            {
                String param = parameters[j];
                if (param.endsWith("+"))
                {
                    // One or more -> at least one and unlimited.
                    ++parameterCount[0];
                    parameterCount[1] = Integer.MAX_VALUE;
                }
                else if (param.endsWith("*"))
                    // zero or more -> unlimited.
                    parameterCount[1] = Integer.MAX_VALUE;
                else if (param.endsWith("?"))
                {
                    if (parameterCount[1] != Integer.MAX_VALUE) 
                        ++parameterCount[1];
                }
                else
                {
                    ++parameterCount[0];
                    if (parameterCount[1] != Integer.MAX_VALUE) 
                        ++parameterCount[1];
                }
            }
        }

        return parameterCount;
    }

    public int getMinParameterCount() {
        return getParameterCount()[0];
    }

    public int getMaxParameterCount() {
        return getParameterCount()[1];
    }

    public String getCategory() {
        return category;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString()
    {
        StringBuilder buf = new StringBuilder();
        buf.append("FormulaFunction[");

        buf.append("name=");
        buf.append(name);

        buf.append(",");
        buf.append("parameters=");
        for (int i = 0; i < parameters.length; ++i)
        {
            if (i > 0)
                buf.append(' ');
            buf.append(parameters[i]);
        }

        buf.append(",");
        buf.append("category=");
        buf.append(category);

        buf.append(",");
        buf.append("description=");
        buf.append(description);

        buf.append(",");
        buf.append("staticMethod=");
        buf.append(staticMethod);

        buf.append(",");
        buf.append("macroFunction=");
        buf.append(macroFunction);

        buf.append(",");
        buf.append("predefined=");
        buf.append(predefined);

        return buf.toString();
    }

    // SimpleFunction -------------------------------------------------------

    @Override
    public Object getObject()
    {
        // A macro's method is invoked on its MacroFunction; native static methods need no target,
        // so null is returned.
        return (macroFunction != null) ? macroFunction : null;
    }

    @Override
    public Method getMethod()
    {
        // Gives the macro's method or the static method, and null for an intrinsic function.
        return (macroFunction != null) ? 
                macroFunction.getMethod() : staticMethod;
    }
}
