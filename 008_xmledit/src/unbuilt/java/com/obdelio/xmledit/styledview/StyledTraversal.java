/*
 * Walks the document tree in document order or in reverse, calling a Handler for each node. Any
 * callback can end the walk early by returning a non-null object, which is handed back to the
 * caller. traverse and traverseBackwards cover one node and its subtree. traverseAfter and
 * traverseBefore continue from a node to the end or start of the document by visiting its siblings
 * and then climbing through its ancestors, and traverseFrom and traverseBackwardsFrom join the
 * two. The methods are static and keep no state of their own, so any state lives in the Handler.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.doc.Comment;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.ProcessingInstruction;
import com.obdelio.xmledit.doc.Text;

class StyledTraversal
{
    /**
     * Sentinel that an enterElement callback returns to skip that element's contents without
     * stopping the walk; it is turned back into null, so the walk goes on with the next node.
     * Returned from any other callback it is just a non-null result and ends the walk.
     */
    public static final Object LEAVE_ELEMENT = new Object();

    /**
     * Visits nd and, for an element, its whole subtree in document order, returning the first
     * non-null callback result, or null once every node is done. Node types other than 0, 1, 2 and
     * 4 yield null without calling the handler.
     */
    public static final Object traverse(Node nd, Handler handler) {
        Object r;

        switch (nd.getNodeType()) {
        default:
            r = null;
            break;
        case 0: // text
            r = handler.processText((Text)nd);
            break;
        case 1: // comment
            r = handler.processComment((Comment)nd);
            break;
        case 2: // processing instruction
            r = handler.processPI((ProcessingInstruction)nd);
            break;
        case 4: // element
            {
                Element elem = (Element)nd;

                // For an element the calls are enterElement, processContentBefore, each child from
                // first to last, processContentAfter and leaveElement; a non-null result at any
                // step skips all later steps.
                r = handler.enterElement(elem);
                if (r != null) {
                    if (r == LEAVE_ELEMENT) {
                        r = null;
                    }
                } else {
                    r = handler.processContentBefore(elem);
                    if (r == null) {
                        for (Node child = elem.getFirstChild();
                             child != null;
                             child = child.getNextSibling()) {
                            r = traverse(child, handler);
                            if (r != null) {
                                break;
                            }
                        }

                        if (r == null) {
                            r = handler.processContentAfter(elem);
                            if (r == null) {
                                r = handler.leaveElement(elem);
                            }
                        }
                    }
                }
            }
            break;
        }

        return r;
    }

    /**
     * Mirror of traverse: children go from last to first, with processContentAfter before them and
     * processContentBefore after them, so each edge of an element is met in the order a backward
     * walk reaches it; enterElement still comes first and leaveElement last.
     */
    public static final Object traverseBackwards(Node nd, Handler handler) {
        Object r;

        switch (nd.getNodeType()) {
        default:
            r = null;
            break;
        case 0: // text
            r = handler.processText((Text)nd);
            break;
        case 1: // comment
            r = handler.processComment((Comment)nd);
            break;
        case 2: // processing instruction
            r = handler.processPI((ProcessingInstruction)nd);
            break;
        case 4: // element
            {
                Element elem = (Element)nd;

                r = handler.enterElement(elem);
                if (r != null) {
                    if (r == LEAVE_ELEMENT) {
                        r = null;
                    }
                } else {
                    r = handler.processContentAfter(elem);
                    if (r == null) {
                        for (Node child = elem.getLastChild();
                             child != null;
                             child = child.getPreviousSibling()) {
                            r = traverseBackwards(child, handler);
                            if (r != null) {
                                break;
                            }
                        }

                        if (r == null) {
                            r = handler.processContentBefore(elem);
                            if (r == null) {
                                r = handler.leaveElement(elem);
                            }
                        }
                    }
                }
            }
            break;
        }

        return r;
    }

    /**
     * Visits everything after nd in document order, not nd itself. Example: nd is inside B and B
     * is inside root A; nd's later siblings are traversed, then processContentAfter(B); if B has a
     * next sibling C, traverseFrom(C) carries on, otherwise processContentAfter(A) is called and
     * the walk ends at A. leaveElement is not called for climbed ancestors, and a node with no
     * parent element yields null at once.
     */
    public static final Object traverseAfter(
            Node nd, Handler handler) {
        Object r;
        Element elem;

        elem = nd.getParentElement();
        if (elem == null) {
            r = null;
        } else {
            r = null;
            for (nd = nd.getNextSibling();
                 nd != null; nd = nd.getNextSibling()) {
                r = traverse(nd, handler);
                if (r != null) {
                    break;
                }
            }

            if (r == null) {
                r = handler.processContentAfter(elem);
                if (r == null) {
                    // Each pass handles the level above elem. Delegating to traverseFrom ends the
                    // loop, because that call already does the rest of the climb.
                    for (;;) {
                        Element parent = elem.getParentElement();
                        if (parent == null) {
                            r = null;
                            break;
                        } else {
                            nd = elem.getNextSibling();
                            if (nd != null) {
                                r = traverseFrom(nd, handler);
                                break;
                            } else						{
                                r = handler.processContentAfter(parent);
                                if (r != null) {
                                    break;
                                }
                            }

                            elem = parent;
                        }
                    }
                }
            }
        }

        return r;
    }

    /**
     * Mirror of traverseAfter: visits everything before nd in reverse document order, calling
     * processContentBefore on each ancestor whose start is reached, and stops at the root.
     */
    public static final Object traverseBefore(
            Node nd, Handler handler) {
        Object r;
        Element elem;

        elem = nd.getParentElement();
        if (elem == null) {
            r = null;
        } else {
            r = null;
            for (nd = nd.getPreviousSibling();
                 nd != null; nd = nd.getPreviousSibling()) {
                r = traverseBackwards(nd, handler);
                if (r != null) {
                    break;
                }
            }

            if (r == null) {
                r = handler.processContentBefore(elem);
                if (r == null) {
                    for (;;) {
                        Element parent = elem.getParentElement();
                        if (parent == null) {
                            r = null;
                            break;
                        } else {
                            nd = elem.getPreviousSibling();
                            if (nd != null) {
                                r = traverseBackwardsFrom(nd, handler);
                                break;
                            } else {
                                r = handler.processContentBefore(parent);
                                if (r != null) {
                                    break;
                                }
                            }

                            elem = parent;
                        }
                    }
                }
            }
        }

        return r;
    }

    /**
     * Visits nd and its subtree, then everything after it, stopping at the first non-null result.
     */
    public static final Object traverseFrom(
            Node nd, Handler handler) {
        Object r;

        r = traverse(nd, handler);
        if (r == null) {
            r = traverseAfter(nd, handler);
        }

        return r;
    }

    public static final Object traverseBackwardsFrom(
            Node nd, Handler handler) {
        Object r;

        r = traverseBackwards(nd, handler);
        if (r == null) {
            r = traverseBefore(nd, handler);
        }

        return r;
    }

    /**
     * Callbacks made during a walk; each returns null to go on, or any other object to stop and
     * have that object returned. The LEAVE_ELEMENT rule applies to enterElement only.
     */
    public static interface Handler
    {
        public Object processText(Text text);
        public Object processComment(Comment comment);
        public Object processPI(ProcessingInstruction pi);

        public Object enterElement(Element elem);
        public Object leaveElement(Element elem);

        public Object processContentBefore(Element elem);
        public Object processContentAfter(Element elem);
    }
}
