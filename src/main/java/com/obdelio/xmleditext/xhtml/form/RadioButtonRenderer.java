/*
 * Renders an XHTML input element as a Swing radio button whose checked state lives in the
 * element's checked attribute, and keeps radio groups exclusive. When the button becomes selected,
 * OnToggleState2 first runs the inherited toggle handling, then reads the element's name and form
 * owner and hands them to uncheckOtherButtons. That method defers a pass over the whole document,
 * from its root, that removes checked from every other editable radio input with the same name
 * (compared ignoring case) and the same form owner. All removals share one beginEdit/endEdit pair,
 * so they form a single edit.
 */
package com.obdelio.xmleditext.xhtml.form;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xmledit.form.CheckBoxRenderer;
import com.obdelio.xmledit.form.ValueEditorVP;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JRadioButton;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

public final class RadioButtonRenderer extends CheckBoxRenderer
{
    /**
     * Compared by reference (==) with element names in findFormOwner, findFormById and
     * uncheckOtherButtons.
     */
    private static final Name
        FORM_ELEM = Name.get(Namespace.XHTML, "form");

    private static final Name
        INPUT_ELEM = Name.get(Namespace.XHTML, "input");

    private static final Name
        FORM_ATTR = Name.get("form"),
        ID_ATTR = Name.get("id"),
        NAME_ATTR = Name.get("name"),
        TYPE_ATTR = Name.get("type"),
        CHECKED_ATTR = Name.get("checked");

    public RadioButtonRenderer()
    {
        super("radio-button");
    }

    public void setParameters(StyleValue[] styleValues,
                              Style style,
                              StyledViewFactory viewFactory,
                              Element element,
                              Name attrName)
    {
        super.setParameters(styleValues, style, viewFactory,
                            element, attrName);

        // Assigned after super.setParameters, so these fixed radio-button values are the ones left
        // in place whatever that call set.
        label = null;
        uncheckedValue = null;
        checkedValue = "checked";
        allowEmptyCheckedValue = true;
        removeValue = true;
    }

    public boolean equals(Object object)
    {
        // Only another RadioButtonRenderer can compare equal, so a plain CheckBoxRenderer with
        // identical settings never does.
        if (object == null || !(object instanceof RadioButtonRenderer))
            return false;

        return sameCheckBoxRenderer((RadioButtonRenderer)object);
    }

    // ------------------------------------------------------------------
    // Protected methods
    // ------------------------------------------------------------------

    protected JToggleButton doCreateToggleButton(String label)
    {
        // A null label yields a radio button with no text.
        if (label == null)
            return new JRadioButton();
        else
            return new JRadioButton(label);
    }

    // ------------------------------------------------------------------
    // Protected nested classes
    // ------------------------------------------------------------------

    protected class OnToggleState2 extends OnToggleState
    {
        public OnToggleState2(ValueEditorVP editor,
                              JToggleButton toggleButton)
        {
            super(editor, toggleButton);
        }

        public void actionPerformed(ActionEvent event)
        {
            super.actionPerformed(event);

            // Exclusivity is enforced only when this button became selected; deselecting a radio
            // never touches the others.
            if (toggleButton.isSelected())
            {
                Element element = editor.getElementView().getElement();
                Document document = element.getDocument();

                String radioGroupName =
                    getIdAttribute(element, NAME_ATTR);

                // Without a document there is nothing to search, and a missing or blank name puts
                // the input in no group.
                if (document != null && radioGroupName != null)
                {
                    // Null when the input has no form owner; other inputs without one then match
                    // it by reference (null == null) in the group test.
                    Element radioFormOwner =
                        findFormOwner(element, document);

                    uncheckOtherButtons(element, radioGroupName,
                                        radioFormOwner, document);
                }
            }
        }
    }

    protected ActionListener createOnToggleState(ValueEditorVP editor,
                                                 JToggleButton toggleButton)
    {
        // Override point through which the superclass attaches the radio-specific listener instead
        // of the plain toggle one.
        return new OnToggleState2(editor, toggleButton);
    }

    // ------------------------------------------------------------------
    // Private methods
    // ------------------------------------------------------------------

    private static String getIdAttribute(Element element, Name attrName)
    {
        String s = element.getAttribute(attrName);
        // Trims the value and maps blank to null, e.g. " g1 " gives "g1" and "   " gives null.
        if (s != null && (s=s.trim()).length() == 0)
            s = null;

        return s;
    }

    private static Element findFormOwner(Element inputElement,
                                         Document document)
    {
        Element form = null;

        String formId = getIdAttribute(inputElement, FORM_ATTR);
        // An explicit form attribute takes precedence over nesting; if no form has that id the
        // result is null, the same as having no ancestor form.
        if (formId == null)
        {
            // Look for an ancestor form element.
            Element ancestor = inputElement.getParentElement();
            while (ancestor != null)
            {
                if (ancestor.getName() == FORM_ELEM)
                {
                    form = ancestor;
                    break;
                }

                ancestor = ancestor.getParentElement();
            }
        }
        else
        {
            // Look for a form with the specified id.
            form = findFormById(document.getRootElement(), formId);
        }

        return form;
    }

    private static Element findFormById(Element element, String id)
    {
        // Depth-first search in document order, so with duplicate ids the first form reached wins.
        if (element.getName() == FORM_ELEM &&
            id.equals(getIdAttribute(element, ID_ATTR)))
            return element;

        Node childNode = element.getFirstChild();
        while (childNode != null)
        {
            if (childNode.getType() == Node.Type.ELEMENT)
            {
                Element form = findFormById((Element)childNode, id);
                if (form != null)
                    return form;
            }

            childNode = childNode.getNextSibling();
        }

        return null;
    }

    private static void uncheckOtherButtons(final Element radioElement,
                                            final String radioGroupName,
                                            final Element radioFormOwner,
                                            final Document document)
    {
        // The removal runs later on the event dispatch thread, after the current action handling
        // has returned.
        SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    // One-element array used as a counter the recursion can update; if no other
                    // button was checked, neither beginEdit nor endEdit is called.
                    int[] editCount = new int[1];

                    uncheckOtherButtons(document.getRootElement(),
                                        radioElement, radioGroupName,
                                        radioFormOwner, document,
                                        editCount);

                    if (editCount[0] > 0)
                    {
                        document.endEdit();
                    }
                }
            });
    }

    private static void uncheckOtherButtons(Element element,
                                            Element radioElement,
                                            String radioGroupName,
                                            Element radioFormOwner,
                                            Document document,
                                            int[] editCount)
    {
        // Input elements end the descent, because their children are not searched; every other
        // element recurses into its element children.
        if (element.getName() == INPUT_ELEM)
        {
            // The clicked element itself and read-only inputs are skipped. The owner is recomputed
            // per candidate and compared by reference. For example, two radios named "Color" and
            // "color", both outside any form, are in one group.
            if (element != radioElement &&
                "radio".equals(element.getNmtokenAttribute(TYPE_ATTR, null)) &&
                radioGroupName.equalsIgnoreCase(getIdAttribute(element, NAME_ATTR)) &&
                radioFormOwner == findFormOwner(element, document) &&
                element.hasAttribute(CHECKED_ATTR) &&
                element.isEditable())
            {
                ++editCount[0];
                // beginEdit is called on the first removal only, so all removals of one pass fall
                // inside a single edit.
                if (editCount[0] == 1)
                {
                    document.beginEdit();
                }

                element.removeAttribute(CHECKED_ATTR);
            }
        }
        else
        {
            Node childNode = element.getFirstChild();
            while (childNode != null)
            {
                if (childNode.getType() == Node.Type.ELEMENT)
                {
                    uncheckOtherButtons((Element)childNode, radioElement,
                                        radioGroupName, radioFormOwner,
                                        document, editCount);
                }

                childNode = childNode.getNextSibling();
            }
        }
    }
}
