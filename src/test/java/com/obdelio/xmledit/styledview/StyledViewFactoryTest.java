/*
 * Builds a styled view whose style sheet asks for a custom view class that cannot be created, then
 * lays it out.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.stylesheet.StyleSheetLoader;
import com.obdelio.xmledit.view.DocumentViews;

import java.net.URL;

import org.junit.Test;

/**
 * Styled views built by the factory from a style sheet.
 */
public class StyledViewFactoryTest
{
    @Test
    public void customViewThatCannotBeCreatedFallsBackOnATreeView() throws Exception
    {
        com.obdelio.xmledit.cmd.RegisterAll.registerAll();
        String css = "doc, p { display: block; } w { display: view(\"org.example.NoFactory\"); }";

        StyledDocumentView view = DocumentViews.styledView(
            DocumentViews.load("<doc><p>one</p><w>two</w></doc>", "file:/tmp/view.xml"),
            new StyleSheetLoader().load(css, new URL("file:/tmp/view.css"), null));
        // No assertion follows: the test passes when layout throws nothing despite the uncreatable
        // view.
        view.layout(800, -1);
    }
}
