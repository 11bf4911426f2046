/*
 * Keeps at most one editor at a time inside a BorderLayout panel for an applet-style application.
 * Opening a document, switching editors and removing either one all go through closeActiveEditor
 * and openActiveEditor. These two methods keep activeEditor, the panel's contents and the
 * activeEditorChanged notifications in step. Preferences can be forced at startup from a system
 * property or a subclass, and savePreferences puts back the previous values before saving.
 */
package com.obdelio.xmleditapp.applet;

import com.obdelio.util.Preferences;
import com.obdelio.util.StringUtil;
import com.obdelio.xmledit.edit.StyleSheetInfo;
import com.obdelio.xmleditapp.app.ApplicationBase;
import com.obdelio.xmleditapp.kit.Editor;
import com.obdelio.xmleditapp.kit.HookStatus;
import com.obdelio.xmleditapp.kit.OpenedDocument;

import java.awt.BorderLayout;
import java.awt.Container;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Applet.
 */
public abstract class AppBase extends ApplicationBase
{
    /**
     * Flat triples of key, forced value and previous value (null when the key was unset), in the
     * order they were forced; null when nothing was forced.
     */
    protected String[] savedPrefs;

    protected JPanel editorPane;
    protected Editor activeEditor;
    /**
     * The same one-slot array is returned by every getEditors call and its slot is overwritten
     * each time, so an earlier result shows the current editor.
     */
    protected Editor[] singleEditor = new Editor[1];
    protected OpenedDocument[] singleOpenedDocument = new OpenedDocument[1];

    protected static final Editor[] NO_EDITORS = {};
    protected static final OpenedDocument[] NO_OPENED_DOCUMENTS = {};

    protected AppBase(Map<String, Object> properties)
    {
        super(properties);
    }

    protected AppBase()
    {
    }

    protected Preferences createPreferences()
    {
        Preferences prefs = super.createPreferences();

        // The system property wins; the subclass hook is asked only when the property is unset.
        String forced = System.getProperty("XXE_APPLET_FORCED_PREFERENCES");
        if (forced == null) {
            forced = getForcedPreferences();
        }
        
        if (forced != null) {
            // Arguments are read as key/value pairs, and an odd trailing argument is dropped
            // because size rounds down. Example: "a 1 b 2 c" gives size 2 and savedPrefs {a, 1,
            // oldA, b, 2, oldB}.
            String[] args = StringUtil.splitArguments(forced);
            int size = args.length / 2;
            if (size > 0) {
                savedPrefs = new String[3*size];
            
                int k = 0;
                for (int i = 0, n = 2*size; i < n; i += 2) {
                    String key = args[i];
                    String value = args[i + 1];
                    // Read before the put so that savePreferences can restore it.
                    String oldValue = prefs.getString(key, null);

                    prefs.putString(key, value);

                    savedPrefs[k++] = key;
                    savedPrefs[k++] = value;
                    savedPrefs[k++] = oldValue;
                }
            }
        }

        return prefs;
    }

    protected String getForcedPreferences()
    {
        return null;
    }

    protected Container createOpenedDocumentPane()
    {
        editorPane = new JPanel(new BorderLayout());
        return editorPane;
    }

    public void addOpenedDocument(OpenedDocument doc, Object params)
    {
        // Only one document can be shown, so the current one is closed and disposed before the new
        // one opens.
        closeActiveEditor();

        StyleSheetInfo ssi = null;

        StyleSheetInfo[] list = doc.getStyleSheetInfo();
        // With no style sheets, or when the document prefers no CSS, ssi stays null and the editor
        // opens without one.
        if (list != null && list.length > 0 && !doc.prefersNoCSS()) {
            // Always use first style-sheet.
            ssi = list[0];
        }

        openActiveEditor(doc, ssi);
    }

    protected void closeActiveEditor()
    {
        if (activeEditor == null) {
            return;
        }

        Editor editor = activeEditor;

        // The editor leaves the panel and activeEditor is cleared before listeners are notified,
        // so they already see no active editor. The document is captured before the editor is
        // disposed, then closed with SUCCESS and disposed.
        editorPane.remove(editor);
        activeEditor = null;
        activeEditorChanged();

        OpenedDocument doc = editor.getOpenedDocument();

        editor.dispose();
        doc.closed(HookStatus.SUCCESS);
        doc.dispose();
    }

    protected void openActiveEditor(OpenedDocument doc, StyleSheetInfo ssi)
    {
        if (activeEditor != null) {
            // Shouldn't happen
            return;
        }

        final Editor editor = createEditor();

        editor.open(doc, ssi);
        editorPane.add(editor, BorderLayout.CENTER);
        activeEditor = editor;
        activeEditorChanged();

        // Focus the document view later, once the editor has been added.
        SwingUtilities.invokeLater(
            new Runnable() {
                public void run()
                {
                    editor.getDocumentView().requestFocus();
                }
            });
    }

    public Object getOpenedDocumentSettings(OpenedDocument openedDocument)
    {
        return null;
    }

    public void removeOpenedDocument(OpenedDocument openedDocument)
    {
        if (activeEditor == null ||
            activeEditor.getOpenedDocument() != openedDocument) {
            // Shouldn't happen
            return;
        }

        closeActiveEditor();
    }

    public OpenedDocument[] getOpenedDocuments()
    {
        if (activeEditor == null) {
            return NO_OPENED_DOCUMENTS;
        } else {
            singleOpenedDocument[0] = activeEditor.getOpenedDocument();
            return singleOpenedDocument;
        }
    }

    public void addEditor(Editor editor, Object settings)
    {
        if (editor == activeEditor) {
            return;
        }

        Editor oldEditor = activeEditor;
        // closeActiveEditor would also close and dispose the document the new editor shows, so
        // only the old editor is removed here.
        if (oldEditor != null &&
            oldEditor.getOpenedDocument() == editor.getOpenedDocument()) {
            // Same document: only the old editor is torn down, the document stays open.
            editorPane.remove(oldEditor);
            activeEditor = null;
            activeEditorChanged();
            oldEditor.dispose();
        } else {
            closeActiveEditor();
        }
        // The given editor is not put in the panel itself; a fresh editor from createEditor is
        // opened on its document and style sheet.
        openActiveEditor(editor.getOpenedDocument(), editor.getStyleSheetInfo());
    }

    public void removeEditor(Editor editor)
    {
        if (editor != activeEditor) {
            // Shouldn't happen
            return;
        }

        closeActiveEditor();
    }

    public Editor[] getEditors()
    {
        if (activeEditor == null) {
            return NO_EDITORS;
        } else {
            singleEditor[0] = activeEditor;
            return singleEditor;
        }
    }

    public void setActiveEditor(Editor editor)
    {
        // Nothing to do.
    }

    public Editor getActiveEditor()
    {
        return activeEditor;
    }

    public void savePreferences()
    {
        // Pending changes are flushed before the forced values are undone, and the save comes last
        // so that what is saved already holds the restored values.
        flushPreferences();

        if (savedPrefs != null) {
            // Restore original prefs.
            for (int i = 0, n = savedPrefs.length; i < n;) {
                String key = savedPrefs[i++];
                String value = savedPrefs[i++];
                String oldValue = savedPrefs[i++];

                // Only keys still holding the forced value are reverted, so a key changed since
                // startup keeps its new value. A null previous value removes the key.
                if (value.equals(preferences.getString(key, null))) {
                    if (oldValue == null) {
                        preferences.remove(key);
                    } else {
                        preferences.putString(key, oldValue);
                    }
                }
            }
        }

        preferences.save();
    }
}
