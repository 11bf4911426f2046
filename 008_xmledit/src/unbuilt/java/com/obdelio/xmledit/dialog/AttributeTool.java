/*
 * Hosts an AttributeEditor in a resizable tool window with a Close button and an optional Help
 * button, and passes document, element and editability calls straight to that editor. The window
 * title is built from the caller's prefix plus the displayed element's formatted name, so
 * setTitle, setDocument, setElement and resetElement each refresh it. The Escape key and the Close
 * button both reach actionPerformed, which hides the tool and clears the edited element.
 */
package com.obdelio.xmledit.dialog;

import com.obdelio.guiutil.Tool;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

public class AttributeTool extends Tool implements ActionListener
{
    public AttributeTool(Frame frame, String title) 
    {
        // Same as the three-argument constructor with no Help button.
        this(frame, title, false);
    }

    public AttributeTool(Frame frame, String title, boolean hasHelpButton)
    {
        super(frame, title);
        // The prefix is kept apart from the window title so that updateTitle can rebuild the full
        // title whenever the displayed element changes.
        titlePrefix = title;

        JPanel content = (JPanel) getContentPane();
        BorderLayout cl = (BorderLayout) content.getLayout();
        cl.setVgap(5);
        content.setBorder(new EmptyBorder(5, 5, 5, 5));
        // Escape anywhere in the window fires this same listener as the Close button, so both end
        // in hideTool.
        content.registerKeyboardAction(this, 
                                       "close", 
                                       KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                                       JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        attributeEditor = new AttributeEditor();
        content.add(attributeEditor, BorderLayout.CENTER);

        JPanel buttonBar = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 0));
        content.add(buttonBar, BorderLayout.SOUTH);

        if (hasHelpButton) {
            JButton helpButton = new JButton(Msg.buttonLabel("help"));
            Msg.setMnemonic(helpButton, "help");
            buttonBar.add(helpButton);
            // The help key is the runtime class name, so a subclass gets its own help entry.
            DialogUtil.setHelpButton(helpButton, getClass().getName());
        }

        JButton closeButton = new JButton(Msg.buttonLabel("close"));
        Msg.setMnemonic(closeButton, "close");
        closeButton.addActionListener(this);
        buttonBar.add(closeButton);

        pack();
        setResizable(true);
    }

    public void setTitle(String title)
    {
        titlePrefix = title;
        updateTitle(attributeEditor.getElement());
    }

    private void updateTitle(Element element)
    {
        String titleString;

        if (element == null) {
            titleString = titlePrefix;
        } else {
            // With prefix "Attributes" and an element whose formatted name is "p", the title
            // becomes "Attributes : p"; with no element it is just the prefix.
            StringBuffer buf = new StringBuffer();

            buf.append(titlePrefix).
                append(" : ").
                append(element.getName().format(false, element));

            titleString = buf.toString();
        }

        super.setTitle(titleString);
    }

    protected void focusTool()
    {
        getRootPane().setDefaultButton((JButton) 
                                       attributeEditor.getComponentById(8));
        attributeEditor.
            getComponentById(3).
            requestFocus();
    }

    public void hideTool()
    {
        // The editor is emptied before hiding, so a hidden tool keeps no element and a later
        // setElement is needed to show one.
        attributeEditor.setElement(null);
        super.hideTool();
    }

    public void actionPerformed(ActionEvent ev)
    {
        hideTool();
    }

    public void setDocument(Document document)
    {
        attributeEditor.setDocument(document);
        // A new document starts with no element shown, so the title falls back to the bare prefix.
        updateTitle(null);
    }

    public Document getDocument()
    {
        return attributeEditor.getDocument();
    }

    public void setElement(Element element)
    {
        Element oldElement = attributeEditor.getElement();

        attributeEditor.setElement(element);

        // The title is rebuilt only when a different element object is passed; passing the same
        // element again leaves it unchanged.
        if (element != oldElement) {
            updateTitle(element);
        }
    }

    public void resetElement()
    {
        attributeEditor.resetElement();
        // The editor's element is read back after the reset rather than reusing the old one, so
        // the title matches whatever the editor now shows.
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

    private AttributeEditor attributeEditor;
    private String titlePrefix = "";
}
