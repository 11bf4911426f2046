/*
 * Runs DeployWebStart in two ways. The first drives its steps directly: parseOptions, set
 * deployDir, beginProcess, processJarFiles, optionally processConfigurationLocations, then
 * endProcess. The second goes through main on a fake install. The generated xxe.jnlp and
 * index.html are checked as text, and every class they name must exist on the test class path. The
 * applet test loads the deployed JARs in their own class loader to show that the start code finds
 * the add-on configuration inside them. XXE_PREFS_DIR is captured per test instance and restored
 * afterwards.
 */
package com.obdelio.xmledittool.deploy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.obdelio.util.FileUtil;

public class DeployWebStartTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit makes a new instance for each test, so this holds the value from before that test's
     * run.
     */
    private final String prefsDir = System.getProperty("XXE_PREFS_DIR");

    @After
    public void restorePrefsDir()
    {
        // When there was no value before, clearing the property is needed so the temporary prefs
        // folder does not leak into later tests.
        if (prefsDir != null)
            System.setProperty("XXE_PREFS_DIR", prefsDir);
        else
            System.clearProperty("XXE_PREFS_DIR");
    }

    /**
     * xxe.jnlp lists xxe.jar as the main JAR, puts OS/arch-specific JARs in their own resources
     * element and the add-on locations in the properties read by the web-started editor.
     */
    @Test
    public void writesJNLPAndStartProperties() throws Exception
    {
        DeployWebStart tool = new DeployWebStart();
        tool.parseOptions(new String[] { "-codebase", "http://h/x", "-index", "-indexjars" });
        // The output directory is set after parsing, so the option parsing never decides where
        // files go.
        tool.deployDir = tmp.getRoot();

        tool.beginProcess();
        // Only the names matter here. A name like foo--linux-amd64.jar is given a resources
        // element with os linux and arch amd64, and a space in a name becomes %20 in its href.
        tool.processJarFiles(new File[] {
            new File("xxe.jar"), new File("foo--linux-amd64.jar"), new File("a b.jar") });
        Properties info = new Properties();
        // The locations come back joined by semicolons in the configurations property of info.
        tool.processConfigurationLocations(info, new String[] { "addon:a/a.xxe", "addon:b/b.xxe" });
        tool.endProcess();

        String jnlp = FileUtil.loadString(new File(tmp.getRoot(), "xxe.jnlp"), "UTF-8");
        // The codebase is written exactly as passed, and href names the JNLP file itself.
        assertTrue(jnlp, jnlp.contains("<jnlp codebase=\"http://h/x\" href=\"xxe.jnlp\">"));
        assertTrue(jnlp, jnlp.contains("<jar main=\"true\" download=\"eager\" href=\"xxe.jar\"/>\n"
            + "    <jar download=\"lazy\" href=\"a%20b.jar\"/>\n  </resources>\n"
            + "  <resources os=\"linux\" arch=\"amd64\">\n"
            + "    <jar download=\"lazy\" href=\"foo--linux-amd64.jar\"/>\n  </resources>\n"
            + "  <application-desc main-class=\"com.obdelio.xmleditapp.start.WebStart\"/>"));
        assertTrue(jnlp.contains("<offline-allowed/>"));
        assertEquals("addon:a/a.xxe;addon:b/b.xxe", info.getProperty("configurations"));

        String index = FileUtil.loadString(new File(tmp.getRoot(), "index.html"), "UTF-8");
        // The index page links to the codebase with /xxe.jnlp appended.
        assertTrue(index, index.contains("http://h/x/xxe.jnlp"));
        assertTrue(new File(tmp.getRoot(), "icon64x64.png").length() > 0);
    }

    /**
     * The pages start classes of the build: the JNLP's main class, and for each applet
     * shorthand the applet and the application it creates.
     */
    @Test
    public void pagesNameBuiltClasses() throws Exception
    {
        // null stands for a plain JNLP deployment; every other entry is an applet shorthand given
        // to -applet.
        for (String app : new String[] { null, "xxe", "viewer", "editor1", "editor2" }) {
            DeployWebStart tool = new DeployWebStart();
            tool.parseOptions(app == null ? new String[] { "-codebase", "http://h/x", "-index" }
                                          : new String[] { "-applet", app, "-index" });
            // A fresh folder on each pass keeps pages from an earlier pass from being matched
            // again.
            tool.deployDir = tmp.newFolder();

            tool.beginProcess();
            tool.processJarFiles(new File[] { new File("xxe.jar") });
            tool.endProcess();

            String pages = FileUtil.loadString(new File(tool.deployDir, "xxe.jnlp"), "UTF-8")
                + FileUtil.loadString(new File(tool.deployDir, "index.html"), "UTF-8");
            // Captures the dotted class name after main-class=, code= or a param whose value names
            // appClass, over both pages at once.
            Matcher m = Pattern.compile("(main-class=|code=|\"appClass\" value=)\"([\\w.]+)\"")
                .matcher(pages);
            int count = 0;
            for (; m.find(); ++count) {
                // Initialisation is off, so this only proves the class exists, without running its
                // static code; a missing class throws and fails the test.
                Class.forName(m.group(2), false, DeployWebStartTest.class.getClassLoader());
            }
            // One match, the JNLP's main class, for the plain deployment; three for each applet.
            assertEquals(app == null ? 1 : 3, count);
        }
    }

    /**
     * An applet deployment lists the add-ons' configurations in the XXE.WebStart.properties of its
     * xxe.jar, which the applet (applet.Applet) reads as start.WebStart does: they resolve into
     * the deployed add-on jar.
     */
    @Test
    public void appletDeploymentGivesTheAppletItsConfigurations() throws Exception
    {
        File install = tmp.newFolder("install");
        new File(install, "bin").mkdir();
        File xxeJar = new File(install, "bin/xxe.jar");
        // An empty JAR with only a manifest is enough for the tool to find the install from the
        // class path.
        new JarOutputStream(new FileOutputStream(xxeJar), new Manifest()).close();
        File config = new File(install, "addon/config/book/book.xxe");
        config.getParentFile().mkdirs();
        FileUtil.saveString("<configuration name='Book'/>", config, "UTF-8");
        File prefs = tmp.newFolder("prefs");
        new File(prefs, "addon").mkdir();

        String classPath = System.getProperty("java.class.path");
        System.setProperty("java.class.path", xxeJar.getPath());
        System.setProperty("XXE_PREFS_DIR", prefs.getPath());
        try {
            // No output directory is given, so the deployment lands in webstart under the install,
            // where the next lines look.
            DeployWebStart.main(new String[] { "-applet", "editor2", "-quiet" });
        } finally {
            System.setProperty("java.class.path", classPath);
        }

        File deployed = new File(install, "webstart");
        // The platform class loader as parent keeps the test class path out. WebStart and the
        // configuration must come from the deployed JARs and target/class only.
        URLClassLoader loader = new URLClassLoader(new URL[] {
            new File(deployed, "xxe.jar").toURI().toURL(),
            new File(deployed, "xxe_addon.jar").toURI().toURL(),
            new File("target/class").toURI().toURL() }, ClassLoader.getPlatformClassLoader());
        Map<String, Object> specs = new HashMap<String, Object>();
        try {
            Method init = loader.loadClass("com.obdelio.xmleditapp.start.WebStart")
                .getMethod("initAppEnvironment", String[].class, Map.class);
            // initAppEnvironment is static, hence the null receiver; it fills specs with the
            // startup values, among them configurationURLs.
            init.invoke(null, new String[0], specs);
        } finally {
            // Cleared so these system properties cannot affect later tests.
            System.clearProperty("XXE.WebStart");
            System.clearProperty("java.net.useSystemProxies");
            loader.close();
        }

        URL[] configurations = (URL[]) specs.get("configurationURLs");
        // The configuration URL is read back and matches the file written into the install, so it
        // resolves into the deployed JARs.
        assertEquals(1, configurations.length);
        assertEquals("<configuration name='Book'/>",
                     FileUtil.loadString(configurations[0].openStream(), "UTF-8"));
    }
}
