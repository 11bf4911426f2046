/*
 * Keeps parameter groups, each a name and an array of parameter strings, in a map keyed by name.
 * Each load call reads one group element and replaces any earlier group with the same name.
 * registerGroups passes every group to ParameterGroups.register, and save writes the groups
 * sorted. loadGroup and saveGroups are static so that other code in this package can use the same
 * element format.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xmleditapp.cmd.process.ParameterGroups;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public final class ParameterGroupInfo extends Info
{
    public ParameterGroupInfo()
    {
        this(null);
    }

    public ParameterGroupInfo(ParameterGroup[] groups)
    {
        if (groups != null)
        {
            for (ParameterGroup group : groups)
                nameToGroup.put(group.name, group);
        }
    }

    public ParameterGroupInfo copy()
    {
        return new ParameterGroupInfo(getGroups());
    }

    public ParameterGroup[] getGroups()
    {
        // The order follows HashMap iteration and is not defined; saveGroups sorts before writing.
        return nameToGroup.values().toArray(ParameterGroup.EMPTY_LIST);
    }

    public void registerGroups()
    {
        for (ParameterGroup group : nameToGroup.values())
            ParameterGroups.register(group.name, group.parameters);
    }

    public boolean load(Element element, LoadContext context,
                        List<LoadError> errorList)
    {
        ParameterGroup group = loadGroup(element, errorList);
        if (group == null)
            return false;

        nameToGroup.put(group.name, group);
        return true;
    }

    /*package*/ static ParameterGroup loadGroup(Element element,
                                                List<LoadError> errorList)
    {
        // The name must be present and non-empty, since it becomes the map key and the registered
        // group name.
        String name = element.getTokenAttribute(NAME_ATTRIBUTE, null);
        if (name == null || name.length() == 0)
        {
            LoadError.add(errorList, element, 
                          "missingOrInvalidAttribute", "name");
            return null;
        }

        String[] parameters = InfoUtil.parseParameters(element);
        // A null result from InfoUtil.parseParameters makes the whole element invalid, reported as
        // an invalidElement error for parameterGroup.
        if (parameters == null)
        {
            LoadError.add(errorList, element, "invalidElement",
                          "parameterGroup");
            return null;
        }

        return new ParameterGroup(name, parameters);
    }

    public boolean save(NamespaceToPrefixes nsp, Element configElement)
    {
        // Writes nothing and returns false when there are no groups.
        int n = nameToGroup.size();
        if (n == 0)
            return false;

        saveGroups(getGroups(), configElement);
        return true;
    }

    /*package*/ static void saveGroups(ParameterGroup[] groups,
                                       Element configElement)
    {
        // Sorts the caller's array in place, so the groups are written in a stable order.
        if (groups.length > 1)
            Arrays.sort(groups);

        for (ParameterGroup group : groups)
        {
            Element groupElement = new Element(PARAMETER_GROUP_ELEMENT);
            configElement.appendChild(groupElement);

            groupElement.putAttribute(NAME_ATTRIBUTE, group.name);
            InfoUtil.saveParameters(group.parameters, groupElement);
        }
    }

    private HashMap<String, ParameterGroup> nameToGroup =
        new HashMap<String, ParameterGroup>();

    public static final Name PARAMETER_GROUP_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "parameterGroup");
}
