/*
 * Sets the mouse pointer over a document view according to what lies under it, and hands every
 * event other than a mouse move to the base dispatcher. A move is first tested against the four
 * margins around the root gadget. Otherwise it is traced down the gadget tree to the deepest
 * gadget under the pointer. Over text, the pointer depends on whether the position maps to the end
 * of the text node. The custom margin and text-end cursors are built once, by the first
 * constructor call, from small images fitted to the size the toolkit prefers, with predefined
 * cursors as fallback.
 */
package com.obdelio.xmledit.view;

import com.obdelio.xmledit.awtutil.ImageResource;
import com.obdelio.xmledit.gadget.EventDispatcher;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetContainer;
import com.obdelio.xmledit.gadget.RootGadget;
import com.obdelio.xmledit.util.URLPathUtil;

import java.awt.AWTEvent;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

public class DocumentViewEventDispatcher extends EventDispatcher
{
	private static final Cursor defaultCursor = 
		Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);

	private static final Cursor textCursor = 
		Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);

	/**
	 * Stays null until the first dispatcher is built; its null value signals that the five custom
	 * cursors have not been created yet.
	 */
	private static Cursor textEndCursor = null;
	/**
	 * Predefined resize cursors used until the first constructor replaces them with cursors built
	 * from customCursors.
	 */
	private static Cursor topMarginCursor = 
		Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR);
	private static Cursor rightMarginCursor = 
		Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
	private static Cursor bottomMarginCursor = 
		Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
	private static Cursor leftMarginCursor = 
		Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);

	/**
	 * Codes for the cursor last given to the panel, kept in currentCursor so that setCursor runs
	 * only when the pointer enters a different zone.
	 */
	private static final int DEFAULT_CURSOR = 0;
	private static final int TEXT_CURSOR = 1;
	private static final int TEXT_END_CURSOR = 2;
	private static final int TOP_MARGIN_CURSOR = 3;
	private static final int RIGHT_MARGIN_CURSOR = 4;
	private static final int BOTTOM_MARGIN_CURSOR = 5;
	private static final int LEFT_MARGIN_CURSOR = 6;

	private Container panel;
	private int currentCursor = DEFAULT_CURSOR;

	public DocumentViewEventDispatcher(RootGadget rootGadget)
	{
		super(rootGadget);

		panel = rootGadget.getPanel();

		// The cursors are static and shared by all dispatchers, so only the first instance builds
		// them, using its own panel's toolkit.
		if (textEndCursor == null)
		{
			Toolkit tk = panel.getToolkit();
			// The toolkit may answer with a size other than 16x16; toCursor then centres the image
			// on a larger canvas or drops it.
			Dimension bestSize = tk.getBestCursorSize(16, 16);

			textEndCursor = customCursors[0].toCursor(
				tk, bestSize.width, bestSize.height);
			topMarginCursor = customCursors[1].toCursor(
				tk, bestSize.width, bestSize.height);
			rightMarginCursor = customCursors[2].toCursor(
				tk, bestSize.width, bestSize.height);
			bottomMarginCursor = customCursors[3].toCursor(
				tk, bestSize.width, bestSize.height);
			leftMarginCursor = customCursors[4].toCursor(
				tk, bestSize.width, bestSize.height);
		}
	}

	public void dispatchEvent(AWTEvent e)
	{
		switch (e.getID())
		{
		case MouseEvent.MOUSE_MOVED:
			{
				MouseEvent me = (MouseEvent) e;
				int x = me.getX();
				int y = me.getY();
				// Make the coordinates relative to the root gadget.
				Insets ins = panel.getInsets();
				x -= ins.left;
				y -= ins.top;

				// Vertical margins are tested before horizontal ones, so in a corner, say y = -3
				// and x = -5, the top-margin cursor wins.
				if (y < 0)
				{
					if (currentCursor != TOP_MARGIN_CURSOR)
					{
						currentCursor = TOP_MARGIN_CURSOR;
						panel.setCursor(topMarginCursor);
					}
				}
				else if (y >= root.height)
				{
					if (currentCursor != BOTTOM_MARGIN_CURSOR)
					{
						currentCursor = BOTTOM_MARGIN_CURSOR;
						panel.setCursor(bottomMarginCursor);
					}
				}
				else if (x < 0)
				{
					if (currentCursor != LEFT_MARGIN_CURSOR)
					{
						currentCursor = LEFT_MARGIN_CURSOR;
						panel.setCursor(leftMarginCursor);
					}
				}
				else if (x >= root.width)
				{
					if (currentCursor != RIGHT_MARGIN_CURSOR)
					{
						currentCursor = RIGHT_MARGIN_CURSOR;
						panel.setCursor(rightMarginCursor);
					}
				}
				else
				{
					GadgetContainer parent = root;
					Gadget gadget = root;

					// Descend to the deepest gadget containing (x, y).
					while (true) 
					{
						Gadget[] children = parent.getChildren();
						int i;
						for (i = 0; i < children.length; ++i) 
						{
							Gadget child = children[i];

							// The first child containing the point is taken, and the point is made
							// relative to that child before the next level is searched.
							if (x >= child.x && x < child.x + child.width &&
								y >= child.y && y < child.y + child.height)
							{
								x -= child.x;
								y -= child.y;

								gadget = child;
								break;
							}
						}

						// Stops when no child holds the point, leaving gadget on the last
						// container reached, or when the hit gadget has no children to search.
						if (i == children.length || 
							!(gadget instanceof GadgetContainer))
							break;

						parent = (GadgetContainer) gadget;
					}

					if (gadget instanceof TextNodeViewText)
					{
						TextNodeViewText text = (TextNodeViewText) gadget;
						// A model offset at or past the node's text length means the pointer is
						// after the last character, which gets the text-end cursor.
						int pos = 
							text.gadgetToModel(x, y) >= 
							text.getTextNodeView().getTextNode().getTextLength() ?
							TEXT_END_CURSOR : TEXT_CURSOR;

						if (currentCursor != pos)
						{
							currentCursor = pos;		
							panel.setCursor(
								currentCursor == TEXT_END_CURSOR ? 
								textEndCursor : textCursor);
						}
					}
					else
					{
						if (currentCursor != DEFAULT_CURSOR)
						{
							currentCursor = DEFAULT_CURSOR;

							panel.setCursor(defaultCursor);
						}
					}
				}
			}

			// Mouse moves are fully handled here and are not passed on to the base dispatcher.
			break;

		default:
			super.dispatchEvent(e);
			break;
		}
	}

	//--------------------------------------------------------------------
	// Custom cursors: 16x16 images, centered when the toolkit prefers 
	// larger cursors.
	//--------------------------------------------------------------------

	private static final CustomCursor[] customCursors = 
	{
		new CustomCursor("textEndCursor.gif", 8, 7, Cursor.CROSSHAIR_CURSOR),
		new CustomCursor("topMarginCursor.gif", 7, 14, Cursor.S_RESIZE_CURSOR),
		new CustomCursor("rightMarginCursor2.gif", 0, 2, Cursor.W_RESIZE_CURSOR),
		new CustomCursor("bottomMarginCursor.gif", 7, 1, Cursor.N_RESIZE_CURSOR),
		new CustomCursor("leftMarginCursor2.gif", 15, 2, Cursor.E_RESIZE_CURSOR)
	};
	
	/**
	 * One cursor image: its resource name, its hot spot within the 16x16 image, and the predefined
	 * cursor used when no image can be made.
	 */
	private static final class CustomCursor 
	{
		public String imageResource;
		public int hotX;
		public int hotY;
		public int fallbackPredefinedCursor;

		public CustomCursor(String imageResource, int hotX, int hotY, 
			int fallbackPredefinedCursor)
		{
			this.imageResource = imageResource;
			this.hotX = hotX;
			this.hotY = hotY;
			this.fallbackPredefinedCursor = fallbackPredefinedCursor;
		}

		public Cursor toCursor(Toolkit tk, int width, int height)
		{
			Image image = null;
			Point hotSpot = null;

			// At the exact size the image is used as it is, with its declared hot spot.
			if (width == 16 && height == 16)
			{
				image = ImageResource.get(
					(dispatcherClass != null) ? dispatcherClass : 
					(dispatcherClass = loadClass("com.obdelio.xmledit.view.DocumentViewEventDispatcher")),
					imageResource);

				if (image != null)
					hotSpot = new Point(hotX, hotY);
			}
			else if (width < 16 || height < 16)
			{
				// *Completely* ignore this cursor.
			}
			else
			{
				Image img = ImageResource.get(
					(dispatcherClass != null) ? dispatcherClass : 
					(dispatcherClass = loadClass("com.obdelio.xmledit.view.DocumentViewEventDispatcher")),
					imageResource);

				if (img != null)
				{
					// Example: a best size of 32x32 gives dw = dh = 8, so the image is drawn at
					// (8, 8) on a transparent canvas and a hot spot of (8, 7) becomes (16, 15).
					int dw = (width - 16) / 2;
					int dh = (height - 16) / 2;

					image = 
						new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
					Graphics g = image.getGraphics();
					g.drawImage(img, dw, dh, null);
					g.dispose();

					hotSpot = new Point(hotX + dw, hotY + dh);
				}
			}

			// A null image, from a missing resource or a toolkit size below 16, falls back to the
			// predefined cursor.
			if (image != null)
			{
				return 
					tk.createCustomCursor(
						image, hotSpot, URLPathUtil.trimExtension(imageResource));
			}
			else
				return Cursor.getPredefinedCursor(fallbackPredefinedCursor);
		}
	}

	//--------------------------------------------------------------------

	static Class dispatcherClass;

	/**
	 * Turns a lookup failure into an unchecked error, so it can be called inside expressions and
	 * initializers without a try block.
	 */
	static Class loadClass(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
