/*
 * Keeps process parameter groups keyed by name, taking one parameterGroup element per load call
 * and writing them back as a name-sorted run of elements. registerGroups passes every stored group
 * to ParameterGroups.register. The static loadGroup and saveGroups are shared with
 * ParameterSetInfo, which nests the same group elements inside parameter sets.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xmleditapp.cmd.process.ParameterGroups;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Information on sets of process parameters.
 */
public final class ParameterGroupInfo extends Info
{
    /**
     * Keyed by group name. In both the constructor and load, a later group with an existing name
     * replaces the earlier one.
     */
    private HashMap<String, ParameterGroup> nameToGroup;

    public static final Name PARAMETER_GROUP_ELEMENT =
	Name.get(Namespace.CONFIGURATION, "parameterGroup");

    public ParameterGroupInfo()
    {
	this(null);
    }

    public ParameterGroupInfo(ParameterGroup[] groups)
    {
	nameToGroup = new HashMap<String, ParameterGroup>();

	if (groups != null) {
	    for (int i = 0; i < groups.length; ++i) {
		ParameterGroup g = groups[i];
		nameToGroup.put(g.name, g);
	    }
	}
    }

    public ParameterGroup[] getGroups()
    {
	// The array follows the map's iteration order, not name order; saveGroups does the sorting.
	ParameterGroup[] groups = new ParameterGroup[nameToGroup.size()];
	nameToGroup.values().toArray(groups);
	return groups;
    }

    public void registerGroups()
    {
	for (ParameterGroup g : nameToGroup.values()) {
	    ParameterGroups.register(g.name, g.parameters);
	}
    }

    public boolean load(Element element, PrefixToNamespace p2n,
			List<LoadError> errors)
    {
	ParameterGroup g = loadGroup(element, errors);

	if (g != null) {
	    nameToGroup.put(g.name, g);
	    return true;
	}

	return false;
    }

    // Used by ParameterSetInfo.load().
    static ParameterGroup loadGroup(Element element, List<LoadError> errors)
    {
	String name = element.getTokenAttribute(NAME_ATTRIBUTE, null);

	// An empty name is rejected the same way as an absent one, and no group is built.
	if (name == null || name.length() == 0) {
	    LoadError.add(errors, element, "missingOrInvalidAttribute", "name");
	    return null;
	}

	String[] parameters = InfoUtil.parseParameters(element);

	// A null result from parseParameters is reported as a malformed parameterGroup element.
	if (parameters == null) {
	    LoadError.add(errors, element, "invalidElement", "parameterGroup");
	    return null;
	}

	return new ParameterGroup(name, parameters);
    }

    public boolean save(NamespaceToPrefixes n2p, Element element)
    {
	// With no groups, nothing is appended and false is returned.
	if (nameToGroup.size() == 0) {
	    return false;
	}

	saveGroups(getGroups(), element);

	return true;
    }

    // Used by ParameterSetInfo.save().
    static void saveGroups(ParameterGroup[] groups, Element pSetElement)
    {
	if (groups.length > 1) {
	    // Sorting by name through ParameterGroup.compareTo makes output order stable. It sorts the
	    // passed array in place, so a ParameterSet's own parameterGroups array is reordered when
	    // saved.
	    Arrays.sort(groups);
	}

	for (int i = 0; i < groups.length; ++i) {
	    ParameterGroup g = groups[i];

	    Element pGroupElement = new Element(PARAMETER_GROUP_ELEMENT);
	    pSetElement.appendChild(pGroupElement);

	    pGroupElement.putAttribute(NAME_ATTRIBUTE, g.name);

	    InfoUtil.saveParameters(g.parameters, pGroupElement);
	}
    }
}
