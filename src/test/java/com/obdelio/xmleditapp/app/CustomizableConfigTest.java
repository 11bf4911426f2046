/*
 * Builds a one-configuration add-on in a temporary folder and realizes a CustomizableConfig over
 * it in a StandAloneApp whose user preferences folder is also temporary. It then replaces the
 * configuration's style sheet list with a custom one and saves it. A second CustomizableConfig
 * over the same original must find that customization again when it is realized. The saved
 * custom.incl is checked to hold the replaced style sheet and not the original's template.
 */
package com.obdelio.xmleditapp.app;

import static org.junit.Assert.*;

import com.obdelio.util.FileUtil;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.CssInfo;
import com.obdelio.xmleditapp.config.Loader;
import com.obdelio.xmleditapp.config.Location;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A configuration customized by the user (Options > Customize Style Sheet, as
 * CustomizeStylesheetAction does it): saved in the user's preferences folder and found again the
 * next time the configuration is realized.
 */
public class CustomizableConfigTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void customStyleSheetIsSavedAndReloaded() throws Exception
    {
        File addon = tmp.newFolder("addon");
        File xxe = new File(addon, "note.xxe");
        FileUtil.saveString(
            "<configuration name='Note'"
            + " xmlns='http://www.obdelio.com/xmleditor/schema/configuration'>"
            + "<detect><rootElementLocalName>note</rootElementLocalName></detect>"
            + "<css name='Note' location='note.css'/>"
            + "<template name='Empty note' location='note_template.xml'/>"
            + "</configuration>", xxe, "UTF-8");
        // Both CustomizableConfig instances wrap this one original, so the reloaded style sheet
        // can only come from what saveCustomization wrote.
        Configuration original = new Loader().loadTranslated(xxe);

        Map<String, Object> specs = new HashMap<String, Object>();
        specs.put("userPreferencesDirectory", tmp.newFolder("prefs"));
        StandAloneApp app = new StandAloneApp(specs);

        CustomizableConfig config = new CustomizableConfig(original);
        config.realize(app);
        // The custom folder for the configuration named Note does not exist yet; mkdirs returning
        // true asserts that.
        File dir = app.getUserPreferencesFile("custom", "Note");
        File css = new File(dir, "custom_note.css");
        assertTrue(dir.mkdirs());
        FileUtil.saveString("@import url(../../../addon/note.css);", css, "UTF-8");
        // The location is the relative name custom_note.css resolved against the custom folder's
        // URL, so it denotes the css file written above.
        config.replace(new CssInfo(new CssInfo.Entry[] {
            new CssInfo.Entry("Note",
                new Location("custom_note.css", FileUtil.fileToURL(dir)), false)
        }));
        // saveCustomization must report success, since the reload below depends on the file it
        // writes.
        assertTrue(config.saveCustomization(app));

        CustomizableConfig reloaded = new CustomizableConfig(original);
        reloaded.realize(app);
        assertTrue(css.isFile());
        // After the reload, the first style sheet's URL is the custom file instead of the original
        // note.css.
        assertEquals(FileUtil.fileToURL(css),
            ((CssInfo) reloaded.get("css")).getStyleSheetInfo()[0].url);
        // The original's own entries are no customization.
        String saved = FileUtil.loadString(new File(dir, "custom.incl"), "UTF-8");
        // The location is stored in the relative form that was given to Location.
        assertTrue(saved.contains("location=\"custom_note.css\""));
        assertFalse(saved.contains("template"));
    }
}
