package com.obdelio.xmledittool.translate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.obdelio.util.FileUtil;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.Loader;
import com.obdelio.xmleditapp.config.MenuInfo;

/**
 * The translate tool on the install directory that the build makes (target/: bin/xxe_tool.jar,
 * bin/xxe.jar, addon/config/), as README runs it: -m extracts the messages, -j makes a language
 * jar of the edited file, -p packs the translation add-on, -m with the jar carries the
 * translations over; the DocBook 5 configuration then shows its menu in that language, and the
 * jar holds the GUI spec's labels in it.
 */
public class TranslateXXETest
{
    /**
     * The tool writes the messages file with the platform line separator, so the expected pairs
     * must use it too.
     */
    private static final String NL = System.getProperty("line.separator");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static void translate(String... args)
    {
        // The tool finds the install directory from xxe_tool.jar on the class path.
        String classPath = System.getProperty("java.class.path");
        // The previous class path is restored in the finally block, since java.class.path is
        // shared by the whole JVM.
        System.setProperty("java.class.path", "target/bin/xxe_tool.jar");
        try {
            TranslateXXE.main(args);
        } finally {
            System.setProperty("java.class.path", classPath);
        }
    }

    private static String pair(String key, String text, String translation)
    {
        // Example: pair("cancel", "_Cancel", "") gives NL + "cancel=_Cancel" + NL + "cancel=" +
        // NL. The second line holds the translation, which stays empty until edited.
        return NL + key + "=" + text + NL + key + "=" + translation + NL;
    }

    private static InputStream entry(ZipFile zip, String name) throws Exception
    {
        ZipEntry entry = zip.getEntry(name);
        assertNotNull(name, entry);
        return zip.getInputStream(entry);
    }

    @Test
    public void extractTranslatePackAndCarryOver() throws Exception
    {
        File messages = new File(tmp.getRoot(), "messages.txt");
        // "-e" sets the encoding of the messages file, which is why it is read back as UTF-8.
        translate("-e", "UTF-8", "-m", messages.getPath());
        String text = FileUtil.loadString(messages, "UTF-8");
        // The editor's messages (bin/xxe.jar), those of the DocBook add-on (common/docbook.jar)
        // and the labels of the configurations (docbook/docbook_en.properties).
        assertTrue(text.contains("++++++++++com/obdelio/guiutil/Messages.properties"));
        assertTrue(text.contains("++++++++++com/obdelio/xmleditext/docbook/Messages.properties"));
        assertTrue(text.contains("++++++++++dita.properties"));
        String callouts = pair("linkCallouts", "Link Callouts...", "");
        String cancel = pair("cancel", "_Cancel", "");
        // The labels of the GUI spec (gui/DesktopApp_en.properties in xxe.jar).
        assertTrue(text.contains("++++++++++DesktopApp.properties"));
        String fileMenu = pair("fileMenu", "_File", "");
        assertTrue(text.contains(callouts));
        assertTrue(text.contains(cancel));
        assertTrue(text.contains(fileMenu));

        File edited = new File(tmp.getRoot(), "fr.txt");
        // Whole pairs are replaced, so only the empty translation line of each pair changes.
        FileUtil.saveString(text.replace(callouts, pair("linkCallouts", "Link Callouts...",
                                                        "Lier les appels..."))
                                .replace(cancel, pair("cancel", "_Cancel", "_Annuler"))
                                .replace(fileMenu, pair("fileMenu", "_File", "_Fichier")),
                            edited, "UTF-8");
        File jar = new File(tmp.getRoot(), "fr.jar");
        translate("-e", "UTF-8", "-j", jar.getPath(), edited.getPath());

        File addonDir = tmp.newFolder("addon");
        // The add-on folder receives fr_translation.zip and a .xxe_addon file that points to it.
        translate("-p", addonDir.getPath(), jar.getPath());
        ZipFile zip = new ZipFile(new File(addonDir, "fr_translation.zip"));
        try {
            entry(zip, "fr_translation/fr_translation.jar").close();
            entry(zip, "fr_translation/fr_translation.xxe_addon").close();
        } finally {
            zip.close();
        }
        // Only ASCII is searched for, so reading the file as ISO-8859-1 is enough.
        assertTrue(FileUtil.loadString(new File(addonDir, "fr_translation.xxe_addon"), "ISO-8859-1")
                   .contains("location=\"fr_translation.zip\""));

        File messages2 = new File(tmp.getRoot(), "messages2.txt");
        // With the jar given, "-m" fills the translation lines from it instead of leaving them
        // empty.
        translate("-e", "UTF-8", "-m", messages2.getPath(), jar.getPath());
        String text2 = FileUtil.loadString(messages2, "UTF-8");
        assertTrue(text2.contains(pair("linkCallouts", "Link Callouts...", "Lier les appels...")));
        assertTrue(text2.contains(pair("cancel", "_Cancel", "_Annuler")));

        // The configuration's translation element reads docbook_fr.properties beside
        // docbook_en.properties (or, in the editor, from the translation add-on's jar).
        File config = tmp.newFolder("config");
        // The files are copied to a temporary folder, so docbook_fr.properties is added there and
        // never under target/.
        for (String name : new String[] { "docbook5/docbook5.xxe", "docbook5/docbook5_en.properties",
                                          "docbook/docbook_en.properties" }) {
            new File(config, name).getParentFile().mkdirs();
            FileUtil.copyFile(new File("target/addon/config", name), new File(config, name));
        }
        zip = new ZipFile(jar);
        try {
            FileUtil.copyFile(entry(zip, "docbook_fr.properties"),
                              new File(config, "docbook/docbook_fr.properties"));
            // Where the GUI spec's translation element looks for it, on the editor's class path.
            Properties gui = new Properties();
            gui.load(entry(zip, "DesktopApp_fr.properties"));
            assertEquals("_Fichier", gui.getProperty("fileMenu"));
        } finally {
            zip.close();
        }
        Locale locale = Locale.getDefault();
        // The default locale is JVM-wide, so it is restored in the finally block.
        Locale.setDefault(Locale.FRENCH);
        try {
            Configuration conf = new Loader().loadTranslated(new File(config, "docbook5/docbook5.xxe"));
            MenuInfo menu = (MenuInfo) conf.get("menu");
            // Link Callouts is expected as the first item of the configuration's first menu.
            assertEquals("Lier les appels...", menu.getEntries()[0].menuSpec.items[0].label);
        } finally {
            Locale.setDefault(locale);
        }
    }
}
