/*
 * Walks a document node tree in document order or in reverse, calling a Handler for each text,
 * processing instruction, comment and element. For an element the forward walk calls enterElement,
 * processContentBefore, the children, processContentAfter and leaveElement; the backward walk
 * swaps the two content hooks and visits children from last to first. Any non-null handler result
 * stops the whole walk and is passed up unchanged, except LEAVE_ELEMENT from enterElement. The
 * From, After and Before variants continue past a starting node through the rest of the tree by
 * climbing its ancestors.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;

class StyledTraversal
{//<editor-fold defaultstate="collapsed">

    /**
     * Compared by identity. Returned from enterElement, it skips that element's hooks and children
     * and lets the walk go on with the next node; returned from any other handler method, it is
     * not treated specially and stops the walk.
     */
    public static final Object LEAVE_ELEMENT = new Object();

    public interface Handler 
    {//<editor-fold defaultstate="collapsed">
        // A handler method returns null to continue the traversal; any other
        // value stops it and is returned by the traversal.

        public Object processText(Text txt);
        
        public Object processPI(ProcessingInstruction pi);
        
        public Object processComment(Comment cmt);
        
        // May answer LEAVE_ELEMENT.
        public Object enterElement(Element elem);
        
        public Object leaveElement(Element elem);
        
        public Object processContentBefore(Element elem);
        
        public Object processContentAfter(Element elem);
        //</editor-fold>
    }

    /**
     * Depth-first, with enterElement before the children and leaveElement after them. Node types
     * other than text, processing instruction, comment and element call no handler and return
     * null.
     */
    public static final Object traverse(Node node, Handler handler)
    {//<editor-fold defaultstate="collapsed">
        switch( node.getType() ) {
        case TEXT:
            return handler.processText((Text)node);
        case PROCESSING_INSTRUCTION:
            return handler.processPI((ProcessingInstruction)node);
        case COMMENT:
            return handler.processComment((Comment)node);
        case ELEMENT:
            {
                Element elem = (Element)node;
                Object result = handler.enterElement(elem);

                if( result != null ) {
                    // LEAVE_ELEMENT skips the element without stopping the
                    // traversal.
                    return(result == LEAVE_ELEMENT) ? null : result;
                }

                result = handler.processContentBefore(elem);
                if( result != null ) {
                    return result;
                }

                for( Node child = elem.getFirstChild(); child != null;
                     child = child.getNextSibling() ) {
                    result = traverse(child, handler);
                    if( result != null ) {
                        return result;
                    }
                }

                result = handler.processContentAfter(elem);
                if( result != null ) {
                    return result;
                }

                result = handler.leaveElement(elem);
                if( result != null ) {
                    return result;
                }

                return null;
            }
        default:
            return null;
        }
        //</editor-fold>
    }

    /**
     * Mirror of traverse: for an element the order is enterElement, processContentAfter, children
     * from last to first, processContentBefore, then leaveElement, so the enter and leave hooks
     * keep their places while everything between them is reversed.
     */
    public static final Object traverseBackwards(Node node, Handler handler)
    {//<editor-fold defaultstate="collapsed">
        switch( node.getType() ) {
        case TEXT:
            return handler.processText((Text)node);
        case PROCESSING_INSTRUCTION:
            return handler.processPI((ProcessingInstruction)node);
        case COMMENT:
            return handler.processComment((Comment)node);
        case ELEMENT:
            {
                Element elem = (Element)node;
                Object result = handler.enterElement(elem);

                if( result != null ) {
                    // LEAVE_ELEMENT skips the element without stopping the
                    // traversal.
                    return(result == LEAVE_ELEMENT) ? null : result;
                }

                result = handler.processContentAfter(elem);

                if( result != null ) {
                    return result;
                }

                for( Node child = elem.getLastChild(); child != null;
                     child = child.getPreviousSibling() ) {
                    result = traverseBackwards(child, handler);
                    if( result != null ) {
                        return result;
                    }
                }

                result = handler.processContentBefore(elem);
                if( result != null ) {
                    return result;
                }

                result = handler.leaveElement(elem);
                if( result != null ) {
                    return result;
                }

                return null;
            }
        default:
            return null;
        }
        //</editor-fold>
    }

    /**
     * Visits node itself and then everything after it in document order, up to the end of the
     * tree.
     */
    public static final Object traverseFrom(Node node, Handler handler)
    {//<editor-fold defaultstate="collapsed">
        Object result = traverse(node, handler);
        if( result != null ) {
            return result;
        }

        return traverseAfter(node, handler);
        //</editor-fold>
    }

    /**
     * Continues after node without visiting it. The parent's remaining children are walked, then
     * processContentAfter is called on each ancestor being closed; enterElement and leaveElement
     * are never called for those ancestors. A node whose getParentElement is null yields null at
     * once and nothing is visited.
     */
    public static final Object traverseAfter(Node node, Handler handler)
    {//<editor-fold defaultstate="collapsed">
        Element elem = node.getParentElement();
        if( elem == null ) {
            // No parent element.
            return null;
        }

        node = node.getNextSibling();

        while( node != null ) {
            Object result = traverse(node, handler);
            if( result != null ) {
                return result;
            }
            node = node.getNextSibling();
        }

        {
            Object result = handler.processContentAfter(elem);
            if( result != null ) {
                return result;
            }
        }

        // If the closed element has a next sibling, traverseFrom walks that sibling, everything
        // after it and the ancestors above it, so its result is returned directly. Trace for r
        // containing a(x) and b, starting after x: contentAfter(a) is called, b is found beside a,
        // and traverseFrom(b) walks b and then calls contentAfter(r).
        while( true ) {
            Element parent = elem.getParentElement();
            if( parent == null ) {
                break;
            }

            Node sibling = elem.getNextSibling();
            if( sibling != null ) {
                return traverseFrom(sibling, handler);
            }

            Object result = handler.processContentAfter(parent);
            if( result != null ) {
                return result;
            }

            elem = parent;
        }

        // Reached only when the topmost element has no next sibling and every hook answered null.
        return null;
        //</editor-fold>
    }
    
    /**
     * Visits node backwards, then everything before it in reverse document order.
     */
    public static final Object traverseBackwardsFrom(Node node, Handler handler)
    {//<editor-fold defaultstate="collapsed">
        Object result = traverseBackwards(node, handler);
        if( result != null ) {
            return result;
        } else {
            return traverseBefore(node, handler);
        }
        //</editor-fold>
    }

    /**
     * Mirror of traverseAfter: earlier siblings are walked backwards, then processContentBefore is
     * called on each ancestor being left, climbing until an ancestor has a previous sibling, which
     * traverseBackwardsFrom then takes over.
     */
    public static final Object traverseBefore(Node node, Handler handler)
    {//<editor-fold defaultstate="collapsed">
        Element elem = node.getParentElement();
        if( elem == null ) {
            return null;
        }

        node = node.getPreviousSibling();
        while( node != null ) {
            Object result = traverseBackwards(node, handler);
            if( result != null ) {
                return result;
            }
            node = node.getPreviousSibling();
        }

        {
            Object result = handler.processContentBefore(elem);
            if( result != null ) {
                return result;
            }
        }

        while( true ) {
            Element parent = elem.getParentElement();
            if( parent == null ) {
                break;
            }

            Node sibling = elem.getPreviousSibling();
            if( sibling != null ) {
                return traverseBackwardsFrom(sibling, handler);
            } 
            
            Object result = handler.processContentBefore(parent);
            if( result != null ) {
                return result;
            }

            elem = parent;
        }

        return null;
        //</editor-fold>
    }
    //</editor-fold>
}
