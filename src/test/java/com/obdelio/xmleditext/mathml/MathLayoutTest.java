package com.obdelio.xmleditext.mathml;

import static org.junit.Assert.*;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xml.validate.SchemaKind;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.CssInfo;
import com.obdelio.xmleditapp.config.DetectInfo;
import com.obdelio.xmleditapp.config.Loader;
import com.obdelio.xmleditext.mathml.imgtk.MathMLImageToolkit;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleSheetLoader;
import com.obdelio.xmledit.view.DocumentView;

import java.io.File;
import java.io.StringReader;
import java.net.URL;

import org.junit.Test;
import org.xml.sax.InputSource;

/**
 * A MathML document opened with the add-on's configuration and laid out by
 * its views (in the document view of the MathML image toolkit, the one
 * which works without a display): a stretched parenthesis around a
 * fraction, a square root, scripts and a table, on one row.
 */
public class MathLayoutTest
{
    private static final String DOC =
        "<math xmlns='http://www.w3.org/1998/Math/MathML'><mrow>" +
        "<mo>(</mo>" +
        "<mfrac><mrow><mi>a</mi><mo>+</mo><mi>b</mi></mrow><mn>2</mn></mfrac>" +
        "<mo>)</mo><mo>+</mo>" +
        "<msqrt><mi>x</mi></msqrt><mo>+</mo>" +
        "<msubsup><mi>z</mi><mi>i</mi><mn>2</mn></msubsup><mo>+</mo>" +
        "<mtable><mtr><mtd><mn>1</mn></mtd><mtd><mn>100</mn></mtd></mtr>" +
        "<mtr><mtd><mn>20</mn></mtd><mtd><mn>3</mn></mtd></mtr></mtable>" +
        "</mrow></math>";

    private DocumentView view;
    private int index;

    private Gadget gadget(Element element)
    {
        return (Gadget) element.getDocumentListenerData(index);
    }

    @Test
    public void formulasAreLaidOut() throws Exception
    {
        // As the editor does with the catalog and configuration of the add-on.
        XMLCatalogs.set(new URL[] { new File("src/main/addon/mathml/catalog.xml").toURI().toURL() });
        Loader loader = new Loader();
        Configuration conf = loader.load(new File("src/main/addon/mathml/mathml.xxe"));
        assertEquals(0, loader.getErrors().length);

        InputSource source = new InputSource(new StringReader(DOC));
        source.setSystemId("file:/tmp/formula.xml");
        Document doc = new DocumentLoader().load(source);
        assertTrue(((DetectInfo) conf.get("detect")).match(
            doc.getRootElement(), SchemaKind.NONE, null, null, "xml", null));

        // The editor and the image toolkit draw with the same style sheet.
        URL css = ((CssInfo) conf.get("css")).getStyleSheetInfo()[0].url;
        assertEquals(XMLCatalogs.resolveURI(MathMLImageToolkit.STYLE_SHEET_LOCATION, null), css);

        StyledViewFactory factory = new MathMLImageToolkit().getStyledViewFactory();
        factory.setStyleSheet(new StyleSheetLoader().load(css, null));
        view = factory.getDocumentView();
        view.setDocument(doc);
        view.layout(-1, -1, true);
        index = doc.indexOfDocumentListener(view, true);

        Element[] items = doc.getRootElement().getChildElements()[0].getChildElements();
        MrowVP row = (MrowVP) gadget(items[0].getParentElement());
        Gadget open = gadget(items[0]);
        Gadget frac = gadget(items[1]);
        Gadget close = gadget(items[2]);
        Gadget plus = gadget(items[3]);

        // The items are side by side, on the baseline of the row.
        for (int i = 1; i < items.length; ++i) {
            assertTrue(gadget(items[i]).x >= gadget(items[i - 1]).x + gadget(items[i - 1]).width);
        }
        MathTextLines plusLines = (MathTextLines) plus;
        assertEquals(row.getFirstBaseLine(), plus.y + plusLines.getFirstBaseLine());

        // Fraction: the bar is as wide as the wider part, numerator above and
        // centered, the axis between the two parts.
        Element[] parts = items[1].getChildElements();
        Gadget num = gadget(parts[0]);
        Gadget den = gadget(parts[1]);
        assertEquals(Math.max(num.width, den.width), frac.width);
        assertEquals((frac.width - den.width) / 2, den.x);
        int fracAxis = ((MathTextLines) frac).getAxis();
        assertTrue(num.y + num.height <= fracAxis && fracAxis < den.y);
        assertEquals(row.getAxis(), frac.y + fracAxis);

        // The parentheses stretch over the fraction, centered on the axis.
        assertTrue(open.height > plus.height);
        assertEquals(open.height, close.height);
        assertTrue(open.y <= frac.y && open.y + open.height >= frac.y + frac.height);
        assertEquals(row.getAxis(), open.y + open.height / 2, 1);

        // Square root: the radical sign is on the left of the base and above it.
        Gadget root = gadget(items[4]);
        Gadget base = gadget(items[4].getChildElements()[0]);
        Gadget inner = base.parent;
        assertTrue(inner.x > 0 && inner.y > 0);
        assertEquals(root.width, inner.x + inner.width);

        // Scripts: both after the base, the superscript above the subscript,
        // the subscript below the baseline of the base.
        Element[] scripts = items[6].getChildElements();
        Gadget z = gadget(scripts[0]);
        Gadget sub = gadget(scripts[1]);
        Gadget sup = gadget(scripts[2]);
        assertTrue(sub.x >= z.width && sub.x == sup.x);
        assertTrue(sup.y + sup.height <= sub.y + sub.height && sup.y < sub.y);
        assertTrue(sub.y + sub.height > z.y + ((MathTextLines) z).getFirstBaseLine());
        assertTrue(sub.height < z.height);

        // Table: the cells of a column are centered on each other, the
        // second row is below the first, the middle of the table on the axis.
        Gadget table = gadget(items[8]);
        Element[] rows = items[8].getChildElements();
        Gadget c00 = gadget(rows[0].getChildElements()[0]);
        Gadget c01 = gadget(rows[0].getChildElements()[1]);
        Gadget c10 = gadget(rows[1].getChildElements()[0]);
        Gadget c11 = gadget(rows[1].getChildElements()[1]);
        assertEquals(c00.x + c00.width / 2, c10.x + c10.width / 2, 1);
        assertEquals(c01.x + c01.width / 2, c11.x + c11.width / 2, 1);
        assertTrue(c01.x >= c10.x + c10.width);
        assertTrue(c10.y >= c00.y + c00.height);
        assertEquals(table.height / 2, ((MathTextLines) table).getAxis());
    }
}
