package com.obdelio.xml.save;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.sxpath.XPath;

/**
 * A {@link ResourceSelector} which selects resource references by the means
 * of a (simple) XPath.
 */
public final class ResourceXPath implements ResourceSelector
{
    /**
     * The kind of the selected resources; may be <code>null</code>.
     */
    public final String kind;

    /**
     * The XPath selecting the attributes and elements which reference
     * resources.
     */
    public final XPath xpath;

    public ResourceXPath(String kind, XPath xpath)
    {
        this.kind = kind;
        this.xpath = xpath;
    }

    public String getResourceKind()
    {
        return kind;
    }

    public XNode[] selectResource(Document doc)
    {
        // The XPath result is returned as is, so the non-null array promised by ResourceSelector
        // depends on what select returns for doc.
        return xpath.select(doc);
    }
}
