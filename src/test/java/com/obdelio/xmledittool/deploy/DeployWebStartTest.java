package com.obdelio.xmledittool.deploy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.obdelio.util.FileUtil;

public class DeployWebStartTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * xxe.jnlp lists xxe.jar as the main JAR, puts OS/arch-specific JARs in their own resources
     * element and the add-on locations in the properties read by the web-started editor.
     */
    @Test
    public void writesJNLPAndStartProperties() throws Exception
    {
        DeployWebStart tool = new DeployWebStart();
        tool.parseOptions(new String[] { "-codebase", "http://h/x", "-index", "-indexjars" });
        tool.deployDir = tmp.getRoot();

        tool.beginProcess();
        tool.processJarFiles(new File[] {
            new File("xxe.jar"), new File("foo--linux-amd64.jar"), new File("a b.jar") });
        Properties info = new Properties();
        tool.processConfigurationLocations(info, new String[] { "addon:a/a.xxe", "addon:b/b.xxe" });
        tool.endProcess();

        String jnlp = FileUtil.loadString(new File(tmp.getRoot(), "xxe.jnlp"), "UTF-8");
        assertTrue(jnlp, jnlp.contains("<jnlp codebase=\"http://h/x\" href=\"xxe.jnlp\">"));
        assertTrue(jnlp, jnlp.contains("<jar main=\"true\" download=\"eager\" href=\"xxe.jar\"/>\n"
            + "    <jar download=\"lazy\" href=\"a%20b.jar\"/>\n  </resources>\n"
            + "  <resources os=\"linux\" arch=\"amd64\">\n"
            + "    <jar download=\"lazy\" href=\"foo--linux-amd64.jar\"/>\n  </resources>\n"
            + "  <application-desc main-class=\"com.obdelio.xmleditapp.start.WebStart\"/>"));
        assertTrue(jnlp.contains("<offline-allowed/>"));
        assertEquals("addon:a/a.xxe;addon:b/b.xxe", info.getProperty("configurations"));

        String index = FileUtil.loadString(new File(tmp.getRoot(), "index.html"), "UTF-8");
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
        for (String app : new String[] { null, "xxe", "viewer", "editor1", "editor2" }) {
            DeployWebStart tool = new DeployWebStart();
            tool.parseOptions(app == null ? new String[] { "-codebase", "http://h/x", "-index" }
                                          : new String[] { "-applet", app, "-index" });
            tool.deployDir = tmp.newFolder();

            tool.beginProcess();
            tool.processJarFiles(new File[] { new File("xxe.jar") });
            tool.endProcess();

            String pages = FileUtil.loadString(new File(tool.deployDir, "xxe.jnlp"), "UTF-8")
                + FileUtil.loadString(new File(tool.deployDir, "index.html"), "UTF-8");
            Matcher m = Pattern.compile("(main-class=|code=|\"appClass\" value=)\"([\\w.]+)\"")
                .matcher(pages);
            int count = 0;
            for (; m.find(); ++count) {
                Class.forName(m.group(2), false, DeployWebStartTest.class.getClassLoader());
            }
            assertEquals(app == null ? 1 : 3, count);
        }
    }
}
