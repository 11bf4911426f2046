/*
 * Provides DOM helpers for XHTML processing: walking and moving child nodes, copying attributes,
 * editing the space-separated tokens of class and rel, reading typed attributes, formatting
 * numbers as decimal, letters or Roman numerals, finding the page title and inserting generated
 * labels. Class tokens starting with "role-" mark an element's role; getRole, addRole and
 * removeRole read and change the first such token. addLabel and removeLabel build and find label
 * spans through the "role-label" and "role-number" tokens. Most methods change the given elements
 * in place.
 */
package com.obdelio.ebookc.process;

import com.obdelio.domutil.DOMUtil;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.StringList;
import com.obdelio.util.StringUtil;
import com.obdelio.util.XMLText;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

final class Util {
    /**
     * Skips text, comment and other non-element siblings; returns null when no element precedes
     * node.
     */
    public static Element getPreviousElement(Node node) {
        for (node = node.getPreviousSibling(); node != null;
             node = node.getPreviousSibling()) {

            if (node.getNodeType() == Node.ELEMENT_NODE) {
                return (Element) node;
            }
        }

        return null;
    }

    /**
     * True when node has an element child or a non-empty text child. Whitespace-only text counts
     * as content, while comments, processing instructions and CDATA sections are ignored.
     */
    public static boolean hasContent(Node node) {
        for (node = node.getFirstChild(); node != null;
             node = node.getNextSibling()) {

            switch (node.getNodeType()) {
            case Node.ELEMENT_NODE :
                return true;

            case Node.TEXT_NODE :
                String s = node.getTextContent();
                if (s != null && s.length() > 0) {
                    return true;
                }
                break;

            default :
                break;
            }
        }

        return false;
    }

    public static void removeAllChildren(Element parentElem) {
        Node child = parentElem.getFirstChild();

        while (child != null) {
            // The next sibling is saved first because a removed node no longer links to its former
            // siblings.
            Node next = child.getNextSibling();
            parentElem.removeChild(child);
            child = next;
        }
    }

    /**
     * Keeps the children's order and leaves from empty.
     */
    public static void moveChildren(Element from, Element to) {
        Node child = from.getFirstChild();

        while (child != null) {
            Node next = child.getNextSibling();
            from.removeChild(child);
            to.appendChild(child);
            child = next;
        }
    }

    public static void copyChildren(Element from, Element to, Document doc) {
        for (Node child = from.getFirstChild(); child != null;
             child = child.getNextSibling()) {

            // importNode makes a deep copy owned by doc, so from may belong to another document
            // and keeps its own children.
            Node copy = doc.importNode(child, true);
            to.appendChild(copy);
        }
    }

    public static void removeAllAttributes(Element elem) {
        NamedNodeMap attrs = elem.getAttributes();

        // Walks backwards because the attribute map is live and shrinks as each attribute is
        // removed.
        for (int i = attrs.getLength() - 1; i >= 0; --i) {
            Attr attr = (Attr) attrs.item(i);
            elem.removeAttributeNS(attr.getNamespaceURI(), attr.getLocalName());
        }        
    }

    /**
     * Namespace declarations, XML Schema instance attributes and names in ignoredAttributes,
     * matched by qualified name, are never copied. class is always merged rather than replaced,
     * whatever doNotOverrideAttr says. Other attributes overwrite existing ones unless
     * doNotOverrideAttr is true and the target already has the same namespace and local name.
     */
    public static void copyAllAttributes(boolean doNotOverrideAttr,
        Element from, Element to, String[] ignoredAttributes) {

        NamedNodeMap attrs = from.getAttributes();

        final int n = attrs.getLength();
        for (int i = 0; i < n; ++i) {
            Attr attr = (Attr) attrs.item(i);

            String nsURI = attr.getNamespaceURI();

            String qName = attr.getName();
            if ("xmlns".equals(qName) || qName.startsWith("xmlns:")) {
                continue;
            }

            if ("http://www.w3.org/2001/XMLSchema-instance".equals(nsURI)) {
                // Skip W3C XML Schema attributes such as xsi:nil.
                continue;
            }

            if ((ignoredAttributes != null) &&
                StringList.contains(ignoredAttributes, qName)) {
                continue;
            }

            if ("class".equals(qName)) {
                String destClass = DOMUtil.getNonEmptyAttribute(
                    to, null, "class");
                String srcClass = attr.getValue();

                // Existing tokens stay first and new ones follow without duplicates: target "a b"
                // and source "b c" give "a b c".
                String dest = StringUtil.join(' ',
                    mergeLists(
                        (destClass == null) ? null : XMLText.splitList(destClass),
                        XMLText.splitList(srcClass)));

                to.setAttributeNS(null, "class", dest);
            } else {
                if (!doNotOverrideAttr ||
                    !to.hasAttributeNS(nsURI, attr.getLocalName())) {
                    to.setAttributeNS(nsURI, qName, attr.getValue());
                }
            }
        }        
    }

    /**
     * Returns the tokens of dest followed by those of source not already in dest: {"a","b"} and
     * {"b","c"} give {"a","b","c"}. When either side is null or empty, the other array itself is
     * returned, or StringList.EMPTY_LIST if both are, so callers must not modify the result.
     * Duplicates within source are only checked against dest, so they are kept.
     */
    public static String[] mergeLists(String[] dest, String[] source) {
        if (dest == null || dest.length == 0) {
            return (source != null && source.length != 0) ? source
                                                          : StringList.EMPTY_LIST;
        }

        if (source == null || source.length == 0) {
            return dest;
        }

        int n = dest.length;
        String[] merged = new String[n + source.length];
        System.arraycopy(dest, 0, merged, 0, n);

        int d = n;
        for (String s : source) {
            if (!StringList.contains(dest, s)) {
                merged[d++] = s;
            }
        }

        // The array was sized as if no token were skipped; the unused slots left by skipped tokens
        // are trimmed off.
        if (d != merged.length) {
            merged = ArrayUtil.trimToSize(merged, d);
        }

        return merged;
    }

    /**
     * Recurses through every descendant element, removing the attribute wherever it occurs; the
     * recursion depth follows the tree depth.
     */
    public static void deepRemoveAttribute(Element elem, 
                                           String namespaceURI, String name) {
        elem.removeAttributeNS(namespaceURI, name);

        for (Node child = elem.getFirstChild(); child != null;
             child = child.getNextSibling()) {

            if (child.getNodeType() == Node.ELEMENT_NODE) {
                deepRemoveAttribute((Element) child, namespaceURI, name);
            }
        }
    }

    /**
     * An absent or empty attribute falls back to splitting defaultValue; returns null when both
     * are missing.
     */
    protected static String[] getListAttribute(Element elem,
                                               String namespaceURI, String name,
                                               String defaultValue) {
        String[] list = null;

        String value = DOMUtil.getNonEmptyAttribute(elem, namespaceURI, name);
        if (value != null) {
            list = XMLText.splitList(value);
        }

        if (list == null) {
            if (defaultValue != null) {
                list = XMLText.splitList(defaultValue);
            } else {
                list = null;
            }
        }

        return list;
    }

    /**
     * Unlike the other readers this checks for the attribute node, so a present but empty
     * attribute yields its whitespace-replaced value rather than defaultValue. defaultValue must
     * be non-null whenever the attribute may be absent.
     */
    protected static String getNormStringAttribute(Element elem,
                                                   String namespaceURI, String name,
                                                   String defaultValue) {
        String result;

        Attr attr = elem.getAttributeNodeNS(namespaceURI, name);
        String value = (attr == null) ? null : attr.getValue();

        if (value == null) {
            assert defaultValue != null;
            result = defaultValue;
        } else {
            result = XMLText.replaceWhiteSpace(value);
        }

        return result;
    }

    /**
     * Bounds are inclusive. An absent, empty, unparsable or out-of-range value yields
     * defaultValue, so "7" with range 1 to 6 gives the default.
     */
    public static int getIntAttribute(Element elem, String namespaceURI, String name,
                                      int minValue, int maxValue, int defaultValue) {
        int value = defaultValue;

        String s = DOMUtil.getNonEmptyAttribute(elem, namespaceURI, name);
        if (s != null) {
            try {
                value = Integer.parseInt(s);
                if (value < minValue || value > maxValue) {
                    value = defaultValue;
                }
            } catch (NumberFormatException ignored) {
            }
        }

        return value;
    }

    /**
     * Appends clazz as the last token, and does nothing when it is already present.
     */
    public static void addClass(Element elem, String clazz) {
        String newClass = clazz;

        String oldClass = DOMUtil.getNonEmptyAttribute(elem, null, "class");
        if (oldClass != null) {
            String[] list = XMLText.splitList(oldClass);
            if (StringList.contains(list, clazz)) {
                return;
            }

            newClass = StringUtil.join(' ', StringList.append(list, clazz));
        }
            
        elem.setAttributeNS(null, "class", newClass);
    }

    /**
     * Adds role as a class token only when the element has no "role-" token yet, so an existing
     * role is kept.
     */
    public static void addRole(Element elem, String role) {
        if (getRole(elem) == null) {
            addClass(elem, role);
        }
    }

    public static String getRole(Element elem) {
        String role = DOMUtil.getNonEmptyAttribute(elem, null, "class");

        if (role != null) {
            String[] list = XMLText.splitList(role);
            
            for (String name : list) {
                if (name.startsWith("role-")) {
                    return name;
                }
            }
        }

        return null;
    }

    /**
     * Removes only the first "role-" token, and drops the class attribute entirely when that was
     * its only token.
     */
    public static void removeRole(Element elem) {
        String attr = DOMUtil.getNonEmptyAttribute(elem, null, "class");
        if (attr == null) {
            return;
        }

        int pos = -1;

        String[] list = XMLText.splitList(attr);
        for (int i = 0; i < list.length; ++i) {
            if (list[i].startsWith("role-")) {
                pos = i;
                break;
            }
        }
        if (pos < 0) {
            return;
        }

        if (list.length == 1) {
            elem.removeAttributeNS(null, "class");
        } else {
            elem.setAttributeNS(null, "class",
                StringUtil.join(' ', StringList.removeAt(list, pos)));
        }
    }

    public static boolean hasRelation(Element elem, String rel) {
        String[] relations = getRelations(elem);

        return relations != null && StringList.contains(relations, rel);
    }

    private static String[] getRelations(Element elem) {
        String attr = DOMUtil.getNonEmptyAttribute(elem, null, "rel");

        return (attr == null) ? null :
                                XMLText.splitList(attr);
    }

    /**
     * Returns false and leaves the element unchanged when rel is not among its tokens; a rel
     * attribute left with no tokens is removed.
     */
    public static boolean removeRelation(Element elem, String rel) {
        String[] relations = getRelations(elem);
        if (relations == null || !StringList.contains(relations, rel)) {
            return false;
        }

        String[] list = StringList.remove(relations, rel);

        if (list.length == 0) {
            elem.removeAttributeNS(null, "rel");
        } else {
            elem.setAttributeNS(null, "rel", StringUtil.join(' ', list));
        }

        return true;
    }

    public static String formatNumber(String fmt, int number, String name) {
        if (fmt == null || fmt.length() == 0) {
            return null;
        }

        StringBuilder buf = new StringBuilder(fmt);

        for (int from = buf.length() - 1; ; ) {
            int pos = buf.lastIndexOf("%", from);
            if (pos < 0) {
                break;
            }

            // from moves left of pos before any replacement, and a replacement only changes text
            // at or after pos, so the next search start stays valid.
            from = pos - 1;

            if (pos + 1 >= buf.length()) {
                continue;
            }

            String repl = null;

            switch (buf.charAt(pos + 1)) {
            case '1' : repl = Integer.toString(number); break;
            case 'A' : repl = numberToAlpha(number, false); break;
            case 'a' : repl = numberToAlpha(number, true); break;
            case 'I' : repl = numberToRoman(number, false); break;
            case 'i' : repl = numberToRoman(number, true); break;
            case 'n' : repl = (name == null) ? "" : name; break;
            default : break;
            }

            if (repl != null) {
                buf.replace(pos, pos + 2, repl);
            }
        }

        return buf.toString();
    }

    public static String numberToAlpha(int number, boolean lowerCase) {
        StringBuilder buf = new StringBuilder();
        numberToAlpha(number, lowerCase, buf);

        return buf.toString();
    }

    /**
     * Zero and negative numbers are written in decimal. Letters are inserted at the buffer's
     * original end, so the letter computed first ends up last and earlier buffer content is kept
     * in front.
     */
    public static void numberToAlpha(int number, boolean lowerCase, StringBuilder buf) {
        if (number <= 0) {
            buf.append(Integer.toString(number));
            return;
        }

        int pos = buf.length();

        // Bijective base 26: 1 is A, 26 is Z, 27 is AA.
        while (number > 0) {
            // Decrementing first makes the digits 1-based: 28 becomes 27, giving B with 1 left,
            // which becomes 0 and gives A, so 28 is "AB".
            number--;
            char ch = (char) ('A' + (number % 26));
            if (lowerCase) {
                ch = Character.toLowerCase(ch);
            }
            buf.insert(pos, ch);

            number /= 26;
        }             
    }

    /**
     * The three tables are parallel and ordered from the largest value down; each letter string
     * stands for the value at the same index.
     */
    private static final int[] ROMAN_SPECIAL_NUMBERS = {
        1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1 };

    private static final String[] ROMAN_UPPER_CASE_LETTERS = {
        "M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I" };

    private static final String[] ROMAN_LOWER_CASE_LETTERS = {
        "m", "cm", "d", "cd", "c", "xc", "l", "xl", "x", "ix", "v", "iv", "i" };

    public static String numberToRoman(int number, boolean lowerCase) {
        StringBuilder buf = new StringBuilder();
        numberToRoman(number, lowerCase, buf);

        return buf.toString();
    }

    /**
     * Greedily subtracts the largest value that fits: 1994 gives M, CM, XC and IV, that is
     * "MCMXCIV". There is no upper limit, so 4000 yields "MMMM"; zero and negatives are written in
     * decimal.
     */
    public static void numberToRoman(int number, boolean lowerCase, StringBuilder buf) {
        if (number <= 0) {
            buf.append(Integer.toString(number));
            return;
        }

        String[] letters = lowerCase ? ROMAN_LOWER_CASE_LETTERS :
                                       ROMAN_UPPER_CASE_LETTERS;

        for (int i = 0; i < ROMAN_SPECIAL_NUMBERS.length; ++i) {
            while (number >= ROMAN_SPECIAL_NUMBERS[i]) {
                buf.append(letters[i]);
                number -= ROMAN_SPECIAL_NUMBERS[i];
            }
        }
    }

    /**
     * Only looks at a head child of the root and a title child of that head, both in the XHTML
     * namespace; returns null when either is missing.
     */
    public static Element getPageTitle(Document doc) {
        Element title = null;

        Element root = doc.getDocumentElement();

        Element head = DOMUtil.getChildElementByName(root, "http://www.w3.org/1999/xhtml", "head");
        if (head != null) {
            title = DOMUtil.getChildElementByName(head, "http://www.w3.org/1999/xhtml", "title");
        }

        return title;
    }

    public static String getPageTitleText(Document doc) {
        String text = null;

        Element title = getPageTitle(doc);

        if (title != null) {
            text = title.getTextContent();
            if (text != null) {
                text = XMLText.collapseWhiteSpace(text);
            }
        }

        return text;
    }

    /**
     * Any existing label is removed first, so an empty labelText just clears the label.
     * labelFormat must contain "%{N}": the text before it, a role-number span holding labelText,
     * and the text after it go into a role-label span. "Chapter %{N}. " with "3" gives "Chapter ",
     * a span with 3, and ". ". Without "%{N}" no label is added.
     */
    public static void addLabel(boolean replaceContent,
                                String labelFormat, String labelText,
                                String cssClass, Element parentElem,
                                Document doc) {

        removeLabel(parentElem);

        if (labelText == null || labelText.length() == 0) {
            return;
        }

        Element numberElem = null;
        if (labelText.length() > 0) {
            final String NUMBER_CLASS = "role-number";

            numberElem = doc.createElementNS(
                "http://www.w3.org/1999/xhtml", "html:span");
            numberElem.setAttributeNS(null, "class", NUMBER_CLASS);
            numberElem.appendChild(doc.createTextNode(labelText));
        }

        String prefix = null;
        String suffix = null;

        int pos = labelFormat.indexOf("%{N}");
        if (pos < 0) {
            return;
        }

        if (pos > 0) {
            prefix = labelFormat.substring(0, pos);
        }

        pos += 4;
        if (pos < labelFormat.length()) {
            suffix = labelFormat.substring(pos);
        }

        // With replaceContent set, cssClass is ignored; otherwise the cssClass string is appended
        // to the suffix text.
        if (replaceContent) {
            cssClass = null;
        }

        if (suffix == null) {
            suffix = cssClass;
        } else if (cssClass != null) {
            suffix += cssClass;
        }

        final String LABEL_CLASS = "role-label";

        Element labelElem = doc.createElementNS(
            "http://www.w3.org/1999/xhtml", "html:span");
        labelElem.setAttributeNS(null, "class", LABEL_CLASS); 

        if (prefix != null) {
            labelElem.appendChild(doc.createTextNode(prefix));
        }
        if (numberElem != null) {
            labelElem.appendChild(numberElem);
        }
        if (suffix != null) {
            labelElem.appendChild(doc.createTextNode(suffix));
        }

        // The label either becomes the sole child or is inserted before the existing first child,
        // which is where removeLabel looks for it.
        if (replaceContent) {
            removeAllChildren(parentElem);
            parentElem.appendChild(labelElem);
        } else {
            parentElem.insertBefore(labelElem, parentElem.getFirstChild());
        }
    }

    /**
     * Removes the first child element only when it is an XHTML span whose first role token is
     * "role-label", matching what addLabel inserts.
     */
    private static void removeLabel(Element parentElem) {
        final String LABEL_CLASS = "role-label";

        Element firstChild = DOMUtil.getNthChildElement(parentElem, 0);
        if (firstChild != null &&
            DOMUtil.hasName(firstChild, "http://www.w3.org/1999/xhtml", "span") &&
            LABEL_CLASS.equals(getRole(firstChild))) {

            parentElem.removeChild(firstChild);
        }
    }

}
