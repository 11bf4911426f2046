/*
 * Tool window that hosts an AttributeEditor and names the edited element in its title. It forwards
 * document, element and editable changes to the editor. The title is the prefix alone, or the
 * prefix, " : " and the element's formatted name, so prefix Attributes and an element formatted as
 * p give Attributes : p.
 */
package com.obdelio.xmledit.cmd.attribute;

import com.obdelio.guiutil.Tool;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;

import java.awt.Component;

import javax.swing.BorderFactory;

public class AttributeTool extends Tool
{
    /**
     * Title text without the element suffix; every displayed title is derived from it.
     */
    private String titlePrefix;
    private AttributeEditor attributeEditor;

    public AttributeTool(Component parent, String title)
    {
        this(parent, title, false);
    }

    public AttributeTool(Component parent, String title, boolean hasHelp)
    {
        super(parent, title);
        titlePrefix = title;

        // hasHelp adds the 0x40 bit to the base options.
        int options = 2;
        if (hasHelp)
            options |= 0x40;
        initialize(parent, options);
    }

    /**
     * Creates the editor that every other method forwards to.
     */
    protected Component createForm()
    {
        attributeEditor = new AttributeEditor();
        attributeEditor.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        return attributeEditor;
    }

    /**
     * Changes only the stored prefix and reapplies it to the current element.
     */
    public void setTitle(String title)
    {
        titlePrefix = title;
        updateTitle(attributeEditor.getElement());
    }

    private void updateTitle(Element element)
    {
        String title;

        if (element == null)
            title = titlePrefix;
        else
        {
            StringBuilder sb = new StringBuilder();
            sb.append(titlePrefix);
            sb.append(" : ");
            sb.append(element.getName().format(false, element));

            title = sb.toString();
        }

        super.setTitle(title);
    }

    protected void onOpen()
    {
        attributeEditor.getNameTextField().requestFocus();
    }

    /**
     * Drops the element before the window closes.
     */
    public void close()
    {
        attributeEditor.setElement(null);
        super.close();
    }

    //--------------------------------------------------------------------------

    public void setDocument(Document document)
    {
        // The title falls back to the bare prefix.
        attributeEditor.setDocument(document);
        updateTitle(null);
    }

    public Document getDocument()
    {
        return attributeEditor.getDocument();
    }

    public void setElement(Element element)
    {
        Element current = attributeEditor.getElement();

        attributeEditor.setElement(element);

        // The title is rebuilt only when the element reference changes.
        if (element != current)
            updateTitle(element);
    }

    public void resetElement()
    {
        attributeEditor.resetElement();
        // The title follows whatever element the editor holds after resetting.
        updateTitle(attributeEditor.getElement());
    }

    public Element getElement()
    {
        return attributeEditor.getElement();
    }

    public void setEditable(boolean editable)
    {
        attributeEditor.setEditable(editable);
    }

    public boolean isEditable()
    {
        return attributeEditor.isEditable();
    }
}
