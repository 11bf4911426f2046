package com.obdelio.xmleditapp.xkit.gui;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.obdelio.util.Preferences;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmleditapp.app.DesktopApp;
import com.obdelio.xmleditapp.kit.InitErrors;
import com.obdelio.xmleditapp.kit.part.NewCmd;
import com.obdelio.xmleditapp.kit.part.SaveCmd;

import javax.swing.JInternalFrame;

import org.junit.Test;

/**
 * The desktop editor's GUI spec, as AppBase loads it when the window is
 * created: it loads without errors, and every class it names is built.
 */
public class GUISpecTest
{
    /**
     * The desktop editor, its GUI laid out as its initialization does, in an internal frame: a
     * root pane that takes the menu bar and needs no display.
     */
    private static final class Desktop extends DesktopApp
    {
        Desktop()
        {
            super(new HashMap<String, Object>());
            preferences = new Preferences();
        }

        InitErrors layOut()
        {
            setHostComponent(new JInternalFrame());
            InitErrors errors = new InitErrors("gui");
            // As App.initialize1 does, without the user's preferences and configurations.
            initCommands();
            initUserConfigurations(errors);
            initBindingSpecs();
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
    public void desktopAppCreatesEveryPartItsSpecNames() throws Exception
    {
        Desktop app = new Desktop();
        InitErrors errors = app.layOut();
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
            assertEquals(entry.getKey(), ((CommandSpec) entry.getValue()).className,
                         Commands.getCommand(entry.getKey()).getClass().getName());
        }
    }
}
