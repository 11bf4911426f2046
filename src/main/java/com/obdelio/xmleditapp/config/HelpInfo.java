/*
 * Keeps an ordered list of help names, with no duplicates. Each successful load adds the name from
 * one help element. The save method writes one help element per name, in the order the names were
 * first seen.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.util.StringList;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;

import java.util.List;

/**
 * A container for (part of) the info contained by Configuration. This info can
 * be loaded from and saved to DOM element configure/help.
 */
public final class HelpInfo extends Info {
    /**
     * Never null: a null given to the constructor becomes the empty list.
     */
    private String[] names;

    public HelpInfo() {
	this(null);
    }

    public HelpInfo(String[] names) {
	if (names == null) {
	    names = StringList.EMPTY_LIST;
	}

	this.names = names;
    }

    public HelpInfo copy() {
	// Clones the array so the copy does not share it with this instance.
	return new HelpInfo(getNames().clone());
    }

    public String[] getNames() {
	return names;
    }

    public boolean load(Element element, LoadContext loadContext,
	    List<LoadError> errors) {
	// See DTD.

	String name = element.getTokenAttribute(NAME_ATTRIBUTE, null);
	if (name == null || name.length() == 0) {
	    LoadError.add(errors, element, "missingOrInvalidAttribute", "name");
	    return false;
	}

	// A name that is already present is ignored, so loading the same help twice keeps a single
	// entry in its first position.
	if (!StringList.contains(names, name)) {
	    // Appending gives a new array each time, which is then stored in the field.
	    names = StringList.append(names, name);
	}

	return true;
    }

    public boolean save(NamespaceToPrefixes n2p, Element element) {
	// Returns false with nothing written when there are no names.
	if (names.length == 0) {
	    return false;
	}

	for (String name : names) {
	    Element helpElement = new Element(Name.get(Namespace.CONFIGURATION, "help"));
	    element.appendChild(helpElement);

	    helpElement.putAttribute(NAME_ATTRIBUTE, name);
	}

	return true;
    }
}
