/*
 * Raises a run of sibling sections, firstSect to lastSect, one level up into the grandparent,
 * placing them right after their former parent. prepare adds checks to SectionLevel's: the parent
 * must not be the root, and the level must allow going up. doExecute performs the whole move
 * inside one edit and one mark transaction. Siblings that followed the selection are wrapped in a
 * new section with an empty title, placed after the raised ones. With ranked section names, the
 * raised subtrees are renamed one rank up through the Traversal.Handler callbacks.
 */
package com.obdelio.xmleditapp.command;

import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.Traversal;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.view.DocumentView;

public class DecrSectionLevel extends SectionLevel
    implements Traversal.Handler
{
    public DecrSectionLevel()
    {
    }

    public boolean prepare(DocumentView view, String param,
        int x, int y)
    {
        if(!super.prepare(view, param, x, y))
        {
            return false;
        }
        
        // The first section must not be a child of the root element of 
        // the document.
        Element parent = firstSect.getParentElement();
        // The grandparent must exist because the raised sections are inserted into it.
        if(parent == null || parent.getParentElement() == null)
        {
            return false;
        }

        // A negative index means a single section name is used, so the parent must itself be such
        // a section. Index 0 is already the first name in sectNames and has no earlier name to
        // rename to.
        if(sectNameIndex < 0)
        {
            if(parent.getName() != sectionName)
            {
                return false;
            }
        }
        else if(sectNameIndex == 0)
        {
            return false;
        }
        
        return true;
    }

    protected Object doExecute(DocumentView view, String param,
        int x, int y)
    {

        MarkManager marks = view.getMarkManager();
        marks.beginMark();

        Document document = view.getDocument();
        document.beginEdit();

        Element parent = firstSect.getParentElement();
        Element grandParent = parent.getParentElement();

        // Sized by the parent's child count, which bounds the siblings from firstSect to the end.
        Node[] nodes = new Node[parent.getChildCount()];
        int count = 0;
        boolean inSel = true;
        int countSel = 0;

        // Every sibling from firstSect to the last child is detached and copied. For children
        // [title, s1, s2, s3] with s1..s2 selected, count is 3 and countSel is 2.
        for(Node node = firstSect; node != null; )
        {
            Node next = node.getNextSibling();

            parent.removeChild(node);
            nodes[count++] = node.copy();

            if(inSel)
            {
                ++countSel;
                if(node == lastSect)
                {
                    inSel = false;
                }
            }

            node = next;
        }

        // Detaching may leave the parent with nothing but its title, so a paragraph may be added
        // here.
        checkSect(parent);

        Node nextSibling = parent.getNextSibling();
        // Trailing siblings, such as s3 in the example, go into a new section of the parent's
        // name, inserted after the parent. The raised sections are then inserted before it.
        if(count > countSel)
        {
            Element section = new Element(parent.getName());

            Element title = new Element(titleName);
            title.appendChild(new Text());
            section.appendChild(title);

            for(int i = countSel; i < count; ++i)
            {
                section.appendChild(nodes[i]);
            }

            checkSect(section);

            grandParent.insertChild(nextSibling, section);
            nextSibling = section;
        }

        // Each raised section is inserted before the same nextSibling, which keeps their order and
        // places them between the parent and any wrapper section.
        for(int i = 0; i < countSel; ++i)
        {
            Element child = (Element) nodes[i];

            if(sectNameIndex >= 0)
            {
                // The traversal renames the section and every nested ranked section, so the whole
                // subtree moves up one rank.
                Traversal.traverse(child, this);
            }

            grandParent.insertChild(nextSibling, child);
        }

        document.endEdit();
        view.describeUndo(Msg.msg("SL.decrSectionLevel"));

        marks.remove("MARK");

        // Selection marks move to the inserted copies: SELECTED on the first raised section and
        // SELECTED2 on the last, or SELECTED2 is removed when only one section was raised.
        Node node1 = nodes[0];
        Node node2 = nodes[countSel - 1];
        if(node1 == node2)
        {
            marks.remove("SELECTED2");
        }
        else
        {
            marks.set("SELECTED2", node2);
        }

        marks.set("SELECTED", node1);
        view.moveDotInto(node1);
        
        marks.endMark();

        // Clearing the fields means doExecute needs a new prepare call before it can run again.
        lastSect = null;
        firstSect = null;

        return null;
    }

    /**
     * Adds a paragraph holding an empty text node when parent has no element child other than
     * titles; text or comment children alone do not count.
     */
    private void checkSect(Element parent)
    {
        // If parent has no element child other than its title, then we
        // must add a paragraph child.
        boolean ok = true;

        for(Node child = parent.getFirstChild(); 
            child != null;
            child = child.getNextSibling())
        {
            if(child instanceof Element &&
                ((Element) child).getName() != titleName)
            {
                ok = false;
                break;
            }
        }

        if(ok)
        {
            Element child = new Element(paraName);
            child.appendChild(new Text());
            parent.appendChild(child);
        }
    }

    /**
     * Renames an element found in sectNames to the entry before it, e.g. the name at index 2
     * becomes the one at index 1. Names are compared by reference.
     */
    public Object enterElement(Element elem)
    {
        Name elemName = elem.getName();

        for(int i = 0; i < sectNames.length; ++i) 
        {
            if(elemName == sectNames[i]) 
            {
                elem.setName(sectNames[i-1]);
                break;
            }
        }

        return null;
    }

    public Object leaveElement(Element elem)
    {
        return null;
    }

    public Object processText(Text text)
    {
        return null;
    }

    public Object processPI(ProcessingInstruction pi)
    {
        return null;
    }

    public Object processComment(Comment comment)
    {
        return null;
    }
}
