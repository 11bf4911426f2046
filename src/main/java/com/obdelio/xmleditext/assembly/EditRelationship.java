package com.obdelio.xmleditext.assembly;

import com.obdelio.assembly.Instance;
import com.obdelio.assembly.Linking;
import com.obdelio.assembly.Relationship;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Component;
import java.util.ArrayList;

/**
 * Command that edits the <code>relationship</code> element containing the selection (or the
 * caret), parameter "edit" (the default), or adds a new one, parameter "add", through
 * RelationshipEditor. A new relationship is inserted after the relationship containing the
 * selection, else at the end of the <code>relationships</code> element containing the selection,
 * else at the end of the last <code>relationships</code> element of the assembly; with no
 * <code>relationships</code> element, one containing the new relationship is inserted before the
 * <code>transforms</code> of the assembly, if any, else last. prepare() leaves parent non-null
 * only when doExecute() may run, and doExecute() clears it on every path.
 */
public final class EditRelationship extends RecordableCommand implements Constants
{
    // The element receiving the new or edited relationship.
    private Element parent;
    // The edited relationship, or (adding) the node before which the new one is inserted.
    private Node relationship;
    private boolean adding;
    // Adding into a new relationships element, itself inserted into parent.
    private boolean wrap;

    public boolean prepare(DocumentView view, String arg, int x, int y)
    {
        // Every field is reset first, so nothing from an earlier prepare carries over.
        parent = null;
        relationship = null;
        wrap = false;
        adding = "add".equals(arg);
        // A null argument means edit. Any argument other than null, "add" or "edit" refuses the
        // command.
        if (!adding && arg != null && !"edit".equals(arg)) {
            return false;
        }

        Element selected = view.getSelectedElement(true);
        Element found = findAncestor(selected, RELATIONSHIP_ELEM);
        if (found != null) {
            parent = found.getParentElement();
            // When adding, the new relationship goes before the next sibling of found, so it lands
            // right after found.
            relationship = adding ? found.getNextSibling() : found;
        } else if (adding) {
            parent = findAncestor(selected, RELATIONSHIPS_ELEM);
            if (parent == null) {
                Element assembly = view.getDocument().getRootElement();
                if (assembly == null) {
                    return false;
                }

                // Walking backwards finds the last relationships element first. Each transforms
                // met on the way overwrites relationship, so the earliest one after that point is
                // kept.
                for (Node child = assembly.getLastChild(); child != null;
                     child = child.getPreviousSibling()) {
                    if (child.getType() == Node.Type.ELEMENT) {
                        Element e = (Element) child;
                        if (e.getName() == RELATIONSHIPS_ELEM) {
                            parent = e;
                            break;
                        } else if (e.getName() == TRANSFORMS_ELEM) {
                            relationship = e;
                        }
                    }
                }

                if (parent == null) {
                    parent = assembly;
                    wrap = true;
                } else {
                    // The new relationship goes at the end of the found relationships element, not
                    // before a transforms.
                    relationship = null;
                }
            }
        }

        // Editing with no relationship around the selection stops here.
        if (parent == null) {
            return false;
        }

        ElementEditor editor = view.getElementEditor();
        editor.editElement(parent);
        if (!editor.canEditElement()) {
            parent = null;
            return false;
        }
        return true;
    }

    private static Element findAncestor(Element element, Name name)
    {
        while (element != null && element.getName() != name) {
            element = element.getParentElement();
        }
        return element;
    }

    protected Object doExecute(DocumentView view, String arg, int x, int y)
    {
        String title = Msg.msg(adding ? "ER.add" : "ER.edit");
        // old is null exactly when adding, and the dialog then starts empty.
        Element old = adding ? null : (Element) relationship;

        Relationship edited = new RelationshipEditor((Component) view.getPanel(),
                                                     DialogUtil.dialogTitle(title))
            .editRelationship((old == null) ? null : toRelationship(old),
                              view.getDocument().getRootElement());
        if (edited == null) {
            parent = null;
            return EXECUTION_FAILED;
        }

        // old is passed so its other attributes and children survive the edit.
        Element element = toElement(edited, old);
        Node node = element;
        // Even when wrapped, element (not the wrapper) is the node selected afterwards.
        if (wrap) {
            node = new Element(RELATIONSHIPS_ELEM);
            ((Element) node).appendChild(element);
        }

        MarkManager marks = view.getMarkManager();
        marks.beginMark();

        ElementEditor editor = view.getElementEditor();
        editor.editElement(parent);
        boolean done;
        if (adding) {
            done = editor.canInsert(relationship, node);
            if (done) {
                editor.insert(relationship, node);
            }
        } else {
            // Replacing the range from old to old swaps out just that one element.
            done = editor.canReplace(old, old, node);
            if (done) {
                editor.replace(old, old, node);
            }
        }

        Object status = EXECUTION_FAILED;
        if (done) {
            view.describeUndo(title);
            marks.remove("MARK");
            marks.remove("SELECTED2");
            marks.set("SELECTED", element);
            status = null;
        }

        marks.endMark();
        parent = null;
        relationship = null;
        return status;
    }

    /**
     * Returns the relationship described by this element: its <code>type</code>, the text of its
     * <code>association</code> child (null when it has none) and, in document order, its
     * <code>instance</code> children having a <code>linkend</code>.
     */
    static Relationship toRelationship(Element element)
    {
        Relationship r = new Relationship();
        r.type = element.getAttribute(TYPE_ATTR);

        ArrayList<Instance> instances = new ArrayList<Instance>();
        for (Node child = element.getFirstChild(); child != null;
             child = child.getNextSibling()) {
            if (child.getType() != Node.Type.ELEMENT) {
                continue;
            }

            Element e = (Element) child;
            if (e.getName() == ASSOCIATION_ELEM) {
                // With several association children, only the text of the last one is kept.
                r.association = e.getAllText(true);
            } else if (e.getName() == INSTANCE_ELEM) {
                // Instances without a linkend are dropped here. toElement removes every instance
                // child, so saving an edit loses them.
                String id = e.getNmtokenAttribute(LINKEND_ATTR, null);
                if (id != null) {
                    // An unknown linking value becomes null and is written back with no linking
                    // attribute.
                    instances.add(new Instance(
                        toLinking(e.getNmtokenAttribute(LINKING_ATTR, null)), id));
                }
            }
        }
        r.instances = instances.toArray(new Instance[instances.size()]);
        return r;
    }

    /**
     * Returns a new <code>relationship</code> element for r. When old is not null, the new element
     * is a copy of old, keeping its attributes and any other child (e.g. <code>info</code>), in
     * which the <code>type</code>, the <code>association</code> and the
     * <code>instance</code> children are those of r. An empty association gives no
     * <code>association</code> element.
     */
    static Element toElement(Relationship r, Element old)
    {
        Element element;
        if (old == null) {
            element = new Element(RELATIONSHIP_ELEM);
        } else {
            element = (Element) old.copy();
            Node child = element.getFirstChild();
            // next is taken before child is removed, so the walk continues from the right node.
            while (child != null) {
                Node next = child.getNextSibling();
                if (child.getType() == Node.Type.ELEMENT &&
                    (((Element) child).getName() == ASSOCIATION_ELEM ||
                     ((Element) child).getName() == INSTANCE_ELEM)) {
                    element.removeChild(child);
                }
                child = next;
            }
        }

        if (r.type == null) {
            element.removeAttribute(TYPE_ATTR);
        } else {
            element.putAttribute(TYPE_ATTR, r.type);
        }

        if (r.association != null && r.association.length() > 0) {
            Element association = new Element(ASSOCIATION_ELEM);
            association.appendChild(new Text(r.association));
            // The association and the instances are appended after the kept children, so they end
            // up last whatever their former place.
            element.appendChild(association);
        }

        for (Instance instance : r.instances) {
            Element e = new Element(INSTANCE_ELEM);
            e.putAttribute(LINKEND_ATTR, instance.resourceId);
            if (instance.linking != null) {
                e.putAttribute(LINKING_ATTR, toString(instance.linking));
            }
            element.appendChild(e);
        }
        return element;
    }

    /**
     * Returns the Linking for a value of the <code>linking</code> attribute, or null when the
     * value is null or unknown.
     */
    private static Linking toLinking(String value)
    {
        if ("targetonly".equals(value)) {
            return Linking.TARGET_ONLY;
        } else if ("sourceonly".equals(value)) {
            return Linking.SOURCE_ONLY;
        } else if ("normal".equals(value)) {
            return Linking.NORMAL;
        } else if ("none".equals(value)) {
            return Linking.NONE;
        }
        return null;
    }

    private static String toString(Linking linking)
    {
        switch (linking) {
        case TARGET_ONLY:
            return "targetonly";
        case SOURCE_ONLY:
            return "sourceonly";
        case NORMAL:
            return "normal";
        // default covers NONE, the only remaining constant.
        default:
            return "none";
        }
    }
}
