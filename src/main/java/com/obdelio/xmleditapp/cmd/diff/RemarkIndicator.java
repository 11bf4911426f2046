package com.obdelio.xmleditapp.cmd.diff;

import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.FontSpec;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.GadgetFactory2;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;
import com.obdelio.xmledit.view.TextNodeView;

import java.awt.Font;

/**
 * Rendering of processing instructions whose <code>target</code> is 
 * {@code "xxe-remark"}.
 */
public final class RemarkIndicator implements GadgetFactory2
{
    /**
     * Called by the application to ask if the extension accepts to handle the
     * specified <code>textNodeView</code>.
     * @param textNodeView view object.
     * @param style style that the built-in StyledView would associate with the textNodeView.
     * @param styleValues extended style values that the build-in StyledView would associate with the textNodeView.
     */
    @Override
    public Gadget createGadget(TextNodeView textNodeView, Style style, 
                               StyleValue[] styleValues, 
                               StyledViewFactory factory)
    {
        TextNode node = textNodeView.getTextNode();
        
        // Only xxe-remark instructions get a special gadget. Returning null declines the node.
        if (node.getType() == Node.Type.PROCESSING_INSTRUCTION &&
            "xxe-remark".equals(((ProcessingInstruction) node).getTarget())) {
            // The style is copied before being changed, so the caller's style is left unchanged.
            // Only the font changes, to bold sans-serif at the same size.
            Style newStyle = style.copy();
            newStyle.fontSpec = FontSpec.get("sans-serif", Font.BOLD, 
                                             style.fontSpec.size);
    
            // The modified style goes through the factory's shareStyle, and the gadget uses the
            // result.
            newStyle = factory.shareStyle(newStyle);
            return new RemarkIndicatorTVP(newStyle, textNodeView);
        } else {
            return null;
        }
    }
}
