/*
 * Renders the image shown by a form gadget, and stands in for that image when rendering fails. The
 * image comes from an explicit source URL when one is set. Otherwise it reads the element's text,
 * or the edited attribute's value, according to a data type code: 1 parses a URL, 2 decodes hex, 3
 * decodes base64, and 4 treats the element itself as the image. When the code is unset, it is
 * resolved lazily from the schema. renderImage wraps the loading and catches every error: a
 * failure produces a generated fallback showing an icon and the error message, and an empty value
 * produces an icon labeled with the guessed format. A fallback image set by the caller, marked in
 * the inherited flags, takes precedence over both generated ones.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doctype.DataType;
import com.obdelio.xmledit.doctype.DocumentTypeUtil;
import com.obdelio.xmledit.imagetoolkit.ImageToolkits;
import com.obdelio.xmledit.styledgadget.AbstractImageViewport;
import com.obdelio.xmledit.styledgadget.Icon;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.xmledit.util.StringUtil;
import com.obdelio.xmledit.util.URLPathUtil;
import com.obdelio.xmledit.view.ElementView;
import com.obdelio.xmledit.view.NodeView;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xsd.datatype.AnyURIType;
import com.obdelio.xmledit.xsd.datatype.Base16;
import com.obdelio.xmledit.xsd.datatype.Base64;
import com.obdelio.xmledit.xsd.datatype.Base64BinaryType;
import com.obdelio.xmledit.xsd.datatype.HexBinaryType;
import com.obdelio.xmledit.xsd.datatype.InvalidDataException;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.zip.GZIPInputStream;

/**
 * ViewProvider for {@link com.obdelio.xmledit.form.ImageViewport ImageViewport}.
 */
public class ImageViewportVP extends AbstractImageViewport
        implements ImageDataTypes, StyledElementViewPart {

    protected StyledElementView view;
    /**
     * Stored as a byte, so getRole returns the constructor's role only for values from -128 to
     * 127.
     */
    protected byte role;

    protected URL source; // Interpreted as an URL to an image file name.
    // When source == null, use attributeName and dataType below.
    protected Name attributeName;
    /**
     * Holds codes 1 to 4 as set from the data-type property; any other value, including the
     * initial 0, means unresolved and triggers inference in dataType().
     */
    protected int dataType;

    /**
     * Holds either the caller's image, when FLAG_FALLBACK_IMAGE is set, or an image generated
     * after a render that produced nothing.
     */
    protected java.awt.Image fallbackImage;

    /**
     * Both bits are stored in the flags word inherited from the superclass, alongside whatever
     * bits the superclass keeps there.
     */
    protected static final int FLAG_GZIP = 0x08;

    protected static final int FLAG_FALLBACK_IMAGE = 0x10;

    /**
     * Constructs an ImageViewportVP.
     * 
     * @param style
     *            the style for the gadget.
     * @param view
     *            the ElementView which owns the part.
     * @param role
     *            the role of the part in <em>view</em>.
     */
    public ImageViewportVP(Style style, StyledElementView view, int role) {
        super(style);

        source = null;
        attributeName = null;
        dataType = 0;

        fallbackImage = null;

        this.view = view;
        this.role = (byte) role;
    }

    //////////

    public NodeView getView() {
        return view;
    }

    public ElementView getElementView() {
        return view;
    }

    public StyledElementView getStyledElementView() {
        return view;
    }

    public int getRole() {
        return role;
    }

    //////////

    public void detachingViewFromModel(Document doc, int event) {
        // irrelevant
    }

    //////////////////////////////////////////////////////////////////////

    public void setImageSource(URL source) {
        this.source = source;
    }

    public URL getImageSource() {
        return source;
    }

    public void setEditedAttribute(Name attribute) {
        this.attributeName = attribute;
    }

    public Name getEditedAttribute() {
        return attributeName;
    }

    public void setDataType(int type) {
        dataType = type;
    }

    public int getDataType() {
        return dataType;
    }

    /**
     * Only records the flag; doRenderImage decides whether to decompress by inspecting the decoded
     * bytes.
     */
    public void setGzip(boolean b) {
        if (b) {
            flags |= FLAG_GZIP;
        } else {
            flags &= ~FLAG_GZIP;
        }
    }

    public boolean isGzip() {
        return (flags & FLAG_GZIP) != 0;
    }

    /**
     * Setting null clears the flag, which lets renderImage generate its own fallbacks again; the
     * field itself is nulled as well.
     */
    public void setFallbackImage(java.awt.Image image) {
        if (image == null) {
            flags &= ~FLAG_FALLBACK_IMAGE;
        } else {
            flags |= FLAG_FALLBACK_IMAGE;
        }

        this.fallbackImage = image;
    }

    public java.awt.Image getFallbackImage() {
        // Generated fallbacks are hidden here; only fallbackImage() returns them.
        return ((flags & FLAG_FALLBACK_IMAGE) != 0) ? fallbackImage : null;
    }

    //////////

    protected boolean isInline() {
        return view.isInlineView();
    }

    /**
     * Catches everything, including errors, and turns it into a message. A null result with no
     * exception, such as a missing attribute, yields the format placeholder instead of the error
     * image.
     */
    protected java.awt.Image renderImage(double viewportWidth, int viewportWidthType,
            double viewportHeight, int viewportHeightType,
            boolean preserveAspectRatio, boolean smooth) throws Exception {
        java.awt.Image result = null;
        String reason = null;

        try {
            result = doRenderImage(viewportWidth, viewportWidthType,
                    viewportHeight, viewportHeightType, preserveAspectRatio,
                    smooth);

        } catch (Throwable e) {
            reason = MiscUtil.reason(e);
        }

        if (result == null) {
            setDynamicFallbackImage(reason);
        } else {
            unsetDynamicFallbackImage();
        }

        return result;
    }

    private java.awt.Image doRenderImage(double viewportWidth, int viewportWidthType,
            double viewportHeight, int viewportHeightType,
            boolean preserveAspectRatio, boolean smooth) throws Exception {
        if (source != null) {
            // Has priority over everything else.
            return ImageToolkits.createImage(source, viewportWidth,
                    viewportWidthType, viewportHeight, viewportHeightType,
                    preserveAspectRatio, smooth, -1.0);
        }

        Element element = view.getElement();

        // Calls dataType() rather than reading the field, so an unset code is inferred first; if
        // inference fails, the default branch throws.
        switch (dataType()) {
        case 1: {
            URL imageURL = null;

            // Reads the attribute when one is configured, otherwise the element text; a null value
            // skips to the final null return.
            String s = (attributeName != null) ? element.getAttribute(attributeName)
                    : element.getText();
            if (s != null) {
                s = s.trim();

                try {
                    // Relative references are resolved against the element's location URL; text
                    // that cannot form a URL becomes a render error with a localized message.
                    imageURL = new URL(element.getLocation(), s);
                } catch (MalformedURLException e) {
                    throw new RuntimeException(Msg.msg("IV.notAnURL", s));
                }
            }

            if (imageURL != null) {
                return ImageToolkits.createImage(imageURL, viewportWidth,
                        viewportWidthType, viewportHeight, viewportHeightType,
                        preserveAspectRatio, smooth, -1.0);
            }

            break;
        }

        case 2:
        case 3: {
            byte[] imageData = null;

            String s = (attributeName != null) ? element.getAttribute(attributeName)
                    : element.getText();
            if (s != null) {
                try {
                    // Code 3 is base64 and code 2 is hex; both decoders report bad input as
                    // InvalidDataException, which is rethrown with a localized message.
                    if (dataType == 3) {
                        imageData = Base64.decode(s);
                    } else {
                        imageData = Base16.decode(s);
                    }
                } catch (InvalidDataException e) {
                    throw new RuntimeException(
                            Msg.msg("IV.cannotDecode", MiscUtil.reason(e)));
                }

                // Compressed payloads are detected from the decoded bytes themselves, independent
                // of the gzip flag.
                if (FileUtil.isGzipped(imageData)) {
                    try {
                        imageData = unzipBytes(imageData);
                    } catch (IOException e) {
                        throw new RuntimeException(
                                Msg.msg("IV.cannotUngzip", MiscUtil.reason(e)));
                    }
                }
            }

            if (imageData != null) {
                // imageData may not be a valid image: it may be
                // corrupted.
                return ImageToolkits.createImage(imageData, element.getLocation(),
                        viewportWidth, viewportWidthType,
                        viewportHeight, viewportHeightType,
                        preserveAspectRatio, smooth, -1.0);
            }

            break;
        }

        case 4: {
            // An inline image cannot come from an attribute, so an attribute combined with code 4
            // is rejected.
            if (attributeName != null) {
                throw new RuntimeException(
                        Msg.msg("IV.inconsistentSpec"));
            }

            // The element itself contains the image.
            return ImageToolkits.createImage(element, viewportWidth,
                    viewportWidthType, viewportHeight, viewportHeightType,
                    preserveAspectRatio, smooth, -1.0);
        }

        default:
            throw new RuntimeException(Msg.msg("IV.noDataType"));
        }

        // Reached from the URL and binary cases when the text or attribute is absent.
        return null;
    }

    /**
     * Caches the inferred code in the field; when inference fails, the field stays out of range
     * and inference is retried on the next call.
     */
    protected int dataType() {
        if (dataType < 1 || dataType > 4) {
            dataType = checkImageDataType(dataType, view.getElement(),
                    attributeName);
        }

        return dataType;
    }

    /**
     * Leaves codes 1 to 4 untouched. Otherwise it maps the schema datatype found for the element
     * and attribute to a code. With no schema type and no attribute, it picks 4, the element
     * itself. A known type of another kind, or no type with an attribute, returns the input
     * unchanged.
     */
    public static final int checkImageDataType(int dataType, Element element,
            Name attribute) {
        if (dataType < 1 || dataType > 4) {
            // Try a bit harder.
            DataType type = DocumentTypeUtil.getDataType(element, attribute);
            if (type != null) {
                if (type instanceof AnyURIType) {
                    dataType = 1;

                } else if (type instanceof Base64BinaryType) {
                    dataType = 3;

                } else if (type instanceof HexBinaryType) {
                    dataType = 2;
                }

            } else if (attribute == null) {
                dataType = 4;
            }
        }

        return dataType;
    }

    /**
     * Decompresses fully into memory; a stream that is not valid gzip raises IOException, which
     * the caller turns into a render error.
     */
    private static final byte[] unzipBytes(byte[] in) throws IOException {
        GZIPInputStream gzIn = new GZIPInputStream(new ByteArrayInputStream(in));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FileUtil.copy(gzIn, out);

        return out.toByteArray();
    }

    /**
     * Does nothing when the caller supplied a fallback image. With a message, it draws the
     * no-image icon followed by the wrapped red error text; without one, it draws the image icon
     * with a blue label naming the expected format.
     */
    private void setDynamicFallbackImage(String message) {
        if ((flags & FLAG_FALLBACK_IMAGE) != 0) {
            return;
        }

        if (message != null) {
            // "No image" icon.
            java.awt.Image imageIcon = Icon.get("no-image");
            int imageIconWidth = imageIcon.getWidth(null);
            int imageIconHeight = imageIcon.getHeight(null);

            int width = imageIconWidth;
            int height = imageIconHeight;

            Font font = new Font("SansSerif", Font.PLAIN, 10);
            FontMetrics fontMetrics = getFontMetrics(font);

            // Message.
            String[] lines = wordWrap(Msg.msg("IV.cannotRender", message),
                    40 /* arbitrary long lines */);

            int maxTextWidth = 0;
            int lineWidth;

            for (int k = 0; k < lines.length; ++k) {
                lineWidth = fontMetrics.stringWidth(lines[k]);
                if (lineWidth > maxTextWidth) {
                    maxTextWidth = lineWidth;
                }
            }

            // Text starts 5 pixels right of the icon, and height is the taller of the icon and the
            // text block; for example, a 32-pixel icon and three 13-pixel lines give a height of
            // 39.
            width += 5 + maxTextWidth;
            height = Math.max(height,
                    lines.length * fontMetrics.getHeight());

            fallbackImage = new BufferedImage(width, height,
                    BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2 = (Graphics2D) fallbackImage.getGraphics();

            g2.drawImage(imageIcon, 0, 0, null);

            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setFont(font);
            g2.setColor(Color.red);

            int x = imageIconWidth + 5;
            int y = 0;

            int leading = fontMetrics.getHeight();
            // The first baseline is one line height minus the descent, so the first line's ascent
            // fits inside the top of the image.
            y += leading - fontMetrics.getDescent();

            for (int k = 0; k < lines.length; ++k) {
                g2.drawString(lines[k], x, y);
                y += leading;
            }

            g2.dispose();

            return;
        }

        String format = null;

        // The label is the extension of the source URL, of the referenced URL text for code 1, or
        // svg for code 4 when the element's local name ends with svg; other codes get no guess.
        if (source != null) {
            format = URLPathUtil.extension(source.toExternalForm());

        } else {
            Element element = view.getElement();
            switch (dataType) {
            case 1:
                String s = (attributeName != null) ? element
                        .getAttribute(attributeName) : element.getText();
                if (s != null) {
                    format = URLPathUtil.extension(s.trim());
                }
                break;

            case 4:
                if (element.getLocalName().endsWith("svg")) {
                    format = "svg";
                }
                break;
            }
        }

        // An empty extension falls back to the localized unknown-format text; any extension found
        // is upper-cased, so png becomes PNG.
        if (format == null || format.length() == 0) {
            format = Msg.msg("IV.unknownFormat");
        } else {
            format = format.toUpperCase();
        }

        java.awt.Image imageIcon = Icon.get("image");
        int imageIconWidth = imageIcon.getWidth(null);
        int imageIconHeight = imageIcon.getHeight(null);

        int height = imageIconHeight;

        Font font = new Font("SansSerif", Font.BOLD | Font.ITALIC, 12);
        FontMetrics fontMetrics = getFontMetrics(font);

        // Not that much more to the right.
        int formatWidth = fontMetrics.stringWidth(format);
        // The label overlaps the right half of the icon: with a 32-pixel icon and a 20-pixel
        // label, the image is 36 wide and the label starts at x 16.
        int width = imageIconWidth / 2 + formatWidth;
        height = Math.max(height, imageIconHeight / 8 /*arbitrary*/
                + fontMetrics.getAscent() + fontMetrics.getDescent());

        fallbackImage = new BufferedImage(width, height,
                BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = (Graphics2D) fallbackImage.getGraphics();

        // The icon sits on the bottom edge, so any extra height needed by the text appears above
        // it.
        g2.drawImage(imageIcon, 0, height - imageIconHeight, null);

        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setFont(font);
        g2.setColor(Color.blue);

        int x = width - formatWidth;
        // The label's descent ends an eighth of the icon height above the bottom, matching the
        // extra room added to the height.
        int y = height - imageIconHeight / 8 /*arbitrary*/;
        y -= fontMetrics.getDescent();

        g2.drawString(format, x, y);
        g2.dispose();
    }

    /**
     * Greedy word wrap. Each newline-separated paragraph is trimmed and split on whitespace, and a
     * word starts a new line when adding it would exceed the limit. The joining space is not
     * counted, so a 34-character line plus a 6-character word becomes 41 characters. A single word
     * longer than the limit stays whole on its own line, and a blank paragraph yields an empty
     * line.
     */
    private static final String[] wordWrap(String s, int maxCharsPerLine) {
        ArrayList lines = new ArrayList();

        String[] paragraphs = StringUtil.split(s, '\n');

        for (int k = 0; k < paragraphs.length; ++k) {
            String p = paragraphs[k].trim();

            if (p.length() == 0) {
                lines.add("");
                continue;
            }

            StringBuffer line = new StringBuffer();
            StringTokenizer st = new StringTokenizer(p);

            while (st.hasMoreTokens()) {
                String word = st.nextToken();
                int length = line.length();

                if (length > 0 && length + word.length() > maxCharsPerLine) {
                    lines.add(line.toString());
                    line = new StringBuffer();
                    length = 0;
                }

                if (length > 0) {
                    line.append(' ');
                }

                line.append(word);
            }

            if (line.length() > 0) {
                lines.add(line.toString());
            }
        }

        String[] result = new String[lines.size()];
        lines.toArray(result);

        return result;
    }

    /**
     * Drops only a generated fallback; a caller-supplied image, flagged by FLAG_FALLBACK_IMAGE, is
     * kept.
     */
    private void unsetDynamicFallbackImage() {
        if ((flags & FLAG_FALLBACK_IMAGE) != 0) {
            return;
        }

        fallbackImage = null;
    }

    /**
     * Unlike getFallbackImage, this also returns generated fallbacks.
     */
    protected java.awt.Image fallbackImage() {
        return fallbackImage;
    }
}
