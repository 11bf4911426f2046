/*
 * Mutable holder for a direct reference: a document URL, an optional path printed in place of the
 * URL, a topic id and an optional element id. equals compares the URL and both ids, and toString
 * renders "path#id/id2" with the ids quoted for a fragment.
 */
package com.obdelio.xmleditext.dita;

import com.obdelio.util.ObjectUtil;
import com.obdelio.util.URIComponent;

import java.net.URL;

public final class DirectRef
{   
    /**
     * Must be non-null for equals, and for toString whenever absolutePath is null.
     */
    public URL url;
    
    public String absolutePath;
    
    public String id;
    
    public String id2;

    public DirectRef()
    {
    }

    public DirectRef(URL url, String absolutePath, String id, String id2)
    {
        this.url = url;
        this.absolutePath = absolutePath;
        this.id = id;
        this.id2 = id2;
    }

    /**
     * Copies the four fields; the URL object itself is shared, not duplicated.
     */
    public DirectRef(DirectRef other)
    {
        this.url = other.url;
        this.absolutePath = other.absolutePath;
        this.id = other.id;
        this.id2 = other.id2;
    }

    /**
     *
     * This method completely ignores {@link #absolutePath} fields
     * (of the two objects being compared).
     */
    public boolean equals(Object other)
    {
        boolean result;
        
        if((other == null) || !(other instanceof DirectRef)) {
            result = false;
        } else {
            DirectRef otherRef = (DirectRef) other;

            result = url.equals(otherRef.url) &&
                ObjectUtil.equals(id, otherRef.id) &&
                ObjectUtil.equals(id2, otherRef.id2);
        }
        
        return result;
    }

    public String toString()
    {
        StringBuilder buffer = new StringBuilder();
        toString(buffer);
        return buffer.toString();
    }

    public void toString(StringBuilder buffer)
    {
        // For example, url file:/d/a.dita, no path, id "t" and id2 "p" print as
        // file:/d/a.dita#t/p; id2 is ignored when id is null.
        buffer.append(
            (absolutePath != null) ? absolutePath : url.toExternalForm());

        if(id != null) {
            buffer.append('#');
            buffer.append(URIComponent.quoteFragment(id));

            if(id2 != null) {
                buffer.append('/');
                buffer.append(URIComponent.quoteFragment(id2));
            }
        }
    }
}
