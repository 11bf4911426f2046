package com.obdelio.xmledit.doc;

import com.obdelio.xmledit.xmlutil.Name;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Describes the inclusion of an XML document, either through an
 * external entity or through an XInclude <code>xi:include</code>
 * element ({@link #isXInclude() isXInclude()} distinguishes them).
 * 
 * @see Document
 */
public final class InclusionInfo
{
    /**
     * Exactly one of the two field groups is filled: entity fields by the first constructor,
     * XInclude fields by the second. A null entityName is what marks an XInclude inclusion, so the
     * entity constructor must receive a non-null name.
     */
    private String entityName;
    // Not null only if entityName != null.
    private String publicId;
    // May be null, even if entityName != null.
    private String systemId;

    // True if the included document is a DTD module.
    private boolean isDTDModule;

    /**
     * XInclude fields; they stay null for an entity inclusion.
     */
    private String hrefAttribute;
    private String xpointerAttribute;
    private Element xinclude;
    private String xpointedElementLocation;

    /**
     * Constructs an InclusionInfo describing an entity-inclusion.
     * 
     * @param entityName non-null entity name (without leading ampersand
     * and trailing semicolon).
     * @param systemId may be null.
     * @param isDTDModule true if defines a DTD module.
     */
    public InclusionInfo(String entityName, String publicId,
                         String systemId, boolean isDTDModule)
    {
        this.entityName = entityName;
        this.publicId = publicId;
        this.systemId = systemId;
        this.isDTDModule = isDTDModule;
    }

    /**
     * Constructs an InclusionInfo describing an XInclude inclusion.
     * 
     * @param hrefAttribute non-null value of href attribute.
     * @param xpointerAttribute may be null.
     * @param xinclude the xi:include element. Must not be null.
     * @param xpointedElementLocation may be null. Path
     * (separated by slashes) identifying the element inside the
     * included document and reachable through xpointerAttribute.
     */
    public InclusionInfo(String hrefAttribute, String xpointerAttribute,
                         Element xinclude, String xpointedElementLocation)
    {
        this.hrefAttribute = hrefAttribute;
        this.xpointerAttribute = xpointerAttribute;
        this.xinclude = xinclude;
        this.xpointedElementLocation = xpointedElementLocation;
    }

    /**
     * Returns the non-null entity name (without leading ampersand and
     * trailing semicolon) or null if this InclusionInfo instance does
     * not describe an entity inclusion.
     */
    public String getEntityName()
    {
        return entityName;
    }

    /**
     * Returns the public identifier of the entity referenced by this
     * inclusion or null if not specified.
     */
    public String getEntityPublicId()
    {
        return publicId;
    }

    /**
     * Returns the system identifier of the entity referenced by this
     * inclusion or null if not specified.
     */
    public String getEntitySystemId()
    {
        return systemId;
    }

    /**
     * Returns true if this inclusion defines a DTD module.
     */
    public boolean isDTDModule()
    {
        return isDTDModule;
    }

    /**
     * Returns true if this inclusion describes an XInclude inclusion.
     */
    public boolean isXInclude()
    {
        // Relies on the entity constructor never receiving a null name; a null name would make an
        // entity inclusion report itself as XInclude.
        return entityName == null;
    }

    /**
     * Returns the value of href attribute of related
     * xi:include element or null if this InclusionInfo instance does
     * not describe an XInclude inclusion.
     */
    public String getXIncludeHRef()
    {
        return hrefAttribute;
    }

    /**
     * Returns the value of xpointer attribute of related xi:include
     * element or null if xpointer attribute is not specified or if
     * this InclusionInfo instance does not describe an XInclude
     * inclusion.
     */
    public String getXIncludeXPointer()
    {
        return xpointerAttribute;
    }

    /**
     * Returns the related xi:include element or null if 
     * this InclusionInfo instance does not describe an XInclude
     * inclusion.
     */
    public Element getXIncludeElement()
    {
        return xinclude;
    }

    /**
     * Returns the path (separated by slashes) identifying the
     * element inside the included document and reachable through
     * xpointer attribute or null if not specified or if this
     * InclusionInfo instance does not describe an XInclude inclusion.
     */
    public String getXPointedElementLocation()
    {
        return xpointedElementLocation;
    }
    
    //--

    /**
     * Returns the system identifier of this entity or the href
     * attribute of corresponding xi:include element.
     */
    public String getSystemId()
    {
        // Entity inclusions may have a null system identifier, so callers of getSystemId must cope
        // with null.
        return entityName == null ? hrefAttribute : systemId;
    }    
    
    /**
     * Sets the system identifier of this entity or the href attribute
     * of corresponding xi:include element.
     */
    public void setSystemId(String systemId)
    {
        if (entityName == null) {
            // For XInclude the href is stored twice, here and on the xi:include element; both are
            // updated together so they stay in step.
            hrefAttribute = systemId;
            
            // Needs the xi:include element, so an XInclude InclusionInfo built with a null element
            // fails here.
            xinclude.putAttribute(Name.get("href"), hrefAttribute);
        } else {
            this.systemId = systemId;
        }
    }
    
    /**
     * Returns <code>getSystemId()</code> as an absolute URL or, failing
     * that, resolved against <code>getParentBase(element)</code>.
     * Returns null if no URL can be obtained.
     */
    public URL getDocumentLocation(Element element)
    {
        URL location = null;
        
        String url = getSystemId();
        try {
            location = new URL(url);
        } catch (MalformedURLException ignored) {
        }
        // A failure in either attempt is swallowed, so the result is null rather than an
        // exception.
        if (location == null) {
            URL parentBase = getParentBase(element);
            if (parentBase != null) {
                try {
                    // Resolves relative to the base, e.g. base file:/d/book.xml with "ch1.xml"
                    // gives file:/d/ch1.xml.
                    location = new URL(parentBase, url);
                } catch (MalformedURLException ignored) {
                }
            }
        }
        
        return location;
    }

    /**
     * Returns either 1) the base URI (in the xml:base sense) of given
     * element's parent (if this InclusionInfo instance describes an
     * XInclude inclusion), or 2) the location of given element's
     * parent (if this InclusionInfo instance describes an entity
     * inclusion). Returns null if given element has no parent.
     */
    public URL getParentBase(Element element)
    {
        Tree parent = element.getParent();
        if (parent == null) {
            return null;
        }
        // XInclude resolves against the xml:base-aware base, while an entity resolves against the
        // parent's location, which ignores xml:base.
        return entityName == null? parent.getBase() : parent.getLocation();
    }

    /**
     * Returns a String representation of this InclusionInfo instance:
     * an entity declaration (see {@link #toEntityDeclaration})
     * if it describes an entity inclusion or
     * <pre>
     * &lt;xi:include xmlns:xi="http://www.w3.org/2001/XInclude" href="hrefAttribute" [xpointer="xpointerAttribute"]/&gt;</pre>
     * if it describes an XInclude inclusion.
     */
    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        
        if (entityName == null) {
            // Attribute values are copied verbatim, without escaping quotes or ampersands.
            buf.append("<xi:include xmlns:xi=" +
                       "\"http://www.w3.org/2001/XInclude\" href=\"");
            buf.append(hrefAttribute);
            buf.append('"');
            
            if (xpointerAttribute != null) {
                buf.append(" xpointer=\"");
                buf.append(xpointerAttribute);
                buf.append('"');
            }
            
            buf.append("/>");
        } else {
            toEntityDeclaration(buf);
        }
        
        return buf.toString();
    }

    /**
     * Dumps an entity declaration
     * (&lt;!ENTITY name [PUBLIC "publicId"] [SYSTEM] "systemId"&gt;)
     * to given StringBuffer.
     */
    public void toEntityDeclaration(StringBuffer buf)
    {
        buf.append("<!ENTITY ");
        buf.append(entityName);
        buf.append(' ');
        
        if (publicId != null) {
            buf.append("PUBLIC \"");
            buf.append(publicId);
            buf.append('"');
        }
        
        if (systemId != null) {
            // The SYSTEM keyword appears only without a public id; XML writes PUBLIC "pub" "sys"
            // with no SYSTEM between them.
            if (publicId == null) {
                buf.append("SYSTEM");
            }
            
            buf.append(' ');
            
            // Uses double quotes unless the identifier contains one, then single quotes. An
            // identifier holding both kinds of quote yields an ill-formed declaration.
            char quoteChar = (systemId.indexOf('"') < 0)? '"' : '\'';

            buf.append(quoteChar);
            buf.append(systemId);
            buf.append(quoteChar);
        }
        
        // With neither id set the output is "<!ENTITY name >".
        buf.append(">");
    }
}
