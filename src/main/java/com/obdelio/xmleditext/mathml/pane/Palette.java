/*
 * Receives SAX events for one palette element as a PalettesLoader delegate and builds a palette
 * from them: an icon, a label and the sections that follow in order. The palette start tag must
 * carry a resolvable icon and a non-empty label. Each section start tag creates a Section that is
 * appended, pushed as the loader's current delegate and given the same start event so it can read
 * its own attributes. At the end the palette must have at least one section, and then it pops
 * itself from the loader.
 */
package com.obdelio.xmleditext.mathml.pane;

import com.obdelio.util.ArrayUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.resolve.XMLCatalogs;

import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.ImageIcon;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/*package*/ class Palette implements PalettesLoader.Delegate
{
    public ImageIcon icon;
    public String label;
    
    public Section[] sections;

    /**
     * Dumps the palette and then each section in a readable text form; it needs icon and sections
     * to be set, as they are after a successful parse.
     */
    public String toString()
    {
        StringBuilder buf = new StringBuilder();
        toString(buf);
        return buf.toString();
    }

    public void toString(StringBuilder buf)
    {
        buf.append("Palette label=\"");
        buf.append(label);
        buf.append("\" icon=\"");
        buf.append(icon.getDescription());
        buf.append("\"\n");

        for (Section section : sections) {
            section.toString(buf);
        }
    }

    public void startElement(String uri, String localName, String name,
                             Attributes atts, PalettesLoader loader)
        throws SAXException
    {
        // Only unqualified elements are accepted; any namespaced element, or a local name other
        // than palette or section, aborts parsing with an error.
        if ("".equals(uri)) {
            if ("palette".equals(localName)) {
                String s = atts.getValue("icon");
                // The icon URI is resolved against the loader's current location. A malformed URI
                // leaves icon null, which is reported as a missing or invalid attribute.
                if (s != null && (s = s.trim()).length() > 0) {
                    try {
                        URL url = 
                            XMLCatalogs.resolveURI(s, loader.getLocation());
                        icon = new ImageIcon(url);
                    } catch (MalformedURLException e) {
                        // ignored
                    }
                }
                if (icon == null) {
                    throw new SAXException
                        (Msg.msg("PL.missingOrInvalidAttribute",
                                 "icon", name));
                }

                s = atts.getValue("label");
                // Whitespace is collapsed first, and then each literal backslash-n in the label
                // becomes a real line break. For example, "Greek\nletters" turns into two lines.
                if (s != null && (s = XMLText.collapseWhiteSpace(s)).length() > 0 && 
                    s.indexOf("\\n") >= 0) {
                    s = StringUtil.replaceAll(s, "\\n", "\n");
                }
                if (s == null || s.length() == 0) {
                    throw new SAXException
                        (Msg.msg("PL.missingOrInvalidAttribute",
                                 "label", name));
                }
                label = s;
            } else if ("section".equals(localName)) {
                Section section = new Section();

                // Appending at the end keeps the sections in document order.
                if (sections == null) {
                    sections = new Section [] { section };
                } else {
                    sections =
                        ArrayUtil.insert(sections, sections.length, section);
                }

                loader.pushDelegate(section);
                // The new section gets this same start event, because pushing it as the delegate
                // only routes the events that come after this one.
                section.startElement(uri, localName, name, atts, loader);
            } else {
                throw new SAXException(Msg.msg("PL.unexpectedElement", name));
            }
        } else {
            throw new SAXException(Msg.msg("PL.unexpectedElement", name));
        }
    }

    public void characters(char[] ch, int start, int length, 
                           PalettesLoader loader)
        throws SAXException
    {
    }

    public void endElement(String uri, String localName, String name,
                           PalettesLoader loader)
        throws SAXException
    {
        // A palette that ends without any section element is rejected, and its label is used in
        // the error message.
        if (sections == null) {
            throw new SAXException(Msg.msg("PL.emptyPalette", label));
        }

        loader.popDelegate();
    }
}
