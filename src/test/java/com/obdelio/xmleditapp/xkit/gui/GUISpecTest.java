package com.obdelio.xmleditapp.xkit.gui;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.obdelio.guiutil.PreferencesSheet;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmleditapp.kit.part.NewCmd;
import com.obdelio.xmleditapp.kit.part.SaveCmd;

import org.junit.Test;

/**
 * The desktop editor's GUI spec, as AppBase loads it when the window is
 * created: it loads without errors, and every class it names is built.
 */
public class GUISpecTest
{
    @Test
    public void desktopSpecLoadsAndNamesBuiltClasses() throws Exception
    {
        URL url = GUISpecTest.class.getResource("/gui/DesktopApp.xxe_gui");
        assertNotNull(url);

        GUISpec spec = new GUISpec();
        GUISpec.Error[] errors = spec.load(url);
        assertEquals(0, errors.length);

        String text;
        try (InputStream in = url.openStream()) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher m = Pattern.compile("<class>\\s*([\\w.$]+)\\s*</class>").matcher(text);
        List<String> missing = new ArrayList<String>();
        int count = 0;
        while (m.find()) {
            ++count;
            try {
                Class.forName(m.group(1), false, GUISpecTest.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                missing.add(m.group(1));
            }
        }
        assertTrue(count > 20);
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
        assertTrue(Commands.getCommand("XXE.new") instanceof NewCmd);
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
            addParents(ref, null, parents);
        }
        assertEquals("general", parents.get("features"));
        assertEquals("general", parents.get("helperApplications"));
        assertEquals("general", parents.get("webSearch"));
        assertEquals("open", parents.get("masterDocument"));
        assertEquals("edit", parents.get("changes"));
        assertEquals("view", parents.get("navpane"));
        assertTrue(parents.containsKey("spell"));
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

    private static void addParents(PreferencesSheetRef ref, String parent,
                                   Map<String, String> parents)
    {
        parents.put(ref.name, parent);
        for (PreferencesSheetRef child : ref.preferencesSheets) {
            addParents(child, ref.name, parents);
        }
    }
}
