package com.obdelio.xmleditapp.xkit.gui;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
}
