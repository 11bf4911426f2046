/*
 * Shows an element's image and lets the user set it, either by double-clicking or by dropping
 * something that URLUtil.urlOrFile turns into a URL, and resize it with handles drawn around it. A
 * first mouse press selects the element and, if the root DocumentView handles a "resize-image"
 * event, turns on resize mode. In that mode each paint rebuilds resizeHandles. A later press on a
 * handle records the drag start and the original view image. Drags set new pixel sizes and
 * refresh, and release fires a resize or rescale event to the root. Resize mode is switched off by
 * any mark-manager context change, by a mode change, or when the view is detached.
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
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.net.URL;

public final class ImageViewportVP extends com.obdelio.xmledit.form.ImageViewportVP {
	// DropImageEvent & ResizeImageEvent
	// ---------------------------------------------------------------------

	private static final class DropImageEvent extends AppEvent {
		/**
		 * Filled in by handleAppEvent just before the event is offered to the root view; the same
		 * instance is reused for every drop.
		 */
		public URL url;
		public Name attribute;
		public ResourceType dataType;
		public boolean gzip;

		public DropImageEvent(Object source, String id) {
			super(source, id);
		}

		/**
		 * Reports the four fields as named entries, with gzip boxed to a Boolean.
		 */
		@Override
		public Info[] getInfo() {
			return new Info[] { new Info("url", url),
					new Info("attribute", attribute),
					new Info("dataType", dataType),
					new Info("gzip", gzip ? Boolean.TRUE : Boolean.FALSE) };
		}
	}

	/**
	 * Created lazily on the first drop and then reused.
	 */
	private DropImageEvent dropImageEvent;

	// ---------------------------------------------------------------------

	private static final class ResizeImageEvent extends AppEvent {
		/**
		 * Set by endResize from the final view image size; preserveAspect is true when Ctrl (Meta
		 * on Mac OS) was not held at press time.
		 */
		public int width;
		public int height;
		public boolean preserveAspect;

		public ResizeImageEvent(Object source, String id) {
			super(source, id);
		}

		@Override
		public Info[] getInfo() {
			return new Info[] { new Info("width", width),
					new Info("height", height),
					new Info("preserveAspect",
							preserveAspect ? Boolean.TRUE : Boolean.FALSE) };
		}
	}

	/**
	 * Null until supportsResize first runs, then cached for the life of this part, even when it
	 * was computed as FALSE for lack of a root.
	 */
	private Boolean supportsResize;
	private ResizeImageEvent resizeImageEvent;
	/**
	 * Used instead of resizeImageEvent when the aspect ratio was kept; created only when resizing
	 * is supported.
	 */
	private ResizeImageEvent rescaleImageEvent;

	/**
	 * Shared empty array assigned when the image is too small to carry handles, so lookups over it
	 * find nothing.
	 */
	private static final Rectangle[] NO_RESIZE_HANDLES = new Rectangle[0];

	/**
	 * Rebuilt on every paint while resize is enabled. Indices 0-3 are the NW, NE, SE and SW
	 * corners and 4-7 the N, E, S and W midpoints, matching the cursors array and the cases in
	 * doResize.
	 */
	private Rectangle[] resizeHandles;
	private boolean resizeEnabled;
	private ContextChangeListener disableResize;

	/**
	 * -1 when no drag is in progress, otherwise an index into resizeHandles; createImageContent
	 * also reads it to choose its quick scaling path.
	 */
	private int draggedHandle = -1;
	/**
	 * View image captured when the drag starts; every intermediate size is computed from its
	 * dimensions, and it is the source that gets scaled.
	 */
	private java.awt.Image originalImage;
	private boolean preserveAspectRatio;
	private int dragX0;
	private int dragY0;

	public ImageViewportVP(Style style, StyledElementView view, StyledElementViewPart.Role role) {
		super(style, view, role);
	}

	/**
	 * The modifiers must equal the masks exactly, so for example Shift+click or a button-3 click
	 * is not grabbed.
	 */
	@Override
	public boolean grabsMouseButton(MouseEvent e) {
		boolean b1 = false;

		int modifiers = e.getModifiers();

		if (SystemUtil.IS_MAC_OS) {
			b1 = ((modifiers == InputEvent.BUTTON1_MASK) || (modifiers == (InputEvent.BUTTON1_MASK | InputEvent.META_MASK)));
		} else {
			b1 = ((modifiers == InputEvent.BUTTON1_MASK) || (modifiers == (InputEvent.BUTTON1_MASK | InputEvent.CTRL_MASK)));
		}

		// Only if not already associated with some image.
		return b1 && canSetImage();
	}

	/**
	 * Returns false when the image comes from sourceURL. With a sourceElement, the element itself
	 * (no attribute) is checked; otherwise the view's element with attributeName. Setting is
	 * allowed when canSetObject returns anything but UNSPECIFIED.
	 */
	private boolean canSetImage() {
		if (sourceURL != null) {
			return false;
		}

		// Can't set the original image of a source, it's just too
		// complicated.
		if (sourceElement != null) {
			return (SetObject.canSetObject(sourceElement, null, resourceType()) != ResourceType.UNSPECIFIED);
		}

		return (SetObject.canSetObject(view.getElement(), attributeName,
				resourceType()) != ResourceType.UNSPECIFIED);
	}

	@Override
	public void handleMouseEvent(MouseEvent e) {
		int id = e.getID();
		DocumentView root;

		switch (id) {
		case MouseEvent.MOUSE_CLICKED:
			// A double click passes a null URL to SetObject.setObject, on the same element and
			// attribute that handleAppEvent targets.
			if (e.getClickCount() == 2) {
				root = (DocumentView) getRoot();
				if (sourceElement != null) {
					SetObject.setObject(null, sourceElement, null,
							resourceType, isGzip(), root);
				} else {
					SetObject.setObject(null, view.getElement(),
							attributeName, resourceType, isGzip(), root);
				}
			}
			break;

		case MouseEvent.MOUSE_PRESSED:
			root = (DocumentView) getRoot();
			root.selectNode(view.getElement());

			// The press that turns resize mode on does not start a drag; the user must press again
			// on a handle.
			if (!resizeEnabled) {
				if (supportsResize(root)) {
					enableResize(root.getMarkManager(), true);
				}
			} else if (resizeEnabled) {
				int modifiers = e.getModifiers();
				boolean preserveAspect = false;
				if (SystemUtil.IS_MAC_OS) {
					// Aspect is kept unless Meta (Ctrl elsewhere) is held, i.e. the modifier
					// switches to free resizing.
					preserveAspect = (modifiers & InputEvent.META_MASK) == 0;
				} else {
					preserveAspect = (modifiers & InputEvent.CTRL_MASK) == 0;
				}
				beginResize(e.getX(), e.getY(), preserveAspect);
			}
			break;

		case MouseEvent.MOUSE_DRAGGED:
			// Drag and release are ignored unless beginResize found a handle under the press
			// point.
			if (draggedHandle >= 0) {
				doResize(e.getX(), e.getY());
			}
			break;

		case MouseEvent.MOUSE_RELEASED:
			if (draggedHandle >= 0) {
				endResize(e.getX(), e.getY());
			}
			break;
		}
	}

	@Override
	public boolean isAppEventHandler(AppEvent event) {
		// Accepts only DropEvents whose value converts to a URL or file, and only while the image
		// can be set at all.
		return ((event instanceof DropEvent) && canSetImage() && (URLUtil
				.urlOrFile(((DropEvent) event).value, true) != null));
	}

	@Override
	public Object handleAppEvent(AppEvent event) {
		DocumentView root = (DocumentView) getRoot();
		// The target is chosen the same way as in canSetImage: the source element with no
		// attribute, or the view's element with attributeName.
		Element element = (sourceElement != null) ? sourceElement : view.getElement();
		Name attribute = (sourceElement != null) ? null : attributeName;

		// Relies on isAppEventHandler having accepted this event, so the cast to DropEvent and the
		// conversion are expected to succeed.
		URL url = (URL) URLUtil.urlOrFile(((DropEvent) event).value, true);
		boolean gzip = isGzip();

		if (dropImageEvent == null) {
			dropImageEvent = new DropImageEvent(this, "drop-image");
		}

		dropImageEvent.url = url;
		dropImageEvent.attribute = attribute;
		dropImageEvent.dataType = resourceType;
		dropImageEvent.gzip = gzip;

		// The App is interested ?
		if (root.isAppEventHandler(dropImageEvent)) {
			// The element is selected before the root handles the event, so the application acts
			// on the node that received the drop.
			root.selectNode(element);
			root.handleAppEvent(dropImageEvent);
		} else {
			// When no application handler exists, the dropped URL is stored directly.
			SetObject.setObject(url, element, attribute, resourceType, gzip,
					root);
		}

		return null;
	}

	@Override
	protected void paintImageContent(Graphics g, ImageContent content, int x,
			int y, int width, int height, int clipWidth, int clipHeight) {
		super.paintImageContent(g, content, x, y, width, height, clipWidth,
				clipHeight);

		// Handles are painted after the image so they appear on top of it.
		if (resizeEnabled) {
			paintResizeHandles(g, x, y, width, height, clipWidth, clipHeight);
		}
	}

	// 4 or 8 small rectangles around the image.
	private void paintResizeHandles(Graphics g, int x, int y, int width,
			int height, int clipWidth, int clipHeight) {
		// Reset first so that an image below 10 px in either dimension leaves no hit areas left
		// over from an earlier paint.
		resizeHandles = NO_RESIZE_HANDLES;

		if ((width < 10) || (height < 10)) {
			return;
		}

		// Drawing is clipped to the clip size; this copy is disposed at the end.
		Graphics g2D = g.create(0, 0, clipWidth, clipHeight);

		// SelectionColor.
		Color colorSelection = Color.black; // Use by default.

		// Uses the node-selection colour when the highlight factory is a BasicHighlightFactory,
		// and black otherwise.
		DocumentView root = (DocumentView) getRoot();
		if (root != null) {
			HighlightFactory factory = root.getHighlightFactory();
			if (factory instanceof BasicHighlightFactory) {
				BasicHighlightFactory hFactory = (BasicHighlightFactory) factory;
				colorSelection = hFactory.getSettings().nodeSelectionSettings.color;
			}
		}

		g2D.setColor(colorSelection);
		g2D.drawRect(x, y, width - 1, height - 1);

		int offset = 4; // Default.
		// Example: a 20x40 image gets 4 corner handles of 8 px; a 30x30 image gets 8 handles of 8
		// px, the N one at x + (30 - 8) / 2 = x + 11; a 12x40 image gets 4 handles of 4 px.
		boolean cornersAndMids = (width >= 28) && (height >= 28);

		{
			resizeHandles = new Rectangle[(cornersAndMids ? 8 : 4)];

			offset = ((width >= 18) && (height >= 18)) ? 8 : 4;

			resizeHandles[0] = new Rectangle(x, y, offset, offset);
			resizeHandles[1] = new Rectangle(x + width - offset, y, offset,
					offset);
			resizeHandles[2] = new Rectangle(x + width - offset, y + height
					- offset, offset, offset);
			resizeHandles[3] = new Rectangle(x, y + height - offset, offset,
					offset);

			if (cornersAndMids) {
				resizeHandles[4] = new Rectangle(x + (width - offset) / 2, y,
						offset, offset);
				resizeHandles[5] = new Rectangle(x + width - offset, y
						+ (height - offset) / 2, offset, offset);
				resizeHandles[6] = new Rectangle(x + (width - offset) / 2, y
						+ height - offset, offset, offset);
				resizeHandles[7] = new Rectangle(x, y + (height - offset) / 2,
						offset, offset);
			}
		}

		// offset now holds the left inset instead of the handle size. Example: borderWidth 1 and
		// paddingLeft 2 shift every stored handle right by 3.
		offset = (style.borderWidth + style.paddingLeft);
		int y0 = (style.borderWidth + style.paddingTop);
		// Rectangles, to be filled, are relative to Style.CONTENT rectangle
		// while resizeHandles array is relative to GadgetView's content
		// rectangle.

		for (Rectangle r : resizeHandles) {
			// Filling happens before the shift, so drawing uses the paint coordinates while the
			// stored rectangles hold the shifted ones.
			g2D.fillRect(r.x, r.y, r.width, r.height);

			r.x += offset;
			r.y += y0;
		}

		g2D.dispose();
	}

	/**
	 * Order matches the handle indices in resizeHandles.
	 */
	private static final Cursor[] cursors = {
			Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR),
			Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR),
			Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR),
			Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR),
			Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR),
			Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR),
			Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR),
			Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR) };

	@Override
	public Cursor getCursor(int x, int y) {
		// Returns null when resize is off or no handle is under the point.
		if (resizeEnabled) {
			for (int i = 0, len = resizeHandles.length; i < len; ++i) {
				if (resizeHandles[i].contains(x, y)) {
					return cursors[i];
				}
			}
		}

		return null;
	}

	// root may be null.
	private boolean supportsResize(DocumentView root) {
		// Computed once; the root is probed with a "resize-image" event, and with no root the
		// answer stays FALSE for good.
		if (supportsResize == null) {
			supportsResize = Boolean.FALSE;
			if (root != null) {
				resizeImageEvent = new ResizeImageEvent(this, "resize-image");

				if (root.isAppEventHandler(resizeImageEvent)) {
					supportsResize = Boolean.TRUE;

					rescaleImageEvent = new ResizeImageEvent(this,
							"rescale-image");
				}
			}
		}

		return supportsResize;
	}

	private void enableResize(final MarkManager markManager, boolean b) {
		// Enabling is refused unless current image content exists and has the VIEW role.
		if (b
				&& ((imageContent == null) || (imageContent.getRole() != ImageContent.Role.VIEW))) {
			b = false; // Not now.
		}

		// Any real state change discards the handles and any drag state.
		if (b != resizeEnabled) {
			resizeEnabled = b;
			resizeHandles = null;
			draggedHandle = -1;
			preserveAspectRatio = false;
			originalImage = null;
			dragX0 = dragY0 = 0;

			// The old listener is removed before a new one is added, so at most one is registered
			// at a time.
			if (disableResize != null) {
				markManager.removeContextChangeListener(disableResize);
				disableResize = null;
			}

			if (resizeEnabled) {
				// While enabled, any context change, such as a new selection, turns resize mode
				// off.
				disableResize = new ContextChangeListener() {
					@Override
					public void contextChanged(ContextChangeEvent event) {
						enableResize(markManager, false);
					}
				};
				markManager.addContextChangeListener(disableResize);
			}

			// Repaints so the handles appear or vanish.
			repaint(false);
		}
	}

	@Override
	protected void changeMode(ImageViewportMode mode) {
		super.changeMode(mode);

		// Make sure to disable resize.
		DocumentView root = (DocumentView) getRoot();
		// Without a root there is no mark manager to reach, so the mode change leaves resize state
		// untouched.
		if (root != null) {
			enableResize(root.getMarkManager(), false);
		}
	}

	@Override
	public void detachingViewFromModel(Document document, int cause) {
		// The mark manager is taken from the document property so the listener can be removed
		// before super detaches the view.
		MarkManager markManager = (MarkManager) document
				.getProperty(Constants.MARK_MANAGER_PROPERTY);

		if (markManager != null) {
			enableResize(markManager, false);
		}

		super.detachingViewFromModel(document, cause);
	}

	// ---------------------------------------------------------------------
	// Code for resize handles
	// ---------------------------------------------------------------------

	private void beginResize(int x, int y, boolean preserveAspectRatio) {
		// Clears the drag state, then takes the first handle containing the press point; if none
		// matches, draggedHandle stays -1.
		draggedHandle = -1;
		this.preserveAspectRatio = false;
		originalImage = null;
		dragX0 = dragY0 = 0;

		for (int i = 0, len = resizeHandles.length; i < len; ++i) {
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

	private void doResize(int x, int y) {
		boolean changesWidth = false;
		boolean changesHeight = false;
		int dw = 0;
		int dh = 0;

		// dw and dh are growth in pixels, positive when the handle moves outward. Example: SE
		// dragged from (100,100) to (130,110) gives dw 30 and dh 10.
		switch (draggedHandle) {
		case 0:
			// NW.
			dw = dragX0 - x;
			dh = dragY0 - y;
			changesWidth = changesHeight = true;
			break;

		case 1:
			// NE.
			dw = x - dragX0;
			dh = dragY0 - y;
			changesWidth = changesHeight = true;
			break;

		case 2:
			// SE.
			dw = x - dragX0;
			dh = y - dragY0;
			changesWidth = changesHeight = true;
			break;

		case 3:
			// SW.
			dw = dragX0 - x;
			dh = y - dragY0;
			changesWidth = changesHeight = true;
			break;

		case 4:
			// N.
			dh = dragY0 - y;
			changesHeight = true;
			break;

		case 5:
			// E.
			dw = x - dragX0;
			changesWidth = true;
			break;

		case 6:
			// S.
			dh = y - dragY0;
			changesHeight = true;
			break;

		case 7:
			// W.
			dw = dragX0 - x;
			changesWidth = true;
			break;
		}

		int width0 = originalImage.getWidth(null);
		int height0 = originalImage.getHeight(null);
		int width = width0 + dw;
		// A changed side never goes below 10 px; dw and dh are recomputed so the aspect-ratio
		// choice below compares the clamped deltas.
		if (changesWidth && (width < 10)) {
			width = 10;
			dw = 10 - width0;
		}
		int height = height0 + dh;
		if (changesHeight && (height < 10)) {
			height = 10;
			dh = 10 - height0;
		}

		double scale = -1;
		if (preserveAspectRatio) {
			if (changesWidth && changesHeight) {
				// The axis that moved more drives the scale. Continuing the example with a 200x100
				// original: 230x110, |30| >= |10|, scale 1.15, result 230x115.
				if (Math.abs(dw) >= Math.abs(dh)) {
					scale = (double) width / width0;
				} else {
					scale = (double) height / height0;
				}
			} else if (changesWidth) {
				scale = (double) width / width0;
			} else {
				// Reached by the N and S handles, which change only the height.
				scale = (double) height / height0;
			}

			width = (int) Math.rint(width0 * scale);
			height = (int) Math.rint(height0 * scale);
		}

		// Do it !
		java.awt.Image image = imageContent.getImageView();
		int w = image.getWidth(null);
		int h = image.getHeight(null);

		// New sizes are applied only when they differ from the current view image, avoiding a
		// refresh on every small mouse move.
		if ((width != w) || (height != h)) {
			setContentWidth(width, SizeType.PIXEL);
			setContentHeight(height, SizeType.PIXEL);
			refresh();
		}
	}

	private void endResize(int x, int y) {
		// The release point is applied as a final drag step before the state is cleared.
		doResize(x, y);

		// Now compare the final image with the original image. If they are
		// different, fire an AppEvent.
		java.awt.Image image0 = originalImage;
		boolean preserveAspect = this.preserveAspectRatio;
		int x0 = this.dragX0;
		int y0 = this.dragY0;

		// Clearing draggedHandle before firing makes later createImageContent calls take the
		// normal path.
		draggedHandle = -1;
		this.preserveAspectRatio = false;
		originalImage = null;
		dragX0 = dragY0 = 0;

		java.awt.Image image = imageContent.getImageView();

		// An identical image object means no new size was applied during the drag.
		if (image != image0) {
			int width = image.getWidth(null);
			int height = image.getHeight(null);

			int width0 = image0.getWidth(null);
			int height0 = image0.getHeight(null);

			if ((width != width0) || (height != height0)) {
				DocumentView root = (DocumentView) getRoot();
				if (root != null) {
					// Kept-aspect drags report "rescale-image", free drags "resize-image".
					ResizeImageEvent event = (preserveAspect ? rescaleImageEvent
							: resizeImageEvent);
					event.width = width;
					event.height = height;
					event.preserveAspect = preserveAspect;

					root.handleAppEvent(event);
				}
			}
		}
	}

	@Override
	protected ImageContent createImageContent(double w, SizeType wUnit,
			double h, SizeType hUnit, boolean preserveAspectRatio,
			boolean relative) throws Exception {
		// During a drag, the sizes are truncated to ints, units and flags are ignored, and the
		// original image is scaled and wrapped as VIEW content.
		if (draggedHandle >= 0) {
			// Simple scale while the user is resizing it.
			int width = (int) w;
			int height = (int) h;

			java.awt.Image image = AWTUtil.getScaledImage(originalImage, width,
					height, false);

			return new ImageContentImpl(image, ImageContent.Role.VIEW);
		}

		return super.createImageContent(w, wUnit, h, hUnit,
				preserveAspectRatio, relative);
	}
}
