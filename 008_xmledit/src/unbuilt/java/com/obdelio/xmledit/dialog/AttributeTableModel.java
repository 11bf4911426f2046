package com.obdelio.xmledit.dialog;

import com.obdelio.xmledit.doc.BatchEditingEvent;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.DocumentEvent;
import com.obdelio.xmledit.doc.DocumentListener;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.ElementAttributeEvent;
import com.obdelio.xmledit.doc.ElementStructureEvent;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.doc.ProcessingInstructionEvent;
import com.obdelio.xmledit.doc.TextEvent;
import com.obdelio.xmledit.doctype.AttributeType;
import com.obdelio.xmledit.doctype.DataType;
import com.obdelio.xmledit.doctype.DocumentType;
import com.obdelio.xmledit.doctype.ElementType;
import com.obdelio.xmledit.doctype.Field;
import com.obdelio.xmledit.doctype.UnconstrainedAttributeType;
import com.obdelio.xmledit.edit.ElementEditor;
import com.obdelio.xmledit.edit.StructureInfo;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xsd.datatype.Base64BinaryType;
import com.obdelio.xmledit.xsd.datatype.HexBinaryType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

import javax.swing.table.AbstractTableModel;

////////////////////////////////////////////////////////////////////////////////
///
/// Table data for AttributeEditor.
///
////////////////////////////////////////////////////////////////////////////////

public class AttributeTableModel extends AbstractTableModel 
    implements DocumentListener
{
    /**
       Creates an initially empty table model.
       Use {@link #setDocument setDocument}, 
       then {@link #setElement setElement} to set an edited element.
    */
    public AttributeTableModel()
    {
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
       Sets the owner of all elements displayed in table-based element editor.
       This must be set before {@link #setElement setElement}.
       @param document the owner document or null
       @see #getDocument
    */
    public void setDocument(Document document)
    {
        // Switching documents first clears the element and the document type while the old
        // listener is still attached, so no stale element or type outlives its document, and any
        // batch state from the old document is dropped.
        if (this.document != null) {
            setElement(null); // sanity
            elementEditor.setDocumentType(null); // sanity

            this.document.removeDocumentListener(this);
            this.document = null;
            batchEditing = false;
            pendingActions = 0;
        }

        if (document != null) {
            this.document = document;
            // The model registers itself as a listener; every later setDocument call or
            // setDocument(null) is what removes it, so callers must pass null before discarding
            // the model.
            this.document.addDocumentListener(this, false);

            DocumentType type = (DocumentType)
                this.document.getProperty("DOCUMENT_TYPE");
            elementEditor.setDocumentType(type);
        }
    }

    /**
       Returns the owner document.
       @return null if the document is not known.
       @see #setDocument
    */
    public Document getDocument()
    {
        return document;
    }

    /**
       Sets the attributes of the element to be displayed in the table-based
       element editor.
       <p>
       This must be set after {@link #setDocument setDocument}.
       @param element the element to be displayed or null
       @see #getElement
    */
    public void setElement(Element element)
    {
        // Setting null when nothing is shown is a no-op, which also stops setDocument and batch
        // completion from firing a table refresh for nothing.
        if (element == null && this.element == null) {
            return;
        }

        // A new element voids any actions queued during a batch for the previous one.
        batchEditing = false;
        pendingActions = 0;
            
        this.element = element;
        elementEditor.setEditedElement(element);
        compileModel();

        fireTableDataChanged();
    }

    /**
       Resets the element currently displayed in the table-based
       element editor.
       @see ElementEditor#resetEditedElement
    */
    public void resetElement()
    {
        elementEditor.resetEditedElement();
        compileModel();

        fireTableDataChanged();
    }

    /**
       Gets the element currently displayed in the table-based
       element editor.
       @return null if there's no element currently displayed.
       @see #setElement
    */
    public Element getElement()
    {
        return element;
    }

    /**
       Gets some additional info. about the attributes of the element 
       currently displayed in the table-based element editor.
    */
    public ElementEditor getElementEditor()
    {
        return elementEditor;
    }

    /**
       Gets info. records for the attributes of the element currently 
       displayed in the table-based element, from 0 to 
       {@link #getAttributeInfoCount getAttributeInfoCount}() - 1.
       @see #getAttributeInfoCount
    */
    public AttributeInfo[] getAttributeInfo()
    {
        return attributeList;
    }

    /**
       Gets number of valid entries in {@link #getAttributeInfo getAttributeInfo}().
    */
    public int getAttributeInfoCount()
    {
        return attributeListLength;
    }

    /**
       Gets info. records for the potential attributes of the element currently
       displayed in the table-based element editor, from 0 to 
       {@link #getWildcardInfoCount getWildcardInfoCount}() - 1.
       Potential attributes are described by XSD wildcards that may be
       added to the edited element.
       @see #getWildcardInfoCount
    */
    public WildcardInfo[] getWildcardInfo()
    {
        return wildcardList;
    }

    /**
       Gets number of valid entries in {@link #getWildcardInfo getWildcardInfo}().
    */
    public int getWildcardInfoCount()
    {
        return wildcardListLength;
    }
    
    /**
       Returns whether the attribute list of the element currently displayed
       in the table-based element editor contains at least one attribute 
       described by a named field (i.e. not by an XSD wildcard).
    */
    public boolean hasNamedAttributes()
    {
        return hasNamedAttributes;
    }

    // ----------------------------------------------------------------------
    // Compiling the table model...
    // ----------------------------------------------------------------------

    private void compileModel()
    {
        // Compiling always starts from empty lists, so a null element yields a table with zero
        // rows and no wildcards.
        clearAttributeInfo();
        clearWildcardInfo();
        hasNamedAttributes = false;

        if (element == null) {
            return;
        }

        StructureInfo info = elementEditor.getEditedElementStructureInfo();

        Name[] names = info.structure.attributeNames;
        Field[] fields = info.structure.attributeFields;
        int fieldCount = info.structure.attributeFieldCount;
        ElementType elementType = info.elementType;

        // Label bookkeeping is rebuilt per compile; existing attributes are registered first with
        // count 1, so a later field or wildcard with the same label gets a suffix such as "-2"
        // instead of colliding.
        labelEntries.clear();
        wildcardLabels.clear();

        for (int i = 0; i < fieldCount; ++i) {
            Name name = names[i];
            Field field = fields[i];

            String value = element.getAttribute(name);
            AttributeType type = elementType.getAttributeType(field, name);
            if (type == null) {
                type = UnconstrainedAttributeType.INSTANCE;
            }
            boolean required = elementType.isRequiredAttribute(field);

            String uniqueLabel = name.format(true, element); // maybe prefixed
            LabelEntry entry = new LabelEntry(uniqueLabel);
            entry.count = 1;
            labelEntries.put(uniqueLabel, entry);

            String wildcardLabel;

            // A field with no name is an XSD wildcard; the attribute present on the element keeps
            // its own label and also records the wildcard label that produced it.
            if (field.getFieldName() == null) { // XSD wildcard
                wildcardLabel = getWildcardLabel(field);
            } else {
                wildcardLabel = null;
                hasNamedAttributes = true;
            }

            AttributeInfo attributeInfo = new AttributeInfo(name, value,
                                                            field, type, required,
                                                            uniqueLabel, wildcardLabel);
            addAttributeInfo(attributeInfo);
        }

        // Fields that could still be added follow the present attributes: wildcards become
        // potential rows outside the table, named fields become empty-valued rows.
        if (elementEditor.canAddAttribute(addList)) {
            int size = addList.size();
            
            for (int i = 0; i < size; ++i) {
                Field field = (Field) addList.get(i);
                Name name = field.getFieldName();

                if (name == null) {
                    // XSD wildcard: listed as a potential attribute.
                    
                    String wildcardLabel = getWildcardLabel(field);
                    addWildcardInfo(new WildcardInfo(field, wildcardLabel));

                } else {
                    // Listing an attribute having a given name.
                    
                    AttributeType type = elementType.getAttributeType(field, name);
                    if (type == null) {
                        type = UnconstrainedAttributeType.INSTANCE;
                    }
                    boolean required = elementType.isRequiredAttribute(field);
  
                    String uniqueLabel = field.getFieldLabel(true, element);
                    if (uniqueLabel == null) {
                        uniqueLabel = name.format(true, element); // maybe prefixed
                    }
                    uniqueLabel = checkLabel(uniqueLabel); 
                    
                    AttributeInfo attributeInfo = new AttributeInfo(name, null,
                                                                    field, type, required,
                                                                    uniqueLabel, null);
                    addAttributeInfo(attributeInfo);

                    hasNamedAttributes = true;
                }
            }
        }

        // Rows are ordered by unique label, which is why labels must not repeat.
        if (attributeListLength > 1) {
            Arrays.sort(attributeList, 0, attributeListLength, 
                        attributeInfoCompare);
        }
    }

    /**
     * Each wildcard field gets one label per compile, cached so that every attribute matched by
     * the same wildcard shows the same wildcard label.
     */
    private String getWildcardLabel(Field field)
    {
        String label = (String) wildcardLabels.get(field);
        if (label == null) {
            label = field.getFieldLabel(true, element);
            if (label == null) {
                label = wildcardLabelPrefix;
            }
            label = checkLabel(label);
            wildcardLabels.put(field, label);
        }
            
        return label;
    }

    /**
     * Returns the label unchanged on first use and suffixes the use count afterwards: "x" then
     * "x-2", "x-3". An existing attribute already at count 1 makes the first added field with that
     * label "x-2".
     */
    private String checkLabel(String label)
    {
        LabelEntry entry = (LabelEntry) labelEntries.get(label);
        if (entry == null) {
            entry = new LabelEntry(label);
            labelEntries.put(label, entry);
        }

        ++entry.count;
        if (entry.count > 1) {
            label = new StringBuffer().
                append(label).append('-').
                append(Integer.toString(entry.count)).
                toString();
        }
            
        return label;
    }

    private static final class LabelEntry
    {
        public LabelEntry(String label)
        {
            this.label = label;
            this.count = 0;
        }

        public String label;
        public int count;
    };

    /**
     * Slots are nulled so dropped records are not kept reachable by the reused array.
     */
    private void clearAttributeInfo()
    {
        if (attributeListLength > 0) {
            for (int i = 0; i < attributeListLength; ++i) {
                attributeList[i] = null;
            }

            attributeListLength = 0;
        }
    }

    /**
     * Capacity doubles when full, e.g. 10 then 20 then 40; the array is never shrunk.
     */
    private void addAttributeInfo(AttributeInfo attribute)
    {
        if (attributeListLength + 1 > attributeList.length) {
            AttributeInfo[] newArray = new AttributeInfo[2 * attributeList.length];
            System.arraycopy(attributeList, 0, 
                             newArray, 0, attributeListLength);
            attributeList = newArray;
        }

        attributeList[attributeListLength++] = attribute;
    }

    private static final class AttributeInfoCompare implements Comparator
    {
        public int compare(Object o1, Object o2)
        {
            AttributeInfo a1 = (AttributeInfo) o1;
            AttributeInfo a2 = (AttributeInfo) o2;
            return a1.label.compareTo(a2.label);
        }
    }
    
    private static AttributeInfoCompare attributeInfoCompare = new AttributeInfoCompare();

    private void clearWildcardInfo()
    {
        if (wildcardListLength > 0) {
            for (int i = 0; i < wildcardListLength; ++i) {
                wildcardList[i] = null;
            }

            wildcardListLength = 0;
        }
    }
    
    /**
     * Starts at capacity 1 and doubles, since wildcards are expected to be few.
     */
    private void addWildcardInfo(WildcardInfo wildcard)
    {
        if (wildcardListLength + 1 > wildcardList.length) {
            WildcardInfo[] newArray = new WildcardInfo[2 * wildcardList.length];
            System.arraycopy(wildcardList, 0, 
                             newArray, 0, wildcardListLength);
            wildcardList = newArray;
        }

        wildcardList[wildcardListLength++] = wildcard;
    }

    // -----------------------------------------------------------------------
    // Implementation of interface TableModel.
    // -----------------------------------------------------------------------
    
    public int getColumnCount()
    {
        return 2;
    }

    public int getRowCount()
    {
        return attributeListLength;
    }

    /**
     * Column 0 is never editable; the value column is editable only when the model, the element
     * editor and the attribute's data type all allow it.
     */
    public boolean isCellEditable(int rowIndex, int columnIndex) 
    {
        if (columnIndex == 0 || !editable || !elementEditor.canEditElement()) {
            return false;
        }

        AttributeInfo attributeInfo = attributeList[rowIndex];
        DataType dataType = attributeInfo.type.getAttributeDataType();

        if (dataType instanceof Base64BinaryType ||
            dataType instanceof HexBinaryType) {
            // Binary-typed attribute values are not editable here.

            return false;

        } else {
            return true;
        }
    }

    /**
     * Both columns return the whole record, leaving renderers to pick the label or value.
     */
    public Object getValueAt(int rowIndex, int columnIndex) 
    {
        AttributeInfo attributeInfo = attributeList[rowIndex];
        return attributeInfo;
    }

    /**
     * The editor hands back a full record; the write goes to the element, and the resulting
     * attribute event triggers the table reset.
     */
    public void setValueAt(Object value, int rowIndex, int columnIndex) 
    {
        AttributeInfo attributeInfo = (AttributeInfo) value;
        element.putAttribute(attributeInfo.name, attributeInfo.value);
    }

    // -----------------------------------------------------------------------
    // Reacting appropriately to changes in Document.
    // -----------------------------------------------------------------------

    public void batchEditingStarted(BatchEditingEvent ev, int when)
    {
        if (element == null) {
            // No element selected in doc. => nothing to do here.
            return;
        }

        batchEditing = true;
        pendingActions = 0;
    }

    /**
     * Unsetting wins over resetting when both were queued during the batch, since the element is
     * gone.
     */
    public void batchEditingCompleted(BatchEditingEvent ev, int when)
    {
        if (element == null) {
            // No element selected in doc. => nothing to do here.
            return;
        }

        if ((pendingActions & UNSET_ELEMENT) != 0) {
            setElement(null);
        } else if ((pendingActions & RESET_ELEMENT) != 0) {
            resetElement();
        }

        batchEditing = false;
        pendingActions = 0;
    }

    public void elementAttributeChanged(ElementAttributeEvent ev, int when)
    {
        if (element == null) {
            // No element selected in doc. => nothing to do here.
            return;
        }

        if (batchEditing) {
            pendingActions |= RESET_ELEMENT;
        } else {
            resetElement();
        }
    }
    
    public void elementStructureChanged(ElementStructureEvent ev, int when)
    {
        if (element == null) {
            // No element selected in doc. => nothing to do here.
            return;
        }

        // Ids 10, 11 and 12 are insert, delete and replace; node type 4 is an element, and other
        // kinds of changes are ignored.
        switch (ev.getId()) {
        case 10: // insert
            Node newChild = ev.getNewChild();

            if (newChild.getNodeType() != 4) { // not an element
                // No interest in this event.
                return;
            }

            if (batchEditing) {
                pendingActions |= RESET_ELEMENT;
            } else {
                resetElement();
            }
            break;

        case 11: // delete
        case 12: // replace
            Node oldChild = ev.getOldChild();
            newChild = ev.getNewChild();
            
            if (oldChild.getNodeType() == 4 ||
                (newChild != null && newChild.getNodeType() == 4)) {
                // Some elements have been removed from the doc.
                // No interest in other events.

                if (element.isDescendantOf(oldChild)) {
                    if (batchEditing) {
                        pendingActions |= UNSET_ELEMENT;
                    } else {
                        setElement(null);
                    }
                } else {
                    if (batchEditing) {
                        pendingActions |= RESET_ELEMENT;
                    } else {
                        resetElement();
                    }
                }

                return;
            }
            break;
        }
    }

    public void processingInstructionChanged(ProcessingInstructionEvent ev, int when)
    {
        // NOP
    }

    public void textChanged(TextEvent ev, int when)
    {
        // NOP
    }

    public void customEventHappened(DocumentEvent ev, int when)
    {
        // NOP
    }

    // -----------------------------------------------------------------------
    // Other private stuff.
    // -----------------------------------------------------------------------

    private boolean editable = true;
    private Document document = null;
    private ElementEditor elementEditor = new ElementEditor();
    private Element element = null;

    private AttributeInfo[] attributeList = new AttributeInfo[10];
    private int attributeListLength = 0;

    private WildcardInfo[] wildcardList = new WildcardInfo[1];
    private int wildcardListLength = 0;
    private boolean hasNamedAttributes = false;

    private boolean batchEditing = false;
    /**
     * Bit flags collecting what must be done once a batch edit completes.
     */
    private static final int RESET_ELEMENT    = 1 << 0;
    private static final int UNSET_ELEMENT    = 1 << 1;
    private int pendingActions = 0;

    private HashMap/*Str → LabelEntry*/ labelEntries = new HashMap();
    private HashMap/*Field → Str*/ wildcardLabels = new HashMap();
    private ArrayList/*Field*/ addList = new ArrayList();
    private static final String wildcardLabelPrefix = 
        Msg.msg("AE.wildcard");
}
