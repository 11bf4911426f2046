/*
 * Gadget factory that shows an onclick processing instruction as an OnclickTVP. createGadget
 * returns null for any text node that is not a processing instruction, and for a processing
 * instruction whose target is not "onclick".
 */
package com.obdelio.xmleditapp.cmd.object;

import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.GadgetFactory2;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;
import com.obdelio.xmledit.view.TextNodeView;

// Creates an OnclickTVP for each onclick processing instruction.
//-----------------------------------------------------------------------------

public final class Onclick implements GadgetFactory2
{
    public Onclick() { }

    public Gadget createGadget(TextNodeView view, 
                               Style style,
                               StyleValue[] parameters, 
                               StyledViewFactory factory)
    {
        Gadget gadget = null;

        TextNode node = view.getTextNode();
        // The cast below is guarded by this instanceof test.
        if (node instanceof ProcessingInstruction) {
            ProcessingInstruction pi = (ProcessingInstruction) node;

            // Allow both <?onclick?> and <?onclick play()?>.
            if ("onclick".equals(pi.getTarget())) {
                // The data is not checked here; OnclickTVP picks its icon from it and falls back
                // to the play icon.
                gadget = new OnclickTVP(style, view);
            }
        }

        return gadget;
    }
}
//-----------------------------------------------------------------------------
