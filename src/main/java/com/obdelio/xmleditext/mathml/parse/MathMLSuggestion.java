/*
 * Shows a menu item that, when no element is given, displays one of two fixed icon-and-message
 * pairs; otherwise it renders the element as an image above its indented XML source. The
 * constructor builds the preview through createPreview and splits the serialized source into
 * lines. getPreferredSize and paintSuggestion lay out the same stack: a bordered, centred image,
 * then one text row per source line, both sized through the shared insets field. Icons, selection
 * colors and the image toolkit are static caches filled lazily and shared by every instance. A
 * null sourceLines, as left by the no-element path, makes sizing and painting fall back to plain
 * JMenuItem behavior.
 */
package com.obdelio.xmleditext.mathml.parse;

import com.obdelio.util.StringUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.save.DocumentIndenter;
import com.obdelio.xmledit.gadget.PaintUtil;
import com.obdelio.xmleditext.mathml.Constants;
import com.obdelio.xmleditext.mathml.imgtk.MathMLImageToolkit;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.io.IOException;
import java.io.StringWriter;

import javax.swing.ImageIcon;
import javax.swing.JList;
import javax.swing.JMenuItem;

/**
 * A menu-item-style suggestion: shows an image preview on top of the
 * XML source of a MathML element.
 */
final class MathMLSuggestion extends JMenuItem
{
    /**
     * With a null element only an icon and a message are set, and cannotParse chooses which pair;
     * sourceLines stays null, so the inherited sizing and painting apply.
     */
    public MathMLSuggestion(Element element, boolean cannotParse)
    {
        if (element == null) {
            // Both icons are loaded together on first need, so testing one of them covers the
            // other.
            if (cannotParseIcon == null) {
                cannotParseIcon =
                    new ImageIcon(MathMLSuggestion.class.getResource("cannotParse.png"));
                noSuggestionIcon =
                    new ImageIcon(MathMLSuggestion.class.getResource("noSuggestion.png"));
            }

            if (cannotParse) {
                setIcon(cannotParseIcon);
                setText(Msg.msg("cannotParse"));
            } else {
                setIcon(noSuggestionIcon);
                setText(Msg.msg("noSuggestion"));
            }
        } else {
            // Selection colors are fetched once and shared by all instances.
            if (selectionBackground == null) {
                // A throwaway JList supplies the look-and-feel selection colors used while the
                // item is armed.
                JList list = new JList();
                selectionBackground = list.getSelectionBackground();
                selectionForeground = list.getSelectionForeground();
            }

            // Two points smaller than the current font but never below 10, e.g. size 12 gives 10
            // and size 11 also gives 10.
            Font font = getFont();
            setFont(
                new Font("Monospaced", Font.PLAIN, Math.max(10, font.getSize()-2))
            );

            // May be null if rendering failed; layout and painting then skip the image.
            preview = createPreview(element);

            StringWriter writer = new StringWriter();
            // The MathML namespace gets the empty prefix so elements print unprefixed; on an
            // IOException, whatever text was already written is still split and used.
            try {
                DocumentIndenter indenter = new DocumentIndenter(writer);
                indenter.setAddOpenLines(false);
                indenter.setFavorInteroperability(false);
                indenter.setPrefixPreferences(
                    new PrefixEntry[] {
                        new PrefixEntry("", Namespace.MATHML)
                    }
                );
                indenter.write(element);
            } catch (IOException ignored) {}
            // Remove xmlns attributes.
            sourceLines = StringUtil.split(
                writer.toString()
                    .replaceAll("\\s*xmlns[^=\\s]*=\"[^\"]*\"", ""),
                '\n');
        }
    }

    /**
     * Wraps the element in a fresh math root with display="block" and renders that document. Any
     * Throwable yields null, and the finally block detaches the element from the temporary root in
     * every case.
     */
    private static Image createPreview(Element element)
    {
        if (imageToolkit == null) {
            imageToolkit = new MathMLImageToolkit();
        }

        Image image;
        Document document = new Document();

        Element mathElement = new Element(Constants.MATH);
        mathElement.putAttribute(
            Name.get(Namespace.NONE, "display"), "block");
        document.appendChild(mathElement);
        mathElement.appendChild(element);

        try {
            image = imageToolkit.doCreateImage(document, null, false);
        } catch (Throwable ex) {
            image = null;
        } finally {
            mathElement.removeChild(element);
        }

        return image;
    }

    @Override
    public Dimension getPreferredSize()
    {
        if (sourceLines == null) {
            return super.getPreferredSize();
        }

        int width = 0;
        int height = 0;

        // Width is the widest of the bordered image and each line, and height stacks them; e.g. a
        // 100x40 image plus three 14-pixel lines of widths 80, 120 and 90 gives 120 by 84 before
        // insets.
        if (preview != null) {
            width = preview.getWidth(null) + 2; // 1-pixel border
            height = preview.getHeight(null) + 2;
        }

        FontMetrics fontMetrics = getFontMetrics(getFont());
        int lineHeight = fontMetrics.getHeight();

        for (String line : sourceLines) {
            width = Math.max(width, fontMetrics.stringWidth(line));
            height += lineHeight;
        }

        // Reuses the insets field, which is overwritten on each call rather than allocated.
        getInsetsAndPadding(/*in-out*/insets);
        return new Dimension(
            width + insets.left + insets.right,
            height + insets.top + insets.bottom);
    }

    /**
     * getInsets(Insets) overwrites the previous values, so repeated calls add PADDING only once
     * per side.
     */
    private void getInsetsAndPadding(/*out*/Insets insets)
    {
        getInsets(insets);
        insets.top    += PADDING;
        insets.bottom += PADDING;
        insets.left   += PADDING;
        insets.right  += PADDING;
    }

    /**
     * Minimum and maximum equal the preferred size, keeping the item at its natural size in any
     * layout.
     */
    @Override
    public Dimension getMinimumSize()
    {
        return getPreferredSize();
    }

    @Override
    public Dimension getMaximumSize()
    {
        return getPreferredSize();
    }

    @Override
    protected void paintComponent(Graphics g)
    {
        if (sourceLines == null) {
            super.paintComponent(g);
            return;
        }

        // Painting on a copy keeps the color, font and text-rendering changes from leaking into
        // the caller's Graphics.
        Graphics g2 = g.create();
        paintSuggestion(g2);
        g2.dispose();
    }

    private void paintSuggestion(Graphics g)
    {
        Color fg;
        Color bg;

        // An armed item always uses the selection colors; a non-opaque unarmed one leaves its
        // background unpainted.
        if (isOpaque()) {
            if (isArmed()) {
                fg = selectionForeground;
                bg = selectionBackground;
            } else {
                fg = getForeground();
                bg = getBackground();
            }
        } else {
            if (isArmed()) {
                fg = selectionForeground;
                bg = selectionBackground;
            } else {
                fg = getForeground();
                bg = null;
            }
        }

        int width = getWidth();
        int height = getHeight();

        if (bg != null) {
            g.setColor(bg);
            g.fillRect(0, 0, width, height);
        }

        getInsetsAndPadding(/*in-out*/insets);
        int left = insets.left;
        int top = insets.top;
        int wid = width - left - insets.right;
        int hgt = height - top - insets.bottom;

        int xpix = left;
        int ypix = top;

        if (preview != null) {
            int imgWid = preview.getWidth(null) + 2; // 1-pixel border
            int imgHgt = preview.getHeight(null) + 2;

            // Centres the bordered image in the content width; the image sits one pixel inside its
            // gray frame.
            int imgX = left + ((wid - imgWid) / 2);
            g.drawImage(preview, imgX+1, ypix+1, null);
            g.setColor(Color.gray);
            g.drawRect(imgX, ypix, imgWid-1, imgHgt-1);

            xpix = left;
            ypix += imgHgt;
        }

        PaintUtil.configureTextRendering(g);
        int lineHeight = g.getFontMetrics().getHeight();

        // Baseline of the first source line.
        ypix += lineHeight;

        g.setColor(fg);
        g.setFont(getFont());

        // drawString takes a baseline, so the first row is already one line height below the image
        // and each row advances by another.
        for (String line : sourceLines) {
            g.drawString(line, xpix, ypix);
            ypix += lineHeight;
        }
    }

    // --------------------------------------------------------------

    private Image preview;
    private String[] sourceLines;
    /**
     * Scratch insets shared by sizing and painting, refilled before each use.
     */
    private Insets insets = new Insets(0, 0, 0, 0);

    /**
     * Extra pixels added on every side beyond the component's border insets.
     */
    private static final int PADDING = 2;

    /**
     * Set only once, on the first construction with a non-null element.
     */
    private static Color selectionBackground;
    private static Color selectionForeground;

    private static ImageIcon cannotParseIcon;
    private static ImageIcon noSuggestionIcon;

    /**
     * Created on the first preview and reused for all later previews.
     */
    private static MathMLImageToolkit imageToolkit;
}
