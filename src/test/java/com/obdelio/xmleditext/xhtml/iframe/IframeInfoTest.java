package com.obdelio.xmleditext.xhtml.iframe;

import static org.junit.Assert.*;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xml.name.Name;

import java.io.StringReader;

import org.junit.Test;
import org.xml.sax.InputSource;

/**
 * The attributes of an iframe as its edit dialog reads and writes them.
 */
public class IframeInfoTest
{
    private static Element iframe(String attributes) throws Exception
    {
        InputSource source = new InputSource(new StringReader(
            "<iframe xmlns='http://www.w3.org/1999/xhtml' " + attributes + "/>"));
        // The system ID gives the iframe the base URL of a page file.
        source.setSystemId("file:/tmp/page.html");
        return new DocumentLoader().load(source).getRootElement();
    }

    @Test
    public void editedAttributesAreWrittenOnlyWhenChanged() throws Exception
    {
        // The "???" placeholder is no src, a bad width no width; sandbox tokens compare
        // lower-case.
        Element e = iframe("src='???' width='wide' height='120' sandbox='allow-scripts ALLOW-forms'");
        IframeInfo info = IframeInfo.createFromElement(e);
        assertNull(info.src);
        // -1 means no width. The constructor below uses it the same way for height, which removes
        // the attribute.
        assertEquals(-1, info.width);
        assertEquals(120, info.height);
        assertArrayEquals(new String[] { "allow-scripts", "allow-forms" }, info.sandbox);
        // The parsed info equals one read from an iframe with no src and no width at all.
        assertEquals(info, IframeInfo.createFromElement(
            iframe("height='120' sandbox='allow-scripts allow-forms'")));

        // The same values again change nothing (no undo step is recorded).
        Element plain = iframe("src='a.html' height='120'");
        // applyToElement returns false when no attribute differs.
        assertFalse(IframeInfo.createFromElement(plain).applyToElement(plain));

        // New values are set, absent ones removed.
        assertTrue(new IframeInfo("b.html", 300, -1, new String[] { "allow-same-origin" })
                   .applyToElement(plain));
        assertEquals("b.html", plain.getAttribute(Name.get("src")));
        assertEquals("300", plain.getAttribute(Name.get("width")));
        assertNull(plain.getAttribute(Name.get("height")));
        assertEquals("allow-same-origin", plain.getAttribute(Name.get("sandbox")));
    }
}
