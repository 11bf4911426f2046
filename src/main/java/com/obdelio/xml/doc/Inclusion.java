package com.obdelio.xml.doc;

/**
 * The way some nodes of a Document have been included from another source:
 * an entity reference, an XInclude element, a DITA conref, etc.
 * <p>
 * An Inclusion is stored as the {@link Constants#INCLUSION_PROPERTY} property
 * of each top-level node it has included, so that adjacent siblings having
 * the very same Inclusion (compared by identity) form one included range.
 *
 * @see Node#getInclusion
 * @see Node#lookupInclusion
 */
public interface Inclusion
{
}
