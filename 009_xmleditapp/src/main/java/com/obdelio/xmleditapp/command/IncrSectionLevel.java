package com.obdelio.xmleditapp.command;

import com.obdelio.xmledit.doc.Comment;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.ProcessingInstruction;
import com.obdelio.xmledit.doc.Text;
import com.obdelio.xmledit.doc.Traversal;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.xmlutil.Name;

public class IncrSectionLevel extends SectionLevel implements Traversal.Handler
{
    private Traversal.ElementFinder elementFinder;
    
    public IncrSectionLevel()
    {
        elementFinder = new Traversal.ElementFinder();
    }

    public boolean prepareCommand(Gadget gadget, String parameter, int x, int y)
    {
        DocumentView view = (DocumentView) gadget;
                
        if (!super.prepareCommand(gadget, parameter, x, y)) {
            return false;
        }

        // Incrementing requires that no selected section already holds the deepest level name,
        // since there would be no next name to rename it to.
        if (sectNameIndex >= 0) {
            // No section may already contain a section of the deepest level.

            elementFinder.searchedName = sectNames[sectNames.length - 1];

            Node node = firstSect;
            while (node != null) {
                Object traversalStatus = Traversal.traverse(node, elementFinder);
                if (traversalStatus != null) {
                    return false;
                }
                
                if (node == lastSect) {
                    break;
                } else {
                    node = node.getNextSibling();
                }
            }
        }
        
        // A section without a parent element cannot be replaced in place.
        return firstSect.getParentElement() != null;
    }
    
    /**
     * Wraps copies of firstSect..lastSect in a new section of the same name that starts with an
     * empty title, then replaces the originals with it in one undoable edit.
     */
    public Object executeCommand(Gadget gadget, String parameter, int x, int y)
    {
        Element root = new Element(firstSect.getName());
        
        Element title = new Element(titleName);
        title.appendChild(new Text());
        root.appendChild(title);
        
        Node node = firstSect;
        while (node != null) {
            // Copy each section, renaming its nested sections one level down.
            
            Element sect = (Element) node.copy();

            if (sectNameIndex >= 0) {
                // The traversal renames the copy's root too, because enterElement is applied to
                // every element including sect itself.
                Traversal.traverse(sect, this);
            }
            root.appendChild(sect);

            if (node == lastSect) {
                break;
            } else {
                node = node.getNextSibling();
            }
        }

        DocumentView view = (DocumentView) gadget;

        ElementEditor editor = view.getElementEditor();
        editor.editElement(firstSect.getParentElement());

        MarkManager marks = view.getMarkManager();
        // The batch groups the mark changes below so views update once.
        marks.beginBatchMarking();

        editor.replace(firstSect, lastSect, root);

        view.describeUndo(Msg.msg("SL.incrSectionLevel"));
        
        marks.remove("SELECTED2");
        marks.remove("MARK");
        marks.set("SELECTED", root);
        view.moveDotInto(root);
	
	marks.endBatchMarking();
        
        lastSect = null;
        firstSect = null;
        
        // No text added.

        return null;
    } 
    
    /**
     * Renames an element to the next deeper section name. prepareCommand excluded the last name,
     * so sectNames[i + 1] stays in range. Names are compared by identity.
     */
    public Object enterElement(Element e)
    {
        Name name = e.getName();
        
        for (int i = 0; i < sectNames.length; ++i) {
            if (name == sectNames[i]) {
                e.setName(sectNames[i + 1]);
                break;
            }
        }
        
        return null;
    }
    
    public Object leaveElement(Element e)
    {
        return null;
    }
    
    public Object processText(Text t)
    {
        return null;
    }
    
    public Object processPI(ProcessingInstruction pi)
    {
        return null;
    }
    
    public Object processComment(Comment c)
    {
        return null;
    }
}
