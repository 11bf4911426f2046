/*
 * Decides whether an attribute's data type has an interactive editor and, if so, opens the
 * matching modal dialog and returns the string the user picked. canSetValue and setValue test the
 * type in the same order: the ID family, then date/time, then binary, then enumerated values. A
 * type accepted by the first is therefore routed to a dialog by the second, and ID-family types
 * additionally need an actual document type. Each dialog kind is created lazily, kept in a static
 * field and reused until the owner window returned by AWTUtil.getDialogOwner changes.
 */
package com.obdelio.xmledit.cmd.attribute;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.ItemSelectorDialog;
import com.obdelio.guiutil.ItemsSelector;
import com.obdelio.util.StringList;
import com.obdelio.util.StringUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.validate.Data;
import com.obdelio.xml.validate.DataType;
import com.obdelio.xml.validate.DocumentType;
import com.obdelio.xml.validate.DocumentTypeUtil;
import com.obdelio.xml.wxs.datatype.Base64BinaryType;
import com.obdelio.xml.wxs.datatype.DateTimeType;
import com.obdelio.xml.wxs.datatype.DateType;
import com.obdelio.xml.wxs.datatype.HexBinaryType;
import com.obdelio.xml.wxs.datatype.IDREFSType;
import com.obdelio.xml.wxs.datatype.IDREFType;
import com.obdelio.xml.wxs.datatype.IDType;
import com.obdelio.xml.wxs.datatype.TimeType;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;

public final class SetAttributeValue
{
    /**
    Checks if {@link #setValue setValue} can be used on an attribute
    of type <code>dataType</code> belonging to <code>element</code>.

    <p>
    <code>setValue</code> can be used on:
    <ul>
    <li><i>id</i>, <i>idref</i> and <i>idrefs</i> attributes when an actual
    DTD or XML Schema is associated with <code>element</code>.
    <li><i>dateTime</i>, <i>date</i> and <i>time</i> attributes and other
    attributes of types derived from the preceding built-in types.
    <li><i>hexBinary</i>, <i>base64Binary</i> and other attributes of types
    derived from the preceding built-in types.
    <li><i>enumeration</i> attributes and other attributes of types derived
    from <i>enumeration</i>.
    </ul>
    */
    public static boolean canSetValue(Element element, DataType dataType)
    {
        // ID-family types qualify only when the element's document type is an actual one, because
        // setValue builds its choices from the ids collected through that document type.
        if (dataType instanceof IDType ||
            dataType instanceof IDREFType ||
            dataType instanceof IDREFSType) {
            DocumentType documentType =
                DocumentTypeUtil.getDocumentType(element);
            return DocumentTypeUtil.isActualDocumentType(documentType);
        } else if (dataType instanceof DateTimeType ||
            dataType instanceof DateType ||
            dataType instanceof TimeType) {
            return true;
        } else if (dataType instanceof Base64BinaryType ||
            dataType instanceof HexBinaryType) {
            return true;
        } else {
            // Any other type qualifies as soon as it reports an enumerated-values array; a null
            // array means it has none.
            Data[] enumerations = dataType.getEnumeratedValues();
            if (enumerations != null) {
                return true;
            }
        }

        return false;
    }

    /**
    Asks the user to interactively set the value of attribute <code>name</code>
    on <code>element</code>.
    <code>componentAsOwner</code> is used to locate the owner
    <code>Window</code> and to center the dialog.
    <code>dataType</code> is attribute's type.
    <code>canSetValue(element, dataType)</code> should return
    <code>true</code>.

    @param currentValue existing value of attribute <code>name</code>.

    @return attribute's new value. <code>null</code> means set no value.
    */
    public static String setValue(Component componentAsOwner,
        Element element, Name name, String currentValue, DataType dataType)
    {
        // A null value is turned into an empty string, so the whitespace normalization and the
        // dialogs below always receive a string.
        if (currentValue == null)
            currentValue = "";

        if (dataType instanceof IDType ||
            dataType instanceof IDREFType ||
            dataType instanceof IDREFSType) {

            DocumentType documentType =
                DocumentTypeUtil.getDocumentType(element);
            // Without an actual document type, this branch falls through to the final return null.
            if (DocumentTypeUtil.isActualDocumentType(documentType)) {
                String[] ids = DocumentTypeUtil.getIds(
                    element.getDocument(), documentType);

                if (dataType instanceof IDType) {
                    // The normalized id goes to IDSelectorDialog, which refuses a value that
                    // already names another id in the document.
                    currentValue = dataType.normalizeWhiteSpace(currentValue);
                    return getIDSelectorDialog(componentAsOwner).selectItem(
                        ids, currentValue);
                } else if (dataType instanceof IDREFType) {
                    // IDREF offers the same id list as ID, but on the shared item selector, whose
                    // title and space setting are reset here because the enumeration path also
                    // reuses it.
                    currentValue = dataType.normalizeWhiteSpace(currentValue);

                    ItemSelectorDialog dialog = getItemSelectorDialog(
                        componentAsOwner);
                    dialog.setPressSpaceToAppend(true);
                    dialog.setTitle(Msg.msg("SAV.selectId"));

                    // Must be a single id.
                    return (String) dialog.selectItem(ids, true, currentValue);
                } else {
                    // For IDREFS, the current list is split into initial selections for a
                    // multi-item selector. The chosen ids are joined with single spaces, so
                    // {"a","b"} becomes "a b". A null result from the selector is passed back as
                    // null.
                    String[] initialIds = XMLText.splitList(currentValue);
                    String[] selectedIds = ItemsSelector.selectItems(
                        componentAsOwner, Msg.msg("SAV.selectIds"), ids,
                        initialIds);

                    return (selectedIds != null ?
                        StringUtil.join(' ', selectedIds) : null);
                }
            }
        } else if (dataType instanceof DateTimeType) {
            // The date, time and date/time dialogs receive the raw current value, without
            // whitespace normalization.
            return getDateTimeDialog(componentAsOwner).selectDateTime(
                currentValue);
        } else if (dataType instanceof DateType) {
            return getDateDialog(componentAsOwner).selectDate(currentValue);
        } else if (dataType instanceof TimeType) {
            return getTimeDialog(componentAsOwner).selectTime(currentValue);
        } else if (dataType instanceof Base64BinaryType ||
            dataType instanceof HexBinaryType) {
            // The binary editor also receives the element, attribute name and type, not only the
            // current text.
            return getBinaryValueDialog(componentAsOwner).edit(
                element, name, currentValue, dataType);
        } else {
            Data[] enumerations = dataType.getEnumeratedValues();
            if (enumerations != null) {
                String[] items = new String[enumerations.length];
                boolean singleWordItems = true;

                // Each enumerated value is formatted in the context of the element. The loop also
                // notes whether any formatted item contains a space: "left" and "center" keep
                // singleWordItems true, while "top left" makes it false.
                for (int i = 0; i < enumerations.length; ++i) {
                    items[i] = enumerations[i].formatData(element);

                    if (singleWordItems && items[i].indexOf(' ') >= 0)
                        singleWordItems = false;
                }

                currentValue = dataType.normalizeWhiteSpace(currentValue);

                ItemSelectorDialog dialog = getItemSelectorDialog(
                    componentAsOwner);
                // Space-to-append is enabled only when no enumerated item contains a space.
                dialog.setPressSpaceToAppend(singleWordItems);
                dialog.setTitle(Msg.msg("SAV.selectValue"));
                return (String) dialog.selectItem(items, false, currentValue);
            }
        }

        // Reached for ID-family types without an actual document type, and for types with no
        // enumerated values.
        return null;
    }

    //------------------------------------------------------------------------
    // Dialogs
    //------------------------------------------------------------------------

    private static ItemSelectorDialog itemSelectorDialog = null;
    /**
     * Cached dialogs, one per kind, shared by every call. Each getter below rebuilds its dialog
     * when the cached one is missing or belongs to a different owner window.
     */
    private static IDSelectorDialog idSelectorDialog = null;

    private static SelectDateTimeDialog dateTimeDialog = null;
    private static SelectDateDialog dateDialog = null;
    private static SelectTimeDialog timeDialog = null;
    private static BinaryValueDialog binaryValueDialog = null;

    private static SelectDateTimeDialog getDateTimeDialog(
        Component componentAsOwner)
    {
        // When the owner is a Dialog, the Dialog constructor is used; otherwise the component
        // itself is passed.
        Window owner = AWTUtil.getDialogOwner(componentAsOwner);
        if (dateTimeDialog == null || dateTimeDialog.getOwner() != owner) {
            if (owner instanceof Dialog) {
                dateTimeDialog = new SelectDateTimeDialog((Dialog) owner,
                    Msg.msg("SAV.selectDateTime"));
            } else {
                dateTimeDialog = new SelectDateTimeDialog(componentAsOwner,
                    Msg.msg("SAV.selectDateTime"));
            }
        }

        return dateTimeDialog;
    }

    private static SelectDateDialog getDateDialog(Component componentAsOwner)
    {
        Window owner = AWTUtil.getDialogOwner(componentAsOwner);
        if (dateDialog == null || dateDialog.getOwner() != owner) {
            if (owner instanceof Dialog) {
                dateDialog = new SelectDateDialog((Dialog) owner,
                    Msg.msg("SAV.selectDate"));
            } else {
                dateDialog = new SelectDateDialog(componentAsOwner,
                    Msg.msg("SAV.selectDate"));
            }
        }

        return dateDialog;
    }

    private static SelectTimeDialog getTimeDialog(Component componentAsOwner)
    {
        Window owner = AWTUtil.getDialogOwner(componentAsOwner);
        if (timeDialog == null || timeDialog.getOwner() != owner) {
            if (owner instanceof Dialog) {
                timeDialog = new SelectTimeDialog((Dialog) owner,
                    Msg.msg("SAV.selectTime"));
            } else {
                timeDialog = new SelectTimeDialog(componentAsOwner,
                    Msg.msg("SAV.selectTime"));
            }
        }

        return timeDialog;
    }

    private static BinaryValueDialog getBinaryValueDialog(
        Component componentAsOwner)
    {
        Window owner = AWTUtil.getDialogOwner(componentAsOwner);
        if (binaryValueDialog == null || binaryValueDialog.getOwner() != owner) {
            if (owner instanceof Dialog) {
                binaryValueDialog = new BinaryValueDialog((Dialog) owner);
            } else {
                binaryValueDialog = new BinaryValueDialog(componentAsOwner);
            }
        }

        return binaryValueDialog;
    }

    private static ItemSelectorDialog getItemSelectorDialog(
        Component componentAsOwner)
    {
        Window owner = AWTUtil.getDialogOwner(componentAsOwner);
        if (itemSelectorDialog == null ||
            itemSelectorDialog.getOwner() != owner) {
            if (owner instanceof Dialog) {
                // The shared selector is built with an empty title, because every caller sets its
                // own title before use.
                itemSelectorDialog = new ItemSelectorDialog((Dialog) owner,
                    "", 15, 20);
            } else {
                itemSelectorDialog = new ItemSelectorDialog(componentAsOwner,
                    "", 15, 20);
            }
            // Single-click is set only at creation and is never changed afterwards, so it stays in
            // force for every reuse.
            itemSelectorDialog.setSingleClick(true);
        }

        return itemSelectorDialog;
    }

    private static IDSelectorDialog getIDSelectorDialog(
        Component componentAsOwner)
    {
        Window owner = AWTUtil.getDialogOwner(componentAsOwner);
        if (idSelectorDialog == null || idSelectorDialog.getOwner() != owner) {
            if (owner instanceof Dialog) {
                idSelectorDialog = new IDSelectorDialog((Dialog) owner);
            } else {
                idSelectorDialog = new IDSelectorDialog(componentAsOwner);
            }
            // Both settings are fixed at creation, since only the ID path uses this dialog.
            idSelectorDialog.setSingleClick(true);
            idSelectorDialog.setPressSpaceToAppend(true);
        }

        return idSelectorDialog;
    }

    /**
     * Item selector for ID values that refuses any value already present in the item list, except
     * the attribute's current id.
     */
    private final static class IDSelectorDialog extends ItemSelectorDialog
    {
        private String currentID;

        public IDSelectorDialog(Dialog owner)
        {
            super(owner, Msg.msg("SAV.specifyId"), 15, 20);
        }

        public IDSelectorDialog(Component componentAsOwner)
        {
            super(componentAsOwner, Msg.msg("SAV.specifyId"), 15, 20);
        }

        /**
         * The current id is stored for checkedValue. A null or empty current id is stored as null,
         * and then every value already in the list is refused.
         */
        public String selectItem(String[] items, String currentID)
        {
            if (currentID != null && currentID.length() > 0)
                this.currentID = currentID;
            else
                this.currentID = null;
            return (String) super.selectItem(items, true, currentID);
        }

        /**
         * Returns null to refuse a value. With items {"a","b"} and current id "a", the value "a"
         * is accepted, "b" is refused as a duplicate, and "c" is accepted.
         */
        @Override
        protected Object checkedValue(Object[] items, String value)
        {
            // An existing ID other than the current one would be a duplicate.
            if (!value.equals(currentID) &&
                StringList.contains((String[]) items, value))
                return null;
            else 
                return value;
        }
    }
}
