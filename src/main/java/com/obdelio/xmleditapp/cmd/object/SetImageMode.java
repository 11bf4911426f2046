package com.obdelio.xmleditapp.cmd.object;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.form.ImageViewportMode;
import com.obdelio.xmledit.form.ImageViewportVP;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetListImpl;
import com.obdelio.xmledit.styledview.StyledDocumentView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.ElementView;

/**
 * Sets the image mode of the selected image or of all images.
 *
 * <p>Argument: the image mode, one of "unset", "image", "thumbnail",
 * "box", optionally prefixed by "[all]".
 */
public final class SetImageMode extends RecordableCommand
{
	private ImageViewportMode mode;
	private boolean unset;

	// Null means: apply the image mode to all images (i.e. to all
	// ImageViewportVP objects).
	private ImageViewportVP viewport;

	// Cached.
	private GadgetListImpl gadgetList;

	public SetImageMode()
	{
	}

	// CommandPrepare    //////////////////////////////////////////////////

	public boolean prepare(DocumentView view, String args,
		int x, int y)
	{
		// Cleared first, so a failed prepare leaves no mode or viewport from an earlier run.
		mode = null;
		unset = false;
		viewport = null;

		// Image modes need a styled view with a mark manager and a style sheet.
		if (!(view instanceof StyledDocumentView && view.getMarkManager() != null))
			return false;

		StyledDocumentView styledView = (StyledDocumentView)view;
		if (styledView.getStyledViewFactory().getStyleSheet() == null)
			return false;

		String arg;
		boolean applyToAll = false;

		if (args != null && (arg = args.trim()).length() > 0)
		{
			if (arg.startsWith("[all]"))
				applyToAll = true;

			// Only the prefix and the suffix are tested, so "[all] box" and "box" both give BOX.
			// Without an argument, mode stays null and unset stays false.
			if (arg.endsWith("box"))
				mode = ImageViewportMode.BOX;
			else if (arg.endsWith("thumbnail"))
				mode = ImageViewportMode.THUMBNAIL;
			else if (arg.endsWith("image"))
				mode = ImageViewportMode.IMAGE;
			else if (arg.endsWith("unset"))
			{
				mode = null;
				unset = true;
			}
			else
				return false;
		}

		if (!applyToAll)
		{
			Element element = view.getSelectedElement(false);
			if (element == null)
				return false;

			// vi locates this view's data on the element: its ElementView and, below, its gadgets.
			int vi = view.getDocument().indexOfDocumentListener(
				view, true /* viewOrMariner */);

			ElementView eview = (ElementView)element.getDocumentListenerData(vi);
			if (eview == null)
				return false;

			if (gadgetList == null)
				gadgetList = new GadgetListImpl();
			else
				gadgetList.removeAll();

			eview.getGadgets(gadgetList, vi);

			Gadget[] gadgets = gadgetList.list;
			int nb = gadgetList.size;

			for (int i = 0; i < nb; ++i)
			{
				Gadget g = gadgets[i];

				// Only the first image viewport with the CUSTOM_VIEW role is taken.
				if (g instanceof ImageViewportVP &&
					((ImageViewportVP)g).getRole() ==
					StyledElementViewPart.Role.CUSTOM_VIEW)
				{
					viewport = (ImageViewportVP)g;
					break;
				}
			}

			if (viewport == null)
				return false;
		}
		else
		{
			if (mode == null && !unset)
			{
				// No command argument.
				return false;
			}
		}

		return true;
	}

	// CommandExecute    //////////////////////////////////////////////////

	protected Object doExecute(DocumentView view, String args,
		int x, int y)
	{
		if (viewport == null)
		{
			// Image mode applies to all image viewport.

			ImageViewportMode.applyViewMode(
				mode, (StyledDocumentView)view);
		}
		else
		{
			// Image mode applies to a single image.

			if (mode == null && !unset)
			{
				// Image mode was not part of the command arguments.

				mode = viewport.getMode();
				// i.e. no override.
			}

			// After "unset", mode is null here and is passed to setMode as it is.
			viewport.setMode(mode);
			viewport.refresh();
		}

		// Dropped so the command keeps no reference to the gadget after running.
		viewport = null;

		return null;
	}
}
