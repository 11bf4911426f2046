package com.obdelio.xml.validate;

/**
 * A <code>ListDataType</code> is something like:
 *
 *<pre>
 *a space-separated list of 3 integers
 *a space-separated list of elements from an enumeration
 *</pre>
 *
 * eq. to W3C XSD:
 *
 *<pre>&lt;xs:simpleType name="elements"&gt;
 *    &lt;xs:list&gt;
 *        &lt;xs:simpleType&gt;
 *            &lt;xs:restriction base="xs:anyURI"&gt;
 *                &lt;xs:enumeration value="URI1"/&gt;
 *                &lt;xs:enumeration value="URI2"/&gt;
 *                &lt;xs:enumeration value="URI3"/&gt;
 *                &lt;xs:enumeration value="URI4"/&gt;
 *            &lt;/xs:restriction&gt;
 *        &lt;/xs:simpleType&gt;
 *    &lt;/xs:list&gt;
 *&lt;/xs:simpleType&gt;
 *</pre>
 *
 */
public interface ListDataType extends DataType
{
    /**
     * Value returned by {@link #getListMaxLength getListMaxLength}
     * for a list whose maximum length is unbounded.
     */
    int LENGTH_UNBOUNDED = -1;

    /**
     * Return the list items type.
     */
    DataType getItemDataType();

    /**
     * Returns the minimum length of this <code>ListDataType</code>.
     * That is the minimum number of items that must be present in
     * values conforming to this <code>ListDataType</code>.
     */
    int getListMinLength();

    /**
     * Returns the maximum length of this <code>ListDataType</code>,
     * that is the maximum number of items allowed in values conforming
     * to this <code>ListDataType</code>. If the length is unbounded,
     * this method returns {@link #LENGTH_UNBOUNDED LENGTH_UNBOUNDED}.
     */
    int getListMaxLength();
}
