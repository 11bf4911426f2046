/*
 * Moves the selected list items, or a run of continuation paragraphs, one level up. prepare fills
 * the shared SelectionInfo and checks editability. doExecute either unwraps the selected items
 * into the list's parent, splitting the list around them, or turns the paragraphs from the first
 * selected one to the end of their item into new items after that item. Every change happens
 * inside one document edit and one mark batch, and info is cleared afterwards.
 */
package com.obdelio.xmleditapp.cmd.edit;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.view.DocumentView;

import java.util.ArrayList;

/**
 * Command <em>promote-list-item</em>.
 *
 */
public final class PromoteListItem extends RecordableCommand
{
    public PromoteListItem()
    {
        info = new ListItemSpec.SelectionInfo();
    }

    public boolean prepare(DocumentView view, String parameter, 
                           int x, int y)
    {
        Document doc = view.getDocument();
        if (doc == null) return false;

        listItemSpec = ListItemSpec.get(doc);
        if (listItemSpec == null) return false;

        // The first node's parent and grandparent must both be editable; on the checks below info
        // is cleared before returning false.
        if (! listItemSpec.getSelectionInfo(view, info))
            return false;

        Element parentElement = info.firstNode.getParentElement();
        Element grandParentElement = parentElement.getParentElement();

        // What if the selection is neither made of list items or
        // continuation paragraphs?
        if (! (info.isListItem || 
               info.isContinuationParagraph)) {
            info.clear();
            return false;
        }

        if (! (parentElement.isEditable() &&
               grandParentElement != null && grandParentElement.isEditable())) {
            info.clear();
            return false;
        }

        return true;
    }

    protected Object doExecute(DocumentView view, String parameter, 
                               int x, int y)
    {
        MarkManager markManager = view.getMarkManager();
        markManager.beginMark();

        Document doc = view.getDocument();
        doc.beginEdit();

        Node nodes[] = new Node[2];

        if (info.isListItem) {
            ArrayList<Node> newItemChildren = new ArrayList<Node>();

            ArrayList boundaries = new ArrayList();

            Node node = info.firstNode, next;
            // next is read before the item is unwrapped, so the walk does not depend on node's
            // links after unwrapListItem. count records where this item's content starts in
            // newItemChildren, for its boundary.
            while (node != null) {
                next = node.getNextSibling();

                int count = newItemChildren.size();

                listItemSpec.unwrapListItem((Element) node, newItemChildren);

                ListItemSpec.addItemBoundary(newItemChildren, count, boundaries);

                if (node == info.lastNode)
                    break;

                node = next;
            }

            ListItemSpec.saveItemBoundaries(doc, newItemChildren, boundaries);

            Element parentElement = info.firstNode.getParentElement();
            Element grandParentElement = parentElement.getParentElement();

            // right is the grandparent child before which the unwrapped content goes.
            Node right = splitList(parentElement, info.firstNode, info.lastNode, 
                                   listItemSpec);

            for (Node child : newItemChildren)
                grandParentElement.insertChild(right, child);

            nodes[0] = newItemChildren.get(0);
            nodes[1] = newItemChildren.get(newItemChildren.size() - 1);
        } else {
            // info.isContinuationParagraph is true hereafter.

            Element listItem = info.firstNode.getParentElement();
            // Promote everything up to the end of listItem.
            info.lastNode = listItem.getLastChild();

            Element listElems[] =
                listItemSpec.createListItems(doc, info.firstNode, info.lastNode);

            ListItemSpec.removeChildRange(listItem, info.firstNode, info.lastNode);

            Element parentElement = listItem.getParentElement();
            // Inserting each new item before listItem's old next sibling places them right after
            // listItem, in order.
            Node right = listItem.getNextSibling();

            for (Element listElem : listElems)
                parentElement.insertChild(right, listElem);

            nodes[0] = listElems[0];
            nodes[1] = listElems[listElems.length - 1];
        }

        doc.endEdit();
        view.describeUndo(Msg.msg("promoteListItem"));

        markManager.remove("MARK");

        // A single resulting node gets only SELECTED; otherwise SELECTED2 marks the last one so
        // the whole range is selected.
        if (nodes[0] == nodes[1])
            markManager.remove("SELECTED2");
        else
            markManager.set("SELECTED2", nodes[1]);

        markManager.set("SELECTED", nodes[0]);

        view.moveDotInto(nodes[0]);

        markManager.endMark();

        info.clear();

        return null;
    }

    // Returns the node that should be used for inserting a new child under
    // grandParentElement.
    private static Node splitList(Element listElement, Node firstNode, 
                                  Node lastNode, ListItemSpec listItemSpec)
    {
        // With items A B C D E and B..C selected, left is A and right is D. Copies of D and E go
        // into a new list after the original, A stays, and the new list is returned, so the
        // content lands between the two lists. With nothing on the left the list itself is
        // returned. With nothing on the right its next sibling is returned. If every item is
        // selected, the list is removed.
        Element grandParentElement = listElement.getParentElement();

        Node left = firstNode.getPreviousSibling();
        Node right = lastNode.getNextSibling();

        Node result;

        if (left == null) {
            if (right == null) {
                result = listElement.getNextSibling();// empty list

                grandParentElement.removeChild(listElement);
            } else {
                result = listElement;

                // Remove list items [firstNode, lastNode].
                ListItemSpec.removeChildRange(listElement, firstNode, lastNode);

                listItemSpec.ensureContainsAnItem(listElement, true);
            }

        } else {
            if (right == null) {
                result = listElement.getNextSibling();

                // Remove list items [firstNode, lastNode].
                ListItemSpec.removeChildRange(listElement, firstNode, lastNode);

                listItemSpec.ensureContainsAnItem(listElement, false);
            } else {
                // Split list. Put the right part into newListElement.
                Element newListElement = new Element(listElement.getName());

                Node node = right;
                while (node != null) {
                    newListElement.appendChild(node.copy());
                    node = node.getNextSibling();
                }

                grandParentElement.insertChild(
                    listElement.getNextSibling(), newListElement);

                result = newListElement;

                // Remove right part of list.
                ListItemSpec.removeChildRange(
                    listElement, firstNode, listElement.getLastChild());

                listItemSpec.ensureContainsAnItem(listElement, false);
                listItemSpec.ensureContainsAnItem(newListElement, true);
            }
        }

        return result;
    }

    /**
     * Set by prepare and used by doExecute; info is cleared at the end of each execution.
     */
    private ListItemSpec listItemSpec;
    private ListItemSpec.SelectionInfo info;
}
