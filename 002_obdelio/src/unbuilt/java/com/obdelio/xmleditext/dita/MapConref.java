/*
 * Resolves a conref inside a DITA map. The target document's root must carry the "map/map" class.
 * The root itself is the target when the reference has no id; otherwise the element with that id
 * is. When no target is found, an InclusionException is thrown.
 */
package com.obdelio.xmleditext.dita;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.InclusionException;
import com.obdelio.xml.load.XInclusionContext;

/**
 * DITA Map @conref attribute.
 */
public final class MapConref extends Conref
{
    public MapConref(KeyRef keyedTarget, DirectRef target, DirectRef target2,
	Element conrefSource)
    {
	super(keyedTarget, target, target2, conrefSource);
    }

    public MapConref(String spec)
	throws InclusionException
    {
	super(spec);
    }

    public String getSchemeName()
    {
	return "MapConref";
    }

    // ---
    
    protected Element findConrefTarget(DirectRef conref, Document doc,
	XInclusionContext context)
	throws InclusionException
    {
	Element target = null;
	Element targetRoot = doc.getRootElement();

	// A target document whose root is not a map never yields a target, so the check below throws
	// even if the id exists there.
	if (DITAHelp.hasClass(targetRoot, "map/map")) {
	    if (conref.id == null) {
		target = targetRoot;
	    } else {
		target = DITAHelp.findElementById(doc, conref.id);
	    }
	}

	if (target == null) {
	    String msg = Msg.msg("C.targetNotFound", "conref", conref);
	    throw new InclusionException(msg);
	}

	return target;
    }

    protected XInclusionContext createXInclusionContext(Document doc)
    {
	return null;
    }
}
