package com.obdelio.xmleditapp.convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs convertdoc in a separate JVM (it ends with System.exit). Without an evaluation key, the
 * Personal edition refuses to convert before reading any argument.
 */
public class StartConvertDocTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void personalEditionRefusesToConvert() throws Exception {
        File install = tmp.newFolder("install");
        // This empty class folder goes first in the class path, so the install directory is this
        // empty folder.
        new File(install, "class").mkdir();
        File doc = tmp.newFile("doc.xml");
        Files.write(doc.toPath(), "<doc/>".getBytes(StandardCharsets.UTF_8));
        File out = new File(tmp.getRoot(), "out.html");

        // The install directory is the parent of the first "class" directory of the class path.
        StringBuilder cp = new StringBuilder(new File(install, "class").getPath());
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            // Made absolute because the child JVM runs in the temporary folder, not in the current
            // directory.
            cp.append(File.pathSeparator).append(new File(entry).getAbsolutePath());
        }

        // Headless, so no display is needed. The home folder is a fresh one, so the home of the
        // user running the test is not read.
        Process process = new ProcessBuilder(
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Djava.awt.headless=true",
            "-Duser.home=" + tmp.newFolder("home").getPath(),
            "-cp", cp.toString(),
            "com.obdelio.xmleditapp.convert.StartConvertDoc",
            "toHTML", doc.getPath(), "-s", out.getPath())
            .directory(tmp.getRoot()).redirectErrorStream(true).start();
        // All output is read before waitFor, so a full output pipe cannot block the child.
        String output =
            new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

        // The output is the assertion message, so a failure shows what the child printed.
        assertEquals(output, 2, process.waitFor());
        assertTrue(output, output.contains("convertdoc has been deactivated"));
        // The refusal comes before any output file is written.
        assertTrue(!out.exists());
    }
}
