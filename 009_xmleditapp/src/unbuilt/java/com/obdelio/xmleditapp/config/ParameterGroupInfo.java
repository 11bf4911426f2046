/*
 * Collects named parameter lists in a map keyed by group name. Load adds one group for each
 * element it reads, and a repeated name replaces the earlier group. Save writes the groups sorted
 * by name, so the output order does not depend on the map. registerGroups copies every group into
 * the ParameterGroups registry.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.xmlutil.NamespaceToPrefixes;
import com.obdelio.xmledit.xmlutil.PrefixToNamespace;
import com.obdelio.xmleditapp.command.ParameterGroups;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

public final class ParameterGroupInfo extends Info {

    public static final class Group implements Comparable {
        public Group(String name, String[] parameters) {
            this.name = name;
            this.parameters = parameters;
        }

        public String getName() {
            return name;
        }

        public String[] getParameters() {
            return parameters;
        }

        /**
         * Compares names only and throws ClassCastException for a non-Group argument. This is what
         * lets Arrays.sort order the groups in save.
         */
        public int compareTo(Object obj) {
            return this.name.compareTo(((Group)obj).name);
        }

        private String name;
        private String[] parameters;
    }

    public ParameterGroupInfo() {
        this((Group[])null);
    }

    public ParameterGroupInfo(Group[] groups) {
        nameToGroup = new HashMap();
        if (groups != null) {
            for (int i = 0; i < groups.length; ++i) {
                Group group = groups[i];
                // If the array holds two groups with the same name, the later one wins.
                nameToGroup.put(group.name, group);
            }
        }
    }

    public Group[] getGroups() {
        Group[] array = new Group[nameToGroup.size()];
        // The array follows HashMap order, which is unspecified. Callers needing a stable order
        // must sort it.
        nameToGroup.values().toArray(array);
        return array;
    }

    /**
     * Register all groups in this object into ParameterGroups.
     */
    public void registerGroups() {
        Iterator iter = nameToGroup.values().iterator();
        while (iter.hasNext()) {
            Group group = (Group)iter.next();
            ParameterGroups.register(group.name, group.parameters);
        }
    }

// Xml I/O

    public boolean load(Element elem, PrefixToNamespace ptn, ArrayList errs) {
        boolean ok = false;

        String name = elem.getTokenAttribute(NAME_ATTRIBUTE, null);
        if (name != null && name.length() != 0) {
            String[] parameters = InfoUtil.parseParameters(elem);
            if (parameters != null) {
                // An existing group with this name is overwritten rather than reported as a
                // duplicate.
                nameToGroup.put(name, new Group(name, parameters));
                ok = true;
            } else {
                // A null result from InfoUtil.parseParameters counts as invalid content, so
                // nothing is stored.
                LoadError.add(errs, elem, "invalidElement", "parameterGroup");
            }
        } else {
            LoadError.add(errs, elem, "missingOrInvalidAttribute", "name");
        }

        return ok;
    }

    public boolean save(NamespaceToPrefixes ntp, Document doc) {
        // With no groups, returns false and adds nothing to the document.
        if (nameToGroup.size() == 0) {
            return false;
        }

        Group[] groups = getGroups();
        if (groups.length > 1) {
            // Sorting by name keeps saved files identical across runs despite the hash order.
            Arrays.sort(groups);
        }

        Element rootElem = doc.getRootElement();

        for (int i = 0; i < groups.length; ++i) {
            Group group = groups[i];
            Element elem = new Element(PARAMETER_GROUP_ELEMENT);
            rootElem.appendChild(elem);

            elem.putAttribute(NAME_ATTRIBUTE, group.name);
            InfoUtil.saveParameters(group.parameters, elem);
        }

        return true;
    }

// Private

    private HashMap nameToGroup;
}
