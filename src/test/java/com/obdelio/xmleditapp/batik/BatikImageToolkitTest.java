/*
 * Checks that a BatikImageToolkit, registered once for the class with ImageToolkits, is the
 * toolkit chosen for the svg extension and does three jobs: it renders an SVG file at a requested
 * width, it renders an SVG element of a loaded document at its natural size, and it converts an
 * SVG file to PNG. Each resulting image is checked by sampling one pixel in each half. The second
 * test checks that unsupported extensions yield no converter or renderer. It also checks that a
 * conversion given a rejected hint throws and leaves no output file.
 */
package com.obdelio.xmleditapp.batik;

import static org.junit.Assert.*;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xmledit.imagetoolkit.ImageToolkits;
import com.obdelio.xmledit.imagetoolkit.SizeType;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.InputSource;

/**
 * The Batik add-on as the editor uses it: registered with ImageToolkits, it renders SVG files and
 * SVG elements of a document, and converts SVG files to PNG.
 */
public class BatikImageToolkitTest
{
    /** 40x20: red left half, blue right half. */
    private static final String SVG =
        "<?xml version=\"1.0\"?>\n" +
        "<s:svg xmlns:s='http://www.w3.org/2000/svg' width='40' height='20'>" +
        "<s:rect width='20' height='20' fill='red'/>" +
        "<s:rect x='20' width='20' height='20' fill='blue'/></s:svg>";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Registration is static and runs once before any test, so the registry lookups in
     * rendersAndConvertsSvg find this toolkit.
     */
    @BeforeClass
    public static void register()
    {
        ImageToolkits.register(new BatikImageToolkit());
    }

    /**
     * Samples one pixel an eighth of the width in from each edge, on the middle row, away from the
     * border between the halves where edge blending could mix colors. For 80x40 it reads x=10 and
     * x=70 at y=20. The thresholds accept near-red and near-blue rather than exact values.
     */
    private static void assertRedBlue(BufferedImage image, int width, int height)
    {
        assertEquals(width, image.getWidth());
        assertEquals(height, image.getHeight());
        Color left = new Color(image.getRGB(width / 8, height / 2));
        Color right = new Color(image.getRGB(width - width / 8, height / 2));
        assertTrue(left.toString(), left.getRed() > 200 && left.getBlue() < 60);
        assertTrue(right.toString(), right.getBlue() > 200 && right.getRed() < 60);
    }

    @Test
    public void rendersAndConvertsSvg() throws Exception
    {
        File svg = tmp.newFile("two.svg");
        Files.write(svg.toPath(), SVG.getBytes("UTF-8"));

        assertTrue(ImageToolkits.getToolkitForExtension("svg") instanceof BatikImageToolkit);
        // Asks for a width of 80 pixels and gives the height size type NONE. The expected 80x40
        // result shows that the height follows the 2:1 ratio of the 40x20 SVG.
        Image image = ImageToolkits.createImage(svg.toURI().toURL(), 80, SizeType.PIXEL,
                                                0, SizeType.NONE, true, true, -1);
        assertRedBlue((BufferedImage) image, 80, 40);

        // An svg element of a document, found by its namespace whatever its prefix.
        InputSource source = new InputSource(new StringReader(SVG));
        // Gives the loaded document the SVG file's URL, as if it had been read from that file.
        source.setSystemId(svg.toURI().toString());
        Element root = new DocumentLoader().load(source).getRootElement();
        // With no size requested, the root element renders at the SVG's own 40x20.
        image = ImageToolkits.createImage(root);
        assertRedBlue((BufferedImage) image, 40, 20);

        File png = new File(tmp.getRoot(), "two.png");
        // Hints are a flat array of name, value pairs; here a single background hint.
        assertTrue(ImageToolkits.convertImage(svg, png, new String[] {"background", "white"},
                                              null));
        assertRedBlue(ImageIO.read(png), 40, 20);
    }

    @Test
    public void badConversionsFail() throws Exception
    {
        File svg = tmp.newFile("two.svg");
        Files.write(svg.toPath(), SVG.getBytes("UTF-8"));
        BatikImageToolkit batik = new BatikImageToolkit();

        // Batik writes PNG, JPEG and TIFF only, and reads SVG only.
        assertNull(batik.getImageConverter(svg, new File(tmp.getRoot(), "two.gif")));
        assertNull(batik.getImageConverter(new File(tmp.getRoot(), "a.png"),
                                           new File(tmp.getRoot(), "b.png")));
        assertNull(batik.getImageRenderer(tmp.newFile("noext").toURI().toURL()));

        // Each pair is a hint name followed by a value the converter rejects. For each pair the
        // loop expects a RuntimeException and then checks that no bad.png is left behind.
        String[][] badHints = { {"dpi", "0"}, {"quality", "0.5"}, {"background", "nocolor"} };
        for (String[] hints : badHints) {
            File png = new File(tmp.getRoot(), "bad.png");
            try {
                batik.getImageConverter(svg, png).convertImage(svg, png, hints, null);
                fail(hints[0]);
            } catch (RuntimeException expected) {
            }
            assertFalse(png.exists());
        }
    }
}
