/*
 * Builds the AttributesVP gadget for an element from name/value style pairs. wrap-rows, true by
 * default, sets row wrapping. Any other property name causes the whole list to be turned into a
 * style, shared through the view factory, that replaces the inherited one. The new view is
 * registered with the factory's CustomViewManager, and AttributesVP removes itself from it when
 * detached.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.CustomViewManager;
import com.obdelio.xmledit.styledview.GadgetFactory;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

public class Attributes implements GadgetFactory 
{
    public Attributes() 
    {
    }
    
    public Gadget createGadget(StyledElementView view,
                               StyledElementViewPart.Role role, Style style, 
                               StyleValue[] values, StyledViewFactory vf) 
    {
        Element element = view.getElement();
        boolean specifiesStyle = false;
        boolean wrapRows = true;
 
        // ---
 
        for (int i = 0, n = values.length/2*2; i < n; i += 2) 
        {
            StyleValue name = values[i];
            // A name that is not an identifier yields no gadget; a trailing unpaired value is
            // dropped by the loop bound.
            if (name.type != StyleValue.Type.IDENTIFIER) 
                return null;
 
            if ("wrap-rows".equals(name.string)) 
                wrapRows = values[i+1].booleanValue(element, true);
            else 
                specifiesStyle = true;
        }
 
        if (specifiesStyle) 
        {
            Style tmp = FormUtil.valueListToStyle(
                vf, values, style, element);
            // If valueListToStyle returns null the inherited style is kept.
            if (tmp != null)
                 style = vf.shareStyle(tmp);
        }
 
        // ---
 
        AttributesVP vp = new AttributesVP(style, view, role, vf);
        vp.setWrapRows(wrapRows);
 
        // Keep track of this custom view.
        CustomViewManager cvm = vf.getCustomViewManager();
        cvm.add(vp, element, null);
 
        return vp;
    }
}
