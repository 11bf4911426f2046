/*
 * Builds the command button that adds an attribute to an element, or no gadget at all when the
 * style parameters rule it out. createGadget reads name and value parameter pairs and may return
 * null early. It records whether the default attribute value should be used, lets CommandButton
 * build the gadget, and gives the button a plus icon when it has neither text nor icon;
 * createButton hands the recorded flag to the new AddAttributeButtonVP.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.validate.DocumentTypeUtil;
import com.obdelio.xml.validate.ElementType;
import com.obdelio.xml.validate.Field;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.StockImage;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

public class AddAttributeButton extends CommandButton
{
    public AddAttributeButton()
    {
    }
    
    /*-
    Optional parameters:

    check-has-attributes style-value
    use-default-attribute-value style-value
    */

    public Gadget createGadget(StyledElementView view,
                               StyledElementViewPart.Role role,
                               Style style, StyleValue[] parameters, 
                               StyledViewFactory factory)
    {
        Element element = view.getElement();        
        // Reset before reading the parameters so a flag left by an earlier call does not carry
        // over when this style omits the parameter.
        this.useDefaultValue = false;

        // Parameters come as name and value pairs. An odd trailing one is ignored, for example 5
        // parameters are read as 2 pairs.
        int n = (parameters.length / 2) * 2;
        for (int i = 0; i < n; i += 2) {
            StyleValue name = parameters[i];
            // A parameter name that is not an identifier suppresses the whole gadget; identifiers
            // other than the two handled below are skipped.
            if (name.type != StyleValue.Type.IDENTIFIER)
                return null;
            else if ("check-has-attributes".equals(name.string)) {
                StyleValue value = parameters[i + 1];
                // Evaluated against the element with false as default, so the attribute check runs
                // only when it is explicitly requested.
                boolean check = value.booleanValue(element, false);
                if (check) {
                    ElementType elementType =
                        DocumentTypeUtil.getElementType(element);
                    // Without a known element type there are no declared attributes to offer, so
                    // no gadget is built.
                    if (elementType == null)
                        return null;
                    
                    boolean atLeastOne = false;
                    // The element qualifies if one of its declared attribute fields has a name
                    // outside the XSI namespace; fields with a null name, or only XSI attributes,
                    // leave atLeastOne false and suppress the button.
                    Field[] attributeFields = elementType.getAttributeFields();
                    for (int j = 0; j < attributeFields.length; ++j) {                        
                        Name attributeName = attributeFields[j].getFieldName();
                        if (attributeName != null &&
                            attributeName.namespace != Namespace.XSI) {
                            atLeastOne = true;
                            break;
                        }
                    }
                    
                    if (!atLeastOne)
                        return null;
                }
            } else if ("use-default-attribute-value".equals(name.string)) {
                StyleValue value = parameters[i + 1];
                this.useDefaultValue = value.booleanValue(element, false);
            }
        }

        // The cast expects the gadget built by CommandButton to be a ButtonBaseVP.
        ButtonBaseVP button = (ButtonBaseVP)
            super.createGadget(view, role, style, parameters, factory);
        
        if (!button.hasText() && !button.hasIcon()) {
            button.setIcon(StockImage.get("plus", button.getStyle().color));
        }
                
        return button;
    }

    @Override
    protected ButtonBaseVP createButton(Style style, StyledElementView view,
                                        StyledElementViewPart.Role role)
    {
        // Passes on the flag read in createGadget, then clears it so the next button starts from
        // false.
        AddAttributeButtonVP button = 
            new AddAttributeButtonVP(style, view, role, this.useDefaultValue);

        this.useDefaultValue = false;

        return button;
    }

    private boolean useDefaultValue;
}
