/*
 * Demotes the selection by one list level. prepare checks that the document has a list-item spec,
 * fills the shared info object from the selection and decides whether the command can run.
 * doExecute then rewrites the tree from that same info. Selected list items are unwrapped into the
 * preceding sibling item; other nodes are wrapped into new items and placed in an adjacent list or
 * a new one. doExecute uses listItemSpec and info as prepare left them, without checking them
 * again, and clears info when it finishes.
 */
package com.obdelio.xmleditapp.cmd.edit;

import com.obdelio.util.ArrayUtil;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.view.DocumentView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DemoteListItem extends RecordableCommand
{
    private ListItemSpec listItemSpec; // initialized by prepare().
    
    /**
     * Carries the selection from prepare to doExecute; it is cleared on each failing path after
     * getSelectionInfo has filled it, and at the end of doExecute.
     */
    private ListItemSpec.SelectionInfo info = new ListItemSpec.SelectionInfo();

    public DemoteListItem()
    {}

    @Override public boolean prepare(DocumentView view, String parameter, 
            int x, int y)
    {
        Document document = view.getDocument();
        if(document == null)
            return false;

        listItemSpec = ListItemSpec.get(document);
        if(listItemSpec == null)
            return false;

        if(! listItemSpec.getSelectionInfo(view, info)) // sets info.
            return false;
        
        // For a selection of list items this parent is the list itself; otherwise it is the
        // element that will receive the new list.
        Element parent = info.firstNode.getParentElement();
        boolean executable;

        if(! info.isListItem)
        {
            // Non-item nodes can be demoted only if the element editor accepts replacing the range
            // from firstNode to lastNode with the spec's list mockup.
            ElementEditor elementEditor = view.getElementEditor();
            elementEditor.editElement(parent);
            executable = elementEditor.canReplace(info.firstNode,
                    info.lastNode, listItemSpec.getListMockup());
        }
        else
        {
            if(! parent.isEditable())
            {
                info.clear();
                return false;
            }
            
            // Items are appended into their previous sibling, so that sibling must be an editable
            // element whose name appears in itemNames.
            Node node = info.firstNode.getPreviousSibling();
            
            executable = node != null && node.isEditable() && 
                node.getType() == Node.Type.ELEMENT &&
                ArrayUtil.find(
                        listItemSpec.itemNames, ((Element) node).getName()) >= 0;
        }

        if(! executable)
        {
            info.clear();
            return false;
        }

        // Only nodes which are not yet list items need to be checked.
        if(! info.isListItem)
        {
            // Walks forward from firstNode and stops at lastNode; every node in between must be a
            // valid list-item child, or nothing is done.
            for(Node node = info.firstNode; node != null; 
                node = node.getNextSibling())
            {
                if(! listItemSpec.isValidListItemChild(node))
                {
                    info.clear();
                    return false;
                }

                if(node == info.lastNode)
                    break;
            }
        }

        return true;
    }

    @Override protected Object doExecute(DocumentView view, String param, 
            int x, int y)
    {
        MarkManager markManager = view.getMarkManager();

        markManager.beginMark();
        
        Document document = view.getDocument();
        document.beginEdit();
        
        Node firstNode;
        Node lastNode;
        
        if(info.isListItem)
        {
            // 1. Save list items.
            
            Element list = info.firstNode.getParentElement();
            // prepare has already checked that this sibling is an editable item element, so the
            // cast holds.
            Element par = (Element) info.firstNode.getPreviousSibling();
            
            ArrayList<Node> items = new ArrayList<Node>();
            ArrayList<Boolean> boundaries = new ArrayList<Boolean>();
            
            Node node = info.firstNode;
            while(node != null)
            {
                // The next sibling is read before removeChild, because the node is detached from
                // the list afterwards.
                Node sibling = node.getNextSibling();
                
                list.removeChild(node);
                
                // first marks where this item's unwrapped content starts in items. For example, if
                // item A unwraps into 2 nodes and item B into 1, first is 0 for A and 2 for B, and
                // addItemBoundary records the boundary between them.
                int first = items.size();
                listItemSpec.unwrapListItem((Element) node, items);                
                ListItemSpec.addItemBoundary(items, first, boundaries);
                
                if(node == info.lastNode)
                    break;

                node = sibling;
            }
            
            // The recorded boundaries are stored with the document before the unwrapped nodes move
            // into the previous item.
            ListItemSpec.saveItemBoundaries(document, items, boundaries);
            
            for(Node it : items)
                par.appendChild(it);
            
            // Post execute stuff.
            
            firstNode = items.get(0);
            lastNode = items.get(items.size() - 1);
        }
        else
        {        
            Element parent = info.firstNode.getParentElement();
            // Both neighbours are read before the range is removed, so the code still knows what
            // surrounded the selection.
            Node prevSibling = info.firstNode.getPreviousSibling();
            Node nextSibling = info.lastNode.getNextSibling();
    
            Element[] items = listItemSpec.createListItems(
                    document, info.firstNode, info.lastNode);
    
            // There are three cases: append to a list just before the range, prepend to a list
            // just after it, or build a new list in place of the range.
            if(prevSibling != null && prevSibling.isEditable() && 
                    listItemSpec.isList(prevSibling))
            {
                ListItemSpec.removeChildRange(parent, info.firstNode, 
                        info.lastNode);
    
                Element list = (Element) prevSibling;
                
                for(Element item : items)
                    list.appendChild(item);
                
                // Once the new items are appended, a list that followed the range now sits right
                // after the extended list, so the two are joined when they match.
                if(nextSibling != null && nextSibling.isEditable() && 
                        listItemSpec.isList(nextSibling))
                    mergeLists(list, (Element) nextSibling);
            }
            else if(nextSibling != null && nextSibling.isEditable() && 
                    listItemSpec.isList(nextSibling))
            {
                ListItemSpec.removeChildRange(parent, info.firstNode, 
                        info.lastNode);
                
                Element list = (Element) nextSibling;
                
                // firstChild is read once, and each item is inserted before it, so the new items
                // keep their order at the head of the list.
                Node firstChild = list.getFirstChild();
    
                for(Element item : items)
                    list.insertChild(firstChild, item);
            }
            else
            {
                // createList may remove a leading marker such as "1." from the first item while it
                // picks the list type.
                Element list = createList(parent, items[0]);
                
                for(Element item : items)
                    list.appendChild(item);
    
                ListItemSpec.replaceChildRange(parent, info.firstNode, 
                        info.lastNode, list);
            }
            
            // Post execute stuff.
            
            firstNode = items[0];
            lastNode = items[items.length - 1];
        }
        
        document.endEdit();
        
        view.describeUndo(Msg.msg("demoteListItem"));

        markManager.remove("MARK");
        // A single node gets only SELECTED; a range also gets SELECTED2 on its last node.
        if(firstNode == lastNode)
            markManager.remove("SELECTED2");
        else
            markManager.set("SELECTED2", lastNode);
        markManager.set("SELECTED", firstNode);
        
        view.moveDotInto(firstNode);

        markManager.endMark();
        
        info.clear();
        
        return null;
    }

    private static void mergeLists(Element list, Element mergee)
    {
        // The names are compared with !=, so the lists merge only when both getName calls return
        // the same String instance.
        if(mergee.getName() != list.getName())
            return;

        // Attributes are compared only when at least one of the lists has some.
        if(mergee.getAttributeCount() > 0 || list.getAttributeCount() > 0)
        {
            if(! sameAttributes(list, mergee))
                return;
        }

        // Each child of mergee is appended to list as a copy; mergee is then removed from its
        // parent.
        Node child = mergee.getFirstChild();
        while(child != null)
        {
            list.appendChild(child.copy());
            child = child.getNextSibling();
        }

        mergee.getParent().removeChild(mergee);
    }

    /**
     * Returns true when both elements have the same attribute count and every attribute of
     * element0 has an equal value in element1.
     */
    private static boolean sameAttributes(Element element0, Element element1)
    {
        int attrs = element0.getAttributeCount();
        if(attrs != element1.getAttributeCount())
            return false;

        if(attrs > 0)
        {
            Iterator it = element0.getAttributes();
            while(it.hasNext())
            {
                Attribute attr = (Attribute) it.next(); 
                if(! attr.value.equals(element1.getAttribute(attr.name)))
                    return false;
            }
        }

        return true;
    }
    
    /**
     * Matches text that is only a marker: "*", "-", or one of 1 a A i I, optionally followed by a
     * dot. For example "a." and "I" both match.
     */
    private static final Pattern LIST_TYPE_PATTERN1 = 
        Pattern.compile("[*\\-]|([1aAiI]\\.?)");
    
    /**
     * Finds a marker followed by whitespace at the start of the text; here the letters and digits
     * need the dot. For "1. Intro" the group is "1. ", whose length of 3 includes the space.
     */
    private static final Pattern LIST_TYPE_PATTERN2 = 
        Pattern.compile("^([*\\-]|([1aAiI]\\.))\\s+");

    private Element createList(Element parent, Element listItem)
    {
        Node firstChild = listItem.getFirstChild();
        // If the item starts with a paragraph, the marker is looked for in that paragraph's first
        // child.
        if(listItemSpec.isParagraph(firstChild))
            firstChild = ((Element) firstChild).getFirstChild();

        if(firstChild != null && firstChild.getType() == Node.Type.TEXT)
        {
            Text text = (Text) firstChild;
            String textString = text.getText();

            String listType = null;
            Matcher matcher;

            matcher = LIST_TYPE_PATTERN1.matcher(textString);
            if(matcher.matches())
                listType = textString;
            else
            {
                matcher = LIST_TYPE_PATTERN2.matcher(textString);
                if(matcher.find())
                    listType = matcher.group();
            }

            int listTypeLength;

            if(listType != null && (listTypeLength = listType.length()) > 0)
            {
                // Only the first character of the marker picks the list-type attribute, so "1."
                // and "1" give the same list type.
                Attribute attr = listItemSpec.getListTypeAttribute(
                        listType.substring(0, 1));
                if(attr != null)
                {
                    Element list = new Element(attr.element.getName());
                    if(attr.name != null)
                        list.putAttribute(attr.name, attr.value);

                    // When the marker is the whole text node, such as "1." of length 2, the node
                    // is removed, and an empty Text is inserted if its element is left empty.
                    // Otherwise, for "1. Intro", the first 3 characters are deleted, leaving
                    // "Intro".
                    if(listTypeLength == text.getTextLength())
                    {
                        parent = text.getParentElement();

                        parent.removeChild(text);

                        if(parent.hasNoContent())
                            parent.insertChild(parent.getFirstChild(), 
                                               new Text(""));
                    }
                    else
                        text.deleteText(0, listTypeLength);

                    return list;
                }
            }
        }

        // With no recognised marker, the list element's name is looked up from the parent through
        // the spec.
        return new Element(listItemSpec.lookupListName(parent));
    }
}
