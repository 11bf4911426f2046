/*
 * Demotes the selected blocks one list level, in two steps that share state through fields.
 * prepare looks up the document's ListItemSpec, fills info with the selection range through
 * getSelectionInfo, and checks that the edit is allowed. doExecute reads those fields, so it needs
 * a prior successful prepare. Selected list items are unwrapped and moved into the preceding item.
 * Other blocks are wrapped into new items and joined to an adjacent list or to a new one. The
 * demoted items are then selected, and info is cleared.
 */
package com.obdelio.xmleditapp.cmd.edit;

import com.obdelio.util.ArrayUtil;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.view.DocumentView;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Demote the blocks selected by the current text selection to the next list
 * level.
 */
public final class DemoteListItem extends RecordableCommand
{
    /**
     * Set by prepare and read by doExecute; null until prepare finds a ListItemSpec for the
     * document.
     */
    private ListItemSpec listItemSpec;
    /**
     * Holds the selected sibling range and whether it consists of list items; cleared whenever
     * prepare refuses and at the end of doExecute.
     */
    private ListItemSpec.SelectionInfo info;

    public DemoteListItem()
    {
        info = new ListItemSpec.SelectionInfo();
    }

    public boolean
    prepare(DocumentView dpart, String viewName, int direction, int flags)
    {
        Document document = dpart.getDocument();
        if (document == null)
            return false;

        listItemSpec = ListItemSpec.get(document);
        if (listItemSpec == null)
            return false;

        if (!listItemSpec.getSelectionInfo(dpart, info))
            return false;

        Element parent = info.firstNode.getParentElement();

        // Plain blocks will be wrapped into a list, so the parent must accept the list mockup in
        // place of the range.
        if (!info.isListItem) {
            ElementEditor editor = dpart.getElementEditor();
            // Points the editor at the parent before canReplace checks the firstNode..lastNode
            // range against it.
            editor.editElement(parent);

            if (!editor.canReplace(info.firstNode, info.lastNode,
                                   listItemSpec.getListMockup())) {
                info.clear();
                return false;
            }

            // Each selected node must be allowed inside a list item.
            for (Node node=info.firstNode; node != null; node=node.getNextSibling()) {
                if (!listItemSpec.isValidListItemChild(node)) {
                    info.clear();
                    return false;
                }

                // The range runs over siblings from firstNode up to and including lastNode.
                if (node == info.lastNode)
                    break;
            }

        } else {
            // A list item.

            if (!parent.isEditable()) {
                info.clear();
                return false;
            }

            // Previous sibling must exist and must be a list item.
            Node previous = info.firstNode.getPreviousSibling();
            // The previous sibling will receive the demoted content, and doExecute casts it to
            // Element, so it must be an editable element named in itemNames.
            if (previous == null ||
                !previous.isEditable() ||
                previous.getType() != Node.Type.ELEMENT ||
                ArrayUtil.find(listItemSpec.itemNames,
                               ((Element) previous).getName()) < 0) {
                info.clear();
                return false;
            }
        }

        return true;
    }

    protected Object
    doExecute(DocumentView dpart, String viewName, int direction, int flags)
    {
        MarkManager mgr = dpart.getMarkManager();
        mgr.beginMark();

        Document document = dpart.getDocument();
        document.beginEdit();

        Node firstItem, lastItem;

        if (info.isListItem) {
            Element parent = info.firstNode.getParentElement();
            Element previous = (Element) info.firstNode.getPreviousSibling();

            ArrayList nodes = new ArrayList();
            ArrayList boundaries = new ArrayList();

            Node node = info.firstNode;
            while (node != null) {
                // The next sibling is taken before the node is detached from the parent.
                Node next = node.getNextSibling();

                parent.removeChild(node);

                // Index in nodes where this item's unwrapped content begins, which addItemBoundary
                // records so the item boundaries can be kept.
                int i = nodes.size();
                listItemSpec.unwrapListItem((Element) node, nodes);
                ListItemSpec.addItemBoundary(nodes, i, boundaries);

                if (node == info.lastNode)
                    break;

                node = next;
            }

            // Enforce new list item boundaries.
            ListItemSpec.saveItemBoundaries(document, nodes, boundaries);

            // Now append these demoted items to this list.
            for (Object item : nodes)
                previous.appendChild((Node) item);

            // The first and last moved nodes become the bounds of the new selection.
            firstItem = (Node) nodes.get(0);
            lastItem = (Node) nodes.get(nodes.size() - 1);

        } else {
            Element parent = info.firstNode.getParentElement();
            Node previous = info.firstNode.getPreviousSibling();
            Node next = info.lastNode.getNextSibling();

            Element[] items = listItemSpec.createListItems(document,
                                                           info.firstNode,
                                                           info.lastNode);

            // Three cases are possible. If an editable list comes right before the range, the
            // items are appended to it. Otherwise, if an editable list follows, they are prepended
            // to it. Otherwise a new list replaces the range. For example, blocks between list L1
            // and list L2 are appended to L1, and L2 is then merged in.
            if (previous != null &&
                previous.isEditable() &&
                listItemSpec.isList(previous)) {
                // (List|Sequence|Block)+ Item+ (List|Sequence|Block)*

                ListItemSpec.removeChildRange(parent, info.firstNode, info.lastNode);

                Element list = (Element) previous;

                // Append all items to the previous list.
                for (Element item : items)
                    list.appendChild(item);

                // (List|Sequence|Block)+ Item+
                if (next != null &&
                    next.isEditable() &&
                    listItemSpec.isList(next)) {
                    // The lists on both sides now touch, so the following list is folded into this
                    // one if the two match.
                    mergeLists(list, (Element) next);
                }

            } else if (next != null &&
                       next.isEditable() &&
                       listItemSpec.isList(next)) {
                // (List|Sequence|Block)* Item+ (List|Sequence|Block)+

                ListItemSpec.removeChildRange(parent, info.firstNode, info.lastNode);

                Element list = (Element) next;
                // Prepend all items to the next list.
                Node node = list.getFirstChild();
                // Each item is inserted relative to the list's original first child, which stays
                // fixed, so the items keep their selection order.
                for (Element item : items)
                    list.insertChild(node, item);

            } else {
                // (List|Sequence|Block)* Item+ (List|Sequence|Block)*

                // Create a new list.
                String name = listItemSpec.lookupListName(parent);
                // The list element name comes from lookupListName for this parent.
                Element list = new Element(name);

                for (Element item : items)
                    list.appendChild(item);

                // Insert this new list.
                ListItemSpec.replaceChildRange(parent, info.firstNode,
                                               info.lastNode, list);

            }

            // Here the new item elements themselves are the selection bounds.
            firstItem = items[0];
            lastItem = items[items.length - 1];
        }

        document.endEdit();

        // Labels the undo entry for the edits made between beginEdit and endEdit.
        dpart.describeUndo(Msg.msg("demoteListItem"));

        // Select the demoted items.

        mgr.remove("MARK");

        // SELECTED2 marks the end of a multi-item selection; with one item it is removed so no
        // stale end remains.
        if (firstItem != lastItem) {
            mgr.set("SELECTED2", lastItem);
        } else {
            mgr.remove("SELECTED2");
        }

        mgr.set("SELECTED", firstItem);

        dpart.moveDotInto(firstItem);

        mgr.endMark();

        // Resets the shared selection state so the next run starts from a fresh prepare.
        info.clear();

        return null;
    }

    /**
     * Merges list2 into list1, then removes list2 from its parent. It acts only when the names are
     * the same reference, compared with != rather than equals, and, if either list has attributes,
     * only when sameAttributes holds. Each child of list2 is copied into list1 before list2 is
     * removed.
     */
    private static void
    mergeLists(Element list1, Element list2)
    {
        if (list2.getName() != list1.getName())
            return;

        // Attributes are compared when either list has some.
        if (list2.getAttributeCount() > 0 || list1.getAttributeCount() > 0) {
            if (!sameAttributes(list1, list2))
                return;
        }

        for (Node node=list2.getFirstChild(); node != null; node=node.getNextSibling()) {
            list1.appendChild(node.copy());
        }

        list2.getParent().removeChild(list2);
    }

    /**
     * Returns true when both elements have the same attribute count and every attribute of e1 has
     * an equal value under the same name in e2. For example, {a=1} against {a=1} gives true, while
     * {a=1} against {a=2} gives false.
     */
    private static boolean
    sameAttributes(Element e1, Element e2)
    {
        int count1 = e1.getAttributeCount();
        if (count1 != e2.getAttributeCount())
            return false;

        if (count1 > 0) {
            Iterator iter = e1.getAttributes();
            while (iter.hasNext()) {
                Attribute attr = (Attribute) iter.next();
                if (!attr.value.equals(e2.getAttribute(attr.name)))
                    return false;
            }
        }

        return true;
    }
}
