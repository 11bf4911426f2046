/*
 * Records one attribute difference between a matched pair of elements. In what Diff produces, a
 * null originalValue means the attribute was added and a null revisedValue means it was removed.
 */
package com.obdelio.xmleditapp.cmd.diff;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;

public final class AttributeChange extends Change
{
    public final Name attributeName;

    /**
     * At most one of the two values is null in changes built by Diff; when both are set they
     * differ.
     */
    public final String originalValue;
    public final String revisedValue;

    public AttributeChange(Name attributeName,
                           Element originalElement, String originalValue,
                           Element revisedElement, String revisedValue)
    {
        super(originalElement, revisedElement);

        this.attributeName = attributeName;

        this.originalValue = originalValue;
        this.revisedValue = revisedValue;
    }
}
