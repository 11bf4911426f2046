/*
 * Default implementations shared by document sets. The three specification summaries are derived
 * from getSpecificationURL() and show "???" when it is null. Support for options is turned off.
 * Outline lookup walks the outline's elements depth first and compares each element's
 * getMemberURL() with the URL being sought.
 */
package com.obdelio.xmleditapp.docset;

import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;

import java.awt.Component;
import java.net.URL;

import javax.swing.Icon;

public abstract class DocumentSetBase implements DocumentSet
{
    public DocumentSetBase()
    {
    }

    /**
     * {@inheritDoc}
     */
    public String getSpecificationName()
    {
        URL specificationURL = getSpecificationURL();
        return (specificationURL == null ? "???" : URLUtil.getBaseName(specificationURL));
    }

    /**
     * {@inheritDoc}
     */
    public String getSpecificationLabel()
    {
        URL specificationURL = getSpecificationURL();
        return (specificationURL == null ? "???" : URLUtil.toLabel(specificationURL));
    }

    /**
     * {@inheritDoc}
     */
    public String getSpecificationShortLabel(int maxLength)
    {
        URL specificationURL = getSpecificationURL();
        return (
            specificationURL == null ? 
            "???" : URLUtil.toShortLabel(specificationURL, maxLength));
    }

    /**
     * {@inheritDoc}
     */
    public boolean hasOptions()
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public boolean editOptions(Component parent)
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public String getEditOptionsLabel()
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public Icon getEditOptionsIcon()
    {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public Element findOutlineElement(Document outline, URL url)
    {
        Element[] ans = new Element[1];
        URL u = url;

        // When url has no fragment, u stays the very same object as url. The recursive search
        // relies on that reference identity to know whether fragments are involved.
        if (url.getRef() != null) {
            // "#fragment"-free url, used to match regardless of "#fragment".
            u = URLUtil.setRawFragment(url, null);
        }
                    
        findOutlineElement(outline.getRootElement(), url, u, ans);

        return ans[0];
    }

    /**
     * Returns false to stop the whole walk. An exact match wins at once; otherwise a match that
     * ignores fragments is kept in ans[0] as a fallback. Example: when seeking "a.xml#s2", an
     * element for "a.xml#s1" is recorded first, then an element for "a.xml#s2" replaces it and
     * stops the walk.
     */
    protected boolean findOutlineElement(
        Element outlineElement, URL url, URL plainURL, Element[] ans)
    {
        URL u = getMemberURL(outlineElement);
        if (u != null) {
            if (u.equals(url)) {
                ans[0] = outlineElement;
                return false;
            }

            URL z = u; // "#fragment"-free u.
            if (u.getRef() != null) {
                z = URLUtil.setRawFragment(u, null);
            }

            // The fragment-insensitive comparison matters only if either URL carried a fragment.
            // When neither did, the exact test above has already decided.
            if (z != u || plainURL != url) {
                if (z.equals(plainURL)) {
                    if (ans[0] == null) { // First one.
                        ans[0] = outlineElement;
                    }

                    // If the sought URL has no fragment, the first plain match is final. If it has
                    // one, the walk goes on looking for an exact match.
                    if (plainURL == url) {
                        return false; // Stop.
                    }
                }
            }
        }

        for (Node child = outlineElement.getFirstChild();
             child != null; child = child.getNextSibling()) {
            if (child.getType() != Node.Type.ELEMENT) {
                continue;
            }

            if (!findOutlineElement((Element) child, url, plainURL, ans)) {
                return false;
            }
        }

        return true;
    }
}
