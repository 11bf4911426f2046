package com.obdelio.xmledit.view;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.load.LoadDocument;
import com.obdelio.xmledit.edit.Constants;
import com.obdelio.xmledit.edit.UndoManager;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.EventDispatcher;
import com.obdelio.xmledit.gadget.RootGadget;

import java.io.StringReader;

import org.xml.sax.InputSource;

/**
 * Document views of documents parsed from strings, for the tests of commands: no display is
 * needed, as the plain event dispatcher stands in for the one which sets mouse cursors.
 */
public final class DocumentViews
{
    private DocumentViews()
    {
    }

    public static DocumentView view(String xml, String systemId)
        throws Exception
    {
        InputSource src = new InputSource(new StringReader(xml));
        src.setSystemId(systemId);
        Document doc = LoadDocument.load(src, LoadDocument.getDefaultOptions(),
                                         null, null, null);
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
        doc.putProperty(Constants.UNDO_MANAGER_PROPERTY, new UndoManager(doc));
        view.setDocument(doc);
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
}
