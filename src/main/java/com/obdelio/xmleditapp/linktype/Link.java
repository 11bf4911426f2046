package com.obdelio.xmleditapp.linktype;

import java.net.URL;

/**
 * Represents a {@link Link link}.
 */
public final class Link
{
    public final LinkType type;

    /**
     * Link target URL. May be {@code null}.
     */
    public final URL url;

    /**
     * Link fragment identifier. May be {@code null}.
     */
    public final String ref;

    /**
     * Creates a link.
     *
     * @param type link type to which the link belongs
     *
     * @param url URL of the link target. Must not be {@code null}
     * if {@code ref} is {@code null}.
     *
     * @param ref fragment identifier of the link target. Must not be 
     * {@code null} if {@code url} is {@code null}.
     */
    public Link(LinkType type, URL url, String ref)
    {
	assert type != null;
	// Checked only when assertions are enabled. At least one of url and ref must be set.
	assert url != null || ref != null;

	this.type = type;
	this.url = url;
	this.ref = ref;
    }

    public int hashCode()
    {
	// The identity hash matches the == test on type in equals. A null url or ref adds nothing to
	// the hash.
	int hash = System.identityHashCode(type);

	if (url != null)
	    hash ^= url.hashCode();
	if (ref != null)
	    hash ^= ref.hashCode();

	return hash;
    }

    public boolean equals(Object obj)
    {
	if (obj == null || !(obj instanceof Link))
	    return false;

	Link that = (Link) obj;
	// A null url or ref equals only another null.
	return this.type == that.type &&
	       (this.url == null && that.url == null ||
		this.url != null && 
                this.url.equals(that.url)) &&
	       (this.ref == null && that.ref == null ||
		this.ref != null && 
                this.ref.equals(that.ref));
    }

    /**
     * Tells whether two links have the same link type, the same target
     * document and the same fragment. A {@code null} URL matches
     * any URL.
     *
     * @param that another link
     */
    public boolean sameTargetAs(Link that)
    {
	// Unlike equals, a null url here matches any url, but ref must still match exactly. Because of
	// this, A(u1,"x") and C(u2,"x") each match B(null,"x") without matching each other.
	return this.type == that.type &&
               (this.url == null || that.url == null ||
                this.url.equals(that.url)) &&
	       (this.ref == null && that.ref == null ||
		this.ref != null &&
                this.ref.equals(that.ref));
    }
}
