package com.obdelio.xmledit.cmd.xsearch;

import com.obdelio.guiutil.ShowStatus;
import com.obdelio.util.StringUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.regex.Matcher;

/**
 * Finds, in the document of a view, the elements matching a
 * {@link SearchReplaceInfo} and applies to them the replacements it
 * specifies.
 * <p>
 * Elements are searched in document order (or in reverse document order),
 * starting after the selected node, else after (or, backwards, from) the
 * element containing the caret, else from the start (or the end) of the
 * document. The element found is selected.
 * <p>
 * An element matches if its name is matched by <code>searchName</code>, if
 * it has an attribute matched by <code>searchAttrName</code> whose value
 * passes the <code>searchAttrOp</code> test, and, when
 * <code>searchText</code> is set, if it contains only text passing the
 * <code>searchTextOp</code> test (any non-empty text without a test). Unset
 * criteria are ignored.
 */
final class SearchReplaceHelper
{
    /**
     * The view whose document is searched and whose marks give the starting point and receive the
     * selection.
     */
    private final DocumentView docView;

    public SearchReplaceHelper(DocumentView docView)
    {
        this.docView = docView;
    }

    // -----------------------------------------------------------------------
    // Find
    // -----------------------------------------------------------------------

    /**
     * Selects the next element matching <code>info</code>. Returns false
     * (and reports it in the status bar) if there is no such element.
     */
    public boolean find(SearchReplaceInfo info, boolean backwards)
    {
        Element found = findFromMarks(info, backwards);
        if (found == null) {
            notFound();
            return false;
        }

        select(found);
        return true;
    }

    /**
     * Returns null when the view has no document or no root element. A selected node is skipped,
     * with a non-element node standing for its parent element. Forwards from a caret, the search
     * starts with the first child element of the caret's element.
     */
    private Element findFromMarks(SearchReplaceInfo info, boolean backwards)
    {
        Document doc = docView.getDocument();
        if (doc == null) {
            return null;
        }

        Element root = doc.getRootElement();
        if (root == null) {
            return null;
        }

        Element element;
        MarkManager markManager = docView.getMarkManager();
        NodeMark selected = markManager.getSelected();
        TextLocation dot = markManager.getDot();

        if (selected != null) {
            element = toElement(selected.getNode());
            // A selected node with no parent element leaves nothing to start from, so nothing is
            // found.
            element = (element == null) ? null : step(element, backwards);
        } else if (dot != null) {
            // The element containing the caret starts before the caret, so it
            // is a candidate when searching backwards only.
            element = dot.getTextNode().getParentElement();
            if (element != null && !backwards) {
                element = next(element);
            }
        } else {
            // With no marks, forwards starts at the root and backwards at the last element in
            // document order.
            element = backwards ? lastDescendant(root) : root;
        }

        return findFrom(info, element, backwards);
    }

    /**
     * The starting element is itself a candidate. A null start returns null.
     */
    private static Element findFrom(SearchReplaceInfo info, Element element,
                                    boolean backwards)
    {
        while (element != null && !matches(info, element)) {
            element = step(element, backwards);
        }
        return element;
    }

    // -----------------------------------------------------------------------
    // Replace
    // -----------------------------------------------------------------------

    /**
     * If the selected element matches <code>info</code>, applies the
     * replacements to it. Then selects the next matching element, if any,
     * and stores in <code>selected[0]</code> whether one was selected.
     * Returns true if a replacement was made or if a matching element was
     * selected.
     */
    public boolean replace(SearchReplaceInfo info, boolean backwards,
                           boolean[] selected)
    {
        // Cleared first so that callers read false on every path where nothing gets selected.
        selected[0] = false;

        boolean replaced = false;
        Element current = getSelectedElement();
        // Only a selected element is replaced. A selected text node gives null, so the call then
        // only searches.
        if (current != null && matches(info, current)) {
            Document doc = current.getDocument();
            // beginEdit and endEdit group the changes into one undoable edit. The finally block
            // still closes the edit if a replacement throws.
            doc.beginEdit();
            try {
                replaced = replace(info, current);
            } finally {
                doc.endEdit();
            }

            if (replaced) {
                docView.describeUndo(Msg.msg("SRH.replace"));
            }
        }

        // The next match is searched from the current marks, whether or not a replacement was
        // made.
        Element found = findFromMarks(info, backwards);
        if (found != null) {
            select(found);
            selected[0] = true;
        } else if (!replaced) {
            notFound();
        }

        return replaced || selected[0];
    }

    /**
     * Applies the replacements to the selected element, if it matches
     * <code>info</code>, and to all the matching elements which follow it
     * (precede it, backwards), in one undoable edit. The last matching
     * element is then selected and <code>selected[0]</code> tells whether
     * there was one. Returns true if a replacement was made.
     */
    public boolean replaceAll(SearchReplaceInfo info, boolean backwards,
                              boolean[] selected)
    {
        selected[0] = false;

        // If the selection is not a matching element, the first match after the marks is used
        // instead.
        Element first = getSelectedElement();
        if (first == null || !matches(info, first)) {
            first = findFromMarks(info, backwards);
        }

        if (first == null) {
            notFound();
            return false;
        }

        // Matches are all collected before anything is changed: a
        // replacement may make an element match or stop matching.
        ArrayList<Element> list = new ArrayList<Element>();
        // Each further match is searched from the element after the previous one, so the list
        // follows the search direction.
        for (Element e = first; e != null;
             e = findFrom(info, step(e, backwards), backwards)) {
            list.add(e);
        }

        int count = 0;
        Document doc = first.getDocument();
        doc.beginEdit();
        try {
            for (Element e : list) {
                if (replace(info, e)) {
                    ++count;
                }
            }
        } finally {
            doc.endEdit();
        }

        // Count is the number of elements actually changed. Non-editable or unchanged matches are
        // not counted.
        if (count > 0) {
            docView.describeUndo(Msg.msg("SRH.replaceAll"));
        }

        // The list cannot be empty because first is not null. The last match is selected even when
        // nothing changed.
        select(list.get(list.size() - 1));
        selected[0] = true;

        ShowStatus.showStatus(docView.getPanel(),
                              Msg.msg("SRH.replacedCount", count));

        return count > 0;
    }

    /**
     * Applies to <code>element</code> the replacements specified by
     * <code>info</code>. Elements which are not editable are left alone.
     * Returns true if <code>element</code> has been changed.
     */
    private static boolean replace(SearchReplaceInfo info, Element element)
    {
        // A non-editable element keeps its name, its attributes and its text.
        if (!element.isEditable()) {
            return false;
        }

        boolean changed = false;

        if (info.replaceName != null && element.getName() != info.replaceName) {
            element.setName(info.replaceName);
            changed = true;
        }

        // Replacing attribute values applies to the searched attributes.
        if (info.replaceAttrOp != null && info.searchAttrName != null) {
            // The same test as in matching picks the attributes, so only attributes that can make
            // the element match are changed.
            for (Attribute attr : element.getAllAttributes()) {
                if (!attributeMatches(info, attr)) {
                    continue;
                }

                switch (info.replaceAttrOp) {
                case REPLACE:
                case PUT:
                {
                    // PUT sets the whole value. REPLACE rewrites only the part tested by
                    // searchAttrOp.
                    String value = (info.replaceAttrOp == ReplaceOp.PUT) ?
                        info.replaceAttrValue :
                        replaceValue(info.searchAttrOp, info.searchAttrValue,
                                     info.searchAttrMatcher, attr.value,
                                     info.replaceAttrValue);
                    // An equal value is not written, so an unchanged element does not count as
                    // changed.
                    if (!value.equals(attr.value)) {
                        element.putAttribute(attr.name, value);
                        changed = true;
                    }
                    break;
                }
                case REMOVE:
                    element.removeAttribute(attr.name);
                    changed = true;
                    break;
                }
            }
        }

        // The edited attribute does not depend on the search criteria. It is applied to every
        // element that is replaced.
        if (info.editAttrName != null && info.editAttrOp != null) {
            switch (info.editAttrOp) {
            case PUT:
                // PUT requires a non-null editAttrValue. A missing attribute gives null here, so
                // the value is put.
                if (!info.editAttrValue.equals(
                        element.getAttribute(info.editAttrName))) {
                    element.putAttribute(info.editAttrName, info.editAttrValue);
                    changed = true;
                }
                break;
            case REMOVE:
                // Removing an absent attribute is not counted as a change.
                if (element.removeAttribute(info.editAttrName) != null) {
                    changed = true;
                }
                break;
            }
        }

        // Only an element containing no child elements has a text which may
        // be replaced.
        String text;
        if (info.replaceTextOp != null && (text = element.getText()) != null) {
            switch (info.replaceTextOp) {
            case REPLACE:
            case PUT:
            {
                String value = (info.replaceTextOp == ReplaceOp.PUT) ?
                    info.replaceTextValue :
                    replaceValue(info.searchTextOp, info.searchTextValue,
                                 info.searchTextMatcher, text,
                                 info.replaceTextValue);
                if (!value.equals(text)) {
                    // When setText returns false, forceText still applies the value.
                    if (!element.setText(value)) {
                        element.forceText(value);
                    }
                    changed = true;
                }
                break;
            }
            case REMOVE:
            {
                // Only direct text children are removed. The next sibling is read before
                // removeChild, so the walk does not rely on a detached node.
                Node child = element.getFirstChild();
                while (child != null) {
                    Node next = child.getNextSibling();
                    if (child.getType() == Node.Type.TEXT) {
                        element.removeChild(child);
                        changed = true;
                    }
                    child = next;
                }
                break;
            }
            }
        }

        return changed;
    }

    /**
     * Returns <code>value</code> where what is tested by <code>op</code>
     * (<code>searched</code> or the matches of <code>matcher</code>) is
     * replaced by <code>replacement</code>. Without a test, the whole value
     * is replaced. A MATCHES replacement may refer to the groups of the
     * regular expression ("$1").
     */
    private static String replaceValue(SearchOp op, String searched,
                                       Matcher matcher, String value,
                                       String replacement)
    {
        // With no test, the whole value is replaced.
        if (op == null) {
            return replacement;
        }

        switch (op) {
        case CONTAINS:
            return StringUtil.replaceAll(value, searched, replacement);

        case CONTAINS_ITEM:
        {
            StringBuilder buffer = new StringBuilder();
            // Items equal to the searched one are replaced, and empty items are dropped. For
            // example, "a b c" with searched "b" and replacement "" gives "a c".
            for (String item : XMLText.splitList(value)) {
                if (item.equals(searched)) {
                    item = replacement;
                }

                if (item.length() > 0) {
                    if (buffer.length() > 0) {
                        buffer.append(' ');
                    }
                    buffer.append(item);
                }
            }
            return buffer.toString();
        }

        case MATCHES:
            // The shared matcher is reset to each value. In the replacement, "$" and "\" follow
            // the Matcher.replaceAll syntax.
            return matcher.reset(value).replaceAll(replacement);

        // An EQUALS match covers the whole value, so the whole value is replaced.
        case EQUALS:
        default:
            return replacement;
        }
    }

    // -----------------------------------------------------------------------
    // Matching
    // -----------------------------------------------------------------------

    private static boolean matches(SearchReplaceInfo info, Element element)
    {
        // Each null criterion accepts every element.
        if (info.searchName != null &&
            !info.searchName.matches(element.getName())) {
            return false;
        }

        if (info.searchAttrName != null) {
            boolean found = false;
            for (Attribute attr : element.getAllAttributes()) {
                if (attributeMatches(info, attr)) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                return false;
            }
        }

        if (info.searchText) {
            String text = element.getText();
            // An element with child elements has no text (see replace), so it cannot match a text
            // search.
            if (text == null) {
                return false;
            }

            if (info.searchTextOp == null) {
                return text.length() > 0;
            }

            return test(info.searchTextOp, info.searchTextValue,
                        info.searchTextMatcher, text);
        }

        return true;
    }

    private static boolean attributeMatches(SearchReplaceInfo info,
                                            Attribute attr)
    {
        // Requires searchAttrName to be non-null. Both callers check this first.
        return info.searchAttrName.matches(attr.name) &&
            (info.searchAttrOp == null ||
             test(info.searchAttrOp, info.searchAttrValue,
                  info.searchAttrMatcher, attr.value));
    }

    /**
     * EQUALS: same string; CONTAINS: contains the substring; CONTAINS_ITEM:
     * one of the whitespace-separated items is the searched one; MATCHES:
     * the regular expression is found in the value.
     */
    private static boolean test(SearchOp op, String searched, Matcher matcher,
                                String value)
    {
        switch (op) {
        case EQUALS:
            return value.equals(searched);

        case CONTAINS:
            // An empty searched string matches every value, because indexOf("") is 0.
            return value.indexOf(searched) >= 0;

        case CONTAINS_ITEM:
            for (String item : XMLText.splitList(value)) {
                if (item.equals(searched)) {
                    return true;
                }
            }
            return false;

        case MATCHES:
        default:
            // find accepts a match anywhere in the value. For example, pattern "b" matches "abc".
            return matcher.reset(value).find();
        }
    }

    // -----------------------------------------------------------------------
    // Document order
    // -----------------------------------------------------------------------

    private static Element step(Element element, boolean backwards)
    {
        return backwards ? previous(element) : next(element);
    }

    /**
     * Preorder. The first child element is visited first, else the next sibling of the nearest
     * ancestor that has one. After the last element, null is returned.
     */
    private static Element next(Element element)
    {
        Element child = element.getFirstChildElement();
        if (child != null) {
            return child;
        }

        while (element != null) {
            Element sibling = element.getNextElement();
            if (sibling != null) {
                return sibling;
            }

            element = element.getParentElement();
        }

        return null;
    }

    /**
     * Reverse preorder. This is the last descendant of the previous sibling, else the parent. The
     * root gives null.
     */
    private static Element previous(Element element)
    {
        Element sibling = element.getPreviousElement();
        if (sibling != null) {
            return lastDescendant(sibling);
        }

        return element.getParentElement();
    }

    /**
     * Returns the element itself when it has no child elements.
     */
    private static Element lastDescendant(Element element)
    {
        Element child;
        while ((child = element.getLastChildElement()) != null) {
            element = child;
        }
        return element;
    }

    // -----------------------------------------------------------------------
    // Selection
    // -----------------------------------------------------------------------

    private Element getSelectedElement()
    {
        NodeMark selected = docView.getMarkManager().getSelected();
        if (selected == null) {
            return null;
        }

        // Unlike toElement, a non-element selection is not mapped to its parent, so no replacement
        // is made through it.
        Node node = selected.getNode();
        return (node.getType() == Node.Type.ELEMENT) ? (Element) node : null;
    }

    private static Element toElement(Node node)
    {
        return (node.getType() == Node.Type.ELEMENT) ?
            (Element) node : node.getParentElement();
    }

    private void select(Element element)
    {
        docView.selectNode(element);
        // The view is expanded before the rectangle is computed. A null rectangle means no
        // scrolling.
        docView.ensureViewIsExpanded(element);

        Rectangle r = docView.modelToView(element);
        if (r != null) {
            docView.makeRectangleVisible(r);
        }
    }

    private void notFound()
    {
        ShowStatus.showStatus(docView.getPanel(), Msg.msg("SRH.notFound"));
    }
}
