/*
 * Shows several XML documents at once, one tab each in a TabbedSplitPane; inside a tab, one or
 * more editors of the same document sit in a MultiSplitPane. The array openedDocInfos and the tabs
 * share positions, so entry i is always the document shown by tab i, and every insert or remove
 * updates both and shifts activeOpenedDocIndex to match. The active editor is derived from
 * activeOpenedDocIndex and that document's activeEditorIndex, and updateActiveEditor marks it as
 * the master view. The selectingTab flag is raised around programmatic tab changes so the item
 * listener does not feed them back into setActiveOpenedDocument.
 */
package com.obdelio.xmleditapp.xkit;

import com.obdelio.guiutil.MultiSplitPane;
import com.obdelio.guiutil.Tab;
import com.obdelio.guiutil.TabbedSplitPane;
import com.obdelio.xmledit.edit.StyleSheetInfo;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.WindowLayoutInfo;
import com.obdelio.xmleditapp.config.WindowLayoutInfo.Pane;
import com.obdelio.xmleditapp.config.WindowLayoutInfo.Position;
import com.obdelio.xmleditapp.kit.Editor;
import com.obdelio.xmleditapp.kit.HookStatus;
import com.obdelio.xmleditapp.kit.InitErrors;
import com.obdelio.xmleditapp.kit.OpenedDocument;

import java.awt.Container;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.net.URL;
import java.util.Map;

import javax.swing.SwingUtilities;

/**
 * A MultiDocApp is an application which supports editing and viewing multiple
 * XML documents at the same time. Each document is shown in a separate tab.
 */
public class MultiDocApp extends AppBase {
    /**
     * Tab i shows openedDocInfos[i]; assigned in initGUI by casting the inherited
     * openedDocumentPane.
     */
    protected TabbedSplitPane openedDocumentTabs;
    // Set while tabs are changed programmatically, so that item events
    // are ignored.
    protected boolean selectingTab;

    /**
     * Per-document record: the editors placed in the document's tab and the index, into editors,
     * of the one that gets activated with the document.
     */
    protected static final class OpenedDocInfo {
        public OpenedDocument openedDoc;
        public Editor[] editors;
        public int activeEditorIndex;
    }

    /**
     * Never resized in place: the add, insert and remove helpers build a new array, which is then
     * assigned here.
     */
    protected OpenedDocInfo[] openedDocInfos = new OpenedDocInfo[0];
    /**
     * -1 when no document is open; shifted on insertion or removal before it so it keeps pointing
     * at the same document.
     */
    protected int activeOpenedDocIndex = -1;
    protected Editor activeEditor = null;

    /**
     * Cache built lazily by getOpenedDocuments; reset to null whenever openedDocInfos is replaced.
     */
    protected OpenedDocument[] allOpenedDocuments = null;

    public MultiDocApp(Map<String, Object> args) {
        super(args);
    }

    protected String getDefaultGUISpecLocation() {
        return "xxe-gui:MultiDocApp.xxe_gui";
    }

    protected void initGUI(InitErrors errs) {
        super.initGUI(errs);

        // Relies on the opened document pane being the TabbedSplitPane built by
        // createOpenedDocumentPane.
        openedDocumentTabs = (TabbedSplitPane)openedDocumentPane;
    }

    protected Container createOpenedDocumentPane() {
        TabbedSplitPane tabbedPane = createOpenedDocumentTabs();
        // A tab selected by the user makes its document active; programmatic selections are
        // skipped through selectingTab.
        tabbedPane.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent ev) {
                    if (selectingTab) {
                        return;
                    }

                    Tab tab = null;

                    switch (ev.getStateChange()) {
                    case ItemEvent.SELECTED:
                        tab = (Tab)ev.getItem();
                        break;
                    case ItemEvent.DESELECTED:
                        // Get the tab which isn't deselected.
                        Tab[] tabs = openedDocumentTabs.getSelectedTabs();
                        // Only when exactly one selected tab is left is it taken as the new
                        // choice; otherwise nothing is activated.
                        if (tabs.length == 1) {
                            tab = tabs[0];
                        }
                        break;
                    }

                    if (tab != null) {
                        int n = openedDocumentTabs.indexOfTab(tab);
                        // Tab positions are assumed to equal openedDocInfos positions; an index
                        // outside that array is ignored.
                        if (n >= 0 && n < openedDocInfos.length) {
                            setActiveOpenedDocument(openedDocInfos[n].openedDoc);
                        }
                    }
                }
            });

        tabbedPane.setTabPlacement(Tab.Side.TOP);
        // The verticalSplit preference is read once, when the pane is built, defaulting to false.
        tabbedPane.setVerticalSplit(
            preferences.getBoolean("verticalSplit", false));
        tabbedPane.setHorizontalRatio(0.5);
        tabbedPane.setVerticalRatio(0.5);
        tabbedPane.setEndTabAtOppositeSide(true);
        tabbedPane.setSeparatorRelief(false);
        tabbedPane.setSeparatorHandle(true);
        tabbedPane.setShowTabFrame(true);
        return tabbedPane;
    }

    /**
     * Subclasses may return another TabbedSplitPane; the listener and settings of
     * createOpenedDocumentPane are still applied to it.
     */
    protected TabbedSplitPane createOpenedDocumentTabs()
    {
        return new TabbedSplitPane();
    }

    // Opened document -----------------------------------------------------

    public void addOpenedDocument(
        OpenedDocument openedDoc, Object openedDocumentSettings)
    {
        // Membership is by identity; a repeated call with the same object does nothing and its
        // settings are dropped.
        if (indexOfOpenedDocument(openedDoc) >= 0) {
            // Already there. Won't be added twice.
            return;
        }

        StyleSheetInfo[] styleInfos = openedDoc.getStyleSheetInfo();
        // An empty style sheet list is turned into null so the later checks only test for null.
        if (styleInfos != null && styleInfos.length == 0) {
            styleInfos = null;
        }
        Pane[] editorInfos = null;

        Configuration config = openedDoc.getConfiguration();
        if (config != null) {
            WindowLayoutInfo layout =
                (WindowLayoutInfo)config.get("windowLayout");
            if (layout != null) {
                // A "windowLayout" in the document's configuration decides the panes first; an
                // empty result counts as no layout.
                editorInfos = layout.getPanes(styleInfos);
                if (editorInfos != null && editorInfos.length == 0) {
                    editorInfos = null;
                }
            }
        }

        // Fallback used only with style sheets and the showBothViews preference: the first style
        // sheet in the centre and a second pane with no style sheet on the left or right.
        if (editorInfos == null && styleInfos != null &&
            preferences.getBoolean("showBothViews", false)) {
            editorInfos = new Pane[2];

            StyleSheetInfo styleInfo = styleInfos[0];
            editorInfos[0] = new Pane(Position.CENTER, styleInfo.getLabel(), 1);
            editorInfos[0].setStyleSheetInfo(styleInfo);

            Position position; // tree view
            if (preferences.getBoolean("treeViewAtRight", false)) {
                position = Position.RIGHT;
            } else {
                position = Position.LEFT;
            }

            // Example: a treeViewPercent of 33 gives a ratio of 0.33 for the side pane.
            double ratio =
                preferences.getInt("treeViewPercent", 10, 90, 33) / 100.0;
            editorInfos[1] = new Pane(position, null, ratio);
        }

        // Last fallback is a single centre pane, styled with the first style sheet unless the
        // document prefers no CSS.
        if (editorInfos == null) {
            editorInfos = new Pane[1];
            if (styleInfos != null && !openedDoc.prefersNoCSS()) {
                StyleSheetInfo styleInfo = styleInfos[0];
                editorInfos[0] =
                    new Pane(Position.CENTER, styleInfo.getLabel(), 1);
                editorInfos[0].setStyleSheetInfo(styleInfo);
            } else {
                editorInfos[0] = new Pane(Position.CENTER, null, 1);
            }
        }

        // editors[i] is created for editorInfos[i], so both arrays keep the same order.
        Editor[] editors = new Editor[editorInfos.length];

        OpenedDocInfo openedDocInfo = new OpenedDocInfo();
        openedDocInfo.openedDoc = openedDoc;
        openedDocInfo.editors = editors;
        // Stays 0 unless a pane reaches the default branch below.
        openedDocInfo.activeEditorIndex = 0;

        MultiSplitPane editorsPane = createEditorsPane();

        for (int i = 0; i < editorInfos.length; ++i) {
            Pane editorInfo = editorInfos[i];
            Editor editor = createEditor();
            // Every editor opens the same OpenedDocument, each with its own pane's style sheet.
            editor.open(openedDoc, editorInfo.getStyleSheetInfo());
            editors[i] = editor;

            switch (editorInfo.position) {
            case TOP:
                editorsPane.add(editor,
                    new MultiSplitPane.Constraints(
                        MultiSplitPane.Position.TOP, editorInfo.size));
                break;
            case BOTTOM:
                editorsPane.add(editor,
                    new MultiSplitPane.Constraints(
                        MultiSplitPane.Position.BOTTOM, editorInfo.size));
                break;
            case LEFT:
                editorsPane.add(editor,
                    new MultiSplitPane.Constraints(
                        MultiSplitPane.Position.LEFT, editorInfo.size));
                break;
            case RIGHT:
                editorsPane.add(editor,
                    new MultiSplitPane.Constraints(
                        MultiSplitPane.Position.RIGHT, editorInfo.size));
                break;
            // Any position other than the four sides goes in the centre with size 1.0, ignoring
            // editorInfo.size, and becomes the active editor; with several such panes the last one
            // wins.
            default:
                openedDocInfo.activeEditorIndex = i;
                editorsPane.add(editor,
                    new MultiSplitPane.Constraints(
                        MultiSplitPane.Position.CENTER, 1.0));
                break;
            }
        }

        // By default the new tab is appended after all existing tabs.
        int index = openedDocInfos.length;

        boolean tabPlacementAtStart = true;

        // A TabPosition, as returned by getOpenedDocumentSettings, reopens the tab where it was;
        // the index is capped, e.g. 5 with 3 documents open becomes 3, an append.
        if (openedDocumentSettings != null &&
            openedDocumentSettings instanceof TabPosition) {
            TabPosition tabPosition = (TabPosition)openedDocumentSettings;
            index = tabPosition.index;
            if (index > openedDocInfos.length) {
                index = openedDocInfos.length;
            }

            tabPlacementAtStart = tabPosition.atStart;
            openedDocInfos = insert(openedDocInfos, openedDocInfo, index);

            // Example: with the active document at 2, inserting at 1 moves it to 3, so the same
            // document stays active.
            if (index <= activeOpenedDocIndex) {
                ++activeOpenedDocIndex;
            }
        } else {
            openedDocInfos = add(openedDocInfos, openedDocInfo);
        }

        allOpenedDocuments = null;

        // Add the new tab.

        selectingTab = true;

        // selectingTab stays true while the tab is built and added, so item events fired by addTab
        // are ignored; the document is activated explicitly afterwards.
        Tab tab = createOpenedDocumentTab(
            openedDoc, editorsPane, tabPlacementAtStart);

        openedDocumentTabs.addTab(tab, index);

        selectingTab = false;

        // Also selects the new tab, through setActiveEditor.
        setActiveOpenedDocument(openedDoc);
    }

    /**
     * Separators are styled like those of the tab container.
     */
    protected MultiSplitPane createEditorsPane() {
        MultiSplitPane editorsPane = new MultiSplitPane();
        editorsPane.setSeparatorRelief(false);
        editorsPane.setSeparatorHandle(true);

        return editorsPane;
    }

    /**
     * Factory hook; subclasses may return a subclass of OpenedDocTab.
     */
    protected OpenedDocTab createOpenedDocumentTab(
        OpenedDocument openedDoc, MultiSplitPane editorsPane,
        boolean tabAtStart)
    {
        return new OpenedDocTab(openedDoc, editorsPane, tabAtStart);
    }

    /**
     * Returns the tab's current index and side, which addOpenedDocument accepts back to restore
     * the placement; null for a document that is not open.
     */
    public Object getOpenedDocumentSettings(OpenedDocument openedDoc)
    {
        int index = indexOfOpenedDocument(openedDoc);
        if (index < 0) {
            return null;
        } else {
            Tab tab = openedDocumentTabs.getTab(index);
            return new TabPosition(index, tab.isAtStart());
        }
    }

    public void removeOpenedDocument(OpenedDocument openedDoc)
    {
        int index = indexOfOpenedDocument(openedDoc);
        if (index < 0) {
            // Already removed.
            return;
        }

        removeOpenedDocument(index);
    }

    /**
     * index must be valid. Removing the last document goes through removeAllOpenedDocuments, so
     * the active index becomes -1 and no neighbour has to be chosen.
     */
    protected void removeOpenedDocument(int index)
    {
        if (openedDocInfos.length == 1) {
            removeAllOpenedDocuments();
            return;
        }

        OpenedDocInfo openedDocInfo = openedDocInfos[index];
        Editor[] editors = openedDocInfo.editors;

        // Others are shifted left.
        openedDocInfos = remove(openedDocInfos, index);
        allOpenedDocuments = null;

        // Remove the associated tab.

        selectingTab = true;
        openedDocumentTabs.removeTab(index);
        selectingTab = false;

        // Select the previous tab as the active tab.
        if (index == activeOpenedDocIndex) {
            int n = activeOpenedDocIndex;
            if (n > 0) {
                --n;
            }
            setActiveOpenedDocument(openedDocInfos[n].openedDoc);
        } else if (index < activeOpenedDocIndex) {
            // A document removed before the active one shifts it one place left.
            --activeOpenedDocIndex;
        }

        // Editors are disposed only after another document is active, then the document is told it
        // closed and is disposed last.
        for (int i = editors.length - 1; i >= 0; --i) {
            editors[i].dispose();
        }

        openedDocInfo.openedDoc.closed(HookStatus.SUCCESS);
        openedDocInfo.openedDoc.dispose();
    }

    public void removeAllOpenedDocuments()
    {
        // With no documents open this is a no-op, and no activeEditorChanged is fired.
        if (openedDocInfos.length <= 0) {
            return;
        }

        // State is reset and updateActiveEditor notifies listeners with a null active editor
        // before any tab is removed or editor disposed.
        OpenedDocInfo[] infos = openedDocInfos;

        openedDocInfos = new OpenedDocInfo[0];
        activeOpenedDocIndex = -1;
        allOpenedDocuments = null;
        updateActiveEditor();

        openedDocumentTabs.removeAllTabs();

        // Documents are released in reverse order, each one's editors before the document itself.
        for (int i = infos.length - 1; i >= 0; --i) {
            OpenedDocInfo openedDocInfo = infos[i];
            Editor[] editors = openedDocInfo.editors;

            for (int j = editors.length - 1; j >= 0; --j) {
                editors[j].dispose();
            }

            openedDocInfo.openedDoc.closed(HookStatus.SUCCESS);
            openedDocInfo.openedDoc.dispose();
        }
    }

    public int getOpenedDocumentCount()
    {
        return openedDocInfos.length;
    }

    /**
     * Callers share the cached array; it is rebuilt only after openedDocInfos changes.
     */
    public OpenedDocument[] getOpenedDocuments()
    {
        if (allOpenedDocuments == null) {
            int n = openedDocInfos.length;
            allOpenedDocuments = new OpenedDocument[n];

            for (int i = 0; i < n; ++i) {
                allOpenedDocuments[i] = openedDocInfos[i].openedDoc;
            }
        }

        return allOpenedDocuments;
    }

    /**
     * Matches by equals on each document's location and returns the first match, or null.
     */
    public OpenedDocument getOpenedDocument(URL location)
    {
        for (OpenedDocInfo openedDocInfo : openedDocInfos) {
            if (openedDocInfo.openedDoc.getLocation().equals(location)) {
                return openedDocInfo.openedDoc;
            }
        }

        return null;
    }

    /**
     * Activates the editor remembered in activeEditorIndex; null or a document that is not open is
     * ignored.
     */
    public void setActiveOpenedDocument(OpenedDocument openedDoc)
    {
        if (openedDoc == null) {
            return;
        }

        int index = indexOfOpenedDocument(openedDoc);
        if (index < 0) {
            return;
        }

        OpenedDocInfo openedDocInfo = openedDocInfos[index];
        setActiveEditor(openedDocInfo.editors[openedDocInfo.activeEditorIndex]);
    }

    /**
     * Compares by identity, not equals.
     */
    protected int indexOfOpenedDocument(OpenedDocument openedDoc)
    {
        for (int i = 0, n = openedDocInfos.length; i < n; ++i) {
            if (openedDocInfos[i].openedDoc == openedDoc) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Returns a new array with element appended; the argument is not modified.
     */
    protected static final OpenedDocInfo[] add(
        OpenedDocInfo[] array, OpenedDocInfo element)
    {
        int n = array.length;
        OpenedDocInfo[] newArray = new OpenedDocInfo[n + 1];
        System.arraycopy(array, 0, newArray, 0, n);
        newArray[n] = element;
        return newArray;
    }

    /**
     * pos ranges from 0 to array.length. Example: [A,B,C] with pos 1 gives [A,X,B,C].
     */
    protected static final OpenedDocInfo[] insert(
        OpenedDocInfo[] array, OpenedDocInfo element, int pos)
    {
        int n1 = array.length;
        OpenedDocInfo[] newArray = new OpenedDocInfo[n1 + 1];
        if (pos > 0) {
            System.arraycopy(array, 0, newArray, 0, pos);
        }
        int n2 = n1 - pos;
        if (n2 > 0) {
            System.arraycopy(array, pos, newArray, pos + 1, n2);
        }
        newArray[pos] = element;
        return newArray;
    }

    /**
     * pos must be a valid index. Example: [A,B,C] with pos 1 gives [A,C].
     */
    protected static final OpenedDocInfo[] remove(
        OpenedDocInfo[] array, int pos)
    {
        int n1 = array.length;
        OpenedDocInfo[] newArray = new OpenedDocInfo[n1 - 1];
        if (pos > 0) {
            System.arraycopy(array, 0, newArray, 0, pos);
        }
        int n2 = n1 - (pos + 1);
        if (n2 > 0) {
            System.arraycopy(array, pos + 1, newArray, pos, n2);
        }
        return newArray;
    }

    // Document views ------------------------------------------------------

    public Editor createEditor() {
        // Used for every editor that addOpenedDocument builds.
        return new DnDEditor2(this);
    }

    /**
     * Accepts only an editor whose document is open but which is not yet listed: pos[0] < 0 means
     * an unknown document, pos[1] >= 0 means already present.
     */
    public void addEditor(Editor editor, Object editorSettings)
    {
        int[] pos = indexOfEditor(editor);
        if (pos[0] < 0 || pos[1] >= 0) {
            return;
        }

        OpenedDocTab tab =
            (OpenedDocTab)openedDocumentTabs.getTab(pos[0]);
        MultiSplitPane editorsPane = tab.getEditorsPane();

        // The editor is placed first, so if the pane rejects the settings, it is never recorded in
        // openedDocInfos.
        try {
            // editorSettings is simply forwarded to
            // MultiSplitPane.add(Component,Object)
            editorsPane.add(editor, editorSettings);
        } catch (IllegalArgumentException ex) {
            // invalid editorSettings
            return;
        }

        OpenedDocInfo openedDocInfo = openedDocInfos[pos[0]];
        openedDocInfo.editors = add(openedDocInfo.editors, editor);

        // The added editor becomes the active one.
        setActiveEditor(editor);
    }

    public void removeEditor(Editor editor)
    {
        int[] pos = indexOfEditor(editor);
        // An editor not listed under any open document is ignored.
        if (pos[1] < 0) {
            return;
        }

        OpenedDocInfo openedDocInfo = openedDocInfos[pos[0]];
        // Removing a document's only editor closes the whole document, which also disposes that
        // editor.
        if (openedDocInfo.editors.length == 1) {
            removeOpenedDocument(pos[0]);
            return;
        }

        openedDocInfo.editors =
            remove(openedDocInfo.editors, pos[1]);
        // Reset to 0 whichever editor was removed, since old indices may now point past the
        // shortened array.
        openedDocInfo.activeEditorIndex = 0;

        OpenedDocTab tab =
            (OpenedDocTab)openedDocumentTabs.getTab(pos[0]);
        MultiSplitPane editorsPane = tab.getEditorsPane();
        editorsPane.remove(editor);

        // If the active editor was removed, the first remaining editor takes over.
        if (editor == activeEditor) {
            setActiveEditor(openedDocInfo.editors[0]);
        }

        editor.dispose();
    }

    public int getEditorCount()
    {
        int n = 0;

        for (OpenedDocInfo openedDocInfo : openedDocInfos) {
            n += openedDocInfo.editors.length;
        }

        return n;
    }

    /**
     * Flattens editors in tab order. Example: documents with 2 and 1 editors give 3 entries, the
     * first 2 from the first tab.
     */
    public Editor[] getEditors()
    {
        Editor[] all = new Editor[getEditorCount()];
        int k = 0;

        for (OpenedDocInfo openedDocInfo : openedDocInfos) {
            Editor[] editors = openedDocInfo.editors;

            System.arraycopy(editors, 0, all, k, editors.length);
            k += editors.length;
        }

        return all;
    }

    public Editor[] getEditors(OpenedDocument openedDoc) {
        int index = indexOfOpenedDocument(openedDoc);
        if (index < 0) {
            return new Editor[0];
        }

        // Returns the internal array itself, not a copy.
        return openedDocInfos[index].editors;
    }

    public void setActiveEditor(Editor editor)
    {
        // After a real change, the active document's tab is selected and focus goes to the new
        // editor.
        if (!changeActiveEditor(editor)) {
            // null or already the active editor
            return;
        }

        selectingTab = true;
        // Flagged so the item listener does not call setActiveOpenedDocument back for this
        // selection.
        openedDocumentTabs.selectTab(activeOpenedDocIndex);
        selectingTab = false;

        // Request the focus later, once pending events have been
        // dispatched.

        final Editor e = editor;

        SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    e.getDocumentView().requestFocus();
                }
            });
    }

    // Return true if the active editor changed.
    boolean changeActiveEditor(Editor editor)
    {
        // The editor must be listed under an open document; otherwise nothing changes and false is
        // returned.
        if (editor == activeEditor || editor == null) {
            // null or already the active editor
            return false;
        }

        int[] pos = indexOfEditor(editor);
        if (pos[1] < 0) {
            return false;
        }

        // Both indices are stored, then activeEditor is recomputed from them.
        activeOpenedDocIndex = pos[0];
        openedDocInfos[activeOpenedDocIndex].activeEditorIndex = pos[1];

        updateActiveEditor();
        return true;
    }

    public Editor getActiveEditor() {
        return activeEditor;
    }

    /**
     * Derives activeEditor from the two indices, makes only that editor's view the master view of
     * its document, and calls activeEditorChanged even when the result is null.
     */
    protected void updateActiveEditor()
    {
        activeEditor = null;

        if (activeOpenedDocIndex >= 0) {
            OpenedDocInfo openedDocInfo = openedDocInfos[activeOpenedDocIndex];
            Editor[] editors = openedDocInfo.editors;
            int n = editors.length;
            int k = openedDocInfo.activeEditorIndex;

            activeEditor = editors[k];

            for (int i = 0; i < n; ++i) {
                editors[i].getDocumentView().setMasterView(i == k);
            }
        }

        activeEditorChanged();
    }

    /**
     * Returns {document index, editor index}: {-1,-1} when the editor's document is not open,
     * {i,-1} when it is open but this editor is not in its list.
     */
    protected int[] indexOfEditor(Editor editor)
    {
        int[] pos = new int[] {-1, -1};
        OpenedDocument openedDoc = editor.getOpenedDocument();

        for (int i = 0, n = openedDocInfos.length; i < n; ++i) {
            OpenedDocInfo openedDocInfo = openedDocInfos[i];
            if (openedDocInfo.openedDoc == openedDoc) {
                pos[0] = i;

                Editor[] editors = openedDocInfo.editors;
                for (int j = 0, m = editors.length; j < m; ++j) {
                    if (editors[j] == editor) {
                        pos[1] = j;
                        break;
                    }
                }

                break;
            }
        }

        return pos;
    }

    /**
     * Editor counterpart of the OpenedDocInfo add: a new array with element appended.
     */
    protected static final Editor[] add(Editor[] array, Editor element)
    {
        int n = array.length;
        Editor[] newArray = new Editor[n + 1];
        System.arraycopy(array, 0, newArray, 0, n);
        newArray[n] = element;
        return newArray;
    }

    /**
     * Editor counterpart of the OpenedDocInfo remove; pos must be valid.
     */
    protected static final Editor[] remove(Editor[] array, int pos)
    {
        int n1 = array.length;
        Editor[] newArray = new Editor[n1 - 1];
        if (pos > 0) {
            System.arraycopy(array, 0, newArray, 0, pos);
        }
        int n2 = n1 - (pos + 1);
        if (n2 > 0) {
            System.arraycopy(array, pos + 1, newArray, pos, n2);
        }
        return newArray;
    }

    // GUI -----------------------------------------------------------------

    public TabbedSplitPane getOpenedDocumentTabs() {
        return openedDocumentTabs;
    }

    public void saveStateChanged(OpenedDocument openedDoc)
    {
        // Tabs are laid out again and repainted before the base class handles the change.
        if (openedDocumentTabs != null) {
            // Relayout our tab container.
            openedDocumentTabs.doLayout();
            openedDocumentTabs.repaintAllTabs();
        }

        super.saveStateChanged(openedDoc);
    }

    public void readOnlyStateChanged(OpenedDocument openedDoc)
    {
        // Only a repaint here; no relayout is done for read-only changes.
        if (openedDocumentTabs != null) {
            // Repaint our tab container.
            openedDocumentTabs.repaint();
        }

        super.readOnlyStateChanged(openedDoc);
    }
}
