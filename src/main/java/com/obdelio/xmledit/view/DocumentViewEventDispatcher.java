/*
 * Picks the mouse cursor for the document panel as the pointer moves, and otherwise passes events
 * to the base gadget dispatcher. A mouse move is first checked against the four document margins,
 * after the panel insets are subtracted. Then the gadget tree is descended to the leaf under the
 * pointer, where text gets a text cursor or an end-of-text cursor and anything else gets the
 * default cursor. The custom margin and end-of-text cursors are static and are built on the first
 * construction from image resources, with predefined cursors used when an image cannot be used.
 */
package com.obdelio.xmledit.view;

import com.obdelio.guiutil.ImageResource;
import com.obdelio.util.URIComponent;
import com.obdelio.xmledit.gadget.EventDispatcher;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.GadgetContainer;
import com.obdelio.xmledit.gadget.RootGadget;

import java.awt.AWTEvent;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

/**
   A custom event dispatcher which changes mouse cursor depending on
   position of mouse pointer.
*/
public class DocumentViewEventDispatcher extends EventDispatcher
{
    public DocumentViewEventDispatcher(RootGadget root)
    {
        // The base dispatcher keeps the root gadget in root, which dispatchEvent reads for the
        // document size and the tree walk.
        super(root);

        panel = root.getPanel();

        // The cursors are static, so a null textEndCursor marks them as not yet built; later
        // instances reuse the first result.
        if (textEndCursor == null) {
            // Customize cursors. One time on first invocation.

            Toolkit toolkit = panel.getToolkit();
            // The toolkit may return a size other than 16x16, which toCursor handles by centering
            // or by falling back.
            Dimension size = toolkit.getBestCursorSize(16, 16);

            // The indices 0 to 4 must match the order of the entries in customCursors.
            textEndCursor = 
                customCursors[0].toCursor(toolkit, size.width, size.height);
            topMarginCursor = 
                customCursors[1].toCursor(toolkit, size.width, size.height);
            rightMarginCursor = 
                customCursors[2].toCursor(toolkit, size.width, size.height);
            bottomMarginCursor = 
                customCursors[3].toCursor(toolkit, size.width, size.height);
            leftMarginCursor = 
                customCursors[4].toCursor(toolkit, size.width, size.height);
        }
    }

    @Override
    public void dispatchEvent(AWTEvent event)
    {
        switch (event.getID()) {
        // Mouse moves are handled entirely here and return without reaching the base dispatcher.
        case MouseEvent.MOUSE_MOVED:
            {
                MouseEvent e = (MouseEvent) event;

                int x = e.getX();
                int y = e.getY();

                // Coordinates become relative to the document area, so negative values lie in the
                // top or left inset.
                Insets insets = panel.getInsets();
                x -= insets.left;
                y -= insets.top;

                // Vertical margins are tested before horizontal ones, so a corner such as x=-3,
                // y=-2 gets the top margin cursor.
                if (y < 0) {
                    // Outside the top margin of the document. 

                    if (currentCursor != TOP_MARGIN_CURSOR) {
                        // setCursor is called only when the cursor code changes, which avoids
                        // resetting the cursor on every move.
                        currentCursor = TOP_MARGIN_CURSOR;
                        panel.setCursor(topMarginCursor);
                    }

                    return;
                } else if (y >= root.height) {
                    // Outside the bottom margin of the document. 

                    if (currentCursor != BOTTOM_MARGIN_CURSOR) {
                        currentCursor = BOTTOM_MARGIN_CURSOR;
                        panel.setCursor(bottomMarginCursor);
                    }

                    return;
                }

                if (x < 0) {
                    // Outside the left margin of the document. 

                    if (currentCursor != LEFT_MARGIN_CURSOR) {
                        currentCursor = LEFT_MARGIN_CURSOR;
                        panel.setCursor(leftMarginCursor);
                    }

                    return;
                } else if (x >= root.width) {
                    // Outside the right margin of the document. 

                    if (currentCursor != RIGHT_MARGIN_CURSOR) {
                        currentCursor = RIGHT_MARGIN_CURSOR;
                        panel.setCursor(rightMarginCursor);
                    }

                    return;
                }

                // The root gadget is assumed to be a container so that the walk can start at its
                // children.
                GadgetContainer container = (GadgetContainer) root;
                Gadget leaf = root;

                // At each level the first child whose box holds the point is entered, and the
                // point is shifted into that child's coordinates. The walk goes deeper into
                // containers and stops at a non-container child, or when no child contains the
                // point, leaving leaf as the last gadget entered.
                GADGET_TREE_WALKING:
                for (;;) {
                    Gadget[] children = container.getChildren();

                    for (int i = 0; i < children.length; ++i) {
                        Gadget child = children[i];

                        // Half-open bounds, so a point on a shared edge belongs to only one child.
                        if (x >= child.x && 
                            x < child.x + child.width &&
                            y >= child.y &&
                            y < child.y + child.height) {
                            x -= child.x;
                            y -= child.y;
                            leaf = child;

                            if (child instanceof GadgetContainer) {
                                container = (GadgetContainer) child;
                                continue GADGET_TREE_WALKING;
                            } else {
                                break GADGET_TREE_WALKING;
                            }
                        }
                    }

                    // No child under the mouse pointer.
                    break;
                }

                if (leaf instanceof TextNodeViewText) {
                    // Over some text.

                    TextNodeViewText gtxt = (TextNodeViewText) leaf;
                    // gadgetToModel receives the coordinates already relative to this leaf.
                    int modelIndex = gtxt.gadgetToModel(x, y);
                    int textLength =
                        gtxt.getTextNodeView().getTextNode().getTextLength();

                    int newCursor;

                    // An index equal to the text length means the pointer is past the last
                    // character. With a text length of 5, index 4 gives the text cursor and index
                    // 5 gives the end cursor.
                    if (modelIndex < textLength) {
                        newCursor = TEXT_CURSOR;
                    } else {
                        newCursor = TEXT_END_CURSOR;
                    }

                    if (currentCursor != newCursor) {
                        currentCursor = newCursor;
                        panel.setCursor(
                            (currentCursor == TEXT_END_CURSOR) ? 
                            textEndCursor : textCursor);
                    }

                    return;
                }
 
                // Any gadget other than text, and the root itself when no child is hit, gets the
                // default cursor.
                if (currentCursor != DEFAULT_CURSOR) {
                    currentCursor = DEFAULT_CURSOR;
                    panel.setCursor(defaultCursor);
                }
            }

            return;

        // A press first moves gadget focus to the root, then goes through normal dispatch.
        case MouseEvent.MOUSE_PRESSED:
            setFocusGadget(root);
            super.dispatchEvent(event);
            break;

        // Gaining focus makes the panel the global focus cycle root before the event is
        // dispatched.
        case FocusEvent.FOCUS_GAINED:
            KeyboardFocusManager.getCurrentKeyboardFocusManager().
                setGlobalCurrentFocusCycleRoot(panel);
            super.dispatchEvent(event);
            break;

        default:
            super.dispatchEvent(event);
            break;
        }
    }

    // ---

    private static final int DEFAULT_CURSOR = 0;
    /**
     * Codes for the cursor currently set, compared in dispatchEvent to avoid redundant setCursor
     * calls.
     */
    private static final int TEXT_CURSOR = 1;
    private static final int TEXT_END_CURSOR = 2;
    private static final int TOP_MARGIN_CURSOR = 3;
    private static final int RIGHT_MARGIN_CURSOR = 4;
    private static final int BOTTOM_MARGIN_CURSOR = 5;
    private static final int LEFT_MARGIN_CURSOR = 6;

    private static final Cursor defaultCursor = 
        Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
    private static final Cursor textCursor = 
        Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);

    /**
     * Null until the first constructor builds it; no predefined default is assigned here.
     */
    private static Cursor textEndCursor = null;

    /**
     * Predefined defaults, replaced by the constructor on first use.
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
     * Each entry gives an image resource, the hot spot within a 16x16 image and the predefined
     * cursor used when the image cannot be used.
     */
    private static final CustomCursor[] customCursors = new CustomCursor[] {
        new CustomCursor("textEndCursor.png",
                         8, 7, Cursor.CROSSHAIR_CURSOR),
        new CustomCursor("topMarginCursor.png",
                         7, 14, Cursor.S_RESIZE_CURSOR),
        new CustomCursor("rightMarginCursor2.png",
                         0, 2, Cursor.W_RESIZE_CURSOR),
        new CustomCursor("bottomMarginCursor.png",
                         7, 1, Cursor.N_RESIZE_CURSOR),
        new CustomCursor("leftMarginCursor2.png",
                         15, 2, Cursor.E_RESIZE_CURSOR),
    };

    /**
     * Describes one custom cursor image and turns it into an AWT cursor for a given cursor size.
     */
    private static final class CustomCursor
    {
        public CustomCursor(String imageResource, int hotX, int hotY, 
            int fallbackPredefinedCursor)
        {
            this.imageResource = imageResource;
            this.hotX = hotX;
            this.hotY = hotY;
            this.fallbackPredefinedCursor = fallbackPredefinedCursor;
        }

        /**
         * At exactly 16x16 the image is used as it is. A larger size centers the image on a
         * transparent ARGB canvas and shifts the hot spot by the same offset; a smaller size or a
         * missing image returns the predefined fallback. Example: at 32x32, dx=dy=8, so a hot spot
         * of (8, 7) becomes (16, 15).
         */
        public java.awt.Cursor toCursor(Toolkit toolkit, int width, int height)
        {
            Image image = null;
            Point hotSpot = null;

            if (width == 16 && height == 16) {
                // getBestCursorSize default result.

                image = ImageResource.get(
                    DocumentViewEventDispatcher.class, imageResource);
                if (image != null) {
                    hotSpot = new Point(hotX, hotY);
                }
            } else if (width >= 16 && height >= 16) {
                Image orig = ImageResource.get(
                    DocumentViewEventDispatcher.class, imageResource);

                if (orig != null) {
                    // Integer division drops an odd remainder, so a width of 17 gives dx=0.
                    int dx = (width - 16) / 2;
                    int dy = (height - 16) / 2;

                    image = new BufferedImage(width, height,
                        BufferedImage.TYPE_INT_ARGB);
                    Graphics g = image.getGraphics();
                    g.drawImage(orig, dx, dy, null);
                    g.dispose();

                    hotSpot = new Point(hotX + dx, hotY + dy);
                }
            }

            if (image != null) {
                return toolkit.createCustomCursor(
                    image, hotSpot, 
                    URIComponent.setRawExtension(imageResource, null));
            } else {
                return Cursor.getPredefinedCursor(fallbackPredefinedCursor);
            }
        }

        // ---

        public String imageResource; // "textEndCursor.png" and so on.
        public int hotX;
        public int hotY;
        public int fallbackPredefinedCursor;
    }

    // ---

    private Container/*DocumentPane*/ panel;

    /**
     * Starts at the default code, so the first move over a plain area does not call setCursor.
     */
    private int currentCursor = DEFAULT_CURSOR;
}
