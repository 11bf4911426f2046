/*
 * Copies to the clipboard the image shown for the selected element. prepare finds the selected
 * element's view through the document listener index and gathers its gadgets. It then searches
 * them for an image viewport showing an image in view role, and stores the first match in the
 * image field. The command is enabled only when a match is found. doExecute hands that stored
 * image to the clipboard, clears the field and notifies context listeners.
 */
package com.obdelio.xmleditapp.cmd.edit;

import com.obdelio.guiutil.ClipboardUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.form.ImageViewportVP;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetContainer;
import com.obdelio.xmledit.gadget.GadgetListImpl;
import com.obdelio.xmledit.styledgadget.ImageContent;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.ElementView;
import com.obdelio.xmledit.view.NodeView;

import java.awt.Image;

/**
 * Copy image to clipboard. A selected image, provided by ImageViewportVP gadget,
 * is copied to the clipboard.
 */
public final class CopyImage extends RecordableCommand 
{
    private Image image;
    private GadgetListImpl gadgetList;
    
    public CopyImage()
    {
        gadgetList = new GadgetListImpl();
    }
    
    public boolean
    prepare(DocumentView view, String parameter, int x, int y) 
    {
        // Cleared first, so a failed prepare leaves no image from an earlier run.
        image = null;

        Element element = view.getSelectedElement(false);
        if (element == null)
            return false;

        // The element's view is stored as listener data under this view's listener index.
        int documentListenerId = 
            view.getDocument().indexOfDocumentListener(view, true);
        ElementView ev = (ElementView) element.getDocumentListenerData(
            documentListenerId);
        if (ev == null)
            return false;
	
        // The gadget list is reused across calls, so it is emptied before being refilled.
        gadgetList.removeAll();
        ev.getGadgets(gadgetList, documentListenerId);

        boolean enabled = false;

        // Stops at the first gadget that yields an image.
        for (int i = 0; i < gadgetList.size; ++i) {
            image = findImage(gadgetList.list[i], element);
            if (image != null) {
                enabled = true;
                break;
            }
        }

        return enabled;
    }

    /**
     * Searches a gadget tree depth-first for an image belonging to element. It skips gadgets that
     * are not StyledElementViewPart and parts whose view models a different element. An
     * ImageViewportVP yields its view-role image when one is present, and a GadgetContainer yields
     * the first image found among its children.
     */
    private static Image 
    findImage(Gadget g, Element element)
    {
	if (!(g instanceof StyledElementViewPart))
	    return null;

	StyledElementViewPart evp = (StyledElementViewPart) g;
        NodeView ev = evp.getView();
	
        if (ev.getModel() != element)
            return null;

	if (evp instanceof ImageViewportVP) {
            ImageViewportVP ivp = (ImageViewportVP) evp;

            ImageContent content = ivp.getImageContent();
            if (content != null && content.getRole() == ImageContent.Role.VIEW) {
                Image image = content.getImageView();
                if (image != null)
                    return image;
            }

	} else if (evp instanceof GadgetContainer) {
            GadgetContainer container = (GadgetContainer) evp;

            Gadget[] children = container.getChildren();
            for (Gadget child : children) {
                Image image = findImage(child, element);
                if (image != null)
                    return image;
            }
	}
	
	return null;
    }

    protected Object 
    doExecute(DocumentView view, String param, int x, int y)
    {
        boolean copied = ClipboardUtil.setImage(image);

        // Make sure this image is no longer in use.
        image = null;
	view.notifyContextChangeListeners();

        // A null result means success; EXECUTION_FAILED is returned when setImage reports failure.
        return copied ? null : EXECUTION_FAILED;
    }
}
