/*
 * Provides a picker dialog for attribute values whose data type allows choosing rather than
 * typing. canSelectValue and selectValue test the types in the same order: ID, IDREF and IDREFS
 * (only under a constrained document type), then list types, then base64 or hex binary, then
 * enumerated values. selectValue returns the chosen value as a string, or null when no picker
 * applies or the user cancels. The binary editor dialog is kept in a static field and reused
 * across calls.
 */
package com.obdelio.xmledit.dialog;

import com.obdelio.xmledit.awtutil.AWTUtil;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doctype.Data;
import com.obdelio.xmledit.doctype.DataFormatException;
import com.obdelio.xmledit.doctype.DataType;
import com.obdelio.xmledit.doctype.DocumentType;
import com.obdelio.xmledit.doctype.DocumentTypeUtil;
import com.obdelio.xmledit.doctype.ListDataType;
import com.obdelio.xmledit.doctype.UncheckedUnparsedEntities;
import com.obdelio.xmledit.util.StringUtil;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.XMLUtil;
import com.obdelio.xmledit.xsd.datatype.Base64BinaryType;
import com.obdelio.xmledit.xsd.datatype.HexBinaryType;
import com.obdelio.xmledit.xsd.datatype.IDREFSType;
import com.obdelio.xmledit.xsd.datatype.IDREFType;
import com.obdelio.xmledit.xsd.datatype.IDType;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

public final class AttributeEditorUtil {
    /**
     * Returns true exactly when selectValue would open a dialog for this element and type.
     */
    public static boolean canSelectValue(Element element, DataType dataType) {
        if (dataType instanceof IDREFType ||
            dataType instanceof IDType ||
            dataType instanceof IDREFSType) {
            DocumentType dt = DocumentTypeUtil.getDocumentType(element);
            return DocumentTypeUtil.isConstrainedDocumentType(dt);
        }

        if (dataType instanceof ListDataType ||
            dataType instanceof Base64BinaryType ||
            dataType instanceof HexBinaryType) {
            return true;
        }

        return (dataType.getEnumeratedValues() != null);
    }

    public static String selectValue(Component parent, Element element,
                                     Name attrName, String currentValue,
                                     DataType dataType) {
        // A null value becomes "" so the splitting and normalizing below always get a string.
        if (currentValue == null)
            currentValue = "";

        // Final copy that the anonymous ItemChecker below can capture.
        final Element element_ = element;

        if (dataType instanceof IDREFType ||
            dataType instanceof IDType ||
            dataType instanceof IDREFSType) {
            DocumentType docType =
                DocumentTypeUtil.getDocumentType(element);

            // Returns null, so the caller keeps the old value when the document type gives no
            // constraints to collect ids from.
            if (!DocumentTypeUtil.isConstrainedDocumentType(docType)) {
                return null;
            }

            String[] ids = DocumentTypeUtil.getIds(element.getDocument(),
                                                   docType);

            String s = null;

            if (dataType instanceof IDREFType ||
                dataType instanceof IDType) {
                    currentValue = dataType.normalizeWhiteSpace(currentValue);
                    // The list is editable, so a value absent from the collected ids can still be
                    // typed; an ID attribute gets a "specify" prompt, while IDREF gets a "select"
                    // prompt.
                    s = CommonDialog.selectItem(
                        parent,
                        (dataType instanceof IDType)?
                        Msg.msg("AEU.specifyId") :
                        Msg.msg("AEU.selectId"),
                        ids, /*editable*/true, currentValue);

                    if (s == null)
                        return null;
            } else {
                // IDREFS preselects each id of the current space-separated list and joins the
                // chosen ids with single spaces.
                String[] currentValues =
                    XMLUtil.splitList(currentValue);

                String[] selection =
                    CommonDialog.selectItems(parent,
                                             Msg.msg("AEU.selectIds"),
                                             ids, currentValues);

                if(selection == null)
                    return null;

                s = StringUtil.join(selection, ' ');
            }

            return s;
        }

        if (dataType instanceof ListDataType) {
            final DataType itemType =
                ((ListDataType) dataType).getItemDataType();

            // Accepts an item only when the list's item type parses it; the parse result itself is
            // discarded.
            ItemChecker checker = new ItemChecker() {
                    public boolean checkItem(String s) {
                        try {
                            itemType.parseData(
                                s, element_, UncheckedUnparsedEntities.INSTANCE);
                            return true;
                        } catch (DataFormatException e) {
                            return false;
                        }
                    }
                };

            String[] val = XMLUtil.splitList(currentValue);

            // A null result means the dialog was cancelled.
            String[] val2 = CommonDialog.editList(
                parent, Msg.msg("AEU.editList"), val, checker);

            if(val2 != null) {
                currentValue = StringUtil.join(val2, ' ');
            } else {
                return null;
            }

            return currentValue;
        }

        if (dataType instanceof Base64BinaryType ||
            dataType instanceof HexBinaryType) {
            Window parentWindow = AWTUtil.getDialogParent(parent);

            // The cached dialog is reused only while it belongs to the same parent window;
            // otherwise a new one is built for that window.
            if (binValueDialog == null ||
                binValueDialog.getOwner() != parentWindow) {
                if (parentWindow instanceof Dialog) {
                    binValueDialog = new BinaryValueDialog(
                        (Dialog) parentWindow);
                } else {
                    binValueDialog = new BinaryValueDialog(
                        (Frame) parentWindow);
                }
            }

            return binValueDialog.edit(element, attrName, currentValue,
                                       dataType);
        }

        // Types that match none of the branches above and have no enumerated values get no picker.
        Data[] enumeratedValues = dataType.getEnumeratedValues();

        if (enumeratedValues == null) {
            return null;
        }

        String[] values = new String[enumeratedValues.length];

        for (int i = 0; i < enumeratedValues.length; ++i) {
            values[i] = enumeratedValues[i].formatData(element);
        }

        // Normalized so the preselection can match one of the formatted entries.
        currentValue = dataType.normalizeWhiteSpace(currentValue);

        // Not editable, so the result is one of the formatted enumerated values or null on cancel.
        String value = CommonDialog.selectItem(parent,
                                               Msg.msg("AEU.selectValue"),
                                               values, /*editable*/false,
                                               currentValue);

        return value;
    }

    /**
     * Static, so one binary dialog serves every caller until the parent window changes.
     */
    private static BinaryValueDialog binValueDialog = null; // shared by all users
}
