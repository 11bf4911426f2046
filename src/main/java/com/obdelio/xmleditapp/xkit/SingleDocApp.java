/*
 * Hosts at most one editor at a time in a card-layout pane, with activeEditor as the only state.
 * Before a document is opened or created, the installed hook asks the close-document service to
 * close the current document, and a refusal vetoes the operation. addOpenedDocument then closes
 * any editor that is still active and opens a new one on the first style sheet. Closing the editor
 * also closes and disposes its document. getEditors and getOpenedDocuments return reused one-slot
 * arrays whose content is rewritten on each call.
 */
package com.obdelio.xmleditapp.xkit;

import com.obdelio.xmledit.edit.StyleSheetInfo;
import com.obdelio.xmleditapp.kit.CloseDocumentService;
import com.obdelio.xmleditapp.kit.Editor;
import com.obdelio.xmleditapp.kit.HookStatus;
import com.obdelio.xmleditapp.kit.OpenedDocument;
import com.obdelio.xmleditapp.kit.OpenedDocumentHook;
import com.obdelio.xmleditapp.kit.OpenedDocumentHookBase;

import java.awt.CardLayout;
import java.awt.Container;
import java.net.URL;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class SingleDocApp extends AppBase
{
    protected Editor activeEditor;

    /**
     * These one-element arrays are shared across calls, so an array returned earlier reflects
     * whatever the latest call stored in it.
     */
    protected Editor[] singleEditor = new Editor[1];
    protected OpenedDocument[] singleOpenedDocument = new OpenedDocument[1];

    protected static final Editor[] NO_EDITORS = new Editor[0];
    protected static final OpenedDocument[] NO_OPENED_DOCUMENTS =
        new OpenedDocument[0];

    // Components
    // --------------------------------------------------------------------

    public SingleDocApp(Map<String, Object> appSettings)
    {
        super(appSettings);

        // Installs one hook as the whole hook list, so opening or creating a document first
        // requires the current one to be closed.
        this.openedDocumentHooks = new OpenedDocumentHook[1];
        openedDocumentHooks[0] = new SingleDocHook();
    }

    protected class SingleDocHook extends OpenedDocumentHookBase
    {
        public boolean creatingDocument(OpenedDocument openedDoc, URL documentURL)
        {
            return activeDocClosed();
        }

        public boolean openingDocument(
            OpenedDocument openedDoc, URL documentURL, boolean readOnly)
        {
            return activeDocClosed();
        }

        /**
         * Returns true when there is no active document, or when the close service exists and
         * agrees to close it (second argument false). A missing service or a refusal returns false
         * and blocks the open or create.
         */
        private boolean activeDocClosed()
        {
            OpenedDocument actDoc = getActiveOpenedDocument();
            if (actDoc == null)
                return true;

            CloseDocumentService closer = getCloseDocumentService();
            return (closer != null && closer.closeDocument(actDoc, false));
        }
    }

    // Initialization
    // --------------------------------------------------------------------

    protected String getDefaultGUISpecLocation()
    {
        return "xxe-gui:SingleDocApp.xxe_gui";
    }

    // --------------------------------------------------------------------

    protected Container createOpenedDocumentPane()
    {
        return new JPanel(new CardLayout(0, 0));
    }

    // Open/close documents
    // --------------------------------------------------------------------

    public void addOpenedDocument(OpenedDocument openedDoc, Object settings)
    {
        closeActiveEditor();

        StyleSheetInfo csi = null;

        StyleSheetInfo[] arr = openedDoc.getStyleSheetInfo();
        // The first style sheet is used unless the document prefers no CSS. A null or empty list
        // leaves csi null.
        if (arr != null && arr.length > 0 && !openedDoc.prefersNoCSS())
            csi = arr[0];

        openActiveEditor(openedDoc, csi);
    }

    public Object getOpenedDocumentSettings(OpenedDocument openedDoc)
    {
        return null;
    }

    public void removeOpenedDocument(OpenedDocument openedDoc)
    {
        // Only the document shown by the active editor is acted on; any other document is ignored.
        if (activeEditor != null && activeEditor.getOpenedDocument() == openedDoc)
            closeActiveEditor();
    }

    public OpenedDocument[] getOpenedDocuments()
    {
        if (activeEditor == null)
            return NO_OPENED_DOCUMENTS;
        else
        {
            singleOpenedDocument[0] = activeEditor.getOpenedDocument();
            return singleOpenedDocument;
        }
    }

    /**
     * Does nothing; the active editor changes only through addOpenedDocument,
     * removeOpenedDocument, addEditor and removeEditor.
     */
    public void setActiveEditor(Editor editor)
    {
    }

    public Editor getActiveEditor()
    {
        return activeEditor;
    }

    // --------------------------------------------------------------------

    protected void closeActiveEditor()
    {
        if (activeEditor == null)
            return;

        Editor editor = activeEditor;

        // The editor is detached and activeEditor is cleared and announced before disposal, so the
        // change is reported while the editor is still undisposed.
        openedDocumentPane.remove(editor);
        activeEditor = null;
        activeEditorChanged();

        // The document is fetched before the editor is disposed, then told it closed with SUCCESS
        // and disposed, so closing the editor always ends its document as well.
        OpenedDocument openedDoc = editor.getOpenedDocument();
        editor.dispose();

        openedDoc.closed(HookStatus.SUCCESS);
        openedDoc.dispose();
    }

    protected void openActiveEditor(
        OpenedDocument openedDoc, StyleSheetInfo csi)
    {
        // Opening while another editor is active is silently ignored, so callers must close the
        // active editor first.
        if (activeEditor != null)
            return; // FIXME: assert ...

        Editor editor = createEditor();
        editor.open(openedDoc, csi);
        openedDocumentPane.add(editor, "editor");
        activeEditor = editor;
        activeEditorChanged();

        // Focus is requested through invokeLater, so it runs on the event thread after the current
        // event has been handled.
        SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    editor.getDocumentView().requestFocus();
                }
            });
    }
    // Multiple editors per document
    // --------------------------------------------------------------------

    public void addEditor(Editor editor, Object settings)
    {
        Editor oldEditor = activeEditor;
        if (editor != oldEditor)
        {
            // When the incoming editor shows the same document, the document must survive, so only
            // the old editor is removed; closeActiveEditor would also close and dispose the
            // document.
            if (oldEditor != null &&
                oldEditor.getOpenedDocument() == editor.getOpenedDocument())
            {
                // Same document: only the old editor is torn down, the document stays open.
                openedDocumentPane.remove(oldEditor);
                activeEditor = null;
                activeEditorChanged();
                oldEditor.dispose();
            }
            else
                closeActiveEditor();
            // The passed editor itself is never added to the pane: a fresh editor from
            // createEditor is opened on its document and style sheet.
            openActiveEditor(editor.getOpenedDocument(),
                editor.getStyleSheetInfo());
        }
    }

    public void removeEditor(Editor editor)
    {
        if (editor != activeEditor)
            return;

        closeActiveEditor();
    }

    public Editor[] getEditors()
    {
        if (activeEditor == null)
            return NO_EDITORS;
        else
        {
            singleEditor[0] = activeEditor;
            return singleEditor;
        }
    }

    // --------------------------------------------------------------------

    public Editor createEditor()
    {
        return new DnDEditor(this);
    }
}
