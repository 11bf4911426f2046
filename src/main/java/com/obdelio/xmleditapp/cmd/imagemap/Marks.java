package com.obdelio.xmleditapp.cmd.imagemap;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.ShowStatus;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.Base64;
import com.obdelio.util.FileUtil;
import com.obdelio.util.ObjectUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xmledit.imagetoolkit.ImageToolkits;
import com.obdelio.xmleditapp.vdrive.dialog.FileTransfer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public final class Marks implements Cloneable {
    public URL originalImageURL;

    /**
     * If not null, then it is the attribute which references the image.
     */
    public Attribute imageAttribute;

    /**
     * When not null, then actually shows numbers in areas.
     */
    public Position numberPosition;
    public Color numberTextColor;
    public Color numberBackgroundColor;
    public int numberFontSize;
    public int startNumber;

    /**
     * When not null, then actually draws outlines of areas.
     */
    public LineWidth shapeLineWidth;
    public Color shapeLineColor;
    public boolean shapeDashedLine;

    /**
     * Constructor.
     */
    public Marks() {
        clear();
    }

    public void clear() {
        originalImageURL = null;
        imageAttribute = null;

        numberPosition = null;
        numberTextColor = Color.WHITE;
        numberBackgroundColor = Color.BLACK;
        numberFontSize = 10;
        startNumber = 1;

        shapeLineWidth = null;
        shapeLineColor = Color.RED;
        shapeDashedLine = false;
    }

    public Marks copy() {
        Marks m = null;

        try {
            m = (Marks) clone();
        } catch (CloneNotSupportedException e) {
            ;
        }

        return m;
    }

    public boolean equals(Object other) {
        if (other != null && other instanceof Marks) {
            Marks m = (Marks) other;
            return (ObjectUtil.equals(originalImageURL, m.originalImageURL) &&
                    sameAttribute(imageAttribute, m.imageAttribute) &&
                    sameMarks(m));
        } else {
            return false;
        }
    }

    private boolean sameAttribute(Attribute a1, Attribute a2) {
        if (a1 == null && a2 == null) {
            return true;
        } else if (a1 != null && a2 != null) {
            return (a1.element == a2.element &&
                    a1.name == a2.name &&
                    ObjectUtil.equals(a1.value, a2.value));
        } else {
            return false;
        }
    }

    public boolean sameMarks(Marks other) {
        return numberPosition == other.numberPosition &&
            ObjectUtil.equals(numberTextColor, other.numberTextColor) &&
            ObjectUtil.equals(numberBackgroundColor, other.numberBackgroundColor) &&
            numberFontSize == other.numberFontSize &&
            startNumber == other.startNumber &&
            shapeLineWidth == other.shapeLineWidth &&
            ObjectUtil.equals(shapeLineColor, other.shapeLineColor) &&
            shapeDashedLine == other.shapeDashedLine;
    }

    public static final int MIN_FONT_SIZE = 6;
    public static final int MAX_FONT_SIZE = 18;

    // -------------------------------------------------------------------------
    // Misc
    // -------------------------------------------------------------------------

    /**
     * Parse the attribute which references the image.
     */
    public URL parse(Attribute at) throws RuntimeException {
        clear();

        URL url = null;

        if (at.value != null) {
            at.value = at.value.trim();
            if (at.value.length() > 0) {
                try {
                    url = URLUtil.createURL(at.element.getBaseURL(), at.value);
                } catch (MalformedURLException e) {
                    ;
                }
            }
        }

        if (url == null) {
            throw new RuntimeException(Msg.msg("notAnURL", at.value));
        }

        // Silently ignore any fragment in url.
        if (url.getRef() != null) {
            url = URLUtil.setRawFragment(url, null);
        }

        originalImageURL = url;
        imageAttribute = at;

        String path = URLUtil.getBaseName(url);

        if (path != null && path.endsWith(MARKED_SUFFIX)) {
            String name = path.substring(0, path.length()-MARKED_SUFFIX.length());

            try {
                URL u = URLUtil.createURL(url, name);
                parseOptions(url);
                originalImageURL = u;
            } catch (Exception e) {
                clear();
            }
        }

        if (originalImageURL != null && getImageMIMEType(originalImageURL) == null) {
            // The image must later be written out as an embedded image, so it
            // should be in one of the formats listed in MIME_TYPE_MAP.
            clear();
        }

        if (originalImageURL != null && !URLUtil.exists(originalImageURL)) {
            clear();
        }

        return (originalImageURL != null ? originalImageURL : url);
    }

    private void parseOptions(URL markedURL) throws Exception {
        String comment = loadOptions(markedURL);

        if (comment == null) {
            throw new RuntimeException("cannot parse options comment from '" +
                                       markedURL + "'");
        }

        parseOptions(comment);
    }

    private static String loadOptions(URL markedURL) throws IOException {
        String comment = null;

        LineNumberReader in = new LineNumberReader(new InputStreamReader(
                                   URLUtil.openStreamNoCache(markedURL), "UTF-8"));

        try {
            for (int nlines = 0; nlines < 10; ++nlines) {
                String line = in.readLine();
                if (line == null) {
                    break;
                }

                line = line.trim();
                if (line.startsWith(OPTIONS_COMMENT_START) && line.endsWith("-->")) {
                    comment = line.substring(OPTIONS_COMMENT_START.length());
                    comment = comment.substring(0, comment.length()-3);
                    break;
                }
            }
        } finally {
            in.close();
        }

        return comment;
    }

    private void parseOptions(String options) throws RuntimeException {
        String[] attributes = ProcessingInstruction.parsePseudoAttributes(options);

        if (attributes == null) {
            throw new RuntimeException("'" + options + "', " +
                                       "malformed options comment");
        }

        for (int i = 0, end = attributes.length; i < end; i += 2) {
            String name = attributes[i];
            String value = attributes[i+1];

            if ("numberPosition".equals(name)) {
                numberPosition = Position.valueOf(Position.class, value);
            } else if ("numberTextColor".equals(name)) {
                numberTextColor = parseColor(value);
            } else if ("numberBackgroundColor".equals(name)) {
                numberBackgroundColor = parseColor(value);
            } else if ("numberFontSize".equals(name)) {
                numberFontSize = Integer.parseInt(value);
                if (numberFontSize < MIN_FONT_SIZE) {
                    numberFontSize = MIN_FONT_SIZE;
                } else if (numberFontSize > MAX_FONT_SIZE) {
                    numberFontSize = MAX_FONT_SIZE;
                }
            } else if ("startNumber".equals(name)) {
                startNumber = Integer.parseInt(value);
                if (startNumber < 0) {
                    startNumber = 0;
                } else if (startNumber > 999) {
                    startNumber = 999;
                }
            } else if ("shapeLineWidth".equals(name)) {
                shapeLineWidth = LineWidth.valueOf(LineWidth.class, value);
            } else if ("shapeLineColor".equals(name)) {
                shapeLineColor = parseColor(value);
            } else if ("shapeDashedLine".equals(name)) {
                shapeDashedLine = Boolean.parseBoolean(value);
            } else {
                throw new RuntimeException("'" + name + "', unknown option");
            }
        }
    }

    private static Color parseColor(String value) throws RuntimeException {
        Color color = AWTUtil.fromHexString(value);
        if (color == null) {
            throw new RuntimeException("'" + value + "', " +
                                       "unsupported color specification");
        }

        return color;
    }

    private static final String[][] MIME_TYPE_MAP;
    static {
        String map[][] = {
            // For use when writing out embedded images.
            { "image/gif", "gif" },
            { "image/jpeg", "jpeg", "jpg" },
            { "image/png", "png" },
            { "image/svg+xml", "svg", "svgz" }
        };

        MIME_TYPE_MAP = map;
    }

    // Return value: one of the above MIME types or null if url points to a
    // file type not listed above.
    private static String getImageMIMEType(URL url) {
        String path = URLUtil.getExtension(url);
        if (path != null) {
            path = path.toLowerCase();
            for (String[] mime : MIME_TYPE_MAP) {
                for (int t = 1; t < mime.length; ++t) {
                    if (path.equals(mime[t])) {
                        return mime[0];
                    }
                }
            }
        }

        return null;
    }

    // Sets associated imageAttribute when it changes; returns true in that
    // case and false otherwise, including when the save operation fails.
    // Upon return, savedImage[0] will be true when a marked image was saved.
    public boolean saveMarks(ImageMap imageMap, boolean savedImage[],
                             Component component) {
        savedImage[0] = false;

        if (imageAttribute == null) {
            return false;
        }

        String value = imageAttribute.value;

        if (numberPosition != null || shapeLineWidth != null) {
            if (countLiveAreas(imageMap) == 0) {
                Alert.showInfo(component, Msg.msg("noLiveAreas"));

                if (value.endsWith(MARKED_SUFFIX)) {
                    value = value.substring(0, value.length()-MARKED_SUFFIX.length());
                }
            } else {
                if (!value.endsWith(MARKED_SUFFIX)) {
                    value = value + MARKED_SUFFIX;
                }

                if (!saveMarkedImage(imageMap, value,
                                     imageAttribute.element.getBaseURL(),
                                     component)) {
                    return false;
                }

                savedImage[0] = true;
            }
        } else {
            if (value.endsWith(MARKED_SUFFIX)) {
                value = value.substring(0, value.length()-MARKED_SUFFIX.length());
            }
        }

        if (value.equals(imageAttribute.element.getAttribute(imageAttribute.name))) {
            return false;
        }

        imageAttribute.element.putAttribute(imageAttribute.name, value);
        return true;
    }

    private static int countLiveAreas(ImageMap imageMap) {
        int nareas = 0;
        ImageMap.Area areas[] = imageMap.areas;

        if (areas != null) {
            for (ImageMap.Area area : areas) {
                if (area.linkTarget != null) {
                    ++nareas;
                }
            }
        }

        return nareas;
    }

    private boolean saveMarkedImage(ImageMap imageMap, String value,
                                    URL baseURL, Component component) {
        URL url = null;
        try {
            url = URLUtil.createURL(baseURL, value);
        } catch (MalformedURLException e) {
            ;
        }

        if (url == null) {
            return false;
        }

        boolean success = false;

        ShowStatus.showStatus(component, Msg.msg("savingFile",
                                  URLUtil.toShortLabel(url, 40)));

        File file = URLUtil.urlToFile(url);
        if (file != null) {
            try {
                saveMarkedImage(imageMap, file);
                success = true;
            } catch (Exception e) {
                Alert.showError(component, Msg.msg("cannotSaveFile",
                                    file, ThrowableUtil.reason(e)));
            }
        } else {
            // Cannot save back to remote location directly => upload from a
            // temporary local file.
            File tmpFile = null;

            try {
                tmpFile = File.createTempFile("xxe", MARKED_SUFFIX);
                saveMarkedImage(imageMap, tmpFile);
                success = uploadMarkedImage(FileUtil.fileToURL(tmpFile),
                                            url, component);
            } catch (Exception e) {
                Alert.showError(component, Msg.msg("cannotSaveFile",
                                    tmpFile, ThrowableUtil.reason(e)));
            }

            if (tmpFile != null && tmpFile.isFile()) {
                tmpFile.delete();
            }
        }

        return success;
    }

    private void saveMarkedImage(ImageMap imageMap, File file) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        try {
            saveMarkedImage(imageMap, out);
        } finally {
            out.close();
        }
    }

    private static boolean uploadMarkedImage(URL src, URL dest,
                                             Component component) {
        FileTransfer transfer = new FileTransfer(src, dest, null, 0,
                                    FileTransfer.Label.UPLOAD);

        String error = transfer.execute(component, 1000, FileTransfer.LOG_NAME);
        if (error != null) {
            Alert.showError(component, error);
            return false;
        }

        return true;
    }

    private void saveMarkedImage(ImageMap imageMap,
                                 OutputStream out) throws Exception {
        // Generate the image with SVG markup.

        assert getImageMIMEType(originalImageURL) != null;

        int wh[] = ImageToolkits.getImageSize(originalImageURL, -1.0);
        if (wh == null || wh[0] <= 0 || wh[1] <= 0) {
            throw new RuntimeException("cannot determine the image size of '" + originalImageURL + "'");
        }
        final int width = wh[0];
        final int height = wh[1];

        OutputStreamWriter writer = new OutputStreamWriter(out, "UTF-8");

        // 1. Prolog.

        writer.write("<?xml version='1.0' encoding='UTF-8'?>\n");
        writer.write("<!--CREATED BY OBDELIO IMAGE MAP EDITOR. " +
                     "PLEASE DO NOT EDIT BY HAND!");
        writer.write(' ');
        writer.write(formatOptions());
        writer.write(" -->\n");

        // 2. SVG start tag.

        writer.write("<svg xmlns='http://www.w3.org/2000/svg' " +
                     "xmlns:xlink='http://www.w3.org/1999/xlink' version='1.1' " +
                     "width='" + width + "px' height='" + height + "px' " +
                     "viewBox='0 0 " + width + " " + height + "'" + ">\n");

        // 3. Image.

        writer.write("<image width='" + width + "' height='" + height + "' " +
                         "xlink:href='data:");
        writer.write(getImageMIMEType(originalImageURL));
        writer.write(";base64,");
        writer.flush();

        encodeImageData(originalImageURL, out);

        writer.write("'/>\n");

        // 4. Marks.

        // mapWidth,mapHeight = size of the image used by imageMap.
        final int mapWidth = imageMap.image.getWidth(null);
        final int mapHeight = imageMap.image.getHeight(null);

        double sx = 1.0;
        double sy = 1.0;
        boolean scaled = (mapWidth != width || mapHeight != height);
        if (scaled) {
            sx = (double) width / mapWidth;
            sy = (double) height / mapHeight;
        }

        int n = startNumber + countLiveAreas(imageMap) - 1;

        int fontSize = (int) Math.rint(numberFontSize / 96.0 * 72.0);
        if (fontSize < 4) {
            fontSize = 4;
        }

        // It is not a bug that we use a different set of units (pt vs px vs ...)
        // for width, height, font-size and stroke-width.
        writer.write("<g " +
                         "font-family='sans-serif' " +
                         "font-weight='bold' " +
                         "font-size='" + fontSize + "pt' " +
                         "fill='none' " +
                         "stroke='" + AWTUtil.toHexString(shapeLineColor) + "' " +
                         "stroke-width='" + toPixels(shapeLineWidth) + "' " +
                         "stroke-dasharray='" + (shapeDashedLine ? "5,5" : "none") + "'" + ">\n");

        ImageMap.Area areas[] = imageMap.areas; // Display in reverse order.
        for (int a = areas.length-1; a >= 0; --a) {
            ImageMap.Area area = areas[a];
            if (area.linkTarget != null) {
                Rectangle2D.Double r = null;

                switch (area.shape) {
                case RECTANGLE:
                    r = scale(((ImageMap.RectangleArea) area).rectangle, scaled, sx, sy);
                    if (shapeLineWidth != null) {
                        writer.write("<rect x='" + formatDouble(r.getX()) + "' " +
                                         "y='" + formatDouble(r.getY()) + "' " +
                                         "width='" + formatDouble(r.getWidth()) + "' " +
                                         "height='" + formatDouble(r.getHeight()) +
                                         "'/>\n");
                    }
                    break;

                case CIRCLE:
                    r = scale(((ImageMap.CircleArea) area).bounds, scaled, sx, sy);
                    if (shapeLineWidth != null) {
                        double radius = r.getWidth() / 2.0;
                        writer.write("<circle cx='" + formatDouble(r.getX() + radius) + "' " +
                                            "cy='" + formatDouble(r.getY() + radius) + "' " +
                                            "r='" + formatDouble(radius) + "'/>\n");
                    }
                    break;

                case POLYGON:
                    Path2D.Double path = scale(((ImageMap.PolygonArea) area).polygon, scaled, sx, sy);
                    r = (Rectangle2D.Double) path.getBounds2D();
                    if (shapeLineWidth != null) {
                        writer.write("<polygon points='");
                        PathIterator it = path.getPathIterator(null);
                        double coords[] = new double[6];
                        boolean first = true;
                        while (!it.isDone()) {
                            switch (it.currentSegment(coords)) {
                            case PathIterator.SEG_MOVETO:
                            case PathIterator.SEG_LINETO:
                                if (first) {
                                    first = false;
                                } else {
                                    writer.write(' ');
                                }
                                writer.write(formatDouble(coords[0]));
                                writer.write(',');
                                writer.write(formatDouble(coords[1]));
                                break;

                            default:
                                break;
                            }
                            it.next();
                        }
                        writer.write("'/>\n");
                    }
                    break;

                default:
                    break;
                }

                if (numberPosition != null) {
                    if (area.shape == ImageMap.AreaShape.NONE) {
                        r = new Rectangle2D.Double(0.0, 0.0, width, height);
                    }
                    writeNumber(n--, r, writer);
                }
            }
        }

        writer.write("</g>\n");

        // 5. SVG end tag.

        writer.write("</svg>\n");

        writer.flush();
    }

    private String formatOptions() {
        String options[] = new String[16];
        int noptions = 0;

        if (numberPosition != null) {
            options[noptions++] = "numberPosition";
            options[noptions++] = numberPosition.toString();
            options[noptions++] = "numberTextColor";
            options[noptions++] = AWTUtil.toHexString(numberTextColor);
            options[noptions++] = "numberBackgroundColor";
            options[noptions++] = AWTUtil.toHexString(numberBackgroundColor);
            options[noptions++] = "numberFontSize";
            options[noptions++] = Integer.toString(numberFontSize);
            options[noptions++] = "startNumber";
            options[noptions++] = Integer.toString(startNumber);
        }

        if (shapeLineWidth != null) {
            options[noptions++] = "shapeLineWidth";
            options[noptions++] = shapeLineWidth.toString();
            options[noptions++] = "shapeLineColor";
            options[noptions++] = AWTUtil.toHexString(shapeLineColor);
            options[noptions++] = "shapeDashedLine";
            options[noptions++] = Boolean.toString(shapeDashedLine);
        }

        if (noptions != options.length) {
            options = ArrayUtil.trimToSize(options, noptions);
        }

        return ProcessingInstruction.formatPseudoAttributes(options);
    }

    private static void encodeImageData(URL url, OutputStream out)
    throws IOException {
        InputStream in = URLUtil.openStreamNoCache(url);

        try {
            Base64.OutputStream b64Out = new Base64.OutputStream(out, 64*1024);
            FileUtil.copyFile(in, b64Out);
            b64Out.finish();
        } finally {
            in.close();
        }
    }

    // -------------------------------------------------------------------------
    // SVG Markup
    // -------------------------------------------------------------------------

    private static final String MARKED_SUFFIX = ".marked.svg";
    private static final String OPTIONS_COMMENT_START = "<!--" +
        "CREATED BY OBDELIO IMAGE MAP EDITOR. PLEASE DO NOT EDIT BY HAND!";

    private static int toPixels(LineWidth lw) {
        int pixels = 1;

        if (lw == null) {
            lw = LineWidth.MEDIUM;
        }

        switch (lw) {
        case MEDIUM:
            pixels = 2;
            break;
        case THICK:
            pixels = 4;
            break;
        default:
            pixels = 1;
            break;
        }

        return pixels;
    }

    // We need to scale them because imageMap might have been generated
    // from a version of the image having a different size.
    private static Rectangle2D.Double scale(Rectangle r, boolean scaled,
                                            double sx, double sy) {
        if (!scaled) {
            return new Rectangle2D.Double(r.x, r.y, r.width, r.height);
        } else {
            return new Rectangle2D.Double(r.x*sx, r.y*sy, r.width*sx, r.height*sy);
        }
    }

    private static Path2D.Double scale(Polygon p, boolean scaled,
                                       double sx, double sy) {
        Path2D.Double path = new Path2D.Double();
        final int xpoints[] = p.xpoints;
        final int ypoints[] = p.ypoints;
        final int npoints = p.npoints;

        for (int i = 0; i < npoints; ++i) {
            double x = xpoints[i];
            double y = ypoints[i];

            if (scaled) {
                x = x*sx;
                y = y*sy;
            }

            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }

        path.closePath();

        return path;
    }

    private static final DecimalFormat NUMBER_FORMAT;
    static {
        // We want this number to always use a . as a decimal separator.
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        NUMBER_FORMAT = new DecimalFormat("0.##", symbols);
        NUMBER_FORMAT.setGroupingUsed(false);
        NUMBER_FORMAT.setDecimalSeparatorAlwaysShown(false);
        NUMBER_FORMAT.setMinimumFractionDigits(0);
    }

    private static String formatDouble(double d) {
        return NUMBER_FORMAT.format(d);
    }

    // -------------------------------------------------------------------------
    // Marks
    // -------------------------------------------------------------------------

    private void writeNumber(int number, Rectangle2D.Double r,
                             Writer writer) throws IOException {
        // The radius (in em) of the circle grows with the number of digits
        // (at most 3).

        double hd = 0.0;
        double vd = 0.0;
        double radius;
        double tx, ty;

        String s = Integer.toString(number);
        int d = s.length();
        if (d >= 3) {
            d = 3;
        } else if (d >= 2) {
            d = 2;
        } else {
            d = 1;
        }

        radius = 0.2 + (d*0.4);

        switch (numberPosition) {
        case NORTH_WEST:
        default:
            tx = r.x;
            ty = r.y;
            hd = radius;
            vd = radius;
            break;

        case NORTH:
            tx = r.x + r.width/2.0;
            ty = r.y;
            vd = radius;
            break;

        case NORTH_EAST:
            tx = r.x + r.width;
            ty = r.y;
            hd = -radius;
            vd = radius;
            break;

        case EAST:
            tx = r.x + r.width;
            ty = r.y + r.height/2.0;
            hd = -radius;
            break;

        case SOUTH_EAST:
            tx = r.x + r.width;
            ty = r.y + r.height;
            hd = -radius;
            vd = -radius;
            break;

        case SOUTH:
            tx = r.x + r.width/2.0;
            ty = r.y + r.height;
            vd = -radius;
            break;

        case SOUTH_WEST:
            tx = r.x;
            ty = r.y + r.height;
            hd = radius;
            vd = -radius;
            break;

        case WEST:
            tx = r.x;
            ty = r.y + r.height/2.0;
            hd = radius;
            break;

        case CENTER:
            tx = r.x + r.width/2.0;
            ty = r.y + r.height/2.0;
            break;
        }

        // Drawing circle and text...

        // Using unit=em makes it easy to set things up properly.

        writer.write("<g transform='translate(" + formatDouble(tx) + "," + formatDouble(ty) + ")' stroke='none'>\n");
        writer.write("<circle cx='" + formatDouble(hd) + "em' cy='" + formatDouble(vd) + "em' r='" + formatDouble(radius) + "em' fill='" + AWTUtil.toHexString(numberBackgroundColor) + "'/>\n");
        writer.write("<text x='" + formatDouble(hd) + "em' y='" + formatDouble(vd+0.3) + "em' " +
                           "fill='" + AWTUtil.toHexString(numberTextColor) + "' " +
                           "text-anchor='middle'>" + s + "</text>\n");
        writer.write("</g>\n");
    }
}
