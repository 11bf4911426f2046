/*
 * Marks one node of a document tree and moves the mark to a parent, child or sibling, reporting
 * each change to the manager when one is set. Going up pushes the node left onto a stack so that
 * moveToChild can return to it; moves made through moveTo empty that stack.
 */
package com.obdelio.xmledit.edit;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;

import java.util.Stack;

public final class NodeMark extends Mark
{
    // Marked node.
    Node marked;

    /**
     * Nodes left by moveToParent, most recent on top; stays null until the first push.
     */
    private Stack stack = null;
    
    NodeMark(Object owner, Node marked)
    {
        super(owner);
        this.marked = marked;
    }

    public int getType()
    {
        return 0;
    }   
    
    public Node getNode()
    {
        return marked;
    }

    /**
     * Clears the history after a move, since the stacked nodes no longer lie below the new node; a
     * move to the node already marked returns false and keeps the history.
     */
    public boolean moveTo(Node node)
    {
        if (!doMoveTo(node))
            return false;
        
        popAll();
        return true;
    }

    private void popAll()
    {
        if (stack != null)
            {
                while (!stack.empty())
                    stack.pop();
            }
    }
    
    /**
     * The manager receives the previously marked node along with this mark.
     */
    private boolean doMoveTo(Node node)
    {
        if (node == marked)
            return false;
            
        Node old = marked;
        marked = node;
        
        // Tell marker manager that this marker has been moved.
        if (manager != null)
            manager.markMoved(this, old);

        return true;
    }

    public boolean moveToParent()
    {
        Element parent = marked.getParentElement();
        if (parent == null)
            return false;
        
        push(marked);        
        return doMoveTo(parent);
    }
    
    private void push(Node node)
    {
        if (stack == null)
            {
                stack = new Stack();
            }
        
        stack.push(node);
    }
    
    /**
     * Calls doMoveTo rather than moveTo so that the deeper nodes still on the stack are kept for
     * later moveToChild calls.
     */
    public boolean moveToChild()
    {
        Node child = pop();
        if (child == null)
            {
                // Choose first child.
                
                if (marked.getNodeType() != 4) // 4: element node type.
                    return false; // Can`t move to a TEXT, COMMENT or PI.

                child = ((Element) marked).getFirstChild();
                if (child == null) // No children
                    return false;
            }

        return doMoveTo(child);
    }
    
    private Node pop()
    {
        if (stack == null || stack.empty())
            return null;
        
        Node node = (Node) stack.peek();
        stack.pop();
        return node;
    }
    
    public boolean moveToPreviousSibling()
    {
        // Note: the case where a marker is marking a whole Document and 
        // moves to one of its children is invalid.
        
        Node sibling = marked.getPreviousSibling();
        if (sibling != null && marked.getParentElement() != null)
            return moveTo(sibling);
        return false;
    }
    
    public boolean moveToNextSibling()
    {
        // cf. moveToPreviousSibling.
        
        Node sibling = marked.getNextSibling();
        if (sibling != null && marked.getParentElement() != null)
            return moveTo(sibling);
        return false;
    }

    public int getPreviouslyMarkedChildCount()
    {
        return (stack == null) ? 0 : stack.size();
    }
    
    /**
     * n counts from the top: after climbing from text T to element E and on to E's parent, the
     * stack holds T then E, so n=0 gives E, n=1 gives T and any other n gives null.
     */
    public Node getPreviouslyMarkedChild(int n)
    {
        if (stack == null)
            return null;
        
        int last = stack.size()-1;
        int i = last - n;
        if (i >= 0 && i < last+1)
            return (Node) stack.elementAt(i);
        return null;
    }
}
