/*
 * Extends the form image viewport so the image can be replaced by double-clicking or by dropping a
 * URL or file, and resized by dragging handles drawn around it. A mouse press selects the element
 * and, if the document view accepts a "resize-image" event, turns on resize mode. A later press on
 * a handle starts a drag, and each drag step rescales a live preview built from the image captured
 * at press time. On release the final size goes to the document view as a "resize-image" or
 * "rescale-image" event. Resize mode is switched off by any mark-manager context change, by a mode
 * change, or by detaching from the model.
 */
package com.obdelio.xmleditapp.dndview;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.edit.Constants;
import com.obdelio.xmledit.edit.ContextChangeEvent;
import com.obdelio.xmledit.edit.ContextChangeListener;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.form.ImageViewportMode;
import com.obdelio.xmledit.form.ResourceType;
import com.obdelio.xmledit.gadget.AppEvent;
import com.obdelio.xmledit.imagetoolkit.SizeType;
import com.obdelio.xmledit.styledgadget.ImageContent;
import com.obdelio.xmledit.styledgadget.ImageContentImpl;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.view.BasicHighlightFactory;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.HighlightFactory;
import com.obdelio.xmleditapp.cmd.object.SetObject;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.net.URL;

/**
 * Handles drag-and-drop of images and allows resize by drag.
 */
public final class ImageViewportVP extends 
	com.obdelio.xmledit.form.ImageViewportVP
{
	public ImageViewportVP(Style style, StyledElementView view,
		StyledElementViewPart.Role role)
	{
		super(style, view, role);
	}

	///////////////////////////////////////////////////////////////////////
	// Drag'n'drop support.

	@Override
	public boolean grabsMouseButton(MouseEvent evt)
	{
		// The checks below use exact equality, so only button 1 alone, or button 1 plus the
		// platform command key (Meta on macOS, Ctrl elsewhere), is grabbed; adding Shift or any
		// other modifier makes this return false.
		int modifiers = evt.getModifiers();

		if ((modifiers == InputEvent.BUTTON1_MASK ||
		    modifiers == (InputEvent.BUTTON1_MASK | 
			(SystemUtil.IS_MAC_OS ? 
			InputEvent.META_MASK :
			InputEvent.CTRL_MASK))) &&
		    canSetImage())
			return true;
		else
			return false;
	}

	private boolean canSetImage()
	{
		// An image taken from sourceURL is never editable. Otherwise the target is sourceElement
		// itself with no attribute, or the view's element with attributeName. UNSPECIFIED from
		// SetObject means the resource type cannot be set on that target.
		if (sourceURL != null) {
			// sourceURL is read-only.
			return false;
		} else if (sourceElement != null) {
			return (SetObject.canSetObject(sourceElement, null, 
				resourceType()) != ResourceType.UNSPECIFIED);
		} else {
			return (SetObject.canSetObject(view.getElement(), 
				attributeName, resourceType()) != 
				ResourceType.UNSPECIFIED);
		}
	}

	@Override
	public void handleMouseEvent(MouseEvent evt)
	{
		DocumentView docView;

		switch (evt.getID()) {
		case MouseEvent.MOUSE_CLICKED :
			if (evt.getClickCount() == 2) {
				docView = (DocumentView) getRoot();

				if (sourceElement != null) {
					// A double-click calls setObject with a null URL and picks its target the same
					// way canSetImage does.
					SetObject.setObject(null, sourceElement, null, resourceType, isGzip(), docView);
				} else {
					SetObject.setObject(null, view.getElement(), attributeName, resourceType, isGzip(), docView);
				}
			}
			break;
		case MouseEvent.MOUSE_PRESSED :
			docView = (DocumentView) getRoot();
			docView.selectNode(view.getElement());

			// The first press only turns on resize mode, and the handles appear on the next
			// repaint. A press can start a drag only once resizeEnabled is already true.
			if (!resizeEnabled) {
				if (supportsResize(docView))
					enableResize(docView.getMarkManager(), true);
			} else if (resizeEnabled) {
				int modifiers = evt.getModifiers();
				// A plain press keeps the aspect ratio; holding Meta (macOS) or Ctrl (elsewhere)
				// during the press frees width and height.
				boolean preserveAspectRatio = 
					(SystemUtil.IS_MAC_OS ?
					((modifiers & InputEvent.META_MASK) == 0) :
					((modifiers & InputEvent.CTRL_MASK) == 0));

				beginResize(evt.getX(), evt.getY(), 
					preserveAspectRatio);
			}
			break;
		case MouseEvent.MOUSE_DRAGGED :
			// draggedHandle stays -1 unless beginResize found a handle under the press, so drags
			// and releases elsewhere are ignored.
			if (draggedHandle >= 0) {
				doResize(evt.getX(), evt.getY());
			}
			break;
		case MouseEvent.MOUSE_RELEASED :
			if (draggedHandle >= 0) {
				endResize(evt.getX(), evt.getY());
			}
			break;
		}
	}

	@Override
	public boolean isAppEventHandler(AppEvent evt)
	{
		// Accepts a drop only if the image can be set here and the dropped value resolves to a URL
		// through URLUtil.urlOrFile.
		if (evt instanceof DropEvent && canSetImage()) {
			DropEvent dropEvt = (DropEvent) evt;

			URL url = URLUtil.urlOrFile(dropEvt.value, true);
			return (url != null);
		} else {
			return false;
		}
	}

	@Override
	public Object handleAppEvent(AppEvent evt)
	{
		DocumentView docView = (DocumentView) getRoot();
		// The target element and attribute are chosen the same way as in canSetImage.
		Element elem = (sourceElement != null) ? sourceElement : view.getElement();
		Name attribute = (sourceElement != null) ? null : attributeName;

		URL url = URLUtil.urlOrFile(((DropEvent) evt).value, true);
		boolean gzip = isGzip();

		// A single event object is created lazily and reused; every field is overwritten on each
		// drop.
		if (dropImageEvent == null) {
			dropImageEvent = new DropImageEvent(this, "drop-image");
		}
		dropImageEvent.url = url;
		dropImageEvent.attribute = attribute;
		dropImageEvent.dataType = resourceType;
		dropImageEvent.gzip = gzip;

		// The document view gets the first chance to handle the drop, with the element selected
		// first. If it declines, the image is set directly through SetObject.
		if (docView.isAppEventHandler(dropImageEvent)) {
			docView.selectNode(elem);
			docView.handleAppEvent(dropImageEvent);
		} else {
			SetObject.setObject(url, elem,
				attribute, resourceType, gzip, docView);
		}

		return null;
	}

	private DropImageEvent dropImageEvent;

	private static final class DropImageEvent extends AppEvent
	{
		public URL url;
		public Name attribute;
		public ResourceType dataType;
		public boolean gzip;

		public DropImageEvent(Object source, String name)
		{
			super(source, name);
		}

		/**
		 * Reports the four fields as name/value pairs, with gzip boxed as a Boolean.
		 */
		public Info[] getInfo()
		{
			return new Info[] {
				new Info("url", url), 
				new Info("attribute", attribute), 
				new Info("dataType", dataType),
				new Info("gzip", gzip ? Boolean.TRUE : Boolean.FALSE)
			};
		}
	}

	///////////////////////////////////////////////////////////////////////
	// Image resize support.

	@Override
	protected void paintImageContent(Graphics g, ImageContent imageContent, 
		int imageX, int imageY, int imageWidth, int imageHeight,
		int canvasWidth, int canvasHeight)
	{
		super.paintImageContent(g, imageContent, 
			imageX, imageY, imageWidth, imageHeight,
			canvasWidth, canvasHeight);

		// Handles are drawn only in resize mode, and each paint also rebuilds resizeHandles, which
		// getCursor and beginResize hit-test.
		if (resizeEnabled) {
			paintResizeHandles(g, imageX, imageY, imageWidth, imageHeight,
				canvasWidth, canvasHeight);
		}
	}

	private void paintResizeHandles(Graphics g, 
		int imageX, int imageY, int imageWidth, int imageHeight,
		int canvasWidth, int canvasHeight)
	{
		// Reset first, so an image too small for handles leaves an empty array instead of stale
		// rectangles from an earlier, larger paint.
		resizeHandles = NO_RESIZE_HANDLES;

		if (imageWidth < AWTUtil.px(10) || 
		    imageHeight < AWTUtil.px(10))
			return; // resize handle would be too small.

		// Outline and handles are drawn on a child graphics covering the whole canvas, which is
		// disposed at the end so the colour change does not reach g.
		Graphics gr = g.create(0, 0, canvasWidth, canvasHeight);
		Color color = Color.black;

		DocumentView docView = (DocumentView) getRoot();
		if (docView != null) {
			HighlightFactory hf = docView.getHighlightFactory();

			if (hf instanceof BasicHighlightFactory) {
				BasicHighlightFactory bhf = 
					(BasicHighlightFactory) hf;
				BasicHighlightFactory.Settings settings = bhf.getSettings();

				// The outline uses the node-selection colour when the view has a
				// BasicHighlightFactory, and black otherwise.
				color = settings.nodeSelectionSettings.color;
			}
		}
		gr.setColor(color);
		gr.drawRect(imageX, imageY, imageWidth - 1, imageHeight - 1);
 		     
		// If the image is too small only 4 handles are painted, 
		// at 4 main corners.

		boolean moreHandles = (imageWidth >= AWTUtil.px(28) &&
			imageHeight >= AWTUtil.px(28));
		// Indexes 0-3 are the NW, NE, SE and SW corners and 4-7 the N, E, S and W middles; this
		// order must match the cursors array and the switch in doResize.
		resizeHandles = new Rectangle[(moreHandles ? 8 : 4)];

		// The side is 8 scaled pixels when both sides are at least px(18), else 4. Taking px as
		// identity, a 20x20 image gets four 8-pixel corner handles, because 20 < 28 rules out the
		// middle ones.
		int handleSide = AWTUtil.px((imageWidth >= AWTUtil.px(18) && 
				 imageHeight >= AWTUtil.px(18)) ? 8 : 4);

		resizeHandles[0] = new Rectangle(imageX, imageY, 
			handleSide, handleSide); // NW corner
		resizeHandles[1] = new Rectangle(
			imageX + imageWidth - handleSide, imageY, 
			handleSide, handleSide); // NE corner
		resizeHandles[2] = new Rectangle(
			imageX + imageWidth - handleSide, 
			imageY + imageHeight - handleSide, 
			handleSide, handleSide); // SE corner
		resizeHandles[3] = new Rectangle(imageX, 
			imageY + imageHeight - handleSide, 
			handleSide, handleSide); // SW corner

		if (moreHandles) {
			// Middle handles are centred: with a width of 100 and a side of 8 the N handle starts
			// at imageX + 46.
			resizeHandles[4] = new Rectangle(
				imageX + (imageWidth - handleSide)/2, imageY, 
				handleSide, handleSide); // N middle
			resizeHandles[5] = new Rectangle(
				imageX + imageWidth - handleSide, 
				imageY + (imageHeight - handleSide)/2, 
				handleSide, handleSide); // E middle
			resizeHandles[6] = new Rectangle(
				imageX + (imageWidth - handleSide)/2, 
				imageY + imageHeight - handleSide, 
				handleSide, handleSide); // S middle
			resizeHandles[7] = new Rectangle(imageX, 
				imageY + (imageHeight - handleSide)/2, 
				handleSide, handleSide); // W middle
		}

		// Handles are painted in canvas coordinates but hit-tested
		// (handleMouseEvent, getCursor) in viewport coordinates.
		int deltaX = style.borderWidth + style.paddingLeft;
		int deltaY = style.borderWidth + style.paddingTop;

		for (Rectangle rect: resizeHandles) {
			gr.fillRect(rect.x, rect.y, rect.width, rect.height);

			// Each rectangle is filled before it is shifted, so it is painted in canvas
			// coordinates and stored in viewport coordinates.
			rect.x += deltaX;
			rect.y += deltaY;
		}

		gr.dispose();
	}

	@Override
	public Cursor getCursor(int x, int y)
	{
		// Returns the resize cursor of the first handle under the point, or null for the default
		// cursor.
		if (resizeEnabled && resizeHandles != null) {
			for (int i = 0, num = resizeHandles.length; i < num; ++i) {
				if (resizeHandles[i].contains(x, y)) {
					return cursors[i];
				}
			}
		}

		return null;
	}

	private static final Rectangle[] NO_RESIZE_HANDLES = 
		new Rectangle[0];
	private Rectangle[] resizeHandles;

	private boolean supportsResize(DocumentView docView)
	{
		// The null Boolean means "not yet probed"; the answer is cached after the first call,
		// including FALSE when no document view was available then.
		if (supportsResize == null) {
			supportsResize = Boolean.FALSE;

			if (docView != null) {
				resizeImageEvent = new ResizeImageEvent(this, "resize-image");

				if (docView.isAppEventHandler(resizeImageEvent)) {
					// The "rescale-image" event is created only here, so it exists whenever resize
					// can be enabled and endResize may use it.
					supportsResize = Boolean.TRUE;
					// Allocate only on demand.
					rescaleImageEvent = new ResizeImageEvent(this, "rescale-image");
				}
			}
		}

		return supportsResize.booleanValue();
	}

	private Boolean supportsResize;
	private ResizeImageEvent resizeImageEvent;
	private ResizeImageEvent rescaleImageEvent;

	private void enableResize(MarkManager markMgr, boolean enable)
	{
		// Only content in the VIEW role can be resized; a null imageContent also keeps resize off.
		if (enable && (imageContent == null ||
		    imageContent.getRole() != ImageContent.Role.VIEW)) {
			// Browser's "Loading image" and "Broken image" are 
			// not resizeable.
			enable = false;
		}

		// Nothing happens when the state is unchanged, so a listener is never added twice. Every
		// real change clears all drag state and handles.
		if (enable != resizeEnabled) {
			resizeEnabled = enable;
			resizeHandles = null;
			draggedHandle = -1;
			preserveAspectRatio = false;
			originalImage = null;
			dragX0 = 0;
			dragY0 = 0;

			if (disableResize != null) {
				markMgr.removeContextChangeListener(disableResize);
				disableResize = null;
			}

			if (resizeEnabled) {
				// Any context change on the mark manager, such as a selection move, turns resize
				// mode off again and hides the handles.
				disableResize = new ContextChangeListener() {
					@Override
					public void contextChanged(ContextChangeEvent evt)
					{
						enableResize(markMgr, false);
					}
				};
				markMgr.addContextChangeListener(disableResize);
			}

			// Display/hide handles.
			repaint(false);
		}
	}

	private static final class ResizeImageEvent extends AppEvent
	{
		public int width;
		public int height;
		public boolean preserveAspect;

		public ResizeImageEvent(Object source, String name)
		{
			super(source, name);
		}

		public Info[] getInfo()
		{
			return new Info[] {
				new Info("width", width), 
				new Info("height", height), 
				new Info("preserveAspect", preserveAspect ? 
					Boolean.TRUE : Boolean.FALSE)
			};
		}
	}

	private boolean resizeEnabled;
	/**
	 * -1 means no drag is in progress; 0-7 index resizeHandles and cursors.
	 */
	private int draggedHandle = -1;
	private boolean preserveAspectRatio;
	/**
	 * The image view captured when a drag starts. Every drag step is computed from its size, not
	 * from the current preview, so rounding errors do not add up.
	 */
	private Image originalImage;
	private int dragX0;
	private int dragY0;
	private ContextChangeListener disableResize;

	private static final Cursor[] cursors = {
		Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR),
		Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR),
		Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR),
		Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR),
		Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR),
		Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR),
		Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR),
		Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR)
	};

	@Override
	protected void changeMode(ImageViewportMode mode)
	{
		// Any mode change leaves resize mode, and does so only after the superclass has switched
		// modes.
		super.changeMode(mode);

		DocumentView docView = (DocumentView) getRoot();

		if (docView != null) {
			enableResize(docView.getMarkManager(), false);
		}
	}

	@Override
	public void detachingViewFromModel(Document doc, int index)
	{
		// The mark manager is read from the document property, and resize is turned off before
		// detaching so that the context listener is removed.
		MarkManager markMgr = (MarkManager) 
			doc.getProperty(Constants.MARK_MANAGER_PROPERTY);

		if (markMgr != null) {
			enableResize(markMgr, false);
		}

		super.detachingViewFromModel(doc, index);
	}

	private void beginResize(int x, int y, boolean preserveAspectRatio)
	{
		draggedHandle = -1;
		this.preserveAspectRatio = false;
		originalImage = null;
		dragX0 = 0;
		dragY0 = 0;

		// The first handle containing the point wins. If none does, the state cleared above stays
		// cleared and no drag begins.
		for (int i = 0, num = resizeHandles.length; i < num; ++i) {
			if (resizeHandles[i].contains(x, y)) {
				draggedHandle = i;
				this.preserveAspectRatio = preserveAspectRatio;
				originalImage = imageContent.getImageView();
				dragX0 = x;
				dragY0 = y;
				break;
			}
		}
	}

	private static final int MIN_IMAGE_WIDTH = 10;
	private static final int MIN_IMAGE_HEIGHT = 10;

	/**
	 * Deltas grow positive as a handle moves outward. Dragging NW from (100,100) to (90,95) gives
	 * deltaX 10 and deltaY 5; the middle handles change only one axis.
	 */
	private void doResize(int x, int y)
	{
		boolean horiz = false;
		boolean vert = false;
		int deltaX = 0; // delta (px) of x to obtain our desired (w, h).
		int deltaY = 0; // if horiz and vert are true but preserveAspectRatio
				// is false then w=w+deltaX, h=h+deltaY.

		switch (draggedHandle) {
		case 0 :	// NW
			deltaX = dragX0 - x;
			deltaY = dragY0 - y;
			horiz = vert = true;
			break;
		case 1 :	// NE
			deltaX = x - dragX0;
			deltaY = dragY0 - y;
			horiz = vert = true;
			break;
		case 2 :	// SE
			deltaX = x - dragX0;
			deltaY = y - dragY0;
			horiz = vert = true;
			break;
		case 3 :	// SW
			deltaX = dragX0 - x;
			deltaY = y - dragY0;
			horiz = vert = true;
			break;
		case 4 :	// N
			deltaY = dragY0 - y;
			vert = true;
			break;
		case 5 :	// E
			deltaX = x - dragX0;
			horiz = true;
			break;
		case 6 :	// S
			deltaY = y - dragY0;
			vert = true;
			break;
		case 7 :	// W
			deltaX = dragX0 - x;
			horiz = true;
			break;
		}

		// Example: a 200x100 original with SE dragged by (+30,+10) gives w 230 and h 110. With the
		// aspect ratio kept, |30| >= |10| so the ratio is 1.15, and the result is 230x115.
		int width = originalImage.getWidth(null);
		int height = originalImage.getHeight(null);
		int w = width + deltaX;

		// Clamping applies only to a dragged axis, and it also rewrites the delta so the ratio
		// choice below sees the clamped value. The minimums are compared unscaled against image
		// pixels.
		if (horiz && w < MIN_IMAGE_WIDTH) {
			w = MIN_IMAGE_WIDTH;
			deltaX = MIN_IMAGE_WIDTH - width;
		}

		int h = height + deltaY;

		if (vert && h < MIN_IMAGE_HEIGHT) {
			h = MIN_IMAGE_HEIGHT;
			deltaY = MIN_IMAGE_HEIGHT - height;
		}

		// Compute (w, h) proportional if necessary.

		if (preserveAspectRatio) {
			double ratio;

			if (horiz && vert) {
				if (Math.abs(deltaX) >= Math.abs(deltaY)) {
					// We compare deltas rather than w/h because
					// we want to check how much image needs to 
					// be scaled in each direction.
					ratio = (double) w/width;
				} else {
					ratio = (double) h/height;
				}
			} else if (horiz) {
				ratio = (double) w/width;
			} else { //  vert
				ratio = (double) h/height;
			}

			// Math.rint rounds halves to the even integer before the cast.
			w = (int) Math.rint(width*ratio);
			h = (int) Math.rint(height*ratio);
		}

		Image image = imageContent.getImageView();
		int currentWidth = image.getWidth(null);
		int currentHeight = image.getHeight(null);

		// Content size is set and the view refreshed only when the preview size actually changes,
		// so small mouse moves that round to the same size cost nothing.
		if (w != currentWidth || h != currentHeight) {
			setContentWidth(w, SizeType.PIXEL);
			setContentHeight(h, SizeType.PIXEL);
			refresh();
		}
	}

	/**
	 * Applies the release position, then saves and clears the drag state. From then on
	 * createImageContent no longer builds drag previews.
	 */
	private void endResize(int x, int y)
	{
		doResize(x, y);

		Image image0 = originalImage;
		boolean preserveAspectRatio0 = preserveAspectRatio;
		int dragX00 = dragX0;
		int dragY00 = dragY0;

		draggedHandle = -1;
		this.preserveAspectRatio = false;
		originalImage = null;
		dragX0 = 0;
		dragY0 = 0;

		Image image = imageContent.getImageView();
		// If the image view is still the captured object, no preview was built and nothing is
		// reported.
		if (image == image0) {
			return;
		}

		int width = image.getWidth(null);
		int height = image.getHeight(null);
		int width0 = image0.getWidth(null);
		int height0 = image0.getHeight(null);

		// A size that matches the original is not reported. Kept-aspect drags go out as
		// "rescale-image", free ones as "resize-image", with the sizes passed through AWTUtil.vpx.
		if (width != width0 || height != height0) {
			DocumentView docView = (DocumentView) getRoot();
			if (docView != null) {
				ResizeImageEvent evt = (preserveAspectRatio0 ? 
					rescaleImageEvent : resizeImageEvent);
				evt.width = AWTUtil.vpx(width);
				evt.height = AWTUtil.vpx(height);
				evt.preserveAspect = preserveAspectRatio0;
				docView.handleAppEvent(evt);
			}
		}
	}

	@Override
	protected ImageContent createImageContent(double contentWidth, 
		SizeType contentWidthType,
		double contentHeight, SizeType contentHeightType,
		boolean preserveAspect, boolean smooth,
		ImageContent image)
		throws Exception
	{
		// During a drag the preview is a direct scale of originalImage to the requested size,
		// truncated to ints, and it ignores the size types. Otherwise the superclass builds the
		// content.
		if (draggedHandle >= 0) {
			Image scaledImage = AWTUtil.getScaledImage(originalImage, 
				(int) contentWidth, (int) contentHeight, false);

			return new ImageContentImpl(scaledImage, 
				ImageContent.Role.VIEW);
		} else {
			return super.createImageContent(
				contentWidth, contentWidthType, 
				contentHeight, contentHeightType,
				preserveAspect, smooth, 
				image);
		}
	}
}
