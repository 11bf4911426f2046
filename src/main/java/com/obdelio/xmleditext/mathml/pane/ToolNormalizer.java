package com.obdelio.xmleditext.mathml.pane;

import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.save.DocumentIndenter;
import com.obdelio.xmleditext.mathml.Constants;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URL;

/**
 * Turns the templates of the tools of a palette, as read, into the MathML
 * elements the tools insert: the whitespace of the palettes file between
 * elements is dropped and that of token text trimmed; an empty token
 * (<code>mi</code>, <code>mn</code>, <code>mo</code>, <code>mtext</code>)
 * gets an empty text node, which makes it a placeholder; the template is
 * the single element of the tool (several are kept in an
 * <code>mrow</code>). Also gives each tool its indented XML source.
 */
/*package*/ final class ToolNormalizer implements Constants
{
    private URL palettesURL;

    public ToolNormalizer(URL palettesURL)
    {
        this.palettesURL = palettesURL;
    }

    /**
     * Normalizes the tools of <code>palette</code> not normalized yet.
     *
     * @exception Exception when a tool has no MathML element
     */
    public void normalize(Palette palette)
        throws Exception
    {
        // sections and tools are never null here for a palette the loader returned, since empty
        // palettes and sections are rejected while loading.
        for (Section section : palette.sections) {
            for (int i = 0; i < section.tools.length; ++i) {
                Tool tool = section.tools[i];
                // formattedMathElement marks a tool as done. Normalizing twice would act on the
                // already unwrapped element.
                if (tool.formattedMathElement != null) {
                    continue;
                }

                Element template = tool.mathElement;
                normalizeSpace(template);

                Element[] children = template.getChildElements();
                if (children.length == 0) {
                    throw new Exception(Msg.msg("TN.emptyTool", 
                        URLUtil.toLabel(palettesURL), section.title, 
                        Integer.toString(i + 1)));
                }
                if (children.length == 1) {
                    // The single child is detached from the mrow so the tool holds it alone; with
                    // several children the mrow stays the template.
                    template.removeChild(children[0]);
                    tool.mathElement = children[0];
                }

                tool.formattedMathElement = format(tool.mathElement);
            }
        }
    }

    private static void normalizeSpace(Element element)
    {
        Name name = element.getName();
        boolean token = (name == MI || name == MN || name == MO || name == MTEXT);

        Node child = element.getFirstChild();
        while (child != null) {
            // The next sibling is taken first because the current text node may be removed.
            Node next = child.getNextSibling();
            if (child.getType() == Node.Type.TEXT) {
                Text text = (Text) child;
                if (token) {
                    // Token text is collapsed, not removed: " x   y " becomes "x y", and a blank
                    // token becomes empty.
                    text.setText(XMLText.collapseWhiteSpace(text.getText()));
                } else if (XMLText.collapseWhiteSpace(text.getText()).length() == 0) {
                    element.removeChild(text);
                }
            } else if (child.getType() == Node.Type.ELEMENT) {
                normalizeSpace((Element) child);
            }
            child = next;
        }

        if (token && element.getFirstChild() == null) {
            // Runs after the loop, so tokens left empty by collapsing also get their placeholder.
            element.appendChild(new Text());
        }
    }

    private static String format(Element element)
    {
        StringWriter writer = new StringWriter();
        try {
            DocumentIndenter indenter = new DocumentIndenter(writer);
            indenter.setAddOpenLines(false);
            indenter.setFavorInteroperability(false);
            indenter.setPrefixPreferences(
                new PrefixEntry[] { new PrefixEntry("", Namespace.MATHML) });
            indenter.write(element);
        } catch (IOException ignored) {}

        // The namespace declaration says nothing to the user.
        return writer.toString().replaceAll("\\s*xmlns=\"[^\"]*\"", "").trim();
    }
}
