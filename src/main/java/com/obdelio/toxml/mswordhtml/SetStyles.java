/*
 * Specializes the process-level SetStyles for Word HTML. The head is reduced to its title and a
 * small set of metadata meta elements, and an empty title is added if none exists. The CSS of all
 * style elements is gathered and normalized, then parsed into a Styles object. That object is
 * saved as a comment at the end of the head and is also passed to the inherited processAttributes
 * for the second child element of the root.
 */
package com.obdelio.toxml.mswordhtml;

import com.obdelio.toxml.process.Styles;
import com.obdelio.util.Console;
import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;

/**
 * Specialization of SetStyles.
 *
 * @see SetLang
 */
public class SetStyles extends com.obdelio.toxml.process.SetStyles
{
    private static final Name NAME_ATTR =
        Name.get("name");

    public SetStyles()
    {
    }

    public void edit(Document doc, Console console)
    {
        Styles styles = new Styles();

        Element root = doc.getRootElement();
        // The first child element of the root is taken to be the head, and the second, used below,
        // to be the body.
        Element head = root.getFirstChildElement();

        if (head != null) {
            // While we're in the <head>.

            // - Make sure that the <head> has a <title>.
            // - Keep only a few <meta>'s.
            // - Extract and keep user styles (within a <style> element).
            // All other <head> elements --- <link>, <script>, <style>'s,
            // etc --- are dumped.

            boolean hasTitle = false;
            StringBuilder sbuf = null;

            Node node = head.getFirstChild();
            while (node != null) {
                // The next sibling is saved first, because the current node may be detached from
                // the head below.
                Node nextNode = node.getNextSibling();

                if (node.getType() == Node.Type.ELEMENT) {
                    Element element = (Element) node;
                    String elementName = element.getLocalName();

                    // Every element starts out marked for removal, and so do style elements: their
                    // content is still read from the detached element afterwards.
                    boolean remove = true;
                    boolean styleElement = false;

                    if ("title".equals(elementName)) {
                        hasTitle = true;
                        remove = false;
                    } else if ("meta".equals(elementName)) {
                        if (isStandardMeta(element)) {
                            remove = false;
                        }
                    } else if ("style".equals(elementName)) {
                        styleElement = true;
                    }

                    if (remove) {
                        head.removeChild(element);
                    }

                    if (styleElement) {
                        String s = getStylesSpec(element);
                        if (s != null) {
                            // Several style blocks are joined with newlines into one CSS text.
                            if (sbuf == null) {
                                sbuf = new StringBuilder();
                            } else {
                                sbuf.append('\n');
                            }

                            sbuf.append(s);
                        }
                    }
                }

                node = nextNode;
            }

            if (!hasTitle) {
                Element title = new Element(Name.get(Namespace.XHTML, "title"));
                title.appendChild(new Text());
                // An empty title is inserted before the head's first child.
                head.insertChild(head.getFirstChild(), title);
            }

            if (sbuf != null) {
                // Make sure that all occurrences of mso-level-text: are
                // formatted like this: mso-level-text:"test" i.e. the level
                // text is quoted and not surrounded by whitespace.

                String cssStyles = sbuf.toString();
                // Rewrites unquoted values, for example "mso-level-text: %1 ;" becomes
                // "mso-level-text:\"%1\";". A value that already starts with a double quote does
                // not match and is left as it is.
                cssStyles = cssStyles.replaceAll(
                        "mso-level-text:\\s*([^\"][^\\s;]*)\\s*;",
                        "mso-level-text:\"$1\";");

                // The document's source URL is passed along with the console to the Styles parser.
                styles.parse(cssStyles, doc.getSourceURL(), console);

                // The buffer is reused: the comment holds a "styles" line, then the string form of
                // the parsed styles.
                sbuf.setLength(0);
                sbuf.append("styles");
                sbuf.append('\n');
                sbuf.append(styles);
                sbuf.append('\n');

                Comment comment = new Comment(sbuf.toString());
                head.appendChild(comment);
            }
        }

        // After <head>:

        Element first = root.getChildElement(1);

        if (first != null) {
            // Handled by the inherited processAttributes, which is given the styles parsed above,
            // or an empty Styles when the head had no usable CSS.
            processAttributes(first, styles, console);
        }
    }

    private static final boolean isStandardMeta(Element meta)
    {
        // The name comparison ignores case and surrounding spaces, and the normalized name is
        // written back: "Author " becomes "author".
        String meta_name = meta.getAttribute(NAME_ATTR);

        if (meta_name != null) {
            meta_name = meta_name.trim().toLowerCase();

            if (meta_name.startsWith("dcterms.") ||
                "author".equals(meta_name) ||
                "publisher".equals(meta_name) ||
                "description".equals(meta_name) ||
                "generator".equals(meta_name) ||
                "keywords".equals(meta_name)) {

                meta.putAttribute(NAME_ATTR, meta_name);
                return true;
            }
        }

        // Ignore <meta http-equiv="Content-Type" 
        //             content="text/html; charset=unicode"/>
        // and some <meta name="ProgId" content="ProgId.Document"/>

        return false;
    }

    /**
     * Returns the text and comment contents of the <code>style</code>
     * element, stripped of comment or CDATA delimiters, or
     * <code>null</code> if empty.
     */
    private static final String getStylesSpec(Element style)
    {
        // Text and comment children are concatenated in document order; other node types are
        // skipped.
        StringBuilder sbuf = new StringBuilder();

        Node node = style.getFirstChild();
        while (node != null) {
            switch (node.getType()) {
            case COMMENT:
            case TEXT:
                sbuf.append(((TextNode) node).getText());
                break;

            default:
                break;
            }

            node = node.getNextSibling();
        }

        String spec = sbuf.toString().trim();

        // Comment delimiters are stripped first and CDATA delimiters second, so
        // "<!--<![CDATA[x]]>-->" yields "x", but the reverse nesting keeps its inner comment
        // markers.
        if (spec.startsWith("<!--") && spec.endsWith("-->")) {
            spec = spec.substring(4, spec.length()-3).trim();
        }
        if (spec.startsWith("<![CDATA[") && spec.endsWith("]]>")) {
            spec = spec.substring("<![CDATA[".length(), spec.length()-3).trim();
        }

        return (spec.length() > 0) ? spec : null;
    }
}
