/*
 * Keeps the parameter sets of a configuration's stylesheetParameters in a map keyed by set name,
 * and moves them between that map and configuration elements. load reads one parameterSet element
 * and builds its groups through ParameterGroupInfo.loadGroup. It then checks that every parameter
 * has a value, and only after that stores the set, replacing any earlier set of the same name.
 * save writes all stored sets back as parameterSet children in sorted order. copy builds a new
 * instance over the same ParameterSet objects.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * <configuration ...>
 *     <stylesheetParameters>
 *         <parameterSet name="..."/> *
 *     </stylesheetParameters>
 * </configuration>
 * <pre>
 * parameterSet =
 *     attribute name { xsd:token }
 *     parameterGroup *
 * </pre>
 */
public final class ParameterSetInfo extends Info
{
    /**
     * Holds one set per name: putting a set under an existing name replaces the earlier one, in
     * the constructor and in load alike.
     */
    private HashMap<String,ParameterSet> nameToSet = new HashMap<String,ParameterSet>();

    public ParameterSetInfo()
    {
        this(null);
    }

    /**
     * A null array yields an empty instance, and when the array holds a name twice the later
     * element wins.
     */
    public ParameterSetInfo(ParameterSet[] sets)
    {
        super();

        if (sets != null) {
            for (int i = 0; i < sets.length; ++i) {
                ParameterSet set = sets[i];
                nameToSet.put(set.name, set);
            }
        }
    }

    /**
     * Returns a fresh array on each call, in HashMap iteration order, which is unspecified;
     * callers needing a stable order must sort it, as save does.
     */
    public ParameterSet[] getSets()
    {
        ParameterSet[] sets = new ParameterSet[nameToSet.size()];
        nameToSet.values().toArray(sets);

        return sets;
    }

    /**
     * The new instance has its own map but holds the same ParameterSet objects, so the sets
     * themselves are shared with this one.
     */
    public ParameterSetInfo copy()
    {
        return new ParameterSetInfo(getSets());
    }

    public boolean load(Element element, LoadContext context,
        List<LoadError> errorList)
    {
        String name = element.getTokenAttribute(NAME_ATTRIBUTE, null);

        // A missing or empty name rejects the whole element before any child is read, and leaves
        // the map unchanged.
        if (name == null || name.length() == 0) {
            LoadError.add(errorList, element, "missingOrInvalidAttribute",
                "name");
            return false;
        }

        ArrayList<ParameterGroup> groupList = new ArrayList<ParameterGroup>();
        Node childNode = element.getFirstChild();

        while (childNode != null) {
            // Only element children are checked; text and comment nodes between them are skipped.
            if (childNode.getType() == Node.Type.ELEMENT) {
                Element childElement = (Element) childNode;
                Name childName = childElement.getName();

                // This is an identity test: it matches only when the child's Name is the very
                // instance held in PARAMETER_GROUP_ELEMENT.
                if (childName == PARAMETER_GROUP_ELEMENT) {
                    ParameterGroup group = ParameterGroupInfo.loadGroup(
                        childElement, errorList);
                    if (group != null) {
                        groupList.add(group);
                    } else {
                        return false;
                    }
                } else {
                    LoadError.add(errorList, childElement, "unknownElement",
                    childName.localPart);
                    return false;
                }
            }

            childNode = childNode.getNextSibling();
        }

        ParameterGroup[] groups = new ParameterGroup[groupList.size()];
        groupList.toArray(groups);

        for (int i = 0; i < groups.length; ++i) {
            ParameterGroup group = groups[i];
            String[] parameters = group.parameters;

            // parameters holds name/value pairs, with the name at an even index and its value
            // right after it; for example {"a","1","b",null} fails on parameter b because its
            // value slot is null.
            for (int j = 0; j < parameters.length; j += 2) {
                String parameterName = parameters[j];

                if (parameters[j+1] == null) {
                    LoadError.add(errorList, element,
                        "invalidParameterGroup", group.name, parameterName);
                    return false;
                }
            }
        }

        // Reached only when every child and every parameter passed its check, so a failed load
        // never leaves a partial set behind.
        nameToSet.put(name, new ParameterSet(name, groups));
        return true;
    }

    public boolean save(NamespaceToPrefixes n2p, Element preparedElement)
    {
        if (nameToSet.size() == 0) {
            return false;
        }

        ParameterSet[] sets = getSets();

        // Sorting uses ParameterSet's natural ordering, so the written order does not depend on
        // the map's order.
        if (sets.length > 1) {
            Arrays.sort(sets);
        }

        for (int i = 0; i < sets.length; ++i) {
            ParameterSet set = sets[i];

            Element parameterSetElement = new Element(PARAMETER_SET_ELEMENT);
            preparedElement.appendChild(parameterSetElement);

            parameterSetElement.putAttribute(NAME_ATTRIBUTE, set.name);
            ParameterGroupInfo.saveGroups(set.parameterGroups,
                parameterSetElement);
        }

        return true;
    }

    // ---------------------------------------------------------------------

    public static final Name PARAMETER_GROUP_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "parameterGroup");

    public static final Name PARAMETER_SET_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "parameterSet");
}
