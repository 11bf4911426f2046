/*
 * Checks the image toolkit registry and the built-in Java renderer. A test toolkit is registered
 * more than once under one name, to show that a newer toolkit of the same name replaces the older
 * one and that lookup by extension finds it. Format detection works from leading bytes alone. The
 * registry is reached only through static methods, so a registration made by one test is still
 * there in the next.
 */
package com.obdelio.xmledit.imagetoolkit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.obdelio.xml.doc.Element;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;

import javax.imageio.ImageIO;

import org.junit.Test;

public class ImageToolkitsTest
{
    /** A toolkit that only claims URLs ending in ".tst". */
    private static final class TestToolkit implements ImageToolkit
    {
        public String getName()
        {
            return "Test";
        }

        public String getDescription()
        {
            return null;
        }

        /**
         * Claims a URL by the ending of its path alone; the adapter it returns serves only to be
         * found, since these tests never render with it.
         */
        public ImageRenderer getImageRenderer(URL url)
        {
            return url.getPath().endsWith(".tst")? new ImageRendererAdapter() : null;
        }

        public ImageRenderer getImageRenderer(byte[] bytes)
        {
            return null;
        }

        public ImageRenderer getImageRenderer(Element element)
        {
            return null;
        }

        public ImageConverter getImageConverter(File infile, File outfile)
        {
            return null;
        }
    }

    @Test
    public void detectsFormatFromSignature()
    {
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n', 0};
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0};
        byte[] tiff = {'I', 'I', 42, 0};

        assertArrayEquals(new String[] {"png"}, ImageToolkits.detectImageFormat(png));
        assertArrayEquals(new String[] {"jpeg", "jpg"}, ImageToolkits.detectImageFormat(jpeg));
        assertArrayEquals(new String[] {"tiff", "tif"}, ImageToolkits.detectImageFormat(tiff));
        // Shorter than the signature, or unknown.
        assertNull(ImageToolkits.detectImageFormat(new byte[] {(byte) 0x89, 'P'}));
        // Text with no known signature also gives null, not an empty array.
        assertNull(ImageToolkits.detectImageFormat("<svg/>".getBytes()));
    }

    @Test
    public void builtinWinsAndOthersTakeTheRest()
    {
        TestToolkit test = new TestToolkit();
        ImageToolkits.register(test);
        // The count is taken after the first registration, so it holds whether or not an earlier
        // test already registered a toolkit named Test.
        int count = ImageToolkits.getAll().length;
        ImageToolkits.register(new TestToolkit());
        // Same name: replaced, not added.
        assertEquals(count, ImageToolkits.getAll().length);

        ImageToolkit builtin = ImageToolkits.getBuiltin();
        assertSame(builtin, ImageToolkits.getAll()[0]);
        // Lookup takes a whole file name and matches its extension regardless of case, so a.PNG
        // goes to the built-in toolkit.
        assertSame(builtin, ImageToolkits.getToolkitForExtension("a.PNG"));
        // A leading dot is accepted too; an extension no toolkit claims gives null.
        assertEquals("Test", ImageToolkits.getToolkitForExtension(".tst").getName());
        assertNull(ImageToolkits.getToolkitForExtension("xyz"));
    }

    @Test
    public void javaRendererServesMoreThanOneCall()
        throws Exception
    {
        File file = File.createTempFile("itt", ".jpg");
        file.deleteOnExit();
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "jpg", file);
        URL url = file.toURI().toURL();

        ImageRenderer renderer = new JavaImageToolkit().getImageRenderer(url);
        // Asking twice for the size of the same 3 by 2 image must give the same answer, so one
        // call does not use the renderer up.
        assertArrayEquals(new int[] {3, 2}, renderer.getImageSize(url, 96.0));
        assertArrayEquals(new int[] {3, 2}, renderer.getImageSize(url, 96.0));
        // Zero sizes of SizeType.NONE leave the image at its natural size, hence the width of 3
        // written above.
        Image image = renderer.createImage(url, 0, SizeType.NONE, 0, SizeType.NONE,
                                           false, false, 96.0);
        assertNotNull(image);
        assertEquals(3, image.getWidth(null));
    }

    @Test
    public void replacedToolkitIsFoundByExtension()
    {
        ImageToolkits.register(new TestToolkit());
        assertEquals("Test", ImageToolkits.getToolkitForExtension("tst").getName());

        TestToolkit replacement = new TestToolkit();
        ImageToolkits.register(replacement);
        // Lookup gives the newer instance, not the first toolkit registered under the name.
        assertSame(replacement, ImageToolkits.getToolkitForExtension("tst"));
    }
}
