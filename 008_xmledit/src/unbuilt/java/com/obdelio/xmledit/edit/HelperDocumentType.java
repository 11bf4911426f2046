/*
 * Infers a document type from a live document. On construction it walks the tree from the root
 * element and, for each element name, collects the attribute names and child element names it has
 * seen into a HelperElementType. It then listens for document changes. Outside batch editing,
 * attribute and structure events update the per-name types at once. During batch editing they are
 * queued in three identity maps and replayed when the batch completes. Text,
 * processing-instruction and custom events leave the types unchanged.
 */
package com.obdelio.xmledit.edit;

import com.obdelio.xmledit.doc.Attribute;
import com.obdelio.xmledit.doc.BatchEditingEvent;
import com.obdelio.xmledit.doc.Comment;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.DocumentEvent;
import com.obdelio.xmledit.doc.DocumentListener;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.ElementAttributeEvent;
import com.obdelio.xmledit.doc.ElementStructureEvent;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.ProcessingInstruction;
import com.obdelio.xmledit.doc.ProcessingInstructionEvent;
import com.obdelio.xmledit.doc.Text;
import com.obdelio.xmledit.doc.TextEvent;
import com.obdelio.xmledit.doc.Traversal;
import com.obdelio.xmledit.doctype.ElementType;
import com.obdelio.xmledit.doctype.UnconstrainedDocumentType;
import com.obdelio.xmledit.xmlutil.Name;

import java.util.Enumeration;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Internal.
 *
 * HelperDocumentType is an "automatic" document type.
 * For each element name found in the document, it records the names of
 * the attributes and child elements seen so far, while still allowing
 * any other attribute or child element.
 */
final class HelperDocumentType extends UnconstrainedDocumentType
    implements Traversal.Handler, DocumentListener {

    /**
     * Maps an element Name to its HelperElementType. Keys are compared with ==, not equals, so a
     * lookup only finds an entry when it is given the same Name object that was stored.
     */
    private IdentityHashMap elementTypes;

    public HelperDocumentType(Document doc)
    {
        // The initial scan runs before registering as a listener; every later change to the
        // document then reaches the types only through the listener callbacks.
        initElementTypes(doc);
        doc.addDocumentListener(this, false);
    }

    private void initElementTypes(Document doc)
    {
        elementTypes = new IdentityHashMap();
        // The traversal calls enterElement for the root and its descendant elements, so each name
        // in the tree gets a type.
        updateElement(doc.getRootElement());
    }

    private void updateElement(Element elem)
    {
        // Used both for the initial scan and for subtrees inserted later, so an inserted element's
        // own attributes and descendants are recorded too.
        Traversal.traverse(elem, this);
    }

    public ElementType getElementType(Element elem)
    {
        // Returns null for an element whose name has never been seen.
        return getElementType(elem.getName());
    }

    /**
     * Package-private lookup used by HelperElementType to resolve child element types; null when
     * the name was never recorded.
     */
    ElementType getElementType(Name elemTypeName)
    {
        return (ElementType) elementTypes.get(elemTypeName);
    }

    // ----------------------------------------------------------
    // Document traversal
    // ----------------------------------------------------------

    public Object enterElement(Element elem)
    {
        HelperElementType helperElemType = getHelperElementType(elem);

        // Only the element's own attributes and its direct children are recorded here; deeper
        // elements are handled when the traversal enters them.
        updateElementAttributes(helperElemType, elem);
        updateElementChildren(helperElemType, elem);

        // A null result lets the traversal go on into the children.
        return null;
    }

    private HelperElementType getHelperElementType(Element elem)
    {
        Name elemTypeName = elem.getName();
        HelperElementType helperElemType =
            (HelperElementType) elementTypes.get(elemTypeName);
        if (helperElemType == null) {
            helperElemType = new HelperElementType(this);
            elementTypes.put(elemTypeName, helperElemType);
        }
        return helperElemType;
    }

    private static final void updateElementAttributes(
        HelperElementType helperElemType,
        Element elem)
    {
        if (elem.getAttributeCount() > 0) {
            Enumeration e = elem.getAttributes();
            while (e.hasMoreElements()) {
                Attribute a = (Attribute) e.nextElement();
                helperElemType.addAttribute(a.name);
            }
        }
    }

    private static final void updateElementChildren(
        HelperElementType helperElemType, 
        Element elem)
    {
        Node child = elem.getFirstChild();
        while (child != null) {
            // Text, comment and processing-instruction children contribute no names.
            if (child instanceof Element) {
                Element childElem = (Element) child;
                helperElemType.addChildElement(childElem.getName());
            }

            child = child.getNextSibling();
        }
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

    public Object leaveElement(Element elem)
    {
        return null;
    }

    // ----------------------------------------------------------
    // Document update
    // ----------------------------------------------------------

    private boolean batchEditing = false;

    // Name[]
    private IdentityHashMap pendingElementAttributes =
        new IdentityHashMap();

    // Name[]
    private IdentityHashMap pendingElementChildren =
        new IdentityHashMap();

    // Element
    private IdentityHashMap pendingNewElements = new IdentityHashMap();

    public void batchEditingStarted(BatchEditingEvent e, int notifRequest)
    {
        // From now on, attribute and structure events are queued instead of applied.
        batchEditing = true;
    }

    public void batchEditingCompleted(BatchEditingEvent e, int notifRequest)
    {
        // The flag is cleared before the queues are drained.
        batchEditing = false;

        if (pendingElementAttributes.size() > 0) {
            Iterator iter = pendingElementAttributes.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                Element key = (Element) entry.getKey();
                Name[] attributes = (Name[]) entry.getValue();

                // The element's name is read at replay time, which picks the type that accumulates
                // the queued names.
                HelperElementType elemType = getHelperElementType(key);
                for (int i = 0; i < attributes.length; ++i) {
                    elemType.addAttribute(attributes[i]);
                }
            }

            // Clearing ensures the next batch starts with empty queues and nothing is replayed
            // twice.
            pendingElementAttributes.clear();
        }

        if (pendingElementChildren.size() > 0) {
            Iterator iter = pendingElementChildren.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                Element key = (Element) entry.getKey();
                Name[] children = (Name[]) entry.getValue();

                HelperElementType elemType = getHelperElementType(key);
                for (int i = 0; i < children.length; ++i) {
                    elemType.addChildElement(children[i]);
                }
            }

            pendingElementChildren.clear();
        }

        // New elements are traversed after the batch, so they are recorded as they stand at its
        // end; attributes or children added to an inserted element later in the same batch are
        // picked up here.
        if (pendingNewElements.size() > 0) {
            Iterator iter = pendingNewElements.values().iterator();
            while (iter.hasNext()) {
                Element elem = (Element) iter.next();
                updateElement(elem);
            }

            pendingNewElements.clear();
        }
    }

    public void elementAttributeChanged(
        ElementAttributeEvent e, 
        int notifRequest)
    {
        // Only events with id 20 are recorded.
        if (e.getId() != 20) {
            return;
        }

        Element elem = e.getElementSource();
        Name attrName = e.getName();

        // During a batch the element and name are queued; otherwise the name is added to the
        // element's type at once.
        if (batchEditing) {
            pendingAttribute(elem, attrName);
        } else {
            getHelperElementType(elem).addAttribute(attrName);
        }
    }

    /**
     * Appends to the element's queued array by copying it one slot larger. Duplicates are kept,
     * because addAttribute ignores them on replay; for example events for a, b, a on one element
     * queue [a, b, a].
     */
    private void pendingAttribute(Element elem, Name attrName)
    {
        Name[] attributes = (Name[]) pendingElementAttributes.get(elem);

        if (attributes == null) {
            attributes = new Name[] { attrName };
        } else {
            Name[] newAttributes = new Name[attributes.length+1];
            System.arraycopy(attributes, 0, newAttributes, 0,
                             attributes.length);
            newAttributes[attributes.length] = attrName;
            attributes = newAttributes;
        }

        pendingElementAttributes.put(elem, attributes);
    }        

    public void elementStructureChanged(
        ElementStructureEvent e, 
        int notifRequest)
    {
        Node newChild = e.getNewChild();

        // Events that bring no new element child are ignored, including events whose new child is
        // text or another non-element node.
        if (newChild == null || !(newChild instanceof Element)) {
            return;
        }

        Element elem = e.getElementSource();
        Element childElem = (Element) newChild;
        Name childElemName = childElem.getName();

        if (batchEditing) {
            pendingChildElement(elem, childElemName);
            // Keyed by identity, so an element inserted several times within one batch is
            // traversed only once at completion.
            pendingNewElements.put(childElem, childElem);
        } else {
            // Records the parent's new child name, then scans the inserted subtree so its own
            // attributes and descendants are recorded as well.
            getHelperElementType(elem).addChildElement(childElemName);
            updateElement(childElem);
        }
    }

    /**
     * Same copy-and-append queue as pendingAttribute, holding child element names per parent
     * element.
     */
    private void pendingChildElement(Element elem, Name childElemName)
    {
        Name[] children = (Name[]) pendingElementChildren.get(elem);

        if (children == null) {
            children = new Name[] { childElemName };
        } else {
            Name[] newChildren = new Name[children.length+1];
            System.arraycopy(children, 0, newChildren, 0, children.length);
            newChildren[children.length] = childElemName;
            children = newChildren;
        }

        pendingElementChildren.put(
            elem, 
            children);
    }        

    /**
     * Text and processing-instruction changes and custom events carry no element or attribute
     * names to record.
     */
    public void textChanged(TextEvent e, int notifRequest)
    {}

    public void processingInstructionChanged(
        ProcessingInstructionEvent e, 
        int notifRequest)
    {}

    public void customEventHappened(DocumentEvent e, int notifRequest)
    {}
}
