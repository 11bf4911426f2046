/*
 * Checks that WrappedLine sends a line through a LineWriter and turns a soft space into a line
 * break when the text would grow too wide, indenting the continuation. It also checks that
 * LineWriter's writingElement hook reports, for each marked element, the line and column at which
 * its markup starts.
 */
package com.obdelio.xml.save;

import static org.junit.Assert.*;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;

import java.io.IOException;
import java.io.StringWriter;

import org.junit.Test;

public class WrappedLineTest
{
    @Test
    public void wrapsAndReportsWhereMarkedElementsAreWritten()
        throws IOException
    {
        final Element para = new Element(Name.get("para"));
        final Element emph = new Element(Name.get("emph"));
        final Element sub = new Element(Name.get("sub"));
        // Slot 0 is for para, 1 for emph and 2 for sub.
        final int[][] positions = new int[3][];

        StringWriter sw = new StringWriter();
        // The hook reads the writer's current lineNumber and columnNumber at the moment each
        // marked element is written.
        LineWriter out = new LineWriter(sw) {
            public void writingElement(Element element) {
                int[] position = { lineNumber, columnNumber };
                positions[element == para ? 0 : (element == emph ? 1 : 2)] = 
                    position;
            }
        };

        // As the output shows, "<para>some words" fills 16 columns and adding " which" would reach
        // 22, past 20, so which starts a new line indented by two spaces; "<emph>" breaks the same
        // way.
        WrappedLine line = new WrappedLine(out, 2, 20);
        // The mark comes before the string, so para reports where "<para>" starts.
        line.addElement(para);
        line.add("<para>");
        // The words are joined by soft spaces, which allows the break between "words" and "which".
        line.addAll("some words which");
        line.addSpace();
        line.addElement(emph);
        line.add("<emph>x");
        // A mark inside a string (no soft space before it).
        line.addElement(sub);
        line.add("<sub/></emph>");
        // flush writes the pending text; without it the StringWriter could lack the last line.
        line.flush();

        // The soft space before "<emph>" became a new line.
        assertEquals("<para>some words\n  which\n  <emph>x<sub/></emph>", 
                     sw.toString());
        assertArrayEquals(new int[] { 0, 0 }, positions[0]);
        assertArrayEquals(new int[] { 2, 2 }, positions[1]);
        assertArrayEquals(new int[] { 2, 9 }, positions[2]);
    }
}
