/*
 * Pairs a group name with its parameter strings. Equality and ordering use the name alone, so two
 * groups with the same name but different parameters are equal and sort together.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.util.StringUtil;

/**
 * A named set of process parameters.
 */
public final class ParameterGroup implements Comparable<ParameterGroup>
{
    public static final ParameterGroup[] EMPTY_LIST = new ParameterGroup[]{
    };

    public final String name;
    public final String[] parameters;

    public ParameterGroup(String name, String[] parameters)
    {
	// A null array is replaced by the shared StringUtil.EMPTY_LIST, so parameters is never null
	// and its length can always be read.
	if (parameters == null) {
	    parameters = StringUtil.EMPTY_LIST;
	}

	this.name = name;
	this.parameters = parameters;
    }

    public boolean equals(Object obj)
    {
	if (obj != null && obj instanceof ParameterGroup) {
	    ParameterGroup x = (ParameterGroup)obj;
	    return name.equals(x.name);
	}

	return false;
    }

    public int compareTo(ParameterGroup x)
    {
	// Plain String.compareTo, case-sensitive, so "B" sorts before "a".
	return name.compareTo(x.name);
    }
}
