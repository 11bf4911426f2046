/*
 * Decides whether an element is selected by any of a set of XPaths. It indexes each path whose
 * last step is a child name test under that name in an identity map. A one-step path marks its
 * name as matching every element with that name; other paths are kept and tested in full by match.
 * Paths ending in any other kind of step are ignored, so they never cause a match.
 */
package com.obdelio.xml.sxpath;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;

import java.util.IdentityHashMap;

public final class ElementMatcher
{
    public ElementMatcher(XPath[] xpaths)
    {
	this.xpaths = xpaths;

	entries = new IdentityHashMap<Name, Entry>();

	for (int i = 0; i < xpaths.length; ++i) {
	    Path[] paths = xpaths[i].getPaths();
	    for (int j = 0; j < paths.length; ++j) {
		Path path = paths[j];
		Step[] steps = path.getSteps();

		Step lastStep = steps[steps.length - 1];
		if (lastStep.getAxis() == Step.Axis.CHILD
		    && lastStep.getTest() == Step.Test.NAME) {

		    Name n = lastStep.getTestedName();

		    Entry entry = entries.get(n);
		    if (entry == null) {
			entry = new Entry(n);
			entries.put(n, entry);
		    }

		    entry.addPath(path, steps.length == 1);
		}
	    }
	}
    }

    /**
     * An element whose Name is not the same instance as an indexed key fails without testing any
     * path.
     */
    public boolean match(Element element)
    {
	boolean match = false;

	Entry entry = entries.get(element.getName());
	if (entry != null) {
	    if (entry.basicTest) {
		match = true;
	    } else {
		Path[] paths = entry.paths;
		for (int i = 0; i < paths.length; ++i) {
		    if (paths[i].match(element)) {
			match = true;
			break;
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
	public Entry(Name elementName)
	{
	    this.elementName = elementName;
	    this.paths = new Path[0]; // default value
	    this.basicTest = false; // default value
	}

	/**
	 * After basicTest is set, further paths are not stored, since they could not change the
	 * result.
	 */
	public void addPath(Path path, boolean singleStep)
	{
	    if (basicTest) {
		// No need to add path.
		return;
	    }

	    boolean addToPaths = true;

	    if (singleStep) {
		// Things like p. Matches all elements named p.
		basicTest = true;
		addToPaths = false;
	    }

	    if (addToPaths) {
		int length = paths.length;
		Path[] array = new Path[length + 1];
		System.arraycopy(paths, 0, array, 0, length);
		array[length] = path;
		paths = array;
	    }
	}

	public Name elementName;
	public Path[] paths;
	public boolean basicTest;
    }
}
