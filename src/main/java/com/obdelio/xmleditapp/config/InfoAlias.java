/*
 * An Info that stands for another type: its key is that type name, so sorting places it with that
 * type. copy returns null, and load and save return false without touching the element.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.NamespaceToPrefixes;

import java.util.List;

public abstract class InfoAlias extends Info {
    public final String actualType;

    protected InfoAlias(String actualType) {
	super();

	this.actualType = actualType;
    }

    public String getKey() {
	return actualType;
    }

    // -----------------------------------------------------------------------

    public Info copy() {
	return null;
    }

    public boolean load(Element element, 
	    LoadContext loadContext, List<LoadError> errorList) {
	return false;
    }

    public boolean save(NamespaceToPrefixes nsToPrefixes, Element element) {
	return false;
    }
}
