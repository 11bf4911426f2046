/*
 * Describes one function that formulas can call: its name, parameter specs, category and
 * description. It is backed by either a static Java method or a MacroFunction. The package-private
 * constructors can also mark it as predefined, and they let a static-method function have no
 * backing at all, which isIntrinsic reports. Through SimpleFunction it exposes the method to
 * invoke and, for a macro, the object to invoke it on. The minimum and maximum argument counts are
 * derived from the parameter spec suffixes on first request and then cached.
 */
package com.obdelio.xmleditapp.spreadsheet;

import com.obdelio.xmledit.xpath.SimpleFunction;

import java.lang.reflect.Method;

/**
 * Immutable.
 */
public final class FormulaFunction implements SimpleFunction
{
    public FormulaFunction( Method staticMethod, String name, String[] parameters, 
    	                    String category, String description)
	throws IllegalArgumentException
    {
	// Delegates first and then rejects a null method, so public callers cannot create a function
	// with no backing. Only the package-private constructor can leave both backings null.
	this( staticMethod, name, parameters, category, description, false);

	if (staticMethod == null)
	    throw new IllegalArgumentException( Msg.msg( "invalidFormulaFunction"));
    }

    public FormulaFunction( MacroFunction macroFunction, 
			    String category, String description)
	throws IllegalArgumentException
    {
	this( macroFunction, category, description, false);
    }

    /**
     * Name, parameters, category and description must all be non-null, or an
     * IllegalArgumentException is thrown. staticMethod may be null here, which makes the function
     * intrinsic.
     */
    FormulaFunction( Method staticMethod, String name, String[] parameters, 
    	             String category, String description,
		     boolean predefined)
	throws IllegalArgumentException
    {
	if (name != null && parameters != null &&
	    category != null && description != null)
	{
	    this.name = name;
	    this.parameters = parameters;

	    this.category = category;
	    this.description = description;

	    this.staticMethod = staticMethod;
	    this.macroFunction = null;

	    this.predefined = predefined;
	} else
	    throw new IllegalArgumentException( Msg.msg( "invalidFormulaFunction"));
    }

    FormulaFunction( MacroFunction macroFunction, 
		     String category, String description,
		     boolean predefined)
	throws IllegalArgumentException
    {
	if (macroFunction != null && category != null && description != null) {
	    // For a macro, the name and parameter list are taken from the MacroFunction, not from the
	    // caller.
	    this.name = macroFunction.getFunctionName();
	    this.parameters = macroFunction.getParameterNames();

	    this.category = category;
	    this.description = description;

	    this.staticMethod = null;
	    this.macroFunction = macroFunction;

	    this.predefined = predefined;
	} else
	    throw new IllegalArgumentException( Msg.msg( "invalidFormulaFunction"));
    }

    public boolean isPredefined()
    {
	return predefined;
    }

    public boolean isIntrinsic()
    {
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

    public Method getStaticMethod()
    {
	return staticMethod;
    }

    public MacroFunction getMacroFunction()
    {
	return macroFunction;
    }

    public String getName()
    {
	return name;
    }

    public String[] getParameters()
    {
	return parameters;
    }

    /**
     * Cached counts: index 0 is the minimum and index 1 is the maximum, where Integer.MAX_VALUE
     * means unbounded.
     */
    private int[] parameterCount;

    public int[] getParameterCount()
    {
	if (parameterCount == null) {
	    parameterCount = new int[ 2];

	    for (int i = 0; i < parameters.length; ++i) {
		String spec = parameters[ i];

		// "+" adds a required argument and makes the maximum unbounded, and "*" only makes it
		// unbounded. For example, {"x", "y?", "z*"} gives [1, 1], then [1, 2], then [1,
		// MAX_VALUE], while {"a", "b+"} gives [1, 1] and then [2, MAX_VALUE].
		if (spec.endsWith( "+")) {
		    ++parameterCount[ 0];
		    parameterCount[ 1] = Integer.MAX_VALUE;
		} else if (spec.endsWith( "*"))
		    parameterCount[ 1] = Integer.MAX_VALUE;
		else if (spec.endsWith( "?")) {
		    // Once the maximum is unbounded it is never incremented, which keeps it from wrapping
		    // past Integer.MAX_VALUE.
		    if (parameterCount[ 1] != Integer.MAX_VALUE)
			++parameterCount[ 1];
		} else {
		    ++parameterCount[ 0];

		    if (parameterCount[ 1] != Integer.MAX_VALUE)
			++parameterCount[ 1];
		}
	    }
	}

	return parameterCount;
    }

    public int getMinParameterCount()
    {
	return getParameterCount()[ 0];
    }

    public int getMaxParameterCount()
    {
	return getParameterCount()[ 1];
    }

    public String getCategory()
    {
	return category;
    }

    public String getDescription()
    {
	return description;
    }

    public String toString()
    {
	StringBuffer buffer = new StringBuffer();

	buffer.append( "FormulaFunction[");
	buffer.append( "name=");
	buffer.append( name);
	buffer.append( ",parameters=");

	for (int i = 0; i < parameters.length; ++i) {
	    if (i > 0)
		buffer.append( ' ');
	    buffer.append( parameters[ i]);
	}

	buffer.append( ",category=");
	buffer.append( category);
	buffer.append( ",description=");
	buffer.append( description);
	buffer.append( ",staticMethod=");
	buffer.append( staticMethod);
	buffer.append( ",macroFunction=");
	buffer.append( macroFunction);
	buffer.append( ",predefined=");
	buffer.append( predefined);

	return buffer.toString();
    }

    // @implements SimpleFunction

    public Object getObject()
    {
	// A macro is returned as the invocation target. A static method needs no target, so the result
	// is null.
	return macroFunction != null ? macroFunction : null;
    }

    public Method getMethod()
    {
	// A macro supplies its own method; otherwise the static method is returned, which is null for
	// an intrinsic function.
	return macroFunction != null ? macroFunction.getMethod() : staticMethod;
    }

    // ---------------------------------------------------------------------
    // Member data
    // ---------------------------------------------------------------------

    private String name;
    private String[] parameters;

    private String category;
    private String description;

    private Method staticMethod;
    private MacroFunction macroFunction;

    private boolean predefined;
}
