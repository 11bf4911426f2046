package com.obdelio.xmleditext.mathml;

import static org.junit.Assert.*;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.load.DocumentLoader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

import org.junit.Test;
import org.xml.sax.InputSource;

/**
 * The operator dictionary and the properties of embellished operators: the
 * form from the place in the row, the fallback to another form, attributes
 * overriding the dictionary.
 */
public class OperatorTest implements Constants
{
    private static Element load(String xml) throws Exception
    {
        InputSource source = new InputSource(new StringReader(
            "<math xmlns='http://www.w3.org/1998/Math/MathML'>" + xml + "</math>"));
        source.setSystemId("file:/tmp/op.xml");
        return new DocumentLoader().load(source).getRootElement();
    }

    @Test
    public void dictionaryEntriesAndFormFallback() throws Exception
    {
        OpDictionary.Entry open = OpDictionary.get("(", OpDictionary.PREFIX);
        assertEquals(FENCE_FLAG | STRETCH_Y_FLAG | SYMMETRIC_FLAG, open.flags);
        assertEquals(0, open.lspace);

        // No infix "(": the postfix form is missing too, so the prefix one.
        assertSame(open, OpDictionary.get("(", OpDictionary.INFIX));
        // "-" has both forms.
        assertEquals(4, OpDictionary.get("-", OpDictionary.INFIX).lspace);
        assertEquals(0, OpDictionary.get("-", OpDictionary.PREFIX).lspace);
        // Escaped characters: invisible times, sum.
        assertEquals(0, OpDictionary.get("\u2062", OpDictionary.INFIX).rspace);
        short sum = OpDictionary.get("\u2211", OpDictionary.PREFIX).flags;
        assertTrue((sum & LARGEOP_FLAG) != 0 && (sum & MOVABLELIMITS_FLAG) != 0);
        assertEquals(SEPARATOR_FLAG, OpDictionary.get(",", OpDictionary.INFIX).flags);
        assertNull(OpDictionary.get("x", OpDictionary.INFIX));

        try {
            OpDictionary.load(new BufferedReader(new StringReader(
                "# comment\n+ infix 4 4\n- infix 4 9\n")));
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("line 3:"));
        }
        try {
            OpDictionary.load(new BufferedReader(new StringReader("( prefix 0 0 round\n")));
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("round"));
        }
    }

    @Test
    public void embellishedOperators() throws Exception
    {
        Element row = load("<mrow><mo>-</mo><mi>a</mi><mo>-</mo><mi>b</mi>" +
                           "<msub><mo>|</mo><mn>1</mn></msub></mrow>")
            .getChildElements()[0];
        Element[] items = row.getChildElements();

        // First in the row: prefix; in the middle: infix; last: postfix.
        assertEquals(OpDictionary.PREFIX, EmbellishedOp.get(items[0]).form);
        assertEquals(0, EmbellishedOp.get(items[0]).lspace);
        assertEquals(OpDictionary.INFIX, EmbellishedOp.get(items[2]).form);
        assertEquals(4, EmbellishedOp.get(items[2]).lspace);
        assertNull(EmbellishedOp.get(items[1]));

        // A script whose base is an operator: the msub is the outermost
        // element, and gives the form; the mo inside shares its properties.
        Element msub = items[4];
        EmbellishedOp op = EmbellishedOp.get(msub.getChildElements()[0]);
        assertSame(msub, op.outermost);
        assertEquals(OpDictionary.POSTFIX, op.form);
        assertTrue((op.getFlags() & STRETCH_Y_FLAG) != 0);
        assertNull(EmbellishedOp.get(msub.getChildElements()[1]));

        // Attributes win over the dictionary; maxsize and minsize.
        Element mo = load("<mrow><mi>a</mi><mo form='prefix' stretchy='false' fence='true'" +
                          " lspace='thinmathspace' maxsize='2' minsize='150%'>(</mo></mrow>")
            .getChildElements()[0].getChildElements()[1];
        op = EmbellishedOp.get(mo);
        assertEquals(OpDictionary.PREFIX, op.form);
        assertEquals(FENCE_FLAG | SYMMETRIC_FLAG, op.getFlags());
        assertEquals(3 / 18.0, op.getLspace().value, 1e-9);
        assertEquals(2.0, op.maxsizeFactor, 0);
        assertNull(op.maxsizeLength);
        assertEquals(150.0, op.minsizeLength.value, 0);
        assertEquals(Double.MAX_VALUE, EmbellishedOp.get(items[0]).maxsizeFactor, 0);

        // stretchy="true" on an operator the dictionary does not stretch: vertically.
        mo = load("<mo stretchy='true'>+</mo>").getChildElements()[0];
        assertEquals(STRETCH_Y_FLAG, EmbellishedOp.get(mo).getFlags() & 
                     (STRETCH_X_FLAG | STRETCH_Y_FLAG));
    }
}
