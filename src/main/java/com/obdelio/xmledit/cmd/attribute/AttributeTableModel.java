/*
 * Builds and keeps up to date the rows of a two-column attribute table for one element of one
 * document. setDocument registers the model as a document listener and hands the document type to
 * a private ElementEditor. setElement and resetElement rebuild the row arrays through
 * compileModel, which gathers the element's existing attributes and the addable ones, sorts them,
 * and hides unset ones according to the element's attribute visibility. Document events rebuild at
 * once, or, between editStarted and editCompleted, set pending flags that editCompleted turns into
 * a single unset or reset.
 */
package com.obdelio.xmledit.cmd.attribute;

import com.obdelio.xml.doc.AttributeEvent;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.DocumentEvent;
import com.obdelio.xml.doc.DocumentListener;
import com.obdelio.xml.doc.EditEvent;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.ElementNameEvent;
import com.obdelio.xml.doc.InclusionUpdatedEvent;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstructionEvent;
import com.obdelio.xml.doc.TextEvent;
import com.obdelio.xml.doc.TreeEvent;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.validate.AnyAttributeType;
import com.obdelio.xml.validate.AttributeType;
import com.obdelio.xml.validate.DataType;
import com.obdelio.xml.validate.DocumentType;
import com.obdelio.xml.validate.ElementType;
import com.obdelio.xml.validate.Field;
import com.obdelio.xml.wxs.datatype.Base64BinaryType;
import com.obdelio.xml.wxs.datatype.HexBinaryType;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.StructureInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import javax.swing.table.AbstractTableModel;

// A TableModel for use with a JTable containing 2 columns: attribute 
// label/attribute value. 
//
class AttributeTableModel extends AbstractTableModel
    implements DocumentListener
{
    public void setEditable(boolean value)
    {
        editable = value;
    }

    public boolean isEditable()
    {
        return editable;
    }

    public void setDocument(Document document)
    {
        // The old document is detached first, clearing the rows before its document type is
        // dropped and the listener removed.
        if (this.document != null) {
            setElement(null);
            elementEditor.setDocumentType(null);
            this.document.removeDocumentListener(this);
            this.document = null;

            // Just in case...
            editSequence = false;
            pendingActions = 0;
        }

        if (document != null) {
            this.document = document;

            this.document.addDocumentListener(this, false);

            DocumentType dt = (DocumentType) this.document.getProperty(
                Constants.DOCUMENT_TYPE_PROPERTY);
            elementEditor.setDocumentType(dt);
        }
    }

    public Document getDocument()
    {
        return document;
    }

    public void setElement(Element element)
    {
        // Returns early only when both are null; setting the same non-null element again still
        // rebuilds the rows and notifies the table.
        if (element == null && this.element == null) {
            return;
        }

        // Just in case...
        editSequence = false;
        pendingActions = 0;

        this.element = element;
        elementEditor.setEditedElement(element);
        compileModel();
        fireTableDataChanged();
    }

    public void resetElement()
    {
        elementEditor.resetEditedElement();
        compileModel();
        fireTableDataChanged();
    }

    public Element getElement()
    {
        return element;
    }

    public ElementEditor getElementEditor()
    {
        return elementEditor;
    }

    public AttributeInfo[] getAllInfo()
    {
        return allInfo;
    }

    public int getNamedInfoCount()
    {
        return namedInfoCount;
    }

    public AttributeInfo[] getRowInfo()
    {
        return rowInfo;
    }

    /**
     * The rows (see {@link #getRowInfo}) followed by the entries without a name (wildcards, which
     * sort last in allInfo and are never rows): entries from getRowCount() on are the wildcards.
     */
    public AttributeInfo[] getAttributeInfo()
    {
        int wildcardCount = allInfo.length - namedInfoCount;
        if (wildcardCount == 0) {
            return rowInfo;
        }

        AttributeInfo[] info = new AttributeInfo[rowInfo.length + wildcardCount];
        System.arraycopy(rowInfo, 0, info, 0, rowInfo.length);
        System.arraycopy(allInfo, namedInfoCount, info, rowInfo.length, wildcardCount);
        return info;
    }

    private void compileModel()
    {
        // Cleared first, so a null element leaves an empty table.
        allInfo = NO_INFO;
        rowInfo = NO_INFO;
        namedInfoCount = 0;

        if (element == null) {
            return;
        }

        StructureInfo structureInfo = 
            elementEditor.getEditedElementStructureInfo();

        // Parallel arrays: entry i of attributeNames belongs to entry i of attributeFields, and
        // only the first attributeFieldCount entries are used.
        Name[] attributeNames = structureInfo.structure.attributeNames;
        Field[] attributeFields = structureInfo.structure.attributeFields;
        int nbAttributeFields = structureInfo.structure.attributeFieldCount;
        ElementType elementType = structureInfo.elementType;
        
        labelEntries.clear();
        infoList.clear();

        // First prepare a label/attribute info list for all attributes which
        // are actually defined for the edited element.

        for (int i = 0; i < nbAttributeFields; ++i) {
            Name name = attributeNames[i];
            Field field = attributeFields[i];
            String value = element.getAttribute(name);

            AttributeType attributeType = elementType.getAttributeType(field, name);
            if (attributeType == null) {
                // Falling back to AnyAttributeType gives every named entry a type; only wildcard
                // entries, which never become rows, keep a null type, and the renderer relies on
                // that.
                attributeType = AnyAttributeType.INSTANCE;
            }

            boolean required = elementType.isRequiredAttribute(field);

            String plainLabel = name.format(true, element);
            // Needed for checkLabel(plainLabel) to work properly.
            LabelEntry labelEntry = new LabelEntry(plainLabel);
            // Example: for an existing attribute labelled "id", an addable field also labelled
            // "id" gets the label "id-2".
            labelEntry.count = 1;
            labelEntries.put(plainLabel, labelEntry);

            infoList.add(new AttributeInfo(plainLabel, 
                                           field, name,
                                           attributeType, required, value));
            
            ++namedInfoCount;
        }

        // Then, if attributes may be added to the element, prepare a 
        // label/attribute info for each of them.

        if (elementEditor.canAddAttribute(addList)) {
            int n = addList.size();

            for (int i = 0; i < n; ++i) {
                Field field = addList.get(i);
                Name name = field.getFieldName();
                AttributeType attributeType = null;

                if (name != null) {
                    attributeType = elementType.getAttributeType(field, name);
                    if (attributeType == null) {
                        attributeType = AnyAttributeType.INSTANCE;
                    }
                }

                boolean required = elementType.isRequiredAttribute(field);

                // Label fallback order: the field's own label, then the formatted name, then the
                // wildcard message.
                String plainLabel = field.getFieldLabel(true, element);
                if (plainLabel == null) {
                    if (name != null) {
                        plainLabel = name.format(true, element);
                    } else {
                        plainLabel = Msg.msg("AE.wildcard");
                    }
                }

                String label = checkLabel(plainLabel);
                infoList.add(new AttributeInfo(
                    label, field, name, attributeType, required, null));

                // namedInfoCount counts named entries; the copy below and getAttributeInfo take
                // these as the leading part of allInfo after sorting.
                if (name != null) {
                    ++namedInfoCount;
                }
            }
        }

        // Then save all current label/attribute info.

        int n = infoList.size();
        if (n > 1) {
            // Sorted by AttributeInfo's own ordering.
            Collections.sort(infoList);
        }

        // Passing the empty NO_INFO makes toArray allocate a new array of the right size, so the
        // shared constant stays empty.
        allInfo = infoList.toArray(NO_INFO);

        AttributeVisibility attributeVisibility = 
            AttributeVisibility.getAttributeVisibility(element);

        if (attributeVisibility == null) {
            // Without visibility settings, the rows are exactly the named entries, set or not.
            rowInfo = new AttributeInfo[namedInfoCount]; 
            System.arraycopy(allInfo, 0, rowInfo, 0, rowInfo.length);
        } else {
            // Remove from the list any attribute that has no associated value
            // and which is filtered by the current attribute visibility settings.
            for (int i = n-1; i >= 0; --i) {
                AttributeInfo info = infoList.get(i);
                if (info.value == null &&
                    (info.name == null || !attributeVisibility.isVisible(info.name))) {
                    infoList.remove(i);
                }
            }

            rowInfo = infoList.toArray(NO_INFO);
        }
    }

    private String checkLabel(String plainLabel)
    {
        // labelEntries is cleared on each rebuild; the first use of a label sets count to 1 and
        // keeps the label, and the second gives e.g. "wildcard-2".
        LabelEntry labelEntry = labelEntries.get(plainLabel);
        if (labelEntry == null) {
            labelEntry = new LabelEntry(plainLabel);
            labelEntries.put(plainLabel, labelEntry);
        }

        ++labelEntry.count;

        String label = plainLabel;
        if (labelEntry.count > 1) {
            label = plainLabel + "-" + Integer.toString(labelEntry.count);
        }

        return label;
    }

    //
    // javax.swing.table.TableModel interface
    //

    // Override
    public int getColumnCount()
    {
        return 2;
    }

    // Override
    public int getRowCount()
    {
        return rowInfo.length;
    }

    // Override
    public boolean isCellEditable(int row, int column)
    {
        // Labels are never editable; values are editable only when this model and the editor allow
        // it, and binary types never are.
        if (column == 0 || !editable || !elementEditor.canEditElement()) {
            return false;
        }

        DataType dataType = rowInfo[row].type.getAttributeDataType();
        return (!(dataType instanceof Base64BinaryType) &&
                !(dataType instanceof HexBinaryType));
    }

    // Override
    public Object getValueAt(int row, int column)
    {
        // The column is ignored; a row outside the range yields null, which the renderer returns
        // early on.
        return (row >= 0 && row < rowInfo.length) ? rowInfo[row] : null;
    }

    // Override
    public void setValueAt(Object value, int row, int column)
    {
        AttributeInfo info = (AttributeInfo) value;
        // Compared by identity: only the literal "CANCELED_VALUE" object counts as a cancel, not
        // an equal string built elsewhere.
        if (info.value == "CANCELED_VALUE") {
            return;
        }

        element.putAttribute(info.name, info.value);
    }

    //
    // DocumentListener interface
    //

    public void editStarted(EditEvent event, int listenerIndex)
    {
        if (element == null) {
            return;
        }

        // Opens a batch: from here, changes only set flags until editCompleted.
        editSequence = true;
        pendingActions = 0;
    }

    public void editCompleted(EditEvent event, int listenerIndex)
    {
        if (element == null) {
            return;
        }

        // An unset takes precedence over a reset, because the element has left the tree.
        if ((pendingActions & UNSET_ELEMENT) != 0) {
            setElement(null);
        } else if ((pendingActions & RESET_ELEMENT) != 0) {
            resetElement();
        }

        editSequence = false;
        pendingActions = 0;
    }

    public void eventHappened(DocumentEvent event, int listenerIndex)
    {
    }

    public void attributeChanged(AttributeEvent e, int listenerIndex)
    {
        if (element == null) {
            return;
        }

        // Any attribute change in the document triggers a rebuild, not only changes to this
        // element.
        if (editSequence) {
            pendingActions |= RESET_ELEMENT;
        } else {
            resetElement();
        }
    }

    public void processingInstructionChanged(ProcessingInstructionEvent e, int listenerIndex)
    {
        // Nothing.
    }

    public void elementNameChanged(ElementNameEvent e, int listenerIndex)
    {
        if (element == null) {
            return;
        }

        if (editSequence) {
            pendingActions |= RESET_ELEMENT;
        } else {
            resetElement();
        }
    }

    public void textChanged(TextEvent e, int listenerIndex)
    {
        // Nothing.
    }

    public void treeChanged(TreeEvent e, int listenerIndex)
    {
        if (element == null) {
            return;
        }

        switch (e.getType()) {
        case CHILD_ADDED:
            // Only added elements matter; added text or other nodes are ignored.
            if (e.getNewChild().getType() == Node.Type.ELEMENT) {
                // A new Element was added to the document tree.

                if (editSequence) {
                    pendingActions |= RESET_ELEMENT;
                } else {
                    resetElement();
                }
            }
            // else Nothing.
            break;

        case CHILD_REPLACED:
        case CHILD_REMOVED:
            {
                // Something was removed from the document tree.
                Node oldChild = e.getOldChild();
                Node newChild = e.getNewChild();
                // Nothing to do unless an element was removed or one was inserted as a
                // replacement.
                if (oldChild.getType() != Node.Type.ELEMENT &&
                    (newChild == null || newChild.getType() != Node.Type.ELEMENT)) {
                    // Neither an Element was removed from the document tree
                    // nor an Element was inserted--as a replacement--in the
                    // document tree.
                    return;
                }

                // The edited element is the removed child or lies inside it, so the table must let
                // go of it.
                if (element.isDescendantOf(oldChild)) {
                    // The current element is removed from the document tree.

                    if (editSequence) {
                        pendingActions |= UNSET_ELEMENT;
                    } else {
                        setElement(null);
                    }
                } else {
                    if (editSequence) {
                        pendingActions |= RESET_ELEMENT;
                    } else {
                        resetElement();
                    }
                }
            }
            break;
        }
    }

    public void inclusionUpdated(InclusionUpdatedEvent e, int listenerIndex)
    {
        if (element == null) {
            return;
        }

        Node[] oldChildren = e.getOldChildren();
        // Outside a batch, the first removed element that contains the edited one unsets it and
        // stops; other removed elements each trigger a rebuild, possibly several in one event.
        for (int i = 0; i < oldChildren.length; ++i) {
            Node oldChild = oldChildren[i];
            if (oldChild.getType() != Node.Type.ELEMENT) {
                continue;
            }

            if (element.isDescendantOf(oldChild)) {
                if (editSequence) {
                    pendingActions |= UNSET_ELEMENT;
                } else {
                    setElement(null);
                    return;
                }
            } else {
                if (editSequence) {
                    pendingActions |= RESET_ELEMENT;
                } else {
                    resetElement();
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////// 

    // Counts how many times a label is used, so that duplicate labels
    // can be made unique.
    //
    private static final class LabelEntry
    {
        /**
         * count is how many times label has been handed out in the current rebuild.
         */
        public String label;
        public int count;

        public LabelEntry(String label)
        {
            this.label = label;
            this.count = 0;
        }
    }

    ////////////////////////////////////////////////////////////////////////// 

    private boolean editable = true;

    private Document document;
    private ElementEditor elementEditor = new ElementEditor();
    private Element element;

    /**
     * Shared empty array, used as the initial and empty row value and as the toArray template.
     */
    private static final AttributeInfo[] NO_INFO = new AttributeInfo[0];

    /**
     * Every entry of the current rebuild: named entries first, then wildcard entries.
     */
    private AttributeInfo[] allInfo;
    private int namedInfoCount;
    /**
     * Entries shown as table rows, indexed by row number.
     */
    private AttributeInfo[] rowInfo;

    // A batch of 0 or more (yes, it is possible that no event
    // of interest is received) DocumentListener calls.
    // Not reentrant or asynchronous.
    private boolean editSequence;
    
    /**
     * Bit flags combined in pendingActions during a batch.
     */
    private static final int RESET_ELEMENT = 0x1;
    private static final int UNSET_ELEMENT = 0x2;

    private int pendingActions;

    // List<Field> used while building list of attributes.
    private ArrayList<Field> addList;

    // List<AttributeInfo> used while building list of attributes.
    private ArrayList<AttributeInfo> infoList;

    // Map<String, LabelEntry> used while building list of attributes.
    private HashMap<String, LabelEntry> labelEntries;

    /**
     * Starts with empty rows and no document or element; setDocument and setElement must be called
     * before rows appear.
     */
    public AttributeTableModel()
    {
        allInfo = rowInfo = NO_INFO;
        addList = new ArrayList<Field>();
        infoList = new ArrayList<AttributeInfo>();
        labelEntries = new HashMap<String, LabelEntry>();
    }
}
