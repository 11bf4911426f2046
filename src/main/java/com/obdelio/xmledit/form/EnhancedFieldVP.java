/*
 * Value-editor gadget for enhanced fields. It keeps all ValueEditorVP behavior and changes only
 * background painting, which draws the style's border across the gadget's width and height and
 * does not fill the interior.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.styledgadget.Box;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;

import java.awt.Graphics;

public class EnhancedFieldVP extends ValueEditorVP
{
    public EnhancedFieldVP(Style style, StyledElementView view,
        StyledElementViewPart.Role role, ValueEditorRenderer renderer, 
        Name childElementName)
    {
        super(style, view, role, renderer, childElementName);
    }

    /**
       Draws only the border of this gadget.
    */
    protected void paintBackground(Graphics g)
    {
        Box.drawBorder(g, style, width, height);
    }
}
