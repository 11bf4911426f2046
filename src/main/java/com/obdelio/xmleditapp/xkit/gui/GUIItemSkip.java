/*
 * Swallows an unwanted element and everything inside it. Only start and end tags with the skipped
 * name change the nesting count, and reaching zero pops this loader; for <x><x/></x> the count
 * runs 1, 2, 1, 0.
 */
package com.obdelio.xmleditapp.xkit.gui;

import org.xml.sax.Attributes;

final class GUIItemSkip implements GUIItemLoad {
    private String skipped;
    private int nesting;

    public GUIItemSkip(String skipped) {
        this.skipped = skipped;
    }

    @Override
    public void startElement(String localName, Attributes attributes,
            GUISpec guiSpec) {
        if (skipped.equals(localName))
            ++nesting;
    }

    @Override
    public void endElement(String localName, char[] chars, int len,
            GUISpec guiSpec) {
        if (skipped.equals(localName)) {
            --nesting;
            if (nesting == 0)
                guiSpec.popLoader();
        }
    }
}
