package com.obdelio.xmleditapp.app.part;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Options > Customize Conversion Style Sheets edits a copy of the style sheets of the
 * configuration's transforms and saves nothing when the copy equals them.
 */
public class ConversionStylesheetsTest
{
    @Test
    public void copyWithoutUserStyleSheetsPropertyIsUnchangedUntilEdited()
    {
        // A transform whose info lists alternate style sheets but names no alternateStylesheets
        // property: no user style sheet can be added, userXSLTPropertyName stays null.
        ConversionStylesheets sheets = new ConversionStylesheets();
        sheets.label = "Note to HTML";
        sheets.xslt = new ConversionStylesheet[] {
            new ConversionStylesheet("Default style sheet", "file:/tmp/note.xsl",
                                     ConversionStylesheet.Origin.DEFAULT),
            new ConversionStylesheet("Plain HTML", "file:/tmp/plain.xsl",
                                     ConversionStylesheet.Origin.ALTERNATE)
        };
        sheets.selectXSLTPropertyName = "note.toHTML.transform";

        // A copy equals its original until one of its fields is changed.
        ConversionStylesheets copy = sheets.copy();
        assertTrue(copy.equals(sheets));

        // Selecting the alternate style sheet (index 1) makes the copy differ, so there is then
        // something to save.
        copy.selectedXSLT = 1;
        assertFalse(copy.equals(sheets));
    }
}
