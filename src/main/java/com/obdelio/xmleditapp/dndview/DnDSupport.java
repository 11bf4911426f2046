/*
 * Runs drag and drop for a DnDDocumentPane, both as a drag source and as a drop target. On mouse
 * press it asks the gadget under the pointer for text through a reused DragEvent, and starts a
 * copy drag when text comes back; getSourceActions then lazily builds a drag image and
 * createTransferable wraps the text. While a drag passes over the pane, canImport shows a drop
 * caret and a drop anchor as marks, which a 3-second one-shot timer erases once updates stop.
 * importData picks one string from the offered flavors and hands a DropEvent to the gadget that
 * accepts it, 250 ms later on a timer.
 */
package com.obdelio.xmleditapp.dndview;

import com.obdelio.guiutil.TextIcon;
import com.obdelio.guiutil.URIListDataFlavor;
import com.obdelio.util.FileUtil;
import com.obdelio.util.ObjectUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Node;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextOffset;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.BasicHighlightFactory;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.HighlightFactory;
import com.obdelio.xmledit.view.TaggedNodeHighlight;
import com.obdelio.xmledit.view.TextLocationHighlight;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.Timer;
import javax.swing.TransferHandler;

final class DnDSupport extends TransferHandler
                       implements MouseListener, ActionListener
{
    public final DnDDocumentPane docPane;

    public DnDSupport(DnDDocumentPane docPane)
    {
        this.docPane = docPane;

        {
        // The keys "dropCaret" and "dropAnchor" match the "class" property that showDropLocation
        // puts on its marks; with any other highlight factory, the marks get no settings from
        // here.
        HighlightFactory hlFactory = docPane.getDocumentView().
            getHighlightFactory();
        if (hlFactory instanceof BasicHighlightFactory) {
            BasicHighlightFactory.Settings settings =
                ((BasicHighlightFactory) hlFactory).getSettings();

            TextLocationHighlight.Settings tlhs =
                new TextLocationHighlight.Settings();
            tlhs.color = Color.darkGray;
            settings.put("dropCaret", tlhs);

            settings.put("dropAnchor", new TaggedNodeHighlight.Settings());
        }
        }

        // A single DragEvent is reused for every press; mousePressed moves it to the press point
        // with reset.
        dragEvent = new DragEvent(docPane, -1, -1);

        // Fires once, 3 s after the last restart, and actionPerformed then clears the drop marks.
        dropEraseTimer = new Timer(3000, this);
        dropEraseTimer.setRepeats(false);

        docPane.setTransferHandler(this);
        docPane.addMouseListener(this);
    }

    private DragEvent dragEvent;

    private String draggedText;

    private java.awt.Image dragImage;

    private Method setDragImage;

    public int getSourceActions(JComponent component)
    {
        // draggedText is set only by mousePressed, so a drag is offered, as COPY only, just when a
        // gadget returned non-empty text for the current press.
        if (draggedText != null) {
            // dragImage is cleared on each press, so the image is built at most once per drag.
            if (dragImage == null) {
                // The Method is cached once found; when the lookup fails it stays null and is
                // retried on the next call.
                if (setDragImage == null) {
                    try {
                        // TransferHandler.setDragImage is looked up
                        // reflectively because it may not be available.
                        setDragImage = TransferHandler.class.getMethod(
                            "setDragImage", new Class[] { java.awt.Image.class });
                    } catch (Exception x) {
                    }
                }

                if (setDragImage != null) {
                    // The text to display in the drag image is computed here
                    // (instead of in mousePressed).
                    String text = TextTransferable.draggedXMLToText(
                        draggedText, null);
                    if (text == null) {
                        text = draggedText;
                    }
                    dragImage = createDragImage(text);

                    if (dragImage != null) {
                        try {
                            setDragImage.invoke(this, new Object[] { dragImage });
                        } catch (Exception x) {
                        }
                    }
                }
            }

            return COPY;
        }

        return NONE;
    }

    // Size in chars of the image used to display the "source" dnd text.
    private final static int DND_IMAGE_TEXT_SIZE = 40;

    private java.awt.Image createDragImage(String text)
    {
        // Extract a "realistic" portion of the dragged text...

        text = shorten(XMLText.collapseWhiteSpace(text), DND_IMAGE_TEXT_SIZE);

        // Paint that text using the default font at a slightly smaller size.

        Font font = docPane.getFont();
        // The size is two points below the pane's font but never under 8: 12 gives 10, and 9 gives
        // 8.
        font = new Font(
            font.getFamily(), Font.PLAIN, Math.max(8, font.getSize() - 2));

        return toImage(
            new TextIcon(text, font, Color.black, null, docPane), docPane);
    }

    /**
     * Keeps the head and tail of a long string around " … "; with maxLength 40 and a 100-char
     * string it keeps the first 18 and the last 21 chars, giving 42. Strings no longer than
     * maxLength come back unchanged.
     */
    private static String shorten(String s, int maxLength)
    {
        String result = s;
        int length = s.length();

        if (length > maxLength) {
            StringBuilder buf = new StringBuilder(maxLength);
            int offset;

            // A leading XML declaration is replaced by the 8-char "<?xml … ", and the remaining
            // budget drops to 32, so the rest is cut to 14 + 3 + 17 chars when it is longer than
            // 32.
            if (s.startsWith("<?xml") && (offset = s.indexOf("?>")) >= 0) {
                s = s.substring(offset + 2);
                length = s.length();

                buf.append("<?xml \u2026 "); // 8 chars
                maxLength -= 8;
            }

            // The length check is repeated because, with the declaration removed, the rest may
            // already fit; requiring at least 6 keeps the head length maxLength/2-2 from going
            // negative.
            if (length > maxLength && maxLength >= 6) {
                buf.append(s.substring(0, maxLength / 2 - 2));
                buf.append(" \u2026 ");
                buf.append(s.substring(length - maxLength / 2 - 1, length));
            } else {
                buf.append(s);
            }

            result = buf.toString();
        }

        return result;
    }

    private static BufferedImage toImage(Icon icon, Component component)
    {
        // ARGB keeps any pixels the icon does not paint transparent in the drag image.
        BufferedImage image = new BufferedImage(
            icon.getIconWidth(), icon.getIconHeight(), 
            BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        try {
            icon.paintIcon(component, g, 0, 0);
        } finally {
            g.dispose();;
        }

        return image;
    }

    // Export draggedText

    protected Transferable createTransferable(JComponent component)
    {
        // Returning null when nothing was picked up produces no transferable, so no data leaves
        // the pane.
        if (draggedText != null) {
            return new TextTransferable(draggedText);
        }

        return null;
    }

    // Import dnd data

    public boolean canImport(TransferSupport support)
    {
        // Paste and other non-drop transfers are refused; only drag-and-drop is imported.
        if (!support.isDrop()) {
            return false;
        }

        DataFlavor[] flavors = support.getDataFlavors();
        for (DataFlavor flavor : flavors) {
            // Called repeatedly as the drag moves, so each accepted call also refreshes the drop
            // marks at the current point; when no flavor matches, the marks are cleared.
            if (URIListDataFlavor.INSTANCE.equals(flavor) ||
                DataFlavor.javaFileListFlavor.equals(flavor) ||
                TextTransferable.DRAGGED_XML_FLAVOR.equals(flavor) ||
                DataFlavor.stringFlavor.equals(flavor)) {
                showDropLocation(support.getDropLocation().getDropPoint());
                return true;
            }
        }

        showDropLocation(null);
        return false;
    }
    
    /**
     * A null point, or a view without a mark manager, clears both marks and stops the erase timer.
     */
    private void showDropLocation(Point point)
    {
        DocumentView documentView = docPane.getDocumentView();
        MarkManager markManager = documentView.getMarkManager();
        TextOffset dropCaret2 = null;
        Node dropAnchor2 = null;

        if (point != null && markManager != null) {
            dropCaret2 = new TextOffset();
            // The caret stays null when the point is not over text, but an anchor can still be
            // found there.
            if (!documentView.pickText(point.x, point.y, dropCaret2)) {
                dropCaret2 = null;
            }

            dropAnchor2 = documentView.viewToModel(point.x, point.y);
            // A hit on a text or other non-element node is moved up to its parent element, so the
            // anchor is always an element or null.
            if (dropAnchor2 != null && dropAnchor2.getType() != Node.Type.ELEMENT) {
                dropAnchor2 = dropAnchor2.getParentElement();
            }

            // The caret is compared by value because a new TextOffset is built on each call, while
            // the anchor is the same node object when unchanged, so identity is enough.
            boolean sameDropCaret = ObjectUtil.equals(dropCaret2, dropCaret);
            boolean sameDropAnchor = (dropAnchor2 == dropAnchor);

            dropCaret = dropCaret2;
            dropAnchor = dropAnchor2;

            // Marks are touched only when something changed, so repeated calls at the same spot
            // make no mark updates.
            if (!sameDropCaret || !sameDropAnchor) {
                // Only add or remove the marks which have actually changed.

                markManager.beginMark();

                if (!sameDropCaret) {
                    if (dropCaret2 == null) {
                        markManager.remove("location.dropCaret");
                    } else {
                        markManager.set("location.dropCaret",
                                        dropCaret2.text, dropCaret2.offset).
                            putProperty("class", "dropCaret");
                    }
                }

                if (!sameDropAnchor) {
                    if (dropAnchor2 == null) {
                        markManager.remove("tagged.dropAnchor");
                    } else {
                        markManager.set("tagged.dropAnchor", dropAnchor2).
                            putProperty("class", "dropAnchor");
                    }
                }

                markManager.endMark();
            }
        } else {
            dropCaret = null;
            dropAnchor = null;

            if (markManager != null) {
                markManager.beginMark();
                markManager.remove("location.dropCaret");
                markManager.remove("tagged.dropAnchor");
                markManager.endMark();
            }
        }

        // Each call that shows something restarts the 3 s countdown, so the marks disappear 3 s
        // after the drag stops updating them.
        if (dropCaret2 != null || dropAnchor2 != null) {
            dropEraseTimer.restart();
        } else {
            dropEraseTimer.stop();
        }
    }

    /**
     * Caret and anchor currently shown as marks, kept to detect change on the next call.
     */
    private TextOffset dropCaret;
    private Node dropAnchor;
    private Timer dropEraseTimer;

    /**
     * Returns false, leaving the drop unhandled, for non-drop transfers, when no flavor yields a
     * string (read exceptions count as none), or when no gadget claims the DropEvent.
     */
    public boolean importData(TransferSupport support)
    {
        if (!support.isDrop()) {
            return false;
        }

        // The drop-location marks are cleared before anything is read, whether or not the drop is
        // accepted.
        showDropLocation(null);

        String value = null;
        // One-element holder that draggedXMLToText fills in; it stays null for the other flavors
        // and reaches the DropEvent as draggedSelectionIn.
        URL[] urlHolder = new URL[1];

        try {
            // Flavors are tried in a fixed order and the first that yields a value wins: dragged
            // XML, then the first URI of a URI list, then the first file as a URL, then plain
            // text.
            if (support.isDataFlavorSupported(TextTransferable.DRAGGED_XML_FLAVOR)) {
                String source = (String) support.getTransferable().getTransferData(
                    TextTransferable.DRAGGED_XML_FLAVOR);

                if (source != null) {
                    value = TextTransferable.draggedXMLToText(source, urlHolder);
                }
            }

            if (value == null &&
                support.isDataFlavorSupported(URIListDataFlavor.INSTANCE)) {
                String str = (String) support.getTransferable().getTransferData(
                    URIListDataFlavor.INSTANCE);

                URI[] uris = URIListDataFlavor.uriListFromString(str);
                if (uris != null && uris.length > 0) {
                    value = uris[0].toASCIIString();
                }
            }

            if (value == null &&
                support.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                @SuppressWarnings("unchecked")
                List<File> files = (List<File>) support.getTransferable().
                    getTransferData(DataFlavor.javaFileListFlavor);

                // Only the first file of a multi-file drop is used; if it cannot be made into a
                // URL, the string flavor is still tried.
                if (files.size() > 0) {
                    URL url = FileUtil.fileToURL(files.get(0));
                    if (url != null) {
                        value = url.toExternalForm();
                    }
                }
            }

            if (value == null &&
                support.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                value = (String) support.getTransferable().getTransferData(
                    DataFlavor.stringFlavor);
            }
        } catch (Exception x) {
        }

        // An empty string is not null, so it is still passed on as a drop value.
        if (value == null) {
            return false;
        }

        Point dropPoint = support.getDropLocation().getDropPoint();
        final DropEvent event = new DropEvent(
            docPane, value, urlHolder[0], // draggedSelectionIn
            dropPoint.x, dropPoint.y);

        final Gadget handler = docPane.findAppEventHandler(event);
        if (handler == null) {
            return false;
        }

        // The handler runs on the Swing event thread once importData has already returned true, so
        // the drop completes before the handler acts.
        Timer timer = new Timer(250, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                handler.handleAppEvent(event);
            }
        });
        timer.setRepeats(false);
        timer.start();

        return true;
    }

    // Dnd feedback

    public void actionPerformed(ActionEvent event)
    {
        // Called only by dropEraseTimer; removes both drop marks after 3 s without updates.
        showDropLocation(null);
    }

    // Initiate dnd (first phase).

    public void mousePressed(MouseEvent event)
    {
        // Cleared first so that a press which starts no drag leaves nothing for getSourceActions
        // or createTransferable.
        draggedText = null;
        dragImage = null;

        int x = event.getX();
        int y = event.getY();

        dragEvent.reset(x, y);
        Gadget handler = docPane.findAppEventHandler(dragEvent);

        if (handler != null) {
            int modifiers = event.getModifiers();

            // The document view itself needs buttons 1 and 2 held together, other gadgets only
            // button 1; the masks must match exactly, so an added modifier such as Shift cancels
            // the drag.
            if (handler == docPane.getDocumentView()) {
                if (modifiers != (InputEvent.BUTTON1_MASK | InputEvent.BUTTON2_MASK)) {
                    // Expect Button1 + Button2.
                    handler = null;
                }
            } else {
                if (modifiers != InputEvent.BUTTON1_MASK) {
                    // Expect Button1.
                    handler = null;
                }
            }
        }

        if (handler != null) {
            Object result = handler.handleAppEvent(dragEvent);
            if (result != null) {
                draggedText = result.toString();
                // An empty result counts as nothing to drag, so no drag starts.
                if (draggedText.length() == 0) {
                    draggedText = null;
                }
            }

            if (draggedText != null) {
                exportAsDrag(docPane, event, TransferHandler.COPY);
            }
        }
    }

    public void mouseReleased(MouseEvent event)
    {
    }

    public void mouseEntered(MouseEvent event)
    {
    }

    public void mouseExited(MouseEvent event)
    {
    }

    public void mouseClicked(MouseEvent event)
    {
    }
}
