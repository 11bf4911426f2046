package com.obdelio.xmledit.doc;

import com.obdelio.xmledit.xmlutil.Name;

import java.util.IdentityHashMap;

/**
 * Matches Elements against a set of {@link XPath XPath} expressions.
 * Only the paths whose last Step tests an element name are taken into
 * account; they are indexed by this name.
 */
public final class ElementMatcher
{
    private XPath xpaths[];
    /**
     * Keyed by Name identity, not equality, so an element matches only when its Name is the same
     * instance as the one taken from the path.
     */
    private IdentityHashMap entries;

    private static final class Entry
    {
        public Name elementName;   // the name tested by the last step of paths
        public Path paths[];       // the paths whose last step tests elementName
        /**
         * Once true it stays true, because a one-step path already matches every element with this
         * name.
         */
        public boolean basicTest;  // true if some path matches any element with name elementName
    
        public Entry(Name elementName)
        {
            this.elementName = elementName;
            paths = new Path[0];
            basicTest = false;
        }
    
        public void addPath(Path path, boolean basicTest)
        {
            // The array grows by one per path, keeping the paths in constructor order.
            Path newPaths[] = new Path[this.paths.length+1];
            System.arraycopy(this.paths, 0, newPaths, 0, this.paths.length);
            newPaths[this.paths.length] = path;
            this.paths = newPaths;
    
            if (!this.basicTest && basicTest)
            {
                this.basicTest = true;
            }
        }
    }

    /**
     * Creates a new ElementMatcher.
     */
    public ElementMatcher(XPath xpaths[])
    {
        this.xpaths = xpaths;

        entries = new IdentityHashMap();
        for (int i = 0; i < xpaths.length; ++i)
        {
            Path paths[] = xpaths[i].getPaths();
            for (int j = 0; j < paths.length; ++j)
            {
                Path path = paths[j];
                Step steps[] = path.getSteps();

                // Only the last step is inspected, so each path must have at least one step.
                Step lastStep = steps[steps.length-1];

                // Paths whose last step fails this axis and test check are never indexed, so they
                // can never make match return true.
                if (lastStep.getAxis() == 2 &&
                    lastStep.getTest() == 2)
                {
                    Name elementName = lastStep.getTestedName();

                    Entry entry = (Entry) entries.get(elementName);
                    if (entry == null)
                    {
                        entry = new Entry(elementName);
                        entries.put(elementName, entry);
                    }

                    // A one-step path needs no context, so any element with this name matches it.
                    entry.addPath(path, (steps.length == 1));
                }
            }
        }
    }

    /**
     * Returns the XPath expressions passed to the constructor.
     */
    public XPath[] getXPaths()
    {
        return xpaths;
    }

    /**
     * Returns true if child matches some of the provided XPath expressions.
     */
    public boolean match(Element child)
    {
        boolean match = false;

        Entry entry = (Entry) entries.get(child.getName());
        if (entry != null)
        {
            // The shortcut skips evaluating the other paths filed under the same name.
            if (entry.basicTest)
            {
                match = true;
            }
            else
            {
                // Paths are evaluated in order, and the first that matches ends the search.
                for (int i = 0; i < entry.paths.length; ++i)
                {
                    if (entry.paths[i].match(child))
                    {
                        match = true;
                        break;
                    }
                }
            }
        }

        return match;
    }
}
