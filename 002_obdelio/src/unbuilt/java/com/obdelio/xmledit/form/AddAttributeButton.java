/*
 * Creates the add-attribute menu button for a styled element view from a list of name/value style
 * pairs. createGadget reads two properties. check-has-attributes suppresses the button when the
 * element's type declares only xsi attributes. use-default-attribute-value is kept in a field. It
 * then builds the gadget through the superclass and adds a plus icon when no text or icon was
 * styled. createButton passes the stored flag to the new AddAttributeButtonVP and clears it, so
 * the flag has to be set before createButton runs.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.validate.DocumentTypeUtil;
import com.obdelio.xml.validate.ElementType;
import com.obdelio.xml.validate.Field;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.Icon;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

public class AddAttributeButton extends CommandButton
{
    /**
     * Holds the use-default-attribute-value setting only between its parsing in createGadget and
     * its use in createButton.
     */
    private boolean useDefaultValue;

    public AddAttributeButton()
    {}

    public Gadget createGadget(StyledElementView view,
                               StyledElementViewPart.Role role,
                               Style style, StyleValue[] values,
                               StyledViewFactory vf)
    {
        Element element = view.getElement();
        // Reset first so that a value from an earlier call never carries over when the property is
        // absent.
        useDefaultValue = false;

        // ---

        for(int i = 0, n = values.length/2*2; i < n; i += 2)
        {
            // values holds name/value pairs, and the loop bound drops an odd trailing entry: 5
            // entries give the pairs 0-1 and 2-3 and skip entry 4. A name that is not an
            // identifier produces no gadget at all.
            StyleValue name = values[i];
            if(name.type != StyleValue.Type.IDENTIFIER)
                return null;

            if("check-has-attributes".equals(name.string))
            {
                // The check runs only when the value is true. The element type must then exist and
                // declare at least one named attribute outside the xsi namespace, otherwise no
                // button is created.
                if(values[i+1].booleanValue(element, false))
                {
                    ElementType elementType =
                        DocumentTypeUtil.getElementType(element);
                    if(elementType == null)
                        return null;

                    boolean foundCustomAttribute = false;
                    Field[] fields = elementType.getAttributeFields();

                    for(int iattr = 0; iattr < fields.length; ++iattr)
                    {
                        Field field = fields[iattr];
                        Name attrName = field.getFieldName();
                        // Unnamed fields don't count as attributes the user could add.
                        if(attrName == null)
                            continue;

                        if(attrName.namespace != Namespace.XSI)
                        {
                            foundCustomAttribute = true;
                            break;
                        }
                    }

                    if(!foundCustomAttribute)
                        // The element type declares no attributes other
                        // than xsi:* ones.
                        return null;
                }
            }
            else if("use-default-attribute-value".equals(name.string))
            {
                useDefaultValue = values[i+1].booleanValue(element, false);
            }
            // else Ignore non-standard properties silently.
        }

        // ---

        ButtonBaseVP vp = (ButtonBaseVP)
            super.createGadget(view, role, style, values, vf);

        if(!vp.hasText() && !vp.hasIcon())
            // Put default icon on this button.
            vp.setIcon(Icon.get(Icon.Id.PLUS, vp.getStyle().color));

        return vp;
    }

    // Consumes useDefaultValue and resets it.
    protected ButtonBaseVP createButton(Style style, StyledElementView view,
                                        StyledElementViewPart.Role role)
    {
        AddAttributeButtonVP vp = new AddAttributeButtonVP(
            style, view, role, useDefaultValue);
        useDefaultValue = false;
        return vp;
    }
}
