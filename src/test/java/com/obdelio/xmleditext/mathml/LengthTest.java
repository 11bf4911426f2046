package com.obdelio.xmleditext.mathml;

import static org.junit.Assert.*;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.io.StringReader;

import org.junit.Test;
import org.xml.sax.InputSource;

/**
 * MathML lengths, named spaces and the attributes inherited from mstyle.
 */
public class LengthTest implements Constants
{
    @Test
    public void lengthsAreParsed()
    {
        Length l = Length.parse(" -0.5em ");
        assertEquals(-0.5, l.value, 0);
        assertEquals(StyleValue.Type.LENGTH_EM, l.unit);
        assertEquals(StyleValue.Type.PERCENTAGE, Length.parse("150%").unit);
        assertEquals(StyleValue.Type.LENGTH_PX, Length.parse("2 px").unit);
        assertEquals(StyleValue.Type.NUMBER, Length.parse("3").unit);
        assertEquals(0.25, Length.parse(".25in").value, 0);

        for (String bad : new String[] { "", "em", "1e3px", "NaN", "2 furlongs", "1.2.3pt" }) {
            try {
                Length.parse(bad);
                fail(bad);
            } catch (NumberFormatException expected) {
            }
        }

        // Out of range or not a length: the default.
        Length def = new Length(1, StyleValue.Type.LENGTH_PX);
        assertSame(def, MathUtil.parseLength("0px", 1e-06, Double.NaN, def));
        assertSame(def, MathUtil.parseLength("3em", 0, 2, def));
        assertSame(def, MathUtil.parseLength("wide", 0, Double.NaN, def));
        assertEquals(2.0, MathUtil.parseLength("2em", 0, 2, def).value, 0);
    }

    @Test
    public void namedSpacesAndInheritedAttributes() throws Exception
    {
        InputSource source = new InputSource(new StringReader(
            "<math xmlns='http://www.w3.org/1998/Math/MathML' separators=';'>" +
            "<mstyle thinmathspace='2px' linethickness='3px'>" +
            "<mrow><mfrac linethickness='thick'><mi>a</mi><mi>b</mi></mfrac></mrow>" +
            "</mstyle><mi>c</mi></math>"));
        source.setSystemId("file:/tmp/len.xml");
        Element math = new DocumentLoader().load(source).getRootElement();
        Element mstyle = math.getChildElements()[0];
        Element frac = mstyle.getChildElements()[0].getChildElements()[0];
        Element c = math.getChildElements()[1];

        // Own attribute first, then the nearest mstyle or math having it.
        assertEquals("thick", MathUtil.lookupAttribute(frac, LINETHICKNESS));
        assertEquals("3px", MathUtil.lookupAttribute(frac.getChildElements()[0], LINETHICKNESS));
        assertEquals(";", MathUtil.lookupTokenAttribute(frac, SEPARATORS, ","));
        assertNull(MathUtil.lookupAttribute(c, LINETHICKNESS));
        assertEquals(",", MathUtil.lookupTokenAttribute(c, OPEN, ","));

        // Named spaces are n/18 em, unless an mstyle redefines them.
        Length thin = MathUtil.namedSpaceToLength((byte) 3, frac);
        assertEquals(2.0, thin.value, 0);
        assertEquals(StyleValue.Type.LENGTH_PX, thin.unit);
        thin = MathUtil.namedSpaceToLength((byte) 3, c);
        assertEquals(3 / 18.0, thin.value, 1e-9);
        assertEquals(StyleValue.Type.LENGTH_EM, thin.unit);
        assertEquals(0.0, MathUtil.namedSpaceToLength((byte) 0, c).value, 0);
        assertEquals(5, MathUtil.namedSpaceCode("thickmathspace"));
        assertEquals(0, MathUtil.namedSpaceCode("thick"));
    }
}
