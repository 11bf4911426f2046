/*
 * Common base for diff results: it holds the matched pair of elements, one from each document,
 * whose attributes or content differ.
 */
package com.obdelio.xmleditapp.cmd.diff;

import com.obdelio.xml.doc.Element;

public abstract class Change
{
    public final Element originalElement;
    public final Element revisedElement;

    protected Change(Element originalElement,
                     Element revisedElement)
    {
        this.originalElement = originalElement;
        this.revisedElement = revisedElement;
    }
}
