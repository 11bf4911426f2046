package com.obdelio.xml.validate;

import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.sxpath.ElementMatcher;

/**
 * Gives <tt>xml:space="preserve"</tt> as a default value to the elements
 * matched by the {@link ElementMatcher} stored in the
 * {@link Constants#PRESERVE_SPACE_ELEMENTS_PROPERTY} property of their
 * document (e.g. the <tt>programlisting</tt> elements of a DocBook 
 * document).
 */
public final class PreserveSpaceDefaultValue
    implements AttributeDefaultValue
{
    /**
     * Stateless shared instance.
     */
    public static final PreserveSpaceDefaultValue INSTANCE = 
        new PreserveSpaceDefaultValue();

    private PreserveSpaceDefaultValue()
    {}

    /**
     * Returns "preserve" for attribute <tt>xml:space</tt> of an element
     * matched by the preserve-space elements of its document; 
     * null otherwise.
     */
    public String getAttributeDefaultValue(Element element, Name attrName)
    {
        // Reference comparison: only the Name.XML_SPACE object itself gets a default.
        if (attrName != Name.XML_SPACE) {
            return null;
        }

        Document doc = element.getDocument();
        // An element outside any document has no property to consult, so it gets no default.
        if (doc == null) {
            return null;
        }

        // The property must hold an ElementMatcher or be absent; any other value throws
        // ClassCastException.
        ElementMatcher matcher = (ElementMatcher)
            doc.getProperty(Constants.PRESERVE_SPACE_ELEMENTS_PROPERTY);
        if (matcher != null && matcher.match(element)) {
            return "preserve";
        }

        return null;
    }
}
