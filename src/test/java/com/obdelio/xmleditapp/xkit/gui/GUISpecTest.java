package com.obdelio.xmleditapp.xkit.gui;

import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.obdelio.guiutil.PreferencesSheet;
import com.obdelio.util.Preferences;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmleditapp.app.DesktopApp;
import com.obdelio.xmleditapp.kit.InitErrors;
import com.obdelio.xmleditapp.kit.part.NewCmd;
import com.obdelio.xmleditapp.kit.part.SaveCmd;

import java.awt.Container;

import javax.swing.JInternalFrame;
import javax.swing.JPanel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The desktop editor's GUI spec, as AppBase loads it when the window is
 * created: it loads without errors, every class it names is built, and its labels are shown in
 * the user's language.
 */
public class GUISpecTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The desktop editor, its GUI laid out as its initialization does, in an internal frame: a
     * root pane that takes the menu bar and needs no display.
     */
    private static final class Desktop extends DesktopApp
    {
        Desktop()
        {
            super(new HashMap<String, Object>());
            // A fresh Preferences, so nothing the user has saved affects the layout.
            preferences = new Preferences();
        }

        InitErrors layOut(Container host)
        {
            // The host must be set before initGUI, which lays the parts out into it.
            setHostComponent(host);
            InitErrors errors = new InitErrors("gui");
            // As App.initialize1 does, without the user's preferences and configurations.
            initCommands();
            initUserConfigurations(errors);
            initBindingSpecs();
            // Same order as App.initialize1: the GUI comes last, after the commands and binding
            // specs exist.
            initGUI(errors);
            return errors;
        }
    }

    @Test
    public void desktopSpecLoadsAndNamesBuiltClasses() throws Exception
    {
        URL url = GUISpecTest.class.getResource("/gui/DesktopApp.xxe_gui");
        assertNotNull(url);

        GUISpec spec = new GUISpec();
        GUISpec.Error[] errors = spec.load(url);
        // An empty error array means the spec loaded cleanly.
        assertEquals(0, errors.length);

        String text;
        try (InputStream in = url.openStream()) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // '$' is allowed so that nested class names such as Outer$Inner match too.
        Matcher m = Pattern.compile("<class>\\s*([\\w.$]+)\\s*</class>").matcher(text);
        List<String> missing = new ArrayList<String>();
        int count = 0;
        while (m.find()) {
            ++count;
            try {
                // initialize=false only checks that the class can be found; its static
                // initializers do not run.
                Class.forName(m.group(1), false, GUISpecTest.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                missing.add(m.group(1));
            }
        }
        // Keeps the test from passing without checking anything if the pattern stops matching.
        assertTrue(count > 20);
        // Compared as a string, so a failure lists the missing class names.
        assertEquals("[]", missing.toString());
    }

    @Test
    public void desktopSpecRegistersTheCommandsRunByName() throws Exception
    {
        GUISpec spec = new GUISpec();
        assertEquals(0, spec.load(GUISpecTest.class.getResource("/gui/DesktopApp.xxe_gui")).length);
        // As the layout's hidden part does for each command it names.
        for (GUIItemSpec item : spec.commandSet.values()) {
            ((CommandSpec) item).createCommand(spec, null);
        }

        // The check dialogs save the document through XXE.save; dialogs create one through XXE.new.
        assertTrue(Commands.getCommand("XXE.save") instanceof SaveCmd);
        // Both commands exist only after the loop above has created every command the spec names.
        assertTrue(Commands.getCommand("XXE.new") instanceof NewCmd);
    }

    @Test
    public void desktopSpecLabelsAreShownInTheUserLanguage() throws Exception
    {
        // Every label of the spec has its line in the translation file it names.
        GUISpec spec = new GUISpec();
        assertEquals(0, spec.load(GUISpecTest.class.getResource("/gui/DesktopApp.xxe_gui")).length);
        Properties english = new Properties();
        try (InputStream in = GUISpecTest.class.getResourceAsStream("/gui/DesktopApp_en.properties")) {
            english.load(in);
        }
        List<String> missing = new ArrayList<String>();
        for (GUIItemSpec item : spec.actionSet.values()) {
            String label = ((ActionSpec) item).label;
            // Actions may have no label. Only the text is checked, whatever key it sits under.
            if (label != null && !english.containsValue(label)) {
                missing.add(label);
            }
        }
        for (GUIItemSpec item : spec.menuSet.values()) {
            if (!english.containsValue(((MenuSpec) item).label)) {
                missing.add(((MenuSpec) item).label);
            }
        }
        for (GUIItemSpec item : spec.paneSet.values()) {
            if (!english.containsValue(((PaneSpec) item).label)) {
                missing.add(((PaneSpec) item).label);
            }
        }
        assertEquals("[]", missing.toString());

        // With a French file beside it (or, in the editor, in a translation add-on's jar), the
        // labels it translates are French when the menus are made; the others stay English.
        File dir = tmp.newFolder("gui");
        // The spec and its English file are copied so that a French file can sit beside them.
        for (String name : new String[] { "DesktopApp.xxe_gui", "DesktopApp_en.properties" }) {
            try (InputStream in = GUISpecTest.class.getResourceAsStream("/gui/" + name)) {
                Files.copy(in, new File(dir, name).toPath());
            }
        }
        // Written in ISO-8859-1, the encoding Properties.load(InputStream) reads.
        Files.write(new File(dir, "DesktopApp_fr.properties").toPath(),
                    "fileMenu=_Fichier\nopenAction=_Ouvrir...\n".getBytes("ISO-8859-1"));
        // The default locale is restored in finally, so the other tests do not run in French.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.FRENCH);
        try {
            spec = new GUISpec();
            assertEquals(0, spec.load(new File(dir, "DesktopApp.xxe_gui").toURI().toURL()).length);
            // As layout() does first.
            Method translate = GUISpec.class.getDeclaredMethod("translateMessages");
            // translateMessages is private, so it is called through reflection.
            translate.setAccessible(true);
            translate.invoke(spec);
        } finally {
            Locale.setDefault(locale);
        }
        assertEquals("_Fichier", ((MenuSpec) spec.menuSet.get("fileMenu")).label);
        assertEquals("_Ouvrir...", ((ActionSpec) spec.actionSet.get("openAction")).label);
        // editMenu is missing from the French file and keeps its English label.
        assertEquals("_Edit", ((MenuSpec) spec.menuSet.get("editMenu")).label);
    }

    @Test
    public void desktopSpecGroupsThePreferencesSheets() throws Exception
    {
        GUISpec spec = new GUISpec();
        assertEquals(0, spec.load(GUISpecTest.class.getResource("/gui/DesktopApp.xxe_gui")).length);

        Map<String, String> parents = new HashMap<String, String>();
        for (PreferencesSheetRef ref :
                 ((PreferencesSheetsSpec) spec.preferencesSheetsSet.get("preferencesSheets"))
                 .preferencesSheets) {
            // Top-level sheets are recorded with a null parent.
            addParents(ref, null, parents);
        }
        assertEquals("general", parents.get("features"));
        assertEquals("general", parents.get("helperApplications"));
        assertEquals("general", parents.get("webSearch"));
        assertEquals("open", parents.get("masterDocument"));
        assertEquals("edit", parents.get("changes"));
        assertEquals("view", parents.get("navpane"));
        assertTrue(parents.containsKey("spell"));
        // spell is a top-level sheet: its key is present but its value is null, unlike a sheet
        // that does not exist.
        assertNull(parents.get("spell"));

        // As PreferencesSheetSpec creates them: the sheets nested in a sheet are parented by the
        // created sheet's own name.
        for (GUIItemSpec item : spec.preferencesSheetSet.values()) {
            PreferencesSheetSpec sheetSpec = (PreferencesSheetSpec) item;
            PreferencesSheet sheet = (PreferencesSheet)
                Class.forName(sheetSpec.className).getDeclaredConstructor().newInstance();
            assertEquals(sheetSpec.name, sheet.getName());
        }
    }

    @Test
    public void editorsOtherThanTheDesktopOneLeaveOutWhatTheyCannotRun() throws Exception
    {
        // The installer and its sheet take the add-on folders of an app.StandAloneApp: the
        // one-document and multi-document editors' specs drop them from the desktop one. Add View
        // and Close View lay out views in the split pane of a MultiDocApp: the one-document
        // editors' specs (the applet's SingleDocAppletApp) drop them.
        for (String name : new String[] { "SingleDocApp", "SingleDocApp2", "MultiDocApp",
                                          "applet/Editor1", "DesktopApp" }) {
            GUISpec spec = new GUISpec();
            assertEquals(0, spec.load(GUISpecTest.class.getResource(
                                          "/gui/" + name + ".xxe_gui")).length);
            String items = items(spec, "optionsMenu");
            Map<String, String> parents = new HashMap<String, String>();
            for (PreferencesSheetRef ref :
                     ((PreferencesSheetsSpec) spec.preferencesSheetsSet.get("preferencesSheets"))
                     .preferencesSheets) {
                addParents(ref, null, parents);
            }
            boolean desktop = "DesktopApp".equals(name);
            // "> 0" means the installer items are present but not first in the menu.
            assertEquals(name + ": " + items, desktop,
                         items.indexOf("installAddonsAction upgradeAddonsAction") > 0);
            // The separators (no name) that stood around the installer are not doubled.
            assertTrue(items, items.indexOf("editPreferencesAction null ") == 0);
            // "null null" would mean two separators next to each other.
            assertTrue(items, items.indexOf("null null") < 0);
            assertEquals(desktop, parents.containsKey("installAddons"));
            assertEquals("general", parents.get("proxies"));

            items = items(spec, "viewMenu");
            boolean multi = "MultiDocApp".equals(name) || desktop;
            assertEquals(name + ": " + items, multi,
                         items.indexOf("addViewAction closeViewAction") > 0);
            assertTrue(items, items.indexOf("null null") < 0);
            assertTrue(items, items.indexOf("openNavigationPaneAction") > 0);
        }
    }

    /** The names of the menu's items, each followed by a space (null for a separator). */
    private static String items(GUISpec spec, String menu)
    {
        StringBuilder items = new StringBuilder();
        for (MenuSpec.Item item : ((MenuSpec) spec.menuSet.get(menu)).items) {
            // A separator has a null name and is appended as "null".
            items.append(item.name).append(' ');
        }
        return items.toString();
    }

    private static void addParents(PreferencesSheetRef ref, String parent,
                                   Map<String, String> parents)
    {
        // Put even when parent is null, so top-level sheets show up as keys.
        parents.put(ref.name, parent);
        for (PreferencesSheetRef child : ref.preferencesSheets) {
            addParents(child, ref.name, parents);
        }
    }

    @Test
    public void desktopAppCreatesEveryPartItsSpecNames() throws Exception
    {
        Desktop app = new Desktop();
        // A JInternalFrame has a root pane that takes the menu bar, without needing a display.
        InitErrors errors = app.layOut(new JInternalFrame());
        assertTrue(errors.toString(), errors.isEmpty());

        GUISpec spec = new GUISpec();
        assertEquals(0, spec.load(GUISpecTest.class.getResource("/gui/DesktopApp.xxe_gui")).length);
        List<String> missing = new ArrayList<String>();
        for (Map<String, GUIItemSpec> set : Arrays.asList(spec.actionSet, spec.menuItemsSet,
                spec.toolBarItemsSet, spec.toolSet, spec.paneSet, spec.partSet)) {
            for (String name : set.keySet()) {
                if (app.getPart(name) == null) {
                    missing.add(name);
                }
            }
        }
        assertEquals("[]", missing.toString());
        // The panes take over the commands run by name (insert, include, addLink...).
        for (Map.Entry<String, GUIItemSpec> entry : spec.commandSet.entrySet()) {
            // The key is the failure message. The command registered under each name must be of
            // the class the spec gives.
            assertEquals(entry.getKey(), ((CommandSpec) entry.getValue()).className,
                         Commands.getCommand(entry.getKey()).getClass().getName());
        }
    }

    @Test
    public void panesAreCreatedInAHostWithNoMenuBar() throws Exception
    {
        // As in an XMLPanel: a JPanel gets no menu bar, whose Edit menu holds the actions that
        // the edit, include and link panes look up when they are created.
        Desktop app = new Desktop();
        // A JPanel has no menu bar, so the panes cannot find the Edit menu actions there.
        InitErrors errors = app.layOut(new JPanel());
        assertTrue(errors.toString(), errors.isEmpty());
        assertNotNull(app.getPart("editPane"));
        assertNotNull(app.getPart("includePane"));
        assertNotNull(app.getPart("linkPane"));
        // And the close action, through which a one-document app (xkit.SingleDocApp) closes the
        // shown document before it opens another.
        assertNotNull(app.getCloseDocumentService());
    }
}
