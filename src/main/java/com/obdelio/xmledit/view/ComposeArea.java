/*
 * Shows an input method's uncommitted compose text in a floating box near the caret, inserts the
 * committed text into the view, and answers the input method's location and text queries. The
 * input framework calls inputMethodTextChanged and caretPositionChanged, which store the composed
 * text and its caret and then call refresh. Refresh builds the text layout and the box rectangle,
 * and paint draws them. Document and mark listeners are registered lazily on the first input
 * method event. A document change or a caret move while the box is shown ends the composition
 * through cancelCompose, deferred until an edit batch completes. Painting, hit testing and the
 * location queries all offset the layout by the same padding and ascent.
 */
package com.obdelio.xmledit.view;

import com.obdelio.xml.doc.AttributeEvent;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.DocumentEvent;
import com.obdelio.xml.doc.DocumentListener;
import com.obdelio.xml.doc.EditEvent;
import com.obdelio.xml.doc.ElementNameEvent;
import com.obdelio.xml.doc.InclusionUpdatedEvent;
import com.obdelio.xml.doc.ProcessingInstructionEvent;
import com.obdelio.xml.doc.TextEvent;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.doc.TreeEvent;
import com.obdelio.xmledit.edit.MarkChangeEvent;
import com.obdelio.xmledit.edit.MarkChangeListener;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.gadget.PaintUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputMethodEvent;
import java.awt.event.InputMethodListener;
import java.awt.font.TextAttribute;
import java.awt.font.TextHitInfo;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.awt.im.InputContext;
import java.awt.im.InputMethodRequests;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.text.CharacterIterator;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * The area shown by a DocumentView where a compose string is
 * displayed. The compose string is the string being edited by an Input 
 * Method Editor (also known as <i>IME</i>).
 * This class also implements the java.awt.im.InputMethodRequests 
 * interface.
 */
public class ComposeArea
    implements InputMethodListener, InputMethodRequests, DocumentListener,
        MarkChangeListener
{
    protected DocumentView docView;
    protected Document document;
    /**
     * True while the document and mark listeners are still pending. The first input method event
     * registers them and clears this flag, and setDocument uses it to know whether there is
     * anything to unregister.
     */
    protected boolean registerListeners;

    protected Font composeFont;
    /**
     * Holds only the uncommitted tail of the input method text, with the compose font attached; it
     * is null when nothing is being composed.
     */
    protected AttributedString composedText;
    /**
     * Caret inside the composed text as reported by the input method; it is drawn only while a
     * layout exists.
     */
    protected TextHitInfo caretPos;

    // ---

    protected TextLayout composedTextLayout;
    /**
     * The rectangle includes padding and the shadow offset. It is null whenever there is nothing
     * to show, and every paint, repaint and hit-test path checks it before touching
     * composedTextLayout.
     */
    protected Rectangle area; // In gadget coordinates.

    /**
     * Set around our own insertString call so that the resulting document and mark events do not
     * cancel the composition that produced them.
     */
    protected boolean insertingText;
    /**
     * Together these flags defer cancellation during a batch edit and block incoming input method
     * text while a cancel is in progress.
     */
    protected boolean batchEditing;
    protected boolean cancelCompose;
    protected boolean cancelingCompose;

    // Internal constants ------------------------------------------------------

    protected static final int PAD = 5;
    protected static final int PADx2 = PAD * 2;
    /**
     * Offset of the drop shadow; the box itself is drawn SHADOW pixels smaller than the area so
     * the shifted shadow still fits inside it.
     */
    protected static final int SHADOW = 3;

    protected static final Color COMPOSE_BACKGROUND = new Color(255,255,224);
    protected static final Color COMPOSE_SHADOW = new Color(128,128,128,128);
    protected static final Color COMPOSE_FOREGROUND = Color.black;
    protected static final Color COMPOSE_BORDER = Color.gray;
    protected static final Color COMPOSE_CARET = Color.red;

    // Construction ------------------------------------------------------------

    public ComposeArea(DocumentView docView)
    {
        this.docView = docView;
        setDocument(docView.getDocument());
    }

    public DocumentView getDocumentView()
    {
        return docView;
    }

    /**
     * Swapping documents always re-adds the input method listener but leaves document and mark
     * listeners for lazy registration. If the flag is still set, they were never registered, so
     * only the flag is cleared; otherwise they are removed.
     */
    public void setDocument(Document document)
    {
        if (this.document != null) {
            docView.getPanel().removeInputMethodListener(this);

            if (registerListeners)
                registerListeners = false;
            else 
                unregisterListeners();

            this.document = null;
        }

        if (document != null) {
            this.document = document;
            registerListeners = true;
            docView.getPanel().addInputMethodListener(this);
        }
    }

    protected void unregisterListeners()
    {
        MarkManager markManager = docView.getMarkManager();
        markManager.removeMarkChangeListener(this);
        document.removeDocumentListener(this);
    }
    
    protected void registerListeners()
    {
        document.addDocumentListener(this, false);

        MarkManager markManager = docView.getMarkManager();
        markManager.addMarkChangeListener(this);
    }

    public Document getDocument()
    {
        return document;
    }

    // ---

    public void paint(Graphics g)
    {
        // A null area means refresh found no text or no graphics, so composedTextLayout cannot be
        // relied on.
        if (area == null)
            return;

        Graphics2D g2 = (Graphics2D)g;

        Font composeFont = getComposeFont();
        g2.setFont(composeFont);
        PaintUtil.configureTextRendering(g2);
        
        int x = area.x;
        int y = area.y;
        // For example, an area 43 wide gives a 40 wide box at x and a 40 wide shadow at x + 3,
        // both inside the area.
        int width = area.width - ComposeArea.SHADOW;
        int height = area.height - ComposeArea.SHADOW;

        g2.setColor(ComposeArea.COMPOSE_SHADOW);
        g2.fillRect(x + ComposeArea.SHADOW, y + ComposeArea.SHADOW,
                    width, height);

        g2.setColor(ComposeArea.COMPOSE_BACKGROUND);
        g2.fillRect(x, y, width, height);

        g2.setColor(ComposeArea.COMPOSE_BORDER);
        g2.drawRect(x, y, width - 1, height - 1);

        // TextLayout draws from its baseline, so the origin is moved down by the ascent;
        // getTextLocation and getLocationOffset apply the same offset.
        double tx = x + ComposeArea.PAD;
        double ty = y + ComposeArea.PAD + composedTextLayout.getAscent();

        g2.translate(tx, ty);

        g2.setColor(ComposeArea.COMPOSE_FOREGROUND);
        composedTextLayout.draw(g2, 0, 0);

        if (caretPos != null) {
            Shape caret = composedTextLayout.getCaretShape(caretPos);

            g2.setColor(ComposeArea.COMPOSE_CARET);
            g2.fill(caret);
            g2.draw(caret);
        }

        // Restores the translation so the caller's Graphics is left unchanged.
        g2.translate(-tx, -ty);
    }

    /**
     * Created once from the panel font, four points larger and in the Serif family; for example, a
     * 12 point panel font gives a 16 point Serif font.
     */
    protected Font getComposeFont()
    {
        if (composeFont == null) {
            composeFont = docView.getPanel().getFont();
            composeFont = new Font("Serif", Font.PLAIN, 
                                   composeFont.getSize() + 4);
        }
        
        return composeFont;
    }

    // InputMethodListener -----------------------------------------------------

    // Called from InputContext.dispatchEvent().
    public void inputMethodTextChanged(InputMethodEvent event)
    {
        System.err.println("+++cancelingCompose=" + cancelingCompose + " " + event);
        // Listeners are added on the first input method event rather than in setDocument.
        if (registerListeners) {
            registerListeners = false;
            registerListeners();
        }

        // A null event is the internal signal sent by the cancelCompose timer; it ends the cancel
        // and clears all compose state.
        if (event == null) {
            cancelingCompose = false;
            composedText = null;
            caretPos = null;
        } else {
            AttributedCharacterIterator aci = event.getText();

            // While cancelingCompose is set, text the input method sends in response to
            // endComposition is dropped instead of inserted.
            if (aci != null && !cancelingCompose) {
                int bi = aci.getBeginIndex();
                int ei = aci.getEndIndex();
                int ni = ei - bi;            
                int nc = event.getCommittedCharacterCount();
                
                // The committed characters come first in the iterator. For example, begin 0, end 5
                // and 2 committed characters make chars 2 to 4 the composed text and chars 0 to 1
                // the text to insert.
                if (ni - nc > 0) {
                    composedText = new AttributedString(aci, bi + nc, ei);
                    composedText.addAttribute(TextAttribute.FONT, getComposeFont());
                } else {
                    composedText = null;
                }

                // Committed text is inserted at the view's caret only if the view is editable and
                // accepts an insertion in the current overwrite mode; otherwise it is discarded.
                if (nc > 0 && docView.isEditable()) {
                    boolean overwriteMode = docView.getOverwriteMode();
                    
                    if (docView.canInsertString(overwriteMode)) {
                        StringBuilder buf = new StringBuilder();
                        // This loop walks only the first nc characters of the iterator, the
                        // committed ones.
                        for (char ch = aci.first();
                             ch != CharacterIterator.DONE && buf.length() < nc;
                             ch = aci.next()) {
                            buf.append(ch);
                        }

                        insertingText = true;
                        try {
                            docView.insertString(
                                buf.toString(), overwriteMode);
                        } finally {
                            insertingText = false;
                        }
                    }
                }
            } else {
                composedText = null;
            }

            // The caret is taken from the event even when the text was dropped, but it is drawn
            // only if refresh produces an area.
            caretPos = event.getCaret();
        }

        refresh();
    }

    /**
     * Rebuilds the layout and box from composedText, then repaints the union of the old and new
     * boxes so a moved or removed box is erased.
     */
    protected void refresh()
    {
        composedTextLayout = null;

        // 1. Compute new location + new size.

        Rectangle oldArea = area;
        area = null;

        if (composedText != null) {
            int x = -1;
            int y = -1;
            int w = 0;
            int h = 0;

            // Area under caret.

            Rectangle visible = docView.getVisibleRectangle();
            
            Rectangle caret = docView.getCaretBounds();
            // The box is placed one pixel right of and below the caret. Without a usable caret it
            // goes to the top left of the visible rectangle.
            if (caret != null && caret.height > 0) {
                x = caret.x + caret.width + 1;
                y = caret.y + caret.height + 1;
            } else if (visible != null &&
                       visible.width > 0 && visible.height > 0) {
                x = visible.x;
                y = visible.y;
            }

            // Without a Graphics no layout can be built, so the area stays null and the box is not
            // shown.
            Graphics g = docView.getGraphics();
            if (g != null) {
                try {
                    Graphics2D g2 = (Graphics2D)g;

                    Font composeFont = getComposeFont();
                    g2.setFont(composeFont);
                    PaintUtil.configureTextRendering(g2);

                    composedTextLayout = new TextLayout(
                        composedText.getIterator(), g2.getFontRenderContext());
                } finally {
                    g.dispose();
                }

                Rectangle2D textBounds = composedTextLayout.getBounds();
                w = (int)Math.ceil(textBounds.getWidth());
                // Width is at least 10 before padding. For example, text 6 wide gives 10, then 20
                // with padding, then 23 with the shadow.
                if (w < 10) w = 10;
                h = (int)Math.ceil(textBounds.getHeight());

                w += ComposeArea.PADx2;
                h += ComposeArea.PADx2;

                // Make sure we are fully visible.
                if (visible != null &&
                    visible.width > 0 && visible.height > 0) {
                    // The box is clamped into the visible rectangle; if it is larger than that
                    // rectangle, the right and bottom edges win and the box extends past the top
                    // left.
                    if (x < visible.x)
                        x = visible.x;
                    if (y < visible.y)
                        y = visible.y;
                    if (x + w > visible.x + visible.width)
                        x = visible.x + visible.width - w;
                    if (y + h > visible.y + visible.height)
                        y = visible.y + visible.height - h;
                }
                
                // The shadow is added after clamping, so it may extend slightly past the visible
                // edge.
                w += ComposeArea.SHADOW;
                h += ComposeArea.SHADOW;
                area = new Rectangle(x, y, w, h);
            }
        }

        Rectangle repaint;

        if (area == null)
            repaint = oldArea == null ? null : oldArea;
        else
            repaint = oldArea == null ? area : oldArea.union(area);

        // 2. Repaint.
            
        if (repaint != null)
            docView.repaint(repaint.x, repaint.y, repaint.width, repaint.height,
                            false);
    }

    // Called from InputContext.dispatchEvent().
    public void caretPositionChanged(InputMethodEvent event)
    {
        // Registers the pending listeners, then only the caret changes, so repainting the current
        // box is enough and the layout is kept.
        if (registerListeners) {
            registerListeners = false;
            registerListeners();
        }

        caretPos = event.getCaret();
        repaint();
    }

    protected void repaint()
    {
        if (area != null)
            docView.repaint(area.x, area.y, area.width, area.height, false);
    }

    // InputMethodRequests -----------------------------------------------------

    // Called from InputContext.dispatchEvent().
    public Rectangle getTextLocation(TextHitInfo textHit)
    {
        // With no other position found, the result is the point (-1, -1) in gadget coordinates
        // with zero size, converted to screen coordinates like any other.
        int x = -1;
        int y = -1;
        int w = 0;
        int h = 0;

        if (area != null && textHit != null) {
            Shape caret = composedTextLayout.getCaretShape(textHit);
            Rectangle b = caret.getBounds();

            x = b.x;
            y = b.y;

            // Only the extent across the text direction is reported, giving a zero-width line
            // under the caret.
            if (composedTextLayout.isVertical())
                w = b.width; // Width under caret.
            else
                h = b.height; // Height under caret.

            // Maps layout coordinates to gadget coordinates with the same padding and ascent
            // offset that paint uses.
            x += area.x + ComposeArea.PAD;
            y += area.y + ComposeArea.PAD + composedTextLayout.getAscent();
        } else {
            // Without a composition box, the view caret is reported, or a 10-pixel-high point at
            // the top left of the visible area.
            Rectangle caret = docView.getCaretBounds();
            if (caret != null && caret.height > 0) {
                x = caret.x;
                y = caret.y;
                h = caret.height;
            } else {
                Rectangle visible = docView.getVisibleRectangle();
                if (visible != null &&
                    visible.width > 0 && visible.height > 0) {
                    x = visible.x;
                    y = visible.y;
                    h = 10;
                }
            }
        }

        // point is a single shared scratch field reused by this method and getLocationOffset.
        point.x = x;
        point.y = y;

        docView.gadgetToPanel(point);
        SwingUtilities.convertPointToScreen(point, docView.getPanel());

        return new Rectangle(point.x, point.y, w, h);
    }

    // Called from InputContext.dispatchEvent().
    public TextHitInfo getLocationOffset(int x, int y)
    {
        if (area == null)
            return null;

         // A TextHitInfo giving the offset within the composed text; 
         // null if the given point does not correspond to a position 
         // within the composed text.

        point.x = x;
        point.y = y;

        // Reverses the mapping done in getTextLocation: screen to panel to gadget, then gadget to
        // layout coordinates.
        SwingUtilities.convertPointFromScreen(point, docView.getPanel());
        docView.panelToGadget(point);

        if (point.x >= area.x && point.x < area.x + area.width &&
            point.y >= area.y && point.y < area.y + area.height) {
            point.x -= area.x + ComposeArea.PAD;
            point.y -= area.y + ComposeArea.PAD + composedTextLayout.getAscent();

            return composedTextLayout.hitTestChar(point.x, point.y);
        }

        return null;
    }

    // Called from InputContext.dispatchEvent().
    public int getInsertPositionOffset()
    {
        // The offset is taken within the dot's text node, not the whole document; it is 0 when
        // there is no mark manager or no dot.
        int offset = 0;
        
        MarkManager markManager = docView.getMarkManager();
        if (markManager != null) {
            TextLocation dot = markManager.getDot(); 
            if (dot != null)
                offset = dot.getOffset();
        }

        return offset;
    }

    // Called from InputContext.dispatchEvent(). Returns the whole text of
    // the text node containing the dot.
    public AttributedCharacterIterator getCommittedText(
        int beginIndex, int endIndex, 
        AttributedCharacterIterator.Attribute[] attributes)
    {
        // beginIndex, endIndex and attributes are not consulted; an empty string is returned when
        // no dot exists.
        String committed = "";
        
        MarkManager markManager = docView.getMarkManager();
        if (markManager != null) {
            TextLocation dot = markManager.getDot(); 
            if (dot != null) {
                TextNode textNode = dot.getTextNode();
                committed = textNode.getText();
            }
        }

        return new AttributedString(committed).getIterator();
    }

    // Called from InputContext.dispatchEvent().
    public int getCommittedTextLength()
    {
        int length = 0;

        // The length of the text node containing the dot is returned.

        MarkManager markManager = docView.getMarkManager();
        if (markManager != null) {
            TextLocation dot = markManager.getDot();
            
            if (dot != null) {
                TextNode textNode = dot.getTextNode();
                length = textNode.getTextLength();
            }
        }

        return length;
    }

    // Called from InputContext.dispatchEvent().
    public AttributedCharacterIterator cancelLatestCommittedText(
        AttributedCharacterIterator.Attribute[] attributes)
    {
        // Nothing is ever canceled in this implementation.

        return null;
    }

    public AttributedCharacterIterator getSelectedText(
        AttributedCharacterIterator.Attribute[] attributes)
    {
        // An empty iterator is returned for a node selection, a selection spanning two text nodes,
        // or an empty selection.
        String selectedText = "";

        MarkManager markManager = docView.getMarkManager();

        if (markManager != null &&
            markManager.getSelected() == null) { // No node selection.
            TextLocation dot = markManager.getDot();
            TextLocation mark = markManager.getMark();

            if (dot != null && mark != null) {
                // Only a selection within a single text node is returned.
                TextNode mtn = mark.getTextNode();
                int mo = mark.getOffset();
                TextNode dtn = dot.getTextNode();
                int dof = dot.getOffset();
                
                if (mtn == dtn && mo != dof) {
                    // Orders the two offsets so substring gets begin before end, whichever way the
                    // selection was made.
                    if (mo > dof) {
                        int t = dof;
                        dof = mo;
                        mo = t;
                    }

                    selectedText = dtn.getText();
                    selectedText = selectedText.substring(mo, dof);
                }
            }
        }

        return new AttributedString(selectedText).getIterator();
    }

    // DocumentListener --------------------------------------------------------

    public void editStarted(EditEvent event, int listenerIndex)
    {
        // Each batch starts with no pending cancel, so only changes inside this batch can cancel
        // the composition.
        batchEditing = true;
        cancelCompose = false;
    }

    public void editCompleted(EditEvent event, int listenerIndex)
    {
        batchEditing = false;

        // A cancel requested during the batch runs once, after the whole edit has finished.
        if (cancelCompose) {
            cancelCompose = false;
            cancelCompose();
        }
    }
    
    public void treeChanged(TreeEvent event, int listenerIndex)
    {
        documentChanged();
    }

    public void attributeChanged(AttributeEvent event, int listenerIndex)
    {
        documentChanged();
    }

    public void processingInstructionChanged(
        ProcessingInstructionEvent event, int listenerIndex)
    {
        documentChanged();
    }

    public void elementNameChanged(ElementNameEvent event, int listenerIndex)
    {
        documentChanged();
    }

    public void textChanged(TextEvent event, int listenerIndex)
    {
        documentChanged();
    }

    public void inclusionUpdated(InclusionUpdatedEvent event, int listenerIndex)
    {
        documentChanged();
    }

    public void eventHappened(DocumentEvent event, int listenerIndex)
    {
        // Other events are ignored.
    }

    /**
     * Changes caused by our own insertion are ignored. Others cancel the composition now, or after
     * the batch if one is in progress.
     */
    protected void documentChanged()
    {
        if (area != null && !insertingText) {
            if (batchEditing)
                cancelCompose = true;
            else
                cancelCompose();
        }
    }

    protected void cancelCompose()
    {
        if (area != null) {
	    // Set before endComposition so any text the input method commits in response is ignored by
	    // inputMethodTextChanged.
	    cancelingCompose = true;
            
            System.err.println("!!!cancelingCompose");
	    InputContext ic  = docView.getPanel().getInputContext();
	    // endComposition asks the input method to finish. The compose state is cleared only when
	    // the timer fires, by a null event to inputMethodTextChanged.
	    ic.endComposition();

            // Clear the compose state after a short delay.
            Timer timer = new Timer(100, new ActionListener() {
                    public void actionPerformed(ActionEvent e)
                    {
                        inputMethodTextChanged(null);
                    }
                });
            // A single 100 ms shot. Swing runs it on the event dispatch thread, where it resets
            // cancelingCompose, clears the text and repaints the old box.
            timer.setRepeats(false);
            timer.start();
        }
    }

    // MarkChangeListener ------------------------------------------------------

    public void markChanged(MarkChangeEvent event)
    {
        // A change of the dot/mark also ends the composition.

        if (area != null && !insertingText) {
            // Skipped while insertingText is set, because our own insertString moves the dot and
            // must not end the composition.
            cancelCompose();
        }
    }

    // -------------------------------------------------------------------------

    private Point point = new Point();
}
