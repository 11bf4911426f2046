package com.obdelio.xmleditapp.linktype;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.validate.ElementType;
import com.obdelio.xml.validate.Structure;

/**
 * A parser for links and anchors.
 */ 
public interface LinkParser extends Constants
{
    /**
     * Parse the links and anchors found in an element.
     */
    public int parseLink(Element link, 
                         ElementType elementType, Structure structure,
                         RefList refs, StringList anchors, StringList errors);
}
