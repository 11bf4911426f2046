/*
 * Callback pair through which a GUISpec loader receives element start events with attributes and
 * end events with a text buffer.
 */
package com.obdelio.xmleditapp.xkit.gui;

import org.xml.sax.Attributes;

interface GUIItemLoad {
    public void startElement(String localName, Attributes attributes,
            GUISpec guiSpec);

    public void endElement(String localName, char[] chars, int len,
            GUISpec guiSpec);
}
