/*
 * Reads, sets or removes a named property on the document node, or on a node taken from the
 * selection or the caret. Prepare parses bracketed options, a property name and an optional value
 * from the parameter, then resolves the target node, keeping all of these in fields. doExecute
 * returns the current value when no value was given; otherwise it writes or removes the property,
 * can rebuild the view, and notifies the context listeners.
 */
package com.obdelio.xmledit.cmd.edit;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Set, define, modify or delete property.
 */
public class SetProperty extends RecordableCommand
{
    private Node targetNode;
    private Name propName;
    /**
     * Null means read the property, the REMOVE_PROPERTY sentinel means remove it, and any other
     * string is the value to store.
     */
    private Object propValue;
    private boolean rebuildView;

    public SetProperty() 
    {}

    public boolean prepare(DocumentView view, 
                           String param, int x, int y)
    {
        targetNode = null;

        if (param == null) {
            return false;
        }

        int totalLen = param.length();

        boolean flgDocument = false;
        boolean flgImplicitElement = false;
        boolean flgImplicitNode = false;

        propValue = null;
        rebuildView = false;

        // Looks at each closing bracket and compares the word just before it, so the options may
        // come in any order and unknown words are skipped. In "[document][remove] foo", the
        // bracket at 9 matches document and the one at 17 matches remove. A negative start offset
        // makes regionMatches return false.
        for (int i = -1, j = param.indexOf(']', i+1); j >= 0; 
                i = j, j = param.indexOf(']', i+1)) {
            if ("document".regionMatches(0, param, j-8, 8)) {
                flgDocument = true;
                continue;
            } 

            if ("implicitElement".regionMatches(0, param, j-15, 15)) {
                flgImplicitElement = true;
                continue;
            }

            if ("implicitNode".regionMatches(0, param, j-12, 12)) {
                flgImplicitNode = true;
                continue;
            }

            if ("remove".regionMatches(0, param, j-6, 6)) {
                propValue = REMOVE_PROPERTY;
                continue;
            }

            if ("rebuildView".regionMatches(0, param, j-11, 11)) {
                rebuildView = true;
                continue;
            }
        } 

        // Property name, after the last option.
        int k = param.lastIndexOf(']')+1;
        while (k < totalLen && Character.isWhitespace(param.charAt(k))) {
            ++k;
        }

        // The name runs up to the next space, and the trimmed rest is the value. "[implicitNode]
        // color red" gives name color and value red.
        int i = param.indexOf(' ', k);
        if (i < 0) {
            propName = Name.fromString(param.substring(k));
            // A remove option overrides any value text that follows the name.
            if (propValue != REMOVE_PROPERTY) {
                propValue = null;
            }
        } else {
            propName = Name.fromString(param.substring(k, i));
            if (propValue != REMOVE_PROPERTY) {
                propValue = param.substring(i+1).trim();
            }
        }

        // Fails when no name could be made from the text.
        if (propName == null) {
            return false;
        }

        if (flgDocument) {
            Document document =	view.getDocument();
            if (document == null) {
                return false;
            }
            targetNode = document;

        } else {
            MarkManager mm = view.getMarkManager();
            if (mm == null) {
                return false;
            }

            NodeMark ss = mm.getSelected();
            if (ss != null) {
                NodeMark ss2 = mm.getSelected2();
                if (ss2 != null) {
                    // Two different selected nodes give no single target.
                    if (ss2.getNode() != ss.getNode()) {
                        return false;
                    }
                }

                targetNode = ss.getNode();
            } else {
                TextLocation dot = mm.getDot();
                if (dot == null) {
                    return false;
                }

                TextLocation mark = mm.getMark();
                if (mark != null) {
                    if (mark.getTextNode() != dot.getTextNode() || 
                        mark.getOffset() != dot.getOffset()) {
                        return false;
                    }
                }

                if (flgImplicitElement) {
                    targetNode = dot.getTextNode().getParentElement();
                } else if (flgImplicitNode) {
                    targetNode = dot.getTextNode();
                } else {
                    return false;
                }
            }
        }

        if (targetNode == null) {
            return false;
        }

        // Reading or removing needs the property to exist already on the target. Setting a value
        // does not.
        if (propValue == null || propValue == REMOVE_PROPERTY) {
            if (!targetNode.hasProperty(propName)) {
                return false;
            }
        }

        return true;
    }	

    protected Object doExecute(DocumentView view, 
                               String param, int x, int y)
    {
        // Read mode returns the value's string form, or EXECUTION_FAILED when the node has no
        // value.
        if (propValue == null) {
            propValue = targetNode.getProperty(propName);
            return propValue == null ? EXECUTION_FAILED : propValue.toString();
        }

        if (propValue == REMOVE_PROPERTY) {
            targetNode.removeProperty(propName);
        } else {
            targetNode.putProperty(propName, propValue);
        }

        if (rebuildView) {
            Document document = view.getDocument();
            // When the target is the document, the view is rebuilt from its root element.
            if (targetNode == document) {
                view.rebuildView(document.getRootElement());
            } else {
                view.rebuildView(targetNode);
            }
        }

        MarkManager mm = view.getMarkManager();
        // Context listeners are notified after every set or remove.
        mm.notifyContextChangeListeners();

        return null;
    }

    private static final String REMOVE_PROPERTY = "REMOVE_PROPERTY";
}
