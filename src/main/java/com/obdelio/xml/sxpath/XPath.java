package com.obdelio.xml.sxpath;

import com.obdelio.util.StringUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;

import java.io.Serializable;

/**
 * A path that must be satisfied by a node.
 */
public final class XPath implements Serializable
{
    private XPath()
    {
    }

    /**
     * Compile an XPath from a (limited) XPath expression.
     *
     * @param expr an expression such as
     * <tt>E/E[p]/@attr</tt>.
     * <p><tt>expr</tt> may actually contain several limited XPath
     * expressions separated by '|'.
     * @param namespace namespace to use to resolve element name and
     * attribute name prefixes.
     * @return an XPath (null is returned if <tt>expr</tt> is not a valid
     * limited XPath expression).
     */
    public static XPath fromString(String expr, PrefixToNamespace namespace)
    {
        return fromString(expr, namespace, false);
    }

    /**
     * Compile an XPath from a (limited) XPath expression.
     *
     * @param expr an expression such as
     * <tt>E/E[p]/@attr</tt>.
     * <tt>expr</tt> may actually contain several limited XPath
     * expressions separated by '|'.
     * @param namespace namespace to use to resolve element name and
     * attribute name prefixes.
     * @param absolute flag passed to each parsed path.
     * @return an XPath (null is returned if <tt>expr</tt> contains no path
     * or if one of its paths cannot be parsed).
     */
    public static XPath fromString(
        String expr, PrefixToNamespace namespace, boolean absolute)
    {
        // Empty segments, such as the one after a trailing '|' or between "||", are skipped rather
        // than rejected; for example "a | | b" yields two paths.
        String[] all = StringUtil.split(expr, '|');

        // Sized for the worst case with no empty segments; it is trimmed below when some segments
        // were skipped.
        Path[] paths = new Path[all.length];
        int count = 0;

        for (int i = 0; i < all.length; ++i)
        {
            String path = all[i].trim();

            if (path.length() == 0)
                continue;

            paths[count] = Path.fromString(path, namespace, absolute);

            // A single unparsable segment makes the whole expression invalid, even if other
            // segments parse.
            if (paths[count] == null)
                return null;

            ++count;
        }

        // An expression made only of blanks and separators has no path and is treated as invalid.
        if (count == 0)
            return null;

        XPath xpath = new XPath();

        // The trimmed copy keeps every slot of paths non-null, which equals, toString, select and
        // match rely on.
        if (count != paths.length)
        {
            xpath.paths = new Path[count];
            System.arraycopy(paths, 0, xpath.paths, 0, count);
        }
        else
            xpath.paths = paths;

        return xpath;
    }

    /**
     * Get the individual paths.
     */
    public Path[] getPaths()
    {
        // The internal array is returned as is, so a caller that writes into it changes this
        // XPath.
        return paths;
    }

    /**
     * Test if two XPath's are equal, path by path.
     */
    public boolean equals(Object other)
    {
        if (other == null || !(other instanceof XPath))
            return false;

        XPath that = (XPath) other;

        // Only a plain XPath() with no paths has null here; fromString always sets at least one
        // path.
        if (this.paths == null || that.paths == null)
            return this.paths == that.paths;

        if (this.paths.length != that.paths.length)
            return false;

        for (int i = 0; i < this.paths.length; ++i)
        {
            // Order matters: the same paths listed in a different order do not compare equal.
            if (!this.paths[i].equals(that.paths[i]))
                return false;
        }

        return true;
    }

    /**
     * Convert this XPath to a (limited) XPath expression.
     *
     * @param prefixes namespace entries to use to generate qualified
     * element names and attribute names.
     * @return the paths separated by '|'.
     */
    public String toString(NamespaceToPrefixes prefixes)
    {
        // The result can be given back to fromString with a PrefixToNamespace matching these
        // prefixes.
        StringBuffer buffer = new StringBuffer();

        for (int i = 0; i < paths.length; ++i)
        {
            if (i > 0)
                buffer.append('|');

            paths[i].toString(buffer, prefixes);
        }

        return buffer.toString();
    }

    //
    // Paths resolution within XNode's
    //

    /**
     * Resolve this XPath against a Document.
     * <code>
     * select(doc)
     * </code>
     *
     * is equivalent to
     *
     * <code>
     * select(doc, false)
     * </code>
     */
    public XNode[] select(Document doc)
    {
        return select(doc, false);
    }

    /**
     * Resolve this XPath against a Document.
     *
     * @param doc a Document.
     * @param relative flag passed to each path.
     * @return an array of XNode's (never null; an empty array is returned
     * if XPath could not be resolved). No specific ordering is guaranteed.
     */
    public XNode[] select(Document doc, boolean relative)
    {
        // The shared empty array is both the result for no match and the marker that nothing has
        // been collected yet.
        XNode[] result = EMPTY_SET;

        for (int i = 0; i < paths.length; ++i)
        {
            XNode[] matches = paths[i].select(doc, relative);
            if (matches == null || matches.length == 0)
                continue;

            // The first non-empty match array is returned as the path produced it, without a copy;
            // union builds a new array only from the second match on.
            if (result == EMPTY_SET)
                result = matches;
            else
                result = union(result, matches);
        }
        return result;
    }

    /**
     * Resolve this XPath in a context node.
     * <code>
     * select(e)
     * </code>
     *
     * is equivalent to
     *
     * <code>
     * select(e, false)
     * </code>
     */
    public XNode[] select(Element context)
    {
        return select(context, false);
    }

    /**
     * Resolve this XPath in a context node.
     *
     * @param context a context Element.
     * @param absolute flag passed to each path.
     * @return an array of XNode's (never null; an empty array is returned
     * if XPath could not be resolved). No specific ordering is guaranteed.
     */
    public XNode[] select(Element context, boolean absolute)
    {
        // Same merging as select(Document, boolean): the first non-empty match array is kept, and
        // later ones are merged with union.
        XNode[] result = EMPTY_SET;

        for (int i = 0; i < paths.length; ++i)
        {
            XNode[] matches = paths[i].select(context, absolute);
            if (matches == null || matches.length == 0)
                continue;

            if (result == EMPTY_SET)
                result = matches;
            else
                result = union(result, matches);
        }
        return result;
    }

    private static final XNode[] EMPTY_SET = new XNode[0];

    /**
     * Returns the nodes of <tt>n1</tt> followed by the nodes of
     * <tt>n2</tt> which are not already in <tt>n1</tt>.
     */
    public static XNode[] union(XNode[] n1, XNode[] n2)
    {
        // Neither array may be null. Duplicates inside n2 itself are not removed, because only the
        // first n1Length entries are searched.
        int n1Length = n1.length;

        XNode[] n3 = new XNode[n1Length + n2.length];
        System.arraycopy(n1, 0, n3, 0, n1Length);
        int n3Length = n1Length;

        for (int i = 0; i < n2.length; ++i)
        {
            XNode xnode = n2[i];

            boolean found = false;

            // Only the n1 prefix is compared, so the cost is n1.length * n2.length equals calls;
            // for example 100 and 50 nodes make at most 5000 calls.
            for (int j = 0; j < n1Length; ++j)
            {
                if (xnode.equals(n3[j]))
                {
                    found = true;
                    break;
                }
            }

            if (!found)
                n3[n3Length++] = xnode;
        }

        // Trimmed when some nodes of n2 were already in n1, so the result never ends with null
        // slots.
        if (n3Length != n3.length)
        {
            XNode[] n4 = new XNode[n3Length];
            System.arraycopy(n3, 0, n4, 0, n3Length);

            return n4;
        }
        return n3;
    }

    /**
     * Test if a XNode matches this XPath.
     *
     * @param xnode a XNode.
     * @return true if <tt>xnode</tt> matches one of the paths.
     */
    public boolean match(XNode xnode)
    {
        // True as soon as one path matches; later paths are not tested.
        for (int i = 0; i < paths.length; ++i)
        {
            if (paths[i].match(xnode))
                return true;
        }
        return false;
    }

    private Path[] paths;
}
