package com.obdelio.xmleditext.mathml.pane;

import com.obdelio.util.ArrayUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * A section of a palette: a titled group of tools. Reads element
 * <tt>section</tt> (attributes <tt>title</tt> and <tt>uniform</tt>) and its
 * <tt>tool</tt> children (attribute <tt>toolTip</tt>, where <tt>\n</tt> is
 * a line break), whose content is the template of the tool. In a uniform
 * section, all tools have the same kind of template, so whether one of them
 * can be used tells for all.
 */
/*package*/ class Section implements PalettesLoader.Delegate
{
    public String title;
    public boolean isUniform;
    public Tool[] tools;

    // The element being read in the template of the current tool.
    private Element current;

    public String toString()
    {
        StringBuilder buf = new StringBuilder();
        toString(buf);
        return buf.toString();
    }

    public void toString(StringBuilder buf)
    {
        buf.append("  Section title=\"");
        buf.append(title);
        buf.append("\" uniform=\"");
        buf.append(isUniform);
        buf.append("\"\n");

        if (tools != null) {
            for (Tool tool : tools) {
                buf.append("    Tool toolTip=\"");
                buf.append(tool.toolTip);
                buf.append("\" ");
                buf.append(tool.formattedMathElement);
                buf.append("\n");
            }
        }
    }

    /**
     * Once a tool is open, every element, whatever its namespace, is copied into the template.
     * Only outside a template are section and tool checked by name.
     */
    public void startElement(String uri, String localName, String name,
                             Attributes atts, PalettesLoader loader)
        throws SAXException
    {
        if (current != null) {
            // Template content: MathML, with or without its namespace.
            Element element = new Element(
                "".equals(uri) ? Name.get(Namespace.MATHML, localName) :
                                 Name.get(uri, localName));
            for (int i = 0; i < atts.getLength(); ++i) {
                // Attributes keep their own namespace; unprefixed attributes stay in no namespace,
                // unlike unprefixed elements.
                element.putAttribute(Name.get(atts.getURI(i), atts.getLocalName(i)),
                                     atts.getValue(i));
            }
            current.appendChild(element);
            current = element;
        } else if (!"".equals(uri)) {
            throw new SAXException(Msg.msg("PL.unexpectedElement", name));
        } else if ("section".equals(localName)) {
            String s = atts.getValue("title");
            if (s == null || (s = XMLText.collapseWhiteSpace(s)).length() == 0) {
                throw new SAXException
                    (Msg.msg("PL.missingOrInvalidAttribute", "title", name));
            }
            title = s;
            // Only the exact value "true" makes a section uniform; a missing attribute or any
            // other value gives false.
            isUniform = "true".equals(atts.getValue("uniform"));
        } else if ("tool".equals(localName)) {
            Tool tool = new Tool();
            String s = atts.getValue("toolTip");
            if (s != null && (s = XMLText.collapseWhiteSpace(s)).length() > 0) {
                // When the attribute is missing or blank, toolTip stays null.
                tool.toolTip = StringUtil.replaceAll(s, "\\n", "\n");
            }
            // The mrow collects any number of template elements; ToolNormalizer later unwraps it
            // when it holds exactly one.
            tool.mathElement = new Element(Name.get(Namespace.MATHML, "mrow"));
            tools = (tools == null) ? new Tool[] { tool } : 
                ArrayUtil.insert(tools, tools.length, tool);
            // From here on, elements go into the template until the tool's end tag.
            current = tool.mathElement;
        } else {
            throw new SAXException(Msg.msg("PL.unexpectedElement", name));
        }
    }

    public void characters(char[] ch, int start, int length,
                           PalettesLoader loader)
        throws SAXException
    {
        // The mrow itself has no parent, so text directly inside tool is dropped. In "<tool> x
        // <mi>a</mi></tool>", only "a" is kept.
        if (current != null && current.getParentElement() != null) {
            current.appendChild(new Text(new String(ch, start, length)));
        }
    }

    public void endElement(String uri, String localName, String name,
                           PalettesLoader loader)
        throws SAXException
    {
        if (current != null) {
            // Up one level; out of the template at the end of the tool.
            current = current.getParentElement();
        } else {
            // A section must contain at least one tool.
            if (tools == null) {
                // Checked at the section's end tag, where current is null because every tool has
                // been closed.
                throw new SAXException(Msg.msg("PL.emptySection", title));
            }
            // The following elements go back to the palette.
            loader.popDelegate();
        }
    }
}
