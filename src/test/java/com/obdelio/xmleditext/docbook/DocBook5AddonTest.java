package com.obdelio.xmleditext.docbook;

import static org.junit.Assert.*;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.load.LoadDocument;
import com.obdelio.xml.save.SaveDocument;
import com.obdelio.xml.save.SaveOptions;
import com.obdelio.xmledit.edit.Constants;
import com.obdelio.xmledit.edit.UndoManager;
import com.obdelio.xmledit.gadget.EventDispatcher;
import com.obdelio.xmledit.gadget.RootGadget;
import com.obdelio.xmledit.styledview.CellView;
import com.obdelio.xmledit.styledview.RowView;
import com.obdelio.xmledit.styledview.StyledDocumentPane;
import com.obdelio.xmledit.styledview.StyledDocumentView;
import com.obdelio.xmledit.styledview.TableView;
import com.obdelio.xmledit.stylesheet.StyleSheetLoader;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.CssInfo;
import com.obdelio.xmleditapp.config.Loader;
import com.obdelio.xmleditapp.kit.AppDocumentTypeDetector;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;

import org.junit.BeforeClass;
import org.junit.Test;
import org.xml.sax.InputSource;

/**
 * DocBook 5 documents as the DocBook 5 configuration (src/main/addon/docbook) loads, saves and
 * shows them.
 */
public class DocBook5AddonTest
{
    private static final String DB = "xmlns='http://docbook.org/ns/docbook' version='5.0'";
    private static final String LISTING = "int main()\n{\n    return 0;\n}";

    private static Configuration conf;

    @BeforeClass
    public static void loadConfiguration() throws Exception
    {
        // The view's default bindings name these commands.
        com.obdelio.xmledit.cmd.RegisterAll.registerAll();

        Loader loader = new Loader();
        conf = loader.load(new File("src/main/addon/docbook/docbook5.xxe"));
        assertEquals(0, loader.getErrors().length);
    }

    /**
     * Loads the document as the editor does (AppDocumentLoader with the default preferences:
     * whitespace guessed, automatic document type): the configuration is detected for it.
     */
    private static Document load(String xml) throws Exception
    {
        InputSource source = new InputSource(new StringReader(xml));
        source.setSystemId("file:/tmp/db5.xml");
        AppDocumentTypeDetector detector = new AppDocumentTypeDetector(
            () -> new Configuration[] { conf });
        detector.resetDetectedConfiguration(null);
        LoadDocument.setDocumentTypeDetector(detector);
        try {
            return LoadDocument.load(source, 0x100 | 0x200 | 0x800, null, null, null);
        } finally {
            LoadDocument.setDocumentTypeDetector(null);
        }
    }

    private static StyledDocumentView view(Document doc) throws Exception
    {
        StyledDocumentView view = new StyledDocumentPane() {
            @Override
            protected RootGadget createRootGadget()
            {
                return new StyledDocumentView(this) {
                    @Override
                    protected EventDispatcher createEventDispatcher()
                    {
                        return new EventDispatcher(this);
                    }
                };
            }
        }.getStyledDocumentView();
        doc.putProperty(Constants.UNDO_MANAGER_PROPERTY, new UndoManager(doc));
        view.setDocument(doc);
        view.getStyledViewFactory().setStyleSheet(new StyleSheetLoader().load(
            ((CssInfo) conf.get("css")).getStyleSheetInfo()[0].url, StyleSheetLoader.SCREEN));
        return view;
    }

    @Test
    public void programListingKeepsItsLinesWhenLoadedAndSaved() throws Exception
    {
        Document doc = load(
            "<article " + DB + "><title>T</title>" +
            "<para>Some   text\n  wrapped</para>" +
            "<programlisting>" + LISTING + "</programlisting>" +
            "<screen>$ ls\n a  b</screen></article>");
        Element article = doc.getRootElement();
        assertEquals("Some text wrapped", article.getChildElement(1).getText());
        assertEquals(LISTING, article.getChildElement(2).getText());
        assertEquals("$ ls\n a  b", article.getChildElement(3).getText());

        StringWriter out = new StringWriter();
        SaveOptions options = new SaveOptions();
        options.indent = 2;
        options.maxLineLength = 10;
        SaveDocument.save(doc, out, options);
        assertTrue(out.toString(), out.toString().contains(
            "<programlisting>" + LISTING + "</programlisting>"));
        assertTrue(out.toString().contains("<screen>$ ls\n a  b</screen>"));
    }

    @Test
    public void htmlTableRowsAndCellsAreLaidOutAsATable() throws Exception
    {
        Document doc = load(
            "<article " + DB + "><informaltable>" +
            "<tr><td>A1</td><td>B1</td></tr><tr><td>A2</td><th>B2</th></tr>" +
            "</informaltable></article>");
        StyledDocumentView view = view(doc);
        Element table = doc.getRootElement().getChildElement(0);
        assertTrue(view.getNodeView(table) instanceof TableView);
        assertTrue(view.getNodeView(table.getChildElement(1)) instanceof RowView);
        assertTrue(view.getNodeView(table.getChildElement(0).getChildElement(1))
                   instanceof CellView);
        assertTrue(view.getNodeView(table.getChildElement(1).getChildElement(1))
                   instanceof CellView);
    }
}
