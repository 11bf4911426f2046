/*
 * Lets the user change the width, height, viewBox and preserveAspectRatio attributes of the svg
 * element around the selection through a dialog. prepare walks up from the selected element and
 * stores the element it finds, and doExecute relies on that stored element, so prepare must run
 * first. doExecute asks the element's node view for its gadgets and passes this object as the
 * GadgetList, so appendGadget and appendGadgets fill imageViewport during that call. The viewport
 * supplies the rendered bounding box and the available size that seed the dialog, and the
 * attributes are written in one edit only when the dialog returns changed values.
 */
package com.obdelio.xmleditapp.command;

import com.obdelio.guiutil.Alert;
import com.obdelio.util.ObjectUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetContainer;
import com.obdelio.xmledit.gadget.GadgetList;
import com.obdelio.xmledit.imagetoolkit.ImageToolkit;
import com.obdelio.xmledit.imagetoolkit.ImageToolkits;
import com.obdelio.xmledit.imagetoolkit.VectorImage;
import com.obdelio.xmledit.imagetoolkit.VectorImageToolkit;
import com.obdelio.xmledit.styledgadget.AbstractImageViewport;
import com.obdelio.xmledit.styledgadget.Box;
import com.obdelio.xmledit.styledgadget.ImageContent;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.NodeView;
import com.obdelio.xmledit.view.NodeViewPart;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

public class ResizeSVG extends RecordableCommand implements GadgetList
{
	public ResizeSVG()
	{
	}

	// Command
	//-------------------------------------------------------------------------

	public boolean prepare(
		DocumentView view, String param, int x, int y)
	{
		// Clears the gadget search state so references left from an earlier run are not reused.
		svgView  = null;
		imageViewport = null;

		svgElement = view.getSelectedElement(true);

		// Walks up through the element and its ancestors to the first one whose local name ends
		// with "svg", so a shape selected inside the drawing still resolves to the svg element
		// that holds it.
		while (svgElement != null) {
			if (svgElement.getLocalName().endsWith("svg")) {
				break;
			}

			svgElement = svgElement.getParentElement();
		}

		// The command is disabled when no such element exists or when the one found is not
		// editable.
		if (svgElement == null) {
			return false;
		}

		return svgElement.isEditable();
	}

	protected Object doExecute(
		DocumentView docView, String param, int x, int y)
	{
		Container parent = docView.getPanel();

		// The template is built once for each command instance, and each run works on a copy of
		// it, so values changed in the dialog never alter the template.
		if (infoTemplate == null) {
			infoTemplate = new ResizeSVGDialog.Info();
			
			// These fallbacks stay in place when no vector toolkit can render the element.
			infoTemplate.resolution   = 96.0;
			infoTemplate.fontMetrics  = 
				docView.getFontMetrics(new Font("SansSerif", Font.PLAIN, 12));
			infoTemplate.defaultWidth = 400;
			infoTemplate.defaultHeight = 400;

			// Use the defaults of the first vector image toolkit able to
			// render the SVG element.

			ImageToolkit[] toolkits = ImageToolkits.getAll();

			for (int i = 0; i < toolkits.length; ++i) {
				ImageToolkit toolkit = toolkits[i];

				if (toolkit.getImageRenderer(svgElement) != null &&
					toolkit instanceof VectorImageToolkit) {
					VectorImageToolkit vectorToolkit =
						(VectorImageToolkit) toolkit;

					infoTemplate.resolution = vectorToolkit.getDefaultResolution();
					infoTemplate.fontMetrics = docView.getFontMetrics(
						new Font(vectorToolkit.getDefaultFontFamily(), 
							Font.PLAIN, 
							vectorToolkit.getDefaultFontSize()));

					infoTemplate.defaultWidth = vectorToolkit.getDefaultImageWidth();
					infoTemplate.defaultHeight = vectorToolkit.getDefaultImageHeight();

					break;
				}
			}
		}

		ResizeSVGDialog.Info info = infoTemplate.copy();

		Rectangle2D bbox = null;
		Dimension availableSize = null;

		// Without a node view, no bounding box or available size is gathered, and the dialog sees
		// only the template values.
		svgView = docView.getNodeView(svgElement);
		if (svgView != null) {
			imageViewport = null;
			// getGadgets calls back into this object, and svgView must be set during that call
			// because findImageViewport compares each part's view with it; it is cleared right
			// after.
			int index = docView.getDocument().indexOfDocumentListener(docView, true);
			svgView.getGadgets(this, index);
			svgView = null;

			if (imageViewport != null) {
				ImageContent content = imageViewport.getImageContent();
				Image image = (content == null) ? null : content.getImageView();
				// A bounding box is taken only from a vector image shown in the VIEW role.
				if (image != null &&
					content.getRole() == ImageContent.Role.VIEW &&
					image instanceof VectorImage) {
					VectorImage vectorImage = (VectorImage) image;
					bbox = vectorImage.getBoundingBox();
				}

				// Box fills availableSize with the content size limits from the viewport's style.
				availableSize = new Dimension();
				Box.getContentSizeConstraints(
					imageViewport, imageViewport.getStyle(), availableSize);

				imageViewport = null;
			}
		}

		if (bbox != null) {
			// Floors the origin and ceils the size, e.g. x 2.3 and width 10.2 become 2 and 11.
			info.actualViewBoxX = Math.floor(bbox.getX());
			info.actualViewBoxY = Math.floor(bbox.getY());
			info.actualViewBoxWidth = Math.ceil(bbox.getWidth());
			info.actualViewBoxHeight = Math.ceil(bbox.getHeight());
		}

		if (availableSize != null) {
			if (availableSize.width <= 1 || availableSize.height <= 1) {
				// Imagesize was not specified somehow. Use around 90% of the 
				// visible rectangle of DocumentView.
	
				final Rectangle vr = docView.getVisibleRectangle();
	
				if (availableSize.width <= 1) {
					// Integer arithmetic with a minimum of 10, e.g. a visible width of 800 gives
					// 720, and one of 5 gives 4, which is raised to 10.
					availableSize.width = 90 * vr.width / 100;
					if (availableSize.width < 10) {
						availableSize.width = 10;
					}
				}
				if (availableSize.height <= 1) { 
					availableSize.height = 90 * vr.height / 100;
					if (availableSize.height < 10) {
						availableSize.height = 10;
					}
				}
			}

			info.availableWidth = availableSize.width;
			info.availableHeight = availableSize.height;
		}

		String oldViewBoxAttr = svgElement.getAttribute(VIEW_BOX_ATTR);
		// A viewBox attribute that info accepts wins; otherwise the measured bounding box is used,
		// but only if its size is positive.
		if (oldViewBoxAttr == null || !info.setViewBoxAttribute(oldViewBoxAttr)) {
			if (info.actualViewBoxWidth > 0 && info.actualViewBoxHeight > 0) {
				info.viewBoxX = info.actualViewBoxX;
				info.viewBoxY = info.actualViewBoxY;
				info.viewBoxWidth = info.actualViewBoxWidth;
				info.viewBoxHeight = info.actualViewBoxHeight;
			}
		}

		// A positive viewBox is required; if neither the attribute nor the rendered image supplied
		// one, an error is shown and the command fails.
		if (info.viewBoxWidth <= 0 || info.viewBoxHeight <= 0) {
			Alert.showError(parent, Msg.msg("RS.noViewBox"));
			return Command.EXECUTION_FAILED;
		}

		String oldWidthAttr = svgElement.getAttribute(WIDTH_ATTR);
		String oldHeightAttr = svgElement.getAttribute(HEIGHT_ATTR);
		String oldPresAspRatAttr = svgElement.getAttribute(PRESERVE_ASPECT_RATIO_ATTR);

		info.setWidthAttribute(oldWidthAttr);
		info.setHeightAttribute(oldHeightAttr);
		info.setPreserveAspectRatioAttribute(oldPresAspRatAttr);

		// A null result ends the command as failed without touching the document.
		info = new ResizeSVGDialog(parent).getInfo(info);
		if (info == null) {
			return Command.EXECUTION_FAILED;
		}

		String widthAttr = info.getWidthAttribute();
		String heightAttr = info.getHeightAttribute();
		String viewBoxAttr = info.getViewBoxAttribute();
		String presAspRatAttr = info.getPreserveAspectRatioAttribute();

		// When all four values match the originals, nothing is edited and no undo description is
		// set.
		if (ObjectUtil.equals(widthAttr, oldWidthAttr) &&
			ObjectUtil.equals(heightAttr, oldHeightAttr) &&
			ObjectUtil.equals(viewBoxAttr, oldViewBoxAttr) &&
			ObjectUtil.equals(presAspRatAttr, oldPresAspRatAttr)) {
			return null;
		}

		Document document = docView.getDocument();
		// beginEdit and endEdit group the four attribute writes into one edit, which describeUndo
		// then labels.
		document.beginEdit();

		svgElement.putAttribute(WIDTH_ATTR, widthAttr);
		svgElement.putAttribute(HEIGHT_ATTR, heightAttr);
		svgElement.putAttribute(VIEW_BOX_ATTR, viewBoxAttr);
		svgElement.putAttribute(PRESERVE_ASPECT_RATIO_ATTR, presAspRatAttr);

		document.endEdit();

		String description = Msg.msg("RS.resizeSVG");
		docView.describeUndo(description);

		docView.selectNode(svgElement);
		return null;
	}

	/**
	 * The node view calls this back. Only the first image viewport found is kept, either the
	 * gadget itself or one nested in a container.
	 */
	public void appendGadget(Gadget child)
	{
		if (imageViewport == null) {
			if (child instanceof AbstractImageViewport) {
				imageViewport = (AbstractImageViewport) child;
			} else if (child instanceof GadgetContainer) {
				AbstractImageViewport imgVwpt = 
					findImageViewport((GadgetContainer) child);
				if (imgVwpt != null) {
					imageViewport = imgVwpt;
				}
			}
		}
	}

	/**
	 * Searches depth first, descending only into parts whose view is svgView, and returns the
	 * first AbstractImageViewport found, or null.
	 */
	private AbstractImageViewport findImageViewport(GadgetContainer x)
	{
		Gadget[] children = x.getChildren();

		for (int i = 0; i < children.length; ++i) {
			Gadget child = children[i];

			if (child instanceof NodeViewPart &&
				((NodeViewPart) child).getView() == svgView) {

				if (child instanceof AbstractImageViewport) {
					return (AbstractImageViewport) child;

				} else if (child instanceof GadgetContainer) {
					AbstractImageViewport imgVwpt =
						findImageViewport((GadgetContainer) child);
					if (imgVwpt != null) {
						return imgVwpt;
					}
				}
			}
		}

		return null;
	}

	public void appendGadgets(
		Gadget[] children, int childrenBeginIndex, int childrenLength)
	{
		// Passes each gadget in the range from childrenBeginIndex up to childrenBeginIndex +
		// childrenLength, end excluded, to appendGadget.
		for (int 
			i = childrenBeginIndex, 
			end = childrenBeginIndex + childrenLength; 
			i < end; 
			++i) {
				
			this.appendGadget(children[i]);
		}
	}

	//-------------------------------------------------------------------------

	private Element svgElement;
	/**
	 * Non-null only while doExecute runs the gadget search.
	 */
	private NodeView svgView;
	/**
	 * Result of the gadget search, cleared once doExecute has read it.
	 */
	private AbstractImageViewport imageViewport;

	/**
	 * Built lazily on the first execution.
	 */
	private ResizeSVGDialog.Info infoTemplate;

	//-------------------------------------------------------------------------
	
	private static final Name VIEW_BOX_ATTR = Name.get("viewBox");
	private static final Name WIDTH_ATTR = Name.get("width");
	private static final Name HEIGHT_ATTR = Name.get("height");
	private static final Name PRESERVE_ASPECT_RATIO_ATTR = Name.get("preserveAspectRatio");
}
