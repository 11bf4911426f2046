/*
 * Manages the open documents of a desktop editor, where each document has its own tab in a
 * TabbedSplitPane and one or more Editor views laid out in a MultiSplitPane inside that tab. The
 * openedDocInfos array is kept in the same order as the tabs, so index i names both a record and a
 * tab; activeOpenedDocIndex, the per-document activeEditorIndex and activeEditor record which view
 * has the focus. The selectingTab flag lets the tab listener ignore tab changes this class makes
 * itself. Outside web-app mode, configuration loading also keeps a quick-start cache file under
 * the user preferences directory.
 */
package com.obdelio.xmleditapp.app;

import com.obdelio.guiutil.MultiSplitPane;
import com.obdelio.guiutil.Tab;
import com.obdelio.guiutil.TabbedSplitPane;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.FileUtil;
import com.obdelio.xmledit.edit.StyleSheetInfo;
import com.obdelio.xmledit.view.BindingSpec;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.WindowLayoutInfo;
import com.obdelio.xmleditapp.edition.Edition;
import com.obdelio.xmleditapp.kit.CachePreference;
import com.obdelio.xmleditapp.kit.Editor;
import com.obdelio.xmleditapp.kit.HookStatus;
import com.obdelio.xmleditapp.kit.OpenedDocument;

import java.awt.Container;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

public class Application extends ApplicationBase
{
    /**
     * Tab i always shows openedDocInfos[i]. The field is set by createOpenedDocumentPane, which
     * must run before any document or editor method that uses it.
     */
    protected TabbedSplitPane openedDocumentTabs;

    /**
     * True only while this class calls addTab, removeTab or selectTab. Without it, the resulting
     * item events would call back into setActiveOpenedDocument during an update that is only half
     * done.
     */
    protected boolean selectingTab;

    public Application(Map<String,Object> args)
    {
        super(args);
    }

    public Application()
    {}

    /**
     * Makes sure cache/start exists as a directory for the quick-start cache. mkdir creates only
     * the last level, so cache itself must already exist. A failure is only printed to standard
     * error, and start-up goes on.
     */
    protected void initUserDir()
    {
        super.initUserDir();

        if (userPreferencesDirectory != null) {
            File cachedConfsDir = new File(
                userPreferencesDirectory,
                "cache" + File.separator + "start");
            if (!cachedConfsDir.isDirectory()) {
                // Anything at this path that is not a directory, such as a plain file, is removed
                // so mkdir can create the directory.
                FileUtil.doDeleteFileOrDir(cachedConfsDir);

                if (!cachedConfsDir.mkdir()) {
                    System.err.println( 
                        "Cannot create \"" + cachedConfsDir + "\"");
                }
            }
        }
    }

    /**
     * Both specs use the same name for the binding and its command. Only drop has a parameter
     * template; drag has none.
     */
    protected BindingSpec[] getAdditionalBindingSpecs()
    {
        return new BindingSpec[] {
            new BindingSpec("drag", "drag", null),
            new BindingSpec("drop", "drop", "%{value}")
        };
    }

    /**
     * Creates the tab pane and connects user tab selection to document activation through the
     * tab's index, which is also the index into openedDocInfos.
     */
    protected Container createOpenedDocumentPane()
    {
        openedDocumentTabs = createOpenedDocumentTabs();
        openedDocumentTabs.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent ev)
                {
                    if (selectingTab) {
                        // Do not handle selection change on
                        // openedDocumentTabs when the latter is
                        // initiated by Application rather than by an
                        // end-user.
                        return;
                    }

                    // On SELECTED, the newly selected tab becomes active. On DESELECTED, the split
                    // pane can still show selected tabs, so a single remaining one is used; with
                    // zero or several, nothing changes.
                    Tab tab = null;
                    switch (ev.getStateChange()) {
                    case ItemEvent.SELECTED:
                        tab = (Tab) ev.getItem();
                        break;
                    case ItemEvent.DESELECTED:
                        {
                            // Fall back to the tab which remains selected,
                            // if there is exactly one.
                            Tab[] tabs = openedDocumentTabs.getSelectedTabs();
                            if (tabs.length == 1)
                                tab = tabs[0];
                        }
                        break;
                    default:
                        break;
                    }

                    if (tab != null) {
                        // The range check skips any tab whose index has no matching entry in
                        // openedDocInfos.
                        int index = openedDocumentTabs.indexOfTab(tab);
                        if (index >= 0 && index < openedDocInfos.length) {
                            setActiveOpenedDocument(
                                openedDocInfos[index].openedDoc);
                        }
                    }
                }
            });

        setHelpId(openedDocumentTabs, "openedDocumentTabs");
        return openedDocumentTabs;
    }

    /**
     * Picks the stamp label from the edition's version level. Only a release-level, non-evaluation
     * edition gets a plain pane without a stamp. Both split ratios start at one half, and the
     * split direction comes from the verticalSplit preference, which defaults to false.
     */
    protected TabbedSplitPane createOpenedDocumentTabs()
    {
        String stamp = null;
        switch (Edition.VERSION_LEVEL_TYPE) {
        case BETA: 
            stamp = "Beta 0";
            break;
        case ALPHA:
            stamp = "Alpha 0";
            break;
        default:
            if (Edition.IS_EVALUATION_EDITION)
                stamp = "Evaluation Edition";
            break;
        }

        TabbedSplitPane tabs;
        if (stamp == null) {
            tabs = new TabbedSplitPane();
        } else {
            tabs = new StampedTabbedSplitPane(stamp);
        }

        tabs.setTabPlacement(Tab.Side.TOP);
        tabs.setVerticalSplit(
            preferences.getBoolean("verticalSplit", false));

        tabs.setHorizontalRatio(0.5);
        tabs.setVerticalRatio(0.5);
        tabs.setEndTabAtOppositeSide(true);
        return tabs;
    }

    /**
     * Applet and application runs load different GUI spec resources.
     */
    protected String getDefaultGUISpecResource()
    {
        if (applet != null)
            return "/gui/applet/Professional.xxe_gui";
        else
            return "/gui/app/Professional.xxe_gui";
    }

    /**
     * Built on the first call to getCachePreferences and returned unchanged afterwards.
     */
    private CachePreference[] applicationCachePrefs;

    /**
     * Reads configurations from cache/start/detect.incl only when quickStartCache is on (the
     * default), that file exists, and userSpec is empty. A null result or any exception falls back
     * to the full load done by the superclass. A full load deletes the old cache file and, under
     * the same three conditions, writes a new one. Exceptions while saving are swallowed, so
     * caching never stops start-up.
     */
    protected void loadConfigurations(Map<Object,List<String>> userSpec)
    {
        if (isWebApp()) {
            super.loadConfigurations(userSpec);
            return;
        }

        File cachedConfs = null;
        if (userPreferencesDirectory != null) {
            cachedConfs = new File(
                userPreferencesDirectory, 
                "cache" + File.separator + 
                "start" + File.separator + "detect.incl");
        }

        boolean load = true;
        boolean quickStart = 
            preferences.getBoolean("quickStartCache", true);

        if (quickStart && cachedConfs != null && cachedConfs.isFile() && 
            userSpec.size() == 0) {

            // Reset first so that if loadAll throws, configurations stays null and the full load
            // is chosen.
            configurations = null;
            ArrayList<Exception> warnings = new ArrayList<Exception>();

            try {
                configurations = LazyConfig.loadAll(cachedConfs, this, warnings);
            } catch (Exception ex) {
            }

            if (configurations != null)
                load = false;
        }

        if (load) {
            // The stale cache is removed before loading, so an old file cannot outlive a save that
            // fails below.
            if (cachedConfs != null && cachedConfs.exists()) {
                FileUtil.doDeleteFileOrDir(cachedConfs);
            }

            super.loadConfigurations(userSpec);

            // Writing only when userSpec is empty matches the read condition above, so the cache
            // is read and written under the same conditions.
            if (quickStart && cachedConfs != null && userSpec.size() ==0) {
                try {
                    LazyConfig.saveAll(configurations, cachedConfs);
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Turns quickStartCache off for the whole reload, so any loadConfigurations call made during
     * it deletes the cache file and does not write a new one. The finally block restores the
     * earlier setting even if the reload throws.
     */
    public void reloadAllConfigurations()
    {
        if (isWebApp()) {
            super.reloadAllConfigurations();
            return;
        }

        // Read as a raw string rather than a boolean, so the exact stored value, or the fact that
        // there was none, can be restored afterwards.
        String quickStart = preferences.getString("quickStartCache", null);
        preferences.putBoolean("quickStartCache", false);

        try {
            super.reloadAllConfigurations();
        } finally {
            if (quickStart != null)
                preferences.putString("quickStartCache", quickStart);
            else
                preferences.remove("quickStartCache");
        }
    }

    /**
     * Puts the quick-start preference at position 0, ahead of whatever the superclass returns, or
     * uses it alone when the superclass returns null.
     */
    public CachePreference[] getCachePreferences()
    {
        if (isWebApp()) {
            return super.getCachePreferences();
        }

        if (applicationCachePrefs == null) {
            QuickStartCachePref quickStartCache = 
                new QuickStartCachePref(this);

            CachePreference[] cachePrefs = super.getCachePreferences();
            if (cachePrefs == null) {
                applicationCachePrefs = new CachePreference[]{quickStartCache};
            } else {
                applicationCachePrefs = 
                    ArrayUtil.insert(cachePrefs, 0, quickStartCache);
            }
        }

        return applicationCachePrefs;
    }

    /**
     * One record per open document: its Editor views and which of them was last active.
     */
    protected static final class OpenedDocInfo
    {
        public OpenedDocument openedDoc;

        // Views into the openedDoc. Never empty.
        public Editor[] editors;

        // Index of the active Editor among editors. 0..editors.length-1.
        public int activeEditorIndex;
    }

    /**
     * Never changed in place: the add, insert and remove helpers return new arrays, and each
     * change also resets allOpenedDocuments.
     */
    protected OpenedDocInfo[] openedDocInfos = new OpenedDocInfo[0];
    // -1 means: no openedDoc.
    protected int activeOpenedDocIndex = -1;

    /**
     * Chooses the pane layout in this order: the configuration's windowLayout panes; otherwise, if
     * showBothViews is set and there are style sheets, a styled centre view plus a side view;
     * otherwise one centre view, styled unless the document prefers no CSS. It then creates one
     * Editor per pane, records the document, adds its tab and makes it active.
     */
    public void addOpenedDocument(OpenedDocument openedDoc, Object settings)
    {
        // Adding a document that is already open (compared by identity) does nothing.
        if (indexOfOpenedDocument(openedDoc) >= 0)
            return;

        StyleSheetInfo[] styleSheetInfo = openedDoc.getStyleSheetInfo();
        // An empty array is turned into null so later checks only need to test for null.
        if (styleSheetInfo != null && styleSheetInfo.length == 0)
            styleSheetInfo = null;

        WindowLayoutInfo.Pane[] panes = null;

        Configuration config = openedDoc.getConfiguration();
        if (config != null) {
            WindowLayoutInfo wli = 
                (WindowLayoutInfo) config.get("windowLayout");
            if (wli != null) {
                 panes = wli.getPanes(styleSheetInfo);
                 // As above, an empty pane list counts as no layout.
                 if (panes != null && panes.length == 0)
                     panes = null;
            }
        }

        if (panes == null && styleSheetInfo != null) {
             boolean setting =
                 preferences.getBoolean("showBothViews", false); 
             if (setting) {
                 panes = new WindowLayoutInfo.Pane[2];
                 StyleSheetInfo ssi = styleSheetInfo[0];
                 panes[0] = new WindowLayoutInfo.Pane(
                     WindowLayoutInfo.Position.CENTER, ssi.getLabel(), 1);
                 panes[0].setStyleSheetInfo(ssi);

                 WindowLayoutInfo.Position pos =
                     preferences.getBoolean("treeViewAtRight", false) ?
                     WindowLayoutInfo.Position.RIGHT : 
                     WindowLayoutInfo.Position.LEFT;
                 // The side view's share is a percentage turned into a fraction: for example, 33
                 // gives a size of 0.33 next to the centre pane.
                 int setting2 =
                     preferences.getInt("treeViewPercent", 10, 90, 33);
                 double tvsize = setting2/100.0;
                 panes[1] = 
                     new WindowLayoutInfo.Pane(pos, null, tvsize);
            }
        }

        if (panes == null) {
             panes = new WindowLayoutInfo.Pane[1];
             if (styleSheetInfo != null && !openedDoc.prefersNoCSS()) {
                 StyleSheetInfo ssi = styleSheetInfo[0];
                 panes[0] = 
                     new WindowLayoutInfo.Pane(
                         WindowLayoutInfo.Position.CENTER, ssi.getLabel(), 1);
                 panes[0].setStyleSheetInfo(ssi);
             } else {
                 panes[0] =
                     new WindowLayoutInfo.Pane(
                         WindowLayoutInfo.Position.CENTER, null, 1);
             }
         }

        // editors[i] is the view for panes[i].
        Editor[] editors = new Editor[panes.length];

        OpenedDocInfo openedDocInfo  = new OpenedDocInfo();
        openedDocInfo.openedDoc = openedDoc;
        openedDocInfo.editors = editors;
        openedDocInfo.activeEditorIndex = 0;

        MultiSplitPane editorPane = createEditorsPane();

        for (int i = 0; i < panes.length; i++) {
            WindowLayoutInfo.Pane pane = panes[i];
            Editor editor = createEditor();
            editor.open(openedDoc, pane.getStyleSheetInfo());
            editors[i] = editor;

            // Each side position maps to the same MultiSplitPane position with the pane's size.
            // Every other position goes to the centre with size 1 and becomes the active editor;
            // if there are several, the last one wins, and with none the index stays 0.
            switch (pane.position) {
            case TOP:
                editorPane.add(editor,
                    new MultiSplitPane.Constraints(
                        MultiSplitPane.Position.TOP, pane.size));
                break;
            case BOTTOM:
                editorPane.add(editor,
                    new MultiSplitPane.Constraints(
                        MultiSplitPane.Position.BOTTOM, pane.size));
                break;
            case LEFT:
                editorPane.add(editor,
                    new MultiSplitPane.Constraints(
                        MultiSplitPane.Position.LEFT, pane.size));
                break;
            case RIGHT:
                editorPane.add(editor,
                    new MultiSplitPane.Constraints(
                        MultiSplitPane.Position.RIGHT, pane.size));
                break;
            default:
                openedDocInfo.activeEditorIndex = i;
                editorPane.add(editor,
                    new MultiSplitPane.Constraints(
                        MultiSplitPane.Position.CENTER, 1));
                break;
            }
        }// for

        // By default the new tab goes at the end. A TabPosition from getOpenedDocumentSettings
        // puts it back where it was, limited to the current length.
        int index = openedDocInfos.length;
        boolean atStart = true;

        if (settings != null && settings instanceof TabPosition) {
            TabPosition pos = (TabPosition) settings;
            index = pos.index;
            if (index > openedDocInfos.length)
                index = openedDocInfos.length;
            atStart = pos.atStart;
            openedDocInfos = insert(openedDocInfos, openedDocInfo, index);
            // Inserting at or before the active document moves it one place right. For example,
            // with active index 2 and an insert at 1, the active index becomes 3.
            if (index <= activeOpenedDocIndex)
                activeOpenedDocIndex++;
        } else
            openedDocInfos = add(openedDocInfos, openedDocInfo);

        // Invalidates the cached array kept by getOpenedDocuments.
        allOpenedDocuments = null;

        // addTab can fire item events, and the listener must ignore them here.
        selectingTab = true;

        Tab tab = createOpenedDocumentTab(openedDoc, editorPane, atStart);
        openedDocumentTabs.addTab(tab, index);

        selectingTab = false;

        // The new document always becomes active, through its activeEditorIndex.
        setActiveOpenedDocument(openedDoc);
    }

    protected MultiSplitPane createEditorsPane()
    {
        return new MultiSplitPane();
    }

    /**
     * Factory hook, so subclasses can supply their own tab type.
     */
    protected OpenedDocTab createOpenedDocumentTab(OpenedDocument openedDoc,
        MultiSplitPane editorsPane, boolean atStart)
    {
        return new OpenedDocTab(openedDoc, editorsPane, atStart);
    }

    /**
     * Returns the document's tab index and side, in a form addOpenedDocument accepts as settings
     * to put the tab back in the same place. Returns null if the document is not open.
     */
    public Object getOpenedDocumentSettings(OpenedDocument openedDoc)
    {
        int index = indexOfOpenedDocument(openedDoc);
        if (index < 0)
            return null;

        Tab tab = openedDocumentTabs.getTab(index);
        return new TabPosition(index, tab.isAtStart());
    }

    public void removeOpenedDocument(OpenedDocument openedDoc)
    {
        int index = indexOfOpenedDocument(openedDoc);
        if (index < 0) 
            return;

        removeOpenedDocument(index);
    }

    /**
     * Removing the only document goes through removeAllOpenedDocuments instead. Otherwise the
     * record and the tab are removed first, and then the active document is fixed before the views
     * are disposed.
     */
    protected void removeOpenedDocument(int index)
    {
        // One may assume the argument always exists in openedDocInfos.
        
        if (openedDocInfos.length == 1) {
            removeAllOpenedDocuments();
            return;
        }

        OpenedDocInfo docInfo = openedDocInfos[index];
        Editor[] editors = docInfo.editors;

        openedDocInfos = remove(openedDocInfos, index);
        allOpenedDocuments = null;

        selectingTab = true;
        openedDocumentTabs.removeTab(index);
        selectingTab = false;

        // When the active document is removed, the one before it becomes active, or the new first
        // one if index 0 was removed. For example, with A, B, C and B active, removing B activates
        // A. changeActiveEditor then recomputes activeOpenedDocIndex from the editor itself.
        if (index == activeOpenedDocIndex) {
            int newActive = activeOpenedDocIndex;
            if (newActive > 0)
                newActive--;
            setActiveOpenedDocument(openedDocInfos[newActive].openedDoc);
        } else if (index < activeOpenedDocIndex)
            activeOpenedDocIndex--;

        // Views are disposed in reverse order, and only then is the document told it was closed
        // and disposed.
        for (int i = editors.length-1; i >= 0; i--) {
            editors[i].dispose();
        }

        docInfo.openedDoc.closed(HookStatus.SUCCESS);
        docInfo.openedDoc.dispose();
    }

    /**
     * Clears all state first, so updateActiveEditor sees index -1, sets activeEditor to null and
     * sends the change notice before the tabs and documents are torn down.
     */
    public void removeAllOpenedDocuments()
    {
        if (openedDocInfos.length <= 0)
            return;

        OpenedDocInfo[] docInfos = openedDocInfos;
        openedDocInfos = new OpenedDocInfo[0];
        activeOpenedDocIndex = -1;
        allOpenedDocuments = null;

        updateActiveEditor();
        openedDocumentTabs.removeAllTabs();

        for (int i = docInfos.length-1; i >= 0; i--) {
            OpenedDocInfo docInfo = docInfos[i];
            Editor[] editors = docInfo.editors;

            for (int j = editors.length-1; j >= 0; j--) {
                editors[j].dispose();
            }

            docInfo.openedDoc.closed(HookStatus.SUCCESS);
            docInfo.openedDoc.dispose();
        }
    }

    public int getOpenedDocumentCount()
    {
        return openedDocInfos.length;
    }

    // Equal to the sequence of OpenedDocument objects open in Tabs shown in
    // openedDocumentTabs. Only valid while list of open Tabs is not changed.
    protected OpenedDocument[] allOpenedDocuments = null;

    /**
     * Rebuilt lazily after any change. Callers get the same array until the next add or remove.
     */
    public OpenedDocument[] getOpenedDocuments()
    {
        if (allOpenedDocuments == null) {
            int length = openedDocInfos.length;
            allOpenedDocuments = new OpenedDocument[length];
            for (int i = 0; i < length; i++) {
                allOpenedDocuments[i] = openedDocInfos[i].openedDoc;
            }
        }

        return allOpenedDocuments;
    }

    /**
     * Linear search comparing locations with equals. The first match is returned, or null if there
     * is none.
     */
    public OpenedDocument getOpenedDocument(URL location)
    {
        for (OpenedDocInfo docInfo : openedDocInfos) {
            if (docInfo.openedDoc.getLocation().equals(location))
                return docInfo.openedDoc;
        }

        return null;
    }

    // The argument may be null.

    public void setActiveOpenedDocument(OpenedDocument openedDoc)
    {
        if (openedDoc == null)
            return;

        int index = indexOfOpenedDocument(openedDoc);
        if (index < 0)
            return;

        OpenedDocInfo docInfo = openedDocInfos[index];
        setActiveEditor(docInfo.editors[docInfo.activeEditorIndex]);
    }

    /**
     * Compares by identity, not equals.
     */
    protected int indexOfOpenedDocument(OpenedDocument openedDoc)
    {
        for (int i = 0, length = openedDocInfos.length; i < length; i++) {
            if (openedDocInfos[i].openedDoc == openedDoc)
                return i;
        }

        return -1;
    }

    /**
     * Returns a new array one element longer, with the element appended.
     */
    protected static final OpenedDocInfo[] add(
        OpenedDocInfo[] list, OpenedDocInfo element)
    {
        int length = list.length;

        OpenedDocInfo[] newList = new OpenedDocInfo[length+1];
        System.arraycopy(list, 0, newList, 0, length);
        newList[length] = element;
        
        return newList;
    }

    /**
     * Returns a new array with the element at index and later entries shifted right; for example,
     * [A,B,C] with X at 1 gives [A,X,B,C]. index must be in 0..list.length.
     */
    protected static final OpenedDocInfo[] insert(OpenedDocInfo[] list, 
        OpenedDocInfo element, int index)
    {
        int length = list.length;

        OpenedDocInfo[] newList = new OpenedDocInfo[length+1];
        if (index > 0) {
            System.arraycopy(list, 0, newList, 0, index);
        }
        if ((length - index) > 0) {
            System.arraycopy(list, index, newList, index+1, length - index);
        }
        newList[index] = element;
        
        return newList;
    }

    /**
     * Returns a new array one element shorter; for example, [A,B,C] without index 1 gives [A,C].
     */
    protected static final OpenedDocInfo[] remove(
        OpenedDocInfo[] list, int index)
    {
        int length = list.length;

        OpenedDocInfo[] newList = new OpenedDocInfo[length-1];
        if (index > 0) {
            System.arraycopy(list, 0, newList, 0, index);
        }
        if ((length - index - 1) > 0) {
            System.arraycopy(
                list, index+1, newList, index, length - index - 1);
        }
        
        return newList;
    }

    /**
     * Every view this class creates is a DnDEditor.
     */
    public Editor createEditor()
    {
        return new DnDEditor(this);
    }

    /**
     * Adds an extra view to a document that is already open: indexOfEditor must find the document
     * but not the editor. If the split pane rejects the settings with IllegalArgumentException,
     * nothing is changed. Otherwise the editor is recorded and made active.
     */
    public void addEditor(Editor editor, Object settings)
    {
        int[] where = indexOfEditor(editor);
        if (where[0] < 0 || where[1] >= 0)
            return;

        OpenedDocTab docTab = 
            (OpenedDocTab) openedDocumentTabs.getTab(where[0]);
        MultiSplitPane editorsPane = docTab.getEditorsPane();
        try {
            editorsPane.add(editor, settings);
        } catch (IllegalArgumentException ex) {
            return;
        }

        OpenedDocInfo docInfo = openedDocInfos[where[0]];
        docInfo.editors = add(docInfo.editors, editor);
        setActiveEditor(editor);
    }

    /**
     * Removing the last view of a document closes the whole document. Otherwise the remembered
     * active view goes back to index 0, and if the removed view had the focus, the first remaining
     * view takes it. The removed view is disposed last.
     */
    public void removeEditor(Editor editor)
    {
        int[] where = indexOfEditor(editor);
        if (where[1] < 0)
            return;

        OpenedDocInfo docInfo = openedDocInfos[where[0]];

        if (docInfo.editors.length == 1) {
            removeOpenedDocument(where[0]);
            return;
        }

        docInfo.editors = remove(docInfo.editors, where[1]);
        docInfo.activeEditorIndex = 0;

        OpenedDocTab docTab = 
            (OpenedDocTab) openedDocumentTabs.getTab(where[0]);
        MultiSplitPane editorsPane = docTab.getEditorsPane();
        editorsPane.remove(editor);

        if (editor == activeEditor) {
            setActiveEditor(docInfo.editors[0]);
        }

        editor.dispose();
    }

    /**
     * Sums the view counts of all documents.
     */
    public int getEditorCount()
    {
        int count = 0;
        for (int i = 0; i < openedDocInfos.length; i++) {
            count += openedDocInfos[i].editors.length;
        }

        return count;
    }

    /**
     * All views, flattened in tab order and then view order.
     */
    public Editor[] getEditors()
    {
        Editor[] all = new Editor[getEditorCount()];

        int index = 0;
        for (int i = 0; i < openedDocInfos.length; i++) {
            OpenedDocInfo docInfo = openedDocInfos[i];
            Editor[] editors = docInfo.editors;
            System.arraycopy(
                editors, 0, all, index, editors.length);
            index += editors.length;
        }

        return all;
    }

    // Returned array is never null.
    public Editor[] getEditors(OpenedDocument openedDoc)
    {
        int index = indexOfOpenedDocument(openedDoc);
        if (index < 0) 
            return new Editor[0];

        return openedDocInfos[index].editors;
    }

    // The argument may be null.

    public void setActiveEditor(final Editor editor)
    {
        if (!changeActiveEditor(editor))
            return;

        selectingTab = true;
        openedDocumentTabs.selectTab(activeOpenedDocIndex);
        selectingTab = false;

        SwingUtilities.invokeLater(new Runnable() {
                public void run()
                {
                    editor.getDocumentView().requestFocus();
                }
            });
    }

    /**
     * Returns false for null, for the editor that is already active, or for an editor that no open
     * document lists. Otherwise it records the editor's document and view index, then recomputes
     * activeEditor.
     */
    boolean changeActiveEditor(Editor editor)
    {
        if (editor == activeEditor || editor == null)
            return false;

        int[] where = indexOfEditor(editor);
        if (where[1] < 0)
            return false;

        activeOpenedDocIndex = where[0];
        OpenedDocInfo docInfo = openedDocInfos[activeOpenedDocIndex];
        docInfo.activeEditorIndex = where[1];

        updateActiveEditor();
        return true;
    }

    /**
     * Null whenever no document is open.
     */
    protected Editor activeEditor = null;

    public Editor getActiveEditor()
    {
        return activeEditor;
    }

    /**
     * Recomputes activeEditor from the two indexes, and marks only that view's document view as
     * master; the other views of the same document are set to non-master.
     */
    protected void updateActiveEditor()
    {
        activeEditor = null;

        if (activeOpenedDocIndex >= 0) {
            OpenedDocInfo docInfo = openedDocInfos[activeOpenedDocIndex];
            Editor[] editors = docInfo.editors;

            int activeEditorIndex = docInfo.activeEditorIndex;
            activeEditor = editors[activeEditorIndex];

            for (int i = 0; i < editors.length; i++) {
                editors[i].getDocumentView().setMasterView(
                    i == activeEditorIndex);
            }
        }

        activeEditorChanged();
    }

    /**
     * The title is updated before the superclass passes on the change.
     */
    public void activeEditorChanged()
    {
        updateTitle();
        super.activeEditorChanged();
    }

    // Returns int[] { doc_index, editor_index }. An index is -1 when
    // not found.
    protected int[] indexOfEditor(Editor editor)
    {
        int[] where = { -1, -1 };
        OpenedDocument openedDoc = editor.getOpenedDocument();
    
        int i = 0, length = openedDocInfos.length;
        for (i = 0; i < length; i++) {
            OpenedDocInfo docInfo = openedDocInfos[i];
            if (docInfo.openedDoc == openedDoc) {
                where[0] = i;
                Editor[] editors = docInfo.editors;
                for (int j = 0; j < editors.length; j++) {
                    if (editors[j] == editor) {
                        where[1] = j;
                        return where;
                    }
                }
            }
        }
        
        return where;
    }

    /**
     * Editor version of the append helper above.
     */
    protected static final Editor[] add(
        Editor[] list, Editor element)
    {
        int length = list.length;

        Editor[] newList = new Editor[length+1];
        System.arraycopy(list, 0, newList, 0, length);
        newList[length] = element;
        
        return newList;
    }

    /**
     * Editor version of the remove-at-index helper above.
     */
    protected static final Editor[] remove(
        Editor[] list, int index)
    {
        int length = list.length;

        Editor[] newList = new Editor[length-1];
        if (index > 0) {
            System.arraycopy(list, 0, newList, 0, index);
        }
        if ((length - index - 1) > 0) {
            System.arraycopy(
                list, index+1, newList, index, length - index - 1);
        }
        
        return newList;
    }

    public TabbedSplitPane getOpenedDocumentTabs()
    {
        return openedDocumentTabs;
    }

    /**
     * Lays out and repaints every tab before passing the change on to the superclass.
     */
    public void saveStateChanged(OpenedDocument openedDoc)
    {
        openedDocumentTabs.doLayout();
        openedDocumentTabs.repaintAllTabs();
        super.saveStateChanged(openedDoc);
    }

    /**
     * Repaints the tab pane before passing the change on to the superclass.
     */
    public void readOnlyStateChanged(OpenedDocument openedDoc)
    {
        openedDocumentTabs.repaint();
        super.readOnlyStateChanged(openedDoc);
    }
}
