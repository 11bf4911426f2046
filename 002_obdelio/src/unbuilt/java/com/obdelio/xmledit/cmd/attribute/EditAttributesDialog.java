/*
 * Modal dialog that shows an AttributeEditor as its form and edits one element's attributes
 * through it. edit binds the editor to the element's document and element, mirrors the element's
 * editable flag and blocks until the dialog closes. close unbinds the element and then the
 * document before disposing.
 */
package com.obdelio.xmledit.cmd.attribute;

import com.obdelio.guiutil.DialogBase;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;

import java.awt.Component;

import javax.swing.BorderFactory;

/** Dialog used to add or edit attributes of an element.
 */
public class EditAttributesDialog extends DialogBase
{
    private AttributeEditor attributeEditor;

    public EditAttributesDialog(Component parent, String title)
    {
        this(parent, title, false, new AttributeEditor(false));
    }

    public EditAttributesDialog(Component parent, String title, boolean hasHelp)
    {
        this(parent, title, hasHelp, new AttributeEditor(false));
    }

    /**
     * Gives the editor a 3-pixel empty border only if it has none; hasHelp adds the 0x40 bit to
     * the base options passed to initialize.
     */
    public EditAttributesDialog(Component parent, String title, boolean hasHelp, 
                                AttributeEditor attributeEditor)
    {
        super(parent, title, true/*modal*/);

        this.attributeEditor = attributeEditor;
        if (attributeEditor.getBorder() == null)
            attributeEditor.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));

        int options = 43;
        if (hasHelp)
            options |= 0x40;
        initialize(parent, options);
    }

    protected Component createForm()
    {
        return attributeEditor;
    }

    /**
     * Does nothing for a null element or for one without a document.
     */
    public void edit(Element element)
    {
        if (element == null)
            return;

        Document document = element.getDocument();
        if (document == null)
            return;

        attributeEditor.setDocument(document);
        attributeEditor.setElement(element);
        attributeEditor.setEditable(element.isEditable());

        pack();
        setLocationRelativeTo(dialogAnchor);
        attributeEditor.getNameTextField().requestFocus();
        setVisible(true);
            // ...Blocks.
    }

    /**
     * Unbinds element and document from the editor, so a caller-supplied editor can be handed to
     * another dialog, then hides and disposes this one.
     */
    public void close()
    {
        attributeEditor.setElement(null);
        attributeEditor.setDocument(null);

        setVisible(false);
        dispose();
    }
}
