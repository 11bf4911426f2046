package com.obdelio.xmledit.view;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.load.LoadDocument;
import com.obdelio.xmledit.edit.Constants;
import com.obdelio.xmledit.edit.UndoManager;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.EventDispatcher;
import com.obdelio.xmledit.gadget.RootGadget;
import com.obdelio.xmledit.styledview.StyledDocumentPane;
import com.obdelio.xmledit.styledview.StyledDocumentView;
import com.obdelio.xmledit.stylesheet.StyleSheet;

import java.io.StringReader;

import org.xml.sax.InputSource;

/**
 * Documents parsed from strings and plain or styled views of them, for the tests of commands: no
 * display is needed, as the plain event dispatcher stands in for the one which sets mouse cursors.
 */
public final class DocumentViews
{
    private DocumentViews()
    {
    }

    /** Parses xml, whose address is systemId, with the default options. */
    public static Document load(String xml, String systemId)
        throws Exception
    {
        return load(xml, systemId, LoadDocument.getDefaultOptions());
    }

    public static Document load(String xml, String systemId, int options)
        throws Exception
    {
        InputSource src = new InputSource(new StringReader(xml));
        src.setSystemId(systemId);
        return LoadDocument.load(src, options, null, null, null);
    }

    /** Puts an undo manager on doc, as the editor does when it opens a document. */
    public static Document undoable(Document doc)
    {
        doc.putProperty(Constants.UNDO_MANAGER_PROPERTY, new UndoManager(doc));
        return doc;
    }

    public static DocumentView view(String xml, String systemId)
        throws Exception
    {
        return view(undoable(load(xml, systemId)));
    }

    /** A view of doc as it is (with no undo manager unless doc has one). */
    public static DocumentView view(Document doc)
    {
        DocumentView view = new DocumentPane() {
            @Override
            protected RootGadget createRootGadget()
            {
                return new DocumentView(this) {
                    @Override
                    protected EventDispatcher createEventDispatcher()
                    {
                        return new EventDispatcher(this);
                    }
                };
            }
        }.getDocumentView();
        view.setDocument(doc);
        return view;
    }

    /** A styled pane whose view needs no display for its event dispatcher. */
    public static StyledDocumentPane styledPane()
    {
        return new StyledDocumentPane() {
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
        };
    }

    /** A styled view of doc, styled by sheet. */
    public static StyledDocumentView styledView(Document doc, StyleSheet sheet)
    {
        StyledDocumentView view = styledPane().getStyledDocumentView();
        view.setDocument(doc);
        view.getStyledViewFactory().setStyleSheet(sheet);
        return view;
    }

    /** Puts the caret in text at offset. */
    public static void caret(DocumentView view, TextNode text, int offset)
    {
        view.getMarkManager().set("DOT", text, offset);
    }

    /** Prepares and executes a command; false if either fails. */
    public static boolean run(Command cmd, DocumentView view, String param)
    {
        return cmd.prepareCommand(view, param, 0, 0) &&
            cmd.executeCommand(view, param, 0, 0) != Command.EXECUTION_FAILED;
    }

    /** The element tree as "name(child child ...)". */
    public static String tree(Element e)
    {
        StringBuilder b = new StringBuilder(e.getLocalName());
        Element[] children = e.getChildElements();
        if (children.length > 0) {
            b.append('(');
            for (int i = 0; i < children.length; ++i) {
                if (i > 0)
                    b.append(' ');
                b.append(tree(children[i]));
            }
            b.append(')');
        }
        return b.toString();
    }
}
