/*
 * A registered value editor view part that replaces its background painting with a border drawn
 * from the style.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.styledgadget.Box;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;

import java.awt.Graphics;

// Paints just the style's border as the background of enhanced edit fields.

public class RegisteredEnhancedFieldVP extends RegisteredValueEditorVP
{ 
    public RegisteredEnhancedFieldVP(Style style,
				     StyledElementView view,
				     StyledElementViewPart.Role role,
                                     ValueEditorRenderer renderer,
                                     Name attrName)
    {
	super(style, view, role, renderer, attrName);
    }

    protected void paintBackground(Graphics g)
    {
        // Uses this part's current width and height, so it reflects the latest layout.
        Box.drawBorder(g, style, width, height);
    }
}
