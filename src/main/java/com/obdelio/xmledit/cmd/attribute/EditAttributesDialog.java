/*
 * Dialog that hosts an AttributeEditor as its form for viewing and editing one element's
 * attributes. edit binds the editor to the element's document and then the element, sizes,
 * positions and shows the dialog; close unbinds them in reverse order before hiding and disposing
 * it.
 */
package com.obdelio.xmledit.cmd.attribute;

import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;

import java.awt.Component;

public class EditAttributesDialog extends DialogBase {
    private AttributeEditor attributeEditor;

    public EditAttributesDialog(Component parent, String title) {
        // Both shorter constructors create a fresh AttributeEditor(false).
        this(parent, title, false, new AttributeEditor(false));
    }

    public EditAttributesDialog(Component parent, String title,
                                boolean expandedAttributeEditor) {
        this(parent, title, expandedAttributeEditor,
             new AttributeEditor(false));
    }

    public EditAttributesDialog(Component parent, String title,
                                boolean expandedAttributeEditor,
                                AttributeEditor attributeEditor) {
        super(parent, title, true);

        this.attributeEditor = attributeEditor;
        // A 3-pixel empty border is added only when the caller has not given the editor one.
        if (attributeEditor.getBorder() == null) {
            attributeEditor.setBorder(DialogUtil.pxEmptyBorder(3, 3, 3, 3));
        }

        int bitmask = STYLE_MODAL | STYLE_RESIZABLE | STYLE_BUTTONS_VGAP | STYLE_CLOSE_BUTTON;

        if (expandedAttributeEditor) {
            // The Help button is added only for the expanded editor.
            bitmask |= STYLE_HELP_BUTTON;
        }

        initialize(parent, bitmask);
    }

    protected Component createForm() {
        return attributeEditor;
    }

    public void edit(Element elem) {
        // A null element or one without a document is ignored and the dialog is not shown.
        if (elem == null) {
            return;
        }

        Document doc = elem.getDocument();
        if (doc == null) {
            return;
        }

        // The document is bound before the element, and editability follows the element.
        attributeEditor.setDocument(doc);
        attributeEditor.setElement(elem);
        attributeEditor.setEditable(elem.isEditable());

        pack();
        setLocationRelativeTo(dialogAnchor);

        // Focus starts in the attribute name field.
        attributeEditor.getNameTextField().requestFocus();

        setVisible(true);
    }

    public void close() {
        // The element is cleared before the document, the reverse of the order used in edit.
        attributeEditor.setElement(null);
        attributeEditor.setDocument(null);

        setVisible(false);
        dispose();
    }
}
