/*
 * Keeps named parameter sets, each holding a list of parameter groups, and converts them to and
 * from parameterSet elements. load walks the element's children, accepting only parameterGroup
 * elements parsed by ParameterGroupInfo.loadGroup. It then checks each group's values and stores
 * the set under its name. save writes the sets sorted by name and hands each set's groups to
 * ParameterGroupInfo.saveGroups.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Information on sets of sets of process parameters.
 */
public final class ParameterSetInfo extends Info
{
    /**
     * Keyed by set name; loading a set whose name already exists replaces the stored one.
     */
    private HashMap<String, ParameterSet> nameToSet;

    public static final Name PARAMETER_GROUP_ELEMENT =
	Name.get(Namespace.CONFIGURATION, "parameterGroup");
    public static final Name PARAMETER_SET_ELEMENT =
	Name.get(Namespace.CONFIGURATION, "parameterSet");

    public ParameterSetInfo()
    {
	this(null);
    }

    public ParameterSetInfo(ParameterSet[] parameterSets)
    {
	nameToSet = new HashMap<String, ParameterSet>();

	if (parameterSets != null) {
	    for (int i = 0; i < parameterSets.length; ++i) {
		ParameterSet s = parameterSets[i];
		nameToSet.put(s.name, s);
	    }
	}
    }

    public ParameterSet[] getSets()
    {
	ParameterSet[] sets = new ParameterSet[nameToSet.size()];
	nameToSet.values().toArray(sets);
	return sets;
    }

    public boolean load(Element element, PrefixToNamespace p2n,
			List<LoadError> errors)
    {
	String name = element.getTokenAttribute(NAME_ATTRIBUTE, null);

	if (name == null || name.length() == 0) {
	    LoadError.add(errors, element, "missingOrInvalidAttribute", "name");
	    return false;
	}

	ArrayList<ParameterGroup> groupList = new ArrayList<ParameterGroup>();

	Node node = element.getFirstChild();
	Name elementName;

	while (node != null) {
	    // Non-element children such as whitespace text are skipped. Any element other than
	    // parameterGroup aborts the whole load with an unknownElement error.
	    if (node.getType() == Node.Type.ELEMENT) {
		Element child = (Element)node;

		elementName = child.getName();

		if (elementName == PARAMETER_GROUP_ELEMENT) {
		    ParameterGroup g = ParameterGroupInfo.loadGroup(child, errors);

		    // loadGroup has already added its error, so the first bad group stops the load and
		    // nothing is stored.
		    if (g == null) {
			return false;
		    }

		    groupList.add(g);
		}
		else {
		    LoadError.add(errors, child, "unknownElement", elementName.localPart);
		    return false;
		}
	    }

	    node = node.getNextSibling();
	}

	ParameterGroup[] groups = new ParameterGroup[groupList.size()];
	groupList.toArray(groups);

	// Check parameter groups.
	for (int i = 0; i < groups.length; ++i) {
	    ParameterGroup g = groups[i];
	    String[] parameters = g.parameters;

	    // parameters is read as flat key/value pairs, with the key at even index j and its value
	    // at j + 1. For example {"a","1","b",null} fails on key "b", and the whole set is rejected
	    // with an error naming the group and the key.
	    for (int j = 0; j < parameters.length; j += 2) {
		String key = parameters[j];

		if (parameters[j + 1] == null) {
		    LoadError.add(errors, element, "invalidParameterGroup", g.name, key);
		    return false;
		}
	    }
	}

	// A parameterSet with no parameterGroup children is still stored, with an empty group array.
	nameToSet.put(name, new ParameterSet(name, groups));
	return true;
    }

    public boolean save(NamespaceToPrefixes n2p, Element element)
    {
	// With no sets, nothing is appended and false is returned.
	if (nameToSet.size() == 0) {
	    return false;
	}

	ParameterSet[] sets = getSets();

	if (sets.length > 1) {
	    Arrays.sort(sets);
	}

	for (int i = 0; i < sets.length; ++i) {
	    ParameterSet s = sets[i];

	    Element pSetElement = new Element(PARAMETER_SET_ELEMENT);
	    element.appendChild(pSetElement);

	    pSetElement.putAttribute(NAME_ATTRIBUTE, s.name);

	    // saveGroups sorts s.parameterGroups in place, so the stored set's group order changes to
	    // name order.
	    ParameterGroupInfo.saveGroups(s.parameterGroups, pSetElement);
	}

	return true;
    }
}
