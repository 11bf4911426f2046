/*
 * Pairs a set name with its parameter groups. Equality and ordering use the name alone, which lets
 * ParameterSetInfo.save sort sets by name before writing them.
 */
package com.obdelio.xmleditapp.config;

/**
 * A named set of parameter groups.
 *
 * @see com.obdelio.xmleditapp.config.ParameterGroup
 */
public final class ParameterSet implements Comparable<ParameterSet>
{
    public static final ParameterSet[] EMPTY_LIST = new ParameterSet[]{
    };

    public final String name;
    public final ParameterGroup[] parameterGroups;

    public ParameterSet(String name, ParameterGroup[] parameterGroups)
    {
	// A null array is replaced by the shared ParameterGroup.EMPTY_LIST, so parameterGroups is
	// never null and can be passed to ParameterGroupInfo.saveGroups.
	if (parameterGroups == null) {
	    parameterGroups = ParameterGroup.EMPTY_LIST;
	}

	this.name = name;
	this.parameterGroups = parameterGroups;
    }

    public boolean equals(Object obj)
    {
	if (obj != null && obj instanceof ParameterSet) {
	    ParameterSet x = (ParameterSet)obj;
	    return name.equals(x.name);
	}

	return false;
    }

    public int compareTo(ParameterSet x)
    {
	// Case-sensitive String order, so a set named "B" is written before one named "a".
	return name.compareTo(x.name);
    }
}
