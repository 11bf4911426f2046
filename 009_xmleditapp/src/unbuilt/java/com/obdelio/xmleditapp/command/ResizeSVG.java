/*
 * Lets the user resize and crop an svg image by editing its width, height, viewBox and
 * preserveAspectRatio attributes in a dialog. prepareCommand must run first, because it stores the
 * target element in svgElement, which executeCommand then reads. When the element has no usable
 * viewBox attribute, the command searches the view's gadgets for the rendered image and takes the
 * viewBox from that image's bounding box. The fields svgView and imageViewport hold state only
 * during that search. Only when at least one value changed are the four attributes written
 * together in one batch edit.
 */
package com.obdelio.xmleditapp.command;

import com.obdelio.xmledit.awtutil.AWTUtil;
import com.obdelio.xmledit.dialog.CommonDialog;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetContainer;
import com.obdelio.xmledit.imagetoolkit.ImageToolkit;
import com.obdelio.xmledit.imagetoolkit.ImageToolkits;
import com.obdelio.xmledit.imagetoolkit.VectorImage;
import com.obdelio.xmledit.imagetoolkit.VectorImageToolkit;
import com.obdelio.xmledit.styledgadget.AbstractImageViewport;
import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.GadgetList;
import com.obdelio.xmledit.view.NodeView;
import com.obdelio.xmledit.view.NodeViewPart;
import com.obdelio.xmledit.xmlutil.Name;

import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.geom.Rectangle2D;

/**
 This command displays a dialogue box when the user edits an
 <code>svg</code> vector image and allows her to modify the
 <code>width</code>, <code>height</code>, <code>viewBox</code> and
 <code>preserveAspectRatio</code> attributes of the <code>svg</code>
 element in order to resize and crop the vector image.
 <p>It descends the view tree (not the document itself) in order to
 find the image viewport of the <code>svg</code> element - via the
 {@link #appendGadget} call-back passed to
 {@link NodeView#getGadgets(GadgetList,int)}.
*/
public class ResizeSVG implements Command, GadgetList
{
    /**
     * Set by prepareCommand to the nearest selected-or-ancestor element whose local name ends with
     * svg, or to null, and used by the following executeCommand.
     */
    private Element svgElement;
    /**
     * Built on the first executeCommand and reused afterwards; each run edits a copy, never this
     * object.
     */
    private ResizeSVGDialog.Info infoTemplate = null;

    public ResizeSVG()
    {
    }

    public boolean prepareCommand(Gadget actionTarget, String commandId,
                                  int x, int y)
    {
        DocumentView docView = (DocumentView) actionTarget;
        svgElement = docView.getSelectedElement(true);

        // Walks up the parent chain; any local name ending with "svg" stops the walk, and reaching
        // the root without a match leaves null.
        while(svgElement != null) {
            String name = svgElement.getLocalName();
            if(name.endsWith("svg")) {
                break;
            }

            svgElement = svgElement.getParentElement();
        }

        if(svgElement == null) {
            return false;
        }

        return svgElement.isEditable();
    }

    public Object executeCommand(Gadget actionTarget, String commandId,
                                 int x, int y)
    {
        DocumentView docView = (DocumentView) actionTarget;
        Frame frame = AWTUtil.getFrame(docView.getPanel());

        // The defaults of 96.0, a 12-point sans-serif font and 400 by 400 stay in effect only when
        // no vector toolkit can render the element.
        if(infoTemplate == null) {
            infoTemplate = new ResizeSVGDialog.Info();

            infoTemplate.resolution = 96.0;
            infoTemplate.fontMetrics = docView.getFontMetrics(
                new Font(Font.SANS_SERIF, Font.PLAIN, 12));
            infoTemplate.defaultWidth = 400;
            infoTemplate.defaultHeight = 400;

            ImageToolkit[] toolkits = ImageToolkits.getAll();
            for(int i = 0; i < toolkits.length; ++i) {
                ImageToolkit toolkit = toolkits[i];

                // The first toolkit that both returns a renderer for the element and is a
                // VectorImageToolkit supplies all four defaults; the break ignores any later
                // toolkit.
                if(toolkit.getImageRenderer(svgElement) != null
                   && (toolkit instanceof VectorImageToolkit)) {
                    VectorImageToolkit vectorToolkit =
                        (VectorImageToolkit) toolkit;

                    infoTemplate.resolution =
                        vectorToolkit.getDefaultResolution();
                    infoTemplate.fontMetrics = docView.getFontMetrics(
                        new Font(vectorToolkit.getDefaultFontFamily(),
                                 Font.PLAIN,
                                 vectorToolkit.getDefaultFontSize()));
                    infoTemplate.defaultWidth =
                        vectorToolkit.getDefaultImageWidth();
                    infoTemplate.defaultHeight =
                        vectorToolkit.getDefaultImageHeight();
                    break;
                }
            }
        }

        ResizeSVGDialog.Info info = infoTemplate.copy();

        // Parse the viewBox attribute, if specified.

        String viewBox = svgElement.getAttribute(VIEW_BOX_ATTR);
        boolean viewBoxFound = false;

        if(viewBox != null) {
            // setViewBoxAttribute reports whether the attribute was accepted; a false result falls
            // through to the bounding-box search below.
            viewBoxFound = info.setViewBoxAttribute(viewBox);
        }

        if(! viewBoxFound) {
            Rectangle2D boundingBox = null;

            // svgView must be set before getGadgets, because findImageViewport compares each
            // part's view against it; both fields are cleared afterwards.
            svgView = docView.getNodeView(svgElement);

            if(svgView != null) {
                // No ImageViewport initially.
                imageViewport = null;

                int listenerIndex =
                    docView.getDocument().documentListenerIndex(docView);

                svgView.getGadgets(this, listenerIndex);
                svgView = null;

                // If an ImageViewport was found, is not showing its
                // fallback image and contains a vector image, the bounding
                // box of this image is used as the initial value of the
                // viewBox attribute.

                if(imageViewport != null) {
                    Image image = imageViewport.getImage();

                    if(image != null && ! imageViewport.isShowingFallbackImage()) {
                        if(image instanceof VectorImage) {
                            boundingBox = ((VectorImage) image).getBoundingBox();
                        }
                    }

                    imageViewport = null;
                }
            }

            if(boundingBox != null) {
                // The origin is rounded down and the size rounded up: a box at 2.7, -0.3 with size
                // 10.2 by 5.0 gives a viewBox of 2, -1, 11, 5.
                info.viewBoxX = Math.floor(boundingBox.getX());
                info.viewBoxY = Math.floor(boundingBox.getY());
                info.viewBoxWidth = Math.ceil(boundingBox.getWidth());
                info.viewBoxHeight = Math.ceil(boundingBox.getHeight());
            }
        }

        // A width or height of zero or less is rejected whether it came from the attribute or from
        // the bounding box.
        if(info.viewBoxWidth <= 0 || info.viewBoxHeight <= 0) {
            // Cannot resize an SVG image whose viewBox is empty or
            // one-dimensional.

            CommonDialog.showError(frame, Msg.msg("RS.noViewBox"));
            return EXECUTION_FAILED;
        }

        String width = svgElement.getAttribute(WIDTH_ATTR);
        String height = svgElement.getAttribute(HEIGHT_ATTR);
        String preserveAspectRatio = svgElement.getAttribute(
            PRESERVE_ASPECT_RATIO_ATTR);

        info.setWidthAttribute(width);
        info.setHeightAttribute(height);
        info.setPreserveAspectRatioAttribute(preserveAspectRatio);

        ResizeSVGDialog dialog = new ResizeSVGDialog(frame);

        // A null result from the dialog ends the command without touching the document.
        info = dialog.getInfo(info);
        if(info == null) {
            return EXECUTION_FAILED;
        }

        String wAttr = info.getWidthAttribute();
        String hAttr = info.getHeightAttribute();
        String vbAttr = info.getViewBoxAttribute();
        String parAttr = info.getPreserveAspectRatioAttribute();

        // When all four values match what the element already had, the command returns without a
        // batch edit or an undo description.
        if(MiscUtil.eq(wAttr, width)
           && MiscUtil.eq(hAttr, height)
           && MiscUtil.eq(vbAttr, viewBox)
           && MiscUtil.eq(parAttr, preserveAspectRatio)) {
            return null;
        }

        Document doc = docView.getDocument();
        // The four putAttribute calls sit between beginBatchEditing and endBatchEditing;
        // describeUndo then labels that change.
        doc.beginBatchEditing();

        svgElement.putAttribute(WIDTH_ATTR, wAttr);
        svgElement.putAttribute(HEIGHT_ATTR, hAttr);
        svgElement.putAttribute(VIEW_BOX_ATTR, vbAttr);
        svgElement.putAttribute(PRESERVE_ASPECT_RATIO_ATTR, parAttr);

        doc.endBatchEditing();

        docView.describeUndo(Msg.msg("RS.resizeSVG"));
        docView.selectNode(svgElement);

        return null;
    }

    private NodeView svgView = null;
    private AbstractImageViewport imageViewport = null;

    /**
     * Called back by getGadgets for each top-level gadget of the svg view. A viewport found
     * directly is accepted at once, and a container is searched through findImageViewport. Once a
     * viewport has been found, later calls do nothing.
     */
    public void appendGadget(Gadget gadget)
    {
        if(imageViewport != null) {
            return; // Found!
        }

        if(gadget instanceof AbstractImageViewport) {
            // (Certainly) SVG image.

            imageViewport = (AbstractImageViewport) gadget;
            return; // Found!
        }

        if(gadget instanceof GadgetContainer) {
            AbstractImageViewport v = findImageViewport((GadgetContainer) gadget);
            if(v == null) {
                return; // Not found!
            }

            imageViewport = v;
        }
    }

    /**
     * Depth-first search over the children of a container for the first AbstractImageViewport that
     * belongs to svgView.
     */
    private AbstractImageViewport findImageViewport(GadgetContainer container)
    {
        Gadget[] gadgets = container.getChildren();

        for(int i = 0; i < gadgets.length; ++i) {
            Gadget gadget = gadgets[i];
            // A child that is not a part of svgView is skipped together with its whole subtree, so
            // viewports of nested views are never returned.
            if(!(gadget instanceof NodeViewPart)
               || ((NodeViewPart) gadget).getView() != svgView) {
                // Not interested.
                continue;
            }

            if(gadget instanceof AbstractImageViewport) {
                // (Certainly) SVG image.
                return (AbstractImageViewport) gadget;
            }

            if(gadget instanceof GadgetContainer) {
                AbstractImageViewport v = findImageViewport((GadgetContainer) gadget);
                if(v != null) {
                    return v;
                }
            }
        }

        return null;
    }

    /**
     * Forwards each gadget in the range from beg up to, but not including, beg plus count to
     * appendGadget, one at a time.
     */
    public void appendGadgets(Gadget[] gadgets, int beg, int count)
    {
        int end = beg + count;
        for(int i = beg; i < end; ++i) {
            appendGadget(gadgets[i]);
        }
    }

    /**
     * Attribute names are created without a namespace, matching the plain svg attributes read and
     * written above.
     */
    private static final Name VIEW_BOX_ATTR = Name.get("viewBox");
    private static final Name WIDTH_ATTR = Name.get("width");
    private static final Name HEIGHT_ATTR = Name.get("height");
    private static final Name PRESERVE_ASPECT_RATIO_ATTR =
        Name.get("preserveAspectRatio");
}
