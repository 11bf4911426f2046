/*
 * Decides whether an attribute of an element is selected by any of a set of XPaths. The
 * constructor indexes each path whose last step is an attribute name test under that name; paths
 * ending in any other step are dropped, so they never match. match looks up the attribute name and
 * tries, in order, a match-any flag, a list of parent element names, and full path matching. Keys
 * are compared by identity, so a Name matches only the same instance used in the paths.
 */
package com.obdelio.xml.sxpath;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;

import java.util.IdentityHashMap;

public final class AttributeMatcher
{
    public AttributeMatcher(XPath[] xpaths)
    {
	this.xpaths = xpaths;

	entries = new IdentityHashMap<Name, Entry>();

	for (int i = 0; i < xpaths.length; ++i) {
	    Path[] paths = xpaths[i].getPaths();
	    for (int j = 0; j < paths.length; ++j) {
		Path path = paths[j];
		Step[] steps = path.getSteps();

		Step lastStep = steps[steps.length - 1];
		if (lastStep.getAxis() == Step.Axis.ATTRIBUTE
		    && lastStep.getTest() == Step.Test.NAME) {

		    Name n = lastStep.getTestedName();

		    Entry entry = entries.get(n);
		    if (entry == null) {
			entry = new Entry(n);
			entries.put(n, entry);
		    }

		    entry.addPath(path);
		}
	    }
	}
    }

    public boolean match(Element element, Name attributeName)
    {
	boolean match = false;

	Entry entry = entries.get(attributeName);
	if (entry != null) {
	    if (entry.basicTest) {
		match = true;
	    } else {
		Name[] elementNames = entry.elementNames;

		int length = elementNames.length;
		if (length > 0) {
		    Name elementName = element.getName();

		    for (int i = 0; i < length; ++i) {
			if (elementNames[i] == elementName) {
			    match = true;
			    break;
			}
		    }
		}

		if (!match) {
		    Path[] paths = entry.paths;
		    for (int i = 0; i < paths.length; ++i) {
			if (paths[i].match(element)) {
			    match = true;
			    break;
			}
		    }		
		}
	    }
	}

	return match;
    }

    public final XPath[] xpaths;

    private IdentityHashMap<Name, Entry> entries;

    private static final class Entry
    {
	public Entry(Name attributeName)
	{
	    this.attributeName = attributeName;
	    this.elementNames = new Name[0]; // default value
	    this.paths = new Path[0]; // default value
	    this.basicTest = false; // default value
	}

	/**
	 * Once basicTest is set, later paths are dropped because the entry already matches every
	 * element. Each stored path or name grows its array by one copy.
	 */
	public void addPath(Path path)
	{
	    if (basicTest) {
		// No need to add path.
		return;
	    }

	    boolean addToPaths = true;

	    Step[] steps = path.getSteps();
	    switch (steps.length) {
	    case 1:
		// Things like @anyname. Matches any element.
		basicTest = true;
		addToPaths = false;
		break;

	    // A two-step path whose first step is not a child name test, and any longer path, is kept
	    // in paths for full matching.
	    case 2:
		// Things like p/@src. Matches only those elements named p...
		Step step = steps[0];
		if (step.getAxis() == Step.Axis.CHILD
		    && step.getTest() == Step.Test.NAME) {

		    Name n = step.getTestedName();

		    int length = elementNames.length;
		    Name[] array = new Name[length + 1];
		    System.arraycopy(elementNames, 0, array, 0, length);
		    array[length] = n;
		    elementNames = array;

		    addToPaths = false;
		}

		break;
	    }

	    if (addToPaths) {
		int length = paths.length;
		Path[] array = new Path[length + 1];
		System.arraycopy(paths, 0, array, 0, length);
		array[length] = path;
		paths = array;
	    }
	}

	public Name attributeName;
	public Name[] elementNames;
	public Path[] paths;
	public boolean basicTest;
    }
}
