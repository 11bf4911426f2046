package com.obdelio.xmleditext.assembly;

import com.obdelio.util.StringUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;

import java.util.TreeSet;

/**
 * The output formats named in an assembly: the <code>format</code> attributes of its
 * <code>output</code> elements and the <code>defaultformat</code> attributes of its
 * <code>structure</code> elements. Each of these attributes may list several formats separated
 * by whitespace.
 */
public final class FormatChoicesFactory implements Constants
{
    private FormatChoicesFactory() {}

    /**
     * Returns the formats named anywhere in the document, sorted, each once; an empty array when
     * the document has no root element or names no format.
     */
    public static String[] collectFormats(Document doc)
    {
        Element root = doc.getRootElement();
        if (root == null) {
            return StringUtil.EMPTY_LIST;
        }
        return collectFormats(root);
    }

    /**
     * Returns the formats named by the element and its descendants (for a structure: the formats
     * it can be converted to), sorted, each once.
     */
    public static String[] collectFormats(Element element)
    {
        // A TreeSet sorts and removes duplicates. For example, "pdf html" and "html" give html,
        // pdf.
        TreeSet<String> formats = new TreeSet<String>();
        collectFormats(element, formats);
        return formats.toArray(StringUtil.EMPTY_LIST);
    }

    private static void collectFormats(Element element, TreeSet<String> formats)
    {
        String value = null;
        // Only output and structure elements contribute, but every element is still descended
        // into.
        if (element.getName() == OUTPUT_ELEM) {
            value = element.getAttribute(FORMAT_ATTR);
        } else if (element.getName() == STRUCTURE_ELEM) {
            value = element.getAttribute(DEFAULTFORMAT_ATTR);
        }

        if (value != null) {
            // For example, "html  pdf" gives html and pdf.
            String[] list = XMLText.splitList(value);
            for (String format : list) {
                formats.add(format);
            }
        }

        for (Node child = element.getFirstChild(); child != null; 
             child = child.getNextSibling()) {
            if (child.getType() == Node.Type.ELEMENT) {
                collectFormats((Element) child, formats);
            }
        }
    }
}
