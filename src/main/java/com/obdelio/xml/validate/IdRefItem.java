/*
 * Pairs an element with the ID reference strings collected for it, held in an array that is always
 * exactly as long as the number of references, since each add allocates a larger array and copies
 * the old entries across.
 */
package com.obdelio.xml.validate;

import com.obdelio.xml.doc.Element;

public final class IdRefItem
{
    public Element element;
    public String[] idRefs;

    public IdRefItem(Element element, String idref)
    {
	this.element = element;
	this.idRefs = new String[] { idref };
    }

    /**
     * The given array is copied, so later changes to it do not reach idRefs.
     */
    public IdRefItem(Element element, String[] idrefs)
    {
	this.element = element;
	this.idRefs = new String[ idrefs.length ];
	System.arraycopy(idrefs, 0, this.idRefs, 0, idrefs.length);
    }

    public void addIdRef(String idref)
    {
	// Grows by exactly one slot per call: two references plus one gives a new array of three.
	String[] tmp = new String[ idRefs.length + 1 ];
	System.arraycopy(idRefs, 0, tmp, 0, idRefs.length);
	tmp[ idRefs.length ] = idref;
	idRefs = tmp;
    }

    public void addIdRefs(String[] idrefs)
    {
	String[] tmp = new String[ idRefs.length + idrefs.length ];
	System.arraycopy(idRefs, 0, tmp, 0, idRefs.length);
	System.arraycopy(idrefs, 0, tmp, idRefs.length, idrefs.length);
	idRefs = tmp;
    }
}
