/*
 * Adapts the attributes of one edited element into a two-column Swing table model and keeps it in
 * step with document changes. compileModel asks the ElementEditor for the element's structure. It
 * builds one AttributeInfo per present attribute plus one per field that can still be added, then
 * sorts them, and the table serves rows from that array. As a DocumentListener it rebuilds the
 * rows or drops the element when attributes or child elements change. While an edit sequence is
 * open, that work is recorded and carried out in editCompleted.
 */
package com.obdelio.xmledit.cmd.attribute;

import com.obdelio.xml.doc.AttributeEvent;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.DocumentEvent;
import com.obdelio.xml.doc.DocumentListener;
import com.obdelio.xml.doc.EditEvent;
import com.obdelio.xml.doc.Element;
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
import java.util.Arrays;
import java.util.HashMap;

import javax.swing.table.AbstractTableModel;

/** Something which backs an attribute table.
 */
@SuppressWarnings("serial")
class AttributeTableModel extends AbstractTableModel
    implements DocumentListener
{
    /**
     * Turns off cell editing as a whole; isCellEditable checks it before asking the element
     * editor.
     */
    private boolean editable;
    private Document document;

    // Throwaway editor to obtain information about the edited element.
    private ElementEditor elementEditor;

    // Could be null.
    private Element element;

    // Always empty when .element is null.
    private static final AttributeInfo[] NO_INFO = new AttributeInfo[0];
    /**
     * Holds AttributeInfo's natural order after compileModel. It may hold more entries than
     * rowCount, because addable fields without a name are kept but not counted.
     */
    private AttributeInfo[] infos; // sorted
    /**
     * Number of table rows: present attributes plus addable fields that have a name.
     */
    private int rowCount;           

    /**
     * True between editStarted and editCompleted; while set, change events only record work in
     * pendingActions instead of acting at once.
     */
    private boolean editSequence;
    /**
     * Bit flags OR-ed into pendingActions; editCompleted gives UNSET_ELEMENT priority over
     * RESET_ELEMENT.
     */
    private static final int RESET_ELEMENT = 0x01;
    private static final int UNSET_ELEMENT = 0x02;
    private int pendingActions;

    /**
     * Filled by elementEditor.canAddAttribute with the fields that can still be added, and reused
     * across rebuilds.
     */
    private ArrayList<Field> addList; // passed to elementEditor
    /**
     * Scratch list of rows for the current rebuild, cleared at its start and copied into infos at
     * its end.
     */
    private ArrayList<AttributeInfo> infoList;
    /**
     * Maps each label used in the current rebuild to its use count, so addable fields get distinct
     * labels.
     */
    private HashMap<String, LabelEntry> labelEntries;

    /**
     * Use counter for one label during compileModel.
     */
    private static final class LabelEntry
    {
        public String label;
        public int count;

        public LabelEntry(String label)
        {
            this.label = label;
            this.count = 0;
        }
    }

    /**
     * Starts editable, with no document, no element and an empty row set.
     */
    public AttributeTableModel()
    {
        super();

        this.editable = true;
        this.document = null;

        elementEditor = new ElementEditor();

        element = null;

        infos = NO_INFO;
        rowCount = 0;

        addList = new ArrayList<Field>();
        infoList = new ArrayList<AttributeInfo>();
        labelEntries = new HashMap<String,LabelEntry>();
    }

    public void setEditable(boolean editable)
    {
        this.editable = editable;
    }

    public boolean isEditable()
    {
        return editable;
    }

    /**
     * Detaches from the previous document first, dropping the element, the document type and any
     * pending edit-sequence work. It then listens to the new document and hands its
     * DOCUMENT_TYPE_PROPERTY to the element editor. Passing null only detaches.
     */
    public void setDocument(Document document)
    {
        if (this.document != null)
        {
            setElement(null);
            elementEditor.setDocumentType(null);

            this.document.removeDocumentListener(this);
            this.document = null;

            editSequence = false;
            pendingActions = 0;
        }

        if (document != null)
        {
            this.document = document;
            this.document.addDocumentListener(this, false);

            DocumentType dt = (DocumentType)
                document.getProperty(Constants.DOCUMENT_TYPE_PROPERTY);
            elementEditor.setDocumentType(dt);
        }
    }

    public Document getDocument()
    {
        return document;
    }

    /**
     * Setting null when no element is held does nothing. Otherwise edit-sequence state for the old
     * element is discarded, the editor is retargeted, the rows are rebuilt and listeners are told
     * all data changed.
     */
    public void setElement(Element element)
    {
        if (element == null && this.element == null)
            return;

        editSequence = false;
        pendingActions = 0;

        this.element = element;
        // null ok.
        elementEditor.setEditedElement(element);
        compileModel();
        fireTableDataChanged();
    }

    /**
     * Rebuilds the rows for the same element after the editor re-reads it. Unlike setElement it
     * leaves editSequence and pendingActions alone, so editCompleted clears them itself.
     */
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

    public AttributeInfo[] getAttributeInfo()
    {
        return infos;
    }

    /**
     * Rebuilds infos and rowCount from scratch; with no element the model stays empty. Present
     * attributes come first, each labelled with its formatted name at a use count of 1. Addable
     * fields then pass through checkLabel, so an addable field labelled id next to a present id
     * attribute becomes id-2, and a second such field id-3.
     */
    private void compileModel()
    {
        infos = NO_INFO;
        rowCount = 0;

        if (this.element == null)
            return;

        StructureInfo structureInfo = elementEditor.getEditedElementStructureInfo();
        Name[] names = structureInfo.structure.attributeNames;
        Field[] fields = structureInfo.structure.attributeFields;
        int count = structureInfo.structure.attributeFieldCount;
        ElementType elementType = structureInfo.elementType;

        labelEntries.clear();
        infoList.clear();

        for (int i = 0; i < count; ++i)
        {
            Name name = names[i];
            Field field = fields[i];

            // Current value of a present attribute; addable rows get a null value instead.
            String value = element.getAttribute(name);

            AttributeType attributeType = 
                elementType.getAttributeType(field, name);
            // The fallback gives every named row a non-null type, which isCellEditable
            // dereferences.
            if (attributeType == null)
            {
                // Not known to DTD or XMLSchema.
                attributeType = AnyAttributeType.INSTANCE;
            }

            boolean requiredAttribute = elementType.isRequiredAttribute(field);

            String label = name.format(true, this.element);
            LabelEntry le = new LabelEntry(label);
            le.count = 1;
            labelEntries.put(label, le);

            infoList.add(new AttributeInfo(
                label, field, name, attributeType, 
                requiredAttribute, value));
            ++rowCount;
        }

        // canAddAttribute fills addList and reports whether anything can be added.
        if (elementEditor.canAddAttribute(addList))
        {
            for (int i = 0, n = addList.size(); i < n; ++i)
            {
                Field field = addList.get(i);
                Name name = field.getFieldName();
                AttributeType attributeType = null;

                if (name != null)
                {
                    attributeType = 
                        elementType.getAttributeType(field, name);
                    if (attributeType == null)
                    {
                        // Not known to DTD or XMLSchema.
                        attributeType = AnyAttributeType.INSTANCE;
                    }
                }

                boolean requiredAttribute = elementType.isRequiredAttribute(field);

                // The label falls back to the formatted field name, or to the wildcard message
                // when the field has no name.
                String label = field.getFieldLabel(true, this.element);
                if (label == null)
                {
                    if (name != null)
                        label = name.format(true, this.element);
                    else
                        label = Msg.msg("AE.wildcard");
                }
                label = checkLabel(label);

                infoList.add(new AttributeInfo(
                    label, field, name, attributeType, requiredAttribute,
                    null));
                // Nameless fields stay in infos but are not counted as rows.
                if (name != null)
                    ++rowCount;
            }
        }

        // With an empty list, toArray returns NO_INFO itself, so the shared empty array is kept.
        infos = infoList.toArray(NO_INFO);
        if (infos.length > 1)
            Arrays.sort(infos);
    }

    /**
     * Bumps the label's use count and appends the count once it exceeds one. An unseen label goes
     * from 0 to 1 and is returned unchanged; a label already used once goes to 2 and comes back
     * with -2 appended.
     */
    private String checkLabel(String label)
    {
        LabelEntry entry = labelEntries.get(label);
        if (entry == null)
        {
            entry = new LabelEntry(label);
            labelEntries.put(label, entry);
        }

        ++entry.count;
        if (entry.count > 1)
            label += ("-" + Integer.toString(entry.count));

        return label;
    }

    //--------------------------------------------------------------------------
    // AbstractTableModel
    //--------------------------------------------------------------------------

    public int getColumnCount()
    {
        // Column 0 is never editable, and getValueAt returns the whole AttributeInfo for either
        // column.
        return 2;
    }

    public int getRowCount()
    {
        return rowCount;
    }

    /**
     * Requires a column other than 0, the editable flag and an element the editor allows editing.
     * Rows whose data type is base64 or hex binary stay read-only.
     */
    public boolean isCellEditable(int rowIndex, int columnIndex)
    {
        if (columnIndex == 0)
            return false;

        if (!editable)
            return false;

        if (!elementEditor.canEditElement())
            return false;

        // Cannot edit attributes of type xs:base64Binary or xs:hexBinary.

        AttributeType type = infos[rowIndex].type;
        DataType dt = type.getAttributeDataType();
        if (dt instanceof Base64BinaryType || 
            dt instanceof HexBinaryType)
        {
            return false;
        }

        return true;
    }

    public Object getValueAt(int rowIndex, int columnIndex)
    {
        // Out-of-range rows yield null; within range, the same AttributeInfo is returned whatever
        // the column.
        return (rowIndex >= 0 && rowIndex < rowCount) ?
            infos[rowIndex] : null;
    }
 
    public void setValueAt(Object aValue, int rowIndex, int columnIndex)
    {
        // The value handed back is cast to AttributeInfo, and its value is stored on the element
        // under its name through putAttribute.
        AttributeInfo info = (AttributeInfo) aValue;

        if (info.value != "CANCELED_VALUE")
        {
            element.putAttribute(info.name, info.value);
        }
    }

    //--------------------------------------------------------------------------
    // DocumentListener
    //--------------------------------------------------------------------------

    public void eventHappened(DocumentEvent documentEvent, int state)
    {
        // Useless for us.
    }

    /**
     * Opens an edit sequence; events are tracked only while an element is held.
     */
    public void editStarted(EditEvent editEvent, int state)
    {
        if (element == null)
            return;

        editSequence = true;
        pendingActions = 0;
    }

    /**
     * Applies the work deferred during the sequence, where dropping the element wins over
     * rebuilding, then clears the sequence state.
     */
    public void editCompleted(EditEvent editEvent, int state)
    {
        if (element == null)
            return;

        if ((pendingActions & UNSET_ELEMENT) != 0)
            setElement(null);
        else if ((pendingActions & RESET_ELEMENT) != 0)
            resetElement();

        editSequence = false;
        pendingActions = 0;
    }

    public void textChanged(TextEvent textEvent, int state)
    {
    }

    /**
     * Any attribute change triggers a rebuild, deferred while an edit sequence is open.
     */
    public void attributeChanged(AttributeEvent attributeEvent, int state)
    {
        if (element == null)
            return;

        if (editSequence)
            pendingActions |= RESET_ELEMENT;
        else
            resetElement();
    }

    public void processingInstructionChanged(
        ProcessingInstructionEvent piEvent, int state)
    {
    }

    /**
     * Only element children matter: an added element child triggers a rebuild. For a replaced or
     * removed child, the edited element is dropped when isDescendantOf places it under the old
     * child; otherwise the rows are rebuilt. Both actions are deferred during an edit sequence.
     */
    public void treeChanged(TreeEvent treeEvent, int state)
    {
        if (element == null)
            return;

        switch (treeEvent.getType())
        {
        case CHILD_ADDED:
            if (treeEvent.getNewChild().getType() != Node.Type.ELEMENT)
                return;

            if (editSequence)
                pendingActions |= RESET_ELEMENT;
            else
                resetElement();
            break;

        case CHILD_REPLACED:
        case CHILD_REMOVED:
            {
                Node oldChild = treeEvent.getOldChild();
                Node newChild = treeEvent.getNewChild();
                if (oldChild.getType() != Node.Type.ELEMENT &&
                    !(newChild != null && newChild.getType() == Node.Type.ELEMENT))
                {
                    // Neither oldChild nor newChild are elements - nop.
                    return;
                }

                if (element.isDescendantOf(oldChild))
                {
                    // We were deleted.
                    if (editSequence)
                        pendingActions |= UNSET_ELEMENT;
                    else
                        setElement(null);
                }
                else
                {
                    if (editSequence)
                        pendingActions |= RESET_ELEMENT;
                    else
                        resetElement();
                }
            }
            break;
        }
    }

    /**
     * Checks each element among the replaced inclusion nodes. Outside a sequence, finding the
     * edited element inside one drops it and stops the loop. Inside a sequence the loop goes on
     * and may also set RESET_ELEMENT, which editCompleted ignores because UNSET_ELEMENT takes
     * priority.
     */
    public void inclusionUpdated(InclusionUpdatedEvent inclusionUpdatedEvent, 
                                 int state)
    {
        if (element == null)
            return;

        Node[] nodes = inclusionUpdatedEvent.getOldChildren();
        for (int i = 0; i < nodes.length; ++i)
        {
            Node node = nodes[i];
            if (node.getType() == Node.Type.ELEMENT)
            {
                if (element.isDescendantOf(node))
                {
                    // We were deleted.
                    if (editSequence)
                        pendingActions |= UNSET_ELEMENT;
                    else
                    {
                        setElement(null);
                        return;
                    }
                }
                else
                {
                    if (editSequence)
                        pendingActions |= RESET_ELEMENT;
                    else
                        resetElement();
                }
            }
        }
    }
}
