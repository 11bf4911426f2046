/*
 * Lets the user customize the stylesheet of the active editor by keeping a custom CSS file, whose
 * location replaces the stylesheet's entry in the active customizable configuration. init() finds
 * the stylesheet by title in both the original and the active configuration. When both point at
 * the same URL, it proposes a new file in the user preferences holding an import template;
 * otherwise it loads the custom file the active configuration already points at. After the dialog,
 * init chooses ADD, REPLACE or REMOVE and keeps that choice in fields. exec() then reads those
 * fields to save or delete the file, rewrite the css entry, store the configuration and push the
 * new stylesheet info to open documents and editors. Both methods end by clearing that state
 * through cleanUp(), so exec relies on an init that returned true just before it.
 */
package com.obdelio.xmleditapp.app.part;

import com.obdelio.guiutil.Alert;
import com.obdelio.util.FileUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xmledit.edit.Constants;
import com.obdelio.xmledit.edit.StyleSheetInfo;
import com.obdelio.xmledit.styledview.StyledDocumentView;
import com.obdelio.xmledit.stylesheet.StyleSheet;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.app.CustomizableConfig;
import com.obdelio.xmleditapp.app.StandAloneApp;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.CssInfo;
import com.obdelio.xmleditapp.config.Location;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppList;
import com.obdelio.xmleditapp.kit.Editor;
import com.obdelio.xmleditapp.kit.OpenedDocument;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class CustomizeStylesheetAction extends CustomizeConfigAction
{
    /**
     * Stylesheet of the active editor, refreshed by updateEnabled; its title is the key used to
     * find both the stylesheet and the css entry in both configurations.
     */
    private StyleSheetInfo stylesheetInfo;

    // Set by init() ---------------------------------------------------

    private CustomizableConfig activeConfig;
    /**
     * Configuration the active one was customized from; its css entry is the reference for
     * comparing URLs and is put back on REMOVE.
     */
    private Configuration originalConfig;
    /**
     * What exec must do; null outside an init/exec pair.
     */
    private Op customCSSOp;
    /**
     * Text that exec writes; null for REMOVE.
     */
    private String customCSSSource;
    /**
     * Custom CSS file: a new one under the user preferences for ADD, or the file the active entry
     * already names for REPLACE and REMOVE.
     */
    private File customCSSFile;

    /**
     * ADD creates a custom file and points the entry at it, REPLACE rewrites a custom file already
     * in use, and REMOVE deletes that file and restores the original entry.
     */
    private static enum Op {ADD, REPLACE, REMOVE}

    /**
     * Returns true only when the user applied a real change. Every false return after the first
     * clears the fields via cleanUp.
     */
    protected boolean init()
    {
        // 1.
        activeConfig = checkActiveCustomizableConfig();
        if (activeConfig == null)
        {
            return false;
        }

        assert activeConfig.isRealized();

        // 2.
        originalConfig = activeConfig.getOriginalConfig();

        // The same title must resolve in both configurations; if either lacks it, there is nothing
        // to compare, so the action stops.
        StyleSheetInfo orig = getStyleSheetInfo(originalConfig, stylesheetInfo.title);
        StyleSheetInfo active = getStyleSheetInfo(activeConfig, stylesheetInfo.title);
        if (orig == null || active == null) // Just to be on the safe side.
        {
            cleanUp();
            return false;
        }

        // 3.
        customCSSOp = null;
        customCSSSource = null;
        customCSSFile = null;

        // origURL is the original stylesheet's system ID, shown in the dialog subtitle and written
        // into the import template.
        String origURL = new Location(orig.url).systemId;
        String customCSSTemplate = customCSSTemplate(origURL);

        // Equal URLs mean nothing has been customized yet, so a fresh file is proposed, prefilled
        // with the template. Different URLs mean the active entry already names a custom file; if
        // urlToFile yields no File for it, the check below stops init.
        if (active.url.equals(orig.url))
        {
            customCSSOp = Op.ADD;
            customCSSFile = customCSSFile(orig.url);
            customCSSSource = customCSSTemplate;
        }
        else
        {
            customCSSOp = Op.REPLACE;
            customCSSFile = URLUtil.urlToFile(active.url);
            if (customCSSFile != null)
            {
                try
                {
                    customCSSSource = FileUtil.loadString(customCSSFile, "UTF-8");
                }
                catch (IOException e)
                {
                    // Only an alert is shown; customCSSSource stays null, so the check below ends
                    // init.
                    Alert.showError(app.getHostComponent(),
                            Msg.msg("cannotLoadFile", customCSSFile,
                                ThrowableUtil.reason(e)));
                }
            }
        }

        // customCSSFile is also null when customCSSFile() finds no preferences directory or base
        // name.
        if (customCSSFile == null || customCSSSource == null) // Just to be on the safe side.
        {
            cleanUp();
            return false;
        }

        // 4.
        CustomizeStylesheetDialog dialog = new CustomizeStylesheetDialog(
            app.getHostComponent(), getDialogTitle(),
            Msg.msg("CSA.customizationOfStylesheet", stylesheetInfo.title, origURL));

        // The selection's element name, class and stylesheet let the dialog offer a rule for that
        // element; the stylesheet is passed as the prefix-to-namespace mapping.
        Object[] s = selectedElementSelector();        
        String source = dialog.editCustomCSS(customCSSSource, 
            FileUtil.fileToURL(customCSSFile), (String)s[0], (String)s[1],
            (StyleSheet)s[2]);

        // The comparison ignores surrounding whitespace: if the loaded text comes back with only a
        // trailing blank line added, trimming makes the two equal, and the result is handled like
        // a cancel.
        if (source != null)
        {
            source = source.trim();
            if (source.equals(customCSSSource.trim()))
                // Unchanged.
                source = null;
        }

        if (source == null)
        {
            // Discard modification.
            cleanUp();
            return false;                
        }

        // An empty result (the dialog's discard) or the bare template means there are no custom
        // styles. For ADD nothing was ever saved, so nothing happens; for REPLACE the existing
        // custom file is removed instead.
        if (source.length() == 0 || source.equals(customCSSTemplate.trim()))
        {
            if (customCSSOp == Op.ADD)
            {
                cleanUp();
                return false;
            }
            else
            {
                customCSSOp = Op.REMOVE;
                source = null;
            }
        }

        customCSSSource = source;

        return true;
    }

    /**
     * Looks up the stylesheet by title in the configuration's "css" item; returns null when the
     * item, its stylesheet list or a matching title is missing.
     */
    private static StyleSheetInfo getStyleSheetInfo(Configuration conf, 
        String stylesheetTitle)
    {
        StyleSheetInfo si = null;

        CssInfo cssInfo = (CssInfo)conf.get("css");
        if (cssInfo != null)
        {
            StyleSheetInfo[] s = cssInfo.getStyleSheetInfo();
            if (s != null)
                si = getStyleSheetInfo(s, stylesheetTitle);
        }

        return si;
    }

    /**
     * Returns the first entry whose title equals stylesheetTitle, or null; a null title never
     * matches.
     */
    private static StyleSheetInfo getStyleSheetInfo(StyleSheetInfo[] s,
        String stylesheetTitle)
    {
        StyleSheetInfo si = null;
        if (stylesheetTitle != null)
        {
            for (StyleSheetInfo info : s)
            {
                if (stylesheetTitle.equals(info.title))
                    return info;
            }
        }

        return si;
    }

    /**
     * The file goes in the directory the app gives for "custom" and the configuration name. For
     * example, a base name of docbook.css gives custom_docbook.css. Returns null when either the
     * directory or the base name is unavailable.
     */
    private File customCSSFile(URL stylesheetURL)
    {
        File f = null;
        File parent = ((StandAloneApp)app).getUserPreferencesFile("custom", activeConfig.getName());

        if (parent != null)
        {
            String base = URLUtil.getBaseName(stylesheetURL);
            if (base != null)
                f = new File(parent, "custom_" + base);
        }

        return f;
    }

    /**
     * The template imports the original, so the custom file starts out applying the same styles.
     * init compares the trimmed result with the trimmed template to detect that the user added
     * nothing.
     */
    private String customCSSTemplate(String stylesheetURL)
    {
        StringBuilder sb = new StringBuilder();

        sb.append("@charset \"UTF-8\";\n");
        sb.append("@import url(");
        sb.append(stylesheetURL);
        sb.append(");\n");
        sb.append("/*ADD CUSTOM CSS STYLES AFTER THIS LINE*/\n\n");

        return sb.toString();
    }

    /**
     * Returns {qualified name, class, stylesheet}, all null unless the active view is a styled one
     * with a selected element. The name is formatted without its URI, using the stylesheet for
     * prefixes. The class is the first token of the class attribute, taken only for XHTML elements
     * and skipped when that token is "???".
     */
    private Object[] selectedElementSelector()
    {
        String selectedElementQName = null;
        String selectedElementClass = null;
        StyleSheet ss = null;

        DocumentView dv = app.getActiveDocumentView();
        if (dv != null && (dv instanceof StyledDocumentView))
        {
            Element selectedElement = dv.getSelectedElement(true/*any*/);
            if (selectedElement != null)
            {
                ss = ((StyledDocumentView)dv).getStyledViewFactory().getStyleSheet();
                selectedElementQName = selectedElement.getName().format(
                    /*withURI*/false, ss);

                if (selectedElement.getNamespace() == Namespace.XHTML)
                {
                    String classes = selectedElement.getAttribute(Name.get("class"));
                    if (classes != null)
                    {
                        String[] s = XMLText.splitList(classes);
                        if (s.length > 0)
                        {
                            if (!"???".equals(s[0]))
                                selectedElementClass = s[0];                        
                        }
                    }
                }
            }
        }

        return new Object[] {
            selectedElementQName,
            selectedElementClass,
            ss
        };
    }

    /**
     * Drops the state built by init so a later run starts fresh; stylesheetInfo is kept because
     * updateEnabled owns it.
     */
    private void cleanUp()
    {
        activeConfig = null;
        originalConfig = null;
        customCSSOp = null;
        customCSSSource = null;
        customCSSFile = null;
    }

    /**
     * Works on the state left by a successful init. The file step comes first; if it fails, an
     * alert is shown and the configuration is left as it was.
     */
    protected void exec()
    {
        String errorMsg = null;

        if (customCSSOp == Op.REMOVE)
        {
            // A missing file is not an error for REMOVE; the original entry is still restored
            // below.
            if (customCSSFile.exists())
            {
                app.showStatus(Msg.msg("CSA.deletingCustomCSS", customCSSFile),
                    /*mustRepaint*/false);
                try
                {
                    FileUtil.checkedDelete(customCSSFile);
                }
                catch (IOException e)
                {
                    errorMsg = ThrowableUtil.reason(e);
                }
                app.showStatus("", /*mustRepaint*/true);
            }
        }
        else
        {
            app.showStatus(Msg.msg("CSA.savingCustomCSS", customCSSFile),
                /*mustRepaint*/false);
            try
            {
                // The preferences directory may not exist yet on a first ADD, so it is created
                // before saving.
                File dir = customCSSFile.getParentFile();
                if (!dir.isDirectory())
                    FileUtil.checkedMkdirs(dir);

                FileUtil.saveString(customCSSSource, customCSSFile, "UTF-8");
            }
            catch (IOException e)
            {
                errorMsg = Msg.msg("cannotSaveFile", customCSSFile,
                    ThrowableUtil.reason(e));
            }
            app.showStatus("", /*mustRepaint*/true);
        }

        if (errorMsg != null)
        {
            Alert.showError(app.getHostComponent(), errorMsg);
            cleanUp();
            return;
        }

        CssInfo.Entry origEntry = null;

        // Finds the original css entry by the stylesheet title; if several match, the last one
        // wins, since the loop does not stop early.
        CssInfo cssInfo = (CssInfo)originalConfig.get("css");
        if (cssInfo != null)
            for (CssInfo.Entry entry : cssInfo.getEntries())
                if (entry.name.equals(stylesheetInfo.title))
                    origEntry = entry;

        if (origEntry == null) // Just to be on the safe side.
        {
            cleanUp();
            return;
        }

        CssInfo.Entry entry = null;

        // REPLACE leaves entry null: the active entry already names the custom file, and only that
        // file's content changed. REMOVE puts back the original entry.
        switch (customCSSOp)
        {
        case REMOVE:
            entry = origEntry;
            break;

        case ADD:
            URL customURL = null;
            Location location;
            try
            {
                // The new location is the quoted file name resolved against the URL of the file's
                // directory; the entry keeps the original's name and alternate flag.
                location = new Location(
                    URIComponent.quotePath(customCSSFile.getName()),
                    FileUtil.fileToURL(customCSSFile.getParentFile()));
            }
            catch (MalformedURLException e)
            {
                e.printStackTrace();
                cleanUp();
                return;
            }

            entry = new CssInfo.Entry(origEntry.name, location,
                origEntry.alternate);
            break;
        }

        if (entry != null)
            setEntry(activeConfig, entry);

        // Stored on every path that gets this far, including REPLACE, where the entry itself is
        // unchanged.
        app.storeCustomizedConfiguration(activeConfig);

        // Force update.
        updateStyleSheetInfo(activeConfig, stylesheetInfo.title);

        cleanUp();
    }        

    /**
     * Replaces the first entry whose name equals entry.name in a copy of the entry array, then
     * installs a new CssInfo through conf.replace. Returns false and leaves conf untouched when
     * there is no css item or no match.
     */
    private static boolean setEntry(Configuration conf, CssInfo.Entry entry)
    {
        CssInfo.Entry[] entries = null;
        boolean changed = false;

        CssInfo cssInfo = (CssInfo)conf.get("css");
        if (cssInfo != null)
        {
            // Cloning leaves the array returned by getEntries unmodified; only the copy is edited.
            entries = cssInfo.getEntries().clone();
            for (int i = 0; i < entries.length; ++i)
            {
                if (entries[i].name.equals(entry.name))
                {
                    entries[i] = entry;
                    changed = true;
                    break;
                }
            }
        }

        if (changed)
            conf.replace(new CssInfo(entries));

        return changed;
    }

    /**
     * Recomputes the stylesheet list from conf and walks every app from AppList, or just this app
     * when AppList returns null. Each opened document whose configuration is this very object (==)
     * gets the new list. Each of that document's editors showing the stylesheet titled
     * stylesheetTitle gets the new StyleSheetInfo.
     */
    private void updateStyleSheetInfo(Configuration conf, String stylesheetTitle)
    {
        StyleSheetInfo[] s = null;

        CssInfo cssInfo = (CssInfo)conf.get("css");
        if (cssInfo != null)
            s = cssInfo.getStyleSheetInfo();
        if (s == null)
            return;

        StyleSheetInfo si = getStyleSheetInfo(s, stylesheetTitle);
        if (si == null)
            return;

        List<App> apps = AppList.getAppList(app);
        if (apps == null)
        {
            apps = new ArrayList<App>();
            apps.add(app);
        }

        for (App a : apps)
        {
            for (OpenedDocument od : a.getOpenedDocuments())
            {
                if (od.getConfiguration() == conf)
                {
                    od.getDocument().putProperty(Constants.STYLE_SHEET_INFO_PROPERTY, s);

                    for (Editor ed : a.getEditors(od))
                    {
                        StyleSheetInfo esi = ed.getStyleSheetInfo();
                        if (esi != null && stylesheetTitle.equals(esi.title))
                            ed.setStyleSheet(si);
                    }
                }
            }
        }
    }

    /**
     * Enabled only when the active editor has a titled stylesheet and
     * checkActiveCustomizableConfig returns a configuration; the info found here is what init
     * looks up by title.
     */
    public void updateEnabled()
    {
        stylesheetInfo = null;

        Editor ed = app.getActiveEditor();
        if (ed != null)
            stylesheetInfo = ed.getStyleSheetInfo();

        setEnabled(stylesheetInfo != null && stylesheetInfo.title != null &&
            checkActiveCustomizableConfig() != null);
    }
}
