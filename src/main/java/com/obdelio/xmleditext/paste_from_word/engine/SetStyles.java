package com.obdelio.xmleditext.paste_from_word.engine;

import com.obdelio.util.Console;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.xpath.ExprContext;

import java.util.Iterator;

/**
 * Edit step "styles" of the default script. The style sheets of the head are parsed
 * ({@link Styles}), removed and recorded in a "styles" comment (which {@link BeforeSave} removes).
 * Each element of the body then gets its CSS properties as attributes in the style namespace:
 * those inherited from its parent, those of the rules matching its name and class, those of its
 * style attribute ({@link InlineStyles}) and, for a Word list paragraph (mso-list: "ID LEVEL LFO"),
 * those of its @list blocks that it does not set itself. The class attribute moves to the style
 * namespace. At last, the properties that do not apply to an element are removed from it.
 */
public class SetStyles extends EditStep {
    @Override
    public void edit(Document doc, ExprContext context, Console console) {
        Element root = doc.getRootElement();
        Element head = root.getFirstChildElement();
        // head is taken as the first child element and body as the second. Either may be null.
        Element body = root.getChildElement(1);

        Styles styles = new Styles();
        StringBuilder css = new StringBuilder();

        // next is read first because the loop may remove node from the head.
        for (Node node = (head == null) ? null : head.getFirstChild(), next; node != null;
             node = next) {
            next = node.getNextSibling();

            if (node.getType() == Node.Type.ELEMENT &&
                ((Element) node).getName() == STYLE_ELEM) {
                for (Node text = ((Element) node).getFirstChild(); text != null;
                     text = text.getNextSibling()) {
                    if (text instanceof TextNode) {
                        // The newline keeps the last rule of one style element apart from the
                        // first rule of the next.
                        css.append(((TextNode) text).getText()).append('\n');
                    }
                }
                head.removeChild(node);
            }
        }

        if (css.length() > 0) {
            // The style sheet is hidden from old browsers in an HTML comment.
            String source = css.toString().replace("<!--", "").replace("-->", "");
            styles.parse(source, doc.getSourceURL(), console);
            // head is not null here, because css is only filled from the head's children.
            head.appendChild(new Comment(Constants.STYLES_COMMENT_PREFIX + "\n" + styles + "\n"));
        }

        if (body != null) {
            setStyles(body, styles, new InlineStyles(), console);
        }
    }

    private static void setStyles(Element element, Styles styles, InlineStyles inlineStyles,
                                  Console console) {
        String classValue = element.removeAttribute(CLASS_ATTR);
        if (classValue != null) {
            element.putAttribute(Constants.STYLE_CLASS_ATTR, classValue);
        }

        // Later sources win: inherited values, then the rules (by increasing specificity), then
        // the style attribute.
        for (Iterator<Attribute> i = element.getParentElement().getAttributes(false);
             i.hasNext(); ) {
            Attribute attr = i.next();
            if (attr.name.namespace == Constants.STYLE_NAMESPACE &&
                CSSProperties.isInherited(attr.name)) {
                element.putAttribute(attr.name, attr.value);
            }
        }

        Styles.Selector[] selectors = styles.getSelectors();
        for (int i = 0; i < selectors.length; ++i) {
            if (selectors[i].matches(element)) {
                putProperties(element, styles.getSelectorProperties(i), true);
            }
        }

        inlineStyles.process(element, console);

        // mso-list is in the style namespace, so it is read after the rules and the style
        // attribute have been applied.
        String msoList = element.getAttribute(MSO_LIST_ATTR);
        if (msoList != null) {
            String[] list = XMLText.splitList(msoList);
            if (list.length == 3) {
                // The blocks are applied from most to least specific: ID LEVEL LFO, then ID LEVEL,
                // then ID. With replace false, the first value found wins, and values the element
                // already has are kept. Any value count other than three is ignored.
                putProperties(element, styles.getListBlockProperties(list[0], list[1], list[2]),
                              false);
                putProperties(element, styles.getListBlockProperties(list[0], list[1], null),
                              false);
                putProperties(element, styles.getListBlockProperties(list[0], null, null),
                              false);
            }
        }

        for (Node child = element.getFirstChild(); child != null;
             child = child.getNextSibling()) {
            if (child.getType() == Node.Type.ELEMENT) {
                setStyles((Element) child, styles, inlineStyles, console);
            }
        }

        // Only now that the children have inherited them.
        for (Attribute attr : element.getAllAttributes()) {
            Name name = attr.name;
            if (name.namespace == Constants.STYLE_NAMESPACE &&
                !CSSProperties.appliesTo(name, element.getName())) {
                element.removeAttribute(name);
            }
        }
    }

    private static void putProperties(Element element, Styles.Property[] properties,
                                      boolean replace) {
        if (properties != null) {
            for (Styles.Property property : properties) {
                // replace false only fills in properties that are not set yet.
                if (replace || !element.hasAttribute(property.name)) {
                    element.putAttribute(property.name, property.value);
                }
            }
        }
    }

    private static final Name STYLE_ELEM = Name.get(Namespace.XHTML, "style");
    private static final Name CLASS_ATTR = Name.get(Namespace.NONE, "class");
    private static final Name MSO_LIST_ATTR = Name.get(Constants.STYLE_NAMESPACE, "mso-list");
}
