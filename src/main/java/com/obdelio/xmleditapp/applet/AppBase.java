/*
 * Base for apps that show at most one editor at a time, held in activeEditor inside a CardLayout
 * panel. Opening a document or adding an editor first closes the current one, then
 * openActiveEditor builds a fresh editor with createEditor. The getters wrap the lone editor or
 * document in reused one-element arrays. Preferences can be forced at creation from a system
 * property or getForcedPreferences, and savePreferences puts back the prior values of keys still
 * holding the forced value.
 */
package com.obdelio.xmleditapp.applet;

import com.obdelio.util.Preferences;
import com.obdelio.util.StringUtil;
import com.obdelio.xmledit.edit.StyleSheetInfo;
import com.obdelio.xmleditapp.kit.Editor;
import com.obdelio.xmleditapp.kit.HookStatus;
import com.obdelio.xmleditapp.kit.OpenedDocument;

import java.awt.CardLayout;
import java.awt.Container;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public abstract class AppBase extends com.obdelio.xmleditapp.xkit.AppBase {
    /**
     * Triples of key, forced value and prior value (null when the key was unset), filled by
     * createPreferences; null when nothing was forced.
     */
    protected String[] savedPrefs;
    
    protected JPanel editorContainer;
    protected Editor activeEditor;

    /**
     * Reused for every getEditors result, so an array returned earlier changes on the next call;
     * singleOpenedDocument behaves the same.
     */
    protected Editor[] singleEditor = new Editor[1];

    protected OpenedDocument[] singleOpenedDocument = 
        new OpenedDocument[1];

    protected static final Editor[] NO_EDITORS = new Editor[0];

    protected static final OpenedDocument[] NO_OPENED_DOCUMENTS =
        new OpenedDocument[0];

    protected AppBase(Map<String,Object> attributes) {
        super(attributes);
    }

    protected AppBase() {
        super(new HashMap<String,Object>());
    }

    //-------------------------------------------------------------------------
    // About forced preferences
    //-------------------------------------------------------------------------

    @Override
    protected Preferences createPreferences() {
        Preferences preferences = super.createPreferences();

        // The XXE_APPLET_FORCED_PREFERENCES system property or
        // getForcedPreferences() specify pairs of preference keys and values
        // which are forced; the original values are restored when saving.
        String forcedPrefs= 
            System.getProperty("XXE_APPLET_FORCED_PREFERENCES");
        // The system property takes precedence; getForcedPreferences is consulted only when the
        // property is unset.
        if(forcedPrefs == null) {
            forcedPrefs = getForcedPreferences();
        }

        if(forcedPrefs != null) {
            String[] args = StringUtil.splitArguments(forcedPrefs);
            // Arguments are read in pairs and an odd trailing one is ignored: "a 1 b 2 c" gives n
            // = 2 and six savedPrefs entries, a, 1, old a, b, 2, old b.
            int n = args.length / 2;
            if(n > 0) {
                savedPrefs = new String[3 * n];

                int offset = 0;
                for(int i = 0; i < 2 * n; i += 2) {
                    String key = args[i];
                    String newValue = args[i + 1];
                    // The prior value is read before putString overwrites it.
                    String oldValue = preferences.getString(key, null);

                    preferences.putString(key, newValue);

                    savedPrefs[offset++] = key;
                    savedPrefs[offset++] = newValue;
                    savedPrefs[offset++] = oldValue;
                }
            }
        }

        return preferences;
    }

    // ---------------------------------------------------------------------
    // View managing functions
    // ---------------------------------------------------------------------

    protected String getForcedPreferences() {
        return null;
    }

    @Override
    protected Container createOpenedDocumentPane() {
        editorContainer = new JPanel(new CardLayout());
        return editorContainer;
    }

    @Override
    public void addOpenedDocument(OpenedDocument openedDocument, Object settings) {
        // Only one document can be open, so the current editor and its document are closed before
        // the new one opens; settings is ignored.
        closeActiveEditor();

        StyleSheetInfo styleSheetInfo = null;
        StyleSheetInfo[] altStyleSheetInfo =
            openedDocument.getStyleSheetInfo();

        if(altStyleSheetInfo != null) {
            // With no alternatives, or when the document prefers no CSS, styleSheetInfo stays
            // null.
            if(altStyleSheetInfo.length > 0 &&
               !openedDocument.prefersNoCSS()) {
                // Select the first alternative style sheet as the default
                // style sheet.
                styleSheetInfo = altStyleSheetInfo[0];
            }
        }

        openActiveEditor(openedDocument, styleSheetInfo);
    }

    protected void closeActiveEditor() {
        if(activeEditor == null) {
            return;
        }

        Editor editor = this.activeEditor;
        // activeEditor is cleared before activeEditorChanged so listeners see no editor; the
        // editor is disposed only afterwards, then its document is closed with SUCCESS and
        // disposed.
        editorContainer.remove(editor);
        activeEditor = null;

        activeEditorChanged();
        
        OpenedDocument openedDocument = editor.getOpenedDocument();
        editor.dispose();
        openedDocument.closed(HookStatus.SUCCESS);
        openedDocument.dispose();
    }

    protected void openActiveEditor(OpenedDocument openedDocument,
                                    StyleSheetInfo styleSheetInfo) {
        // Callers must close the current editor first; otherwise this call does nothing.
        if(activeEditor != null) {
            return;
        }

        final Editor editor = createEditor();
        editor.open(openedDocument, styleSheetInfo);

        editorContainer.add(editor, "editor");
        activeEditor = editor;

        activeEditorChanged();

        // Focus is requested later, after the current event is handled and the editor sits in the
        // container.
        SwingUtilities.invokeLater(
            new Runnable() {
                @Override
                public void run() {
                    editor.getDocumentView().requestFocus();
                }
            });
    }

    @Override
    public Object getOpenedDocumentSettings(OpenedDocument openedDocument) {
        return null;
    }

    @Override
    public void removeOpenedDocument(OpenedDocument openedDocument) {
        // Only the active editor's document is tracked here; other documents are ignored.
        if(activeEditor == null || activeEditor.getOpenedDocument() != openedDocument) {
            return;
        }

        closeActiveEditor();
    }

    @Override
    public OpenedDocument[] getOpenedDocuments() {
        if(activeEditor == null) {
            return NO_OPENED_DOCUMENTS;
        }

        singleOpenedDocument[0] = activeEditor.getOpenedDocument();

        return singleOpenedDocument;
    }

    @Override
    public void addEditor(Editor editor, Object settings) {
        if(editor == activeEditor) {
            return;
        }

        Editor oldEditor = activeEditor;
        if(oldEditor != null &&
           oldEditor.getOpenedDocument() == editor.getOpenedDocument()) {
            // Same document: only the old editor is torn down, the document stays open.
            editorContainer.remove(oldEditor);
            activeEditor = null;
            activeEditorChanged();
            oldEditor.dispose();
        } else {
            // A different document: the old editor and its document are both closed.
            closeActiveEditor();
        }
        // The passed editor is not itself shown: openActiveEditor builds a new one from its
        // document and style sheet.
        openActiveEditor(editor.getOpenedDocument(),
                         editor.getStyleSheetInfo());
    }

    @Override
    public void removeEditor(Editor editor) {
        if(editor != activeEditor) {
            return;
        }

        closeActiveEditor();
    }

    @Override
    public Editor[] getEditors() {
        if(activeEditor == null) {
            return NO_EDITORS;
        }

        singleEditor[0] = activeEditor;

        return singleEditor;
    }

    /**
     * With a single editor there is nothing to switch.
     */
    @Override
    public void setActiveEditor(Editor editor) {
        // Nothing to do.
    }

    @Override
    public Editor getActiveEditor() {
        // Can be null.
        return activeEditor;
    }

    // ---------------------------------------------------------------------
    // Preferences functions

    @Override
    public void savePreferences() {
        flushPreferences();

        // Restoration runs after flushPreferences and before writePreferences, so the written
        // values hold the originals.
        if(savedPrefs != null) {
            // Restore preferences that were replaced by forced preferences
            // during App creation.

            for(int i = 0, n = savedPrefs.length; i < n; i += 3) {
                String key = savedPrefs[i];
                String forcedValue = savedPrefs[i + 1];
                String originalValue = savedPrefs[i + 2]; 

                // Restore only if current value is equal to forcedValue.
                String currentValue = preferences.getString(key, null);
                // A value the user changed during the session differs from forcedValue and is
                // kept; a key that was unset before forcing is removed.
                if(forcedValue.equals(currentValue)) {
                    if(originalValue == null) {
                        preferences.remove(key);
                    } else {
                        preferences.putString(key, originalValue);
                    }
                }
            }
        }

        writePreferences();
    }

    // ---------------------------------------------------------------------
}
