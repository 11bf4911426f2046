/*
 * Registers a built-in Java toolkit told to exclude PNG and JPEG, then the Jimi toolkit, and
 * checks through ImageToolkits that Jimi is chosen for those extensions, scales rendered images,
 * reads image sizes and converts between the two formats keeping the red and blue halves. Further
 * tests check that bad conversion options throw OptionException and leave no output file, and that
 * unknown extensions, files without extension and bytes that are no image are declined. After each
 * test a default JavaImageToolkit is registered again, so the exclusion does not outlive the test.
 */
package com.obdelio.xmleditapp.jimi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obdelio.xmledit.imagetoolkit.ImageConverter;
import com.obdelio.xmledit.imagetoolkit.ImageToolkits;
import com.obdelio.xmledit.imagetoolkit.JavaImageToolkit;
import com.obdelio.xmledit.imagetoolkit.SizeType;
import com.sun.jimi.core.options.OptionException;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Jimi add-on as the editor uses it: registered with ImageToolkits, it renders and converts
 * the formats that the built-in toolkit is told to leave alone (XXE_JAVA_IMAGE_TOOLKIT_EXCLUDE).
 */
public class JimiImageToolkitTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Kept so the tests can compare toolkit identity and ask Jimi directly for converters and
     * renderers.
     */
    private JimiImageToolkit jimi;
    private File png;
    private File jpeg;

    @Before
    public void setUp() throws Exception
    {
        // A builtin toolkit excluding PNG and JPEG replaces the default one (same name).
        System.setProperty("XXE_JAVA_IMAGE_TOOLKIT_EXCLUDE", "png;jpg;.JPEG");
        try {
            ImageToolkits.register(new JavaImageToolkit());
        } finally {
            // Cleared even when registration throws, so no toolkit made later in this JVM sees the
            // exclusion.
            System.clearProperty("XXE_JAVA_IMAGE_TOOLKIT_EXCLUDE");
        }
        jimi = new JimiImageToolkit();
        ImageToolkits.register(jimi);

        // Both source files hold the same 40x20 picture written by ImageIO, so every conversion
        // can be checked against known pixels.
        png = write(tmp.newFile("two.png"), "png");
        jpeg = write(tmp.newFile("two.jpeg"), "jpeg");
    }

    @After
    public void restoreBuiltin()
    {
        // A default JavaImageToolkit takes the place of the restricted one, so later tests see PNG
        // and JPEG handled by Java again.
        ImageToolkits.register(new JavaImageToolkit());
    }

    /** 40x20: red left half, blue right half. */
    private static File write(File file, String format) throws Exception
    {
        BufferedImage image = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.RED);
        g.fillRect(0, 0, 20, 20);
        g.setColor(Color.BLUE);
        g.fillRect(20, 0, 20, 20);
        g.dispose();
        // ImageIO.write returns false when it has no writer for the format name; the assertion
        // turns that into a failure rather than an empty file.
        assertTrue(ImageIO.write(image, format, file));
        return file;
    }

    private static void assertRedBlue(File file) throws Exception
    {
        // The points (5,10) and (35,10) lie well inside the red and blue halves, away from the
        // border at x=20; the loose limits allow for the colour shifts of JPEG compression.
        BufferedImage image = ImageIO.read(file);
        assertEquals(40, image.getWidth());
        assertEquals(20, image.getHeight());
        Color left = new Color(image.getRGB(5, 10));
        Color right = new Color(image.getRGB(35, 10));
        assertTrue(left.toString(), left.getRed() > 200 && left.getBlue() < 60);
        assertTrue(right.toString(), right.getBlue() > 200 && right.getRed() < 60);
    }

    @Test
    public void rendersAndConvertsPngAndJpeg() throws Exception
    {
        // Java declines the excluded formats, so Jimi is chosen for them.
        assertSame(jimi, ImageToolkits.getToolkitForExtension(".PNG"));
        assertSame(jimi, ImageToolkits.getToolkitForExtension("jpg"));

        // Width is asked as 10 pixels and height as NONE, so the height follows the 40:20 ratio:
        // 10 * 20 / 40 = 5.
        Image image = ImageToolkits.createImage(png.toURI().toURL(), 10, SizeType.PIXEL,
                                                0, SizeType.NONE, true, true, -1);
        assertEquals(10, image.getWidth(null));
        assertEquals(5, image.getHeight(null));

        byte[] jpegBytes = Files.readAllBytes(jpeg.toPath());
        assertArrayEquals(new int[] {40, 20}, ImageToolkits.getImageSize(jpegBytes, null, -1));
        // 50 percent of 40x20 in each direction gives 20x10.
        image = ImageToolkits.createImage(jpegBytes, null, 50, SizeType.PERCENT,
                                          50, SizeType.PERCENT, false, false, -1);
        assertEquals(20, image.getWidth(null));
        assertEquals(10, image.getHeight(null));

        File jpegOut = new File(tmp.getRoot(), "out.jpg");
        // Options come as name and value pairs; quality 95 keeps the colours close enough for
        // assertRedBlue.
        assertTrue(ImageToolkits.convertImage(png, jpegOut,
                                              new String[] {"quality", "95"}, null));
        assertRedBlue(jpegOut);

        File pngOut = new File(tmp.getRoot(), "out.png");
        assertTrue(ImageToolkits.convertImage(jpeg, pngOut,
                                              new String[] {"compression", "max"}, null));
        assertRedBlue(pngOut);
    }

    @Test
    public void badOptionsFailTheConversion() throws Exception
    {
        // Each case is output file, option name and option value: a quality of 150 or of "high"
        // for JPEG, a compression option for JPEG, "MAX" in capitals for PNG, and a quality for
        // BMP; every one is expected to throw.
        String[][] cases = {
            {"bad.jpg", "quality", "150"},
            {"bad.jpg", "quality", "high"},
            {"bad.jpg", "compression", "max"},
            {"bad.png", "compression", "MAX"},
            {"bad.bmp", "quality", "90"},
        };
        for (String[] c : cases) {
            File out = new File(tmp.getRoot(), c[0]);
            // The converter is asked for directly from the Jimi toolkit, so the exception checked
            // below comes from its own convertImage.
            ImageConverter converter = jimi.getImageConverter(png, out);
            try {
                converter.convertImage(png, out, new String[] {c[1], c[2]}, null);
                fail(String.join(" ", c));
            } catch (OptionException expected) {
            }
            // A failed conversion leaves nothing at the output path.
            assertFalse(out.exists());
        }
    }

    @Test
    public void unsupportedFormatsAreDeclined() throws Exception
    {
        File xyz = new File(tmp.getRoot(), "out.xyz");
        // An unknown target extension, or a source file without an extension, gets no converter.
        assertNull(jimi.getImageConverter(png, xyz));
        assertNull(jimi.getImageConverter(new File(tmp.getRoot(), "noext"), png));
        // Through the registry the same refusal is a false return rather than an exception, and no
        // file is written.
        assertFalse(ImageToolkits.convertImage(png, xyz, null, null));
        assertFalse(xyz.exists());

        assertNull(jimi.getImageRenderer(new File(tmp.getRoot(), "a.xyz").toURI().toURL()));
        assertNull(ImageToolkits.getToolkitForExtension("xyz"));

        byte[] text = "not an image".getBytes("US-ASCII");
        // Bytes that no supported format recognizes get no renderer, and createImage returns null
        // for them.
        assertNull(jimi.getImageRenderer(text));
        assertNull(ImageToolkits.createImage(text, null));

        // A missing file of a known format: the renderer is made, reading it fails.
        try {
            ImageToolkits.createImage(new File(tmp.getRoot(), "missing.png").toURI().toURL());
            fail();
        } catch (Exception expected) {
        }
    }
}
