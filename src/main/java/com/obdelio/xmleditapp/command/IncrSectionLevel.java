/*
 * Wraps the run of sibling elements from firstSect to lastSect in a new element named like
 * firstSect, which starts with an empty title child. When sectNameIndex is non-negative, every
 * sectNames name inside the copied elements is renamed to the next name in sectNames. prepare
 * refuses the command when any node in the run contains an element with the last name, because
 * that name has no successor. The edit replaces the run in its parent element and selects the new
 * wrapper.
 */
package com.obdelio.xmleditapp.command;

import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.Traversal;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.view.DocumentView;

public class IncrSectionLevel extends SectionLevel implements Traversal.Handler
{
    private Traversal.ElementFinder elementFinder;
    
    public IncrSectionLevel()
    {
        elementFinder = new Traversal.ElementFinder();
    }

    public boolean prepare(DocumentView view, String parameter, int x, int y)
    {
        if (!super.prepare(view, parameter, x, y)) {
            return false;
        }

        // Without this check, enterElement would read sectNames one past its end for an element
        // with the last name.
        if (sectNameIndex >= 0) {
            // No section may already contain a section of the deepest level.

            elementFinder.searchedName = sectNames[sectNames.length - 1];

            Node node = firstSect;
            // Checks each sibling from firstSect through lastSect inclusive; a non-null traversal
            // status means the finder met the searched name.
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
        
        // A parent element is required because doExecute edits that parent.
        return firstSect.getParentElement() != null;
    }
    
    protected Object doExecute(DocumentView view, String parameter, int x, int y)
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
                Traversal.traverse(sect, this);
            }
            root.appendChild(sect);

            if (node == lastSect) {
                break;
            } else {
                node = node.getNextSibling();
            }
        }

        ElementEditor editor = view.getElementEditor();
        editor.editElement(firstSect.getParentElement());

        MarkManager marks = view.getMarkManager();
        // Selection and dot changes are grouped between beginMark and endMark; the new wrapper
        // becomes the only selection.
        marks.beginMark();

        editor.replace(firstSect, lastSect, root);

        view.describeUndo(Msg.msg("SL.incrSectionLevel"));
        
        marks.remove("SELECTED2");
        marks.remove("MARK");
        marks.set("SELECTED", root);
        view.moveDotInto(root);
	
	marks.endMark();
        
        // Cleared so that no node from this run is kept until the next prepare.
        lastSect = null;
        firstSect = null;
        
        // No text added.

        return null;
    } 
    
    /**
     * Renames one element to the next name in sectNames. Each element is entered separately, so a
     * sect1 with a nested sect2 becomes sect2 holding sect3.
     */
    public Object enterElement(Element e)
    {
        Name name = e.getName();
        
        for (int i = 0; i < sectNames.length; ++i) {
            // Names are compared by reference, so a match needs the same Name instance as in
            // sectNames.
            if (name == sectNames[i]) {
                e.setName(sectNames[i + 1]);
                break;
            }
        }
        
        return null;
    }
    
    /**
     * Only enterElement does any work; these callbacks return null just as it does.
     */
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
